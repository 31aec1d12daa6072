/*
 * Bounds a map to maxCapacity entries, held in a synchronized LinkedHashMap in insertion order,
 * and evicts the oldest-inserted entry when put finds the map full; AbstractMap serves every other
 * operation through entrySet.
 */
package com.renrilin.utils;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class LRICache<K, V> extends AbstractMap<K, V> implements Serializable
{
	private static final long			serialVersionUID	=	-7369137858168482829L;
	private int							maxCapacity			= Integer.MAX_VALUE;
	private final Map<K, V>	cache;

	public LRICache()
	{
		cache = Collections.synchronizedMap(new LinkedHashMap<K, V>());
	}

	public LRICache(final int maxCapacity)
	{
		cache = Collections.synchronizedMap(new LinkedHashMap<K, V>());
		this.maxCapacity = maxCapacity;
	}

	public LRICache(final int initialCapacity, final int maxCapacity)
	{
		cache = Collections.synchronizedMap(new LinkedHashMap<K, V>(initialCapacity));
		this.maxCapacity = maxCapacity;
	}

	public LRICache(final Map<K, V> m, final int maxCapacity)
	{
		cache = Collections.synchronizedMap(new LinkedHashMap<K, V>(m));
		this.maxCapacity = maxCapacity;
	}

	public int getMaxCapacity()
	{
		return maxCapacity;
	}

	public void setMaxCapacity(final int maxCapacity)
	{
		this.maxCapacity = maxCapacity;
	}

	@Override
	public V put(final K key, final V value)
	{

		if (maxCapacity <= 0)
		{
			return null;
		}
		// Eviction happens before the key is checked, so with maxCapacity 2 holding a and b,
		// put(b) first drops a and leaves only b.
		if (cache.size() >= maxCapacity)
		{
			// Throw away the least-recently-inserted element.
			synchronized(cache)
			{
				// A synchronized map must have its monitor held while it is iterated, so no other
				// thread changes it between next and remove.
				final Iterator<Entry<K,V>> iter = entrySet().iterator();
				iter.next();
				iter.remove();
			}
		}

		return cache.put(key, value);
	}

	@Override
	public Set<Entry<K,V>> entrySet()
	{
		return cache.entrySet();
	}
}
