package com.inet.report.logging;

import com.inet.report.config.ConfigValue;
import com.inet.report.config.structure.model.ConfigKey;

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

import javax.annotation.Nonnull;

/**
 * This is implementation that save the messages into a stream. This is static created and will share the stream!
 */
public class StaticStreamLogger implements Logger {

    /**
     * One logger per key, shared by every caller that asks for that key.
     */
    private static final Map loggers = new HashMap();

    /**
     * Observers get a checkArchive call once per 100 logged messages.
     */
    private static int CHECK_INTERVAL = 100;
    /**
     * Log stream
     */
    private PrintStream out;
    /**
     * DateFormat that is used for log messages
     */
    private static DateFormat dateFormat = new SimpleDateFormat("M/d H:mm:ss");

    /**
     * The key of this StaticStreamLogger
     */
    private final String key;

    private final List<LogObserver> observers = new ArrayList<LogObserver>();

    /**
     * Default value for Loglevel. This is {@link #ERROR}
     */
    private volatile int level = ERROR;
    /**
     * Static, so messages from all loggers count toward the same interval.
     */
    private static volatile int logCounter = 0;

    static {
        // Each conversion of the configured pattern replaces the shared date format for all
        // loggers. An invalid pattern throws before the assignment, so the previous format stays.
        new ConfigValue( ConfigKey.LOG_DATEFORMAT ) {
            protected DateFormat createDateFormat( @Nonnull String pattern ) throws IllegalArgumentException {
                return StaticStreamLogger.dateFormat = new SimpleDateFormat( pattern );
            }

            @Override
            protected Object convert( String s ) throws IllegalArgumentException {
                return createDateFormat( s );
            }
        };
    }

    /**
     * Constructor for static logger
     * 
     * @param aKey The log key
     */
    protected StaticStreamLogger( String aKey ) {
        super();
        key = aKey;
    }

    /**
     * Returns a instance of StaticStreamLogger according the key
     * 
     * @param key the logger key
     * @return StaticStreamLogger which is mapped for the key. If not yet created, create it
     */
    public static StaticStreamLogger getInstance( String key ) {
        // The first call for a key creates and registers the logger; later calls return that same
        // instance.
        StaticStreamLogger instance;
        synchronized( getLoggers() ) {
            instance = (StaticStreamLogger)getLoggers().get( key );
            if( instance == null ) {
                getLoggers().put( key, instance = new StaticStreamLogger( key ) );
            }
        }
        return instance;
    }

    /**
     * Write the message into the stream
     * 
     * @param severity the severity
     * @param message the message
     */
    private final void writeLine( LogLevel severity, String message ) {
        // The field is read once so that a concurrent setLogStream or closeLogStream cannot null
        // it while the line is being written.
        PrintStream o = out;
        if( o != null ) {
            // Header is [key,severity,date,id]; severity is padded to 6 characters.
            // LogContext.getID may create and store an ID for the current thread.
            DateFormat df = getDateFormat();
            String date;
            synchronized( df ) {
                date = df.format( new Date( System.currentTimeMillis() ) );
            }
            String header = '[' + key + ',' + severity + ',' + date + ',' + LogContext.getID()
                    + "] ";
            // Every line of a multi-line message gets its own header; the tokenizer skips empty
            // lines and treats "\r\n" as one break.
            StringTokenizer st = new StringTokenizer( message, "\n\r" );
            while( st.hasMoreTokens() ) {
                o.println( header + st.nextToken() );
            }
        }
    }

    /**
     * Close and reset the stream
     */
    public void closeLogStream() {
        if( out != null ) {
            // System.out and System.err are shared by the whole JVM and stay open; the field is
            // reset either way.
            if( out != System.out && out != System.err ) {
                out.close();
            }
            out = null;
        }
    }

    /**
     * Status info. This will be used for the loading circle inside the designer on top and context relevant status massages.
     * 
     * @param message the message
     */
    public void status( Object message ) {
        log( LogLevel.STATUS, message );
    }

    /**
     * Fatal log level. The current command, or designer or report engine may not work anymore or not with full functionality,
     * perhaps The designer has to be restarted for full function.
     * 
     * @param message the message
     */
    public void fatal( Object message ) {
        log( LogLevel.FATAL, message );
    }

    /**
     * Error log level. One command or option execution has failed, the designer or report engine will work anyway.
     * 
     * @param message the message
     */
    public void error( Object message ) {
        log( LogLevel.ERROR, message );
    }

    /**
     * Warning, Hint to a possible wrong report, or engine like unknown db type.
     * 
     * @param message the message
     */
    public void warn( Object message ) {
        log( LogLevel.WARN, message );
    }

    /**
     * Usefull detailed information, perhaps the database schema, or the sql command and values that will be used. 
     * 
     * @param message the message
     */
    public void info( Object message ) {
        log( LogLevel.INFO, message );
    }

    /**
     * Debug level log. Detailed debug information.
     * 
     * @param message the message
     */
    public void debug( Object message ) {
        log( LogLevel.DEBUG, message );
    }

    /**
     * Returns the log level to be effective
     * 
     * @return the log level, or 0 if no log stream is set
     */
    public int getLogLevel() {
        // When no stream is set this reports 0, the FATAL value.
        return out == null ? 0 : level;
    }

    /**
     * Returns the current stream configured for writing log messages.
     * 
     * @return logfile stream or <code>null</code> if logging is disabled.
     */
    public PrintStream getLogStream() {
        return out;
    }

    /**
     * Tells if this logger is enabled or not. This logger is enabled if a log stream is set.
     * In most cases, this method is called with a  if(..) test, to avoid expansive 
     * calculations that are only necessary in order to build the log massage.
     * 
     * @return true, if a log stream is set.
     */
    public boolean isEnabled() {
        return (out != null);
    }

    /**
     * This will log message if the {@link #isEnabled()} and the log level show that this message is perhaps relevant.
     * 
     * @param severity the log severity
     * @param message the message
     */
    private final void log( LogLevel severity, Object message ) {
        PrintStream stream = out;
        // Smaller values are more severe; at the default ERROR (1), FATAL, ERROR and STATUS (all 0
        // or 1) pass. STATUS is 0, so it passes every level setLogLevel accepts.
        if( stream != null && severity.getValue() <= level ) {
            logCounter++;
            // Locking on the stream lets only one thread reset the counter and run the observers
            // for this stream.
            synchronized( stream ) {
                if( logCounter >= CHECK_INTERVAL ) {
                    logCounter = 0;
                    for( LogObserver m : observers ) {
                        m.checkArchive();
                    }
                }
            }
            writeLine( severity, String.valueOf( message ) );
            // A Throwable logs its toString line first and then its stack trace at TRACE.
            if( message instanceof Throwable ) {
                logStackTrace( (Throwable)message );
            }
        }
    }

    /**
     * Change the effective debug level.
     * 
     * @param level the new log level for this logger
     */
    public void setLogLevel( int level ) {
        // Accepted levels are 0 to 99; anything else is rejected.
        if( level < 0 || level > 99 ) {
            throw new IllegalArgumentException( String.valueOf( level ) );
        }
        this.level = level;
    }

    /**
     * Set the stream to print the loggings.
     * 
     * @param stream the stream to save
     */
    public void setLogStream( PrintStream stream ) {
        // Setting the same stream again is a no-op. The old stream is flushed but not closed;
        // closing it is left to whoever opened it.
        if( out == stream ) {
            return;
        }

        if( out != null ) {
            out.flush();
        }
        out = stream;
    }

    /**
     * Needs logging enabled
     * 
     * @param e the throwable to print
     */
    void logStackTrace( Throwable e ) {
        StringWriter trace = new StringWriter();
        e.printStackTrace( new PrintWriter( trace ) );
        // Written with no level check; only the presence of a stream decides whether it appears.
        writeLine( LogLevel.TRACE, trace.toString() );
    }

    /**
     * Needs log file to be enabled
     * 
     * @param e the throwable to print
     */
    public void printStackTrace( Throwable e ) {
        logStackTrace( e );
    }

    /**
     * Remove observer
     * 
     * @param observer the observer to remove
     */
    public void removeLoggingObserver( LogObserver observer ) {
        observers.remove( observer );
    }

    /**
     * Add an observer to be used
     * 
     * @param observer the observer
     */
    public void addLoggingObserver( LogObserver observer ) {
        observers.add( observer );
    }

    /**
     * @return the observers
     */
    public List<LogObserver> getLoggingObservers() {
        return observers;
    }

    /**
     * Get all available loggers
     * 
     * @return the loggers
     */
    public static Map getLoggers() {
        return loggers;
    }

    /**
     * Get the dateFormat
     * 
     * @return the dateFormat
     */
    public static DateFormat getDateFormat() {
        return dateFormat;
    }
}
