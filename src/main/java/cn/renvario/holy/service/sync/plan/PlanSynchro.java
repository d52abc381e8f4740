package cn.renvario.holy.service.sync.plan;

import android.content.Intent;

import com.google.gson.reflect.TypeToken;
import cn.renvario.holy.App;
import cn.renvario.holy.http.RGsonHttpResponseHandler;
import cn.renvario.holy.http.RHttpClient;
import cn.renvario.holy.model.read.plan.Plan;
import cn.renvario.holy.model.read.plan.PlanItem;
import cn.renvario.holy.model.read.plan.sync.PlanBatchCommitRequest;
import cn.renvario.holy.model.read.plan.sync.PlanBatchUpdateResponse;
import cn.renvario.holy.model.read.plan.sync.UserPlan;
import cn.renvario.holy.model.read.plan.sync.UserPlanItem;
import cn.renvario.holy.service.sync.CommitResponse;
import cn.renvario.holy.service.sync.Synchro;
import cn.renvario.holy.util.ArrayUtils;
import cn.renvario.holy.util.L;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.apache.http.client.HttpResponseException;

/**
 * Two steps like FavSynchro: update sends the revisions of every local plan and saves what the
 * server has newer (plans, items and the user's parts), then commit pushes the pending local
 * changes. The finish callback runs once, at the end of whichever step ends the chain.
 */
public class PlanSynchro extends Synchro {

    private static final String TAG = "PlanSynchro";

    public PlanSynchro(Runnable onFinish) {
        super(onFinish);
    }

    @Override
    public void update() {
        Type type = new TypeToken<ArrayList<PlanBatchUpdateResponse>>() { }.getType();
        RHttpClient.postJsonWithAuth(App.get(), "/plan/batchUpdate", Plan.getBatchUpdateRequest(),
                new RGsonHttpResponseHandler<ArrayList<PlanBatchUpdateResponse>>(type) {

            // On success commit takes over the chain and calls finish itself.
            private boolean updateSuccessful = false;

            @Override
            public void onGsonSuccess(int statusCode, ArrayList<PlanBatchUpdateResponse> result) {
                updateSuccessful = true;
                if (!ArrayUtils.isEmpty(result)) {
                    save(result);
                    Plan.recalculateAllPlanProgress();
                    App.get().sendLocalBroadcast(new Intent("SYNC_PLANS_UPDATED"));
                }
                commit();
            }

            @Override
            public void onHttpFailure(HttpResponseException e, String responseString) {
                L.e(TAG, e.getMessage());
            }

            @Override
            public void onFinish() {
                if (!updateSuccessful) PlanSynchro.this.onFinish();
            }
        });
    }

    /**
     * Plans go first, so the user plans and items find their rows, and items before user plans, so
     * a plan stopped elsewhere takes its items with it. Everything received is marked remote, so
     * it is stored as synced.
     */
    private static void save(ArrayList<PlanBatchUpdateResponse> responses) {
        ArrayList<Plan> plans = new ArrayList<Plan>();
        ArrayList<UserPlan> userPlans = new ArrayList<UserPlan>();
        ArrayList<PlanItem> planItems = new ArrayList<PlanItem>();
        ArrayList<UserPlanItem> userPlanItems = new ArrayList<UserPlanItem>();
        for (PlanBatchUpdateResponse r : responses) {
            if (r.getPlan() != null) {
                r.getPlan().setRemote(true);
                plans.add(r.getPlan());
            }
            if (r.getUserPlan() != null) {
                r.getUserPlan().setRemote(true);
                userPlans.add(r.getUserPlan());
            }
            if (r.getPlanItems() != null) {
                for (PlanItem pi : r.getPlanItems()) pi.setRemote(true);
                planItems.addAll(r.getPlanItems());
            }
            if (r.getUserPlanItems() != null) {
                for (UserPlanItem upi : r.getUserPlanItems()) upi.setRemote(true);
                userPlanItems.addAll(r.getUserPlanItems());
            }
        }
        Plan.save(plans);
        PlanItem.save(planItems);
        UserPlan.save(userPlans);
        UserPlanItem.save(userPlanItems);
    }

    @Override
    public void commit() {
        ArrayList<PlanBatchCommitRequest> requests = Plan.getBatchCommitRequest();
        // Nothing to push: finish is still called so the service can stop or repeat.
        if (ArrayUtils.isEmpty(requests)) {
            onFinish();
            return;
        }
        Type type = new TypeToken<ArrayList<CommitResponse>>() { }.getType();
        RHttpClient.postJsonWithAuth(App.get(), "/plan/batchCommit", requests, new RGsonHttpResponseHandler<ArrayList<CommitResponse>>(type) {
            @Override
            public void onGsonSuccess(int statusCode, ArrayList<CommitResponse> commitResponses) {
                Plan.commitCallback(commitResponses);
            }

            @Override
            public void onHttpFailure(HttpResponseException e, String responseString) {
                L.e(TAG, e.getMessage());
            }

            @Override
            public void onFinish() {
                PlanSynchro.this.onFinish();
            }
        });
    }

}
