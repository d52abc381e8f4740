/*
 * Lets a fragment handle a key-down event passed on to it, returning a boolean.
 */
package cn.renvario.holy.fragments;

import android.view.KeyEvent;

public interface IOnKeyDown {
	public boolean onKeyDown(int keyCode, KeyEvent event);
}
