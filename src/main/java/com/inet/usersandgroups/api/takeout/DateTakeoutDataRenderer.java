/*
 * Renders a date field, stored as epoch milliseconds in text form, as a medium-length date. It
 * uses the locale and time zone of the current client thread. Empty or unparseable values yield
 * null.
 */
package com.inet.usersandgroups.api.takeout;

import com.inet.annotations.InternalApi;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

import java.text.DateFormat;
import java.util.Date;

/**
 * {@link TakeoutDataRenderer} for fieldtype_date
 *
 */
@InternalApi
public class DateTakeoutDataRenderer implements TakeoutDataRenderer
{

    @Override
    public String getExtensionName()
    {
        return "fieldtype_date";
    }

    @Override
    public String render( FieldValue value )
    {
        if( StringFunctions.isEmpty( value.getValue() ) )
        {
            return null;
        }

        try
        {
            // A fresh DateFormat is built on each call because DateFormat is not thread-safe, and
            // the locale and zone are read from the current thread each time.
            DateFormat dateFormat = DateFormat.getDateInstance( DateFormat.MEDIUM, ClientLocale.getThreadLocale() );
            dateFormat.setTimeZone( ClientTimezone.getTimeZone() );
            Date date = new Date( Long.parseLong( value.getValue() ) );
            return dateFormat.format( date );
        }
        catch( Exception e )
        {
            // Any failure, including a non-numeric value, results in null rather than an
            // exception.
            return null;
        }
    }

}
