/*
 * Round-trips a bean holding PlanUid and ComputerGuid ids through JsonSerializerDeserializer. Each
 * id is expected to be written as a JSON string, whether it is a field, a list element or a map
 * value, and to be read back equal. Output fields follow declaration order. Truncated JSON, an
 * unknown property and a non-numeric id must all surface as DeserializationException.
 */
package com.renrilin.rest.jackson;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.rest.IRestSerializerDeserializer;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JsonSerializerDeserializerTest {

	public static class Plan {
		public PlanUid planUid;
		public List<ComputerGuid> computers;
		public Map<String, PlanUid> byName;
		public String name;
	}

	@Test
	void typedIdsGoToAndFromJsonThroughTheirRegistry() throws Exception {
		JsonSerializerDeserializer json = new JsonSerializerDeserializer();
		Plan plan = new Plan();
		// A value beyond int range checks that the full long is written, as the string
		// "987654321012345".
		plan.planUid = PlanUid.of(987654321012345L);
		plan.computers = List.of(new ComputerGuid("42"), new ComputerGuid("43"));
		plan.byName = Map.of("main", PlanUid.of(7));
		plan.name = "Daily";

		String text = json.serialize(plan);
		assertEquals("{\"planUid\":\"987654321012345\",\"computers\":[\"42\",\"43\"],\"byName\":{\"main\":\"7\"},"
				+ "\"name\":\"Daily\"}", text);

		Plan back = json.deserialize(text, Plan.class);
		// Comparing two lists checks all four fields in one assertion, relying on the id types'
		// equals.
		assertEquals(List.of(plan.planUid, plan.computers, plan.byName, plan.name),
				List.of(back.planUid, back.computers, back.byName, back.name));
		// Uses the Reader and generic Type overload; the leading space in " 2" is expected to be
		// tolerated, giving PlanUid 2.
		List<PlanUid> uids = json.deserialize(new StringReader("[\"1\",\" 2\"]"), new TypeReference<List<PlanUid>>() {}.getType());
		assertEquals(List.of(PlanUid.of(1), PlanUid.of(2)), uids);
	}

	@Test
	void badJsonIsReportedAsDeserializationFailure() {
		JsonSerializerDeserializer json = new JsonSerializerDeserializer();
		// The three failure kinds are truncated input, an unknown property and a PlanUid that is
		// not a number.
		for (String bad : new String[] { "{\"planUid\":", "{\"nosuch\":1}", "{\"planUid\":\"abc\"}" }) {
			assertThrows(IRestSerializerDeserializer.DeserializationException.class, () -> json.deserialize(bad, Plan.class));
		}
	}
}
