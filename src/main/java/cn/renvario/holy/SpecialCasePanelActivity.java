/*
 * A PanelActivity whose methods refuse to act. Adding, replacing or popping content and fetching
 * the music service throw NullPointerException, with the operation named in the message. setTitle
 * reports an error to analytics instead of setting a title, while receiver registration, view
 * lookup, the download manager and menu invalidation return null or do nothing.
 */
package cn.renvario.holy;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.view.View;

import cn.renvario.holy.providers.DownloadManager;
import cn.renvario.holy.service.music.IMusicPlayService;

import com.umeng.analytics.MobclickAgent;

public class SpecialCasePanelActivity extends PanelActivity{
    @Override
    public void pushContent(Fragment f) {
        throwDetached(f);
    }

    @Override
    public void popContent() {
        throw new NullPointerException("panel activity is null when popContent");
    }

    @Override
    public void setContent(Fragment f) {
        throwDetached(f);
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver broadcastReceiver, IntentFilter intentFilter) {
        // Registers nothing and returns null, so the receiver never gets broadcasts and callers
        // get no sticky intent.
        return null;
    }

    @Override
    public void unregisterReceiver(BroadcastReceiver broadcastReceiver) {
    }

    @Override
    public void setTitle(int id) {
        MobclickAgent.reportError(this, "panel activity is null when setTitle");
    }

    @Override
    public View findViewById(int id) {
        return null;
    }

    @Override
    public IMusicPlayService getMusicService() {
        throw new NullPointerException("panel activity is null when getMusicService:" + this.getClass().getCanonicalName());
    }

    @Override
    public DownloadManager getDownloadManager() {
        return null;
    }

    @Override
    public void supportInvalidateOptionsMenu() {
    }

    private void throwDetached(Fragment fragment) {
        // setContent also calls this helper, so the message names pushContent in both cases; the
        // fragment's canonical class name is appended to identify the fragment passed in.
        throw new NullPointerException("panel activity is null when pushContent:" + fragment.getClass().getCanonicalName());
    }
}
