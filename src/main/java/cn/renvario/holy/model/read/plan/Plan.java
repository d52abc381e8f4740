/*
 * Models a reading plan and connects it to local storage. toContentValues flattens a plan into one
 * row, and for remote plans with a start day it merges in a fresh user-plan record. The static
 * helpers pass loading, batch saving and sync commits to PlanAccessor and PlanBatchAccessor. Due
 * dates come from the in-memory item list when it is loaded, and otherwise from the database.
 * recalculatePlanProgress reads the stored items, averages their progress and writes the result
 * back through UserPlan.
 */
package cn.renvario.holy.model.read.plan;

import android.content.ContentValues;
import android.text.TextUtils;

import cn.renvario.holy.db.accessor.PlanAccessor;
import cn.renvario.holy.db.accessor.PlanBatchAccessor;
import cn.renvario.holy.model.read.SyncBase;
import cn.renvario.holy.model.read.plan.sync.PlanBatchCommitRequest;
import cn.renvario.holy.model.read.plan.sync.PlanBatchUpdateRequest;
import cn.renvario.holy.model.read.plan.sync.UserPlan;
import cn.renvario.holy.model.user.User;
import cn.renvario.holy.service.sync.CommitResponse;
import cn.renvario.holy.util.ArrayUtils;

import java.util.ArrayList;

public class Plan extends SyncBase {

	private String slug;
	private String tags;
	
	private String code;
	private String name;
	private String desc;
	private String contributor;
	private Integer totalDays;
	private byte startType;
	private String owner;

	/**
	 * Written to storage only through the merged UserPlan columns, and only for remote plans.
	 */
	private String startDay;
	/**
	 * Set only through _setProgress, and toContentValues never writes it; stored progress lives in
	 * the user-plan columns instead.
	 */
	private Integer progress;
	private ArrayList<PlanItem> planItems;

	
	public ContentValues toContentValues() {

		ContentValues cv = new ContentValues();

		// Fills the inherited sync columns first, so the plan's own puts below override any shared
		// key.
		sync(cv);

		cv.put("slug", slug);
		cv.put("tags", tags);

		cv.put("code", code);
		cv.put("name", name);
		cv.put("desc", desc);
		cv.put("contributor", contributor);
		cv.put("totalDays", totalDays);
		cv.put("startType", startType);
		cv.put("lastEditDateGmt", this.getLastEditDateGmt());
		
		cv.put("owner", this.owner);
		
		
		// A remote plan with a start day also carries the user's plan data.
		if (isRemote()) {
			if (!TextUtils.isEmpty(startDay)) {
				UserPlan userPlan = new UserPlan();
				userPlan.setStartDay(startDay);
				// A newly started plan gets progress 0, revision 1 and status 1, whatever this
				// plan's own progress field holds.
				userPlan.setProgress(0);
				userPlan.setRevision(1);
				userPlan.setStatus(1);

				// Merges the columns progress, startDay, userPlanRev and userPlanStatus into this
				// same row.
				cv.putAll(userPlan.toContentValues());
			}
		}
		
		
		return cv;
	}
	
	

	public String getSlug() {
		return slug;
	}

	public void setSlug(String slug) {
		this.slug = slug;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getContributor() {
		return contributor;
	}

	public void setContributor(String contributor) {
		this.contributor = contributor;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public Integer getTotalDays() {
		return totalDays;
	}

	/**
	 * Takes a primitive int that is boxed into the Integer field, so this setter cannot clear the
	 * value to null.
	 */
	public void setTotalDays(int totalDays) {
		this.totalDays = totalDays;
	}

	public byte getStartType() {
		return startType;
	}

	public void setStartType(byte startType) {
		this.startType = startType;
	}

	public ArrayList<PlanItem> getPlanItems() {
		return planItems;
	}

	public void setPlanItems(ArrayList<PlanItem> planItems) {
		this.planItems = planItems;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}


	public String getStartDay() {
		return startDay;
	}

	public void setStartDay(String startDay) {
		this.startDay = startDay;
	}

	public Integer getProgress() {
		return progress;
	}

	public void _setProgress(Integer progress) {
		this.progress = progress;
	}

	

	public boolean save() {
		return new PlanAccessor(this).save();
	}

	/**
	 * When items are loaded, the first list element is used, so the answer depends on the list's
	 * order; an empty or null list falls back to the accessor's query.
	 */
	public String getFirstDuedate() {
		return ArrayUtils.isEmpty(this.getPlanItems()) ? new PlanAccessor(
				this).getFirstDuedate() : this.getPlanItems().get(0)
				.getDuedate();
	}

	/**
	 * Mirrors getFirstDuedate and uses the last list element when items are loaded.
	 */
	public String getLastDuedate() {
		return ArrayUtils.isEmpty(this.getPlanItems()) ? new PlanAccessor(this)
				.getLastDuedate() : this.getPlanItems()
				.get(this.getPlanItems().size() - 1).getDuedate();
	}

	public String getLastDoneDuedate() {
		return new PlanAccessor(this).getLastDoneDuedate();
	}

	/**
	 * Sets the plan's status to 0 and keeps only the plan items whose
	 * status is not 2, setting their status to 0 as well.
	 * 
	 * @return the plan itself.
	 */
	public Plan forLocalEdit() {
		this.setStatus(0);
		// The item objects themselves are mutated, but the plan gets a new list, so anyone holding
		// the old list still sees the status-2 items.
		if (ArrayUtils.isEmpty(this.getPlanItems()) == false) {
			ArrayList<PlanItem> pis = new ArrayList<PlanItem>();

			for (PlanItem pi : this.getPlanItems()) {
				if (pi.getStatus() != 2) {
					pi.setStatus(0);
					pis.add(pi);
				}
			}
			this.setPlanItems(pis);
		}
		return this;
	}

	/**
	 * True when the uuid is null or empty; this lets callers tell a stored plan from the blank
	 * Plan that get returns on a miss, provided a blank Plan carries no uuid.
	 */
	public boolean isNull() {
		return TextUtils.isEmpty(this.getUuid());
	}

	public static void setCode(String uuid, String code) {
		PlanAccessor.setCode(uuid, code);
	}

	/**
	 * Never returns null: when nothing is stored, it returns a fresh Plan that has no items.
	 */
	public static Plan get(String planUuid) {
		Plan plan = PlanAccessor.get(planUuid);
		if (plan == null) {
			plan = new Plan();

		}
		return plan;
	}

	public static ArrayList<Plan> myOwnPlans() {
		// Lists only the stored plans whose owner equals the current user's uid.
		return PlanAccessor.listPlansByOwner(User.get().getUid());
	}

	public static ArrayList<Plan> allPlans() {
		return PlanAccessor.allPlans();
	}

	public static boolean hasStarted(String planUuid) {
		// Existence in the local plan store is what counts as started here.
		return PlanAccessor.exists(planUuid);
	}

	public static ArrayList<PlanBatchUpdateRequest> getBatchUpdateRequest() {
		return PlanBatchAccessor.getBatchUpdateRequest();
	}

	public static ArrayList<PlanBatchCommitRequest> getBatchCommitRequest() {
		return PlanBatchAccessor.getBatchCommitRequest();
	}

	public static void save(ArrayList<Plan> plans) {
		// A null or empty list is skipped, so the batch accessor is never called with nothing.
		if (!ArrayUtils.isEmpty(plans))
			PlanBatchAccessor.savePlans(plans);

	}

	
	public static void recalculateAllPlanProgress() {
	}
	
	
	public static int recalculatePlanProgress(String planUuid) {
		// Example: items with progress 50, 100 and 30, where the third has status 2, give 150 *
		// 100 / 200 = 75; integer division truncates, so 33 and 0 give 16.
		int progress = 0, allProgress = 0;

		ArrayList<PlanItem> planItems = Plan.get(planUuid).getPlanItems();
		// A plan no longer stored (e.g. removed by a sync) has neither items nor a user plan.
		if (planItems == null)
			return 0;

		// Each item not in status 2 counts for up to 100.
		for (PlanItem p : planItems) {
			if (p.getStatus() != 2) {
				progress += p.getProgress();
				allProgress += 100;
			}
		}

		// Overall progress as a percentage.
		progress = allProgress == 0 ? 0 : progress * 100 / allProgress;

		UserPlan userPlan = UserPlan.get(planUuid);
		// The percentage is stored on the user plan, not on the Plan object.
		userPlan.setProgress(progress);
		userPlan.markAsMod();
		userPlan.save();
		
		return progress;

	}
	
	
	public static void commitCallback(ArrayList<CommitResponse> commitResponses){
		// Hands the server's commit results to the batch accessor.
		PlanBatchAccessor.commitCallback(commitResponses);
	}

	/**
	 * Deletes the plan physically when the user plan's status is 2.
	 */
	public static void _deletePhysically(String uuid, UserPlan userPlan) {
		if (userPlan.getStatus() == 2) {
			PlanAccessor._deletePlanPhysically(uuid);
		} 
	}

}
