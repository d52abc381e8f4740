/*
 * Builds the download center menu: onCreateView inflates the layout, applies the theme background
 * and makes this fragment the click listener of five entry views. onClick then maps the tapped
 * view's id to a destination. Four entries show a new fragment in the panel activity, and download
 * management starts the DownloadList activity.
 */
package cn.renvario.holy.fragments.setting.downloadcenter;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.renvario.holy.R;
import cn.renvario.holy.fragments.IBackStackView;
import cn.renvario.holy.fragments.base.BaseBackStackFragment;
import cn.renvario.holy.fragments.setting.StorageManagementFragment;
import cn.renvario.holy.pref.Theme;
import cn.renvario.holy.providers.downloads.ui.DownloadList;
import cn.renvario.holy.social.IUmeng;

public class DownloadCenterFragment extends BaseBackStackFragment implements View.OnClickListener, IUmeng, IBackStackView {
	private View vMusicManagement;
	private View vBibleSongs;
	private View vDownloadManagement;
	private View vStorageManagement;
	private View vHealthCheck;

	private View v;

	/**
	 * Sets the panel activity's title and action bar logo. onCreateView calls it, so both are set
	 * again each time the view is rebuilt.
	 */
	@Override
	public void setTitle() {
		getPanelActivity().setTitle(R.string.download_center);
		getPanelActivity().getSupportActionBar().setLogo(R.drawable.nav_settings);
	}

	@Override
	public void setHasOptionsMenu() {
		setHasOptionsMenu(false);
	}

	@Override
	public void refreshViewWhenBackStack() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setTitle();
		setHasOptionsMenu();
		// The root view is kept in a field. All five entry ids below must exist in this layout, or
		// findViewById returns null and the following setOnClickListener call throws.
		v = inflater.inflate(R.layout.download_center, null);
		v.setBackgroundResource(Theme.getBackgroundResId());
		vMusicManagement = v.findViewById(R.id.setting_music_management);
		vMusicManagement.setOnClickListener(this);

		vBibleSongs = v.findViewById(R.id.setting_bible_songs);
		vBibleSongs.setOnClickListener(this);

		vDownloadManagement = v.findViewById(R.id.setting_download_management);
		vDownloadManagement.setOnClickListener(this);
		
		vStorageManagement = v.findViewById(R.id.setting_storage_management);
		vStorageManagement.setOnClickListener(this);
		
		vHealthCheck = v.findViewById(R.id.setting_health_check);
		vHealthCheck.setOnClickListener(this);
		return v;
	}

	/**
	 * The parameter hides the root view field. Ids not matched by a case fall to the default
	 * branch and do nothing.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.setting_music_management:
				BibleListFragment bibleSpeechList = BibleListFragment.instance();
				getPanelActivity().showContent(bibleSpeechList);
				break;
			case R.id.setting_bible_songs:
				SongsBookFragment songsBookFragment = SongsBookFragment.instance();
				getPanelActivity().showContent(songsBookFragment);
				break;
			case R.id.setting_download_management:
				// Download management is the only entry that leaves the panel; it opens a separate
				// activity named by an explicit class intent.
				Intent intent = new Intent();
				intent.setClass(getPanelActivity(), DownloadList.class);
				startActivity(intent);
				break;
			case R.id.setting_storage_management:
				StorageManagementFragment storageManagementFragment = new StorageManagementFragment();
				getPanelActivity().showContent(storageManagementFragment);
				break;
			case R.id.setting_health_check:
				HealthCheckerFragment healthCheckerFragment = HealthCheckerFragment.newInstance();
				getPanelActivity().showContent(healthCheckerFragment);
				break;
			default:
				break;
		}
	}
}
