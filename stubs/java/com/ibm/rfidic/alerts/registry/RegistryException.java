package com.ibm.rfidic.alerts.registry;

/**
 * Stand-in for the server's alert registry exception.
 */
public class RegistryException extends Exception {

    public RegistryException(String message, Throwable cause) {
        super(message, cause);
    }
}
