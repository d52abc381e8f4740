/*
 * Shows a favorite's verses by reusing the Bible reader, with the verse list taken from the
 * fragment arguments, under the favorites logo. Without arguments it returns no view, then after a
 * 500 ms delay shows a short error toast and pops itself off the panel activity.
 */
package cn.renvario.holy.fragments.fav;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.renvario.holy.App;
import cn.renvario.holy.R;
import cn.renvario.holy.fragments.bible.BibleFragment;

public class FavBibleFragment extends BibleFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        getPanelActivity().getSupportActionBar().setLogo(R.drawable.nav_fav);

        Bundle args = getArguments();
        if (args == null) {
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(App.get(), "貌似出了点儿小问题~~", 0).show();
                    getPanelActivity().popContent();
                }
            }, 500);
            v = null;
        } else {
            super.initVerseList(args);
        }

        return v;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // Back pops the panel only when hasBackKeyHiddenSomeView returns false. Either way the
            // back key is consumed by returning true, while every other key goes to the Bible
            // reader.
            if (!hasBackKeyHiddenSomeView()) {
                getPanelActivity().popContent();
            }
        } else {
            return super.onKeyUp(keyCode, event);
        }
        return true;
    }

}
