/*
 * Tests three serializers. Serializer turns objects into base64 text and decodes only classes its
 * allow-list accepts, naming a refused class in the InvalidClassException. The CompressUtility
 * object methods are checked both with and without that allow-list. TinySerializer round-trips a
 * bean through its getters and setters, including nulls, large arrays and nested beans.
 */
package com.renrilin.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InvalidClassException;
import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.renrilin.keys.PlanUid;
import com.renrilin.utils.Base64DecodingException;

class SerializerTest {

	@Test
	void allowedObjectsRoundTripAndOthersAreRefused() throws Exception {
		Map<String, Object> map = new HashMap<>();
		map.put("plan", PlanUid.of(12));
		// A 300-character value makes the encoded text long enough to be split into lines.
		map.put("names", new ArrayList<>(List.of("a".repeat(300), "b")));
		String encoded = Serializer.encode(map);
		assertTrue(encoded.contains("\n"), "long values are broken into lines");
		// The map, its list and the PlanUid all come back equal after encode and decode.
		assertEquals(map, Serializer.decode(encoded));

		URI uri = new URI("https://example.com/x");
		// A URI is refused on its own and also when wrapped in an ArrayList, and the message names
		// its class.
		InvalidClassException refused = assertThrows(InvalidClassException.class,
				() -> Serializer.decode(Serializer.encode(uri)));
		assertTrue(refused.getMessage().contains("java.net.URI"));
		assertThrows(InvalidClassException.class,
				() -> SerializerWhitelist.unserialize(Serializer.serialize(new ArrayList<>(List.of(uri)))));
		// copy round-trips the same URI that decode refuses.
		assertEquals(uri, Serializer.copy(uri));
		// Characters outside base64 fail while decoding the text, before any object is read.
		assertThrows(Base64DecodingException.class, () -> Serializer.decode("not*base64!"));
	}

	@Test
	void compressedObjectsAreCheckedAgainstTheAllowList() throws Exception {
		ArrayList<Object> list = new ArrayList<>(List.of(PlanUid.of(1), new Date(5)));
		// An ArrayList of a PlanUid and a Date passes the checked decompression, and the plain one
		// gives the same list.
		assertEquals(list, CompressUtilityWhitelist.uncompressObject(CompressUtility.compressObject(list)));
		assertEquals(list, CompressUtility.uncompressObject(CompressUtility.compressObject(list)));
		byte[] uri = CompressUtility.compressObject(new URI("file:/tmp"));
		// A compressed URI is refused by the checked decompression.
		assertThrows(InvalidClassException.class, () -> CompressUtilityWhitelist.uncompressObject(uri));
	}

	/**
	 * A nested bean with a getter and setter for each field, so TinySerializer can copy it inside
	 * Bean.
	 */
	public static class Part implements Serializable {
		private static final long serialVersionUID = 1L;
		private int size;
		private String label;

		public int getSize() {
			return size;
		}

		public void setSize(int size) {
			this.size = size;
		}

		public String getLabel() {
			return label;
		}

		public void setLabel(String label) {
			this.label = label;
		}
	}

	/**
	 * Covers a long, a boolean, Strings, a Date, byte and int arrays, a nested bean, an array of
	 * beans and a boxed Integer; note is left null.
	 */
	public static class Bean {
		private long id;
		private boolean active;
		private String name;
		private String note;
		private Date when;
		private byte[] data;
		private int[] counts;
		private Part part;
		private Part[] parts;
		private Integer retries;

		public long getId() { return id; }
		public void setId(long id) { this.id = id; }
		public boolean isActive() { return active; }
		public void setActive(boolean active) { this.active = active; }
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public String getNote() { return note; }
		public void setNote(String note) { this.note = note; }
		public Date getWhen() { return when; }
		public void setWhen(Date when) { this.when = when; }
		public byte[] getData() { return data; }
		public void setData(byte[] data) { this.data = data; }
		public int[] getCounts() { return counts; }
		public void setCounts(int[] counts) { this.counts = counts; }
		public Part getPart() { return part; }
		public void setPart(Part part) { this.part = part; }
		public Part[] getParts() { return parts; }
		public void setParts(Part[] parts) { this.parts = parts; }
		public Integer getRetries() { return retries; }
		public void setRetries(Integer retries) { this.retries = retries; }
	}

	private static Part part(int size, String label) {
		Part p = new Part();
		p.setSize(size);
		p.setLabel(label);
		return p;
	}

	@Test
	void tinySerializerRoundTripsABeanWithNullsNestedBeansAndArraysOfThem() throws Exception {
		Bean bean = new Bean();
		// Below the int range, so the round trip must keep all 64 bits.
		bean.setId(-9_000_000_000L);
		bean.setActive(true);
		bean.setName("naïve ☃");
		bean.setWhen(new Date(1_234_567L));
		// 20,000 bytes with only the last one non-zero, so a copy cut short would differ.
		bean.setData(new byte[20_000]);
		bean.getData()[19_999] = 7;
		bean.setCounts(new int[] { 3, -1 });
		bean.setPart(part(1, "one"));
		// The middle Part has a null label, checking nulls inside array elements.
		bean.setParts(new Part[] { part(2, "two"), part(3, null), part(4, "four") });
		bean.setRetries(5);

		Bean copy = new Bean();
		// fromByteArray fills the given Bean rather than returning a new one.
		TinySerializer.fromByteArray(copy, TinySerializer.toByteArray(bean));
		assertEquals(bean.getId(), copy.getId());
		assertTrue(copy.isActive());
		assertEquals(bean.getName(), copy.getName());
		assertNull(copy.getNote());
		assertEquals(bean.getWhen(), copy.getWhen());
		assertArrayEquals(bean.getData(), copy.getData());
		assertArrayEquals(bean.getCounts(), copy.getCounts());
		assertEquals("one", copy.getPart().getLabel());
		assertEquals(3, copy.getParts().length);
		assertEquals(4, copy.getParts()[2].getSize());
		assertEquals("four", copy.getParts()[2].getLabel());
		assertNull(copy.getParts()[1].getLabel());
		// The boxed Integer comes back as 5.
		assertEquals(5, copy.getRetries());
	}
}
