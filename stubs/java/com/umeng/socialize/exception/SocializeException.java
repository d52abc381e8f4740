/*
 * Stand-in for com.umeng.socialize.exception.SocializeException (Umeng social SDK).
 */
package com.umeng.socialize.exception;

public class SocializeException extends Exception {

	public SocializeException(String message) {
		super(message);
	}
}
