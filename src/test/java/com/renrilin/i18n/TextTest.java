/*
 * Tests Text, which looks up keys across several resource bundles on a class loader for a locale.
 * It fills in arguments, picks plural forms and formats elapsed time. The expected strings come
 * from the test's own bundle files.
 */
package com.renrilin.i18n;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Locale;
import org.junit.jupiter.api.Test;

class TextTest {

	private final ClassLoader loader = TextTest.class.getClassLoader();

	@Test
	void looksUpAndFillsMessagesFromTheNamedBundles() {
		// Locale.ROOT reads the base bundles; a key missing from the first bundle is found in the
		// second.
		Text text = new Text(Locale.ROOT, loader, "com.renrilin.i18n.messages", "com.renrilin.i18n.extra");
		assertEquals("Hello Ann, you have 3 new files", text.getString("greeting", "Ann", 3));
		assertEquals("from the second bundle", text.getString("only.extra"));
		assertEquals("It's Ann's backup", text.getString("quote", "Ann"));
		// A key found in no bundle comes back wrapped in "!"; a key starting with "!" is returned
		// as the text after it.
		assertEquals("!no.such.key!", text.getString("no.such.key"));
		assertEquals("as is", text.getString("!as is"));
		// The counts 0, 1 and 7 each select a different form.
		assertEquals("no files|one file|7 files", text.getPlural("files", 0) + "|" + text.getPlural("files", 1) + "|" + text.getPlural("files", 7));
		assertEquals("2 hours", text.getElapsedTimeString(2 * 3600_000L));
		// After setUseNames(true), getString returns the key itself and ignores the arguments.
		text.setUseNames(true);
		assertEquals("greeting", text.getString("greeting", "Ann", 3));
	}

	/** A Text the program names by its short property, as -Dc42.i18n.Text=... does. */
	public static class HomeText extends Text {
		public HomeText() {
			super(Locale.ROOT, HomeText.class.getClassLoader(), "com.renrilin.i18n.messages");
		}
	}

	@Test
	void theInstanceIsTheImplementationTheShortPropertyNames() {
		// The property is set only for this test and cleared in finally so other tests see the
		// default; getInstance is expected to build HomeText from it.
		System.setProperty("c42.i18n.Text", HomeText.class.getName());
		try {
			assertEquals("Hello Ann, you have 3 new files", Text.getInstance().getString("greeting", "Ann", 3));
		} finally {
			System.clearProperty("c42.i18n.Text");
		}
	}

	@Test
	void followsTheLocaleAndFallsBackToTheBaseBundle() {
		// The second bundle has no files, yet lookups still work from the first; "files" has no
		// French entry and falls back to the base English form.
		Text french = new Text(Locale.FRENCH, loader, "com.renrilin.i18n.messages", "com.renrilin.i18n.absent");
		assertEquals("Bonjour Ann, vous avez 3 nouveaux fichiers", french.getString("greeting", "Ann", 3));
		assertEquals("one file", french.getPlural("files", 1));
		assertEquals("2 heures", french.getElapsedTimeString(2 * 3600_000L));
		// With only a missing bundle, a lookup gives the "!key!" form instead of throwing.
		assertEquals("!greeting!", new Text(Locale.ROOT, loader, "com.renrilin.i18n.absent").getString("greeting"));
	}
}
