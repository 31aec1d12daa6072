/*
 * Runs the whole installation check unless the ENFORCEMENT_ENABLED property is off, in which case
 * it logs a warning and succeeds. It first locates the manifest jar, then validates it with
 * ManifestJarValidator to obtain the InstallationManifest. Next it hashes the installation files,
 * skipping the manifest jar and the exclude paths, and compares them with
 * InstallationFilesValidator. The first failing stage ends the run, and its failure is returned
 * re-typed as ValidationResult<Void>. Any exception thrown along the way becomes an UNKNOWN-stage
 * failure instead of propagating.
 */
package com.renrilin.manifest;

import com.renrilin.crypto.jce.ICode42CryptoFallback;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.manifest.ValidationResult.Failure;
import com.renrilin.utils.properties.BooleanProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;

import static com.renrilin.manifest.ValidationResult.failure;
import static com.renrilin.manifest.ValidationResult.success;
import static java.util.Objects.requireNonNull;

public class InstallationValidator
{
	private static final Logger log = LoggerFactory.getLogger(InstallationValidator.class);
	
	/**
	 * With requiresRestart false and a read on every execute() call, changing this property
	 * affects the next validation without a restart.
	 */
	@PropertyContainer
	public static class Config
	{
		@Property(name = "c42.installation.enforcement.enabled", defaultValue = "true", requiresRestart = false, exposed = false)
		@PropertyDescription("Whether or not to enforce the results of the installation validation check.")
		public static final BooleanProperty ENFORCEMENT_ENABLED = BooleanProperty.create();
	}
	
	private final ICode42CryptoFallback cryptoFallback;
	private final String rootSearchPath;
	private final ValidationMode validationMode;
	private final String[] excludePaths;
	/**
	 * Not null-checked, unlike the other fields. The package-private constructor accepts any
	 * instance, and a null one fails only inside execute(), where it becomes an UNKNOWN failure.
	 */
	private final ManifestJarLocator manifestJarLocator;
	private final boolean validateCertRevocation;

	public InstallationValidator(ICode42CryptoFallback cryptoFallback, 
							  String rootSearchPath, 
							  String manifestJarFilenamePattern,
							  ValidationMode validationMode)
	{
		// Delegates to the six-argument constructor with no exclude paths and certificate
		// revocation checking on.
		this(cryptoFallback, rootSearchPath, manifestJarFilenamePattern, validationMode, new String[0], true);
	}

	public InstallationValidator(ICode42CryptoFallback cryptoFallback,
							  String rootSearchPath,
							  String manifestJarFilenamePattern,
							  ValidationMode validationMode,
							  String[] excludePaths) {
		this(cryptoFallback, rootSearchPath, validationMode, excludePaths,
				new ManifestJarLocator(rootSearchPath, manifestJarFilenamePattern), true);
	}

	public InstallationValidator(ICode42CryptoFallback cryptoFallback,
							  String rootSearchPath,
							  String manifestJarFilenamePattern,
							  ValidationMode validationMode,
							  String[] excludePaths,
							  boolean validateCertRevocation) {
		this(cryptoFallback, rootSearchPath, validationMode, excludePaths,
				new ManifestJarLocator(rootSearchPath, manifestJarFilenamePattern), validateCertRevocation);
	}


	/**
	 * All public constructors build a ManifestJarLocator from the same rootSearchPath and funnel
	 * into this one.
	 */
	InstallationValidator(ICode42CryptoFallback cryptoFallback,
							  String rootSearchPath,
							  ValidationMode validationMode, String[] excludePaths, ManifestJarLocator manifestJarLocator,
							  boolean validateCertRevocation) {
		this.cryptoFallback = requireNonNull(cryptoFallback);
		this.rootSearchPath = requireNonNull(rootSearchPath);
		this.validationMode = requireNonNull(validationMode);
		this.excludePaths = requireNonNull(excludePaths);
		this.manifestJarLocator = manifestJarLocator;
		this.validateCertRevocation = validateCertRevocation;
	}

	/**
	 * Validate installation files on the file system against the contents of the manifest.
	 * Always succeeds when enforcement is disabled.
	 *
	 * @return the success or failure of validation, with failure details
	 */
	public ValidationResult<Void> execute()
	{
		var enforcementEnabled = Config.ENFORCEMENT_ENABLED.getValue();

		if (!enforcementEnabled) {
			log.warn("*** INSTALLATION VALIDATION BYPASSED ***");
			return success();
		}

		var result = doValidateInstallation();

		log.info("Installation validation result: {}", result);

		return result;
	}

	private ValidationResult<Void> doValidateInstallation()
	{
		try {
			log.info("Begin validating software installation");

			var manifestLocationResult = manifestJarLocator.execute();
			if (manifestLocationResult.isFailure())
			{
				// Re-wraps the failure so a ValidationResult<File> failure can be returned as
				// ValidationResult<Void>.
				return failure(manifestLocationResult.asFailure());
			}

			var manifestJarFile = manifestLocationResult.asSuccess().getPayload();
			log.debug("Located Manifest JAR at {}", manifestJarFile.getAbsolutePath());

			var manifestResult = new ManifestJarValidator(cryptoFallback, manifestJarFile, validateCertRevocation).execute();

			if (manifestResult.isFailure())
			{
				return failure(manifestResult.asFailure());
			}

			var manifest = manifestResult.asSuccess().getPayload();

			log.info("Validated Manifest JAR");

			// Passing the located jar's file name makes the file walk skip the manifest jar
			// itself, and the validation mode supplies which extensions are hashed.
			var fileSystemResult = new InstallationFilesLocator(rootSearchPath, manifestJarFile.getName(),
					  validationMode.getFileExtensions(), excludePaths).execute();

			if (fileSystemResult.isFailure())
			{
				return failure(fileSystemResult.asFailure());
			}

			var fileSystemChecksums = fileSystemResult.asSuccess().getPayload();

			log.debug(String.format("%d file system libs found in %s", fileSystemChecksums.size(), rootSearchPath));

			var installationFilesValidationResult = new InstallationFilesValidator(manifest, fileSystemChecksums).execute();

			log.info("Completed file validation: {}", installationFilesValidationResult);

			return installationFilesValidationResult;
		}
		catch (Exception e) {
			log.warnWithDebugStack("Unexpected failure validating installation: {}", e, e.getMessage());
			return failure(Failure.Stage.UNKNOWN, "Unexpected failure", e);
		}
	}

}
