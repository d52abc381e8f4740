/*
 * Runs a keyword search over Bible verses, pages the results into a pull-to-refresh list, and
 * keeps a comma-separated history of past keywords in LastReading. While the input is empty, the
 * history list is shown. Typing, the IME search key, or a change of book scope calls search().
 * search() starts a SearchTask, which snapshots the keyword, page start, scope and language and
 * queries Bible off the UI thread. Its onPostExecute appends the page and clears mIsSearching. A
 * keyword typed while a task runs is only flagged in mLastSearchKeyword and triggers another
 * search() when that task finishes.
 */
package cn.renvario.holy.fragments.bible.secondary;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import cn.renvario.holy.PanelActivity;
import cn.renvario.holy.R;
import cn.renvario.holy.db.BibleDBHelper;
import cn.renvario.holy.fragments.IBridgeIntent;
import cn.renvario.holy.fragments.bible.ThemedFragment;
import cn.renvario.holy.fragments.plan.detail.VerseIndexConverter;
import cn.renvario.holy.model.bible.Bible;
import cn.renvario.holy.model.vo.BibleSearchVerseVO;
import cn.renvario.holy.pref.LastReading;
import cn.renvario.holy.pref.Theme;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class BibleSearchFragment extends ThemedFragment implements
		IBridgeIntent, OnClickListener, OnPageChangeListener, OnEditorActionListener {
	private static final int PAGE_SIZE = 30;
	private static final int TAG_SIZE = 30;

	private View mRootView;
	private AutoCompleteTextView mInput;
	private Bible mBible;
	private TextView mSearchTip;
	private int mStart;
	private int mTotal;
	private ListView mListView;
	private String mKeyword;
	private SearchAdapter mSearchAdapter;
	private ListView mWordList;
	private WordAdapter mWordAdapter;
	private View mFooterView;
	private int mScope = 0;// 搜索范围
	private boolean isChinese = true;// 中文还是英文
	private ArrayAdapter<String> mScopeAdapter;
	private PullToRefreshListView mPtrListView;
	private boolean mIsSearching;
	private String mLastSearchKeyword;
	private Spinner mSpinner;
	private List<String> mWords;
	/**
	 * Both are read once at construction and refreshed by changeTheme(), which invalidates the
	 * list so getView() picks up the new values.
	 */
	private float mTextSize = LastReading.getTextSize();
	private int mTextColor = Theme.getTextColor();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.bible_search, null);
		mRootView.setBackgroundResource(Theme.getBackgroundResId());
		mTextColor = Theme.getTextColor();

		mInput = (AutoCompleteTextView) mRootView
				.findViewById(R.id.bible_search_input);
		mInput.setAdapter(new ArrayAdapter<String>(getSherlockActivity(),R.layout.bible_search_spinner_item,
				LastReading.getSearchTags().split(",")));
		mInput.setOnEditorActionListener(this);
		// Every edit switches between the history view (empty input) and the result view, then
		// calls search(), so results follow the text as it is typed.
		mInput.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable s) {
				if(!TextUtils.isEmpty(getInput())){
					mWordList.setVisibility(View.GONE);
					mPtrListView.setVisibility(View.VISIBLE);
					mListView.setVisibility(View.VISIBLE);
				}else{
					mWordList.setVisibility(View.VISIBLE);
					mPtrListView.setVisibility(View.GONE);
					mListView.setVisibility(View.GONE);
				}
				search();
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		mSearchTip = (TextView) mRootView.findViewById(R.id.tv_search_tip);
		mPtrListView = (PullToRefreshListView) mRootView.findViewById(R.id.bible_search_result);
		// Pulling from the end of the list is what loads the next page; onPostExecute switches the
		// mode to DISABLED once every match is loaded.
		mPtrListView.setMode(Mode.PULL_FROM_END);
		mPtrListView.setShowIndicator(false);
		mPtrListView.setPullToRefreshOverScrollEnabled(false);
		mPtrListView.setOnRefreshListener(new OnRefreshListener<ListView>(){

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// An empty keyword or a running task would have nothing to add, so the refresh
				// indicator is just closed.
				if(TextUtils.isEmpty(mKeyword) || mIsSearching){
					mPtrListView.onRefreshComplete();
				}else{
					// The page start advances before the task runs because SearchTask copies
					// mStart in onPreExecute; e.g. 0 becomes 30 for the second page.
					mStart += PAGE_SIZE;
					new SearchTask().execute();
				}
			}
			
		});
		mListView = mPtrListView.getRefreshableView();
		
		mListView.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					hideKeyboard();
				}
				return false;
			}
		});
		
		mPtrListView.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int postion,
					long id) {
				// The clicked search is saved to the history before leaving the screen.
				setSearchTags(getInput());
				// The click position is shifted by one to index into mSearchAdapter.
				BibleSearchVerseVO vo = mSearchAdapter.getItem(postion - 1);
				Intent intent = new Intent("SEARCH_TO_BIBLE");
				intent.putExtra("book", vo.book);
				intent.putExtra("chapter", vo.chapter);
				intent.putExtra("verse", vo.verse);
				intent.putExtra("verseContent", vo.con);
				int lang = LastReading.getLanguage();
				// The language value from LastReading is adjusted to the script of the search: for
				// a Chinese search 2 becomes 3, for an English search 1 becomes 3, and any other
				// value passes through unchanged.
				if(isChinese){
					if(lang == 2) lang = 3;
					intent.putExtra("lang", lang);
				}else{
					if(lang == 1) lang = 3;
					intent.putExtra("lang", lang);
				}
				handleBridgeIntent(intent);
				getPanelActivity().toggle();
			}
		});
		
		mFooterView = LayoutInflater.from(getSherlockActivity()).inflate(R.layout.bible_search_word_footer, null);
		// getWordsList must run after mFooterView is inflated, because it sets the footer's
		// visibility.
		getWordsList();
		mWordList = (ListView) mRootView.findViewById(R.id.wordList);
		mWordAdapter = new WordAdapter(getSherlockActivity());
		if (mFooterView != null) {
			TextView footer = (TextView) mFooterView.findViewById(R.id.text);
			footer.setTextColor(mTextColor);
			mWordList.addFooterView(mFooterView,null,true);
		}
		mWordList.setAdapter(mWordAdapter);
		mWordList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The footer is the last row of the wrapped adapter, so its count includes it;
				// with 3 history words, the count is 4 and a click at position 3 clears the whole
				// history.
				if (position >= mWordList.getAdapter().getCount() - 1) {
					LastReading.setSearchTags("");
					getWordsList();
					mWordAdapter.notifyDataSetChanged();
				} else {
					String keyword = mWordList.getAdapter().getItem(position).toString();
					mInput.setText(keyword);
					mInput.dismissDropDown();
					mInput.setSelection(mInput.getText().length());
					mWordList.setVisibility(View.GONE);
					mPtrListView.setVisibility(View.VISIBLE);
					mListView.setVisibility(View.VISIBLE);
				}
			}
		});
		mWordList.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					hideKeyboard();
				}
				return false;
			}
		});
		// The screen starts in history mode, matching the empty input.
		mWordList.setVisibility(View.VISIBLE);
		mPtrListView.setVisibility(View.GONE);
		mListView.setVisibility(View.GONE);
		
		mSpinner = (Spinner) mRootView.findViewById(R.id.spinner);
		mScopeAdapter = new ArrayAdapter<String>(getSherlockActivity(),android.R.layout.simple_spinner_item,Bible.BOOK_SCOPE);
		mScopeAdapter.setDropDownViewResource(R.layout.bible_search_spinner_item);
		mSpinner.setAdapter(mScopeAdapter);	
		mSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
						// The spinner position is used directly as the scope index passed to
						// Bible.
						mScope = position;
						// Clearing mKeyword defeats the same-keyword shortcut in search(), so the
						// current input is searched again in the new scope.
						mKeyword = "";
						search();
					}

					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});

		return mRootView;
	}
	
	private void getWordsList(){
		// Blank or empty stored tags give an empty list and hide the footer, so the clear-history
		// row only appears when there is something to clear.
		if(TextUtils.isEmpty(LastReading.getSearchTags().trim())){
			mWords = new ArrayList<String>();
			mFooterView.setVisibility(View.GONE);
		}else{
			mWords = Arrays.asList(LastReading.getSearchTags().split(","));
			mFooterView.setVisibility(View.VISIBLE);
		}
	}
	
	private String getInput(){
		// Runs of whitespace and of ASCII or full-width commas collapse to one space, e.g.
		// "love，faith" becomes "love faith"; this keeps commas out of the comma-separated tag
		// store.
		return mInput.getText().toString().replaceAll("[\\s,，]+", " ").trim();
	}
	
	/**
	 * The new tag goes first and older tags follow in their stored order, with duplicates dropped
	 * and at most TAG_SIZE kept. For example, storing "b" over "a,b" gives "b,a".
	 */
	private void setSearchTags(String tag){
		if(!"".equals(tag)){
			Set<String> set = new LinkedHashSet<String>();
			set.add(tag);
			String oldTag = LastReading.getSearchTags();
			if(!"".equals(oldTag)){
				String[] oldTags = oldTag.split(",");
				for (String s : oldTags) {
					set.add(s);
					if(set.size()>=TAG_SIZE){
						break;
					}
				}
			}
			String newTag = TextUtils.join(",", set.toArray());
			LastReading.setSearchTags(newTag);
		}
	}
	
	/**
	 * Rebuilds the capped, de-duplicated tag set from storage, removes the exact tag, and writes
	 * the rest back; a tag that is not stored leaves the list unchanged apart from capping.
	 */
	private void removeOneSearchTag(String tag){
		if(!"".equals(tag)){
			Set<String> set = new LinkedHashSet<String>();
			String oldTag = LastReading.getSearchTags();
			if(!"".equals(oldTag)){
				String[] oldTags = oldTag.split(",");
				for (String s : oldTags) {
					set.add(s);
					if(set.size()>=TAG_SIZE){
						break;
					}
				}
			}
			
			set.remove(tag);
			String newTag = TextUtils.join(",", set.toArray());
			LastReading.setSearchTags(newTag);
		}
	}

	@Override
	protected void changeTheme() {
		mRootView.setBackgroundResource(Theme.getBackgroundResId());
		mTextSize = LastReading.getTextSize();
		mTextColor = Theme.getTextColor();
		mListView.invalidateViews();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// mBible and mSearchAdapter are created here rather than in onCreateView, so search()
		// depends on this having run.
		BibleDBHelper dbHelper = BibleDBHelper.get();
		mBible = new Bible(dbHelper, "");
		mSearchAdapter = new SearchAdapter(getActivity());
		mPtrListView.setAdapter(mSearchAdapter);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Accepts the keyboard's search action or a hardware Enter key-down; other actions are
		// left to the default handling.
		if (actionId == EditorInfo.IME_ACTION_SEARCH
				|| (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event
						.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
			hideKeyboard();
			search();
			return true;
		}

		return false;
	}
	
	private void hideKeyboard(){
		InputMethodManager imm = (InputMethodManager) this.getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mInput.getWindowToken(), 0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		}
	}

	private void search() {
		// Only one SearchTask runs at a time; a request arriving meanwhile is recorded, and
		// onPostExecute calls search() again, which rereads the current input.
		if (mIsSearching) {
			mLastSearchKeyword = getInput();
			return;
		} else {
			// The mode is restored because a previous search may have set it to DISABLED after its
			// last page.
			mPtrListView.setMode(Mode.PULL_FROM_END);
			// The same keyword with results already shown is not searched again, which keeps
			// repeated text-change events from reloading.
			if (mKeyword != null
					&& mSearchAdapter != null
					&& mKeyword.equals(getInput())
					&& mSearchAdapter.getCount() > 0) {
				return;
			}
			// 搜索
			mKeyword = getInput();
			mKeyword = normalize(mKeyword);
			if (mKeyword.equals("")) {
				mSearchTip.setText("请输入关键字，多关键字可用空格隔开");
				mSearchAdapter.clear();
				mSearchAdapter.notifyDataSetChanged();
			} else {
				// A new keyword always restarts at the first page with an empty adapter.
				mStart = 0;
				mSearchAdapter.clear();
				boolean oldLang = isChinese;
				// A keyword whose encoded byte count equals its character count (all ASCII, such
				// as "love") is treated as English. Any multi-byte character, such as a Chinese
				// one in UTF-8, makes it Chinese.
				if(mKeyword.getBytes().length==mKeyword.length()){
					isChinese = false;
				}else{
					isChinese = true;
				}
				if(oldLang != isChinese){
				}
				new SearchTask().execute();
			}

		}

	}

	private String normalize(String k) {
		// Collapses whitespace to single spaces and strips apostrophes and percent signs before
		// the keyword reaches Bible.
		return k == null ? "" : k.replaceAll("\\s{1,}", " ").replaceAll("'", "").replaceAll("%", "");
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
	}

	public void handleBridgeIntent(Intent intent) {
		String action = intent.getAction();
		// This action only focuses the input; every other intent goes to the hosting
		// PanelActivity, and is dropped when the fragment is detached or hosted elsewhere.
		if ("BIBLE_TO_BIBLESECONDNARY_SEARCH".equals(action)) {
			mInput.requestFocus();
		} else {
			if (this.getActivity() != null
					&& this.getActivity() instanceof PanelActivity) {
				getPanelActivity().handleBridgeIntent(intent);
			}
		}
	}
	
	/**
	 * Renders each verse as a bold-italic blue reference prefix, such as a book abbreviation plus
	 * "3:16", followed by the verse text, with every keyword occurrence highlighted the same way.
	 */
	class SearchAdapter extends ArrayAdapter<BibleSearchVerseVO> {

		public SearchAdapter(Context context) {
			super(context, 0);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			if(convertView == null){
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.bible_search_list_item, null);
				vh = new ViewHolder();
				vh.verse = (TextView) convertView.findViewById(R.id.tv_verse);
				convertView.setTag(vh);
			}else{
				vh = (ViewHolder) convertView.getTag();
			}
			BibleSearchVerseVO verse = getItem(position);
			// The book abbreviation table and the verse text both follow isChinese, so results
			// switch language together.
			String pre = (isChinese?VerseIndexConverter.ZH_CN_BIBLE_BOOK_ABBR[verse.book]:VerseIndexConverter.EN_BIBLE_BOOK_ABBR[verse.book]) + " "+ verse.chapter + ":" + verse.verse + "  ";
			String c = pre+(isChinese?verse.con:verse.conEn);
			SpannableString spannable = new SpannableString(c);
			spannable.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 0, pre.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			spannable.setSpan(
					new ForegroundColorSpan(android.graphics.Color.BLUE), 0,
					pre.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			// normalize() collapsed whitespace to single spaces, so splitting on one space yields
			// the separate keywords.
			for (String k : mKeyword.split(" ")) {
				// an empty keyword would match at every index forever
				if (k.isEmpty()) {
					continue;
				}
				int start=-1;
				// Searching again from start+1 also finds overlapping matches, e.g. "aa" in "aaa"
				// is highlighted at 0 and at 1.
				while((start=c.indexOf(k, start+1))>-1){
					spannable.setSpan(
							new StyleSpan(Typeface.BOLD_ITALIC),
							start, k.length() + start,
							Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					spannable.setSpan(
							new ForegroundColorSpan(android.graphics.Color.BLUE),
							start, k.length() + start,
							Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				}
			}
			vh.verse.setTextSize(mTextSize);
			vh.verse.setTextColor(mTextColor);
			vh.verse.setText(spannable);
			return convertView;
		}
		
		private class ViewHolder {
			TextView verse;
		}

	}
	
	/**
	 * getItem and getCount read mWords instead of ArrayAdapter's own list, so replacing mWords in
	 * getWordsList and calling notifyDataSetChanged is enough to refresh the rows.
	 */
	class WordAdapter extends ArrayAdapter<String>{

		public WordAdapter(Context context) {
			super(context, 0);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder vh = null;
			if(convertView == null){
				vh = new ViewHolder();
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.bible_search_word_item, null);
				vh.text = (TextView) convertView.findViewById(R.id.text);
				vh.delete = (ImageView) convertView.findViewById(R.id.delete);
				vh.text.setTextColor(mTextColor);
				convertView.setTag(vh);		
			}else{
				vh = (ViewHolder) convertView.getTag();
			}
			vh.text.setText(getItem(position));
			vh.text.setTextColor(mTextColor);
			final ViewHolder holder = vh;
			// The delete listener is bound again on every getView because rows are recycled, and
			// it reads the row's text at click time so it removes the word currently shown.
			vh.delete.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					removeOneSearchTag(holder.text.getText().toString());
					getWordsList();
					mWordAdapter.notifyDataSetChanged();
				}
			});
			
			return convertView;
		}
		
		@Override
		public String getItem(int position) {
			return mWords.get(position);
		}

		@Override
		public int getCount() {
			return mWords.size();
		}
		
		private class ViewHolder {
			TextView text;
			ImageView delete;
		}
		
	}
	
	/**
	 * The task copies mKeyword, mStart, mScope and isChinese when it starts, so later edits to
	 * those fields do not change an in-flight query; mTotal is written in the background and read
	 * in onPostExecute.
	 */
	class SearchTask extends AsyncTask<String, Integer, ArrayList<BibleSearchVerseVO>> {
		private String mTaskKeyword;
		private int mTaskStart;
		private int mTaskScope;
		private boolean mTaskChinese;

		@Override
		protected void onPreExecute() {
			mIsSearching = true;
			mTaskKeyword = mKeyword;
			mTaskStart = mStart;
			mTaskScope = mScope;
			mTaskChinese = isChinese;
			super.onPreExecute();
		}

		@Override
		protected ArrayList<BibleSearchVerseVO> doInBackground(String... params) {
			// Runs off the UI thread on the copies of mKeyword, mStart, mScope and isChinese taken
			// when the task starts.
			mTotal = mBible.searchVerseTotal(mTaskKeyword, mTaskScope, mTaskChinese);
			return mBible.searchVerse(mTaskKeyword,
					mTaskStart, PAGE_SIZE, mTaskScope, mTaskChinese);
		}

		@Override
		protected void onPostExecute(ArrayList<BibleSearchVerseVO> result) {
			// When the fragment is no longer added, the views are not touched; only the busy flag
			// is cleared.
			if(!isAdded()){
				mIsSearching = false;
				return;
			}
			// The tip shows loaded/total, e.g. with mStart 0 and 100 matches it reads "30/100";
			// with mStart 30 and 45 matches it reads "45/45".
			mSearchTip.setText((Math.min(mStart + PAGE_SIZE, mTotal)) + "" + "/"
					+ mTotal);
			for(BibleSearchVerseVO b : result){
				mSearchAdapter.add(b);
			}
			mSearchAdapter.notifyDataSetChanged();
			mPtrListView.onRefreshComplete();
			// Once this page reaches the total, further pulls are switched off.
			if(mStart + PAGE_SIZE >= mTotal){
				mPtrListView.setMode(Mode.DISABLED);
			}
			
			mIsSearching = false;
			// A keyword typed during this task is handled now that mIsSearching is false.
			if(mLastSearchKeyword!=null){
				search();
				mLastSearchKeyword = null;
			}
			super.onPostExecute(result);
		}
	}

}
