/*
 * Checked exception whose four constructors pass an optional message and cause straight to
 * Exception, so callers must declare or catch it.
 */
package com.ibm.ts.deployment.exception;

/**
 * Exception thrown when a Version is invalid.
 */
public class TSVersionException extends Exception {
  public TSVersionException() {
  }

  public TSVersionException(String message) {
    super(message);
  }

  public TSVersionException(Throwable cause) {
    super(cause);
  }

  public TSVersionException(String message, Throwable cause) {
    super(message, cause);
  }
}
