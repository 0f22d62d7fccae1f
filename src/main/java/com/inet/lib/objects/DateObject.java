package com.inet.lib.objects;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 *  Wrapper object for a Date to be inserted in lists and menu labels.
 */
public class DateObject implements Comparable<DateObject> {

    private final Date         date;
    private       DateFormat   dateFormat;

    /**
     * @param dateValue The Date as it should be displayed.
     * @param locale The locale to be used with dateValue.
     * @throws NullPointerException if dateValue is null.
     */
    public DateObject( Date dateValue, Locale locale ) {
        if (dateValue == null) {
            throw new NullPointerException("dateValue should not be null.");
        }
        // Medium date and medium time in the given locale. The format is fixed at construction.
        dateFormat = DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.MEDIUM, locale );
        date = dateValue;
    }

    public Date getDateValue() {
        return date;
    }

    @Override
    public int compareTo( DateObject arg ) {
        // Ordering uses only the date value, so objects built with different locales compare by
        // time alone.
        return date.compareTo( arg.date );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return dateFormat.format( date );
    }
}
