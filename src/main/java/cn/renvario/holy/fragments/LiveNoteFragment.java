/*
 * Placeholder screen that titles the panel and shows fixed text in a TextView on a colour kept
 * across state saves. It also opens the activity's options menu once the activity is created.
 */
package cn.renvario.holy.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.renvario.holy.R;
import cn.renvario.holy.fragments.base.BaseFragment;

public class LiveNoteFragment extends BaseFragment {
	/**
	 * Colour resource id, white by default, restored under the "mColorRes" key that
	 * onSaveInstanceState writes.
	 */
	private int mColorRes = -1;
	
	public LiveNoteFragment() {
		super();
		mColorRes = R.color.white;
		setRetainInstance(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getPanelActivity().setTitle(R.string.live_note);
		
		if (savedInstanceState != null) {
			mColorRes = savedInstanceState.getInt("mColorRes");
		}
		int color = getResources().getColor(mColorRes);
		
		TextView v = new TextView(getSherlockActivity());
		v.setBackgroundColor(color);
		v.setText("这里会有一个类似于微信群组的聊天室，团契的时候大家可以实时的记录笔记，分享歌曲、图片等，记录团契生活的点点滴滴。网站上会形成一个漂亮的timeline");
		
		setHasOptionsMenu(false);
		
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Runs before super.onActivityCreated and opens the activity's menu, even though
		// onCreateView turned off this fragment's own options menu.
		getSherlockActivity().openOptionsMenu();
		
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putInt("mColorRes", mColorRes);
	}
}
