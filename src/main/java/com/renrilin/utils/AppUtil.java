/*
 * Converts between "key=value" argument strings, Properties, and a flat "k=v&k=v" string.
 * fromString splits on '&' and passes the pieces to the same parser that getCommandLineProperties
 * uses, so both paths share its trimming and quote stripping.
 */
package com.renrilin.utils;

import static java.util.stream.Collectors.toMap;

import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public class AppUtil {
    private AppUtil() {}

    public static Properties getCommandLineProperties(String... args) {
        if (args == null || args.length == 0) {
            return new Properties();
        }
        // Splitting with limit 2 keeps any later '=' in the value, so `url="a=b"` gives key url
        // and value a=b. An argument without '=' maps to "". A repeated key makes toMap throw
        // IllegalStateException.
        Map<String, String> argsMap = Arrays.stream(args)
                .filter(StringUtils::isNotBlank)
                .map(String::trim)
                .map(s -> s.split("=", 2))
                .filter(a -> a.length > 0)
                .filter(a -> StringUtils.isNotBlank(a[0]))
                .collect(toMap(a -> cleanup(a[0]), a -> a.length > 1 ? cleanup(a[1]) : ""));
        Properties props = new Properties();
        props.putAll(argsMap);

        return props;
    }

    public static String toString(Properties properties) {
        if (properties == null) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        for (Object element : properties.keySet()) {
            String key = (String) element;
            String value = properties.getProperty(key);
            // Entries with a blank value are dropped, so they do not survive a round trip through
            // fromString.
            if (StringUtils.isNotBlank(value)) {
                if (out.length() > 0) {
                    out.append("&");
                }
                out.append(key).append("=").append(value);
            }
        }
        return out.toString();
    }

    public static Properties fromString(String flat) {
        if (StringUtils.isBlank(flat)) {
            return new Properties();
        }
        String[] args = flat.split("&");
        return getCommandLineProperties(args);
    }

    private static String cleanup(String string) {
        return string.replaceAll("^\"|\"$", "").trim();
    }
}
