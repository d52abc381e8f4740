/*
 * Keeps the local plan and plan_items tables in step with a sync server. getBatchUpdateRequest
 * reports, per plan, the highest plan, user plan, item and user item revisions held locally. The
 * four save methods each apply a batch of pulled records in one transaction. getBatchCommitRequest
 * gathers every row with a nonzero own or user status into per-plan requests, and commitCallback
 * applies the server's answers to those rows. A plan row also carries the user's plan columns and
 * a plan_items row the user's item columns, so user records are only ever written by updating
 * those rows, never inserted.
 */
package cn.renvario.holy.db.accessor;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import cn.renvario.holy.db.ReadDBHelper;
import cn.renvario.holy.model.read.plan.Plan;
import cn.renvario.holy.model.read.plan.PlanItem;
import cn.renvario.holy.model.read.plan.sync.PlanBatchCommitRequest;
import cn.renvario.holy.model.read.plan.sync.PlanBatchUpdateRequest;
import cn.renvario.holy.model.read.plan.sync.UserPlan;
import cn.renvario.holy.model.read.plan.sync.UserPlanItem;
import cn.renvario.holy.model.user.User;
import cn.renvario.holy.service.sync.CommitResponse;
import cn.renvario.holy.util.ArrayUtils;
import cn.renvario.holy.util.L;

import java.util.ArrayList;

/**
 * DB accessor for batch sync of the plan tables (plan, plan_items), which also
 * hold the user plan and user plan item data.
 */
public class PlanBatchAccessor extends PlanAccessor {
	private static final String TAG = "PlanBatchAccessor";

	private PlanBatchAccessor(Plan plan) {
		super(plan);
	}

	/** plan.rev, plan.userPlanRev, max(plan_items.rev), max(plan_items.userPlanItemRev) */
	public static ArrayList<PlanBatchUpdateRequest> getBatchUpdateRequest() {
		ArrayList<PlanBatchUpdateRequest> reqs = new ArrayList<PlanBatchUpdateRequest>();

		String sql = "SELECT rev, userPlanRev, uuid FROM plan;";
		SQLiteDatabase db = ReadDBHelper.get().getDb();
		Cursor c = null;

		try {
			c = db.rawQuery(sql, null);
			if (c == null) {
				return reqs;
			}
			while (c.moveToNext()) {
				PlanBatchUpdateRequest req = new PlanBatchUpdateRequest();
				req.setPlanRev(c.getInt(0));
				req.setUserPlanRev(c.getInt(1));
				req.setPlanUuid(c.getString(2));
				// Column 2 is the plan uuid; it limits the item maxima to this plan.
				fillPlanBatchUpdateRequest(req, c.getString(2));
				reqs.add(req);
			}
		} catch (SQLException e) {

		} catch (Exception e) {

		} finally {
			closeCursor(c);
		}
		return reqs;
	}

	private static void fillPlanBatchUpdateRequest(
			PlanBatchUpdateRequest request, String planUuid) {
		SQLiteDatabase db = ReadDBHelper.get().getDb();
		Cursor c = null;
		try {
			// MAX yields a single row even when the plan has no items, so moveToNext succeeds and
			// both fields are read from it; a query that throws leaves the request fields as they
			// were.
			c = db.rawQuery(
					"SELECT MAX(rev) as a,MAX(userPlanItemRev) as b FROM plan_items WHERE planUuid = ?",
					new String[] { planUuid });
			if (c != null && c.moveToNext()) {
				request.setPlanItemsRev(c.getInt(0));
				request.setUserPlanItemsRev(c.getInt(1));
			}
		} catch (SQLException e) {

		} catch (Exception e) {

		} finally {
			closeCursor(c);
		}
	}

	/**
	 * An SQLException that reaches the outer catch ends the transaction without
	 * setTransactionSuccessful, so none of the batch's writes are kept.
	 */
	public static void savePlans(ArrayList<Plan> plans) {
		if (ArrayUtils.isEmpty(plans))
			return;

		SQLiteDatabase db = ReadDBHelper.get().getDb();
		try {
			db.beginTransaction();
			for (Plan plan : plans) {

				ContentValues values = plan.toContentValues();
				int planStatus = plan.getStatus();
				switch (planStatus) {
				case 1:
					// A remote record is stored with status 0 so getBatchCommitRequest, which only
					// sends rows with nonzero status, does not send it back.
					if (plan.isRemote()) {
						values.put("status", 0);
					}
					// Insert first; on a constraint conflict the row with this uuid is overwritten
					// instead.
					try {
						db.insertOrThrow("plan", null, values);
					} catch (SQLException e) {
						if (e instanceof SQLiteConstraintException) {
							db.update("plan", values, "uuid = ?",
									new String[] { plan.getUuid() });
						}
					}
					break;
				case 2:
					// A remote status 2 removes the row, while a local one is written over it and
					// kept, so getBatchCommitRequest can still send it as status 2.
					if (plan.isRemote()) {
						db.delete("plan", "uuid = ?",
								new String[] { plan.getUuid() });
					} else {
						db.update("plan", values, "uuid = ?",
								new String[] { plan.getUuid() });
					}
					break;
				case 3:
					if (plan.isRemote()) {
						values.put("status", 0);
					}
					// Status 3 is the reverse upsert: update by uuid, insert only when no row
					// matched. An insert failure here is not caught locally and rolls back the
					// whole batch.
					int rowsAffect = db.update("plan", values,
							"uuid = ?", new String[] { plan.getUuid() });
					if (rowsAffect == 0) {
						db.insertOrThrow("plan", null, values);
					}
				default:
					break;
				}// end switch

			}// end for

			db.setTransactionSuccessful();
		} catch (SQLException e) {

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}

	}

	/**
	 * Writes the user's plan columns into existing plan rows matched by planUuid; a user plan
	 * whose plan row is absent updates nothing.
	 */
	public static void saveUserPlans(ArrayList<UserPlan> userPlans) {
		if (ArrayUtils.isEmpty(userPlans))
			return;

		SQLiteDatabase db = ReadDBHelper.get().getDb();
		try {
			db.beginTransaction();
			for (UserPlan userPlan : userPlans) {

				ContentValues values = userPlan.toContentValues();
				int planStatus = userPlan.getStatus();
				switch (planStatus) {
				case 1:
				case 3:
					// Zeroing userPlanStatus for a remote record keeps it out of the next commit
					// request, which only sends rows with nonzero userPlanStatus.
					if (userPlan.isRemote()) {
						values.put("userPlanStatus", 0);
					}
					db.update("plan", values, "uuid = ?",
							new String[] { userPlan.getPlanUuid() });
					break;
				case 2:
					// The user part shares the plan row, so a remote status 2 deletes the plan's
					// own columns along with it.
					if (userPlan.isRemote()) {
						db.delete("plan", "uuid = ?",
								new String[] { userPlan.getPlanUuid() });
					} else {
						db.update("plan", values, "uuid = ?",
								new String[] { userPlan.getPlanUuid() });
					}
				default:
					break;
				}// end switch

			}// end for

			db.setTransactionSuccessful();
		} catch (SQLException e) {

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}

	}

	/**
	 * Same status handling as savePlans, applied to plan_items by item uuid.
	 */
	public static void savePlanItems(ArrayList<PlanItem> planItems) {
		if (ArrayUtils.isEmpty(planItems))
			return;

		SQLiteDatabase db = ReadDBHelper.get().getDb();
		try {
			db.beginTransaction();
			for (PlanItem pi : planItems) {

				ContentValues values = pi.toContentValues();
				int planItemStatus = pi.getStatus();
				switch (planItemStatus) {
				case 1:
					if (pi.isRemote()) {
						values.put("status", 0);
					}
					try {
						db.insertOrThrow("plan_items", null,
								values);
					} catch (SQLException e) {
						if (e instanceof SQLiteConstraintException) {
							db.update("plan_items", values,
									"uuid = ?", new String[] { pi.getUuid() });
						}
					}
					break;
				case 3:
					// A remote update also sets userPlanItemStatus, which makes
					// fillCommitUserPlanItems include that item's user part in the next commit
					// request.
					if (pi.isRemote()) {
						values.put("status", 0);
						// mark the user plan item part as updated (status 3)
						values.put("userPlanItemStatus",
								3);
					}
					int rowsAffect = db.update("plan_items",
							values, "uuid = ?", new String[] { pi.getUuid() });
					if (rowsAffect == 0) {
						db.insertOrThrow("plan_items", null,
								values);
					}
					break;
				case 2:
					if (pi.isRemote()) {
						db.delete("plan_items", "uuid = ?",
								new String[] { pi.getUuid() });
					} else {
						db.update("plan_items", values,
								"uuid = ?", new String[] { pi.getUuid() });
					}
					break;
				default:
					break;
				}// end switch

			}// end for

			db.setTransactionSuccessful();
		} catch (SQLException e) {

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}

	}

	/**
	 * Writes the user's item columns into existing plan_items rows matched by planItemUuid; a
	 * record with no matching row changes nothing.
	 */
	public static void saveUserPlanItems(ArrayList<UserPlanItem> userPlanItems) {
		if (ArrayUtils.isEmpty(userPlanItems))
			return;

		SQLiteDatabase db = ReadDBHelper.get().getDb();
		try {
			db.beginTransaction();
			for (UserPlanItem upi : userPlanItems) {

				ContentValues values = upi.toContentValues();
				int planItemStatus = upi.getStatus();
				switch (planItemStatus) {
				case 1:
				case 3:
					if (upi.isRemote()) {
						values.put("userPlanItemStatus", 0);
					}
					db.update("plan_items", values, "uuid = ?",
							new String[] { upi.getPlanItemUuid() });
					break;
				case 2:
					// never delete user_plan_items
					if (!upi.isRemote()) {
						// Only a local status 2 is written; a remote one is skipped, leaving the
						// row and its user columns unchanged.
						db.update("plan_items", values, "uuid = ?",
								new String[] { upi.getPlanItemUuid() });
					}
					break;
				default:
					break;
				}// end switch

			}// end for

			db.setTransactionSuccessful();
		} catch (SQLException e) {

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}

	}

	/**
	 * 远端commit回调: one response per record sent, in the order of getBatchCommitRequest. A plan
	 * and the user's part of it share the plan's uuid (an item and the user's item the item's), so
	 * a response goes to the plan's own part while that is pending (it was sent only for the user's
	 * own plans), else to the user's part. Status 0: that part is synced at the response's
	 * revision; -1: gone on the server, so a stopped plan or a deleted item is deleted here.
	 */
	public static void commitCallback(ArrayList<CommitResponse> commitResponses) {
		if (ArrayUtils.isEmpty(commitResponses))
			return;

		SQLiteDatabase db = ReadDBHelper.get().getDb();
		try {
			db.beginTransaction();
			// The uid limits the plan's own part to plans this user owns, the same condition
			// getBatchCommitRequest uses for sending that part.
			String uid = User.get().getUid();
			for (CommitResponse r : commitResponses) {
				String[] uuid = { r.getUuid() };
				// The response names no table, so its uuid is tried as a plan through the stored
				// user plan and as a plan_items row, where only an item still at status 2 is
				// deleted.
				if (r.getStatus() == -1) {
					UserPlan userPlan = UserPlanAccessor.getUserPlan(r.getUuid());
					if (userPlan != null)
						Plan._deletePhysically(r.getUuid(), userPlan);
					db.delete("plan_items", "uuid = ? AND status = 2", uuid);
					continue;
				}
				// Each table first gets the own-part update, limited to owned rows with a nonzero
				// status. Only when that changes no row does the user part get the response's
				// revision and a zero status.
				ContentValues own = r.toContentValues();
				ContentValues user = new ContentValues();
				user.put("userPlanRev", r.getRev());
				user.put("userPlanStatus", 0);
				// Example: for an owned plan at status 3 the own values are written; for a plan
				// owned by someone else, or already at status 0, this changes 0 rows, so
				// userPlanRev and userPlanStatus are set instead.
				if (db.update("plan", own, "uuid = ? AND status <> 0 AND owner = ?", new String[] { r.getUuid(), uid }) == 0)
					db.update("plan", user, "uuid = ?", uuid);
				// A fresh ContentValues is needed because plan_items names its user columns
				// differently from plan.
				user = new ContentValues();
				user.put("userPlanItemRev", r.getRev());
				user.put("userPlanItemStatus", 0);
				// Item ownership is checked through the parent plan's owner.
				if (db.update("plan_items", own, "uuid = ? AND status <> 0 AND planUuid IN (SELECT uuid FROM plan WHERE owner = ?)",
						new String[] { r.getUuid(), uid }) == 0)
					db.update("plan_items", user, "uuid = ?", uuid);
			}
			db.setTransactionSuccessful();
		} catch (SQLException e) {

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Builds at most one request per plan row. The plan's own part and items are added only when
	 * the current user owns the plan; the user part and user items are added for any plan. A
	 * failure is logged and the requests built so far are returned, while a null cursor yields
	 * null.
	 */
	public static ArrayList<PlanBatchCommitRequest> getBatchCommitRequest() {
		ArrayList<PlanBatchCommitRequest> reqs = new ArrayList<PlanBatchCommitRequest>();
		Cursor c = null;
		SQLiteDatabase db = ReadDBHelper.get().getDb();
		try {
			c = db.rawQuery("SELECT * FROM plan", null);
			if (c == null)
				return null;

			while (c.moveToNext()) {

				PlanBatchCommitRequest req = new PlanBatchCommitRequest();
				String planUuid = getCursorString(c, "uuid");
				PlanBatchUpdateRequest planBatchUpdateRequest = new PlanBatchUpdateRequest();
				// Only the item maxima are read from this request; they seed the revisions given
				// to pending items.
				fillPlanBatchUpdateRequest(planBatchUpdateRequest, planUuid);
				String owner = getCursorString(c, "owner");
				if (owner != null
						&& owner.equals(User.get().getUid())) {
					// Status 0 leaves the plan part out. Status 2 sends only uuid, status and
					// revision, and other statuses send the full plan. Either way, a stored rev of
					// 4 is sent as 5.
					if (getCursorInt(c, "status") != 0) {
						Plan plan = new Plan();
						if (getCursorInt(c, "status") == 2) {
							plan.setUuid(getCursorString(c, "uuid"));
							plan.setStatus(2);
							plan.setRevision(getCursorInt(c, "rev") + 1);
						} else {
							plan.setUuid(getCursorString(c, "uuid"));
							plan.setRevision(getCursorInt(c, "rev") + 1);
							plan.setStatus(getCursorInt(c, "status"));
							plan.setSlug(getCursorString(c, "slug"));
							plan.setTags(getCursorString(c, "tags"));
							plan.setCode(getCursorString(c, "code"));
							plan.setName(getCursorString(c, "name"));
							plan.setDesc(getCursorString(c, "desc"));
							plan.setTotalDays(getCursorInt(c, "totalDays"));
							plan.setOwner(getCursorString(c, "owner"));
						}
						req.setPlan(plan);
					}
					// Items are gathered even when the plan row itself is at status 0.
					fillCommitPlanItems(req, planUuid, db,
							planBatchUpdateRequest.getPlanItemsRev());
				}
				// The user part follows the same pattern: status 2 sends only identity and
				// revision, and userPlanRev is raised by one.
				if (getCursorInt(c, "userPlanStatus") != 0) {

					UserPlan userPlan = new UserPlan();
					if (getCursorInt(c, "userPlanStatus") == 2) {
						userPlan.setPlanUuid(getCursorString(c, "uuid"));
						userPlan.setStatus(2);
						userPlan.setRevision(getCursorInt(c, "userPlanRev") + 1);
					} else {
						userPlan.setPlanUuid(getCursorString(c, "uuid"));
						userPlan.setProgress(getCursorInt(c, "progress"));
						userPlan.setStartDay(getCursorString(c, "startDay"));
						userPlan.setStatus(getCursorInt(c, "userPlanStatus"));
						userPlan.setRevision(getCursorInt(c, "userPlanRev") + 1);
					}
					req.setUserPlan(userPlan);
				}
				// User items are gathered for every plan, owned or not.
				fillCommitUserPlanItems(req, planUuid, db,
						planBatchUpdateRequest.getUserPlanItemRev());
				// A plan with nothing pending in any of the four parts adds no request.
				if (req.getPlan() != null || req.getUserPlan() != null
						|| !ArrayUtils.isEmpty(req.getPlanItems())
						|| !ArrayUtils.isEmpty(req.getUserPlanItems())) {

					reqs.add(req);
				}
			}// end while

		} catch (Exception e) {
			L.e(TAG, e.getMessage());
		} finally {
			closeCursor(c);
		}

		return reqs;
	}

	/**
	 * Numbers pending items upward from maxPlanItemRevision in cursor order: with a maximum of 7
	 * and three pending items, they are sent as 8, 9 and 10. Exceptions are not caught here and
	 * reach getBatchCommitRequest's handler.
	 */
	private static void fillCommitPlanItems(PlanBatchCommitRequest req,
			String planUuid, SQLiteDatabase db, int maxPlanItemRevision) {
		Cursor c = null;
		try {
			c = db.rawQuery(
					"SELECT uuid,planUuid,title,devotion,duedate,checklist,rev,status,createDateGmt,lastEditDateGmt FROM plan_items WHERE planUuid = ? AND status <> 0",
					new String[] { planUuid });
			if (c == null)
				return;

			ArrayList<PlanItem> planItems = new ArrayList<PlanItem>();
			while (c.moveToNext()) {

				PlanItem planItem = new PlanItem();
				if (getCursorInt(c, "status") == 2) {
					planItem.setUuid(getCursorString(c, "uuid"));
					planItem.setStatus(2);
					planItem.setRevision(++maxPlanItemRevision);
				} else {
					planItem.setUuid(getCursorString(c, "uuid"));
					planItem.setStatus(getCursorInt(c, "status"));
					planItem.setRevision(++maxPlanItemRevision);
					planItem.setPlanUuid(getCursorString(c, "planUuid"));
					planItem.setTitle(getCursorString(c, "title"));
					planItem.setDevotion(getCursorString(c, "devotion"));
					planItem.setDuedate(getCursorString(c, "duedate"));
					planItem.setChecklist(getCursorString(c, "checklist"));
					planItem.setCreateDateGmt(getCursorString(c,
							"createDateGmt"));
					planItem.setLastEditDateGmt(getCursorString(c,
							"lastEditDateGmt"));
				}
				planItems.add(planItem);
			}

			if (!ArrayUtils.isEmpty(planItems)) {
				req.setPlanItems(planItems);
			}
		} finally {
			closeCursor(c);
		}
	}

	/**
	 * Numbers pending user items from the user item maximum, as fillCommitPlanItems does. Rows
	 * whose userPlanItemStatus is 0 or NULL are skipped, and a status 2 item still sends its last
	 * edit date.
	 */
	private static void fillCommitUserPlanItems(PlanBatchCommitRequest req,
			String planUuid, SQLiteDatabase db, int maxUserPlanItemRevision) {

		Cursor c = null;
		try {
			c = db.rawQuery(
					"SELECT uuid,checklistStatus,progress,userPlanItemRev,userPlanItemStatus,usePlanItemCreateDateGmt,usePlanItemLastEditDateGmt FROM plan_items WHERE planUuid = ? AND userPlanItemStatus <> 0 AND userPlanItemStatus not null",
					new String[] { planUuid });
			if (c == null)
				return;

			ArrayList<UserPlanItem> userPlanItems = new ArrayList<UserPlanItem>();
			while (c.moveToNext()) {

				UserPlanItem item = new UserPlanItem();
				if (getCursorInt(c, "userPlanItemStatus") == 2) {
					item.setPlanUuid(planUuid);
					item.setPlanItemUuid(getCursorString(c, "uuid"));
					item.setRevision(++maxUserPlanItemRevision);
					item.setLastEditDateGmt(getCursorString(c,
							"usePlanItemLastEditDateGmt"));
					item.setStatus(2);
				} else {
					item.setPlanUuid(planUuid);
					item.setPlanItemUuid(getCursorString(c, "uuid"));
					item.setRevision(++maxUserPlanItemRevision);
					item.setStatus(getCursorInt(c, "userPlanItemStatus"));
					item.setChecklistStatus(getCursorString(c, "checklistStatus"));
					item.setProgress(getCursorInt(c,
							"progress"));
					item.setCreateDateGmt(getCursorString(c,
							"usePlanItemCreateDateGmt"));
					item.setLastEditDateGmt(getCursorString(c,
							"usePlanItemLastEditDateGmt"));
				}
				userPlanItems.add(item);
			}

			if (!ArrayUtils.isEmpty(userPlanItems)) {
				req.setUserPlanItems(userPlanItems);
			}
		} catch (Exception e) {
			L.e(TAG, e.getMessage());
		} finally {
			closeCursor(c);
		}
	}
}
