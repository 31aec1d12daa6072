/*
 * Holds one 56-byte archive data key and hands out cipher pairs built from it, caching one pair
 * per cipher code. The nested CipherCode enum links a one-byte code, a cipher-pair class and a
 * transport block encryption type, and converts between them in each direction. getCipherPair
 * calls newCipherPairFromCode, which fetches the class through getClazz and builds it by
 * reflection from the raw key bytes. Cached pairs live in a map that only the synchronized
 * getCipherPair touches, and the static helpers return fixed codes for enterprise, consumer and
 * engine defaults.
 */
package com.renrilin.backup;

import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.crypto.jce.cipher.archive.JceAes128ArchiveCipher;
import com.renrilin.crypto.jce.cipher.archive.JceAes256ArchiveCipher;
import com.renrilin.crypto.jce.cipher.archive.JceAes256RandomIvArchiveCipher;
import com.renrilin.crypto.jce.cipher.archive.JceBlowfish128ArchiveCipher;
import com.renrilin.crypto.jce.cipher.archive.JceBlowfish448ArchiveCipher;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.protos.shared.TransportStructure;
import com.google.common.annotations.VisibleForTesting;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * <ul>
 * <li>data key used to create cipher pairs.</li>
 * <li>cache of cipher pairs derived from data key</li>
 * <li>BackupCiphers can convert ICipherPair.class  to BackupCiphers.CipherCode</li>
 * <li>BackupCiphers can creates ICipherPair from BackupCiphers.CipherCode</li>
 * </ul>
 */
public class BackupCiphers {
    /**
     * Its raw bytes are fetched again each time a pair is first built for a code; the constructor
     * has already checked their length.
     */
    private final IArchiveKey dataKey;

    /**
     * Plain HashMap keyed by cipher code; it is read and written only inside the synchronized
     * getCipherPair.
     */
    private final Map<CipherCode, ICipherPair> pairs = new HashMap<>();

    /**
     * Each constant pairs the byte code with a supplier of its cipher-pair class; NO_ENCRYPTION's
     * supplier yields null, which newCipherPairFromCode rejects.
     */
    public static enum CipherCode {
        NO_ENCRYPTION(0x00, () -> null),
        BLOWFISH_128(0x01, () -> getBlowfish128Class()),
        BLOWFISH_448(0x02, () -> getBlowfish448Class()),
        AES_128(0x03, () -> getAES128Class()),
        AES_256(0x04, () -> getAES256Class()),
        AES_256_RAN_IV(0x05, () -> getAES256RandomIVClass());

        @VisibleForTesting public final byte code;
        /**
         * Held as a supplier so the class literal is only evaluated when getClazz runs, not when
         * the enum is initialized.
         */
        private final Supplier<Class<? extends ICipherPair>> clazz;

        private CipherCode(int code, Supplier<Class<? extends ICipherPair>> clazz) {
            // Narrowed to a byte; the codes 0x00 to 0x05 all fit without change of sign.
            this.code = (byte)code;
            this.clazz = clazz;
        }

        /**
         * Reverse of getCode: a byte of 0x04 yields AES_256, and any byte outside 0x00 to 0x05
         * throws IllegalArgumentException.
         */
        public static CipherCode fromCode(byte code) {
            if (code == NO_ENCRYPTION.code) {
                return NO_ENCRYPTION;
            } else if (code == BLOWFISH_128.code) {
                return BLOWFISH_128;
            } else if (code == BLOWFISH_448.code) {
                return BLOWFISH_448;
            } else if (code == AES_128.code) {
                return AES_128;
            } else if (code == AES_256.code) {
                return AES_256;
            } else if (code == AES_256_RAN_IV.code) {
                return AES_256_RAN_IV;
            } else {
                throw new IllegalArgumentException("Invalid BackupCiphers.CipherCode code=" + code);
            }
        }

        /**
         * Returns {@link BackupCiphers.CipherCode} based on {@link com.renrilin.crypto.ICipherPair}
         *
         * @param pair
         * @return
         */
        public static CipherCode fromCipherPair(ICipherPair pair) {
            // Matching is on the exact runtime class, so a subclass of a listed cipher class
            // throws; NO_ENCRYPTION is never returned here.
            Class<? extends ICipherPair> clz = pair.getClass();

            if (clz.equals(BLOWFISH_128.getClazz())) { return BLOWFISH_128; }
            else if (clz.equals(BLOWFISH_448.getClazz())) { return BLOWFISH_448; }
            else if (clz.equals(AES_128.getClazz())) { return AES_128; }
            else if (clz.equals(AES_256.getClazz())) { return AES_256; }
            else if (clz.equals(AES_256_RAN_IV.getClazz())) { return AES_256_RAN_IV; }
            else { throw new IllegalArgumentException("Invalid BackupCiphers.CipherCode pair=" + pair); }
        }

        public static ICipherPair newCipherPairFromCode(CipherCode cipherCode, byte[] key) {
            Class<? extends ICipherPair> clazz = cipherCode.getClazz();
            // Null only for NO_ENCRYPTION, which has no cipher to build.
            if (clazz != null) {
                try {
                    // Needs a public constructor taking a single byte[], since getConstructor
                    // finds only public ones; any reflection failure, including an exception
                    // thrown by that constructor, is rethrown wrapped in a RuntimeException.
                    Constructor<? extends ICipherPair> constructor = clazz.getConstructor(byte[].class);
                    return constructor.newInstance(new Object[] { key });
                } catch (Exception e) {
                    throw new RuntimeException("Problem creating cipher pair for cipherCode=" + cipherCode + ", " + e, e);
                }
            } else {
                throw new IllegalArgumentException("Invalid BackupCiphers.CipherCode code=" + cipherCode);
            }
        }

        public byte getCode() {
            return code;
        }

        @VisibleForTesting
        public Class<? extends ICipherPair> getClazz() {
            return clazz.get();
        }

        /**
         * Maps by byte code; codes 0x00 to 0x04 line up with transport numbers 0 to 4, but
         * AES_256_RAN_IV (0x05) maps to the random-IV transport type, which
         * fromTransportBlockEncryptionType reads from number 6.
         */
        public TransportStructure.TransportBlockEncryptionType getTransportBlockEncryptionType() {
            switch (code) {
                case 0x00:
                    return TransportStructure.TransportBlockEncryptionType.BLOCK_ENCRYPTION_TYPE_NONE;
                case 0x01:
                    return TransportStructure.TransportBlockEncryptionType.BLOCK_ENCRYPTION_TYPE_BLOWFISH_128;
                case 0x02:
                    return TransportStructure.TransportBlockEncryptionType.BLOCK_ENCRYPTION_TYPE_BLOWFISH_448;
                case 0x03:
                    return TransportStructure.TransportBlockEncryptionType.BLOCK_ENCRYPTION_TYPE_AES_128;
                case 0x04:
                    return TransportStructure.TransportBlockEncryptionType.BLOCK_ENCRYPTION_TYPE_AES_256;
                case 0x05:
                    return TransportStructure.TransportBlockEncryptionType.BLOCK_ENCRYPTION_TYPE_AES_256_RANDOM_IV;
            }
            return null;
        }

        public static CipherCode fromTransportBlockEncryptionType(TransportStructure.TransportBlockEncryptionType type) {
            // Switches on the transport enum's numeric value; number 5 is the session-key type,
            // which has no cipher code, so from the random-IV cipher onward byte code and
            // transport number differ (0x05 versus 6).
            switch (type.getNumber()) {
                case 0:
                    return NO_ENCRYPTION;
                case 1:
                    return BLOWFISH_128;
                case 2:
                    return BLOWFISH_448;
                case 3:
                    return AES_128;
                case 4:
                    return AES_256;
                case 5:
                    // SESSION_KEY is not a valid BackupCipher
                    throw new IllegalArgumentException("SessionKey is not a valid type of CipherCode");
                case 6:
                    return AES_256_RAN_IV;
                default:
                    throw new IllegalArgumentException("Bad CipherCode " + type.toString());
            }
        }
    }

    public BackupCiphers(IArchiveKey dataKey) {
        byte[] bytes = dataKey.getRawKey();
        // 56 bytes times 8 is 448 bits; a key of any other length is rejected before it is stored.
        if (bytes.length != 56) {
            throw new DebugRuntimeException("privateKey is not 448 bits! dataKey=" + dataKey + ", " + this);
        }
        this.dataKey = dataKey;
    }

    public IArchiveKey getDataKey() {
        return dataKey;
    }

    /**
     * Return a cipher pair for the given cipher code.
     *
     * @param cipherCode
     * @return
     */
    public synchronized ICipherPair getCipherPair(CipherCode cipherCode) {
        // No pair exists for NO_ENCRYPTION, so callers get null and nothing is cached.
        if (cipherCode.equals(CipherCode.NO_ENCRYPTION)) {
            return null;
        }
        // The first request for a code builds and caches the pair; later requests for that code on
        // this instance return the same object.
        ICipherPair pair = pairs.get(cipherCode);
        if (pair == null) {
            try {
                pair = CipherCode.newCipherPairFromCode(cipherCode, dataKey.getRawKey());
                pairs.put(cipherCode, pair);
            } catch (Exception e) {
                throw new RuntimeException("Problem creating cipher pair for cipherCode=" + cipherCode + ", " + e, e);
            }
        }
        return pair;
    }

    /**
     * best cipher for enterprise backups
     *
     * @return
     */
    public static CipherCode getCipherCodeEnterprise() {
        return CipherCode.AES_256_RAN_IV;
    }

    /**
     * best cipher for high security consumer backups
     *
     * @return
     */
    public static CipherCode getCipherCodeConsumerHigh() {
        return CipherCode.BLOWFISH_448;
    }

    /**
     * best cipher for low security consumer backups
     *
     * @return
     */
    public static CipherCode getCipherCodeConsumerLow() {
        return CipherCode.BLOWFISH_128;
    }

    /**
     * Determine what cipher the v2 engine should use when none is specified.
     * @return The CipherCode to use on engine connections if unspecified
     */
    public static CipherCode getUnspecifiedV2EngineDefaultCipherCode() {
        return CipherCode.AES_256;
    }

    /**
     * These helpers back the enum's suppliers; each returns the class that newCipherPairFromCode
     * instantiates for its code.
     */
    private static Class<? extends ICipherPair> getBlowfish128Class() {
        return JceBlowfish128ArchiveCipher.class;
    }

    private static Class<? extends ICipherPair> getBlowfish448Class() {
        return JceBlowfish448ArchiveCipher.class;
    }

    private static Class<? extends ICipherPair> getAES128Class() {
        return JceAes128ArchiveCipher.class;
    }

    private static Class<? extends ICipherPair> getAES256Class() {
        return JceAes256ArchiveCipher.class;
    }

    private static Class<? extends ICipherPair> getAES256RandomIVClass() {
        return JceAes256RandomIvArchiveCipher.class;
    }
}
