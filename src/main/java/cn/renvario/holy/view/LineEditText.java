/*
 * A ruled-notepad EditText. After the text is drawn, onDraw adds two vertical margin lines near
 * the left edge, a rule at the top inset and evenly spaced rules one text line apart. insertText
 * puts a string at the cursor.
 */
package cn.renvario.holy.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Editable;
import android.util.AttributeSet;
import android.widget.EditText;

import cn.renvario.holy.App;
import cn.renvario.holy.R;
import cn.renvario.holy.util.UiUtil;

public class LineEditText extends EditText {

	private static final int DEFAULT_LINES = 40;

	// horizontal inset of the ruled lines
	private static final int DEFAULT_PADDING = 3;

	/**
	 * Read once, when the class is initialised, from the application resources reached through
	 * App.get().
	 */
	private final static int TOP_PADDING = App.get().getResources().getDimensionPixelSize(R.dimen.bible_note_top_padding);

	private Paint mPaint;

	public LineEditText(Context context) {
		super(context);
		initPaint();
	}

	/** This constructor is used by LayoutInflater */
	public LineEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	public LineEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint();
	}

	private void initPaint() {
		mPaint = new Paint();
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(Color.rgb(201, 154, 26));
	}

	@Override
	public void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		// draw at least DEFAULT_LINES ruled lines, more if the text is longer
		int count = Math.max(getLineCount(), DEFAULT_LINES);

		// distance between two ruled lines
		int baseline = getLineHeight();

		// Padding is reset on every draw, which overrides any padding set in XML or code. The 20
		// dp left inset keeps text to the right of the margin lines at 15 and 18 dp.
		setPadding(UiUtil.dip2px(20), TOP_PADDING, 0, 0);

		// two vertical margin lines on the left
		mPaint.setStrokeWidth(1);
		canvas.drawLine(UiUtil.dip2px(15), 0, UiUtil.dip2px(15), count * baseline, mPaint);
		canvas.drawLine(UiUtil.dip2px(18), 0, UiUtil.dip2px(18), count * baseline, mPaint);

		mPaint.setStrokeWidth(2);// 分割线
		canvas.drawLine(DEFAULT_PADDING, TOP_PADDING, getRight(), TOP_PADDING, mPaint);

		// The first rule sits one line height below TOP_PADDING. For example, with line height 40
		// and TOP_PADDING 10, rules fall at 50, 90, 130 and so on, for count rules.
		int y = baseline + TOP_PADDING;
		mPaint.setStrokeWidth(2);// 分割线
		for (int i = 0; i < count; i++) {
			canvas.drawLine(DEFAULT_PADDING, y, getRight() - DEFAULT_PADDING, y, mPaint);
			y += baseline;
		}
	}

	public void insertText(String s) {
		Editable editable = this.getText();
		int i = this.getSelectionStart();
		// A selection start of -1, or one at the end of the text, appends. Otherwise s is inserted
		// before the cursor and any selected text is kept.
		if (i >= 0 && i < editable.length()) {
			editable.insert(i, s);
		} else {
			editable.append(s);
		}
	}
}
