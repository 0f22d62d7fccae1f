package com.inet.report.chart.format;

import com.inet.report.ChartUtil;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats a date with a date pattern and a time pattern joined by one space.
 */
public class DateTimeFormat extends DateFormat implements ChartFormat {

  // predefined date formats
  public static final String DATE_D_MMMM_YYYY = "d. MMMM yyyy";      // format: 9. November 2007
  public static final String DATE_DD_MM_YYYY = "dd.MM.yyyy";         // format: 09.11.2007
  public static final String DATE_DD_MM_YY = "dd.MM.yy";             // format: 09.11.07
  public static final String DATE_YYYY = "yyyy";                     // format: 2004
  public static final String DATE_MMMM_YYYY = "MMMM yyyy";           // format: November 2004
  public static final String DATE_MMM_YY = "MMM yy";                 // format: Nov 04
  public static final String DATE_MMMM = "MMMM";                     // format: November
  /**
   * The example output depends on the locale; under a German locale the weekday name is German.
   */
  public static final String DATE_EEEE = "EEEE";                     // format: Montag

  // predefined time formats
  public static final String TIME_HH_MM_SS = "HH:mm:ss";             // format: 01:11:00
  /**
   * "kk" is the 1-24 hour field, so midnight prints as 24 and not 00.
   */
  public static final String TIME_HH_MM = "kk:mm";                   // format: 08:00
  /**
   * Needs a locale with AM/PM markers; the marker text comes from the locale.
   */
  public static final String TIME_HH_MM_A = "hh:mm a";               // format: 01:00 AM - 10:00 PM
  public static final String TIME_MM = "mm";                         // format: 08
  public static final String TIME_SS = "ss";                         // format: 20

  private Locale locale = Locale.getDefault();
  
  // cached values
  private SimpleDateFormat simpleDateFormat = null;
  
  // configurations
  private String datePattern;
  /**
   * Both patterns start null; if either is never set, the combined pattern contains the text
   * "null", which SimpleDateFormat parses as pattern letters.
   */
  private String timePattern;


  public String getDatePattern()
  {
    return datePattern;
  }

  /**
   * Set the pattern for the date part of the format. The pattern should follow the rules of the java date format.
   * Predefined date formats could found as constants {@link #DATE_DD_MM_YYYY}, ...
   * 
   * e.g.: <code>yyyy-dd-mm</code> or <code>DateTimeFormat.DATE_DD_MM_YYYY</code>
   * 
   * @param datePattern The cached values will be dropped on a change - use this to initialize
   */
  public void setDatePattern( String datePattern )
  {
    if (datePattern == null)
    {
      // The same parameter name "pattern" is reported for the date and the time pattern.
      throw ChartUtil.nullParameterException( "pattern" );
    }
    this.datePattern = datePattern;
    
    // forces a reinitialisation if needed
    simpleDateFormat = null;
  }

  public String getTimePattern()
  {
    return timePattern;
  }

  /**
   * Set the pattern for the time part of the format. The pattern should follow the rules of the java date format.
   * Predefined formats could found as constants {@link #TIME_HH_MM_SS} ...
   * 
   * e.g.: <code>HH:mm:ss</code> or <code>DateTimeFormat.TIME_HH_MM_SS</code>
   * 
   * @param timePattern The cached values will be dropped on a change - use this to initialize
   */
  public void setTimePattern( String timePattern )
  {
    if (timePattern == null)
    {
      throw ChartUtil.nullParameterException( "pattern" );
    }
    
    this.timePattern = timePattern;
    
    // forces a reinitialisation if needed
    simpleDateFormat = null;
  }

  /**
   * Set the locale to be used for the date format
   *  
   * @param locale The cached values will be dropped on a change - use this to initialize
   */
  public void setLocale( Locale locale )
  {
    if (locale == null)
    {
      throw ChartUtil.nullParameterException( "locale" );
    }
    this.locale = locale;
    
    // forces a reinitialisation if needed
    simpleDateFormat = null;
  }
  
  @Override
  public StringBuffer format( Date date, StringBuffer toAppendTo, FieldPosition fieldPosition )
  {
    // The SimpleDateFormat is built on the first call and reused until a setter clears it, so the
    // instance is not for concurrent use.
    if (simpleDateFormat == null)
    {
      StringBuffer format = new StringBuffer();
      // Example: DATE_DD_MM_YYYY and TIME_HH_MM_SS give "dd.MM.yyyy HH:mm:ss", e.g. "09.11.2007
      // 01:11:00".
      format.append( datePattern ).append( ' ' ).append( timePattern );
      simpleDateFormat = new SimpleDateFormat( format.toString(), locale );
    }
    return simpleDateFormat.format( date, toAppendTo, fieldPosition );
  }

  @Override
  public Date parse( String source, ParsePosition pos )
  {
    // Parsing is not supported; this format is only used for output.
    throw new RuntimeException("Method not implemented.");
  }
}
