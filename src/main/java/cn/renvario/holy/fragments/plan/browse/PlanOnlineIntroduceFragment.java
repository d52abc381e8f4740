/*
 * Shows one plan's name, length and description, and downloads the plan when the start button is
 * tapped. onCreateView takes the Plan from the "plan" argument set by instance and renders it as
 * HTML, and onClick routes only plan_start to start. start refuses when the plan is already held
 * locally with a status other than 2, deletes the local copy when the status is 2, then fetches
 * "/plan/start/{uuid}". On success it marks the plan and its items remote, saves it and switches
 * to PlanFragment.
 */
package cn.renvario.holy.fragments.plan.browse;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.renvario.holy.R;
import cn.renvario.holy.fragments.bible.ThemedFragment;
import cn.renvario.holy.fragments.plan.PlanFragment;
import cn.renvario.holy.http.RGsonHttpResponseHandler;
import cn.renvario.holy.http.RHttpClient;
import cn.renvario.holy.model.read.plan.Plan;
import cn.renvario.holy.model.read.plan.PlanItem;
import cn.renvario.holy.model.read.plan.sync.UserPlan;
import cn.renvario.holy.pref.Theme;
import cn.renvario.holy.util.ArrayUtils;
import cn.renvario.holy.view.Dialogs;

import org.apache.http.client.HttpResponseException;

public class PlanOnlineIntroduceFragment extends ThemedFragment implements View.OnClickListener {
    private View v;
    private View vBtnStart;
    private View vBtnSample;
    private Button vBtnContributor;
    private TextView vIntroduce;
    /**
     * Read from the "plan" argument; supplies the displayed text and the uuid used by start.
     */
    private Plan mSimplePlan;
    private Dialog mDialog;

    public static PlanOnlineIntroduceFragment instance(Plan plan) {
        PlanOnlineIntroduceFragment f = new PlanOnlineIntroduceFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("plan", plan);

        f.setArguments(bundle);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.plan_online_introduce, null);
        v.setBackgroundResource(Theme.getBackgroundResId());

        // Requires the "plan" argument that instance stores.
        mSimplePlan = (Plan) getArguments().getSerializable("plan");

        vBtnStart = v.findViewById(R.id.plan_start);
        vBtnStart.setOnClickListener(this);

        vBtnSample = v.findViewById(R.id.plan_sample);
        vBtnSample.setOnClickListener(this);
        vBtnSample.setVisibility(View.GONE);

        vBtnContributor = (Button) v.findViewById(R.id.plan_contributor);
        vBtnContributor.setOnClickListener(this);
        vBtnContributor.setText(mSimplePlan.getContributor());
        vBtnContributor.setVisibility(View.GONE);

        vIntroduce = (TextView) v.findViewById(R.id.plan_introduce);
        vIntroduce.setMovementMethod(ScrollingMovementMethod.getInstance());

        // Newlines become <br /> because Html.fromHtml treats plain line breaks as spaces, so
        // "a\nb" still shows on two lines.
        String desc = mSimplePlan.getDesc().replaceAll("\n", "<br />");
        vIntroduce.setTextSize(16f);
        // The name is the heading, followed by the day count with a "天" suffix, so 30 days shows
        // "30天".
        vIntroduce.setText(Html.fromHtml("<h2>" + mSimplePlan.getName() + "</h2>"
                + "<h4>" + mSimplePlan.getTotalDays() + "天" + "</h4>"
                + "<pre>" + desc + "</pre>"));

        return v;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.plan_start:
                start();
                break;
            default:
                break;
        }
    }

    private void start() {
        // A local plan with any status other than 2 stops the download; with status 2 its local
        // copy is deleted so the fresh one can be saved.
        if (Plan.hasStarted(mSimplePlan.getUuid())) {
            UserPlan userPlan = UserPlan.get(mSimplePlan.getUuid());
            if (userPlan.getStatus().intValue() != 2) {
                longToast("您已经下载过此计划，无需重复开启 :)");
                return;
            } else {
                Plan._deletePhysically(mSimplePlan.getUuid(), userPlan);
            }
        }

        // The start path ends in the plan uuid.
        String url = "/plan/start/" + mSimplePlan.getUuid();

        RHttpClient.get(url, new RGsonHttpResponseHandler<Plan>(Plan.class) {
            @Override
            public void onStart() {
                if (isAdded()) {
                    // The dialog is created only while attached; onFinish checks for null in case
                    // it never was.
                    mDialog = Dialogs.dove(getPanelActivity());
                    mDialog.show();
                }
            }

            @Override
            public void onGsonSuccess(int statusCode, Plan plan) {
                if (isAdded()) {
                    if (plan == null) {
                        longToast("下载失败，请重试~");
                    } else {
                        // The plan and each of its items are flagged remote before save.
                        plan.setRemote(true);

                        if (!ArrayUtils.isEmpty(plan.getPlanItems())) {
                            for (PlanItem pi : plan.getPlanItems()) {
                                pi.setRemote(true);
                            }
                        }

                        plan.save();

                        if (isAdded()) {
                            longToast("下载读经计划成功~");
                        }

                        if (isAdded()) {
                            getPanelActivity().switchContent(new PlanFragment());
                        }
                    }
                }
            }

            @Override
            public void onHttpFailure(HttpResponseException e, String content) {
                if (isAdded()) {
                    e.getStatusCode();
                    longToast("下载读经计划失败~");
                }
            }

            @Override
            public void onFinish() {
                // Dismisses only a dialog still showing.
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
            }
        });
    }
}
