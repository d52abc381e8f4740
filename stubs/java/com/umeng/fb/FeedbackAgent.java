/*
 * Stand-in for com.umeng.fb.FeedbackAgent (Umeng user feedback SDK, no server here). There are no
 * replies to sync and no conversation screen: both calls only log.
 */
package com.umeng.fb;

import android.content.Context;
import android.util.Log;

public class FeedbackAgent {

	private static final String TAG = "FeedbackAgent";

	public FeedbackAgent(Context context) {
	}

	public void sync() {
		Log.i(TAG, "sync: no feedback service");
	}

	public void startFeedbackActivity() {
		Log.i(TAG, "startFeedbackActivity: no feedback service");
	}
}
