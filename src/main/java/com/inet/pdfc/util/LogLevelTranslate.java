package com.inet.pdfc.util;

import com.inet.annotations.InternalApi;
import com.inet.logging.LogLevel;

/**
 * Helper to translate configured log level names into {@link LogLevel} values
 */
@InternalApi
public class LogLevelTranslate
{
    /**
     * Get the log level
     *
     * @param internalLogLevel as defined in config file
     * @return the matching log level
     */
    public static LogLevel getLogLevel( String internalLogLevel )
    {
        // A missing setting falls back to ERROR.
        if( internalLogLevel == null )
        {
            return LogLevel.ERROR;
        }
        internalLogLevel = internalLogLevel.trim();
        // The names "all" and "off" are matched ignoring case. Any other name must match a
        // LogLevel constant after upper-casing, and unknown names give ERROR.
        if( "all".equals( internalLogLevel.toLowerCase() ) )
        {
            return LogLevel.TRACE;
        }
        if( "off".equals( internalLogLevel.toLowerCase() ) )
        {
            return LogLevel.STATUS;
        }
        try
        {
            return LogLevel.valueOf( internalLogLevel.toUpperCase() );
        }
        catch( IllegalArgumentException ex )
        {
            return LogLevel.ERROR;
        }
    }
}
