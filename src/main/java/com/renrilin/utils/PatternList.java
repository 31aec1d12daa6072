package com.renrilin.utils;

import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.SHA256Value;
import com.renrilin.hash.MD5Digest;
import com.renrilin.io.FileUtility;
import com.renrilin.io.Serializer;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("serial")
public class PatternList implements Serializable, Cloneable, IPatternList {

	static final long serialVersionUID = -4826794014954534742L;
	/**
	 * Case-insensitive, and any leading text is allowed, so the escaped name may appear anywhere
	 * before the end of the string.
	 */
	private static final String ESCAPE_PREFIX = "(?i).*";
	/**
	 * The match may stop at the name or continue past a following '/', so a directory pattern also
	 * covers everything below it.
	 */
	private static final String ESCAPE_SUFFIX = "($|/.*)";

	/* ------------------------------------------------------------------------
	 * Private
	 * ------------------------------------------------------------------------ */
	private final Map<String, Pattern> patterns = new LinkedHashMap<String, Pattern>();
	private String delimiter = "[,; ]";
	/**
	 * Matchers are cached per pattern and reused through reset(), which is why every reader and
	 * mutator holds the object lock. Any change must null this so the array is rebuilt. It is
	 * transient, so a deserialized copy rebuilds it on first use.
	 */
	private transient Matcher[] matchers;

	/* ------------------------------------------------------------------------
	 * Constructor
	 * ------------------------------------------------------------------------ */

	public PatternList() {
		super();
	}

	public PatternList(String patternList) {
		super();
		this.setPatterns(patternList);
	}

	public PatternList(String patternList, String delimiter) {
		super();
		this.delimiter = delimiter;
		this.setPatterns(patternList);
	}

	public PatternList(IPatternList patternList) {
		super();
		this.addPatterns(patternList);
	}

	/* ------------------------------------------------------------------------
	 * Public
	 * ------------------------------------------------------------------------ */

	/**
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone() {
		try {
			Object o = Serializer.copy(this);
			return o;
		} catch (Throwable e) {
			throw new RuntimeException("Unable to clone PatternList.", e);
		}
	}

	/**
	 * Clear out all patterns.
	 */
	@Override
	public synchronized void clear() {
		this.patterns.clear();
		this.matchers = null;
	}

	/**
	 * Set the patterns for this object.
	 * 
	 * @param patternList A string-formatted list of patterns to exclude.
	 */
	@Override
	public synchronized void setPatterns(String patternList) {
		// Adds to the current patterns without clearing them. Empty tokens, such as those between
		// two adjacent delimiters, are skipped.
		String patterns[] = patternList.split(this.delimiter);
		for (String element : patterns) {
			String pattern = element.trim();
			if (LangUtils.hasValue(pattern)) {
				this.addPattern(pattern);
			}
		}
	}

	@Override
	public synchronized void setPatterns(Collection<String> patternList) {
		this.patterns.clear();
		patternList.forEach(this::addPattern);
	}

	/**
	 * This is a snapshot of the list. It is not backed by the internal map. So it independent from this object. You can safely change the contents of the
	 * returned object and it won't affect this object.
	 * 
	 * @return A list of all the patterns, in the order in which they were added, in string form.
	 */
	@Override
	public synchronized List<String> getPatternStrings() {
		return new ArrayList<String>(this.patterns.keySet());
	}

	/**
	 * This is a snapshot of the list. It is not backed by the internal map. So it independent from this object. You can safely change the contents of the
	 * returned object and it won't affect this object.
	 * 
	 * @return A list of all the patterns, in the order in which they were added.
	 */
	@Override
	public synchronized List<Pattern> getPatterns() {
		return new ArrayList<Pattern>(this.patterns.values());
	}

	@Override
	public synchronized void addPattern(String regex) {
		// Pattern.compile throws PatternSyntaxException for an invalid regex, and nothing is
		// added. The map is keyed by the regex text, so re-adding it replaces the compiled Pattern
		// and keeps its original position.
		this.addPattern(Pattern.compile(regex));
	}

	private synchronized void addPattern(Pattern pattern) {
		this.patterns.put(pattern.pattern(), pattern);
		this.matchers = null;
	}

	@Override
	public synchronized void addPatterns(IPatternList another) {
		for (Pattern pattern : another.getPatterns()) {
			this.addPattern(pattern);
		}
	}

	@Override
	public synchronized void removePattern(String regex) {
		this.patterns.remove(regex);
		this.matchers = null;
	}

	@Override
	public synchronized boolean contains(String pattern) {
		return this.patterns.containsKey(pattern);
	}

	@Override
	public synchronized int size() {
		return this.patterns.size();
	}

	/**
	 * Test if the given string matches any of the patterns that have been added to this object.
	 * 
	 * @param str The string to test.
	 * @return true if this string matches against ONE or MORE patterns.
	 */
	@Override
	public synchronized boolean match(String str) {
		if (str == null) {
			return false;
		}
		if (!this.patterns.isEmpty()) {
			if (this.matchers == null) {
				this.loadMatchers();
			}
			for (Matcher m : matchers) {
				// matches() needs the whole string to match, so an unescaped pattern must cover
				// the entire input.
				if (m.reset(str).matches()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Debugging method.  Returns some information about the exclude.
	 */
	public synchronized String analyzeMatch(String str) {
		if (str == null) {
			return "excluded=false";
		}
		if (!this.patterns.isEmpty()) {
			if (this.matchers == null) {
				this.loadMatchers();
			}
			for (Matcher m : matchers) {
				if (m.reset(str).matches()) {
					return "excluded=true,matches=" + m.pattern().pattern();
				}
			}
		}
		return "excluded=false";
	}

	/**
	 * Test if this object matches an exclude. For each pattern the file's name is tested and then, if it does not match, the file's path.
	 * 
	 * @param file The file object to test.
	 * @return true if this file matches against ONE or MORE patterns.
	 */
	@Override
	public synchronized boolean match(File file) {
		if (!this.patterns.isEmpty()) {
			if (this.matchers == null) {
				this.loadMatchers();
			}
			String path = FileUtility.fixSeparators(file.getPath());
			String name = file.getName();
			for (Matcher m : matchers) {
				// The name is tried before the path for each pattern; any hit returns true at
				// once.
				if (m.reset(name).matches() || m.reset(path).matches()) {
					return true;
				}
			}
		}
		return false;
	}

	private void loadMatchers() {
		// The input is only a placeholder; each matcher is reset with the real input before use.
		String dummy = "";
		this.matchers = new Matcher[this.patterns.size()];
		int i = 0;
		for (Pattern pattern : this.patterns.values()) {
			this.matchers[i] = pattern.matcher(dummy);
			i++;
		}
	}

	/**
	 * Return a DeltaList object that can be used to update the given IPatternList to be equal with this one.
	 * 
	 * @param other The other IPatternList that you want to convert into this one.
	 * @return A DeltaList object.
	 */
	@Override
	public synchronized DeltaList<String> buildDeltaList(IPatternList other) {

		// Additions hold every pattern of this list, not just the new ones. Removals hold only
		// patterns the other list has and this one lacks, so merge can apply additions before
		// removals without undoing one with the other.
		DeltaList<String> ud = new DeltaList<String>();

		ud.getAdditions().addAll(this.getPatternStrings());
		for (String pattern : other.getPatternStrings()) {
			if (!this.contains(pattern)) {
				ud.getRemovals().add(pattern);
			}
		}
		return ud;
	}

	/**
	 * Apply the given DeltaList to this IPatternList object.
	 * 
	 * @param deltas The DeltaList object that contains updates.
	 */
	@Override
	public synchronized void merge(DeltaList<String> deltas) {

		List<String> additions = deltas.getAdditions();
		List<String> removals = deltas.getRemovals();

		for (String addition : additions) {
			this.addPattern(addition);
		}
		for (String removal : removals) {
			this.removePattern(removal);
		}
	}

	/**
	 * Utility method that can be used to escape regular expressions used by this object. If not escaped, then the pattern must exactly match a string for it
	 * to be considered a match.
	 * 
	 * @param unescaped The unescaped version of the pattern.
	 * @return The escaped version of the pattern.
	 */
	public static String escape(String unescaped) {
		if (!LangUtils.hasValue(unescaped)) {
			return unescaped;
		}
		// For example, escape("foo") gives "(?i).*\Qfoo\E($|/.*)". It matches "a/foo" and
		// "A/FOO/bar" but not "a/food".
		return ESCAPE_PREFIX + "\\Q" + unescaped + "\\E" + ESCAPE_SUFFIX;
	}

	/**
	 * Returns true if the given pattern looks like an escaped pattern.
	 * 
	 * @param exclude The value to to check.
	 * @return true if the pattern looks like an escaped pattern.
	 */
	public static boolean isEscaped(String exclude) {
		if (!LangUtils.hasValue(exclude)) {
			return false;
		}
		boolean escaped = exclude.startsWith(ESCAPE_PREFIX) && exclude.endsWith(ESCAPE_SUFFIX);
		return escaped;
	}

	/**
	 * Utility method that can be used to un-escape regular expressions used by this object. If not encoded, then the pattern must exactly match a string
	 * for it to be considered a match.
	 * 
	 * @param escaped The escaped version of the pattern.
	 * @return The unescaped version of the pattern.
	 */
	public static String unescape(String escaped) {
		// Prefix length 6 plus "\Q" and "\E" gives 10. A string of 10 characters or fewer is
		// returned unchanged. Only the suffix is checked; the first 8 characters are always
		// dropped.
		if (!LangUtils.hasValue(escaped) || escaped.length() <= (ESCAPE_PREFIX.length() + 2 + 2)) {
			return escaped;
		}
		boolean hasSuffix = escaped.endsWith(ESCAPE_SUFFIX);
		// For the 20-character escape of "foo", this takes characters 8 to 11, giving "foo".
		return escaped.substring(ESCAPE_PREFIX.length() + 2, escaped.length() - (hasSuffix ? ESCAPE_SUFFIX.length() + 2 : 2));
	}

	/**
	 * Strip out any invalid characters. This is baloney and should be adjusted as needed to work for the given Os.
	 * 
	 * @param path The path to clean.
	 * @param os The Os, which may be null.
	 * @return The cleaned up version (if needed).
	 */
	public static String stripInvalidFilenameCharacters(String path, Os os) {
		if (!LangUtils.hasValue(path)) {
			return path;
		}
		String cleanPath = path;
		// Only Windows paths are filtered; for any other or a null os the path is returned as
		// given.
		if (Os.Windows.equals(os)) {
			StringBuffer buf = new StringBuffer();
			for (int i = 0; i < path.length(); i++) {
				char c = path.charAt(i);
				if (FileUtility.isValidFilenameCharacter(c, os)) {
					buf.append(c);
				}
			}
			cleanPath = buf.toString();
		}
		return cleanPath;
	}

	/**
	 * Return a string dump.
	 */
	@Override
	public String toString() {
		return "" + this.patterns.values();
	}

	/**
	 * Return a checksum that represents all the unique patterns in this list.
	 * 
	 * @return A MD5Value object, representing a checksum of the patterns added.
	 */
	@Override
	public synchronized MD5Value getChecksum() {
		String checksumString = this.getChecksumGenerationString();
		return MD5Digest.generateChecksum(checksumString);
	}

	@Override
	public synchronized SHA256Value getSHA256Checksum() {
		String checksumString = this.getChecksumGenerationString();
		return SHA256Value.generateChecksum(checksumString);
	}
	
	private String getChecksumGenerationString() {
		// Sort the patterns so that the checksum is in exactly the same order every time.
		Set<String> sorted = new TreeSet<String>(this.patterns.keySet());
		StringBuffer buffer = new StringBuffer();
		for (String s : sorted) {
			buffer.append(s);
		}
		return buffer.toString();
	}

	/**
	 * Built from the checksum so it agrees with equals, which compares checksums.
	 */
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + this.getChecksum().hashCode();
		return result;
	}

	public boolean equals(Object obj) {
		if (obj instanceof IPatternList) {
			// Any IPatternList with the same checksum counts as equal, whatever its class.
			return this.getChecksum().equals(((IPatternList) obj).getChecksum());
		} else {
			return super.equals(obj);
		}
	}
}
