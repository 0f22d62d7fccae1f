package com.inet.logging;

import com.inet.annotations.InternalApi;

/**
 * The Interface of all Loggers on the server and in common on the client.
 */
@InternalApi
public interface Logger {

    /**
     * The debug log level
     */
    static final int PARANOID = 4;

    /**
     * The debug log level
     */
    static final int DEBUG = 4;

    /**
     * The info log level
     */
    static final int INFO = 3;

    /**
     * The warning log level
     */
    static final int WARN = 2;

    /**
     * The error log level
     */
    static final int ERROR = 1;

    /**
     * The fatal log level
     */
    static final int FATAL = 0;

    /**
     * No log for this Logger.
     */
    static final int NONE = -1;

    /**
     * Log the object with an explicit logging level of 'FATAL'
     * @param message the message to be logged.
     */
    void status( Object message );

    /**
     * Log the object with an explicit logging level of 'DEBUG'
     * @param message the message to be logged.
     */
    void debug( Object message );

    /**
     * Log the object with an explicit logging level of 'ERROR'
     * @param message the message to be logged.
     */
    void error( Object message );

    /**
     * Log the object with an explicit logging level of 'FATAL'
     * @param message the message to be logged.
     */
    void fatal( Object message );

    /**
     * Log the object with an explicit logging level of 'INFO'
     * @param message the message to be logged.
     */
    void info( Object message );

    /**
     * Log the object with an explicit logging level of 'WARNING'
     * @param message the message to be logged.
     */
    void warn( Object message );

    /**
     * Set the loglevel for this logger, can be one of NONE, FATAL, ERROR, WARN, INFO, DEBUG or PARANOID. The value for
     * each level was defined in {@link Logger} as constant,
     * @param level the level to set for this logger.
     * @see #getLogLevel()
     */
    void setLogLevel( int level );

    /**
     * Get the log level that was set.
     * @return the level for this logger
     * @see #setLogLevel(int)
     */
    int getLogLevel();

    /**
     * Will this logger log on debug log level
     * @return true if the logger will log.
     */
    boolean isDebug();

    /**
     * Will this logger log on information log level
     * @return true if the logger will log.
     */
    boolean isInfo();

    /**
     * Will this logger log on warning log level
     * @return true if the logger will log.
     */
    boolean isWarning();

    /**
     * Will this logger log on error log level
     * @return true if the logger will log.
     */
    boolean isError();
}
