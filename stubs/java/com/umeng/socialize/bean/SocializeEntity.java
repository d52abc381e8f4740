/*
 * Stand-in for com.umeng.socialize.bean.SocializeEntity (Umeng social SDK): the service a share went
 * through, given back to SnsPostListener.onComplete.
 */
package com.umeng.socialize.bean;

public class SocializeEntity {
}
