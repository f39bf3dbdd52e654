package com.ibm.ts.deployment.exception;

/**
 * Used to indicate that an exception occurred during work with the
 * JAXB objects that reperesent tsar files during export or import
 * processing.
 *
 */
public class TSDeployJAXBException extends Exception {
  /**
   * Carries no message and no cause; callers that need context should use one of the other
   * constructors.
   */
  public TSDeployJAXBException() {
  }

  public TSDeployJAXBException(String message) {
    super(message);
  }

  /**
   * The message is taken from the cause's toString when a cause is given.
   */
  public TSDeployJAXBException(Throwable cause) {
    super(cause);
  }

  public TSDeployJAXBException(String message, Throwable cause) {
    super(message, cause);
  }
}
