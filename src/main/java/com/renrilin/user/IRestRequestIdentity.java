package com.renrilin.user;

/**
 * An identity that can authorize a REST request by supplying the value of its HTTP Authorization header.
 * <p/>
 * The returned value is whatever follows "Authorization:" in the HTTP request; the header name itself is not part of
 * it.
 */
public interface IRestRequestIdentity {

    /**
     * @return The value of the HTTP Authorization request header for the constructed {@link IRestRequestIdentity}
     */
    String httpAuthorizationHeader();
}
