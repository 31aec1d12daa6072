package com.renrilin.io.exclusions.v2;

import com.renrilin.utils.Os;

import java.util.Locale;
import java.util.Optional;

/**
 * Excludes the files whose name ends in the extension (given with or without its dot), in any letter case.
 */
public class ExtensionExclusion extends AExclusion {

    private final String suffix;

    public ExtensionExclusion(String extension, Optional<Os> osRestriction) {
        super(extension, osRestriction);
        // "txt" and ".txt" both give the suffix ".txt", yet they stay unequal rules because
        // equality uses the value as given.
        String ext = extension.startsWith(".") ? extension : "." + extension;
        this.suffix = ext.toLowerCase(Locale.ROOT);
    }

    @Override
    protected boolean matches(String path) {
        // Both sides are lower-cased, so "A.TXT" matches ".txt".
        return path.toLowerCase(Locale.ROOT).endsWith(suffix);
    }
}
