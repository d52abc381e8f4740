/*
 * Draws a dashed horizontal rule under each text line of a TextView. Every constructor prepares
 * one dashed stroke paint, and onDraw paints the text first and then the rules across the padded
 * width.
 */
package cn.renvario.holy.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class DashedTextView extends TextView {
	private Paint mPaint;

	public DashedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint();
	}
	
	public DashedTextView(Context context) {
		super(context);
		initPaint();
	}

	/**
	 * Every constructor creates mPaint, and onDraw draws with it. Inflating the view from XML
	 * goes through this constructor.
	 */
	public DashedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	private void initPaint() {
		mPaint = new Paint();
		// A 2-pixel opaque black stroke, dashed 5 on and 5 off with no phase.
		mPaint.setStrokeWidth(2);
		mPaint.setARGB(255, 0, 0, 0);
		mPaint.setStyle(Paint.Style.STROKE);

		// 数组依次为实线长、空白长，最后一个参数是offset
		mPaint.setPathEffect(new DashPathEffect(new float[] { 5, 5 }, 0));
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// 获取需要的x，y值
		// 测量左右上下有边框多远
		float startX = getPaddingLeft();// 左边框距离
		float stopX = getWidth() - getPaddingRight();// 右边框距离
		float offsetY = getPaddingTop() + 1;// 上边框距离

		// 每行高度获取
		float lineHeight = getLineHeight();
		// The first rule lies one line height below the top padding, plus the extra pixel in
		// offsetY. For example, with padding 10 and line height 30, rules fall at y 41, 71, 101
		// and so on, one for each line reported by getLineCount.
		float startY = lineHeight;
		for (int i = 0; i < getLineCount(); i++) {
			if (i<getLineCount()-1) {
				canvas.drawLine(startX, offsetY + startY, stopX, offsetY + startY, mPaint);
			}else{
				canvas.drawLine(startX, offsetY + startY, stopX, offsetY + startY, mPaint);
			}
			startY += lineHeight;
		}
	}
}
