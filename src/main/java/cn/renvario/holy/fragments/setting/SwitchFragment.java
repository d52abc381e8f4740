/*
 * A settings page of on/off switches plus a copy-style chooser and a splash reset, all stored
 * through LastReading. onCreateView binds each CheckBox to this fragment as its listener, then
 * restores the saved states. onCheckedChanged maps the toggled view's id to the matching
 * LastReading setter. onClick handles the copy-style dialog and the splash-slide reset.
 */
package cn.renvario.holy.fragments.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.renvario.holy.R;
import cn.renvario.holy.fragments.base.BaseBackStackFragment;
import cn.renvario.holy.pref.LastReading;
import cn.renvario.holy.pref.Theme;

public class SwitchFragment extends BaseBackStackFragment implements CompoundButton.OnCheckedChangeListener,
        View.OnClickListener {

    private View rootView;
    private CheckBox vFullScreen, mVersePosition, vVerseSelection, vPush, vNotify, vAnim, vShake, vOpenBookSelect,
            vGprs;
    private View vCopy;
    private TextView vCopyTip;
    /**
     * Labels indexed by the stored copy-style number, so the valid stored values are 0 to 3. A
     * dialog pick's position is saved as that number: 0 follows what the verse shows, and 3 copies
     * Chinese and English.
     */
    private String[] COPY_STYLE = new String[] { "跟随经文显示", "仅复制中文", "仅复制英文", "复制中英文" };
    private View vSplashSlideAgain;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getPanelActivity().setTitle(R.string.setting_switch);
        setHasOptionsMenu(false);
        getPanelActivity().getSupportActionBar().setLogo(R.drawable.nav_settings);

        rootView = inflater.inflate(R.layout.setting_switch, null);
        rootView.setBackgroundResource(Theme.getBackgroundResId());

        vFullScreen = (CheckBox) rootView.findViewById(R.id.switch_is_fullscreen);
        vFullScreen.setOnCheckedChangeListener(this);
        mVersePosition = (CheckBox) rootView.findViewById(R.id.switch_verse_position);
        mVersePosition.setOnCheckedChangeListener(this);
        vVerseSelection = (CheckBox) rootView.findViewById(R.id.switch_is_verse_selection_prohibited);
        vVerseSelection.setOnCheckedChangeListener(this);
        vPush = (CheckBox) rootView.findViewById(R.id.push);
        vPush.setOnCheckedChangeListener(this);
        vNotify = (CheckBox) rootView.findViewById(R.id.notify);
        vNotify.setOnCheckedChangeListener(this);
        vAnim = (CheckBox) rootView.findViewById(R.id.anim);
        vAnim.setOnCheckedChangeListener(this);
        vShake = (CheckBox) rootView.findViewById(R.id.shake);
        vShake.setOnCheckedChangeListener(this);
        vOpenBookSelect = (CheckBox) rootView.findViewById(R.id.open_book_select);
        vOpenBookSelect.setOnCheckedChangeListener(this);
        vGprs = (CheckBox) rootView.findViewById(R.id.gprs);
        vGprs.setOnCheckedChangeListener(this);
        vCopy = rootView.findViewById(R.id.copy_style);
        vCopyTip = (TextView) rootView.findViewById(R.id.copy_style_tip);
        vCopy.setOnClickListener(this);
        vCopyTip.setOnClickListener(this);

        // Listeners are already attached, so restoring a saved true value fires onCheckedChanged
        // and writes the same value back. Restoring false on an unchecked box fires nothing.
        vFullScreen.setChecked(LastReading.isFullScreenSwitchOn());
        mVersePosition.setChecked(LastReading.getSwitchVersePosition());
        vVerseSelection.setChecked(LastReading.getSwitchVerseSelectionProhibited());
        vPush.setChecked(LastReading.getSwitchPush());
        vNotify.setChecked(LastReading.getSwitchNotify());
        vAnim.setChecked(LastReading.getSwitchAnim());
        vShake.setChecked(LastReading.getSwitchShake());
        vOpenBookSelect.setChecked(LastReading.getOpenBookSelect());
        vGprs.setChecked(LastReading.getSwitchGprs());
        // The stored copy style is used directly as an array index, so a value outside 0 to 3
        // would throw here.
        vCopyTip.setText(COPY_STYLE[LastReading.getCopyStyle()]);

        vSplashSlideAgain = rootView.findViewById(R.id.splash_slide_again);
        vSplashSlideAgain.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.copy_style:
            // The row and its tip text both open the same chooser.
            case R.id.copy_style_tip:
                AlertDialog dialog = new AlertDialog.Builder(getPanelActivity())
                        .setTitle("复制经文风格选择")
                        .setItems(COPY_STYLE, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                LastReading.setCopyStyle(which);
                                // The label is refreshed from the saved value rather than from
                                // which, so it shows what LastReading actually stored.
                                vCopyTip.setText(COPY_STYLE[LastReading.getCopyStyle()]);
                            }
                        }).create();
                dialog.show();
                break;

            case R.id.splash_slide_again:
                // Clears the saved splash-slide count; the toast tells the user the slides will
                // show on the next launch.
                LastReading.clearSplashSlideTimes();
                Toast.makeText(getActivity(), "下次打开应用就会有了 :)", Toast.LENGTH_SHORT)
                        .show();
                break;

            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each switch id maps to one LastReading setter; any other id is ignored.
        switch (buttonView.getId()) {
            case R.id.switch_is_fullscreen:
                LastReading.setIsFullScreenSwitchOn(isChecked);
                break;

            case R.id.switch_verse_position:
                LastReading.setSwitchVersePosition(isChecked);
                break;

            case R.id.switch_is_verse_selection_prohibited:
                LastReading.setSwitchVerseSelectionProhibited(isChecked);
                break;

            case R.id.push:
                LastReading.setSwitchPush(isChecked);
                break;

            case R.id.notify:
                LastReading.setSwitchNotify(isChecked);
                break;

            case R.id.anim:
                LastReading.setSwitchAnim(isChecked);
                break;

            case R.id.shake:
                LastReading.setSwitchShake(isChecked);
                break;

            case R.id.open_book_select:
                LastReading.setOpenBookSelect(isChecked);
                break;

            case R.id.gprs:
                LastReading.setSwitchGprs(isChecked);
                break;

            default:
                break;
        }
    }
}
