/*
 * Lets a fragment handle a key-up event passed on to it, returning a boolean.
 */
package cn.renvario.holy.fragments;

import android.view.KeyEvent;

public interface IOnKeyUp {
	public boolean onKeyUp(int keyCode, KeyEvent event);
}
