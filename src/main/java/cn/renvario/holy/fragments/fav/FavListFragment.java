/*
 * Shows the favourites that the parent FavFragment supplies, filtered by the tag in mTag.
 * onCreateView and refreshView fill the list through getFilterList, and the adapter draws rows
 * from mFilteredFavList. A tap records a history entry and opens the passage in a
 * FavBibleFragment. A long press edits or deletes the entry through FavManager and then asks the
 * parent to refresh, which rebuilds the adapter here. The bottom bar's arrows hand tag stepping to
 * the parent, and its share button sends the filtered entries through the Umeng share service.
 * mTag changes only through handleBridgeIntent.
 */
package cn.renvario.holy.fragments.fav;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.renvario.holy.App;
import cn.renvario.holy.PanelActivity;
import cn.renvario.holy.R;
import cn.renvario.holy.db.ReadDBHelper;
import cn.renvario.holy.fragments.IBridgeIntent;
import cn.renvario.holy.fragments.IRefreshView;
import cn.renvario.holy.fragments.base.BaseFragment;
import cn.renvario.holy.fragments.fav.actionprovider.FavListSortActionProvider;
import cn.renvario.holy.fragments.plan.detail.VerseIndexConverter;
import cn.renvario.holy.model.bible.Chapter;
import cn.renvario.holy.model.read.fav.Fav;
import cn.renvario.holy.model.read.fav.FavManager;
import cn.renvario.holy.model.read.history.History;
import cn.renvario.holy.share.ShareUtil;
import cn.renvario.holy.util.BitmapUtil;
import cn.renvario.holy.util.Umengs;
import cn.renvario.holy.view.Dialogs;

import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.MailShareContent;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.SmsShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Row positions from clicks and from the adapter both index mFilteredFavList, never mFavList, so
 * the two must stay in step whenever the filtered list is rebuilt.
 */
public class FavListFragment extends BaseFragment implements IBridgeIntent, IRefreshView,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener {

    private View v;
    private FavFragment mParent;
    private ListView vListView;
    private FavListAdapter mAdapter;
    private FavManager mFavManager;
    /**
     * The list returned by the parent's getFavList. Deleting an entry removes it from this list as
     * well as from the filtered one.
     */
    private List<Fav> mFavList;
    private List<Fav> mFilteredFavList;
    /**
     * While this is null, every favourite is listed and setAdapter hides the bottom action bar. It
     * is replaced by the "tag" extra of every bridge intent.
     */
    private String mTag = null;

    private View vActionBar;
    private View vLeft;
    private View vRight;
    private View vShare;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fav_list, null);
        // The parent is the fragment whose pager holds this page. Without it there is no data
        // source, so the error is reported and no view is returned; the toast is posted 300 ms
        // later instead of being shown here.
        mParent = (FavFragment) getParentFragment();
        if (mParent == null) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    MobclickAgent.reportError(App.get(), "FavListFragment 中为什么mParent为null了！");
                    Toast.makeText(App.get(), "似乎出了点儿小故障~", Toast.LENGTH_SHORT).show();
                }
            }, 300);
            return null;
        }

        // Used here only to write single-entry batches when an entry is edited or deleted.
        mFavManager = new FavManager(ReadDBHelper.get(), Chapter.firstChapter());
        vListView = (ListView) v.findViewById(android.R.id.list);
        vListView.setOnItemClickListener(this);
        vListView.setOnItemLongClickListener(this);
        // The stub is the list's empty view, so its layout appears only when the adapter reports
        // zero rows.
        ViewStub mViewStub = (ViewStub) v.findViewById(android.R.id.empty);
        vListView.setEmptyView(mViewStub);

        vActionBar = v.findViewById(R.id.fav_list_bottom_action_bar);
        vLeft = vActionBar.findViewById(R.id.action_bar_left);
        vLeft.setOnClickListener(this);
        vRight = vActionBar.findViewById(R.id.action_bar_right);
        vRight.setOnClickListener(this);
        vShare = vActionBar.findViewById(R.id.action_bar_share);
        vShare.setOnClickListener(this);

        // Has to run before the adapter is built, because getCount reads mFilteredFavList. mTag is
        // still null at this point, so every favourite passes the filter.
        getFilterList();
        mAdapter = new FavListAdapter(getPanelActivity());
        vListView.setAdapter(mAdapter);
        return v;
    }

    /**
     * Turns a comma list of verse numbers and ranges into single numbers. For example, "3,5-7"
     * splits into "3" and "5-7", and the range is looped from 5 to 7, giving "3,5,6,7". An empty
     * input returns "". Range ends go through Integer.valueOf, so a bound that is not a number
     * throws NumberFormatException.
     */
    private String expandVerse(String verse) {
        if ("".equals(verse))
            return "";
        String[] verses = verse.split(",");
        List<String> verseList = new ArrayList<String>();
        for (String v : verses) {
            if (!v.contains("-")) {
                verseList.add(v);
            } else {
                int start = Integer.valueOf(v.split("-")[0]);
                int end = Integer.valueOf(v.split("-")[1]);
                for (int i = start; i <= end; i++) {
                    verseList.add(String.valueOf(i));
                }
            }
        }
        return TextUtils.join(",", verseList.toArray());
    }

    /**
     * The stored verse is split on spaces and colons. For example, "1 2:3,5-7" gives book 1,
     * chapter 2 and verses "3,5,6,7". Only the first of those verses, "1 2:3", goes into History.
     * A reference with no colon part, such as "1 2", records "1 2" and opens the chapter with an
     * empty verse string.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Fav f = mFilteredFavList.get(position);
        String verses[] = f.getVerse().split("[ :]");
        int book = Integer.valueOf(verses[0]);
        int chapter = Integer.valueOf(verses[1]);
        String verse = verses.length > 2 ? expandVerse(verses[2]) : "";

        History.add(book + " " + chapter
                + (TextUtils.isEmpty(verse) ? "" : (":" + verse.split(",")[0])), History.SOURCE_FAV);
        FavBibleFragment bibleFragment = FavBibleFragment.instance(new FavBibleFragment(), book,
                chapter, verse);
        getPanelActivity().showContent(bibleFragment);
    }

    /**
     * Returning true consumes the long press, so onItemClick is not also fired for the same touch.
     */
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int pos, long id) {
        new AlertDialog.Builder(getPanelActivity()).setItems(new String[] { "编辑本条收藏", "删除本条收藏" },
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // The entry is looked up when an option is chosen, using the position
                        // captured at the long press.
                        final Fav f = mFilteredFavList.get(pos);
                        switch (which) {
                        case 0:
                            Dialogs.favVersesDialog(getPanelActivity(), f,
                                    new Dialogs.IFavVersesCallback() {

                                        @Override
                                        public void callback(String tag, String title) {
                                            f.setTag(tag);
                                            f.setTitle(title);
                                            // The entry is marked as modified, wrapped in a
                                            // one-element list for batchModify, and then the
                                            // parent's refreshView is called so the list is
                                            // rebuilt with the new tag and title.
                                            f.markAsMod();
                                            ArrayList<Fav> t = new ArrayList<Fav>();
                                            t.add(f);
                                            mFavManager.batchModify(t);
                                            mParent.refreshView();
                                        }
                                    }).show();
                            break;
                        case 1:
                            new AlertDialog.Builder(getPanelActivity()).setTitle("确认删除本条收藏？")
                                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The entry leaves both in-memory lists before it is
                                            // marked deleted and passed to batchDelete. The
                                            // parent's refresh then rebuilds the filter from
                                            // mFavList.
                                            mFilteredFavList.remove(f);
                                            mFavList.remove(f);
                                            ArrayList<Fav> t = new ArrayList<Fav>();
                                            f.markAsDel();
                                            t.add(f);
                                            mFavManager.batchDelete(t);
                                            mParent.refreshView();
                                        }
                                    }).setNegativeButton(R.string.cancel, null).show();
                            break;
                        }
                    }
                }).show();

        return true;
    }

    /**
     * A null tag or "全部" keeps every favourite. Otherwise a favourite stays when one of its
     * comma-separated tags is mTag. Both lists are re-sorted; with no parent the lists are left as
     * they were.
     */
    private void getFilterList() {
        if (mParent != null) {
            mFavList = mParent.getFavList();
            mFilteredFavList = new ArrayList<Fav>();
            for (Fav f : mFavList) {
                // A tag matches only as an exact comma-separated item. For example, mTag "hope"
                // keeps a favourite tagged "prayer,hope", but an untagged favourite splits to [""]
                // and matches no non-empty tag.
                if (mTag == null || "全部".equals(mTag) || Arrays.asList(f.getTag().split(",")).contains(mTag)) {
                    mFilteredFavList.add(f);
                }
            }
            // The filtered list is built from mFavList before that list is sorted, so it is sorted
            // separately to get the same order.
            FavListSortActionProvider.sort(mFavList);
            FavListSortActionProvider.sort(mFilteredFavList);
        }
    }

    /**
     * Reads mFilteredFavList on every call, so a replaced list shows up on the next redraw. The
     * secondary text size is fixed when the adapter is built, at three quarters of mTextSize (16
     * gives 12). setAdapter therefore builds a new adapter each time.
     */
    class FavListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private float size;

        public FavListAdapter(Context context) {
            size = mTextSize * 0.75f;
            mInflater = LayoutInflater.from(context);
        }

        class ViewHolder {
            TextView verse;
            TextView title;
            TextView tag;
            TextView time;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            // A new row view is inflated only when no recycled one is given. A recycled row
            // carries its ViewHolder in its tag, so the findViewById lookups are skipped.
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = mInflater.inflate(R.layout.fav_list_item, null);
                vh.verse = (TextView) convertView.findViewById(R.id.tv_verse);
                vh.title = (TextView) convertView.findViewById(R.id.tv_title);
                vh.tag = (TextView) convertView.findViewById(R.id.tv_tag);
                vh.time = (TextView) convertView.findViewById(R.id.tv_time);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            Fav fav = mFilteredFavList.get(position);
            vh.verse.setTextColor(Color.BLUE);
            vh.verse.setTextSize(mTextSize);
            vh.verse.setTypeface(null, Typeface.BOLD_ITALIC);
            vh.verse.setText(VerseIndexConverter.convert(fav.getVerse()));

            vh.title.setTextColor(mTextColor);
            vh.title.setTextSize(size);
            // A favourite with an empty title shows its verse text instead. An empty tag string
            // shows a fixed no-tag label.
            vh.title.setText("".equals(fav.getTitle()) ? fav.getVerseContent() : fav.getTitle());

            vh.tag.setTextColor(mTextColor);
            vh.tag.setTextSize(size);
            vh.tag.setText("".equals(fav.getTag()) ? "无标签" : fav.getTag());

            vh.time.setTextColor(mTextColor);
            vh.time.setTextSize(size);
            vh.time.setText(fav.getTimestamp());

            return convertView;
        }

        public int getCount() {
            return mFilteredFavList == null ? 0 : mFilteredFavList.size();
        }

        public Fav getItem(int position) {
            return mFilteredFavList == null ? null : mFilteredFavList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * The left and right buttons leave tag stepping to the parent. The share button shares the
     * entries currently filtered.
     */
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.action_bar_left:
            if (mParent != null)
                mParent.prevTag();
            break;
        case R.id.action_bar_right:
            if (mParent != null)
                mParent.nextTag();
            break;
        case R.id.action_bar_share:
            share();
            break;
        }
    }

    /**
     * The text is the tag name, a blank line, and then each filtered favourite as its converted
     * reference in 【】 brackets followed by its verse content. Each media-specific content object,
     * and the controller's default, gets this text with the link appended after a blank line.
     */
    private void share() {
        StringBuilder sb = new StringBuilder(mTag);
        sb.append("\n\n");
        for (Fav fav : mFilteredFavList) {
            sb.append("【").append(VerseIndexConverter.convert(fav.getVerse())).append("】");
            sb.append("\n");
            sb.append(fav.getVerseContent());
            sb.append("\n\n");
        }

        String url = "http://app.example";
        String content = sb.toString();

        final UMImage shareImage = new UMImage(getActivity(), BitmapUtil.loadBitmapFromResWithoutResizing(R.drawable.ic_launcher));
        // The config of the service obtained under the name "SHARE" is changed in place here and
        // then set back on the controller.
        final UMSocialService controller = UMServiceFactory.getUMSocialService("SHARE", RequestType.SOCIAL);

        SocializeConfig config = controller.getConfig();
        Umengs.sso(getPanelActivity(), controller);
        config.removePlatform(SHARE_MEDIA.RENREN);
        config.setPlatformOrder(SHARE_MEDIA.WEIXIN,
                SHARE_MEDIA.WEIXIN_CIRCLE,
                SHARE_MEDIA.QQ,
                SHARE_MEDIA.QZONE,
                SHARE_MEDIA.TENCENT,
                SHARE_MEDIA.SINA,
                SHARE_MEDIA.DOUBAN,
                SHARE_MEDIA.SMS,
                SHARE_MEDIA.EMAIL);

        // Custom entries are cleared before the copy and other-text entries are added, so those
        // entries carry this share's content.
        ShareUtil.clearAllCustomPlatforms(config);
        config.addCustomPlatform(ShareUtil.getCopyShare(getPanelActivity(), content));
        config.addCustomPlatform(ShareUtil.getOtherTextShare(getPanelActivity(), content));

        controller.setConfig(config);

        WeiXinShareContent wx = new WeiXinShareContent();
        wx.setShareContent(content + "\n\n" + url);
        wx.setAppWebSite(url);
        controller.setShareMedia(wx);

        CircleShareContent circle = new CircleShareContent();
        circle.setShareContent(content + "\n\n" + url);
        circle.setAppWebSite(url);
        controller.setShareMedia(circle);

        QQShareContent qq = new QQShareContent();
        qq.setShareContent(content + "\n\n" + url);
        qq.setAppWebSite(url);
        qq.setTargetUrl(url);
        controller.setShareMedia(qq);

        QZoneShareContent qzone = new QZoneShareContent();
        qzone.setShareContent(content + "\n\n" + url);
        qzone.setAppWebSite(url);
        qzone.setTargetUrl(url);
        controller.setShareMedia(qzone);

        MailShareContent mail = new MailShareContent();
        mail.setTitle(mTag);
        mail.setShareContent(content + "\n\n" + url);
        mail.setShareImage(shareImage);
        controller.setShareMedia(mail);

        SmsShareContent sms = new SmsShareContent();
        sms.setShareContent(content + "\n\n" + url);
        controller.setShareMedia(sms);

        controller.setShareContent(content + "\n\n" + url);
        controller.setAppWebSite(url);
        controller.setShareImage(shareImage);
        // Opens the platform chooser over the current activity once every media type has its
        // content.
        controller.openShare(getActivity(), false);
    }

    /**
     * mTag is overwritten from the "tag" extra before the action is checked, whatever the action.
     * FAV_TAG_TO_LIST re-filters and rebinds only while the fragment is added. Any other action is
     * forwarded to the parent when the host is a PanelActivity.
     */
    public void handleBridgeIntent(Intent intent) {
        String action = intent.getAction();
        mTag = intent.getStringExtra("tag");
        if ("FAV_TAG_TO_LIST".equals(action)) {
            if (isAdded()) {
                getFilterList();
                setAdapter();
            }
        } else if (getActivity() != null && getActivity() instanceof PanelActivity) {
            mParent.handleBridgeIntent(intent);
        }
    }

    /**
     * A fresh adapter picks up the current text size. The bottom bar is shown as soon as a tag has
     * been chosen.
     */
    private void setAdapter() {
        mAdapter = new FavListAdapter(getPanelActivity());
        vListView.setAdapter(mAdapter);
        vActionBar.setVisibility(mTag == null ? View.GONE : View.VISIBLE);
    }

    public void refreshView() {
        // Re-filter by the current tag and refresh the list
        if (isAdded() && vListView != null) {
            getFilterList();
            setAdapter();
        }
    }
}
