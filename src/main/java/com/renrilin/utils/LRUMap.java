/*
 * Caps a LinkedHashMap at maxsize entries, dropping the least recently accessed one once an
 * insertion pushes the size past the cap.
 */
package com.renrilin.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A Map class that will keep up to a certain number of items.
 */

public class LRUMap<K, V> extends LinkedHashMap<K, V>
{
	private static final long	serialVersionUID	= -2372852909941647159L;

	private int maxsize;

	public LRUMap(final int maxsize)
	{
		this(maxsize, 16);
	}

	public LRUMap(final int maxsize, final int initcapacity)
	{
		this(maxsize, initcapacity, .75f);
	}

	public LRUMap(final int maxsize, final int initcapacity, final float loadfactor)
	{
		// Access order makes get move an entry to the end, so the eldest entry is the least
		// recently used.
		super(initcapacity, loadfactor, true);
		this.maxsize = maxsize;
	}

	@Override
	protected boolean removeEldestEntry(final Map.Entry<K, V> entry)
	{
		return size() > maxsize;
	}
}
