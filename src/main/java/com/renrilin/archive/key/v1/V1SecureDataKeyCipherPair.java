/*
 * Blowfish cipher pair used to encrypt V1 data keys under a fixed IV. The constructor sizes the
 * key and builds one encrypt Cipher and one decrypt Cipher, which every call then reuses. Each
 * Cipher has its own ReentrantLock, so an encryption and a decryption may run together on one
 * instance while calls in the same direction wait. Output-size checks run before the lock is
 * taken, and every failure surfaces as CryptoException.
 */
package com.renrilin.archive.key.v1;

import com.renrilin.crypto.CipherUtil;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.crypto.NonFipsUsedThoughtfully;
import com.renrilin.crypto.SymmetricAlgorithm;
import com.renrilin.crypto.jce.ICode42CryptoFallback;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Legacy cipher pair using {@link SymmetricAlgorithm#BLOWFISH} with a fixed IV.
 */
class V1SecureDataKeyCipherPair implements ICipherPair {

    /**
     * Shared by every instance, so equal key and plaintext always give equal ciphertext; changing
     * these 8 bytes would make existing encrypted keys unreadable.
     */
    protected static final IvParameterSpec IV = new IvParameterSpec(new byte[]{12, 34, 56, 78, 90, 87, 65, 43});

    /**
     * A JCE Cipher keeps state between init and doFinal, which is why each one is used only under
     * its own lock.
     */
    private final Cipher encryptCipher;
    private final Cipher decryptCipher;
    /**
     * Kept so initCipher can obtain the Cipher from non-FIPS providers.
     */
    private final ICode42CryptoFallback cryptoFallback;

    private final ReentrantLock encryptLock = new ReentrantLock();
    private final ReentrantLock decryptLock = new ReentrantLock();

    /**
     * Caps the key at 56 bytes (448 bits): a 20-byte key uses all 20 bytes, a 64-byte key uses 56;
     * arguments evaluate left to right, so a null key fails in requireNonNull before its length is
     * read.
     */
    V1SecureDataKeyCipherPair(ICode42CryptoFallback provider, byte[] keyBytes) throws CryptoException {
        this(provider, Objects.requireNonNull(keyBytes), Math.min(keyBytes.length, 56));
    }

    V1SecureDataKeyCipherPair(ICode42CryptoFallback provider, byte[] keyBytes, int keySizeInBytes)
        throws CryptoException {
        this.cryptoFallback = provider;

        // Only reachable through the three-argument constructor, since the two-argument one never
        // asks for more bytes than it has.
        if (keyBytes.length < keySizeInBytes) {
            throw new CryptoException("keyBytes is too small");
        }
        // getSizedKey takes the size in bits, hence the multiply by 8.
        byte[] sizedKey = CipherUtil.getSizedKey(keyBytes, keySizeInBytes * 8, false);
        try {
            SymmetricAlgorithm algorithm = SymmetricAlgorithm.BLOWFISH;
            this.encryptCipher = initCipher(algorithm, Cipher.ENCRYPT_MODE, sizedKey, IV);
            this.decryptCipher = initCipher(algorithm, Cipher.DECRYPT_MODE, sizedKey, IV);
        } catch (Exception e) {
            throw new CryptoException("Error creating ciphers", e);
        }
    }

    /**
     * The Cipher is looked up through cryptoFallback.withNonFipsProviders and initialized with the
     * class IV.
     */
    @NonFipsUsedThoughtfully(
        justification =
            "Non-compliant transformation no longer in use; new ciphers will be FIPS-compliant - please update if you know more."
    )
    Cipher initCipher(SymmetricAlgorithm algorithm, int mode, byte[] keyBytes, IvParameterSpec iv)
        throws GeneralSecurityException {
        SecretKey key = new SecretKeySpec(keyBytes, algorithm.algorithmName());
        String transformation = algorithm.transformation();
        Cipher cipher = cryptoFallback.withNonFipsProviders(() -> Cipher.getInstance(transformation));
        cipher.init(mode, key, IV);
        return cipher;
    }

    /**
     * getDecryptOutputSize returns the input length, so the fill count is input length minus
     * decrypted length; 16 encrypted bytes decrypting to 10 write six bytes of value 6 after the
     * plaintext, so decData must have room for the full input length.
     */
    public int decrypt(ByteBuffer encData, ByteBuffer decData) throws CryptoException {
        decryptLock.lock();
        try {
            int inputLength = encData.remaining();
            int numBytesDecrypted = decryptCipher.doFinal(encData, decData);
            int numBytesPadding = (getDecryptOutputSize(inputLength) - numBytesDecrypted);

            // the cipher may return fewer bytes than expected; fill the gap with padding bytes
            for (int i = 0; i < numBytesPadding; ++i) {
                decData.put((byte) numBytesPadding);
            }
            // Moves the position back over the fill bytes so it ends right after the real
            // plaintext and matches the returned count.
            decData.position(decData.position() - numBytesPadding); // rewind the position.
            return numBytesDecrypted;
        } catch (Exception e) {
            throw new CryptoException("Error decrypting data", e);
        } finally {
            decryptLock.unlock();
        }
    }

    @Override
    public byte[] encrypt(byte[] data) throws CryptoException {
        return encrypt(data, 0, data.length);
    }

    public byte[] encrypt(byte[] data, int offset, int length) throws CryptoException {
        // Allocates exactly getEncryptOutputSize(length) bytes, so a 56-byte key becomes a 64-byte
        // array.
        byte[] edata = new byte[getEncryptOutputSize(length)];
        encrypt(data, offset, length, edata, 0);
        return edata;
    }

    public int encrypt(byte[] data, int offset, int length, byte[] edata, int eoffset)
        throws CryptoException {
        // Checks the input range first and the output space after, both before taking the lock.
        if (length + offset > data.length) {
            throw new CryptoException(
                "Buffer parameters invalid. inputLen=" + length + " inputOffset=" + offset + " input.length= "
                    + data.length);
        }

        int encryptedOutputSize = getEncryptOutputSize(length);
        int remainingOutputBufferSize = edata.length - eoffset;

        if (remainingOutputBufferSize < encryptedOutputSize) {
            throw new CryptoException("Remaining size of the output buffer is too small. Required output size="
                + encryptedOutputSize + " remaining output buffer size=" + remainingOutputBufferSize);
        }

        encryptLock.lock();
        try {
            return encryptCipher.doFinal(data, offset, length, edata, eoffset);
        } catch (Exception e) {
            throw new CryptoException("Error encrypting data", e);
        } finally {
            encryptLock.unlock();
        }
    }

    public int encrypt(ByteBuffer input, ByteBuffer output) throws CryptoException {

        // Checked before locking, so an undersized output buffer fails without touching the
        // Cipher.
        int encryptedOutputSize = getEncryptOutputSize(input.remaining());
        if (output.remaining() < encryptedOutputSize) {
            throw new CryptoException(
                "Remaining size of the output buffer is too small. input.remaining=" + input.remaining()
                    + " output.remaining=" + output.remaining());
        }

        encryptLock.lock();
        try {
            return encryptCipher.doFinal(input, output);
        } catch (Exception e) {
            throw new CryptoException("Error encrypting data", e);
        } finally {
            encryptLock.unlock();
        }
    }

    @Override
    public byte[] decrypt(byte[] edata) throws CryptoException {
        return decrypt(edata, 0, edata.length);
    }

    /**
     * The returned array's length is whatever doFinal produces, which can be shorter than length.
     */
    public byte[] decrypt(byte[] edata, int offset, int length) throws CryptoException {
        decryptLock.lock();
        try {
            return decryptCipher.doFinal(edata, offset, length);
        } catch (Exception e) {
            throw new CryptoException("Error decrypting data", e);
        } finally {
            decryptLock.unlock();
        }
    }

    @Override
    public int getEncryptOutputSize(int inputLength) {
        // Always adds 1 to 8 bytes: 10 gives 16, and 16 gives 24, a whole extra block when the
        // input is already a multiple of 8.
        return inputLength + (8 - (inputLength % 8)); // Blowfish needs to pad to 8 bytes, so need to round up
    }

    @Override
    public int getDecryptOutputSize(int inputLength) {
        return inputLength;
    }

    /**
     * Reports 448 whatever key size the constructor chose.
     */
    public int getKeySizeInBits() {
        return 448;
    }

}
