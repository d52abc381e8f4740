/*
 * Carries one plan's uuid and four revision numbers, one each for the plan, its items, the user
 * plan and the user plan items, as plain getter and setter pairs with no logic.
 */
package cn.renvario.holy.model.read.plan.sync;

public class PlanBatchUpdateRequest {
    private String planUuid;
    private Integer planRev;
    private Integer planItemsRev;
    private Integer userPlanRev;
    private Integer userPlanItemsRev;

    public String getPlanUuid() {
        return planUuid;
    }

    public void setPlanUuid(String planUuid) {
        this.planUuid = planUuid;
    }

    public Integer getPlanRev() {
        return planRev;
    }

    public void setPlanRev(Integer planRev) {
        this.planRev = planRev;
    }

    public Integer getPlanItemsRev() {
        return planItemsRev;
    }

    public void setPlanItemsRev(Integer planItemsRev) {
        this.planItemsRev = planItemsRev;
    }

    public Integer getUserPlanRev() {
        return userPlanRev;
    }

    public void setUserPlanRev(Integer userPlanRev) {
        this.userPlanRev = userPlanRev;
    }

    /**
     * Returns userPlanItemsRev, although the getter's name drops the s that the field and setter
     * carry.
     */
    public Integer getUserPlanItemRev() {
        return userPlanItemsRev;
    }

    public void setUserPlanItemsRev(Integer userPlanItemsRev) {
        this.userPlanItemsRev = userPlanItemsRev;
    }

}
