/*
 * A square TextView that outlines itself. onMeasure passes the width spec as the height spec.
 * onDraw always strokes the right and bottom edges, and strokes the left and top edges only while
 * drawLeftLine or drawTopLine is in effect.
 */
package cn.renvario.holy.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class SquareTextView extends TextView {

	private Paint mPaint;

	private boolean mDrawnLeft = false;

	private boolean mDrawLeft = false;

	private boolean mDrawnTop = false;

	private boolean mDrawTop = false;

	public SquareTextView(Context context) {
		super(context);
		initPaint();
	}

	public SquareTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	public SquareTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint();
	}

	private void initPaint() {
		mPaint = new Paint();
		mPaint.setStrokeWidth(1);
		// A 1-pixel anti-aliased black stroke at alpha 0xcc, partly transparent.
		mPaint.setARGB(0xcc, 0, 0, 0);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setAntiAlias(true);

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 高度按宽度测量，保持正方形
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The width stands in for both sides, on the assumption that onMeasure has made the height
		// match it.
		int len = getWidth();

		if (mDrawLeft) {
			canvas.drawLine(0, 0, 0, len, mPaint);
			mDrawnLeft = true;
		}

		canvas.drawLine(len, 0, len, len, mPaint);

		if (mDrawTop) {
			canvas.drawLine(0, 0, len, 0, mPaint);
			mDrawnTop = true;
		}

		canvas.drawLine(0, len, len, len, mPaint);
	}

	/**
	 * Each of these setters changes one flag and calls invalidate, so the next onDraw applies it.
	 * The clear methods undo the draw methods.
	 */
	public void drawLeftLine() {
		mDrawLeft = true;
		invalidate();
	}

	public void drawTopLine() {
		mDrawTop = true;
		invalidate();
	}

	public void clearLeftLine() {
		mDrawLeft = false;
		invalidate();
	}

	public void clearTopLine() {
		mDrawTop = false;
		invalidate();
	}
}
