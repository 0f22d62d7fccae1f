package com.inet.report.chart.format;

import com.inet.report.chart.ChartXmlUtils;
import com.inet.report.ChartHelper;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.w3c.dom.Element;

/**
 * With the PatternDateTimeFormat class you can format date and  time values.
 * The resulting string consists of all separators and values retrieved from
 * the date.
 */
public class PatternDateTimeFormat extends DateFormat implements ChartFormat
{

    /**
     * The default value for the {@link #getPattern() pattern} property.
     *
     * The initial value is "dd.MM.yy HH:mm:ss".
     */
    public static final String DEFAULT_PATTERN = "dd.MM.yy HH:mm:ss";

    private String pattern = DEFAULT_PATTERN;

    private SimpleDateFormat dateFormat;

    private Locale locale = Locale.getDefault();

    /**
     * Constructs a new pattern date format.
     *
     */
    public PatternDateTimeFormat()
    {
    }

    /**
     * Gets the pattern to use.
     *
     * @return the pattern to use.
     */
    public String getPattern()
    {
        return pattern;
    }

    /**
     * Sets the pattern to use.
     *
     * @param pattern the new pattern.
     */
    public void setPattern( String pattern )
    {
        if( pattern == null )
        {
            throw ChartHelper.nullParameterException( "pattern" );
        }

        this.pattern = pattern;
        dateFormat = null;
    }

    /**
     * Sets the locale to be used.
     *
     * @param locale the new locale.
     */
    public void setLocale( Locale locale )
    {
        if( locale == null )
        {
            throw ChartHelper.nullParameterException( "locale" );
        }

        this.locale = locale;
        dateFormat = null; // Das dateFormat wird jetzt neu erzeugt.
    }

    //// ------------------------------ methods from DateFormat --------------------------------------------------------

    /*
    * @see DateFormat#format(Date, StringBuffer, FieldPosition)
    */
    @Override
    public StringBuffer format( Date date, StringBuffer buffer, FieldPosition fieldPosition )
    {
        if( dateFormat == null )
        {
            // The formatter is created on first use and reused until setPattern or setLocale
            // clears it.
            dateFormat = new SimpleDateFormat( pattern, locale );
        }

        return dateFormat.format( date, buffer, fieldPosition );
    }

    /*
    * @see DateFormat#parse(String, ParsePosition)
    */
    @Override
    public Date parse( String source, ParsePosition pos )
    {
        throw new RuntimeException( "Method not implemented." );
    }

    // ------------------------------ method from ChartFormat ---------------------------------------------------------

    /*
    * @see com.inet.report.chart.format.ChartFormat#saveProperties(StringBuffer, int)
    */
    public void saveProperties( StringBuffer buffer, int offset )
    {
        ChartXmlUtils.appendFormat( buffer, offset, getPattern(), getFormatName() );
    }

    /*
    * @see com.inet.report.chart.format.ChartFormat#readProperties(org.w3c.dom.Element)
    */
    public void readProperties( Element element )
    {
        // The read pattern goes through setPattern, so a null result throws and a new pattern
        // clears the cached formatter.
        setPattern( ChartXmlUtils.readPatternText( element ) );
    }

    /*
    * @see com.inet.report.chart.format.ChartFormat#clone()
    */
    @Override
    public PatternDateTimeFormat clone()
    {
        // The cached SimpleDateFormat is deliberately left out so the clone creates its own and
        // does not share that mutable instance.
        PatternDateTimeFormat clone = new PatternDateTimeFormat();
        clone.pattern = pattern;
        clone.locale = locale;
        return clone;
    }

    /**
     * Returns the name of this format as written to the XML.
     *
     * @return the format name.
     */
    protected String getFormatName()
    {
        return "PatternDateTimeFormat";
    }
}
