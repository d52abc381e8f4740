/*
 * A PanelActivity that turns off the action bar's up arrow after the base setup runs.
 */
package cn.renvario.holy.fragments.plan.read;

import android.os.Bundle;

import cn.renvario.holy.PanelActivity;

public class PlanReaderActivity extends PanelActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
	}
}
