/*
 * Computes the rsync weak checksum of a fixed-length window and updates it in constant time as the
 * window slides by one byte. An init call copies the window into a and sums it; roll then swaps
 * out the oldest byte, which k tracks circularly.
 */
package com.renrilin.crypto;

import java.nio.ByteBuffer;

/**
 * Implementation of the Rsync rolling checksum
 * 
 */
public final class RollingChecksum {
	private int r1; // s1 in rsync
	private int r2; // s2 in rsync

	private int k; // offset within the array

	private int L; // length of the checksum window, not affected by k

	private byte[] a; // local buffer

	private static final int M = 1 << 16;

	// slide the window forward by one byte
	public final void roll(byte nextByte) {
		// Example: window {1,2,3} has r1=6, r2=10; rolling in 4 gives r1=6-1+4=9 and
		// r2=10-3*1+9=16, the same as summing {2,3,4} from scratch. Bytes are signed, so values
		// above 127 count as negative.
		r1 = (r1 - a[k] + nextByte);
		r2 = r2 - L * a[k] + r1;
		a[k] = nextByte;
		k++;
		if (k == L)
			k = 0;
	}

	public final void init(byte[] buf) {
		init(buf, 0, buf.length);
	}

	public final void init(byte[] buf, int off, int len) {
		initInternals(buf.length, off, len);
		System.arraycopy(buf, off, a, 0, len);
		calculate();
	}

	public final void init(ByteBuffer buf, int off, int len) {
		initInternals(buf.capacity(), off, len);
		int originalPosition = buf.position();
		buf.position(off);
		buf.get(a);
		calculate();
		buf.position(originalPosition);
	}

	public final void init(ByteBuffer buf, int len) {
		initInternals(buf.capacity(), buf.position(), len);
		buf.get(a);
		calculate();
	}

	private final void calculate() {
		int r1sum = 0;
		int r2sum = 0;
		for (int i = 0; i < L; i++) {
			r1sum += a[i];
			r2sum += ((L - i) * a[i]);
		}
		r1 = r1sum;
		r2 = r2sum;
	}

	public final int getValue() {
		// Low 16 bits of r1 plus r2 shifted up 16 bits; int overflow drops r2's high bits. For
		// {1,2,3}: 6 + 65536*10 = 655366.
		return (0xffff & r1) + (M * r2);
	}

	private final void initInternals(long bufferLen, long off, int len) {
		if (off < 0 || len < 0 || off > (bufferLen - len))
			throw new ArrayIndexOutOfBoundsException();

		k = 0;
		r2 = r1 = 0;
		L = len;
		if (a == null || a.length != len)
			a = new byte[len];
	}

	public static final int calculate(byte[] buf, int off, int len) {
		int end = off + len;// cache
		int r1 = 0, r2 = 0;
		for (int i = off; i < end; i++) {
			r1 += buf[i];
			r2 += ((end - i) * buf[i]);
		}
		return (0xffff & r1) + (M * r2);
	}

	public static final int calculate(byte[] buf) {
		return calculate(buf, 0, buf.length);
	}

	public static final int calculate(ByteBuffer buf) {
		return calculate(buf.array(), buf.arrayOffset() + buf.position(), buf.remaining());

	}

}
