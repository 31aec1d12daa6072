/*
 * Compares the manifest's name-to-checksum map with the one computed from the file system and
 * sorts the differences into three kinds: names only on disk, names only in the manifest, and
 * shared names whose checksums differ. It succeeds only when all three are empty. Otherwise it
 * returns one COMPARE_FILE_SETS failure that holds the counts and names.
 */
package com.renrilin.manifest;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;

import static com.renrilin.manifest.ValidationResult.Failure.Stage.COMPARE_FILE_SETS;
import static com.renrilin.manifest.ValidationResult.failure;
import static com.renrilin.manifest.ValidationResult.success;
import static java.lang.String.format;
import static java.util.Objects.requireNonNull;

public class InstallationFilesValidator
{
	private final Map<String, String> manifestChecksums;
	private final Map<String, String> fileSystemChecksums;

	public InstallationFilesValidator(InstallationManifest manifest, Map<String, String> fileSystemChecksums)
	{
		this.manifestChecksums = requireNonNull(manifest).getHashCodeMap();
		this.fileSystemChecksums = requireNonNull(fileSystemChecksums);
	}

	public ValidationResult<Void> execute()
	{
		// Copies the key set, because removeAll on keySet() directly would remove entries from the
		// caller's map.
		var filesOnFileSystemOnly = new HashSet<>(fileSystemChecksums.keySet());
		filesOnFileSystemOnly.removeAll(manifestChecksums.keySet());

		var filesInManifestOnly = new HashSet<>(manifestChecksums.keySet());
		filesInManifestOnly.removeAll(fileSystemChecksums.keySet());

		var checksumMismatches = new LinkedList<String>();

		manifestChecksums.forEach((filename, manifestChecksum) -> {
			var fileSystemChecksum = fileSystemChecksums.get(filename);

			// The null check leaves names that are missing on disk to the manifest-only set, so
			// they are not also counted as checksum mismatches.
			if (fileSystemChecksum != null && !manifestChecksum.equals(fileSystemChecksum)) {
				checksumMismatches.add(filename);
			}
		});

		if (!filesOnFileSystemOnly.isEmpty() || !filesInManifestOnly.isEmpty() || !checksumMismatches.isEmpty()) {
			return failure(COMPARE_FILE_SETS,
					     format("Mismatches: %d file system only, %d manifest only, %d checksums: FS=%s, MF=%s, Checksums=%s",
						     filesOnFileSystemOnly.size(), filesInManifestOnly.size(), checksumMismatches.size(),
						     filesOnFileSystemOnly, filesInManifestOnly, checksumMismatches));
		}
		else {
			return success();
		}

	}

}
