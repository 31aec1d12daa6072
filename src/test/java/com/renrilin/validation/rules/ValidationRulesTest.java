/*
 * Checks the static validation rules: EmailRule's address form and local-part sanitising,
 * PhoneNumberRule's North American rules with an optional country, CreditCardRule's Luhn check and
 * expiry month, and NumberRule's whole numbers. Each case is one input with its expected verdict.
 */
package com.renrilin.validation.rules;

import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.Test;

class ValidationRulesTest {

	@Test
	void rulesAcceptGoodAndRefuseBadInput() {
		assertTrue(EmailRule.isValidEmail("joe.smith+backup@example.com"));
		assertFalse(EmailRule.isValidEmail("joe smith@example.com"));
		assertTrue(PhoneNumberRule.isValidNumber("(612) 345-6789"));
		assertFalse(PhoneNumberRule.isValidNumber("612-34-5678"));
		assertTrue(CreditCardRule.isValidNumber("4111111111111111"));
		// Changing only the last digit breaks the Luhn sum, so the number is refused.
		assertFalse(CreditCardRule.isValidNumber("4111111111111112"));
		// Leading zeros are allowed; a decimal point is not.
		assertTrue(NumberRule.isValidWholeNumber("0042"));
		assertFalse(NumberRule.isValidWholeNumber("4.2"));
	}

	@Test
	void emailsNeedATopLevelDomainMayCarryADeactivationPrefixAndSanitizeTheirLocalPart() {
		// A domain without a dot has no top-level domain and is refused, and so is a doubled @.
		assertFalse(EmailRule.isValidEmail("joe@localhost"));
		assertFalse(EmailRule.isValidEmail("joe@@example.com"));
		assertFalse(EmailRule.isValidEmail(null));
		// A deactivated_self_ prefix with a date and an underscore may come before the local part.
		assertTrue(EmailRule.isValidEmail("deactivated_self_2020-01-31_joe@example.com"));
		// The result is lower-cased, the inner space becomes an underscore and the leading space
		// and dot are dropped; "a..b" shows that consecutive dots are removed.
		assertEquals("joe_smith_", EmailRule.sanitizeLocalPart(" .Joe Smith(). "));
		assertEquals("ab", EmailRule.sanitizeLocalPart("a..b"));
	}

	@Test
	void northAmericanPhoneNumbersRefuseReservedAreaCodesAndThe555Exchange() {
		assertTrue(PhoneNumberRule.isValidNumber("1 612 345 6789"));
		// Refused here: area codes starting with 0 or 1, N11 codes such as 411 and 911, the 555
		// exchange with or without a leading 1, and a country prefix other than 1.
		for (String bad : new String[] { "012-345-6789", "112-345-6789", "411-345-6789", "911-345-6789",
				"612-555-6789", "1-612-555-6789", "22-612-345-6789" }) {
			assertFalse(PhoneNumberRule.isValidNumber(bad), bad);
		}
		// Canada follows the same rules, so its 555 exchange is refused.
		assertFalse(PhoneNumberRule.isValidNumber("416-555-0100", "CA"));
		assertTrue(PhoneNumberRule.isValidNumber("+44 20 7946 0958", "GB"), "other countries are not checked");
		assertFalse(PhoneNumberRule.isValidNumber(null));
	}

	@Test
	void cardNumbersPassTheLuhnCheckAndExpireAfterTheirMonth() {
		// An 11-digit number passing Luhn is accepted, so length is not fixed at 16.
		assertTrue(CreditCardRule.isValidNumber("79927398713"));
		assertTrue(CreditCardRule.isValidNumber("5500000000000004"));
		// Spaces are not stripped, so the grouped form fails, and a blank string fails too.
		assertFalse(CreditCardRule.isValidNumber("4111 1111 1111 1111"));
		assertFalse(CreditCardRule.isValidNumber(" "));

		// The expiries are built from today's date, so the test does not age: the current month
		// still counts, and the same month a year back does not.
		String thisMonth = LocalDate.now().format(DateTimeFormatter.ofPattern("MMyyyy"));
		String lastYear = LocalDate.now().minusYears(1).format(DateTimeFormatter.ofPattern("MMyy"));
		assertTrue(CreditCardRule.isValidExpiration(thisMonth, CreditCardRule.EXPIRATION_LONG_PATTERN));
		assertFalse(CreditCardRule.isValidExpiration(lastYear, CreditCardRule.EXPIRATION_SHORT_PATTERN));
		// The short pattern refuses the form with a slash.
		assertFalse(CreditCardRule.isValidExpiration("12/30", CreditCardRule.EXPIRATION_SHORT_PATTERN));
	}
}
