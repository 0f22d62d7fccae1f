package com.inet.logging;

import com.inet.annotations.InternalApi;

/**
 * An configurable interface for logging
 *
 * @see LoggerFactory
 */
@InternalApi
public interface Logger {

    /**
     * Highest logging level
     */
    public int PARANOID = 4;

    /**
     * debug log level
     */
    public int DEBUG = 4;

    /**
     * info log level
     */
    public int INFO = 3;

    /**
     * warn log level
     */
    public int WARN = 2;

    /**
     * error log level
     */
    public int ERROR = 1;

    /**
     * fatal log level
     */
    public int FATAL = 0;

    /**
     * no log level
     */
    public int NONE = -1;

    /**
     * Logs a event of status relevance
     *
     * @param message the object to log
     */
    public void status( Object message );

    /**
     * Logs a event of status relevance
     *
     * @param subModule the sub module
     * @param message the object to log
     */
    public void status( String subModule, Object message );

    /**
     * Logs a event of debug relevance.
     *
     * @param message the object to log
     */
    public void debug( Object message );

    /**
     * Logs a event of debug relevance
     *
     * @param subModule the sub module
     * @param message the object to log
     */
    public void debug( String subModule, Object message );

    /**
     * Logs a error message.
     *
     * @param message the object to log
     */
    public void error( Object message );

    /**
     * Logs a error message.
     *
     * @param exception the exception that was thrown
     */
    default void error( Throwable exception ) {
        // Default only forwards; AbstractStaticLogger overrides it to downgrade client aborts.
        error( (Object)exception );
    }

    /**
     * Logs a error message that occurs in the given module.
     *
     * @param subModule the sub module
     * @param message the object to log
     */
    public void error( String subModule, Object message );

    /**
     * Logs a error message that occurs in the given module.
     *
     * @param subModule the sub module
     * @param exception the exception that was thrown
     */
    default void error( String subModule, Throwable exception ) {
        // Default only forwards with the module; no client-abort check here.
        error( subModule, (Object)exception );
    }

    /**
     * Logs a fatal message.
     *
     * @param message the object to log
     */
    public void fatal( Object message );

    /**
     * Logs a info message.
     *
     * @param message the object to log
     */
    public void info( Object message );

    /**
     * Logs a info message to a given sub module.
     *
     * @param subModule the sub module
     * @param message the object to log
     */
    public void info( String subModule, Object message );

    /**
     * Logs a warning message.
     *
     * @param message the object to log
     */
    public void warn( Object message );

    /**
     * Logs a warning message that occurs in the given module.
     *
     * @param subModule the sub module
     * @param message the object to log
     */
    public void warn( String subModule, Object message );

    /**
     * Sets the log level. A log level includes the magnitude above.
     * It must be in the range [-1,4].
     *
     * @param logLevel the log level
     */
    public void setLogLevel( int logLevel );

    /**
     * Get the log level
     *
     * @return the log level
     */
    public int getLogLevel();

    /**
     * Check if debug logging is active
     *
     * @return true, if debug logging is active
     */
    public boolean isDebug();

    /**
     * Check if info logging is active
     *
     * @return true, if info logging is active
     */
    public boolean isInfo();

    /**
     * Check if warning logging is active
     *
     * @return true, if warning logging is active
     */
    public boolean isWarning();

    /**
     * Check if error logging is active
     *
     * @return true, if error logging is active
     */
    public boolean isError();

}
