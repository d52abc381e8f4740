/*
 * Single-method interface that a view implements to redraw its content on request.
 */
package cn.renvario.holy.fragments;

public interface IRefreshView {
	/**
	 * 刷新View的内容,主要处理有播放功能和按钮效果.
	 */
	public void refreshView();
}
