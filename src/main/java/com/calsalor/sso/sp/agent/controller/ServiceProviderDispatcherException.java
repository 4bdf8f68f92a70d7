/*
 * A checked exception that holds only a message, so callers of the dispatcher must catch or
 * declare it.
 */
package com.calsalor.sso.sp.agent.controller;

/**
 * Raised by {@link ServiceProviderDispatcher} for a request that none of its paths serves.
 */
public class ServiceProviderDispatcherException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServiceProviderDispatcherException(String message) {
        super(message);
    }
}
