/*
 * Holds a fixed set of time-format settings: type codes, separators, AM/PM strings and an optional
 * time zone. They are set once in the constructor and exposed through getters. equals and hashCode
 * compare every setting except the time zone, so two formats that differ only in zone are equal
 * and share a hash.
 */
package com.inet.report.renderer.doc;

import java.util.TimeZone;

import javax.annotation.Nullable;

/**
 * Stores information needed to create Time-Formats.
 */
public class TimeFormat implements NavigationEvent
{
  /**
   * The type of the format.
   */
  private final int timeFormatType;

  /**
   * base time
   */
  private final int timeBase;

  /**
   * order of am/pm description
   */
  private final int amPmOrder;

  /**
   * hour type
   */
  private final int hourType;

  /**
   * minute type
   */
  private final int minuteType;

  /**
   * second type
   */
  private final int secondType;

  /**
   * hour/minute separator
   */
  private final String hourMinuteSeparator;

  /**
   * minute/second separator
   */
  private final String minuteSecondSeparator;

  /**
   * am string
   */
  private final String amString;

  /**
   * pm string
   */
  private final String pmString;

  /**
   * The formats timezone
   */
  private final TimeZone timeZone;

  /**
   * Initializes the TimeFormat.
   */
  public TimeFormat( int timeFormatType, int timeBase, int amPmOrder, int hourType, int minuteType, int secondType, String hourMinuteSeparator, String minuteSecondSeparator, String amString, String pmString, TimeZone timeZone )
  {
    // Values are stored as given, without checks; null strings are allowed, and equals and
    // hashCode handle them.
    this.timeFormatType = timeFormatType;
    this.timeBase = timeBase;
    this.amPmOrder = amPmOrder;
    this.hourType = hourType;
    this.minuteType = minuteType;
    this.secondType = secondType;
    this.hourMinuteSeparator = hourMinuteSeparator;
    this.minuteSecondSeparator = minuteSecondSeparator;
    this.amString = amString;
    this.pmString = pmString;
    // May be null, as getTimeZone declares.
    this.timeZone = timeZone;
  }

  /**
   * @return Returns the timeBase.
   */
  public int getTimeBase()
  {
    return timeBase;
  }

  /**
   * @return Returns the amPmOrder.
   */
  public int getAmPmOrder()
  {
    return amPmOrder;
  }

  /**
   * @return Returns the hourType.
   */
  public int getHourType()
  {
    return hourType;
  }

  /**
   * @return Returns the minuteType.
   */
  public int getMinuteType()
  {
    return minuteType;
  }

  /**
   * @return Returns the secondType.
   */
  public int getSecondType()
  {
    return secondType;
  }

  /**
   * @return Returns the hourMinuteSeparator.
   */
  public String getHourMinuteSeparator()
  {
    return hourMinuteSeparator;
  }

  /**
   * @return Returns the minuteSecondSeparator.
   */
  public String getMinuteSecondSeparator()
  {
    return minuteSecondSeparator;
  }

  /**
   * @return Returns the amString.
   */
  public String getAmString()
  {
    return amString;
  }

  /**
   * @return Returns the pmString.
   */
  public String getPmString()
  {
    return pmString;
  }

  /**
   * @return Returns the timeFormatType.
   */
  public int getTimeFormatType()
  {
    return timeFormatType;
  }

  /**
   * Get the timezone.
   * 
   * @return the timezone, can be null
   */
  @Nullable
  public TimeZone getTimeZone()
  {
    // Returns the zone as stored, so callers must handle null.
    return timeZone;
  }

  /**
   * Mixes ten fields with prime 31 in a fixed order, with null strings counting as 0; timeZone is
   * left out, matching equals, so equal instances always hash equally.
   */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + amPmOrder;
    result = prime * result + ( ( amString == null ) ? 0 : amString.hashCode() );
    result = prime * result + ( ( hourMinuteSeparator == null ) ? 0 : hourMinuteSeparator.hashCode() );
    result = prime * result + hourType;
    result = prime * result + ( ( minuteSecondSeparator == null ) ? 0 : minuteSecondSeparator.hashCode() );
    result = prime * result + minuteType;
    result = prime * result + ( ( pmString == null ) ? 0 : pmString.hashCode() );
    result = prime * result + secondType;
    result = prime * result + timeBase;
    result = prime * result + timeFormatType;
    return result;
  }

  @Override
  public boolean equals( Object obj )
  {
    if( this == obj )
      return true;
    if( obj == null )
      return false;
    // Exact class match: an instance of a subclass is never equal to a TimeFormat.
    if( getClass() != obj.getClass() )
      return false;
    final TimeFormat other = (TimeFormat)obj;
    if( amPmOrder != other.amPmOrder )
      return false;
    // Null-safe comparison: two null strings match, but null against non-null does not.
    if( amString == null )
    {
      if( other.amString != null )
        return false;
    }
    else if( !amString.equals( other.amString ) )
      return false;
    if( hourMinuteSeparator == null )
    {
      if( other.hourMinuteSeparator != null )
        return false;
    }
    else if( !hourMinuteSeparator.equals( other.hourMinuteSeparator ) )
      return false;
    if( hourType != other.hourType )
      return false;
    if( minuteSecondSeparator == null )
    {
      if( other.minuteSecondSeparator != null )
        return false;
    }
    else if( !minuteSecondSeparator.equals( other.minuteSecondSeparator ) )
      return false;
    if( minuteType != other.minuteType )
      return false;
    if( pmString == null )
    {
      if( other.pmString != null )
        return false;
    }
    else if( !pmString.equals( other.pmString ) )
      return false;
    if( secondType != other.secondType )
      return false;
    if( timeBase != other.timeBase )
      return false;
    if( timeFormatType != other.timeFormatType )
      return false;
    // All ten compared settings matched; the time zone takes no part in equality.
    return true;
  }

}
