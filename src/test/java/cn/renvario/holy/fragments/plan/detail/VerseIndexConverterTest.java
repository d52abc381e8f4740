/*
 * Checks VerseIndexConverter's tables and conversions. It tests name lookup for all 66 books in
 * four naming arrays, the conversion of numeric references such as "43 3:16-18" into full or short
 * book names, the handling of unknown input, and the total of the per-book chapter counts.
 */
package cn.renvario.holy.fragments.plan.detail;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VerseIndexConverterTest {

    @Test
    public void namesAndAbbreviationsRoundTrip() {
        // Books are numbered from 1 to 66, so the name arrays are indexed from 1 and each name or
        // abbreviation must map back to its own number.
        for (int book = 1; book <= 66; book++) {
            assertEquals(book, VerseIndexConverter.getBookIdByName(VerseIndexConverter.ZH_CN_BIBLE_BOOK_NAME[book]));
            assertEquals(book, VerseIndexConverter.getBookIdByName(VerseIndexConverter.ZH_CN_BIBLE_BOOK_ABBR[book]));
            assertEquals(book, VerseIndexConverter.getBookIdByName(VerseIndexConverter.EN_BIBLE_BOOK_NAME[book]));
            assertEquals(book, VerseIndexConverter.getBookIdByName(VerseIndexConverter.EN_BIBLE_BOOK_ABBR[book]));
        }
    }

    @Test
    public void numericExpressionToNamesAndBack() {
        // Only the book number is replaced; the chapter and verse part, ranges and commas
        // included, is kept as given.
        assertEquals("约 3:16-18", VerseIndexConverter.convertToAbbr("43 3:16-18"));
        assertEquals("创世记 1:3-5,8", VerseIndexConverter.convert("1 1:3-5,8"));
        String abbr = VerseIndexConverter.convertToAbbr("62 2");
        // The book part of the abbreviation runs up to the first space, and looking it up must
        // give the book number back.
        assertEquals(62, VerseIndexConverter.getBookIdByName(abbr.substring(0, abbr.indexOf(' '))));
    }

    @Test
    public void unknownNameAndBookAreLeftAlone() {
        // An unknown name gives 0, which is not a valid book number.
        assertEquals(0, VerseIndexConverter.getBookIdByName("不知道"));
        // A book number outside 1 to 66 has no name, so the expression is returned unchanged.
        assertEquals("99 1:1", VerseIndexConverter.convert("99 1:1"));
    }

    @Test
    public void chapterCountsCoverTheWholeBible() {
        int total = 0;
        for (int count : VerseIndexConverter.BIBLE_BOOK_CHAPTER_COUNT) total += count;
        assertEquals(1189, total);
    }
}
