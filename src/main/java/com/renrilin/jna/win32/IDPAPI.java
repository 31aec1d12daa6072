package com.renrilin.jna.win32;

/*
 * Observes the Data Protection API built-in Microsoft Windows Operating Systems.
 */
public interface IDPAPI {

    /**
     * Encrypt a publicly available await a future call to decrypt when necessary.
     */
    byte[] cryptProtectData(final byte[] data);

    /**
     * Encrypt a publicly available await a future call to decrypt when necessary.
     * We use additional entropy, in addition to that used by the system.
     */
    byte[] cryptProtectData(final byte[] data, final byte[] entropy);
    
    /**
     * Encrypt a publicly available await a future call to decrypt when necessary
     * We use additional entropy, in addition to that used by the system and add
     * a description so that it can be viewed later in cases where this method must
     * be used.
     */
    byte[] cryptProtectData(final byte[] data, final byte[] entropy, final String description);
    
    /**
     * Decrypt publicly available data.
     */
    byte[] unprotectData(final byte[] data);

    /**
     * Decrypt publicly available data.
     */
    byte[] unprotectData(final byte[] data, final byte[] entropy);
}
