/*
 * Shows the Bible reader under the notes logo and the bible title, and loads its verse list from
 * the fragment arguments. Back navigation leaves it through PanelActivity.popContent.
 */
package cn.renvario.holy.fragments.note;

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

public class NoteBibleFragment extends BibleFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);

		getPanelActivity().getSupportActionBar().setLogo(R.drawable.nav_notes);
		getPanelActivity().setTitle(R.string.bible);

		Bundle args = getArguments();
		// Without arguments there is nothing to load, so this returns null, shows a short message
		// half a second later and pops the fragment.
		if(args == null) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(App.get(), "貌似出了点儿小问题~~", Toast.LENGTH_SHORT).show();
					getPanelActivity().popContent();
				}
			}, 500);
			return null;
		}
		
		super.initVerseList(args);

		return v;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is consumed either way; the fragment is popped only when
			// hasBackKeyHiddenSomeView returns false.
			if (!hasBackKeyHiddenSomeView()) {
				getPanelActivity().popContent();
			}
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
}
