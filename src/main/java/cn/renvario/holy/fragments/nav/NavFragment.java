/*
 * Builds the navigation panel: a header showing the login state, a share row and a grid of
 * destinations read from the nav_names and nav_icons resource arrays. Each grid item carries its
 * icon resource id, which is also the item id, and onItemClick maps that id to the fragment to
 * open through PanelActivity.switchContent. Notifier holds a badge flag per grid position, and
 * tapping a cell clears it. A local broadcast receiver, live only between onResume and onPause,
 * refreshes the header on login and logout. changeTheme reapplies the background, text size and
 * color, and redraws the grid.
 */
package cn.renvario.holy.fragments.nav;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.renvario.holy.App;
import cn.renvario.holy.PanelActivity;
import cn.renvario.holy.R;
import cn.renvario.holy.fragments.AroundFragment;
import cn.renvario.holy.fragments.HelpFragment;
import cn.renvario.holy.fragments.LiveNoteFragment;
import cn.renvario.holy.fragments.bible.BibleFragment;
import cn.renvario.holy.fragments.bible.ThemedFragment;
import cn.renvario.holy.fragments.book.BookshelfFragment;
import cn.renvario.holy.fragments.fav.FavFragment;
import cn.renvario.holy.fragments.method.MethodPrayFragment;
import cn.renvario.holy.fragments.note.NoteFragment;
import cn.renvario.holy.fragments.plan.PlanFragment;
import cn.renvario.holy.fragments.setting.SettingFragment;
import cn.renvario.holy.fragments.social.IUserEvent;
import cn.renvario.holy.fragments.social.MyFragment;
import cn.renvario.holy.model.user.User;
import cn.renvario.holy.notification.Notifier;
import cn.renvario.holy.pref.LastReading;
import cn.renvario.holy.pref.Theme;
import cn.renvario.holy.share.ShareUtil;
import cn.renvario.holy.social.IUmeng;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.fb.FeedbackAgent;

public class NavFragment extends ThemedFragment implements
		AdapterView.OnItemClickListener, View.OnClickListener, IUmeng, IUserEvent {
	private GridView mGridView;
	private NavAdapter mAdapter;
	/**
	 * Only valid between obtainTypedArray and recycle in onCreateView; after that the icon ids
	 * live only in the NavItems.
	 */
	private TypedArray icons;
	private String[] navs;
	private ImageView mAvatar;
	private RelativeLayout mTopView;
	private TextView mTextViewLogin;
	private RelativeLayout mShare;
	private View v;

	/**
	 * Read when the fragment is constructed and re-read in changeTheme; getView uses it for
	 * titles.
	 */
	private float mTextSize = LastReading.getTextSize();
	private int mTextColor = Theme.getTextColor();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		v = inflater.inflate(R.layout.nav, null);
		v.setBackgroundResource(Theme.getBackgroundResId());

		mTopView = (RelativeLayout) v.findViewById(R.id.nav_login);
		mTopView.setOnClickListener(this);
		mShare = (RelativeLayout) v.findViewById(R.id.share);
		mShare.setOnClickListener(this);

		mAvatar = (ImageView) v.findViewById(R.id.avatar);
		mTextViewLogin = (TextView) v.findViewById(R.id.login);

		// Re-read here because the field initializer ran when the fragment was constructed, and
		// the theme can change before the view is created.
		mTextColor = Theme.getTextColor();

		mAdapter = new NavAdapter(getActivity());
		navs = getResources().getStringArray(R.array.nav_names);
		icons = getResources().obtainTypedArray(R.array.nav_icons);
		// Names and icons are paired by index, so both resource arrays must list the items in the
		// same order; the icon id also becomes the item id that onItemClick dispatches on.
		for (int i = 0; i < navs.length; i++) {
			mAdapter.add(new NavItem(navs[i], icons.getResourceId(i, -1)));
		}
		// A TypedArray must be released once it has been read, and the ids are already copied into
		// the items by this point.
		icons.recycle();

		mGridView = (GridView) v.findViewById(android.R.id.list);
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(this);

		// Creates a feedback agent on the hosting activity and syncs it each time the view is
		// built.
		FeedbackAgent agent = new FeedbackAgent(getPanelActivity());
		agent.sync();

		// Uses v and the header views assigned above, so it must stay after the findViewById
		// calls.
		refreshAccountInfo();

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction("USER_LOGED_IN");
		filter.addAction("USER_LOGED_OUT");
		// The two actions match the checks in mUserEventBroadcastReceiver, and onPause unregisters
		// the receiver again.
		App.get().localBroadcastManager().registerReceiver(mUserEventBroadcastReceiver, filter);
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			App.get().localBroadcastManager().unregisterReceiver(mUserEventBroadcastReceiver);
		} catch (Exception e) {
			// 接收器可能未注册, 忽略
		}
	}

	@Override
	protected void changeTheme() {
		v.setBackgroundResource(Theme.getBackgroundResId());
		mTextSize = LastReading.getTextSize();
		mTextColor = Theme.getTextColor();
		// invalidateViews makes every visible cell run getView again, which reads the refreshed
		// mTextSize and mTextColor.
		mGridView.invalidateViews();
	}

	private void switchFragment(Fragment fragment, int position) {
		// Does nothing when the fragment is detached or when the host is not a PanelActivity.
		if (getActivity() == null)
			return;
		if (getActivity() instanceof PanelActivity) {
			PanelActivity panelActivity = (PanelActivity) getActivity();
			panelActivity.switchContent(fragment);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Fragment f = null;
		// The id is the icon resource id from NavAdapter.getItemId, so the choice depends on the
		// icon and not on the grid position; for example, the cell with the nav_notes icon opens
		// NoteFragment wherever it sits.
		int i = (int) id;
		switch (i) {
		case R.drawable.nav_profile:
			f = new MyFragment();
			break;
		case R.drawable.nav_reader:
			f = new BibleFragment();
			break;
		case R.drawable.nav_today:
			f = new BookshelfFragment();
			break;
		case R.drawable.nav_reading_plans:
			f = new PlanFragment();
			break;
		case R.drawable.nav_fav:
			f = new FavFragment();
			break;
		case R.drawable.nav_notes:
			f = new NoteFragment();
			break;
		case R.drawable.nav_around:
			f = new AroundFragment();
			break;
		case R.drawable.nav_wrench:
			f = new MethodPrayFragment();
			break;
		case R.drawable.nav_settings:
			f = new SettingFragment();
			break;
		case R.drawable.nav_live:
			f = new LiveNoteFragment();
			break;
		case R.drawable.nav_help:
			f = new HelpFragment();
			break;
		// An icon with no case leaves f null, so no fragment is switched in, but the badge below
		// is still cleared.
		default:
			break;
		}

		// Badges are keyed by position, unlike the dispatch above; notifyDataSetChanged redraws
		// the grid so the cleared badge disappears.
		Notifier.setIsNavHasNotification(position, false);
		mAdapter.notifyDataSetChanged();
		if (f != null) {
			switchFragment(f, position);
		}
	}

	/**
	 * Adapter over NavItems whose item ids are icon resource ids; it starts empty and is filled in
	 * onCreateView.
	 */
	public class NavAdapter extends ArrayAdapter<NavItem> {
		public NavAdapter(Context context) {
			super(context, 0);
		}

		@Override
		public long getItemId(int position) {
			return getItem(position).iconRes;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled cell keeps its previous contents, so every field below is set on each
			// call.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.nav_item, null);
			}
			ImageView icon = (ImageView) convertView
					.findViewById(R.id.row_icon);
			icon.setImageResource(getItem(position).iconRes);

			ImageView newIcon = (ImageView) convertView.findViewById(R.id.row_new);
			// The badge shows only while Notifier flags this position.
			newIcon.setVisibility(Notifier.isNavHasNotification(position) ? View.VISIBLE : View.GONE);

			TextView text2 = (TextView) convertView.findViewById(R.id.row_text);
			// Cleared so a recycled cell never shows leftover secondary text.
			text2.setText("");

			TextView title = (TextView) convertView.findViewById(R.id.row_title);
			title.setText(getItem(position).tag);
			title.setTextColor(mTextColor);
			// Caps the title size at 25: a reading size of 30 gives 25, and a size of 18 stays 18.
			title.setTextSize(Math.min(25, mTextSize));

			return convertView;
		}
	}

	@Override
	public void onClick(View v) {
		// The login header opens MyFragment, and the share row hands off to ShareUtil with the
		// host activity.
		switch (v.getId()) {
		case R.id.nav_login:
			switchFragment(new MyFragment(), 1);
			break;
		case R.id.share:
			ShareUtil.shareSoftware(getPanelActivity());
		}
	}

	private class NavItem {
		public String tag;
		public int iconRes;

		public NavItem(String tag, int iconRes) {
			this.tag = tag;
			this.iconRes = iconRes;
		}
	}

	/**
	 * When logged in it shows the user's name, loads the avatar through the shared ImageLoader and
	 * shows the mask; otherwise it shows the login string and the default picture and hides the
	 * mask. It reads v, so it must run after onCreateView.
	 */
	private void refreshAccountInfo() {
		if (User.isLogin()) {
			User user = User.get();
			mTextViewLogin.setText(user.getName());
			ImageLoader.getInstance().displayImage(user.getAvatar(), mAvatar);
			v.findViewById(R.id.avatar_mask).setVisibility(View.VISIBLE);
		} else {
			mTextViewLogin.setText(R.string.login);
			mAvatar.setImageResource(R.drawable.user_without_photo_small);
			v.findViewById(R.id.avatar_mask).setVisibility(View.GONE);
		}
	}

	private final BroadcastReceiver mUserEventBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Any other action is ignored; the receiver is only registered between onResume and
			// onPause, when the views exist.
			if ("USER_LOGED_IN".equals(action) || "USER_LOGED_OUT".equals(action)) {
				refreshAccountInfo();
			}
		}
	};
}
