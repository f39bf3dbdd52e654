package com.ibm.ts.xml.databinding;

/**
 * Stand-in for the server's databinding exception: binding XML to objects or back failed.
 */
public class DatabindingException extends Exception {

    public DatabindingException(String message, Throwable cause) {
        super(message, cause);
    }
}
