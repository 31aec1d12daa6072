package com.renrilin.utils;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.utils.properties.IntProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.google.common.collect.Range;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

import org.apache.commons.lang3.RandomUtils;

/**
 * Various utility methods that are useful throughout the codebase. All of the methods here must be 100% self-contained, only depending on standard java.lang classes or libraries that are themselves extremely
 * common. If that is not possible, make a new specific class instead.
 */
public class LangUtils {
    /**
     * Requires the whole string to be ASCII digits, with no sign, no decimal point and no
     * surrounding whitespace.
     */
    private static final Pattern NUMERIC = Pattern.compile("\\d+");

    // Maximum number of characters kept from a proto's debug string when logging it.
    private static final int PROTO_ABBREVIATE_CHAR_LENGTH = 512;

    private LangUtils() {
        // Cannot be constructed
    }

    @PropertyContainer
    static class Config {
        @Property(name = "c42.lang.max.proto.size.in.bytes.for.logging.string", defaultValue = "25000", requiresRestart = false)
        @PropertyDescription("The cutoff for logging the contents of proto messages. Messages whose serialized size in bytes is larger than this will just have their class name logged.")
        static final IntProperty MAX_MSG_SIZE_FOR_LOGGING = IntProperty.create();
    }
    /**
     * @param id
     *            an Integer/{@link Integer} but presumed to be a key.
     * @return true if {@link Integer} <code>id</code> is not null and greater than zero.
     */
    public static boolean hasKey(Integer id) {
        // Zero and negative values are not keys.
        return id != null && (id.intValue() > 0);
    }

    /**
     * Checks the passed in string and ensures it is not "<code>null</code>", not "", and not blank (no valid characters)
     *
     * @param str
     *            string to check for validity
     * @return <code>true</code> if the string is valid
     * @deprecated in favor of {@link org.apache.commons.lang3.StringUtils#isNotBlank(CharSequence)}
     */
    @Deprecated
    public static boolean hasValue(String str) {
        return org.apache.commons.lang3.StringUtils.isNotBlank(str);
    }

    /**
     * Returns the length of the string after trimming it. If the string is null it returns 0.
     */
    public static int length(String str) {
        return str != null ? str.trim().length() : 0;
    }

    /**
     * A guid is a non-negative decimal number (digits only, surrounding whitespace ignored) that fits into a signed 64 bit long.
     *
     * @param guid
     *            to inspect
     * @return <code>true</code> if this string is a guid.
     */
    public static boolean isGuid(String guid) {
        if (guid == null) {
            return false;
        }
        String testGuid = guid.trim();
        // Must be only numeric values (no sign, no fp, no #b).
        if (NUMERIC.matcher(testGuid).matches() == false) {
            return false;
        }
        // The digits must also fit into a long.
        try {
            // Digit strings too long for a long, such as 9223372036854775808, throw here and yield
            // false. Leading zeros are accepted.
            return Long.valueOf(testGuid) >= 0L;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    /**
     * Returns a char array given a string
     *
     * @param string
     * @return a char array of characters
     */
    public static char[] stringToChars(String string) {
        return string == null ? null : string.toCharArray();
    }

    /**
     * Creates a string from a character array
     *
     * @param chars
     * @return a string from an array of characters
     */
    public static String charsToString(char[] chars) {
        return chars == null ? null : new String(chars);
    }

    /**
     * Determines if a char array is empty
     *
     * @param chars
     * @return true if null or empty
     */
    public static boolean isCharArrayBlank(char[] chars) {
        return (chars == null || chars.length == 0);
    }

    /**
     * @param str
     * @return true if the string is only consists of digits and has at least one character in the string
     */
    public static boolean isNumeric(String str) {
        if (str == null) {
            return false;
        }
        // Unlike isGuid, no trimming is done, so " 12" is false.
        return NUMERIC.matcher(str).matches();
    }

    /**
     * Registers a class as the default implementation for the given interface.
     *
     * @param interfacee
     *            to find an implementation class for
     * @param impl
     *            the implementing class
     */
    public static void registerImpl(Class<?> interfacee, Class<?> impl) {
        // Stores under the rewritten key that getImplClass checks second.
        String regex = "^com\\.renrilin";
        String replace = "c42";
        String formBuilderKey = interfacee.getName().replaceAll(regex, replace);
        SystemProperties.setProperty(formBuilderKey, impl.getName());
    }

    /**
     * Creates a object of the named interface.
     *
     * @param interfacee
     *            to find an implementation class for
     * @return an implementation object if the named implementation is in the classpath
     */
    public static Object getImpl(Class<?> interfacee) {
        return getImpl(interfacee, null);
    }

    public static Object getImpl(Class<?> interfacee, String defaultImplName) {
        Object implObject = null;
        Class<?> implClass = getImplClass(interfacee.getName(), defaultImplName);
        try {
            // The class needs an accessible no-argument constructor. Any failure is rethrown as
            // DebugRuntimeException.
            implObject = implClass.newInstance();
        } catch (Exception e) {
            throw new DebugRuntimeException("Unable to instantiate, " + e.getMessage(), "interface=" + interfacee,
                    "defaultImplName=" + defaultImplName, "implName=" + implClass.getName());
        }
        return implObject;
    }

    public static Class<?> getImplClass(Class<?> interfacee, Class<?> defaultClass) {
        String interfaceName = interfacee.getName();
        // defaultClass must be non-null because its name is taken unconditionally.
        return getImplClass(interfaceName, defaultClass.getName());
    }

    public static Class<?> getImplClass(String propertyName, String defaultClassname) {
        Class<?> implClass = null;
        String implClassName = null;
        try {
            // The unmodified name is looked up first, so it takes precedence over the rewritten
            // key that registerImpl writes.
            implClassName = SystemProperties.getOptional(propertyName);
            // Check for a default factory setting...'com.renrilin...' => 'c42'...
            if (implClassName == null) {
                // The fallback key swaps the leading package for the short prefix. For example,
                // com.renrilin.Foo becomes c42.Foo. defaultClassname is used only when both
                // lookups miss.
                String newPropertyName = propertyName.replaceAll("^com\\.renrilin", "c42");
                implClassName = SystemProperties.getOptional(newPropertyName, defaultClassname);
            }

            if (implClassName == null) {
                throw new Exception("No implementation class defined. Error- a default should have been provided.");
            }
            implClass = Class.forName(implClassName);
        } catch (Throwable t) {
            throw new DebugRuntimeException("Unable to find implementation class, " + t.getMessage(), "propertyName="
                    + propertyName, "defaultClassname=" + defaultClassname, "implClassname=" + implClassName);
        }
        return implClass;
    }

    /**
     * Reads the InputStream into the OutputStream
     *
     * @param in
     *            InputStream the source of bytes
     * @param out
     *            OutputStream the destination for the stream
     * @throws IOException
     */
    public static void copyInputStream(InputStream in, OutputStream out) throws IOException {
        if (in == null || out == null) {
            return;
        }

        byte[] buffer = new byte[1024];
        int len;

        // read returns -1 at end of stream. Both streams are closed only after a complete copy. If
        // either is null, nothing is read or closed.
        while ((len = in.read(buffer)) >= 0) {
            out.write(buffer, 0, len);
        }

        in.close();
        out.close();
    }

    public static String toString(MatchResult mr) {
        StringBuilder str = new StringBuilder("MatchResult[");
        str.append("groupCount=").append(mr.groupCount());
        // The loop is inclusive because group 0 is the whole match. Groups that did not
        // participate print as 'null'.
        for (int i = 0; i <= mr.groupCount(); i++) {
            str.append(", group(").append(i).append(")='").append(mr.group(i)).append("'");
        }

        return str.toString();
    }

    public static String toString(Map<?, ?> map) {
        return mapToString(map, "[ ", "=", ", ", " ]");
    }

    public static String mapToString(Map<?, ?> map) {
        return mapToString(map, "[ ", "=", ", ", " ]");
    }

    public static String toString(Map<?, ?> map, String prefix, String nameValueSeparator, String pairSeparator,
            String suffix) {
        return mapToString(map, prefix, nameValueSeparator, pairSeparator, suffix);
    }

    public static String mapToString(Map<?, ?> map, String prefix, String nameValueSeparator, String pairSeparator,
            String suffix) {
        // Null keys and values print as "null". {a=1, b=2} gives "[ a=1, b=2 ]", and an empty map
        // gives "[  ]".
        StringBuilder buf = new StringBuilder(prefix);
        Iterator<?> iter = map.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>)iter.next();
            buf.append(String.valueOf(entry.getKey()));
            buf.append(nameValueSeparator);
            buf.append(String.valueOf(entry.getValue()));
            if (iter.hasNext()) {
                buf.append(pairSeparator);
            }
        }
        buf.append(suffix);

        return buf.toString();
    }

    public static int[] listOfIntegersToIntArray(Collection<Integer> integers) {
        if (integers == null) {
            return null;
        }

        int[] ints = new int[integers.size()];
        int i = 0;

        for (Integer integer : integers) {
            // A null element fails here with NullPointerException during unboxing.
            ints[i] = integer.intValue();
            i++;
        }

        return ints;
    }

    public static long[] listOfLongsToLongArray(List<Long> longs) {
        if (longs == null) {
            return null;
        }

        long[] longArray = new long[longs.size()];
        int i = 0;
        for (Long l : longs) {
            longArray[i++] = l.longValue();
        }

        return longArray;
    }

    public static boolean hasElements(Collection<?> c) {
        return c != null && !c.isEmpty();
    }

    public static boolean hasNoElements(Collection<?> c) {
        return !hasElements(c);
    }

    public static boolean hasElements(Map<?, ?> c) {
        return c != null && !c.isEmpty();
    }

    public static String toString(Collection<?> c) {
        return toString(c, ",");
    }

    public static String toStringSingleQuoted(Collection<?> c) {
        // For [a, b] this gives "'a','b'".
        return toString(c, "", ",", "", "'", "'");
    }

    public static String toString(Collection<?> c, String separator) {
        return toString(c, "", separator, "");
    }

    public static String toString(Collection<?> c, String separator, int maxValues) {
        return toString(c, "", separator, "", "", "", maxValues);
    }

    public static String toString(Collection<?> c, String prefix, String separator, String suffix) {
        return toString(c, prefix, separator, suffix, "", "");
    }

    public static String toString(Collection<?> c, String prefix, String separator, String suffix, String itemPrefix,
            String itemSuffix) {
        return toString(c, prefix, separator, suffix, itemPrefix, itemSuffix, -1);
    }

    public static String toString(Collection<?> c, String prefix, String separator, String suffix, String itemPrefix,
            String itemSuffix, int maxValues) {

        if (c == null) {
            return null;
        }

        // An empty collection returns "" with no prefix or suffix. A null collection returns null.
        if (c.isEmpty()) {
            return "";
        }

        StringBuilder str = new StringBuilder();
        // Prefix and suffix are dropped when blank, so a whitespace-only prefix never appears.
        // Item prefix and suffix are always added.
        if (hasValue(prefix)) {
            str.append(prefix);
        }

        int i = 0;

        Iterator<?> iter = c.iterator();
        while (iter.hasNext()) {
            // maxValues <= 0 means no limit. With 5 items and maxValues 2, i is 3 when the check
            // first passes, so (5 - 3) + 1 gives "a,b,...(3 more)".
            if (maxValues > 0 && (i++ >= maxValues)) {
                str.append("...(");
                str.append((c.size() - i) + 1);
                str.append(" more)");
                break;
            }

            Object o = iter.next();
            str.append(itemPrefix).append(String.valueOf(o)).append(itemSuffix);

            if (iter.hasNext()) {
                str.append(separator);
            }
        }

        if (hasValue(suffix)) {
            str.append(suffix);
        }

        return str.toString();
    }

    public static Collection<String> toCollection(String str, Collection<String> c) {
        if (!hasValue(str)) {
            return c;
        }

        // Pieces are not trimmed, and blank pieces are skipped. "a, b,,c" adds "a", " b" and "c"
        // to the caller's collection, which is also returned.
        String[] split = str.split("[,]");
        for (String s : split) {
            if (hasValue(s)) {
                c.add(s);
            }
        }

        return c;
    }

    public static List<String> toList(String str) {
        List<String> c = new ArrayList<String>();
        toCollection(str, c);

        return c;
    }

    public static Set<String> toStringSet(Set<? extends Enum<?>> enumSet) {
        // The linked set keeps the enum set's iteration order.
        Set<String> s = new LinkedHashSet<String>();
        for (Enum<?> e : enumSet) {
            s.add(e.name());
        }
        return s;
    }

    public static boolean isUrl(String str) {
        return (str != null) && (str.startsWith("http://") || str.startsWith("https://") || str.startsWith("ftp://"));
    }

    public static String toString(String[] strArray, String prefix, String separator, String suffix) {
        if (strArray == null) {
            return null;
        }

        List<String> strList = Arrays.asList(strArray);
        return toString(strList, prefix, separator, suffix);
    }

    public static String dumpStack(Throwable t) {
        ByteArrayOutputStream baOut = new ByteArrayOutputStream(1024);
        PrintStream ps = new PrintStream(baOut);

        // Bytes are turned into text with the platform default charset.
        t.printStackTrace(ps);
        ps.flush();
        ps.close();

        return baOut.toString();
    }

    public static String stackElementsToString(StackTraceElement[] elements) {
        return stackElementsToString(elements, "\t");
    }

    public static String stackElementsToString(StackTraceElement[] elements, String prepend) {
        StringBuilder sb = new StringBuilder();

        for (StackTraceElement e : elements) {
            sb.append(prepend);
            sb.append(e).append("\n");
        }

        return sb.toString();
    }

    public static String[] split(String line, char DELIM) {
        return split(line, DELIM + "");
    }

    public static String[] split(String line, String DELIM) {
        ArrayList<String> cmds = new ArrayList<String>();
        if (line == null) {
            return null;
        }

        // Each character of DELIM is its own delimiter, and runs of delimiters produce no empty
        // tokens.
        StringTokenizer tokenizer = new StringTokenizer(line, DELIM);
        String combine = null;
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken().trim();
            if (combine == null) {
                // A token that opens with a quote starts collecting tokens until one closes the
                // quote. With a space delimiter, a "b c" d gives [a, b c, d]. If the quote never
                // closes, the collected tokens are never added.
                if (token.startsWith("\"")) {
                    combine = token.substring(1);
                }
            } else {
                combine = combine + DELIM + token;
            }

            if (combine != null && combine.endsWith("\"")) {
                token = combine.substring(0, combine.length() - 1);
                combine = null;
            }

            if (combine == null) {
                cmds.add(token);
            }
        }

        return cmds.toArray(new String[cmds.size()]);
    }

    public static String join(Collection<String> c, String separator) {
        return toString(c, separator);
    }

    public static List<String> split(String src) {
        if (src == null) {
            return Collections.emptyList();
        }

        // Empty middle components are kept, and trailing empties are dropped by String.split.
        // "a,,b;" gives [a, "", b]. The list is mutable, unlike the empty list returned for null.
        String[] components = src.split("[\\,\\;\\:]"); // break on ',' ';' ':'

        // trim all the components, nukes whitespace
        for (int i = 0; i < components.length; i++) {
            components[i] = components[i].trim();
        }

        return new ArrayList<String>(Arrays.asList(components));
    }

    public static boolean hasElements(Object[] array) {
        return array != null && array.length > 0;
    }

    /**
     * Compares two comparables handles nulls
     *
     * @param c1
     * @param c2
     * @param nullsHigh
     *            true == nulls are higher than values, false == nulls are lower than values
     * @return value < 0 == c1 < c2, 0 == c1 == c2, value > 0 == c1 > c2
     */
    public static <T extends Comparable<? super T>> int compare(T c1, T c2, boolean nullsHigh) {
        if (c1 == null) {
            // With nullsHigh, a null sorts after every value. Two nulls are equal.
            return c2 == null ? 0 : (nullsHigh ? +1 : -1);
        }

        if (c2 == null) {
            return (nullsHigh ? -1 : 1);
        }

        return c1.compareTo(c2);
    }

    public static int compare(int v1, int v2) {
        return v1 < v2 ? -1 : (v1 == v2 ? 0 : 1);
    }

    public static int compare(long v1, long v2) {
        return v1 < v2 ? -1 : (v1 == v2 ? 0 : 1);
    }

    public static int compare(boolean v1, boolean v2) {
        return v1 == v2 ? 0 : (v1 ? 1 : -1); // false is lower than true
    }

    public static int compare(boolean b1, boolean b2, boolean trueToEnd) {
        if (b1 == b2) {
            return 0;
        }

        int rvalue = -1;
        if (b1) {
            rvalue = 1;
        }

        // With trueToEnd, true sorts after false. Otherwise the order is reversed.
        if (trueToEnd == false) {
            rvalue *= -1;
        }

        return rvalue;
    }

    /**
     * @deprecated use {@link java.util.Objects#equals} instead
     */
    @Deprecated
    public static boolean equals(Object o1, Object o2) {
        return o1 == o2 || (o1 != null && o1.equals(o2));
    }

    public static boolean equalsIgnoreCase(String s1, String s2) {
        return s1 == s2 || (s1 != null && s1.equalsIgnoreCase(s2));
    }

    public static <T> List<T> slice(List<T> list, int start) {
        if (start >= list.size()) {
            return new ArrayList<T>(0);
        }

        return slice(list, start, list.size());
    }

    public static <T> List<T> slice(List<T> list, int start, int end) {
        // Returns a copy independent of the source list. end is clamped to the size, and a
        // negative start throws from subList.
        if (start >= list.size()) {
            return new ArrayList<T>(0);
        }
        end = Math.min(end, list.size());
        return new ArrayList<T>(list.subList(start, end));
    }

    public static boolean in(int searchTerm, int... ints) {
        for (int i = 0; i < ints.length; i++) {
            int element = ints[i];
            if (searchTerm == element) {
                return true;
            }
        }
        return false;
    }

    public static boolean in(long searchTerm, long[] longs) {
        for (int i = 0; i < longs.length; i++) {
            long element = longs[i];
            if (searchTerm == element) {
                return true;
            }
        }

        return false;
    }

    /**
     * Enum names are compared ignoring case.
     */
    public static boolean in(String searchTerm, Enum<?>[] enums) {
        String[] strings = new String[enums.length];
        for (int i = 0; i < enums.length; i++) {
            strings[i] = enums[i].name();
        }

        return in(searchTerm, strings);
    }

    /**
     * Matching ignores case, and a null term matches a null element. A null or empty array gives
     * false.
     */
    public static boolean in(String searchTerm, String... strings) {
        boolean result = false;
        if (strings != null && strings.length != 0) {
            for (String element : strings) {
                if (element == null && searchTerm == null) {
                    result = true;
                    break;
                }
                if (element != null && element.equalsIgnoreCase(searchTerm)) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    public static boolean in(String[] searchTerms, String... strings) {
        boolean in = false;
        for (String string : searchTerms) {
            if (in(string, strings)) {
                in = true;
                break;
            }
        }
        return in;
    }

    public static String replaceAllIgnoreCase(String original, String regex, String replacement) {
        // The pattern is compiled on every call, and $ and \ in the replacement keep their regex
        // meaning.
        return Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(original).replaceAll(replacement);
    }

    public static Long longValueOf(String s) {

        Long tmp = null;

        try {
            // Null, blank and padded input such as " 5" all fail to parse and give null.
            tmp = Long.valueOf(s);
        } catch (NumberFormatException nfe) {
            // don't care.
        }

        return tmp;

    }

    public static Integer integerValueOf(String s) {

        Integer tmp = null;

        try {
            tmp = Integer.valueOf(s);
        } catch (NumberFormatException nfe) {
            // don't care.
        }

        return tmp;

    }

    /**
     * Returns the first non-null element in values. If values.length == 0 or values only contains null then null is returned.
     *
     * @param values
     * @return the first non-null element in values, or null
     */
    @SafeVarargs
    public static <T> T coalesce(T... values) {
        for (T value : values) {
            if (value != null) {
                return value;
            }
        }

        return null;
    }

    /**
     * returns the first non blank element in values. If values.length == 0 or values only contains blank strings or null then null is returned.
     *
     * @param values
     * @return the first non-blank element in values, or null
     */
    @SafeVarargs
    public static String coalesceNonBlank(String... values) {
        for (String value : values) {
            if (org.apache.commons.lang3.StringUtils.isNotBlank(value)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Checks whether the string is a dotted address of exactly four parts, each a number between 0 and 255.
     *
     * @param ipAddress
     * @return false if not an ip address else true.
     */
    public static boolean isValidIPAddress(String ipAddress) {
        if (ipAddress == null) {
            return false;
        }
        String[] octets = ipAddress.split("\\.");
        if (octets.length != 4) {
            return false;
        }
        for (String s : octets) {
            int i;
            try {
                i = Integer.parseInt(s);
            } catch (NumberFormatException e) {
                return false;
            }
            if (i < 0 || i > 255) {
                return false;
            }
        }
        return true;
    }

    /************************************************************************
     * Wrap Thread.sleep to eliminate the ugly try/catch InterruptException
     * @param millis
     **********************************************************************/
    public static void sleep(long millis){
        try {
            // An interrupt ends the sleep early and is swallowed, leaving the thread's interrupted
            // status cleared.
            Thread.sleep(millis);
        } catch ( InterruptedException ignore ) {
            ;
        }
    }

    /**
     * Returns value if it is not greater than max, else max is returned.
     *
     * @param value
     * @param max
     * @return value <= max ? value : max.
     */
    public static double boundMax(double value, double max) {
        if (value > max) {
            return max;
        }
        return value;
    }

    /**
     * Returns value if it is not lesser than min, else min is returned.
     *
     * @param value
     * @param min
     * @return value >= min ? value : min.
     */
    public static double boundMin(double value, double min) {
        if (value < min) {
            return min;
        }
        return value;
    }

    /**
     * @param s
     * @return null yields false else ON, YES, TRUE regardless of case leads to true.
     */
    public static boolean truthy(String s) {
        if (s == null) {
            return false;
        }
        // Accepts "on", "yes" and "true" in any case. Everything else is false.
        s = s.toLowerCase();
        if (s.equals("on") || s.equals("yes")) {
            return true;
        }
        return Boolean.parseBoolean(s);
    }

    /**
     * Bounds a value between a min and max.
     *
     * @param value
     * @param min
     * @param max
     * @return a value within the min and max bounds including the bounds.
     */
    public static double boundValue(double value, double min, double max) {
        // The minimum is applied before the maximum, so when min exceeds max the result is max.
        // boundValue(5, 10, 3) gives 3.
        return boundMax(boundMin(value, min), max);
    }

    /**
     * Returns value if it is not greater than max, else max is returned.
     *
     * @param value
     * @param max
     * @return value <= max ? value : max.
     */
    public static int boundMax(int value, int max) {
        if (value > max) {
            return max;
        }
        return value;
    }

    /**
     * Returns value if it is not lesser than min, else min is returned.
     *
     * @param value
     * @param min
     * @return value >= min ? value : min.
     */
    public static int boundMin(int value, int min) {
        if (value < min) {
            return min;
        }
        return value;
    }

    /**
     * Returns value if it is not lesser than min, else min is returned.
     *
     * @param value
     * @param min
     * @return value >= min ? value : min.
     */
    public static long boundMin(long value, long min) {
        if (value < min) {
            return min;
        }
        return value;
    }

    /**
     * Returns value if it is not greater than max, else max is returned.
     *
     * @param value
     * @param max
     * @return value <= max ? value : max.
     */
    public static long boundMax(long value, long max) {
        if (value > max) {
            return max;
        }
        return value;
    }

    /**
     * Bounds a value between a min and max a returns the boundedValue.
     *
     * @param value
     * @param min
     * @param max
     * @return a value within the min and max bounds inclusively.
     */
    public static long boundValue(long value, long min, long max) {
        return boundMax(boundMin(value, min), max);
    }

    /**
     * Bounds a value between a min and max.
     *
     * @param value
     * @param min
     * @param max
     * @return a value within the min and max bounds including the bounds.
     */
    public static int boundValue(int value, int min, int max) {
        return boundMax(boundMin(value, min), max);
    }

    public static <E extends Comparable<? super E>> Range<E> toInclusiveRange(E lower, E upper) {
        // A null bound leaves that side unbounded.
        if (lower == null && upper == null) {
            return Range.<E>all();
        }
        if (upper == null) {
            return Range.atLeast(lower);
        }
        if (lower == null) {
            return Range.atMost(upper);
        }
        if (lower.compareTo(upper) > 0) {
            // When lower exceeds upper, the result is the empty range (lower..lower]. For example,
            // (5, 3) gives (5..5].
            return Range.openClosed(lower, lower);
        } else {
            return Range.closed(lower, upper);
        }
    }

    /**
     * Returns a random element from src or null if src is null or empty.
     *
     * @param src
     * @return a random element from src or null if src is null or empty.
     */
    public static <T> T selectFromList(List<T> src) {
        if (src == null || src.isEmpty()) {
            return null;
        }
        // The upper bound is exclusive, so every index from 0 to size - 1 can be picked.
        return src.get(RandomUtils.nextInt(0, src.size()));
    }

    /**
     * Abbreviates the given string to at most 1000 characters for logging.
     *
     * @param messageString
     * @return the abbreviated string, or null if messageString is null.
     */
    public static String getLoggableMessageString(String messageString) {
        // The 1000-character limit includes the "..." marker. A null input returns null.
        String logStr = org.apache.commons.lang3.StringUtils.abbreviate(messageString, 1000);
        return logStr;
    }

    /**
     * Generates a loggable <code>String</code> for a given <code>Message</code>.
     * <p>
     * If the serialized form of the message is larger than Config.MAX_MSG_SIZE_FOR_LOGGING, then we do not generate this string and just return the <code>Message</code>'s class name.
     * </p>
     *
     * @param message
     * @return a loggable <code>String</code> for a given <code>Message</code>
     */
    public static String getLoggableMessageString(Message message) {
        int serializedSize = message.getSerializedSize();
        // The size check runs before any text is built, so oversized messages never get formatted.
        // The limit is read on every call, so changes take effect without a restart.
        if (serializedSize > Config.MAX_MSG_SIZE_FOR_LOGGING.getValue()) {
            return message.getClass().getName() + " [message too large to log; serializedSize=" + serializedSize + "]";
        }

        String msgStr = TextFormat.shortDebugString(message);
        // Cut to 512 characters including the "..." marker.
        msgStr = org.apache.commons.lang3.StringUtils.abbreviate(msgStr, PROTO_ABBREVIATE_CHAR_LENGTH);
        return msgStr;
    }

    /**
     * Returns a long that is non-negative.
     */
    public static long nextNonNegativeRandomLong(Random random) {
        // Math.abs(Long.MIN_VALUE) is still negative, so that one value is drawn again. Results
        // span 0 to Long.MAX_VALUE.
        long r;
        do {
            r = random.nextLong();
        } while (r == Long.MIN_VALUE);
        return Math.abs(r);
    }
}
