package com.inet.report.chart.format;

import com.inet.annotations.PublicApi;
import com.inet.report.ChartHelper;
import com.inet.report.chart.ChartPropertyHelper;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

import org.w3c.dom.Element;

/**
 * NumberFormat class which formats a number based on a formatting pattern. The
 * class can return a result based on a pattern like "0.00".
 *
 */
@PublicApi
public class PatternNumberFormat extends NumberFormat implements ChartFormat
{
    
    /**
     * Specifies the default formatting pattern.
     */
    public static final String DEFAULT_PATTERN = "###,##0.00";
    
    private FormatingProperties formatingProperties = new FormatingProperties();
    
    /**
     * Built on first format call; null after any change to the pattern or properties.
     */
    private DecimalFormat decimalFormat;
    
    private String pattern = DEFAULT_PATTERN;
    
    /**
     * The constructor.
     */
    public PatternNumberFormat() {
    }
    
    /**
     * Returns the format pattern.
     *
     * @return the pattern.
     */
    public String getPattern() {
        return this.pattern;
    }
    
    /**
     * Sets the formatting pattern. The default pattern is
     * {@link #DEFAULT_PATTERN}.
     *
     * @param pattern
     *            the pattern.
     */
    public void setPattern( String pattern ) {
        if( pattern == null ) {
            throw ChartHelper.nullParameterError( "pattern" );
        }
        // The pattern is not checked here; an invalid one only fails when applyPattern runs on the
        // next format call.
        this.pattern = pattern;
        
        this.decimalFormat = null;
    }
    
    @Override
    public void setLocale( Locale locale ) {
        if( locale == null ) {
            throw ChartHelper.nullParameterError( "locale" );
        }
        setFormatingProperties( new FormatingProperties( this.formatingProperties.getTimeZone(), locale, this.formatingProperties.getNumeralLanguage() ) );
    }
    
    @Override
    public void setFormatingProperties( FormatingProperties properties ) {
        if( properties == null ) {
            throw new IllegalArgumentException( "Parameter 'properties' is null." );
        }
        this.formatingProperties = properties;
        
        this.decimalFormat = null;
    }
    
    /**
     * Formats a double value and stores the result in the StringBuffer.
     * Overrides the method from NumberFormat.
     */
    @Override
    public StringBuffer format( double number, StringBuffer toAppendTo, FieldPosition pos ) {
        return formatNumber( number, toAppendTo, pos );
    }

    /**
     * Formats a long value and stores the result in the StringBuffer.
     * Overrides the method from NumberFormat.
     */
    @Override
    public StringBuffer format( long number, StringBuffer toAppendTo, FieldPosition pos ) {
        // The long is widened to double, so very large values can lose precision.
        return formatNumber( number, toAppendTo, pos );
    }
    
    /**
     * Parses a text and returns the result as a Number object. Overrides the
     * method from NumberFormat.
     */
    @Override
    public Number parse( String source, ParsePosition parsePosition ) {
        throw new RuntimeException( "Method not implemented." );
    }
    
    /**
     * Formats a number and stores the result in the StringBuffer.
     *
     * @param d
     *            the number.
     * @param buffer
     *            the string buffer;
     * @param position
     *            the position
     *
     * @return a StringBuffer with the formatted result.
     */
    private StringBuffer formatNumber( double d, StringBuffer buffer, FieldPosition position ) {
        if( this.decimalFormat == null ) {
            // The locale decides the symbols: "###,##0.00" formats 1234.5 as "1,234.50" in English
            // (US) and as "1.234,50" in German.
            this.decimalFormat = (DecimalFormat)NumberFormat.getInstance( formatingProperties.getLocale() );
            this.decimalFormat.applyPattern( this.pattern );
        }
        return this.decimalFormat.format( d, buffer, position );
    }
    
    /**
     * Save the properties.
     *
     * @param buffer the buffer
     * @param indentationLevel the indentation level
     */
    @Override
    public void saveProperties( StringBuilder buffer, int indentationLevel ) {
        ChartPropertyHelper.savePattern( buffer, indentationLevel, getPattern(), getName() );
    }
    
    /**
     * Read the properties.
     *
     * @param rootElement the root element
     */
    @Override
    public void readProperties( Element rootElement ) {
        // setPattern throws if readPattern returns null.
        setPattern( ChartPropertyHelper.readPattern( rootElement ) );
    }
    
    @Override
    public PatternNumberFormat clone() {
        PatternNumberFormat clone = new PatternNumberFormat();
        clone.pattern = this.pattern;
        // The clone gets its own properties copy and a null decimalFormat, so it rebuilds the
        // format independently.
        clone.formatingProperties = (FormatingProperties)this.formatingProperties.clone();
        return clone;
    }
    
    /**
     * Get the name of this class.
     *
     * @return the name
     */
    protected String getName() {
        return "PatternNumberFormat";
    }

}
