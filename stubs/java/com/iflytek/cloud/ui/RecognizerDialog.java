/*
 * Stand-in for com.iflytek.cloud.ui.RecognizerDialog (iFlytek MSC SDK). There is no cloud service
 * and no microphone here: show() "recognizes" the text given beforehand with setNextText (by a run
 * or a test) and hands it to the listener as iFlytek's result JSON, in one last piece. With no
 * text given it reports an error (code 10118, "no speech") through onError.
 */
package com.iflytek.cloud.ui;

import android.content.Context;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RecognizerDialog {

	public static final int ERROR_NO_SPEECH = 10118;

	private static String sNextText;

	private final Map<String, String> mParams = new HashMap<String, String>();
	private RecognizerDialogListener mListener;
	private Locale mLocale;

	public RecognizerDialog(Context context, InitListener initListener) {
		if (initListener != null) {
			initListener.onInit(0);
		}
	}

	/** The text the next show() recognizes; null makes it report "no speech". */
	public static void setNextText(String text) {
		sNextText = text;
	}

	public void setListener(RecognizerDialogListener listener) {
		mListener = listener;
	}

	public void setUILanguage(Locale locale) {
		mLocale = locale;
	}

	public void setParameter(String key, String value) {
		mParams.put(key, value);
	}

	public void show() {
		if (mListener == null) {
			return;
		}
		String text = sNextText;
		sNextText = null;
		if (text == null || text.length() == 0) {
			mListener.onError(new SpeechError(ERROR_NO_SPEECH, "no speech"));
			return;
		}
		try {
			JSONObject w = new JSONObject().put("w", text);
			JSONObject ws = new JSONObject().put("cw", new JSONArray().put(w));
			JSONObject result = new JSONObject().put("ws", new JSONArray().put(ws)).put("ls", true);
			mListener.onResult(new RecognizerResult(result.toString()), true);
		} catch (JSONException e) {
			mListener.onError(new SpeechError(ERROR_NO_SPEECH, e.getMessage()));
		}
	}
}
