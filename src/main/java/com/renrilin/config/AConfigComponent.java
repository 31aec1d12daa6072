/*
 * Keeps lock and publish flags for a config component and pushes locking down, by reflection, into
 * the public fields that hold config items or components. setLocked cascades through
 * lockConfigItem, which recurses into nested components. Each field is handled on its own, so a
 * failure on one is logged and the rest still run.
 */
package com.renrilin.config;

import com.renrilin.config.annotation.LockIndependently;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.lang.reflect.Field;

public abstract class AConfigComponent implements IConfigComponent
{
	private static final long serialVersionUID = 6625747094763560423L;

	private static final Logger log = LoggerFactory.getLogger(AConfigComponent.class);

	private boolean locked;
	private boolean publish;

	public boolean isLocked()
	{
		return locked;
	}

	public void setLocked(boolean locked)
	{
		this.locked = locked;
		
		// Unlocking through this overload changes only this flag; children stay locked.
		if (locked)
		{
			lockConfigItem(this, locked, false);
		}
	}
	
	public void setLocked(boolean locked, boolean publish)
	{
		this.locked = locked;
		this.publish = publish;
		
		if (locked || publish)
		{
			lockConfigItem(this, locked, publish);
		}
	}

	private static void lockConfigItem(IConfigComponent comp, boolean locked, boolean publish)
	{
		// getFields() returns only public fields, inherited ones included.
		Field[] fields = comp.getClass().getFields();
		for (Field field : fields)
		{
			try
			{
				boolean skip = field.isAnnotationPresent(LockIndependently.class);
				// LockIndependently fields are skipped only while locking; a call with locked
				// false still reaches them.
				if ( ! skip || ! locked)
				{
					Class<?> cl = field.getType();
					if(AConfigItem.class.isAssignableFrom(cl))
					{
						// Config items get only the lock flag; publish is passed on only to
						// components.
						AConfigItem child = (AConfigItem) field.get(comp);
						child.setLocked(locked);
					}
					else if (AConfigComponent.class.isAssignableFrom(cl)) 
					{
						AConfigComponent child = (AConfigComponent) field.get(comp);
						child.setLocked(locked, publish);
					}
					else if (IConfigComponent.class.isAssignableFrom(cl))
					{
						IConfigComponent child = (IConfigComponent) field.get(comp);
						// For other IConfigComponent types only their fields are visited; no flag
						// is set on the object itself.
						lockConfigItem(child, locked, publish);
					}
				}
			}
			catch (Exception e)
			{
				log.warn("Unable to lock field={}", field, e);
			}
		}
	}

	public boolean isPublish()
	{
		return publish;
	}

	public void setPublish(boolean publish)
	{
		this.publish = publish;
	}

	@Override
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
		buffer.append("locked=").append(locked);

		if (publish)
		{
			buffer.append(", publish=").append(publish);
		}
		buffer.append(" ]");
		return buffer.toString();
	}
}
