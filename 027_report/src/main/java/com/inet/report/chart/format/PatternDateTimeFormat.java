package com.inet.report.chart.format;

import com.inet.report.ChartUtil;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * "Standard" Date format using a pattern which could be used like
 * {@link SimpleDateFormat#applyPattern(String)}. See {@link SimpleDateFormat} for details.
 */
public class PatternDateTimeFormat extends DateFormat implements ChartFormat {

  /**
   * A predefined pattern with a two digit year resulting in e.g. 10.08.07 09:05:23
   */
  public static final String DEFAULT_PATTERN = "dd.MM.yy HH:mm:ss";

  /**
   * Read only when the format is first built; setLocale clears the cached format.
   */
  private Locale locale = Locale.getDefault();
  
  // cached values
  private SimpleDateFormat simpleDateFormat = null;

  // configurations
  private String pattern = DEFAULT_PATTERN;

  public String getPattern()
  {
    return pattern;
  }
  
  /**
   * Set the pattern for this format
   * @param pattern the pattern, the cached values will be dropped on a change - use this to initialize
   */
  public void setPattern( String pattern )
  {
    if (pattern == null)
    {
      throw ChartUtil.nullParameterException( "pattern" );
    }
    this.pattern = pattern;
   
    // forces a reinitialisation if needed
    simpleDateFormat = null;
  }

  /**
   * Set the locale for this format.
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
  
  public StringBuffer format( Date date, StringBuffer toAppendTo, FieldPosition fieldPosition )
  {
    // Built on first use and reused until a setter clears it, so one instance should not be shared
    // between threads.
    if (simpleDateFormat == null)
    {
      simpleDateFormat = new SimpleDateFormat( pattern, locale );
    }
    return simpleDateFormat.format( date, toAppendTo, fieldPosition );
  }

  public Date parse( String source, ParsePosition pos )
  {
    // Parsing is not supported; this format is only used for output.
    throw new RuntimeException("Method not implemented.");
  }
}
