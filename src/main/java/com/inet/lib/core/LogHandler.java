package com.inet.lib.core;

/**
 * Receives the log output of the library classes; {@link LibBase} hands its messages to the current handler.
 */
public interface LogHandler {

    /**
     * Logs an error.
     * @param message the message
     */
    public void error( String message );

    /**
     * Logs a warning.
     * @param message the message
     */
    public void warn( String message );

    /**
     * Logs an information.
     * @param message the message
     */
    public void info( String message );

    /**
     * Logs a debug message.
     * @param message the message
     */
    public void debug( String message );

    /**
     * Resets the handler, e.g. when the library is reset.
     */
    public void reset();
}
