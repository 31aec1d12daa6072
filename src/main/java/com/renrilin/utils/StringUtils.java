package com.renrilin.utils;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.stream.Collectors;

public class StringUtils {

    private StringUtils() {
    }

    /**
     * Regexes must match the whole source, as String.matches requires. A null source or collection
     * gives false here and in matchesAny, so for null the two are not negations of each other. An
     * empty collection gives true here.
     */
    public static final boolean matchesNone( String source, Collection<String> regexes ) {

        if( source == null || regexes == null ) {
            return false;
        } else {
            for( String regex : regexes ) {
                if( source.matches( regex ) ) {
                    return false;
                }
            }
            return true;
        }
    }

    public static final boolean matchesNone( String source, String... regexes ) {

        return matchesNone( source, Lists.newArrayList( regexes ) );
    }

    public static final boolean matchesAny( String source, Collection<String> regexes ) {

        if( source == null || regexes == null ) {
            return false;
        } else {
            for( String regex : regexes ) {
                if( source.matches( regex ) ) {
                    return true;
                }
            }
            return false;
        }
    }

    public static final boolean matchesAny( String source, String... regexes ) {

        return matchesAny( source, Lists.newArrayList( regexes ) );
    }

    /**
     * Keeps every capital plus the first lengthOfWords characters of each word, counting the
     * capital. E.g. ("getFooBar", -1, 2) gives "geFoBa", and with limit 4 it gives "geFo". A
     * negative limit means no limit.
     */
    public static String abbreviateCamelCase( String toBeAbbreviated, int abbreviationLimit, int lengthOfWords ) {

        if( toBeAbbreviated == null )
            return null;

        boolean careAboutLimit = abbreviationLimit >= 0;

        StringBuilder sb = new StringBuilder();

        int wordIndex = 0;
        int fullStringLength = toBeAbbreviated.length();
        for( int i = 0; i < fullStringLength; i++ ) {
            if( sb.length() == abbreviationLimit && careAboutLimit ) {
                break;
            }
            char nextChar = toBeAbbreviated.charAt( i );
            if( Character.isUpperCase( nextChar ) ) {
                sb.append( nextChar );
                wordIndex = 1;
            } else {
                if( wordIndex < lengthOfWords ) {
                    sb.append( nextChar );
                    wordIndex++;
                }
            }
        }

        return sb.toString();
    }

    public static String replaceLastInstanceOfCharacter( String string, char oldCharacter, char newCharacter ) {

        int index = string.lastIndexOf( oldCharacter );

        if( index == -1 ) { // If the character isnt there, we dont need to replace
            return string;
        }

        return replaceCharacterAtIndex( string, index, newCharacter );
    }

    /**
     * E.g. ("abc", 1, 'x') gives "axc".
     */
    public static String replaceCharacterAtIndex( String string, int index, char character ) {

        final int length = string.length();

        if( index < 0 || index >= length ) {
            throw new IllegalArgumentException(
                            "Index " + index + " is outside the bounds of the string, " + string );
        }

        return new StringBuilder().append( string, 0, index ) // the part of the string before the index.
                        .append( character ) // The character we want inserted at this position
                        .append( string, index + 1, length ) // The part of the string after the index.
                        .toString();
    }

    /**
     * Joins the given collection of objects with the provided delimiter. The objects in the collection are each
     * converted to Strings by calling toString() on them
     * 
     * @param source
     * @param delimiter The delimiter to join each element with. For no delimiter, send the empty string (""). This will
     *        be the leading delimiter if {@code prefixWithDelimiter} is true
     * @param prefixWithDelimiter if true, the resulting String will be prefixed using the given delimiter
     * @return a String containing each element of the collection, separated by the given delimiter (that is, if
     *         {@code prefixWithDelimiter} is true, the delimiter will appear before the first element as well).
     */
    public static final String join( Collection<?> source, String delimiter, boolean prefixWithDelimiter ) {

        // A null element throws NullPointerException. E.g. ([1, 2], ",", true) gives ",1,2"; an
        // empty collection with the prefix gives just the delimiter.
        String joinedString = source.stream().map( it -> it.toString() ).collect( Collectors.joining( delimiter ) );
        return prefixWithDelimiter ? ( delimiter + joinedString ) : joinedString;
    }
}
