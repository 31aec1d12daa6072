/*
 * Checks Formatter's text output for sizes, times, prices, phone and card numbers, padding,
 * slicing and slash trimming, plus PrettyPrinter dumps and a base16 round trip. Each call is
 * compared with a fixed string, and the second test pins the rounding near unit boundaries.
 */
package com.renrilin.utils;

import static org.junit.jupiter.api.Assertions.*;

import com.renrilin.io.Byte;
import org.junit.jupiter.api.Test;

class FormatterTest {

	@Test
	void formatsSizesTimesAndText() {
		assertEquals("1.5KB", Formatter.getFileSizeString(1500L));
		// Ten bytes is expected as "1KB", so file sizes below a kilobyte show as one kilobyte
		// rather than as bytes or zero.
		assertEquals("1KB", Formatter.getFileSizeString(10L));
		// 2,621,440 is 2.5 × 1,048,576, so the Binary type divides by 1024 for each unit.
		assertEquals("2.5MB", Formatter.getSizeString(2_621_440L, Byte.Type.Binary, false));
		assertEquals("8Kb", Formatter.getFileSizeStringAsBits(1000L));
		assertEquals("01:30", Formatter.getHourMinuteString(90 * 60_000L));
		assertEquals("2min 5sec", Formatter.getDurationString(125_000));
		// Prices are given in cents: 123450 becomes "1,234.50", and the truncated form drops the
		// cents, so 1200 becomes "12".
		assertEquals("1,234.50", Formatter.getPriceString(123450));
		assertEquals("12", Formatter.getTruncatedPriceString(1200));
		assertEquals("(612)555-1234", Formatter.formatPhoneString("1-612-555-1234"));
		assertEquals("4111xxxxxxxx1111", Formatter.maskCreditCardNumber("4111111111111111"));
		assertTrue(Formatter.isObscured(Formatter.obscureNumber("123456789")));
		assertEquals("ab\ncd\ne", Formatter.breakString("abcde", 2, "\n"));
		assertEquals("  ab", Formatter.padLeft("ab", 4));
		assertEquals("ab  ", Formatter.padRight("ab", 4));
		assertEquals("ar", Formatter.slice("foobar", -2));
		assertEquals("fo", Formatter.slice("foobar", 2));
		assertEquals("a/b", Formatter.removeTrailingSlashes(Formatter.removeLeadingSlashes("\\/a/b//")));
		// A width of 11 keeping 3 trailing characters gives 6 leading characters, then "..", then
		// the last 3: 6 + 2 + 3 = 11.
		assertEquals("012345..789", Formatter.midTrim("0123456789abc789", 11, 3));
		assertEquals("01020304 05", PrettyPrinter.dumpString(new byte[] { 1, 2, 3, 4, 5 }));
		assertEquals("hi", Formatter.base16Decode(Formatter.base16Encode("hi")));
	}

	@Test
	void sizesJustUnderAThousandDoNotShowAsAThousand() {
		// 999,960 bytes is 999.96KB, which would round up to "1000.0KB" at one decimal; the
		// expected "999.9KB" shows the value is cut down instead.
		assertEquals("999.9KB", Formatter.getFileSizeString(999_960L));
		assertEquals("999.97MB", Formatter.getDiskSizeString(999_970_000L));
		assertEquals("999.99MB", Formatter.getDiskSizeString(999_996_000L));
		assertEquals("1.25MB", Formatter.getDiskSizeString(1_250_000L));
		// 5 << 30 is 5 × 1,073,741,824 bytes, and the memory form keeps it in megabytes as 5120MB.
		assertEquals("5120MB", Formatter.getMemorySizeString(5L << 30));
	}
}
