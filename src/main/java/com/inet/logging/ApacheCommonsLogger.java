package com.inet.logging;

import javax.annotation.Nonnull;

import org.apache.commons.logging.Log;

/**
 * This class is used to redirect the LOG of Apache Commons to server provided LOG implementation. All {@link Logger} of
 * the server provide the necessary implementation.
 *
 */
public class ApacheCommonsLogger implements Log {

    /**
     * the instance of the current LOG
     */
    private final Logger logger;

    /**
     * Constructor which will get the {@link Logger} for the given name as target
     * 
     * @param name the class name for which the logger is created
     */
    public ApacheCommonsLogger(@Nonnull String name) {
        // Errors from logger lookup are printed to stderr as well, because the logging system
        // itself may be what is failing.
        try {
            this.logger = LogManager.getLogger(name);
        } catch (Error e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Log msg with {@link LogLevel#DEBUG}.
     *
     * @param msg The message to log
     */
    @Override
    public void debug(Object msg) {
        debug(msg, null);
    }

    /**
     * Log msg and thrown with {@link LogLevel#DEBUG}.
     *
     * @param msg The message to log
     * @param th The throwable to log
     */
    @Override
    public void debug(Object msg, Throwable th) {
        // Null or empty String messages are skipped so that a throwable-only call logs a single
        // entry.
        if (!isBlankMessage(msg)) {
            logger.debug(msg);
        }
        // The throwable is logged as its own entry after the message, not attached to it.
        if (th != null) {
            logger.debug(th);
        }
    }

    /**
     * Log msg with {@link LogLevel#ERROR}.
     *
     * @param msg The message to log
     */
    @Override
    public void error(Object msg) {
        error(msg, null);
    }

    /**
     * Log msg and thrown with {@link LogLevel#ERROR}.
     *
     * @param msg The message to log
     * @param th The throwable to log
     */
    @Override
    public void error(Object msg, Throwable th) {
        if (!isBlankMessage(msg)) {
            logger.error(msg);
        }
        if (th != null) {
            logger.error(th);
        }
    }

    /**
     * Log msg with {@link LogLevel#FATAL}.
     *
     * @param msg The message to log
     */
    @Override
    public void fatal(Object msg) {
        fatal(msg, null);
    }

    /**
     * Log msg and thrown with {@link LogLevel#FATAL}.
     *
     * @param msg The message to log
     * @param th The throwable to log
     */
    @Override
    public void fatal(Object msg, Throwable th) {
        if (!isBlankMessage(msg)) {
            logger.fatal(msg);
        }
        if (th != null) {
            logger.fatal(th);
        }
    }

    /**
     * Log msg with {@link LogLevel#INFO}.
     *
     * @param msg The message to log
     */
    @Override
    public void info(Object msg) {
        info(msg, null);
    }

    /**
     * Log msg and thrown with {@link LogLevel#INFO}.
     *
     * @param msg The message to log
     * @param th The throwable to log
     */
    @Override
    public void info(Object msg, Throwable th) {
        if (!isBlankMessage(msg)) {
            logger.info(msg);
        }
        if (th != null) {
            logger.info(th);
        }
    }

    /**
     * Return <code>true</code> if logs with {@link LogLevel#DEBUG} are active.
     *
     * @return <code>true</code> if logs with {@link LogLevel#DEBUG} are active.
     */
    @Override
    public boolean isDebugEnabled() {
        return logger.isDebug();
    }

    /**
     * Return <code>true</code> if logs with {@link LogLevel#ERROR} are active.
     *
     * @return <code>true</code> if logs with {@link LogLevel#ERROR} are active.
     */
    @Override
    public boolean isErrorEnabled() {
        return logger.isError();
    }

    /**
     * Return <code>true</code> if logs with {@link LogLevel#FATAL} are active.
     *
     * @return <code>true</code> if logs with {@link LogLevel#FATAL} are active.
     */
    @Override
    public boolean isFatalEnabled() {
        // Fatal output is always reported as enabled, whatever the logger level is.
        return true;
    }

    /**
     * Return <code>true</code> if logs with {@link LogLevel#INFO} are active.
     *
     * @return <code>true</code> if logs with {@link LogLevel#INFO} are active.
     */
    @Override
    public boolean isInfoEnabled() {
        return logger.isInfo();
    }

    /**
     * Return <code>true</code> if logs with {@link LogLevel#TRACE} are active.
     *
     * @return <code>true</code> if logs with {@link LogLevel#TRACE} are active.
     */
    @Override
    public boolean isTraceEnabled() {
        // Trace has no level of its own and shares the debug switch.
        return logger.isDebug();
    }

    /**
     * Return <code>true</code> if logs with {@link LogLevel#WARNING} are active.
     *
     * @return <code>true</code> if logs with {@link LogLevel#WARNING} are active.
     */
    @Override
    public boolean isWarnEnabled() {
        return logger.isWarning();
    }

    /**
     * Log msg with {@link LogLevel#TRACE}.
     *
     * @param msg The message to log
     */
    @Override
    public void trace(Object msg) {
        trace(msg, null);
    }

    /**
     * Log msg and thrown with {@link LogLevel#TRACE}.
     *
     * @param msg The message to log
     * @param th The throwable to log
     */
    @Override
    public void trace(Object msg, Throwable th) {
        if (!isBlankMessage(msg)) {
            // Trace messages go to debug, matching isTraceEnabled.
            logger.debug(msg);
        }
        if (th != null) {
            logger.debug(th);
        }
    }

    /**
     * Log msg with {@link LogLevel#WARNING}.
     *
     * @param msg The message to log
     */
    @Override
    public void warn(Object msg) {
        warn(msg, null);
    }

    /**
     * Log msg and thrown with {@link LogLevel#WARNING}.
     *
     * @param msg The message to log
     * @param th The throwable to log
     */
    @Override
    public void warn(Object msg, Throwable th) {
        if (!isBlankMessage(msg)) {
            logger.warn(msg);
        }
        if (th != null) {
            logger.warn(th);
        }
    }

    /**
     * Checks if the other is a message with length 0.
     * 
     * @param other object to be tested if null or empty String
     * @return true if the object is null or an empty String
     */
    private static boolean isBlankMessage(Object other) {
        if (other == null) {
            return true;
        }
        // Only an exact String counts; other CharSequence types are logged even when empty.
        if (other.getClass() == String.class) {
            return ((String)other).isEmpty();
        }
        return false;
    }
}
