package com.renrilin.messaging;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

/**
 * A static registry that has the relation between message uid and Class
 * 
 * 
 */
public class BaseLegacyMessageIdMap {
	/**
	 * Keys are the low 16 bits of the int uid. As a BiMap it also rejects registering one class
	 * under two different uids: put throws IllegalArgumentException.
	 */
	private static BiMap<Short, Class<?>> map = HashBiMap.create();

	private BaseLegacyMessageIdMap() {
	}

	/**
	 * Create a default instance for the give message uid
	 * 
	 * @param msgUid
	 *            the unique id of the message
	 * @return the default instance for the message uid if the message is found in the legacy map otherwise
	 *         null.
	 */
	public static IMessage getDefaultInstanceForUid(Integer msgUid) {
		// A null msgUid throws NullPointerException when it is unboxed for this call.
		Class<?> type = getFromMap(msgUid);
		if (type == null) {
			return null;
		}

		IMessage message = null;
		try {
			message = (IMessage) type.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			throw new MessageRuntimeException("Could not create a new instance for messageUid " + msgUid, e);
		}
		return message;
	}

	/**
	 * Adds the message uid and the class to the map
	 * 
	 * @param msgUid
	 *            the message uid
	 * @param clazz
	 *            the message class
	 */
	public static void add(Integer msgUid, Class<?> clazz) {
		// shortValue keeps only the low 16 bits, so 65537 and 1 both land on key 1. A later put
		// for the same key replaces the earlier class.
		map.put(msgUid.shortValue(), clazz);
	}

	/**
	 * Is the message uid contained in the map?
	 * 
	 * @return true if the message uid has a valid as an int Class as it's value in the map
	 */
	public static boolean hasUid(Integer msgUid) {
		return map.containsKey(msgUid.shortValue());
	}

	/**
	 * Is the message uid contained in the map?
	 * 
	 * @return true if the message uid has a valid as an int Class as it's value in the map
	 */
	public static boolean hasUid(short msgUid) {
		return map.containsKey(msgUid);
	}

	/**
	 * Gets the message class from the messageUid
	 * 
	 * @param intUid
	 *            the uid of the message class to return
	 * @return the message class object
	 */
	private static Class<?> getFromMap(int intUid) {
		// Truncates the same way as add, so lookups match whatever add stored.
		return map.get((short) intUid);
	}

}
