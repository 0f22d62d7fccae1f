package com.inet.report.chart.format;

import com.inet.report.chart.ChartPropertyIo;
import com.inet.report.ChartUtils;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

import org.w3c.dom.Element;

/**
 * Pattern number format.
 */
public class PatternNumberFormat extends NumberFormat implements ChartFormat
{

    /**
     * Default pattern.
     */
    public static final String DEFAULT_PATTERN = "###,##0.00";

    private FormatingProperties formatingProperties = new FormatingProperties();

    private DecimalFormat decimalFormat;

    /**
     * Starts at DEFAULT_PATTERN, so format works without a prior setPattern, e.g. 1234.5 gives
     * "1,234.50" in an English locale.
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
    public void setPattern( final String pattern )
    {
        if( pattern == null )
        {
            throw ChartUtils.nullParameterException( "pattern" );
        }
        this.pattern = pattern;
        // Resetting the cache makes the next format call apply the new pattern.
        decimalFormat = null;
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
        setFormatingProperties( new FormatingProperties( formatingProperties.getTimeZone(), locale ) );
    }

    /**
     * Set formating properties.
     * 
     * @param formatingProperties
     *            formating properties.
     */
    public void setFormatingProperties( final FormatingProperties formatingProperties )
    {
        if( formatingProperties == null )
        {
            throw new IllegalArgumentException( "Parameter 'properties' is null." );
        }
        this.formatingProperties = formatingProperties;
        // The new locale's symbols take effect when the formatter is rebuilt on the next format
        // call.
        decimalFormat = null;
    }

    /**
     * Formats the number with the pattern.
     */
    @Override
    public StringBuffer format( final double number, final StringBuffer toAppendTo, final FieldPosition fieldPosition )
    {
        return formatDouble( number, toAppendTo, fieldPosition );
    }

    /**
     * Formats the number with the pattern.
     */
    @Override
    public StringBuffer format( final long number, final StringBuffer toAppendTo, final FieldPosition fieldPosition )
    {
        // The long is widened to double, so values beyond 2^53 can lose precision.
        return formatDouble( number, toAppendTo, fieldPosition );
    }

    /**
     * Not implemented.
     */
    @Override
    public Number parse( final String source, final ParsePosition parsePosition )
    {
        throw new RuntimeException( "Method not implemented." );
    }

    /**
     * Format number.
     * 
     * @param number
     *            double number.
     * @return formated string.
     */
    private StringBuffer formatDouble( final double number, final StringBuffer toAppendTo,
            final FieldPosition fieldPosition )
    {
        if( decimalFormat == null )
        {
            // Starting from the locale instance keeps that locale's decimal and grouping symbols;
            // applyPattern changes only the layout, e.g. "###,##0.00" prints 1234.5 as "1.234,50"
            // under a German locale.
            decimalFormat = (DecimalFormat)NumberFormat.getInstance( formatingProperties.getLocale() );
            decimalFormat.applyPattern( pattern );
        }
        return decimalFormat.format( number, toAppendTo, fieldPosition );
    }

    /**
     * Save pattern.
     * 
     * @param sb
     *            string buffer.
     * @param nestingDepth
     *            current nesting depth.
     * @see #readProperties(Element)
     */
    public void saveProperties( final StringBuffer sb, final int nestingDepth )
    {
        ChartPropertyIo.writePatternFormat( sb, nestingDepth, getPattern(), getName() );
    }
    
    /**
     * Read pattern.
     * 
     * @param el
     *            the number format node.
     * @see #saveProperties(StringBuffer, int)
     */
    public void readProperties( final Element el )
    {
        setPattern( ChartPropertyIo.readPattern( el ) );
    }

    /**
     * Clones the object.
     * 
     * @return the cloned object.
     */
    @Override
    public PatternNumberFormat clone()
    {
        PatternNumberFormat pnf = new PatternNumberFormat();
        // Only pattern and properties are copied; decimalFormat is rebuilt lazily in the clone.
        pnf.pattern = pattern;
        pnf.formatingProperties = (FormatingProperties)formatingProperties.clone();
        return pnf;
    }

    /**
     * Get name.
     * 
     * @return name.
     */
    protected String getName()
    {
        return "PatternNumberFormat";
    }

}
