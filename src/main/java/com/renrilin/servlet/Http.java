package com.renrilin.servlet;

/**
 *
 * Provides static values for dealing with HTTP and HTTPS.
 *
 */
public interface Http {

    public static final String HTTP_PROTOCOL = "http";
    public static final String HTTPS_PROTOCOL = "https";
    /**
     * Default ports for the two schemes above.
     */
    public static final int HTTP_PORT = 80;
    public static final int HTTPS_PORT = 443;
    /**
     * Kept separate from HTTPS_PORT.
     */
    public static final int INTERNAL_HTTPS_PORT = 8443;

}
