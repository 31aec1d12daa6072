/*
 * Converts V1 archive keys to and from text: serialize writes the raw key bytes as Base64 without
 * whitespace, and deserialize turns text back into a key. Both deserialize and isSerializedKey
 * send input through deserializeKey, which cleans the text with strip, decodes it as Base64 or
 * else takes its UTF-8 bytes, then pads or trims it to the V1 key length using
 * KeyGeneratorV1.extendOrTrim. The injected hasher is the only state, and only deserialize uses
 * it, to hash the normalized bytes.
 */
package com.renrilin.archive.key.v1;

import com.renrilin.archive.key.ArchiveKey;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.archive.key.IArchiveKeySerializer;
import com.renrilin.archive.key.IKeyHasher;
import com.renrilin.archive.key.KeySerializerException;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.hash.IDigestValue;
import com.renrilin.utils.Base64;
import com.renrilin.utils.Base64DecodingException;
import com.renrilin.utils.Utf8;
import com.google.common.base.Preconditions;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * DataKeySerializer is used to translate between unencrypted ArchiveKeys and Base64 Strings. Key material should be
 * encrypted before it is persisted; see {@link SecureDataKeyEncryptor}.
 * <p>
 * V1. Random 56 byte key.
 */
public class DataKeySerializer implements IArchiveKeySerializer
{
    /**
     * Hashes key bytes during deserialize; the constructor rejects null.
     */
    private final IKeyHasher hasher;

    public DataKeySerializer(IKeyHasher hasher)
    {
        this.hasher = Objects.requireNonNull(hasher);
    }

    /**
     * See {@link IArchiveKeySerializer#serialize(com.renrilin.archive.key.IArchiveKey)}
     */
    @Override
    public String serialize(IArchiveKey key)
    {
        return serialize(key, false);
    }

    /**
     * See {@link IArchiveKeySerializer#serialize(com.renrilin.archive.key.IArchiveKey, boolean)}
     */
    @Override
    public String serialize(IArchiveKey key, boolean redactCustomKey)
    {
        Objects.requireNonNull(key);
        Objects.requireNonNull(key.getRawKey());

        // Only keys carrying the V1 version are written; any other version throws rather than
        // being encoded in this format.
        if (!KeyInfoV1.VERSION.equals(key.getVersion()))
        {
            throw new UnsupportedOperationException("Invalid version of key.");
        }

        // With redaction on, a key typed CustomKey gives null instead of its Base64 text, so
        // callers must handle a null result.
        if (redactCustomKey && key.getType().isPresent() && SecurityKeyType.CustomKey.equals(key.getType().get()))
        {
            return null;
        }

        return Base64.encodeWithoutWhitespace(key.getRawKey());
    }

    /**
     * See {@link IArchiveKeySerializer#deserialize(java.lang.String)}
     */
    @Override
    public IArchiveKey deserialize(String serializedKey) throws KeySerializerException
    {
        Preconditions.checkArgument(StringUtils.isNotBlank(serializedKey));

        byte[] key = deserializeKey(serializedKey);
        // The hash is taken over the padded or trimmed bytes, so it always matches the key stored
        // in the built ArchiveKey.
        IDigestValue hash = hasher.computeHash(key);

        return ArchiveKey.builderWithoutMetadata(KeyInfoV1.VERSION).key(key).hash(hash).build();
    }

    /**
     * See {@link IArchiveKeySerializer#isSerializedKey(java.lang.String)}
     */
    @Override
    public boolean isSerializedKey(String serializedKey)
    {
        // Blank input fails this check before the try block, so it throws IllegalArgumentException
        // instead of returning false.
        Preconditions.checkArgument(StringUtils.isNotBlank(serializedKey));

        try
        {
            String stripped = strip(serializedKey);
            boolean valid = Base64.isValid(stripped);

            if (valid)
            {
                byte[] bytes = deserializeKey(serializedKey); // deserializeKey strips key too.
                // extendOrTrim returns a key-length array for any non-null input, so this mainly
                // confirms that decoding produced bytes.
                valid = bytes != null && bytes.length >= KeyInfoV1.KEY_LENGTH_IN_BYTES;
            }

            return valid;
        }
        catch (Throwable t)
        {
            // Any failure, including KeySerializerException from deserializeKey, means the text is
            // not treated as a serialized key.
            return false;
        }
    }

    private static byte[] deserializeKey(String serializedRawKey) throws KeySerializerException
    {
        String stripped = strip(serializedRawKey);

        byte[] bytes;

        // try base64 first, else considered raw bytes
        try
        {
            // Text that is not valid Base64 is used as key material through its UTF-8 bytes, so a
            // plain passphrase also deserializes.
            bytes = Base64.isValid(stripped) ? Base64.decode(stripped) : Utf8.getBytes(stripped);
        }
        catch (Base64DecodingException e)
        {
            throw new KeySerializerException("Failed to decode data key Base64", e);
        }

        // Normalizing here gives every deserialized key the fixed V1 length, whatever the decoded
        // size.
        byte[] trimmedBytes = KeyGeneratorV1.extendOrTrim(bytes);

        return trimmedBytes;
    }

    /**
     * Removes wrappers from pasted key text so that only the Base64 body is left; the steps run in
     * order, and each one works on the result of the one before.
     */
    private static String strip(final String keyParam)
    {
        String key = keyParam;

        key = key.trim();

        // If multiple lines in file, pull out just the properties line
        final String srch = "Private-Lines:";
        int idx = key.indexOf(srch);
        if (idx >= 0)
        {
            final int o = key.indexOf('\r', idx);
            // A carriage return after the marker is preferred over a newline; if neither is found
            // idx is -1 and the block is skipped.
            idx = o < 0 ? key.indexOf('\n', idx) : o;
            if (idx > 0)
            {
                int e = key.indexOf("==", idx);
                if (e > 0)
                {
                    key = key.substring(idx, e + 2);
                }
                else
                {
                    e = key.indexOf("=", idx);
                    if (e > 0)
                    {
                        key = key.substring(idx, e + 1);
                    }
                }
            }
        }

        // Remove any backslash escapes
        if (key.indexOf('\\') >= 0)
        {
            key = key.replaceAll("[\\\\]", "");
        }

        // Strip out comments and command lines if any
        if (key.contains("-----"))
        {
            // Without DOTALL the greedy match stays on one line, removing everything from its
            // first to its last run of five dashes.
            key = key.replaceAll("-----.*-----", "");
        }

        // Strip out typical key preambles if encoded key supplied
        String prefix = "ssh-dsa ";
        if (key.startsWith(prefix))
        {
            key = key.substring(prefix.length());
        }

        prefix = "ssh-dss "; // typical preamble
        if (key.startsWith(prefix))
        {
            key = key.substring(prefix.length());
        }

        prefix = "ssh-rsa "; // typical preamble
        if (key.startsWith(prefix))
        {
            key = key.substring(prefix.length());
        }

        // clean up rsa, dsa, etc at end of key
        idx = key.toUpperCase().indexOf(" RSA-");
        if (idx >= 0)
        {
            key = key.substring(0, idx);
        }

        idx = key.toUpperCase().indexOf(" DSA-");
        if (idx >= 0)
        {
            key = key.substring(0, idx);
        }

        // drop anything after the base-64 padding.
        idx = key.indexOf("==");
        if (idx >= 0)
        {
            key = key.substring(0, idx + 2);
        }
        else
        {
            idx = key.indexOf("=");
            if (idx >= 0)
            {
                key = key.substring(0, idx + 1);
            }
        }

        return key;
    }

}
