/*
 * Rewrites URL strings so that they use the https scheme, whatever scheme they had before.
 */
package com.renrilin.utils;

/**
 * Utility class to help make API requests more secure by prioritizing https endpoints.
 */
public class SslUtils {

    private static final String HTTPS_PREFIX = "https://";
    private static final String PROTOCOL_DELIMITER = "://";
    public static final String API_RESOURCE_PATH = "/c42api/v3";

    public String convertToHttps( String urlString ) {
        if( org.apache.commons.lang3.StringUtils.isBlank( urlString ) ) {
            return urlString;
        }
        if( urlString.toLowerCase().startsWith( HTTPS_PREFIX ) ) {
            return urlString;
        }
        if( urlString.contains( PROTOCOL_DELIMITER ) ) {
            String[] parts = urlString.split( PROTOCOL_DELIMITER, 2 );
            return HTTPS_PREFIX + parts[1];
        }
        return HTTPS_PREFIX + urlString;
    }

}
