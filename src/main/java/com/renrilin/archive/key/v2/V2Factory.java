/*
 * Wires the version 2 key components together, and every create method returns a new instance.
 * Plain keys are hashed with JWKThumbprintHasher, while encrypted keys and serialized JWE strings
 * are hashed with SHA512Hasher. The password-based and recovery-based encryptors receive the same
 * set of dependencies: encrypter and decrypter factories, an archive key serializer and the
 * encrypted-key hasher. Subclasses can override the two protected factory methods to change the
 * JWE encrypters and decrypters used by every encryptor built here.
 */
package com.renrilin.archive.key.v2;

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
import com.renrilin.crypto.jce.ICode42CryptoFallback;

/**
 * Version 2 {@link IArchiveKeyAbstractFactory} implementation which creates v2 instances of classes.
 */
public class V2Factory implements IArchiveKeyAbstractFactory {
    
    @Override
    public ArchiveKeyVersion getVersion() {
        return KeyInfoV2.VERSION;
    }

    @Override
    public IArchiveKeyFactory createArchiveKeyFactory() {
        // The key factory gets its own generator and plain-key hasher.
        return new ArchiveKeyV2Factory(createKeyGenerator(), createKeyHasher());
    }

    @Override
    public IKeyGenerator createKeyGenerator() {
        return new KeyGeneratorV2();
    }

    @Override
    public IKeyHasher createKeyHasher() {
        // This hasher is for unencrypted keys; createEncryptedArchiveKeyHasher below supplies the
        // one used for encrypted forms.
        return new JWKThumbprintHasher();
    }

    @Override
    public IKeyHasher createEncryptedArchiveKeyHasher() {
        return new SHA512Hasher();
    }

    @Override
    public IArchiveKeySerializer createArchiveKeySerializer() {
        // The serializer is built with the plain-key hasher, not the SHA-512 one.
        return new JWKSerializer(createKeyHasher());
    }

    @Override
    public IEncryptedArchiveKeySerializer createEncryptedArchiveKeySerializer() {
        // Encrypted keys use the SHA-512 hasher, matching the hash that the encryptors attach.
        return new EncryptedJWKSerializer(createEncryptedArchiveKeyHasher());
    }

    @Override
    public PasswordBasedKeyEncryptor createPasswordBasedArchiveKeyEncryptor(ICode42CryptoFallback cryptoFallback,
            String password) {
        // Both encryptors get identical dependencies and differ only in whether a password or a
        // question and answer is supplied.
        return new PasswordBasedJWKEncryptor(password, getPasswordBasedEncrypterFactory(),
                getPasswordBasedDecrypterFactory(), createArchiveKeySerializer(), createEncryptedArchiveKeyHasher());
    }

    @Override
    public RecoveryBasedKeyEncryptor createRecoveryBasedArchiveKeyEncryptor(ICode42CryptoFallback cryptoFallback,
            String recoveryQuestion, String recoveryAnswer) {
        return new RecoveryBasedJWKEncryptor(recoveryQuestion, recoveryAnswer, getPasswordBasedEncrypterFactory(),
                getPasswordBasedDecrypterFactory(), createArchiveKeySerializer(), createEncryptedArchiveKeyHasher());
    }

    @Override
    public IArchiveKeyValidator createKeyValidator() {
        // The validator receives both hashers and a serializer, so it can check plain and
        // encrypted hashes.
        return new ArchiveKeyValidator(createKeyHasher(), createEncryptedArchiveKeyHasher(),
                createArchiveKeySerializer());
    }
    
    /**
     * Factory method for creating the {@link IPasswordBasedEncrypterFactory}.
     */
    protected IPasswordBasedEncrypterFactory getPasswordBasedEncrypterFactory() {
        return new DefaultPasswordBasedEncrypterFactory();
    }
    
    /**
     * Factory method for creating the {@link IPasswordBasedDecrypterFactory}.
     */
    protected IPasswordBasedDecrypterFactory getPasswordBasedDecrypterFactory() {
        return new DefaultPasswordBasedDecrypterFactory();
    }
}
