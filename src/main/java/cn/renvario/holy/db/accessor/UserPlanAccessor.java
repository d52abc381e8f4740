/*
 * Reads the user's part of a plan or plan item out of the shared plan and plan_items rows, matched
 * by uuid, and returns null when no row matches. The result's uuid and its plan or plan item uuid
 * are both set from the same row uuid.
 */
package cn.renvario.holy.db.accessor;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.renvario.holy.db.ReadDBHelper;
import cn.renvario.holy.model.read.plan.sync.UserPlan;
import cn.renvario.holy.model.read.plan.sync.UserPlanItem;

public class UserPlanAccessor extends BaseAccessor {

	public static UserPlanItem getUserPlanItem(String planItemUuid) {
		UserPlanItem plan = null;
		SQLiteDatabase db = ReadDBHelper.get().getDb();
		Cursor c = null;
		try {
			c = db.rawQuery(
					"SELECT uuid,checklistStatus,progress,userPlanItemRev,userPlanItemStatus,usePlanItemCreateDateGmt,usePlanItemLastEditDateGmt FROM plan_items WHERE uuid = ?",
					new String[] { planItemUuid });
			if (c != null && c.moveToFirst()) {
				plan = cursorToUserPlanItem(c);
			}
		} finally {
			closeCursor(c);
		}
		return plan;
	}

	/**
	 * Fills by column name, so the cursor must contain the columns selected in getUserPlanItem and
	 * be positioned on a row.
	 */
	private static UserPlanItem cursorToUserPlanItem(Cursor c) {
		UserPlanItem userPlanItem = new UserPlanItem();
		userPlanItem.setUuid(getCursorString(c, "uuid"));
		userPlanItem.setPlanItemUuid(getCursorString(c, "uuid"));
		userPlanItem.setChecklistStatus(getCursorString(c, "checklistStatus"));
		userPlanItem.setProgress(getCursorInt(c, "progress"));
		userPlanItem.setRevision(getCursorInt(c, "userPlanItemRev"));
		userPlanItem.setStatus(getCursorInt(c, "userPlanItemStatus"));
		userPlanItem.setCreateDateGmt(getCursorString(c,
				"usePlanItemCreateDateGmt"));
		userPlanItem.setLastEditDateGmt(getCursorString(c,
				"usePlanItemLastEditDateGmt"));
		return userPlanItem;
	}

	/**
	 * commitCallback uses a non-null result to decide that a -1 response names a plan.
	 */
	public static UserPlan getUserPlan(String planUuid) {
		UserPlan plan = null;
		SQLiteDatabase db = ReadDBHelper.get().getDb();
		Cursor c = null;
		try {
			c = db.rawQuery(
					"SELECT uuid,progress,startDay,userPlanRev,userPlanStatus FROM plan WHERE uuid = ?",
					new String[] { planUuid });
			if (c != null && c.moveToFirst()) {
				plan = cursorToUserPlan(c);
			}
		} finally {
			closeCursor(c);
		}
		return plan;
	}

	/**
	 * Needs a cursor positioned on a row holding the columns selected in getUserPlan.
	 */
	private static UserPlan cursorToUserPlan(Cursor c) {
		UserPlan userPlan = new UserPlan();
		userPlan.setUuid(getCursorString(c, "uuid"));
		userPlan.setPlanUuid(getCursorString(c, "uuid"));
		userPlan.setProgress(getCursorInt(c, "progress"));
		userPlan.setStartDay(getCursorString(c, "startDay"));
		userPlan.setRevision(getCursorInt(c, "userPlanRev"));
		userPlan.setStatus(getCursorInt(c, "userPlanStatus"));
		return userPlan;
	}
}
