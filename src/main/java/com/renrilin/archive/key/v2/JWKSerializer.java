package com.renrilin.archive.key.v2;

import com.renrilin.archive.key.ArchiveKey;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.archive.key.IArchiveKeySerializer;
import com.renrilin.archive.key.IKeyHasher;
import com.renrilin.archive.key.KeySerializerException;
import com.renrilin.backup.SecurityKeyType;
import com.google.common.base.Preconditions;
import com.nimbusds.jose.jwk.OctetSequenceKey;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.JSONObjectUtils;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Serializes V2 archive keys as "oct" JSON Web Keys (RFC 7517). The key bytes are the "k" member and the key id the
 * "kid" member; the version, type, user id, creation date and salt are "c42_" members. Key material should be
 * encrypted before it is persisted; see {@link PasswordBasedJWKEncryptor}.
 * <p>
 * A redacted custom key carries {@link IArchiveKeySerializer#REDACTED_KEY_BYTES} as its key bytes and its hash in
 * "c42_hash", so the key can be derived again from its passphrase and salt.
 */
public class JWKSerializer implements IArchiveKeySerializer {

    /**
     * Extra members stored beside the standard JWK members. Keys already stored use these names,
     * so changing one stops that member being read back.
     */
    static final String VERSION = "c42_version";
    static final String TYPE = "c42_type";
    static final String USER_ID = "c42_user_id";
    static final String CREATION_DATE = "c42_creation_date";
    static final String SALT = "c42_salt";
    static final String HASH = "c42_hash";

    private final IKeyHasher hasher;

    public JWKSerializer(IKeyHasher hasher) {
        this.hasher = Objects.requireNonNull(hasher);
    }

    @Override
    public String serialize(IArchiveKey key) {
        return serialize(key, false);
    }

    /**
     * With <code>redactCustomKey</code> the key bytes of a custom key are left out.
     */
    @Override
    public String serialize(IArchiveKey key, boolean redactCustomKey) {
        Objects.requireNonNull(key);
        if (!KeyInfoV2.VERSION.equals(key.getVersion())) {
            throw new UnsupportedOperationException("Invalid version of key.");
        }

        // Redaction applies only to custom keys; for other types the flag is ignored and key bytes
        // are required.
        boolean redact = redactCustomKey && key.getType().isPresent()
                && SecurityKeyType.CustomKey.equals(key.getType().get());
        if (!redact) {
            Objects.requireNonNull(key.getRawKey());
        }

        // The redacted bytes fill "k", so the output is still a valid oct JWK and still parses.
        OctetSequenceKey.Builder jwk = new OctetSequenceKey.Builder(redact ? REDACTED_KEY_BYTES : key.getRawKey());
        key.getKeyId().ifPresent(jwk::keyID);
        Map<String, Object> json = jwk.build().toJSONObject();

        // Always written, because isSerializedKey rejects JSON without the V2 version.
        json.put(VERSION, key.getVersion().toString());
        key.getType().ifPresent(type -> json.put(TYPE, type.toString()));
        key.getUserId().ifPresent(userId -> json.put(USER_ID, userId));
        // Stored as epoch milliseconds; the salt below is stored as base64url text.
        key.getCreationDate().ifPresent(date -> json.put(CREATION_DATE, date.getTime()));
        key.getSalt().ifPresent(salt -> json.put(SALT, Base64URL.encode(salt).toString()));
        // The hash is stored only when the key is redacted; otherwise it is recomputed from the
        // key bytes on read.
        if (redact) {
            json.put(HASH, key.getHash().getEncoded());
        }
        return JSONObjectUtils.toJSONString(json);
    }

    @Override
    public IArchiveKey deserialize(String serializedKey) throws KeySerializerException {
        Preconditions.checkArgument(StringUtils.isNotBlank(serializedKey));
        if (!isSerializedKey(serializedKey)) {
            throw new IllegalArgumentException("Invalid key.");
        }

        try {
            Map<String, Object> json = JSONObjectUtils.parse(serializedKey);
            OctetSequenceKey jwk = OctetSequenceKey.parse(json);
            byte[] rawKey = jwk.toByteArray();

            String type = JSONObjectUtils.getString(json, TYPE);
            ArchiveKey.Builder builder = type == null ? ArchiveKey.builderWithoutMetadata(KeyInfoV2.VERSION)
                    : ArchiveKey.builder(KeyInfoV2.VERSION, SecurityKeyType.valueOf(type));
            // A redacted key keeps a null key and takes its hash from "c42_hash"; build accepts
            // that only with type CustomKey.
            if (isRedacted(rawKey)) {
                builder.hash(hasher.createDigestValue(JSONObjectUtils.getString(json, HASH)));
            } else {
                builder.key(rawKey).hash(hasher.computeHash(rawKey));
            }
            builder.keyId(jwk.getKeyID());
            if (json.get(USER_ID) != null) {
                // Math.toIntExact throws for ids outside the int range, and that is reported as
                // KeySerializerException.
                builder.userId(Math.toIntExact(JSONObjectUtils.getLong(json, USER_ID)));
            }
            if (json.get(CREATION_DATE) != null) {
                builder.creationDate(new Date(JSONObjectUtils.getLong(json, CREATION_DATE)));
            }
            String salt = JSONObjectUtils.getString(json, SALT);
            if (salt != null) {
                builder.salt(new Base64URL(salt).decode());
            }
            return builder.build();
        } catch (ParseException | RuntimeException e) {
            throw new KeySerializerException("Unable to deserialize key.", e);
        }
    }

    /**
     * True for a V2 "oct" JWK of 56 key bytes, or a redacted one that carries its hash.
     */
    @Override
    public boolean isSerializedKey(String serializedKey) {
        // Any parse or type failure gives false; only blank input throws.
        Preconditions.checkArgument(StringUtils.isNotBlank(serializedKey));
        try {
            Map<String, Object> json = JSONObjectUtils.parse(serializedKey);
            if (!KeyInfoV2.VERSION.toString().equals(JSONObjectUtils.getString(json, VERSION))) {
                return false;
            }
            byte[] rawKey = OctetSequenceKey.parse(json).toByteArray();
            if (isRedacted(rawKey)) {
                return JSONObjectUtils.getString(json, HASH) != null;
            }
            return rawKey.length == KeyInfoV2.KEY_LENGTH_IN_BYTES;
        } catch (ParseException | RuntimeException e) {
            return false;
        }
    }

    /**
     * Compared by content, since deserialized bytes are always a new array.
     */
    private static boolean isRedacted(byte[] rawKey) {
        return Arrays.equals(REDACTED_KEY_BYTES, rawKey);
    }
}
