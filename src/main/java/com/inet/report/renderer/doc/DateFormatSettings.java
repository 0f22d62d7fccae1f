package com.inet.report.renderer.doc;

import java.util.TimeZone;

import javax.annotation.Nullable;

/**
 * Full description of a date format.
 */
public class DateFormatSettings implements FormatSettings
{

    private final int dateFormatType;

    private final int dateOrder;

    private final int yearType;

    private final int monthType;

    private final int dayType;

    private final int dayOfWeekType;

    private final int dateEraType;

    private final int dateCalendarType;

    private final String datePrefixSeparator;

    private final String dateFirstSeparator;

    private final String dateSecondSeparator;

    private final String dateSuffixSeparator;

    private final String dayOfWeekSeparator;

    private final int dayOfWeekPosition;

    private final int dayOfWeekEnclosure;

    /**
     * May be null.
     */
    private final TimeZone timeZone;

    /**
     * @param dateFormatType the date format type
     * @param dateOrder the order in which year, month and day is displayed
     * @param yearType How is the year displayed?
     * @param monthType How is the month displayed?
     * @param dayType How is the day displayed?
     * @param dayOfWeekType How is the day of week is displayed?
     * @param dateEraType How is the era displayed?
     * @param dateCalendarType the calendar type
     * @param datePrefixSeparator prefix separator String for date
     * @param dateFirstSeparator separator String for after first entry
     * @param dateSecondSeparator separator String for after second entry
     * @param dateSuffixSeparator suffix separator String for date
     * @param dayOfWeekSeparator the separator between the DayOfWeek field and the other fields
     * @param dayOfWeekPosition the position of the DayOfWeek field
     * @param dayOfWeekEnclosure the position of the dayOfWeekSeparator
     * @param timeZone the time zone or null
     */
    public DateFormatSettings( final int dateFormatType, final int dateOrder, final int yearType, final int monthType,
                               final int dayType, final int dayOfWeekType, final int dateEraType,
                               final int dateCalendarType, final String datePrefixSeparator,
                               final String dateFirstSeparator, final String dateSecondSeparator,
                               final String dateSuffixSeparator, final String dayOfWeekSeparator,
                               final int dayOfWeekPosition, final int dayOfWeekEnclosure, final TimeZone timeZone )
    {
        this.dateFormatType = dateFormatType;
        this.dateOrder = dateOrder;
        this.yearType = yearType;
        this.monthType = monthType;
        this.dayType = dayType;
        this.dayOfWeekType = dayOfWeekType;
        this.dateEraType = dateEraType;
        this.dateCalendarType = dateCalendarType;
        this.datePrefixSeparator = datePrefixSeparator;
        this.dateFirstSeparator = dateFirstSeparator;
        this.dateSecondSeparator = dateSecondSeparator;
        this.dateSuffixSeparator = dateSuffixSeparator;
        this.dayOfWeekSeparator = dayOfWeekSeparator;
        this.dayOfWeekPosition = dayOfWeekPosition;
        this.dayOfWeekEnclosure = dayOfWeekEnclosure;
        this.timeZone = timeZone;
    }

    /**
     * @return the dateOrder
     */
    public int getDateOrder()
    {
        return dateOrder;
    }

    /**
     * @return the yearType
     */
    public int getYearType()
    {
        return yearType;
    }

    /**
     * @return the monthType
     */
    public int getMonthType()
    {
        return monthType;
    }

    /**
     * @return the dayType
     */
    public int getDayType()
    {
        return dayType;
    }

    /**
     * @return the dayOfWeekType
     */
    public int getDayOfWeekType()
    {
        return dayOfWeekType;
    }

    /**
     * @return the dateFormatType
     */
    public int getDateFormatType()
    {
        return dateFormatType;
    }

    /**
     * @return the dateEraType
     */
    public int getDateEraType()
    {
        return dateEraType;
    }

    /**
     * @return the dateCalendarType
     */
    public int getDateCalendarType()
    {
        return dateCalendarType;
    }

    /**
     * @return the datePrefixSeparator
     */
    public String getDatePrefixSeparator()
    {
        return datePrefixSeparator;
    }

    /**
     * @return the dateFirstSeparator
     */
    public String getDateFirstSeparator()
    {
        return dateFirstSeparator;
    }

    /**
     * @return the dateSecondSeparator
     */
    public String getDateSecondSeparator()
    {
        return dateSecondSeparator;
    }

    /**
     * @return the dateSuffixSeparator
     */
    public String getDateSuffixSeparator()
    {
        return dateSuffixSeparator;
    }

    /**
     * @return the dayOfWeekSeparator
     */
    public String getDayOfWeekSeparator()
    {
        return dayOfWeekSeparator;
    }

    /**
     * @return the dayOfWeekPosition
     */
    public int getDayOfWeekPosition()
    {
        return dayOfWeekPosition;
    }

    /**
     * @return the dayOfWeekEnclosure
     */
    public int getDayOfWeekEnclosure()
    {
        return dayOfWeekEnclosure;
    }

    /**
     * @return the timeZone
     */
    @Nullable
    public TimeZone getTimeZone()
    {
        return timeZone;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // timeZone is not part of the hash, which matches equals.
        result = prime * result + dateCalendarType;
        result = prime * result + dateEraType;
        result = prime * result + ( ( dateFirstSeparator == null ) ? 0 : dateFirstSeparator.hashCode() );
        result = prime * result + dateFormatType;
        result = prime * result + dateOrder;
        result = prime * result + ( ( datePrefixSeparator == null ) ? 0 : datePrefixSeparator.hashCode() );
        result = prime * result + ( ( dateSecondSeparator == null ) ? 0 : dateSecondSeparator.hashCode() );
        result = prime * result + ( ( dateSuffixSeparator == null ) ? 0 : dateSuffixSeparator.hashCode() );
        result = prime * result + dayOfWeekEnclosure;
        result = prime * result + dayOfWeekPosition;
        result = prime * result + ( ( dayOfWeekSeparator == null ) ? 0 : dayOfWeekSeparator.hashCode() );
        result = prime * result + dayOfWeekType;
        result = prime * result + dayType;
        result = prime * result + monthType;
        result = prime * result + yearType;
        return result;
    }

    @Override
    public boolean equals( final Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        if( obj == null )
        {
            return false;
        }
        // Exact class match, so a subclass instance is never equal to this one.
        if( getClass() != obj.getClass() )
        {
            return false;
        }
        final DateFormatSettings other = (DateFormatSettings)obj;
        // timeZone is not compared: settings that differ only in time zone are equal and hash the
        // same.
        if( dateCalendarType != other.dateCalendarType )
        {
            return false;
        }
        if( dateEraType != other.dateEraType )
        {
            return false;
        }
        // Null separators are equal only to null; this null-safe check repeats for every String
        // field.
        if( dateFirstSeparator == null )
        {
            if( other.dateFirstSeparator != null )
            {
                return false;
            }
        }
        else if( !dateFirstSeparator.equals( other.dateFirstSeparator ) )
        {
            return false;
        }
        if( dateFormatType != other.dateFormatType )
        {
            return false;
        }
        if( dateOrder != other.dateOrder )
        {
            return false;
        }
        if( datePrefixSeparator == null )
        {
            if( other.datePrefixSeparator != null )
            {
                return false;
            }
        }
        else if( !datePrefixSeparator.equals( other.datePrefixSeparator ) )
        {
            return false;
        }
        if( dateSecondSeparator == null )
        {
            if( other.dateSecondSeparator != null )
            {
                return false;
            }
        }
        else if( !dateSecondSeparator.equals( other.dateSecondSeparator ) )
        {
            return false;
        }
        if( dateSuffixSeparator == null )
        {
            if( other.dateSuffixSeparator != null )
            {
                return false;
            }
        }
        else if( !dateSuffixSeparator.equals( other.dateSuffixSeparator ) )
        {
            return false;
        }
        if( dayOfWeekEnclosure != other.dayOfWeekEnclosure )
        {
            return false;
        }
        if( dayOfWeekPosition != other.dayOfWeekPosition )
        {
            return false;
        }
        if( dayOfWeekSeparator == null )
        {
            if( other.dayOfWeekSeparator != null )
            {
                return false;
            }
        }
        else if( !dayOfWeekSeparator.equals( other.dayOfWeekSeparator ) )
        {
            return false;
        }
        if( dayOfWeekType != other.dayOfWeekType )
        {
            return false;
        }
        if( dayType != other.dayType )
        {
            return false;
        }
        if( monthType != other.monthType )
        {
            return false;
        }
        if( yearType != other.yearType )
        {
            return false;
        }
        return true;
    }

}
