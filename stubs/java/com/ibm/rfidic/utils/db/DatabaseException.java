package com.ibm.rfidic.utils.db;

/**
 * Stand-in for the server's database exception.
 */
public class DatabaseException extends Exception {

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
