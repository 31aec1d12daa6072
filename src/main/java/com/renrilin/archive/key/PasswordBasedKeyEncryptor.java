/*
 * Base for archive key encryptors that hold a password. The constructor rejects a null, empty or
 * whitespace-only password, and getEncryptionType reports the password-based type.
 */
package com.renrilin.archive.key;

import com.google.common.base.Preconditions;

import org.apache.commons.lang3.StringUtils;

public abstract class PasswordBasedKeyEncryptor implements IArchiveKeyEncryptor
{
    private final String password;

    public PasswordBasedKeyEncryptor(String password)
    {
        Preconditions.checkArgument(StringUtils.isNotBlank(password));
        this.password = password;
    }

    public String getPassword()
    {
        return password;
    }

    @Override
    public ArchiveKeyEncryptionType getEncryptionType()
    {
        return ArchiveKeyEncryptionType.PASSWORD_BASED;
    }
}
