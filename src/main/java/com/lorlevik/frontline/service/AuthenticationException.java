package com.lorlevik.frontline.service;

/**
 * AuthenticationException is thrown when the user is not authenticated.
 */
public class AuthenticationException extends RuntimeException {

    /**
     * Unchecked, so callers need not declare it.
     */
    public AuthenticationException() {
        this("User is not authenticated");
    }

    /**
     * Protected so subclasses can supply their own message.
     */
    protected AuthenticationException(String message) {
        super(message);
    }
}
