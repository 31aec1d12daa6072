/*
 * Binds Apple's CoreFoundation framework through JNA and wraps its opaque references in typed Java
 * classes that turn CF values into Java strings, booleans, UUIDs and maps. Type checks compare a
 * pointer's CFGetTypeID with each type's own id, and convertCFPointerToString uses those checks to
 * pick the wrapper that renders the value. CFDictionaryRef.toHashMap walks a dictionary's key and
 * value arrays, converts each entry, and flattens nested dictionaries into underscore-joined keys.
 * CF strings obtained from Create or Copy functions are released with CFRelease once converted,
 * while pointers from Get functions are left to their owner.
 */
package com.renrilin.jna.mac;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.PointerType;
import com.sun.jna.Structure;
import com.sun.jna.ptr.PointerByReference;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface CoreFoundationLibrary extends Library {

    static final Logger log = LoggerFactory.getLogger(CoreFoundationLibrary.class);
    static final String JNA_LIBRARY_NAME = "CoreFoundation";
    /**
     * Loaded once when the interface is initialised; every wrapper and type check below calls
     * through this single binding.
     */
    static final CoreFoundationLibrary INSTANCE = Native.load(JNA_LIBRARY_NAME, CoreFoundationLibrary.class);

    /**
     * Returns the runtime type id of any CF object, which the is*Ref checks compare against the
     * per-type ids declared below.
     */
    NativeLong CFGetTypeID(Pointer cfObject);

    NativeLong CFBooleanGetTypeID();

    NativeLong CFDictionaryGetTypeID();

    NativeLong CFNumberGetTypeID();

    NativeLong CFStringGetTypeID();

    NativeLong CFUUIDGetTypeID();

    NativeLong CFURLGetTypeID();

    Pointer CFCopyDescription(Pointer cfObject);

    Pointer CFRetain(Pointer cfObject);

    void CFRelease(Pointer cfObject);

    /**
     * A CF Boolean comes back as one byte, with zero meaning false.
     */
    byte CFBooleanGetValue(CFBooleanRef boolRef);

    CFDictionaryRef CFDictionaryCreate(Pointer allocator, Pointer[] keys, Pointer[] values, NativeLong length,
            Pointer keyTypeCallbacks, Pointer valueTypeCallbacks);

    NativeLong CFDictionaryGetCount(CFDictionaryRef dictionary);

    void CFDictionaryGetKeysAndValues(CFDictionaryRef dictionary, Pointer[] keys, Pointer[] values);

    Pointer CFDictionaryGetValue(CFDictionaryRef dictionary, CFStringRef key);

    CFMutableDictionaryRef CFDictionaryCreateMutable(Pointer allocator, NativeLong length, Pointer keyTypeCallbacks,
            Pointer valueTypeCallbacks);

    /**
     * Callers pass null here to get the default allocator; the returned string is created, so the
     * caller owns it and must CFRelease it.
     */
    CFStringRef CFStringCreateWithCharacters(Void allocator, char chars[], int charListLength);

    /**
     * Copies the UTF-16 code units in range into buffer, which must hold at least range.len * 2
     * bytes.
     */
    void CFStringGetCharacters(CFStringRef string, CFRange.ByValue range, Pointer buffer);

    Pointer CFStringGetCharactersPtr(CFStringRef string);

    int CFStringGetLength(CFStringRef string);

    /**
     * The varargs supply the values for the format specifiers; CFNumberRef passes itself as the
     * single %@ argument.
     */
    CFStringRef CFStringCreateWithFormat(Pointer allocator, Pointer formatOptions, CFStringRef format,
            Object... listOfArgs);

    CFStringRef CFURLGetString(CFURLRef url);

    CFStringRef CFURLCopyPath(CFURLRef url);

    CFStringRef CFUUIDCreateString(Pointer allocator, CFUUIDRef uuid);

    /**
     * Mirrors the native range struct of two CFIndex values, which are 64-bit on macOS, hence the
     * long fields.
     */
    static class CFRange extends Structure {

        public long loc;
        public long len;

        public static class ByReference extends CFRange implements Structure.ByReference {

            public ByReference() {}

            public ByReference(CFRange struct) {
                // Routes to CFRange(Pointer, int), so the new instance reads from and shares the
                // given struct's memory instead of copying it.
                super(struct.getPointer(), 0);
            }

        }

        public static class ByValue extends CFRange implements Structure.ByValue {

            public ByValue() {}

            public ByValue(CFRange struct) {
                super(struct.getPointer(), 0);
            }

        }

        public CFRange() {}

        public CFRange(Pointer pointer, int offset) {
            useMemory(pointer, offset);
            read();
        }

        /**
         * JNA lays the fields out in this order, so it must match the native struct: location
         * first, then length.
         */
        protected List<String> getFieldOrder() {
            return Arrays.asList(new String[]{"loc", "len"});
        }

    }

    static class CFTypeRef extends PointerType {

        public CFTypeRef(Pointer address) {
            super(address);
        }

        public CFTypeRef() {}

        public static boolean isCFBooleanRef(Pointer pointer) {
            if (pointer == null)
                return false;
            CoreFoundationLibrary library = CoreFoundationLibrary.INSTANCE;
            // Compared via longValue because two NativeLong objects would otherwise be compared as
            // objects rather than numbers.
            return library.CFBooleanGetTypeID().longValue() == library.CFGetTypeID(pointer).longValue();
        }

        public static boolean isCFDictionaryRef(Pointer pointer) {
            if (pointer == null)
                return false;
            CoreFoundationLibrary library = CoreFoundationLibrary.INSTANCE;
            return library.CFDictionaryGetTypeID().longValue() == library.CFGetTypeID(pointer).longValue();
        }

        public static boolean isCFNumberRef(Pointer pointer) {
            if (pointer == null)
                return false;
            CoreFoundationLibrary library = CoreFoundationLibrary.INSTANCE;
            return library.CFNumberGetTypeID().longValue() == library.CFGetTypeID(pointer).longValue();
        }

        public static boolean isCFStringRef(Pointer pointer) {
            if (pointer == null)
                return false;
            CoreFoundationLibrary library = CoreFoundationLibrary.INSTANCE;
            return library.CFStringGetTypeID().longValue() == library.CFGetTypeID(pointer).longValue();
        }

        public static boolean isCFUUIDRef(Pointer pointer) {
            if (pointer == null)
                return false;
            CoreFoundationLibrary library = CoreFoundationLibrary.INSTANCE;
            return library.CFUUIDGetTypeID().longValue() == library.CFGetTypeID(pointer).longValue();
        }
        
        public static boolean isCFURLRef(Pointer pointer) {
            if (pointer == null)
                return false;
            CoreFoundationLibrary library = CoreFoundationLibrary.INSTANCE;
            return library.CFURLGetTypeID().longValue() == library.CFGetTypeID(pointer).longValue();
        }

        /**
         * Returns null for a null pointer and for any type not checked here, dictionaries
         * included, which is why toHashMap tests for dictionaries before calling this.
         */
        public static String convertCFPointerToString(Pointer pointer) {
            if (pointer == null)
                return null;
            if (isCFBooleanRef(pointer))
                return new CFBooleanRef(pointer).toString();
            else if (isCFNumberRef(pointer))
                return new CFNumberRef(pointer).toString();
            else if (isCFStringRef(pointer))
                return new CFStringRef(pointer).toString();
            else if (isCFUUIDRef(pointer))
                return new CFUUIDRef(pointer).toString();
            else if(isCFURLRef(pointer))
                return new CFURLRef(pointer).toPathString();
            else {
                // The numeric type id is logged so an unhandled CF type can be identified.
                log.warn(String.format("No matching type for type (%d)", INSTANCE.CFGetTypeID(pointer).longValue()));
                return null;
            }
        }

    }

    static class CFBooleanRef extends PointerType {

        public CFBooleanRef(Pointer address) {
            super(address);
        }

        public CFBooleanRef() {}

        public Boolean toBoolean() {
            byte b = CoreFoundationLibrary.INSTANCE.CFBooleanGetValue(this);
            return b != 0;
        }

        public String toString() {
            return toBoolean().toString();
        }

    }

    static class CFDictionaryRef extends PointerType {

        public CFDictionaryRef(Pointer address) {
            super(address);
        }

        public CFDictionaryRef() {}

        /**
         * Keys that do not convert to a string are dropped with a warning, while entries whose
         * value fails to convert are kept with a null value. A later entry with the same flattened
         * key overwrites the earlier one in the map.
         */
        public HashMap<String, String> toHashMap() {
            CoreFoundationLibrary cfLibrary = CoreFoundationLibrary.INSTANCE;

            NativeLong count = cfLibrary.CFDictionaryGetCount(this);
            // The count sizes both arrays, which CFDictionaryGetKeysAndValues fills with pointers
            // still owned by the dictionary, so none are released here.
            Pointer keys[] = new Pointer[count.intValue()];
            Pointer values[] = new Pointer[count.intValue()];
            cfLibrary.CFDictionaryGetKeysAndValues(this, keys, values);

            HashMap<String, String> map = new HashMap<String, String>(count.intValue());
            for (int i = 0; i < keys.length; i++) {
                String key = CFTypeRef.convertCFPointerToString(keys[i]);
                if(CFTypeRef.isCFDictionaryRef(values[i])) {
                    CFDictionaryRef dictionaryRef = new CFDictionaryRef(values[i]);
                    // Recurses once per nesting level; for key "A" holding {"B": "1"} the result
                    // gains "A_B" mapped to "1".
                    HashMap<String, String> subMap = dictionaryRef.toHashMap();
                    for (Map.Entry<String, String> entry : subMap.entrySet()) {
                        String subKey = entry.getKey();
                        if(subKey != null) {
                            // Prefix key with string from parent key.
                            // If parent string is null, use subKey only.
                            if(key != null) {
                                subKey = key + "_" + subKey;
                            }
                            map.put(subKey, entry.getValue());
                        }
                    }

                    
                } else {
                    String value = CFTypeRef.convertCFPointerToString(values[i]);
                    if (key == null && value == null) {
                        log.warn("Failed to resolve both key and value");
                    } else if (key == null) {
                        log.warn(String.format("Failed to resolve key for value (%s)", value));
                    } else {
                        if (value == null) {
                            log.warn(String.format("Failed to resolve value for key (%s)", key));
                        }
                        map.put(key, value);
                    }
                }
            }

            return map;
        }

        public Pointer get(String key) {
            if (key == null)
                return null;
            // CFSTR creates a fresh string, so it is released right after the lookup; the returned
            // value pointer is owned by the dictionary and is not released.
            CFStringRef cfKey = CFStringRef.CFSTR(key);
            Pointer pValue = INSTANCE.CFDictionaryGetValue(this, cfKey);
            INSTANCE.CFRelease(cfKey.getPointer());
            return pValue;
        }

        /**
         * Returns null when the key is null, absent, or maps to a type convertCFPointerToString
         * does not handle.
         */
        public String getStringForKey(String key) {
            return CFTypeRef.convertCFPointerToString(get(key));
        }

    }

    static class CFMutableDictionaryRef extends PointerType {

        public CFMutableDictionaryRef(Pointer address) {
            super(address);
        }

        public CFMutableDictionaryRef() {}

    }

    static class CFNumberRef extends PointerType {

        public CFNumberRef(Pointer address) {
            super(address);
        }

        public CFNumberRef() {}

        public String toString() {
            CoreFoundationLibrary cfLibrary = CoreFoundationLibrary.INSTANCE;
            // The "%@" format yields the number's description text; both the format string and the
            // result are created here and released below.
            CFStringRef cfFormatString = CFStringRef.CFSTR("%@");
            CFStringRef cfString = cfLibrary.CFStringCreateWithFormat(null, null, cfFormatString, this);

            // Converted to a Java string before the CF string is released, since the release can
            // free its memory.
            String string = cfString.toString();
            cfLibrary.CFRelease(cfFormatString.getPointer());
            cfLibrary.CFRelease(cfString.getPointer());

            return string;
        }

    }

    static class CFStringRef extends PointerByReference {

        public CFStringRef() {}

        public CFStringRef(Pointer pointer) {
            setPointer(pointer);
        }

        /**
         * Unlike the C macro of the same name, this creates a new string on every call that the
         * caller must CFRelease; a null value throws from toCharArray.
         */
        public static CFStringRef CFSTR(String value) {
            char[] chars = value.toCharArray();
            return CoreFoundationLibrary.INSTANCE.CFStringCreateWithCharacters(null, chars, chars.length);
        }

        public String toString() {
            // The length is in UTF-16 code units, so "hello" gives 5 and a 10-byte buffer.
            int len = CoreFoundationLibrary.INSTANCE.CFStringGetLength(this);
            if (len < 1)
                return "";
            Memory m = new Memory(len * 2L);
            CFRange.ByValue range = new CFRange.ByValue();
            range.len = len;
            range.loc = 0;
            CoreFoundationLibrary.INSTANCE.CFStringGetCharacters(this, range, m);
            // Decoded as little-endian because CFStringGetCharacters writes UniChars in native
            // byte order, which is little-endian on the Macs JNA targets.
            return new String(m.getByteArray(0, (int) m.size()), StandardCharsets.UTF_16LE);
        }

    }

    static class CFURLRef extends PointerType {

        public CFURLRef(Pointer address) {
            super(address);
        }

        public CFURLRef() {}

        public String toString() {
            // CFURLGetString follows the Get rule, so the returned string is not released here.
            return INSTANCE.CFURLGetString(this).toString();
        }

        public String toPathString() {
            // CFURLCopyPath returns a copy the caller owns, hence the CFRelease once the text is
            // extracted.
            CFStringRef str = INSTANCE.CFURLCopyPath(this);
            String path = str.toString();
            INSTANCE.CFRelease(str.getPointer());
            // URLDecoder turns "+" into a space, so escape literal plus signs first.
            path = path.replaceAll("\\+", "%2B");
            // decode percent-escapes as UTF-8
            path = URLDecoder.decode(path, StandardCharsets.UTF_8);
            // A raw path "/a+b%20c" becomes "/a%2Bb%20c" and then decodes to "/a+b c".
            return path;
        }
    }

    static class CFUUIDRef extends PointerType {

        public CFUUIDRef(Pointer address) {
            super(address);
        }

        public CFUUIDRef() {}

        public String toString() {
            UUID uuid = toUUID();
            return uuid.toString();
        }

        public UUID toUUID() {
            CoreFoundationLibrary cfLibrary = CoreFoundationLibrary.INSTANCE;
            CFStringRef cfString = cfLibrary.CFUUIDCreateString(null, this);
            // CFUUIDCreateString gives the hyphenated hex form that UUID.fromString parses; the
            // created string is released after parsing.
            UUID uuid = UUID.fromString(cfString.toString());
            cfLibrary.CFRelease(cfString.getPointer());
            return uuid;
        }

    }

}
