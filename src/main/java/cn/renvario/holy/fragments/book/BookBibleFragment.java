/*
 * Shows a Bible chapter opened from a link in the book reader, reusing the parent Bible view. The
 * passage comes from the fragment arguments, and the back key returns to the reader.
 */
package cn.renvario.holy.fragments.book;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.renvario.holy.App;
import cn.renvario.holy.R;
import cn.renvario.holy.fragments.bible.BibleFragment;

/**
 * 嵌入在图书阅读中的圣经章节窗口，用户从图文链接进入，按返回键时回到图文
 * 
 * @see BibleFragment
 */
public class BookBibleFragment extends BibleFragment {

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		getPanelActivity().getSupportActionBar().setLogo(R.drawable.nav_today);
		Bundle b = getArguments();
		// With no arguments there is nothing to show, so null is returned. The notice and the pop
		// are posted 500 ms later so that they run after view creation has returned.
		if (b == null) {

			// 没有参数时提示并退回上一页
			new Handler().postDelayed(new Runnable() {
				public void run() {
					Toast.makeText(App.get(), "貌似出了点儿小问题~~",
							Toast.LENGTH_SHORT).show();
					getPanelActivity().popContent();
				}
			}, 500);
			return null;
		}
		super.initVerseList(b);
		return v;

	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first closes any view the parent has hidden behind it. Only when nothing was
			// closed does it leave for the reader, and the key is consumed either way.
			if (!hasBackKeyHiddenSomeView()) {
				getPanelActivity().popContent();
			}
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
}
