package com.renrilin.archive.key.v1;

import com.renrilin.archive.key.ArchiveKeyVersion;

/**
 * KEY_LENGTH_IN_BITS is computed once at class initialisation from the byte length: 56 * 8 = 448.
 */
public final class KeyInfoV1
{
    /**
     * The version of V1 archive keys.
     */
    public static final ArchiveKeyVersion VERSION = ArchiveKeyVersion.V1;

    /**
     * The number of bytes that comprise an <code>ArchiveKey</code>
     */
    public static int KEY_LENGTH_IN_BYTES = 56;

    /**
     * The number of bits that comprise an <code>ArchiveKey</code>
     */
    public static int KEY_LENGTH_IN_BITS = KEY_LENGTH_IN_BYTES * 8;

}
