/*
 * Callbacks for the start and the end of a touch gesture.
 */
package cn.renvario.holy.fragments.bible;

public interface IOnTouchListener {
	public void onTouchDown();
	public void onTouchUp();
}
