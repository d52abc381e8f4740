/*
 * Stand-in for com.iflytek.cloud.SpeechUtility (iFlytek MSC cloud speech SDK, not on any registry).
 * createUtility only keeps the init parameters ("appid=..."); there is no speech service behind it.
 */
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {

	private static SpeechUtility sUtility;

	private final String mParams;

	private SpeechUtility(String params) {
		mParams = params;
	}

	public static SpeechUtility createUtility(Context context, String params) {
		sUtility = new SpeechUtility(params);
		return sUtility;
	}
}
