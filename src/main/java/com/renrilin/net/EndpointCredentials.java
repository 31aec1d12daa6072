/*
 * Mutable holder for a computer's numeric id, a login hash and an auth date;
 * EndpointLoginAuthenticator.fromEncodedCredentials creates these from parsed headers. The setters
 * do no validation, so a null loginHash or authDate can be stored.
 */
package com.renrilin.net;

public class EndpointCredentials {
    private long computerGuid;
    private String loginHash;
    /**
     * This is a boxed Long, so it can be null here even though the authenticator's header builder
     * rejects a null date.
     */
    private Long authDate;

    public EndpointCredentials(long computerGuid, String loginHash, Long authDate) {
        this.computerGuid = computerGuid;
        this.loginHash = loginHash;
        this.authDate = authDate;
    }

    public long getComputerGuid() {
        return computerGuid;
    }

    public void setComputerGuid(long computerGuid) {
        this.computerGuid = computerGuid;
    }

    public String getLoginHash() {
        return loginHash;
    }

    public void setLoginHash(String loginHash) {
        this.loginHash = loginHash;
    }

    public Long getAuthDate() {
        return authDate;
    }

    public void setAuthDate(Long authDate) {
        this.authDate = authDate;
    }

}
