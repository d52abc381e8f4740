/*
 * Classifies and splits verse expressions made of word characters, a space, and chapter and verse
 * numbers of up to three digits each. isVerse and isVerseRange require the whole string to match.
 * getParsedExpression takes the first match found anywhere in the string and returns its book,
 * chapter and verse text.
 */
package cn.renvario.holy.fragments.bible;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class BibleVerseParser {
	
	private static Pattern REGEX_VERSE_RANGE = Pattern.compile("(\\w*)\\s(\\d{1,3}):(\\d{1,3})-(\\d{1,3})");
	private static Pattern REGEX_VERSE = Pattern.compile("(\\w*)\\s(\\d{1,3}):(\\d{1,3})");
	/**
	 * Group 3 is the optional colon part and group 4 holds its verse text, so "John 3:3-5" yields
	 * "John", "3" and "3-5".
	 */
	private static Pattern REGEX_THREE_PART = Pattern.compile("(\\w*)\\s(\\d{1,3})(:(\\d{1,3}-*\\d{0,3}))?");
	
	public static boolean isVerseRange(String expr) {
		
		boolean foundMatch = false;
		 
		try {
			Matcher regexMatcher = REGEX_VERSE_RANGE.matcher(expr);
			foundMatch = regexMatcher.matches();
		} catch (PatternSyntaxException ex) {
		}
		
		return foundMatch;
	}
	
	public static boolean isVerse(String expr) {

		boolean foundMatch = false;
		 
		try {
			Matcher regexMatcher = REGEX_VERSE.matcher(expr);
			foundMatch = regexMatcher.matches();
		} catch (PatternSyntaxException ex) {
		}
		
		return foundMatch;
	}

	public static String[] getParsedExpression(String expr) {
		
		// Parts that do not match stay empty strings, never null, so callers can test them with
		// length().
		String[] parts = { "", "", "" };
		
		try {
			Matcher regexMatcher = REGEX_THREE_PART.matcher(expr);
			if (regexMatcher.find()) {
				parts[0] = regexMatcher.group(1);
				parts[1] = regexMatcher.group(2);
				if (regexMatcher.group(3) != null) {
					parts[2] = regexMatcher.group(4);
				}
			}
		} catch (PatternSyntaxException ex) {
		}

		return parts;
	}
}
