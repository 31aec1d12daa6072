package com.renrilin.messaging;

import com.renrilin.messaging.message.ClassMessage;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.util.Arrays;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class MessageSizeEstimatorTest {

	@Test
	void estimatesSizes() {
		// 16 overhead + 8 type id + 1 delimiter + "java.lang.String"
		assertEquals(41, MessageSizeEstimator.sizeOf(new ClassMessage(5, String.class)));
		// "abc" + long + boolean + 4 bytes + int + nothing for null + overhead for anything else
		Object mixed = Arrays.asList("abc", 5L, true, new byte[4], 7, null, URI.create("x:y"));
		assertEquals(3 + 8 + 1 + 4 + 4 + 0 + 16, MessageSizeEstimator.sizeOf(mixed));
		// The expected 16 equals two 8-byte long values.
		assertEquals(2 * 8, MessageSizeEstimator.sizeOf(Map.of("a", 1L, "b", 2L)));
		// A null string counts as zero bytes.
		assertEquals(0, MessageSizeEstimator.sizeOf((String) null));
	}
}
