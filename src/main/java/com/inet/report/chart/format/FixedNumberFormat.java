package com.inet.report.chart.format;

import com.inet.annotations.PublicApi;
import com.inet.report.ChartUtils;
import com.inet.report.chart.XMLUtilities;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * NumberFormat which formats a number. The options of this class are: type,
 * abbreviation, number of decimal places, use thousand separator and type of
 * negative.
 * <p>
 * This class support the following formatting types:
 * <p>
 * <table border="1" cellspacing="0" cellpadding="3" summary="concat data">
 * <tr>
 * <th align="left">Type</th>
 * <th align="left">Example</th>
 * <th align="left">Example (if use thousand separator is set- groups the number
 * by thousands)</th>
 * </tr>
 * <tr>
 * <td>FORMAT_NUMBER</td>
 * <td>12345,6789</td>
 * <td>12.345,6789</td>
 * <td>English (US): 12,345.6789</td>
 * </tr>
 * <tr>
 * <td>FORMAT_PERCENT</td>
 * <td>123,456789</td>
 * <td>12.345,6789%</td>
 * <td>English (US): 12,345.6789%</td>
 * </tr>
 * <tr>
 * <td>FORMAT_CURRENCY</td>
 * <td>12345,6789</td>
 * <td>12.345,6789€</td>
 * <td>English (US): $12,345.6789</td>
 * </tr>
 * </table>
 * <p>
 * <p>
 * The negative types are:
 * <p>
 * <table border="1" cellspacing="0" cellpadding="3" summary="concat data">
 * <tr>
 * <th align="left">Type</th>
 * <th align="left">Example</th>
 * <th align="left">Example (if use thousand separator is set- groups the number
 * by thousands)</th>
 * </tr>
 * <tr>
 * <td>MINUS_SIGN_BEFORE</td>
 * <td>12345,67</td>
 * <td>-12.345,67</td>
 * <td>-12,345.67</td>
 * </tr>
 * <tr>
 * <td>MINUS_SIGN_AFTER</td>
 * <td>12345,67</td>
 * <td>12.345,67-</td>
 * <td>12,345.67-</td>
 * </tr>
 * <tr>
 * <td>MINUS_SIGN_BRACKETS</td>
 * <td>12345,67</td>
 * <td>(12.345,67)</td>
 * <td>(12,345.67)</td>
 * </tr>
 * <tr>
 * <td>MINUS_SIGN_SYSTEM_DEFAULT (default)</td>
 * <td>12345,67</td>
 * <td>-12.345,67</td>
 * <td>-12,345.67</td>
 * </tr>
 * </table>
 * <p>
 */
@PublicApi
public class FixedNumberFormat extends NumberFormat implements ChartFormat
{
    
    /**
     * Specifies the default number of decimal places.
     */
    public static final int DEFAULT_NUMBER_OF_DECIMAL_PLACES = 2;
    
    /**
     * Specifies the default use thousand separator.
     */
    public static final boolean DEFAULT_USE_THOUSANDS_SEPARATOR = true;
    
    /**
     * Specifies the default abbreviation
     */
    public static final Abbreviation DEFAULT_ABBREVIATION = Abbreviation.ABBREVIATION_NONE;
    
    /**
     * Displays a minus sign before a negative number.
     */
    public static final int MINUS_SIGN_BEFORE = 0;
    
    /**
     * Displays a minus sign after a negative number.
     */
    public static final int MINUS_SIGN_AFTER = 1;
    
    /**
     * Displays brackets around a negative number.
     */
    public static final int MINUS_SIGN_BRACKETS = 2;
    
    /**
     * Uses the system default to display a negative number
     */
    public static final int MINUS_SIGN_SYSTEM_DEFAULT = 4;
    
    /**
     * Specifies the default format.
     */
    public static final int FORMAT_NUMBER = 0;
    
    /**
     * Specifies the percent format.
     */
    public static final int FORMAT_PERCENT = 1;
    
    /**
     * Specifies the currency format.
     */
    public static final int FORMAT_CURRENCY = 2;
    
    /**
     * Never null: setLocale copies the time zone and numeral language from here, and
     * setFormatingProperties rejects null.
     */
    private FormatingProperties formatingProperties = new FormatingProperties();
    
    private int numberOfDecimalPlaces = DEFAULT_NUMBER_OF_DECIMAL_PLACES;
    
    private boolean useThousandSeparator = DEFAULT_USE_THOUSANDS_SEPARATOR;
    
    private int minusSymbol = MINUS_SIGN_SYSTEM_DEFAULT;
    
    private Abbreviation abbreviation = Abbreviation.ABBREVIATION_NONE;
    
    /**
     * Cache built lazily by formatNumber; every setter that affects the pattern or locale resets
     * it to null so the next format call rebuilds it.
     */
    private DecimalFormat decimalFormat;
    
    /**
     * Set by the constructor within 0..2, but readProperties assigns it without that range check;
     * an out-of-range value matches no case in formatNumber.
     */
    private int type;
    
    /**
     * The constructor.
     */
    public FixedNumberFormat()
    {
        this(FORMAT_NUMBER);
    }
    
    /**
     * The constructor.
     *
     * @param type
     *            the format, see the FORMAT_... constants. Must be
     *            FORMAT_NUMBER, FORMAT_PERCENT or FORMAT_CURRENCY.
     */
    public FixedNumberFormat( int type ) {
        // Only FORMAT_NUMBER, FORMAT_PERCENT and FORMAT_CURRENCY (0, 1, 2) are accepted here.
        if( type < 0 || type > 2 )
            throw new IllegalArgumentException( "The parameter 'type' is illegal." );
        this.type = type;
    }
    
    /**
     * Returns the abbreviation.
     */
    public Abbreviation getAbbreviation() {
        return abbreviation;
    }
    
    /**
     * Sets the abbreviation.
     *
     * @param abbreviation the abbreviation.
     */
    public void setAbbreviation( Abbreviation abbreviation ) {
        if( abbreviation == null ) {
            throw ChartUtils.createNullParameterException( "abbreviation" );
        }
        this.abbreviation = abbreviation;
    }
    
    /**
     * Returns the number of decimal places.
     */
    public int getNumberOfDecimalPlaces() {
        return numberOfDecimalPlaces;
    }
    
    /**
     * Sets the number of decimal places.
     *
     * @param numberOfDecimalPlaces the number of decimal places.
     */
    public void setNumberOfDecimalPlaces( int numberOfDecimalPlaces ) {
        // Zero is allowed and yields a pattern without a decimal point, e.g. "#,##0".
        if( numberOfDecimalPlaces < 0 ) {
            throw new IllegalArgumentException( "The parameter 'numberOfDecimalPlaces' is less than zero." );
        }
        this.numberOfDecimalPlaces = numberOfDecimalPlaces;
    
        decimalFormat = null;
    }
    
    /**
     * Returns true if the thousand separator is set, otherwise false.
     */
    public boolean isUseThousandSeparator() {
        return useThousandSeparator;
    }
    
    /**
     * Sets if a thousand separator is used.
     *
     * @param useThousandSeparator true to use a thousand separator, otherwise
     *            false.
     */
    public void setUseThousandSeparator( boolean useThousandSeparator ) {
        this.useThousandSeparator = useThousandSeparator;
    
        decimalFormat = null;
    }
    
    /**
     * Returns the type of negative (MINUS_SIGN_...).
     */
    public int getMinusSymbol() {
        return minusSymbol;
    }
    
    /**
     * Sets the type of negative.
     *
     * @param type the type of negative (MINUS_SIGN_...).
     */
    public void setMinusSymbol( int type ) {
        // No range check: a value other than the MINUS_SIGN_ constants adds no negative subpattern
        // in createSignedPattern.
        this.minusSymbol = type;
    
        decimalFormat = null;
    }
    
    @Override
    public void setLocale( Locale locale )
    {
        if( locale == null ){
            throw ChartUtils.createNullParameterException( "locale" );
        }
        // Keeps the current time zone and numeral language and replaces only the locale, so the
        // cached format is dropped as well.
        setFormatingProperties( new FormatingProperties( this.formatingProperties.getTimeZone(), locale, this.formatingProperties.getNumeralLanguage() ) );
    }

    @Override
    public void setFormatingProperties(FormatingProperties properties) {
        if( properties == null ) {
            throw new IllegalArgumentException( "Parameter 'properties' is null." );
        }
        this.formatingProperties = properties;

        this.decimalFormat = null;
    }
    
    /**
     * Formats a double number and stores the result in the StringBuffer.
     * Overrides the method from NumberFormat.
     */
    @Override
    public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
        return formatNumber(number, toAppendTo, pos);
    }
    
    /**
     * Formats a long number and stores the result in the StringBuffer.
     * Overrides the method from NumberFormat.
     */
    @Override
    public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
        // The long is widened to double, so values above 2^53 can lose their lowest digits.
        return formatNumber(number, toAppendTo, pos);
    }
    
    /**
     * Parses a text and returns the result as a Number object.
     * Overrides the method from NumberFormat.
     */
    @Override
    public Number parse(String source, ParsePosition parsePosition ) {
        throw new RuntimeException("Method not implemented.");
    }
    
    /**
     * Formats a double number and stores the result in the StringBuffer.
     */
    private StringBuffer formatNumber( double d, StringBuffer buffer, FieldPosition position ) {

        // The cached format is reused until a setter clears it; the pattern is built from the
        // current settings only at that point.
        if(decimalFormat == null){
            String  basePattern = createBasePattern(this );
            
            switch( type ){
                case FORMAT_NUMBER: {
                    String  signedPattern = createSignedPattern(basePattern, this );
                    // The locale's instance supplies the separator symbols; applyPattern then
                    // replaces its grouping and fraction layout.
                    decimalFormat = (DecimalFormat)NumberFormat.getInstance( formatingProperties.getLocale() );
                    decimalFormat.applyPattern(signedPattern);
                    
                    break;
                }
                case FORMAT_PERCENT: {
                    decimalFormat = (DecimalFormat)NumberFormat.getPercentInstance( formatingProperties.getLocale() );
                    
                    // DecimalFormat multiplies by 100 for a '%' pattern, so 0.25 with two places
                    // gives "25.00%".
                    String  signedPattern = createSignedPattern(basePattern + '%', this);
                    decimalFormat.applyPattern(signedPattern);
                    
                    break;
                }
                case FORMAT_CURRENCY: {
                    decimalFormat = (DecimalFormat)NumberFormat.getCurrencyInstance( formatingProperties.getLocale() );
                    
                    // the locale's currency format, source of the currency symbol and the signs
                    DecimalFormat currentPattern = (DecimalFormat)NumberFormat.getCurrencyInstance( formatingProperties.getLocale() );
                    
                    // An explicit sign style needs its own negative subpattern, so the currency
                    // symbol is placed into the pattern by hand.
                    if(getMinusSymbol() != MINUS_SIGN_SYSTEM_DEFAULT){
                        String  currentSymbol = currentPattern.getDecimalFormatSymbols().getCurrencySymbol();
                        String  quotedSymbol = "'" + currentSymbol.replace( "'", "''" ) + "'";
                        
                        // The symbol goes in front when the locale puts it in the positive prefix,
                        // e.g. "$#,##0.00", otherwise behind it, e.g. "#,##0.00€".
                        if(currentPattern.getPositivePrefix().indexOf( currentSymbol ) != -1){
                            basePattern = quotedSymbol + basePattern;
                        } else {
                            basePattern = basePattern + quotedSymbol;
                        }
                        String  signedPattern = createSignedPattern(basePattern, this);
                        
                        decimalFormat.applyPattern(signedPattern);
                    } else {
                        // For the system default, the locale's own prefixes and suffixes are
                        // copied after applyPattern, because applyPattern would overwrite them.
                        decimalFormat.applyPattern(basePattern);
                        
                        // copy the symbols and signs
                        decimalFormat.setPositivePrefix( currentPattern.getPositivePrefix() );
                        decimalFormat.setPositiveSuffix( currentPattern.getPositiveSuffix());
                        
                        decimalFormat.setNegativePrefix( currentPattern.getNegativePrefix() );
                        decimalFormat.setNegativeSuffix( currentPattern.getNegativeSuffix() );
                    }
                    
                    break;
                }
            }
        }
        
        // Abbreviation applies only to FORMAT_NUMBER; percent and currency always format the full
        // value.
        if (type == FORMAT_NUMBER && !abbreviation.equals( Abbreviation.ABBREVIATION_NONE ) ) {
            buffer.append( abbreviation.format( d, decimalFormat ) );
            return buffer;
        }

        return decimalFormat.format( d, buffer, position );
    }
    
    /**
     * Create the main pattern. The pattern is without minus sign.
     *
     * @param formatingSettings the settings with the number of decimal places
     *            and use thousand separator.
     *
     * @return the formatting pattern
     */
    private static String createBasePattern(FixedNumberFormat formatingSettings) {
        StringBuilder   patternBuffer = null;
        
        if(formatingSettings.isUseThousandSeparator()){
            // With grouping, 2 decimal places give "#,##0.00"; without it, "###0.00".
            patternBuffer = new StringBuilder("#,##0");
        } else {
            patternBuffer = new StringBuilder("###0");
        }
        int     numberOfFractionDigits = formatingSettings.getNumberOfDecimalPlaces();
        
        if(numberOfFractionDigits > 0){
            patternBuffer.append('.');
            for ( int i = 0; i < numberOfFractionDigits; i++ ) {
                patternBuffer.append('0');
            }
        }
        
        return patternBuffer.toString();
    }
    
    /**
     * Adds the negative subpattern for the minus sign type to the given pattern.
     *
     * @param basePattern the pattern without minus sign
     * @param formatingSettings the settings with the type of negative.
     *
     * @return the pattern with the negative subpattern
     */
    private static String createSignedPattern( String basePattern, FixedNumberFormat formatingSettings) {
        StringBuilder   minusEnd = new StringBuilder();
        
        // MINUS_SIGN_SYSTEM_DEFAULT and unknown values match no case, so the pattern stays without
        // a ';' subpattern and DecimalFormat's default '-' prefix is used.
        switch( formatingSettings.getMinusSymbol() ) {
            case MINUS_SIGN_BEFORE: {
                minusEnd.append(';');
                minusEnd.append('-');
                minusEnd.append(basePattern);
                
                break;
            }
            case MINUS_SIGN_AFTER: {
                minusEnd.append(';');
                minusEnd.append(basePattern);
                minusEnd.append('-');
                
                break;
            }
            // Example: base "#,##0.00" becomes "#,##0.00;(#,##0.00)", so -5 formats as "(5.00)".
            case MINUS_SIGN_BRACKETS: {
                minusEnd.append(';');
                minusEnd.append('(');
                minusEnd.append(basePattern);
                minusEnd.append(')');
                
                break;
            }
        }
        
        return basePattern + minusEnd;
    }
    
    /**
     * Saves the properties into the buffer.
     *
     * @param buffer the buffer.
     * @param indentionLevel the indention level.
     */
    @Override
    public void saveProperties( StringBuilder buffer, int indentionLevel ){
        XMLUtilities.writeExpandedToken(buffer, indentionLevel, "Format", "type", getName());
        
        // Type is always written; the other values are written only when they differ from their
        // defaults, so readProperties must keep those defaults when a tag is missing.
        XMLUtilities.writeValueToken(buffer, indentionLevel + 1, "Type", String.valueOf(this.type));
        if(getNumberOfDecimalPlaces() != DEFAULT_NUMBER_OF_DECIMAL_PLACES ) {
            XMLUtilities.writeValueToken(buffer, indentionLevel + 1, "NumberOfDecimalPlaces", String.valueOf(getNumberOfDecimalPlaces()) );
        }
        if(isUseThousandSeparator() != DEFAULT_USE_THOUSANDS_SEPARATOR) {
            XMLUtilities.writeValueToken(buffer, indentionLevel + 1, "UseThousandsSeparator", String.valueOf(isUseThousandSeparator()) );
        }
        if(getMinusSymbol() != MINUS_SIGN_SYSTEM_DEFAULT) {
            XMLUtilities.writeValueToken(buffer, indentionLevel + 1, "NegativeType", String.valueOf(getMinusSymbol()));
        }
        // Never null here, since setAbbreviation rejects null and the field starts with
        // ABBREVIATION_NONE.
        if( getAbbreviation() != null)
            getAbbreviation().saveProperties( buffer, indentionLevel + 1 );
        
        XMLUtilities.writeExpandedToken(buffer, indentionLevel, "Format", null, true);
    }
    
    /**
     * Reads the properties from a Element.
     *
     * @param rootElement the root element.
     */
    @Override
    public void readProperties( Element rootElement ){
        NodeList    formatList = rootElement.getChildNodes();
        
        for ( int formatCounter = 0; formatCounter < formatList.getLength(); formatCounter++ ) {
            if( !(formatList.item( formatCounter ) instanceof Element))
                continue;
            
            Element     formatNode = (Element)formatList.item( formatCounter );
            
            // Both spellings of each tag name are accepted when reading; only "Type" and
            // "UseThousandsSeparator" are written by saveProperties.
            if( formatNode.getNodeName().equals( "type" ) || formatNode.getNodeName().equals( "Type" ) )
            {
                String  valueText = formatNode.getAttribute( "value" );
                
                if(valueText.length() > 0){
                    // Written to the field directly, without the constructor's range check and
                    // without clearing the cached decimalFormat.
                    this.type = Integer.parseInt( formatNode.getAttribute( "value" ) );
                }
            } else if( formatNode.getNodeName().equals( "NumberOfDecimalPlaces" ) ){
                String  valueText = formatNode.getAttribute( "value" );
                
                if(valueText.length() > 0){
                    setNumberOfDecimalPlaces( Integer.parseInt( formatNode.getAttribute( "value" ) ) );
                }
            } else if( formatNode.getNodeName().equals( "UseThousandSeperators" ) || formatNode.getNodeName().equals( "UseThousandsSeparator" ) ) {
                String  valueText = formatNode.getAttribute( "value" );
                
                if(valueText.length() > 0){
                    // Boolean.valueOf gives true only for "true" in any case; any other non-empty
                    // text gives false.
                    setUseThousandSeparator( Boolean.valueOf( valueText ) );
                }
            } else if( formatNode.getNodeName().equals( "NegativeType" ) ) {
                String  valueText = formatNode.getAttribute( "value" );
                
                if(valueText.length() > 0){
                    // Integer.parseInt throws NumberFormatException on non-numeric text in this
                    // and the other numeric tags.
                    setMinusSymbol( Integer.parseInt( formatNode.getAttribute( "value" ) ) );
                }
            } else if( formatNode.getNodeName().equals( "Abbreviation" ) ) {
                Abbreviation    abbreviation = Abbreviation.getAbbreviation( formatNode );
                if ( abbreviation != null )
                    setAbbreviation( abbreviation );
            }
        }
    }
    /**
     * Returns a deep copy of this object.
     *
     * @return a clone.
     */
    @Override
    public FixedNumberFormat clone(){
        // The cached decimalFormat is not copied; the clone builds its own on first use.
        FixedNumberFormat   clone = new FixedNumberFormat(this.type);
        clone.abbreviation = this.abbreviation;
        clone.minusSymbol = this.minusSymbol;
        clone.numberOfDecimalPlaces = this.numberOfDecimalPlaces;
        clone.useThousandSeparator = this.useThousandSeparator;
        
        // A separate properties object, so a later setFormatingProperties on one instance does not
        // affect the other.
        clone.formatingProperties = (FormatingProperties)this.formatingProperties.clone();
        return clone;
    }
    
    /**
     * Get the name of this class.
     *
     * @return the name
     */
    protected String getName()
    {
        return "FixedNumberFormat";
    }

    /**
     * Return the type of this format.
     *
     * @return the type
     */
    public int getType() {
        return type;
    }

}
