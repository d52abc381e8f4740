/*
 * Three-tab picker with book, chapter and verse tabs in a ViewPager, which returns the chosen
 * verses to its caller. If the launching intent carries an "expr" extra, the pager adapter's
 * constructor parses it, preselects its book, chapter and verses, and marks the session as an
 * edit. Without that extra, book id 1 and chapter 1 are preselected. Picking a book or chapter
 * pushes the choice into the later tabs and advances the pager. Saving returns the verse tab's
 * comma-joined selection, with a result code that tells an add from an edit.
 */
package cn.renvario.holy.fragments.bible.picker;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.view.View;

import cn.renvario.holy.R;
import cn.renvario.holy.db.BibleDBHelper;
import cn.renvario.holy.fragments.bible.BibleVerseParser;
import cn.renvario.holy.fragments.bible.picker.fragments.BibleVersePickerBookFragment;
import cn.renvario.holy.fragments.bible.picker.fragments.BibleVersePickerChapterFragment;
import cn.renvario.holy.fragments.bible.picker.fragments.BibleVersePickerVerseFragment;
import cn.renvario.holy.fragments.note.NoteCreateActivity;
import cn.renvario.holy.model.bible.Bible;
import cn.renvario.holy.model.bible.Book;
import cn.renvario.holy.pref.Theme;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;

public class BibleVersePicker 
	extends SherlockFragmentActivity {

	public final static int REQUEST_CODE_ADD_VERSE = 0x01;
	public final static int REQUEST_CODE_MOD_VERSE = 0x02;

	private BibleVersePickerBookFragment mBookPicker;
	private BibleVersePickerChapterFragment mChapterPicker;
	private BibleVersePickerVerseFragment mVersePicker;
	private PagerAdapter mPagerAdapter; 
	private ViewPager mViewPager;
	private TabPageIndicator mTabIndicator;
	/**
	 * Both flags are set inside the PagerAdapter constructor, so they hold their real values only
	 * after mPagerAdapter is created in onCreate.
	 */
	private boolean mIsIntentRequestEdit;
	private boolean mHasVerses = true;
	private View rootView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bible_verse_picker);
		setTitle(R.string.bible_verse_picker_title);

		ActionBar actionbar = getSupportActionBar();
		actionbar.setDisplayHomeAsUpEnabled(true);
		
		rootView = findViewById(R.id.root);
		rootView.setBackgroundResource(Theme.getBackgroundResId());

		mViewPager = (ViewPager) findViewById(R.id.pager);
		// FragmentStatePagerAdapter adds its page fragments under the container view's id, so the
		// pager needs this id.
		mViewPager.setId("VP".hashCode());
		mPagerAdapter = new PagerAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mPagerAdapter);
		mTabIndicator = (TabPageIndicator) findViewById(R.id.titles);
		mTabIndicator.setViewPager(mViewPager);
		mTabIndicator.setOnPageChangeListener(new OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// Each page fragment must implement OnPageChangeListener, or this cast throws
				// ClassCastException.
				for (Fragment f : mPagerAdapter.getFragments()) {
					((OnPageChangeListener)f).onPageSelected(position);
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		
		// An edit opens on the verse tab (index 2) when the expression had verses, and on the
		// chapter tab (index 1) otherwise. For example, "John 3" has no verse part, so it opens on
		// chapters.
		if (mIsIntentRequestEdit) {
			mViewPager.setCurrentItem(mHasVerses ? 2 : 1, true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home: {
			finish();
			return true;
		}
		// After save(), the item is reported as handled.
		case R.id.menu_save: {
			save();
			return true;
		}
		
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Uses the verse tab's comma-joined selection as the activity title.
	 */
	public void refreshTitle() {
		setTitle(mVersePicker.selectedCommaVerses());
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Clearing first keeps repeated menu preparation from adding the save item more than once.
		menu.clear();
		getSupportMenuInflater().inflate(R.menu.save, menu);

		return true;
	}
	
	/**
	 * Pushes the chosen book into the chapter and verse tabs, then switches to the chapter tab at
	 * index 1.
	 */
	public void setBook(int book, String bookname) {
		mChapterPicker.setBook(book);
		mVersePicker.setBook(book);
		mViewPager.setCurrentItem(1);
		setTitle(bookname);
	}
	
	public void setChapter(int book, int chapter) {
		mVersePicker.setChapter(book, chapter);
		mViewPager.setCurrentItem(2);
	}
	
	/**
	 * The result intent names NoteCreateActivity but is only handed to setResult, not started. In
	 * edit mode it also passes back the caller's "pos" extra, or -1 if that extra is absent.
	 */
	public void save() {
		String verses = mVersePicker.selectedCommaVerses();
		Intent intent = new Intent(this, NoteCreateActivity.class);
		intent.putExtra("verses", verses);
		
		if (mIsIntentRequestEdit) {
			intent.putExtra("pos", getIntent().getIntExtra("pos", -1));
			setResult(REQUEST_CODE_MOD_VERSE, intent);
		} else {
			setResult(REQUEST_CODE_ADD_VERSE, intent);
		}
		
		finish();
	}
	
	public class PagerAdapter extends FragmentStatePagerAdapter {
		private int[] titles = {
			R.string.bible_verse_picker_book, 
			R.string.bible_verse_picker_chapter,
			R.string.bible_verse_picker_verse
		};
		private ArrayList<Fragment> mFragments;
		
		public PagerAdapter(FragmentManager fm) {
			super(fm);
			
			final Intent intent = getIntent();
			String[] parsedExpr = { "", "", "" };
			Book book = null;
			
			// Example: an expr of "Gen 2:4-7" parses to "Gen", "2" and "4-7". That sets mHasVerses
			// to true, and the book is looked up by the abbreviation "Gen".
			if (intent != null && intent.getStringExtra("expr") != null) {
				mIsIntentRequestEdit = true;
				parsedExpr = BibleVerseParser.getParsedExpression(intent.getStringExtra("expr"));
				mHasVerses = parsedExpr[2].length() > 0;
				book = new Bible(BibleDBHelper.get(), "").getBookByAbbr(parsedExpr[0]);
			}
			
			// An unknown abbreviation, or no expr at all, falls back to book id 1.
			int bid = book == null ? 1 : book.id;
			mFragments = new ArrayList<Fragment>();
			mBookPicker = new BibleVersePickerBookFragment();
			mBookPicker.setSelected(bid);
			mFragments.add(mBookPicker);
			
			mChapterPicker = new BibleVersePickerChapterFragment();
			// The parser accepts at most three digits, so parseInt cannot overflow here. An empty
			// chapter defaults to 1.
			int chapter = TextUtils.isEmpty(parsedExpr[1]) ? 1 : Integer.parseInt(parsedExpr[1]);
			mChapterPicker.setSelected(bid, chapter);
			mFragments.add(mChapterPicker);
			
			mVersePicker = new BibleVersePickerVerseFragment();
			mVersePicker.setSelected(bid, chapter, parsedExpr[2]);
			mFragments.add(mVersePicker);
		}
		
		@Override
		public int getCount() {
			return mFragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return mFragments.get(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The order of titles matches the order of mFragments: book, chapter, verse.
			return getString(titles[position]);
		}

		public ArrayList<Fragment> getFragments() {
			return mFragments;
		}
	}
}
