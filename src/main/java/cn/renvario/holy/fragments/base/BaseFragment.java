/*
 * Base for the app's panel fragments. It captures the reading text size and theme color when the
 * fragment is constructed, gives typed access to the host activity, and offers toast helpers built
 * on the application context.
 */
package cn.renvario.holy.fragments.base;

import android.widget.Toast;

import cn.renvario.holy.App;
import cn.renvario.holy.PanelActivity;
import cn.renvario.holy.SpecialCasePanelActivity;
import cn.renvario.holy.pref.LastReading;
import cn.renvario.holy.pref.Theme;

import com.actionbarsherlock.app.SherlockFragment;

public class BaseFragment extends SherlockFragment {

    /**
     * Both values are read once per fragment instance, at construction.
     */
    protected float mTextSize = LastReading.getTextSize();
    protected int mTextColor = Theme.getTextColor();

    protected PanelActivity getPanelActivity() {
        // When the fragment is detached, this returns a SpecialCasePanelActivity instance instead
        // of null, so callers need no null check.
        return getSherlockActivity() == null ? new SpecialCasePanelActivity() : (PanelActivity) getSherlockActivity();
    }

    protected void shortToast(int resid) {
        // Uses the application context rather than the fragment's activity.
        Toast.makeText(App.get(), resid, Toast.LENGTH_SHORT).show();
    }

    protected void longToast(int resid) {
        Toast.makeText(App.get(), resid, Toast.LENGTH_LONG).show();
    }

    protected void longToast(String s) {
        Toast.makeText(App.get(), s, Toast.LENGTH_LONG).show();
    }

    protected void invalidateOptionsMenu() {
        // Toggle the options menu flag so the menu gets rebuilt
        setHasOptionsMenu(false);
        setHasOptionsMenu(true);
    }
}
