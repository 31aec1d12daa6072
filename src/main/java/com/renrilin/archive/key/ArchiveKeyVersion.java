package com.renrilin.archive.key;

/**
 * Represents the available algorithm versions for the archive key.
 */
public enum ArchiveKeyVersion {
    V1,
    V2;
    
    /**
     * ArchiveKeyMigrator and getLatestFactory both follow this. Update it when a version is added.
     */
    public static ArchiveKeyVersion getLatestVersion() {
        return V2;
    }
    
}
