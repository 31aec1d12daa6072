/*
 * Picks the serializer that recognizes a serialized key string, choosing between the V1 and V2
 * factories given at construction. getSerializer and getEncryptedSerializer each ask the V1
 * serializer and then the V2 serializer whether the string is theirs. They return the first match
 * and throw ArchiveKeyException when neither claims it. The package-private getters ask the
 * matching factory for a serializer on every call.
 */
package com.renrilin.archive.key;

import com.renrilin.archive.key.v1.V1Factory;
import com.renrilin.archive.key.v2.V2Factory;

import java.util.Objects;

public class SerializerDeserializerFactory
{
    private final V1Factory v1Factory;
    private final V2Factory v2Factory;

    public SerializerDeserializerFactory(V1Factory v1Factory, V2Factory v2Factory)
    {
        this.v1Factory = Objects.requireNonNull(v1Factory);
        this.v2Factory = Objects.requireNonNull(v2Factory);
    }

    public IArchiveKeySerializer getSerializer(String serializedKey) throws ArchiveKeyException
    {
        Objects.requireNonNull(serializedKey);

        // V1 is tested first, so a string that both versions accept resolves to V1. The returned
        // serializer comes from a second factory call, not from the instance that tested the
        // string.
        if (getArchiveKeyV1Serializer().isSerializedKey(serializedKey))
        {
            return getArchiveKeyV1Serializer();
        }

        if (getArchiveKeyV2Serializer().isSerializedKey(serializedKey))
        {
            return getArchiveKeyV2Serializer();
        }

        throw new ArchiveKeyException("Invalid key.");
    }

    public IEncryptedArchiveKeySerializer getEncryptedSerializer(String serializedKey) throws ArchiveKeyException
    {
        Objects.requireNonNull(serializedKey);
        // Same V1-then-V2 order as getSerializer, applied to encrypted key strings.
        if (getEncryptedArchiveKeyV1Serializer().isSerializedKey(serializedKey))
        {
            return getEncryptedArchiveKeyV1Serializer();
        }

        if (getEncryptedArchiveKeyV2Serializer().isSerializedKey(serializedKey))
        {
            return getEncryptedArchiveKeyV2Serializer();
        }

        throw new ArchiveKeyException("Invalid key.");
    }

    IArchiveKeySerializer getArchiveKeyV1Serializer()
    {
        return v1Factory.createArchiveKeySerializer();
    }

    IArchiveKeySerializer getArchiveKeyV2Serializer()
    {
        return v2Factory.createArchiveKeySerializer();
    }

    IEncryptedArchiveKeySerializer getEncryptedArchiveKeyV1Serializer()
    {
        return v1Factory.createEncryptedArchiveKeySerializer();
    }

    IEncryptedArchiveKeySerializer getEncryptedArchiveKeyV2Serializer()
    {
        return v2Factory.createEncryptedArchiveKeySerializer();
    }

}
