/*
 * Wraps a non-null Date with a medium date and time formatter bound to a locale, so lists show
 * localised text while sorting compares the underlying dates.
 */
package com.inet.remote.gui.modules.repositorybrowser.objects;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Object is comparable and will format the date values into medium date and time style.
 */
public class DateValue implements Comparable
{

    private final Date dateValue;

    private DateFormat format;

    public DateValue( Date dateValue, Locale locale )
    {
        if( dateValue == null )
        {
            throw new NullPointerException( "dateValue should not be null." );
        }
        format = DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.MEDIUM, locale );
        this.dateValue = dateValue;
    }

    public int compareDateValue( DateValue dateValue )
    {
        return this.dateValue.compareTo( dateValue.dateValue );
    }

    @Override
    public String toString()
    {
        return format.format( dateValue );
    }

    @Override
    public int compareTo( Object o )
    {
        // The cast means that comparing with any object that is not a DateValue throws
        // ClassCastException.
        return compareDateValue( (DateValue)o );

    }

}
