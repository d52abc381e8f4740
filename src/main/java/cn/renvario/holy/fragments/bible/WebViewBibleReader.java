/*
 * WebView that reports touch down and touch up to an optional IOnTouchListener. Every event is
 * then passed on to the normal WebView handling, so scrolling and clicks still work.
 */
package cn.renvario.holy.fragments.bible;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class WebViewBibleReader extends WebView {

	private IOnTouchListener onTouchListener;
	
	public void setOnTouchListener(IOnTouchListener listener) {
		onTouchListener = listener;
	}
	
	public WebViewBibleReader(Context context) {
		super(context);
	}
	
	public WebViewBibleReader(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public WebViewBibleReader(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// Only the first finger down and the last finger up trigger callbacks. Moves, cancels and
		// extra pointers are ignored.
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (onTouchListener != null) {
				onTouchListener.onTouchDown();
			}
			break;
			
		case MotionEvent.ACTION_UP:
			if (onTouchListener != null) {
				onTouchListener.onTouchUp();
			}
			break;
		}
		
		return super.onTouchEvent(event);
	}

}
