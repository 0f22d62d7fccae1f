package com.inet.logging;

/**
 * A definition of all predefined log levels
 */
public enum LogLevel {

    /**
     * Log level for status messages
     */
    STATUS("STATUS", Logger.FATAL),

    /**
     * Log level for error message
     */
    FATAL("FATAL", Logger.FATAL),

    /**
     * Log level for error message
     */
    ERROR("ERROR", Logger.ERROR),

    /**
     * Log level for warnings
     */
    WARN("WARN", Logger.WARN),

    /**
     * Log level for technical information
     */
    INFO("INFO", Logger.INFO),

    /**
     * Log level for technical details
     */
    DEBUG("DEBUG", Logger.DEBUG),

    /**
     * Log level for technical details
     */
    TRACE("TRACE", Logger.DEBUG);

    private final String label;

    private final int value;

    /**
     * Define a new Logging Level
     *
     * @param name the Logging message required for this level
     * @param value the integer level value for the LogLevel
     * @see Logger#getLogLevel()
     */
    private LogLevel( String name, int value ) {
        // Labels are forced to exactly six characters so log columns line up, e.g. "WARN" becomes
        // "WARN  " and a longer name is cut to six.
        if( name.length() > 6 )
        {
            this.label = name.substring( 0, 6 );
        }
        else
        {
            // The spaces literal must hold at least six characters, otherwise short names throw
            // StringIndexOutOfBoundsException.
            this.label = name + "      ".substring( 0, 6 - name.length() );
        }
        this.value = value;
    }

    /**
     * Returns the padded label, so a level printed in a log line always takes six characters.
     */
    @Override
    public String toString() {
        return label;
    }

    /**
     * Get the int value of the log level that is used for {@link Logger#setLogLevel(int)}}
     *
     * @return the value of the log level used for {@link Logger#setLogLevel(int)}}, never negative.
     * @see Logger#getLogLevel()
     */
    public int getValue() {
        return value;
    }
}
