/*
 * Gives the picker pages their BibleVersePicker: the host activity, cast, when one is attached, or
 * else a SpecialCaseBibleVersePicker whose refreshTitle does nothing.
 */
package cn.renvario.holy.fragments.bible.picker.fragments;

import android.graphics.Color;

import cn.renvario.holy.fragments.base.BaseFragment;
import cn.renvario.holy.fragments.bible.picker.BibleVersePicker;

public class BibleVersePickerBaseFragment extends BaseFragment {
	public static final int OFF = 0;
	public static final int ON = Color.BLUE;
	protected BibleVersePicker getBibleVersePicker() {
		if (getSherlockActivity() == null) {
			// A new object is made on each call, so values set on it are not kept from one call to
			// the next.
			return new SpecialCaseBibleVersePicker();
		}
		return (BibleVersePicker) getSherlockActivity();
	}
	
	public static class SpecialCaseBibleVersePicker extends BibleVersePicker {
		@Override
		public void refreshTitle() {
			// Override the default implementation.  
			// This class is only apply when getSherlockActivity is NULL.
		}
	}
}
