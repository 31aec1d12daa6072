package com.renrilin.io.path;

import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.sun.jna.platform.win32.Shlwapi;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Objects;

public class PathValidator {

    private static final String FILE_SCHEME = "file://";
    private static final String FILE_SCHEME_LOCALHOST = FILE_SCHEME + "localhost/";

    public static final boolean isUncPath(final String path) {
        Objects.requireNonNull(path, "path cannot be null");
        if (SystemProperties.isOs(Os.Windows)) {
            String canonicalPath = null;
            try {
                if (path.toLowerCase().startsWith(FILE_SCHEME)
                    || path.toLowerCase().startsWith(FILE_SCHEME_LOCALHOST)) {
                    // file:// URLs are parsed through the URI constructor so that an authority section is kept.
                    File file = new File(URI.create(path));
                    canonicalPath = file.getCanonicalPath();
                } else {
                    // Plain strings such as backslash share paths are canonicalized directly, and
                    // an IOException or IllegalArgumentException from either branch falls back to
                    // the raw input.
                    File file = new File(path);
                    canonicalPath = file.getCanonicalPath();
                }
            } catch (IOException | IllegalArgumentException e) {
                // Fallback path
                canonicalPath = path;
            }

            // The first test runs on the canonical or raw string as is, which covers backslash
            // forms such as \\server\share.
            if (Shlwapi.INSTANCE.PathIsUNC(canonicalPath)) {
                return true;
            }
            if (canonicalPath.toLowerCase().startsWith(FILE_SCHEME)
                && Shlwapi.INSTANCE.PathIsUNC(canonicalPath.substring(
                    FILE_SCHEME.length(),
                    canonicalPath.length()
                ))) {
                return true;
            }
            if (canonicalPath.toLowerCase().startsWith(FILE_SCHEME_LOCALHOST)
                && Shlwapi.INSTANCE.PathIsUNC(canonicalPath.substring(
                    FILE_SCHEME_LOCALHOST.length(),
                    canonicalPath.length()
                ))) {
                return true;
            }
        }
        return false;
    }

}
