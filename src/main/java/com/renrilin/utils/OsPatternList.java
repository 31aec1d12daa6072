/*
 * Extends the base pattern list with a separate pattern list for each Os, held in an
 * insertion-ordered map. The inherited patterns apply to every OS. Matching tries them first and
 * only falls back to the list for the current OS when none of them match. The current OS comes
 * lazily from SystemProperties unless setMyOsPatternList forces one. Checksums, sizes, merges and
 * delta lists combine the inherited state with every per-OS list, and most public methods
 * synchronize on the instance that owns the shared map.
 */
package com.renrilin.utils;

import com.renrilin.crypto.MD5Value;
import com.renrilin.hash.MD5Digest;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * Maintains a separate {@link PatternList} for each operating system. This allows you, for instance, to apply OS-specific skip lists. Patterns added using
 * the {@link #addPattern(String)} and {@link #setPatterns(String)} apply to all operating systems. Patterns added using
 * {@link #addPattern(String, Os)} or {@link #setPatterns(Collection, Os)} apply only to the specified operating system.
 * </p>
 */
@SuppressWarnings("serial")
public class OsPatternList extends PatternList {

	private static final long serialVersionUID = -8640131244309209917L;

	/**
	 * An entry appears only when a pattern, pattern list or delta for that Os arrives. Insertion
	 * order fixes the order in which getChecksum feeds the per-OS checksums.
	 */
	protected final Map<Os, PatternList> osPatternLists;
	/**
	 * Caches the list used for the running OS and is reset to null by clear(). It is volatile
	 * because setMyOsPatternList writes it without holding the instance lock.
	 */
	protected volatile PatternList myOsPatternList;

	/* ------------------------------------------------------------------------
	 * Constructor
	 * ------------------------------------------------------------------------ */

	public OsPatternList() {
		super();
		osPatternLists = new LinkedHashMap<Os, PatternList>();
	}

	public OsPatternList(String patternList) {
		super(patternList);
		osPatternLists = new LinkedHashMap<Os, PatternList>();
	}

	/* ------------------------------------------------------------------------
	 * OsPatternList extras
	 * ------------------------------------------------------------------------ */

	public synchronized Map<Os, PatternList> getOsPatternLists() {
		// Shallow copy: the map itself is new, but the PatternList values are the same objects
		// this instance uses, so changing them changes this list.
		return new LinkedHashMap<Os, PatternList>(osPatternLists);
	}

	private PatternList getOsPatternList(Os os) {
		PatternList list = osPatternLists.get(os);
		return list;
	}

	private PatternList getMyOsPatternList() {
		// The cache is filled only when a map entry exists for the OS. Otherwise a fresh empty
		// list is returned on each call, so a pattern added later for that OS is seen on the next
		// match.
		if (myOsPatternList == null) {
			Os os = SystemProperties.getOs();
			PatternList list = this.getOsPatternList(os);
			if (list == null) {
				return new PatternList();
			}
			myOsPatternList = list;
		}
		return myOsPatternList;
	}

	public void setMyOsPatternList(Os osToUse) {
		PatternList list = this.getOsPatternList(osToUse);
		// Unlike getMyOsPatternList, this caches the empty placeholder too. Patterns added later
		// for osToUse go into a new map entry that matching does not consult until clear() resets
		// the cache.
		myOsPatternList = (list != null) ? list : new PatternList();
	}

	/* ------------------------------------------------------------------------
	 * Methods overriden from PatternList
	 * ------------------------------------------------------------------------ */

	@Override
	public synchronized void addPatterns(IPatternList another) {
		super.addPatterns(another);
		// Only another OsPatternList carries per-OS lists; any other IPatternList contributes just
		// its all-OS patterns through the super call.
		if (another instanceof OsPatternList) {
			OsPatternList anotherOsPatternList = (OsPatternList) another;
			Set<Os> otherKeys = anotherOsPatternList.osPatternLists.keySet();
			for (Os key : otherKeys) {
				PatternList osList = anotherOsPatternList.osPatternLists.get(key);
				PatternList myOslist = osPatternLists.get(key);
				// A missing entry gets its own new list, so patterns are copied in rather than
				// sharing the other object's PatternList instance.
				if (myOslist == null) {
					myOslist = new PatternList();
					osPatternLists.put(key, myOslist);
				}
				myOslist.addPatterns(osList);
			}
		}
	}

	public synchronized void addPattern(String regex, Os os) {
		PatternList list = getOsPatternList(os);
		if (list == null) {
			list = new PatternList();
			osPatternLists.put(os, list);
		}
		list.addPattern(regex);
	}

	@Override
	public synchronized void clear() {
		super.clear();
		osPatternLists.clear();
		myOsPatternList = null;
	}

	public synchronized void setPatterns(Collection<String> patternList, Os os) {
		PatternList list = getOsPatternList(os);
		if (list != null) {
			list.clear();
		}
		// Only this OS's list is replaced; the all-OS patterns are left as they are.
		patternList.forEach(pattern -> this.addPattern(pattern, os));
	}

	public synchronized boolean contains(String pattern, Os os) {
		PatternList list = this.getOsPatternList(os);
		if (list != null) {
			return list.contains(pattern);
		}
		return false;
	}

	@Override
	public synchronized MD5Value getChecksum() {
		// Hashes the all-OS MD5 followed by each per-OS MD5 in map order. The Os keys are not
		// hashed, so Windows {a} and Linux {a} give the same checksum. The same per-OS lists
		// created in a different order give different checksums.
		MD5Digest md5 = new MD5Digest();
		MD5Value thisChecksum = super.getChecksum();
		md5.update(thisChecksum.array());
		for (PatternList list : osPatternLists.values()) {
			MD5Value checksum = list.getChecksum();
			md5.update(checksum.array());
		}
		return md5.digest();
	}

	@Override
	public synchronized boolean match(String str) {
		// A match in the all-OS patterns decides the result; only the running OS's list is
		// consulted after that, never the other OS lists.
		boolean match = super.match(str);
		if (!match) {
			match = getMyOsPatternList().match(str);
		}
		return match;
	}

	@Override
	public synchronized boolean match(File file) {
		boolean match = super.match(file);
		if (!match) {
			match = getMyOsPatternList().match(file);
		}
		return match;
	}

	@Override
	public synchronized String analyzeMatch(String str) {
		String result = super.analyzeMatch(str);
		// Falls through only when the base result reports no exclusion, which depends on the exact
		// "excluded=false" text PatternList.analyzeMatch returns.
		if (result.contains("excluded=false")) {
			result = getMyOsPatternList().analyzeMatch(str);
		}
		return result;
	}

	public synchronized void removePattern(String regex, Os os) {
		PatternList list = this.getOsPatternList(os);
		if (list != null) {
			list.removePattern(regex);
		}
	}

	public synchronized int size() {
		// Counts patterns across all lists, not just the current OS. For example, 2 all-OS, 1
		// Windows and 3 Linux patterns give 6, and a regex stored in two lists counts twice.
		int size = super.size();
		for (PatternList list : osPatternLists.values()) {
			size += list.size();
		}
		return size;
	}

	@Override
	public synchronized DeltaList<String> buildDeltaList(IPatternList other) {
		DeltaList<String> parent = super.buildDeltaList(other);
		OsDeltaList<String> osDL = new OsDeltaList<String>(parent);
		if (other instanceof OsPatternList) {
			OsPatternList otherOsPL = (OsPatternList) other;
			// Only these three Os values are compared; map entries under any other key are left
			// out of the delta.
			buildDeltaList(osDL, Os.Windows, otherOsPL);
			buildDeltaList(osDL, Os.Macintosh, otherOsPL);
			buildDeltaList(osDL, Os.Linux, otherOsPL);
		}
		return osDL;
	}

	private void buildDeltaList(OsDeltaList<String> osDL, Os os, OsPatternList other) {
		// A missing list on either side counts as empty. An OS listed only here yields all its
		// patterns as additions; an OS listed only in other yields all its patterns as removals.
		PatternList myOsList = getOsPatternList(os);
		if (myOsList == null) {
			myOsList = new PatternList();
		}
		PatternList otherOsList = other.getOsPatternList(os);
		if (otherOsList == null) {
			otherOsList = new PatternList();
		}
		DeltaList<String> dl = myOsList.buildDeltaList(otherOsList);
		osDL.setDeltaList(os, dl);
	}

	@Override
	public synchronized void merge(DeltaList<String> deltas) {
		super.merge(deltas);
		// Per-OS deltas apply only when the delta is an OsDeltaList, and each one creates its map
		// entry if needed, even when that delta is empty.
		if (deltas instanceof OsDeltaList) {
			OsDeltaList<String> osDeltas = (OsDeltaList<String>) deltas;
			Map<Os, DeltaList<String>> osDeltaLists = osDeltas.getOsDeltaLists();
			for (Os os : osDeltaLists.keySet()) {
				DeltaList<String> osDL = osDeltaLists.get(os);
				PatternList list = osPatternLists.get(os);
				if (list == null) {
					list = new PatternList();
					osPatternLists.put(os, list);
				}
				list.merge(osDL);
			}
		}
	}

	/**
	 * Only per-OS patterns are intersected, by exact regex text; all-OS patterns of both inputs
	 * are dropped. For example, Windows {a,b} against Windows {b,c} plus Linux {d} yields Windows
	 * {b}.
	 */
	public static OsPatternList intersect(OsPatternList list1, OsPatternList list2) {
		Preconditions.checkNotNull(list1, "Cannot perform intersection with null list");
		Preconditions.checkNotNull(list2, "Cannot perform intersection with null list");

		OsPatternList intersection = new OsPatternList();
		Set<Os> list1OsSet = Sets.newHashSet(list1.osPatternLists.keySet());
		Set<Os> list2OsSet = Sets.newHashSet(list2.osPatternLists.keySet());
		Set<Os> osIntersection = Sets.intersection(list1OsSet, list2OsSet);
		for (Os os : osIntersection) {
			Set<String> intersectingPatterns = getIntersectingPatterns(list1.osPatternLists.get(os), list2.osPatternLists.get(os));
			for (String regex : intersectingPatterns) {
				intersection.addPattern(regex, os);
			}
		}
		return intersection;
	}

	private static Set<String> getIntersectingPatterns(PatternList list1, PatternList list2) {
		Set<String> list1Regexes = Sets.newHashSet(list1.getPatternStrings());
		Set<String> list2Regexes = Sets.newHashSet(list2.getPatternStrings());
		return Sets.intersection(list1Regexes, list2Regexes);
	}

	public String toString() {
		return super.toString() + "; " + osPatternLists;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// super.hashCode already hashes the combined checksum via the overridden getChecksum; the
		// map's own hash is mixed in on top.
		int result = super.hashCode();
		result = prime * result + (osPatternLists == null ? 0 : osPatternLists.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// super.equals compares combined checksums for any IPatternList and returns false for
		// null, so obj.getClass() below is never called on null.
		if (!super.equals(obj)) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		OsPatternList other = (OsPatternList) obj;
		if (osPatternLists == null) {
			if (other.osPatternLists != null) {
				return false;
			}
		} else if (!osPatternLists.equals(other.osPatternLists)) {
			return false;
		}
		return true;
	}

	/**
	 * Each set defaults to empty, so an unset group adds nothing. The sets are kept by reference
	 * and read only when build() runs, which adds all-OS patterns before the per-OS ones.
	 */
	public static class Builder {

		private Set<String> allOsPatterns = Collections.emptySet();
		private Set<String> windowsPatterns = Collections.emptySet();
		private Set<String> macPatterns = Collections.emptySet();
		private Set<String> linuxPatterns = Collections.emptySet();

		public Builder allOsPatterns(Set<String> allOsPatterns) {
			this.allOsPatterns = allOsPatterns;
			return this;
		}

		public Builder windowsPatterns(Set<String> windowsPatterns) {
			this.windowsPatterns = windowsPatterns;
			return this;
		}

		public Builder macPatterns(Set<String> macPatterns) {
			this.macPatterns = macPatterns;
			return this;
		}

		public Builder linuxPatterns(Set<String> linuxPatterns) {
			this.linuxPatterns = linuxPatterns;
			return this;
		}

		public OsPatternList build() {
			OsPatternList opl = new OsPatternList();
			allOsPatterns.forEach(p -> opl.addPattern(p));
			windowsPatterns.forEach(p -> opl.addPattern(p, Os.Windows));
			macPatterns.forEach(p -> opl.addPattern(p, Os.Macintosh));
			linuxPatterns.forEach(p -> opl.addPattern(p, Os.Linux));
			return opl;
		}
	}
}
