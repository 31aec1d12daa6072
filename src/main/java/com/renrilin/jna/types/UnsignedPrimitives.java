/*
 * Groups JNA IntegerType subclasses created with the unsigned flag set, for native unsigned
 * integers of 2, 4 or 8 bytes or the platform size_t width. Each type leaves open either one
 * numeric accessor wide enough for its range or, for the 8-byte and size_t forms, a boxed
 * unsignedLongValue. Every other Number accessor throws, so a caller cannot narrow a value by
 * accident. These types are separate from SizeTPointerByReference.size_t, which is signed.
 */
package com.renrilin.jna.types;

import com.sun.jna.IntegerType;
import com.sun.jna.Native;

/**
 * This interface will hold various unsigned primitive types, since Java's own primitives are all signed.
 * Value accessors that would not fit the unsigned range throw UnsupportedOperationException.
 */
public interface UnsignedPrimitives {

	/**
	 * Represents an unsigned 32 bit int type. The range of values is 0 to 4,294,967,295 (that's 2^32 -1).
	 * <p>
	 */
	public static class uint32_t extends IntegerType {
        private static final long serialVersionUID = -8024215960368962354L;

        public uint32_t() {
			// Width 4 bytes, value 0.
			super(4, true);
		}

		public uint32_t(long value) {
			super(4, value, true);
		}
		
		@Override
		public byte byteValue() {
			throw new UnsupportedOperationException("This method is not valid for the given data type.");
		}

		@Override
		public short shortValue() {
			throw new UnsupportedOperationException("This method is not valid for the given data type.");
		}

		@Override
		public int intValue() {
			throw new UnsupportedOperationException("This method is not valid for the given data type.");
		}

		/**
		 * A Java long covers the full 0 to 4,294,967,295 range without going negative, which int
		 * cannot, hence intValue throws.
		 */
		@Override
		public long longValue() {
			return super.longValue();
		}

		@Override
		public float floatValue() {
			throw new UnsupportedOperationException("This method is not valid for the given data type.");
		}

		@Override
		public double doubleValue() {
			throw new UnsupportedOperationException("This method is not valid for the given data type.");
		}

		@Override
		public String toString() {
			// Uses longValue, so printing never reaches a throwing accessor.
			return "uint32_t [" + longValue() + "]";
		}
	}

	/**
	 * Represents an unsigned 16 bit int type.
	 * <p>
	 * The range of values is 0 to 65535 (that's 2^16 -1).
	 * <p>
	 */
	public static class uint16_t extends IntegerType {
		private static final long serialVersionUID = -8404019909246301173L;

		public uint16_t() {
			super(2, true);
		}

		/**
		 * Takes an int, which spans 0 to 65535 with room to spare.
		 */
		public uint16_t(int value) {
			super(2, value, true);
		}

		@Override
		public byte byteValue() {
			throw new UnsupportedOperationException("This method is not valid for the given data type.");
		}

		@Override
		public short shortValue() {
			throw new UnsupportedOperationException("This method is not valid for the given data type.");
		}

		/**
		 * int is the narrowest Java type that holds 65535; short stops at 32767.
		 */
		@Override
		public int intValue() {
			return super.intValue();
		}

		@Override
		public long longValue() {
			// longValue throws here even though a long could hold the value; intValue is the only
			// open read path.
			throw new UnsupportedOperationException("This method is not valid for the given data type.");
		}

		@Override
		public float floatValue() {
			throw new UnsupportedOperationException("This method is not valid for the given data type.");
		}

		@Override
		public double doubleValue() {
			throw new UnsupportedOperationException("This method is not valid for the given data type.");
		}

		@Override
		public String toString() {
			return "uint16_t [" + intValue() + "]";
		}
	}

	/**
	 * Represents a platform specific unsigned size_t type.
	 * <p>
	 * On a 32bit machine it will be bound by 0 to 4,294,967,295 (that's 2^32 -1).
	 * On a 64bit machine it will be bound by 0 to 18,446,744,073,709,551,615 (2^64 -1).
	 * <p>
	 */
	public static class size_t extends IntegerType {
		private static final long serialVersionUID = -8241817474715235667L;

		public size_t() {
			// Width follows Native.SIZE_T_SIZE, giving a 4-byte value on 32-bit runtimes and an
			// 8-byte value on 64-bit ones.
			super(Native.SIZE_T_SIZE, true);
		}

		public size_t(long value) {
			super(Native.SIZE_T_SIZE, value, true);
		}

		/**
		 * Long is signed, so with an 8-byte size_t, values at or above 2^63 cannot appear as
		 * positive numbers.
		 */
		public Long unsignedLongValue() {
			return super.longValue();
		}

		@Override
		public byte byteValue() {
			throw new UnsupportedOperationException("This method is not valid for the given data type.");
		}

		@Override
		public short shortValue() {
			throw new UnsupportedOperationException("This method is not valid for the given data type.");
		}

		@Override
		public int intValue() {
			throw new UnsupportedOperationException("This method is not valid for the given data type.");
		}

		@Override
		public long longValue() {
			// Throws like the other Number accessors, leaving unsignedLongValue as the one read
			// path.
			throw new UnsupportedOperationException("This method is not valid for the given data type.");
		}

		@Override
		public float floatValue() {
			throw new UnsupportedOperationException("This method is not valid for the given data type.");
		}

		@Override
		public double doubleValue() {
			throw new UnsupportedOperationException("This method is not valid for the given data type.");
		}

		@Override
		public String toString() {
			// The label reads uint64_t whatever the size_t width, so log text does not tell the
			// two types apart.
			return "uint64_t [" + unsignedLongValue() + "]";
		}
	}

	/**
	 * Represents an unsigned (64 bit) long type. The range of values is 0 to 18,446,744,073,709,551,615 (2^64 -1).
	 * <p>
	 */
	public static class uint64_t extends IntegerType {
        private static final long serialVersionUID = 4223628115217035090L;

        public uint64_t() {
			super(8, true);
		}

		public uint64_t(long value) {
			super(8, value, true);
		}

		/**
		 * Returns the value boxed; as with size_t, values at or above 2^63 cannot show as
		 * positive.
		 */
		public Long unsignedLongValue () {
			return super.longValue();
		}

		@Override
		public byte byteValue() {
			throw new UnsupportedOperationException("This method is not valid for the given data type.");
		}

		@Override
		public short shortValue() {
			throw new UnsupportedOperationException("This method is not valid for the given data type.");
		}

		@Override
		public int intValue() {
			throw new UnsupportedOperationException("This method is not valid for the given data type.");
		}

		@Override
		public long longValue() {
			throw new UnsupportedOperationException("This method is not valid for the given data type.");
		}

		@Override
		public float floatValue() {
			throw new UnsupportedOperationException("This method is not valid for the given data type.");
		}

		@Override
		public double doubleValue() {
			throw new UnsupportedOperationException("This method is not valid for the given data type.");
		}

		@Override
		public String toString() {
			return "uint64_t [" + unsignedLongValue() + "]";
		}
	}
	
}
