/*
 * Holds the product, version, build number, timestamp and per-jar SHA-1 checksums read from a Gson
 * JSON manifest. createFromJson pulls the required string fields, parses the timestamp, and turns
 * the "jars" object into an immutable map from lower-cased jar name to checksum. A missing element
 * throws IllegalArgumentException, and an unparseable timestamp is rethrown as RuntimeException.
 * The getters only return the stored values, and getHashCodeMap is the input
 * InstallationFilesValidator compares against.
 */
package com.renrilin.manifest;

import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import static java.util.Objects.requireNonNull;

public class InstallationManifest
{
	private String product;
	private String version;
	private String buildNumber;
	private Date timestamp;
	private Map<String, String> hashCodeMap;


	private InstallationManifest(String product, String version, String buildNumber, Date timestamp, Map<String, String> hashCodeMap)
	{
		this.product = requireNonNull(product);
		this.version = requireNonNull(version);
		this.buildNumber = requireNonNull(buildNumber);
		this.timestamp = requireNonNull(timestamp);
		this.hashCodeMap = requireNonNull(hashCodeMap);
	}


	public String getProduct()
	{
		return product;
	}

	public String getVersion()
	{
		return version;
	}

	public String getBuildNumber()
	{
		return buildNumber;
	}

	public Date getTimestamp()
	{
		return timestamp;
	}

	public Map<String, String> getHashCodeMap()
	{
		return hashCodeMap;
	}

	static InstallationManifest createFromJson(JsonObject json) {

		var product = getRequiredString(json, "product");
		var version = getRequiredString(json, "version");
		var buildNumber = getRequiredString(json, "buildNumber");

		Date timestamp;
		try
		{
			var timestampStr = getRequiredString(json, "timestamp");
			// hh is the 12-hour field and ZZZ takes an RFC 822 offset such as +0000. parse reads
			// from the start of the string and does not reject trailing text.
			timestamp = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss ZZZ").parse(timestampStr);
		}
		catch (ParseException e)
		{
			throw new RuntimeException("Error parsing timestamp from manifest", e);
		}

		var jars = getJars(json);

		var hashCodeMap = extractHashCodeMap(jars);

		return new InstallationManifest(product, version, buildNumber, timestamp, hashCodeMap);
	}

	private static JsonObject getJars(JsonObject json) {
		// Returns null when "jars" is absent. A "jars" value that is not an object throws
		// ClassCastException instead.
		var obj = json.getAsJsonObject("jars");

		if (obj == null) {
			throw new IllegalArgumentException("Json document is missing the 'jars' element");
		}

		return obj;
	}

	private static String getRequiredString(JsonObject json, String elementName) {
		var element = json.get(elementName);

		if (element == null) {
			throw new IllegalArgumentException("Json document is missing the element '" + elementName + "'");
		}

		// A JSON null is present as JsonNull and passes the null check, but getAsString then
		// throws UnsupportedOperationException.
		return element.getAsString();
	}

	private static Map<String, String> extractHashCodeMap(JsonObject jars)
	{
		var mapBuilder = ImmutableMap.<String, String>builder();

		for (var entry : jars.entrySet())
		{
			var libName = entry.getKey();
			// Each entry must be an object with a "sha1" member. Otherwise the cast or the
			// get(...).getAsString() call throws.
			var libValue = (JsonObject) entry.getValue();

			// Keys are lower-cased to match the keys built by InstallationFilesLocator. Two jar
			// names that differ only in case make ImmutableMap's build() throw on the duplicate
			// key.
			mapBuilder.put(libName.toLowerCase(), libValue.get("sha1").getAsString());
		}

		return mapBuilder.build();
	}


	@Override
	public String toString()
	{
		return "Manifest{" +
					 "product='" + product + '\'' +
					 ", version='" + version + '\'' +
					 ", buildNumber='" + buildNumber + '\'' +
					 ", timestamp=" + timestamp +
					 ", hashCodeMap size=" + hashCodeMap.size() +
					 '}';
	}

}
