/*
 * Stand-in for com.umeng.analytics.MobclickAgent (Umeng analytics + online config SDK, no server here).
 * Error reports are kept in a local log (an in-memory list, also written with Log.i). Online
 * parameters come from a local store that a run or a test fills with setConfigParams; it is empty
 * by default, and updateOnlineConfig hands a non-empty store to the listener on the main thread.
 */
package com.umeng.analytics;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.umeng.analytics.onlineconfig.UmengOnlineConfigureListener;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MobclickAgent {

	private static final String TAG = "MobclickAgent";

	private static final List<String> sReports = Collections.synchronizedList(new ArrayList<String>());
	private static final Map<String, String> sParams = Collections.synchronizedMap(new HashMap<String, String>());
	private static UmengOnlineConfigureListener sListener;

	public static void reportError(Context context, String error) {
		sReports.add(error);
		Log.i(TAG, "reportError: " + error);
	}

	public static void reportError(Context context, Throwable e) {
		reportError(context, Log.getStackTraceString(e));
	}

	/** Every error reported so far, oldest first. */
	public static List<String> getReports() {
		return sReports;
	}

	/** Replaces the online parameters (null empties them). */
	public static void setConfigParams(Map<String, String> params) {
		sParams.clear();
		if (params != null) {
			sParams.putAll(params);
		}
	}

	/** The online parameter, "" when unknown. */
	public static String getConfigParams(Context context, String key) {
		String value = sParams.get(key);
		return value == null ? "" : value;
	}

	public static void setOnlineConfigureListener(UmengOnlineConfigureListener listener) {
		sListener = listener;
	}

	public static void updateOnlineConfig(Context context) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				UmengOnlineConfigureListener listener = sListener;
				if (listener != null && !sParams.isEmpty()) {
					listener.onDataReceived(new JSONObject(new HashMap<String, String>(sParams)));
				}
			}
		});
	}
}
