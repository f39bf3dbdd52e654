package com.ibm.ts.utils.exceptions;

/**
 * Stand-in for the server's file exception: a file operation failed.
 */
public class TSFileException extends Exception {

    public TSFileException(String message) {
        super(message);
    }

    public TSFileException(String message, Throwable cause) {
        super(message, cause);
    }
}
