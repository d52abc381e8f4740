/*
 * Meditation method screen: it inflates plan_pray, sets the panel activity's title and logo, and
 * its explore button pushes a MethodListFragment onto the panel activity's content.
 */
package cn.renvario.holy.fragments.method;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import cn.renvario.holy.R;
import cn.renvario.holy.fragments.base.BaseFragment;

/**
 * 默想方法
 */
public class MethodPrayFragment extends BaseFragment implements View.OnClickListener {

	private View v;

	private Button mExplore;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflating with a null parent means the inflater does not apply the root's layout
		// parameters.
		v = inflater.inflate(R.layout.plan_pray, null);
		getPanelActivity().setTitle(R.string.method);
		getPanelActivity().getSupportActionBar().setLogo(R.drawable.nav_wrench);

		mExplore = (Button) v.findViewById(R.id.btn_explore);
		mExplore.setOnClickListener(this);
		return v;
	}

	@Override
	public void onClick(View v) {
		if (v == mExplore) {
			getPanelActivity().pushContent(new MethodListFragment());
		}
	}
}
