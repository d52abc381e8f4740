package cn.renvario.holy.model.read.fav;

import static org.junit.Assert.assertEquals;

import cn.renvario.holy.db.accessor.FavAccessor;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FavTest {

    @Test
    public void savedFavIsReadBackForCommit() {
        Fav fav = new Fav();
        fav.setUuid("fav-test-1");
        fav.setVerse("43 3:16-18");
        fav.setVerseContent("神爱世人");
        fav.setTag("爱,信心");
        fav.setTitle("约翰福音");
        fav.setStatus(1);
        fav.setRevision(0);
        ArrayList<Fav> favs = new ArrayList<Fav>();
        favs.add(fav);
        FavAccessor.saveFavs(favs);

        ArrayList<Fav> pending = FavAccessor.getBatchCommitFavs();
        assertEquals(1, pending.size());
        Fav read = pending.get(0);
        assertEquals("fav-test-1", read.getUuid());
        assertEquals("43 3:16-18", read.getVerse());
        assertEquals("爱,信心", read.getTag());
        assertEquals(1, read.getRevision().intValue());
    }
}
