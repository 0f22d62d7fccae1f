/*
 * Immutable value pairing an integer date-time order with a separator string. Its equals and
 * hashCode both use the two fields, so equal instances hash alike and can serve as map or set
 * keys. A null separator is allowed and equals only another null separator.
 */
package com.inet.report.renderer.doc;

/**
 * Holds the order and the separator of a date time format.
 */
public class DateTimeFormat2
{

    private final int dateTimeOrder;
    
    private final String dateTimeSeparator;

    /**
     * Neither argument is checked, so the separator may be null.
     */
    public DateTimeFormat2( int dateTimeOrder, String dateTimeSeparator )
    {
        this.dateTimeOrder = dateTimeOrder;
        this.dateTimeSeparator = dateTimeSeparator;        
    }
    
    /**
     * @return Returns the dateTimeOrder.
     */
    public int getDateTimeOrder()
    {
        return dateTimeOrder;
    }

    /**
     * @return Returns the dateTimeSeparator.
     */
    public String getDateTimeSeparator()
    {
        return dateTimeSeparator;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + dateTimeOrder;
        // A null separator adds 0. For example, order 2 with a null separator gives 31 * (31 * 1 +
        // 2) + 0 = 1023.
        result = prime * result + ( ( dateTimeSeparator == null ) ? 0 : dateTimeSeparator.hashCode() );
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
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
        // Exact class comparison, so an instance of a subclass is never equal to a plain instance.
        if( getClass() != obj.getClass() )
        {
            return false;
        }
        DateTimeFormat2 other = (DateTimeFormat2)obj;
        if( dateTimeOrder != other.dateTimeOrder )
        {
            return false;
        }
        // Null-safe comparison: two null separators match, and one null against one non-null
        // fails.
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
