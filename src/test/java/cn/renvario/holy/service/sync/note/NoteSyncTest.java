/*
 * Tests note sync by NoteService against two servers. One is the StubServer on port 80, used after
 * FreshApp.logIn and also called by a second client. The other is a bare JDK HttpServer that
 * records each request and answers []. sync() calls App.syncNote, runs the recorded NoteService
 * start and waits until the service stops itself, so every check after it sees a finished sync.
 * Notes are created through NoteAccessor and read back from the note table, where status and rev
 * show what was sent and how it settled.
 */
package cn.renvario.holy.service.sync.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;

import cn.renvario.holy.App;
import cn.renvario.holy.FreshApp;
import cn.renvario.holy.PanelActivity;
import cn.renvario.holy.db.ReadDBHelper;
import cn.renvario.holy.db.accessor.NoteAccessor;
import cn.renvario.holy.model.user.User;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** M3: a logged-in user's notes go to the server stand-in and another device's notes come back. */
@RunWith(RobolectricTestRunner.class)
public class NoteSyncTest {

    private StubServer server;
    /**
     * Only the second test opens this server; tearDown stops it with no delay.
     */
    private HttpServer silent;
    private PanelActivity panel;

    @Before
    public void setUp() throws Exception {
        panel = FreshApp.start();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
        if (silent != null) silent.stop(0);
    }

    /** The NoteService start the app asked for, if any (other services' starts are skipped). */
    private static Intent noteServiceStart() {
        Intent i;
        // Drains the recorded starts as it goes, so a second call returns null until the app asks
        // again, and starts of other services are discarded.
        while ((i = shadowOf(App.get()).getNextStartedService()) != null) {
            if (NoteService.class.getName().equals(i.getComponent().getClassName())) return i;
        }
        return null;
    }

    /** App.syncNote(), with the host running the service it starts until the service stops itself. */
    private static void sync() throws Exception {
        App.get().syncNote();
        // startCommand(0, 1) delivers the start with startId 1; get() returns the service instance
        // so its shadow can report whether it stopped itself.
        NoteService service = Robolectric.buildService(NoteService.class, noteServiceStart()).create().startCommand(0, 1).get();
        assertTrue(FreshApp.waitUntil(() -> shadowOf(service).isStoppedBySelf()));
    }

    private static long note(String raw) {
        Note n = new Note();
        n.setVerses("约 3:16");
        n.setRaw(raw);
        n.setSummary(Note.parseTitle(raw));
        // Returns the new row id, which row() uses as its key and the tests later cast to int for
        // NoteAccessor.get.
        return NoteAccessor.save(n);
    }

    /** The other device: the same account, talking to the server directly. */
    private static JsonArray otherDevice(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Token", User.get().getToken());
        c.setRequestProperty("X-Uid", User.get().getUid());
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 fails here, before the body is parsed as a JSON array.
        assertEquals(200, c.getResponseCode());
        return JsonParser.parseReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)).getAsJsonArray();
    }

    private static Cursor row(long id) {
        // The columns are raw, summary, status and rev, at indexes 0 to 3. If no row matches,
        // moveToFirst returns false, which the deletion checks test for.
        Cursor c = ReadDBHelper.get().getDb().rawQuery("SELECT raw, summary, status, rev FROM note WHERE id = " + id, null);
        c.moveToFirst();
        return c;
    }

    @Test
    public void notesGoToTheServerAndComeBackFromAnotherDevice() throws Exception {
        server = StubServer.start(80);
        long a = note("神爱世人\n甲"), b = note("神爱世人\n乙"), c = note("神爱世人\n丙");
        // While logged out, syncNote records no NoteService start.
        App.get().syncNote();
        assertNull("logged out: no sync", noteServiceStart());

        FreshApp.logIn(panel, server, "notes@mail.example");
        // The loop compares rev with id. That holds only because the fresh table gives ids 1, 2
        // and 3 in the same order in which the server numbers the uploads.
        sync();
        for (long id : new long[]{a, b, c}) {
            Cursor r = row(id);
            assertEquals(0, r.getInt(2));
            assertEquals(id, r.getInt(3)); // server revisions 1, 2, 3
            r.close();
        }
        assertEquals("您的笔记成功同步到服务器 :)", ShadowToast.getTextOfLatestToast());

        // here: b edited, c deleted, d added; elsewhere: e written in the old JSON form
        Note nb = NoteAccessor.get((int) b);
        nb.setRaw("神爱世人\n乙改");
        NoteAccessor.update(nb);
        NoteAccessor.delete(NoteAccessor.get((int) c));
        long d = note("耶和华是我的牧者\n丁");
        String e = "eeeeeeeeeeeeeeeeeeeeeeeeeeeeeeee";
        // The other device commits note e at server revision 4, with raw in the older form: a JSON
        // object whose content field holds the text.
        otherDevice("POST", "/note/batchCommit", "[{\"uuid\":\"" + e + "\",\"verses\":\"诗 23:1\",\"method\":0,\"rank\":0,"
                + "\"raw\":\"{\\\"content\\\":\\\"耶和华是我的牧者\\\\n戊\\\"}\",\"deviceId\":\"device-2\",\"timestamp\":\"2026-01-01 08:00:00\",\"status\":1,\"rev\":1}]");

        // In the second sync the download of e comes first and takes revision 4. The uploads then
        // get 5 for b's edit, 6 for c's deletion and 7 for d, which is why b and d read 5 and 7.
        // The other device, asking for changes after 4, sees those three rows in that order.
        sync();
        Cursor r = row(b);
        assertEquals("神爱世人\n乙改", r.getString(0));
        assertEquals(0, r.getInt(2));
        assertEquals(5, r.getInt(3));
        r.close();
        r = row(c);
        // A committed deletion removes the local row rather than keeping it with status 2.
        assertFalse("deletion committed, row gone", r.moveToFirst());
        r.close();
        r = row(d);
        assertEquals(0, r.getInt(2));
        assertEquals(7, r.getInt(3));
        r.close();
        // e is looked up by uuid because its local id is assigned by the download. The stored raw
        // is the plain text taken out of the old JSON form, and deviceId keeps the value the other
        // device sent.
        r = ReadDBHelper.get().getDb().rawQuery("SELECT raw, summary, status, rev, deviceId FROM note WHERE uuid = ?", new String[]{e});
        assertTrue(r.moveToFirst());
        assertEquals("耶和华是我的牧者\n戊", r.getString(0));
        assertEquals("耶和华是我的牧者", r.getString(1));
        assertEquals(0, r.getInt(2));
        assertEquals(4, r.getInt(3));
        assertEquals("device-2", r.getString(4));
        r.close();

        // the other device now sees the edit, the deletion and the addition
        JsonArray seen = otherDevice("GET", "/note/batchUpdate?rev=4", null);
        assertEquals(3, seen.size());
        JsonObject edit = seen.get(0).getAsJsonObject(), del = seen.get(1).getAsJsonObject(), add = seen.get(2).getAsJsonObject();
        assertEquals("神爱世人\n乙改", edit.get("raw").getAsString());
        // Status values as the server returns them: 3 for the edit, 2 for the deletion, 1 for the
        // addition.
        assertEquals(3, edit.get("status").getAsInt());
        assertEquals(2, del.get("status").getAsInt());
        assertEquals("耶和华是我的牧者\n丁", add.get("raw").getAsString());
        assertEquals(1, add.get("status").getAsInt());
    }

    @Test
    public void commitSendsEachStatusAndAnEmptyAnswerSettlesEveryRow() throws Exception {
        // a server that takes everything and answers every call with []
        List<String> asked = new ArrayList<>();
        // Binds the same port 80 as StubServer. Each exchange records the request URI and body
        // joined by a space, then answers status 200 with an empty JSON array.
        silent = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        silent.createContext("/", ex -> {
            asked.add(ex.getRequestURI() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] out = "[]".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        silent.start();
        User user = new User();
        user.setUid("uuuuuuuuuuuuuuuuuuuuuuuuuuuuuuuu");
        user.setToken("tttttttttttttttttttttttttttttttt");
        // The test relies on a saved User with a uid and a token being enough for syncNote to
        // start the service, with no login exchange.
        user.save();

        long synced = note("神爱世人\n已同步"), added = note("神爱世人\n新增"), edited = note("神爱世人\n修改"), deleted = note("神爱世人\n删除");
        SQLiteDatabase db = ReadDBHelper.get().getDb();
        // States are set by hand: synced at status 0 and rev 6, the highest local revision; edited
        // at status 3; deleted at status 2. added keeps what save gave it, which the commit shows
        // as status 1.
        db.execSQL("UPDATE note SET status = 0, rev = 6 WHERE id = ?", new Object[]{synced});
        db.execSQL("UPDATE note SET status = 3, rev = 2 WHERE id = ?", new Object[]{edited});
        db.execSQL("UPDATE note SET status = 2, rev = 3 WHERE id = ?", new Object[]{deleted});
        sync();

        // There are exactly two requests: a download from the local maximum revision 6, whose
        // empty body leaves the trailing space, then one commit.
        assertEquals(2, asked.size());
        assertEquals("/note/batchUpdate?rev=6 ", asked.get(0));
        assertTrue(asked.get(1).startsWith("/note/batchCommit "));
        // 18 is the length of the path /note/batchCommit (17 characters) plus the space, so what
        // remains is the JSON body.
        JsonArray sent = JsonParser.parseString(asked.get(1).substring(18)).getAsJsonArray();
        assertEquals(3, sent.size()); // the synced row is not sent
        // Rows are sent in id order (added, edited, deleted), and each takes the next revision
        // after the local maximum 6, giving 7, 8 and 9.
        JsonObject add = sent.get(0).getAsJsonObject(), mod = sent.get(1).getAsJsonObject(), del = sent.get(2).getAsJsonObject();
        assertEquals("神爱世人\n新增", add.get("raw").getAsString());
        assertEquals("约 3:16", add.get("verses").getAsString());
        assertEquals(1, add.get("status").getAsInt());
        assertEquals(7, add.get("rev").getAsInt()); // the local maximum, counted on
        assertEquals("神爱世人\n修改", mod.get("raw").getAsString());
        assertEquals(3, mod.get("status").getAsInt());
        assertEquals(8, mod.get("rev").getAsInt());
        assertEquals(2, del.get("status").getAsInt());
        assertEquals(9, del.get("rev").getAsInt());
        assertEquals(32, del.get("uuid").getAsString().length());
        assertTrue(del.has("timestamp"));
        // A deletion carries only identity and time (uuid, timestamp, status and rev) and no note
        // content.
        assertFalse(del.has("raw") || del.has("verses"));

        // no answers: each sent row settles at the revision it was sent with, the deletion goes
        for (long[] expect : new long[][]{{synced, 6}, {added, 7}, {edited, 8}}) {
            Cursor r = row(expect[0]);
            assertEquals(0, r.getInt(2));
            assertEquals(expect[1], r.getInt(3));
            r.close();
        }
        Cursor r = row(deleted);
        assertFalse(r.moveToFirst());
        r.close();
    }
}
