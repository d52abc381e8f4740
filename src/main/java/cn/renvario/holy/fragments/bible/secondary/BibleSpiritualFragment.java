/*
 * Shows the devotional text for a book and chapter in an expandable list, with each heading as a
 * group and its body as that group's single child. refresh reads an asset named after the book and
 * chapter, splits it into alternating heading and body pieces, and rebuilds the lists and the
 * adapter. It runs when the activity is created and again on every bridge intent. A long press on
 * a body copies the reference, heading and body to the clipboard. Theme changes update the shared
 * size and colour fields, which the adapter reads each time it binds a row.
 */
package cn.renvario.holy.fragments.bible.secondary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import cn.renvario.holy.R;
import cn.renvario.holy.fragments.IBridgeIntent;
import cn.renvario.holy.fragments.bible.ThemedFragment;
import cn.renvario.holy.fragments.plan.detail.VerseIndexConverter;
import cn.renvario.holy.pref.LastReading;
import cn.renvario.holy.pref.Theme;
import cn.renvario.holy.util.Compatibility;
import cn.renvario.holy.util.FileHelper;

import java.util.ArrayList;
import java.util.List;

public class BibleSpiritualFragment extends ThemedFragment implements IBridgeIntent, ViewPager.OnPageChangeListener,
		AdapterView.OnItemLongClickListener {

	private View v;
	private ExpandableListView mExpandableListView;

	private DevotionsAdapter mAdapter;
	private List<String> mGroup;
	private List<List<String>> mChild;

	/**
	 * These are read once at construction. changeTheme re-reads both, and onCreateView re-reads
	 * only the colour.
	 */
	private float mTextSize = LastReading.getTextSize();
	private int mTextColor = Theme.getTextColor();

	private int mBook;
	private int mChapter;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.bible_spiritual, null);
		v.setBackgroundResource(Theme.getBackgroundResId());

		mExpandableListView = (ExpandableListView) v.findViewById(R.id.bible_spiritual);
		mExpandableListView.setOnItemLongClickListener(this);
		mTextColor = Theme.getTextColor();

		mBook = LastReading.getBook();
		mChapter = LastReading.getChapter();
		return v;
	}

	@Override
	protected void changeTheme() {
		v.setBackgroundResource(Theme.getBackgroundResId());
		mTextSize = LastReading.getTextSize();
		mTextColor = Theme.getTextColor();
		// Rebinds the visible rows so they pick up the new size and colour fields.
		mExpandableListView.invalidateViews();
	}

	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		boolean sign = false;
		// The id is decoded as a packed position. This relies on getGroupId and getChildId
		// returning the positions themselves.
		int type = ExpandableListView.getPackedPositionType(id);
		//仅长按子项时复制到剪贴板
		if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			int childPosotion = ExpandableListView.getPackedPositionChild(id);
			int groupPosition = ExpandableListView.getPackedPositionGroup(id);
			if (mAdapter != null) {
				// The reference is built from a string such as "43 3" for book 43, chapter 3,
				// passed through VerseIndexConverter and wrapped in brackets.
				String title = "【" + VerseIndexConverter.convert(mBook + " " + mChapter) + "】";
				String verses = title + "\n" + mAdapter.getGroup(groupPosition) + "\n" + mAdapter.getChild(groupPosition, childPosotion);
				// Appends a fixed attribution line after the copied text.
				verses += "\n来自《读圣经》 http://app.example";
				Compatibility.copyToClipboard(getPanelActivity(), verses);
				shortToast(R.string.copy_ok);
			}
			// A long press on a child is consumed even when no adapter exists yet. A long press on
			// a group returns false, so default handling such as expanding still applies.
			sign = true;
		}
		return sign;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loads the chapter from the last reading position.
		refresh(LastReading.getBook(), LastReading.getChapter());
	}

	private void refresh(int book, int chapter) {
		mBook = book;
		mChapter = chapter;
		
		// Without an activity nothing is loaded, but mBook and mChapter have already been updated.
		if(getActivity() != null) {
			// For example, book 1, chapter 3 reads "devotionals/1_3.txt".
			String s = FileHelper.getContentFromAssets("devotionals" + "/" + book + "_" + chapter + ".txt", "UTF-8");

			mGroup = new ArrayList<String>();
			mChild = new ArrayList<List<String>>();

			String[] navs;
			
			if (TextUtils.isEmpty(s)) {
				// A missing or empty file yields a two-element placeholder, which the even branch
				// turns into one group with one child.
				navs = new String[] {"没有对应的灵修资料 :(","祷告、祷告，看看 神对你有什么特别启示 :)!"};
			} else {
				// Drops the first character, then splits on "@". For example, "@A@B@C@D" becomes
				// A, B, C, D, giving group A with child B and group C with child D.
				navs = s.substring(1).split("@");
			}

			// An odd count means the pieces cannot pair up, so a fallback group with two children
			// is shown instead.
			if (navs.length % 2 == 0) {
				for (int i = 0; i < navs.length - 1; i += 2) {
					// A heading made only of spaces, carriage returns or newlines skips its whole
					// pair. For example, "\r\n" is skipped together with the body after it.
					if(TextUtils.isEmpty(navs[i]) || navs[i].replaceAll(" ", "").replaceAll("\r", "").replace("\n", "").equals(""))
						continue;
					addInfo(navs[i].trim(), new String[]{navs[i + 1].trim()});
				}
			} else {
				addInfo("没有对应的灵修资料 :(", new String[] { "祷告、祷告，看看 神对你有什么特别启示 :)!" , "也欢迎弟兄姊妹跟我们联络，指出错误"});
			}

			// A new adapter is created on each refresh because mGroup and mChild have just been
			// replaced with new lists.
			mAdapter = new DevotionsAdapter(getActivity());

			mExpandableListView.setAdapter(mAdapter);
		}
	}

	/**
	 * Keeps mGroup and mChild parallel: entry i of mChild holds the children of group i.
	 */
	private void addInfo(String title, String[] children) {
		mGroup.add(title);

		List<String> item = new ArrayList<String>();
		for (int i = 0; i < children.length; i++) {
			item.add(children[i]);
		}
		mChild.add(item);
	}
	
	public void handleBridgeIntent(Intent intent) {
		// Missing extras default to book 1, chapter 1.
		int book = intent.getIntExtra("book", 1);
		int chapter  = intent.getIntExtra("chapter", 1);
		refresh(book, chapter);
	}

	/**
	 * Reads the outer mGroup, mChild, mTextSize and mTextColor fields on every call rather than
	 * keeping its own copies.
	 */
	public class DevotionsAdapter extends BaseExpandableListAdapter {

		Activity activity;

		public DevotionsAdapter(Activity activity) {
			this.activity = activity;
		}

		public Object getChild(int groupPosition, int childPosition) {
			return mChild.get(groupPosition).get(childPosition);
		}

		/**
		 * Ids are the positions themselves. The long-press decoding depends on this.
		 */
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		public int getChildrenCount(int groupPosition) {
			return mChild.get(groupPosition).size();
		}

		/**
		 * A recycled row keeps its ViewHolder in the tag. Colour and size are set on every bind so
		 * that theme changes reach recycled rows.
		 */
		public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View v, ViewGroup parent) {
			ViewHolder vh = null;
			if (v == null) {
				v = LayoutInflater.from(activity).inflate(R.layout.bible_list_verse_item, null);
				vh = new ViewHolder();
				vh.title = (TextView) v.findViewById(R.id.tv_verse);
				v.setTag(vh);
			} else {
				vh = (ViewHolder) v.getTag();
			}
			vh.title.setTextColor(mTextColor);
			vh.title.setTextSize(mTextSize);
			vh.title.setText(mChild.get(groupPosition).get(childPosition));
			
			return v;
		}

		public Object getGroup(int groupPosition) {
			return mGroup.get(groupPosition);
		}

		public int getGroupCount() {
			return mGroup.size();
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public View getGroupView(int groupPosition, boolean isExpanded, View v, ViewGroup parent) {
			ViewHolder vh = null;
			if (v == null) {
				v = LayoutInflater.from(activity).inflate(R.layout.bible_spiritual_expanable_list_group, null);
				vh = new ViewHolder();
				vh.title = (TextView) v.findViewById(R.id.tv_verse);
				v.setTag(vh);
			} else {
				vh = (ViewHolder) v.getTag();
			}
			
			vh.title.setTextColor(mTextColor);
			vh.title.setTextSize(mTextSize);
			vh.title.setText(mGroup.get(groupPosition));
			// The bold italic style sets group headings apart from the body rows.
			vh.title.setTypeface(null, Typeface.BOLD_ITALIC);
			return v;
		}

		public boolean hasStableIds() {
			return false;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		class ViewHolder {
			public TextView title;
		}
	}

	public void onPageScrollStateChanged(int state) {
	}

	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	/**
	 * Hides the soft keyboard whenever the parent pager reports any page selection, for example
	 * when leaving the search page.
	 */
	public void onPageSelected(int position) {
		if (getActivity() != null) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

}
