/*
 * Converts between NIO AclEntry objects and a text form "principal:perms:flags:type", where perms
 * and flags are each joined with "/". Parsing resolves the principal name through a lookup service
 * and caches both hits and misses in one static cache shared by all callers, bounded by size and
 * time. An entry whose principal or type can't be resolved comes back as null rather than
 * throwing. Serializing sorts permission and flag names so that equal sets always produce the same
 * string, and the array and list methods apply the single-entry conversions in order.
 */
package com.renrilin.os.win.metadata;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.properties.LongProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.TimeProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.io.IOException;

import java.nio.file.FileSystems;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryFlag;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.nio.file.attribute.UserPrincipalNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class AclEntryUtil {
	private static final Logger log = LoggerFactory.getLogger(AclEntryUtil.class);

	/**
	 * Both values are read only once, when the static cache is built during class initialization,
	 * so later changes have no effect on the existing cache.
	 */
	@PropertyContainer
	public static class Config {
		@Property(name = "engine.winmetadata.accountcache.size", defaultValue = "1000", requiresRestart = true)
		@PropertyDescription("Windows account cache: max number of sids to cache")
		public static LongProperty CACHE_SIZE = LongProperty.create();

		/**
		 * The default of 86400 seconds is one day; it is passed to the cache builder as
		 * milliseconds.
		 */
		@Property(name = "engine.winmetadata.accountcache.expireAfterWriteSeconds", defaultValue = "86400", requiresRestart = true)
		@PropertyDescription("Windows account cache: always evict sids after <?> seconds")
		public static TimeProperty CACHE_EXPIRE_AFTER_WRITE = TimeProperty.create(TimeUnit.SECONDS);
	}

	// cache of account lookups, including failed ones, keyed by account name
	private static final Cache<String, Optional<UserPrincipal>> resolvedAccounts =
		CacheBuilder.newBuilder()
			.maximumSize(Config.CACHE_SIZE.getValueAsPrimitive())
			.expireAfterWrite(Config.CACHE_EXPIRE_AFTER_WRITE.getMillis(), TimeUnit.MILLISECONDS)
			.build();

	/**
	 * The index constants below point into the result of splitting on this separator, and
	 * ACL_STRING_SIZE must equal the number of fields.
	 */
	private static final String ACL_SEP = ":";
	private static final String ACL_INNER_SEP = "/";
	private static final int USER_IDX = 0;
	private static final int PERM_IDX = 1;
	private static final int FLAG_IDX = 2;
	private static final int TYPE_IDX = 3;
	private static final int ACL_STRING_SIZE = 4;

	/**
	 * Converts a custom string ACL entry into an AclEntry object using the default file system.
	 * Note that a converted AclEntry built with a principal that can't be resolved using the current lookup service
	 * will
	 * result in a null AclEntry, NOT an AclEntry with a null UserPrincipal!
	 * 
	 * @param acl acl entry to parse
	 * @return an AclEntry object: maybe null
	 * @throws IllegalArgumentException if the string isn't in the expected format of "user:perms:flags:type"
	 */
	public static AclEntry fromString(String acl) throws IllegalArgumentException {
		// Lookups made through this overload share cache entries with every other caller, because
		// the cache key is the user name alone.
		return fromString(acl, FileSystems.getDefault().getUserPrincipalLookupService());
	}

	/**
	 * Converts a custom string ACL entry into an AclEntry object using the passed lookup service.
	 * Note that a converted AclEntry built with a principal that can't be resolved using the passed lookup
	 * service will result in a null AclEntry, NOT an AclEntry with a null UserPrincipal!
	 * 
	 * @param acl entry to parse
	 * @param lookupService lookup service
	 * @return an AclEntry object: maybe null
	 * @throws IllegalArgumentException if the string isn't in the expected format of "user:perms:flags:type"
	 */
	public static AclEntry fromString(String acl, UserPrincipalLookupService lookupService)
			throws IllegalArgumentException {
		AclEntry.Builder builder = AclEntry.newBuilder();
		// String.split drops trailing empty strings, so "u:READ_DATA::" gives two items and
		// throws. "u::FILE_INHERIT:ALLOW" keeps the empty middle field and gives four items,
		// because the non-empty type ends the string.
		String[] aclItems = acl.split(ACL_SEP);
		if (aclItems.length == ACL_STRING_SIZE) {
			String user = aclItems[USER_IDX];
			Optional<UserPrincipal> userPrincipal;

			// The callable runs only on a cache miss. The IOException it may throw reaches here
			// wrapped in ExecutionException.
			final Callable<Optional<UserPrincipal>> workCallable = () -> lookupAccount(user, lookupService);
			try {
				// Results are keyed by the user string only, so a result cached through one lookup
				// service is returned even when a call passes a different one.
				userPrincipal = resolvedAccounts.get(user, workCallable);
			} catch (ExecutionException | UncheckedExecutionException e) {
				log.warn("Unable to execute resolveAccount as Callable", e);
				// This fallback bypasses the cache and turns any exception into an empty result,
				// so a failed lookup drops the entry instead of propagating.
				userPrincipal = resolveAccount(user, lookupService);
			}

			if (userPrincipal.isPresent()) {
				builder.setPrincipal(userPrincipal.get());
			} else {
				log.debug("User={} referenced in this ACL doesn't exist locally, dropping this ACL entry; acl={}", user,
						acl);
				// fromArray filters these nulls out, so a caller that passes a list of strings
				// never sees them.
				return null;
			}
			Set<AclEntryPermission> aclEntryPerms = getPerms(aclItems[PERM_IDX]);
			// When no permission is valid, the builder keeps its default empty permission set, so
			// the entry is still built.
			if (LangUtils.hasElements(aclEntryPerms)) {
				builder.setPermissions(aclEntryPerms);
			} else {
				log.debug("ACL had empty or invalid permissions set, not adding these permissions to ACL; acl={}", acl);
			}
			Set<AclEntryFlag> aclEntryFlags = getFlags(aclItems[FLAG_IDX]);
			if (LangUtils.hasElements(aclEntryFlags)) {
				builder.setFlags(aclEntryFlags);
			} else {
				log.debug("ACL had empty or invalid flags set, not adding these flags to this ACL; acl={}", acl);
			}
			try {
				// valueOf needs the exact enum name, so "ALLOW" parses but "allow" or " ALLOW"
				// does not. The type must be set before build(), which is why this case returns
				// null.
				AclEntryType aclType = AclEntryType.valueOf(aclItems[TYPE_IDX]);
				builder.setType(aclType);
			} catch (IllegalArgumentException e) {
				log.warn("ACL had invalid type, skipping this ACL; acl={}", acl);
				return null;
			}
			return builder.build();
		} else {
			log.debug("Invalid ACL string, can't parse, skipping; acl={}", acl);
			throw new IllegalArgumentException("Invalid ACL string, can't parse");
		}
	}

	/**
	 * Splits on "/" and skips blank tokens, so "READ_DATA//WRITE_DATA" yields two permissions and
	 * "" yields an empty set. Only the blank check trims; valueOf gets the untrimmed token, so "
	 * READ_DATA" is logged and skipped as unmappable.
	 */
	private static Set<AclEntryPermission> getPerms(String perms) {
		Set<AclEntryPermission> permsSet = new HashSet<AclEntryPermission>();
		String[] permsArray = perms.split(ACL_INNER_SEP);
		for (String perm : permsArray) {
			if (LangUtils.hasValue(perm.trim())) {
				try {
					AclEntryPermission aclPerm = AclEntryPermission.valueOf(perm);
					permsSet.add(aclPerm);
				} catch (IllegalArgumentException e) {
					log.warn("permission on ACL couldn't be mapped, skipping it; perm={}", perm, e);
				}
			} else {
				log.debug("found empty permission on ACL, skipping it; perm={}", perm);
			}
		}
		return permsSet;
	}

	/**
	 * Applies the same token rules as getPerms to flag names: blank tokens are skipped and unknown
	 * or untrimmed names are logged and dropped.
	 */
	private static Set<AclEntryFlag> getFlags(String flags) {
		Set<AclEntryFlag> flagsSet = new HashSet<AclEntryFlag>();
		String[] flagsArray = flags.split(ACL_INNER_SEP);

		for (String flag : flagsArray) {
			if (LangUtils.hasValue(flag.trim())) {
				try {
					AclEntryFlag aclFlag = AclEntryFlag.valueOf(flag);
					flagsSet.add(aclFlag);
				} catch (IllegalArgumentException e) {
					log.warn("flag on ACL couldn't be mapped, skipping it; flag={}", flag, e);
				}
			} else {
				log.debug("found empty flag on ACL, skipping it; flag={}", flag);
			}
		}
		return flagsSet;
	}

	/**
	 * Uses the default lookup service. Unresolvable entries are dropped, so the list can be
	 * shorter than the input, and a malformed string throws IllegalArgumentException, which aborts
	 * the whole batch.
	 */
	public static List<AclEntry> fromArray(String[] acls) {
		List<AclEntry> aclList = new ArrayList<AclEntry>();
		for (String acl : acls) {
			AclEntry entry = fromString(acl);
			if (entry != null) {
				aclList.add(entry);
			} else {
				log.debug("dropping acl, couldn't parse to object; acl={}", acl);
			}
		}
		return aclList;
	}

	// ACLs are stored in this format:
	// principal:permissions/breakseparatedvalue:flags/breakseparatedvalue:type
	public static String fromAclEntry(AclEntry acl) {
		// Empty permission and flag sets give "name:::ALLOW", which fromString splits back into
		// four fields. A principal name containing ":" would give too many fields on parse.
		StringBuilder sb = new StringBuilder();
		sb.append(acl.principal().getName());
		sb.append(ACL_SEP);
		sb.append(getPermissionsFromSet(acl.permissions()));
		sb.append(ACL_SEP);
		sb.append(getFlagsFromSet(acl.flags()));
		sb.append(ACL_SEP);
		// The enum's toString is its name here, which is the form AclEntryType.valueOf accepts
		// when the string is parsed back.
		sb.append(acl.type().toString());
		return sb.toString();
	}

	/**
	 * Output order matches input order, one string per entry.
	 */
	public static String[] fromAclEntryList(List<AclEntry> acls) {
		String[] aclArray = new String[acls.size()];
		for (int i = 0; i < acls.size(); i++) {
			aclArray[i] = fromAclEntry(acls.get(i));
		}
		return aclArray;
	}

	@VisibleForTesting
	public static String getPermissionsFromSet(Set<AclEntryPermission> permissions) {
		List<String> sorted = new ArrayList<String>();
		for (AclEntryPermission perm : permissions) {
			sorted.add(perm.name());
		}
		Collections.sort(sorted);
		StringBuilder sb = new StringBuilder();
		for (String perm : sorted) {
			sb.append(perm).append(ACL_INNER_SEP);
		}
		// Remove trailing breakchar
		if (sb.toString().endsWith(ACL_INNER_SEP)) {
			sb.setLength(sb.length() - 1);
		}
		return sb.toString();
	}

	@VisibleForTesting
	public static String getFlagsFromSet(Set<AclEntryFlag> flags) {
		List<String> sorted = new ArrayList<String>();
		for (AclEntryFlag flag : flags) {
			sorted.add(flag.name());
		}
		Collections.sort(sorted);
		StringBuilder sb = new StringBuilder();
		for (String flag : sorted) {
			sb.append(flag).append(ACL_INNER_SEP);
		}
		// Remove trailing breakchar
		if (sb.toString().endsWith(ACL_INNER_SEP)) {
			sb.setLength(sb.length() - 1);
		}
		return sb.toString();
	}

	/**
	 * A not-found principal becomes an empty Optional, which the cache stores as a miss until
	 * eviction. Any other IOException propagates to the caller.
	 */
	private static Optional<UserPrincipal> lookupAccount(String accountName, UserPrincipalLookupService lookupService)
			throws IOException {
		try {
			return Optional.ofNullable(lookupService.lookupPrincipalByName(accountName));
		} catch (UserPrincipalNotFoundException e) {
			log.debug("Unable to resolve account={}", accountName);
			return Optional.empty();
		}
	}

	/**
	 * This uncached path never throws; every exception from the lookup becomes an empty Optional.
	 */
	static Optional<UserPrincipal> resolveAccount(String accountName, UserPrincipalLookupService lookupService) {
		try {
			return lookupAccount(accountName, lookupService);
		} catch (Exception e) {
			log.debug("Exception attempting to resolve account={}", accountName, e);
			return Optional.empty();
		}
	}
}
