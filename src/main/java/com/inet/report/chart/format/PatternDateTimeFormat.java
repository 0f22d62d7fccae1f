package com.inet.report.chart.format;

import com.inet.annotations.PublicApi;
import com.inet.report.ChartUtils;
import com.inet.report.chart.XMLUtilities;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.w3c.dom.Element;

@PublicApi
public class PatternDateTimeFormat extends DateFormat implements ChartFormat{
    
    /**
     * Specifies the default formatting pattern.
     */
    public static final String  DEFAULT_PATTERN = "dd.MM.yy HH:mm:ss";
    
    /**
     * Built lazily in format and reset to null whenever the pattern or properties change.
     */
    private SimpleDateFormat    simpleDateFormat;
    
    private String  pattern = DEFAULT_PATTERN;

    /**
     * The time zone and the locale stored here are passed to the SimpleDateFormat.
     */
    private FormatingProperties formatingProperties = new FormatingProperties();
    
    /**
     * Returns the formatting pattern.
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
            throw ChartUtils.createNullParameterException( "pattern" );
        }
        this.pattern = pattern;
        
        // Clearing the cache makes the next format call compile the new pattern.
        this.simpleDateFormat = null;
    }
    
    @Override
    public void setLocale( Locale locale ) {
        if( locale == null ) {
            throw ChartUtils.createNullParameterException( "locale" );
        }
        setFormatingProperties( new FormatingProperties( this.formatingProperties.getTimeZone(), locale, this.formatingProperties.getNumeralLanguage() ) );
    }
    
    @Override
    public void setFormatingProperties( FormatingProperties properties ) {
        if( properties == null ) {
            throw new IllegalArgumentException( "Parameter 'properties' is null." );
        }
        this.formatingProperties = properties;
        
        this.simpleDateFormat = null;
    }
    
    /**
     * Formats a Date object to a string. Overrides the method from DateFormat.
     */
    @Override
    public StringBuffer format( Date date, StringBuffer buffer, FieldPosition position ) {
        if( this.simpleDateFormat == null ) {
            // An invalid pattern is only detected here, where SimpleDateFormat throws
            // IllegalArgumentException, and not in setPattern.
            this.simpleDateFormat = new SimpleDateFormat( this.pattern, formatingProperties.getLocale() );
            if( formatingProperties.getTimeZone() != null ) {
                this.simpleDateFormat.setTimeZone( formatingProperties.getTimeZone() );
            }
        }
        return this.simpleDateFormat.format( date, buffer, position );
    }
    
    /**
     * Parses a text and returns the result as a Date object. Overrides the
     * method from DateFormat.
     */
    @Override
    public Date parse( String source, ParsePosition pos ) {
        throw new RuntimeException( "Method not implemented." );
    }
    
    /**
     * Saves the pattern into the buffer.
     *
     * @param buffer the buffer.
     * @param indentionLevel the indention level.
     */
    @Override
    public void saveProperties( StringBuilder buffer, int indentionLevel ) {
        XMLUtilities.writeFormatPattern(buffer, indentionLevel, getPattern(), getName() );
    }
    
    @Override
    public void readProperties( Element rootElement ) {
        // setPattern throws if readPattern returns null.
        setPattern(XMLUtilities.getFormatPatter( rootElement ));
    }

    @Override
    public PatternDateTimeFormat clone(){
        // The cached SimpleDateFormat is not shared; the clone builds its own on first use.
        PatternDateTimeFormat   clone = new PatternDateTimeFormat();
        clone.pattern = this.pattern;
        clone.formatingProperties = (FormatingProperties)this.formatingProperties.clone();
        return clone;
    }
    
    /**
     * Get the name of this class.
     *
     * @return the name
     */
    protected String getName(){
        return "PatternDateTimeFormat";
    }
}
