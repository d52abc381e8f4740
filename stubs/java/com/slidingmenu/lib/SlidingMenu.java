/*
 * Stand-in for com.slidingmenu.lib.SlidingMenu (jfeinstein10's SlidingMenu under its old package
 * name, on no registry). A content view above a left menu and a right (secondary) menu: showing a
 * menu makes it visible and slides the content aside by the menu's width (the menu is at most the
 * view's width less behindOffset); a tap on the content then, or a horizontal swipe, brings the
 * content back. A swipe on the content opens a menu: from its edge (TOUCHMODE_MARGIN), from
 * anywhere (TOUCHMODE_FULLSCREEN) or never (TOUCHMODE_NONE). In RIGHT mode the one menu opens on
 * the right, as the secondary one. XML attributes: mode, viewAbove, viewBehind, behindOffset
 * (res/values/slidingmenu_attrs.xml).
 */
package com.slidingmenu.lib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int LEFT_RIGHT = 2;

	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	private static final int PAGE_LEFT = 0;
	private static final int PAGE_CONTENT = 1;
	private static final int PAGE_RIGHT = 2;
	private static final int DURATION = 250;

	private View mContent;
	private View mMenu;
	private View mSecondaryMenu;
	private Drawable mSecondaryShadow;
	private int mMode = LEFT;
	private int mTouchMode = TOUCHMODE_MARGIN;
	private int mPage = PAGE_CONTENT;
	private int mBehindOffset;
	private final int mMarginWidth;
	private final int mShadowWidth;
	private final int mTouchSlop;
	private float mDownX;
	private float mDownY;
	private boolean mDragging;
	private boolean mAnimating;
	private boolean mTapToClose;

	public SlidingMenu(Context context) {
		this(context, null);
	}

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		mMarginWidth = (int) (48 * density);
		mShadowWidth = (int) (10 * density);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// Only four attributes are read here. The SlidingMenu library also reads others from XML,
		// such as touchModeAbove, shadowDrawable and fadeEnabled, which this stub ignores.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingMenu);
		mMode = a.getInt(R.styleable.SlidingMenu_mode, LEFT);
		mBehindOffset = a.getDimensionPixelSize(R.styleable.SlidingMenu_behindOffset, (int) (60 * density));
		int above = a.getResourceId(R.styleable.SlidingMenu_viewAbove, 0);
		int behind = a.getResourceId(R.styleable.SlidingMenu_viewBehind, 0);
		a.recycle();
		if (behind != 0) {
			setMenu(inflate(behind));
		}
		if (above != 0) {
			setContent(inflate(above));
		}
	}

	/** A menu that the new mode no longer has closes. */
	public void setMode(int mode) {
		if (mode == mMode) {
			return;
		}
		mMode = mode;
		if (mPage == PAGE_LEFT && leftMenu() == null || mPage == PAGE_RIGHT && rightMenu() == null) {
			mPage = PAGE_CONTENT;
		}
		settle(false);
	}

	public void setTouchModeAbove(int touchMode) {
		mTouchMode = touchMode;
	}

	public void setContent(View view) {
		if (mContent != null) {
			removeView(mContent);
		}
		mContent = view;
		addView(view);
		settle(false);
	}

	public View getContent() {
		return mContent;
	}

	public void setMenu(View view) {
		mMenu = replaceBehind(mMenu, view);
	}

	public View getMenu() {
		return mMenu;
	}

	public void setSecondaryMenu(int layoutRes) {
		mSecondaryMenu = replaceBehind(mSecondaryMenu, inflate(layoutRes));
	}

	public void setSecondaryShadowDrawable(int drawableRes) {
		mSecondaryShadow = getResources().getDrawable(drawableRes);
		invalidate();
	}

	public void showMenu(boolean animate) {
		show(mMode == RIGHT ? PAGE_RIGHT : PAGE_LEFT, animate);
	}

	public void showSecondaryMenu() {
		show(PAGE_RIGHT, true);
	}

	public void showContent() {
		showContent(true);
	}

	public void showContent(boolean animate) {
		show(PAGE_CONTENT, animate);
	}

	public boolean isMenuShowing() {
		return mPage != PAGE_CONTENT;
	}

	public boolean isSecondaryMenuShowing() {
		return mPage == PAGE_RIGHT;
	}

	public void toggle() {
		toggle(true);
	}

	public void toggle(boolean animate) {
		if (isMenuShowing()) {
			showContent(animate);
		} else {
			showMenu(animate);
		}
	}

	private View inflate(int layoutRes) {
		return LayoutInflater.from(getContext()).inflate(layoutRes, this, false);
	}

	/** Menus lie below the content (first children); the one not showing is invisible. */
	private View replaceBehind(View old, View view) {
		if (old != null) {
			removeView(old);
		}
		view.setVisibility(INVISIBLE);
		addView(view, 0);
		settle(false);
		return view;
	}

	private View leftMenu() {
		return mMode == RIGHT ? null : mMenu;
	}

	private View rightMenu() {
		return mMode == RIGHT ? mMenu : mMode == LEFT_RIGHT ? mSecondaryMenu : null;
	}

	private void show(int page, boolean animate) {
		View menu = page == PAGE_LEFT ? leftMenu() : page == PAGE_RIGHT ? rightMenu() : null;
		if (page != PAGE_CONTENT && menu == null) {
			return;
		}
		mPage = page;
		if (menu != null) {
			for (View m : new View[] { mMenu, mSecondaryMenu }) {
				if (m != null) {
					m.setVisibility(m == menu ? VISIBLE : INVISIBLE);
				}
			}
		}
		settle(animate && getWidth() > 0);
	}

	/** Moves the content to where the current page puts it, then hides the menus not showing. */
	private void settle(boolean animate) {
		if (mContent == null) {
			updateMenus();
			return;
		}
		float x = mPage == PAGE_LEFT ? leftMenu().getWidth() : mPage == PAGE_RIGHT ? -rightMenu().getWidth() : 0;
		mContent.animate().cancel();
		mAnimating = animate;
		if (animate) {
			mContent.animate().translationX(x).setDuration(DURATION).withEndAction(new Runnable() {
				@Override
				public void run() {
					mAnimating = false;
					updateMenus();
				}
			}).start();
		} else {
			mContent.setTranslationX(x);
			updateMenus();
		}
	}

	private void updateMenus() {
		View left = leftMenu();
		View right = rightMenu();
		for (View m : new View[] { mMenu, mSecondaryMenu }) {
			if (m != null) {
				boolean showing = m == left && mPage == PAGE_LEFT || m == right && mPage == PAGE_RIGHT;
				m.setVisibility(showing ? VISIBLE : INVISIBLE);
			}
		}
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int max = getMeasuredWidth() - mBehindOffset;
		for (View m : new View[] { mMenu, mSecondaryMenu }) {
			if (m != null && m.getMeasuredWidth() > max) {
				m.measure(MeasureSpec.makeMeasureSpec(max, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(m.getMeasuredHeight(), MeasureSpec.EXACTLY));
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		View r = rightMenu();
		if (r != null) {
			r.layout(right - left - r.getMeasuredWidth(), r.getTop(), right - left, r.getBottom());
		}
		if (!mAnimating) {
			settle(false);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mContent != null && mSecondaryShadow != null && mContent.getTranslationX() < 0) {
			int edge = (int) (mContent.getRight() + mContent.getTranslationX());
			mSecondaryShadow.setBounds(edge, 0, edge + mShadowWidth, getHeight());
			mSecondaryShadow.draw(canvas);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mContent == null) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDragging = false;
			float x = mContent.getLeft() + mContent.getTranslationX();
			mTapToClose = mPage != PAGE_CONTENT && mDownX >= x && mDownX < x + mContent.getWidth();
			return mTapToClose;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - mDownX;
			if (!mDragging && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY) && canSwipe(dx)) {
				mDragging = true;
				if (getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
			}
			return mDragging;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			return mContent != null;
		// The content stays in place while the finger moves and only jumps on release, opening or
		// closing by direction alone. In the SlidingMenu library the content follows the drag and
		// settles by distance and fling speed.
		case MotionEvent.ACTION_MOVE:
			if (!mDragging) {
				onInterceptTouchEvent(ev);
			}
			return true;
		case MotionEvent.ACTION_UP:
			float dx = ev.getX() - mDownX;
			if (mDragging) {
				if (mPage != PAGE_CONTENT) {
					showContent();
				} else {
					show(dx > 0 ? PAGE_LEFT : PAGE_RIGHT, true);
				}
			} else if (mTapToClose) {
				showContent();
			}
			mDragging = false;
			mTapToClose = false;
			return true;
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			mTapToClose = false;
			return true;
		default:
			return true;
		}
	}

	/** Whether a horizontal swipe by dx opens a menu (from the content page) or closes the open one. */
	private boolean canSwipe(float dx) {
		if (mPage == PAGE_LEFT) {
			return dx < 0;
		}
		if (mPage == PAGE_RIGHT) {
			return dx > 0;
		}
		if (mTouchMode == TOUCHMODE_NONE) {
			return false;
		}
		boolean anywhere = mTouchMode == TOUCHMODE_FULLSCREEN;
		if (dx > 0) {
			return leftMenu() != null && (anywhere || mDownX < mMarginWidth);
		}
		return rightMenu() != null && (anywhere || mDownX > getWidth() - mMarginWidth);
	}
}
