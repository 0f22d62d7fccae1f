/*
 * Holds a full set of number-format settings and also rounds numbers through a fixed
 * English-locale format. The constructor stores nineteen settings and builds two helpers: a Format
 * made from decimalPlaces, digitGrouping and digitsAfterPoint only, and an English NumberFormat
 * used as a parser. formatNumber writes a number through the Format and parses the text back, so
 * the returned Double carries just what the formatted text showed. The other settings do not
 * affect formatNumber; they are read through getters where one exists and take part in equals and
 * hashCode.
 */
package com.inet.report.renderer.doc;

import com.inet.report.BaseUtils;
import com.inet.report.util.FormatFactory;

import java.text.Format;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

/**
 * Number format settings
 *
 */
public class NumberFormatter
{
    private final int numberFormatType;
    private final boolean leadingZero;
    private final int negativeType;
    private final boolean useThousandsSeparator;
    private final String thousandsSeparatorSymbol;
    private final boolean showCurrencyUnit;
    private final int decimalPlaces;
    private final int digitGrouping;
    private final int digitsAfterPoint;
    private final int currencySymbolType;
    private final boolean alignDecimal;
    private final int currencyPosition;
    private final String decimalSeparatorSymbol;
    private final String currencySymbol;
    private final boolean showLeadingCurrency;
    private final boolean reverseSignForDisplay;
    private final String zeroValueString;
    private final int numeralLanguage;
    private final String currencySeparator;
    /**
     * Built once in the constructor from decimalPlaces, digitGrouping and digitsAfterPoint.
     * Because those fields are final, it always matches them, which is why equals and hashCode can
     * leave it out.
     */
    private final Format numberFormat;
    /**
     * English-locale parser that turns the formatted text back into a number. It accepts ',' as
     * the grouping separator and '.' as the decimal point, so text such as 1,234.5 parses to
     * 1234.5.
     */
    private final NumberFormat numberParser;

    /**
     * Creates a number formatter.
     */
    public NumberFormatter( int numberFormatType, boolean leadingZero, int negativeType, boolean useThousandsSeparator,
            boolean showCurrencyUnit, int decimalPlaces, int digitGrouping, int digitsAfterPoint, int currencySymbolType,
            boolean alignDecimal, int currencyPosition, String thousandsSeparatorSymbol, String decimalSeparatorSymbol,
            String currencySymbol, boolean showLeadingCurrency, boolean reverseSignForDisplay, String zeroValueString,
            int numeralLanguage, String currencySeparator )
    {
        this.numberFormatType = numberFormatType;
        this.leadingZero = leadingZero;
        this.negativeType = negativeType;
        this.useThousandsSeparator = useThousandsSeparator;
        this.showCurrencyUnit = showCurrencyUnit;
        this.decimalPlaces = decimalPlaces;
        this.digitGrouping = digitGrouping;
        this.digitsAfterPoint = digitsAfterPoint;
        this.currencySymbolType = currencySymbolType;
        this.alignDecimal = alignDecimal;
        this.currencyPosition = currencyPosition;
        this.thousandsSeparatorSymbol = thousandsSeparatorSymbol;
        this.decimalSeparatorSymbol = decimalSeparatorSymbol;
        this.currencySymbol = currencySymbol;
        this.showLeadingCurrency = showLeadingCurrency;
        this.reverseSignForDisplay = reverseSignForDisplay;
        this.zeroValueString = zeroValueString;
        this.numeralLanguage = numeralLanguage;
        this.currencySeparator = currencySeparator;

        // Both helpers are created once here and reused by every formatNumber call.
        numberFormat = createNumberFormat( decimalPlaces, digitGrouping, digitsAfterPoint );
        // Uses Locale.ENGLISH, the same locale handed to FormatFactory, so parsing does not depend
        // on the JVM default locale.
        numberParser = NumberFormat.getInstance( Locale.ENGLISH );
    }

    /**
     * Formats the number with the configured settings and parses the result back to a number.
     */
    public Number formatNumber( Number number )
    {
        // Step one renders the number as text with the configured Format into a fresh buffer.
        StringBuffer sb = new StringBuffer();
        sb = numberFormat.format( number, sb, null );
        Number result = null;
        try
        {
            // Step two reads the text back as a number. NumberFormat.parse takes the longest
            // numeric prefix and throws ParseException only when the text does not start with a
            // number; in that case the exception is printed through BaseUtils and result stays
            // null.
            result = numberParser.parse( sb.toString() );
        }
        catch( ParseException e )
        {
            BaseUtils.printStackTrace( e );
        }
        // Converts whatever Number subclass the parser produced (a Long for whole values, a Double
        // otherwise) into a Double; for example, text "42" comes back as 42.0.
        return new Double( result.doubleValue() );
    }

    /**
     * create a NumberFormat
     */
    private Format createNumberFormat( int decimalPlaces, int digitGrouping, int digitsAfterPoint )
    {
        // Only the three arguments vary. The locale, the '.' separator and every other
        // FormatFactory parameter are fixed, so settings such as thousandsSeparatorSymbol or
        // currencySymbol never influence formatNumber.
        return FormatFactory.createNumberFormat( Locale.ENGLISH, 2, false, 1,
                                                 false, false, decimalPlaces, digitGrouping, digitsAfterPoint,
                                                 0, false, 0, null, ".", null, null,
                                                 0, null, false, 0 );
    }
    /**
     * @return the numberFormatType
     */
    public int getNumberFormatType()
    {
        // The getters return stored values unchanged. alignDecimal, showLeadingCurrency,
        // digitGrouping and digitsAfterPoint have no getter.
        return numberFormatType;
    }

    /**
     * @return the leadingZero
     */
    public boolean isLeadingZero()
    {
        return leadingZero;
    }

    /**
     * @return the negativeType
     */
    public int getNegativeType()
    {
        return negativeType;
    }

    /**
     * @return the useThousandsSeparator
     */
    public boolean isUseThousandsSeparator()
    {
        return useThousandsSeparator;
    }

    /**
     * @return the thousandsSeparatorSymbol
     */
    public String getThousandsSeparatorSymbol()
    {
        // May be null, as may the other String settings; equals and hashCode handle null
        // explicitly.
        return thousandsSeparatorSymbol;
    }

    /**
     * @return the showCurrencyUnit
     */
    public boolean isShowCurrencyUnit()
    {
        return showCurrencyUnit;
    }

    /**
     * @return the decimalPlaces
     */
    public int getDecimalPlaces()
    {
        return decimalPlaces;
    }

    /**
     * @return the currencySymbolType
     */
    public int getCurrencySymbolType()
    {
        return currencySymbolType;
    }

    /**
     * @return the currencyPosition
     */
    public int getCurrencyPosition()
    {
        return currencyPosition;
    }

    /**
     * @return the decimalSeparatorSymbol
     */
    public String getDecimalSeparatorSymbol()
    {
        return decimalSeparatorSymbol;
    }

    /**
     * @return the currencySymbol
     */
    public String getCurrencySymbol()
    {
        return currencySymbol;
    }

    /**
     * @return the reverseSignForDisplay
     */
    public boolean isReverseSignForDisplay()
    {
        return reverseSignForDisplay;
    }

    /**
     * @return the zeroValueString
     */
    public String getZeroValueString()
    {
        return zeroValueString;
    }

    /**
     * @return the numeralLanguage
     */
    public int getNumeralLanguage()
    {
        return numeralLanguage;
    }

    /**
     * @return the currencySeparator
     */
    public String getCurrencySeparator()
    {
        return currencySeparator;
    }


    /**
     * @see Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        // Mixes the nineteen settings with multiplier 31; booleans contribute 1231 or 1237, the
        // values Boolean.hashCode uses. For example, from 1, a showLeadingCurrency of true gives
        // 31+1231 = 1262, and a currencyPosition of 0 then gives 31*1262 = 39122.
        final int prime = 31;
        int result = 1;
        result = prime * result + ( showLeadingCurrency ? 1231 : 1237 );
        result = prime * result + currencyPosition;
        // A null string setting contributes 0 rather than throwing.
        result = prime * result + ( ( currencySeparator == null ) ? 0 : currencySeparator.hashCode() );
        result = prime * result + ( ( currencySymbol == null ) ? 0 : currencySymbol.hashCode() );
        result = prime * result + currencySymbolType;
        result = prime * result + ( ( decimalSeparatorSymbol == null ) ? 0 : decimalSeparatorSymbol.hashCode() );
        result = prime * result + decimalPlaces;
        result = prime * result + negativeType;
        result = prime * result + numberFormatType;
        result = prime * result + numeralLanguage;
        result = prime * result + ( reverseSignForDisplay ? 1231 : 1237 );
        result = prime * result + digitGrouping;
        result = prime * result + digitsAfterPoint;
        result = prime * result + ( leadingZero ? 1231 : 1237 );
        result = prime * result + ( ( thousandsSeparatorSymbol == null ) ? 0 : thousandsSeparatorSymbol.hashCode() );
        result = prime * result + ( showCurrencyUnit ? 1231 : 1237 );
        result = prime * result + ( alignDecimal ? 1231 : 1237 );
        result = prime * result + ( useThousandsSeparator ? 1231 : 1237 );
        result = prime * result + ( ( zeroValueString == null ) ? 0 : zeroValueString.hashCode() );
        return result;
    }

    /**
     * @see Object#equals(Object)
     */
    @Override
    public boolean equals( Object obj )
    {
        // The identity shortcut skips the nineteen comparisons.
        if( this == obj )
            return true;
        if( obj == null )
            return false;
        // Exact-class comparison: a subclass instance never equals a NumberFormatter, which keeps
        // equals symmetric.
        if( getClass() != obj.getClass() )
            return false;
        NumberFormatter other = (NumberFormatter)obj;
        // Compares the same nineteen settings that hashCode mixes, in the same order, stopping at
        // the first difference. numberFormat is left out because it follows from decimalPlaces,
        // digitGrouping and digitsAfterPoint, and numberParser is built identically for every
        // instance.
        if( showLeadingCurrency != other.showLeadingCurrency )
            return false;
        if( currencyPosition != other.currencyPosition )
            return false;
        // Null-safe comparison: two nulls match, null against non-null does not, and otherwise
        // String.equals decides.
        if( currencySeparator == null )
        {
            if( other.currencySeparator != null )
                return false;
        }
        else if( !currencySeparator.equals( other.currencySeparator ) )
            return false;
        if( currencySymbol == null )
        {
            if( other.currencySymbol != null )
                return false;
        }
        else if( !currencySymbol.equals( other.currencySymbol ) )
            return false;
        if( currencySymbolType != other.currencySymbolType )
            return false;
        if( decimalSeparatorSymbol == null )
        {
            if( other.decimalSeparatorSymbol != null )
                return false;
        }
        else if( !decimalSeparatorSymbol.equals( other.decimalSeparatorSymbol ) )
            return false;
        if( decimalPlaces != other.decimalPlaces )
            return false;
        if( negativeType != other.negativeType )
            return false;
        if( numberFormatType != other.numberFormatType )
            return false;
        if( numeralLanguage != other.numeralLanguage )
            return false;
        if( reverseSignForDisplay != other.reverseSignForDisplay )
            return false;
        if( digitGrouping != other.digitGrouping )
            return false;
        if( digitsAfterPoint != other.digitsAfterPoint )
            return false;
        if( leadingZero != other.leadingZero )
            return false;
        if( thousandsSeparatorSymbol == null )
        {
            if( other.thousandsSeparatorSymbol != null )
                return false;
        }
        else if( !thousandsSeparatorSymbol.equals( other.thousandsSeparatorSymbol ) )
            return false;
        if( showCurrencyUnit != other.showCurrencyUnit )
            return false;
        if( alignDecimal != other.alignDecimal )
            return false;
        if( useThousandsSeparator != other.useThousandsSeparator )
            return false;
        if( zeroValueString == null )
        {
            if( other.zeroValueString != null )
                return false;
        }
        else if( !zeroValueString.equals( other.zeroValueString ) )
            return false;
        // Reached only when all nineteen settings match, so equal instances always share a hash
        // code.
        return true;
    }
}
