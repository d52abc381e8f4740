package cn.renvario.holy.fragments.plan.detail;

/**
 * The finished-plan page, shown when the last reading of a plan is done.
 */
public class PlanCelebrateFragment extends PlanDoneFragment {

}
