/*
 * Checks BinaryByteUnit conversions in powers of 1024 and the Byte helpers that pack numbers and
 * booleans into bytes.
 */
package com.renrilin.io;

import static org.junit.jupiter.api.Assertions.*;

import com.renrilin.exception.DebugRuntimeException;
import java.math.BigDecimal;
import java.math.BigInteger;
import org.junit.jupiter.api.Test;

class ByteTest {

	@Test
	void convertsUnitsAndPacksNumbers() {
		// The receiver is the source unit: 3072 GB is 3 TB, 999 bytes rounds down to 0 KB, and 16
		// EB is 2^64 bytes, which overflows a long and throws.
		assertEquals(3, BinaryByteUnit.GIGABYTE.convert(3 * 1024L, BinaryByteUnit.TERABYTE));
		assertEquals(0, new BigDecimal("1.5").compareTo(BinaryByteUnit.KILOBYTE.convertUnrounded(BigInteger.valueOf(1536), BinaryByteUnit.MEGABYTE)));
		assertEquals(BigInteger.valueOf(1L << 40), BinaryByteUnit.TERABYTE.asBytes(1));
		assertEquals(0, BinaryByteUnit.BYTE.convert(999, BinaryByteUnit.KILOBYTE));
		assertThrows(ArithmeticException.class, () -> BinaryByteUnit.EXABYTE.convert(16, BinaryByteUnit.BYTE));

		// Three bytes, low byte first; 0x1000000 needs a fourth byte and is refused.
		byte[] reduced = Byte.toReducedInt(0xABCDEF);
		assertArrayEquals(new byte[] { (byte) 0xEF, (byte) 0xCD, (byte) 0xAB }, reduced);
		assertEquals(0xABCDEF, Byte.fromReducedInt(reduced));
		assertThrows(DebugRuntimeException.class, () -> Byte.toReducedInt(0x1000000));
		assertEquals(-5L, Byte.toLong(Byte.fromLong(-5L)));
		// 25 bytes out of 100 saves 0.75; output larger than the input gives 0.
		assertEquals(0.75, Byte.getCompressionRatio(25, 100), 1e-9);
		assertEquals(0, Byte.getCompressionRatio(200, 100));
		assertTrue(Byte.toBoolean(Byte.fromBoolean(true)));
	}
}
