package com.inet.report.logging;

/**
 * The log level.
 *  
 */
public final class LogLevel
{

  /**
   * Status info. This will be used for the loading circle inside the designer on top and context relevant status massages.
   */
  public static final LogLevel STATUS = new LogLevel( "STATUS", 0 );

  /**
   * Fatal log level. The current command, or designer or report engine may not work anymore or not with full functionality,
   * perhaps The designer has to be restarted for full function.
   */
  public static final LogLevel FATAL = new LogLevel( "FATAL", 0 );

  /**
   * Error log level. One command or option execution has failed, the designer or report engine will work anyway.
   */
  public static final LogLevel ERROR = new LogLevel( "ERROR", 1 );

  /**
   * Warning, Hint to a possible wrong report, or engine like unknown db type.
   */
  public static final LogLevel WARN = new LogLevel( "WARN", 2 );

  /**
   * Usefull detailed information, perhaps the database schema, or the sql command and values that will be used. 
   */
  public static final LogLevel INFO = new LogLevel( "INFO", 3 );

  /**
   * Debug log level: DEBUG
   */
  public static final LogLevel DEBUG = new LogLevel( "DEBUG", 4 );

  /**
   * Trace log level, used for stack traces: TRACE
   */
  public static final LogLevel TRACE = new LogLevel( "TRACE", 4 );

  private final String name;

  /**
   * Compared against the logger's level, where smaller means more severe. TRACE shares 4 with
   * DEBUG, but stack traces are written without a level check.
   */
  private final int value;

  private LogLevel( String name, int value )
  {
    // Names are padded or cut to 6 characters so log headers line up; e.g. "WARN" becomes "WARN
    // ".
    this.name = name.length() > 6 ? name.substring( 0, 6 ) : name + "      ".substring( 0, 6 - name.length() );
    this.value = value;
  }

  /**
   * {@inheritDoc}
   */
  public String toString()
  {
    return name;
  }

  /**
   * getValue
   * 
   * @return the value
   */
  public int getValue()
  {
    return value;
  }

}
