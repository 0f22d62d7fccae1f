package com.inet.report.logging;

/**
 * Debug and info interface with different severity levels:
 * fatal      : highest severity level,
 * error      : a non fatal error occurs, perhaps an aborted command, but the system is still running as usual.
 * warn       : Nothing explicitly wrong, but there may been something unwanted, that may lead to a wrong result. 
 *                - unknown db types, or something interesting for workshop analysis
 * info       : this shows clients connections and queries
 * debug      : Very detailed logs, which is intended only for development.
 * status     : Status messages independent of {@link #getLogLevel( )}.
 *  
 *  These levels form a lattice defined by the "is enabled for" relationship:
 * 
 * a level l1 is "enabled for" level l2, iff l1 <= l2.
 * 
 * So the following are true:
 * 
 * FATAL is enabled for everything
 * INFO is enabled for WARN, ERROR, FATAL, and INFO, but not for DEBUG.
 *  
 */
public interface Logger {
    /** Most detailed log level, same as DEBUG */
    public static final int PARANOID = 4;

    /** Debug log level: DEBUG */
    public static final int DEBUG = 4;

    /** System information log level: INFO */
    public static final int INFO = 3;

    /** Warning log level: WARN */
    public static final int WARN = 2;

    /** Default log level: ERROR */
    public static final int ERROR = 1;

    /** Fatal log level: FATAL */
    public static final int FATAL = 0;

    /**
     * Status info. This will be used for the loading circle inside the designer on top and context relevant status massages.
     * 
     * @param message the message
     */
    public void status( Object message );

    /**
     * Debug level log. Detailed debug information.
     * 
     * @param message the message
     */
    public void debug( Object message );

    /**
     * Error log level. One command or option execution has failed, the designer or report engine will work anyway.
     * 
     * @param message the message
     */
    public void error( Object message );

    /**
     * Fatal log level. The current command, or designer or report engine may not work anymore or not with full functionality,
     * perhaps The designer has to be restarted for full function.
     * 
     * @param message the message
     */
    public void fatal( Object message );

    /**
     * Usefull detailed information, perhaps the database schema, or the sql command and values that will be used. 
     * 
     * @param message the message
     */
    public void info( Object message );

    /**
     * Warning, Hint to a possible wrong report, or engine like unknown db type.
     * 
     * @param message the message
     */
    public void warn( Object message );

    /**
     * Tells if this logger is enabled or not.
     * <br>In most cases, this method is called with a  if(..) test, to avoid expansive 
     * calculations that are only necessary in order to build the log massage.
     *
     * @return true if this logger is enabled
     */
    public boolean isEnabled();

    /**
     * Set the debug level. One of {@link #DEBUG}, {@link #INFO}, {@link #WARN}, {@link #ERROR} or {@link #FATAL}.
     *
     * @param anInt the log level
     */
    public void setLogLevel( int anInt );

    /**
     * Returns the log level to be effective
     *
     * @return the effective log level
     */
    public int getLogLevel();

}
