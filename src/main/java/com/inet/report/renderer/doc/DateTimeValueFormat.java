package com.inet.report.renderer.doc;

/**
 * Formatting of a date/time values
 * 
 * @see ValueFormat
 * @see DateValueFormat
 */
public class DateTimeValueFormat
{

    /**
     * This is compared as a plain int. It is expected to be one of the DATELOCALE_DATE_TIME or
     * DATELOCALE_TIME_DATE constants, but this class does not check that.
     */
    private final int dateTimeOrder;

    /**
     * This may be null. equals and hashCode handle null, and two null separators compare as equal.
     */
    private final String dateTimeSeparator;

    /**
     * Create a new instance
     * 
     * @param dateTimeOrder The order of date and time, values of the constants DATELOCALE_DATE_TIME or
     *            DATELOCALE_TIME_DATE.
     * @param dateTimeSeparator The separator between date and time.
     */
    public DateTimeValueFormat( final int dateTimeOrder, final String dateTimeSeparator )
    {
        this.dateTimeOrder = dateTimeOrder;
        this.dateTimeSeparator = dateTimeSeparator;
    }

    /**
     * @return The order of date and time, values of the constants DATELOCALE_DATE_TIME or DATELOCALE_TIME_DATE.
     */
    public int getDateTimeOrder()
    {
        return dateTimeOrder;
    }

    /**
     * @return The separator between date and time.
     */
    public String getDateTimeSeparator()
    {
        return dateTimeSeparator;
    }

    @Override
    public int hashCode()
    {
        // This is the standard 31-prime fold starting from 1. A null separator contributes 0, so
        // null and a separator whose String hash is 0 produce the same result, and equals tells
        // them apart.
        final int prime = 31;
        int result = 1;
        result = prime * result + dateTimeOrder;
        result = prime * result + ( ( dateTimeSeparator == null ) ? 0 : dateTimeSeparator.hashCode() );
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
        // This is an exact class comparison, not instanceof. A subclass instance is never equal to
        // a base instance, which keeps equals symmetric.
        if( getClass() != obj.getClass() )
        {
            return false;
        }
        final DateTimeValueFormat other = (DateTimeValueFormat)obj;
        if( dateTimeOrder != other.dateTimeOrder )
        {
            return false;
        }
        if( dateTimeSeparator == null )
        {
            if( other.dateTimeSeparator != null )
            {
                return false;
            }
        }
        else if( !dateTimeSeparator.equals( other.dateTimeSeparator ) )
        {
            return false;
        }
        return true;
    }

}
