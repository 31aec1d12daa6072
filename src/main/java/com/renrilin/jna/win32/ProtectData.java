/*
 * Adapts an IDPAPI object to the IProtectData interface, passing whole buffers through without
 * extra entropy. The no-argument constructor builds a DPAPI itself, so it throws
 * IllegalStateException when not running on Windows.
 */
package com.renrilin.jna.win32;

import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.IProtectData;
import com.sun.jna.platform.win32.Win32Exception;

import java.util.Objects;

public class ProtectData implements IProtectData {
    
    private final IDPAPI dpapi;
    
    public ProtectData() {
        
        // CRYPTPROTECT_UI_FORBIDDEN (0x1) | CRYPTPROTECT_VERIFY_PROTECTION (0x40)
        this.dpapi = DPAPI.newInstance(1, 64);
    }
    
    public ProtectData(final IDPAPI dpapi) {
        
        this.dpapi = Objects.requireNonNull(dpapi);
    }
    
    @Override
    public byte[] encrypt(final byte[] buffer) throws CryptoException {
        
        return dpapi.cryptProtectData(buffer);
    }

    @Override
    public byte[] decrypt(final byte[] buffer) throws CryptoException {
    
        // Only decryption translates Win32Exception into CryptoException; encrypt lets any
        // exception propagate unchanged.
        try {
    
            return dpapi.unprotectData(buffer);
    
        } catch (final Win32Exception e) {
    
            throw new CryptoException("Unable to decrypt value", e); //$NON-NLS-1$
        }
    }
}
