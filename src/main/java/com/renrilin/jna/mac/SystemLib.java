package com.renrilin.jna.mac;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.LongByReference;

/**
 * The POSIX.1e ACL calls of macOS's libSystem.
 */
public interface SystemLib extends Library {
    /**
     * Loaded once, when the interface is first used. Each acl_t and each text this returns must be
     * released with acl_free.
     */
    SystemLib INSTANCE = Native.load("System", SystemLib.class);

    /**
     * acl_t acl_get_file(const char *path_p, acl_type_t type); NULL if the file has no ACL of that type.
     */
    Pointer acl_get_file(String path, int type);

    /**
     * char *acl_to_text(acl_t acl, ssize_t *len_p); the text is freed with acl_free.
     */
    Pointer acl_to_text(Pointer acl, LongByReference length);

    /**
     * acl_t acl_from_text(const char *buf_p)
     */
    Pointer acl_from_text(String text);

    /**
     * int acl_set_file(const char *path_p, acl_type_t type, acl_t acl)
     */
    int acl_set_file(String path, int type, Pointer acl);

    /**
     * int acl_free(void *obj_p)
     */
    int acl_free(Pointer obj);
}
