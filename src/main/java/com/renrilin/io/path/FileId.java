package com.renrilin.io.path;

import com.renrilin.crypto.MD5Value;
import com.renrilin.hash.MD5Digest;
import com.renrilin.io.FileUtility;
import com.renrilin.keys.PlanUid;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;

import java.io.File;

/**
 * Represents file id for a path on a given client or host.
 */
public class FileId extends MD5Value {

    static final long serialVersionUID = -1334523491215676475L;

    /** Root fileId has bytes of zero */
    public static final FileId ROOT_ID = new FileId(new byte[] {
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0});

    public static final FileId NULL_ID = new FileId(MD5Value.NULL);

    /** Used as a hard-coded file id for the root archive folder '/' prefix */
    public static final FileId SLASH_ID = new FileId(ByteArray.fromHex("885bf69dc0168f3624435346d7bf4836"));

    @Deprecated
    public static final FileId SLASH_ID_LEGACY = new FileId(ByteArray.fromHex("6666cd76f96956469e7be39d750cc7d9"));

    public static final FileId VOLUMES_ID = new FileId(ByteArray.fromHex("6418561e483fec63fe1c707b3fa792ff"));

    @Deprecated
    public static final FileId VOLUMES_ID_LEGACY = new FileId(ByteArray.fromHex("4eff96660cf73ed15d088ab12a9b12a3"));

    public static final String PLAN_ROOT_SEP = ":";

    public FileId(byte[] array) {
        super(array);
    }

    public FileId(MD5Value md5) {
        this(md5.array());
    }

    /**
     * Returns null instead of throwing when the array is null.
     */
    public static final FileId newFileId(byte[] array) {
        return (array != null ? new FileId(array) : null);
    }

    public boolean isArchiveRoot() {
        return ROOT_ID.equals(this);
    }

    public static final FileId getFileId(PlanUid planUid, java.nio.file.Path path) {
        return getFileId(planUid.asPrimitive(), path.toString());
    }

    public static final FileId getFileId(PlanUid planUid, String path) {
        return getFileId(planUid.asPrimitive(), path);
    }

    /**
     * A plan-scoped id is the MD5 of "<planUid>:<fixed path>", so plan 42 with "/a/b" hashes
     * "42:/a/b". A path without a value falls back to the plan root.
     */
    public static final FileId getFileId(long planUid, String path) {
        if (LangUtils.hasValue(path)) {
            return getFileId(planUid + PLAN_ROOT_SEP + FileUtility.fixSeparators(path));
        } else {
            return getFileIdRoot(planUid);
        }
    }

    public static final FileId getFileIdRoot(PlanUid planUid){
        return getFileIdRoot(planUid.asPrimitive());
    }

    /**
     * The plan root hashes the bare number, e.g. "42", so it never shares its input with a
     * "42:..." path id.
     */
    public static final FileId getFileIdRoot(long planUid) {
        return getFileId(Long.toString(planUid));
    }

    public static final boolean isPlanRoot(FileId id, PlanUid planUid){
        return isPlanRoot(id, planUid.asPrimitive());
    }

    public static final boolean isPlanRoot(FileId id, long planUid) {
        return getFileIdRoot(planUid).equals(id);
    }

    public static final FileId getParentFileId(PlanUid planUid, java.nio.file.Path path) {
        return getParentFileId(planUid.asPrimitive(), path.toString());
    }

    public static final FileId getParentFileId(PlanUid planUid, String path) {
        return getParentFileId(planUid.asPrimitive(), path);
    }

    /**
     * With no parent this gives the plan root, not ROOT_ID. The parent's trailing slash is
     * stripped first, so the parent of "/a/b" hashes "42:/a", the same as the path "/a".
     */
    public static final FileId getParentFileId(long planUid, String path) {
        FileId id = null;
        String parentPath = Path.getParentPath(path);
        if (parentPath == null) {
            id = getFileIdRoot(planUid);
        } else {
            parentPath = Path.getSafePath(parentPath);
            id = FileId.getFileId(planUid, parentPath);
        }
        return id;
    }

    public static final FileId getFileId(File path) {
        return getFileId(FileUtility.getSafePath(path));
    }

    /**
     * Get the file id for a path, which is the MD5 checksum of the path's characters.
     *
     * @param path the path to calculate the file id for
     * @return the FileId for the passed path
     *
     * @throws NullPointerException if path is null
     */
    public static final FileId getFileId(String path) {
        return new FileId(MD5Digest.generateChecksum(path.toCharArray()));
    }

    @Deprecated
    public static final FileId getFileIdLegacy(String path) {
        return new FileId(MD5Digest.generateChecksum(path));
    }

    /**
     * Get the fileId for the path's parent.
     *
     * @param path the path to calculate the parent file id.
     * @return the parent FileId, root id if it can't get a parent.
     */
    public static final FileId getParentFileId(String path) {
        // Unlike the plan-scoped overload, a path without a parent maps to ROOT_ID.
        FileId id = null;
        String parentPath = Path.getParentPath(path);
        if (parentPath == null) {
            id = ROOT_ID;
        } else {
            parentPath = Path.getSafePath(parentPath);
            id = getFileId(parentPath);
        }
        return id;
    }

    /**
     * Get the fileId for the path's parent.
     *
     * @param path the path to calculate the parent file id.
     * @return the parent FileId, root id if it can't get a parent.
     */
    public static final FileId getParentFileId(File path) {
        FileId id = null;
        // A bare name such as "a" has no File parent and gets ROOT_ID. The parent is hashed via
        // FileUtility.getSafePath, not Path.getSafePath.
        File parentFile = path.getParentFile();
        if (parentFile == null) {
            id = ROOT_ID;
        } else {
            id = getFileId(parentFile);
        }
        return id;
    }

}
