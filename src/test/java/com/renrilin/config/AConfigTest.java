/*
 * Round-trips a sample config through XML files, XML strings and JSON, and checks how each
 * ConfigProperties mode merges incoming XML into existing values. The sample holds plain items, a
 * nested component, a map of components keyed by id, a path set and a pattern list. Tests build
 * their own instances with sample, then change single items, so each assertion reads one merge
 * rule. Lock, publish, dirty and removed flags travel with the XML and drive the merge.
 */
package com.renrilin.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrilin.config.annotation.ConfigCollectionId;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.config.item.PathSetConfigItem;
import com.renrilin.config.item.PatternListConfigItem;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Properties;

import net.sf.json.JSON;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class AConfigTest {

	public static class Backup extends AConfigComponent {
		/**
		 * The bandwidth and enabled defaults differ from the sample's values, so a value lost on
		 * load would show up as the default.
		 */
		@ConfigId("bandwidth") public final ConfigItem<Long> bandwidth = new ConfigItem<>(100L);
		@ConfigId("enabled") public final ConfigItem<Boolean> enabled = new ConfigItem<>(true);
	}

	/**
	 * Map entries are components keyed by a Long id set through setId.
	 */
	public static class Destination extends AConfigMapComponent<Long> {
		@ConfigId("name") public final ConfigItem<String> name = new ConfigItem<>();
	}

	public static class Destinations extends ConfigMap<Long, Destination> {
		private static final long serialVersionUID = 1L;
	}

	/** A config file as the product writes one: items, a nested component, a map, path sets and pattern lists. */
	public static class SampleConfig extends AConfigFile {
		private static final long serialVersionUID = 1L;
		/**
		 * Starts at 3. sample sets 9, so reading 9 after a load shows that the version was stored.
		 */
		private long version = 3;

		@ConfigId("name") public final ConfigItem<String> name = new ConfigItem<>("default");
		@ConfigId("count") public final ConfigItem<Integer> count = new ConfigItem<>(1);
		@ConfigId("started") public final ConfigItem<Date> started = new ConfigItem<>();
		@ConfigId("props") public final ConfigItem<Properties> props = new ConfigItem<>(new Properties());
		@ConfigId("backup") public final Backup backup = new Backup();
		@ConfigCollectionId(id = "destinations", childId = "destination")
		public final Destinations destinations = new Destinations();
		@ConfigId("pathSet") public final PathSetConfigItem pathSet = new PathSetConfigItem();
		@ConfigId("excludes") public final PatternListConfigItem excludes = new PatternListConfigItem();

		public SampleConfig(File file) {
			super(file, "sample");
		}

		@Override protected String getConfigId() { return "sample"; }
		@Override public long getVersion() { return version; }
		@Override public void setVersion(long version) { this.version = version; }
		/**
		 * The load and save hooks do nothing, so the tests see only the base class's handling.
		 */
		@Override public void fromXmlPost() { }
		@Override public void fromXmlPostDefault() { }
		@Override public void toXmlPre() { }
	}

	static Destination destination(long id, String name) {
		Destination d = new Destination();
		d.setId(id);
		d.name.setValue(name);
		return d;
	}

	/**
	 * Fills values that differ from the defaults, including two map entries with ids 41 and 42, so
	 * that a round trip shows whether each value was kept.
	 */
	static SampleConfig sample(File file) {
		SampleConfig c = new SampleConfig(file);
		c.name.setValue("laptop");
		c.count.setValue(7);
		// The timestamp includes milliseconds (123), so a round trip must keep them for the dates
		// to compare equal.
		c.started.setValue(new Date(1_700_000_000_123L));
		c.props.getValue().setProperty("k", "v");
		c.backup.bandwidth.setValue(2048L);
		c.destinations.add(destination(41L, "cloud"));
		c.destinations.add(destination(42L, "local"));
		c.setVersion(9);
		return c;
	}

	@Test
	void savedConfigLoadsBackEqual(@TempDir Path dir) throws Exception {
		// The conf directory does not exist in the fresh temp dir, so save has to create it before
		// the file can be read back.
		File file = dir.resolve("conf/sample.xml").toFile();
		SampleConfig saved = sample(file);
		// Only count is locked, and the checks after loading expect the lock on count and none on
		// name.
		saved.count.setLocked(true);
		saved.save();

		SampleConfig loaded = new SampleConfig(file);
		loaded.fromXml(new ConfigProperties.Builder().buildDefault());
		assertEquals(9, loaded.getVersion());
		assertEquals("laptop", loaded.name.getValue());
		assertEquals(7, loaded.count.getValue());
		assertTrue(loaded.count.isLocked());
		assertFalse(loaded.name.isLocked());
		assertEquals(saved.started.getValue(), loaded.started.getValue());
		assertEquals("v", loaded.props.getValue().getProperty("k"));
		assertEquals(2048L, loaded.backup.bandwidth.getValue());
		assertEquals(saved.destinations.keySet(), loaded.destinations.keySet());
		assertEquals("local", loaded.destinations.get(42L).name.getValue());
		// Values that come from a load are not marked dirty.
		assertFalse(loaded.name.isDirty());
		assertTrue(Files.readString(file.toPath()).contains("<config id=\"sample\""));
	}

	@Test
	void jsonRoundTrip() throws Exception {
		// A null file is allowed because JSON round trips do not touch disk.
		SampleConfig saved = sample(null);
		// Setting false against a default of true shows that the boolean survives JSON and is not
		// reset to its default.
		saved.backup.enabled.setValue(false);
		JSON json = saved.toJSON();
		SampleConfig loaded = new SampleConfig(null);
		loaded.fromJSON(json);
		assertEquals("laptop", loaded.name.getValue());
		assertEquals(7, loaded.count.getValue());
		assertEquals(2048L, loaded.backup.bandwidth.getValue());
		assertFalse(loaded.backup.enabled.getValue());
		assertEquals("cloud", loaded.destinations.get(41L).name.getValue());
		assertEquals("local", loaded.destinations.get(42L).name.getValue());
	}

	@Test
	void lockedItemsAreKeptWhenEnforcingLocks() throws Exception {
		String xml = sample(null).toXmlString();
		SampleConfig local = new SampleConfig(null);
		local.name.setValue("mine");
		local.name.setLocked(true);

		// With locks enforced, the locally locked name keeps "mine", while the unlocked count
		// takes 7 from the XML.
		local.fromXml(xml, new ConfigProperties.Builder().buildEnforceLocked(true));
		assertEquals("mine", local.name.getValue());
		assertTrue(local.name.isLocked());
		assertEquals(7, local.count.getValue());

		// In default mode the XML wins and also carries name's unlocked state, which clears the
		// local lock.
		local.fromXml(xml, new ConfigProperties.Builder().buildDefault());
		assertEquals("laptop", local.name.getValue());
		assertFalse(local.name.isLocked());
	}

	@Test
	void publishModeTakesOnlyPublishedItems() throws Exception {
		SampleConfig org = sample(null);
		org.count.setPublish(true);
		// setPublish returns the map, so setLocked can be chained on it.
		org.destinations.setPublish(true).setLocked(true);
		SampleConfig device = new SampleConfig(null);
		device.destinations.add(destination(1L, "old"));

		device.fromXml(org.toXmlString(), new ConfigProperties.Builder().buildPublishToOrg());
		// name was not published, so the device keeps its default even though the XML holds
		// "laptop".
		assertEquals("default", device.name.getValue());
		assertEquals(7, device.count.getValue());
		// a locked, published map replaces the device's items
		assertEquals(org.destinations.keySet(), device.destinations.keySet());
		assertTrue(device.destinations.isLocked());
	}

	@Test
	void authorityUpdateKeepsLocalEditsUnlessLocked() throws Exception {
		SampleConfig server = sample(null);
		SampleConfig client = new SampleConfig(null);
		client.name.setValue("edited here");
		client.destinations.add(destination(5L, "added here"));

		client.fromXml(server.toXmlString(), new ConfigProperties.Builder().buildAuthorityUpdate());
		// In authority-update mode a local edit survives, stays dirty, and an entry added locally
		// stays in the map, while untouched items such as count take the server's value.
		assertEquals("edited here", client.name.getValue());
		assertTrue(client.name.isDirty());
		assertEquals(7, client.count.getValue());
		assertTrue(client.destinations.containsKey(5L));

		server.name.setLocked(true);
		// Once the server locks name, the server value replaces the local edit and the dirty flag
		// is cleared.
		client.fromXml(server.toXmlString(), new ConfigProperties.Builder().buildAuthorityUpdate());
		assertEquals("laptop", client.name.getValue());
		assertFalse(client.name.isDirty());
	}

	@Test
	void mapFollowsTheXml() throws Exception {
		SampleConfig source = sample(null);
		Destination removed = source.destinations.get(41L);
		// The entry is marked removed and locked, not deleted, so it still appears in the XML.
		removed.setRemoved(true);
		removed.setLocked(true);
		source.started.setValue(null);
		SampleConfig target = sample(null);
		target.started.setValue(new Date());
		target.destinations.add(destination(99L, "stale"));

		// Plain fromXml makes the map match the XML. Entry 99 is dropped, entry 41 stays with its
		// removed flag, and the entry's lock reads back on its name item. The null date clears the
		// target's date.
		target.fromXml(source.toXmlString());
		assertFalse(target.destinations.containsKey(99L));
		assertTrue(target.destinations.get(41L).isRemoved());
		assertTrue(target.destinations.get(41L).name.isLocked());
		assertNull(target.started.getValue());

		source.destinations.clear();
		// An empty map in the XML empties the target's map as well.
		target.fromXml(source.toXmlString());
		assertTrue(target.destinations.isEmpty());
	}
}
