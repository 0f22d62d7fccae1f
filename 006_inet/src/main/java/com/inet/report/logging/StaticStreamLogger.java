package com.inet.report.logging;

import com.inet.report.Logger;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * The static logger basis, can be used to implement loggers that are accessed over a Objects
 */
public class StaticStreamLogger implements Logger {

    /**
     * The loglevel
     */
    static final class LogLevel {
        private final String name;

        private final int    value;

        /**
         * Create a new instance.
         * 
         * @param name the name, padded or cut to 6 characters
         * @param value the value
         */
        LogLevel(final String name, final int value) {
            // Pads short names with spaces and cuts long ones so every tag column is exactly 6
            // characters wide, e.g. "WARN" becomes "WARN  " and "PARANOIA" would become "PARANO".
            this.name = name.length() > 6 ? name.substring( 0, 6 ) : name + "      ".substring( 0, 6 - name.length() );
            this.value = value;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * @serial The keys are Strings and the values are StaticStreamLoggers.
     */
    private static final Map           loggers      = new HashMap();

    /**
     * STATUS and FATAL share value 0, so they are written at every level, including 0, as long as
     * a stream is set.
     */
    private final static LogLevel      STATUS       = new LogLevel( "STATUS", 0 );

    private final static LogLevel      FATAL        = new LogLevel( "FATAL", 0 );

    private final static LogLevel      ERROR        = new LogLevel( "ERROR", 1 );

    private final static LogLevel      WARN         = new LogLevel( "WARN", 2 );

    private final static LogLevel      INFO         = new LogLevel( "INFO", 3 );

    private final static LogLevel      DEBUG        = new LogLevel( "DEBUG", 4 );

    /**
     * TRACE is only used for stack traces, which are written through writeMessage and so bypass
     * the level check.
     */
    private final static LogLevel      TRACE        = new LogLevel( "TRACE", 4 );

    /**
     * PARANOID is the same instance as DEBUG, so paranoid messages are tagged "DEBUG " and pass
     * the same level threshold of 4.
     */
    private final static LogLevel      PARANOID     = DEBUG;

    private static int                 observerInterval = 100;

    private PrintStream                out;

    private static DateFormat          dateFormat;

    private final String               key;

    private final List<LoggingObserver> observers   = new ArrayList();

    /**
     * Default level 1 lets only STATUS, FATAL and ERROR through until setLogLevel is called.
     */
    private volatile int               level        = 1;

    private static volatile int        messageCount;

    /**
     * Creates a new logger for the given component. This constructor is protected, use <code>getInstance()</code> instead.
     * 
     * @param componentName The component for which this logger is defined
     */
    protected StaticStreamLogger( final String componentName ) {
        key = componentName;
    }

    /**
     * Returns the logger for the component, creating it if there is none yet.
     * 
     * @param componentName The component for which this logger is defined
     * @return The logger for the component. Use isEnabled() to determine if the logger will log anything.
     */
    public static StaticStreamLogger getInstance( final String componentName ) {
        // The map is an unsynchronized HashMap, so lookup and creation run under its lock and
        // concurrent first calls for the same name share one logger.
        StaticStreamLogger componentLogger;
        synchronized( getLoggers() ) {
            componentLogger = (StaticStreamLogger)getLoggers().get( componentName );
            if( componentLogger == null ) {
                ( getLoggers() ).put( componentName, componentLogger = new StaticStreamLogger( componentName ) );
            }
        }

        // The default format is installed lazily here, so writeMessage relies on getInstance
        // having run at least once before any logger writes.
        if( getDateFormat() == null ) {
            setDateFormat( new SimpleDateFormat( "M/d H:mm:ss" ) );
        }
        return componentLogger;
    }

    /**
     * Sets the format, that is used to render dates in the logging.
     * 
     * @param dateFormat the format to preset
     * @throws NullPointerException dateFormat is null
     */
    public static void setDateFormat( final DateFormat dateFormat ) {
        if( dateFormat == null ) {
            throw new NullPointerException( "Date format can not be null." );
        }
        StaticStreamLogger.dateFormat = dateFormat;
    }

    private final void writeMessage( LogLevel level, String message ) {
        // Reads the field once so a concurrent closeLogStream cannot null the stream between the
        // check and the println calls.
        final PrintStream out = this.out;
        if( out != null ) {
            final DateFormat df = getDateFormat();
            final String date;
            synchronized( df ) {
                date = df.format( new Date( System.currentTimeMillis() ) );
            }
            final String tag = '[' + key + ',' + level + ',' + date + ',' + ThreadInfo.getID() + "] ";
            // Each line of a multi-line message gets its own tag; empty lines are dropped, and an
            // empty message prints nothing.
            final StringTokenizer tok = new StringTokenizer( message, "\n\r" );
            while( tok.hasMoreTokens() ) {
                out.println( tag + tok.nextToken() );
            }
        }
    }

    /**
     * Closes the outputstream and disables any further log.
     */
    public void closeLogStream() {
        if( out != null ) {
            // The standard streams are never closed, so other users of System.out and System.err
            // keep working after this logger is detached.
            if( out != System.out && out != System.err ) {
                out.close();
            }
            out = null;
        }
    }

    /**
     * @param message The message to send
     */
    @Override
    public void status( final Object message ) {
        logMessage( STATUS, message );
    }

    /**
     * @param message The message to send
     */
    @Override
    public void fatal( final Object message ) {
        logMessage( FATAL, message );
    }

    /**
     * @param message The message to send
     */
    @Override
    public void error( final Object message ) {
        logMessage( ERROR, message );
    }

    /**
     * @param message The message to send
     */
    @Override
    public void warn( final Object message ) {
        logMessage( WARN, message );
    }

    /**
     * @param message The message to send
     */
    @Override
    public void info( final Object message ) {
        logMessage( INFO, message );
    }

    /**
     * @param message The message to send
     */
    @Override
    public void debug( final Object message ) {
        logMessage( DEBUG, message );
    }

    /**
     * @param message The message to send
     */
    @Override
    public void paranoid( final Object message ) {
        logMessage( PARANOID, message );
    }

    /**
     * @return the current logging level
     */
    @Override
    public int getLogLevel() {
        // Reports 0 while no stream is set, even though the stored level is kept for when a stream
        // is attached again.
        return out == null ? 0 : level;
    }

    /**
     * @return Returns the streams.
     */
    public PrintStream getLogStream() {
        return out;
    }

    @Override
    public boolean isEnabled() {
        return out != null;
    }

    private final void logMessage( LogLevel logLevel, Object message ) {
        final PrintStream local = out;
        // Smaller values are more severe, so a message is written only when its value is at most
        // the configured level.
        if( local == null || logLevel.value > level ) {
            return;
        }

        // The counter is static and shared by all loggers, and the increment happens outside the
        // lock, so updates from other threads can be lost; the interval is approximate.
        messageCount++;

        // The lock is per stream, so loggers writing to different streams may both reset the
        // shared counter and notify their observers.
        synchronized( local ) {
            // notify the observers after every observerInterval messages
            if( messageCount >= observerInterval ) {
                messageCount = 0;
                for( LoggingObserver observer : observers ) {
                    observer.onLogInterval();
                }
            }
        }

        writeMessage( logLevel, String.valueOf( message ) );
        if( message instanceof Throwable ) {
            // Throwables are written twice: first their toString line at the requested level, then
            // the full stack trace tagged TRACE.
            logThrowable( (Throwable)message );
        }
    }

    /**
     * @param l The log level
     */
    @Override
    public void setLogLevel( final int l ) {
        // The accepted range is 0 to 99; anything above 4 already enables every level.
        if( l < 0 || l > 99 ) {
            throw new IllegalArgumentException( String.valueOf( l ) );
        }
        this.level = l;
    }

    /**
     * @param s The streams to set.
     */
    public void setLogStream( final PrintStream s ) {
        if( out == s ) {
            return;
        }
        if( out != null ) {
            // The old stream is flushed but not closed, so the caller keeps ownership of it.
            out.flush();
        }
        out = s;
    }

    void logThrowable( Throwable th ) {
        StringWriter sw = new StringWriter();
        th.printStackTrace( new PrintWriter( sw ) );
        writeMessage( TRACE, sw.toString() );
    }

    /**
     * Prints the stack trace to the log.
     * 
     * @param t throwable
     */
    public void printStackTrace( Throwable t ) {
        logThrowable( t );
    }

    /**
     * Removes the observer
     * 
     * @param l the observer to remove
     */
    public void removeLoggingObserver( final LoggingObserver l ) {
        observers.remove( l );
    }

    /**
     * Sets the observer
     * 
     * @param l the observer to add
     */
    public void addLoggingObserver( final LoggingObserver l ) {
        // The same observer can be added twice and is then notified twice per interval.
        observers.add( l );
    }

    /**
     * Retrieves the current observers.
     * 
     * @return observers
     */
    public List<LoggingObserver> getLoggingObservers() {
        // Returns the live list, so callers can change the observers without going through add or
        // remove.
        return observers;
    }

    /**
     * @return the loggers
     */
    public static Map getLoggers() {
        return loggers;
    }

    /**
     * Returns the date format. <code>null</code> may be returned if there was no date format preset.
     * 
     * @return the current date format
     */
    public static DateFormat getDateFormat() {
        return dateFormat;
    }
}
