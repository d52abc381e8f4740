/*
 * Lightweight history row for display lists. Its transient display fields are skipped by Java
 * serialization and Gson, and loading goes through HistoryAccessor.
 */
package cn.renvario.holy.model.read.history;

import cn.renvario.holy.db.accessor.HistoryAccessor;

import java.util.ArrayList;

public class SimpleHistory {
	
	public String verseLoc;
	public int source;
	public String time;
	
	public transient String displayVerseLoc;
	public transient String displayTime;

	public static ArrayList<SimpleHistory> getLatestSimpleHistory(int maxCount) {
		return HistoryAccessor.getLatestSimpleHistory(maxCount);
	}
}
