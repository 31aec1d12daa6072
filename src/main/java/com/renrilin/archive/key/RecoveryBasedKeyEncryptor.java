/*
 * Base for archive key encryptors that hold a recovery question and its answer, both validated
 * once in the constructor, and that report the recovery-based encryption type.
 */
package com.renrilin.archive.key;

import com.google.common.base.Preconditions;

import org.apache.commons.lang3.StringUtils;

public abstract class RecoveryBasedKeyEncryptor implements IArchiveKeyEncryptor
{
    private static final int QUESTION_MAX_LENGTH = 128;
    private final String recoveryQuestion;
    private final String recoveryAnswer;

    public RecoveryBasedKeyEncryptor(String recoveryQuestion, String recoveryAnswer)
    {
        Preconditions.checkArgument(StringUtils.isNotBlank(recoveryQuestion));
        // The blank check above runs first, so the question is non-null here. The limit is strict:
        // a 127-character question passes and a 128-character one fails.
        Preconditions.checkArgument(recoveryQuestion.length() < QUESTION_MAX_LENGTH);
        Preconditions.checkArgument(StringUtils.isNotBlank(recoveryAnswer));

        this.recoveryQuestion = recoveryQuestion;
        this.recoveryAnswer = recoveryAnswer;
    }

    public String getRecoveryQuestion()
    {
        return recoveryQuestion;
    }

    public String getRecoveryAnswer()
    {
        return recoveryAnswer;
    }

    @Override
    public ArchiveKeyEncryptionType getEncryptionType()
    {
        return ArchiveKeyEncryptionType.RECOVERY_BASED;
    }
}
