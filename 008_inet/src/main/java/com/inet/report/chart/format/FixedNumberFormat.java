package com.inet.report.chart.format;

import com.inet.report.RDC;
import com.inet.report.chart.ChartXmlUtils;
import com.inet.report.ChartHelper;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A format for numbers that you don't have to define yourself.
 */
public class FixedNumberFormat extends NumberFormat implements ChartFormat
{

    /**
     * The default value for the {@link #getNumberOfDecimalPlaces() number of decimal places} property.
     *
     * The initial value is 2.
     */
    public static final int DEFAULT_NUMBER_OF_DECIMAL_PLACES = 2;

    /**
     * Determines whether the default value for the {@link #isUseThousandSeparator() thousands separator usage} is set or not.
     *
     * The initial value is true (the default value is <code>used</code>).
     */
    public static final boolean DEFAULT_USE_THOUSANDS_SEPARATOR = true;

    /**
     * The default {@link #getAbbreviation() abbreviation}.
     *
     * The initial value is {@link Abbreviation#ABBREVIATION_NONE}.
     */
    public static final Abbreviation DEFAULT_ABBREVIATION = Abbreviation.ABBREVIATION_NONE;

    /**
     * Constant for the minus sign before the number.
     */
    public static final int MINUS_SIGN_BEFORE = 0;

    /**
     * Constant for the minus sign after the number.
     */
    public static final int MINUS_SIGN_AFTER = 1;

    /**
     * Constant to show the minus sign in brackets.
     */
    public static final int MINUS_SIGN_BRACKETS = 2;

    /**
     * Constant for the system default minus sign representation.
     */
    public static final int MINUS_SIGN_SYSTEM_DEFAULT = 4;

    public static final int FORMAT_NUMBER = 0;

    public static final int FORMAT_PERCENT = 1;

    public static final int FORMAT_CURRENCY = 2;

    private Locale locale = Locale.getDefault();

    private int numberOfDecimalPlaces = DEFAULT_NUMBER_OF_DECIMAL_PLACES;

    private boolean useThousandSeparator = DEFAULT_USE_THOUSANDS_SEPARATOR;

    private int minusSymbol = MINUS_SIGN_SYSTEM_DEFAULT;

    private Abbreviation abbreviation = DEFAULT_ABBREVIATION;

    private DecimalFormat decimalFormat;

    private int type = 0;

    /**
     * Constructs a new number format.
     */
    public FixedNumberFormat()
    {
        this( FORMAT_NUMBER );
    }

    /**
     * Constructs a new number format with the specified parameters.
     *
     * @param type the type of the format.
     */
    public FixedNumberFormat( int type )
    {
        // Only the three FORMAT_ constants 0 to 2 are accepted.
        if( type < FORMAT_NUMBER || type > FORMAT_CURRENCY )
        {
            throw new IllegalArgumentException( "The parameter 'type' is illegal." );
        }

        this.type = type;
    }

    /**
     * Gets the abbreviation format.
     *
     * @return the abbreviation format.
     */
    public Abbreviation getAbbreviation()
    {
        return abbreviation;
    }

    /**
     * Sets the abbreviation format.
     *
     * @param abbreviation the new abbreviation format.
     */
    public void setAbbreviation( Abbreviation abbreviation )
    {
        if( abbreviation == null )
        {
            throw ChartHelper.nullParameterException( "abbreviation" );
        }

        this.abbreviation = abbreviation;
    }

    /**
     * Gets the number of decimal places.
     *
     * @return the number of decimal places.
     */
    public int getNumberOfDecimalPlaces()
    {
        return numberOfDecimalPlaces;
    }

    /**
     * Sets the number of decimal places.
     *
     * @param numberOfDecimalPlaces the new number of decimal places.
     */
    public void setNumberOfDecimalPlaces( int numberOfDecimalPlaces )
    {
        // Zero is allowed and yields a pattern with no decimal point at all.
        if( numberOfDecimalPlaces < 0 )
        {
            throw new IllegalArgumentException( "The parameter 'numberOfDecimalPlaces' is less than zero." );
        }

        this.numberOfDecimalPlaces = numberOfDecimalPlaces;
        // Resetting the cache forces the pattern to be rebuilt with the new value on the next
        // format call.
        decimalFormat = null;
    }

    /**
     * Gets whether to separate thousands with a thousands separator (e.g. 45,387.23) or not (e.g. 45387.23).
     *
     * @return true if using a separator, false otherwise.
     */
    public boolean isUseThousandSeparator()
    {
        return useThousandSeparator;
    }

    /**
     * Sets whether to use thousands separators.
     *
     * @param useThousandSeparator true if using a separator, false otherwise.
     */
    public void setUseThousandSeparator( boolean useThousandSeparator )
    {
        this.useThousandSeparator = useThousandSeparator;
        decimalFormat = null;
    }

    /**
     * Gets the position of the minus sign before or after the value.
     *
     * @return the position of the minus sign before or after the value.
     */
    public int getMinusSymbol()
    {
        return minusSymbol;
    }

    /**
     * Sets the minus symbol.
     *
     * @param minusSymbol the new minus symbol format for negative numbers.
     */
    public void setMinusSymbol( int minusSymbol )
    {
        // The value is not range-checked; anything other than the three explicit sign constants
        // leaves only the positive pattern, so DecimalFormat falls back to a leading minus.
        this.minusSymbol = minusSymbol;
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

    // ------------------------------ methods from NumberFormat -------------------------------------------------------

    /*
     * @see NumberFormat#format(double, StringBuffer, FieldPosition)
     */
    @Override
    public StringBuffer format( double number, StringBuffer toAppendTo, FieldPosition pos )
    {
        return formatDouble( number, toAppendTo, pos );
    }

    /*
     * @see NumberFormat#format(long, StringBuffer, FieldPosition)
     */
    @Override
    public StringBuffer format( long number, StringBuffer toAppendTo, FieldPosition pos )
    {
        return formatDouble( number, toAppendTo, pos );
    }

    /*
     * @see NumberFormat#parse(String, ParsePosition)
     */
    @Override
    public Number parse( String source, ParsePosition parsePosition )
    {
        throw new RuntimeException( "Method not implemented." );
    }

    // ------------------------------ own methods ---------------------------------------------------------------------

    /**
     * Formats a double number.
     *
     * @param number the double number.
     * @param stringBuffer the string buffer to append the formatted number.
     * @param pos the new field position.
     * @return the formatted number.
     */
    private StringBuffer formatDouble( double number, StringBuffer stringBuffer, FieldPosition pos )
    {
        // The format is built lazily and cached; every setter that changes a pattern input resets
        // it to null so the next call rebuilds it from the current settings.
        if( decimalFormat == null )
        {
            // The base pattern carries only grouping and decimals, e.g. 3 decimal places with
            // separators gives "#,##0.000"; prefixes, suffixes and the negative subpattern are
            // added per type below.
            String base = buildPattern( this );

            switch( type )
            {
                case FORMAT_CURRENCY:
                    decimalFormat = (DecimalFormat)NumberFormat.getCurrencyInstance( locale );
                    // A second, untouched currency instance is kept because applyPattern on the
                    // first one replaces its locale prefixes and suffixes, which are still needed
                    // afterwards.
                    DecimalFormat currencyFormat = (DecimalFormat)NumberFormat.getCurrencyInstance( locale );
                    // With the system default sign, the locale's own currency prefixes and
                    // suffixes are copied back after the pattern is applied, so symbol placement
                    // and negative form follow the locale.
                    if( getMinusSymbol() == MINUS_SIGN_SYSTEM_DEFAULT )
                    {
                        decimalFormat.applyPattern( base );
                        decimalFormat.setPositivePrefix( currencyFormat.getPositivePrefix() );
                        decimalFormat.setPositiveSuffix( currencyFormat.getPositiveSuffix() );
                        decimalFormat.setNegativePrefix( currencyFormat.getNegativePrefix() );
                        decimalFormat.setNegativeSuffix( currencyFormat.getNegativeSuffix() );
                    }
                    else
                    {
                        String currencySymbol = currencyFormat.getDecimalFormatSymbols().getCurrencySymbol();
                        String quotedSymbol = "'" + currencySymbol.replace( "'", "''" ) + "'";
                        // The symbol goes on the same side as in the locale's positive prefix; if
                        // the prefix lacks it, the symbol is appended as a suffix.
                        if( currencyFormat.getPositivePrefix().indexOf( currencySymbol ) != -1 )
                        {
                            base = quotedSymbol + base;
                        }
                        else
                        {
                            base += quotedSymbol;
                        }

                        // The symbol is added before the negative subpattern is built, so the
                        // negative form repeats it, e.g. "$#,##0.00;($#,##0.00)" for brackets.
                        String negPattern = buildNegativePattern( base, this );
                        decimalFormat.applyPattern( negPattern );
                    }
                    break;

                case FORMAT_NUMBER:
                    String negPattern = buildNegativePattern( base, this );
                    decimalFormat = (DecimalFormat)NumberFormat.getInstance( locale );
                    decimalFormat.applyPattern( negPattern );
                    break;

                case FORMAT_PERCENT:
                    decimalFormat = (DecimalFormat)NumberFormat.getPercentInstance( locale );
                    // The '%' in the pattern makes DecimalFormat multiply by 100, so 0.25 prints
                    // as "25.00%" with the default two decimals.
                    base+= '%';
                    String negativePercentPattern = buildNegativePattern( base, this );
                    decimalFormat.applyPattern( negativePercentPattern );
            }
        }

        // Abbreviation only applies to plain numbers; percent and currency formats ignore it and
        // always use the cached DecimalFormat directly.
        if( type == FORMAT_NUMBER && !abbreviation.equals( Abbreviation.ABBREVIATION_NONE ) )
        {
            stringBuffer.append( abbreviation.formatValue( number, decimalFormat ) );
        }
        else
        {
            // The field position is only honoured on this path; the abbreviation path appends its
            // text without updating pos.
            stringBuffer = decimalFormat.format( number, stringBuffer, pos );
        }

        return stringBuffer;
    }

    /**
     * Builds a basic pattern for the numbers related to the given format.
     *
     * @param fixedNumberFormat the format to build the pattern for.
     * @return the pattern for the given format.
     */
    private static String buildPattern( FixedNumberFormat fixedNumberFormat )
    {
        StringBuffer pattern = null;

        // "#,##0" sets a grouping size of 3; "###0" has no comma, so no grouping separator is
        // printed.
        if( fixedNumberFormat.isUseThousandSeparator() )
        {
            pattern = new StringBuffer( "#,##0" );
        }
        else
        {
            pattern = new StringBuffer( "###0" );
        }

        int decimalPlaces = fixedNumberFormat.getNumberOfDecimalPlaces();
        // For zero decimal places no '.' is appended, since a trailing decimal separator would
        // otherwise be part of the pattern.
        if( decimalPlaces > 0 )
        {
            pattern.append( '.' );
            for( int i = 0; i < decimalPlaces; i ++ )
            {
                pattern.append( '0' );
            }
        }

        return pattern.toString();
    }

    /**
     * Appends the negative subpattern matching the minus symbol setting of the given format.
     *
     * @param pattern the base pattern to use.
     * @param fixedNumberFormat the format to build the pattern for.
     * @return the pattern for the given format.
     */
    private String buildNegativePattern( String pattern, FixedNumberFormat fixedNumberFormat )
    {
        StringBuffer additional = new StringBuffer();

        // For MINUS_SIGN_SYSTEM_DEFAULT or any other value nothing is appended, leaving the
        // positive pattern alone.
        switch( fixedNumberFormat.getMinusSymbol() )
        {
            case MINUS_SIGN_BEFORE:
                // The ';' starts DecimalFormat's negative subpattern; e.g. "#,##0.00" with
                // MINUS_SIGN_AFTER becomes "#,##0.00;#,##0.00-".
                additional.append( ';' );
                additional.append( '-' );
                additional.append( pattern );
                break;

            case MINUS_SIGN_AFTER:
                additional.append( ';' );
                additional.append( pattern );
                additional.append( '-' );
                break;

            case MINUS_SIGN_BRACKETS:
                additional.append( ';' );
                additional.append( '(' );
                additional.append( pattern );
                additional.append( ')' );
                break;
        }

        return pattern + additional;
    }

    // ------------------------------ method from ChartFormat ---------------------------------------------------------

    /*
     * @see com.inet.report.chart.format.ChartFormat#saveProperties(StringBuffer, int)
     */
    public void saveProperties( StringBuffer buffer, int offset )
    {
        ChartXmlUtils.appendOpenTagWithAttribute( buffer, offset, "Format", "type", getFormatName() );

        // The element name for the type depends on the parser in use; readProperties accepts both
        // spellings.
        if (RDC.useNewParser())
        {
            // neues XML Schema
            ChartXmlUtils.appendValueElement( buffer, offset + 1, "Type", String.valueOf(type));
        }
        else
        {
            // altes XML Schema
            ChartXmlUtils.appendValueElement( buffer, offset + 1, "type", String.valueOf(type));
        }
        // Only values differing from the defaults are written, so readProperties must keep the
        // same defaults for a saved format to load back unchanged.
        if( getNumberOfDecimalPlaces() != DEFAULT_NUMBER_OF_DECIMAL_PLACES )
        {
            ChartXmlUtils.appendValueElement( buffer, offset + 1, "NumberOfDecimalPlaces", String.valueOf(getNumberOfDecimalPlaces()));
        }
        if( isUseThousandSeparator() != DEFAULT_USE_THOUSANDS_SEPARATOR )
        {
            ChartXmlUtils.appendValueElement( buffer, offset + 1, "UseThousandsSeparator", String.valueOf(isUseThousandSeparator()));
        }
        if( getMinusSymbol() != MINUS_SIGN_SYSTEM_DEFAULT )
        {
            ChartXmlUtils.appendValueElement( buffer, offset + 1, "NegativeType", String.valueOf(getMinusSymbol()));
        }

        if( getAbbreviation() != null )
        {
            getAbbreviation().appendProperties( buffer, offset + 1 );
        }
        ChartXmlUtils.appendTag( buffer, offset, "Format", null, true );
    }

    /*
     * @see com.inet.report.chart.format.ChartFormat#readProperties(org.w3c.dom.Element)
     */
    public void readProperties( Element element )
    {
        NodeList children = element.getChildNodes();

        for( int i = 0; i < children.getLength(); i ++ )
        {
            if( !(children.item( i ) instanceof Element ))
            {
                continue;
            }

            final Element node = (Element)children.item( i );

            // Both the lowercase and capitalised element names are read, matching the two names
            // saveProperties may write.
            if( node.getNodeName().equals( "type" ) || node.getNodeName().equals("Type"))
            {
                if( node.getAttribute( "value" ).length() > 0 )
                {
                    // The type is assigned directly, without the range check the constructor
                    // applies, and the cached format is not reset here.
                    type = Integer.parseInt( node.getAttribute( "value" ) );
                }
            }
            else if( node.getNodeName().equals( "NumberOfDecimalPlaces" ) )
            {
                if( node.getAttribute( "value" ).length() > 0 )
                {
                    setNumberOfDecimalPlaces( Integer.parseInt( node.getAttribute( "value" ) ) );
                }
            }
            else if( node.getNodeName().equals( "UseThousandSeperators" )
                    || node.getNodeName().equals( "UseThousandsSeparator" ) )
            {
                String attribute = node.getAttribute( "value" );
                if( attribute.length() > 0 )
                {
                    // Boolean.valueOf yields true only for "true" ignoring case; any other
                    // non-empty text sets false.
                    setUseThousandSeparator( Boolean.valueOf( attribute ) );
                }
            }
            else if( node.getNodeName().equals( "NegativeType" ) )
            {
                if( node.getAttribute( "value" ).length() > 0 )
                {
                    setMinusSymbol( Integer.parseInt( node.getAttribute( "value" ) ) );
                }
            }
            else if( node.getNodeName().equals( "Abbreviation" ) )
            {
                // A null result leaves the current abbreviation in place.
                Abbreviation abbreviation = Abbreviation.getAbbreviation( node );
                if( abbreviation != null )
                {
                    setAbbreviation( abbreviation );
                }
            }
        }
    }

    /*
     * @see com.inet.report.chart.format.ChartFormat#clone()
     */
    @Override
    public FixedNumberFormat clone()
    {
        // The cached DecimalFormat is not copied, so the clone builds its own on first use and
        // shares no mutable formatter with the original.
        FixedNumberFormat clone = new FixedNumberFormat( type );
        clone.abbreviation = abbreviation;
        clone.minusSymbol = minusSymbol;
        clone.numberOfDecimalPlaces = numberOfDecimalPlaces;
        clone.useThousandSeparator = useThousandSeparator;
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
        return "FixedNumberFormat";
    }

    /**
     * Returns the number format type.
     *
     * @return the number format type.
     * @see #FORMAT_CURRENCY
     * @see #FORMAT_NUMBER
     * @see #FORMAT_PERCENT
     */
    public int getType()
    {
        return type;
    }
}
