/*
 * Recursively walks the installation folder for files with the given extensions and builds a map
 * from lower-cased file name to lower-case SHA-1 hex, skipping the manifest file by name and any
 * file under an exclude path. A root that is missing, unreadable or not a folder fails at
 * READ_SEARCH_PATH. A repeated name with different content, or any exception while walking or
 * hashing, fails at GENERATE_ACTUAL_HASHCODES. Keys are bare names, so identical copies of one
 * file in different folders become a single entry.
 */
package com.renrilin.manifest;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;

import static com.renrilin.manifest.ValidationResult.Failure.Stage.GENERATE_ACTUAL_HASHCODES;
import static com.renrilin.manifest.ValidationResult.Failure.Stage.READ_SEARCH_PATH;
import static com.renrilin.manifest.ValidationResult.failure;
import static com.renrilin.manifest.ValidationResult.success;
import static java.lang.String.format;
import static java.util.Objects.requireNonNull;
import static org.apache.commons.io.FileUtils.iterateFiles;

public class InstallationFilesLocator
{
	private static final Logger log = LoggerFactory.getLogger(InstallationFilesLocator.class);

	private final String rootSearchPath;
	private final String manifestFilename;
	private final String[] fileExtensions;
	private final String[] excludePaths;

	public InstallationFilesLocator(String rootSearchPath, String manifestFilename, String[] fileExtensions)
	{
		this(rootSearchPath, manifestFilename, fileExtensions, new String[0]);
	}

	public InstallationFilesLocator(String rootSearchPath, String manifestFilename, String[] fileExtensions, String[] excludePaths)
	{
		this.rootSearchPath = requireNonNull(rootSearchPath);
		this.manifestFilename = requireNonNull(manifestFilename);
		this.fileExtensions = requireNonNull(fileExtensions);
		this.excludePaths = requireNonNull(excludePaths);
	}

	public ValidationResult<Map<String, String>> execute()
	{
		File searchPath = new File(rootSearchPath);
		log.debug("Root search location: {}", searchPath.getPath());
		log.debug("Exclude paths: {}", Arrays.asList(excludePaths));

		if (!searchPath.isDirectory() || !searchPath.exists() || !searchPath.canRead())
		{
			return failure(READ_SEARCH_PATH,
					      format("Installation folder does not exist or cannot be read: %s", searchPath.getAbsolutePath()));
		}

		// The true flag makes the walk recurse into subfolders, and the extensions are matched as
		// commons-io suffixes such as "jar".
		var fileIterator = iterateFiles(searchPath, fileExtensions, true);
		var fileMap = new HashMap<String, String>();

		// Declared outside the try so the catch can name the file that was being processed when
		// the exception occurred.
		String currentFilename = null;

		try
		{
			searching: while (fileIterator.hasNext())
			{
				var file = fileIterator.next();

				currentFilename = file.getName().toLowerCase();

				// The name was already lower-cased, so the manifest name is compared ignoring
				// case.
				if (currentFilename.equalsIgnoreCase(manifestFilename))
				{
					log.debug("Skipping manifest jar: {}", file.getPath());
					continue;
				}

				for (var excludePath : excludePaths)
				{
					// Path.startsWith compares whole name elements, so "lib/ext" excludes
					// "lib/ext/a.jar" but not "lib/extra/a.jar". Walked paths begin with
					// rootSearchPath as given, so exclude paths must be written in the same
					// relative or absolute form.
					var comparableFilePath = Paths.get(file.getPath());
					var comparableExcludePath = Paths.get(excludePath);
					if (comparableFilePath.startsWith(comparableExcludePath)) {
						log.debug("Excluding: {}", file.getPath());
						// Jumps to the next file from inside the exclude loop, so an excluded file
						// is never hashed.
						continue searching;
					}
				}

				log.debug("Including: {}", file.getPath());

				var hashCode = generateSha1(file).toLowerCase();

				// A second "a.jar" with the same hash is ignored, but one with a different hash
				// fails the whole walk.
				var existingHashCode = fileMap.get(currentFilename);
				if (existingHashCode != null)
				{
					if (!hashCode.equals(existingHashCode))
					{
						return failure(GENERATE_ACTUAL_HASHCODES,
								      format("Duplicate filename encountered: %s", currentFilename));
					}
				}
				else
				{
					fileMap.put(currentFilename, hashCode);
				}
			}
		}
		catch (Exception e)
		{
			return failure(GENERATE_ACTUAL_HASHCODES,
					      format("Error generating actual hashcode for filename '%s'", currentFilename), e);
		}

		return success(fileMap);
	}

	/**
	 * Streams the file through commons-codec, which yields 40 hex characters, and
	 * try-with-resources closes the stream even when reading fails.
	 */
	private String generateSha1(File file) throws Exception
	{
		try (var fis = new FileInputStream(file))
		{
			var sha = DigestUtils.sha1Hex(fis);
			log.debug("Generated SHA1 for file '{}', length: {}: {}", file.getAbsolutePath(), file.length(), sha);
			return sha;
		}
	}

}
