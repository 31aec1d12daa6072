/*
 * Names the three kinds of key that can protect backup data and converts them to and from a
 * one-byte id, an enum name, or the pair of keys present.
 */
package com.renrilin.backup;

import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.archive.key.IEncryptedArchiveKey;
import com.renrilin.exception.DebugRuntimeException;

/**
 * Security key for Buffer level data encryption/decyrption
 */
public enum SecurityKeyType {
    AccountPassword(0x01), PrivatePassword(0x02), CustomKey(0x03);

    private final byte id;

    private SecurityKeyType(int id) {
        this.id = (byte)id;
    }

    public byte id() {
        return id;
    }

    /**
     * An id such as 0x00 or 0x04 matches no constant and throws RuntimeException.
     */
    public static SecurityKeyType fromId(byte id) {
        if (id == AccountPassword.id) {
            return AccountPassword;
        } else if (id == PrivatePassword.id) {
            return PrivatePassword;
        } else if (id == CustomKey.id) {
            return CustomKey;
        } else {
            throw new RuntimeException("Invalid SecurityKeyType id=" + id);
        }
    }

    /**
     * A non-null data key wins whatever the encrypted key is; only when both are null is the
     * result CustomKey.
     */
    public static SecurityKeyType fromKeys(IArchiveKey dataKey, IEncryptedArchiveKey secureDataKey) {
        if (dataKey != null) {
            return AccountPassword;
        } else if (dataKey == null && secureDataKey != null) {
            return PrivatePassword;
        } else {
            return CustomKey;
        }
    }

    /**
     * A null name gives null, while an unknown name throws DebugRuntimeException rather than
     * returning null.
     */
    public static SecurityKeyType fromString(String s) {
        if (s == null) {
            return null;
        } else {
            try {
                return valueOf(s);
            } catch (Exception e) {
                throw new DebugRuntimeException("Invalid SecurityKeyType name=" + s);
            }
        }
    }
}
