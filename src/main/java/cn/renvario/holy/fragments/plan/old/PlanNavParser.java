/*
 * Splits a plan navigation expression into four strings, using the first match found anywhere in
 * the input: a one- or two-digit number, one or two CJK ideographs, and the two numbers of a
 * hyphenated range.
 */
package cn.renvario.holy.fragments.plan.old;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class PlanNavParser {
	private static Pattern REGEX_NAV_RANGE = Pattern
			.compile("(\\d{1,2}?)([\\u4e00-\\u9fa5]{1,2}?)(\\d{1,3})-(\\d{1,3})");

	public static String[] getParsedExpression(String expr) {
		// With no match, all four strings stay empty; for "12约3-10" the result is "12", "约", "3",
		// "10".
		String[] result = new String[] { "", "", "", "" };
		try {
			Matcher regexMatcher = REGEX_NAV_RANGE.matcher(expr);
			if (regexMatcher.find()) {
				result[0] = regexMatcher.group(1);
				result[1] = regexMatcher.group(2);
				result[2] = regexMatcher.group(3);
				result[3] = regexMatcher.group(4);
			}
		} catch (PatternSyntaxException e) {
		}
		return result;
	}
}
