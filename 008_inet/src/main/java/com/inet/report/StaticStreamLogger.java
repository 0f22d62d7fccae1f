package com.inet.report;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * A simple logger that writes its messages, tagged with the logger name, the level and
 * a time stamp, line by line to a PrintStream.
 */
public class StaticStreamLogger implements Logger {

  static final class Level {

    final String name;

    final int rank;

    Level( String name, int rank ) {
      this.name = name;
      this.rank = rank;
    }

    @Override
    public String toString() {
      return name;
    }
  }

  /**
   * One logger per name. getInstance returns the cached instance for a known name.
   */
  protected static final Map loggers = new HashMap();

  /**
   * STATUS and FATAL both have rank 0, so they print at every allowed log level.
   */
  private static final Level statusLevel = new Level( "STATUS", 0 );

  private static final Level fatalLevel = new Level( "FATAL", 0 );

  private static final Level errorLevel = new Level( "ERROR", 1 );

  private static final Level warnLevel = new Level( "WARN", 2 );

  private static final Level infoLevel = new Level( "INFO", 3 );

  private static final Level debugLevel = new Level( "DEBUG", 4 );

  /**
   * This has the same rank as DEBUG, but it is used only by logStackTrace, which writes without a
   * rank check.
   */
  private static final Level traceLevel = new Level( "TRACE", 4 );

  private static final Level paranoidLevel = new Level( "PARANOID", 5 );

  private PrintStream logStream = null;

  protected static DateFormat dateFormat = null;

  private final String name;

  /**
   * The default of 3 prints INFO and every level with a lower rank.
   */
  private int logLevel = 3;

  public static StaticStreamLogger getInstance( String name ) {
    StaticStreamLogger result = (StaticStreamLogger)loggers.get( name );
    if( result == null ) {
      loggers.put( name, result = new StaticStreamLogger( name ) );
    }
    // ensure we have a date format
    if( dateFormat == null ) {
      // The format is shared by all loggers. If setDateFormat(null) is called, this default is
      // restored on the next getInstance.
      dateFormat = new SimpleDateFormat( "M/d H:mm:ss" );
    }
    return result;
  }

  public static void setDateFormat( DateFormat dateFormat ) {
    StaticStreamLogger.dateFormat = dateFormat;
  }

  private static final void writeLine( StaticStreamLogger logger, Level level, String str ) {
    final String s = "[" + logger.name + "," + level + ","
        + dateFormat.format( new Date( System.currentTimeMillis() ) ) + "]";
    // Splits on \n and \r and skips empty lines, so "a\r\nb" becomes two lines, each with the same
    // prefix.
    StringTokenizer st = new StringTokenizer( str, "\n\r" );
    while( st.hasMoreTokens() ) {
      logger.logStream.println( s + ' ' + st.nextToken() );
    }
  }

  protected StaticStreamLogger( String name ) {
    this.name = name;
  }

  final void close() {
    if( logStream != null ) {
      logStream.close();
      logStream = null;
    }
  }

  /**
   * Log a message at the STATUS level, for reporting purposes.
   */
  public final void status( Object message ) {
    log( statusLevel, message );
  }

  /**
   * Log a message at the FATAL level.
   */
  public final void fatal( Object message ) {
    log( fatalLevel, message );
  }

  /**
   * Log a message at the ERROR level.
   */
  public void error( Object message ) {
    log( errorLevel, message );
  }

  /**
   * Log a message at the WARN level.
   */
  public void warn( Object message ) {
    log( warnLevel, message );
  }

  /**
   * Log a message at the INFO level.
   */
  public final void info( Object message ) {
    log( infoLevel, message );
  }

  /**
   * Log a message at the DEBUG level.
   */
  public final void debug( Object message ) {
    log( debugLevel, message );
  }

  /**
   * Log a message at the PARANOID level.
   */
  public final void paranoid( Object message ) {
    log( paranoidLevel, message );
  }

  /**
   * Check the log level.
   * 
   * @return all printouts with a level rank less or equal to the return value are
   *         printed. Values less 0 are not allowed.
   */
  public final int getLogLevel() {
    return logLevel;
  }

  /**
   * Return the logStream where to write the logging data.
   * 
   * @return the Stream where to write the logging data.
   */
  public final PrintStream getLogStream() {
    return logStream;
  }

  /**
   * Return whether this logger is enabled. If not, the log methods have no
   * function.
   * 
   * @return <code>true</code> if this logger will do something.
   */
  public final boolean isEnabled() {
    return logStream != null;
  }

  private final void log( Level level, Object message ) {
    // Without a stream, the logger is disabled and nothing is formatted.
    if( logStream == null || level.rank > logLevel ) return;
    writeLine( this, level, String.valueOf( message ) );
    // The message line comes first, then the trace. The trace is written only once the level has
    // passed the check above.
    if( message instanceof Throwable ) {
      logStackTrace( (Throwable)message );
    }
  }

  /**
   * Set the log level.
   * 
   * @param newLevel the maximum level rank of the messages to print out, in the range
   *        0 to 99.
   */
  public final void setLogLevel( int newLevel ) {
    if( newLevel < 0 || newLevel > 99 ) throw new IllegalArgumentException(
        String.valueOf( newLevel ) );
    logLevel = newLevel;
  }

  /**
   * Set the stream to write the logging output.
   * 
   * @param newStream The stream for the logging.
   */
  public final void setLogStream( PrintStream newStream ) {
    // The previous stream is flushed but not closed.
    if( this.logStream == newStream ) return;
    if( this.logStream != null ) {
      this.logStream.flush();
    }
    this.logStream = newStream;
  }

  final void logStackTrace( Throwable obj ) {
    StringWriter sw = new StringWriter();
    obj.printStackTrace( new PrintWriter( sw ) );
    writeLine( this, traceLevel, sw.toString() );
  }

  /**
   * Print the stack trace of a Throwable.
   * 
   * @param obj The Throwable from which to print the stack trace.
   */
  public void printStackTrace( Throwable obj ) {
    // only print out the stack trace if logging is enabled
    if( logStream != null ) {
      logStackTrace( obj );
    }
  }
}
