/*
 * Drives the app's bookshelf and book reader under Robolectric against a StubServer on port 80.
 * Each server is started either with the shipped data or with a temporary data directory whose
 * books.json is built by the JSON helpers. A test typically starts the app through FreshApp, taps
 * the bookshelf icon in the nav grid, opens a book and then polls the reader's WebView HTML,
 * read.db, LastReading, toasts, dialogs and the recorded shares. The only shared state is the
 * server field, which tearDown stops after every test.
 */
package cn.renvario.holy.fragments.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListAdapter;

import cn.renvario.holy.FreshApp;
import cn.renvario.holy.PanelActivity;
import cn.renvario.holy.R;
import cn.renvario.holy.db.ReadDBHelper;
import cn.renvario.holy.db.Storage;
import cn.renvario.holy.model.Cache;
import cn.renvario.holy.model.book.Article;
import cn.renvario.holy.model.book.Book;
import cn.renvario.holy.pref.LastReading;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMSocialService;
import com.viewpagerindicator.TabPageIndicator;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stubserver.StubServer;

/** I1–I6: the bookshelf (Nav ▸ 今日), a book's article of the day, its catalogue, verse links, sharing, recommendations. */
@RunWith(RobolectricTestRunner.class)
public class BooksTest {

    /**
     * The same address is put into an article's HTML and passed to Storage, so a test can check
     * both that the image was saved locally and that the page now points at the local copy.
     */
    private static final String IMG = "http://media.example/wp-content/uploads/2015/01/sunrise.png";

    /**
     * Each test that needs the network keeps its running server here so tearDown can stop it; the
     * cached-shelf test leaves it null for its first half so connections are refused.
     */
    private StubServer server;

    @After
    public void tearDown() {
        // A test that throws before starting a server leaves the field null.
        if (server != null) server.stop();
    }

    /** MMDD of today plus days. */
    private static String day(int days) {
        Calendar c = Calendar.getInstance();
        // Calendar.add rolls over months and years, so day(-1) on the first of a month gives the
        // previous month's last day, formatted as four zero-padded digits, month then day.
        c.add(Calendar.DATE, days);
        return new SimpleDateFormat("MMdd").format(c.getTime());
    }

    /** The server stand-in with the given books.json (other data as shipped). */
    private static StubServer serve(String books) throws Exception {
        // Both paths are absolute; the shipped data is found relative to the working directory.
        Path data = Paths.get("stubs/server/data").toAbsolutePath(), dir = Files.createTempDirectory("books");
        Files.copy(data.resolve("plans.json"), dir.resolve("plans.json"));
        Files.copy(data.resolve("bible_up.json"), dir.resolve("bible_up.json"));
        // The files directory is linked, not copied, so the file system must allow symbolic links.
        Files.createSymbolicLink(dir.resolve("files"), data.resolve("files"));
        Files.write(dir.resolve("books.json"), books.getBytes(StandardCharsets.UTF_8));
        // The property is set only around start and cleared in finally even if start throws, so
        // later tests that call StubServer.start directly do not pick up this temporary directory.
        System.setProperty("stubserver.data", dir.toString());
        try {
            return StubServer.start(80);
        } finally {
            System.clearProperty("stubserver.data");
        }
    }

    /**
     * Only content has its double quotes escaped, so a date, edit time or title containing a quote
     * or backslash would produce broken JSON; for example, src="x" in content becomes src=\"x\".
     */
    private static String article(int id, String date, String edited, String title, String content) {
        return "{\"id\":" + id + ",\"date\":\"" + date + "\",\"lastEditTime\":\"" + edited + "\",\"title\":\"" + title
                + "\",\"content\":\"" + content.replace("\"", "\\\"") + "\"}";
    }

    /**
     * Clicks every grid cell whose item id equals the icon's drawable id, passing that id on; if
     * no cell matches nothing happens.
     */
    private static void nav(PanelActivity panel, int icon) {
        GridView grid = (GridView) panel.findViewById(R.id.nav_frame).findViewById(android.R.id.list);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (grid.getAdapter().getItemId(i) == icon) grid.performItemClick(null, i, icon);
        }
    }

    private static GridView books(PanelActivity panel) {
        return (GridView) panel.findViewById(R.id.gridview);
    }

    private static String book(String... articles) {
        // Always one book with id 1, which is why tests query bookId = 1 and call
        // Article.isBookDownloaded(1).
        return "[{\"id\":1,\"name\":\"每日灵粮\",\"cover\":\"\",\"articles\":[" + String.join(",", articles) + "]}]";
    }

    private static BookReaderFragment reader(PanelActivity panel) {
        // Null until the reader fragment has been added.
        return (BookReaderFragment) panel.getSupportFragmentManager().findFragmentByTag("BookReaderFragment");
    }

    /** The page the reader's web view shows last. */
    private static String page(PanelActivity panel) {
        // Each missing stage yields "" instead of null, so waitUntil lambdas can call contains
        // before the reader exists.
        BookReaderFragment f = reader(panel);
        if (f == null || f.getView() == null) return "";
        ShadowWebView.LoadDataWithBaseURL d =
                shadowOf((WebView) f.getView().findViewById(R.id.web_view)).getLastLoadDataWithBaseURL();
        return d == null ? "" : d.data;
    }

    private static PanelActivity openBook(int position) throws Exception {
        PanelActivity panel = FreshApp.start();
        nav(panel, R.drawable.nav_today);
        FreshApp.idle();
        // The count must exceed position, so the row to be clicked exists; a timeout fails the
        // test here.
        assertTrue(FreshApp.waitUntil(() -> books(panel).getAdapter() != null && books(panel).getAdapter().getCount() > position));
        books(panel).performItemClick(null, position, 0);
        FreshApp.idle();
        return panel;
    }

    private static String link(String ref) {
        // The exact anchor the reader is expected to emit for a verse reference, used to build
        // expected HTML.
        return "<a href=\"javascript:gotoVerse('" + ref + "');\">" + ref + "</a>";
    }

    private static boolean refused() {
        // String.valueOf turns an absent toast into the text "null", so startsWith never gets a
        // null receiver.
        return String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("网络连接失败");
    }

    @Test
    public void bookshelfListsTheServersBooksAndCachesThem() throws Exception {
        // The shipped books.json holds exactly the two books asserted below, in that order.
        server = StubServer.start(80);
        PanelActivity panel = FreshApp.start();
        nav(panel, R.drawable.nav_today);
        FreshApp.idle();
        assertTrue(FreshApp.waitUntil(() -> books(panel).getAdapter() != null && books(panel).getAdapter().getCount() == 2));
        ListAdapter a = books(panel).getAdapter();
        assertEquals("每日灵粮", ((Book) a.getItem(0)).name);
        assertEquals("诗篇默想", ((Book) a.getItem(1)).name);
        // The raw list is stored under the cache key once the server answers.
        assertTrue(Cache.get(Book.CACHE_KEY_BOOK_LIST).contains("诗篇默想"));
    }

    @Test
    public void aBookOpensAtTodaysArticleWithItsImageAndTakesLaterUpdates() throws Exception {
        server = serve(book(article(101, day(0), "2015-01-01 08:00:00", "新的开始", "<p><img src=\"" + IMG + "\" /></p><p>起初神创造天地。</p>"),
                article(102, day(-1), "2015-01-02 08:00:00", "要有光", "<p>神说要有光。</p>")));
        PanelActivity panel = openBook(0);
        assertTrue(FreshApp.waitUntil(() -> page(panel).contains("新的开始") && page(panel).contains("file://")));
        assertTrue(page(panel).contains(Storage.getBookImageUri(IMG)));
        assertTrue(Storage.getBookImageFile(IMG).length() > 0);
        // Both articles, not just today's, are stored for the book.
        Cursor c = ReadDBHelper.get().getDb().rawQuery("SELECT count(*) FROM article WHERE bookId = 1", null);
        c.moveToFirst();
        assertEquals(2, c.getInt(0));
        c.close();
        assertEquals(1, LastReading.getBookId());

        // The left action-bar button steps to the article dated day(-1).
        panel.findViewById(R.id.action_bar_left).performClick();
        assertTrue(page(panel).contains("要有光"));

        server.stop();
        // Article 101 now has a later edit time and a new title; 102 is unchanged.
        server = serve(book(article(101, day(0), "2015-03-01 08:00:00", "新的开始（修订）", "<p>起初神创造天地。</p>"),
                article(102, day(-1), "2015-01-02 08:00:00", "要有光", "<p>神说要有光。</p>")));
        // back to the shelf, and the book again: it asks for the articles edited since its newest one
        panel.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        FreshApp.idle();
        // After going back, the shelf view is rebuilt, so the grid itself may be null while
        // polling.
        assertTrue(FreshApp.waitUntil(() -> books(panel) != null && books(panel).getAdapter() != null && books(panel).getAdapter().getCount() > 0));
        books(panel).performItemClick(null, 0, 0);
        FreshApp.idle();
        assertTrue(FreshApp.waitUntil(() -> page(panel).contains("新的开始（修订）")));
        // The reader reports the update by name once newer articles arrive.
        assertEquals("《每日灵粮》 已更新", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theCatalogueJumpsToTheChosenDay() throws Exception {
        // Three articles spanning two months, so the catalogue has two groups.
        server = serve(book(article(101, "0101", "2015-01-01 08:00:00", "新的开始", "<p>起初。</p>"),
                article(102, "0102", "2015-01-02 08:00:00", "要有光", "<p>要有光。</p>"),
                article(131, "0201", "2015-02-01 08:00:00", "二月一日", "<p>二月的第一天。</p>")));
        PanelActivity panel = openBook(0);
        // The catalogue is only opened after the whole book is stored.
        assertTrue(FreshApp.waitUntil(() -> ReadDBHelper.get() != null && Article.isBookDownloaded(1)));
        FreshApp.idle();
        shadowOf(panel).clickMenuItem(R.id.menu_catalog);
        FreshApp.idle();
        assertTrue(panel.getSlidingMenu().isSecondaryMenuShowing());
        ExpandableListView catalogue = (ExpandableListView) panel.findViewById(R.id.menu_frame_two).findViewById(R.id.bible_spiritual);
        assertEquals(2, catalogue.getExpandableListAdapter().getGroupCount());
        // Children are labelled month, day and title, and group 1 holds the second month's
        // article.
        assertEquals("2月1日 二月一日", catalogue.getExpandableListAdapter().getChild(1, 0));
        catalogue.expandGroup(1);
        catalogue.performItemClick(null, 2, 0);
        FreshApp.idle();
        assertTrue(page(panel).contains("二月的第一天"));
        // Choosing an article also closes the secondary menu.
        assertFalse(panel.getSlidingMenu().isSecondaryMenuShowing());
    }

    @Test
    public void aVerseLinkInTheArticleOpensThatVerse() throws Exception {
        server = serve(book(article(101, day(0), "2015-01-01 08:00:00", "要有光", "<p>神说要有光（创世记1:3）。</p>")));
        PanelActivity panel = openBook(0);
        assertTrue(FreshApp.waitUntil(() -> page(panel).contains("要有光")));
        // The lazy group captures just the reference passed to gotoVerse in the first link found.
        Matcher link = Pattern.compile("href=\"javascript:gotoVerse\\('(.*?)'\\);\"").matcher(page(panel));
        assertTrue(link.find());
        WebView web = (WebView) reader(panel).getView().findViewById(R.id.web_view);
        ((BookReaderFragment.ProxyBridge) shadowOf(web).getJavascriptInterface("JavaBridge")).gotoVerse(link.group(1));
        FreshApp.idle();
        assertTrue(panel.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof BookBibleFragment);
        // The reference resolves to book 1, chapter 1, which becomes the last reading position.
        assertEquals(1, LastReading.getBook());
        assertEquals(1, LastReading.getChapter());
        // The newest history row records the verse and source 3 for a jump from a book article;
        // opening a favourite records 4 in FavJobsTest.
        Cursor c = ReadDBHelper.get().getDb().rawQuery("SELECT verseLoc, source FROM history", null);
        assertTrue(c.moveToLast());
        assertEquals("1 1:3", c.getString(0));
        assertEquals(3, c.getInt(1));
        c.close();
    }

    @Test
    public void sharingAnArticleSendsItsLink() throws Exception {
        server = serve(book(article(101, day(0), "2015-01-01 08:00:00", "要有光", "<p>神说要有光。</p>")));
        PanelActivity panel = openBook(0);
        assertTrue(FreshApp.waitUntil(() -> page(panel).contains("要有光")));
        panel.findViewById(R.id.action_bar_share).performClick();
        FreshApp.idle();
        AlertDialog panelOfPlatforms = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = panelOfPlatforms.getListView().getAdapter();
        // Clicks each chooser row whose label equals the SMS entry's text.
        for (int i = 0; i < items.getCount(); i++) {
            if ("短信".equals(items.getItem(i))) shadowOf(panelOfPlatforms).clickOnItem(i);
        }
        List<UMSocialService.Share> shares = UMSocialService.getShares();
        // The last recorded share is this test's; its text is the bracketed title, the content
        // without tags, and a link ending in the article id 101.
        UMSocialService.Share sms = shares.get(shares.size() - 1);
        assertEquals(SHARE_MEDIA.SMS, sms.platform);
        assertEquals("《要有光》神说要有光。 http://news.example/?p=101", sms.text);
    }

    @Test
    public void theRecommendTabLoadsTheRecommendedBooksPage() throws Exception {
        server = StubServer.start(80);
        PanelActivity panel = FreshApp.start();
        nav(panel, R.drawable.nav_today);
        FreshApp.idle();
        // The tabs live in the action bar's custom view; tab 1 is the recommendations page.
        TabPageIndicator tabs = (TabPageIndicator) panel.getSupportActionBar().getCustomView().findViewById(R.id.titles);
        tabs.getTab(1).performClick();
        FreshApp.idle();
        ViewPager pager = (ViewPager) panel.findViewById(R.id.bookshelf_pager);
        assertEquals(1, pager.getCurrentItem());
        WebView web = (WebView) pager.findViewById(R.id.web_view);
        assertEquals("http://books.example/recommend/endao.htm", shadowOf(web).getLastLoadedUrl());
        // the server stand-in serves that page
        HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        assertEquals(200, c.getResponseCode());
        assertTrue(c.getContentType().startsWith("text/html"));
        try (InputStream in = c.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<title>推荐书目</title>"));
        }
    }

    @Test
    public void aCachedShelfShowsAtOnceAndIsRefreshedWhenTheServerAnswers() throws Exception {
        PanelActivity panel = FreshApp.start();
        // A one-book list with id 9 is cached before the shelf is opened, while no server is
        // running.
        Cache.put(Book.CACHE_KEY_BOOK_LIST, "[{\"id\":9,\"name\":\"旧书\",\"cover\":\"\"}]");
        // server stopped: the cached list stays, with the network error
        nav(panel, R.drawable.nav_today);
        FreshApp.idle();
        assertEquals("旧书", ((Book) books(panel).getAdapter().getItem(0)).name);
        // loopj tries a refused connection 6 times, 1.5 s apart
        assertTrue(FreshApp.waitUntil(BooksTest::refused) || FreshApp.waitUntil(BooksTest::refused));
        // The failed request leaves the cached list untouched, both on screen and in the cache.
        assertEquals(1, books(panel).getAdapter().getCount());
        assertTrue(Cache.get(Book.CACHE_KEY_BOOK_LIST).contains("旧书"));

        server = StubServer.start(80);
        nav(panel, R.drawable.nav_today);
        // the cached list shows as the page is made, before the server's answer is handled
        for (int i = 0; i < 100 && (books(panel) == null || books(panel).getAdapter() == null); i++) shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("旧书", ((Book) books(panel).getAdapter().getItem(0)).name);
        // The progress bar stays hidden because cached books are already shown.
        assertEquals(View.GONE, panel.findViewById(R.id.pb).getVisibility());
        assertTrue(FreshApp.waitUntil(() -> books(panel).getAdapter().getCount() == 2));
        assertEquals("每日灵粮", ((Book) books(panel).getAdapter().getItem(0)).name);
    }

    @Test
    public void verseReferencesInTheTextBecomeLinks() throws Exception {
        // The content has a linked image whose title is a reference, then references separated by
        // full-width semicolons: a verse, a verse range, a repeat, a chapter range and a name
        // followed by a space.
        server = serve(book(article(101, day(0), "2015-01-01 08:00:00", "经文",
                "<a href=\"http://media.example/x\" title=\"创1:1\"><img src=\"http://media.example/none.png\" /></a>"
                + "<p>诗篇23:1；约翰福音3:16-18；诗篇23:1；创1-2；罗 8</p>")));
        PanelActivity panel = openBook(0);
        assertTrue(FreshApp.waitUntil(() -> page(panel).contains("经文")));
        String page = page(panel);
        // Everything from the pre block to the end of the page is compared.
        String body = page.substring(page.indexOf("<pre>"));
        // The image is blanked and hidden on error, while the anchor's title is left as it is;
        // every reference in the text is linked, the repeat included, and the space in the last
        // one is removed.
        assertEquals("<pre><a href=\"http://media.example/x\" title=\"创1:1\"><img  onerror=\"this.style.display='none';\" src=\"about:blank\" /></a><p>"
                + link("诗篇23:1") + "；" + link("约翰福音3:16-18") + "；" + link("诗篇23:1") + "；" + link("创1-2") + "；" + link("罗8")
                + "</p></pre></body></html>", body);
    }
}
