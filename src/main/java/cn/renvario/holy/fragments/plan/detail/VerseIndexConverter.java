package cn.renvario.holy.fragments.plan.detail;

import cn.renvario.holy.util.PyConverter;

/**
 * The 66 books (index = book id, 1..66; index 0 is empty): Chinese Union Version names and
 * abbreviations, English names and abbreviations, chapter counts, and conversions of the numeric
 * verse expression "<book> <chapter>[:<verses>]" (e.g. "43 3:16-18") used by favs, plans and widgets.
 */
public class VerseIndexConverter {

    public static final String[] ZH_CN_BIBLE_BOOK_NAME = {"",
            "创世记", "出埃及记", "利未记", "民数记", "申命记", "约书亚记", "士师记", "路得记", "撒母耳记上", "撒母耳记下",
            "列王纪上", "列王纪下", "历代志上", "历代志下", "以斯拉记", "尼希米记", "以斯帖记", "约伯记", "诗篇", "箴言",
            "传道书", "雅歌", "以赛亚书", "耶利米书", "耶利米哀歌", "以西结书", "但以理书", "何西阿书", "约珥书", "阿摩司书",
            "俄巴底亚书", "约拿书", "弥迦书", "那鸿书", "哈巴谷书", "西番雅书", "哈该书", "撒迦利亚书", "玛拉基书",
            "马太福音", "马可福音", "路加福音", "约翰福音", "使徒行传", "罗马书", "哥林多前书", "哥林多后书", "加拉太书", "以弗所书",
            "腓立比书", "歌罗西书", "帖撒罗尼迦前书", "帖撒罗尼迦后书", "提摩太前书", "提摩太后书", "提多书", "腓利门书", "希伯来书", "雅各书",
            "彼得前书", "彼得后书", "约翰一书", "约翰二书", "约翰三书", "犹大书", "启示录"};

    public static final String[] ZH_CN_BIBLE_BOOK_ABBR = {"",
            "创", "出", "利", "民", "申", "书", "士", "得", "撒上", "撒下", "王上", "王下", "代上", "代下", "拉", "尼", "斯",
            "伯", "诗", "箴", "传", "歌", "赛", "耶", "哀", "结", "但", "何", "珥", "摩", "俄", "拿", "弥", "鸿", "哈", "番",
            "该", "亚", "玛",
            "太", "可", "路", "约", "徒", "罗", "林前", "林后", "加", "弗", "腓", "西", "帖前", "帖后", "提前", "提后", "多",
            "门", "来", "雅", "彼前", "彼后", "约一", "约二", "约三", "犹", "启"};

    public static final String[] EN_BIBLE_BOOK_NAME = {"",
            "Genesis", "Exodus", "Leviticus", "Numbers", "Deuteronomy", "Joshua", "Judges", "Ruth", "1 Samuel", "2 Samuel",
            "1 Kings", "2 Kings", "1 Chronicles", "2 Chronicles", "Ezra", "Nehemiah", "Esther", "Job", "Psalms", "Proverbs",
            "Ecclesiastes", "Song of Songs", "Isaiah", "Jeremiah", "Lamentations", "Ezekiel", "Daniel", "Hosea", "Joel", "Amos",
            "Obadiah", "Jonah", "Micah", "Nahum", "Habakkuk", "Zephaniah", "Haggai", "Zechariah", "Malachi",
            "Matthew", "Mark", "Luke", "John", "Acts", "Romans", "1 Corinthians", "2 Corinthians", "Galatians", "Ephesians",
            "Philippians", "Colossians", "1 Thessalonians", "2 Thessalonians", "1 Timothy", "2 Timothy", "Titus", "Philemon",
            "Hebrews", "James", "1 Peter", "2 Peter", "1 John", "2 John", "3 John", "Jude", "Revelation"};

    public static final String[] EN_BIBLE_BOOK_ABBR = {"",
            "Gen", "Exod", "Lev", "Num", "Deut", "Josh", "Judg", "Ruth", "1Sam", "2Sam", "1Kgs", "2Kgs", "1Chr", "2Chr",
            "Ezra", "Neh", "Esth", "Job", "Ps", "Prov", "Eccl", "Song", "Isa", "Jer", "Lam", "Ezek", "Dan", "Hos", "Joel",
            "Amos", "Obad", "Jonah", "Mic", "Nah", "Hab", "Zeph", "Hag", "Zech", "Mal",
            "Matt", "Mark", "Luke", "John", "Acts", "Rom", "1Cor", "2Cor", "Gal", "Eph", "Phil", "Col", "1Thess", "2Thess",
            "1Tim", "2Tim", "Titus", "Phlm", "Heb", "Jas", "1Pet", "2Pet", "1John", "2John", "3John", "Jude", "Rev"};

    public static final int[] BIBLE_BOOK_CHAPTER_COUNT = {0,
            50, 40, 27, 36, 34, 24, 21, 4, 31, 24, 22, 25, 29, 36, 10, 13, 10, 42, 150, 31, 12, 8, 66, 52, 5, 48, 12, 14,
            3, 9, 1, 4, 7, 3, 3, 3, 2, 14, 4,
            28, 16, 24, 21, 28, 16, 16, 13, 6, 6, 4, 4, 5, 3, 6, 4, 3, 1, 13, 5, 5, 3, 5, 1, 1, 1, 22};

    /** "43 3:16-18" gives "约翰福音 3:16-18"; an expression without a valid book id is returned as is. */
    public static String convert(String verseExpr) {
        return replaceBook(verseExpr, ZH_CN_BIBLE_BOOK_NAME);
    }

    /** "43 3:16-18" gives "约 3:16-18". */
    public static String convertToAbbr(String verseExpr) {
        return replaceBook(verseExpr, ZH_CN_BIBLE_BOOK_ABBR);
    }

    /** Pinyin sort key of the book name followed by the rest, e.g. "43 3:16" gives "yhfy 3:16". */
    public static String convertToPy(String verseExpr) {
        int book = bookOf(verseExpr);
        return book == 0 ? verseExpr
                : PyConverter.cn2Spell(ZH_CN_BIBLE_BOOK_NAME[book]) + verseExpr.substring(verseExpr.indexOf(' '));
    }

    /**
     * Book id from a Chinese name or abbreviation (as AutoVerseRefLinker finds them), or an English
     * name or abbreviation (any case); 0 when unknown.
     */
    public static int getBookIdByName(String name) {
        if (name == null) return 0;
        String n = name.trim();
        for (int i = 1; i < ZH_CN_BIBLE_BOOK_NAME.length; i++) {
            if (n.equals(ZH_CN_BIBLE_BOOK_NAME[i]) || n.equals(ZH_CN_BIBLE_BOOK_ABBR[i])
                    || n.equalsIgnoreCase(EN_BIBLE_BOOK_NAME[i]) || n.equalsIgnoreCase(EN_BIBLE_BOOK_ABBR[i])) {
                return i;
            }
        }
        return 0;
    }

    private static String replaceBook(String verseExpr, String[] names) {
        int book = bookOf(verseExpr);
        return book == 0 ? verseExpr : names[book] + verseExpr.substring(verseExpr.indexOf(' '));
    }

    /** The leading book id of "<book> <rest>", or 0 when there is none in 1..66. */
    private static int bookOf(String verseExpr) {
        int space = verseExpr == null ? -1 : verseExpr.indexOf(' ');
        if (space < 1) return 0;
        try {
            int book = Integer.parseInt(verseExpr.substring(0, space));
            return book > 0 && book < ZH_CN_BIBLE_BOOK_NAME.length ? book : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
