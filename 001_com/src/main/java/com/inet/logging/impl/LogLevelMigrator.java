/*
 * Converts the old single log level into the per-logger level map stored as JSON, and does so only
 * when an old level exists and no map has been written yet. It reads the old level and the server
 * logging flag, starts from the default map, and gives the level to every core logger and, if the
 * flag is true, to Jetty. The result is written back under the new key.
 */
package com.inet.logging.impl;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationMigrator;
import com.inet.lib.json.Json;
import com.inet.config.ConfigKey;
import com.inet.report.config.structure.model.key.CoreLoggers;
import com.inet.report.config.structure.model.key.LogLevelsDefaults;

/**
 * Helper to migrate the old single log level setting to the new {@link LogLevelsDefaults}
 */
public class LogLevelMigrator implements ConfigurationMigrator {

    /**
     * {@inheritDoc}
     */
    @Override
    public void migrate( Configuration config ) {
        // Writing the map at the end makes every later call return here, so the migration happens
        // once.
        if( config.get( ConfigKey.LOG_LEVELS.getKey() ) != null || config.get( ConfigKey.LOG_LEVEL.getKey() ) == null ) {
            return;
        }
        String level = config.get( ConfigKey.LOG_LEVEL.getKey(), ConfigKey.LOG_LEVEL.getDefault() );
        String logServer = config.get( ConfigKey.LOG_SERVER.getKey(), ConfigKey.LOG_SERVER.getDefault() );
        // The new key was checked to be unset, so this always yields the default map.
        String oldLevels = config.get( ConfigKey.LOG_LEVELS.getKey(), ConfigKey.LOG_LEVELS.getDefault() );

        LogLevelsDefaults levels = new Json().fromJson( oldLevels, LogLevelsDefaults.class );
        try {
            Integer logLevel = Integer.valueOf( level );
            // Levels above 4 are clamped, e.g. an old level 6 is stored as 4.
            if( logLevel > 4 ) {
                logLevel = 4;
            }
            for( String logger : CoreLoggers.CORE_LOGGERS ) {
                levels.put( logger, logLevel );
            }
            if( Boolean.parseBoolean( logServer ) ) {
                levels.put( "Jetty", logLevel );
            }
        } catch( NumberFormatException e ) {
            // non-numeric level: the default levels are stored unchanged
        }
        config.put( ConfigKey.LOG_LEVELS.getKey(), new Json().toJson( levels ) );
    }

}
