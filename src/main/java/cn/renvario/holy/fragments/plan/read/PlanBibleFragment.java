/*
 * Shows one chapter of a reading plan inside the Bible reader it extends, with the chapter picked
 * by a position into the plan item's comma-separated checklist. The arguments set by newInstance
 * are read in onCreateView, which fixes book and chapter and turns off side navigation, full
 * screen, position saving and songs before the parent builds its view. Page turns go to the
 * PlanReadDialog given through ref(), and playback is stopped on page turns, refresh and view
 * destruction; sharing and other music modes only show a notice.
 */
package cn.renvario.holy.fragments.plan.read;

import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.renvario.holy.App;
import cn.renvario.holy.R;
import cn.renvario.holy.fragments.IRefreshView;
import cn.renvario.holy.fragments.bible.BibleFragment;
import cn.renvario.holy.model.read.plan.PlanItem;

import com.umeng.analytics.MobclickAgent;

@Deprecated
public class PlanBibleFragment extends BibleFragment implements IRefreshView {

	private int mPosition;
	private PlanItem mPlanItem;
	private PlanReadDialog mPlanReadDialog;

	public static PlanBibleFragment newInstance(PlanItem planItem, int position) {
		PlanBibleFragment reader = new PlanBibleFragment();
		Bundle args = new Bundle();
		args.putInt("pos", position);
		args.putSerializable("plan_item", planItem);
		reader.setArguments(args);
		return reader;
	}

	/**
	 * Stores the dialog that nextPage and prevPage delegate to and returns this so the call can
	 * follow newInstance; without it page turns only stop playback.
	 */
	public Fragment ref(PlanReadDialog planReadDialog) {
		mPlanReadDialog = planReadDialog;
		return this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		// With no arguments the fragment shows a notice, reports the error to analytics and
		// returns no view.
		if (bundle == null) {
			Toast.makeText(App.get(), "似乎出了点儿问题~", Toast.LENGTH_SHORT).show();
			MobclickAgent.reportError(App.get(),
					"why getArguments return null in PlanBibleFragment");
			return null;
		}
		mPosition = bundle.getInt("pos");
		mPlanItem = (PlanItem) bundle.getSerializable("plan_item");
		// Each checklist entry is split on a space or a colon, so "40 5" or "40:5" gives book 40
		// and chapter 5; the position must index an existing entry.
		String[] chapters = mPlanItem.getChecklist().split(",");
		String[] ch = chapters[mPosition].split(" |:");
		int bookId = Integer.parseInt(ch[0]);
		int chapterId = Integer.parseInt(ch[1]);
		if (ch.length > 2) {
			ch[2].split("-");
		}
		// These fields are assigned before super.onCreateView so they already hold their values
		// when the parent's method runs.
		mIsShowLeftRightNav = false;
		mAllowFullScreen = false;
		mCurrentBookId = bookId;
		mCurrentChapterId = chapterId;
		mSaveBookAndChapterPositionWhenChapterChanged = false;
		mEnableBibleSongs = false;
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// only single repeat mode is supported here
		vMusicPanel.singleCircleMode();
	}

	@Override
	protected void toggleMusicMode() {
		Toast.makeText(getPanelActivity(), "此界面暂时只支持循环播放模式，请谅解 :)",
				Toast.LENGTH_LONG).show();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.action_share) {
			vSharePanel.setVisibility(View.GONE);
			Toast.makeText(getPanelActivity(), "此界面暂时不支持经文分享，请谅解 :)",
					Toast.LENGTH_LONG).show();
			return;
		}
		super.onClick(v);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false leaves every key event unconsumed, for other handlers to take.
		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	protected void shareMusic() {
		Toast.makeText(getPanelActivity(), "在此界面音频暂时无法分享，请谅解 :)",
				Toast.LENGTH_LONG).show();
	}

	@Override
	protected void play() {
		mService = getPanelActivity().getMusicService();
		if (mService != null) {
			// The session flag is set only after playChapter returns; on RemoteException it is put
			// back to its value before the call and the panel is not switched to playing.
			boolean prevState = mIsBibleMusicPlayingInSession;
			try {
				mService.playChapter(mCurrentBookId, mCurrentChapterId);
				mIsBibleMusicPlayingInSession = true;
				vMusicPanel.setIsPlaying(true);
			} catch (RemoteException e) {
				e.printStackTrace();
				mIsBibleMusicPlayingInSession = prevState;
			}
		}
	}

	@Override
	public void nextPage() {
		// Playback stops before the dialog moves on, so audio for this chapter does not keep
		// running on the next page.
		stop();
		if (mPlanReadDialog != null) {
			mPlanReadDialog.next();
		}
	}

	@Override
	protected void prevPage() {
		stop();
		if (mPlanReadDialog != null) {
			mPlanReadDialog.prev();
		}
	}

	@Override
	public void onDestroyView() {
		stop();
		super.onDestroyView();
	}

	@Override
	public void refreshView() {
		stop();
	}
}
