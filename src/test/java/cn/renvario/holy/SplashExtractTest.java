/*
 * Builds a one-row SQLite database, packs it as a 7z archive, wraps that in a zip and adds the zip
 * as an asset path. It then runs the splash activity's unpack task synchronously against a
 * temporary databases folder. The unpacked database is opened read-only to check that the verse
 * row survived, and the copied archive must be gone from the files directory. The database path is
 * a static field shared by the whole process, so it is pointed at the temp folder and restored in
 * a finally block.
 */
package cn.renvario.holy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.renvario.holy.db.BibleDBHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The splash screen's first-run step: the bundled asset bible_v1.7z is copied to files
 * (FileHelper.copyAssetToFiles) and unpacked by J7zip into the databases folder, where the Bible
 * database must then open and answer queries.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashExtractTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void bundledArchiveBecomesAReadableBibleDb() throws Exception {
        // The source database lives in the temporary folder, and its single row (book 43, chapter
        // 3, verse 16) is what the final query looks up.
        File db = new File(tmp.getRoot(), "made.db");
        SQLiteDatabase made = SQLiteDatabase.openOrCreateDatabase(db, null);
        made.execSQL("CREATE TABLE verse (book INTEGER, chapter INTEGER, verse INTEGER, content TEXT)");
        made.execSQL("INSERT INTO verse VALUES (?, ?, ?, ?)", new Object[] { 43, 3, 16, "神爱世人" });
        made.close();

        // The archive, as the asset bible_v1.7z of an extra asset path (it takes precedence).
        File archive = new File(tmp.getRoot(), "bible_v1.7z");
        SevenZOutputFile out = new SevenZOutputFile(archive);
        // The entry name bible_v1.db is the file name the query below opens in the databases
        // folder.
        out.putArchiveEntry(out.createArchiveEntry(db, "bible_v1.db"));
        out.write(Files.readAllBytes(db.toPath()));
        out.closeArchiveEntry();
        out.close();
        // The 7z file is wrapped again under an assets/ prefix in a zip, so the asset manager
        // serves it under the name bible_v1.7z.
        File assets = new File(tmp.getRoot(), "assets.zip");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(assets));
        zip.putNextEntry(new ZipEntry("assets/bible_v1.7z"));
        zip.write(Files.readAllBytes(archive.toPath()));
        zip.closeEntry();
        zip.close();
        App.get().getAssets().addAssetPath(assets.getPath());

        File databases = tmp.newFolder("databases");
        String sandbox = BibleDBHelper.SANDBOX_DATABASE_PATH;
        // The trailing separator matters because the path is joined to a file name by plain string
        // concatenation, as the DATABASE_NAME check in StartJobsTest shows.
        BibleDBHelper.SANDBOX_DATABASE_PATH = databases.getPath() + "/";
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).get();
            // doInBackground is called directly on the test thread, so extraction has finished
            // before the next statement, with no executor or looper involved.
            splash.new UnZipBibleDataTask().doInBackground();
        } finally {
            // Restored even if extraction throws, so other tests in the same process see the
            // original path.
            BibleDBHelper.SANDBOX_DATABASE_PATH = sandbox;
        }

        SQLiteDatabase bible = SQLiteDatabase.openDatabase(new File(databases, "bible_v1.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        Cursor c = bible.rawQuery("SELECT content FROM verse WHERE book = ? AND chapter = ? AND verse = ?",
                new String[] { "43", "3", "16" });
        assertTrue(c.moveToFirst());
        assertEquals("神爱世人", c.getString(0));
        c.close();
        bible.close();
        // The archive copied into the files directory must have been removed once it was unpacked.
        assertFalse(new File(App.get().getFilesDir(), "bible_v1.7z").exists());
    }
}
