/*
 * Native.SIZE_T_SIZE-byte buffer for passing a size_t by reference to native code, read back as
 * the nested signed size_t. Only 4- and 8-byte widths are handled, and any other width throws on
 * every read or write.
 */
package com.renrilin.jna.types;

import com.sun.jna.IntegerType;
import com.sun.jna.Native;
import com.sun.jna.ptr.ByReference;

public class SizeTPointerByReference extends ByReference {
	public SizeTPointerByReference() {
		super(Native.SIZE_T_SIZE);
	}
	public SizeTPointerByReference(int val) {
		super(Native.SIZE_T_SIZE);
		setValue(val);
	}

	
	public size_t getValue() {
		if(Native.SIZE_T_SIZE == 4){
            return new size_t(getPointer().getInt(0));
		} else if(Native.SIZE_T_SIZE == 8){
            return new size_t(getPointer().getLong(0));
		}
		throw new RuntimeException("Expected size_t to be 4 or 8 bytes. It was: " + Native.SIZE_T_SIZE);
	}

	public void setValue(int val) {
		if(Native.SIZE_T_SIZE == 4){
			getPointer().setInt(0, val);
		} else if(Native.SIZE_T_SIZE == 8){
			// The int widens with sign extension, so -1 is stored with all 64 bits set.
			getPointer().setLong(0, val);
		} else {
			throw new RuntimeException("Expected size_t to be 4 or 8 bytes. It was: " + Native.SIZE_T_SIZE);
		}
	}

    /**
     * Built without IntegerType's unsigned flag, unlike UnsignedPrimitives.size_t.
     */
    public static class size_t extends IntegerType {
        private static final long serialVersionUID = 7508901660616849913L;

        public size_t() {
            this(0);
        }

        public size_t(long value) {
            super(Native.SIZE_T_SIZE, value);
        }
    }
}
