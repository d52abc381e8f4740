/*
 * Base fragment that calls changeTheme whenever an "ACTION_THEME_CHANGED" broadcast arrives
 * through the app's local broadcast manager. The receiver is registered in onActivityCreated and
 * unregistered in onDestroyView. Subclasses override changeTheme to restyle their views while the
 * receiver is registered.
 */
package cn.renvario.holy.fragments.bible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import cn.renvario.holy.App;
import cn.renvario.holy.fragments.base.BaseFragment;

import com.umeng.analytics.MobclickAgent;

/**
 * 处理主题变更.
 * 
 */
public class ThemedFragment extends BaseFragment {

	/**
	 * 主题改变的通知
	 */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ACTION_THEME_CHANGED".equals(intent.getAction())) {
            	changeTheme();
            }
        }
    };
    
    /**
     * Hook for subclasses; the default does nothing.
     */
    protected void changeTheme() {
    }
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_THEME_CHANGED");
        App.get().localBroadcastManager().registerReceiver(mBroadcastReceiver, intentFilter);
		
        super.onActivityCreated(savedInstanceState);
	}

    @Override
    public void onDestroyView() {
        if (mBroadcastReceiver != null) {
            // Unregistering a receiver that was never registered throws IllegalArgumentException.
            // The error is reported to analytics instead of crashing, and super.onDestroyView
            // still runs.
            try {
                App.get().localBroadcastManager().unregisterReceiver(mBroadcastReceiver);
            } catch (IllegalArgumentException e) {
            	MobclickAgent.reportError(getActivity(), "android Receiver not registered bug :)");
            }
        }
        super.onDestroyView();
    }
}
