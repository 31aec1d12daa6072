package com.renrilin.messaging.security;

/**
 * 
 * Secure message interface. 
 */
public interface ISecureMessage {
}
