/*
 * Integer codes for a sync status, running from -1 (SYNC_STATUS_NIL) to 3 (SYNC_STATUS_MOD).
 */
package cn.renvario.holy.model;

public interface ISystemCode {
	
	// sync status
	public static final int SYNC_STATUS_NIL = -1;
	
	public static final int SYNC_STATUS_ZERO = 0;
	
	public static final int SYNC_STATUS_ADD = 1;
	
	public static final int SYNC_STATUS_DEL = 2;
	
	public static final int SYNC_STATUS_MOD = 3;
}
