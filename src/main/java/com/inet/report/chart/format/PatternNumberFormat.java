package com.inet.report.chart.format;

import com.inet.report.ChartUtils;
import com.inet.report.chart.XMLUtilities;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

import org.w3c.dom.Element;

/**
 * Use <code>DecimalFormat</code> to implement a customized number formating and parsing.
 */
public class PatternNumberFormat extends NumberFormat implements ChartFormat {

    /**
     * Default number pattern.
     */
    public static final String DEFAULT_PATTERN = "###,##0.00";

    private String pattern = DEFAULT_PATTERN;

    private FormatingProperties formatProperties = new FormatingProperties();

    private DecimalFormat format;

    /**
     * Pattern string of the <code>DecimalFormat</code>.
     * The default number pattern is DEFAULT_PATTERN.<br>
     * <br>
     * 0 Digit<br>
     * # Digit, zero shows as absent<br>
     * , Grouping separator<br>
     * . Decimal separator<br>
     * @return pattern string of the <code>DecimalFormat</code>
     * @see DecimalFormat
     */
    public String getPattern() {
        return pattern;
    }

    /**
     * Set a new pattern string for this <code>PatternNumberFormat</code>.
     * Call this method if you want to use a customized number pattern.
     * @param pattern New pattern.
     * @see DecimalFormat
     * @throws NullPointerException If <code>pattern</code> is <code>null</code>.
     */
    public void setPattern( String pattern ) {
        if (pattern == null) {
            throw ChartUtils.createNullParameterException("pattern");
        }
        this.pattern = pattern;
        // Dropping the cached DecimalFormat makes the next format call rebuild it with the new
        // pattern.
        this.format = null;
    }

    /**
     * Set a new locale for this <code>PatternNumberFormat</code>.
     * If a pattern is used that contains language specific characters (e. g. Unicode decimal digits),
     * the applied locale should have an appropriate numberal language, otherwise the results will be incorrect.
     * @param locale Some locale to use.
     * @throws NullPointerException If <code>locale</code> is <code>null</code>.
     */
    @Override
    public void setLocale( Locale locale ) {
        if (locale == null) {
            throw ChartUtils.createNullParameterException("locale");
        }
        // Only the locale changes; the time zone and numeral language of the current properties
        // are carried over.
        setFormatingProperties( new FormatingProperties( formatProperties.getTimeZone(), locale, formatProperties.getNumeralLanguage() ) );
    }

    /**
     * Set the <code>FormatingProperties</code> used by this <code>PatternNumberFormat</code>.
     * @param properties Formating properties to use.
     * @throws IllegalArgumentException If <code>properties</code> is <code>null</code>.
     */
    @Override
    public void setFormatingProperties( FormatingProperties properties ) {
        if (properties == null)
            throw new IllegalArgumentException( "Parameter 'properties' is null." );
        this.formatProperties = properties;
        // Dropping the cached DecimalFormat makes the next format call rebuild it with the new
        // locale.
        this.format = null;
    }

    @Override
    public StringBuffer format( double number, StringBuffer result, FieldPosition fieldPosition ) {
        return formatAppentTo(number, result, fieldPosition);
    }

    @Override
    public StringBuffer format( long number, StringBuffer result, FieldPosition fieldPosition ) {
        return formatAppentTo(number, result, fieldPosition);
    }

    @Override
    public java.lang.Number parse( String source, ParsePosition parsePosition ) {
        // Parsing always throws, so this format can only be used for output.
        throw new RuntimeException( "Method not implemented." );
    }

    /**
     * Both format overloads end here, so a long is widened to double; above 2^53 its low digits
     * can be lost.
     */
    private StringBuffer formatAppentTo( double number, StringBuffer result, FieldPosition fieldPosition ) {
        // The DecimalFormat is built lazily and then reused until setPattern or
        // setFormatingProperties resets it to null.
        if (format == null) {
            // The cast assumes the locale's default NumberFormat is a DecimalFormat; if it is not,
            // a ClassCastException is thrown here.
            format = (DecimalFormat)NumberFormat.getInstance( formatProperties.getLocale() );
            // The pattern is applied after the instance is created, so the locale supplies the
            // separator symbols. For example, "###,##0.00" gives "1,234.50" in English but
            // "1.234,50" in German.
            format.applyPattern( pattern );
        }
        return format.format( number, result, fieldPosition );
    }

    @Override
    public void saveProperties( StringBuilder buffer, int layer ) {
        XMLUtilities.writeFormatPattern( buffer, layer, getPattern(), getName() );
    }

    /**
     * @param element XML data with number pattern.
     */
    @Override
    public void readProperties( Element element ) {
        // A null pattern read from the XML is rejected by setPattern with a NullPointerException.
        setPattern( XMLUtilities.getFormatPatter( element ) );
    }

    @Override
    public PatternNumberFormat clone() {
        // The cached DecimalFormat is not copied, so the clone builds its own on first use.
        PatternNumberFormat patternNumberFormat = new PatternNumberFormat();
        patternNumberFormat.pattern = pattern;
        patternNumberFormat.formatProperties = (FormatingProperties)formatProperties.clone();
        return patternNumberFormat;
    }

    protected String getName() {
        return "PatternNumberFormat";
    }

}
