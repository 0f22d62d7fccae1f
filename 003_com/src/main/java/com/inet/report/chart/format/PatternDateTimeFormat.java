/*
 * Formats dates for charts through a SimpleDateFormat that is built lazily from the pattern and
 * from the locale and time zone in the formatting properties. The pattern setter, setLocale and
 * setFormatingProperties all clear the cached formatter, so the next format call rebuilds it with
 * the current settings. Only the pattern is written and read back through ChartPropertyIo. Parsing
 * is not supported and always throws.
 */
package com.inet.report.chart.format;

import com.inet.report.chart.ChartPropertyIo;
import com.inet.report.ChartUtils;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.w3c.dom.Element;

/**
 * Pattern date-time format.
 */
public class PatternDateTimeFormat extends DateFormat implements ChartFormat
{

    /**
     * Default pattern.
     */
    public static final String DEFAULT_PATTERN = "dd.MM.yy HH:mm:ss";

    /**
     * Starts with the JVM default time zone and locale, which the no-argument FormatingProperties
     * constructor fills in.
     */
    private FormatingProperties formatingProperties = new FormatingProperties();

    private SimpleDateFormat simpleDateFormat;

    /**
     * Pattern, initially the default pattern.
     */
    private String pattern = DEFAULT_PATTERN;

    /**
     * Gets pattern.
     *
     * @return pattern.
     */
    public String getPattern()
    {
        return pattern;
    }

    /**
     * Sets pattern.
     *
     * @param pattern
     *            pattern
     */
    public void setPattern( String pattern )
    {
        if( pattern == null )
        {
            throw ChartUtils.nullParameterException( "pattern" );
        }
        this.pattern = pattern;
        // Clearing the cached formatter makes the next format call use the new pattern; without
        // this the old pattern would stay in use.
        simpleDateFormat = null;
    }

    /**
     * Set locale.
     *
     * @param locale
     *            locale.
     */
    public void setLocale( final Locale locale )
    {
        if( locale == null )
        {
            throw ChartUtils.nullParameterException( "locale" );
        }
        // Keeps the current time zone and swaps only the locale, going through
        // setFormatingProperties so the cached formatter is cleared as well.
        setFormatingProperties( new FormatingProperties( formatingProperties.getTimeZone(), locale ) );
    }

    /**
     * Set formating properties.
     *
     * @param formatingProperties
     *            formating properties.
     */
    public void setFormatingProperties( FormatingProperties formatingProperties )
    {
        if( formatingProperties == null )
        {
            throw new IllegalArgumentException( "Parameter 'properties' is null." );
        }
        this.formatingProperties = formatingProperties;
        // The time zone and the locale in the properties are applied to the formatter.
        simpleDateFormat = null;
    }

    /**
     * Formats the date with the pattern.
     */
    @Override
    public StringBuffer format( Date date, StringBuffer toAppendTo, FieldPosition fieldPosition )
    {
        if( simpleDateFormat == null )
        {
            // A malformed pattern fails here, on the first format call, because SimpleDateFormat's
            // constructor throws IllegalArgumentException, while setPattern accepts any non-null
            // string.
            simpleDateFormat = new SimpleDateFormat( pattern, formatingProperties.getLocale() );
            if( formatingProperties.getTimeZone() != null )
            {
                // The time zone is set after construction because this SimpleDateFormat
                // constructor takes only the pattern and the locale.
                simpleDateFormat.setTimeZone( formatingProperties.getTimeZone() );
            }
        }
        return simpleDateFormat.format( date, toAppendTo, fieldPosition );
    }

    /**
     * Not implemented.
     */
    @Override
    public Date parse( String source, ParsePosition pos )
    {
        throw new RuntimeException( "Method not implemented." );
    }

    /**
     * {@inheritDoc}
     */
    public void saveProperties( StringBuffer sb, int nestingDepth )
    {
        ChartPropertyIo.writePatternFormat( sb, nestingDepth, getPattern(), getName() );
    }


    /**
     * {@inheritDoc}
     */
    public void readProperties( Element el )
    {
        setPattern( ChartPropertyIo.readPattern( el ) );
    }

    /**
     * Clones the object.
     *
     * @return the cloned object.
     */
    @Override
    public PatternDateTimeFormat clone()
    {
        PatternDateTimeFormat pdtf = new PatternDateTimeFormat();
        pdtf.pattern = pattern;
        // The cached formatter is not copied, so the clone builds its own on its first format
        // call; FormatingProperties.clone is a shallow Object.clone, so both share the same
        // TimeZone and Locale objects.
        pdtf.formatingProperties = (FormatingProperties)formatingProperties.clone();
        return pdtf;
    }
    
    /**
     * Get name.
     *
     * @return name.
     */
    protected String getName()
    {
        return "PatternDateTimeFormat";
    }
}
