/*
 * Converts a configuration that holds only the single log level into the per-logger log levels
 * setting. Every core logger gets the old level, capped, plus the Jetty logger when server logging
 * is on, and the result is written back as JSON.
 */
package com.inet.logging.impl;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationMigrator;
import com.inet.lib.json.Json;
import com.inet.logging.CoreLoggers;
import com.inet.logging.LogLevelsDefaults;
import com.inet.config.ConfigKey;

/**
 * Migrate logLevel to logLevels if just logLevel is present.
 */
public class LogLevelMigrator implements ConfigurationMigrator {

  /**
   * {@inheritDoc}
   */
  @Override
  public void migrate(Configuration config) {
    // Runs only when the new key is absent and the old one present; since the result is stored
    // under the new key, a second run does nothing.
    if ((config.get(ConfigKey.LOG_LEVELS.getKey()) == null) && (config.get(ConfigKey.LOG_LEVEL.getKey()) != null)) {
      String logLevelStr = config.get(ConfigKey.LOG_LEVEL.getKey(), ConfigKey.LOG_LEVEL.getDefault());
      String logServerStr = config.get(ConfigKey.LOG_SERVER.getKey(), ConfigKey.LOG_SERVER.getDefault());
      // The new key was just found absent, so this reads its default JSON as the base map.
      String logLevelsStr = config.get(ConfigKey.LOG_LEVELS.getKey(), ConfigKey.LOG_LEVELS.getDefault());
      LogLevelsDefaults logLevels = new Json().fromJson(logLevelsStr, LogLevelsDefaults.class);
      try {
        // For example "6" becomes 4 and "2" stays 2.
        Integer logLevel = Integer.valueOf(logLevelStr);
        // the migrated level is capped at 4
        if (logLevel > 4) {
          logLevel = 4;
        }
        for (String logger : CoreLoggers.CORE_LOGGERS) {
          logLevels.put(logger, logLevel);
        }
        // Parsed only after the level parsed, so a bad level also leaves Jetty unset.
        boolean isServerLog = Boolean.parseBoolean(logServerStr);
        if (isServerLog) {
          logLevels.put("Jetty", logLevel);
        }
      } catch (NumberFormatException e) {
        // ignore this exception
      }
      // A non-numeric level skips all puts, so the default levels are written unchanged.
      config.put(ConfigKey.LOG_LEVELS.getKey(), new Json().toJson(logLevels));
    }
  }

}
