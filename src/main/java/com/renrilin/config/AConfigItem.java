/*
 * Base for a config value with lock, publish and dirty flags plus change notification. addListener
 * lazily builds a Publisher and keeps one event instance per event class. Subclasses call
 * markDirty() and publishChangeEvents() when they change, and the latter sends each kept event to
 * the publisher. The publisher and events are transient, so a deserialized item sends nothing
 * until a listener is added again.
 */
package com.renrilin.config;

import com.renrilin.event.IListener;
import com.renrilin.event.Publisher;
import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class AConfigItem implements Serializable
{
	private static final long serialVersionUID = -4494339787896242605L;

	private static final Logger log = LoggerFactory.getLogger(AConfigItem.class);

	/**
	 * The lock is not enforced here; subclasses check isLocked() before changing their contents.
	 */
	private volatile boolean locked;
	private volatile boolean publish;

	private volatile boolean dirty;

	private transient volatile Publisher publisher;
	private transient volatile List<AConfigItemModifiedEvent> events; /*events which should be posted on a change to the configItem*/

	public boolean isLocked()
	{
		return locked;
	}

	public AConfigItem setLocked(boolean locked)
	{
		this.locked = locked;
		return this;
	}

	public boolean isPublish()
	{
		return publish;
	}

	public AConfigItem setPublish(boolean publish)
	{
		this.publish = publish;
		return this;
	}

	public boolean isDirty()
	{
		return dirty;
	}

	protected void markDirty()
	{
		dirty = true;
	}

	public void markClean()
	{
		dirty = false;
	}

	/**
	 * Add a listener to listen for this event type.
	 * @param listener The listener to add
	 * @param eventClass The class of the event that will be posted
	 */
	public synchronized void addListener(IListener listener, Class<? extends AConfigItemModifiedEvent> eventClass)
	{
		try
		{
			// The publisher and event list are created together on the first listener; before
			// that, publishChangeEvents() does nothing.
			if(publisher == null)
			{
				publisher = new Publisher();
				events = new ArrayList<AConfigItemModifiedEvent>(1);
			}
			boolean exists = false;
			// Because isInstance is used, an existing event of a subclass of eventClass also
			// counts, and no second event is created.
			for (AConfigItemModifiedEvent e : events)
			{
				if (eventClass.isInstance(e))
				{
					exists = true;
					break;
				}
			}
			if (!exists)
			{
				// This needs an accessible no-arg constructor; any failure here becomes a
				// RuntimeException.
				AConfigItemModifiedEvent event = eventClass.newInstance();
				event.setConfigItem(this);
				events.add(event);
			}
			publisher.addListener(listener, eventClass);
		}
		catch (Exception e)
		{
			// e.g. the event type has no no-arg constructor
			throw new RuntimeException("Problem adding listener to ConfigItem. eventClass=" + eventClass + ", " + this);
		}
	}

	public void removeListener(IListener listener)
	{
		if (publisher != null)
		{
			publisher.removeListener(listener);
		}
	}
	
	protected final void publishChangeEvents()
	{
		if (publisher != null && events != null)
		{
			// copy events for thread safety
			final List<AConfigItemModifiedEvent> copy;
			// The copy is taken under the same lock that addListener uses, so an event added
			// meanwhile cannot disturb the loop.
			synchronized(this)
			{
				copy = new ArrayList<AConfigItemModifiedEvent>(events);
			}

			for (AConfigItemModifiedEvent event : copy)
			{
				try
				{
					// A RuntimeException from one send is logged and the loop goes on, unless
					// assertions are on, in which case the assert throws.
					publisher.send(event);
				}
				catch (RuntimeException e)
				{
					String msg = "Problem publishing AConfigItemModifiedEvent " + event + ", " + e + ", " + this;
					log.warn(msg, new DebugException(msg, e));
					assert false : msg;
				}
			}
		}
	}

	public String toStringDebug()
	{
		StringBuilder sb = new StringBuilder();
		// No closing bracket is added here; subclasses such as ConfigItem append their own fields
		// and close it.
		sb.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
		sb.append("locked = ").append(locked);

		if (publish)
		{
			sb.append(", publish = ").append(publish);
		}

		if (dirty)
		{
			sb.append(", dirty = ").append(dirty);
		}

		return sb.toString();
	}
}
