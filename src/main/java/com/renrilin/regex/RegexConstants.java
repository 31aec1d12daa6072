package com.renrilin.regex;

/**
 * Fragments for building java.util.regex patterns and for translating the '?' and '*' wildcards
 * into them.
 */
public class RegexConstants {

	/**
	 * Case insensitive regex expression.
	 */
	public static final String CASE_INSENSITIVE = "(?i)";

	/**
	 * Wildcard for regexes, this matches a single character for any character, excluding line terminators unless DOTALL is set.
	 */
	public static char SINGLE_WILDCARD = '.';

	/**
	 * Wildcard for regexes, this matches multiple characters for any character, excluding line terminators unless DOTALL is set.
	 */
	public static String MULTI_WILDCARD = ".*";

	public static char FORWARD_SLASH = '/';
	/**
	 * The Java escape makes this a single backslash character.
	 */
	public static char BACK_SLASH = '\\';

	// A string of characters beginning with \Q and ending with \E is interpreted literally.
	/**
	 * Regex string quote start, used to escape certain characters such as *. This starts the escaping.
	 */
	public static String LITERAL_STRING_START = "\\Q";

	/**
	 * Regex string quote end, used to escape certain characters such as *. This ends the escaping.
	 */
	public static String LITERAL_STRING_END = "\\E";

	/**
	 * This is the C42 wildcard character for a single wildcard, represents a single character. Aka NOT:\n|\r\n
	 */
	public static char C42_SINGLE_WILDCARD = '?';

	/**
	 * This is the C42 wildcard character for a multi wildcard, represents any number of characters.
	 */
	public static char C42_MULTI_WILDCARD = '*';
}
