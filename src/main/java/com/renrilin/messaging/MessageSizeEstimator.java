/*
 * Estimates how many bytes a message's fields occupy, using a fixed size per type. Every overload
 * returns 0 for null. The Object overload checks the runtime type and hands off to a typed
 * overload. Collections and maps are summed element by element through that same dispatch.
 */
package com.renrilin.messaging;

import com.renrilin.crypto.MD5Value;
import com.renrilin.keys.AbstractGuid;
import com.renrilin.utils.ByteArray;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class is for getting a rough estimate of how much memory the instance is using. This is not designed
 * to be completely accurate and should be used for purposes where a rough estimation is good enough. It is
 * suggested to use the Java Agent for testing purposes where an exact measure can be achieved.
 * 
 */
public class MessageSizeEstimator {

	/**
	 * Used for any type without its own estimate; IMessage.getMessageSizeEstimate also returns it
	 * by default.
	 */
	public static final int OBJECT_OVERHEAD_ESTIMATE = 16;
	public static final int BOOLEAN_SIZE = 1;
	public static final int BYTE_SIZE = 1;
	public static final int SHORT_SIZE = 2;
	public static final int INT_SIZE = 4;
	public static final int ENUM_SIZE = 4;
	public static final int LONG_SIZE = 8;
	public static final int DATE_SIZE = 8;
	public static final int DOUBLE_SIZE = 8;

	public static int sizeOf(Byte object) {
		return object == null ? 0 : BYTE_SIZE;
	}

	public static int sizeOf(Boolean object) {
		return object == null ? 0 : BOOLEAN_SIZE;
	}

	public static int sizeOf(Short object) {
		return object == null ? 0 : SHORT_SIZE;
	}

	public static int sizeOf(Integer object) {
		return object == null ? 0 : INT_SIZE;
	}

	public static int sizeOf(Enum<?> object) {
		return object == null ? 0 : ENUM_SIZE;
	}

	public static int sizeOf(Long object) {
		return object == null ? 0 : LONG_SIZE;
	}

	public static int sizeOf(Date object) {
		return object == null ? 0 : DATE_SIZE;
	}

	public static int sizeOf(Double object) {
		return object == null ? 0 : DOUBLE_SIZE;
	}

	/**
	 * Counts one per char, so "abc" is 3, with no header or encoding overhead.
	 */
	public static int sizeOf(String object) {
		return object == null ? 0 : object.length();
	}

	public static int sizeOf(byte[] object) {
		return object == null ? 0 : object.length;
	}

	public static int sizeOf(long[] object) {
		// Eight bytes per element, so three longs give 24.
		return object == null ? 0 : object.length * LONG_SIZE;
	}

	public static int sizeOf(ByteArray object) {
		return object == null ? 0 : object.length();
	}

	/**
	 * Always 16, whatever the hash value.
	 */
	public static int sizeOf(MD5Value object) {
		return object == null ? 0 : 16;
	}

	public static int sizeOf(IMessage object) {
		return object == null ? 0 : object.getMessageSizeEstimate();
	}

	public static int sizeOf(IMessageItem object) {
		return object == null ? 0 : object.getMessageItemSizeEstimate();
	}

	/**
	 * Only the name's length counts; java.lang.String gives 16.
	 */
	public static int sizeOf(Class<?> object) {
		return object == null ? 0 : object.getName().length();
	}

	public static int sizeOf(AtomicInteger object) {
		return (object == null) ? 0 : INT_SIZE;
	}

	public static int sizeOf(AbstractGuid<?> object) {
		return (object == null) ? 0 : LONG_SIZE;
	}

	/**
	 * Chosen only when the static type is Object, such as elements from the Collection overload.
	 * The first matching check wins, so IMessageItem is tested before the boxed types.
	 */
	public static int sizeOf(Object object) {
		if (object == null) {
			return 0;
		}
		// optimize for common cases
		if (object instanceof IMessageItem) {
			return sizeOf((IMessageItem) object);
		}
		if (object instanceof Long) {
			return sizeOf((Long) object);
		}
		if (object instanceof String) {
			return sizeOf((String) object);
		}
		if (object instanceof Boolean) {
			return sizeOf((Boolean) object);
		}
		if (object instanceof Integer) {
			return sizeOf((Integer) object);
		}
		if (object instanceof AtomicInteger) {
			return sizeOf((AtomicInteger) object);
		}
		if (object instanceof byte[]) {
			return sizeOf((byte[]) object);
		}
		// Recurses, so nested collections are summed to any depth.
		if (object instanceof Collection) {
			return sizeOf((Collection<?>) object);
		}
		if (object instanceof Enum<?>) {
			return sizeOf((Enum<?>) object);
		}
		// catch-all
		return OBJECT_OVERHEAD_ESTIMATE;
	}

	/**
	 * A list of 5L, "ab" and null sums to 8 + 2 + 0 = 10.
	 */
	public static <T> int sizeOf(Collection<T> objects) {
		if (objects == null) {
			return 0;
		}
		int sum = 0;
		for (T object : objects) {
			sum += sizeOf(object);
		}
		return sum;
	}

	public static <T> int sizeOf(Map<?, T> objects) {
		if (objects == null) {
			return 0;
		}
		// Keys are ignored; only the values are counted.
		return sizeOf(objects.values());
	}
}
