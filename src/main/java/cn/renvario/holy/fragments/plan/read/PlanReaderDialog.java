/*
 * Shows a frameless dialog whose content is a SlidingMenu holding a navigation fragment on the
 * left, a Bible reading fragment in the middle and a secondary pager on the right, all added as
 * child fragments. Once the view exists the left menu is opened without animation. Dismissal is
 * passed first to an optional listener set through setOnDismissListener.
 */
package cn.renvario.holy.fragments.plan.read;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.renvario.holy.R;
import cn.renvario.holy.fragments.IRefreshView;
import cn.renvario.holy.fragments.bible.BibleFragment;
import cn.renvario.holy.fragments.bible.secondary.BibleSeconaryPagerFragment;
import cn.renvario.holy.fragments.nav.NavFragment;
import cn.renvario.holy.pref.Theme;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.slidingmenu.lib.SlidingMenu;

public class PlanReaderDialog extends SherlockDialogFragment implements IRefreshView {
	
	public static final String TAG = "PlanReaderDialog";
	
	private SlidingMenu vSlidingMenu;
	private DialogInterface.OnDismissListener onDismissListener;

	@Override
	public void refreshView() {
	}
	
	public static PlanReaderDialog newInstance(int position) {
		PlanReaderDialog dialog = new PlanReaderDialog();
		Bundle args = new Bundle();
		args.putInt("pos", position);
		dialog.setArguments(args);
		return dialog;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_FRAME, R.style.plan_read_window);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		vSlidingMenu = (SlidingMenu) inflater.inflate(R.layout.plan_reader, container);
		vSlidingMenu.setBackgroundResource(Theme.getBackgroundResId());
		vSlidingMenu.setSecondaryMenu(R.layout.menu_frame_two);
		vSlidingMenu.setSecondaryShadowDrawable(R.drawable.shadowright);
		vSlidingMenu.setMode(SlidingMenu.LEFT_RIGHT);
		
		// Without arguments the dialog dismisses itself and returns no view, so no child fragments
		// are added.
		if(getArguments() == null) {
			dismissAllowingStateLoss();
			return null;
		}
		
		// The child fragment manager keeps the three fragments inside this dialog;
		// commitAllowingStateLoss lets the commit run even after state was saved, at the risk of
		// losing it on restore.
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		Fragment navFragment = new NavFragment();
		transaction.replace(R.id.nav_frame, navFragment);
		Fragment bibleFragment = new BibleFragment();
		transaction.replace(R.id.content_frame, bibleFragment);
		Fragment secondaryFragment = BibleSeconaryPagerFragment.instance(1);
		transaction.replace(R.id.menu_frame_two, secondaryFragment);
		transaction.commitAllowingStateLoss();
		return vSlidingMenu;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// showMenu is posted so it runs after onViewCreated returns and the current message
		// finishes; false opens the left menu without animation.
		new Handler().post(new Runnable() {

			@Override
			public void run() {
				vSlidingMenu.showMenu(false);
			}
		});
	}
	
	/**
	 * Returns this so the call can be chained onto newInstance; the listener is held only in this
	 * field, not in the arguments.
	 */
	public PlanReaderDialog setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
		this.onDismissListener = onDismissListener;
		return this;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// The listener runs before the base class handles the dismissal.
		if(onDismissListener != null) {
			onDismissListener.onDismiss(dialog);
		}
		super.onDismiss(dialog);
	}
}
