package com.ibm.ts.snm.common.jaxrpc.exception;

/**
 * Stand-in for the SNM service's DeleteFailureException: an item to delete is not stored.
 */
public class DeleteFailureException extends Exception {

    public DeleteFailureException(String message) {
        super(message);
    }
}
