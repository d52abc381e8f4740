/*
 * Stand-in for com.iflytek.cloud.SpeechError (iFlytek MSC SDK): an error code and its description.
 */
package com.iflytek.cloud;

public class SpeechError extends Exception {

	public SpeechError(int code, String description) {
		super(code + " " + description);
	}
}
