/*
 * Stand-in for com.iflytek.cloud.RecognizerResult (iFlytek MSC SDK): one piece of a recognition
 * result, as iFlytek's JSON ({"ws":[{"cw":[{"w":"..."}]}]}).
 */
package com.iflytek.cloud;

public class RecognizerResult {

	private final String mJson;

	public RecognizerResult(String json) {
		mJson = json;
	}

	public String getResultString() {
		return mJson;
	}
}
