package com.renrilin.io.path;

import java.util.Collection;

public class SecurePathSetBuilder {

    /**
     * Secure a {@link PathSet} and return a {@link SecurePathSet}.
     */
    public static SecurePathSet buildSecurePathSet(PathSet pathSet) {
        SecurePathSet secureSet = new SecurePathSet();
        Collection<Path> paths = pathSet.getAllPaths();
        for (Path path : paths) {
            String secureString = secure(path);
            // Selection state carries over; only the path text is replaced.
            SecurePath securePath = new SecurePath(secureString, path.isSelected());
            secureSet.addSecurePath(securePath);
        }
        return secureSet;
    }

    public static String secure(Path path) {
        return secure(path, true);
    }

    /**
     * Builds the hex ids of every ancestor joined by '/', root first, e.g. ids 0a then 1b give
     * "0a/1b".
     */
    private static String secure(Path path, boolean endOfPath) {
        FileId id = path.getFileId();
        String result = id.asHex();

        String parentPath = path.getParentPath();
        if (parentPath != null) {
            // Each parent is rebuilt as a directory and carries the child's plan uid.
            Path parent = new Path(parentPath, true);
            parent.setPlanUid(path.getPlanUid());
            result = secure(parent, false) + "/" + result;
        }

        // We add a trailing slash to all paths that are directories. This reduces collisions with folders and files.
        // We must do this after concatenation so that the parent folder does not inherit the slash.
        if (endOfPath && path.isDirectory()) {
            result = result + "/";
        }

        return result;
    }

}
