/*
 * Converts Properties to protobuf key/value pairs and back after a wire round trip, and fills
 * error messages from '{}' templates.
 */
package com.renrilin.proto;

import com.renrilin.protos.shared.common.CoreStructure;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

class SharedProtoAdapterTest {

	@Test
	void propertiesGoToKeyValuePairsAndBack() throws Exception {
		Properties properties = new Properties();
		// A non-ASCII value checks that values travel as UTF-8 bytes.
		properties.setProperty("c42.name", "Zoë");
		properties.setProperty("c42.port", "4242");
		List<CoreStructure.KeyValuePair> pairs = SharedProtoAdapter.toProtoKeyValuePairs(properties);
		assertEquals(2, pairs.size());

		// as the peer reads them off the wire
		List<CoreStructure.KeyValuePair> received = new ArrayList<>();
		for (CoreStructure.KeyValuePair pair : pairs) {
			// Serializing and parsing each pair mimics the receiving side.
			received.add(CoreStructure.KeyValuePair.parseFrom(pair.toByteArray()));
		}
		assertEquals(properties, SharedProtoAdapter.toProperties(received));
		assertEquals("Zoë", SharedProtoAdapter.createKVP("k", "Zoë").getValue().toStringUtf8());
		// Null input yields an empty Properties rather than an exception.
		assertTrue(SharedProtoAdapter.toProperties(null).isEmpty());
	}

	@Test
	void buildsErrorsFromTemplates() {
		// Each '{}' is filled from the arguments in order.
		CoreStructure.Error error = SharedProtoAdapter.createError("Backup of {} failed after {} files", "/home", 12);
		assertEquals("Backup of /home failed after 12 files", error.getError());
	}
}
