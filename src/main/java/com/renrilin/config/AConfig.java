/*
 * Abstract base for a config object that XmlTool reads from and writes to XML through a
 * ConfigXmlTransformer, with JSON support built on that XML. Every read overload ends in the File
 * or InputStream version. That version fills this object and then calls fromXmlPost() if the
 * properties ask for it. Every write calls toXmlPre() first and always uses default properties.
 * JSON is turned into XML and back by json-lib's XMLSerializer with type hints switched off.
 */
package com.renrilin.config;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.UniqueId;
import com.renrilin.utils.Utf8;
import com.renrilin.xml.XmlTool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import net.sf.json.JSON;
import net.sf.json.JSONObject;
import net.sf.json.xml.XMLSerializer;

public abstract class AConfig implements IConfigComponent
{
	private static final long serialVersionUID = 3652769562330393692L;
	
	private static final Logger log = LoggerFactory.getLogger(AConfig.class);

	private final String logId;
	
	/**
	 * A null logId is replaced by "uniqueId=" plus a generated id, so getLogId() never returns
	 * null.
	 */
	public AConfig(String logId)
	{
		if (logId != null)
		{
			this.logId = logId;
		}
		else
		{
			this.logId = "uniqueId=" + UniqueId.generateId();
		}
	}
	
	public String getLogId()
	{
		return logId;
	}
	
	protected abstract String getConfigId();
	
	public abstract long getVersion();
	
	public abstract void setVersion(long version);

	public void fromXml(File xmlFile, ConfigProperties properties) throws Exception
	{
		XmlTool.fromXml(xmlFile, this, new ConfigXmlTransformer(properties));
		
		// fromXmlPost() runs only after XmlTool has filled the fields, and only when the
		// properties request it.
		if(properties.isApplyPost())
			fromXmlPost();
	}
	
	public void fromXml(InputStream in, ConfigProperties properties) throws Exception
	{
		XmlTool.fromXml(in, this, new ConfigXmlTransformer(properties));
		
		if(properties.isApplyPost())
			fromXmlPost();
	}
	
	public abstract void fromXmlPost();
	
	public abstract void fromXmlPostDefault();

	public void fromXml(String xml) throws Exception
	{
		fromXml(xml, new ConfigProperties.Builder().buildDefault());
	}

	public void fromXml(String xml, ConfigProperties properties) throws Exception
	{
		// The string is encoded as UTF-8 and read as a stream, so string and JSON input both go
		// through the stream overload.
		ByteArrayInputStream in = new ByteArrayInputStream(Utf8.getBytes(xml));
		fromXml(in, properties);
	}
	
	public abstract void toXmlPre();
	
	public void toXml(File configXmlFile, boolean format) throws Exception
	{
		// toXmlPre() runs before each write so subclasses can prepare their fields; the properties
		// passed to a read are not reused here.
		toXmlPre();
		XmlTool.toXml(configXmlFile, this, new ConfigXmlTransformer(new ConfigProperties.Builder().buildDefault()), format);
	}
	
	public void toXml(OutputStream out, boolean format) throws Exception
	{
		toXmlPre();
		XmlTool.toXml(out, this, new ConfigXmlTransformer(new ConfigProperties.Builder().buildDefault()), format);
	}
	
	public String toXmlString() throws Exception
	{
		return toXmlString(true);
	}
	
	public String toXmlString(boolean format) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		toXml(out, format);
		return Utf8.newString(out);
	}
	
	public static String toXmlString(Map<String, ?> jsonMap)
	{
		JSON json = JSONObject.fromObject(jsonMap);
		return toXmlString(json);
	}
	
	public static String toXmlString(JSON json)
	{
		XMLSerializer xmlSerializer = new XMLSerializer();
		// Type hints are off, so the XML carries no type attributes; toJSON(String) uses the same
		// settings so both directions match.
		xmlSerializer.setTypeHintsCompatibility(false);
		xmlSerializer.setTypeHintsEnabled(false);
		String xml = xmlSerializer.write(json, "UTF-8");
		return xml;
	}
	
	public JSON toJSON() throws Exception
	{
		return toJSON(true);
	}

	public JSON toJSON(boolean format) throws Exception
	{
		// The JSON is made by writing this object to an XML string and parsing that string back.
		return toJSON(toXmlString(format));
	}
	
	private static JSON toJSON(String xml)
	{
		XMLSerializer xmlSerializer = new XMLSerializer();
		xmlSerializer.setTypeHintsCompatibility(false);
		xmlSerializer.setTypeHintsEnabled(false);
		JSON json = xmlSerializer.read(xml);
		return json;
	}
	
	public void fromJSON(JSON json) throws Exception
	{
		fromJSON(json, new ConfigProperties.Builder().buildDefault());
	}
	
	public void fromJSON(JSON json, ConfigProperties properties) throws Exception
	{
		// The next line changes the caller's properties object, which stays non-strict afterwards.
		String xml = toXmlString(json);
		properties.setStrict(false); // the xml written from JSON carries no type hints, so it can't be read strictly
		fromXml(xml, properties);
	}

	public void log()
	{
		try
		{
			// Writing goes through toXml(), so toXmlPre() runs here too; any failure is logged as
			// a warning and not thrown.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			toXml(out, true);
			log.infoWithNewlines("CONFIG XML:\n" + out);
		}
		catch (Exception e)
		{
			log.warn("Problem logging AConfig xml! " + e, e);
		}
	}
}
