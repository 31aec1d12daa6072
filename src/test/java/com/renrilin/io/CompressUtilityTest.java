/*
 * Round-trips 90,000 bytes of repetitive text and 200,000 random bytes through the gzip and zlib
 * helpers. It covers array ranges, buffers with a non-zero position or array offset, the
 * format-detection checks, and the exception raised for damaged input.
 */
package com.renrilin.io;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;

class CompressUtilityTest {

	/**
	 * 45 characters repeated 2000 times gives 90,000 bytes that compress very well.
	 */
	private static final byte[] TEXT = "the quick brown fox jumps over the lazy dog. ".repeat(2000)
			.getBytes(StandardCharsets.UTF_8);

	@Test
	void bytesRoundTripThroughGzipAndZlib() throws Exception {
		byte[] gzip = CompressUtility.compressGzip(TEXT);
		assertTrue(CompressUtility.isGzip(gzip));
		// Expects better than 10:1, which this repetitive text gives easily.
		assertTrue(gzip.length < TEXT.length / 10);
		assertArrayEquals(TEXT, CompressUtility.decompressGzip(gzip));

		byte[] zlib = CompressUtility.compressZlibWithBestCompressionToArray(ByteBuffer.wrap(TEXT));
		assertTrue(CompressUtility.isZlib(zlib));
		// zlib output must not pass as gzip, so the two checks tell the formats apart.
		assertFalse(CompressUtility.isGzip(zlib));
		assertEquals(ByteBuffer.wrap(TEXT), CompressUtility.decompressZlib(ByteBuffer.wrap(zlib)));
	}

	@Test
	void partsOfArraysAndIncompressibleDataRoundTrip() throws Exception {
		byte[] random = new byte[200_000];
		new Random(7).nextBytes(random);
		// Random bytes do not shrink, so this checks that the output stays within the bound
		// getDeflateOutputLength gives for the input length.
		ByteBuffer zlib = CompressUtility.compressZlibWithBestSpeed(ByteBuffer.wrap(random));
		assertTrue(zlib.remaining() <= CompressUtility.getDeflateOutputLength(random.length));
		assertEquals(ByteBuffer.wrap(random), CompressUtility.decompressZlib(zlib));

		// TEXT sits at offset 5 with five spare bytes on each side, and compressGzip reads only
		// that range.
		byte[] framed = new byte[TEXT.length + 10];
		System.arraycopy(TEXT, 0, framed, 5, TEXT.length);
		byte[] gzip = CompressUtility.compressGzip(framed, 5, TEXT.length);
		byte[] padded = new byte[gzip.length + 3];
		System.arraycopy(gzip, 0, padded, 3, gzip.length);
		// The detection checks start at the buffer's position, 3 here, not at index 0.
		assertTrue(CompressUtility.isGzip(ByteBuffer.wrap(padded).position(3)));
		byte[] zlibArray = CompressUtility.compressZlibToArray(ByteBuffer.wrap(TEXT));
		byte[] paddedZlib = new byte[zlibArray.length + 3];
		System.arraycopy(zlibArray, 0, paddedZlib, 3, zlibArray.length);
		assertTrue(CompressUtility.isZlib(ByteBuffer.wrap(paddedZlib).position(3)));
		// a slice of a larger array starts at its array offset
		ByteBuffer textSlice = ByteBuffer.wrap(framed, 5, TEXT.length).slice();
		// Level 9 on a slice whose data begins at offset 5 of its backing array.
		assertEquals(ByteBuffer.wrap(TEXT), CompressUtility.decompressZlib(CompressUtility.compressZlib(textSlice, 9)));
		assertEquals(ByteBuffer.wrap(TEXT), CompressUtility.decompressZlib(ByteBuffer.wrap(paddedZlib, 3, zlibArray.length).slice()));
		// Three bytes of padding before the gzip data are skipped through the offset argument.
		assertArrayEquals(TEXT, CompressUtility.decompressGzip(padded, 3, gzip.length));
	}

	@Test
	void damagedDataIsRefusedWithACompressionIOException() throws Exception {
		byte[] zlib = CompressUtility.compressZlibToArray(ByteBuffer.wrap(TEXT));
		// Half of a valid stream and plain text that was never gzipped must both fail with
		// CompressionIOException.
		byte[] cut = Arrays.copyOf(zlib, zlib.length / 2);
		assertThrows(CompressionIOException.class, () -> CompressUtility.decompressZlib(ByteBuffer.wrap(cut)));
		assertThrows(CompressionIOException.class, () -> CompressUtility.decompressGzip(TEXT));
	}
}
