/*
 * The back key pops the current content from the panel activity and consumes the key; other keys
 * return false, so the caller handles them.
 */
package cn.renvario.holy.fragments.base;

import android.view.KeyEvent;

import cn.renvario.holy.fragments.IOnKeyUp;

public class BaseBackStackFragment extends BaseFragment implements IOnKeyUp {

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            getPanelActivity().popContent();
            return true;
        } else {
            return false;
        }
    }
}
