package com.ibm.rfidic.utils.logger;

/**
 * Stand-in for the server's logger, on java.util.logging.
 */
public class Logger {

    private final java.util.logging.Logger logger;

    private Logger(java.util.logging.Logger logger) {
        this.logger = logger;
    }

    public static Logger getLogger(Class<?> cls) {
        return new Logger(java.util.logging.Logger.getLogger(cls.getName()));
    }

    public void error(Object message) {
        logger.severe(String.valueOf(message));
    }
}
