package epcglobal.epcisquery.v1;

/**
 * Stand-in for the EPCIS query service's ImplementationException: the service could not do
 * what was asked.
 */
public class ImplementationException extends Exception {

    public ImplementationException(String message, Throwable cause) {
        super(message, cause);
    }
}
