/*
 * Holds one parsed verse reference (a book, a chapter, and either a verse, a verse range or a
 * chapter range) and turns it back into text, HTML anchor links, or the verse numbers it covers.
 * References come from AutoVerseRefLinker for free text, or from simpleVerseHref for the numeric
 * "book chapter:verse" form. The book id is resolved from bookName on first use.
 */
package cn.renvario.holy.fragments.note;

import android.text.TextUtils;

import cn.renvario.holy.fragments.plan.detail.VerseIndexConverter;

import java.util.ArrayList;

public class VerseHref {
    public String original;
    public String bookName;
    private int book;
    public int chapter;
    /**
     * -1 marks an unset field. toString tests for values above zero, and the verse-list methods
     * test chapterEnd against -1.
     */
    public int verseStart = -1;
    public int verseEnd = -1;
    public int chapterEnd = -1;
    public int posEnd = -1;

    public static VerseHref singleVerseHref(String verse) {
        AutoVerseRefLinker autoVerseRefLinker = new AutoVerseRefLinker();
        return autoVerseRefLinker.singleAutoLink(verse);
    }

    /**
     * Parses a numeric form such as "1 3:16-18" into book 1, chapter 3 and verses 16 to 18, while
     * "1 3:16" sets only verseStart. Text without both a space and a colon gives null, and
     * non-numeric parts throw NumberFormatException. bookName is left unset here.
     */
    public static VerseHref simpleVerseHref(String verse) {
        VerseHref verseHref = null;
        if (verse.contains(" ") && verse.contains(":")) {
            verseHref = new VerseHref();
            verseHref.book = Integer.valueOf(verse.split(" ")[0]);
            verseHref.chapter = Integer.valueOf(verse.split(" ")[1].split(":")[0]);
            String tmp = verse.split(":")[1];
            if (tmp.contains("-")) {
                String[] s = tmp.split("-");
                if (!TextUtils.isEmpty(s[0])) {
                    verseHref.verseStart = Integer.valueOf(s[0]);
                    if (s.length > 1) {
                        verseHref.verseEnd = Integer.valueOf(s[1]);
                    }
                }
            } else {
                verseHref.verseStart = Integer.valueOf(tmp);
            }
        }
        return verseHref;
    }

    @Override
    public String toString() {
        return toString("");
    }

    /**
     * With a chapter range, verses are dropped: bookName "John", chapter 3 and chapterEnd 4 with
     * an empty split give "John3-4". Otherwise a verseEnd that is not above verseStart is omitted,
     * so 16 to 16 prints as ":16".
     */
    public String toString(String split) {
        StringBuilder sb = new StringBuilder();
        if (chapterEnd > 0) {
            sb.append(bookName).append(split).append(chapter).append("-").append(chapterEnd);
        } else {
            sb.append(bookName).append(split).append(chapter);
            if (verseStart > 0) {
                sb.append(":").append(verseStart);
                if (verseEnd > 0 && verseEnd > verseStart) {
                    sb.append("-").append(verseEnd);
                }
            }
        }
        return sb.toString();
    }

    public String toNoteVerseLink() {
        return "<a>" + toString(" ") + "</a>";
    }

    public String toBookVerseLink() {
        return "<a href=\"javascript:gotoVerse('" + toString() + "');\">" + toString() + "</a>";
    }

    /**
     * 0 means unresolved. simpleVerseHref sets the id directly, and other references look it up
     * from bookName on the first call.
     */
    public int getBook() {
        if (book == 0) {
            book = VerseIndexConverter.getBookIdByName(bookName);
        }
        return book;
    }

    /**
     * Returns an empty string for chapter ranges. A range from 16 to 18 gives "16,17,18", and a
     * single verse gives just its number.
     */
    public String getCommaVerses() {
        StringBuilder sb = new StringBuilder();
        if (chapterEnd == -1) {
            if (verseEnd > 1 && verseEnd > verseStart) {
                for (int i = verseStart; i <= verseEnd; i++) {
                    sb.append(",").append(i);
                }
            } else {
                sb.append(",").append(verseStart);
            }
        }
        return sb.toString().length() == 0 ? "" : sb.substring(1);
    }

    /**
     * Follows the same rules as getCommaVerses but returns integers. The result is empty for
     * chapter ranges.
     */
    public ArrayList<Integer> getVerseList() {
        ArrayList<Integer> result = new ArrayList<Integer>();
        if (chapterEnd == -1) {
            if (verseEnd > 1 && verseEnd > verseStart) {
                for (int i = verseStart; i <= verseEnd; i++) {
                    result.add(i);
                }
            } else {
                result.add(verseStart);
            }
        }
        return result;
    }

}
