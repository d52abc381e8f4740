/*
 * A registration screen that takes an email and a password, checks them locally, then posts them
 * to the server and reacts to the outcome. onCreateView inflates the layout and wires the fields
 * and the finish button to this fragment as listeners. A tap on the finish button runs onClick,
 * which validates the input and calls register. register sends the email and the SHA-1 digest of
 * the password. On success it pushes CheckEmailFragment for the same email; on failure it maps the
 * HTTP status to a toast.
 */
package cn.renvario.holy.fragments.social;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.renvario.holy.R;
import cn.renvario.holy.fragments.base.BaseFragment;
import cn.renvario.holy.http.RGsonHttpResponseHandler;
import cn.renvario.holy.http.RHttpClient;
import cn.renvario.holy.social.IUmeng;
import cn.renvario.holy.util.EncryptUtil;
import cn.renvario.holy.util.L;
import cn.renvario.holy.util.UiUtil;
import cn.renvario.holy.util.Validator;

import com.loopj.android.http.RequestParams;

import org.apache.http.client.HttpResponseException;

public class RegisterFragment extends BaseFragment implements View.OnClickListener,
		TextView.OnEditorActionListener, IUmeng {
	private View mView;

	private EditText mEtEmail;
	private EditText mEtPwd;

	private View mBtnFinish;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		getPanelActivity().setTitle(R.string.register);
		getPanelActivity().getSupportActionBar().setLogo(R.drawable.ic_launcher);

		// Inflating with a null root means the container's layout parameters are not applied to
		// the root view of the layout.
		mView = inflater.inflate(R.layout.register, null);

		mEtEmail = (EditText) mView.findViewById(R.id.login_et_email);
		// The fields get click listeners too, but their ids fall into the default branch of
		// onClick and do nothing.
		mEtEmail.setOnClickListener(this);
		mEtEmail.setOnEditorActionListener(this);

		mEtPwd = (EditText) mView.findViewById(R.id.login_et_password);
		mEtPwd.setOnClickListener(this);
		mEtPwd.setOnEditorActionListener(this);

		mBtnFinish = mView.findViewById(R.id.login_btn_finish);
		mBtnFinish.setOnClickListener(this);

		return mView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_btn_finish:
			String email = mEtEmail.getText().toString();
			String pwd = mEtPwd.getText().toString();
			if (!Validator.isEmail(email)) {
				longToast(R.string.wrong_email_address);
				break;
			}
			if (pwd.length() < 6) {
				longToast(R.string.short_pwd);
				break;
			}
			register(email, pwd);
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (v == mEtEmail) {
			mEtPwd.requestFocus();
		} else if (v == mEtPwd) {
			UiUtil.hideInputSoftWindow(mEtPwd);
		}
		// Returning false leaves the action unconsumed, so the EditText's own IME handling still
		// runs after the focus move or keyboard hide.
		return false;
	}

	private void register(final String email, String pwd) {
		RequestParams params = new RequestParams();
		params.put("email", email);
		// Only the SHA-1 digest goes into the request; the raw password is not put into params.
		params.put("pwd", EncryptUtil.SHA1(pwd));
		RHttpClient.post("/account/register", params,
				new RGsonHttpResponseHandler<String>(String.class) {
					@Override
					public void onGsonSuccess(int statusCode, String t) {
						L.d("Login", String.format("%s %s", statusCode, t));
						// The response can arrive after the fragment has been detached, so nothing
						// touches the activity unless isAdded is true.
						if (!isAdded()) {
							return;
						}
						getPanelActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// Checked again inside the Runnable because the fragment can be
								// detached between posting and running.
								if (!isAdded()) {
									return;
								}
								getPanelActivity().pushContent(
										CheckEmailFragment.newInstance(email));
							}
						});
					}

					@Override
					public void onHttpFailure(HttpResponseException ex,
							String errMsg) {

						L.e("Login", String.format("%d %s %s", ex.getStatusCode(),
								ex.getMessage(), errMsg));
						// Only 400, 409 and 500 get a toast; other statuses are just logged.
						// Network-level errors never reach here and are handled by the base
						// handler.
						switch (ex.getStatusCode()) {
						case 400:
							if (isAdded()) {
								longToast(R.string.bad_request);
							}
							break;
						case 409:
							if (isAdded()) {
								longToast(R.string.email_name_used);
							}
							break;
						case 500:
							if (isAdded()) {
								longToast(R.string.server_error);
							}
							break;
						}
					}
				});
	}
}
