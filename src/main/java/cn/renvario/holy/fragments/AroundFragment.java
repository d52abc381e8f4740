/*
 * Placeholder screen that sets the panel title and shows a TextView with fixed text on a colour
 * given by a resource id, keeping that id across state saves.
 */
package cn.renvario.holy.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.renvario.holy.R;
import cn.renvario.holy.fragments.base.BaseFragment;

public class AroundFragment extends BaseFragment {
    /**
     * Colour resource id: the constructor sets it to white, and onCreateView replaces it with the
     * saved value when state is restored.
     */
    private int mColorRes = -1;

    public AroundFragment() {
        super();
        mColorRes = R.color.white;
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getPanelActivity().setTitle(R.string.around);

        // Reads the same "mColorRes" key that onSaveInstanceState writes, so the two key strings
        // must match.
        if (savedInstanceState != null) {
            mColorRes = savedInstanceState.getInt("mColorRes");
        }
        int color = getResources().getColor(mColorRes);

        TextView v = new TextView(getActivity());
        v.setBackgroundColor(color);
        v.setText("我周边有哪些人在灵修、读圣经 or 在用赞!听那首歌曲呢？或者只是最近曾在这里。类似于微信摇一摇。用来方便近距离交友或者查附近的团契、教堂等。");

        setHasOptionsMenu(false);

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("mColorRes", mColorRes);
    }
}
