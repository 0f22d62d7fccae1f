package com.inet.logging;

import java.util.Arrays;
import java.util.Objects;
import java.util.function.BiPredicate;

import javax.annotation.Nonnull;

/**
 * Implementation of {@link Logger}. All data is logged immediately over the {@link LogManager}.
 */
public class StaticLogger implements Logger {

    @Nonnull
    private final String moduleName;
    private int level;
    private BiPredicate<LogLevel, Object>[] filters;

    /**
     * Create a new static logger.
     * @param module   the name of the module or class
     */
    public StaticLogger(@Nonnull String module) {
        this.moduleName = module;
        // Default level 1 means only events whose value is at most 1 are logged.
        this.level = 1;
    }

    @Nonnull
    public String getName() {
        return moduleName;
    }

    @Override
    public void status(Object obj) {
        log(LogLevel.STATUS, obj);
    }

    @Override
    public void debug(Object obj) {
        log(LogLevel.DEBUG, obj);
    }

    @Override
    public void error(Object obj) {
        log(LogLevel.ERROR, obj);
    }

    @Override
    public void fatal(Object obj) {
        log(LogLevel.FATAL, obj);
    }

    @Override
    public void info(Object obj) {
        log(LogLevel.INFO, obj);
    }

    @Override
    public void warn(Object obj) {
        log(LogLevel.WARN, obj);
    }

    /**
     * Log an event.
     * @param logLevel the level
     * @param obj the information
     */
    protected void log(LogLevel logLevel, Object obj) {
        log(logLevel, null, obj);
    }

    /**
     * Log an error with a prefix before the information.
     * @param prefix the prefix or null
     * @param obj the information
     */
    public void error(String prefix, Object obj) {
        log(LogLevel.ERROR, prefix, obj);
    }

    /**
     * Log an event with a prefix before the information.
     * @param logLevel the level
     * @param prefix the prefix or null
     * @param obj the information
     */
    protected void log(LogLevel logLevel, String prefix, Object obj) {
        // Filters run before the level check, so a filter returning true suppresses the event even
        // when the level would let it through.
        if (filters != null) {
            for (BiPredicate<LogLevel, Object> predicate : filters) {
                if (predicate.test(logLevel, obj)) {
                    return;
                }
            }
        }
        // Lower values are more severe; an event passes only when its level value is at most the
        // configured level, so -1 passes nothing covered by these checks.
        if (logLevel.getValue() > level) {
            return;
        }
        if (prefix != null) {
            // a throwable keeps its stack trace: the prefix goes on a line of its own
            if (obj instanceof Throwable) {
                LogManager.log2(moduleName, logLevel, prefix);
            } else {
                obj = prefix + obj;
            }
        }
        LogManager.log2(moduleName, logLevel, obj);
    }

    @Override
    public void setLogLevel(int level) {
        // Accepted range is -1 to 4; anything else is rejected with the value as the message.
        if (level < -1 || level > 4) {
            throw new IllegalArgumentException(String.valueOf(level));
        }
        this.level = level;
    }

    @Override
    public int getLogLevel() {
        return level;
    }

    @Override
    public boolean isDebug() {
        return level >= 4;
    }

    @Override
    public boolean isInfo() {
        return level >= 3;
    }

    @Override
    public boolean isWarning() {
        return level >= 2;
    }

    @Override
    public boolean isError() {
        return level >= 1;
    }

    /**
     * Copy-on-write: a new array is published on each add, so log() can iterate the old array
     * without locking while a filter is being added.
     */
    public synchronized void addFilter(@Nonnull BiPredicate<LogLevel, Object> filter) {
        BiPredicate<LogLevel, Object>[] list = filters;
        if (list == null) {
            filters = new BiPredicate[]{Objects.requireNonNull(filter)};
        } else {
            int length = list.length;
            BiPredicate<LogLevel, Object>[] newList = Arrays.copyOf(list, length + 1);
            newList[length] = Objects.requireNonNull(filter);
            filters = newList;
        }
    }

}
