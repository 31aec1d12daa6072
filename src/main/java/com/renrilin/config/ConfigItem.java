package com.renrilin.config;

import com.renrilin.config.item.PathSetConfigItem;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.Serializable;
import java.util.Objects;

/**
 * A config value that publishes change events when it is modified.
 * @param <T> The type to wrap
 */
public class ConfigItem<T extends Serializable> extends AConfigItem
{
	private static final long serialVersionUID = 7815599736060122378L;

	private static final Logger log = LoggerFactory.getLogger(ConfigItem.class);

	private volatile T value;

	public ConfigItem()
	{
	}

	public ConfigItem(T value)
	{
		this.value = value;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof ConfigItem)
		{
			ConfigItem<?> other = (ConfigItem<?>)obj;
			// Equality depends on the value alone, so lock, dirty and listener state are ignored.
			// hashCode agrees with this.
			return Objects.equals(getValue(), other.getValue());
		}

		return super.equals(obj);
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// For example, Integer 5 gives 31 + 5 = 36, and null gives 31.
		result = prime * result + ( (value == null) ? 0 : value.hashCode());
		return result;
	}
	
	public T getValue()
	{
		return value;
	}

	public ConfigItem<T> setValue(T value)
	{
		// Publish after the lock is released
		boolean publish = false;

		//Only synchronizing on the set value
		synchronized (this)
		{
			// Null value is allowed - it may be the case that it is desired behaviour to set a config value to null
			final T v = value;

			// Setting null over null does nothing: no dirty mark and no event, with no lock
			// warning even when locked.
			if(v == null && this.value == null)
			{
				return this;
			}

			if(!isLocked())
			{
				// The third test is reached only when this.value is non-null. Setting an equal
				// value leaves the item clean and sends nothing.
				if (this.value == null && v != null || (v == null && this.value != null) || ! this.value.equals(v))
				{
					this.value = v;
					markDirty();
					// flag so that changes are not published inside the lock
					publish = true;
				}
			}
			else
			{
				// When locked, the old value is kept and only a warning is logged.
				log.warn("ConfigItem is locked. " + this + ", value=" + v);
			}
		}

		if (publish)
		{
			publishChangeEvents();
		}

		return this;
	}

	public boolean hasValue()
	{
		return value != null;
	}

	@Override
	public ConfigItem<T> setLocked(boolean locked)
	{
		// The cast holds because the base method returns this.
		return (ConfigItem<T>) super.setLocked(locked);
	}

	@Override
	public ConfigItem<T> setPublish(boolean publish)
	{
		return (ConfigItem<T>) super.setPublish(publish);
	}

	public boolean isPathSetConfigItem()
	{
		return this instanceof PathSetConfigItem;
	}

	@Override
	public String toString()
	{
		return value + "";
	}
	
	@Override
	public String toStringDebug()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(super.toStringDebug());
		sb.append(", value = ").append(value);
		sb.append("]");
		return sb.toString();
	}
}
