/*
 * Shows the completed-plan screen inflated from plan_done and routes taps on its plan_restart view
 * through onClick to restart(). The fragment keeps no other state, and its theme override defers
 * fully to ThemedFragment.
 */
package cn.renvario.holy.fragments.plan.detail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.renvario.holy.R;
import cn.renvario.holy.fragments.bible.ThemedFragment;

public class PlanDoneFragment extends ThemedFragment implements View.OnClickListener {
	private View v;
	private View restart;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		v = inflater.inflate(R.layout.plan_done, null);
		restart = v.findViewById(R.id.plan_restart);
		restart.setOnClickListener(this);

		return v;
	}
	
	@Override
	protected void changeTheme() {
		super.changeTheme();
	}

	@Override
	public void onClick(View v) {
		// Only the plan_restart id is handled; taps on any other view are ignored.
		switch (v.getId()) {
		case R.id.plan_restart:
			restart();
			break;

		default:
			break;
		}
	}

	private void restart() {
		
	}

}
