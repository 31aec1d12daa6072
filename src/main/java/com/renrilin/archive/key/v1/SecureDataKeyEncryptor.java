/*
 * Password-encrypts V1 archive keys that are not custom keys, and reverses the process. encrypt
 * frames the cipher output with a length prefix and the password's salted hash, Base64-encodes the
 * buffer, and attaches a hash of that text from the injected IKeyHasher. decrypt first checks the
 * version, the encryption type and the framing through isEncryptedKey. It then rehashes the
 * password with the stored salt and runs the cipher only when the two hashes match.
 */
package com.renrilin.archive.key.v1;

import com.renrilin.archive.key.ArchiveKey;
import com.renrilin.archive.key.EncryptedArchiveKey;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.archive.key.IEncryptedArchiveKey;
import com.renrilin.archive.key.IKeyHasher;
import com.renrilin.archive.key.KeyEncryptorException;
import com.renrilin.archive.key.PasswordBasedKeyEncryptor;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.crypto.ICipherPairFactory;
import com.renrilin.crypto.StringHasher;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Base64;
import com.renrilin.utils.Base64DecodingException;
import com.renrilin.utils.Utf8;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Encrypts a V1 {@link ArchiveKey} with a password and stores a salted C42 hash of the password alongside it,
 * so a password supplied later can be checked before decrypting the key.
 * <p/>
 * The output is a base 64 encoded string of the following format:
 * <p/>
 * byte 0..3 - int size of encrypted raw key bytes <br/>
 * byte 4..n - encrypted raw key bytes <br/>
 * byte n+1..m - C42 hash of the password
 * <p/>
 * Note: {@link #decrypt(IEncryptedArchiveKey)} returns null if the password does not match.
 */
public class SecureDataKeyEncryptor extends PasswordBasedKeyEncryptor
{
    private final static Logger log = LoggerFactory.getLogger(SecureDataKeyEncryptor.class);
    /**
     * Builds a fresh cipher from the password for every encrypt and decrypt call.
     */
    private final ICipherPairFactory cipherPairFactory;
    /**
     * Used to hash the Base64 text in encrypt and the recovered raw key bytes in decrypt.
     */
    private IKeyHasher hasher;

    public SecureDataKeyEncryptor(String password, ICipherPairFactory cipherPairFactory, IKeyHasher hasher)
    {
        super(password);
        this.cipherPairFactory = Objects.requireNonNull(cipherPairFactory);
        this.hasher = Objects.requireNonNull(hasher);
    }

    @Override
    public IEncryptedArchiveKey encrypt(IArchiveKey key) throws KeyEncryptorException
    {
        Objects.requireNonNull(key);
        Objects.requireNonNull(key.getRawKey());

        // These checks sit outside the try below, so their exceptions reach the caller unwrapped
        // rather than as KeyEncryptorException.
        if (!KeyInfoV1.VERSION.equals(key.getVersion()))
        {
            throw new UnsupportedOperationException("Invalid version of key.");
        }

        // Only custom keys are refused; a key with no type passes this check.
        if (key.getType().isPresent() && SecurityKeyType.CustomKey.equals(key.getType().get()))
        {
            throw new UnsupportedOperationException("Unable to encrypt custom keys.");
        }

        byte[] rawKey = key.getRawKey();

        try
        {
            // The hash string carries its own salt, so decrypt can extract it with getSalt and
            // rehash a candidate password for comparison.
            String hash = StringHasher.C42.hash(getPassword());
            byte[] hashBytes = Utf8.getBytes(hash);
            // decrypt later requires exactly KeyInfoV1.KEY_LENGTH_IN_BYTES plaintext bytes, so
            // this extension and that length check must agree.
            rawKey = KeyGeneratorV1.extend(rawKey);
            ICipherPair encrypter = cipherPairFactory.create(getPassword());
            byte[] encryptedKeyBytes = encrypter.encrypt(rawKey);

            // Sized exactly for the frame. For example, 64 cipher bytes and a 40-byte hash give 4
            // + 64 + 40 = 108 bytes.
            ByteBuffer buf = ByteBuffer.allocate(
                4 +
                    encryptedKeyBytes.length +
                    hashBytes.length);

            // ByteBuffer writes the int big-endian by default, and decrypt's getInt reads it back
            // the same way.
            buf.putInt(encryptedKeyBytes.length);
            buf.put(encryptedKeyBytes);
            buf.put(hashBytes);

            String encryptedArchiveKey = Base64.encodeWithoutWhitespace(buf.array());

            // Records the key's type and this encryptor's encryption type, which decrypt checks.
            // The hash here covers the Base64 text, not the raw key.
            return EncryptedArchiveKey.builderWithoutMetadata(KeyInfoV1.VERSION)
                                      .type(key.getType().orElse(null))
                                      .encryptionType(getEncryptionType())
                                      .encryptedArchiveKey(encryptedArchiveKey)
                                      .hash(hasher.computeHash(encryptedArchiveKey))
                                      .build();
        }
        catch (Throwable e)
        {
            throw new KeyEncryptorException("Unable to encrypt key.", e);
        }
    }

    /**
     * Returns null if the password does not match the stored hash.
     */
    @Override
    public IArchiveKey decrypt(IEncryptedArchiveKey encryptedArchiveKey) throws KeyEncryptorException
    {
        Objects.requireNonNull(encryptedArchiveKey);

        if (!KeyInfoV1.VERSION.equals(encryptedArchiveKey.getVersion()))
        {
            throw new UnsupportedOperationException("Invalid version of key.");
        }

        if (!encryptedArchiveKey.getEncryptionType().equals(getEncryptionType()))
        {
            throw new IllegalArgumentException(
                "The key was encrypted using " + encryptedArchiveKey.getEncryptionType());
        }

        // Blank input makes isEncryptedKey throw IllegalArgumentException from its precondition
        // rather than return false.
        if (!isEncryptedKey(encryptedArchiveKey.getEncryptedKey()))
        {
            throw new IllegalArgumentException("Invalid key");
        }

        try
        {
            byte[] decodedBytes = Base64.decode(encryptedArchiveKey.getEncryptedKey());

            ByteBuffer buf = ByteBuffer.wrap(decodedBytes);
            int size = buf.getInt();

            byte[] encryptedKeyBytes = new byte[size];
            buf.get(encryptedKeyBytes, 0, size);

            // Every byte after the ciphertext is the stored hash text. A prefix of 64 in a
            // 108-byte buffer leaves 108 - 4 - 64 = 40 hash bytes.
            byte[] hashBytes = new byte[buf.remaining()];
            buf.get(hashBytes);

            String correctHashSalt = Utf8.newString(hashBytes);
            byte [] salt = StringHasher.C42.getSalt(correctHashSalt);
            // Rehashing the supplied password with the stored salt reproduces the stored string
            // only when the password matches.
            String hash = StringHasher.C42.hash(getPassword(), salt);

            if (!correctHashSalt.equals(hash))
            {
                log.debug("Unable to decrypt key. Invalid password.");
                // A wrong password yields null instead of an exception, so callers must check the
                // result.
                return null;
            }

            byte[] keyBytes = decryptKey(encryptedKeyBytes, getPassword());

            // Any other length means the decrypted bytes are not a V1 key.
            if (keyBytes.length != KeyInfoV1.KEY_LENGTH_IN_BYTES)
            {
                throw new KeyEncryptorException(
                    "Unable to create data key, invalid key length. length=" + keyBytes.length);
            }

            // The resulting key has the version, the type copied from the encrypted key, the raw
            // bytes and a hash of those bytes from the injected hasher.
            return ArchiveKey.builderWithoutMetadata(KeyInfoV1.VERSION)
                             .type(encryptedArchiveKey.getType().orElse(null))
                             .key(keyBytes)
                             .hash(hasher.computeHash(keyBytes))
                             .build();
        }
        catch (Throwable e)
        {
            throw new KeyEncryptorException("Unable to decrypt key.", e);
        }
    }

    /**
     * The first attempt uses the factory's String overload. The byte-array overload is only a
     * fallback, and a failure there propagates as CryptoException.
     */
    private byte[] decryptKey(byte[] encryptedKeyBytes, String password) throws CryptoException
    {
        byte[] keyBytes;
        try
        {
            ICipherPair decrypter = cipherPairFactory.create(password);
            keyBytes = decrypter.decrypt(encryptedKeyBytes);
        }
        catch (CryptoException e)
        {
            // Passwords longer than 56 bytes may have been truncated by the cipher; retry with all password bytes.
            if (Utf8.getBytes(password).length > 56)
            {
                log.debug("Failed to decrypt key with truncated password. Retrying with all supplied password bytes.");
                ICipherPair fullLengthCipher = cipherPairFactory.create(Utf8.getBytes(password));
                keyBytes = fullLengthCipher.decrypt(encryptedKeyBytes);
            }
            else
            {
                // Passwords of 56 UTF-8 bytes or fewer get no retry, so the original
                // CryptoException reaches the caller.
                throw e;
            }
        }
        return keyBytes;
    }

    /**
     * Structural check only: valid Base64, at least four decoded bytes, and a length prefix from 1
     * to 255. It never inspects the bytes after the prefix and never touches the password.
     */
    public static boolean isEncryptedKey(String encryptedKey)
    {
        Preconditions.checkArgument(StringUtils.isNotBlank(encryptedKey));

        try
        {
            if (!Base64.isValid(encryptedKey))
            {
                return false;
            }

            byte[] decodedBytes = Base64.decode(encryptedKey);
            // Fewer than four bytes cannot hold the int prefix, so getInt would underflow.
            if (decodedBytes == null || decodedBytes.length < 4)
            {
                return false;
            }
            ByteBuffer buf = ByteBuffer.wrap(decodedBytes);

            int size = buf.getInt();

            // A prefix of 0 or 256 returns false; 255 is the largest ciphertext length accepted.
            if (size < 1 || size > 255)
            {
                return false;
            }

            return true;
        }
        catch (Base64DecodingException ignored)
        {
            // A decoding failure means the text is not an encrypted key, so it is reported as
            // false rather than thrown.
            return false;
        }
    }

}
