/*
 * Encrypts and decrypts a V1 archive data key with a normalized recovery answer, storing the
 * result as four base64 parts joined by "|": version, encrypted key, salted answer hash and
 * question. In encrypt, the raw key is extended, encrypted with a cipher pair that the factory
 * derives from the answer, then joined with the answer hash and question, and the whole string is
 * hashed. In decrypt, the string shape is checked with isEncryptedKey, the answer is verified
 * against the stored hash, and only then is the key decrypted and its length checked. The static
 * getQuestion and isEncryptedKey read a stored string without an answer, so
 * SecureDataKeySerializer can use them.
 */
package com.renrilin.archive.key.v1;

import com.renrilin.archive.key.ArchiveKey;
import com.renrilin.archive.key.EncryptedArchiveKey;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.archive.key.IEncryptedArchiveKey;
import com.renrilin.archive.key.IKeyHasher;
import com.renrilin.archive.key.KeyEncryptorException;
import com.renrilin.archive.key.RecoveryBasedKeyEncryptor;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.crypto.ICipherPairFactory;
import com.renrilin.crypto.StringHasher;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Base64;
import com.renrilin.utils.Base64DecodingException;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Utf8;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Data key Question Answer Encryptor which follows this format.
 *
 * <strong>Format:</strong><br>
 * version|encrypted_key|answer_hash_and_salt|question
 * <ul>
 * <li>version: C42 format version
 * <li>encrypted_key: The base64 encoded encrypted data key.
 * <li>answer_hash_and_salt: The base64 encoded answer hash used to verify the entered
 * answer is correct.
 * <li>question: The base64 encoded question.
 * </ul>
 */
public class SecureDataKeyQAEncryptor extends RecoveryBasedKeyEncryptor {

    private static final Logger log = LoggerFactory.getLogger(SecureDataKeyQAEncryptor.class);

    /**
     * Every part is base64, whose alphabet has no "|", so splitting on this delimiter always
     * recovers the parts exactly.
     */
    private static final String DELIMITER = "|";

    /**
     * Stored as a 4-byte big-endian int before base64; isEncryptedKey accepts a string only when
     * this part decodes to this value.
     */
    private static final int LEGACY_VERSION = 1;

    //@formatter:off
    private enum Part {
        /**
         * Constant order is each part's position in the joined string and must match the list
         * built in encrypt; reordering would misread every stored key.
         */
        VERSION,
        DATA_KEY, 
        ANSWER_HASH,
        QUESTION;
        
        public int index() {
            return ordinal();
        }
    }
    //@formatter:on

    private static final int NUM_OF_PARTS = Part.values().length;

    private final ICipherPairFactory cipherPairFactory;
    /**
     * Hashes the joined string in encrypt but the raw key bytes in decrypt, so the two results
     * carry hashes of different inputs.
     */
    private IKeyHasher hasher;

    /**
     * The question and answer go to the superclass and are read back through getRecoveryQuestion
     * and getRecoveryAnswer; a null factory or hasher fails here rather than at first use.
     */
    public SecureDataKeyQAEncryptor(
        String question,
        String answer,
        ICipherPairFactory cipherPairFactory,
        IKeyHasher hasher) {
        super(question, answer);
        this.cipherPairFactory = Objects.requireNonNull(cipherPairFactory);
        this.hasher = Objects.requireNonNull(hasher);
    }

    /**
     * Non-V1 keys and CustomKey types are refused before any crypto work; every failure while
     * building the string, including a checked CryptoException, surfaces as KeyEncryptorException.
     */
    @Override
    public IEncryptedArchiveKey encrypt(IArchiveKey key) throws KeyEncryptorException {
        Objects.requireNonNull(key);
        Objects.requireNonNull(key.getRawKey());

        if (!KeyInfoV1.VERSION.equals(key.getVersion())) {
            throw new UnsupportedOperationException("Invalid version of key.");
        }

        if (key.getType().isPresent() && SecurityKeyType.CustomKey.equals(key.getType().get())) {
            throw new UnsupportedOperationException("Unable to encrypt custom keys.");
        }

        // Normalizing here and in decrypt makes " Blue-Sky. " and "bluesky" the same answer; an
        // answer of only spaces or punctuation becomes empty and reaches the
        // IllegalArgumentException below.
        String answer = processAnswer(getRecoveryAnswer());
        if (LangUtils.hasValue(answer)) {
            try {
                // ByteBuffer defaults to big-endian, so 1 becomes bytes 00 00 00 01 and encodes to
                // "AAAAAQ==".
                String version = Base64.encodeWithoutWhitespace(ByteBuffer.allocate(4).putInt(LEGACY_VERSION).array());
                String encryptedKey = buildKey(key, answer);
                String answerHash = buildHash(answer);
                String question = Base64.encodeWithoutWhitespace(Utf8.getBytes(getRecoveryQuestion()));
                // Order must match the Part constants, since decrypt and getQuestion read parts by
                // ordinal.
                Collection<String> parts = Arrays.asList(version, encryptedKey, answerHash, question);
                String encryptedArchiveKey = LangUtils.join(parts, DELIMITER);
                // The hash covers the whole joined string, the same input
                // SecureDataKeySerializer.deserialize hashes, so a key rebuilt from storage gets
                // the same hash.
                return EncryptedArchiveKey.builderWithoutMetadata(KeyInfoV1.VERSION)
                    .type(key.getType().orElse(null))
                    .encryptionType(getEncryptionType())
                    .encryptedArchiveKey(encryptedArchiveKey)
                    .hash(hasher.computeHash(encryptedArchiveKey))
                    .recoveryQuestion(getRecoveryQuestion())
                    .build();
            } catch (Exception e) {
                throw new KeyEncryptorException("Unable to encrypt key.", e);
            }
        } else {
            throw new IllegalArgumentException("'answer' must have a value");
        }
    }

    /**
     * Returns null when the answer does not match the stored hash, throws IllegalArgumentException
     * when the string is not in this format, and wraps every other failure in
     * KeyEncryptorException.
     */
    @Override
    public IArchiveKey decrypt(IEncryptedArchiveKey encryptedArchiveKey) throws KeyEncryptorException {
        Objects.requireNonNull(encryptedArchiveKey);

        if (!KeyInfoV1.VERSION.equals(encryptedArchiveKey.getVersion())) {
            throw new UnsupportedOperationException("Invalid version of key.");
        }

        if (!encryptedArchiveKey.getEncryptionType().equals(getEncryptionType())) {
            throw new IllegalArgumentException("The key was encrypted using " + encryptedArchiveKey.getEncryptionType());
        }

        if (isEncryptedKey(encryptedArchiveKey.getEncryptedKey())) {
            try {
                // Must match the normalization in encrypt, or a correctly typed answer with
                // different spacing or case would fail verification.
                String answer = processAnswer(getRecoveryAnswer());

                List<String> parts = parseKeyParts(encryptedArchiveKey.getEncryptedKey());
                byte[] encryptedKey = Base64.decode(parts.get(Part.DATA_KEY.index()));
                // The hash part was base64 of the UTF-8 hash string, so decoding both layers
                // yields the text that verifyHash compares.
                String answerHash = Utf8.newString(Base64.decode(parts.get(Part.ANSWER_HASH.index())));
                // Checking the hash first means a wrong answer is reported as null rather than
                // surfacing as a decryption error or garbage key bytes.
                if (verifyHash(answer, answerHash)) {
                    ICipherPair decrypter = cipherPairFactory.create(answer);
                    byte[] keyBytes = decrypter.decrypt(encryptedKey);
                    if (keyBytes.length == KeyInfoV1.KEY_LENGTH_IN_BYTES) {
                        return ArchiveKey.builderWithoutMetadata(KeyInfoV1.VERSION)
                            .type(encryptedArchiveKey.getType().orElse(null))
                            .key(keyBytes)
                            .hash(hasher.computeHash(keyBytes))
                            .build();
                    } else {
                        // This is thrown inside the try, so the catch below wraps it in a second
                        // KeyEncryptorException.
                        throw new KeyEncryptorException(
                            "Unable to create data key, invalid key length. length=" + keyBytes.length);
                    }
                } else {
                    log.debug("Unable to decrypt key. Invalid password.");
                    return null;
                }
            } catch (Exception e) {
                throw new KeyEncryptorException("Unable to decrypt key.", e);
            }
        }

        throw new IllegalArgumentException("Invalid key");
    }

    /**
     * Needs no answer, so the question can be shown before the user answers; blank input and
     * strings not in this format both end in IllegalArgumentException.
     */
    public static String getQuestion(String encryptedKey) throws KeyEncryptorException {

        Preconditions.checkArgument(StringUtils.isNotBlank(encryptedKey));

        if (SecureDataKeyQAEncryptor.isEncryptedKey(encryptedKey)) {
            try {
                List<String> parts = parseKeyParts(encryptedKey);
                byte[] value = Base64.decode(parts.get(Part.QUESTION.index()));
                return Utf8.newString(value);
            } catch (Base64DecodingException e) {
                throw new KeyEncryptorException("Unable to get question from key.", e);
            }
        }
        throw new IllegalArgumentException("Invalid key");

    }

    /**
     * Accepts only a string of exactly four parts, all valid base64, whose version part decodes to
     * LEGACY_VERSION.
     */
    public static boolean isEncryptedKey(String key) {
        Preconditions.checkArgument(StringUtils.isNotBlank(key));

        List<String> parts = Arrays.asList(LangUtils.split(key, DELIMITER));
        if (parts != null && parts.size() == NUM_OF_PARTS) {
            // ensure that each part is a valid base64 string
            for (String part : parts) {
                if (!Base64.isValid(part)) {
                    return false;
                }
            }

            // ensure the version matches the expected format
            try {
                // Only the first four decoded bytes are read as the version.
                byte[] versionBytes = Base64.decode(parts.get(Part.VERSION.index()));
                ByteBuffer versionBuffer = ByteBuffer.wrap(versionBytes);
                int version = versionBuffer.getInt();
                if (version == LEGACY_VERSION) {
                    return true;
                }
                // not matching our expected version!
                return false;
            } catch (Base64DecodingException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Strips whitespace and ASCII punctuation, then lowercases with a fixed locale so the result
     * does not change with the platform default; " Blue-Sky. " becomes "bluesky".
     */
    private static String processAnswer(String answer) {
        return answer.replaceAll("[\\s\\p{Punct}]", "").toLowerCase(Locale.ENGLISH);
    }

    /**
     * Does no validation; callers run isEncryptedKey first, so the list is known to hold four
     * parts.
     */
    private static List<String> parseKeyParts(String encryptedArchiveKey) {
        return Arrays.asList(LangUtils.split(encryptedArchiveKey, DELIMITER));
    }

    /**
     * Rehashes the candidate with the salt taken from the stored value, so equal strings mean both
     * the answer and the salt match.
     */
    private static boolean verifyHash(String password, String correctHashSalt) {
        byte[] salt = StringHasher.C42.getSalt(correctHashSalt);
        String hashSalt = StringHasher.C42.hash(password, salt);
        if (correctHashSalt.equals(hashSalt)) {
            return true;
        }
        return false;
    }

    /**
     * The raw key is extended by KeyGeneratorV1 before encryption; decrypt checks the plaintext
     * against KeyInfoV1.KEY_LENGTH_IN_BYTES.
     */
    private String buildKey(IArchiveKey key, String answer) throws CryptoException {
        // extend the key to the desired legacy size
        byte[] bytes = key.getRawKey();
        bytes = KeyGeneratorV1.extend(bytes);

        ICipherPair encrypter = cipherPairFactory.create(answer);
        byte[] keyBytes = encrypter.encrypt(bytes);

        return Base64.encodeWithoutWhitespace(keyBytes);
    }

    /**
     * Hash string to UTF-8 to base64; decrypt reverses the last two steps before comparing.
     */
    private static String buildHash(String secret) {
        String hash = StringHasher.C42.hash(secret);
        byte[] hashBytes = Utf8.getBytes(hash);
        return Base64.encodeWithoutWhitespace(hashBytes);
    }

}
