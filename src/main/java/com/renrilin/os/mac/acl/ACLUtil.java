/*
 * Reads and writes a file's extended access control list as text through native ACL calls, using
 * one shared instance.
 */
package com.renrilin.os.mac.acl;

import com.renrilin.jna.mac.SystemLib;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.LongByReference;

import java.io.File;
import java.nio.charset.StandardCharsets;

public class ACLUtil {
  private static final ACLUtil instance = new ACLUtil();

  /**
   * The ACL type passed to both acl_get_file and acl_set_file, so reads and writes act on the same
   * list.
   */
  private static final int ACL_TYPE_EXTENDED = 0x00000100;

  private ACLUtil() {
  }

  public static ACLUtil getInstance() {
    return instance;
  }

  /**
   * The native ACL handle is freed in finally, so it is released even when the text conversion
   * throws; a file with no ACL gives null.
   */
  public String getACLAsText(File file) {
    Pointer ref = getACLRef(file);
    try {
      return getACLAsText(ref);
    } finally {
      freeIfNotNull(ref);
    }
  }

  private Pointer getACLRef(File file) {
    return SystemLib.INSTANCE.acl_get_file(file.getAbsolutePath(), ACL_TYPE_EXTENDED);
  }

  private String getACLAsText(Pointer aclRef) {
    if (aclRef == null) {
      return null;
    }

    // Note that the second arg (len_p) is required so that NULL is not passed
    LongByReference length = new LongByReference();
    // The returned text buffer is native memory owned by the caller and is freed in the finally
    // block below.
    Pointer textPtr = SystemLib.INSTANCE.acl_to_text(aclRef, length);
    try {
      // A zero or negative length is treated as no ACL text and returns null.
      if (length.getValue() <= 0) {
        return null;
      }

      String aclText = textPtr.getString(0, StandardCharsets.UTF_8.name());
      return aclText;
    } finally {
      freeIfNotNull(textPtr);
    }
  }

  /**
   * Parses the text into a native ACL, applies it to the file and frees the parsed ACL; null text
   * does nothing.
   */
  public void setACLFromText(File file, String aclText) {
    if (aclText == null) {
      return;
    }

    Pointer ref = getACLFromText(aclText);
    setACL(file, ref);
    freeIfNotNull(ref);
  }

  private Pointer getACLFromText(String aclText) {
    return SystemLib.INSTANCE.acl_from_text(aclText);
  }

  private void setACL(File file, Pointer aclRef) {
    // A null handle means the text did not parse, so the file's ACL is left as it is.
    if (aclRef == null) {
      return;
    }

    SystemLib.INSTANCE.acl_set_file(file.getAbsolutePath(), ACL_TYPE_EXTENDED, aclRef);
  }

  private void freeIfNotNull(Pointer acl) {
    if (acl != null) {
      SystemLib.INSTANCE.acl_free(acl);
    }
  }
}
