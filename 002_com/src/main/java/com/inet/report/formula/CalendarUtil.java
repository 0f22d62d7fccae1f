package com.inet.report.formula;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Utility for calendar stuff.
 */
public class CalendarUtil {

  /**
   * Each thread gets its own calendar cache because Calendar instances are mutable and not
   * thread-safe. A calendar returned here is shared by every later call on the same thread for
   * that locale.
   */
  private static ThreadLocal<HashMap<Locale,Calendar>> calendars = new ThreadLocal() {

    // Seeds the map with a calendar for the JVM default locale as it stands when the thread first
    // uses this cache.
    protected HashMap<Locale,Calendar> createInitialMap() {
      HashMap<Locale,Calendar> map = new HashMap<Locale,Calendar>();
      map.put( Locale.getDefault(), Calendar.getInstance() );
      return map;
    }

    // Called once per thread on the first get, so every thread starts with its own seeded map.
    @Override
    protected Object initialValue() {
      return createInitialMap();
    }

  };

  /**
   * All format caches are per thread for the same reason as the calendars: DateFormat and
   * NumberFormat are not thread-safe. A returned format is reused by later calls on the same
   * thread, so changing it changes what those calls get.
   */
  private static ThreadLocal<HashMap<Locale,DateFormat>> dateTimeFormats = new LocaleMapThreadLocal();

  private static ThreadLocal<HashMap<Locale,DateFormat>> dateFormats = new LocaleMapThreadLocal();

  private static ThreadLocal<HashMap<Locale,DateFormat>> longTimeFormats = new LocaleMapThreadLocal();

  private static ThreadLocal<HashMap<Locale,DateFormat>> timeFormats = new LocaleMapThreadLocal();

  private static ThreadLocal<HashMap<Locale,DateFormat>> longDateTimeFormats = new LocaleMapThreadLocal();

  private static ThreadLocal<HashMap<Locale,DateFormat>> longDateShortTimeFormats = new LocaleMapThreadLocal();

  private static ThreadLocal<HashMap<Locale,NumberFormat>> currencyFormats = new LocaleMapThreadLocal();

  private static ThreadLocal<HashMap<Locale,NumberFormat>> numberFormats = new LocaleMapThreadLocal();

  private static ThreadLocal<HashMap<Locale,HashMap<String,DateFormat>>> namedDateFormats = new LocaleMapThreadLocal();

  private static ThreadLocal<HashMap<Locale,HashMap<String,DateFormat>>> namedTimeFormats = new LocaleMapThreadLocal();

  private static ThreadLocal<HashMap<Locale,HashMap<String,DateFormat>>> namedDateTimeFormats =
    new LocaleMapThreadLocal();

  private static ThreadLocal<HashMap<Locale,HashMap<String,DecimalFormat>>> namedDecimalFormats =
    new LocaleMapThreadLocal();

  /**
   * Read in pairs. The entry at an even index is a token searched for in a format pattern, and the
   * next entry is its Java pattern replacement. Longer tokens come before their shorter prefixes.
   */
  private static final String[] patternTokens = new String[]{ "dddd", "EEEE", "ddd", "EEE", "tt", "a", "t", "a" };

  /**
   * Gets the cached calendar for the specified locale.
   *
   * @param locale to be used.
   * @return the calendar.
   */
  public static Calendar getCalendar( Locale locale ) {
    // A locale without a cached calendar gets one that is kept for the rest of the thread's life.
    // The map is never cleared.
    Calendar calendar = calendars.get().get( locale );
    if( calendar == null ) {
      calendar = Calendar.getInstance( locale );
      calendars.get().put( locale, calendar );
    }
    return calendar;
  }

  /**
   * Gets the default date+time format for the locale.
   *
   * @param locale
   *          for creation.
   * @return The format.
   */
  public static DateFormat getDefaultDateTimeFormat( Locale locale ) {
    Map<Locale,DateFormat> map = dateTimeFormats.get();
    DateFormat format = map.get( locale );
    if( format == null ) {
      format = DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.MEDIUM, locale );
      map.put( locale, format );
    }
    return format;
  }

  /**
   * Gets the default short date format for the locale.
   *
   * @param locale
   *          for creation.
   * @return The format.
   */
  static DateFormat getDefaultDateFormat( Locale locale ) {
    Map<Locale,DateFormat> map = dateFormats.get();
    DateFormat format = map.get( locale );
    if( format == null ) {
      format = DateFormat.getDateInstance( DateFormat.SHORT, locale );
      map.put( locale, format );
    }
    return format;
  }

  /**
   * Gets the short time format for the locale.
   *
   * @param locale
   *          for creation.
   * @return The format.
   */
  static DateFormat getLongTimeFormat( Locale locale ) {
    Map<Locale,DateFormat> map = longTimeFormats.get();
    DateFormat format = map.get( locale );
    if( format == null ) {
      format = DateFormat.getTimeInstance( DateFormat.SHORT, locale );
      map.put( locale, format );
    }
    return format;
  }

  /**
   * Gets the default medium time format for the locale.
   *
   * @param locale
   *          for creation.
   * @return The format.
   */
  static DateFormat getDefaultTimeFormat( Locale locale ) {
    Map<Locale,DateFormat> map = timeFormats.get();
    DateFormat format = map.get( locale );
    if( format == null ) {
      format = DateFormat.getTimeInstance( DateFormat.MEDIUM, locale );
      map.put( locale, format );
    }
    return format;
  }

  /**
   * Gets the short date+time format for the locale.
   *
   * @param locale
   *          for creation.
   * @return The format.
   */
  static DateFormat getLongDateTimeFormat( Locale locale ) {
    Map<Locale,DateFormat> map = longDateTimeFormats.get();
    DateFormat format = map.get( locale );
    if( format == null ) {
      format = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT, locale );
      map.put( locale, format );
    }
    return format;
  }

  /**
   * Gets the short date and medium time format for the locale.
   *
   * @param locale
   *          for creation.
   * @return The format.
   */
  static DateFormat getLongDateShortTimeFormat( Locale locale ) {
    Map<Locale,DateFormat> map = longDateShortTimeFormats.get();
    DateFormat format = map.get( locale );
    if( format == null ) {
      format = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.MEDIUM, locale );
      map.put( locale, format );
    }
    return format;
  }

  /**
   * Gets the named dateFormat for the locale. This can be one of the values "short", "medium", "long", or a date
   * format string.
   *
   * @param dateFormatString
   *          The dateFormatString.
   * @return The format.
   * @param locale
   *          for creation.
   */
  public static DateFormat getNamedDateFormat( String dateFormatString, Locale locale ) {
    DateFormat dateFormat = null;
    Map<Locale,HashMap<String,DateFormat>> map = namedDateFormats.get();
    // Inner maps are keyed by the format string exactly as passed. Only the keyword check ignores
    // case, so "Short" and "short" are cached as separate entries.
    HashMap<String,DateFormat> map1 = map.get( locale );
    if( map1 != null ) {
      dateFormat = map1.get( dateFormatString );
    } else {
      map1 = new HashMap<String,DateFormat>();
      map.put( locale, map1 );
    }
    if( dateFormat == null ) {
      // dateFormatString must not be null. A null reaches toLowerCase here and throws
      // NullPointerException.
      String dfs = dateFormatString.toLowerCase();
      if( dfs.equals( "short" ) ) {
        dateFormat = DateFormat.getDateInstance( DateFormat.SHORT, locale );
      } else if( dfs.equals( "medium" ) ) {
        dateFormat = DateFormat.getDateInstance( DateFormat.MEDIUM, locale );
      } else if( dfs.equals( "long" ) ) {
        // "long" selects the FULL date style here, while the time variant uses LONG.
        dateFormat = DateFormat.getDateInstance( DateFormat.FULL, locale );
      } else {
        // Anything that is not a keyword is translated and passed to SimpleDateFormat as a
        // pattern. An invalid pattern throws IllegalArgumentException, and nothing is cached then.
        String pattern = translatePattern( dateFormatString );
        dateFormat = new SimpleDateFormat( pattern, locale );
      }
      map1.put( dateFormatString, dateFormat );
    }
    return dateFormat;
  }

  /**
   * Translates a non Java format to a Java Date format.
   *
   * @param pattern the original pattern
   * @return the pattern with fixed values.
   */
  private static String translatePattern( String pattern ) {
    String fixedPattern = pattern;
    for( int i = 0; i < patternTokens.length; i += 2 ) {
      if( fixedPattern.indexOf( patternTokens[i] ) != -1 ) {
        fixedPattern = (String)TypeContext.replace( fixedPattern, patternTokens[i], patternTokens[i + 1],
                                                        new Integer( 0 ), new Integer( 1 ) );
      }
    }
    return fixedPattern;
  }

  /**
   * Gets the named timeFormat for the locale. this can be one of the values "short", "medium", "long", or a timeformat
   * string.
   *
   * @param timeFormatString
   *          The timeFormatString.
   * @param locale
   *          for creation.
   * @return The format or null if the timeFormatString is null and nothing is cached for it.
   */
  static DateFormat getNamedTimeFormat( String timeFormatString, Locale locale ) {
    DateFormat dateFormat = null;
    Map<Locale,HashMap<String,DateFormat>> map = namedTimeFormats.get();
    HashMap<String,DateFormat> map1 = map.get( locale );
    if( map1 != null ) {
      dateFormat = map1.get( timeFormatString );
    } else {
      map1 = new HashMap<String,DateFormat>();
      map.put( locale, map1 );
    }
    // A null format string is not an error here. HashMap accepts the null key for the lookup, and
    // when nothing was stored under it, null is returned.
    if( dateFormat == null && timeFormatString != null ) {
      String dfs = timeFormatString.toLowerCase();
      if( dfs.equals( "short" ) ) {
        dateFormat = DateFormat.getTimeInstance( DateFormat.SHORT, locale );
      } else if( dfs.equals( "medium" ) ) {
        dateFormat = DateFormat.getTimeInstance( DateFormat.MEDIUM, locale );
      } else if( dfs.equals( "long" ) ) {
        dateFormat = DateFormat.getTimeInstance( DateFormat.LONG, locale );
      } else {
        String pattern = translatePattern( timeFormatString );
        dateFormat = new SimpleDateFormat( pattern, locale );
      }
      map1.put( timeFormatString, dateFormat );
    }
    return dateFormat;
  }

  /**
   * Gets the named DateTimeFormat for the locale.
   *
   * @param dateTimeFormatString
   *          The DateTimeFormatString.
   * @param locale
   *          for creation.
   * @return The format.
   */
  static DateFormat getNamedDateTimeFormat( String dateTimeFormatString, Locale locale ) {
    DateFormat dateTimeFormat = null;
    Map<Locale,HashMap<String,DateFormat>> map = namedDateTimeFormats.get();
    HashMap<String,DateFormat> map1 = map.get( locale );
    if( map1 != null ) {
      dateTimeFormat = map1.get( dateTimeFormatString );
    } else {
      map1 = new HashMap<String,DateFormat>();
      map.put( locale, map1 );
    }
    if( dateTimeFormat == null ) {
      // A null dateTimeFormatString throws NullPointerException here.
      String dfs = dateTimeFormatString.toLowerCase();
      if( dfs.equals( "short" ) ) {
        dateTimeFormat = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT, locale );
      } else if( dfs.equals( "medium" ) ) {
        dateTimeFormat = DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.MEDIUM, locale );
      } else if( dfs.equals( "long" ) ) {
        dateTimeFormat = DateFormat.getDateTimeInstance( DateFormat.FULL, DateFormat.FULL, locale );
      } else {

        // Same token translation as translatePattern, done inline.
        String pattern = dateTimeFormatString;
        for( int i = 0; i < patternTokens.length; i += 2 ) {
          if( pattern.indexOf( patternTokens[i] ) != -1 ) {
            pattern = (String)TypeContext.replace( pattern, patternTokens[i],
                patternTokens[i + 1], new Integer( 0 ), new Integer( 1 ) );
          }
        }
        dateTimeFormat = new SimpleDateFormat( pattern, locale );
      }
      map1.put( dateTimeFormatString, dateTimeFormat );
    }
    return dateTimeFormat;
  }

  /**
   * Gets the default currencyFormat for the locale.
   *
   * @param locale
   *          for creation.
   * @return The currency format.
   */
  public static NumberFormat getCurrencyFormat( Locale locale ) {
    Map<Locale,NumberFormat> map = currencyFormats.get();
    NumberFormat format = map.get( locale );
    if( format == null ) {
      format = NumberFormat.getCurrencyInstance( locale );
      map.put( locale, format );
    }
    return format;
  }

  /**
   * Gets the default numberFormat for the locale.
   *
   * @param locale
   *          for creation.
   * @return The format.
   */
  public static NumberFormat getNumberFormat( Locale locale ) {
    Map<Locale,NumberFormat> map = numberFormats.get();
    NumberFormat format = map.get( locale );
    if( format == null ) {
      format = NumberFormat.getInstance( locale );
      map.put( locale, format );
    }
    return format;
  }

  /**
   * Gets the named decimal format for the locale. this can be one of the values INTEGER, DECIMAL, PERCENT, SCIENTIFIC,
   * ENGINEER, or a decimalformat string.
   *
   * @param decimalFormatString
   *          The decimalFormatString, null uses the default number format of the locale.
   * @param locale
   *          for creation.
   * @return The format.
   */
  static DecimalFormat getNamedDecimalFormat( String decimalFormatString, Locale locale ) {
    DecimalFormat numberFormat = null;
    Map<Locale,HashMap<String,DecimalFormat>> map = namedDecimalFormats.get();
    HashMap<String,DecimalFormat> map1 = map.get( locale );
    if( map1 != null ) {
      numberFormat = map1.get( decimalFormatString );
    } else {
      map1 = new HashMap<String,DecimalFormat>();
      map.put( locale, map1 );
    }

    if( numberFormat != null ) {
      return numberFormat;
    }

    // Starts from the locale's default number format so that grouping and decimal separators match
    // the locale. applyPattern replaces only the pattern.
    NumberFormat nf = (NumberFormat)NumberFormat.getInstance( locale );
    // NumberFormat.getInstance may return a subclass other than DecimalFormat. In that case a
    // plain DecimalFormat for the default locale is used instead.
    if( !(nf instanceof DecimalFormat) ) {
      // can occur if used locale is strange
      nf = new DecimalFormat();
    }
    numberFormat = (DecimalFormat)nf;

    // A null string keeps the locale's default pattern and is cached under the null key.
    if( decimalFormatString != null ) {
      String dfs = decimalFormatString.toLowerCase();
      if( dfs.equals( "integer" ) ) {
        numberFormat.applyPattern( "0" );
      } else if( dfs.equals( "decimal" ) ) {
        // In an English locale 1234.5 becomes "1234.50". There is no grouping because the pattern
        // has no grouping separator.
        numberFormat.applyPattern( "########0.00" );
      } else if( dfs.equals( "percent" ) ) {
        // The percent pattern multiplies by 100, so 0.256 becomes "26%".
        numberFormat.applyPattern( "##0%" );
      } else if( dfs.equals( "scientific" ) ) {
        // For example 1500 becomes "1.5E3".
        numberFormat.applyPattern( "0.###E0" );
      } else if( dfs.equals( "engineer" ) ) {
        // At most three integer digits force exponents that are multiples of three, so 12345
        // becomes "12.345E3".
        numberFormat.applyPattern( "##0.#####E0" );
      } else {
        // Any other name is taken as a DecimalFormat pattern. An invalid one throws
        // IllegalArgumentException before anything is cached.
        numberFormat.applyPattern( decimalFormatString );
      }
    }
    map1.put( decimalFormatString, numberFormat );
    return numberFormat;
  }

  /**
   * A thread local for maps for different locale instances.
   */
  private static class LocaleMapThreadLocal extends ThreadLocal {

    /**
     * A raw ThreadLocal lets one class back the maps of every value type above. Each thread starts
     * with its own empty map.
     */
    @Override
    protected Object initialValue() {
      return new HashMap();
    }

  }
}
