/*
 * List adapter for reading-history entries. In more mode it shows at most MAX_COUNT item rows
 * followed by one footer row. Each row's display strings, a Chinese book name with chapter:verse
 * and a friendly time, are computed on first bind and cached on the SimpleHistory item, so later
 * binds reuse them. Text color and size set through setTextAppearance are applied to both text
 * views.
 */
package cn.renvario.holy.fragments.bible.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.renvario.holy.R;
import cn.renvario.holy.fragments.note.VerseHref;
import cn.renvario.holy.fragments.plan.detail.VerseIndexConverter;
import cn.renvario.holy.model.read.history.SimpleHistory;
import cn.renvario.holy.util.TimeUtil;

public class ReadHistoryAdapter extends ArrayAdapter<SimpleHistory> {
	
	public final static int MAX_COUNT = 20;
	/**
	 * Upper bound for loading entries from the database; HistoryActivity passes it to
	 * getLatestSimpleHistory.
	 */
	public final static int DB_MAX_COUNT = 200;
    private Context mContext;
    private boolean mMoreMode = true;
    private int mTextColor = 0xffffffff;
    private float mTextSize = -1f;

	public ReadHistoryAdapter(Context context) {
		super(context, 0);
 		mContext = context;
	}

    @Override
    public int getViewTypeCount() {
    	// The second type is the footer. getCount caps more mode at MAX_COUNT item rows plus one
    	// footer row at position MAX_COUNT.
    	return super.getCount() > MAX_COUNT && mMoreMode ? 2 : 1;
    }

    @Override
    public int getCount() {
    	int count = super.getCount();
    	// Example: with 35 items in more mode this returns 21, and the last row is the footer.
    	// With 12 items it returns 12 and shows no footer.
    	return count > MAX_COUNT && mMoreMode ? MAX_COUNT + 1 : count;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View v;
		
		// The footer is inflated fresh on each call and has no ViewHolder tag. If it is later
		// handed back as convertView, the tag check below inflates a new item row instead of
		// reusing it.
		if (position >= MAX_COUNT && mMoreMode) {
			v = LayoutInflater.from(mContext).inflate(R.layout.bible_history_list_footer_view, null, false);
		
		} else {
			ViewHolder vh;
			if (convertView != null && convertView.getTag() != null) {
				vh = (ViewHolder) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.bible_history_list_item, null);
	            
	            vh = new ViewHolder();
	            vh.title = (TextView) convertView.findViewById(R.id.tv_title);
	            vh.time = (TextView) convertView.findViewById(R.id.tv_title_time);
	            
	            convertView.setTag(vh);
			}
			
			SimpleHistory history = getItem(position);
			String verseExpr = history.verseLoc;
			// If the expression does not parse, displayVerseLoc stays null and the title shows no
			// text. The parse is tried again on the next bind.
			if (history.displayVerseLoc == null) {
				VerseHref verseHref = VerseHref.simpleVerseHref(verseExpr);
				if (verseHref != null) {
					history.displayVerseLoc = VerseIndexConverter.ZH_CN_BIBLE_BOOK_NAME[verseHref.getBook()] + " " + verseHref.chapter + ":" + verseHref.verseStart;
				}
			}
			
			if (history.displayTime == null) {
				history.displayTime = TimeUtil.getChineseFriendlyTime(TimeUtil.stringDateToDate(history.time));
			}

			vh.title.setText(history.displayVerseLoc);
			vh.time.setText(history.displayTime);
			
			// A color of -1 leaves the layout's own colors in place. The initial value 0xffffffff
			// is also -1, so the adapter keeps the layout colors until setTextAppearance sets a
			// different color.
			if (mTextColor != -1) {
				vh.title.setTextColor(mTextColor);
				vh.time.setTextColor(mTextColor);
			}

			// -1 keeps the layout's size. Any other value goes through TextView.setTextSize, which
			// reads it as scaled pixels.
			if (mTextSize != -1) {
				vh.title.setTextSize(mTextSize);
				vh.time.setTextSize(mTextSize);
			}

			v = convertView;
		}
		
		return v;
	}
	
	public void setTextAppearance(int textColor, float fontSize) {
		mTextColor = textColor;
		mTextSize = fontSize;
	}
	
	public void setMoreMode(boolean moreMode) {
		mMoreMode = moreMode;
	}
	
	private class ViewHolder {
		TextView title;
		TextView time;
	}
}
