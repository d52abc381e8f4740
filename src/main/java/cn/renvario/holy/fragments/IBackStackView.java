/*
 * Callbacks that restore a page's content, options menu and title on return from the back stack.
 */
package cn.renvario.holy.fragments;

public interface IBackStackView {
	/**
	 * 当page返回时，更新ViewContent
	 */
    public void refreshViewWhenBackStack();

    /**
     * 使View返回时可以有OptionMenu
     */
    public void setHasOptionsMenu();

    /**
     * 更新页面标题
     */
    public void setTitle();
}
