package com.inet.report.chart.format;

import com.inet.report.formula.FormulaCalendar;

import java.io.Serializable;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Properties for formating.
 */
public class FormatingProperties implements Serializable, Cloneable
{

    private TimeZone timeZone;

    private Locale locale;

    /**
     * Creates properties with default time zone and default locale.
     *
     */
    public FormatingProperties()
    {
        this( null, null );
    }

    /**
     * Creates properties with the given time zone and locale; a null value falls back to the current default.
     *
     * @param timezone time zone
     * @param locale locale
     */
    public FormatingProperties( final TimeZone timezone, final Locale locale )
    {
        // A null argument falls back to the JVM default current at construction time; later
        // changes to the default do not affect this instance.
        this.timeZone = timezone;
        if( this.timeZone == null )
        {
            this.timeZone = TimeZone.getDefault();
        }
        this.locale = locale;
        if( this.locale == null )
        {
            this.locale = Locale.getDefault();
        }
    }

    /**
     * Returns the time zone.
     *
     * @return the TimeZone
     */
    public TimeZone getTimeZone()
    {
        return timeZone;
    }

    /**
     * Returns the locale.
     *
     * @return the Locale
     */
    public Locale getLocale()
    {
        return locale;
    }

    /**
     * Returns the first day of week.
     *
     * @return the first day
     */
    public int getFirstDayOfWeek()
    {
        // The value comes from FormulaCalendar, not from the locale or time zone held here.
        return FormulaCalendar.getFirstDayOfWeek();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object clone()
    {
        // Cloneable is implemented, so the catch is not reached; the fields are shared with the
        // copy, not duplicated.
        try
        {
            return super.clone();
        }
        catch( CloneNotSupportedException e )
        {
            return null;
        }
    }
}
