package com.inet.logging;

import java.util.HashMap;

/**
 * Some default level for names that does not have a predefined log level in the properties.
 *
 */
public class LogLevelsDefaults extends HashMap<String, Integer>
{

    /**
     * Looks up a level for a logger name without its own setting. Core loggers inherit the Config
     * level; others get 1, or 0 when Config is below 1. Every result is capped at 4, e.g. a stored
     * 7 returns 4.
     */
    @Override
    public Integer get( Object key )
    {
        Integer value = super.get( key );
        if( value == null )
        {
            Integer config = super.get( "Config" );
            // Core loggers with no Config entry default to 1.
            if( CoreLoggers.CORE_LOGGERS.contains( key ) )
            {
                value = config == null ? 1 : config;
            }
            else if( config == null )
            {
                value = 1;
            }
            else if( config.intValue() < 1 )
            {
                value = 0;
            }
            else
            {
                value = 1;
            }
        }
        // limit the max log level
        if( value.intValue() > 4 )
        {
            value = 4;
        }
        return value;
    }
}
