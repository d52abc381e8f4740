/*
 * Finds Chinese Bible references such as '加 1:1-2' in text with a single regex and turns each
 * match into a VerseHref. A VerseHref holds the matched text, its end offset, the book, the
 * chapter and an optional chapter or verse range. singleAutoLink stops at the first match that
 * parses, while autoLink collects every match; both swallow exceptions and return what they have.
 */
package cn.renvario.holy.fragments.note;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * 自动识别文本中的圣经经文引用, 比如'加 1:1-2', '创1', '创6:5'.
 */
public class AutoVerseRefLinker {
	// $1 - 书名; $2 - 章
	private static Pattern regex = Pattern.compile(
			"("
					+ "创|出|利|民|申|书|士|得|撒上|撒下|王上|王下|代上|代下|拉|尼|斯|伯|诗|箴|传|歌|赛|耶|哀|结|但|何|珥|摩|俄|拿|弥|鸿|哈|番|该|亚|玛|"
					+ "太|可|路|约|徒|罗|林前|林后|加|弗|腓|西|帖前|帖后|提前|提后|多|门|来|雅|彼前|彼后|约一|约二|约三|犹|启|"
					+ "创世记|出埃及记|利未记|民数记|申命记|约书亚记|士师记|路得记|撒母耳记上|撒母耳记下|列王纪上|列王纪下|历代志上|历代志下|以斯拉记|尼希米记|以斯帖记|约伯记|"
					+ "诗篇|箴言|传道书|雅歌|以赛亚书|耶利米书|耶利米哀歌|以西结书|但以理书|何西阿书|约珥书|阿摩司书|俄巴底亚书|约拿书|弥迦书|那鸿书|哈巴谷书|西番雅书|哈该书|撒迦利亚书|玛拉基书|"
					+ "马太福音|马可福音|路加福音|约翰福音|使徒行传|罗马书|哥林多前书|哥林多后书|加拉太书|以弗所书|腓立比书|歌罗西书|帖撒罗尼迦前书|帖撒罗尼迦后书|提摩太前书|提摩太后书|提多书|腓利门书|希伯来书|雅各书|"
					+ "彼得前书|彼得后书|约翰一书|约翰二书|约翰三书|犹大书|启示录" + ")"
					+ "\\s*(\\d{1,3})" + "((-(\\d{1,3}))|((" + "([:：∶](\\d{1,3})(-("
					+ "\\d{1,3}))?)?)?))");

	/**
	 * Returns null when nothing in html parses or when an exception is thrown.
	 */
	public VerseHref singleAutoLink(String html) {
		Matcher regexMatcher;
		VerseHref verseHref;
		try {
			regexMatcher = regex.matcher(html);
			while (regexMatcher.find()) {
				verseHref = parseVerseHref(html, regexMatcher);
				if (verseHref != null) {
					return verseHref;
				}
			}
		} catch (PatternSyntaxException ex) {
			// pass
		} catch (Exception e) {
			// pass
		}

		return null;
	}

	public ArrayList<VerseHref> autoLink(String html) {

		ArrayList<VerseHref> verseHrefs = new ArrayList<VerseHref>();
		Matcher regexMatcher;

		// If an exception is thrown, the matches gathered before it are still returned.
		try {
			regexMatcher = regex.matcher(html);
			while (regexMatcher.find()) {

				verseHrefs.add(parseVerseHref(html, regexMatcher));
			}
		} catch (PatternSyntaxException ex) {
			// pass
		} catch (Exception e) {
			// pass
		}

		return verseHrefs;
	}

	/**
	 * Group 3 is the whole suffix after the chapter, and it is never null because its second
	 * branch can match empty; group 5 is a chapter range end, group 9 the first verse and group 11
	 * the last verse.
	 */
	private VerseHref parseVerseHref(String html, Matcher regexMatcher) {
		if (regexMatcher.groupCount() < 11) {
			return null;
		}

		String s = regexMatcher.group(3);
		if (s == null)
			throw new IllegalStateException("正则系统出问题了!!!");

		VerseHref verseHref = new VerseHref();

		verseHref.original = html.substring(regexMatcher.start(),
				regexMatcher.end());

		verseHref.posEnd = regexMatcher.end();
		verseHref.bookName = regexMatcher.group(1);
		// Groups 2, 5, 9 and 11 are one to three ASCII digits, so parseInt cannot overflow.
		verseHref.chapter = Integer.parseInt(regexMatcher.group(2));

		// '创1-3' gives chapterEnd 3; '加 1:1-2' gives verseStart 1 and verseEnd 2; '创6:5' gives
		// verseStart 5; '创1' leaves s empty and sets only the chapter.
		if (s.startsWith("-")) {
			verseHref.chapterEnd = Integer.parseInt(regexMatcher.group(5));
		} else if (regexMatcher.group(11) != null) {
			verseHref.verseStart = Integer.parseInt(regexMatcher.group(9));
			verseHref.verseEnd = Integer.parseInt(regexMatcher.group(11));
		} else if (regexMatcher.group(9) != null) {
			verseHref.verseStart = Integer.parseInt(regexMatcher.group(9));
		}

		return verseHref;
	}
}
