package com.renrilin.config;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Map of components keyed by each component's own id. Events fire once per single add or remove,
 * or once for a whole XML load.
 */
public abstract class ConfigMap<K, V extends AConfigMapComponent<K>> extends AConfigItem
{
	private static final long serialVersionUID = -8609386149839469999L;

	private static final Logger log = LoggerFactory.getLogger(ConfigMap.class);

	/**
	 * The map is sorted so that iteration order is consistent between runs.
	 */
	private final Map<K, V> map;
	/**
	 * Set when a removal empties the map, and reset on any successful add. clear() leaves it
	 * unchanged.
	 */
	private boolean cleared = false;
	
	public ConfigMap()
	{
		// A null comparator means TreeMap natural ordering, so K must then be Comparable.
		this(null);
	}
	
	public ConfigMap(Comparator<K> comparator)
	{
		map = new TreeMap<K, V>(comparator);
	}
	
	public synchronized boolean isCleared()
	{
		return cleared;
	}
	
	synchronized void setCleared(boolean cleared)
	{
		this.cleared = cleared;
	}
	
	// convenience
	public synchronized boolean containsKey(K k)
	{
		// A TreeMap with natural ordering throws on a null key, so null is answered with false up
		// front.
		if(k == null)
		{
			return false;
		}
		
		boolean contains = map.containsKey(k);
		
		return contains;
	}

	public synchronized V get(K k)
	{
		V v = map.get(k);
		return v;
	}

	public boolean add(V v)
	{
		// addEntry holds the monitor. Events are sent only after it is released.
		boolean added = addEntry(v);
		// push events outside of lock
		if(added)
		{
			publishChangeEvents();
		}
		
		return added;
	}
	
	public void remove(V v)
	{
		// Removes whatever entry is stored under v's id, even if it is a different object.
		remove(v.getId());
	}
	
	public boolean remove(K k)
	{
		boolean removed = removeEntry(k);
		
		// push events outside of lock
		if(removed)
		{
			publishChangeEvents();
		}

		return removed;
	}
	
	/**
	 * Adds one element while reading xml, without firing change events.
	 * @param v Value to add
	 * @return true if the value was added
	 */
	boolean addFromXml(V v)
	{
		boolean added = addEntry(v);
		
		// do NOT fire change event here, listeners are notified through notifyUpdateFromXml()
		
		return added;
	}
	
	/**
	 * Removes one element while reading xml, without firing change events.
	 * @param k Key to remove
	 * @return true if an entry was removed
	 */
	boolean removeFromXml(K k)
	{
		boolean removed = removeEntry(k);
		
		// do NOT fire change event here, listeners are notified through notifyUpdateFromXml()
		
		return removed;
	}
	
	protected synchronized boolean addEntry(V v)
	{
		// Entries with a null id are refused without a warning.
		if(v.getId() == null)
		{
			return false;
		}
		
		if(isLocked())
		{	
			log.warn("ConfigMap is locked when adding value={}, {}", v, this);
			return false;
		}
		
		// An entry with an existing id replaces the stored one but counts as not added: no dirty
		// mark and no event.
		V prev = map.put(v.getId(), v);
		boolean added = prev == null;
		
		if (added)
		{
			cleared = false;
			markDirty();
		}

		return added;
	}

	private synchronized boolean removeEntry(K k)
	{
		if (isLocked())
		{	
			log.warn("ConfigMap is locked when removing key={}, {}", k, this);
			return false;
		}
		
		V o = map.remove(k);
		boolean removed = o != null;

		if (!removed)
		{
			return false;
		}

		if (map.isEmpty())
		{
			cleared = true;
		}

		markDirty();

		return removed;
	}

	/**
	 * Since elements are added one by one during fromXml(), this
	 * method must be manually called to notify listeners of the map update.
	 */
	void notifyUpdateFromXml()
	{
		// One event for the whole load instead of one per element.
		super.publishChangeEvents();
	}

	public synchronized void clear()
	{
		// Marks dirty without firing events.
		this.map.clear();
		markDirty();
	}

	public synchronized int size()
	{
		return map.size();
	}
	
	public synchronized boolean isEmpty()
	{
		return map.isEmpty();
	}

	public synchronized Set<K> keySet()
	{
		// The key copy is a HashSet, so sort order is lost. values() keeps the map's order.
		return new HashSet<K>(map.keySet());
	}

	public synchronized List<V> values()
	{
		return new ArrayList<V>(map.values());
	}

	public Class<K> getKeyType()
	{
		Type[] types = getParameterizedTypes();
		return (Class<K>) types[0];
	}

	public Class<V> getValueType()
	{
		Type[] types = getParameterizedTypes();
		return (Class<V>) types[1];
	}
	
	private Type[] getParameterizedTypes()
	{
		// Works only when the direct superclass is ConfigMap with concrete type arguments, e.g.
		// class X extends ConfigMap<String, Y>. Otherwise the cast throws ClassCastException.
		Type type = getClass().getGenericSuperclass();
		Type[] types = ((java.lang.reflect.ParameterizedType)type).getActualTypeArguments();
		return types;
	}
	
	/////////////////////// BASE Overrides
	
	@Override
	public ConfigMap<K, V> setLocked(boolean locked)
	{
		return (ConfigMap<K, V>) super.setLocked(locked);

	}

	@Override
	public ConfigMap<K, V> setPublish(boolean publish)
	{
		return (ConfigMap<K, V>) super.setPublish(publish);
	}
	
	/////////////////////// OBJECT (METHOD) OVERRIDES

	@Override
	public synchronized boolean equals(Object obj)
	{
		if (obj instanceof ConfigMap)
		{
			ConfigMap<?,?> them = (ConfigMap<?,?>)obj;
			// Only the entries are compared. Lock, dirty and cleared state are ignored.
			return map.equals(them.map);
		}

		return super.equals(obj);
	}

	@Override
	public synchronized int hashCode()
	{
		return map.hashCode();
	}

	@Override
	public String toString()
	{
		StringBuilder buffer = new StringBuilder();
		buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
		synchronized(this)
		{
			buffer.append("map = ").append(map);
		}
		if (cleared)
		{
			buffer.append(", cleared = true");
		}
		buffer.append("]");
		return buffer.toString();
	}
}
