package com.renrilin.os.metadata;

import com.renrilin.utils.Os;

import java.io.Serializable;

/**
 * The OS specific metadata of a file (owner, permissions, ...), kept with the file and serialized with it. Each kind
 * names itself by a metadata id, so that a reader knows what it holds, and by the OS it came from.
 */
public abstract class AMetadata implements Serializable {
  /**
   * Fixed so that serialized metadata stays readable when this class changes.
   */
  private static final long serialVersionUID = -1937434384290713406L;

  /**
   * @return the id of this kind (and version) of metadata
   */
  public abstract short getMetadataId();

  /**
   * @return the OS whose files this metadata describes
   */
  public abstract Os getOsCode();
}
