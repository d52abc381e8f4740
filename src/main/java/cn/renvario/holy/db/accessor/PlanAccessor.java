/*
 * Reads and writes reading plans and their plan items in two SQLite tables through the shared read
 * database helper. An instance wraps one Plan with a non-empty uuid. Its save method writes the
 * plan row and each item row in one transaction, picking insert, update or nothing from each
 * record's status and remote flag. Its other instance methods query due dates over that plan's
 * items, which are linked to the plan by their planUuid column. Static methods load a plan with
 * its items, list plans, check existence, set a code, hand ownerless unsent plans to a user and
 * delete a plan with its items.
 */
package cn.renvario.holy.db.accessor;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.renvario.holy.db.ReadDBHelper;
import cn.renvario.holy.model.read.plan.Plan;
import cn.renvario.holy.model.read.plan.PlanItem;
import cn.renvario.holy.util.ArrayUtils;

import java.util.ArrayList;

public class PlanAccessor extends BaseAccessor {
    private static final String TAG = "PlanAccessor";

    public static final String T_PLAN = "plan";
    public static final String T_PLANITEM = "plan_items";

    private final ReadDBHelper mDbHelper = ReadDBHelper.get();

    private final Plan plan;

    /**
     * Rejecting a null plan or empty uuid here lets every instance method use plan.getUuid()
     * directly as a query argument without further checks.
     */
    public PlanAccessor(Plan plan) {
        if (plan == null) {
            throw new NullPointerException("plan is null");
        }
        if (TextUtils.isEmpty(plan.getUuid())) {
            throw new IllegalArgumentException("plan's uuid is null or empty");
        }

        this.plan = plan;
    }

    /**
     * Returns true only when the transaction commits. Any exception leaves
     * setTransactionSuccessful uncalled, so endTransaction rolls back every write in this call,
     * including a plan row already written before a failing item. A status other than 1, 2 or 3
     * writes nothing for that record.
     */
    public boolean save() {
        boolean result = true;

        SQLiteDatabase db = mDbHelper.getDb();
        try {
            db.beginTransaction();

            // status 1 = new, 2 = deleted, 3 = modified; remote records are stored with status 0
            ContentValues cv = plan.toContentValues();
            // Example: a remote plan with status 1 gets status 0 put into its values and is
            // inserted, while a local plan with status 1 is inserted with the values unchanged;
            // insertOrThrow makes an insert error abort the save instead of being ignored.
            switch (plan.getStatus()) {
                case 1:
                    if (plan.isRemote()) {
                        cv.put("status", 0);
                    }
                    db.insertOrThrow(T_PLAN, null, cv);
                    break;
                case 2:
                    // A remote plan marked deleted is never written; only a local plan's row is
                    // updated.
                    if (!plan.isRemote()) {
                        db.update(T_PLAN, cv, "uuid = ?", new String[]{plan.getUuid()});
                    }
                    break;
                case 3:
                    // A remote plan marked modified is inserted with status 0 rather than updated,
                    // so any insert failure rolls back the whole save.
                    if (plan.isRemote()) {
                        cv.put("status", 0);
                        db.insertOrThrow(T_PLAN, null, cv);
                    } else {
                        db.update(T_PLAN, cv, "uuid = ?", new String[]{plan.getUuid()});
                    }
                    break;
            }

            // Items are written after the plan in the same transaction and follow the same status
            // rules as the plan. A null or empty item list skips this step and still lets the plan
            // write commit.
            if (!ArrayUtils.isEmpty(plan.getPlanItems())) {
                for (PlanItem item : plan.getPlanItems()) {
                    cv = item.toContentValues();

                    switch (item.getStatus()) {
                        case 1:
                            if (item.isRemote()) {
                                cv.put("status", 0);
                            }
                            db.insertOrThrow(T_PLANITEM, null, cv);
                            break;
                        case 2:
                            if (!item.isRemote()) {
                                db.update(T_PLANITEM, cv, "uuid = ?", new String[]{item.getUuid()});
                            }
                            break;
                        // The missing break is harmless because this is the last case.
                        case 3:
                            if (item.isRemote()) {
                                cv.put("status", 0);
                                db.insertOrThrow(T_PLANITEM, null, cv);
                            } else {
                                db.update(T_PLANITEM, cv, "uuid = ?", new String[]{item.getUuid()});
                            }
                    }
                }
            }

            // Must stay the final statement of the try, so that a commit happens only after every
            // plan and item write has succeeded.
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            result = false;
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        } finally {
            db.endTransaction();
        }

        return result;
    }

    /**
     * MIN without GROUP BY yields exactly one row even when the plan has no items, so moveToFirst
     * succeeds and the column read then holds SQL NULL.
     */
    public String getFirstDuedate() {
        String duedate = null;

        SQLiteDatabase db = ReadDBHelper.get().getDb();
        Cursor c = null;

        try {
            c = db.rawQuery("SELECT MIN(duedate) as minDuedate FROM " + T_PLANITEM + " WHERE planUuid = ?",
                    new String[]{plan.getUuid()});
            if (c != null && c.moveToFirst()) {
                duedate = getCursorString(c, "minDuedate");
            }
        } finally {
            closeCursor(c);
        }

        return duedate;
    }

    public String getLastDuedate() {
        String duedate = null;

        SQLiteDatabase db = ReadDBHelper.get().getDb();
        Cursor c = null;

        try {
            c = db.rawQuery("SELECT MAX(duedate) as maxDuedate FROM " + T_PLANITEM + " WHERE planUuid = ?",
                    new String[]{plan.getUuid()});
            if (c != null && c.moveToFirst()) {
                duedate = getCursorString(c, "maxDuedate");
            }
        } finally {
            closeCursor(c);
        }

        return duedate;
    }

    /**
     * Returns null when the plan has no items or every item has progress of at least 100, since no
     * row matches and moveToFirst fails.
     */
    public String getFirstUndoneDuedate() {
        String duedate = null;

        SQLiteDatabase db = ReadDBHelper.get().getDb();
        Cursor c = null;

        try {
            c = db.rawQuery("SELECT duedate FROM " + T_PLANITEM + " WHERE planUuid = ? AND progress < 100 ORDER BY duedate ASC LIMIT 1",
                    new String[]{plan.getUuid()});
            if (c != null && c.moveToFirst()) {
                duedate = getCursorString(c, "duedate");
            }
        } finally {
            closeCursor(c);
        }

        return duedate;
    }

    /**
     * With whole-number progress, "> 99" here and "< 100" in getFirstUndoneDuedate split the items
     * into done and undone with no overlap.
     */
    public String getLastDoneDuedate() {
        String duedate = null;

        SQLiteDatabase db = ReadDBHelper.get().getDb();
        Cursor c = null;

        try {
            c = db.rawQuery("SELECT duedate FROM " + T_PLANITEM + " WHERE planUuid = ? AND progress > 99 ORDER BY duedate DESC LIMIT 1",
                    new String[]{plan.getUuid()});
            if (c != null && c.moveToFirst()) {
                duedate = getCursorString(c, "duedate");
            }
        } finally {
            closeCursor(c);
        }

        return duedate;
    }

    /**
     * Changes only the code column of the matching plan row; an unknown uuid updates no rows and
     * raises no error.
     */
    public static void setCode(String planUuid, String code) {
        SQLiteDatabase db = ReadDBHelper.get().getDb();
        ContentValues cv = new ContentValues();
        cv.put("code", code);

        db.update(T_PLAN, cv, "uuid = ?", new String[]{planUuid});
    }

    /**
     * Returns null when no plan row matches. Items are queried only after the plan cursor is
     * closed, and are attached in duedate order.
     */
    public static Plan get(String uuid) {
        Plan plan = null;

        SQLiteDatabase db = ReadDBHelper.get().getDb();
        Cursor c = null;

        try {
            c = db.rawQuery("SELECT * FROM " + T_PLAN + " WHERE uuid = ?",
                    new String[]{uuid});
            if (c != null && c.moveToFirst()) {
                plan = cursorToPlan(c);
            }
        } finally {
            closeCursor(c);
        }

        if (plan != null) {
            plan.setPlanItems(getPlanItems(db, uuid));
        }

        return plan;
    }

    /**
     * Reads the row the cursor is already positioned on, so callers must move the cursor first.
     * The plan's items are not filled in here.
     */
    private static Plan cursorToPlan(Cursor c) {
        Plan plan = new Plan();
        plan.setUuid(getCursorString(c, "uuid"));
        plan.setRevision(getCursorInt(c, "rev"));
        plan.setStatus(getCursorInt(c, "status"));
        plan.setSlug(getCursorString(c, "slug"));
        plan.setTags(getCursorString(c, "tags"));
        plan.setCode(getCursorString(c, "code"));
        plan.setName(getCursorString(c, "name"));
        plan.setDesc(getCursorString(c, "desc"));
        plan.setTotalDays(getCursorInt(c, "totalDays"));
        plan.setStartType(getCursorByte(c, "startType"));
        plan._setProgress(getCursorInt(c, "progress"));
        plan.setStartDay(getCursorString(c, "startDay"));
        plan.setOwner(getCursorString(c, "owner"));
        return plan;
    }

    /**
     * Returns an empty list when the plan has no items, and null only when the query returns no
     * cursor. The early return inside try still closes the cursor through finally.
     */
    private static ArrayList<PlanItem> getPlanItems(SQLiteDatabase db, String planUuid) {
        ArrayList<PlanItem> planItems = new ArrayList<PlanItem>();

        Cursor itemCursor = null;
        try {
            itemCursor = db.rawQuery("SELECT * FROM " + PlanAccessor.T_PLANITEM + " WHERE planUuid = ? ORDER BY duedate",
                    new String[]{planUuid});
            if (itemCursor == null) {
                return null;
            }

            while (itemCursor.moveToNext()) {
                PlanItem item = new PlanItem();
                item.setUuid(getCursorString(itemCursor, "uuid"));
                item.setRevision(getCursorInt(itemCursor, "rev"));
                item.setStatus(getCursorInt(itemCursor, "status"));
                item.setPlanUuid(getCursorString(itemCursor, "planUuid"));
                item.setTitle(getCursorString(itemCursor, "title"));
                item.setDevotion(getCursorString(itemCursor, "devotion"));
                item.setDuedate(getCursorString(itemCursor, "duedate"));
                item.setChecklist(getCursorString(itemCursor, "checklist"));
                item._setChecklistStatus(getCursorString(itemCursor, "checklistStatus"));
                item._setProgress(getCursorInt(itemCursor, "progress"));

                planItems.add(item);
            }
        } finally {
            closeCursor(itemCursor);
        }

        return planItems;
    }

    /**
     * Unlike allPlans, the returned plans carry no items. A null result means no cursor or an
     * error before the list was created. An exception thrown mid-loop returns the plans read so
     * far.
     */
    public static ArrayList<Plan> listPlansByOwner(String uid) {
        ArrayList<Plan> plans = null;

        SQLiteDatabase db = ReadDBHelper.get().getDb();
        Cursor c = null;

        try {
            c = db.rawQuery("SELECT * FROM " + T_PLAN + " WHERE owner = ?",
                    new String[]{uid});
            if (c == null) {
                return plans;
            }

            plans = new ArrayList<Plan>();

            while (c.moveToNext()) {
                Plan plan = cursorToPlan(c);
                plans.add(plan);
            }
        } catch (SQLException ex) {
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(c);
        }

        return plans;
    }

    /**
     * Runs one item query per plan while the outer cursor is still open, so every returned plan
     * comes with its items in duedate order.
     */
    public static ArrayList<Plan> allPlans() {
        ArrayList<Plan> plans = null;

        SQLiteDatabase db = ReadDBHelper.get().getDb();
        Cursor c = null;

        try {
            c = db.rawQuery("SELECT * FROM " + T_PLAN, null);
            if (c == null) {
                return plans;
            }

            plans = new ArrayList<Plan>();

            while (c.moveToNext()) {
                Plan plan = cursorToPlan(c);
                if (plan != null) {
                    plan.setPlanItems(getPlanItems(db, plan.getUuid()));
                }
                plans.add(plan);
            }
        } catch (SQLException ex) {
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(c);
        }

        return plans;
    }

    /**
     * Every exception is swallowed, so false can mean either that no row has this uuid or that the
     * query failed.
     */
    public static boolean exists(String uuid) {
        boolean exists = false;

        SQLiteDatabase db = ReadDBHelper.get().getDb();
        Cursor c = null;

        try {
            c = db.rawQuery("SELECT id FROM " + T_PLAN + " WHERE uuid = ?",
                    new String[]{uuid});
            exists = (c != null && c.moveToFirst());
        } catch (SQLException ex) {
        } catch (Exception e) {
        } finally {
            closeCursor(c);
        }

        return exists;
    }

    /**
     * Plans made while logged out have no owner and were never sent (status 1). The user who logs
     * in gets them, so the plan sync uploads them and they can be edited.
     */
    public static void claimOwnerlessPlans(String uid) {
        ContentValues cv = new ContentValues();
        cv.put("owner", uid);
        // The update covers every matching plan row at once, whatever its uuid. Item rows are not
        // touched.
        ReadDBHelper.get().getDb().update(T_PLAN, cv, "owner IS NULL AND status = 1", null);
    }

    /**
     * Removes the rows outright instead of marking them with the deleted status. Items are deleted
     * before their plan in one transaction, so a failure leaves both tables unchanged. Errors are
     * swallowed, so callers cannot tell whether the delete happened.
     */
    public static void _deletePlanPhysically(String uuid) {
        SQLiteDatabase db = ReadDBHelper.get().getDb();

        try {
            db.beginTransaction();

            db.delete(T_PLANITEM, "planUuid = ?", new String[]{uuid});
            db.delete(T_PLAN, "uuid = ?", new String[]{uuid});

            db.setTransactionSuccessful();
        } catch (SQLException e) {
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }
}
