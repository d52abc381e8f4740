/*
 * Stand-in for com.umeng.fb.FeedbackAgent (Umeng user feedback SDK, no server here). There are no
 * replies to sync and no conversation screen: both calls only log, and each request for the
 * screen is counted (getScreenRequests).
 */
package com.umeng.fb;

import android.content.Context;
import android.util.Log;

public class FeedbackAgent {

	private static final String TAG = "FeedbackAgent";
	private static int sScreenRequests;

	public FeedbackAgent(Context context) {
	}

	/** How often the feedback screen was asked for. */
	public static int getScreenRequests() {
		return sScreenRequests;
	}

	public void sync() {
		Log.i(TAG, "sync: no feedback service");
	}

	public void startFeedbackActivity() {
		sScreenRequests++;
		Log.i(TAG, "startFeedbackActivity: no feedback service");
	}
}
