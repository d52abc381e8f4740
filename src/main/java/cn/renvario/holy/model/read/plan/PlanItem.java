/*
 * Describes one day's entry in a reading plan and writes its definition columns to the plan_items
 * row. In that same row, UserPlanItem writes the per-user progress and checklistStatus, which is
 * why toContentValues here skips those two fields even though the class holds them. The
 * underscored setters fill those values on load without them being saved through this class. The
 * static save passes a non-empty list to PlanBatchAccessor in one batch.
 */
package cn.renvario.holy.model.read.plan;

import android.content.ContentValues;

import cn.renvario.holy.db.accessor.PlanBatchAccessor;
import cn.renvario.holy.model.read.SyncBase;
import cn.renvario.holy.util.ArrayUtils;

import java.util.ArrayList;

public class PlanItem extends SyncBase {

    /**
     * Links the item to its plan; recalculatePlanProgress and UserPlan.getUserPlanItems find items
     * by this value.
     */
    private String planUuid;

    private String title;
    private String devotion;
    private String duedate;
    private Integer progress;
    private String checklist;

    private String checklistStatus;

    /**
     * Inherited sync columns go first, then the item's own columns. progress and checklistStatus
     * are left out because UserPlanItem owns those columns in the same row.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();

        sync(cv);

        cv.put("planUuid", this.planUuid);

        cv.put("title", this.title);
        cv.put("devotion", this.devotion);
        cv.put("duedate", this.duedate);
        cv.put("checklist", this.checklist);
        cv.put("lastEditDateGmt", this.getLastEditDateGmt());

        return cv;
    }

    public String getPlanUuid() {
        return planUuid;
    }

    public void setPlanUuid(String planUuid) {
        this.planUuid = planUuid;
    }

    public String getChecklist() {
        return checklist;
    }

    public void setChecklist(String checklist) {
        this.checklist = checklist;
    }

    public String getChecklistStatus() {
        return checklistStatus;
    }

    public void _setChecklistStatus(String checklistStatus) {
        this.checklistStatus = checklistStatus;
    }

    public String getDevotion() {
        return devotion;
    }

    public void setDevotion(String devotion) {
        this.devotion = devotion;
    }

    public String getDuedate() {
        return duedate;
    }

    public void setDuedate(String duedate) {
        this.duedate = duedate;
    }

    public Integer getProgress() {
        return progress;
    }

    public void _setProgress(Integer progress) {
        this.progress = progress;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * A null or empty list is skipped without touching storage.
     */
    public static void save(ArrayList<PlanItem> planItems) {
        if (!ArrayUtils.isEmpty(planItems)) {
            PlanBatchAccessor.savePlanItems(planItems);
        }
    }

}
