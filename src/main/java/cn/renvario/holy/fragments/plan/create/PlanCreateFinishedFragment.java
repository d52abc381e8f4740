/*
 * An empty subclass: all its behaviour comes from ThemedFragment.
 */
package cn.renvario.holy.fragments.plan.create;

import cn.renvario.holy.fragments.bible.ThemedFragment;

public class PlanCreateFinishedFragment extends ThemedFragment {
}
