package com.ibm.ts.deployment.exception;

/**
 * Used to indicate an error that occurred during
 * import processing.
 *
 *
 */
public class TsarImportException extends Exception {
  /**
   * No message or cause is recorded by this constructor.
   */
  public TsarImportException() {
  }

  public TsarImportException(String message) {
    super(message);
  }

  public TsarImportException(Throwable cause) {
    super(cause);
  }

  /**
   * Every migrator wraps its parse, write and data errors in this type with a message ID.
   */
  public TsarImportException(String message, Throwable cause) {
    super(message, cause);
  }
}
