package com.inet.logging;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.annotation.Nullable;

/**
 * A logging handler that redirects log messages from Java log to a {@link Logger}.
 */
public class JavaLogHandler extends Handler {

    private static final Set<JavaLogHandler> handlers = ConcurrentHashMap.newKeySet();

    private static final ConfigValue<LogLevelsDefaults> levelsConfig;

    static {
        levelsConfig = new ConfigValue<LogLevelsDefaults>(ConfigKey.LOG_LEVELS) {

            @Override
            protected void setValue(@Nullable String strValue) throws IllegalArgumentException {
                super.setValue(strValue);
                // A change to the levels config updates the Java level of every registered
                // handler.
                for (JavaLogHandler handler : handlers) {
                    handler.applyLogLevel();
                }
            }
        };
    }
    private final java.util.logging.Logger javaLogger;

    private final Logger inetLogger;

    /**
     * Creates a new JavaLogHandler, that redirects messages to the given logger.<br>
     * This sample redirects the messages of a Java logger:
     * 
     * <pre>
     * {@code
     * Logger.getLogger("org.apache.catalina.core.StandardHost").setUseParentHandlers(false);
     * new JavaLogHandler("org.apache.catalina.core.StandardHost", LogManager.getLogger("org.apache.catalina.core.StandardHost"));
     * }
     * </pre>
     *
     * @param javaLoggerName the name of the java logger used as source
     * @param inetLogger destination logger
     */
    public JavaLogHandler(String javaLoggerName, Logger inetLogger) {
        this.javaLogger = java.util.logging.Logger.getLogger(javaLoggerName);
        this.inetLogger = inetLogger;
        javaLogger.addHandler(this);
        // Handlers are never removed, so each instance stays registered for the life of the JVM.
        handlers.add(this);
        applyLogLevel();
    }

    private void applyLogLevel() {
        Level level;
        switch (inetLogger.getLogLevel()) {
            // Maps the logger's numeric levels to Java levels; any unknown value turns the Java
            // logger off.
            case 1: // error
                level = Level.SEVERE;
                break;
            case 2: // warning
                level = Level.WARNING;
                break;
            case 3: // info
                level = Level.INFO;
                break;
            case 4: // debug
                // Debug opens ALL, so FINE and lower records reach the logger and are sent to
                // debug.
                level = Level.ALL;
                break;
            case 0: // off
            default:
                level = Level.OFF;
                break;
        }
        javaLogger.setLevel(level);
    }

    @Override
    public void close() {
        // do not close
    }

    @Override
    public void flush() {
        // do not need a flush
    }

    @Override
    public void publish(LogRecord record) {
        Level level = record.getLevel();
        logAtLevel(level, record.getMessage());
        // The message and the throwable are forwarded as two separate entries; null parts are
        // skipped.
        logAtLevel(level, record.getThrown());
    }

    private void logAtLevel(Level level, Object msg) {
        if (level == null || msg == null) {
            return;
        }
        int levelValue = level.intValue();
        // Levels are compared by their int values, so custom levels fall into the nearest lower
        // band.
        if (levelValue >= Level.SEVERE.intValue()) {
            inetLogger.error(msg);
        } else if (levelValue >= Level.WARNING.intValue()) {
            inetLogger.warn(msg);
        } else if (levelValue >= Level.INFO.intValue()) {
            inetLogger.info(msg);
        } else {
            inetLogger.debug(msg);
        }
    }
}
