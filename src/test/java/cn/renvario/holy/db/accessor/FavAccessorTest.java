/*
 * Checks how FavAccessor saves local and remote favourites, chooses which rows go up in a batch
 * commit, and applies the server's per-row commit answers. Rows are read back through
 * FavJobsTest.query as a uuid-ordered list of uuid, status, lang, rev and title, so each expected
 * string is a snapshot of the whole table. FreshApp.reset runs first so the table starts empty.
 */
package cn.renvario.holy.db.accessor;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.renvario.holy.FreshApp;
import cn.renvario.holy.fragments.fav.FavJobsTest;
import cn.renvario.holy.model.read.fav.Fav;
import cn.renvario.holy.service.sync.CommitResponse;

/** Favourite sync rules: what is sent, and how the server's update and commit answers change the rows. */
@RunWith(RobolectricTestRunner.class)
public class FavAccessorTest {

    @Test
    public void updateAndCommitAnswersAreAppliedToRows() throws Exception {
        FreshApp.reset();
        // Four local favs (rev 0) and two remote ones (rev 5), all with status 1.
        FavAccessor.saveFavs(list(fav("a", 1, false), fav("b", 1, false), fav("c", 1, false), fav("d", 1, false),
                fav("r", 1, true), fav("s", 1, true)));
        // from the server: a change to r, a deletion of s, a fav not seen before
        FavAccessor.saveFavs(list(fav("r", 3, true), fav("s", 2, true), fav("t", 3, true)));
        // Saving d locally again with status 2 updates its existing row: the snapshot shows d at
        // status 2 while it keeps rev 0.
        Fav deleted = fav("d", 2, false);
        FavAccessor.saveFavs(list(deleted));
        // Trace: r is replaced by its newer remote copy (title r3, stored status 0), s arriving
        // with status 2 is removed, and t is added with status 0 and rev 5. Local rows a to d keep
        // the status they were saved with.
        assertEquals("[a 1 1 0 t1, b 1 1 0 t1, c 1 1 0 t1, d 2 1 0 t1, r 0 1 5 r3, t 0 1 5 t3]", rows());
        assertEquals("only a remote fav brings its time", "[r, t]",
                FavJobsTest.query("SELECT uuid FROM fav WHERE timestamp = '2000-01-01 08:00:00' ORDER BY uuid").toString());

        // Only the four local rows are pending; remote rows are never sent back.
        ArrayList<Fav> pending = FavAccessor.getBatchCommitFavs();
        assertEquals(4, pending.size());
        // Pending favs get revisions numbered upward from one past the highest stored rev of 5, in
        // the order a, b, c, d, which is why get(3) below is d.
        assertEquals(Arrays.asList(6, 7, 8, 9), Arrays.asList(pending.get(0).getRevision(), pending.get(1).getRevision(),
                pending.get(2).getRevision(), pending.get(3).getRevision()));
        assertEquals("a deletion carries no verse", null, pending.get(3).getVerse());

        // as Gson reads the answer: 0 accepted, -1 delete here; any other value leaves the row
        ArrayList<CommitResponse> answers = new Gson().fromJson("[{uuid:a,rev:20,status:0},{uuid:b,rev:21,status:-1},"
                + "{uuid:c,rev:22,status:2},{uuid:d,rev:23,status:-1},{uuid:x,rev:24,status:0}]",
                new TypeToken<ArrayList<CommitResponse>>() { }.getType());
        // Per answer: a (status 0) takes the server's rev 20 and status 0, b and d (status -1) are
        // deleted, c (status 2) is untouched, and x matches no row and changes nothing.
        FavAccessor.commitCallback(answers);
        assertEquals("[a 0 1 20 t1, c 1 1 0 t1, r 0 1 5 r3, t 0 1 5 t3]", rows());
    }

    private static String rows() {
        return FavJobsTest.query("SELECT uuid, status, lang, rev, title FROM fav ORDER BY uuid").toString();
    }

    private static Fav fav(String uuid, int status, boolean remote) {
        Fav f = new Fav();
        f.setUuid(uuid);
        f.setVerse("43 3:16");
        // r and t get titles that carry their status (r saved with status 3 is titled r3), so the
        // snapshot shows which remote copy was kept. Every other fav is titled t1.
        f.setTitle(uuid.equals("r") || uuid.equals("t") ? uuid + status : "t1");
        f.setStatus(status);
        // Remote favs carry rev 5 and local ones rev 0, the rev the snapshot expects for rows not
        // yet committed.
        f.setRevision(remote ? 5 : 0);
        f.setLang(1);
        f.setTimestamp("2000-01-01 08:00:00");
        f.setRemote(remote);
        return f;
    }

    private static ArrayList<Fav> list(Fav... favs) {
        return new ArrayList<Fav>(Arrays.asList(favs));
    }
}
