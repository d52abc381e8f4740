/*
 * Bundles a plan, its item list, the user's plan record and the user's item records into one
 * object. It has only getters and setters, and any of the four values may be null until set.
 */
package cn.renvario.holy.model.read.plan.sync;

import cn.renvario.holy.model.read.plan.Plan;
import cn.renvario.holy.model.read.plan.PlanItem;

import java.util.ArrayList;

public class PlanBatchUpdateResponse {

    private Plan plan;
    private ArrayList<PlanItem> planItems;
    private UserPlan userPlan;

    private ArrayList<UserPlanItem> userPlanItems;

    public Plan getPlan() {
        return plan;
    }

    public void setPlan(Plan plan) {
        this.plan = plan;
    }

    public ArrayList<PlanItem> getPlanItems() {
        return planItems;
    }

    public void setPlanItems(ArrayList<PlanItem> planItems) {
        this.planItems = planItems;
    }

    public void setUserPlan(UserPlan userPlan) {
        this.userPlan = userPlan;
    }

    public UserPlan getUserPlan() {
        return userPlan;
    }

    public ArrayList<UserPlanItem> getUserPlanItems() {
        return userPlanItems;
    }

    public void setUserPlanItems(ArrayList<UserPlanItem> userPlanItems) {
        this.userPlanItems = userPlanItems;
    }

}
