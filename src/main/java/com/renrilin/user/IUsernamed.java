package com.renrilin.user;

/**
 * Users that have a username should implement this interface.
 */
public interface IUsernamed {

    /**
     * Implementations decide whether the username may be null or empty.
     */
    public String getUsername();

}
