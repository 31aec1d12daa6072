package com.renrilin.utils;

import org.apache.commons.lang3.StringUtils;

/**
 * Class to validate text input regardless of the source.
 * 
 */
public class TextInputValidator
{

    /**
     * returns true if the untrustedInput is blank or contains no markup
     * 
     * @param untrustedInput
     * @return true if the input is considered safe
     */
    public boolean isInputXSSSafe( String untrustedInput )
    {
        // Whitespace-only or null input is accepted without checking for markup.
        if( StringUtils.isBlank( untrustedInput ) )
        {
            return true;
        }

        // check for markup, if there the input fails validation
        HTMLSanitizer htmlSanitizer = new HTMLSanitizer();
        if( htmlSanitizer.containsMarkup( untrustedInput ) )
        {
            return false;
        }
        return true;
    }

    /**
     * @param input
     * @param maxAllowed a non-negative integer
     * @return true iff, if the given input has length less than or equal to maxAllowed
     * @throws IllegalArgumentException If maxAllowed is negative
     */
    public boolean isValidLength( final String input, final int maxAllowed ) throws IllegalArgumentException
    {
        return isValidLength( input, 0, maxAllowed );
    }

    /**
     * @param input
     * @param minAllowed a non-negative integer
     * @param maxAllowed a non-negative integer
     * @return true iff, if the given input has length within the range [minAllowed, maxAllowed]; otherwise false
     * @throws IllegalArgumentException If at least one of minAllowed or maxAllowed is negative.
     */
    public boolean isValidLength( final String input, final int minAllowed, final int maxAllowed )
        throws IllegalArgumentException
    {
        // Zero is allowed for both bounds; only negatives throw. If minAllowed exceeds maxAllowed,
        // the result is always false.
        verifyIntArgIsPositive( minAllowed );
        verifyIntArgIsPositive( maxAllowed );
        // Null is measured as the empty string. For example, isValidLength(null, 0, 5) is true and
        // isValidLength(null, 1, 5) is false.
        String str = StringUtils.defaultIfEmpty( input, "" );
        return str.length() >= minAllowed && str.length() <= maxAllowed;
    }

    private void verifyIntArgIsPositive( final int arg ) throws IllegalArgumentException
    {
        if( arg < 0 )
        {
            throw new IllegalArgumentException( "Min/Max arguments must be positive integers." );
        }
    }
}
