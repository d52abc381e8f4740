/*
 * Shows the user's profile page: a header whose background comes from the theme, a bottom strip
 * cropped from that background when possible, and links to notes, favourites, plans and login or
 * logout. refresh reads the login state from User and shows either the login button or the logout
 * button with the user's name and avatar. It runs when the view is built and again after logout.
 * Logging out also sends the USER_LOGED_OUT local broadcast.
 */
package cn.renvario.holy.fragments.social;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.renvario.holy.App;
import cn.renvario.holy.R;
import cn.renvario.holy.fragments.base.BaseFragment;
import cn.renvario.holy.fragments.fav.FavFragment;
import cn.renvario.holy.fragments.note.NoteFragment;
import cn.renvario.holy.fragments.plan.PlanFragment;
import cn.renvario.holy.model.user.User;
import cn.renvario.holy.pref.Theme;
import cn.renvario.holy.social.IUmeng;
import cn.renvario.holy.util.UiUtil;

import com.actionbarsherlock.view.Menu;
import com.nostra13.universalimageloader.core.ImageLoader;

public class MyFragment extends BaseFragment implements View.OnClickListener,
		IUmeng, IUserEvent {

	private View v;
	private User user;
	private View mBtnLogin;
	private TextView mNote;
	private TextView mFav;
	private TextView mPlan;
	private ImageView mUserAvatar;
	private TextView mUserName;
	private TextView mSlogan;
	private View mUserProfileBackground;
	private TextView mSelfCheck;
	private View mBtnLogout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getPanelActivity().setTitle(R.string.my);
		getPanelActivity().getSupportActionBar().setLogo(R.drawable.ic_launcher);
		setHasOptionsMenu(true);

		v = inflater.inflate(R.layout.my, null);

		mUserProfileBackground = v.findViewById(R.id.user_profile_background);
		// The theme background is set first and stays in place if the cropped bitmap below can't
		// be made.
		mUserProfileBackground.setBackgroundResource(Theme.getBackgroundResId());

		Bitmap bitmap = customUserProfileBackground();
		if(bitmap != null) {
			Drawable drawable = new BitmapDrawable(getResources(), bitmap);
			// setBackground exists only from Jelly Bean on, so older devices fall back to
			// setBackgroundDrawable.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				mUserProfileBackground
						.setBackground(drawable);
			} else {
				mUserProfileBackground
						.setBackgroundDrawable(drawable);
			}
		}

		mBtnLogin = v.findViewById(R.id.my_btn_login); // 登录按钮
		mBtnLogin.setOnClickListener(this);

		mBtnLogout = v.findViewById(R.id.logout_button); // 登出按钮
		mBtnLogout.setOnClickListener(this);

		mUserName = (TextView) v.findViewById(R.id.user_id);
		mUserName.setTextColor(Theme.getTextColor());

		mSlogan = (TextView) v.findViewById(R.id.how_day_id);
		mSlogan.setTextColor(Theme.getTextColor());

		mUserAvatar = (ImageView) v.findViewById(R.id.head_id);

		mNote = (TextView) v.findViewById(R.id.my_note);
		mNote.setOnClickListener(this);

		mFav = (TextView) v.findViewById(R.id.my_fav);
		mFav.setOnClickListener(this);

		mPlan = (TextView) v.findViewById(R.id.my_plan);
		mPlan.setOnClickListener(this);

		mSelfCheck = (TextView) v.findViewById(R.id.self_check);
		mSelfCheck.setOnClickListener(this);

		refresh();

		return v;
	}

	// Crops the bottom 170dp of the theme background for the profile header
	private Bitmap customUserProfileBackground() {
		Bitmap bitmap;
		try{
			Bitmap background = BitmapFactory.decodeResource(getResources(),
					Theme.getBackgroundResId());
			// The crop starts 170dp above the bottom and runs to it. For example, a 1280px-tall
			// image with 170dp converting to 340px gives a crop from y=940 that is 340 rows high.
			bitmap = Bitmap.createBitmap(background, 0, background.getHeight()
					- UiUtil.dip2px(170), background.getWidth(), UiUtil.dip2px(170));
			background.recycle();
		} catch (Exception e) {
			e.printStackTrace();
			bitmap = null;
		}
		return bitmap;
	}

	private void refresh() {
		// When logged out, the avatar is made INVISIBLE rather than GONE, so it keeps its space in
		// the layout.
		if (!User.isLogin()) {
			mBtnLogin.setVisibility(View.VISIBLE);
			mBtnLogout.setVisibility(View.GONE);
			mUserName.setText(R.string.no_login_tip);
			mUserAvatar.setVisibility(View.INVISIBLE);
		} else {
			mBtnLogin.setVisibility(View.GONE);
			mBtnLogout.setVisibility(View.VISIBLE);

			user = User.get();
			mUserName.setText(user.getName());
			mUserAvatar.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(user.getAvatar(), mUserAvatar);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Clears every menu item, so this screen shows no options-menu entries.
		menu.clear();

		if (getSherlockActivity() == null)
			return;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.my_btn_login: // 登录
			// Passes true so that a successful login pops back to this screen instead of stacking
			// a new MyFragment.
			getPanelActivity().pushContent(new LoginFragment(true));
			break;

		case R.id.my_note: // 笔记
			getPanelActivity().pushContent(new NoteFragment());
			break;

		case R.id.my_fav: // 收藏
			// The favourites screen is pushed under the tag "FavFragment".
			getPanelActivity().pushContent(new FavFragment(), "FavFragment");
			break;

		case R.id.my_plan: // 计划
			getPanelActivity().pushContent(new PlanFragment());
			break;

		case R.id.logout_button:
			// The stored user is cleared first. refresh then shows the logged-out state, and only
			// after that do listeners get USER_LOGED_OUT.
			User.logout();
			refresh();
			Intent intent = new Intent(IUserEvent.USER_LOGED_OUT);
			App.get().sendLocalBroadcast(intent);
			break;

		default:
			break;
		}
	}

}
