/*
 * Checks that FavListSortActionProvider.sort and FavTagSortActionProvider.sort order their lists
 * by the sort id stored through LastReading. Each id is stored, a list is sorted, and the sorted
 * uuids or tag names are joined into one string and compared with the expected order.
 */
package cn.renvario.holy.fragments.fav.actionprovider;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.renvario.holy.model.read.fav.Fav;
import cn.renvario.holy.model.read.fav.FavTag;
import cn.renvario.holy.pref.LastReading;

/** Each sort order of the favourites list and of the tag list, as the sort menus store it. */
@RunWith(RobolectricTestRunner.class)
public class FavSortTest {

    @Test
    public void eachListSortOrder() {
        // The timestamps put c, a, b in ascending time, so ids 0 and 1 expect "cab" and "bac";
        // book numbers 9, 10 and 43 give "bca" for Bible order and "acb" in reverse.
        List<Fav> favs = Arrays.asList(fav("a", "43 3:16", "爱", "2024-01-02 00:00:00"),
                fav("b", "9 1:1", "", "2024-01-03 00:00:00"), fav("c", "10 2:1", "光", "2024-01-01 00:00:00"));
        // time, book name pinyin (约翰福音 yhfy, 撒母耳记上 smejs, 下 smejx), title pinyin (untitled first), Bible order
        String[] expected = {"cab", "bac", "bca", "acb", "bac", "cab", "bca", "acb"};
        // The id is stored before every sort, because the sort takes its order from LastReading.
        for (int id = 0; id < expected.length; id++) {
            LastReading.setLastFav__List__SortId(id);
            assertEquals(FavActionProvider.SORT_LIST_TEXTS[id], expected[id], sortList(favs));
        }
        // Id 9 lies past the eight known orders, and the getter then reports 0.
        LastReading.setLastFav__List__SortId(9);
        assertEquals("an unknown id falls back to time ascending", "cab", sortList(favs));
        assertEquals(0, FavActionProvider.getLast__List__SortId());
    }

    @Test
    public void eachTagSortOrder() {
        // By name in pinyin the order is chuang, quan, xin (ids 0 and 1); by count 2, 3, 5 (ids 2
        // and 3).
        String[] expected = {"[创造, 全部, 信心]", "[信心, 全部, 创造]", "[信心, 创造, 全部]", "[全部, 创造, 信心]"};
        for (int id = 0; id < expected.length; id++) {
            LastReading.setLastFav__Tag__SortId(id);
            // The list is rebuilt on each pass, so every id sorts the same starting order.
            List<FavTag> tags = Arrays.asList(new FavTag("全部", 5), new FavTag("信心", 2), new FavTag("创造", 3));
            FavTagSortActionProvider.sort(tags);
            List<String> names = new ArrayList<String>();
            for (FavTag t : tags) {
                names.add(t.name);
            }
            assertEquals(FavActionProvider.SORT_TAG_TEXTS[id], expected[id], names.toString());
        }
    }

    private static String sortList(List<Fav> favs) {
        // The list is copied so the shared input keeps its order from one id to the next.
        List<Fav> sorted = new ArrayList<Fav>(favs);
        FavListSortActionProvider.sort(sorted);
        StringBuilder sb = new StringBuilder();
        for (Fav f : sorted) {
            sb.append(f.getUuid());
        }
        return sb.toString();
    }

    private static Fav fav(String uuid, String verse, String title, String timestamp) {
        Fav f = new Fav();
        f.setUuid(uuid);
        f.setVerse(verse);
        f.setTitle(title);
        f.setTimestamp(timestamp);
        return f;
    }
}
