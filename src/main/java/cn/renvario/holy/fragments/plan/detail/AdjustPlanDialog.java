/*
 * Shows a frameless dialog with two plan-adjust choices and reports the tapped one to a listener
 * set through setOnClickListener. The start-day option is reported as which=1 and the
 * offset-to-today option as which=2. While its view exists, the view is registered with the
 * hosting PanelActivity, and the registration is cleared when the view is destroyed.
 */
package cn.renvario.holy.fragments.plan.detail;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.renvario.holy.PanelActivity;
import cn.renvario.holy.R;
import cn.renvario.holy.pref.LastReading;

import com.actionbarsherlock.app.SherlockDialogFragment;

public class AdjustPlanDialog extends SherlockDialogFragment implements
		View.OnClickListener {
	private DialogInterface.OnClickListener onClickListener;
	private TextView mSetAsStartDay;
	private TextView mOffsetToToday;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The window style follows the full-screen preference, choosing between two style
		// resources.
		setStyle(STYLE_NO_FRAME, LastReading.isFullScreenSwitchOn() ? R.style.plan_adjustplan_window_fullscreen : R.style.plan_adjustplan_window);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View v = inflater.inflate(R.layout.plan_adjust_dialog, container);

		mSetAsStartDay = (TextView) v.findViewById(R.id.setAsStartDay);
		mSetAsStartDay.setOnClickListener(this);
		mOffsetToToday = (TextView) v.findViewById(R.id.offsetToToday);
		mOffsetToToday.setOnClickListener(this);

		// The host is cast to PanelActivity, so this dialog must be shown from one. A null
		// activity skips the registration.
		PanelActivity panelActivity = (PanelActivity) getSherlockActivity();
		if (panelActivity != null) {
			panelActivity.setDialogFragmentRootView(v);
		}
		return v;
	}

	@Override
	public void onDestroyView() {
		PanelActivity panelActivity = (PanelActivity) getSherlockActivity();
		if (panelActivity != null) {
			// The registration is cleared before the view goes away, so the activity does not keep
			// the detached view.
			panelActivity.setDialogFragmentRootView(null);
		}
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		if (onClickListener != null) {
			if (v == mSetAsStartDay) {
				// No DialogInterface is passed (the dialog argument is null), so the choice is
				// told apart by which alone.
				onClickListener.onClick(null, 1);
			} else if (v == mOffsetToToday) {
				onClickListener.onClick(null, 2);
			}
		}
		// The dialog is dismissed on any tap, even when no listener is set.
		dismiss();
	}

	/**
	 * Returns this so the listener can be set in the same expression that creates the dialog.
	 */
	public AdjustPlanDialog setOnClickListener(
			DialogInterface.OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
		return this;
	}
}
