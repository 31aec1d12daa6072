package com.renrilin.utils;

import java.util.regex.Pattern;

/**
 * Provide a mechanism to filter out html/xml to prevent JavaScript cross-site scripting attacks.
 */
public class XSSFilter {
  // Regex for finding common HTML tags, using various relevant encodings.
  private static final Pattern xssFilter = Pattern.compile("((\\%3C)|&lt;|\\<|\\%25).*?((\\%3E)|&gt;|\\>)");
  
  /**
   * Static utility; not instantiable.
   */
  private XSSFilter() {
    
  }

  /**
   * Null in gives null out. Text is tag-filtered first, then apostrophes are replaced.
   */
  public static String text(String s) {
    String filteredText = primaryFilter(s);
    if (filteredText != null) {
      filteredText = substituteApostrophe(filteredText);
    }
    return filteredText;
  }

  /**
   * Same filtering as text() but apostrophes are kept.
   */
  public static String email(String email) {
    String filteredText = primaryFilter(email);
    return filteredText;
  }

  private static String primaryFilter(String anyText) {
    if (anyText == null) {
      return null;
    }
    // Removes everything from an opening marker to the nearest closing marker on the same line
    // ('.' does not cross newlines), for example "a<b>c" becomes "ac".
    String filteredText = xssFilter.matcher(anyText).replaceAll("");
    // Drops unpaired brackets and double quotes left by the regex, for example "a<b" becomes "ab".
    filteredText = fix(filteredText);
    return filteredText;
  }

  /**
   * Strip any remaining angle brackets and double quotes.
   */
  private static final String fix(String toEncode) {
    StringBuffer enc = new StringBuffer(toEncode.length());
    char[] chars = toEncode.toCharArray();
    for (char ch : chars) {
      switch (ch) {
        case '<' :
        case '>' :
        case '"' :
          break;
        default :
          enc.append(ch);
          break;
      }
    }
    return enc.toString();
  }

  /**
   * Substitute our normal apostrophe with the Latin Right Single Quote.
   */
  private static final String substituteApostrophe(String toEncode) {
    StringBuffer enc = new StringBuffer(toEncode.length());
    char[] chars = toEncode.toCharArray();
    for (char ch : chars) {
      switch (ch) {
        case '\'' :
          // U+2019, right single quotation mark.
          enc.append('\u2019');
          break;
        default :
          enc.append(ch);
          break;
      }
    }
    return enc.toString();
  }
}
