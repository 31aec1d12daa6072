/*
 * OS-specific file system queries; DiskSpace reads getDiskStats and treats an empty Optional as
 * unknown.
 */
package com.renrilin.os;

import java.io.File;
import java.util.Optional;

public interface IFileSystem {

	int getDriveType(File driveToCheck);
	
	Optional<DiskStats> getDiskStats(File topdrive);
}
