/*
 * Holds a public key as its encoded bytes and parses them into a PublicKey only on first request,
 * keeping the result. An MD5 checksum of the same bytes identifies the key in toString.
 */
package com.renrilin.crypto;

import com.renrilin.hash.MD5Digest;
import com.renrilin.utils.ByteArray;

import java.security.GeneralSecurityException;
import java.security.PublicKey;

public class X509PublicKey extends ByteArray {    
    private static final long serialVersionUID = -1314749760923953809L;

    /**
     * Parsed form of the stored bytes, filled by getPublicKey; being transient, it is not
     * serialized and is parsed again on first use afterwards.
     */
    private transient PublicKey publicKey;

	public X509PublicKey(byte[] bytes) {
	    super(bytes);
	}
	
	public X509PublicKey(PublicKey p) {
	    this(p.getEncoded());
	}

	public PublicKey getPublicKey() {
	    if (publicKey == null) {
    	    try {
                publicKey = RSAKeyUtility.getPublicKey(array());
            } catch (GeneralSecurityException e) {
                // Parse failures surface unchecked, so callers of getPublicKey need not handle
                // GeneralSecurityException.
                throw new RuntimeException(e);
            }
	    }
	    
	    return publicKey;
	}
	
	public String getBase64Encoded() {
	    return RSAKeyUtility.getBase64Encoded(this);
	}
	
    @Override
    public MD5Value getChecksum() {
        return MD5Value.newMD5Value(MD5Digest.generateChecksum(array()).array());
    }
    
    @Override
    public String toString() {
        return "X509.checksum(" + getChecksum().asHex() + ")";
    }
}
