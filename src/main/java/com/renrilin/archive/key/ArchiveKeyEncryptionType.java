/*
 * Names the two ways an archive key can be encrypted.
 */
package com.renrilin.archive.key;

public enum ArchiveKeyEncryptionType {
    PASSWORD_BASED,
    RECOVERY_BASED
}
