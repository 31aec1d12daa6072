package com.renrilin.validation.rules;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Time;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Static helpers for card number checksum and expiry checks; keeps no state.
 */
public class CreditCardRule {
    private static final Logger log = LoggerFactory.getLogger(CreditCardRule.class);

    public static final String EXPIRATION_SHORT_PATTERN = "MMyy";
    public static final String EXPIRATION_LONG_PATTERN = "MMyyyy";

    /**
     * The luhn algorithm (mod 10 check).
     *
     * @param number The credit card number.
     * @return true if the credit card number is valid according to the luhn algorithm.
     */
    public static boolean isValidNumber(String number) {
        int originalSum = 0;
        int checkSum = 0;

        // Null, empty or whitespace-only input is rejected before any parsing. Only this check
        // trims; the digit loops below read the untrimmed string.
        if (number == null || number.trim().isEmpty()) {
            log.debug("Credit card number not specified");
            return false;
        }

        // Any character that is not a digit (space, dash) makes parseInt throw, and the catch
        // below turns that into false.
        try {

            ArrayList<Integer> checkNumbers = new ArrayList<Integer>();
            int cardLength = number.length();

            // double every second digit, starting with the second from the right
            for (int i = cardLength - 2; i >= 0; i -= 2) {
                // Worked example, "18": the 1 is doubled to 2, the 8 is added as it is, and the
                // total of 10 passes.
                checkNumbers.add(new Integer(Integer.parseInt("" + number.charAt(i)) * 2));
            }

            // add the doubled values to the sum, splitting values above 9 into their digits
            checkSum = 0;
            for (int iCount = 0; iCount <= checkNumbers.size() - 1; iCount++) {
                int digitSum = 0;
                Integer doubled = checkNumbers.get(iCount);

                // A doubled digit is at most 18, so this adds exactly two digits, e.g. 16 gives 1
                // + 6 = 7.
                if (doubled.intValue() > 9) {
                    int numLength = doubled.toString().length();

                    for (int digitIndex = 0; digitIndex < numLength; digitIndex++) {
                        digitSum += Integer.parseInt("" + doubled.toString().charAt(digitIndex));
                    }
                } else {
                    digitSum = doubled.intValue();
                }

                checkSum += digitSum;
            }

            // remaining digits, starting with the rightmost, are added to the sum as they are
            originalSum = 0;
            // Starts at the check digit, so every digit lands in exactly one of the two sums.
            for (int y = cardLength - 1; y >= 0; y -= 2) {
                originalSum += Integer.parseInt("" + number.charAt(y));
            }

        } catch (Exception e) {
            log.debug("Credit card number failed validation", e);
            return false;
        }

        int total = originalSum + checkSum;

        return (total % 10 == 0);
    }

    /**
     * If the credit card is expired (relaxed inspection to last day of the month), then the algorithm fails.
     *
     * @param exp The expiration date
     * @return If the card number has not expired, then true; false otherwise.
     */
    public static boolean isValidExpiration(String exp, String pattern) {
        try {
            Date d = Time.parseDateFromString(pattern, exp);
            Calendar expDate = Calendar.getInstance();
            expDate.setTime(d);
            // Moves to the last day of the parsed month, e.g. "0224" with MMyy becomes 29 February
            // 2024.
            final int lastDayOfMonth = expDate.getActualMaximum(Calendar.DAY_OF_MONTH);
            expDate.set(Calendar.DAY_OF_MONTH, lastDayOfMonth);
            d = Time.getEndOfDayDatePart(expDate.getTime(), false);
            expDate.setTime(d);
            final Date now = Time.getNow();

            // Strictly before: the card stays valid through its expiration month and fails once
            // that moment is reached.
            return now.before(expDate.getTime());
        } catch (ParseException e) {
            log.trace("Invalid expiration format, must be " + pattern + " (" + exp + "). " + e.getMessage());
            return false;
        }
    }

}
