/*
 * Keeps the index of the last applied study method as an int under key "plan" in the private
 * preference file "LastPlan"; getPlan returns 0 until setPlan has stored a value.
 */
package cn.renvario.holy.fragments.method;

import android.content.Context;
import android.content.SharedPreferences;

import cn.renvario.holy.App;

/**
 * 最后选择的研读方案
 */
public class LastMethod {

	private static final String KEY_PLAN = "plan";
	private static final String NAME = "LastPlan";

	public static void setPlan(int position) {
		SharedPreferences preferences = App.get().getSharedPreferences(NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();

		editor.putInt(KEY_PLAN, position);

		// commit writes synchronously, and its success result is ignored.
		editor.commit();
	}

	public static int getPlan() {
		SharedPreferences preferences = App.get().getSharedPreferences(NAME,
				Context.MODE_PRIVATE);

		return preferences.getInt(KEY_PLAN, 0);
	}
}
