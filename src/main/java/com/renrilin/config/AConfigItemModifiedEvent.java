package com.renrilin.config;

import com.renrilin.event.IEvent;

/**
 * An abstract event that holds a ref to the modified config item.
 */
public abstract class AConfigItemModifiedEvent implements IEvent
{
	/**
	 * Must set this configItem when adding a listener
	 */
	private AConfigItem configItem;

	/**
	 * Set the configItem
	 * @param config parent configItem
	 */
	public void setConfigItem(AConfigItem config)
	{
		// Set once in addListener. The same instance is then sent on every change of that item.
		configItem = config;
	}

	@Override
	public Object getSource()
	{
		return configItem;
	}

	/**
	 * @return The parent configItem
	 */
	public AConfigItem getConfigItem()
	{
		return configItem;
	}

	/**
	 * getName() is nominally used to distinguish types of events -- by default, the class name
	 * @return the name of the event
	 */
	@Override
	public String getName()
	{
		return getClass().getName();
	}
}
