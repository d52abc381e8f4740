/*
 * Shows the "check your email" step of registration, naming the address taken from the "email"
 * argument set by newInstance. One button opens the mailbox's web page in a browser. The other
 * asks the server to send the verification email again, then stays disabled during a 60-second
 * countdown. A shared Handler reposts one Runnable every second, and that Runnable rewrites the
 * button label from the shared sec counter.
 */
package cn.renvario.holy.fragments.social;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.renvario.holy.R;
import cn.renvario.holy.fragments.base.BaseFragment;
import cn.renvario.holy.http.RGsonHttpResponseHandler;
import cn.renvario.holy.http.RHttpClient;

import com.loopj.android.http.RequestParams;

import org.apache.http.client.HttpResponseException;

public class CheckEmailFragment extends BaseFragment implements
		View.OnClickListener {
	private String mEmail;
	private Button mCheckEmail;
	private View v;
	private Button mSendAgain;
	private TextView mCheckRegHead;
	private TextView mCheckRegEmail;
	private TextView mCheckRegTail;
	private int sec = 60;
	private String mTimeRemain = "(" + sec + ")";

	/**
	 * Stores the address under the "email" key, which onCreateView reads back with getArguments.
	 */
	public static CheckEmailFragment newInstance(String email) {
		final CheckEmailFragment checkEmailFragment = new CheckEmailFragment();
		final Bundle args = new Bundle();
		args.putString("email", email);
		checkEmailFragment.setArguments(args);
		return checkEmailFragment;
	}

	public CheckEmailFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getPanelActivity().setTitle(R.string.register);
		getPanelActivity().getSupportActionBar().setLogo(R.drawable.ic_launcher);
		mEmail = getArguments().getString("email");
		v = inflater.inflate(R.layout.account_check_email, null);
		mCheckEmail = (Button) v.findViewById(R.id.check_email);
		mSendAgain = (Button) v.findViewById(R.id.send_email_again);
		mCheckRegHead = (TextView) v.findViewById(R.id.check_reg_text_head);
		mCheckRegEmail = (TextView) v.findViewById(R.id.check_reg_text_email);
		mCheckRegTail = (TextView) v.findViewById(R.id.check_reg_text_tail);

		mCheckRegHead.setText(R.string.check_reg_head_act);
		mCheckRegEmail.setText(mEmail);
		mCheckRegTail.setText(R.string.check_reg_tail_act);

		mCheckEmail.setOnClickListener(this);
		mSendAgain.setOnClickListener(this);
		mSendAgain.setText(getString(R.string.send_email_again) + mTimeRemain);
		// Starts the first countdown as soon as the view exists, so the label begins at "(60)" and
		// drops by one each second.
		handler.postDelayed(runnable, 1000);

		return v;
	}
	
	@Override
	public void onClick(View v) {
		if (v == mCheckEmail) {
			int index = mEmail.indexOf("@");
			String mWebAdd = "http://mail." + mEmail.substring(index + 1, mEmail.length());
			if (mEmail.endsWith("gmail.com")) {
				mWebAdd = "http://gmail.com";
			}

			try {
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(mWebAdd));
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				shortToast(R.string.go_to_check_fail);
			}

		} else if (v == mSendAgain) {
			// Restarts the countdown and greys out and disables the button before sending, so it
			// can't be pressed again until the countdown ends.
			sec = 60;
			mTimeRemain = "(" + sec + ")";
			mSendAgain.setText(getString(R.string.send_email_again) + mTimeRemain);
			mSendAgain.setTextColor(0xffdddddd);
			mSendAgain.setEnabled(false);
			handler.postDelayed(runnable, 1000);
			shortToast(R.string.email_sending);
			sendEmail();
		}

	}

	private void sendEmail() {
		RequestParams params = new RequestParams();
		params.put("email", mEmail);
		// Sends a GET to /account/send_verify_email with the address as the "email" parameter.
		RHttpClient.get("/account/send_verify_email", params,
				new RGsonHttpResponseHandler<String>(String.class) {
					@Override
					public void onGsonSuccess(int statusCode, String result) {
						// The reply can arrive after the fragment has left its activity; this
						// check skips the toast in that case.
						if (isAdded()) {
							longToast(R.string.email_send_tip);
						}
					}

					@Override
					public void onHttpFailure(HttpResponseException error,
							String content) {
						if (isAdded()) {
							longToast(R.string.server_error);
						}
					}
				});
	}

	private Handler handler = new Handler();
	// Counts down once per second until the email can be sent again
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// Once the fragment is detached, nothing is reposted, so the countdown stops.
			if (isAdded()) {
				// Compares first and decrements after. From 60 the labels run (59) down to (0). On
				// the next tick sec is 0, the test fails, and the button is enabled again, about
				// 61 seconds after the start.
				if (sec-- > 0) {
					mTimeRemain = "(" + sec + ")";
					mSendAgain.setText(getString(R.string.send_email_again) + mTimeRemain);
					handler.postDelayed(this, 1000);
				} else {
					mSendAgain.setEnabled(true);
					mSendAgain.setText(R.string.send_email_again);
					mSendAgain.setTextColor(Color.BLACK);
					handler.removeCallbacks(this);
				}
			}
		}
	};
}
