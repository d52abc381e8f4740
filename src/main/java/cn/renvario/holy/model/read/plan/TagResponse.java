package cn.renvario.holy.model.read.plan;

import java.util.ArrayList;

/**
 * GET /plan/tag/{id}: the category's sub-categories and plans; either may be null.
 */
public class TagResponse {
    private ArrayList<Tag> tags;
    private ArrayList<Plan> plans;

    public ArrayList<Tag> getTags() {
        return tags;
    }

    public ArrayList<Plan> getPlans() {
        return plans;
    }
}
