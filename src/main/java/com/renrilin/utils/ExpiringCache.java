package com.renrilin.utils;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * <p>This class should be used to manage a cache of objects that should expire at a certian time. The entries will be checked every 60 seconds and those that are expired
 * will be removed. </p>
 * 
 * @deprecated This class shouldn't be used as it is only intended for things that already use it. Use <code>ExpiringObjectCache</code> or it's subclasses instead.
 */
@SuppressWarnings("warning")
@Deprecated
public class ExpiringCache
{
	private static final Logger log = LoggerFactory.getLogger(ExpiringCache.class);
	/**
	 * Loading this class runs the constructor, which starts the sweep timer.
	 */
	private static final ExpiringCache self = new ExpiringCache(); // created at class load time
	/**
	 * Each constructor call replaces this reference and starts another timer. All timers sweep the
	 * same static map.
	 */
	private static java.util.Timer internalTimer = null;
	private static final boolean timerIsDaemon = true;
	private static final long TASK_DELAY = Time.MINUTE;	//every minute
	/**
	 * The outer key is the category (cacheKey) and the inner key is the entry key. Every access
	 * holds this map's lock.
	 */
	private static final Map<Object, Map<Object, ExpiringCacheEntry>> expiringCache = new HashMap<Object, Map<Object, ExpiringCacheEntry>>();

	/**
	 * Constructs this ExpiringCache. This should never be called directly outside of this class. This is only marked protected for unit test purposes. 
	 */
	protected ExpiringCache()
	{
		super(); 
		// A daemon timer, so the sweep thread does not keep the JVM alive. The first sweep runs at
		// once, then one runs every minute.
		internalTimer = new Timer(timerIsDaemon);
		
		//startup task
		internalTimer.schedule(new ClearCacheTask(), 0, TASK_DELAY);
	}

	/**
	 * Returns an instance of this object.
	 */
	@Deprecated
	public static ExpiringCache getInstance()
	{
		return self;
	}
	
	/**
	 * Puts an item into cache using the default expiration time.
	 * 
	 * @param entry the object to place in the cache
	 * @throws InvalidEntryException if ExpiringCacheEntry is invalid.
	 */
	public void put(Object cacheKey, Object key, Object entry) throws InvalidEntryException
	{
		// Expires 90 seconds from now. Reading the entry does not extend that.
		ExpiringCache.ExpiringCacheEntry cacheEntry = new ExpiringCache.ExpiringCacheEntry(entry); 
		this.put(cacheKey, key, cacheEntry);
	}
	
	/**
	 * Puts an item into cache using the supplied expiration date
	 * 
	 * @param entry the object to place in the cache
	 * @throws InvalidEntryException if ExpiringCacheEntry is invalid.
	 */
	public void put(Object cacheKey, Object key, Object entry, long expirationDate) throws InvalidEntryException
	{
		// expirationDate is absolute epoch milliseconds. A value of zero or less makes the entry
		// invalid. A time already past is accepted, and the entry then reads as missing.
		ExpiringCache.ExpiringCacheEntry cacheEntry = new ExpiringCache.ExpiringCacheEntry(entry, expirationDate); 
		this.put(cacheKey, key, cacheEntry);
	}
	
	private void put(Object cacheKey, Object key, ExpiringCacheEntry entry) throws InvalidEntryException
	{
		// Null objects are rejected here, so get can treat a null entry as absent.
		if(!entry.isValid())
		{
			throw new InvalidEntryException("ExpiringCacheEntry is invalid. entry=" + entry);
		}

		synchronized(expiringCache)
		{
			Map<Object, ExpiringCacheEntry> cache = expiringCache.get(cacheKey);
			if(cache == null)
			{
				// Category maps are created on first put, and clear and remove never delete them.
				cache = new HashMap<Object, ExpiringCacheEntry>();
				expiringCache.put(cacheKey, cache);
			}
			
			cache.put(key, entry);
		}
	}
	
	/**
	 * Gets an object from cache.
	 * 
	 * @param key the key to find.
	 * 
	 * @return <code>null</code> if the key is not found or there is no mapped value for it.
	 */
	@SuppressWarnings("unchecked")
	public <T> T get(Object cacheKey, Object key)
	{
		ExpiringCacheEntry entry = null;
		
		synchronized(expiringCache)
		{
			Map<Object, ExpiringCacheEntry> cache = expiringCache.get(cacheKey);
			if(cache != null)
			{
				entry = cache.get(key);
				
				// An expired entry reads as missing before the sweep has removed it.
				if(entry == null || entry.isExpired())
				{
					return null;
				}
			}
		}

		// The cast is unchecked, so a wrong T fails with ClassCastException at the caller's
		// assignment.
		return (entry != null) ? (T) entry.getEntry() : null;

	}
	
	public Collection<Object> getAllKeys(Object cacheKey)
	{
		synchronized(expiringCache)
		{
			Map<Object, ?> cache = expiringCache.get(cacheKey);
			if(cache != null)
			{
				// A copy, so callers can iterate without the lock. It still includes expired keys
				// not yet swept.
				return new HashSet<Object>(cache.keySet());
			}

			// The shared immutable empty set. Callers must not add to it.
			return Collections.EMPTY_SET;
		}
	}
	
	public void remove(Object cacheKey, Object key)
	{
		synchronized(expiringCache)
		{
			Map<Object, ?> cache = expiringCache.get(cacheKey);
			if(cache != null)
			{
				cache.remove(key);
			}
		}
	}
	
	public void clear(Object cacheKey)
	{
		synchronized(expiringCache)
		{
			Map<Object, ExpiringCache.ExpiringCacheEntry> cache = expiringCache.get(cacheKey);
			if(cache != null)
			{
				// Neither clear nor remove fires expiredEvent. Only the sweep does.
				cache.clear();
			}
		}
	}
	
	public int size(Object cacheKey)
	{
		synchronized(expiringCache)
		{
			Map<Object, ExpiringCache.ExpiringCacheEntry> cache = expiringCache.get(cacheKey);
			if(cache != null)
			{
				// Counts expired entries that have not been swept yet.
				return cache.size();
			}

			return 0;
		}
	}
	
	/* ----------------------------- Inner Classes -----------------------------------------------*/
	private class ExpiringCacheEntry
	{
		private long expirationTime = 0;
		private Object entry;
		
		public static final long DEFAULT_EXPIRATION_ADJUSTMENT = 90000L; // 1.5 minutes

		private ExpiringCacheEntry()
		{
			super();
			this.resetExpirationTime();
		}

		public ExpiringCacheEntry(Object entry)
		{
			this();
			this.entry = entry;
		}

		/**
		 * A null time falls back to the 90 second default.
		 */
		public ExpiringCacheEntry(Object entry, Long time)
		{
			if(time != null)
			{
				this.expirationTime = time;
			}
			else
			{
				this.resetExpirationTime();
			}
			this.entry = entry;
		}

		public boolean isValid()
		{
			return expirationTime > 0 && entry != null;
		}

		public boolean isExpired()
		{
			return isExpired(System.currentTimeMillis());
		}
		
		public boolean isExpired(long time)
		{
			// Strictly less, so an entry is still live at exactly its expiration time.
			return expirationTime < time;
		}

		public void resetExpirationTime()
		{
			this.expirationTime = System.currentTimeMillis() + DEFAULT_EXPIRATION_ADJUSTMENT;
		}

		public Object getEntry()
		{
			return entry;
		}
	}

	/**
	 * Used to clean up the ExpiringCache from expired entries
	 */
	public class ClearCacheTask extends java.util.TimerTask
	{
		private void executelTimeoutCallback(ExpiringCache.ExpiringCacheEntry entry)
		{
			// Only IExpiringCacheItem values are notified. A failing callback is logged and the
			// sweep goes on.
			if(entry != null && entry.getEntry() != null)
			{
				try
				{
					if(entry.getEntry() instanceof IExpiringCacheItem)
					{
						IExpiringCacheItem e = (IExpiringCacheItem)entry.getEntry();
						e.expiredEvent();
					}
				}
				catch(Throwable t)
				{
					log.error("Unexpected exception while running cached item expired event.", t);
				}
			}
		}

		/**
		 * @see java.util.TimerTask#run()
		 */
		@Override
		public void run()
		{
			try
			{
				if(log.isTraceEnabled()) log.trace("Checking cache for expired entries...");
				
				//now
				long now = System.currentTimeMillis();
				
				// One timestamp serves the whole sweep, so every entry is judged against the same
				// moment.
				synchronized(expiringCache)
				{
					// Keys and values of the same unmodified HashMap iterate in the same order,
					// which keeps the two iterators paired. The outer map must not change during
					// this loop.
					Iterator<Object> keys = expiringCache.keySet().iterator();
					Iterator<Map<Object, ExpiringCache.ExpiringCacheEntry>> i = expiringCache.values().iterator();
					while(i.hasNext())
					{
						Map<Object, ExpiringCache.ExpiringCacheEntry> cache = i.next();
						Object key = keys.next();
						
						if(log.isTraceEnabled()) log.trace("Cache Category: " + key + "; size: " + cache.values().size());
						Iterator<ExpiringCache.ExpiringCacheEntry> j = cache.values().iterator();
						while(j.hasNext())
						{
							ExpiringCache.ExpiringCacheEntry entry = j.next();
							if(entry.isExpired(now))
							{
								// The callback runs while the cache lock is held, so a slow
								// callback blocks every cache call.
								this.executelTimeoutCallback(entry);
								// Removal goes through the iterator to avoid a
								// ConcurrentModificationException.
								j.remove();
							}
						}
						if(log.isTraceEnabled()) log.trace("Cache Category: " + key + "; size: " + cache.values().size());
					}
				}
			}
			catch(Throwable t)
			{
				// Catching everything keeps the Timer alive, since an exception escaping run would
				// cancel the timer thread.
				log.error("Unexpected exception while checking cache for expired items.", t);
			}
		}
	}
}
