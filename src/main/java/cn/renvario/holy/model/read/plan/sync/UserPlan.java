package cn.renvario.holy.model.read.plan.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.renvario.holy.db.ReadDBHelper;
import cn.renvario.holy.db.accessor.BaseAccessor;
import cn.renvario.holy.db.accessor.PlanBatchAccessor;
import cn.renvario.holy.db.accessor.UserPlanAccessor;
import cn.renvario.holy.model.read.SyncBase;
import cn.renvario.holy.util.ArrayUtils;
import cn.renvario.holy.util.L;

import java.util.ArrayList;

/**
 * A user's record about one specific plan.
 */
public class UserPlan extends SyncBase {
    
    private String planUuid;
    private String uid;
    private Boolean isOwner;
    private Integer progress;
    private String startDay;

    /**
     * Puts only progress, startDay and the userPlan-prefixed revision and status; no key or uuid
     * is included, so the values fit inside the plan's own row, where Plan.toContentValues merges
     * them.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();

        cv.put("progress", this.progress);
        cv.put("startDay", this.startDay);

        cv.put("userPlanRev", this.getRevision());
        cv.put("userPlanStatus", this.getStatus());

        return cv;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getPlanUuid() {
        return planUuid;
    }

    public void setPlanUuid(String planUuid) {
        this.planUuid = planUuid;
    }

    public Boolean getOwner() {
        return isOwner;
    }

    public void setOwner(Boolean isOwner) {
        this.isOwner = isOwner;
    }

    /**
     * @return the progress
     */
    public Integer getProgress() {
        return progress;
    }

    public void setProgress(Integer progress) {
        this.progress = progress;
    }

    public String getStartDay() {
        return startDay;
    }

    public void setStartDay(String startDay) {
        this.startDay = startDay;
    }

    public static UserPlan get(String planUuid) {
        return UserPlanAccessor.getUserPlan(planUuid);
    }

    /**
     * Wraps this single record in a one-element list, so single saves and batch saves go through
     * the same accessor path.
     */
    public void save() {
        ArrayList<UserPlan> userPlans = new ArrayList<>();
        userPlans.add(this);
        PlanBatchAccessor.saveUserPlans(userPlans);
    }

    public static void save(ArrayList<UserPlan> userPlans) {
        // A null or empty list is skipped without touching storage.
        if (!ArrayUtils.isEmpty(userPlans)) {
            PlanBatchAccessor.saveUserPlans(userPlans);
        }
    }

   

    /**
     * Builds the user's item records from the per-user columns of plan_items rows that match this
     * planUuid. It returns null when the cursor is null or any exception occurs, and an empty list
     * when there are no rows, so callers must handle both cases.
     */
    public ArrayList<UserPlanItem> getUserPlanItems() {
        Cursor c = null;
        try {
            SQLiteDatabase db = ReadDBHelper.get().getDb();
            // These column names, including the usePlanItem spelling, must match
            // UserPlanItem.toContentValues, or reads will miss what was written.
            String sql = "SELECT uuid,checklistStatus,progress,userPlanItemRev,userPlanItemStatus,usePlanItemCreateDateGmt,usePlanItemLastEditDateGmt FROM plan_items WHERE planUuid = ?";
            c = db.rawQuery(sql, new String[] {
                planUuid
            });

            if (c == null) {
                return null;
            }

            ArrayList<UserPlanItem> userPlanItems = new ArrayList<UserPlanItem>();
            while (c.moveToNext()) {
                UserPlanItem item = new UserPlanItem();
                // planUuid comes from this record, and uid is left unset on each item.
                item.setPlanUuid(this.planUuid);

                item.setPlanItemUuid(BaseAccessor.getCursorString(c, "uuid"));
                item.setChecklistStatus(BaseAccessor.getCursorString(c, "checklistStatus"));
                item.setProgress(BaseAccessor.getCursorInt(c, "progress"));
                item.setRevision(BaseAccessor.getCursorInt(c, "userPlanItemRev"));
                item.setStatus(BaseAccessor.getCursorInt(c, "userPlanItemStatus"));
                item.setCreateDateGmt(BaseAccessor.getCursorString(c, "usePlanItemCreateDateGmt"));
                item.setLastEditDateGmt(BaseAccessor.getCursorString(c, "usePlanItemLastEditDateGmt"));

                userPlanItems.add(item);
            }

            return userPlanItems;
        } catch (Exception e) {
            L.e("UserPlan", e.getMessage());
            return null;

        } finally {
            // Runs on every path, including the early null return and the exception return.
            BaseAccessor.closeCursor(c);
        }
    }

}
