package com.inet.report.chart.format;

import com.inet.report.chart.ChartPropertyIo;
import com.inet.report.ChartUtils;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * NumberFormat with a fixed pattern built from its settings.
 */
public class FixedNumberFormat extends NumberFormat implements ChartFormat
{

    /**
     * Default number of decimal places.
     */
    public static final int DEFAULT_NUMBER_OF_DECIMAL_PLACES = 2;

    /**
     * Default flag for use thousands separator.
     */
    public static final boolean DEFAULT_USE_THOUSANDS_SEPARATOR = true;

    /**
     * Default abbreviation.
     */
    public static final Abbreviation DEFAULT_ABBREVIATION = Abbreviation.ABBREVIATION_NONE;

    /**
     * Represents value minus sign at the beginning.
     */
    public static final int MINUS_SIGN_BEFORE = 0;

    /**
     * Represents value minus sign at the end.
     */
    public static final int MINUS_SIGN_AFTER = 1;

    /**
     * Represents value minus sign between round brackets.
     */
    public static final int MINUS_SIGN_BRACKETS = 2;

    /**
     * Represents value minus sign like system default.
     */
    public static final int MINUS_SIGN_SYSTEM_DEFAULT = 4;

    /**
     * Represents number format.
     */
    public static final int FORMAT_NUMBER = 0;

    /**
     * Represents percent format.
     */
    public static final int FORMAT_PERCENT = 1;

    /**
     * Represents currency format.
     */
    public static final int FORMAT_CURRENCY = 2;

    private FormatingProperties formatingProperties = new FormatingProperties();

    private int numberOfDecimalPlaces = DEFAULT_NUMBER_OF_DECIMAL_PLACES;

    private boolean useThousandSeparator = DEFAULT_USE_THOUSANDS_SEPARATOR;

    private int minusSymbol = MINUS_SIGN_SYSTEM_DEFAULT;

    /**
     * Cached formatter built lazily in formatDouble; every setter that affects the pattern or
     * locale resets it to null so the next format call rebuilds it.
     */
    private DecimalFormat decimalFormat;

    private Abbreviation abbreviation = DEFAULT_ABBREVIATION;

    /**
     * One of FORMAT_NUMBER, FORMAT_PERCENT or FORMAT_CURRENCY; the constructor enforces this
     * range, but readProperties assigns it directly without the check.
     */
    private int type;

    /**
     * Default constructor.
     */
    public FixedNumberFormat()
    {
        this(FORMAT_NUMBER);
    }

    /**
     * Constructor.
     * 
     * The parameter type must be from one of the values FORMAT_*.
     * 
     * @param type
     *            the number format type.
     */
    public FixedNumberFormat(int type)
    {
        // Only the range 0 to 2 is accepted; MINUS_SIGN_* values are a separate set and are not
        // checked here.
        if (type < FORMAT_NUMBER || type > FORMAT_CURRENCY)
        {
            throw new IllegalArgumentException("The parameter 'type' is illegal.");
        }
        this.type = type;
    }

    /**
     * Returns abbreviation.
     * 
     * @return abbreviation.
     */
    public Abbreviation getAbbreviation()
    {
        return abbreviation;
    }

    /**
     * Set abbreviation.
     * 
     * @param abbreviation
     *            abbreviation.
     */
    public void setAbbreviation( Abbreviation abbreviation )
    {
        if( abbreviation == null )
        {
            throw ChartUtils.nullParameterException( "abbreviation" );
        }
        this.abbreviation = abbreviation;
    }

    /**
     * Returns number of digits after the decimal point
     * 
     * @return number of digits after the decimal point.
     */
    public int getNumberOfDecimalPlaces()
    {
        return numberOfDecimalPlaces;
    }

    /**
     * Sets number of decimal places.
     * 
     * @param numberOfDecimalPlaces
     *            number of decimal places.
     */
    public void setNumberOfDecimalPlaces( int numberOfDecimalPlaces )
    {
        if( numberOfDecimalPlaces < 0 )
        {
            throw new IllegalArgumentException( "The parameter 'numberOfDecimalPlaces' is less than zero." );
        }
        this.numberOfDecimalPlaces = numberOfDecimalPlaces;
        // The decimal format was build with this old number of decimal places it must be updated!
        decimalFormat = null;
    }

    /**
     * Returns is thousand separator used by value formatting.
     * 
     * @return true - yes, false - no.
     */
    public boolean isUseThousandSeparator()
    {
        return useThousandSeparator;
    }

    /**
     * Sets is used thousand separator.
     * 
     * @param useThousandSeparator
     *            true - yes, false - no.
     */
    public void setUseThousandSeparator( boolean useThousandSeparator )
    {
        this.useThousandSeparator = useThousandSeparator;
        // The decimal format was build with this old use separator value it must be updated!
        decimalFormat = null;
    }

    /**
     * Returns the minus symbol.
     * 
     * @return the minus symbol.
     */
    public int getMinusSymbol()
    {
        return minusSymbol;
    }

    /**
     * Set value, which defines positions of number sign for negative numbers.
     * 
     * @param minusSymbol
     *            the value, which defines positions of number sign for negative numbers.
     */
    public void setMinusSymbol( int minusSymbol )
    {
        this.minusSymbol = minusSymbol;
        // The decimal format was build with this old minus symbol it must be updated!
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
    public void setFormatingProperties( FormatingProperties formatingProperties )
    {
        if( formatingProperties == null )
        {
            throw new IllegalArgumentException( "Parameter 'properties' is null." );
        }
        this.formatingProperties = formatingProperties;
        // The decimal format was build with this old format properties it must be updated!
        decimalFormat = null;
    }

    /**
     * Formats the number.
     */
    @Override
    public StringBuffer format( double number, StringBuffer toAppendTo, FieldPosition fieldPosition )
    {
        return formatDouble( number, toAppendTo, fieldPosition );
    }

    /**
     * Formats the number.
     */
    @Override
    public StringBuffer format( long number, StringBuffer toAppendTo, FieldPosition fieldPosition )
    {
        return formatDouble( number, toAppendTo, fieldPosition );
    }

    /**
     * Not implemented.
     */
    @Override
    public Number parse( String source, ParsePosition parsePosition )
    {
        throw new RuntimeException( "Method not implemented." );
    }

    /**
     * Format number.
     * 
     * @param number
     *            number.
     * @return formated string.
     */
    private StringBuffer formatDouble( double number, StringBuffer toAppendTo, FieldPosition fieldPosition )
    {
        if( decimalFormat == null )
        {
            // Base pattern example: 2 decimal places with separator gives "#,##0.00"; 0 places
            // without separator gives "###0".
            String pattern = buildPattern( this );
            switch( type )
            {
                case FORMAT_NUMBER :
                    pattern = applyMinusSymbol( pattern, this );
                    decimalFormat = (DecimalFormat)NumberFormat.getInstance( formatingProperties
                        .getLocale() );
                    decimalFormat.applyPattern( pattern );
                    break;
                case FORMAT_PERCENT :
                    decimalFormat = (DecimalFormat)NumberFormat.getPercentInstance( formatingProperties
                        .getLocale() );
                    // The '%' is added before the negative subpattern is built, so both halves
                    // carry it, e.g. "#,##0.00%;-#,##0.00%". DecimalFormat multiplies by 100 when
                    // '%' is present, so 0.25 prints as "25.00%".
                    pattern = applyMinusSymbol( pattern + '%', this );
                    decimalFormat.applyPattern( pattern );
                    break;
                case FORMAT_CURRENCY :
                    decimalFormat = (DecimalFormat)NumberFormat.getCurrencyInstance( formatingProperties
                        .getLocale() );
                    // A second, untouched currency instance is kept because applyPattern below
                    // replaces the affixes of decimalFormat; the locale's original currency
                    // prefixes and suffixes are read from this copy.
                    DecimalFormat currencyDecimalFormat = (DecimalFormat)NumberFormat
                        .getCurrencyInstance( formatingProperties.getLocale() );

                    if( getMinusSymbol() == MINUS_SIGN_SYSTEM_DEFAULT )
                    {
                        // Applying the bare pattern first sets the digits and grouping; the
                        // affixes are then restored from the locale, so the locale decides where
                        // the currency symbol and the minus sign go.
                        decimalFormat.applyPattern( pattern );
                        decimalFormat.setPositivePrefix( currencyDecimalFormat.getPositivePrefix() );
                        decimalFormat.setPositiveSuffix( currencyDecimalFormat.getPositiveSuffix() );
                        decimalFormat.setNegativePrefix( currencyDecimalFormat.getNegativePrefix() );
                        decimalFormat.setNegativeSuffix( currencyDecimalFormat.getNegativeSuffix() );
                    }
                    else
                    {
                        String currencySymbol = currencyDecimalFormat.getDecimalFormatSymbols()
                            .getCurrencySymbol();
                        String quotedSymbol = "'" + currencySymbol.replace( "'", "''" ) + "'";
                        // The symbol goes on the same side the locale uses for positive values; it
                        // is put into the pattern before applyMinusSymbol, so the negative
                        // subpattern repeats it, e.g. "€#,##0.00;(€#,##0.00)".
                        if( currencyDecimalFormat.getPositivePrefix().indexOf( currencySymbol ) != -1 )
                        {
                            pattern = quotedSymbol + pattern;
                        }
                        else
                        {
                            pattern = pattern + quotedSymbol;
                        }
                        pattern = applyMinusSymbol( pattern, this );
                        decimalFormat.applyPattern( pattern );
                    }
                    break;
                default :
                    break;
            }
        }
        // Abbreviation applies only to FORMAT_NUMBER; percent and currency ignore it. The
        // abbreviated path appends plain text and never updates fieldPosition.
        if( type == FORMAT_NUMBER && !abbreviation.equals( Abbreviation.ABBREVIATION_NONE ) )
        {
            String test = abbreviation.formatAbbreviated( number, decimalFormat );
            toAppendTo.append( test );
            return toAppendTo;
        }
        return decimalFormat.format( number, toAppendTo, fieldPosition );
    }

    /**
     * Build pattern.
     * 
     * @param format
     *            number format.
     * @return pattern.
     */
    private static String buildPattern( FixedNumberFormat format )
    {
        // This local is never read; the pattern is built only from the settings of the given
        // format.
        DecimalFormat decimalFormat = null;
        StringBuffer pattern;
        // use thousand separator
        if( format.isUseThousandSeparator() )
        {
            pattern = new StringBuffer( "#,##0" );
        }
        else
        {
            pattern = new StringBuffer( "###0" );
        }
        //append number of decimal places
        int numberOfDecimalPlaces = format.getNumberOfDecimalPlaces();
        // Zero places leave out the decimal point, so integers print without a trailing separator.
        if( numberOfDecimalPlaces > 0 )
        {
            pattern.append( '.' );
            for( int i = 0; i < numberOfDecimalPlaces; i++ )
            {
                pattern.append( '0' );
            }
        }
        return pattern.toString();
    }

    /**
     * Add minus symbol to the pattern.
     * 
     * @param pattern
     *            pattern.
     * @param format
     *            number format.
     * @return new pattern.
     */
    private String applyMinusSymbol( String pattern, FixedNumberFormat format )
    {
        StringBuffer sb = new StringBuffer();
        // MINUS_SIGN_SYSTEM_DEFAULT and any unknown value add no negative subpattern, so
        // DecimalFormat falls back to a leading locale minus sign.
        switch( format.getMinusSymbol() )
        {
            case MINUS_SIGN_BEFORE :
                sb.append( ';' );
                sb.append( '-' );
                sb.append( pattern );
                break;
            case MINUS_SIGN_AFTER :
                sb.append( ';' );
                sb.append( pattern );
                sb.append( '-' );
                break;
            case MINUS_SIGN_BRACKETS :
                sb.append( ';' );
                sb.append( '(' );
                sb.append( pattern );
                sb.append( ')' );
                break;
            default :
                break;
        }
        // Result example: "#,##0.00" with MINUS_SIGN_AFTER becomes "#,##0.00;#,##0.00-".
        return pattern + sb;
    }

    /**
     * Save properties.
     * 
     * @param sb
     *            string buffer.
     * @param nestingDepth
     *            current nesting depth.
     * @see #readProperties(Element)
     */
    public void saveProperties( StringBuffer sb, int nestingDepth )
    {
        // Write format
        ChartPropertyIo.writeStartTag( sb, nestingDepth, "Format", "type", getName() );

        // Type is always written; the other settings are written only when they differ from their
        // defaults, so readProperties must keep those same defaults to restore the values.
        ChartPropertyIo.writeValueTag( sb, nestingDepth + 1, "Type", String.valueOf( type ) );
        if( getNumberOfDecimalPlaces() != DEFAULT_NUMBER_OF_DECIMAL_PLACES )
        {
            ChartPropertyIo.writeValueTag( sb, nestingDepth + 1, "NumberOfDecimalPlaces", String
                .valueOf( getNumberOfDecimalPlaces() ) );
        }
        if( isUseThousandSeparator() != DEFAULT_USE_THOUSANDS_SEPARATOR )
        {
            ChartPropertyIo.writeValueTag( sb, nestingDepth + 1, "UseThousandsSeparator", String
                .valueOf( isUseThousandSeparator() ) );
        }
        if( getMinusSymbol() != MINUS_SIGN_SYSTEM_DEFAULT )
        {
            ChartPropertyIo.writeValueTag( sb, nestingDepth + 1, "NegativeType", String.valueOf( getMinusSymbol() ) );
        }
        if( getAbbreviation() != null )
        {
            getAbbreviation().saveProperties( sb, nestingDepth + 1 );
        }

        // Write end tag
        ChartPropertyIo.writeEndTag( sb, nestingDepth, "Format", null, true );
    }

    /**
     * Read properties.
     * 
     * @param nodeTag
     *            the number format node.
     * @see #saveProperties(StringBuffer, int)
     */
    public void readProperties( Element nodeTag )
    {
        NodeList fillChildren = nodeTag.getChildNodes();
        for( int iVar = 0; iVar < fillChildren.getLength(); iVar++ )
        {
            if( fillChildren.item( iVar ) instanceof Element )
            {
                Element elToRead = (Element)fillChildren.item( iVar );
                // Both spellings of the tag name are accepted when reading; only "Type" is
                // written.
                if( elToRead.getNodeName().equals( "type" ) || elToRead.getNodeName().equals( "Type" ) )
                {
                    if( elToRead.getAttribute( "value" ).length() > 0 )
                    {
                        // An empty value attribute leaves the current setting unchanged; a
                        // non-numeric value makes parseInt throw NumberFormatException. Assigning
                        // type directly does not reset decimalFormat.
                        type = Integer.parseInt( elToRead.getAttribute( "value" ) );
                    }
                }
                else if( elToRead.getNodeName().equals( "NumberOfDecimalPlaces" ) )
                {
                    if( elToRead.getAttribute( "value" ).length() > 0 )
                    {
                        setNumberOfDecimalPlaces( Integer.parseInt( elToRead.getAttribute( "value" ) ) );
                    }
                }
                else if( elToRead.getNodeName().equals( "UseThousandSeperators" )//spell mistake
                    || elToRead.getNodeName().equals( "UseThousandsSeparator" ) )//correct spelling
                {
                    String value = elToRead.getAttribute( "value" );
                    if( value.length() > 0 )
                    {
                        // Boolean.valueOf treats any text other than "true" (ignoring case) as
                        // false.
                        setUseThousandSeparator( Boolean.valueOf( value ) );
                    }
                }
                else if( elToRead.getNodeName().equals( "NegativeType" ) )
                {
                    if( elToRead.getAttribute( "value" ).length() > 0 )
                    {
                        // Any integer is accepted; unknown values behave like the system default
                        // when the pattern is built.
                        setMinusSymbol( Integer.parseInt( elToRead.getAttribute( "value" ) ) );
                    }
                }
                else if( elToRead.getNodeName().equals( "Abbreviation" ) )
                {
                    Abbreviation loadedAbbreviation = Abbreviation.getAbbreviation( elToRead );

                    if( loadedAbbreviation != null )
                    {
                        setAbbreviation( loadedAbbreviation );
                    }
                }
            }
        }
    }

    /**
     * Clones the object.
     * 
     * @return the cloned object.
     */
    @Override
    public FixedNumberFormat clone()
    {
        // decimalFormat is not copied; the clone builds its own formatter on first use, so both
        // objects never share mutable formatter state.
        FixedNumberFormat fnf = new FixedNumberFormat( type );
        fnf.abbreviation = abbreviation;
        fnf.minusSymbol = minusSymbol;
        fnf.numberOfDecimalPlaces = numberOfDecimalPlaces;
        fnf.useThousandSeparator = useThousandSeparator;
        // FormatingProperties.clone is shallow, but TimeZone and Locale are only replaced and
        // never changed in place by this class.
        fnf.formatingProperties = (FormatingProperties)formatingProperties.clone();
        return fnf;
    }

    /**
     * Get name.
     * 
     * @return name.
     */
    protected String getName()
    {
        return "FixedNumberFormat";
    }

    /**
     * Getting the type.
     * 
     * The return type is from one of the values FORMAT_*.
     * 
     * @return the type.
     */
    public int getType()
    {
        return type;
    }

}
