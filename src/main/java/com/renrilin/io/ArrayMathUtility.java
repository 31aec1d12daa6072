package com.renrilin.io;

import com.renrilin.exception.DebugRuntimeException;

/**
 * This class provides methods for performing array-based math operations
 * 
 */
public class ArrayMathUtility {

    /**
     * This method returns the largest multiple of the divisor that is not greater than the index
     * 
     * @param index
     * @param divisor
     * @return
     */
    public long getPreviousDivisibleIndex(long index, long divisor) {
        // Rounds down to a multiple: (10, 4) gives 8. An exact multiple returns itself: (8, 4)
        // gives 8.
        if (index < 0 || divisor <= 0) {
            throw new DebugRuntimeException("Invalid division attempt. numerator={}, divisor={}", index, divisor);
        }
        return (index / divisor) * divisor;
    }

    /**
     * This method returns the next highest number divisible by the divisor
     * 
     * @param index
     * @param divisor
     * @return
     */
    public long getNextDivisibleIndex(long index, long divisor) {
        // The result is always strictly greater than index: (10, 4) gives 12, and (8, 4) also
        // gives 12, not 8.
        if (index < 0 || divisor <= 0) {
            throw new DebugRuntimeException("Invalid division attempt. numerator={}, divisor={}", index, divisor);
        }
        return ((index / divisor) + 1) * divisor;
    }

}
