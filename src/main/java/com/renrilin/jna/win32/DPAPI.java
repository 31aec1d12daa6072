/*
 * Encrypts and decrypts byte arrays with the Windows Data Protection API through JNA's
 * Crypt32Util, behind the IDPAPI interface. The CRYPTPROTECT_* flags are fixed when newInstance
 * builds the object and are passed to every protect and unprotect call. The shorter overloads fill
 * in null entropy and a null description and delegate to the longest one.
 */
package com.renrilin.jna.win32;

import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.sun.jna.platform.win32.Crypt32Util;

import java.util.Objects;

public final class DPAPI implements IDPAPI {

    /**
     * Evaluated once when the class loads, so newInstance only checks a cached value.
     */
    private static final boolean IS_WINDOWS = SystemProperties.getOs() == Os.Windows;

    private final int flags;

    private DPAPI(final int flags) {
        
        this.flags = flags;
    }

    /**
     * Flags are OR-ed together, so newInstance(1, 64) stores 65, no arguments store 0, and
     * repeating a flag changes nothing.
     */
    public static IDPAPI newInstance(final int... cryptProtectFlags) 
        throws IllegalStateException {

        if (!IS_WINDOWS) {
            
            throw new IllegalStateException("This library only works on Windows operating systems."); //$NON-NLS-1$
        }

        // Combine all requested CRYPTPROTECT_* flags into one value
        int flagValue = 0;
        for (final int cryptProtectFlag : cryptProtectFlags) {

            flagValue |= cryptProtectFlag;
        }

        return new DPAPI(flagValue);
    }

    @Override
    public byte[] cryptProtectData(final byte[] data) {

        return cryptProtectData(data, null);
    }

    @Override
    public byte[] cryptProtectData(final byte[] data, final byte[] entropy) {

        return cryptProtectData(data, entropy, null);
    }

    @Override
    public byte[] cryptProtectData(final byte[] data, final byte[] entropy, final String description) {
        
        Objects.requireNonNull(data, "must provide data to encrypt"); //$NON-NLS-1$

        // The final null is the prompt structure; when the native call fails, Crypt32Util throws
        // Win32Exception.
        return Crypt32Util.cryptProtectData(data, entropy, flags, description, null);
    }

    @Override
    public byte[] unprotectData(final byte[] data) {

        return unprotectData(data, null);
    }

    @Override
    public byte[] unprotectData(final byte[] data, final byte[] entropy) {
        
        Objects.requireNonNull(data, "must provide data to encrypt"); //$NON-NLS-1$

        // Unprotecting succeeds only with the same entropy that was given when the data was
        // protected.
        return Crypt32Util.cryptUnprotectData(data, entropy, flags, null);
    }
}
