/*
 * Builds the V1 archive key components: the key generator, hashers, serializers, validator and
 * both kinds of key encryptor. Each method returns new instances and the factory holds no state.
 * The password-based and recovery-based encryptors each get a cipher pair factory bound to the
 * supplied crypto fallback, and both get the same kind of encrypted-key hasher as the
 * encrypted-key serializer. That shared hasher kind keeps the hash set at encryption equal to the
 * hash recomputed when the string is deserialized.
 */
package com.renrilin.archive.key.v1;

import com.renrilin.archive.key.ArchiveKeyValidator;
import com.renrilin.archive.key.ArchiveKeyVersion;
import com.renrilin.archive.key.IArchiveKeyAbstractFactory;
import com.renrilin.archive.key.IArchiveKeyFactory;
import com.renrilin.archive.key.IArchiveKeySerializer;
import com.renrilin.archive.key.IArchiveKeyValidator;
import com.renrilin.archive.key.IEncryptedArchiveKeySerializer;
import com.renrilin.archive.key.IKeyGenerator;
import com.renrilin.archive.key.IKeyHasher;
import com.renrilin.archive.key.PasswordBasedKeyEncryptor;
import com.renrilin.archive.key.RecoveryBasedKeyEncryptor;
import com.renrilin.crypto.ICipherPairFactory;
import com.renrilin.crypto.jce.ICode42CryptoFallback;

public class V1Factory implements IArchiveKeyAbstractFactory {

    @Override
    public ArchiveKeyVersion getVersion() {
        return KeyInfoV1.VERSION;
    }

    @Override
    public IArchiveKeyFactory createArchiveKeyFactory() {
        // The archive key factory gets its own new generator and raw-key hasher.
        return new ArchiveKeyV1Factory(createKeyGenerator(), createKeyHasher());
    }

    @Override
    public IKeyGenerator createKeyGenerator() {
        return new KeyGeneratorV1();
    }

    @Override
    public IKeyHasher createKeyHasher() {
        return new MD5Hasher();
    }

    @Override
    public IKeyHasher createEncryptedArchiveKeyHasher() {
        // Used by the encryptors, the encrypted-key serializer and the validator, so these stay
        // consistent if this hasher changes.
        return new MD5Hasher();
    }

    @Override
    public IArchiveKeySerializer createArchiveKeySerializer() {
        // Raw keys are serialized with the raw-key hasher, unlike encrypted keys below.
        return new DataKeySerializer(createKeyHasher());
    }

    @Override
    public IEncryptedArchiveKeySerializer createEncryptedArchiveKeySerializer() {
        return new SecureDataKeySerializer(createEncryptedArchiveKeyHasher());
    }

    @Override
    public PasswordBasedKeyEncryptor createPasswordBasedArchiveKeyEncryptor(
        ICode42CryptoFallback cryptoFallback, String password) {
        return new SecureDataKeyEncryptor(
            password,
            getCipherPairFactory(cryptoFallback),
            createEncryptedArchiveKeyHasher());
    }

    @Override
    public RecoveryBasedKeyEncryptor createRecoveryBasedArchiveKeyEncryptor(
        ICode42CryptoFallback cryptoFallback, String question, String answer) {
        return new SecureDataKeyQAEncryptor(
            question,
            answer,
            getCipherPairFactory(cryptoFallback),
            createEncryptedArchiveKeyHasher());
    }

    @Override
    public IArchiveKeyValidator createKeyValidator() {
        // The validator receives both hashers and the raw-key serializer, so changing either
        // hasher also changes what it checks against.
        return new ArchiveKeyValidator(createKeyHasher(), createEncryptedArchiveKeyHasher(),
            createArchiveKeySerializer());
    }

    /**
     * Protected so a subclass can supply a different cipher pair factory; both encryptor methods
     * obtain theirs only through here.
     */
    protected ICipherPairFactory getCipherPairFactory(ICode42CryptoFallback cryptoFallback) {
        return new V1SecureDataKeyCipherPairFactory(cryptoFallback);
    }

}
