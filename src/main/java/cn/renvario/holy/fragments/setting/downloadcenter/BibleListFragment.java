/*
 * Top screen of audio download management: lists the five audio versions with their total download
 * size, and tapping one opens the per-version book list through BibleBookFragment.newInstance. It
 * also holds the per-version name and size tables, and the request builder that
 * BibleChapterFragment uses for single and bulk downloads. Each version-indexed table is indexed
 * by the same version number, 0 to 4, in the same order as the list rows.
 */
package cn.renvario.holy.fragments.setting.downloadcenter;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.renvario.holy.App;
import cn.renvario.holy.R;
import cn.renvario.holy.fragments.IBackStackView;
import cn.renvario.holy.fragments.base.BaseBackStackFragment;
import cn.renvario.holy.fragments.plan.detail.VerseIndexConverter;
import cn.renvario.holy.pref.LastReading;
import cn.renvario.holy.pref.Theme;
import cn.renvario.holy.providers.DownloadManager;
import cn.renvario.holy.service.music.MusicPlayService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BibleListFragment extends BaseBackStackFragment implements
		IBackStackView, AdapterView.OnItemClickListener {

	/**
	 * Short version names, indexed by version number; any index outside 0..4 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public final static int[] SIMPLE_MUSIC_VERSION_NAMES = new int[] {R.string.music_simple_version_0, R.string.music_simple_version_1,
		R.string.music_simple_version_2, R.string.music_simple_version_3, R.string.music_simple_version_4};
	public final static int[] MUSIC_VERSION_NAMES = new int[] {R.string.music_version_0, R.string.music_version_1,
		R.string.music_version_2, R.string.music_version_3, R.string.music_version_4};
	/**
	 * Display-only total sizes per version, looked up by list position, so row order must stay the
	 * same as this array's order.
	 */
	public final static String[] MUSIC_CAPACITY = new String[] {"1.48GB", "978MB", "724MB", "1.02GB", "2.25GB"};
	
	
	private ArrayAdapter<SimpleMusicInfo> mAdapter;
	private ListView mListView;
	private View mRootView;

	@Override
	public void setHasOptionsMenu() {
	}

	@Override
	public void setTitle() {
		getPanelActivity().setTitle("圣经朗读音频资料管理");
	}

	@Override
	public void refreshViewWhenBackStack() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		setTitle();
		mRootView = inflater.inflate(R.layout.music_management_list,
				null);
		mRootView.setBackgroundResource(Theme.getBackgroundResId());
		mListView = (ListView) mRootView.findViewById(android.R.id.list);

		// Rows are added in version order 0..4, so a row's position equals the version index used
		// by MUSIC_CAPACITY and BibleBookFragment.
		ArrayList<SimpleMusicInfo> musicInfoList = new ArrayList<SimpleMusicInfo>();
		musicInfoList.add(new SimpleMusicInfo(
				getString(R.string.music_version_0)));
		musicInfoList.add(new SimpleMusicInfo(
				getString(R.string.music_version_1)));
		musicInfoList.add(new SimpleMusicInfo(
				getString(R.string.music_version_2)));
		musicInfoList.add(new SimpleMusicInfo(
				getString(R.string.music_version_3)));
		musicInfoList.add(new SimpleMusicInfo(
				getString(R.string.music_version_4)));

		mAdapter = new MusicManagementAdapter(getPanelActivity(), musicInfoList);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);

		return mRootView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The tapped position is passed on as the version index.
		BibleBookFragment f = BibleBookFragment.newInstance(position);
		getPanelActivity().showContent(f);
	}

	public static BibleListFragment instance() {
		return new BibleListFragment();
	}

	public static class MusicManagementAdapter extends
			ArrayAdapter<SimpleMusicInfo> {
		private float mTextSize = LastReading.getTextSize();
		private int mTextColor = Theme.getTextColor();
		private Context mContext;

		public MusicManagementAdapter(Context context, List<SimpleMusicInfo> tags) {
			super(context, 0, tags);
			mContext = context;
		}

		private class ViewHolder {
			TextView title;
			TextView detail;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null || convertView.getTag() == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.bible_book_fragment_list_item, null);
				holder.title = (TextView) convertView.findViewById(R.id.dc_list_item_title);
				holder.detail = (TextView) convertView.findViewById(R.id.dc_list_item_detail);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			SimpleMusicInfo musicInfo = getItem(position);
			holder.title.setText(musicInfo.name);
			holder.title.setTextColor(mTextColor);
			holder.title.setTextSize(mTextSize);
			
			// The size text is looked up by position, not from the SimpleMusicInfo item.
			holder.detail.setText("总容量:" + MUSIC_CAPACITY[position]);
			holder.detail.setTextColor(mTextColor);
			// Detail text is 70% of the reading text size, e.g. 20 becomes 14.
			holder.detail.setTextSize(mTextSize * 0.7f);
			return convertView;
		}
	}

	public static class SimpleMusicInfo {
		public String name;

		public SimpleMusicInfo() {
		}

		public SimpleMusicInfo(String name) {
			this.name = name;
		}
	}
	
    /**
     * Build a download request for the audio of one chapter.
     *
     * @param version music version index
     * @param book    book number
     * @param chapter chapter number
     * @param dest    destination file
     * @return new download request with all its attributes
     */
	public static DownloadManager.Request buildDownloadRequest(int version, int book,
            int chapter, File dest) {
	    // The URL comes from MusicPlayService. The id from allocateMusicId equals the Info._id
	    // that BibleChapterFragment uses to query and remove this chapter's download.
	    String url = MusicPlayService.getOnlinePlayUrl(version, book, chapter);
	    Uri uri = Uri.parse(url);
	    int musicId = DownloadManager.allocateMusicId(version, book, chapter);
        DownloadManager.Request request = new DownloadManager.Request(uri, musicId);
	    
	    // Mobile data is allowed only when the user setting is on; otherwise the download waits
	    // for Wi-Fi.
	    if (LastReading.getSwitchGprs()) {
	        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
	    } else {
	        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
	    }
	    
        request.setDestinationUri(Uri.fromFile(dest));
        // The title always uses the Chinese book name, even for version 3, whose chapter list
        // shows English names.
        String title = VerseIndexConverter.ZH_CN_BIBLE_BOOK_NAME[book] + " 第" + chapter + "章 " + App.get().getString(SIMPLE_MUSIC_VERSION_NAMES[version]);
        request.setTitle(title);
        request.setDescription(App.get().getString(SIMPLE_MUSIC_VERSION_NAMES[version]) + " " + title);
        return request;  
	}

}
