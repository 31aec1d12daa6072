package com.renrilin.utils;

/**
 * The only hook for a cached value when it expires. The owner of the cache decides when expiry
 * happens.
 */
public interface IExpiringCacheItem
{
	/**
	 * This method is called when the cache item expires.
	 */
	void expiredEvent();
}
