/*
 * Stand-in for com.umeng.socialize.bean.CustomPlatform (Umeng social SDK): an app-made entry of the
 * share panel (e.g. copy to clipboard); picking it runs its click listener. The panel lists names
 * only, so the icon is not kept.
 */
package com.umeng.socialize.bean;

import android.content.Context;

public class CustomPlatform {

	public interface OnClickListener {
		void onClick(Context context);
	}

	private final String mName;
	private final OnClickListener mListener;

	public CustomPlatform(String name, int icon, OnClickListener listener) {
		mName = name;
		mListener = listener;
	}

	public String getName() {
		return mName;
	}

	public void click(Context context) {
		if (mListener != null) {
			mListener.onClick(context);
		}
	}
}
