package com.inet.config.migrator;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationMigrator;
import com.inet.lib.json.Json;
import com.inet.logging.LogManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Migrates existing scheduler into a new config option to support task planner.
 * 
 */
public class SchedulerConfigurationMigrator implements ConfigurationMigrator
{
  /**
   * {@inheritDoc}
   */
  @Override
  public void migrate( Configuration config )
  {
    String schedulerConfig = config.get( ConfigKey.PLUGINS_ACTIVATED.getKey() );
    // migration not needed for fresh installed or when taskplanner is set already
    if( schedulerConfig == null || !schedulerConfig.contains( "scheduler" ) || schedulerConfig.contains( "taskplanner" ) )
    {
      return;
    }

    Map<String, Object> pluginMap;
    try
    {
      pluginMap = new Json().fromJson( schedulerConfig, Map.class );
    }
    catch( RuntimeException e )
    {
      // should not happen
      pluginMap = new HashMap<>();
      LogManager.getConfigLogger().error( e );
    }
    if( !Boolean.TRUE.equals( pluginMap.get( "scheduler" ) ) || pluginMap.get( "taskplanner" ) != null )
    {
      // no scheduler set
      // or there is already migrated to task planner 
      return;
    }
    pluginMap.put( "taskplanner", Boolean.TRUE );
    pluginMap.put( "taskplanner.reporting", Boolean.TRUE );
    schedulerConfig = new Json().toJson( pluginMap );
    config.put( ConfigKey.PLUGINS_ACTIVATED.getKey(), schedulerConfig );
    LogManager.getConfigLogger().info( "Migrate scheduler plugin: " + schedulerConfig );
  }

}
