package com.renrilin.archive.key.v2;

import com.renrilin.archive.key.ArchiveKeyVersion;

/**
 * Holds the fixed sizes of V2 keys. KEY_LENGTH_IN_BITS is derived, 56 * 8 = 448, and is the length
 * PBKDF2 is asked to produce.
 */
public final class KeyInfoV2 {

    /**
     * The version of V2 archive keys.
     */
    public static final ArchiveKeyVersion VERSION = ArchiveKeyVersion.V2;

    /**
     * The number of bytes that comprise an <code>ArchiveKey</code>; the backup ciphers need 448 bits.
     */
    public static final int KEY_LENGTH_IN_BYTES = 56;

    /**
     * The number of bits that comprise an <code>ArchiveKey</code>
     */
    public static final int KEY_LENGTH_IN_BITS = KEY_LENGTH_IN_BYTES * 8;

    /**
     * The number of bytes of the salt of a key derived from a passphrase.
     */
    public static final int SALT_LENGTH_IN_BYTES = 32;

    /**
     * The PBKDF2 iterations of a key derived from a passphrase.
     */
    public static final int PBKDF2_ITERATIONS = 10000;

    private KeyInfoV2() {
    }
}
