/*
 * Path markers for Mac resource forks and Windows named streams.
 */
package com.renrilin.io;

public interface IResourceFile {
    String MAC_NAMEDFORK_PSEUDOPATH = "/..namedfork/rsrc";

    char WIN_NAMED_STREAM_SEP = ':';
}
