/*
 * Renders a lyric as centred lines: the current line in the highlight paint at the vertical
 * middle, earlier lines stacked upward and later lines downward, DY apart, until they pass the
 * view's edges. setLyric parses the text into a Lyric. update(time) asks that Lyric for the line
 * at a playback time and invalidates only when the line changes. onSizeChanged supplies the centre
 * and height that onDraw measures against.
 */
package cn.renvario.holy.view.lyric;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import cn.renvario.holy.util.UiUtil;

public class LyricView extends TextView {

	private Paint mPaint;

	private Paint mHighlightPaint;

	private float mX;

	private int mY;

	private float middleY;

	private Lyric mLyric;

	/**
	 * Line drawn highlighted at middleY; -1 means no line is current, and onDraw then returns
	 * before drawing any text.
	 */
	public int index = 0;

	/**
	 * Vertical distance between lyric baselines; init scales it together with mTextSize, so 50
	 * becomes 37.5 on a screen 480 pixels wide.
	 */
	private float DY = 50;

	private float mTextSize = 34;

	/**
	 * Last index that triggered a redraw, so update repaints only when the playing line changes.
	 */
	private int prevIdx = -1;

	public LyricView(Context context) {
		super(context);
		init();
	}

	public LyricView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LyricView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		int width = UiUtil.screenSizeInPixel().first;
		// Smaller line spacing and text on narrow screens
		if (width <= 480) {
			DY = DY * 0.75f;
			mTextSize = mTextSize * 0.75f;
		}

		setFocusable(true);
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setTextSize(mTextSize);
		mPaint.setColor(Color.WHITE);
		mPaint.setTypeface(Typeface.SERIF);

		mHighlightPaint = new Paint();
		mHighlightPaint.setAntiAlias(true);
		mHighlightPaint.setColor(Color.RED);
		mHighlightPaint.setTextSize(mTextSize + 3);
		mHighlightPaint.setTypeface(Typeface.SANS_SERIF);
	}

	public void setLyric(String lrc) {
		mLyric = new Lyric(lrc);
		invalidate();
	}

	public void setLyricColor(int textColor, int highlightColor) {
		mPaint.setColor(textColor);
		mHighlightPaint.setColor(highlightColor);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(0x0efeffff);

		Paint p = mPaint;
		Paint hp = mHighlightPaint;

		p.setTextAlign(Paint.Align.CENTER);

		if (index == -1) {
			return;
		}

		hp.setTextAlign(Paint.Align.CENTER);
		if (mLyric == null || mLyric.list == null || mLyric.list.size() <= 0
				|| index >= mLyric.list.size()) {
			return;
		} else {
			canvas.drawText(mLyric.list.get(index).getContent(), mX, middleY,
					hp);
		}

		float tempY = middleY;

		// Lines before the current one, upwards until the top edge
		for (int i = index - 1; i >= 0; i--) {
			// Stops once a line would sit above the top edge; with height 400 and DY 50, baselines
			// 150, 100, 50 and 0 are drawn, four lines.
			tempY -= DY;
			if (tempY < 0) {
				break;
			}
			canvas.drawText(mLyric.list.get(i).getContent(), mX, tempY, p);
		}

		tempY = middleY;

		// Lines after the current one, downwards until the bottom edge
		for (int i = index + 1; i < mLyric.list.size(); i++) {
			tempY += DY;
			if (tempY > mY) {
				break;
			}
			canvas.drawText(mLyric.list.get(i).getContent(), mX, tempY, p);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		super.onSizeChanged(w, h, ow, oh);
		// onDraw depends on these centre values, so text is placed at 0 until the first layout.
		mX = w * 0.5f;
		mY = h;
		middleY = h * 0.5f;
	}
	
	@Deprecated
	public long updateIndex(long time) {
		// Returns the current sentence's duration, or -1 when there is no lyric or no current
		// line.
		long during = -1;
		if (mLyric != null && mLyric.list != null && mLyric.list.size() > 0) {
			index = mLyric.getNowSentenceIndex(time);
			if (index != -1) {
				Sentence sen = mLyric.list.get(index);
				during = sen.getDuring();
			}
		}
		
		return during;
	}

	public void update(long time) {
		if (mLyric != null && mLyric.list != null && mLyric.list.size() >= 1) {
			index = mLyric.getNowSentenceIndex(time);
			if (index != -1 && index != prevIdx) {
				invalidate();
				prevIdx = index;
			}
		}
	}
}
