/*
 * Declares a ThemedFragment subclass that adds no members.
 */
package cn.renvario.holy.fragments.plan.browse;

import cn.renvario.holy.fragments.bible.ThemedFragment;

public class PlanOnlineContributorFragment extends ThemedFragment {
}
