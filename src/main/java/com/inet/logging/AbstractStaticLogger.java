package com.inet.logging;

import com.inet.annotations.InternalApi;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.TimeoutException;
import java.util.function.BiPredicate;

import javax.annotation.Nonnull;

/**
 * This abstract implementation of {@link Logger} ignores the module string.
 */
@InternalApi
public abstract class AbstractStaticLogger implements Logger {

    /**
     * The module identifier to filter debug messages e.g. by root element.
     */
    @Nonnull
    private final String module;

    /**
     * The log level of the logger.
     */
    private int logLevel;

    /**
     * Allows to filter log messages per instance.
     */
    BiPredicate<LogLevel, Object>[] filters;

    /**
     * Creates a new {@link AbstractStaticLogger} instance.
     * @param module the module identifier to filter debug messages e.g. by root element.
     */
    public AbstractStaticLogger( @Nonnull String module ) {
        // Messages passed without a module pass null to log, so implementations must accept a null
        // module.
        this.module = module;
        // New loggers start at ERROR, so only error and fatal are enabled until the level is
        // raised.
        logLevel = ERROR;
    }

    /**
     * Get the name of the logger.
     *
     * @return the name of the logger
     */
    @Nonnull
    public String getName() {
        return module;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void status( Object message ) {
        log( LogLevel.STATUS, null, message );
    }

    /**
     * {@inheritDoc}
     */
    public void status( String module, Object message ) {
        log( LogLevel.STATUS, module, message );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void debug( Object message ) {
        log( LogLevel.DEBUG, null, message );
    }

    /**
     * {@inheritDoc}
     */
    public void debug( String module, Object message ) {
        log( LogLevel.DEBUG, module, message );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void error( Object message ) {
        log( LogLevel.ERROR, null, message );
    }

    /**
     * {@inheritDoc}
     */
    public void error( String module, Object message ) {
        log( LogLevel.ERROR, module, message );
    }

    /**
     * {@inheritDoc}
     */
    public void error( Throwable th ) {
        // Client aborts are logged at debug level so clients that close a connection do not fill
        // the error log.
        if( th != null && isClientAbort( th ) ) {
            debug( th );
        } else {
            error( (Object)th );
        }
    }

    /**
     * {@inheritDoc}
     */
    public void error( String module, Throwable th ) {
        // Same downgrade as the single-argument variant, keeping the module.
        if( th != null && isClientAbort( th ) ) {
            debug( module, th );
        } else {
            error( module, (Object)th );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fatal( Object message ) {
        log( LogLevel.FATAL, null, message );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void info( Object message ) {
        log( LogLevel.INFO, null, message );
    }

    /**
     * {@inheritDoc}
     */
    public void info( String module, Object message ) {
        log( LogLevel.INFO, module, message );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void warn( Object message ) {
        log( LogLevel.WARN, null, message );
    }

    /**
     * {@inheritDoc}
     */
    public void warn( String module, Object message ) {
        log( LogLevel.WARN, module, message );
    }

    /**
     * Writes a message with the given level. This method must be implemented
     * by actual logger implementations.
     *
     * @param level message level
     * @param module the module
     * @param message the object to log
     */
    protected abstract void log( LogLevel level, String module, Object message );

    /**
     * {@inheritDoc}
     *
     * @throws IllegalArgumentException if level is not within the range [-1,4]
     */
    @Override
    public void setLogLevel( int level ) {
        // range of levels is stated in the interface
        if( level < NONE || level > PARANOID ) {
            // Bounds come from NONE and PARANOID, so changing those constants changes the accepted
            // range.
            throw new IllegalArgumentException( String.valueOf( level ) );
        }

        logLevel = level;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getLogLevel() {
        return logLevel;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDebug() {
        // DEBUG equals PARANOID, so debug is on only at the highest level.
        return logLevel >= Logger.DEBUG;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isInfo() {
        return logLevel >= Logger.INFO;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isWarning() {
        return logLevel >= Logger.WARN;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isError() {
        return logLevel >= Logger.ERROR;
    }

    /**
     * Allows to filter log messages.
     * @param filter returns <code>true</code> if the message will be logged, <code>false</code> to filter it out. Must not be <code>null</code>.
     */
    public synchronized void addFilter( @Nonnull BiPredicate<LogLevel, Object> filter ) {
        // Copy-on-write: readers can walk the old array without locking while a new, longer array
        // replaces it.
        BiPredicate<LogLevel, Object>[] filters = this.filters;
        if( filters == null ) {
            // A null filter throws before the field changes, so the array never holds null.
            this.filters = new BiPredicate[] { Objects.requireNonNull( filter ) };
        } else {
            int l = filters.length;
            // The new array is filled before this method returns but is already visible; readers
            // may briefly see a null last slot.
            this.filters = filters = Arrays.copyOf( filters, l + 1 );
            filters[l] = Objects.requireNonNull( filter );
        }
    }

    /**
     * Check if a {@link Throwable} is a client abort.
     *
     * @param th {@link Throwable} to test
     * @return true, if it is a client abort
     */
    public static boolean isClientAbort( @Nonnull Throwable th ) {
        // Class names are compared as strings so Jetty, Tomcat and WebSocket classes need not be
        // on the classpath.
        Class<? extends Throwable> cls = th.getClass();
        switch( cls.getName() ) {
            case "org.eclipse.jetty.server.internal.HttpConnection$HttpEofException":
            case "java.nio.channels.ClosedChannelException":
            case "org.eclipse.jetty.io.EofException":
            case "org.apache.catalina.connector.ClientAbortException":
            case "org.eclipse.jetty.websocket.core.exception.WebSocketWriteTimeoutException":
                return true;
            // Only an exact RuntimeException is unwrapped, recursively, so a client abort wrapped
            // in it still counts; subclasses do not.
            case "java.lang.RuntimeException":
                Throwable cause = th.getCause();
                return cause != null && isClientAbort( cause );
            default:
                // Only a plain IOException whose direct cause is exactly TimeoutException counts;
                // subclasses of either do not.
                if( cls == IOException.class ) {
                    cause = th.getCause();
                    if( cause != null && cause.getClass() == TimeoutException.class ) {
                        return true;
                    }
                }
        }
        return false;
    }
}
