/*
 * Stand-in for com.umeng.socialize.bean.RequestType (Umeng social SDK): the kind of service asked for.
 */
package com.umeng.socialize.bean;

public enum RequestType {
	SOCIAL
}
