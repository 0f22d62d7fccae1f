package com.inet.report.chart.format;

import com.inet.report.chart.ChartXmlUtils;
import com.inet.report.ChartHelper;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

import org.w3c.dom.Element;

/**
 * With this class you can format numbers in a particular pattern. 
 * The numbers can be copied into the pattern and there will be separators 
 * as definded in the pattern.
 */
public class PatternNumberFormat extends NumberFormat implements ChartFormat
{
    /**
     * The default value for the {@link #getPattern() pattern} property.
     * 
     * The initial value is "###,##0.00".
     */
    public static final String DEFAULT_PATTERN = "###,##0.00";
    
    private Locale locale = Locale.getDefault();

    private String pattern = DEFAULT_PATTERN;

    private DecimalFormat decimalFormat;

    /**
     * Constructs a new pattern number format.
     */
    public PatternNumberFormat()
    {
        // Nichts zu tun
    }

    /**
     * Gets the pattern.
     *
     * @return the pattern.
     */
    public String getPattern()
    {
        return pattern;
    }

    /**
     * Sets the pattern to be used.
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
        decimalFormat = null;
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
        decimalFormat = null;
    }

    //////////////////// methods from NumberFormat /////////////////////////////

    /*
    * @see NumberFormat#format(double, StringBuffer, FieldPosition)
    */
    @Override
    public StringBuffer format( double number, StringBuffer stringBuffer, FieldPosition pos )
    {
        return formatDouble( number, stringBuffer, pos );
    }

    /*
    * @see NumberFormat#format(long, StringBuffer, FieldPosition)
    */
    @Override
    public StringBuffer format( long number, StringBuffer stringBuffer, FieldPosition pos )
    {
        return formatDouble( number, stringBuffer, pos );
    }

    /*
    * @see NumberFormat#parse(String, ParsePosition)
    */
    @Override
    public Number parse( String source, ParsePosition parsePosition )
    {
        throw new RuntimeException( "Method not implemented." );
    }

    ////////////////////// own methods //////////////////////////////////////////

    private StringBuffer formatDouble( double number, StringBuffer stringBuffer, FieldPosition pos )
    {
        // The formatter is built on first use and reused until setPattern or setLocale resets it
        // to null.
        if( decimalFormat == null )
        {
            // The locale instance supplies the decimal and grouping symbols; applyPattern then
            // replaces only the pattern layout, e.g. "###,##0.00" prints 1234.5 as "1,234.50" in
            // an English locale.
            decimalFormat = (DecimalFormat)NumberFormat.getInstance( locale );
            decimalFormat.applyPattern( pattern );
        }

        return decimalFormat.format( number, stringBuffer, pos );
    }

    ////////////////////// method from ChartFormat ///////////////////////////////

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
        // setPattern rejects a null pattern and clears the cached formatter so the loaded pattern
        // takes effect.
        setPattern( ChartXmlUtils.readPatternText( element ) );
    }

    /*
    * @see com.inet.report.chart.format.ChartFormat#clone()
    */
    @Override
    public PatternNumberFormat clone()
    {
        // Only pattern and locale are copied; the clone builds its own DecimalFormat on first use.
        PatternNumberFormat clone = new PatternNumberFormat();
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
        return "PatternNumberFormat";
    }

}
