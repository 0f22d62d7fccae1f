package com.inet.report.renderer.doc;

import java.util.TimeZone;

import javax.annotation.Nullable;

/**
 * A date/time format setting
 *
 */
public class DateFormatSettings implements CrossTabCellElement
{

    /**
     * Immutable holder of date formatting options; every field is set once in the constructor.
     * Equality and hash code cover every field except the time zone, so two settings that differ
     * only in time zone compare equal.
     */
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
     * May be null, meaning no time zone shift. It takes no part in equals or hashCode.
     */
    private final TimeZone timeZone;

    /**
     * @param dateFormatType the base format type
     * @param dateOrder the order of day, month and year elements
     * @param yearType the year type
     * @param monthType the month type
     * @param dayType the day type
     * @param dayOfWeekType the day of week type
     * @param dateEraType the era type
     * @param dateCalendarType the calendar type
     * @param datePrefixSeparator a prefix to add to the date output
     * @param dateFirstSeparator a separator after the first element
     * @param dateSecondSeparator a separator after the second element
     * @param dateSuffixSeparator a suffix for the date output
     * @param dayOfWeekSeparator a separator between day of week and date 
     * @param dayOfWeekPosition the position of day of week
     * @param dayOfWeekEnclosure the enclosure for the day of week
     * @param timeZone a time zone or null for none
     */
    public DateFormatSettings( int dateFormatType, int dateOrder, int yearType, int monthType, int dayType,
                               int dayOfWeekType, int dateEraType, int dateCalendarType, String datePrefixSeparator,
                               String dateFirstSeparator, String dateSecondSeparator, String dateSuffixSeparator,
                               String dayOfWeekSeparator, int dayOfWeekPosition, int dayOfWeekEnclosure, TimeZone timeZone )
    {
        // All values are stored as given, without validation, including the separator strings and
        // the time zone. Null separators are accepted and are handled by equals and hashCode.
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
     * Get the date order
     * @return the order
     */
    public int getDateOrder()
    {
        return dateOrder;
    }

    /**
     * Get the type of the year element
     * @return the type
     */
    public int getYearType()
    {
        return yearType;
    }

    /**
     * Get the type of the month element
     * @return the type
     */
    public int getMonthType()
    {
        return monthType;
    }

    /**
     * Get the type of the day element
     * @return the type
     */
    public int getDayType()
    {
        return dayType;
    }

    /**
     * Get the type of the day of week element
     * @return the type
     */
    public int getDayOfWeekType()
    {
        return dayOfWeekType;
    }

    /**
     * Get the base date format type
     * @return the format type
     */
    public int getDateFormatType()
    {
        return dateFormatType;
    }

    /**
     * Get the era style
     * @return the style
     */
    public int getDateEraType()
    {
        return dateEraType;
    }

    /**
     * Get the calendar display style
     * @return the calendar display style
     */
    public int getDateCalendarType()
    {
        return dateCalendarType;
    }

    /**
     * Get the separator before the first date element
     * @return the separator
     */
    public String getDatePrefixSeparator()
    {
        return datePrefixSeparator;
    }

    /**
     * Get the separator after the first date element
     * @return the separator
     */
    public String getDateFirstSeparator()
    {
        return dateFirstSeparator;
    }

    /**
     * Get the separator after the second date element
     * @return the separator
     */
    public String getDateSecondSeparator()
    {
        return dateSecondSeparator;
    }

    /**
     * Get the separator after the date
     * @return the separator
     */
    public String getDateSuffixSeparator()
    {
        return dateSuffixSeparator;
    }

    /**
     * Get the separator for the day of week
     * @return the separator or null
     */
    public String getDayOfWeekSeparator()
    {
        return dayOfWeekSeparator;
    }

    /**
     * Get the position of the day of week 
     * @return the position
     */
    public int getDayOfWeekPosition()
    {
        return dayOfWeekPosition;
    }

    /**
     * Get the type of visual enclosure for the day of week
     * @return the enclosure type
     */
    public int getDayOfWeekEnclosure()
    {
        return dayOfWeekEnclosure;
    }

    /**
     * Get the time zone for shifting the date representation if it has time information
     * @return the timeZone or null for no time zone shift
     */
    @Nullable
    public TimeZone getTimeZone()
    {
        return timeZone;
    }

    /**
     * Must stay consistent with equals: it mixes in the same fields and leaves out the time zone,
     * just as equals does. A field added to one must be added to the other.
     */
    @Override
    public int hashCode()
    {
        // Each field is folded in with the 31 multiplier, so the result depends on field order.
        // Overflow wraps in int arithmetic.
        final int prime = 31;
        int result = 1;
        result = prime * result + dateCalendarType;
        result = prime * result + dateEraType;
        // A null separator contributes 0, matching equals, where two null separators are equal.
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
    public boolean equals( Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        if( obj == null )
        {
            return false;
        }
        // Compares the exact class rather than using instanceof, so a subclass instance never
        // equals a plain DateFormatSettings and equals stays symmetric.
        if( getClass() != obj.getClass() )
        {
            return false;
        }
        DateFormatSettings other = (DateFormatSettings)obj;
        // Primitive fields are checked in the same order as hashCode. The order only decides how
        // early a mismatch is found.
        if( dateCalendarType != other.dateCalendarType )
        {
            return false;
        }
        if( dateEraType != other.dateEraType )
        {
            return false;
        }
        // Null-aware string comparison: null equals only null, otherwise String.equals decides.
        // The same pattern repeats for every separator below.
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
