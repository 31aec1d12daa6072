/*
 * Checks that BaseMessageIdMap indexes protobuf messages by the options declared on them: by
 * class, by numeric uid and by legacy type name. It skips messages without options or outside its
 * package, and it exposes the message options extension. It rejects two classes that share a uid.
 */
package com.renrilin.protos.api;

import com.renrilin.protos.shared.common.CoreStructure;
import com.renrilin.protos.shared.v3.BackupConnectMessages.BackupClientV3ConnectMessage;
import com.renrilin.protos.test.MessagingTestMessages.EchoRequest;
import com.renrilin.protos.test.MessagingTestMessages.PingRequest;
import com.renrilin.testprotos.ClashTestMessages.Clash;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class BaseMessageIdMapTest {

	@Test
	void registersMessagesByTheirOptions() {
		Code42MessageOptions connect = BaseMessageIdMap.getOptionsByClass(BackupClientV3ConnectMessage.class);
		// Both lookups must return the same options object, so each message is registered once.
		assertSame(connect, BaseMessageIdMap.getOptionsByUid((short) 3001));
		assertTrue(connect.isRequest() && connect.isHighPriority() && !connect.isResponse());
		assertEquals(CompressionType.NONE, connect.getCompressionType());

		EchoRequest echo = EchoRequest.getDefaultInstance();
		assertEquals("com.renrilin.messaging.LegacyEchoRequest", BaseMessageIdMap.getLegacyTypeNameForMessage(echo));
		assertTrue(BaseMessageIdMap.hasMessageForLegacyTypeName("com.renrilin.messaging.LegacyEchoRequest"));
		// PingRequest declares no legacy type name.
		assertFalse(BaseMessageIdMap.hasLegacyTypeNameForMessage(PingRequest.getDefaultInstance()));

		// structures without options, and messages outside the protos package, are not registered
		assertNull(BaseMessageIdMap.getOptionsByMessage(CoreStructure.Error.getDefaultInstance()));
		assertNull(BaseMessageIdMap.getOptionsByClass(Clash.class));
		assertNotNull(BaseMessageIdMap.getExtensionRegistry().findImmutableExtensionByName(
				"renrilin.shared.common.message_options"));
	}

	@Test
	void refusesTwoMessagesWithOneUid() {
		// PingRequest and Clash both declare uid 31001, so building a map from both fails with a
		// message that names the uid.
		IllegalStateException e = assertThrows(IllegalStateException.class,
				() -> new BaseMessageIdMap(List.of(PingRequest.class, Clash.class)));
		assertTrue(e.getMessage().contains("31001"), e.getMessage());
	}
}
