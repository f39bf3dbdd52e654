package com.ibm.ts.snm.common.jaxrpc.exception;

/**
 * Stand-in for the SNM service's ImplementationException: the store could not do what was asked.
 */
public class ImplementationException extends Exception {

    public ImplementationException(String message, Throwable cause) {
        super(message, cause);
    }
}
