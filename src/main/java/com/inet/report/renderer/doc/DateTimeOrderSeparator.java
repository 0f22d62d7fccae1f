/*
 * Holds an immutable pair of a date/time order code and the separator string placed between date
 * and time. Both fields feed equals and hashCode, so equal pairs can serve as map keys, and a null
 * separator is allowed.
 */
package com.inet.report.renderer.doc;

/**
 * Full description of a date/time order and the corresponding separator.
 */
public class DateTimeOrderSeparator
{
    private final int dateTimeOrder;

    private final String dateTimeSeparator;

    /**
     * @param dateTimeOrder the order of date and time
     * @param dateTimeSeparator the separator between date and time
     */
    public DateTimeOrderSeparator( final int dateTimeOrder, final String dateTimeSeparator )
    {
        this.dateTimeOrder = dateTimeOrder;
        this.dateTimeSeparator = dateTimeSeparator;
    }

    /**
     * @return the dateTimeOrder
     */
    public int getDateTimeOrder()
    {
        return dateTimeOrder;
    }

    /**
     * @return the dateTimeSeparator
     */
    public String getDateTimeSeparator()
    {
        return dateTimeSeparator;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + dateTimeOrder;
        // A null separator hashes as 0; for order 1 with a null separator the result is 31*1+1 =
        // 32, then 31*32+0 = 992.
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
        // Uses getClass rather than instanceof, so an instance of a subclass never equals this
        // class even with the same fields.
        if( getClass() != obj.getClass() )
        {
            return false;
        }
        final DateTimeOrderSeparator other = (DateTimeOrderSeparator)obj;
        if( dateTimeOrder != other.dateTimeOrder )
        {
            return false;
        }
        // Two null separators count as equal, while null against a non-null separator does not.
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
