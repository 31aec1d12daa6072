package com.renrilin.utils;

/****************************************************************************
 * Various math utilities.
 ***************************************************************************/
public class MathUtils {

    /****************************************************************************
     * Calculates a ratio but check for divide by zero error.
     * @param first the numerator
     * @param second the denominator
     * @return a ratio.
     ***************************************************************************/
    public static double getRatio(double first, double second) {
        // A zero or negative denominator never divides. A nonzero numerator then gives 0, so (6,
        // -3) returns 0, not -2.
        if (second > 0.0) {
            return first / second;
        }
        // 0/0 = 1
        else if (first == 0.0 && second == 0.0) {
            return 1.0;
        }

        return 0.0;
    }

    /****************************************************************************
     * Calculates a rate where elapsed is in milliseconds but rate is per number per second.
     * @param num
     * @param elapsed in millis
     * @return the rate in number per seconds.
     ***************************************************************************/
    public static double getRate(double num, double elapsed) {
        if (elapsed > 0.0) {
            // Converts milliseconds to seconds, so 50 items over 2000 ms gives 25 per second.
            double elapsedSeconds = elapsed / 1000;
            return num / elapsedSeconds;
        }
        return 0.0;
    }

    /****************************************************************************
     * Calculates a duration where rate is number per seconds and result should be seconds. Represents the time to at the rate complete num.
     * @param num
     * @param rateInNumPerSecond
     * @return the duration in seconds.
     ***************************************************************************/
    public static double getDuration(double num, double rateInNumPerSecond) {
        // A zero or negative rate returns 0 instead of infinity.
        if (rateInNumPerSecond > 0.0) {
            double elapsedSecs = num / rateInNumPerSecond;
            return elapsedSecs;
        }
        return 0.0;
    }

    /**
     * Given a bit, a desired state and a flags value, return a new flags value with the desired state for the bit.
     *
     * @param bit
     * @param on
     * @param flags
     * @return integer.. mutated flags for the bit value
     */
    public static int changeBitValue(int bit, boolean on, int flags) {
        // A mask with several bits counts as on only when all of its bits are set in flags.
        boolean alreadyOn = (bit & flags) == bit;
        if (on == alreadyOn) {
            return flags;
        } else if (alreadyOn) {
            // Masks flags with the complement of bit in the low 31 bits. For example, bit 0x4 on
            // flags 0x7 gives 0x3.
            return (flags & (bit ^ 0x7FFFFFFF));
        } else {
            return (flags | bit);
        }
    }

    public static double log2(double value) {
        // Change of base. Zero gives negative infinity, and a negative value gives NaN.
        return Math.log(value) / Math.log(2.0);
    }
}
