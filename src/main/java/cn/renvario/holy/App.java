/*
 * Application subclass that stores itself in a static field, so any code can reach the running
 * instance through get(). On creation it sets up the speech SDK, a global image loader that caches
 * in memory and on disc, and the crash handler. It also offers device identity lookups and
 * starters for the background sync services, which run only when the network is up (and, except
 * for bible data, when a user is logged in). It gives access to the process-local broadcast
 * manager and holds three pending-message fields that one part of the app sets and another reads;
 * the web page and verse expression are cleared as they are read.
 */
package cn.renvario.holy;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import cn.renvario.holy.model.user.User;
import cn.renvario.holy.service.sync.bible.BibleService;
import cn.renvario.holy.service.sync.fav.FavService;
import cn.renvario.holy.service.sync.note.NoteService;
import cn.renvario.holy.service.sync.plan.PlanService;
import cn.renvario.holy.util.Env;

import com.iflytek.cloud.SpeechUtility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.json.JSONObject;

public class App extends Application {

    /**
     * Set in both the constructor and onCreate, so get() succeeds as soon as the framework has
     * built the Application object, before onCreate finishes.
     */
    private static App thiz;
    /**
     * Starts at 0 until set; clearMsgActionId stores -1 rather than 0.
     */
    private int mMsgActionId;
    private String mMsgWebPage;
    private String mMsgVerseExpr;

    public static App get() {
        if (thiz == null) throw new IllegalStateException("App can't be null after it is created");
        return thiz;
    }

    public App() {
        thiz = this;
    }

    @Override
    public void onCreate() {
        SpeechUtility.createUtility(this, "appid=YOUR_IFLYTEK_APPID");
        super.onCreate();
        thiz = this;
        // These options become the default for every display request that passes none; the loader
        // is initialised here, before any image is loaded.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory()
                .cacheOnDisc()
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(defaultOptions)
                .build();
        ImageLoader.getInstance().init(config);
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(getApplicationContext());
    }

    /**
     * 获取友盟的渠道
     */
    public String getUmengChannel() {
        // Returns the UMENG_CHANNEL manifest meta-data value, or an empty string if the package
        // lookup fails; Bundle.getString returns null for a missing key.
        ApplicationInfo appInfo;
        String msg = "";
        try {
            appInfo = getPackageManager().getApplicationInfo(getPackageName(),PackageManager.GET_META_DATA);
            msg = appInfo.metaData.getString("UMENG_CHANNEL");//获取渠道
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return msg;
    }

    public String getTelephonyDeviceId() {
        // Null when the telephony service is unavailable; otherwise whatever the platform reports
        // as the device id.
        TelephonyManager mTeleManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (mTeleManager != null){
            return mTeleManager.getDeviceId();
        }
        return null;
    }

    /**
     * 获取到的是网卡的MAC地址
     */
    public String getMacAddress() {
        final WifiManager mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        if (mWifiManager != null) {
            WifiInfo info = mWifiManager.getConnectionInfo();
            if (info != null) {
                return info.getMacAddress();
            }
        }
        return null;
    }


    public int getVersionCode() {
        // Stays 0 when the package lookup fails; SplashActivity compares this value with the last
        // stored version and with 300 to pick theme defaults.
        int versionCode = 0;
        try {
            PackageInfo packageInfo = App.get().getPackageManager().getPackageInfo(App.get().getPackageName(), 0);
            versionCode += packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionCode;
    }

    /**
     * Builds JSON with keys mac and device_id, where device_id falls back from IMEI to MAC address
     * to Settings.Secure.ANDROID_ID; for example, an empty IMEI with a non-empty MAC gives the MAC
     * as device_id. Any exception, such as a missing service, makes the method return null instead
     * of partial JSON.
     */
    public static String getDeviceInfo() {
        String json=null;
        try {
            final JSONObject info = new JSONObject();
                TelephonyManager tm = (TelephonyManager) get().getSystemService(Context.TELEPHONY_SERVICE);
                WifiManager wifi = (WifiManager) get().getSystemService(Context.WIFI_SERVICE);
                final String imei = tm.getDeviceId(), macAddress = wifi.getConnectionInfo().getMacAddress();
                info.put("mac", macAddress);
                String device_id = !TextUtils.isEmpty(imei) ? imei : macAddress;
                if (TextUtils.isEmpty(device_id)) {
                    device_id = Settings.Secure.getString(get().getContentResolver(), Settings.Secure.ANDROID_ID);
                }
                info.put("device_id", device_id);
            json = info.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Plan, favourite and note syncs need both a logged-in user and an available network;
     * otherwise the call silently does nothing.
     */
    public void syncPlan() {
        if (User.isLogin() && Env.isNetworkAvailable()) {
            get().startService(PlanService.getIntent(this));
        }
    }

    /**
     * Bible data sync needs only the network, so it also runs for logged-out users.
     */
    public void syncBible() {
        if (Env.isNetworkAvailable()) {
            get().startService(BibleService.getIntent(this));
        }
    }

    public void syncFav() {
        if (User.isLogin() && Env.isNetworkAvailable()) {
            get().startService(FavService.getIntent(this));
        }
    }

    public void syncNote() {
        if (User.isLogin() && Env.isNetworkAvailable()) {
            get().startService(NoteService.getIntent(this));
        }
    }

    public void sendLocalBroadcast(Intent intent) {
        // Delivered only to receivers registered with the same process-local manager that
        // localBroadcastManager() returns.
        LocalBroadcastManager.getInstance(App.this).sendBroadcast(intent);
    }

    public LocalBroadcastManager localBroadcastManager() {
        return LocalBroadcastManager.getInstance(App.this);
    }

    public int getMsgActionId() {
        return mMsgActionId;
    }

    public void setMsgActionId(int msgActionId) {
        mMsgActionId = msgActionId;
    }

    public void clearMsgActionId() {
        mMsgActionId = -1;
    }

    public void setMsgWebPage(String msgWebPage) {
        mMsgWebPage = msgWebPage;
    }

    public String getMsgWebPage() {
        return mMsgWebPage;
    }

    /**
     * Returns the stored page once and resets it to null, so a second call returns null until
     * setMsgWebPage runs again; getAndClearMsgVerseExpr follows the same rule.
     */
    public String getAndClearMsgWebPage() {
        String ret = mMsgWebPage;
        mMsgWebPage = null;
        return ret;
    }

    public void setMsgVerseExpr(String msgVerseExpr) {
        mMsgVerseExpr = msgVerseExpr;
    }

    public String getAndClearMsgVerseExpr() {
        String ret = mMsgVerseExpr;
        mMsgVerseExpr = null;
        return ret;
    }

}
