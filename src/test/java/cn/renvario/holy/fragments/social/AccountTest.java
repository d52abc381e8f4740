package cn.renvario.holy.fragments.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import cn.renvario.holy.App;
import cn.renvario.holy.FreshApp;
import cn.renvario.holy.PanelActivity;
import cn.renvario.holy.R;
import cn.renvario.holy.fragments.fav.FavFragment;
import cn.renvario.holy.fragments.note.NoteFragment;
import cn.renvario.holy.fragments.plan.PlanFragment;
import cn.renvario.holy.model.Cache;
import cn.renvario.holy.model.user.User;
import cn.renvario.holy.util.EncryptUtil;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import com.umeng.socialize.controller.UMSocialService;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** J1–J6: register, verify the e-mail, log in by e-mail or a social platform, log out, the "My" page. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * The part before the @ is what the login test expects as the user's name.
     */
    private static final String EMAIL = "ruth@example.com";

    private StubServer server;
    private HttpServer recorder;

    @After
    public void tearDown() {
        // Each test starts at most one of the two servers, so both are null-checked.
        if (server != null) server.stop();
        if (recorder != null) recorder.stop(0);
        UMSocialService.setAccount(null);
    }

    private static void nav(PanelActivity panel, int icon) {
        GridView grid = (GridView) panel.findViewById(R.id.nav_frame).findViewById(android.R.id.list);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Nav items are matched by an item id equal to the icon's drawable id; every match is
            // clicked.
            if (grid.getAdapter().getItemId(i) == icon) grid.performItemClick(null, i, icon);
        }
        FreshApp.idle();
    }

    private static void click(PanelActivity panel, int id) {
        // Idling after the click runs the fragment transaction and the view updates it posts
        // before anything is asserted.
        panel.findViewById(id).performClick();
        FreshApp.idle();
    }

    /**
     * The text is set directly without idling, so it goes into whatever login or register page is
     * currently showing.
     */
    private static void type(PanelActivity panel, String email, String pwd) {
        ((EditText) panel.findViewById(R.id.login_et_email)).setText(email);
        ((EditText) panel.findViewById(R.id.login_et_password)).setText(pwd);
    }

    private static String text(PanelActivity panel, int id) {
        return ((TextView) panel.findViewById(id)).getText().toString();
    }

    private static Fragment content(PanelActivity panel) {
        return panel.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The login page as a new user reaches it: Nav ▸ 我的 ▸ 登录. */
    private static PanelActivity loginPage() throws Exception {
        PanelActivity panel = FreshApp.start();
        nav(panel, R.drawable.nav_profile);
        click(panel, R.id.my_btn_login);
        return panel;
    }

    private static int get(String url) throws Exception {
        // Only the HTTP status is returned; a current verification link gives 200 and a replaced
        // one 404.
        return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
    }

    private static List<String> startedServices() {
        List<String> names = new ArrayList<>();
        // Drains the shadow's queue of started services and returns their short class names;
        // called on its own, it discards earlier starts so the next call sees only new ones.
        for (Intent i; (i = shadowOf(App.get()).getNextStartedService()) != null; ) names.add(i.getComponent().getShortClassName());
        return names;
    }

    /** The login page ▸ register ▸ e-mail and password ▸ finish, up to the check-mail page. */
    private PanelActivity registered() throws Exception {
        PanelActivity panel = loginPage();
        click(panel, R.id.login_btn_register);
        type(panel, EMAIL, "secret1");
        click(panel, R.id.login_btn_finish);
        // Registration answers asynchronously, so this waits for the check-mail page instead of
        // idling once.
        assertTrue(FreshApp.waitUntil(() -> content(panel) instanceof CheckEmailFragment));
        return panel;
    }

    @Test
    public void registeringSendsTheAccountAndShowsTheCheckMailPage() throws Exception {
        server = StubServer.start(80);
        PanelActivity panel = registered();
        assertEquals(EMAIL, text(panel, R.id.check_reg_text_email));
        // A link exists only once the server has received the registration for this address.
        assertNotNull(server.verifyLink(EMAIL));
    }

    @Test
    public void leavingTheRegisterPageBeforeTheAnswerStaysOnTheLoginPage() throws Exception {
        server = StubServer.start(80);
        PanelActivity panel = loginPage();
        click(panel, R.id.login_btn_register);
        type(panel, EMAIL, "secret1");
        // The click is not followed by idling, so Back is handled before the answer; the test then
        // waits for the server, sleeps and idles so the late answer is delivered, and requires
        // that it does not move on to the check-mail page.
        panel.findViewById(R.id.login_btn_finish).performClick();
        panel.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        FreshApp.idle();
        assertTrue(FreshApp.waitUntil(() -> server.verifyLink(EMAIL) != null));
        Thread.sleep(500);  // the answer reaches the main thread
        FreshApp.idle();
        assertTrue(content(panel) instanceof LoginFragment);
    }

    @Test
    public void leavingTheLoginPageBeforeTheAnswerStillTellsOfAnUnknownAddress() throws Exception {
        server = StubServer.start(80);
        PanelActivity panel = loginPage();
        type(panel, EMAIL, "secret1");
        panel.findViewById(R.id.login_btn_finish).performClick();
        panel.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        FreshApp.idle();
        // Back from the login page returns to the My page, and the unregistered-address toast
        // still appears when the late answer comes.
        assertTrue(content(panel) instanceof MyFragment);
        assertTrue(FreshApp.waitUntil(() -> "此邮箱尚未注册或激活，请重新注册 :)".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void theCheckMailPageOpensTheMailboxAndResendsTheMailAfterTheCountdown() throws Exception {
        server = StubServer.start(80);
        PanelActivity panel = registered();
        String firstLink = server.verifyLink(EMAIL);

        click(panel, R.id.check_email);
        Intent mailbox = shadowOf(panel).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mailbox.getAction());
        assertEquals("http://mail.example.com", mailbox.getDataString());

        View again = panel.findViewById(R.id.send_email_again);
        assertFalse(again.isEnabled());
        // The resend button stays disabled until the countdown ends, and idling the main looper
        // for 61 seconds runs it out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(again.isEnabled());
        click(panel, R.id.send_email_again);
        assertFalse(again.isEnabled());
        assertTrue(FreshApp.waitUntil(() -> App.get().getString(R.string.email_send_tip).equals(ShadowToast.getTextOfLatestToast())));
        // Resending issues a new link for the address, and the first one then answers 404.
        assertNotEquals(firstLink, server.verifyLink(EMAIL));
        assertEquals(404, get(firstLink));
        assertEquals(200, get(server.verifyLink(EMAIL)));
    }

    @Test
    public void loggingInStoresTheUserShowsItAndStartsTheSync() throws Exception {
        server = StubServer.start(80);
        PanelActivity panel = registered();
        // The account is verified first, since an unverified address is refused at login.
        assertEquals(200, get(server.verifyLink(EMAIL)));
        nav(panel, R.drawable.nav_profile);
        click(panel, R.id.my_btn_login);
        // Drops services started so far, so the check at the end sees only those started by the
        // login.
        startedServices();

        type(panel, EMAIL, "secret1");
        click(panel, R.id.login_btn_finish);
        assertTrue(FreshApp.waitUntil(() -> content(panel) instanceof MyFragment));
        User user = User.get();
        assertEquals(32, user.getUid().length());
        assertEquals(32, user.getToken().length());
        assertEquals("ruth", user.getName());
        assertEquals("ruth", text(panel, R.id.user_id));
        assertEquals(View.VISIBLE, panel.findViewById(R.id.logout_button).getVisibility());
        assertEquals(View.GONE, panel.findViewById(R.id.my_btn_login).getVisibility());
        assertEquals("ruth", text(panel, R.id.login));
        // containsAll lets the login start other services as well as the three sync services.
        assertTrue(startedServices().containsAll(List.of(".service.sync.fav.FavService",
                ".service.sync.note.NoteService", ".service.sync.plan.PlanService")));
    }

    @Test
    public void aSocialPlatformLogsInWithItsAccount() throws Exception {
        server = StubServer.start(80);
        Map<String, Object> weibo = new HashMap<>();
        weibo.put("uid", "1234567");
        weibo.put("access_token", "weibo-token");
        // The social account map carries uid and access_token; logging in with the icon uses it,
        // and the uid is what the My page then shows.
        UMSocialService.setAccount(weibo);
        PanelActivity panel = loginPage();
        click(panel, R.id.login_iv_sina);
        assertTrue(FreshApp.waitUntil(() -> content(panel) instanceof MyFragment));
        assertTrue(User.isLogin());
        assertEquals("1234567", text(panel, R.id.user_id));
    }

    @Test
    public void loggingOutClearsOnlyTheUser() throws Exception {
        server = StubServer.start(80);
        PanelActivity panel = FreshApp.start();
        FreshApp.logIn(panel, server, EMAIL);
        FreshApp.idle();
        // A cache entry is set so the test can show that logging out leaves the cache alone.
        Cache.put("CACHE_KEY_BOOK_LIST", "[]");
        click(panel, R.id.logout_button);
        assertNull(User.get());
        // The "user" preferences file no longer holds the "user" key after logout.
        assertFalse(App.get().getSharedPreferences("user", Context.MODE_PRIVATE).contains("user"));
        assertEquals("[]", Cache.get("CACHE_KEY_BOOK_LIST"));
        assertEquals(View.VISIBLE, panel.findViewById(R.id.my_btn_login).getVisibility());
        assertEquals(App.get().getString(R.string.no_login_tip), text(panel, R.id.user_id));
        assertEquals(App.get().getString(R.string.login), text(panel, R.id.login));
        // Drains earlier starts, then requires that a favourites sync started after logout starts
        // no service.
        startedServices();
        App.get().syncFav();
        assertTrue(startedServices().isEmpty());
    }

    @Test
    public void theMyPageShortcutsOpenNotesFavouritesAndPlans() throws Exception {
        // No server is started; opening the shortcut pages needs no network.
        PanelActivity panel = FreshApp.start();
        nav(panel, R.drawable.nav_profile);
        click(panel, R.id.my_note);
        assertTrue(content(panel) instanceof NoteFragment);
        panel.popContent();
        FreshApp.idle();
        click(panel, R.id.my_fav);
        // The favourites page is looked up by its tag rather than through the content frame.
        assertTrue(panel.getSupportFragmentManager().findFragmentByTag("FavFragment") instanceof FavFragment);
        panel.popContent();
        FreshApp.idle();
        click(panel, R.id.my_plan);
        assertTrue(content(panel) instanceof PlanFragment);
    }

    @Test
    public void mistakesAreToldAndLogNobodyIn() throws Exception {
        server = StubServer.start(80);
        PanelActivity panel = loginPage();
        click(panel, R.id.login_btn_register);
        // An address with no dot after the @ is refused before any request is sent, so the toast
        // is checked straight away and the register page stays.
        type(panel, "ruth@example", "secret1");
        click(panel, R.id.login_btn_finish);
        assertEquals(App.get().getString(R.string.wrong_email_address), ShadowToast.getTextOfLatestToast());
        assertTrue(content(panel) instanceof RegisterFragment);

        type(panel, EMAIL, "secret1");
        click(panel, R.id.login_btn_finish);
        assertTrue(FreshApp.waitUntil(() -> content(panel) instanceof CheckEmailFragment));
        // Two pops go from the check-mail page back past the register page to the login page.
        panel.popContent();
        panel.popContent();
        FreshApp.idle();
        assertTrue(content(panel) instanceof LoginFragment);
        // not verified yet
        type(panel, EMAIL, "secret1");
        click(panel, R.id.login_btn_finish);
        assertTrue(FreshApp.waitUntil(() -> "此邮箱尚未注册或激活，请重新注册 :)".equals(ShadowToast.getTextOfLatestToast())));
        // verified, wrong password
        assertEquals(200, get(server.verifyLink(EMAIL)));
        type(panel, EMAIL, "secret2");
        click(panel, R.id.login_btn_finish);
        // A wrong password is reported in login_tv_t instead of a toast, and no user is stored.
        assertTrue(FreshApp.waitUntil(() -> "登陆读圣经失败:( 请重试".equals(text(panel, R.id.login_tv_t))));
        assertFalse(User.isLogin());
        assertTrue(content(panel) instanceof LoginFragment);
    }

    @Test
    public void eachPlatformSendsItsOwnLoginRequest() throws Exception {
        List<JsonObject> requests = new ArrayList<>();
        // This test's own server answers every login and keeps each JSON body it receives, adding
        // the request's Content-Type header as an extra contentType property.
        recorder = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        recorder.createContext("/user/login", ex -> {
            JsonObject body = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            body.addProperty("contentType", ex.getRequestHeaders().getFirst("Content-Type"));
            // The handler runs on the server's thread, so it adds to the list while holding the
            // list's lock.
            synchronized (requests) {
                requests.add(body);
            }
            // A fixed reply with a 32-character token and uid, so each of the three logins
            // succeeds.
            byte[] user = "{\"token\":\"0123456789abcdef0123456789abcdef\",\"uid\":\"fedcba9876543210fedcba9876543210\",\"name\":\"n\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, user.length);
            ex.getResponseBody().write(user);
            ex.close();
        });
        recorder.start();
        Map<String, Object> account = new HashMap<>();
        account.put("uid", "42");
        account.put("access_token", "tok");
        UMSocialService.setAccount(account);

        PanelActivity panel = FreshApp.start();
        // The three logins run in order, e-mail then each social icon; before each one the user is
        // logged out and a new LoginFragment is pushed, and the address typed is used only by the
        // e-mail button.
        for (int button : new int[]{R.id.login_btn_finish, R.id.login_iv_sina, R.id.login_iv_qq}) {
            User.logout();
            panel.pushContent(new LoginFragment());
            FreshApp.idle();
            type(panel, EMAIL, "secret1");
            click(panel, button);
            assertTrue(FreshApp.waitUntil(User::isLogin));
        }
        assertEquals(3, requests.size());
        // JsonObject keeps its properties in insertion order, so the expected strings list the
        // request's fields first and the handler's contentType last; the e-mail login sends the
        // address as platformUid and the SHA-1 of the password as its accessToken.
        assertEquals("{\"platform\":\"RENVARIO\",\"platformUid\":\"" + EMAIL + "\",\"accessToken\":\"" + EncryptUtil.SHA1("secret1")
                + "\",\"contentType\":\"application/json\"}", requests.get(0).toString());
        // The social logins send the account map's uid and access_token, with "sina" and "tencent"
        // as their platform names.
        assertEquals("{\"platform\":\"sina\",\"platformUid\":\"42\",\"accessToken\":\"tok\",\"contentType\":\"application/json\"}", requests.get(1).toString());
        assertEquals("{\"platform\":\"tencent\",\"platformUid\":\"42\",\"accessToken\":\"tok\",\"contentType\":\"application/json\"}", requests.get(2).toString());
    }
}
