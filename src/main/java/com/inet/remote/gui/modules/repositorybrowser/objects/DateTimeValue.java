package com.inet.remote.gui.modules.repositorybrowser.objects;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Wraps a Date so table cells sort chronologically while displaying a locale formatted date and
 * time.
 */
public class DateTimeValue implements Comparable<DateTimeValue>
{

    private final Date dateValue;

    private DateFormat formatter;

    /**
     * Creates a new {@link DateTimeValue} with the given {@link Date} and the given {@link Locale}.
     * 
     * @param dateValue a {@link Date} to its day, month, year, hour, minute and second.
     * @param locale a {@link Locale} of the local to which the {@link Date} is formated
     * @throws NullPointerException thrown when the {@link Date} is null.
     */
    public DateTimeValue( Date dateValue, Locale locale )
    {
        if( dateValue == null )
        {
            // Failing here keeps compareTo and toString free of null checks, since dateValue never
            // changes afterwards.
            throw new NullPointerException( "dateValue should not be null." );
        }
        /*
         * As the following parameters are applied to the format method, they declare how the date
         * value presents itself. DateFormat.MEDIUM is used for the date and the time portion.
         */
        formatter = DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.MEDIUM, locale );
        this.dateValue = dateValue;
    }

    /**
     * Returns the {@link Object} passed in the constructor.
     * 
     * @return the {@link Date} passed in the constructor.
     */
    public Date getDateValue()
    {
        return dateValue;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo( DateTimeValue other )
    {
        // Orders by the wrapped Date alone, so two values with different locales but the same
        // instant compare as equal.
        return dateValue.compareTo( other.dateValue );
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        return formatter.format( dateValue );
    }
}
