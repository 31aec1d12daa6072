/*
 * Maps each archive key version to the factory that supplies its components. One shared instance
 * per version is kept in static fields. The V1 instance can be replaced from within the package,
 * and the change affects every later caller.
 */
package com.renrilin.archive.key;

import com.renrilin.archive.key.v1.V1Factory;
import com.renrilin.archive.key.v2.V2Factory;

import java.util.Objects;

public class ArchiveKeyAbstractFactory {
    
    private static IArchiveKeyAbstractFactory V1_FACTORY = new V1Factory();
    private static IArchiveKeyAbstractFactory V2_FACTORY = new V2Factory();
    
    /**
     * Rejects null, so getFactory never returns null for V1.
     */
    static void setV1Factory(IArchiveKeyAbstractFactory factory) {
        V1_FACTORY = Objects.requireNonNull(factory);
    }
    
    public static IArchiveKeyAbstractFactory getLatestFactory() {
        return getFactory(ArchiveKeyVersion.getLatestVersion());
    }
    
    public static IArchiveKeyAbstractFactory getFactory(ArchiveKeyVersion version) {
        Objects.requireNonNull(version);
        
        switch(version) {
            case V1:
                return V1_FACTORY;
            case V2:
                return V2_FACTORY;
            default:
                // Reached for any version that has no case above.
                throw new UnsupportedOperationException("Unsupported version: " + version);
        }
    }
    
}
