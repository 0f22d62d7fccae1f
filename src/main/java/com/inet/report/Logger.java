package com.inet.report;

/**
 * Simple logger interface.
 */
public interface Logger
{
    /**
     * Should be used to write the status of the server to the console ALWAYS (without flag)
     * @param o the status
     */
    public void status( Object o );

    /**
     * Write a debug message to logger
     * @param o the message
     */
    public void debug( Object o );

    /**
     * Write an error to logger
     * @param o the error
     */
    public void error( Object o );

    /**
     * Write a fatal error to logger
     * @param o the error
     */
    public void fatal( Object o );

    /**
     * Write an information message to logger
     * @param o the message
     */
    public void info( Object o );

    public void warn( Object o );

    /**
     * Before writing to logger you should check if the logger is enabled
     * @return true if the logger is enabled
     */
    public boolean isEnabled();

    /**
     * Sets the current log level 
     * @param logLevel the new log level
     */
    public void setLogLevel(int logLevel);
    
    /**
     * Returns the current log level
     * @return the current log level
     */
    public int getLogLevel();
    
    /**
     * Paranoid Debug Level
     * More and more informations in the logfiles
     * @param o the message
     */
    public void paranoid(Object o);
    
    //LOGLEVEL
    public static final int PARANOID = 4;
    public static final int DEBUG = 4;
    public static final int INFO = 3;
    public static final int WARN = 2;
    public static final int ERROR = 1;
    public static final int FATAL = 0;
}
