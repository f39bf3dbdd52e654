package com.ibm.ts.deployment.exception;

/**
 * Used to indicate an error that occurred during
 * export or import processing when the command
 * line arguments contained invalid values or were
 * insufficiently specified.
 *
 */
public class TsarArgumentException extends Exception {
  /**
   * Thrown when the export or import arguments are missing or hold invalid values; this form
   * carries no message.
   */
  public TsarArgumentException() {
  }

  public TsarArgumentException(String message) {
    super(message);
  }

  public TsarArgumentException(Throwable cause) {
    super(cause);
  }

  /**
   * Keeps the underlying failure as the cause so it can still be traced.
   */
  public TsarArgumentException(String message, Throwable cause) {
    super(message, cause);
  }
}
