/*
 * Sends Jetty's log calls to a single "Jetty" logger from LogManager, checking that logger's level
 * before each log call so filtered messages are never formatted. getLogger returns this same
 * instance for every name, so all Jetty components share the one static logger and its level.
 * Message templates with "{}" placeholders are filled in by format. setDebugEnabled changes that
 * shared level and also sets the JVM-wide "debug" system property.
 */
package com.inet.report;

import com.inet.logging.LogManager;

import java.net.SocketTimeoutException;

import org.eclipse.jetty.util.log.Logger;

/**
 * Adapts the Jetty logger to the default LogManager
 */
public class JettyLoggerAdapter implements org.eclipse.jetty.util.log.Logger {
    final static com.inet.logging.Logger LOGGER = LogManager.getLogger("Jetty");

    public JettyLoggerAdapter() {
    }

    @Override
    public void debug(String message, Throwable throwable) {
        // Socket timeouts are dropped even at debug level; the message and the throwable become
        // two separate log entries.
        if (LOGGER.isDebug() && (!(throwable instanceof SocketTimeoutException))) { // don't report SocketTimeoutExceptions
            if (message != null) {
                LOGGER.debug(message);
            }
            if (throwable != null) {
                LOGGER.debug(throwable);
            }
        }
    }

    @Override
    public void debug(String message, Object... args) {
        if (LOGGER.isDebug()) {
            LOGGER.debug(format(message, args));
        }
    }

    @Override
    public void debug(String message, long value) {
        if (LOGGER.isDebug()) {
            LOGGER.debug(format(message, Long.valueOf(value)));
        }
    }

    @Override
    public org.eclipse.jetty.util.log.Logger getLogger(String name) {
        // The name is ignored, so a level change made through any returned logger affects all of
        // them.
        return this;
    }

    @Override
    public void info(String message, Object... args) {
        if (LOGGER.isInfo()) {
            LOGGER.info(format(message, args));
        }
    }

    @Override
    public boolean isDebugEnabled() {
        return LOGGER.isDebug();
    }

    @Override
    public void setDebugEnabled(boolean enable) {
        // 4 = debug level, 1 = reduced level
        int newLevel = enable ? 4 : 1;
        LOGGER.setLogLevel(newLevel);
        // This property is process-wide, so any other code reading "debug" sees the same switch.
        System.setProperty("debug", enable ? "true" : "false");
    }

    @Override
    public void warn(String errorMessage, Throwable exception) {
        if (errorMessage != null && LOGGER.isWarning()) {
            LOGGER.warn(errorMessage);
        }
        // The throwable goes through error, gated on the error level, so it can appear even when
        // the warning text is filtered out.
        if (exception != null && LOGGER.isError()) {
            LOGGER.error(exception);
        }
    }

    @Override
    public void warn(String message, Object... args) {
        if (LOGGER.isWarning()) {
            LOGGER.warn(format(message, args));
        }
    }

    private static String format(String message, Object... args) {
        // A null template yields the literal text "null" instead of throwing.
        if (message == null) {
            return "null";
        }
        // we are faster here than String.format
        int search = -2;
        for (int i = 0; i < args.length; i++) {
            int last = search;
            // Starting at -2 makes the first scan begin at index 0. Example: "a {} b {}" with args
            // "x" and null becomes "a x b {}", because the null argument leaves its placeholder in
            // place.
            search = message.indexOf("{}", last + 2);
            if (args[i] != null && search >= 0) {
                String value = String.valueOf(args[i]);
                message = message.substring(0, search) + value + message.substring(search + 2);
                // continue searching directly after the inserted value
                search += value.length() - 2;
            }
        }
        return message;
    }

    @Override
    public void debug(Throwable throwable) {
        if (LOGGER.isDebug()) {
            LOGGER.debug(throwable);
        }
    }

    @Override
    public String getName() {
        // Always the adapter's class name, not the name passed to getLogger.
        return getClass().getName();
    }

    @Override
    public void ignore(Throwable throwable) {
        // Ignored throwables are still recorded at debug level.
        if (LOGGER.isDebug()) {
            LOGGER.debug(throwable);
        }
    }

    @Override
    public void info(Throwable throwable) {
        if (LOGGER.isInfo()) {
            LOGGER.info(throwable);
        }
    }

    @Override
    public void info(String message, Throwable throwable) {
        if (message != null && LOGGER.isInfo()) {
            LOGGER.info(message);
        }
        if (throwable != null && LOGGER.isInfo()) {
            LOGGER.info(throwable);
        }
    }

    @Override
    public void warn(Throwable throwable) {
        if (LOGGER.isWarning()) {
            LOGGER.warn(throwable);
        }
    }

}
