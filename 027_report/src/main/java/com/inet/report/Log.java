package com.inet.report;

import java.io.PrintStream;

/**
 * Internal logging is performed using this class.
 */
public final class Log {

    static private StaticStreamLogger logger;

    public static String getVersion() {
        try {
            // For tests the version can be overridden by the system property test.versionOverride.
            String override = System.getProperty("test.versionOverride");
            if (override != null) {
                return override;
            }
        } catch (Throwable t) {
            // ignore here, the version from defaultVersion is used.
        }
        // Used when the property is not set or cannot be read.
        return defaultVersion() + "";
    }

    /**
     * Version number of the implementation.
     * 
     * @return the version number
     */
    private static String defaultVersion() {
        return "7.9.32";
    }

    /**
     * Sets the logger to use. Note that this is a static property, thus all streams log to the same location.
     * 
     * @param logger the logger, may not be null
     */
    public static void setLogger(final StaticStreamLogger logger) {
        // A null logger is rejected here because every other method calls the static logger
        // directly.
        if (logger == null) {
            throw new IllegalArgumentException("logger may not be null");
        }
        Log.logger = logger;
    }

    /**
     * Logs a fatal message.
     *
     * @param str the message which be logged
     */
    public static void logFatal(String str) {
        logger.fatal(str);
    }

    /**
     * Logs an error message.
     *
     * @param str the message which be logged
     */
    public static void logError(String str) {
        logger.error(str);
    }

    /**
     * Logs the given throwable instance as error.
     *
     * @param t the throwable which be logged
     */
    public static void logError(Throwable t) {
        logger.error(t);
    }

    /**
     * Logs a warning message.
     *
     * @param str the message which be logged
     */
    public static void logWarn(String str) {
        logger.warn(str);
    }

    /**
     * Logs the given throwable instance as warning.
     *
     * @param t the throwable which be logged
     */
    public static void logWarn(Throwable t) {
        logger.warn(t);
    }

    /**
     * Logs an information message.
     *
     * @param str the message which be logged
     */
    public static void logInfo(Object str) {
        logger.info(str);
    }

    /**
     * Logs a debug message.
     *
     * @param str the message which be logged
     */
    public static void logDebug(Object str) {
        logger.debug(str);
    }

    /**
     * Logs a paranoid message.
     *
     * @param str the message which be logged
     */
    public static void logParanoid(Object str) {
        logger.paranoid(str);
    }

    /**
     * retrieves if logging is enabled at all.
     *
     * @return true if logging is enabled, false otherwise
     */
    public static boolean isLogEnabled() {
        return logger.isEnabled();
    }

    /**
     * Logs a status message.
     *
     * @param str the message which be logged
     */
    static void logStatus(Object str) {
        logger.status(str);
    }

    /**
     * prints the stack trace of the specified throwable instance.
     *
     * @param t Throwable the throwable instance to print.
     * @see java.lang.Throwable#printStackTrace()
     */
    public static void logStackTrace(Throwable t) {
        logger.printStackTrace(t);
    }

    /**
     * Sets the log level of the logger.
     *
     * @param logLevel the new log level
     */
    public static void setLogLevel(int logLevel) {
        logger.setLogLevel(logLevel);
    }

    public static void resetLogger() {
        logger.reset();
    }

    /**
     * Returns the stream of the logger that is currently set.
     */
    public static PrintStream getLogStream() {
        return logger.getLogStream();
    }

    public static int getLogLevel() {
        return logger.getLogLevel();
    }

    /**
     * Sets the stream where log messages are written to.
     */
    public static void setLogStream(final PrintStream out) {
        logger.setLogStream(out);
    }
}
