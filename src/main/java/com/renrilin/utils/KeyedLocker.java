package com.renrilin.utils;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Provides a way to create a thread safe region based on a key.
 */
public class KeyedLocker<K>
{
	/**
	 * With weak values, a key's lock stays cached only while something references it. After that,
	 * the same key gets a new lock.
	 */
	private LoadingCache<K, ReentrantLock> locks = CacheBuilder.newBuilder()
		.weakValues()
		.build(new CacheLoader<K, ReentrantLock>() {
			@Override
			public ReentrantLock load(final K key) throws Exception
			{
				return new ReentrantLock();
			}
		});

	public AcquiredLock lock(final K key)
	{
		// getUnchecked creates the lock on a key's first use. Concurrent first calls for one key
		// receive the same instance.
		return new AcquiredLock(locks.getUnchecked(key));
	}


}
