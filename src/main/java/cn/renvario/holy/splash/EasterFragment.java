/*
 * The pager is built in code, with a child-fragment adapter that gives one page per colour in
 * SLIDES. Turning is driven by one Runnable posted on a Handler: onResume queues it, each turn
 * removes any queued copy and queues the next, and a pause or a hide change drops it. Taps reach a
 * GestureDetector through the pager's touch listener, which also leaves the event to the pager.
 */
package cn.renvario.holy.splash;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.renvario.holy.PanelActivity;
import cn.renvario.holy.SplashActivity;
import cn.renvario.holy.view.Dialogs;

/**
 * 幻灯片: pages of EasterPageFragment that turn by themselves (or on a tap). On the splash the
 * last page ends the slides (SplashActivity.slideDone); opened from the settings, a tap shares
 * the page as a greeting. A plain Fragment, as the splash is a plain FragmentActivity.
 */
public class EasterFragment extends Fragment {

    /**
     * Colour resources, one per page; there are three entries, so the last page is index 2.
     */
    private static final int[] SLIDES = {android.R.color.holo_blue_dark, android.R.color.holo_purple,
            android.R.color.holo_green_dark};
    private static final long SLIDE_TIME = 3000L;

    private ViewPager vViewPager;
    private Handler mHandler = new Handler();

    private Runnable mNextSlide = new Runnable() {
        @Override
        public void run() {
            nextSlide();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getActivity() instanceof PanelActivity) {
            getActivity().setTitle("节日祝福");
        }
        vViewPager = new ViewPager(getActivity());
        // The pages are added under the pager's id, so it needs one.
        vViewPager.setId("Easter".hashCode());
        // Child fragment manager, so the pages belong to this fragment and not to the activity.
        vViewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return EasterPageFragment.instance(SLIDES[position]);
            }

            @Override
            public int getCount() {
                return SLIDES.length;
            }
        });
        final GestureDetector detector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (getActivity() instanceof PanelActivity) {
                    share();
                } else {
                    nextSlide();
                }
                return true;
            }
        });
        vViewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                detector.onTouchEvent(event);
                // False lets the pager still handle the event, so swipes keep working while the
                // detector only watches for taps.
                return false;
            }
        });
        return vViewPager;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden()) {
            mHandler.postDelayed(mNextSlide, SLIDE_TIME);
        }
    }

    @Override
    public void onPause() {
        mHandler.removeCallbacks(mNextSlide);
        super.onPause();
    }

    /**
     * The splash hides the slides once they have been shown; hidden slides stop turning.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // This also runs when the fragment is shown again, and nothing re-queues here: turning
        // restarts only on the next onResume or, on the splash, a tap.
        mHandler.removeCallbacks(mNextSlide);
    }

    private void nextSlide() {
        // Removing first keeps a single turn queued when a tap and the timer both call this.
        mHandler.removeCallbacks(mNextSlide);
        if (isHidden() || !isAdded()) {
            return;
        }
        int next = vViewPager.getCurrentItem() + 1;
        // For example, on page 2 next is 3, which is not below 3. The splash is then told the
        // slides are done; elsewhere nothing is queued and the last page stays.
        if (next < SLIDES.length) {
            vViewPager.setCurrentItem(next, true);
            mHandler.postDelayed(mNextSlide, SLIDE_TIME);
        } else if (getActivity() instanceof SplashActivity) {
            ((SplashActivity) getActivity()).slideDone(0);
        }
    }

    /**
     * 分享祝福: the current page as a picture.
     */
    private void share() {
        // Before layout the size is 0 and createBitmap would throw, so the tap does nothing.
        if (vViewPager.getWidth() == 0 || vViewPager.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(vViewPager.getWidth(), vViewPager.getHeight(), Bitmap.Config.ARGB_8888);
        vViewPager.draw(new Canvas(bitmap));
        // share is only reached when the activity is a PanelActivity, which this cast relies on.
        Dialogs.customShareDialog((PanelActivity) getActivity(), bitmap, "节日祝福").show();
    }
}
