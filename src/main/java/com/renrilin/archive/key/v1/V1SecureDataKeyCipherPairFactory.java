/*
 * Makes V1 cipher pairs from a password or from key bytes. The password path turns the password
 * into bytes, sizes them to a 448-bit key and then hands them to the byte-array path. That path
 * builds the pair with the stored crypto fallback, and the pair's constructor caps the key at 56
 * bytes.
 */
package com.renrilin.archive.key.v1;

import com.renrilin.crypto.CipherUtil;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.crypto.ICipherPairFactory;
import com.renrilin.crypto.jce.ICode42CryptoFallback;

/**
 * Cipher-pair factory that creates {@link V1SecureDataKeyCipherPair}s. Password bytes are sized to a
 * 448-bit key before the pair is created.
 */

class V1SecureDataKeyCipherPairFactory implements ICipherPairFactory {

    /**
     * Handed unchanged to every pair created, so all of them look up Ciphers the same way.
     */
    private final ICode42CryptoFallback cryptoFallback;

    V1SecureDataKeyCipherPairFactory(ICode42CryptoFallback cryptoFallback) {
        this.cryptoFallback = cryptoFallback;
    }

    @Override
    public ICipherPair create(String password) throws CryptoException {
        byte[] bytes = passwordToBytes(password);
        // 448 bits is 56 bytes, the pair's cap, so a sized key of that length is used whole.
        byte[] sizedKey = CipherUtil.getSizedKey(bytes, 448, false);
        return create(sizedKey);
    }

    @Override
    public ICipherPair create(byte[] key) throws CryptoException {
        // Raw key bytes are not sized here; the pair uses at most their first 56 bytes.
        return new V1SecureDataKeyCipherPair(cryptoFallback, key);
    }

}
