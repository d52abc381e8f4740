package cn.renvario.holy.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Page-turn overlay over two page bitmaps chosen by setViews: the foreground page is drawn left of
 * a fold line, the background page shows beyond it. A drag to the left curls the foreground away
 * (the fold runs to the left edge), a drag to the right lays it back down (the fold runs to the
 * right edge). On release the turn finishes by itself, curl speed pixels per frame, and then the
 * end listener runs. Curl mode 0 draws a plain edge; other modes also draw the turned-over back
 * of the page.
 */
public class PageCurlView extends View {

	public interface OnPageCurlAnimationEndListener {
		void onEnd(PageCurlView pageCurlView);
	}

	private final List<Bitmap> mPages = new ArrayList<Bitmap>();

	private int mForeground = 0;

	private int mBackground = 1;

	private int mCurlMode = 0;

	private int mCurlSpeed = 30;

	private OnPageCurlAnimationEndListener mListener;

	/**
	 * x of the fold line; -1 until a drag starts, meaning the foreground covers the whole view.
	 */
	private float mFold = -1;

	private float mDownX;

	/**
	 * -1 while curling away (fold moves left), 1 while laying down (fold moves right), 0 before the
	 * drag has a direction.
	 */
	private int mDirection = 0;

	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	private final Paint mBackPaint = new Paint();

	private final Rect mRect = new Rect();

	private final Runnable mStep = new Runnable() {
		@Override
		public void run() {
			mFold = Math.max(0, Math.min(getWidth(), mFold + mDirection * mCurlSpeed));
			invalidate();
			if (mFold <= 0 || mFold >= getWidth()) {
				finish();
			} else {
				postDelayed(this, 16);
			}
		}
	};

	public PageCurlView(Context context) {
		super(context);
		mBackPaint.setColor(0xFFE8E2D4);
	}

	public PageCurlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mBackPaint.setColor(0xFFE8E2D4);
	}

	public void setOnPageCurlAnimationEndListener(OnPageCurlAnimationEndListener listener) {
		mListener = listener;
	}

	public void setCurlMode(int mode) {
		mCurlMode = mode;
	}

	public void setCurlSpeed(int speed) {
		mCurlSpeed = Math.max(1, speed);
	}

	public void addPage(Bitmap page) {
		mPages.add(page);
	}

	public void addPageAtZero(Bitmap page) {
		mPages.add(0, page);
	}

	public void removePage(int index) {
		if (index >= 0 && index < mPages.size()) mPages.remove(index);
	}

	public void clearPages() {
		removeCallbacks(mStep);
		mPages.clear();
		invalidate();
	}

	/**
	 * Page indexes of the page being turned and the page under it; the turn starts over.
	 */
	public void setViews(int foreground, int background) {
		removeCallbacks(mStep);
		mForeground = foreground;
		mBackground = background;
		mFold = -1;
		mDirection = 0;
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int width = getWidth();
		float dx = event.getX() - mDownX;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			removeCallbacks(mStep);
			mDownX = event.getX();
			mDirection = 0;
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			if (mDirection == 0 && dx != 0) mDirection = dx < 0 ? -1 : 1;
			// The fold moves half as far as the finger, as with a page pulled by its edge.
			if (mDirection != 0) mFold = Math.max(0, Math.min(width, (mDirection < 0 ? width : 0) + dx / 2));
			invalidate();
			if (event.getAction() == MotionEvent.ACTION_UP) {
				if (mDirection == 0) finish();
				else post(mStep);
			}
			break;
		}
		return true;
	}

	private void finish() {
		mDirection = 0;
		if (mListener != null) mListener.onEnd(this);
	}

	private Bitmap page(int index) {
		return index >= 0 && index < mPages.size() ? mPages.get(index) : null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		float fold = mFold < 0 ? width : mFold;
		mRect.set(0, 0, width, getHeight());
		Bitmap background = page(mBackground);
		if (background != null && !background.isRecycled()) canvas.drawBitmap(background, null, mRect, mPaint);
		Bitmap foreground = page(mForeground);
		if (foreground == null || foreground.isRecycled()) return;
		canvas.save();
		canvas.clipRect(0, 0, fold, getHeight());
		canvas.drawBitmap(foreground, null, mRect, mPaint);
		canvas.restore();
		if (mCurlMode != 0 && fold < width) {
			// The part of the page right of the fold lies turned over, its back facing up.
			canvas.drawRect(Math.max(0, 2 * fold - width), 0, fold, getHeight(), mBackPaint);
		}
	}
}
