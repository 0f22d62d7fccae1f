package com.inet.report.config.structure.model.key;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The log levels per logger name, as stored as JSON in the setting log.levels. A name without an own level gets a
 * default: the core loggers the level of "Config", all others at most 1; no level is greater than 4.
 */
public class LogLevelsDefaults extends HashMap<String, Serializable> {

    private static final long serialVersionUID = 1L;

    @Override
    public Serializable get( Object key ) {
        Serializable value = super.get( key );
        if( value instanceof Number ) {
            return Integer.valueOf( Math.min( 4, ((Number)value).intValue() ) );
        }
        if( value != null ) {
            return value;
        }
        Serializable config = super.get( "Config" );
        int configLevel = config instanceof Number ? ((Number)config).intValue() : 1;
        int level;
        if( Arrays.asList( CoreLoggers.CORE_LOGGERS ).contains( key ) ) {
            level = config instanceof Number ? configLevel : 1;
        } else {
            level = configLevel < 1 ? 0 : 1;
        }
        return Integer.valueOf( Math.min( 4, level ) );
    }
}
