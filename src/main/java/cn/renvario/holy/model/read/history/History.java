/*
 * A reading-history entry built by add and stored through HistoryAccessor; toContentValues turns
 * it into column values.
 */
package cn.renvario.holy.model.read.history;

import android.content.ContentValues;

import cn.renvario.holy.db.accessor.HistoryAccessor;
import cn.renvario.holy.model.read.Base;
import cn.renvario.holy.model.read.SyncBase;

public class History extends SyncBase {
	
	public static final int SOURCE_LX = 3;
	public static final int SOURCE_FAV = 4;
	public static final int SOURCE_NOTE = 5;
	public static final int SOURCE_SEARCH = 6;
	
	public static final int TO_BIBLE_PREV = 1;
	public static final int TO_BIBLE_NEXT = 2;
	
	public String verseLoc;
	public int source;
	
	@Override
	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		sync(cv);
		cv.put("verseLoc", verseLoc);
		cv.put("source", source);
		// Runs after sync(cv), so any createDateGmt value that sync put there is left out of this
		// row's values.
		cv.remove("createDateGmt");
		return cv;
	}
	
	public static void add(String verseLoc, int source) {
		History history = new History();
        history.setUuid(Base.genShorterUUID());
        // New entries start at status 1 and revision 0 with a fresh short UUID.
        history.setStatus(1);
        history.setRevision(0);
		history.verseLoc = verseLoc;
		history.source = source;
		HistoryAccessor.add(history);
	}
	
}
