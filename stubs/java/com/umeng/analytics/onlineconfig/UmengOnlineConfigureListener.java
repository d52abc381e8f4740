/*
 * Stand-in for com.umeng.analytics.onlineconfig.UmengOnlineConfigureListener (Umeng online config SDK):
 * told the online parameters as a JSON object when they arrive.
 */
package com.umeng.analytics.onlineconfig;

import org.json.JSONObject;

public interface UmengOnlineConfigureListener {
	void onDataReceived(JSONObject data);
}
