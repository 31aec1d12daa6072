package com.renrilin.io;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;

import org.apache.commons.io.FileUtils;

/**
 * An enum for converting between different byte global units and returning byte values in various units. This is the
 * BINARY version which uses 2^10 as the scale factor for converting between units
 * <p>
 * Common global units we are representing here:
 * 
 * <pre>
 * byte    = base unit
 * kilobyte = 2^10 bytes
 * megabyte = 2^20 bytes
 * gigabyte = 2^30 bytes
 * terabyte = 2^40 bytes
 * petabyte = 2^50 bytes
 * exabyte  = 2^60 bytes
 * </pre>
 * 
 * 
 */
public enum BinaryByteUnit {

    /** 2^0 = 1 byte */
    BYTE {

        @Override
        protected BigInteger getSingleUnitInBytes() {
            return BigInteger.ONE;
        }

    },
    /** 2^10 bytes = 1,024 bytes in a binary global kilobyte */
    KILOBYTE {

        @Override
        protected BigInteger getSingleUnitInBytes() {
            return FileUtils.ONE_KB_BI;
        }

    },
    /** 2^20 bytes = 1,048,576 bytes in a binary global megabyte */
    MEGABYTE {

        @Override
        protected BigInteger getSingleUnitInBytes() {
            return FileUtils.ONE_MB_BI;
        }

    },
    /** 2^30 bytes = 1,073,741,824 bytes in a binary global gigabyte */
    GIGABYTE {

        @Override
        protected BigInteger getSingleUnitInBytes() {
            return FileUtils.ONE_GB_BI;
        }

    },
    /** 2^40 bytes = 1,099,511,627,776 bytes in a binary global terabyte */
    TERABYTE {

        @Override
        protected BigInteger getSingleUnitInBytes() {
            return FileUtils.ONE_TB_BI;
        }

    },
    /** 2^50 bytes = 1,125,899,906,842,624 bytes in a binary global petabyte */
    PETABYTE {

        @Override
        protected BigInteger getSingleUnitInBytes() {
            return FileUtils.ONE_PB_BI;
        }

    },
    /** 2^60 bytes = 1,152,921,504,606,846,976 bytes in a binary global exabyte */
    EXABYTE {

        @Override
        protected BigInteger getSingleUnitInBytes() {
            return FileUtils.ONE_EB_BI;
        }

    };

    /*
     * BigInteger and BigDecimal are used so we don't lose precision while converting between units, e.g. 999 bytes
     * converted to megabytes and back stays 999 bytes instead of becoming 0.
     */
    protected abstract BigInteger getSingleUnitInBytes();

    /**
     * Convert value in this byte unit to another unit without rounding
     * 
     * @param bytesInSourceUnit
     *            The value in this unit to convert
     * @param targetUnit
     *            What unit to convert to
     * @return The value's conversion, possibly with a fractional part
     */
    public BigDecimal convertUnrounded(BigInteger bytesInSourceUnit, BinaryByteUnit targetUnit) {
        // The ratio is this unit's size divided by the target's. Both sizes are powers of two, so
        // the exact quotient always terminates. MATH_RULES has precision 0, meaning no digit
        // limit, so a non-terminating quotient would throw ArithmeticException. Example: BYTE to
        // KILOBYTE is 1/1024 = 0.0009765625, and 1500 bytes gives 1.46484375.
        return getConversionRatio(targetUnit).multiply(new BigDecimal(bytesInSourceUnit), MATH_RULES);
    }

    /**
     * Like {@link #convert(BigInteger, BinaryByteUnit)} but lets you specify this unit in terms of a long and returns a
     * BigInteger
     */
    public BigInteger convertBI(long bytesInUnit, BinaryByteUnit targetUnit) {
        BigInteger bytesInUnitBI = BigInteger.valueOf(bytesInUnit);
        return convertBI(bytesInUnitBI, targetUnit);
    }

    /**
     * Lets you specify this unit in terms of a BigInteger and returns a BigInteger
     * 
     * @return BigInteger representation in targetUnit after the conversion
     */
    public BigInteger convertBI(BigInteger bytesInUnit, BinaryByteUnit targetUnit) {
        // toBigInteger drops the fraction, truncating toward zero. 1500 bytes as kilobytes gives
        // 1, and -1500 gives -1.
        return convertUnrounded(bytesInUnit, targetUnit).toBigInteger();
    }

    /**
     * Converts a value between the two units and returns a long, rounded down
     * 
     * @param bytesInUnit
     * @param targetUnit
     * @return A long
     * @throws ArithmeticException
     *             If conversion represents a value not within the range of a long.
     */
    public long convert(long bytesInUnit, BinaryByteUnit targetUnit) throws ArithmeticException {
        return convert(BigInteger.valueOf(bytesInUnit), targetUnit);
    }

    /**
     * Converts a value between the two units and returns a long, rounded down
     * 
     * @param bytesInUnit
     * @param targetUnit
     * @return A long
     * @throws ArithmeticException
     *             If conversion represents a value not within the range of a long.
     */
    public long convert(BigInteger bytesInUnit, BinaryByteUnit targetUnit) throws ArithmeticException {
        // RoundingMode.DOWN truncates toward zero. longValueExact throws ArithmeticException once
        // the result leaves the long range. For example, 8 exabytes in bytes is 2^63, one more
        // than Long.MAX_VALUE.
        return convertUnrounded(bytesInUnit, targetUnit).setScale(0, MATH_RULES.getRoundingMode()).longValueExact();
    }

    private BigDecimal getConversionRatio(BinaryByteUnit targetUnit) {
        BigDecimal targetUnitBytesBD = new BigDecimal(targetUnit.getSingleUnitInBytes());

        // Precision 0 keeps the division exact. The DOWN rounding mode only takes effect where a
        // scale is forced, as in convert.
        return new BigDecimal(getSingleUnitInBytes()).divide(targetUnitBytesBD, MATH_RULES);
    }
    /* Represents the specific rules used for calculations */
    private static final MathContext MATH_RULES = new MathContext(0, RoundingMode.DOWN);

    /**
     * Converts a value in this unit to bytes
     */
    public BigInteger asBytes(BigInteger bytesInThisUnit) {
        return convertBI(bytesInThisUnit, BYTE);
    }

    public BigInteger asBytes(long bytesInThisUnit) {
        return convertBI(bytesInThisUnit, BYTE);
    }

    public BigInteger asKilobytes(BigInteger bytesInThisUnit) {
        // The fraction is dropped, not rounded: BYTE.asKilobytes(1023) gives 0 and
        // KILOBYTE.asMegabytes(1536) gives 1.
        return convertBI(bytesInThisUnit, KILOBYTE);
    }

    public BigInteger asKilobytes(long bytesInThisUnit) {
        return convertBI(bytesInThisUnit, KILOBYTE);
    }

    public BigInteger asMegabytes(BigInteger bytesInThisUnit) {
        return convertBI(bytesInThisUnit, MEGABYTE);
    }

    public BigInteger asMegabytes(long bytesInThisUnit) {
        return convertBI(bytesInThisUnit, MEGABYTE);
    }

    public BigInteger asGigabytes(BigInteger bytesInThisUnit) {
        return convertBI(bytesInThisUnit, GIGABYTE);
    }

    public BigInteger asGigabytes(long bytesInThisUnit) {
        return convertBI(bytesInThisUnit, GIGABYTE);
    }

    public BigInteger asTerabytes(BigInteger bytesInThisUnit) {
        return convertBI(bytesInThisUnit, TERABYTE);
    }

    public BigInteger asTerabytes(long bytesInThisUnit) {
        return convertBI(bytesInThisUnit, TERABYTE);
    }

    public BigInteger asPetabytes(BigInteger bytesInThisUnit) {
        return convertBI(bytesInThisUnit, PETABYTE);
    }

    public BigInteger asPetabytes(long bytesInThisUnit) {
        return convertBI(bytesInThisUnit, PETABYTE);
    }

    public BigInteger asExabytes(BigInteger bytesInThisUnit) {
        return convertBI(bytesInThisUnit, EXABYTE);
    }

    public BigInteger asExabytes(long bytesInThisUnit) {
        return convertBI(bytesInThisUnit, EXABYTE);
    }
}
