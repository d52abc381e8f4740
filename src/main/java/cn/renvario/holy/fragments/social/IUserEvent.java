/*
 * Holds the action names of the local broadcasts sent on login and logout.
 */
package cn.renvario.holy.fragments.social;

public interface IUserEvent {

	public static final String USER_LOGED_IN = "USER_LOGED_IN";
	public static final String USER_LOGED_OUT = "USER_LOGED_OUT";
}
