package cn.renvario.holy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import cn.renvario.holy.db.BibleDBHelper;
import cn.renvario.holy.db.ReadDBHelper;
import cn.renvario.holy.fragments.social.LoginFragment;
import cn.renvario.holy.model.user.User;
import cn.renvario.holy.util.EncryptUtil;
import stubserver.StubServer;

/** Test support: a new install, the start from the launcher, and running the main looper. */
public final class FreshApp {

    private FreshApp() {
    }

    /**
     * A new install on a host that is on Wi-Fi: no bible_v1.db on the host's /data, which outlives
     * a test, and no database handles or local-broadcast receivers left in singletons by an earlier
     * test. Call it first in each test.
     */
    public static void reset() throws Exception {
        clearStatic(BibleDBHelper.class, "thiz");
        clearStatic(ReadDBHelper.class, "thiz");
        clearStatic(LocalBroadcastManager.class, "mInstance");
        // the host's network: Wi-Fi
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        File[] files = new File(BibleDBHelper.SANDBOX_DATABASE_PATH).listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    private static void clearStatic(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Launches SplashActivity as the host does, runs the main looper until the app asks for the
     * next activity (two minutes of the app's time at most), and starts that one.
     */
    public static Activity launch() throws Exception {
        Activity current = Robolectric.buildActivity(SplashActivity.class).setup().get();
        for (int i = 0; i < 1200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(2);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                current = Robolectric.buildActivity(cls, next).setup().get();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
                break;
            }
        }
        return current;
    }

    /** A new install started from the launcher, as far as the main panel. */
    public static PanelActivity start() throws Exception {
        reset();
        return (PanelActivity) launch();
    }

    /**
     * Logs a user in as a person would: an account registered and verified at the server stand-in
     * (on port 80), then e-mail and password typed into the app's login page.
     */
    public static void logIn(PanelActivity panel, StubServer server, String email) throws Exception {
        String pwd = EncryptUtil.SHA1("secret1");
        HttpURLConnection register = (HttpURLConnection) new URL("http://127.0.0.1/account/register").openConnection();
        register.setDoOutput(true);
        register.getOutputStream().write(("email=" + URLEncoder.encode(email, "UTF-8") + "&pwd=" + pwd).getBytes("UTF-8"));
        register.getResponseCode();
        ((HttpURLConnection) new URL(server.verifyLink(email)).openConnection()).getResponseCode();

        panel.pushContent(new LoginFragment());
        idle();
        View page = panel.findViewById(R.id.login_btn_finish).getRootView();
        ((EditText) page.findViewById(R.id.login_et_email)).setText(email);
        ((EditText) page.findViewById(R.id.login_et_password)).setText("secret1");
        page.findViewById(R.id.login_btn_finish).performClick();
        waitUntil(User::isLogin);
    }

    /** The panel as the system re-creates it from its saved state, as after a rotation. */
    public static PanelActivity recreate(PanelActivity panel) {
        Bundle state = new Bundle();
        new Instrumentation().callActivityOnSaveInstanceState(panel, state);
        return Robolectric.buildActivity(PanelActivity.class, panel.getIntent()).setup(state).get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper, in real time too (background threads, the server stand-in), until the
     * condition holds; 10 s at most. Returns whether it holds.
     */
    public static boolean waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }
}
