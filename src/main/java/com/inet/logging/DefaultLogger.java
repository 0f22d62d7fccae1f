package com.inet.logging;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;

import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The DefaultLogger which uses a Config to override the logging levels for the category names.
 */
class DefaultLogger extends StaticLogger {

    /**
     * Stays null until the pool task has run; until then loggers keep their current level.
     */
    private static ConfigValue<Boolean> engineEnabled;

    private static ConfigValue<LogLevelsDefaults> levelsConfig;

    static {
        // The ConfigValues are created asynchronously; each change refreshes the log levels of all loggers.
        ForkJoinPool.commonPool().execute(() -> {
            engineEnabled = new ConfigValue<Boolean>(ConfigKey.LOG_ENGINE) {
                @Override
                protected void setValue(@Nullable String strValue) throws IllegalArgumentException {
                    super.setValue(strValue);
                    // The field is assigned again here because setValue can run inside the super
                    // constructor, before the outer assignment happens.
                    engineEnabled = this;
                    DefaultLogger.refreshLoggers();
                }
            };

            levelsConfig = new ConfigValue<LogLevelsDefaults>(ConfigKey.LOG_LEVELS) {
                @Override
                protected void setValue(@Nullable String strValue) throws IllegalArgumentException {
                    super.setValue(strValue);
                    levelsConfig = this;
                    DefaultLogger.refreshLoggers();
                }
            };
        });
    }

    /**
     * @param name the logger name (e.g. the qualified class name of the class)
     */
    DefaultLogger(@Nonnull String name) {
        super(name);
        applyLogLevel();
    }

    /**
     * Reapplies the log level of all loggers created by the {@link LogManager#getLogger(String)} method.
     */
    static void refreshLoggers() {
        // Every logger that LogManager returns here is cast to DefaultLogger.
        for (String loggerName : LogManager.getCreatedLoggerNames()) {
            ((DefaultLogger)LogManager.getLogger(loggerName)).applyLogLevel();
        }
    }

    private void applyLogLevel() {
        if (engineEnabled == null || levelsConfig == null || levelsConfig.get() == null) {
            return; // Config is not ready
        }
        // -1 is applied as the level when the log engine is disabled.
        int logLevel = engineEnabled.get() ? levelsConfig.get().get(getName()) : -1;
        setLogLevel(logLevel);
    }
}
