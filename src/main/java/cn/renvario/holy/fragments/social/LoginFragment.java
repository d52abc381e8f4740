/*
 * Signs the user in, either with email and password or through Sina or Tencent Weibo using the
 * Umeng social SDK. Email login hashes the password and sends a LoginRequest straight away. Social
 * login runs in order: OAuth verify, then fetch the platform profile, then build a LoginRequest
 * from that profile. Every path ends in loginToRenvario, which posts to /user/login. On success it
 * saves the user, broadcasts USER_LOGED_IN, and goes back or on to MyFragment depending on how
 * this fragment was created. The mLoginTip text follows each stage.
 */
package cn.renvario.holy.fragments.social;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.renvario.holy.App;
import cn.renvario.holy.R;
import cn.renvario.holy.fragments.base.BaseFragment;
import cn.renvario.holy.http.RGsonHttpResponseHandler;
import cn.renvario.holy.http.RHttpClient;
import cn.renvario.holy.model.login.LoginRequest;
import cn.renvario.holy.model.user.User;
import cn.renvario.holy.social.IUmeng;
import cn.renvario.holy.util.EncryptUtil;
import cn.renvario.holy.util.Env;
import cn.renvario.holy.util.UiUtil;
import cn.renvario.holy.util.Validator;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;

import java.util.Map;

import org.apache.http.Header;
import org.apache.http.client.HttpResponseException;

public class LoginFragment extends BaseFragment implements View.OnClickListener,
		TextView.OnEditorActionListener, IUmeng, IUserEvent {

	private View v;
	private EditText mEtEmail;
	private EditText mEtPwd;
	private View mBtnRegister;
	private View mBtnLogin;
	private View mBtnSina;
	private View mBtnTx;
	private TextView mLoginTip;
	private boolean isLoginCanceled = false;
	/**
	 * Decides the screen shown after a successful login: true pops back to the previous content,
	 * false replaces the content with a new MyFragment.
	 */
	private boolean isFromMyFragment = false;

	public LoginFragment() {
	}

	/**
	 * MyFragment uses this constructor with true, so that logging in returns the user to it.
	 */
	public LoginFragment(boolean isFromMyFragment) {
		this.isFromMyFragment = isFromMyFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getPanelActivity().setTitle(R.string.login);
		getPanelActivity().getSupportActionBar().setLogo(R.drawable.ic_launcher);

		v = inflater.inflate(R.layout.login, null);

		mEtEmail = (EditText) v.findViewById(R.id.login_et_email);
		mEtEmail.setOnClickListener(this);
		mEtEmail.setOnEditorActionListener(this);

		mEtPwd = (EditText) v.findViewById(R.id.login_et_password);
		mEtPwd.setOnClickListener(this);
		mEtPwd.setOnEditorActionListener(this);

		mBtnRegister = v.findViewById(R.id.login_btn_register);
		mBtnRegister.setOnClickListener(this);

		mBtnLogin = v.findViewById(R.id.login_btn_finish);
		mBtnLogin.setOnClickListener(this);

		mLoginTip = (TextView) v.findViewById(R.id.login_tv_t);

		mBtnSina = v.findViewById(R.id.login_iv_sina);
		mBtnSina.setOnClickListener(this);

		mBtnTx = v.findViewById(R.id.login_iv_qq);
		mBtnTx.setOnClickListener(this);

		return v;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.login_btn_register: // 登录界面Register按钮
			getPanelActivity().pushContent(new RegisterFragment());
			break;

		case R.id.login_btn_finish: // 邮箱密码登录
			// app是否连接网络
			if(!Env.isNetworkAvailable()) {
				Toast.makeText(App.get(), "无网络连接", Toast.LENGTH_LONG).show();
				return;
			}

			String email = mEtEmail.getText().toString();
			String pwd = mEtPwd.getText().toString();
			// Password length is checked before the email. A 5-character password therefore shows
			// short_pwd even when the email is also invalid.
			if (pwd.length() < 6) {
				shortToast(R.string.short_pwd);
			} else if (!Validator.isEmail(email)) {
				shortToast(R.string.wrong_email_address);
			} else {
				UiUtil.hideInputSoftWindow(mEtPwd);

				LoginRequest request = new LoginRequest();
				request.setPlatformUid(email);
				// The email acts as the platform uid and the SHA-1 hash of the password as the
				// access token, under platform "RENVARIO".
				request.setAccessToken(EncryptUtil.SHA1(pwd));
				request.setPlatform("RENVARIO");
				loginToRenvario(request);
			}
			break;

		case R.id.login_iv_sina: // 新浪微博登录
			auth(SHARE_MEDIA.SINA);
			break;

		case R.id.login_iv_qq: // 登录腾讯微博
			auth(SHARE_MEDIA.TENCENT);
			break;

		default:
			break;

		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// From the email field, the keyboard action moves focus to the password field. From the
		// password field, it hides the keyboard.
		if (v == mEtEmail) {
			mEtPwd.requestFocus();
		} else if (v == mEtPwd) {
			UiUtil.hideInputSoftWindow(mEtPwd);
		}
		// Returning false leaves the action unconsumed, so the keyboard's default handling still
		// runs.
		return false;
	}

	/**
	 * A single controller, fetched with the "com.umeng.login" descriptor, serves both the OAuth
	 * step and the profile fetch.
	 */
	final UMSocialService mController = UMServiceFactory
			.getUMSocialService("com.umeng.login");

	private void auth(SHARE_MEDIA shareMedia) {
		if(!Env.isNetworkAvailable()) {
			Toast.makeText(App.get(), "无网络连接", Toast.LENGTH_LONG).show();
		} else {
			doAuthVerify(shareMedia);
		}
	}

	private void doAuthVerify(SHARE_MEDIA shareMedia) {
		mController.doOauthVerify(getActivity(), shareMedia,
				new SocializeListeners.UMAuthListener() {

					@Override
					public void onError(SocializeException e,
							SHARE_MEDIA platform) {

					}

					@Override
					public void onComplete(Bundle value, SHARE_MEDIA platform) {
						if (isAdded()) {
							// A missing bundle or an empty "uid" shows the failure toast. The
							// profile fetch below runs in both cases.
							if (value != null && !TextUtils.isEmpty(value.getString("uid"))) {
								Toast.makeText(getActivity(), "授权成功.",
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(getActivity(), "授权失败",
										Toast.LENGTH_SHORT).show();
							}
							getPlatformInfo(shareMedia);
						}
					}

					@Override
					public void onCancel(SHARE_MEDIA platform) {

					}

					@Override
					public void onStart(SHARE_MEDIA platform) {
						// Runs when OAuth starts and names the platform being connected in the tip
						// line.
						mLoginTip.setText(shareMedia.equals(SHARE_MEDIA.SINA) ? "正在连接新浪微博..."
								: "正在连接腾讯微博...");
					}

				});
	}

	private void getPlatformInfo(SHARE_MEDIA shareMedia) {
		mController.getPlatformInfo(getActivity(), shareMedia,
				new SocializeListeners.UMDataListener() {

					@Override
					public void onStart() {
						mLoginTip.setText(shareMedia.equals(SHARE_MEDIA.SINA) ? "正在获取您新浪微博基本信息..."
								: "正在获取腾讯微博基本信息...");
					}

					@Override
					public void onComplete(int status, Map<String, Object> info) {
						if (isAdded()) {
							String showText = "";
							// A Renvario login is started only for status 200 with a non-null
							// profile map. The platform name and the map fill the request.
							if (status == 200 && info != null
									&& shareMedia != null) {
								Toast.makeText(
										getActivity(),
										shareMedia.equals(SHARE_MEDIA.SINA) ? "登录新浪成功"
												: "登录腾讯成功",
										Toast.LENGTH_SHORT).show();
								LoginRequest req = new LoginRequest();
								req.fillRequest(shareMedia.toString(), info);
								loginToRenvario(req);
							}

							// Turns the SDK's negative status codes into messages. Status 200 and
							// any unlisted code leave showText empty, so the failure tip below
							// stays hidden.
							switch (status) {
							case -105: // 参数错误。
								showText = "参数错误";
								break;
							case -104:
								// 初始化失败，可以提示用户重试。
								showText = "初始化失败";
								break;
							case -103:
								showText = "服务器没响应";
								break;
							case -102: // 未知错误，可以提示用户重试。
								showText = "未知错误";
								break;
							case -101: // 没有授权，登录操作没有完成。需要重新授权。
								showText = "没有Oauth授权";
								break;
							default:
								break;
							}

							if (!TextUtils.isEmpty(showText) && isAdded()) {
								mLoginTip
										.setText(shareMedia
												.equals(SHARE_MEDIA.SINA) ? "新浪微博信息获取失败:( 请重试"
												: "腾讯微博信息获取失败:( 请重试");
								Toast.makeText(getActivity(), showText,
										Toast.LENGTH_LONG).show();
							}
						}
					}

				});

	}

	private void loginToRenvario(LoginRequest req) {
		// The request object is posted as JSON. The email path and both social paths all end here.
		RHttpClient.postJson(getActivity(), "/user/login", req,
				new RGsonHttpResponseHandler<User>(User.class) {
					@Override
					public void onStart() {
						mLoginTip.setText("正在登陆读圣经...");
					}

					@Override
					public void onGsonSuccess(int statusCode, User user) {
						// Only status 200 with a parsed, non-null user counts as a login. Any
						// other success code changes nothing.
						switch (statusCode) {
						case 200:
							if (null != user) {
								Toast.makeText(App.get(), "登录读圣经成功",
										Toast.LENGTH_LONG).show();
								// The user is saved before the broadcast goes out, so any receiver
								// that reads the stored user finds it.
								user.save();
								Intent intent = new Intent(
										IUserEvent.USER_LOGED_IN);
								App.get().sendLocalBroadcast(intent);

								// The navigation runs on the UI thread and only while the fragment
								// is attached, since getPanelActivity needs a host activity.
								if (isAdded()) {
									getPanelActivity().runOnUiThread(
											new Runnable() {
												@Override
												public void run() {
													if (isFromMyFragment) {
														getPanelActivity()
																.popContent();
													} else {
														getPanelActivity()
																.switchContent(
																		new MyFragment());
													}
												}
											});
								}
							}
							break;

						default:
							break;
						}
					}

					@Override
					public void onHttpFailure(HttpResponseException error,
							String content) {
						// Only 404 gets a message here, telling the user the email is not
						// registered or not activated. Other HTTP errors show nothing from this
						// method.
						switch (error.getStatusCode()) {
						case 404: // 用户未注册
							Toast.makeText(App.get(),
									"此邮箱尚未注册或激活，请重新注册 :)", Toast.LENGTH_LONG)
									.show();
							break;
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable e) {
						// The parent handling runs first, then the tip line switches to the retry
						// message.
						super.onFailure(statusCode, headers, responseBody, e);
						mLoginTip.setText("登陆读圣经失败:( 请重试");
					}
				});
	}

	@Override
	public void onDestroyView() {
		isLoginCanceled = true;
		super.onDestroyView();
	}
}
