package com.inet.report.renderer.doc;

import com.inet.report.BaseUtils;
import com.inet.report.util.FormatFactory;

import java.text.Format;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

/**
 * A Number format style
 *
 */
public class NumberFormatStyle
{

    /**
     * Immutable number style. The display values are stored as passed. format and numberParser are
     * derived helpers used only by normalize, and they are left out of equals and hashCode.
     */
    private final int numberFormatType;

    private final boolean showLeadingZero;

    private final int negativeType;

    private final boolean useThousandsSeparator;

    private final String thousandsSeparatorSymbol;

    private final boolean showTrailingZeros;

    private final int decimalDigits;

    private final int currencySymbolType;

    private final boolean currencyAsPrefix;

    private final int currencyPosition;

    private final String decimalSeparatorSymbol;

    private final String currencySymbol;

    private final boolean roundingEnabled;

    private final boolean reverseSignForDisplay;

    private final String zeroValueString;

    private final int numeralLanguage;

    private final String currencySeparator;

    private final Format format;

    private final NumberFormat numberParser;

    private final int negativeDecimalDigits;

    private final int groupingSize;

    /**
     * Constructor
     *
     * @param numberFormatType is the type of the format
     * @param showLeadingZero specifies if a leading zero should be shown
     * @param negativeType determines how a negative number is shown
     * @param useThousandsSeparator specifies if a thousands separator should be used
     * @param showTrailingZeros true is trailing zeros should be shown to fill up the maximum number of decimal digits
     * @param decimalDigits is the maximum number of decimal digits
     * @param negativeDecimalDigits the maximum number of decimal digits for negative numbers
     * @param groupingSize the size of the grouping for huge numbers
     * @param currencySymbolType the symbol type of the numbers is a currency symbol is used
     * @param currencyAsPrefix true if the currency is a prefix
     * @param currencyPosition the position of the currency symbol or code
     * @param thousandsSeparatorSymbol the separator symbol between thousands or null if none is used
     * @param decimalSeparatorSymbol the separator symbol for decimal digits
     * @param currencySymbol the symbol for currency values
     * @param roundingEnabled true if rounding should always be used
     * @param reverseSignForDisplay true if negation should be displayed for negative numbers
     * @param zeroValueString a string to display for 0 values instead of zero digits
     * @param numeralLanguage used for native digits, e.g. for Arabic
     * @param currencySeparator separates the currency symbol/code from the number
     */
    public NumberFormatStyle( int numberFormatType, boolean showLeadingZero, int negativeType, boolean useThousandsSeparator, boolean showTrailingZeros,
                              int decimalDigits, int negativeDecimalDigits, int groupingSize, int currencySymbolType, boolean currencyAsPrefix,
                              int currencyPosition, String thousandsSeparatorSymbol, String decimalSeparatorSymbol, String currencySymbol,
                              boolean roundingEnabled, boolean reverseSignForDisplay, String zeroValueString, int numeralLanguage, String currencySeparator )
    {
        // For format type 5 the digit counts are rewritten before anything is stored.
        // decimalDigits grows by two and negativeDecimalDigits becomes its negation, replacing the
        // value passed in. With decimalDigits 2 this gives 4 and -4.
        switch( numberFormatType )
        {
            case 5:
                decimalDigits += 2;
                negativeDecimalDigits = -decimalDigits;
                break;
            default:
                break;
        }
        // From here on only the possibly adjusted values are used, so the getters, equals,
        // hashCode and the normalizing format all see the same digit counts.
        this.numberFormatType = numberFormatType;
        this.showLeadingZero = showLeadingZero;
        this.negativeType = negativeType;
        this.useThousandsSeparator = useThousandsSeparator;
        this.showTrailingZeros = showTrailingZeros;
        this.decimalDigits = decimalDigits;
        this.negativeDecimalDigits = negativeDecimalDigits;
        this.groupingSize = groupingSize;
        this.currencySymbolType = currencySymbolType;
        this.currencyAsPrefix = currencyAsPrefix;
        this.currencyPosition = currencyPosition;
        this.thousandsSeparatorSymbol = thousandsSeparatorSymbol;
        this.decimalSeparatorSymbol = decimalSeparatorSymbol;
        this.currencySymbol = currencySymbol;
        this.roundingEnabled = roundingEnabled;
        this.reverseSignForDisplay = reverseSignForDisplay;
        this.zeroValueString = zeroValueString;
        this.numeralLanguage = numeralLanguage;
        this.currencySeparator = currencySeparator;
        // Built from the adjusted digit counts and the grouping size only. Display symbols such as
        // decimalSeparatorSymbol play no part in normalizing.
        this.format = createFormat( decimalDigits, negativeDecimalDigits, groupingSize );
        // Parses with English conventions to match the '.' decimal separator of the English format
        // created above. Both must use the same separators, or the formatted text would be read
        // back wrongly.
        this.numberParser = NumberFormat.getInstance( Locale.ENGLISH );
    }

    /**
     * Normalizes a number with this style
     * 
     * @param value the value
     * @return the normalized value in double precision
     */
    public Number normalize( Number value )
    {
        // Rounds the value by formatting it to text with the style's digit counts and parsing the
        // text back, so the result carries only the precision the style would show. Format.format
        // with a target buffer requires a StringBuffer.
        StringBuffer sb = new StringBuffer();
        StringBuffer formatted = format.format( value, sb, null );

        Number result = null;
        try
        {
            // NumberFormat is not synchronized, so one style instance should not be normalized
            // from several threads at once.
            result = numberParser.parse( formatted.toString() );
        }
        catch( ParseException e )
        {
            BaseUtils.printStackTrace( e );
        }

        // Always returned as a Double, whatever Number subclass the parser yields; whole numbers
        // may come back as a Long.
        return new Double( result.doubleValue() );
    }

    /**
     * Creates a normalizing format with the right number of decimal digits
     * 
     * @param decimalDigits the number of decimal digits
     * @param negativeDecimalDigits the number of decimal digits for negative numbers
     * @param groupingSize a group size
     * @return a format
     */
    private Format createFormat( int decimalDigits, int negativeDecimalDigits, int groupingSize )
    {
        // Uses only its parameters, because it runs in the constructor before format and
        // numberParser are assigned. The fixed English locale and '.' separator are what
        // numberParser expects when it reads the output back.
        return FormatFactory.createNumberFormat( Locale.ENGLISH, null, 2, false, 1, false, false, decimalDigits, negativeDecimalDigits, groupingSize, 0, false, 0, null, ".", null, null, 0, null, false, 0 );
    }

    /**
     * Returns the raw number format type
     *
     * @return the number format type
     */
    public int getNumberFormatType()
    {
        return numberFormatType;
    }

    /**
     * Returns if a leading zero should be shown
     *
     * @return the leading zero flag
     */
    public boolean isShowLeadingZero()
    {
        return showLeadingZero;
    }

    /**
     * Returns the negative type of the format
     *
     * @return the negative type
     */
    public int getNegativeType()
    {
        return negativeType;
    }

    /**
     * Returns if a thousand separator symbol should be used
     *
     * @return true if a thousands separator symbol should be used
     */
    public boolean isUseThousandsSeparator()
    {
        return useThousandsSeparator;
    }

    /**
     * Returns the thousands separator symbol or null if none is used
     *
     * @return the thousandsSeparatorSymbol or null if none is used
     */
    public String getThousandsSeparatorSymbol()
    {
        return thousandsSeparatorSymbol;
    }

    /**
     * Return if trailing zeros should be shown
     *
     * @return true if trailing zeros should be shown
     */
    public boolean isShowTrailingZeros()
    {
        return showTrailingZeros;
    }

    /**
     * Return the maximum number of decimal digits
     *
     * @return the maximum number of decimal digits
     */
    public int getDecimalDigits()
    {
        return decimalDigits;
    }

    /**
     * Returns the symbol type in case of a currency number format
     *
     * @return the symbolType
     */
    public int getCurrencySymbolType()
    {
        return currencySymbolType;
    }

    /**
     * Returns the currency position for currency values
     *
     * @return the position
     */
    public int getCurrencyPosition()
    {
        return currencyPosition;
    }

    /**
     * Returns the decimal separator symbol
     *
     * @return the decimal separator symbol (e.g. '.' for US locale)
     */
    public String getDecimalSeparatorSymbol()
    {
        return decimalSeparatorSymbol;
    }

    /**
     * Returns the currency symbol or code
     *
     * @return the currency symbol or code
     */
    public String getCurrencySymbol()
    {
        return currencySymbol;
    }

    /**
     * Returns true if negation should be displayed for negative numbers
     *
     * @return the reverseSignForDisplay
     */
    public boolean isReverseSignForDisplay()
    {
        return reverseSignForDisplay;
    }

    /**
     * @return a string to display for 0 values instead of zero digits
     */
    public String getZeroValueString()
    {
        return zeroValueString;
    }

    /**
     * Returns the number language for native digits
     *
     * @return the numeralLanguage
     */
    public int getNumeralLanguage()
    {
        return numeralLanguage;
    }

    /**
     * Returns the separator between the number and a currency symbol or code
     *
     * @return the currencySeparator
     */
    public String getCurrencySeparator()
    {
        return currencySeparator;
    }

    /**
     * Booleans contribute 1231 or 1237, the same values Boolean.hashCode uses. Covers the same
     * fields as equals. format and numberParser are left out because format follows from the digit
     * counts and grouping size, and the parser is the same for every instance.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ( roundingEnabled ? 1231 : 1237 );
        result = prime * result + currencyPosition;
        // Null strings contribute 0, matching equals, where null equals only null.
        result = prime * result + ( ( currencySeparator == null ) ? 0 : currencySeparator.hashCode() );
        result = prime * result + ( ( currencySymbol == null ) ? 0 : currencySymbol.hashCode() );
        result = prime * result + currencySymbolType;
        result = prime * result + ( ( decimalSeparatorSymbol == null ) ? 0 : decimalSeparatorSymbol.hashCode() );
        result = prime * result + decimalDigits;
        result = prime * result + negativeType;
        result = prime * result + numberFormatType;
        result = prime * result + numeralLanguage;
        result = prime * result + ( reverseSignForDisplay ? 1231 : 1237 );
        result = prime * result + negativeDecimalDigits;
        result = prime * result + groupingSize;
        result = prime * result + ( showLeadingZero ? 1231 : 1237 );
        result = prime * result + ( ( thousandsSeparatorSymbol == null ) ? 0 : thousandsSeparatorSymbol.hashCode() );
        result = prime * result + ( showTrailingZeros ? 1231 : 1237 );
        result = prime * result + ( currencyAsPrefix ? 1231 : 1237 );
        result = prime * result + ( useThousandsSeparator ? 1231 : 1237 );
        result = prime * result + ( ( zeroValueString == null ) ? 0 : zeroValueString.hashCode() );
        return result;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        if( obj == null )
        {
            return false;
        }
        // Exact class comparison keeps equals symmetric when subclasses exist.
        if( getClass() != obj.getClass() )
        {
            return false;
        }
        NumberFormatStyle other = (NumberFormatStyle)obj;
        // roundingEnabled takes part in equality even though no getter exposes it, so styles that
        // differ only in rounding are distinct.
        if( roundingEnabled != other.roundingEnabled )
        {
            return false;
        }
        if( currencyPosition != other.currencyPosition )
        {
            return false;
        }
        if( currencySeparator == null )
        {
            if( other.currencySeparator != null )
            {
                return false;
            }
        }
        else if( !currencySeparator.equals( other.currencySeparator ) )
        {
            return false;
        }
        if( currencySymbol == null )
        {
            if( other.currencySymbol != null )
            {
                return false;
            }
        }
        else if( !currencySymbol.equals( other.currencySymbol ) )
        {
            return false;
        }
        if( currencySymbolType != other.currencySymbolType )
        {
            return false;
        }
        if( decimalSeparatorSymbol == null )
        {
            if( other.decimalSeparatorSymbol != null )
            {
                return false;
            }
        }
        else if( !decimalSeparatorSymbol.equals( other.decimalSeparatorSymbol ) )
        {
            return false;
        }
        if( decimalDigits != other.decimalDigits )
        {
            return false;
        }
        if( negativeType != other.negativeType )
        {
            return false;
        }
        if( numberFormatType != other.numberFormatType )
        {
            return false;
        }
        if( numeralLanguage != other.numeralLanguage )
        {
            return false;
        }
        if( reverseSignForDisplay != other.reverseSignForDisplay )
        {
            return false;
        }
        // Compares the stored, possibly adjusted, negative digit count. Two type 5 styles built
        // with different negativeDecimalDigits arguments but the same decimalDigits are therefore
        // equal.
        if( negativeDecimalDigits != other.negativeDecimalDigits )
        {
            return false;
        }
        if( groupingSize != other.groupingSize )
        {
            return false;
        }
        if( showLeadingZero != other.showLeadingZero )
        {
            return false;
        }
        if( thousandsSeparatorSymbol == null )
        {
            if( other.thousandsSeparatorSymbol != null )
            {
                return false;
            }
        }
        else if( !thousandsSeparatorSymbol.equals( other.thousandsSeparatorSymbol ) )
        {
            return false;
        }
        if( showTrailingZeros != other.showTrailingZeros )
        {
            return false;
        }
        if( currencyAsPrefix != other.currencyAsPrefix )
        {
            return false;
        }
        if( useThousandsSeparator != other.useThousandsSeparator )
        {
            return false;
        }
        if( zeroValueString == null )
        {
            if( other.zeroValueString != null )
            {
                return false;
            }
        }
        else if( !zeroValueString.equals( other.zeroValueString ) )
        {
            return false;
        }
        return true;
    }

}
