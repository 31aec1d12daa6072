/*
 * Converts a bean to a compact byte form and back by reflecting over its public getter and setter
 * pairs. Writing walks the getters in attribute-name order. Each value goes out as a primitive, a
 * length-prefixed array, a UTF-8 string, a date's millisecond time or a nested bean written in
 * place, and the index of every null attribute goes into a small header placed before the body.
 * Reading takes an instance from the caller, reads that header, and calls the matching setters in
 * the same order, creating nested beans through their no-argument constructors. Both directions
 * take their method lists from one static cache and depend on a class's getter list and setter
 * list lining up index by index.
 */
package com.renrilin.io;

import com.renrilin.net.InvalidPortException;
import com.renrilin.utils.Utf8;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * Compressed Object serializer
 */
@SuppressWarnings({ "rawtypes" })
@Deprecated
public class TinySerializer {

    // Sets the initial capacity of the output buffers and the size of the first chunk readBytes
    // allocates; it is public and mutable, and readBytes treats a negative value as zero.
    public static int BUFFER_SIZE = 8 * 1024;
    private static String GET_PREFIX = "get";
    private static String IS_PREFIX = "is";
    private static String SET_PREFIX = "set";
    // Holds the getter and setter arrays, keyed by class name plus "get" or "set"; all access
    // synchronizes on the map itself and entries are never removed.
    private static Map<String, Method[]> METHOD_CACHE = new HashMap<>();

    /**
     * Create bytearray directly from object beans using reflection more space efficient and faster at the cost of more reflection and coupling
     * 
     * @param o bean to serialize
     * @throws IOException
     */
    public static byte[] toByteArray(Object o) throws IOException {
        // The result is the null header followed by the body, as built by the two-argument
        // writeObject.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(BUFFER_SIZE);
        writeObject(o, bos);
        return bos.toByteArray();
    }

    /**
     * Create an object directly from an byte array using recursion using reflection more space efficient and faster at the cost of more reflection and coupling
     * 
     * @param o object
     * @param bytes bytes
     * @throws IOException
     */
    public static void fromByteArray(Object o, byte[] bytes) throws IOException {
        // The format records no type for the top-level bean, so o decides which setters are
        // called, and its setters must line up with the getters of the type that was written.
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        readObject(o, bis);
    }

    /**
     * Write object graph into set attributes.
     * 
     * @param parent object to set attributes for
     * @param is InputStream containing object data
     * @return Object containing your new data (well, parent but with data)
     * @throws IOException
     */
    private static Object readObject(Object parent, InputStream is) throws IOException {
        /* load header like a boss */
        NullByteHeader header = new NullByteHeader();
        // The header sits before the object stream data, so it is read from the raw stream before
        // any ObjectInputStream is opened over it.
        header.read(is);
        return readObject(parent, is, header);
    }

    private static Object readObject(Object parent, InputStream is, NullByteHeader header)
        throws IOException {
        // Setters come sorted by attribute name, the same order findGetMethods gives the writer; a
        // class with no qualifying setters consumes no bytes, matching the writer, which then
        // writes no body.
        Method[] setMethods = findSetMethods(parent.getClass());
        if (setMethods.length > 0) {
            // Nested beans get the caller's object stream back; only the outermost call, or an
            // array element wrapped in a FilterInputStream, opens a new
            // C42WhitelistObjectInputStream, at the same points where the writer opens an
            // ObjectOutputStream.
            ObjectInputStream in =
                                 is instanceof ObjectInputStream ? (ObjectInputStream) is : new C42WhitelistObjectInputStream(is);
            for (int i = 0; i < setMethods.length; i++) {
                // An index found in the header means the getter returned null, so the setter is
                // skipped and the fresh instance keeps whatever its constructor set; the counter
                // still advances.
                if (!header.isNull(header.counter)) {
                    try {
                        readAttribute(parent, setMethods[i], in, header);
                    } catch (InvalidPortException e) {
                        // InvalidPortException passes through unchanged; every other failure is
                        // wrapped in an IOException naming the class, the setter and the full
                        // setter list, with the original as cause.
                        throw e;
                    } catch (Throwable e) {
                        IOException ioe =
                                        new IOException("Unable to read value for "
                                                        + parent.getClass() + "."
                                                        + setMethods[i].getName() + ", setMethods="
                                                        + Arrays.toString(setMethods), e);
                        throw ioe;
                    }
                }
                // The counter lives in the header, which nested beans share, so it counts
                // attributes across the whole flattened graph rather than per class.
                header.counter++;
            }
        }
        return parent;
    }

    private static void readAttribute(Object parent, Method m, ObjectInputStream in, NullByteHeader header)
        throws Throwable {
        Object value;
        Class[] params = m.getParameterTypes();
        Class type = params[0];
        value = null;
        // Arrays are tested first, then primitives and wrappers, Date, String and finally nested
        // beans; the writer tests primitives before arrays, which gives the same result since the
        // two never overlap.
        if (type.isArray()) {
            value = readArray(type, in);
        } else if (isPrimitiveOrWrapper(type)) {
            value = readPrimitive(type, in);
        } else if (type.equals(Date.class)) { // special case
            Date date = new Date();
            date.setTime(in.readLong());
            value = date;
        } else if (type.equals(String.class)) { // UTF-8 strings
            value = readString(in);
        } else {
            // Nested beans are created with newInstance, so their class needs an accessible
            // no-argument constructor, and they continue on the same stream and header.
            value = readObject(type.newInstance(), in, header);
        }
        // A null value, such as from an array type readArray does not handle, leaves the setter
        // uncalled.
        if (value != null) {
            try {
                m.invoke(parent, new Object[] { value });
            } catch (InvocationTargetException ex) {
                // The setter's own exception is rethrown instead of the reflection wrapper, so an
                // InvalidPortException thrown by a setter reaches the check in readObject
                // unwrapped.
                Throwable cause = ex.getCause();
                if (cause == null) {
                    throw ex;
                } else {
                    throw cause;
                }
            }
        }
    }

    private static String readString(ObjectInputStream in) throws Exception {
        // The length is a signed short as written by writeLength, so strings hold at most 32767
        // UTF-8 bytes; a negative length from bad input makes the array allocation throw.
        short length = in.readShort();
        byte[] buf = new byte[length];
        in.readFully(buf);
        return Utf8.newString(buf);
    }

    /**
     * Read an array value.
     * 
     * @param type class of the object to extract
     * @param in ObjectInputStream that provides the bytes for the object
     * @return Object containing the read object
     * @throws Exception
     */
    private static Object readArray(Class type, ObjectInputStream in) throws Exception {
        // Byte arrays carry an int length and go through readBytes; every other array type carries
        // a short length.
        if (type.equals(byte[].class)) { // special case byte arrays
            int length = in.readInt();
            return readBytes(in, length);
        } else if (type.equals(int[].class)) {
            short length = in.readShort();
            int[] buf = new int[length];
            for (int i = 0; i < buf.length; i++) {
                buf[i] = in.readInt();
            }
            return buf;
        } else if (type.equals(short[].class)) {
            short length = in.readShort();
            short[] buf = new short[length];
            for (int i = 0; i < buf.length; i++) {
                buf[i] = in.readShort();
            }
            return buf;
        } else if (type.equals(char[].class)) {
            short length = in.readShort();
            char[] buf = new char[length];
            for (int i = 0; i < buf.length; i++) {
                buf[i] = in.readChar();
            }
            return buf;
        } else if (type.equals(float[].class)) {
            short length = in.readShort();
            float[] buf = new float[length];
            for (int i = 0; i < buf.length; i++) {
                buf[i] = in.readFloat();
            }
            return buf;
        } else if (type.equals(double[].class)) {
            short length = in.readShort();
            double[] buf = new double[length];
            for (int i = 0; i < buf.length; i++) {
                buf[i] = in.readDouble();
            }
            return buf;
        } else if (type.equals(long[].class)) {
            short length = in.readShort();
            long[] buf = new long[length];
            for (int i = 0; i < buf.length; i++) {
                buf[i] = in.readLong();
            }
            return buf;
        } else if (type.equals(String[].class)) { // strings are always utf-8
            short length = in.readShort();
            String[] buf = new String[length];
            for (int i = 0; i < buf.length; i++) {
                buf[i] = readString(in);
            }
            return buf;
        } else if (Object[].class.isAssignableFrom(type)) {
            short length = in.readShort();
            Object[] values = (Object[]) Array.newInstance(type.getComponentType(), length);
            for (int i = 0; i < length; i++) {
                // Wrapping in an anonymous FilterInputStream defeats the ObjectInputStream check,
                // so each element reads its own null header and opens its own object stream,
                // mirroring writeArray, which writes every element through the two-argument
                // writeObject.
                values[i] = readObject(type.getComponentType().newInstance(), new FilterInputStream(in) {});
            }
            return values;
        }
        // Array types not listed above yield null, and writeArray writes nothing for them either.
        return null;
    }

    private static byte[] readBytes(ObjectInputStream in, int length) throws IOException {
        if (length < 0) {
            throw new IOException("Invalid byte array length " + length);
        }
        // The buffer starts at no more than BUFFER_SIZE and grows only as data arrives, so a large
        // declared length is not allocated all at once. With BUFFER_SIZE 8192 and length 20000 the
        // sizes are 8192, then min(20000, 16385) = 16385, then 20000, and the returned array is
        // exactly length long.
        byte[] buf = new byte[Math.min(length, Math.max(BUFFER_SIZE, 0))];
        int total = 0;
        while (total < length) {
            if (total == buf.length) {
                // The + 1 lets a zero-sized buffer, which occurs when BUFFER_SIZE is 0, grow to
                // one byte instead of staying empty.
                buf = Arrays.copyOf(buf, (int) Math.min((long) length, 2L * buf.length + 1));
            }
            int n = in.read(buf, total, buf.length - total);
            // A stream that ends before length bytes arrive fails with EOFException rather than
            // returning a short array.
            if (n < 0) {
                throw new EOFException();
            }
            total += n;
        }
        return buf;
    }

    private static Object readPrimitive(Class type, ObjectInputStream in) throws Exception {
        // The primitive class and its wrapper map to the same read, and the value comes back boxed
        // so it can be passed to Method.invoke.
        if (type.equals(Integer.TYPE) || type.equals(Integer.class))
            return new Integer(in.readInt());
        if (type.equals(Long.TYPE) || type.equals(Long.class))
            return new Long(in.readLong());
        if (type.equals(Short.TYPE) || type.equals(Short.class))
            return new Short(in.readShort());
        if (type.equals(Float.TYPE) || type.equals(Float.class))
            return new Float(in.readFloat());
        if (type.equals(Double.TYPE) || type.equals(Double.class))
            return new Double(in.readDouble());
        if (type.equals(java.lang.Byte.TYPE) || type.equals(java.lang.Byte.class))
            return new java.lang.Byte(in.readByte());
        if (type.equals(Boolean.TYPE) || type.equals(Boolean.class))
            return new Boolean(in.readBoolean());
        if (type.equals(Character.TYPE) || type.equals(Character.class))
            return new Character(in.readChar());
        return null;
    }

    /**
     * Write object graph to output stream.
     * 
     * @param parent Object graph to serialize
     * @param os Output stream
     * @throws IOException
     */
    private static void writeObject(Object parent, OutputStream os) throws IOException {
        /* add a compact null header */
        NullByteHeader header = new NullByteHeader();
        // The body goes to a buffer first because the header, which comes before it, is complete
        // only after every getter has been called.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(BUFFER_SIZE);
        writeObject(parent, parent.getClass(), bos, header);
        bos.flush();
        header.write(os);
        os.write(bos.toByteArray());
        os.flush();
    }

    private static void writeObject(Object parent, Class type, OutputStream os, NullByteHeader header)
        throws IOException {
        Method[] getMethods = findGetMethods(type);
        if (getMethods.length > 0) {
            // Reuses the stream for nested beans so they share it; otherwise it opens one, which
            // writes the object stream header into os.
            ObjectOutputStream out =
                                   os instanceof ObjectOutputStream ? (ObjectOutputStream) os : new ObjectOutputStream(os);
            for (int i = 0; i < getMethods.length; i++) {
                Object value;
                Method m = getMethods[i];
                // The getter's declared return type picks the encoding path, while writePrimitive
                // and writeArray look at the runtime class of the value.
                type = m.getReturnType();
                try {
                    value = m.invoke(parent, (Object[]) null);
                    if (value != null) {
                        writeAttribute(value, type, out, header);
                    } else {
                        // A null value writes no bytes; only its index goes into the header.
                        header.addNull(header.counter);
                    }
                    out.flush();
                } catch (Exception e) {
                    // Any failure, including a length over the short limit, becomes an IOException
                    // that copies the original stack trace but does not attach it as cause.
                    IOException ioe =
                                    new IOException("Unable to write value for "
                                                    + parent.getClass() + "."
                                                    + getMethods[i].getName());
                    ioe.setStackTrace(e.getStackTrace());
                    throw ioe;
                }
                header.counter++;
            }
        }
    }

    private static void writeAttribute(Object value, Class type, ObjectOutputStream out, NullByteHeader header)
        throws Exception {
        if (isPrimitiveOrWrapper(type)) {
            writePrimitive(value, out);
        } else if (type.isArray()) {
            writeArray(value, out);
        } else if (type.equals(Date.class)) { // special case
            out.writeLong(((Date) value).getTime());
        } else if (type.equals(String.class)) { // UTF-8 strings
            writeString((String) value, out);
        } else {
            // Nested beans are written inline into the same stream and header, using the declared
            // type to find their getters.
            writeObject(value, type, out, header);
        }
    }

    private static void writeString(String string, ObjectOutputStream out) throws Exception {
        byte[] bytes = Utf8.getBytes(string);
        writeLength(bytes.length, out);
        out.write(bytes);
    }

    private static boolean isPrimitiveOrWrapper(Class type) {
        return type.isPrimitive() || type.equals(Integer.class) || type.equals(Long.class)
               || type.equals(Short.class) || type.equals(Float.class) || type.equals(Double.class)
               || type.equals(java.lang.Byte.class) || type.equals(Boolean.class)
               || type.equals(Character.class);
    }

    private static void writeLength(int length, ObjectOutputStream out) throws IOException {
        // Guards the signed short that readers expect: a length of 40000 is rejected here rather
        // than read back as a negative number.
        if (length > Short.MAX_VALUE) {
            throw new IOException("Length " + length + " exceeds the supported maximum of " + Short.MAX_VALUE);
        }
        out.writeShort(length);
    }

    private static void writePrimitive(Object value, ObjectOutputStream out) throws IOException {
        // Uses the boxed runtime class, so a primitive int getter arrives here as Integer.
        Class type = value.getClass(); // objectify all primitives
        if (type.equals(Integer.class))
            out.writeInt(((Integer) value).intValue());
        else if (type.equals(Short.class))
            out.writeShort(((Short) value).shortValue());
        else if (type.equals(java.lang.Byte.class))
            out.writeByte(((java.lang.Byte) value).byteValue());
        else if (type.equals(Float.class))
            out.writeFloat(((Float) value).floatValue());
        else if (type.equals(Double.class))
            out.writeDouble(((Double) value).doubleValue());
        else if (type.equals(Long.class))
            out.writeLong(((Long) value).longValue());
        else if (type.equals(Boolean.class))
            out.writeBoolean(((Boolean) value).booleanValue());
        else if (type.equals(Character.class))
            out.writeChar(((Character) value).charValue());
    }

    private static void writeArray(Object value, ObjectOutputStream out) throws IOException {
        Class type = value.getClass();
        if (type.equals(String[].class)) { // strings are always utf-8
            String[] values = (String[]) value;
            writeLength(values.length, out);
            for (String element : values) {
                byte[] bytes = element.getBytes(StandardCharsets.UTF_8);
                writeLength(bytes.length, out);
                out.write(bytes);
            }
        } else if (type.equals(byte[].class)) { // special case byte arrays
            byte[] bytes = (byte[]) value;
            // Matches readArray: only byte arrays use an int length, so they are not limited to
            // 32767 elements.
            out.writeInt(bytes.length);
            out.write(bytes);
        } else if (type.equals(int[].class)) {
            int[] values = (int[]) value;
            writeLength(values.length, out);
            for (int element : values) {
                out.writeInt(element);
            }
        } else if (type.equals(short[].class)) {
            short[] values = (short[]) value;
            writeLength(values.length, out);
            for (short element : values) {
                out.writeShort(element);
            }
        } else if (type.equals(char[].class)) {
            char[] values = (char[]) value;
            writeLength(values.length, out);
            for (char element : values) {
                out.writeChar(element);
            }
        } else if (type.equals(float[].class)) {
            float[] values = (float[]) value;
            writeLength(values.length, out);
            for (float element : values) {
                out.writeFloat(element);
            }
        } else if (type.equals(double[].class)) {
            double[] values = (double[]) value;
            writeLength(values.length, out);
            for (double element : values) {
                out.writeDouble(element);
            }
        } else if (type.equals(long[].class)) {
            long[] values = (long[]) value;
            writeLength(values.length, out);
            for (long element : values) {
                out.writeLong(element);
            }
        } else if (value instanceof Object[]) {
            Object[] values = (Object[]) value;
            writeLength(values.length, out);
            for (Object element : values) {
                // Each element goes through the two-argument writeObject, getting its own null
                // header and its own ObjectOutputStream, as readArray expects.
                writeObject(element, out);
            }
        }
    }

    /* ---------------- Method Extraction and loader ---------------- */

    private static Method[] findGetMethods(Class type) {
        Method[] methods;
        String cacheKey = type.getName() + GET_PREFIX;
        synchronized (METHOD_CACHE) {
            if (!METHOD_CACHE.containsKey(cacheKey))
                loadMethods(type);
            methods = METHOD_CACHE.get(cacheKey);
        }
        return methods;
    }

    private static Method[] findSetMethods(Class type) {
        Method[] methods;
        String cacheKey = type.getName() + SET_PREFIX;
        synchronized (METHOD_CACHE) {
            if (!METHOD_CACHE.containsKey(cacheKey))
                loadMethods(type);
            methods = METHOD_CACHE.get(cacheKey);
        }
        return methods;
    }

    private static void loadMethods(Class type) {
        // Only the set key is checked, since both keys are stored together; reflection then runs
        // outside the lock, so two threads may both build the lists and the later put wins.
        synchronized (METHOD_CACHE) {
            String cacheKey = type.getName() + SET_PREFIX;
            if (METHOD_CACHE.containsKey(cacheKey))
                return;
        }

        // getMethods returns public methods only, inherited ones included, so non-public accessors
        // are ignored.
        Method[] methods = type.getMethods();
        TreeSet<Method> getMethods = new TreeSet<Method>(new MethodComparator());
        TreeSet<Method> setMethods = new TreeSet<Method>(new MethodComparator());
        String getCacheKey = type.getName() + GET_PREFIX;
        String setCacheKey = type.getName() + SET_PREFIX;

        for (Method setMethod : methods) {
            String name = setMethod.getName();
            if (name.startsWith(SET_PREFIX)) {
                // For setName the attribute is Name, looked up as getName and then as isName; a
                // setter with no such no-argument getter is skipped by the catch below.
                String attribute = name.substring(3);
                try {
                    Method getMethod = null;
                    try {
                        getMethod = type.getMethod(GET_PREFIX + attribute);
                    } catch (NoSuchMethodException me) {
                        getMethod = type.getMethod(IS_PREFIX + attribute);
                    }
                    Class fieldType = getMethod.getReturnType();
                    // Only attributes whose getter returns an array, a primitive or a Serializable
                    // type are kept.
                    if (fieldType.isArray() ||
                        fieldType.isPrimitive() ||
                        (Serializable.class.isAssignableFrom(fieldType))) {
                        // Both sets use the same comparator on the attribute name, which keeps
                        // index i of the getter array and of the setter array on one attribute; a
                        // set keeps one method per name, so of overloaded setters only one
                        // survives.
                        getMethods.add(getMethod);
                        setMethods.add(setMethod);
                    }
                } catch (Exception e) {
                    // not a bean
                }
            }
        }
        synchronized (METHOD_CACHE) {
            methods = getMethods.toArray(new Method[getMethods.size()]);
            METHOD_CACHE.put(getCacheKey, methods);
            methods = setMethods.toArray(new Method[setMethods.size()]);
            METHOD_CACHE.put(setCacheKey, methods);
        }
    }

    private static class MethodComparator implements Comparator<Method> {
        public int compare(Method o1, Method o2) {
            String name1 = o1.getName();
            String name2 = o2.getName();
            // Strips "is" or the three-letter get or set prefix, so isActive, getActive and
            // setActive all compare as Active, and Active sorts before Age.
            name1 = name1.startsWith(IS_PREFIX) ? name1.substring(2) : name1.substring(3);
            name2 = name2.startsWith(IS_PREFIX) ? name2.substring(2) : name2.substring(3);
            return name1.compareTo(name2);
        }
    }

    /* ---------------- Null Header ---------------- */

    static class NullByteHeader {
        /**
         * Index of the current attribute, advanced by the writer and the reader in the same order.
         */
        int counter = 0;
        /**
         * Number of recorded null indices; as a signed byte it can count at most 127 of them.
         */
        byte size = 0;
        byte[] bytes = new byte[0];

        byte[] getBytes() {
            return bytes;
        }

        /*
         * serialize the null byte header. the null byte header simply contains an array of bytes, with each byte represented as the dense index from the bean attributes around the general bean
         * array
         * 
         * byte 0: size
         * byte 1 - (size): index
         */
        void write(OutputStream out) throws IOException {
            // The size byte comes first so read knows how many index bytes follow.
            out.write(size);
            out.write(bytes);
        }

        /**
         * Read header data from the stream to determine the null bytes
         * 
         * @param is
         * @throws IOException
         */
        void read(InputStream is) throws IOException {
            /* get the size byte */
            size = (byte) is.read();
            // is.read() returns -1 at end of stream, which the cast keeps negative, and a size
            // byte above 127 also turns negative, so both are rejected.
            if (size >= 0/* less than 0 means we ran out of bytes */) {
                bytes = new byte[size];
                is.read(bytes);
            } else {
                throw new IOException("Corrupted Stream!");
            }
        }

        boolean isNull(int position) {
            // Positions are compared as bytes, the same cast addNull applies when storing them.
            byte val = (byte) position;
            for (byte i = 0; i < size; i++) {
                if (bytes[i] == val)
                    return true;
            }
            return false;
        }

        void addNull(int position) {
            /* append the new position to the array */
            size++;
            // Grows the array by one on every call, copying the earlier indices across.
            byte[] newBytes = new byte[size];
            System.arraycopy(bytes, 0, newBytes, 0, size - 1);
            newBytes[size - 1] = (byte) position;
            bytes = newBytes;
        }
    }
}
