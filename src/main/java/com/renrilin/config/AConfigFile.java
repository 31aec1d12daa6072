/*
 * Ties an AConfig to an optional XML file used for loading, saving, deleting and finding the
 * config directory. Each of these logs a message instead of acting when no file is set.
 */
package com.renrilin.config;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.File;
import java.nio.file.Path;

public abstract class AConfigFile extends AConfig
{
	private static final long serialVersionUID = 4589253878667700842L;

	private static final Logger log = LoggerFactory.getLogger(AConfigFile.class);

	/**
	 * Null unless given to the constructor or set later through setConfigXmlFile(File).
	 */
	private File configXmlFile;

	public AConfigFile(String logId)
	{
		super(logId);
	}

	public AConfigFile(File configXmlFile, String logId)
	{
		super(logId);
		this.configXmlFile = configXmlFile;
	}

	public File getConfigXmlFile()
	{
		return configXmlFile;
	}

	protected void setConfigXmlFile(File configXmlFile)
	{
		this.configXmlFile = configXmlFile;
	}

	public void fromXml(ConfigProperties properties) throws Exception
	{
		if (configXmlFile != null)
		{
			fromXml(configXmlFile, properties);
		}
		else
		{
			log.warn("fromXml(): NO configXmlFile! " + this);
		}
	}

	public void save()
	{
		try
		{
			if (configXmlFile != null)
			{
				// Saving always writes formatted XML, and errors are logged rather than thrown, so
				// callers cannot see a failed save.
				toXml(configXmlFile, true);
			}
			else
			{
				log.warn("save(): NO configXmlFile! " + this);
			}
		}
		catch (Exception e)
		{
			log.error("Problem saving Config! " + e, e);
		}
	}

	public void delete()
	{
		if (configXmlFile != null)
		{
			// The boolean result of File.delete() is ignored.
			configXmlFile.delete();
		}
		else
		{
			log.warn("delete(): NO configXmlFile! " + this);
		}
	}

	public Path getConfPath()
	{
		if (configXmlFile != null)
		{
			// The config path is the directory that holds the XML file.
			return configXmlFile.getParentFile().toPath();
		}
		else
		{
			log.info("getConfPath(): NO configXmlFile. " + this);
			return null;
		}
	}
}
