/*
 * Checks the typed id classes. Ids built from a long and from its decimal string are equal, hash
 * alike and print as the number. Ids of different kinds never equal each other, and ids order by
 * value. The validity flag and a non-numeric string are also checked. The last test serializes ids
 * in both the current form and an older form, where the value sat in a field of the subclass, and
 * expects equal ids back.
 */
package com.renrilin.keys;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import com.renrilin.io.Serializer;
import com.renrilin.io.SerializerWhitelist;

class PlanUidTest {

	@Test
	void idsFromALongAndFromAStringAreEqualAndPrintAsTheNumber() {
		PlanUid fromLong = PlanUid.of(1234567890123L);
		PlanUid fromString = new PlanUid("1234567890123");
		assertEquals(fromLong, fromString);
		assertEquals(fromLong.hashCode(), fromString.hashCode());
		assertEquals("1234567890123", fromLong.toString());
		assertEquals(1234567890123L, fromString.asPrimitive());
		assertEquals(Optional.of(fromLong), PlanUid.ofNullable(1234567890123L));
		assertEquals(Optional.empty(), PlanUid.ofNullable(null));

		assertEquals(ComputerGuid.of(42), ComputerGuid.fromString("42"));
		// Negative values parse from strings and print back with their sign.
		assertEquals(ScimGroupUid.of(-7), ScimGroupUid.of("-7"));
		assertEquals("-7", ScimGroupUid.of("-7").toString());
	}

	@Test
	void idsOfDifferentKindsDifferAndOrderByValue() {
		// The same value in two id kinds must not be equal.
		assertNotEquals(PlanUid.of(5), ComputerGuid.of(5));
		assertNotEquals(PlanUid.of(5), PlanUid.of(6));
		assertTrue(PlanUid.of(-1).compareTo(PlanUid.of(1)) < 0);
		assertTrue(HoldUid.of(3).isValid());
		assertFalse(HoldUid.invalid().isValid());
		assertThrows(NumberFormatException.class, () -> new PlanUid("12a"));
	}

	/** The older form kept the value in the subclass's own field; readObject moves it into AbstractGuid. */
	private static <T extends AbstractGuid<T>> T oldForm(T id, String field) throws Exception {
		// The value is copied into the subclass's own field and AbstractGuid's field is set to 0,
		// so an id read back equals the original only if readObject moves the value over.
		Field old = id.getClass().getDeclaredField(field);
		old.setAccessible(true);
		old.setLong(id, id.asPrimitive());
		Field guid = AbstractGuid.class.getDeclaredField("guid");
		guid.setAccessible(true);
		guid.setLong(id, 0);
		return id;
	}

	@Test
	void idsSurviveJavaSerializationInTheCurrentAndTheOlderForm() throws Exception {
		PlanUid plan = PlanUid.of(99);
		assertEquals(plan, SerializerWhitelist.unserialize(Serializer.serialize(plan)));
		// The old field of PlanUid is also called "guid", but it is looked up on PlanUid itself,
		// not on AbstractGuid.
		assertEquals(plan, SerializerWhitelist.unserialize(Serializer.serialize(oldForm(PlanUid.of(99), "guid"))));
		assertEquals(ClusterGuid.of(7L),
				SerializerWhitelist.unserialize(Serializer.serialize(oldForm(ClusterGuid.of(7L), "clusterGuid"))));
	}
}
