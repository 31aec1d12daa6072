package com.renrilin.validation.rules;

public class PhoneNumberRule {

    private static final String UNITED_STATES = "US";
    private static final String CANADA = "CA";

    public static boolean isValidNumber(String number) {
        return isValidNumber(number, UNITED_STATES);
    }

    public static boolean isValidNumber(String number, String countryCode) {
        boolean isValid = false;
        if (number == null) {
            return isValid;
        }
        // The null check runs first, so null fails for every country, while a null or unknown
        // country code passes.
        if (!UNITED_STATES.equals(countryCode) &&
            !CANADA.equals(countryCode)) {
            // numbers of other countries are not validated
            return true;
        }
        // remove non-numeric characters
        String stripped = number.replaceAll("\\D*", "");
        int areaCode = 0;
        // Runs on digits only, so "(212) 555-0100" and "2125550100" are checked alike.
        if (stripped.matches("^1?\\d{10}$")) {// 10 digits, optionally preceded by a 1
            // Offset of the area code: 1 when a leading country code 1 makes 11 digits, else 0.
            areaCode = (stripped.matches("^1.*") && (stripped.length() == 11)) ? 1 : 0;
            // first positiion of area code cannot be 0
            if (stripped.startsWith("0", areaCode)) {
                isValid = false;
            }
            // first position of area code cannot be 1
            else if (stripped.startsWith("1", areaCode)) {
                isValid = false;
            }
            // 411 is not allowed as area code
            else if (stripped.startsWith("411", areaCode)) {
                isValid = false;
            }
            // we're not even going to be able to call 911. 
            else if (stripped.startsWith("911", areaCode)) {
                isValid = false;
            }
            // the 555 exchange is not allowed
            else if (stripped.startsWith("555", 3 + areaCode)) {
                isValid = false;
            } else {
                isValid = true;
            }
        } else {
            isValid = false;
        }

        return isValid;
    }

}
