/*
 * Formats a byte array as lowercase hex for log messages.
 */
package com.renrilin.utils;

public class PrettyPrinter {

    /**
     * Method to print byte values. Used for logging.
     * 
     * @return String to print
     */
    public static String dumpString( byte[] value ) {
        if( value == null )
            return "(null)";

        StringBuffer hexString = new StringBuffer();
        for( int i = 0; i < value.length; i++ ) {
            // The mask makes negative bytes print as two digits, so -1 becomes ff, and the padding
            // turns 10 into 0a. A space follows every fourth byte, and trim removes a trailing
            // one, so five bytes 1..5 give 01020304 05.
            String hexValue = Integer.toHexString( ( value[i] & 0xFF ) );
            while( hexValue.length() < 2 )
                hexValue = "0" + hexValue;
            hexString.append( hexValue );
            if( ( i + 1 ) % 4 == 0 )
                hexString.append( " " );
        }

        return hexString.toString().trim();
    }
}
