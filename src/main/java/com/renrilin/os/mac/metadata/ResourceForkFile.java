package com.renrilin.os.mac.metadata;

import com.renrilin.io.IResourceFile;

import java.io.File;

/**
 * The resource fork of a macOS file, named by its fork pseudo path ({@code file/..namedfork/rsrc}).
 */
public class ResourceForkFile extends File implements IResourceFile {
	private static final long serialVersionUID = 5276016356914734717L;

	/**
	 * The path is kept as given; nothing here checks that it names a fork.
	 */
	public ResourceForkFile(String path) {
		super(path);
	}
}
