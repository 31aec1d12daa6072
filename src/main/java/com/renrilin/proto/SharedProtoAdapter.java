/*
 * Converts between java.util.Properties and lists of protobuf KeyValuePair messages, storing every
 * value as UTF-8 bytes, and builds Error messages and single pairs. All methods are static and
 * keep no state.
 */
package com.renrilin.proto;

import com.renrilin.logging.Logger;
import com.renrilin.protos.shared.common.CoreStructure;
import com.google.protobuf.ByteString;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class SharedProtoAdapter {

    /**
     * The error text is whatever Logger.processObjects produces from msg and objects.
     */
    public static CoreStructure.Error createError(String msg, Object... objects) {
    	CoreStructure.Error.Builder errorBuilder = CoreStructure.Error.newBuilder();
    	errorBuilder.setError(Logger.processObjects(msg, objects));
    	return errorBuilder.build();
    }

    public static List<CoreStructure.KeyValuePair> toProtoKeyValuePairs(Properties properties) {
        List<CoreStructure.KeyValuePair> pairs = new ArrayList<CoreStructure.KeyValuePair>(properties.size());

        // entrySet covers only entries set directly on this Properties, not its defaults, and its
        // order is not insertion order; a null properties throws at size().
        for (Map.Entry<Object, Object> entry : properties.entrySet()) {
            CoreStructure.KeyValuePair.Builder kb = CoreStructure.KeyValuePair.newBuilder();
            kb.setKey(entry.getKey().toString());
            // Keys and values go through toString, so the Integer 42 is stored as the bytes of
            // "42".
            kb.setValue(ByteString.copyFromUtf8(entry.getValue().toString()));
            pairs.add(kb.build());
        }

        return pairs;
    }

    public static Properties toProperties(List<CoreStructure.KeyValuePair> pairs) {
        Properties properties = new Properties();

        // A null list yields an empty Properties instead of null.
        if (pairs == null) {
            return properties;
        }

        for (CoreStructure.KeyValuePair pair : pairs) {
            // For duplicate keys, the later pair overwrites the earlier one.
            properties.setProperty(pair.getKey(), pair.getValue().toStringUtf8());
        }

        return properties;
    }

    /**
     * value must be non-null because toString is called on it.
     */
    public static CoreStructure.KeyValuePair createKVP(String key, Object value) {
		return CoreStructure.KeyValuePair.newBuilder()
				.setKey(key)
				.setValue(ByteString.copyFromUtf8(value.toString()))
				.build();
    }

}
