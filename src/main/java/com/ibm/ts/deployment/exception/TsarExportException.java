package com.ibm.ts.deployment.exception;

/**
 * Used to indicate an error that occurred during
 * export processing.
 *
 */
public class TsarExportException extends Exception {
  /**
   * No message or cause is recorded by this constructor.
   */
  public TsarExportException() {
  }

  public TsarExportException(String message) {
    super(message);
  }

  public TsarExportException(Throwable cause) {
    super(cause);
  }

  /**
   * Wraps a lower-level failure while adding an export-specific message.
   */
  public TsarExportException(String message, Throwable cause) {
    super(message, cause);
  }
}
