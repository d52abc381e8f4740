/*
 * Drives the music panel of a freshly started PanelActivity, with the real MusicPlayService bound
 * to it and audio fetched from a local server on port 80. Robolectric's media player treats every
 * source as 30000 ms long with no preparation delay, so idling the main looper for 31 s carries
 * playback past the end of a chapter. The helpers open the panel, click a control and idle, ask
 * the bound service whether it is playing, compare the chapter file on storage with the served
 * bytes, and inflate the current notification's layout so its texts and buttons can be read and
 * clicked. The tests cover playing and pausing, seeking, turning chapters from the panel and the
 * notification, choosing an audio edition, play modes, failed and interrupted downloads, the sleep
 * timer, sharing, and how play paths and links are built.
 */
package cn.renvario.holy.service.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.renvario.holy.App;
import cn.renvario.holy.FreshApp;
import cn.renvario.holy.PanelActivity;
import cn.renvario.holy.R;
import cn.renvario.holy.db.Storage;
import cn.renvario.holy.pref.LastReading;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * C1-C5: the chapter's audio, fetched from the stand-in of d.scripture-audio.example by the bound
 * MusicPlayService and played by the host's media player (every source reads as 30 s long).
 */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayTest {

    /**
     * This is the root of the server's data; served() reads the expected audio from its bible
     * subfolder, using the same property and default as the download tests.
     */
    static final File FILES = new File(System.getProperty("stubserver.data", "stubs/server/data"), "files");

    private StubServer server;
    private View music;

    @Before
    public void setUp() throws Exception {
        // Makes Robolectric bind the real service when the activity binds. tearDown clears the
        // property so it does not leak into other test classes.
        System.setProperty("robolectric.bindRealServices", "true");
        // Reports external storage as mounted, so code that checks the storage state finds
        // somewhere to write chapter audio.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every data source reads as 30000 ms long with a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        server = StubServer.start(80);
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("robolectric.bindRealServices");
    }

    /** A new install on Genesis 1 with the music panel opened from the bottom bar. */
    private PanelActivity open() throws Exception {
        PanelActivity panel = FreshApp.start();
        // Opens the panel from the bottom bar's sound button; it must be visible before any of its
        // controls are tapped.
        panel.findViewById(R.id.action_bar_sound).performClick();
        FreshApp.idle();
        music = panel.findViewById(R.id.music_panel);
        assertEquals(View.VISIBLE, music.getVisibility());
        return panel;
    }

    private void tap(int id) {
        music.findViewById(id).performClick();
        // Idles after every click, so work posted by the click has run before the test checks
        // anything.
        FreshApp.idle();
    }

    /**
     * Any exception, such as the service not being bound yet, counts as not playing, so this can
     * be polled before binding completes.
     */
    private static boolean playing(PanelActivity panel) {
        try {
            return panel.getMusicService().isPlaying();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The local file for a chapter uses the same relative play path as the server, so stored() and
     * served() refer to the same audio.
     */
    private static File stored(int version, int book, int chapter) {
        return Storage.getMusicFile(MusicPlayService.getPlayPath(version, book, chapter));
    }

    private static byte[] served(int version, int book, int chapter) throws IOException {
        return Files.readAllBytes(new File(FILES, "bible/" + MusicPlayService.getPlayPath(version, book, chapter)).toPath());
    }

    /** Whether the chapter's audio is on the card, whole (the download keeps writing after playback starts). */
    private static boolean downloaded(int version, int book, int chapter) {
        try {
            // Compares the whole contents, so a file that is still being written reads as not
            // downloaded. A missing file raises IOException and also gives false, so polling keeps
            // waiting.
            return Arrays.equals(served(version, book, chapter), Files.readAllBytes(stored(version, book, chapter).toPath()));
        } catch (IOException e) {
            return false;
        }
    }

    /** The ongoing notification's view, as the status bar shows it. */
    private static View notification() {
        NotificationManager nm = (NotificationManager) App.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes the first notification and applies its RemoteViews to a real view, rebuilt on
        // every call, so texts and buttons always reflect the latest notification.
        return shadowOf(nm).getAllNotifications().get(0).contentView.apply(App.get(), null);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void listenPauseSeekAndTurnChapters() throws Exception {
        PanelActivity panel = open();
        tap(R.id.music_play);
        // Waits for playback and for the file to be complete, because the download keeps writing
        // after playback has started.
        assertTrue(FreshApp.waitUntil(() -> playing(panel) && downloaded(0, 1, 1)));
        assertEquals("暂停", text(music, R.id.music_play));
        assertEquals("创世记第1章", text(notification(), R.id.noti_name));
        assertEquals("正在播放", text(notification(), R.id.noti_status));

        // drag the seek bar forward (by key: 10 s a step)
        SeekBar bar = (SeekBar) music.findViewById(R.id.music_seekbar);
        // With a key increment of 10000 ms, one DPAD_RIGHT press moves the bar forward by 10 s, so
        // the service position must reach at least 10000.
        bar.setKeyProgressIncrement(10000);
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        FreshApp.idle();
        assertTrue(panel.getMusicService().position() >= 10000);

        // the notification's play button pauses, and the panel shows it; the panel's resumes
        notification().findViewById(R.id.noti_play).performClick();
        FreshApp.idle();
        assertFalse(playing(panel));
        assertEquals("已暂停", text(notification(), R.id.noti_status));
        assertEquals("播放", text(music, R.id.music_play));
        tap(R.id.music_play);
        assertTrue(playing(panel));

        // next chapter: its audio was downloaded before (download centre), so it plays from the card
        Files.write(stored(0, 1, 2).toPath(), served(0, 1, 1));
        tap(R.id.music_next);
        assertTrue(FreshApp.waitUntil(() -> playing(panel)));
        assertEquals("创世记 2章", text(music, R.id.music_title));
        assertEquals("创世记第2章", text(notification(), R.id.noti_name));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));  // the page turn ends
        tap(R.id.music_prev);
        assertTrue(FreshApp.waitUntil(() -> playing(panel)));
        // Going back in the player also moves the reading position back to chapter 1.
        assertEquals(1, LastReading.getChapter());
        assertEquals("创世记第1章", text(notification(), R.id.noti_name));

        // the notification's next button: the reader turns with the player, once
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        notification().findViewById(R.id.noti_next).performClick();
        assertTrue(FreshApp.waitUntil(() -> playing(panel)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The reader shows chapter 2 of 50, not 3, so the notification's next button turned the
        // page exactly once.
        assertEquals("创 - 2/50", text(panel.findViewById(R.id.content_frame), R.id.nav_chapter_verse));
        assertEquals(2, LastReading.getChapter());
    }

    @Test
    public void nextAndPrevInSingleChapterMode() throws Exception {
        PanelActivity panel = open();
        // From John 3, the notification's next button moves to chapter 4 and prev moves back to
        // chapter 3.
        panel.getMusicService().playChapter(43, 3);  // as the plan reader plays its chapter
        FreshApp.idle();
        assertEquals("约翰福音第3章", text(notification(), R.id.noti_name));
        notification().findViewById(R.id.noti_next).performClick();
        FreshApp.idle();
        assertEquals("约翰福音第4章", text(notification(), R.id.noti_name));
        notification().findViewById(R.id.noti_prev).performClick();
        FreshApp.idle();
        assertEquals("约翰福音第3章", text(notification(), R.id.noti_name));
        panel.getMusicService().stop();  // no download left to fail after the test
    }

    @Test
    public void chooseAudioEdition() throws Exception {
        PanelActivity panel = open();
        tap(R.id.music_play);
        assertTrue(FreshApp.waitUntil(() -> playing(panel)));
        // Opens the edition list; each entry's view id is its edition index, so id 3 is the
        // edition whose play path begins with niv.
        tap(R.id.music_langs);
        TextView niv = (TextView) music.findViewById(3);
        niv.performClick();
        FreshApp.idle();
        assertEquals(3, LastReading.getMusicVersion());
        // The chosen entry is marked with the line colour, and the new edition's chapter 1 audio
        // is downloaded whole and played.
        assertEquals(App.get().getResources().getColor(R.color.line), niv.getCurrentTextColor());
        assertTrue(FreshApp.waitUntil(() -> playing(panel) && downloaded(3, 1, 1)));
    }

    @Test
    public void repeatOrContinueAndFailedDownloads() throws Exception {
        PanelActivity panel = open();
        // One tap on the mode button switches to single-chapter repeat.
        tap(R.id.music_mode);
        assertEquals("单章循环", text(music, R.id.music_mode));
        assertEquals(IMusicActions.PLAY_MODE_SINGLE_CIRCLE, LastReading.getMusicMode());
        tap(R.id.music_play);
        assertTrue(FreshApp.waitUntil(() -> playing(panel)));
        // After idling past the 30 s length, playback is still on chapter 1 and the position is
        // back under 5 s, so the chapter restarted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(FreshApp.waitUntil(() -> playing(panel)));
        assertEquals(1, LastReading.getChapter());
        assertTrue(panel.getMusicService().position() < 5000);

        // continue: at the end the next chapter follows, whose audio the stand-in doesn't have
        tap(R.id.music_mode);
        assertEquals(IMusicActions.PLAY_MODE_ORDER, LastReading.getMusicMode());
        // At the end of chapter 1 the player moves to chapter 2; the server has no audio for it,
        // so the failure alert appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(FreshApp.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals("创世记 2章", text(music, R.id.music_title));
        assertEquals(2, LastReading.getChapter());
        CharSequence failed = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();

        // without a network the alert says so
        ShadowAlertDialog.reset();
        ConnectivityManager cm = (ConnectivityManager) App.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the alert's message must differ from the download-failure one,
        // and no file is created for chapter 3.
        shadowOf(cm).setActiveNetworkInfo(null);
        tap(R.id.music_next);
        assertTrue(FreshApp.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertNotEquals(failed, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(stored(0, 1, 3).exists());
    }

    @Test
    public void aDownloadBrokenOffHalfWayIsFetchedWholeAgain() throws Exception {
        PanelActivity panel = open();
        // the audio host's first answer ends half-way
        server.stop();
        byte[] audio = served(0, 1, 1);
        ServerSocket host = new ServerSocket(80, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            // Serves connections until the socket is closed in the finally block; i counts
            // connections, and the IOException from accept after close is ignored as well.
            for (int i = 0; !host.isClosed(); i++) {
                try (Socket s = host.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                    // Reads and discards request lines up to the blank line that ends the headers.
                    for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) { }
                    OutputStream out = s.getOutputStream();
                    out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + audio.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    // Every answer declares the full Content-Length, but the first sends only half
                    // the bytes and then closes, e.g. 500 of a 1000-byte file.
                    out.write(audio, 0, i == 0 ? audio.length / 2 : audio.length);
                } catch (IOException e) {
                }
            }
        }).start();
        try {
            tap(R.id.music_play);
            // Passes only if the stored file ends up byte-equal to the served one, so the cut-off
            // download had to be fetched again in full.
            assertTrue(FreshApp.waitUntil(() -> playing(panel) && downloaded(0, 1, 1)));
        } finally {
            host.close();
        }
    }

    @Test
    public void sleepTimer() throws Exception {
        PanelActivity panel = open();
        tap(R.id.music_play);
        assertTrue(FreshApp.waitUntil(() -> playing(panel)));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) App.get().getSystemService(Context.ALARM_SERVICE));

        // The time is taken before the dialog is used, and the trigger time is allowed to differ
        // from it by up to 5000 ms.
        long now = System.currentTimeMillis();
        timer("20", AlertDialog.BUTTON_POSITIVE);
        assertEquals(20, LastReading.getMusicTime());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(now + 20 * 60000, alarm.triggerAtTime, 5000);
        // The negative button cancels the timer, which shows up as the earlier alarm's
        // PendingIntent being cancelled.
        timer("", AlertDialog.BUTTON_NEGATIVE);
        assertTrue(shadowOf(alarm.operation).isCanceled());  // the system drops an alarm whose intent is cancelled

        timer("1", AlertDialog.BUTTON_POSITIVE);
        // Firing a one-minute timer's alarm pauses playback, and the panel's button switches back
        // to play.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        FreshApp.idle();
        assertFalse(playing(panel));
        assertEquals("播放", text(music, R.id.music_play));

        // Text that is not a number is rejected with a toast.
        timer("半小时", AlertDialog.BUTTON_POSITIVE);
        assertEquals("时间输入错误", ShadowToast.getTextOfLatestToast());
    }

    /** The sleep timer's dialog: minutes typed, then a button. */
    private void timer(String minutes, int button) {
        // Opens the sleep timer dialog from the panel, then types into its minute field and clicks
        // the requested button.
        tap(R.id.btn_music_delay);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.music_delay_minute)).setText(minutes);
        dialog.getButton(button).performClick();
        FreshApp.idle();
    }

    @Test
    public void shareChapterAudio() throws Exception {
        PanelActivity panel = open();
        tap(R.id.btn_music_share);
        AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
        // Picks the last item in the share list.
        shadowOf(share).clickOnItem(share.getListView().getCount() - 1);  // 更多
        Intent chooser = shadowOf(panel).getNextStartedActivity();
        // The chooser wraps the actual share intent in EXTRA_INTENT; its text is the chapter
        // title, edition 0's name and a listen link carrying edition 0's version key.
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertEquals("创世记 1章\n" + App.get().getString(R.string.music_version_0)
                + "\nhttp://api.scripture-audio.example/bible/listen?version=chinesebible_hk&book=1&chapter=1", text);
        // The music panel is hidden once sharing has started.
        assertEquals(View.GONE, music.getVisibility());
    }

    @Test
    public void playPathsPerEdition() {
        assertEquals("chinesebible_hk/mp3/创世记/创世记第1章.mp3", MusicPlayService.getPlayPath(0, 1, 1));
        assertEquals("haomuren/mp3/诗篇/诗篇第23章.mp3", MusicPlayService.getPlayPath(1, 19, 23));
        assertEquals("cantonese/mp3/约翰福音/约翰福音第3章.mp3", MusicPlayService.getPlayPath(2, 43, 3));
        assertEquals("niv/Song_of_Songs_2.mp3", MusicPlayService.getPlayPath(3, 22, 2));
        assertEquals("rock/启示录第22章.mp3", MusicPlayService.getPlayPath(4, 66, 22));
        // Edition 5 has no paths of its own and falls back to edition 0's path.
        assertEquals(MusicPlayService.getPlayPath(0, 1, 1), MusicPlayService.getPlayPath(5, 1, 1));
        // The NIV edition's online URL uses English book names, e.g. Genesis_1.
        assertEquals("http://d.scripture-audio.example/bible/niv/Genesis_1.mp3", MusicPlayService.getOnlinePlayUrl(3, 1, 1));

        // the shared link names the edition; the fifth (rock) has no key of its own
        MusicPlayService service = Robolectric.buildService(MusicPlayService.class).create().get();
        LastReading.setMusicVersion(3);
        assertEquals("http://api.scripture-audio.example/bible/listen?version=niv&book=1&chapter=1", service.getMp3Url());
        LastReading.setMusicVersion(4);
        // Edition 4 has no key, so its link uses edition 0's version key.
        assertTrue(service.getMp3Url().contains("version=chinesebible_hk&"));
    }

    @Test
    public void nextChapterAcrossBooks() throws Exception {
        // Starts the app first, so LastReading and the book data are ready before next and prev
        // are called.
        FreshApp.start();
        MusicPlayService service = Robolectric.buildService(MusicPlayService.class).create().get();
        int[][] steps = {  // from book, chapter, by next (1) or prev (-1), to book, chapter
                {1, 50, 1, 2, 1}, {2, 1, -1, 1, 50}, {1, 1, -1, 1, 1}, {66, 22, 1, 66, 22}, {39, 4, 1, 40, 1}, {19, 150, 1, 20, 1}};
        for (int[] s : steps) {
            LastReading.setBook(s[0]);
            LastReading.setChapter(s[1]);
            if (s[2] > 0) service.next(); else service.prev();
            assertEquals(s[3] + " " + s[4], LastReading.getBook() + " " + LastReading.getChapter());
        }
        service.stop();
    }
}
