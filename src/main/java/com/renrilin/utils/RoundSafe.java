/*
 * Rounds doubles to a chosen decimal place and converts between dollars and pennies and between
 * percentages and fractions. Digit holds the multipliers, and every conversion scales the value
 * and then passes it through round.
 */
package com.renrilin.utils;

/**
 * Class used to avoid floating point rounding artifacts, such as averages of 6.730000000000001 instead of 6.73.
 * <p>
 * do not use this class for monetary calculations-- use BigDecimal instead
 */
public class RoundSafe {
    /**
     * Each value is the factor that round multiplies by before rounding. Values below one round to
     * the left of the decimal point: NEGATIVE_ONES turns 123 into 12.3, which rounds to 12 and
     * scales back to about 120.
     */
    public static interface Digit {
        public static final double ONES = 1d;
        public static final double TENTHS = 10d;
        public static final double HUNDRETHS = 100d;
        public static final double THOUSANDTHS = 1000d;
        public static final double TEN_THOUSANDTHS = 10000d;
        public static final double HUNDRED_THOUSANDTHS = 100000d;
        public static final double MILLIONTHS = 1000000d;
        public static final double NEGATIVE_ONES = ONES / 10d;
        public static final double NEGATIVE_TENTHS = 0.01d;
        public static final double NEGATIVE_HUNDREDTHS = 0.001d;
    }

    /**
     * Scales, rounds half up with Math.round, and scales back. For example, round(5.89422398,
     * HUNDRETHS) goes 589.422398 → 589 → 5.89. A decimalDigits of zero makes the result infinite
     * or NaN.
     */
    public static double round( double src, double decimalDigits ) {
        return Math.round( src * decimalDigits ) / decimalDigits;
    }

    /**
     * The float is widened to double first, so float representation error is carried into the
     * multiplication. Rounding to ONES makes the result a whole number of pennies, such as 153.43f
     * → 15343.0.
     */
    public static double dollarsToPennies( float dollars ) {
        return round( dollars * 100d, Digit.ONES );
    }

    public static double dollarsToPennies( double dollars ) {
        return round( dollars * 100d, Digit.ONES );
    }

    /**
     * A null amount gives 0 rather than an exception.
     */
    public static double penniesToDollars( Integer pennies ) {
        return pennies == null ? 0 : penniesToDollars( pennies.intValue() );
    }

    /**
     * For example, 1999 becomes 19.99.
     */
    public static double penniesToDollars( int pennies ) {
        return round( pennies / 100d, Digit.HUNDRETHS );
    }

    public static double round( double pennies ) {
        return round( pennies, Digit.ONES );
    }

    /**
     * adjust percentages 0 to 100 to decimal values, rounded to 6 digits of precision
     */
    public static double percentageToDecimal( Float percentage ) {
        // A null percentage gives 0. Otherwise the value is divided by 100 and rounded to six
        // places, so 6.5 becomes 0.065 and 100 becomes 1.0.
        return percentage == null ? 0 : round( ( percentage ) / 100d, Digit.MILLIONTHS );
    }

    /**
     * decimalDigits sets the precision of the percentage, so (.0238, 10d) gives 2.4.
     */
    public static double decimalToPercentage( double percentage, double decimalDigits ) {
        return round( percentage * 100d, decimalDigits );
    }

    /**
     * Prints sample results for each conversion, for checking by eye.
     */
    public static void main( String[] args ) {
        System.out.println( round( 5.89422398d, Digit.ONES ) );
        System.out.println( round( 5.89422398d ) );
        System.out.println( round( 5.89422398d, Digit.TENTHS ) );
        System.out.println( round( 5.89422398d, Digit.HUNDRETHS ) );
        System.out.println( round( 5.89422398d, Digit.THOUSANDTHS ) );

        System.out.println( penniesToDollars( 1999 ) );
        System.out.println( dollarsToPennies( 153.43f ) );

        System.out.println( percentageToDecimal( new Float( 6.5f ) ) );
        System.out.println( percentageToDecimal( new Float( 7.15f ) ) );
        System.out.println( percentageToDecimal( new Float( 100f ) ) );
        System.out.println( decimalToPercentage( .065, 10d ) );
        System.out.println( decimalToPercentage( .6, 10d ) );
        System.out.println( decimalToPercentage( .0238, 10d ) );
    }
}
