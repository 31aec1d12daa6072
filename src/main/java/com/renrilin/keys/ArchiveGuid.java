/*
 * ArchiveGuid is a typed archive identifier on top of AbstractGuid, built from a long through of
 * or from its String form.
 */
package com.renrilin.keys;

import java.util.regex.Pattern;

import javax.annotation.Nonnull;

public class ArchiveGuid extends AbstractGuid<ArchiveGuid> {

    private static final long serialVersionUID = 144746750476678952L;
    private static final transient String FILENAME_REGEX = "^\\d+$";
    /**
     * This pattern accepts strings made only of one or more digits, such as "12345", and rejects
     * "12a" or an empty string.
     */
    public static final transient Pattern FILENAME_PATTERN = Pattern.compile(FILENAME_REGEX);

    @Nonnull
    public static ArchiveGuid of(long archiveGuid) {
        return new ArchiveGuid(archiveGuid);
    }

    private ArchiveGuid(long archiveGuid) {
        super(archiveGuid);
    }

    public ArchiveGuid(String archiveGuidStr) {
        super(archiveGuidStr);
    }

}
