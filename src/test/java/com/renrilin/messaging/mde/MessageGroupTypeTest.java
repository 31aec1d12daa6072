/*
 * Checks how MessageGroupType.BACKUP decides membership for wrapped protobuf messages and for
 * legacy messages. For protobuf, the test expects transport file data and the backup connect and
 * stop messages to be members while the test Notice is not. For legacy messages, only the
 * MessageGroup annotation places a class in the group.
 */
package com.renrilin.messaging.mde;

import com.renrilin.messaging.ProtoFactory;
import com.renrilin.messaging.message.EmptyMessage;
import com.renrilin.protos.shared.TransportMessages;
import com.renrilin.protos.shared.v3.BackupConnectMessages;
import com.renrilin.protos.shared.v3.BackupMessages;
import com.renrilin.protos.test.MessagingTestMessages.Notice;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class MessageGroupTypeTest {

	/**
	 * The annotation alone makes this legacy message a member of the backup group.
	 */
	@MessageGroup(MessageGroupType.BACKUP)
	public static class Annotated extends EmptyMessage {
		private static final long serialVersionUID = 1L;
		@Override public long getRemoteId() { return -22001; }
	}

	/**
	 * The same as Annotated but without the annotation, so it must fall outside the group.
	 */
	public static class Plain extends EmptyMessage {
		private static final long serialVersionUID = 1L;
		@Override public long getRemoteId() { return -22002; }
	}

	@Test
	void putsMessagesInTheirGroup() {
		MessageGroupType backup = MessageGroupType.BACKUP;
		// Each message is wrapped by ProtoFactory first, because MessageInfo takes the wrapper.
		assertTrue(backup.isMessageInGroup(new MessageInfo(
				ProtoFactory.wrapMessage(TransportMessages.FileDataDelivery.getDefaultInstance()), 10)));
		assertTrue(backup.isMessageInGroup(new MessageInfo(
				ProtoFactory.wrapMessage(BackupConnectMessages.BackupClientV3ConnectMessage.getDefaultInstance()), 10)));
		assertTrue(backup.isMessageInGroup(new MessageInfo(
				ProtoFactory.wrapMessage(BackupMessages.BackupClientV3StoppedMessage.getDefaultInstance()), 10)));
		assertFalse(backup.isMessageInGroup(new MessageInfo(ProtoFactory.wrapMessage(Notice.getDefaultInstance()), 10)));
		// Legacy messages are checked through their class annotation, not a protobuf type.
		assertTrue(backup.isMessageInGroup(new MessageInfo(new Annotated(), 0)));
		assertFalse(backup.isMessageInGroup(new MessageInfo(new Plain(), 0)));
	}
}
