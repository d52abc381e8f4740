/*
 * Holds one user's progress on a single plan item and writes it to the per-user columns of that
 * item's plan_items row. The uuid key is the plan item's uuid, and the column names match those
 * read back by UserPlan.getUserPlanItems. Single and batch saves both pass through
 * PlanBatchAccessor.saveUserPlanItems, and get loads one record through UserPlanAccessor.
 */
package cn.renvario.holy.model.read.plan.sync;

import android.content.ContentValues;

import cn.renvario.holy.db.accessor.PlanBatchAccessor;
import cn.renvario.holy.db.accessor.UserPlanAccessor;
import cn.renvario.holy.model.read.SyncBase;
import cn.renvario.holy.util.ArrayUtils;

import java.util.ArrayList;

public class UserPlanItem extends SyncBase {

	private String uid;
	private String planUuid;
	private String planItemUuid;
	private String checklistStatus;
	private Integer progress;
	
	/**
	 * Writes planItemUuid under the uuid column to address the item's row; uid and planUuid are
	 * never written.
	 */
	public ContentValues toContentValues() {

		ContentValues cv = new ContentValues();

		cv.put("uuid", this.planItemUuid);
		cv.put("progress", this.progress);
		cv.put("checklistStatus", this.checklistStatus);
		
		cv.put("userPlanItemRev", this.getRevision());
		cv.put("userPlanItemStatus", this.getStatus());
		cv.put("usePlanItemCreateDateGmt", this.getCreateDateGmt());
		cv.put("usePlanItemLastEditDateGmt", this.getLastEditDateGmt());

		return cv;
	}
	
	
	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}
	
	public String getPlanItemUuid() {
		return planItemUuid;
	}

	public void setPlanItemUuid(String planItemUuid) {
		this.planItemUuid = planItemUuid;
	}
	

	public Integer getProgress() {
		return progress;
	}

	public void setProgress(Integer progress) {
		this.progress = progress;
	}

	public String getChecklistStatus() {
		return checklistStatus;
	}

	public void setChecklistStatus(String checklistStatus) {
		this.checklistStatus = checklistStatus;
	}



	public String getPlanUuid() {
		return planUuid;
	}



	public void setPlanUuid(String planUuid) {
		this.planUuid = planUuid;
	}



	public static void save(ArrayList<UserPlanItem> userPlanItems) {
		// A null or empty list is skipped without touching storage.
		if(!ArrayUtils.isEmpty(userPlanItems)){
			PlanBatchAccessor.saveUserPlanItems(userPlanItems);
		}
	}

	public static UserPlanItem get(String planItemUuid){
		return UserPlanAccessor.getUserPlanItem(planItemUuid);
	}
	

	/**
	 * Wraps this record in a one-element list so it goes through the batch save path.
	 */
	public void save() {
		ArrayList<UserPlanItem> userPlanItems = new ArrayList<UserPlanItem>();
		userPlanItems.add(this);
		PlanBatchAccessor.saveUserPlanItems(userPlanItems);
	}
	
}
