package com.renrilin.utils;

import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.SHA256Value;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

/**
 * contains needs the leading sign, so "+a" and "-a" are separate entries. addPattern appends, so
 * the list keeps insertion order. Because an interface method is public, implementations must
 * declare clone() public, since Object.clone is protected.
 */
public interface IPatternList
{
	/**
	 * Creates a deep copy of the pattern list
	 */
	Object clone();

	/**
	 * Removes all patterns from the pattern collection
	 */
	void clear();

	/**
	 * Sets the pattern list using the delimited patterns string
	 */
	void setPatterns(String patternDelimitedString);

	/**
	 * Sets the pattern list using a collection of patterns.
	 */
	void setPatterns(Collection<String> patternList);

	/**
	 * Returns a collection of pattern strings
	 */
	List<String> getPatternStrings();

	/**
	 * Returns a collection of pattern objects
	 */
	List<Pattern> getPatterns();

	/**
	 * Adds a pattern to the back of the pattern list
	 * 
	 * @param pattern the pattern to add, can be inclusive (i.e. leading '+'), or exclusive (i.e. leading '-')
	 */
	void addPattern(String pattern);

	/**
	 * Add patterns in the passed in patternList to the end of our patternList.
	 * 
	 * @param patternList the patterns to add to the end of our patternList.
	 */
	void addPatterns(IPatternList patternList);

	/**
	 * Removes the specified pattern from the pattern list
	 * 
	 * @param pattern the pattern to remove, can be inclusive (i.e. leading '+'), or exclusive (i.e. leading '-')
	 */
	void removePattern(String pattern);

	/**
	 * Determines if a given pattern string is in the pattern list One must provide the leading + or - to be found
	 * 
	 * @return true if the pattern is in the pattern list, false if not
	 */
	boolean contains(String pattern);

	/**
	 * Returns the number of patterns in the list
	 */
	int size();

	/**
	 * A convenience method for using the default pattern list
	 * 
	 * @param value the value to attempt to match against the patterns
	 * @return true if the value matches the patterns in the list, false otherwise
	 */
	boolean match(String value);

	/**
	 * A convenience method for using the default pattern list
	 * 
	 * @param file the file to attempt to match against the patterns
	 * @return true if the file matches the patterns in the list, false otherwise
	 */
	boolean match(File file);

	/**
	 * Like getSHA256Checksum, this is derived from the patterns currently in the list.
	 */
	MD5Value getChecksum();

	/**
	 * Gets a SHA-256 checksum representation of the patterns in the list.
	 * 
	 * @return - a SHA-256 checksum of the patterns
	 */
	SHA256Value getSHA256Checksum();

	/**
	 * Compare the pattern list and given pattern list to build the change list. Change list contains a list of add/del
	 * events representing the changes to be made.
	 * 
	 * @param newPatterns The collection that the changes should be based on.
	 * @return the add and delete actions needed to bring these results into line with the {@code newPatterns}
	 */
	DeltaList<String> buildDeltaList(IPatternList newPatterns);

	/**
	 * Merges results with the "delta" list, calculated with #buildDeltaList
	 */
	void merge(DeltaList<String> delta);

	/**
	 * Object already supplies equals, so redeclaring it here does not force implementations to
	 * override it. hashCode is not redeclared.
	 */
	@Override
	boolean equals(Object obj);

	/**
	 * As with equals, Object's default satisfies this, so implementations need not override it.
	 */
	@Override
	String toString();

}
