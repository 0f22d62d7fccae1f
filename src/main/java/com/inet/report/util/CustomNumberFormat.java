package com.inet.report.util;

import com.inet.report.BaseUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * Number format which builds its output from the given format properties.
 */
class CustomNumberFormat extends NumberFormat
{

    private static final long serialVersionUID = 2380869573653126903L;

    private final boolean suppressIfZero;
    private final int negativeType;
    private final boolean useThousendSeperators;
    private final boolean useLeadingZero;
    private final int nDecimalPlaces;
    private final int roundingDigits;
    private final int roundingMode;
    private final int currencySymbolType;
    private final int currencyPosition;
    private final String thousandSeperatorsSymbol;
    private final String decimalSeperatorsSymbol;
    private final String currencySymbol;
    private final String showZeroAs;
    private final boolean reverseSign;
    private final int zeroDigitOffset;
    private final String currencySeparaor;

    
    private static final StringBuffer MINUS = new StringBuffer("-");
    private static final StringBuffer PLUS = new StringBuffer("+");

    /**
     * Create a CustomNumberFormat, which returns Strings accordingto the
     * parameters given.
     * 
     * @param suppressIfZero Suppress the output if the value is zero
     * @param negativeType The type of negative values
     * @param useThousendSeperators
     * @param useLeadingZero
     *            Always show zero in front of the decimal place
     * @param nDecimalPlaces number of decimal places, negative values are treated as 0
     * @param roundingDigits rounding position (<0: number of digits kept after the dot, >=0: number of digits before the dot set to zero)
     * @param roundingMode rouning method
     * @param currencySymbolType the currency type
     * @param isCurrencySymbolForced
     * @param currencyPosition currency position: 0: front, 1: front, but behind the negative sign::2:end, 3:end, but in front of negative sign
     * @param thousandSeperatorsSymbol
     * @param decimalSeperatorsSymbol
     * @param currencySymbol
     * @param currencySeparaor
     * @param showZeroAs
     *            text shown instead of a zero value, or null
     * @param reverseSign
     *            invert which values are treated as negative
     * @param zeroDigit the digit wich represents the zero
     */
    CustomNumberFormat( boolean suppressIfZero, int negativeType, boolean useThousendSeperators, boolean useLeadingZero,
                        int nDecimalPlaces, int roundingDigits, int roundingMode, int currencySymbolType, boolean isCurrencySymbolForced,
                        int currencyPosition, String thousandSeperatorsSymbol, String decimalSeperatorsSymbol,
                        String currencySymbol, String currencySeparaor, String showZeroAs, boolean reverseSign, int zeroDigit )
    {
        this.suppressIfZero = suppressIfZero;
        this.negativeType = negativeType;
        this.useThousendSeperators = useThousendSeperators;
        this.useLeadingZero = useLeadingZero;
        if( nDecimalPlaces<0 ) {
            this.nDecimalPlaces = 0;
        } else {
            this.nDecimalPlaces = nDecimalPlaces;
        }
        this.roundingDigits = roundingDigits;
        this.roundingMode = roundingMode;
        this.currencySymbolType = ((currencySymbol == null) || (currencySymbol.length() == 0)) ? 0 : currencySymbolType;
        this.currencyPosition = currencyPosition;
        this.thousandSeperatorsSymbol = thousandSeperatorsSymbol;
        this.decimalSeperatorsSymbol = decimalSeperatorsSymbol;
        this.currencySymbol = currencySymbol;
        this.showZeroAs = showZeroAs;
        this.reverseSign = reverseSign;
        // Offset from '0' to the given zero digit; 0 leaves digits as they are.
        this.zeroDigitOffset = zeroDigit - 0x30;
        this.currencySeparaor = currencySeparaor;
    }
    
    /**
     * Rounds the split number in place: [0] sign, [1] integer digits, [2] fraction digits. A
     * negative roundingDigits keeps that many fraction digits; zero or more clears that many
     * integer digits.
     */
    private final void round( StringBuffer[] unsplittedString )
    {
        if( roundingDigits<0 ) {
            // A carry out of the fraction (forceInc) is passed on to the last integer digit, e.g.
            // 1.99 kept to one place gives 2.00.
            if( round( unsplittedString[0], unsplittedString[2], -roundingDigits, true ) ) {
                incrementDigit(unsplittedString[1].length()-1, unsplittedString[1], false);
            }
        } else {
            // When integer digits are rounded the whole fraction is cleared first, and its class
            // feeds the rounding of the integer part.
            int truncatedPreDecimal = truncate( unsplittedString[2], 0, 0 );
            int from = unsplittedString[1].length()-roundingDigits;
            int truncatedPostDecimal = truncate( unsplittedString[1], from, truncatedPreDecimal );
            round( unsplittedString[0], unsplittedString[1], from, false, truncatedPostDecimal );
        }
        // After rounding the fraction is cut or padded to exactly nDecimalPlaces digits.
        unsplittedString[2].setLength(this.nDecimalPlaces);
    }

    private final boolean round( StringBuffer sign, StringBuffer constString, int decPos, boolean forceInc )
    {
        return round(sign, constString, decPos, forceInc, truncate( constString, decPos, 0 ));
    }

    private final boolean round( StringBuffer sign, StringBuffer constString, int decPos, boolean forceInc, int truncated )
    {
        // Nothing was removed, so no rounding mode changes the kept digits.
        if( truncated==0 ) return false;
        int stringIndexPointAt = decPos-1;
        switch( roundingMode ) {
            case 0: // always round up
                return incrementDigit( stringIndexPointAt, constString, forceInc );
            case 1: // always truncate
                // With no kept digit left (decPos 0 or less) a truncated integer part collapses to
                // a single "0".
                if( decPos<=0 && constString.length()>1) {
                    constString.setLength(1);
                }
                return false;
            case 2: // truncate negative, round up positive
                if( sign == MINUS ) {
                    if( decPos<=0 && constString.length()>1) {
                        constString.setLength(1);
                    }
                    return false;
                }
                return incrementDigit( stringIndexPointAt, constString, forceInc );
            case 3: // truncate positive, round up negative
                if( sign == PLUS ) {
                    if( decPos<=0 && constString.length()>1) {
                        constString.setLength(1);
                    }
                    return false;
                }
                return incrementDigit( stringIndexPointAt, constString, forceInc );
            default:
                switch( truncated ) {

            case 1: // less than half
                if( decPos<=0 && constString.length()>1) {
                    constString.setLength(1);
                }
                return false;

            case 2: // exactly half
                switch( roundingMode ) { // needs special attention
                    case 4: // half up
                        return incrementDigit( stringIndexPointAt, constString, forceInc );
                    case 5: // half down
                        if( decPos<=0 && constString.length()>1) {
                            constString.setLength(1);
                        }
                        return false;
                    case 6: // half even
                        if( stringIndexPointAt<0 ) {
                            if( constString.length()>1) {
                                constString.setLength(1);
                            }
                            return false;
                        }
                        // Half even checks the character code; the codes of '0'..'9' share the
                        // digit's parity, so an even kept digit stays.
                        if( (constString.charAt( stringIndexPointAt )%2)==0 ) {
                            return false;
                        }
                        return incrementDigit( stringIndexPointAt, constString, forceInc );
                    default:
                        return false;
                }

            case 3: // more than half
                return incrementDigit( stringIndexPointAt, constString, forceInc );

            default:
                break;
            }
                return false;
        }
    }

    /*
     * Sets the digits from decPos to the end to '0' and classifies the removed part:
     * 0 - only zeros, 1 - less than half, 2 - exactly half, 3 - more than half.
     * truncated is the classification of digits already removed behind this part.
     * With a negative decPos all digits are removed and only 0 or 1 is returned.
     */
    private static final int truncate( StringBuffer cs, int decPos, int truncated ) {
        if (decPos<0) {
            for( int i=cs.length()-1; i>=0; i-- ) {
                char tv = cs.charAt(i);
                int newTruncated = tv<'5' ? (tv=='0' ? 0 : 1) : (tv=='5' ? 2 : 3);
                // E.g. truncating "25" from the right: '5' gives 2, then '2' gives 1, so the
                // result is less than half.
                if( (newTruncated == 0 || newTruncated == 2) && truncated > 0 ) {
                    newTruncated++;
                }
                truncated = newTruncated;
                cs.setCharAt( i, '0' );
            }
            truncated = truncated==0 ? 0 : 1;
        } else { // decPos>=0
            for( int i=cs.length()-1; i>=decPos; i-- ) {
                char tv = cs.charAt(i);
                int newTruncated = tv<'5' ? (tv=='0' ? 0 : 1) : (tv=='5' ? 2 : 3);
                if( (newTruncated == 0 || newTruncated == 2) && truncated > 0 ) {
                    newTruncated++;
                }
                truncated = newTruncated;
                cs.setCharAt( i, '0' );
            }
        }
        return truncated;
    }

    private static final boolean incrementDigit( int index, StringBuffer cs, boolean forceInc )
    {
        // Adds one at index and carries leftwards over nines, e.g. "199" at index 2 becomes "200".
        while( (index>=0) ) {
            char digit = cs.charAt( index );
            if( digit!='9' ) {
                cs.setCharAt( index, (char)( digit+1 ) );
                return false;
            }
            cs.setCharAt( index--, '0' );
        }
        // With forceInc a carry past the first digit is reported to the caller instead of growing
        // this buffer.
        if( forceInc ) {
            return true;
        }
        // A negative start index first pads zeros so the new '1' lands at the right place value,
        // e.g. index -2 on "0" gives "100".
        while( ++index<0 ) {
            cs.insert( 0, '0' );
        }
        cs.insert( 0, '1' );
        return false;
    }

    /**
     * Splits the value into sign, the digits before the dot and the digits after the dot.
     * @return a StringBuffer[] with the sign, the digits before the dot and the digits after the dot
     */
    private final StringBuffer[] bigDecimal2String(BigDecimal value) {
        StringBuffer symbol = value.signum() >= 0?PLUS:MINUS;
        value = value.abs();
        // toPlainString avoids exponent notation, so the split always sees plain digits.
        StringBuffer prDot = new StringBuffer().append( value.toPlainString() );
        StringBuffer postDot; 
        int indexOfDot = prDot.indexOf(".");
        if( indexOfDot == -1 ) {
            postDot = new StringBuffer(this.nDecimalPlaces);
        } else {
            postDot = new StringBuffer( prDot.substring(indexOfDot+1, prDot.length()) );
            prDot.setLength(indexOfDot);
        }
        for( int i=postDot.length();i<nDecimalPlaces;i++) {
            postDot.append('0');
        }
        return new StringBuffer[] {symbol, prDot, postDot};
    }

    /**
     * Splits the value into sign, the digits before the dot and the digits after the dot.
     * @return a StringBuffer[] with the sign, the digits before the dot and the digits after the dot
     */
    private final StringBuffer[] bigInteger2String(BigInteger value) {
        StringBuffer symbol = value.signum() >= 0?PLUS:MINUS;
        value = value.abs();
        StringBuffer postDot = new StringBuffer(this.nDecimalPlaces);
        for(int i=0;i<nDecimalPlaces;i++) {
            postDot.append('0');
        }
        StringBuffer prDot = new StringBuffer().append( value );
        return new StringBuffer[] {symbol, prDot, postDot};
    }


    /**
     * Splits the value into sign, the digits before the dot and the digits after the dot.
     * @return a StringBuffer[] with the sign, the digits before the dot and the digits after the dot
     */
    private final StringBuffer[] double2String(double value) {
        StringBuffer symbol = value>=0 ? PLUS : MINUS;
        if( value<0 )
        {
            value = -value; // absolute value
        }
        StringBuffer prDot = new StringBuffer().append( value );
        // Double.toString uses an exponent for very large or small values; these are reformatted
        // with up to 16 fraction digits so the split works.
        if( prDot.indexOf("E")>=0 ) {
            // scientific notation, convert to plain digits with a dot as separator
            DecimalFormat df = new DecimalFormat("#.################");
            DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
            // Forcing '.' keeps the split below working whatever the default locale's separator
            // is.
            dfs.setDecimalSeparator('.');
            df.setDecimalFormatSymbols(dfs);
            prDot.setLength(0);
            prDot.append(df.format( value ));
        }
        StringBuffer postDot; 
        int indexOfDot = prDot.indexOf(".");
        if( indexOfDot == -1 ) {
            postDot = new StringBuffer(this.nDecimalPlaces);
        } else {
            postDot = new StringBuffer( prDot.substring(indexOfDot+1, prDot.length()) );
            prDot.setLength(indexOfDot);
        }
        for( int i=postDot.length();i<nDecimalPlaces;i++) {
            postDot.append('0');
        }
        return new StringBuffer[] {symbol, prDot, postDot};
    }

    /*
     * Splits the value into sign, the digits before the dot and the digits after the dot.
     */
    private final StringBuffer[] long2String(long value) {
        StringBuffer symbol = value>=0?PLUS:MINUS;
        if( value<0 )
        {
            // Long.MIN_VALUE stays negative after negation, so its digits keep a leading '-'.
            value = -value; // absolute value
        }
        StringBuffer postDot = new StringBuffer(this.nDecimalPlaces);
        for( int i=0; i<nDecimalPlaces; i++ )
        {
            postDot.append( '0' );
        }
        StringBuffer prDot = new StringBuffer().append( value );
        return new StringBuffer[] {symbol, prDot, postDot};
    }

    private final boolean isZero( StringBuffer number )
    {
        for( int i=0; i<number.length(); i++ ) {
            if( number.charAt( i )!='0' ) {
                return false;
            }
        }
        return true;
    }

    private final void patchLanguageDigits( StringBuffer cs )
    {
        if( zeroDigitOffset==0 ) {
            return;
        }
        int l = cs.length();
        if( l==0 ) return;
        char [] d = cs.toString().toCharArray();
        for( int i=0; i<l; i++ )
        {
            // Shifts each character by the distance from '0' to the locale zero digit; this runs
            // before separators are inserted so only digits are shifted.
            d[i]=(char)(d[i]+zeroDigitOffset);
        }
        cs.setLength( 0 );
        cs.append( d );
    }
    
    private final void insertThousendSeparator(StringBuffer cs)
    {
        // Inserts from the right every three digits, e.g. "1234567" becomes "1,234,567"; three or
        // fewer digits get none.
        int l = cs.length() - 3;
        while( l>0 ) {
            cs.insert(l,thousandSeperatorsSymbol);
            l -= 3;
        }
    }

    private final StringBuffer format( StringBuffer buffer, StringBuffer[] unsplittedString ) {

        round( unsplittedString );

        boolean ignoreSign = false;

        // A zero integer part with a nonzero fraction drops its "0" unless leading zeros are
        // wanted or there are no decimals.
        if( isZero( unsplittedString[1] ) ) {
            if( isZero( unsplittedString[2] ) ) {
                if( suppressIfZero ) {
                    return buffer;
                }
                // A rounded negative zero loses its sign, so "-0.00" is never shown.
                if( unsplittedString[0]==MINUS || reverseSign ) {
                    unsplittedString[0] = reverseSign ? MINUS : PLUS;
                }
                ignoreSign = showZeroAs!=null;
            } else {
                unsplittedString[1].setLength(0);
                unsplittedString[1].append( useLeadingZero || nDecimalPlaces==0 ? "0" : "" );
            }
        }

        final StringBuffer sign0 = new StringBuffer();
        final StringBuffer sign2 = new StringBuffer();
        
        if( !ignoreSign )
        {
            patchLanguageDigits( unsplittedString[1] );
            patchLanguageDigits( unsplittedString[2] );
            if( useThousendSeperators )
            {
                insertThousendSeparator(unsplittedString[1]);
            }

            // reverseSign swaps which sign gets the negative decoration.
            final boolean unmodifySign = unsplittedString[0]==MINUS && !reverseSign || unsplittedString[0]==PLUS && reverseSign;

            if( unmodifySign )
            {
                switch( negativeType )
                {
                    case 0:
                        break;
                    case 1:
                        sign0.append( MINUS );
                        break;
                    case 2:
                        sign2.append( MINUS );
                        break;
                    case 3:
                        sign0.append( '(' );
                        sign2.append( ')' );
                        break;
                    default:
                        sign0.append(MINUS);
                        break;
                }
            }
            
        }
        
        // Type is forced to 0 in the constructor when the symbol is null or empty, so no currency
        // is written then.
        if( currencySymbolType != 0 ) {
            switch( currencyPosition ) {
                case 0:
                    sign0.insert( 0, currencySymbol+currencySeparaor);
                    break;
                case 1: // in front, but behind the negative sign
                    sign0.append(currencySymbol+currencySeparaor);
                    break;
                case 2: // at the end
                    sign2.append(currencySeparaor+currencySymbol);
                    break;
                case 3: // at the end, but in front of the negative sign
                    sign2.insert( 0, currencySeparaor+currencySymbol);
                    break;
                default:
                    sign2.append(currencySeparaor+currencySymbol);
                    break;
            }

        }
        
        buffer.append(sign0);       
        
        if( ignoreSign ) {
            buffer.append( showZeroAs );
        } else {
            buffer.append( unsplittedString[1] );
            if( nDecimalPlaces>0 ) {
                buffer.append( decimalSeperatorsSymbol );
                buffer.append( unsplittedString[2] );
            }   
        }
        buffer.append(sign2);
        
        return buffer;
    }


    @Override
    public final StringBuffer format( Object number, StringBuffer buffer, FieldPosition pos )
    {
        // Integer types and BigIntegers under 64 bits go through the long path without a fraction.
        boolean isInt = (number instanceof Long) ||
        (number instanceof Integer) ||
        (number instanceof Short) ||
        (number instanceof Byte) || (number instanceof BigInteger && ((BigInteger)number).bitLength()<64);
        if (isInt) 
        {
        	return format( ((Number) (number)).longValue(), buffer, pos );
        } else if( number instanceof BigDecimal ) {
        	return format( (BigDecimal) number, buffer, pos );
        } else if( number instanceof BigInteger ) {
        	return format( (BigInteger) number, buffer, pos );
        } else if( number instanceof Number ) {
        	return format( ( (Number) number ).doubleValue(), buffer, pos );
        } else {
            throw new IllegalArgumentException( "Cannot format given Object as a Number" );
        }
    }

    @Override
    public final StringBuffer format( long number, StringBuffer buffer, FieldPosition pos )
    {
        try
        {
            StringBuffer[] unsplittedString = long2String( number);
            return format( buffer, unsplittedString );
        }
        catch( Exception ex )
        {
        	BaseUtils.printStackTrace( ex );
            return buffer.append( "(Error)" );
        }
    }
    
    public final StringBuffer format( BigDecimal number, StringBuffer buffer, FieldPosition pos )
    {
        try
        {
            StringBuffer[] unsplittedString = bigDecimal2String( number);
            return format( buffer, unsplittedString );
        }
        catch( Exception ex )
        {
        	BaseUtils.printStackTrace( ex );
            return buffer.append( "(Error)" );
        }
    }

    public final StringBuffer format( BigInteger number, StringBuffer buffer, FieldPosition pos )
    {
        try
        {
            StringBuffer[] unsplittedString = bigInteger2String( number);
            return format( buffer, unsplittedString );
        }
        catch( Exception ex )
        {
        	BaseUtils.printStackTrace( ex );
            return buffer.append( "(Error)" );
        }
    }

    @Override
    public final StringBuffer format( double number, StringBuffer buffer, FieldPosition pos )
    {
        try
        {
            StringBuffer[] unsplittedString = double2String( number );
            return format( buffer, unsplittedString );
        }
        catch( Exception ex )
        {
        	BaseUtils.printStackTrace( ex );
            return buffer.append( "(Error)" );
        }
    }

    @Override
    public final Number parse( String str, ParsePosition parsePosition )
    {
        throw new UnsupportedOperationException();
    }

}
