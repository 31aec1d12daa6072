/*
 * Checks markup handling at three levels. HTMLSanitizer strips tags or filters them against its
 * policies, TextInputValidator judges free text and lengths, and the static XSSFilter and
 * HTMLEncoder rewrite or encode characters. Each assertion pairs one input with its expected
 * output or verdict.
 */
package com.renrilin.utils;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class HTMLSanitizerTest {

	@Test
	void stripsAndRecognisesMarkup() {
		HTMLSanitizer sanitizer = new HTMLSanitizer();
		assertEquals("Hello world", sanitizer.sanitize("<b>Hello</b> <script>alert(1)</script>world"));
		// The links-and-formatting policy keeps the href on the a element and keeps the p element,
		// but drops the onclick attribute and the whole img element.
		assertEquals("<a href=\"https://example.com\">x</a><p>y</p>",
				sanitizer.sanitizeLinksAndFormattingMarkupAllowed("<a href=\"https://example.com\" onclick=\"evil()\">x</a><p>y</p><img src=x>"));
		assertTrue(sanitizer.containsMarkup("a <i>b</i>"));
		assertFalse(sanitizer.containsMarkup("Tom & Jerry's \"show\""));
		assertTrue(sanitizer.matchesLinksAndFormattingPolicy("<p><b>bold</b> <a href=\"http://example.com\">x</a></p>"));
		assertFalse(sanitizer.matchesLinksAndFormattingPolicy("<a href=\"javascript:evil()\">x</a>"));
		assertTrue(sanitizer.matchesSimpleHtmlMarkupPolicy("<ul><li>one</li></ul>"));
		assertFalse(sanitizer.matchesSimpleHtmlMarkupPolicy("<table><tr><td>x</td></tr></table>"));

		TextInputValidator validator = new TextInputValidator();
		assertTrue(validator.isInputXSSSafe("  "));
		// Bare <, > and & in ordinary text are expected to pass; only the tag-like string in the
		// next line fails.
		assertTrue(validator.isInputXSSSafe("5 > 3 & 2 < 4"));
		assertFalse(validator.isInputXSSSafe("<img src=x onerror=alert(1)>"));
		// Null with a minimum of 0 counts as a valid length, while a negative minimum throws.
		assertTrue(validator.isValidLength(null, 0));
		assertFalse(validator.isValidLength("abcd", 1, 3));
		assertThrows(IllegalArgumentException.class, () -> validator.isValidLength("a", -1, 3));
	}

	@Test
	void filtersAndEncodesScriptCharacters() {
		// Script tags go but their inner text stays, and the straight apostrophe becomes a right
		// single quotation mark.
		assertEquals("Hi alert(1) it\u2019s", XSSFilter.text("Hi <script>alert(1)</script> it's"));
		// URL-encoded angle brackets are caught as well, so the whole encoded tag is removed.
		assertEquals("x", XSSFilter.text("x%3Cscript%3E"));
		assertEquals("a@b.com", XSSFilter.email("a@b.com&lt;b&gt;\""));
		assertNull(XSSFilter.text(null));
		// encode writes numeric character references for <, >, quotes, apostrophe, & and +, and
		// with true turns the newline into <br>.
		assertEquals("&#60;a href=&#34;x&#34;&#62;O&#39;Neil&#60;/a&#62;<br>&#38;&#43;", HTMLEncoder.encode("<a href=\"x\">O'Neil</a>\n&+", true));
		// htmlEncode turns the newline into a numeric reference rather than <br>.
		assertEquals("a&#10;b", Formatter.htmlEncode("a\nb"));
	}
}
