/*
 * Stand-in for com.iflytek.cloud.InitListener (iFlytek MSC SDK): told the engine's init code (0 = ok).
 */
package com.iflytek.cloud;

public interface InitListener {
	void onInit(int code);
}
