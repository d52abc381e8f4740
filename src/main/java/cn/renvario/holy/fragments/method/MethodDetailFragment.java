package cn.renvario.holy.fragments.method;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.renvario.holy.R;
import cn.renvario.holy.fragments.base.BaseFragment;

/**
 * 研读方案的说明页
 */
public class MethodDetailFragment extends BaseFragment implements
		View.OnClickListener {

	private View v;

	private Button mApply;
	private TextView mContent;

	private String[] mMethods;

	private int mMethodIndex;
	private String mMethodTitle;

	/**
	 * The method must be a valid index into renvario_methods_intro, and it is also the value that
	 * Apply saves.
	 */
	public MethodDetailFragment(int method, String title) {
		Bundle args = new Bundle();
		args.putInt("method", method);
		args.putString("title", title);
		setArguments(args);
	}

	/**
	 * The framework re-creates the fragment through this constructor, with the arguments that the
	 * other one set.
	 */
	public MethodDetailFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mMethodIndex = getArguments().getInt("method");
		mMethodTitle = getArguments().getString("title");
		getPanelActivity().setTitle(mMethodTitle);

		mMethods = getResources().getStringArray(R.array.renvario_methods_intro);
		v = inflater.inflate(R.layout.plan_method_intro, null);

		mContent = (TextView) v.findViewById(R.id.tv_content);
		mContent.setText(mMethods[mMethodIndex]);

		mApply = (Button) v.findViewById(R.id.btn_apply);
		mApply.setOnClickListener(this);
		return v;
	}

	@Override
	public void onClick(View v) {
		if (v == mApply) {
			// The saved index is what LastMethod.getPlan() returns afterwards.
			LastMethod.setPlan(mMethodIndex);
			return;
		}
	}
}
