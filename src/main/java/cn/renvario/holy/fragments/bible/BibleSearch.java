/*
 * Shows a dialog that searches verses live as the user types and lists results in pages of 30,
 * with pull-from-bottom loading the next page. While the input is empty it shows the saved search
 * history, a comma-separated string in LastReading that is capped at 30 entries and can be cleared
 * or edited here. Each search snapshots the keyword, offset, scope and language into a SearchTask,
 * and only one task runs at a time. Input typed during a running task is noted, and the search
 * runs again once the task finishes. Tapping a result saves the input to history, sends a bridge
 * intent to the hosting PanelActivity and closes the dialog.
 */
package cn.renvario.holy.fragments.bible;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cn.renvario.holy.PanelActivity;
import cn.renvario.holy.R;
import cn.renvario.holy.db.BibleDBHelper;
import cn.renvario.holy.fragments.IBridgeIntent;
import cn.renvario.holy.fragments.plan.detail.VerseIndexConverter;
import cn.renvario.holy.model.bible.Bible;
import cn.renvario.holy.model.vo.BibleSearchVerseVO;
import cn.renvario.holy.pref.LastReading;
import cn.renvario.holy.pref.Theme;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class BibleSearch extends SherlockDialogFragment implements
        IBridgeIntent, View.OnClickListener, ViewPager.OnPageChangeListener,
        TextView.OnEditorActionListener {

    /**
     * Rows fetched per task; the next page starts PAGE_SIZE rows after the current mStart.
     */
    private static final int PAGE_SIZE = 30;
    /**
     * Upper bound on history entries kept when the tag string is rebuilt.
     */
    private static final int TAG_SIZE = 30;

    /**
     * Index of the selected item in the scope spinner, passed to the Bible queries as-is.
     */
    private int mScope = 0;
    /**
     * Set by search(): false when every character of the keyword encodes to one byte, true
     * otherwise. It picks the book abbreviations, the verse text and the language sent on click.
     */
    private boolean isChinese = true;

    private AutoCompleteTextView mInput;
    private TextView mSearchTip;

    private PullToRefreshListView mPtrListView;
    private ListView mListView;
    private ArrayAdapter<String> mScopeAdapter;

    private Bible mBible;
    private SearchAdapter mSearchAdapter;

    /**
     * Row offset of the page being loaded; reset to 0 for a new keyword and raised by PAGE_SIZE on
     * each pull.
     */
    private int mStart;
    private int mTotal;

    private Spinner mSpinner;
    private View v;

    /**
     * True while a SearchTask is running; search() and the pull handler test it so that a second
     * task never starts.
     */
    private boolean mIsSearching;
    /**
     * Input seen while a task was running; non-null means search() must run again after that task
     * finishes.
     */
    private String mLastSearchKeyword;

    private String mKeyword;
    private float mTextSize = LastReading.getTextSize();
    private int mTextColor = Theme.getTextColor();

    private List<String> mWords;
    private ArrayAdapter<String> mWordAdapter;
    private ListView mWordList;
    private View mFooterView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is set in onCreate so it is in place before the dialog and its view are built.
        setStyle(STYLE_NO_FRAME,
                R.style.bible_book_select_window);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        v = inflater.inflate(R.layout.bible_search, null);
        v.setBackgroundResource(Theme.getBackgroundResId());

        mInput = (AutoCompleteTextView) v.findViewById(R.id.bible_search_input);
        mInput.setAdapter(new ArrayAdapter<String>(getSherlockActivity(),
                R.layout.bible_search_spinner_item, LastReading
                        .getSearchTags().split(",")));
        mInput.setOnEditorActionListener(this);
        // Every edit toggles between the history list and the result list, then searches at once.
        // No search button is needed.
        mInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(getInput())) {
                    mWordList.setVisibility(View.GONE);
                    mPtrListView.setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.VISIBLE);
                } else {
                    mWordList.setVisibility(View.VISIBLE);
                    mPtrListView.setVisibility(View.GONE);
                    mListView.setVisibility(View.GONE);
                }
                search();
            }
        });

        mSearchTip = (TextView) v.findViewById(R.id.tv_search_tip);
        mPtrListView = (PullToRefreshListView) v
                .findViewById(R.id.bible_search_result);
        mPtrListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        mPtrListView.setShowIndicator(false);
        mPtrListView.setPullToRefreshOverScrollEnabled(false);
        mPtrListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // With no keyword, or with a task already running, the pull is just finished so
                // the spinner does not hang. Otherwise the offset moves to the next page and the
                // task appends those rows.
                if (TextUtils.isEmpty(mKeyword) || mIsSearching) {
                    mPtrListView.onRefreshComplete();
                } else {
                    mStart += PAGE_SIZE;
                    new SearchTask().execute();
                }
            }
        });
        mListView = mPtrListView.getRefreshableView();
        // Touching the result list hides the keyboard. Returning false leaves scrolling and clicks
        // to the list.
        mListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hideKeyboard();
                }
                return false;
            }
        });
        mPtrListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int postion,
                    long id) {
                setSearchTags(getInput());
                BibleSearchVerseVO vo = mSearchAdapter
                        .getItem(postion - 1);
                Intent intent = new Intent("SEARCH_TO_BIBLE");
                intent.putExtra("book", vo.book);
                intent.putExtra("chapter", vo.chapter);
                intent.putExtra("verse", vo.verse);
                intent.putExtra("verseContent", vo.con);

                // A saved language of 2 with a non-ASCII keyword becomes 3, and so does a saved
                // language of 1 with an all-ASCII keyword. Any other saved value is passed through
                // unchanged.
                int lang = LastReading.getLanguage();
                if (isChinese) {
                    if (lang == 2) {
                        intent.putExtra("lang", 3);
                    } else {
                        intent.putExtra("lang", lang);
                    }
                } else {
                    if (lang == 1) {
                        intent.putExtra("lang", 3);
                    } else {
                        intent.putExtra("lang", lang);
                    }
                }
                handleBridgeIntent(intent);
                dismiss();
            }
        });

        // The footer is inflated before getWordsList() runs because that method sets the footer's
        // visibility.
        mFooterView = LayoutInflater.from(getSherlockActivity()).inflate(
                R.layout.bible_search_word_footer, null);
        getWordsList();

        mWordList = (ListView) v.findViewById(R.id.wordList);
        mWordAdapter = new WordAdapter(getSherlockActivity());
        if (mFooterView != null) {
            TextView footer = (TextView) mFooterView.findViewById(R.id.text);
            footer.setTextColor(mTextColor);
            // The footer is added before setAdapter, so the list's adapter is the wrapped one with
            // the footer as its last position.
            mWordList.addFooterView(mFooterView, null, true);
        }
        mWordList.setAdapter(mWordAdapter);
        mWordList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // getCount() here is taken from the wrapped adapter, which includes the footer.
                // The last position is therefore the clear-history footer, and every earlier
                // position is a saved word.
                if (position >= mWordList.getAdapter().getCount() - 1) {
                    /** 清空搜索记录 */
                    LastReading.setSearchTags("");
                    getWordsList();
                    mWordAdapter.notifyDataSetChanged();
                } else {
                    // Setting the text fires the TextWatcher, which runs the search for the chosen
                    // word.
                    mInput.setText(mWordList.getAdapter().getItem(position)
                            .toString());
                    mInput.dismissDropDown();
                    mInput.setSelection(mInput.getText().length());
                    mWordList.setVisibility(View.GONE);
                    mPtrListView.setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.VISIBLE);
                }
            }
        });
        mWordList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hideKeyboard();
                }
                return false;
            }
        });
        // The dialog opens on the history list; results stay hidden until the input has text.
        mWordList.setVisibility(View.VISIBLE);
        mPtrListView.setVisibility(View.GONE);
        mListView.setVisibility(View.GONE);

        mSpinner = (Spinner) v.findViewById(R.id.spinner);
        mScopeAdapter = new ArrayAdapter<String>(getSherlockActivity(),
                android.R.layout.simple_spinner_item, Bible.BOOK_SCOPE);
        mScopeAdapter
                .setDropDownViewResource(R.layout.bible_search_spinner_item);
        mSpinner.setAdapter(mScopeAdapter);
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                mScope = position;
                // Clearing mKeyword defeats the same-keyword shortcut in search(), so the current
                // input is queried again under the new scope.
                mKeyword = "";
                search();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        return v;
    }

    /**
     * Rebuilds mWords from the saved tags. If the string is blank, the list is empty and the clear
     * footer is hidden. Otherwise the list holds the comma-split entries, and WordAdapter reads it
     * on the next notifyDataSetChanged.
     */
    private void getWordsList() {
        if (TextUtils.isEmpty(LastReading.getSearchTags().trim())) {
            mWords = new ArrayList<String>();
            mFooterView.setVisibility(View.GONE);
        } else {
            mWords = Arrays.asList(LastReading.getSearchTags().split(","));
            mFooterView.setVisibility(View.VISIBLE);
        }
    }

    private String getInput() {
        // Runs of whitespace, ASCII commas and full-width commas become one space, and the ends
        // are trimmed. For example, "爱，神 , 人" gives "爱 神 人".
        return mInput.getText().toString().replaceAll("[\\s,，]+", " ").trim();
    }

    /**
     * 设置搜索tag到历史记录：去重+排序+保存
     * 
     * @param tag
     */
    private void setSearchTags(String tag) {
        if (!"".equals(tag)) {
            // A LinkedHashSet keeps insertion order and drops repeats, so the new tag comes first.
            // With old tags "a,b,c" and tag "b", the result is "b,a,c". The loop stops once the
            // set holds TAG_SIZE entries.
            Set<String> set = new LinkedHashSet<String>();
            set.add(tag);

            String oldTag = LastReading.getSearchTags();
            if (!"".equals(oldTag)) {
                String tags[] = oldTag.split(",");
                for (String s : tags) {
                    set.add(s);
                    if (set.size() >= TAG_SIZE) {
                        break;
                    }
                }
            }

            String newTag = TextUtils.join(",", set.toArray());
            LastReading.setSearchTags(newTag);
        }
    }

    private void removeOneSearchTag(String tag) {
        if (!"".equals(tag)) {
            // Rebuilds the set from at most TAG_SIZE saved entries and then drops the given tag. A
            // tag that is not present leaves the list unchanged apart from the cap.
            Set<String> set = new LinkedHashSet<String>();
            String oldTag = LastReading.getSearchTags();
            if (!"".equals(oldTag)) {
                String tags[] = oldTag.split(",");
                for (String s : tags) {
                    set.add(s);
                    if (set.size() >= TAG_SIZE) {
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
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        BibleDBHelper dbHelper = BibleDBHelper.get();
        // The Bible and the result adapter are created here, so search() must not reach
        // mSearchAdapter before this method has run.
        mBible = new Bible(dbHelper, "");
        mSearchAdapter = new SearchAdapter(getActivity());
        mPtrListView.setAdapter(mSearchAdapter);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Both the IME search action and a hardware Enter key-down trigger a search. Returning
        // true consumes the event.
        if (actionId == EditorInfo.IME_ACTION_SEARCH
                || event != null && event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            hideKeyboard();
            search();
            return true;
        }
        return false;
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mInput.getWindowToken(), 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        default:
            break;
        }
    }

    @Override
    public void onDestroyView() {
        PanelActivity panelActivity = (PanelActivity) getSherlockActivity();
        if (panelActivity != null) {
            // The root view reference held by the host activity is cleared before the view is
            // destroyed.
            panelActivity.setDialogFragmentRootView(null);
        }
        super.onDestroyView();
    }

    private void search() {
        // While a task runs, the current input is only recorded; onPostExecute calls search()
        // again to pick it up.
        if (mIsSearching) {
            mLastSearchKeyword = getInput();
        } else {
            // Pulling is switched back on for a new query, since an earlier search may have turned
            // it off after its last page.
            mPtrListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
            // If the input matches the keyword already shown and rows are loaded, nothing is
            // queried again.
            if (mKeyword != null && mSearchAdapter != null
                    && mKeyword.equals(getInput())
                    && mSearchAdapter.getCount() > 0) {
                return;
            }

            mKeyword = getInput();
            mKeyword = normalize(mKeyword);
            // An empty keyword clears the results and shows the usage tip instead of querying.
            if (mKeyword.equals("")) {
                mSearchTip.setText("请输入关键字，多关键字可用空格隔开");
                mSearchAdapter.clear();
                mSearchAdapter.notifyDataSetChanged();
            } else {
                mStart = 0;
                mSearchAdapter.clear();

                boolean oldLang = isChinese;
                // For example, "love" is 4 characters and 4 bytes under UTF-8, so isChinese
                // becomes false. "爱" is 1 character and 3 bytes, so it becomes true.
                if (mKeyword.getBytes().length == mKeyword.length()) {
                    isChinese = false;
                } else {
                    isChinese = true;
                }

                if (oldLang != isChinese) {
                }

                new SearchTask().execute();
            }
        }
    }

    /**
     * Renders each hit as a bold-italic blue reference prefix followed by the verse text, with
     * keyword terms highlighted. The book index selects an abbreviation from the Chinese or
     * English table.
     */
    class SearchAdapter extends ArrayAdapter<BibleSearchVerseVO> {

        public SearchAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(
                        R.layout.bible_search_list_item, null);
                vh = new ViewHolder();
                vh.verse = (TextView) convertView.findViewById(R.id.tv_verse);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            BibleSearchVerseVO verse = getItem(position);
            // For book index 0, chapter 1 and verse 1, the prefix is the abbreviation followed by
            // " 1:1  ". Its length bounds the styled span.
            String pre = (isChinese ? VerseIndexConverter.ZH_CN_BIBLE_BOOK_ABBR[verse.book]
                    : VerseIndexConverter.EN_BIBLE_BOOK_ABBR[verse.book])
                    + " "
                    + verse.chapter
                    + ":"
                    + verse.verse
                    + "  ";
            String c = pre + (isChinese ? verse.con : verse.conEn);
            SpannableString spannable = new SpannableString(c);

            spannable.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 0,
                    pre.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            spannable.setSpan(
                    new ForegroundColorSpan(Color.BLUE), 0, pre.length(),
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            // Highlighting covers the whole string, including the prefix, so a term that occurs in
            // the abbreviation is styled there too.
            highlight(spannable, c, mKeyword);

            vh.verse.setTextSize(mTextSize);
            vh.verse.setTextColor(mTextColor);
            vh.verse.setText(spannable);
            return convertView;
        }

        private class ViewHolder {
            TextView verse;
        }
    }

    class SearchTask extends
            AsyncTask<String, Integer, ArrayList<BibleSearchVerseVO>> {
        /**
         * Copies of the shared fields are taken in onPreExecute on the UI thread, so later edits
         * to those fields do not change the running query.
         */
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
            // The total for the keyword and scope is stored in the shared mTotal before the page
            // is fetched.
            mTotal = mBible
                    .searchVerseTotal(mTaskKeyword, mTaskScope, mTaskChinese);
            return mBible.searchVerse(mTaskKeyword, mTaskStart, PAGE_SIZE, mTaskScope,
                    mTaskChinese);
        }

        @Override
        protected void onPostExecute(ArrayList<BibleSearchVerseVO> result) {
            if (isAdded()) {
                // The tip shows rows loaded out of the total. With 45 hits it reads "30/45" after
                // the first page and "45/45" after the second.
                mSearchTip.setText((Math.min(mStart + PAGE_SIZE, mTotal)
                        + "/" + mTotal));
                for (BibleSearchVerseVO bibleSearchVerseVO : result) {
                    mSearchAdapter.add(bibleSearchVerseVO);
                }
                mSearchAdapter.notifyDataSetChanged();
                mPtrListView.onRefreshComplete();
                // Pulling stays on until the loaded rows reach mTotal. With 45 hits the pull from
                // 30 loads the rest and turns it off.
                if (mStart + PAGE_SIZE >= mTotal) {
                    mPtrListView.setMode(PullToRefreshBase.Mode.DISABLED);
                }

                // The flag is cleared before the pending check, so the nested search() can start a
                // new task.
                mIsSearching = false;
                if (mLastSearchKeyword != null) {
                    search();
                    mLastSearchKeyword = null;
                }
                super.onPostExecute(result);
            }
        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
            int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    /**
     * Returns "" for null, collapses whitespace runs to one space, and removes apostrophes and
     * percent signs. For example, "God's  love" gives "Gods love".
     */
    public static String normalize(String k) {
        if (k == null) {
            return "";
        }
        return k.replaceAll("\\s{1,}", " ").replaceAll("'", "")
                .replaceAll("%", "");
    }

    public static void highlight(Spannable spannable, String content,
            String keyword) {
        if (!TextUtils.isEmpty(keyword)) {
            // Each space-separated term is styled at every index where it occurs. The search
            // resumes one character after the last match, so overlapping matches count: "aa" in
            // "aaa" is styled at 0 and at 1.
            String arr[] = keyword.split(" ");
            for (String k : arr) {
                int start = -1;
                while ((start = content.indexOf(k, start + 1)) > -1) {
                    spannable.setSpan(new StyleSpan(Typeface.BOLD_ITALIC),
                            start, start + k.length(),
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(new ForegroundColorSpan(Color.BLUE),
                            start, start + k.length(),
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
            }
        }
    }

    @Override
    public void handleBridgeIntent(Intent intent) {
        // The cast requires the host to be a PanelActivity; any other host throws
        // ClassCastException.
        PanelActivity pa = (PanelActivity) getSherlockActivity();
        pa.handleBridgeIntent(intent);
    }

    /**
     * Lists the saved search words. getItem and getCount read mWords directly, so refreshing that
     * list and calling notifyDataSetChanged is enough to update the rows.
     */
    class WordAdapter extends ArrayAdapter<String> {

        public WordAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder vh;
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(
                        R.layout.bible_search_word_item, null);
                vh.text = (TextView) convertView.findViewById(R.id.text);
                vh.delete = (ImageView) convertView.findViewById(R.id.delete);
                vh.text.setTextColor(mTextColor);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            vh.text.setText(getItem(position));
            // The listener is set again on every bind, so a recycled row deletes the word it
            // currently shows. The list is then reloaded from the saved string.
            vh.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeOneSearchTag(vh.text.getText().toString());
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
}
