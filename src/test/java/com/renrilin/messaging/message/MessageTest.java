/*
 * Tests the Java-serialized legacy messages: each kind is written to bytes, a fresh instance is
 * created from the uid registered in BaseLegacyMessageIdMap, and the bytes are read into it. The
 * static block must run before any uid lookup, which class loading guarantees. Tests also cover
 * how a read-back response takes its receiver and context from the session it was given, and how
 * unknown uids, classes with no default constructor and unlisted payload classes are refused.
 */
package com.renrilin.messaging.message;

import com.renrilin.messaging.BaseLegacyMessageIdMap;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageReceiver;
import com.renrilin.messaging.MemorySession;
import com.renrilin.messaging.MessageRuntimeException;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The legacy (Java-serialized) messages: each kind is written, created again by its uid and read back.
 */
class MessageTest {

	/**
	 * A bean-style message whose fields are set and read through accessors.
	 */
	public static class Bean extends Message {
		private static final long serialVersionUID = 1L;
		private String text;
		private long count;
		public String getText() { return text; }
		public void setText(String text) { this.text = text; }
		public long getCount() { return count; }
		public void setCount(long count) { this.count = count; }
		@Override public long getRemoteId() { return -21001; }
	}

	public static class Request extends RequestMessage {
		private static final long serialVersionUID = 1L;
		String text;
		/**
		 * Copies only the text from the object passed in; the same pattern is used by Response and
		 * Serialized.
		 */
		@Override public void fromObject(Object o) { text = ((Request) o).text; }
		@Override public long getRemoteId() { return -21002; }
	}

	public static class Response extends ResponseMessage {
		private static final long serialVersionUID = 1L;
		String text;
		@Override public void fromObject(Object o) { text = ((Response) o).text; }
		@Override public long getRemoteId() { return -21003; }
	}

	/**
	 * Carries an int array, checked element by element after reading back.
	 */
	public static class Serialized extends SerializerMessage {
		private static final long serialVersionUID = 1L;
		int[] values;
		@Override public void fromObject(Object o) { values = ((Serialized) o).values; }
		@Override public long getRemoteId() { return -21004; }
	}

	public static class Payload extends ObjectMessage {
		private static final long serialVersionUID = 1L;
		public Payload() { }
		public Payload(Object o) { super(o); }
		@Override public long getRemoteId() { return -21005; }
	}

	public static class Payloads extends ObjectArrayMessage {
		private static final long serialVersionUID = 1L;
		public Payloads() { }
		public Payloads(Object[] a) { super(a); }
		@Override public long getRemoteId() { return -21006; }
	}

	public static class Flag extends BooleanMessage {
		private static final long serialVersionUID = 1L;
		public Flag() { }
		public Flag(boolean value) { super(value); }
		@Override public long getRemoteId() { return -21007; }
	}

	public static class Ping extends EmptyMessage {
		private static final long serialVersionUID = 1L;
		@Override public long getRemoteId() { return -21008; }
	}

	/**
	 * Has no no-arg constructor, so creating it by uid fails.
	 */
	public static class NoDefaultConstructor extends EmptyMessage {
		private static final long serialVersionUID = 1L;
		public NoDefaultConstructor(int unused) { }
		@Override public long getRemoteId() { return -21009; }
	}

	static {
		// Position i is registered as -21001 - i: Bean (i = 0) gets -21001 and
		// NoDefaultConstructor (i = 8) gets -21009, the same values the classes return from
		// getRemoteId.
		List<Class<?>> types = Arrays.asList(Bean.class, Request.class, Response.class, Serialized.class, Payload.class,
				Payloads.class, Flag.class, Ping.class, NoDefaultConstructor.class);
		for (int i = 0; i < types.size(); i++) {
			BaseLegacyMessageIdMap.add(-21001 - i, types.get(i));
		}
		// The remote id is a long, and the map takes an int.
		BaseLegacyMessageIdMap.add((int) ClassMessage.REMOTE_ID, ClassMessage.class);
	}

	@SuppressWarnings("unchecked")
	private static <T extends IMessage> T readBack(T message) {
		// The uid must map to the same class, or the read-back would fill a different type.
		IMessage copy = BaseLegacyMessageIdMap.getDefaultInstanceForUid((int) message.getRemoteId());
		assertEquals(message.getClass(), copy.getClass());
		// The session is set before fromBytes, because a response being read looks up its context
		// in that session.
		copy.setSession(message.getSession());
		copy.fromBytes(message.toBytes());
		return (T) copy;
	}

	@Test
	void messagesWriteAndReadBack() {
		Bean bean = new Bean();
		// A non-ASCII character checks that text survives the round trip.
		bean.setText("täxt");
		// 1L << 40 is 1099511627776, past the int range, so the full long must survive.
		bean.setCount(1L << 40);
		Bean beanCopy = readBack(bean);
		assertEquals("täxt", beanCopy.getText());
		assertEquals(1L << 40, beanCopy.getCount());

		Request request = new Request();
		request.text = "req";
		Request requestCopy = readBack(request);
		assertEquals("req", requestCopy.text);
		assertEquals(request.getRequestId(), requestCopy.getRequestId());

		Serialized serialized = new Serialized();
		serialized.values = new int[] { 1, 2, 3 };
		assertArrayEquals(new int[] { 1, 2, 3 }, readBack(serialized).values);

		assertEquals(List.of("a", "b"), readBack(new Payload(List.of("a", "b"))).getObject());
		Payloads payloads = readBack(new Payloads(new Object[] { "x", 7 }));
		assertEquals(2, payloads.size());
		assertEquals(7, payloads.get(1));
		assertTrue(readBack(new Flag(true)).getValue());
		assertFalse(readBack(new Flag(false)).getValue());
		assertEquals(Ping.class, readBack(new Ping()).getClass());

		ClassMessage type = readBack(new ClassMessage(123, String.class));
		assertEquals(123, type.getTypeId());
		assertEquals(String.class, type.getType());
	}

	@Test
	void responseReadBackTakesItsContextFromTheSession() throws Exception {
		MemorySession requester = new MemorySession();
		MemorySession peer = new MemorySession();
		IMessageReceiver receiver = m -> { };
		Request request = new Request();
		// Stores the receiver and "ctx" in the requesting session under the request's id.
		requester.sendRequest(request, receiver, "ctx");

		Request received = readBack(request);
		// The read-back request has no session of its own, so the peer is set as the session to
		// reply through.
		received.setSession(peer);
		Response response = new Response();
		response.text = "answer";
		// The reply goes out through the peer and takes the request's id.
		received.reply(response);
		assertSame(response, peer.sent.get(0));
		assertEquals(request.getRequestId(), response.getRequestId());

		// Given the requester's session, the read-back copy finds the context by request id and
		// removes it.
		response.setSession(requester);
		Response copy = readBack(response);
		assertEquals("answer", copy.text);
		assertEquals("ctx", copy.getContext());
		assertSame(receiver, copy.getMessageReceiver());
		assertTrue(requester.contexts.isEmpty());
	}

	@Test
	void refusesUnlistedPayloadClassesAndUnknownOrUncreatableUids() {
		// URI is not among the classes the payload may hold, so reading the bytes back throws.
		byte[] bytes = new Payload(URI.create("x:y")).toBytes();
		assertThrows(RuntimeException.class, () -> new Payload().fromBytes(bytes));
		// An unregistered uid yields null rather than an exception.
		assertNull(BaseLegacyMessageIdMap.getDefaultInstanceForUid(-20999));
		// -21009 is registered, but the class cannot be created without a no-arg constructor.
		assertThrows(MessageRuntimeException.class, () -> BaseLegacyMessageIdMap.getDefaultInstanceForUid(-21009));
	}
}
