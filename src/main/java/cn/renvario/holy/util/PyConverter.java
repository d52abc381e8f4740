package cn.renvario.holy.util;

import android.content.Context;

import java.io.UnsupportedEncodingException;

/**
 * Pinyin sort keys: each Chinese character becomes the first letter of its pinyin, found from its
 * GB2312 code (level-1 characters are ordered by pinyin), so "创世记" gives "csj". Other characters
 * are kept, lower-cased.
 */
public class PyConverter {

    /** GB2312 codes where each initial's block starts, the last value ends the level-1 block. */
    private static final int[] STARTS = {0xB0A1, 0xB0C5, 0xB2C1, 0xB4EE, 0xB6EA, 0xB7A2, 0xB8C1, 0xB9FE, 0xBBF7,
            0xBFA6, 0xC0AC, 0xC2E8, 0xC4C3, 0xC5B6, 0xC5BE, 0xC6DA, 0xC8BB, 0xC8F6, 0xCBFA, 0xCDDA, 0xCEF4,
            0xD1B9, 0xD4D1, 0xD7FA};
    private static final String INITIALS = "abcdefghjklmnopqrstwxyz";
    /** Level-2 characters (ordered by radical, not pinyin) used in the book names. */
    private static final String EXTRA = "箴z珥e迦j腓f";

    /**
     * The code-range table needs nothing loaded; kept so callers can prepare the converter.
     */
    public static void init(Context context) {
    }

    public static String cn2Spell(String chinese) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < chinese.length(); i++) {
            sb.append(initial(chinese.charAt(i)));
        }
        return sb.toString();
    }

    private static char initial(char c) {
        if (c < 0x80) return Character.toLowerCase(c);
        int extra = EXTRA.indexOf(c);
        if (extra >= 0 && extra % 2 == 0) return EXTRA.charAt(extra + 1);
        try {
            byte[] b = String.valueOf(c).getBytes("GB2312");
            if (b.length == 2) {
                int code = ((b[0] & 0xff) << 8) | (b[1] & 0xff);
                for (int i = 0; i < INITIALS.length(); i++) {
                    if (code >= STARTS[i] && code < STARTS[i + 1]) return INITIALS.charAt(i);
                }
            }
        } catch (UnsupportedEncodingException ignored) {
        }
        return c;
    }
}
