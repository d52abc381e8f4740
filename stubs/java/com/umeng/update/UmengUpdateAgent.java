/*
 * Stand-in for com.umeng.update.UmengUpdateAgent (Umeng app-update SDK, no server here): the check
 * finds no update and opens nothing.
 */
package com.umeng.update;

import android.content.Context;
import android.util.Log;

public class UmengUpdateAgent {

	public static void update(Context context) {
		Log.i("UmengUpdateAgent", "update: no update service");
	}
}
