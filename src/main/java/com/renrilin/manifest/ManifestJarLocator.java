/*
 * Finds the manifest jar under a root folder. It checks that the root exists and is a folder,
 * recursively lists the ".jar" files, and returns the first whose whole name matches the regex
 * case-insensitively. Each failure reports the LOCATE_MANIFEST_JAR stage.
 */
package com.renrilin.manifest;

import java.io.File;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

import static com.renrilin.manifest.ValidationResult.Failure.Stage.LOCATE_MANIFEST_JAR;
import static com.renrilin.manifest.ValidationResult.failure;
import static com.renrilin.manifest.ValidationResult.success;
import static java.lang.String.format;
import static java.util.Objects.requireNonNull;

public class ManifestJarLocator
{
	private final String rootSearchPath;
	private final String manifestJarFilenamePattern;

	public ManifestJarLocator(String rootSearchPath, String manifestJarFilenamePattern)
	{
		this.rootSearchPath = requireNonNull(rootSearchPath);
		this.manifestJarFilenamePattern = requireNonNull(manifestJarFilenamePattern);
	}

	public ValidationResult<File> execute()
	{
		var rootFolder = new File(rootSearchPath);

		if (!rootFolder.exists())
		{
			return failure(LOCATE_MANIFEST_JAR, format("Specified folder does not exist: %s", rootFolder.getAbsolutePath()));
		}

		if (!rootFolder.isDirectory())
		{
			return failure(LOCATE_MANIFEST_JAR, format("Specified folder is not a folder: %s", rootFolder.getAbsolutePath()));
		}

		// matches() must cover the whole name, so "manifest-.*\.jar" accepts "Manifest-1.jar" but
		// not "x-manifest-1.jar". An invalid regex throws PatternSyntaxException here.
		var pattern = Pattern.compile(manifestJarFilenamePattern, Pattern.CASE_INSENSITIVE);

		var extensions = new String[]{ "jar" };
		// When several jars match, the one returned depends on the order in which listFiles
		// returns them.
		var manifestJar = FileUtils.listFiles(rootFolder, extensions, true)
				  .stream()
				  .filter(file -> pattern.matcher(file.getName()).matches())
				  .findFirst();

		if (manifestJar.isEmpty())
		{
			return failure(LOCATE_MANIFEST_JAR,
					  format("Could not locate manifest JAR '%s' in folder '%s'", manifestJarFilenamePattern, rootSearchPath));
		}

		return success(manifestJar.get());
	}
}
