/*
 * Tests how ProtoFactory wraps protobuf messages, choosing a request, response, plain or
 * discardable wrapper from the message's options, and how it rebuilds a wrapper from a uid and
 * bytes. Sessions come from MemorySession, so a reply can be read from `sent` and a rebuilt
 * response can take its stored context. It also covers turning legacy messages into protobuf and
 * back through the legacy type each protobuf names, and the errors for unknown uids, unreadable
 * bytes and messages marked for both directions.
 */
package com.renrilin.messaging;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.messaging.message.IDiscardableMessage;
import com.renrilin.messaging.message.IResponseMessage;
import com.renrilin.protos.api.CompressionType;
import com.renrilin.protos.api.IProtobufSerializable;
import com.renrilin.protos.shared.common.CoreStructure;
import com.renrilin.protos.test.MessagingTestMessages.BothWays;
import com.renrilin.protos.test.MessagingTestMessages.Notice;
import com.renrilin.protos.test.MessagingTestMessages.PingRequest;
import com.renrilin.protos.test.MessagingTestMessages.PingResponse;
import com.google.protobuf.Message;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ProtoFactoryTest {

	/**
	 * Shared PingRequest that the tests wrap as a request.
	 */
	private static final PingRequest PING = PingRequest.newBuilder().setText("ping").build();

	@Test
	void wrapsByOptionsAndRebuildsFromUidAndBytes() {
		MemorySession session = new MemorySession();
		ProtoWrapper request = ProtoFactory.wrapMessage(PING);
		assertEquals(RequestProtoWrapper.class, request.getClass());
		// Wrapping a request assigns it a non-zero request id.
		assertNotEquals(0, request.getRequestId());
		assertEquals(ResponseProtoWrapper.class, ProtoFactory.wrapMessage(PingResponse.getDefaultInstance()).getClass());
		ProtoWrapper notice = ProtoFactory.wrapMessage(Notice.newBuilder().setText("n").build());
		assertEquals(ProtoWrapper.class, notice.getClass());
		// The Notice type's options mark it high priority with DEFLATE compression.
		assertTrue(notice.getHighPriority());
		assertEquals(CompressionType.DEFLATE, notice.getCompressionType());

		// The uid picks the message type and the bytes are parsed into it; the request id and
		// session must come back too.
		ProtoWrapper back = ProtoFactory.buildProtoMessage(request.getMessageUid(), request.toBytes(), session);
		// The uid the test expects for PingRequest.
		assertEquals(31001, back.getMessageUid());
		assertEquals(RequestProtoWrapper.class, back.getClass());
		assertEquals(request.getMessage(), back.getMessage());
		assertEquals(request.getRequestId(), back.getRequestId());
		assertSame(session, back.getSession());
	}

	@Test
	void refusesUnknownUidBadBytesAndMessagesMarkedBothWays() {
		// The factory gives a uid that no message type uses.
		int unknown = ProtoFactory.findUnknownMessageUid();
		assertThrows(IllegalArgumentException.class, () -> ProtoFactory.buildProtoMessage(unknown, new byte[0], null));
		// One byte that cannot be parsed as a PingRequest; the test expects a
		// DebugRuntimeException.
		assertThrows(DebugRuntimeException.class, () -> ProtoFactory.buildProtoMessage(31001, new byte[] { -1 }, null));
		// A message whose options mark it as both request and response is refused, in both the
		// plain and the discardable wrapper.
		assertThrows(DebugRuntimeException.class, () -> ProtoFactory.wrapMessage(BothWays.getDefaultInstance()));
		assertThrows(DebugRuntimeException.class, () -> ProtoFactory.wrapDiscardableMessage(BothWays.getDefaultInstance()));
		// a structure without message options is no wire message
		assertThrows(NullPointerException.class, () -> ProtoFactory.wrapMessage(CoreStructure.Error.getDefaultInstance()));
	}

	@Test
	void requestRepliesWithItsIdAndResponseFindsStoredContext() throws Exception {
		MemorySession session = new MemorySession();
		MemorySession peer = new MemorySession();
		IMessageReceiver receiver = m -> { };
		RequestProtoWrapper request = (RequestProtoWrapper) ProtoFactory.wrapMessage(PING);
		// Stores the receiver and "ctx" in the session under the request's id.
		session.sendRequest(request, receiver, "ctx");

		// The peer side rebuilds the request with its own session, through which the replies go
		// out.
		ProtoWrapper received = ProtoFactory.buildProtoMessage(request.getMessageUid(), request.toBytes(), peer);
		received.reply(PingResponse.newBuilder().setText("pong").build());
		// This response was wrapped with request id 5, yet the reply is sent with the request's
		// id, as the loop below checks.
		received.reply((IResponseMessage) ProtoFactory.wrapMessage(PingResponse.getDefaultInstance(), 5L));
		assertEquals(2, peer.sent.size());
		for (IMessage sent : peer.sent) {
			assertEquals(request.getRequestId(), ((ResponseProtoWrapper) sent).getRequestId());
		}

		ProtoWrapper reply = (ProtoWrapper) peer.sent.get(0);
		// Rebuilding a response with the requesting session looks up the context by request id and
		// removes it, so the map is empty afterwards.
		ResponseProtoWrapper response = (ResponseProtoWrapper) ProtoFactory.buildProtoMessage(reply.getMessageUid(),
				reply.toBytes(), session);
		assertEquals("pong", ((PingResponse) response.getMessage()).getText());
		assertEquals("ctx", response.getContext());
		assertSame(receiver, response.getMessageReceiver());
		assertTrue(session.contexts.isEmpty());

		// without a session, as when a message is rebuilt for a queue, there is no context to look up
		ResponseProtoWrapper unbound = (ResponseProtoWrapper) ProtoFactory.buildProtoMessage(reply.getMessageUid(),
				reply.toBytes(), null);
		assertEquals("pong", ((PingResponse) unbound.getMessage()).getText());
		assertNull(unbound.getContext());
	}

	@Test
	void replyNeedsAnOpenSession() {
		// A wrapper with no session cannot reply, and fails with a MessageException.
		ProtoWrapper request = ProtoFactory.wrapMessage(PING);
		assertThrows(MessageException.class, () -> request.reply(PingResponse.getDefaultInstance()));
		MemorySession session = new MemorySession();
		session.close("test");
		request.setSession(session);
		// The SessionClosedException is thrown by MemorySession.sendMessage once the session is
		// closed.
		assertThrows(SessionClosedException.class, () -> request.reply(PingResponse.getDefaultInstance()));
	}

	@Test
	void wrapsDiscardableNotification() {
		Notice notice = Notice.newBuilder().setText("disk full").build();
		// The discardable wrapper still takes its priority from the Notice options.
		DiscardableProtoWrapper wrapper = ProtoFactory.wrapDiscardableMessage(notice);
		assertInstanceOf(IDiscardableMessage.class, wrapper);
		assertTrue(wrapper.getHighPriority());
		// Rebuilt with no session, only the message content is compared.
		assertEquals(notice, ProtoFactory.buildProtoMessage(wrapper.getMessageUid(), wrapper.toBytes(), null).getMessage());
	}

	@Test
	void convertsLegacyMessagesToProtobufAndBackByLegacyTypeName() {
		MemorySession session = new MemorySession();
		LegacyEchoRequest legacy = new LegacyEchoRequest();
		legacy.text = "echo";
		// The legacy request's type gives a request wrapper, and its request id is carried over.
		ProtoWrapper wrapper = ProtoFactory.convertToProtoMessage(legacy);
		assertEquals(RequestProtoWrapper.class, wrapper.getClass());
		assertEquals(legacy.getRequestId(), wrapper.getRequestId());
		wrapper.setSession(session);
		// The legacy class is found by the name that EchoRequest gives as its legacy type; the
		// session set on the wrapper passes to the result.
		LegacyEchoRequest request = (LegacyEchoRequest) ProtoFactory.convertToLegacy(wrapper);
		assertEquals("echo", request.text);
		assertEquals(legacy.getRequestId(), request.getRequestId());
		assertSame(session, request.getSession());

		IMessageReceiver receiver = m -> { };
		// Stores a context by hand under id 99, as sending a request would have done.
		session.contexts.put(99L, new MessageContext(receiver, "ctx"));
		LegacyEchoResponse legacyResponse = new LegacyEchoResponse();
		legacyResponse.setRequestId(99);
		legacyResponse.text = "reply";
		ProtoWrapper responseWrapper = ProtoFactory.convertToProtoMessage(legacyResponse);
		responseWrapper.setSession(session);
		// Loads the stored context for id 99 from the session before conversion, so the legacy
		// response gets its context and receiver.
		responseWrapper.loadMessageContext();
		LegacyEchoResponse response = (LegacyEchoResponse) ProtoFactory.convertToLegacy(responseWrapper);
		assertEquals("reply", response.text);
		assertEquals(99, response.getRequestId());
		assertEquals("ctx", response.getContext());
		assertSame(receiver, response.getMessageReceiver());

		// Its protobuf is a PingRequest, which names no legacy type.
		IProtobufSerializable noEquivalent = new IProtobufSerializable() {
			@Override public Message toProtobuf() { return PING; }
			@Override public void fromProtobuf(Message message) { }
		};
		// Both directions fail when no legacy type is named.
		assertThrows(DebugRuntimeException.class, () -> ProtoFactory.convertToProtoMessage(noEquivalent));
		assertThrows(DebugRuntimeException.class, () -> ProtoFactory.convertToLegacy(ProtoFactory.wrapMessage(PING)));
	}
}
