package com.inet.report.util;

import com.inet.lib.util.StringFunctions;
import com.inet.report.BaseUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * A basic NumberFormat implementation with additional options. This basic
 * version is not locale specific.
 */
class CustomNumberFormat extends NumberFormat
{
    // formatting
    private final boolean zeroSuppressed; // display empty on zero values
    private final int negativeStyle; // 0=nothing,1=left,2=right,3=brackets
    private final boolean useGrouping;
    private final boolean alwaysShowIntegerZero;
    private final int decimalScale; // round at scale: negative = fraction digits; 0=Integer; positive = tens, hundreds...
    private final int roundingMode; // rounding modus
    private final int hasAffix; // 0 = no symbol
    private final int affixPosition; // 0=before prefix; 1=end of prefix; 2=end of postfix; 3=start of postfix
    private final String groupingSeparator;
    private final String decimalSeparator;
    private final String symbol;
    private final int multiplier; // 100 if the symbol is %
    private final String nanText; // if set this is the text shown instead of a zero value
    private final boolean reverseSign;
    private final int zeroDigitOffset;
    private final String affixText;

    // cache objects
    private static final StringBuffer minusSign = new StringBuffer("-");
    /**
     * Both sign buffers are shared by every instance and are compared by identity (==) in rounding
     * and output, so they must never be modified.
     */
    private static final StringBuffer plusSign = new StringBuffer("+");

    /**
     * Create format for given pattern and symbols.<br>
     * Based on Java-DecimalFormat
     *
     * @param negativeStyle type of displaying negative
     * @param zeroSuppressed do not display zeros
     * @param useGrouping use grouping for thousands
     * @param alwaysShowIntegerZero always show the leading integer zero
     * @param maximumFractionDigits result value of zeros for display is
     * FractionDigits-Length
     * @param decimalScale correction power of digit
     * @param roundingMode rounding mode, as the BigDecimal.ROUND_* values
     * @param hasAffix do we want to add the symbol (0 = no symbol)
     * @param affixPosition is the affix directly on number or on digits
     * @param groupingSeparator Sign for grouping
     * @param decimalSeparator Sign for decimales
     * @param symbol currency or percent symbol
     * @param affixText the affix to set
     * @param nanText Text to be displayed instead of a zero value
     * @param reverseSign is a another signum set for positive and negative
     * @param zeroDigit alternative zero value
     */
    CustomNumberFormat( boolean zeroSuppressed, int negativeStyle, boolean useGrouping, boolean alwaysShowIntegerZero, int maximumFractionDigits, int decimalScale, int roundingMode,
                        int hasAffix, int affixPosition, String groupingSeparator, String decimalSeparator, String symbol, String affixText,
                        String nanText, boolean reverseSign, int zeroDigit )
    {
        this.zeroSuppressed = zeroSuppressed;
        this.negativeStyle = negativeStyle;
        this.useGrouping = useGrouping;
        this.alwaysShowIntegerZero = alwaysShowIntegerZero;
        // A negative count is clamped to 0, so no fraction part is written.
        setMaximumFractionDigits( maximumFractionDigits < 0 ? 0 : maximumFractionDigits );
        this.decimalScale = decimalScale;
        this.roundingMode = roundingMode;
        // Without a symbol the affix is switched off, so the output never joins a null or empty
        // symbol with affixText.
        this.hasAffix = ( symbol == null || symbol.length() == 0 ) ? 0 : hasAffix;
        this.affixPosition = affixPosition;
        this.groupingSeparator = groupingSeparator;
        this.decimalSeparator = decimalSeparator;
        this.symbol = symbol;
        this.multiplier = 1;
        this.nanText = nanText;
        this.reverseSign = reverseSign;
        // The offset is added to each ASCII digit in shiftDigits; a zeroDigit of 48 gives 0 and
        // leaves digits unchanged.
        this.zeroDigitOffset = zeroDigit - 48;
        this.affixText = affixText;
    }

    /**
     * Create format for given pattern and symbols.<br>
     * Based on Java-DecimalFormat
     *
     * @param pattern String like #,##0.00;(#,##0.00)
     * @param formatSymbols Symbol class
     * @param symbol symbol like "$"
     */
    @SuppressWarnings("deprecation")
    CustomNumberFormat( String pattern, DecimalFormatSymbols formatSymbols, String symbol )
    {
        this.groupingSeparator = String.valueOf( formatSymbols.getGroupingSeparator() );
        this.decimalSeparator = String.valueOf( formatSymbols.getDecimalSeparator() );
        this.zeroDigitOffset = formatSymbols.getZeroDigit() - '0';
        // multiplier if we have percent format
        if( pattern.indexOf( '%' ) >= 0 )
        {
            this.symbol = "%";
            multiplier = 100;
            pattern = pattern.replace( '%', '\u00A4' );
        }
        else
        {
            this.symbol = symbol;
            this.multiplier = 1;
        }
        // decode symbol position
        String[] patterns = pattern.split( ";" );
        if( patterns.length == 1 )
        {
            int symbolPos = StringFunctions.isEmpty( this.symbol ) ? -1 : pattern.indexOf( '\u00A4' );
            this.negativeStyle = 1;
            switch( symbolPos )
            {
                case -1 :
                    this.hasAffix = 0;
                    this.affixPosition = 0;
                    this.affixText = "";
                    break;
                case 0 :
                    this.hasAffix = 1;
                    this.affixPosition = 1;
                    String affix = pattern.substring( symbolPos + 1, nextPatternIndex( symbolPos + 1, pattern ) );
                    this.affixText = affix;
                    break;
                default :
                    this.hasAffix = 1;
                    this.affixPosition = 3;
                    affix = pattern.substring( prevPatternIndex( symbolPos, pattern ) + 1, symbolPos );
                    this.affixText = affix;
                    break;
            }
        }
        else
        {
            // Only the negative subpattern decides the symbol position and sign style. The
            // positive one is used only for the fraction digit count below.
            String negative = patterns[1];
            int symbolPos = StringFunctions.isEmpty( this.symbol ) ? -1 : negative.indexOf( '\u00A4' );
            int minusPos = negative.indexOf( '-' );
            switch( symbolPos )
            {
                case -1 :
                    this.hasAffix = 0;
                    this.affixPosition = 0;
                    this.affixText = "";
                    break;
                case 0 :
                case 1 :
                    this.hasAffix = 1;
                    this.affixPosition = symbolPos < minusPos ? 0 : 1;
                    String affix = negative.substring( symbolPos + 1, nextPatternIndex( symbolPos + 1, negative ) );
                    this.affixText = affix;
                    break;
                default :
                    this.hasAffix = 1;
                    this.affixPosition = 3;
                    // As in the single-pattern branch, the affix here is the text before the
                    // symbol.
                    affix = negative.substring( prevPatternIndex( symbolPos, negative ) + 1, symbolPos );
                    this.affixText = affix;
                    break;
            }
            // A trailing minus ("#,##0.00-") gives style 2. Otherwise a leading '(' gives brackets
            // (3), else a leading minus (1).
            if( minusPos != negative.length() - 1 )
            {
                this.negativeStyle = negative.indexOf( '(' ) != 0 ? 1 : 3;
            }
            else
            {
                this.negativeStyle = 2;
            }

        }
        this.zeroSuppressed = false;
        this.useGrouping = true;
        this.alwaysShowIntegerZero = true;
        // Only '0' characters directly after the first '.' count: "#,##0.00" gives 2, "0.0#" gives
        // 1, and no '.' gives 0.
        int digitCount = 0;
        int pos = pattern.indexOf( '.' ) + 1;
        if( pos > 0 )
        {
            while( pos < pattern.length() )
            {
                switch( pattern.charAt( pos ) )
                {
                    case '0' :
                        digitCount++;
                        pos++;
                        continue;
                    default :
                }
                break;
            }
        }
        // set digit settings
        setMaximumFractionDigits( digitCount );
        // A negative scale rounds inside the fraction: -2 keeps two fraction digits.
        this.decimalScale = -digitCount;
        this.roundingMode = BigDecimal.ROUND_HALF_EVEN;
        this.nanText = null;
        this.reverseSign = false;
    }

    /**
     * @param position current position to start search
     * @param pattern pattern to be searched
     * @return next index in pattern of the following patterns:
     * .,'0','#',',','%','-','(',')'
     */
    private static int nextPatternIndex( int position, String pattern )
    {
        // Returns pattern.length() when nothing is found, so substring runs to the end of the
        // pattern.
        while( position < pattern.length() )
        {
            switch( pattern.charAt( position ) )
            {
                case '.' :
                case '0' :
                case '#' :
                case ',' :
                case '%' :
                case '(' :
                case ')' :
                case '-' :
                    return position;
            }
            position++;
        }
        return pattern.length();
    }

    /**
     * @param position current position to start search
     * @param pattern pattern to be searched
     * @return previous index in pattern of the following patterns:
     * .,'0','#',',','%','-','(',')'
     */
    private static int prevPatternIndex( int position, String pattern )
    {
        // Returns -1 when nothing is found, so the caller's +1 starts the substring at index 0.
        while( position >= 0 )
        {
            switch( pattern.charAt( position ) )
            {
                case '.' :
                case '0' :
                case '#' :
                case ',' :
                case '%' :
                case '(' :
                case ')' :
                case '-' :
                    return position;
            }
            position--;
        }
        return -1;
    }

    // ////////////////////////////////////////////////////////////
    // ROUNDING
    // ////////////////////////////////////////////////////////////

    /**
     * Do ROUNDING on data with defined parameters.
     *
     * @param data sign, integer digits and fraction digits
     */
    private final void applyRounding( StringBuffer[] data )
    {
        // data[0] is the sign, data[1] the integer digits, data[2] the fraction digits. Example:
        // 1.996 at scale -2 drops '6' (carry 3). That ripples "99" to "00" and reports overflow,
        // which lifts the integer "1" to "2", giving 2.00.
        if( decimalScale < 0 )
        {
            // round inside the fraction digits
            if( roundDigitsAt( data[0], data[2], -decimalScale, true ) )
            {
                incrementDigits( data[1].length() - 1, data[1], false );
            }
        }
        else
        {
            // drop fraction digits first
            int carry = 0;
            // For scale >= 0 the whole fraction is dropped first. Its carry feeds the integer
            // drop, so the lowest fraction digits still decide ties.
            carry = dropDigits( data[2], 0, carry );
            // Example: "1234" at scale 2 gives decimalPos 2, so "34" is zeroed. It may be negative
            // when the scale exceeds the digit count: "12" at scale 3 gives -1.
            int decimalPos = data[1].length() - decimalScale;
            carry = dropDigits( data[1], decimalPos, carry );
            // round digits at scale
            roundDigits( data[0], data[1], decimalPos, false, carry );
        }
        // set correct fraction length as we round off
        data[2].setLength( getMaximumFractionDigits() );
    }

    /**
     * Round digits after rounding position.
     *
     * @param sign signum value at first position of stringbuffer
     * @param digits data of the digits to be rounded
     * @param decimalPos position where to change digits
     * @param ignoreRest if true an overflow is reported instead of prepending a digit
     * @return true if we have overflow
     */
    private final boolean roundDigitsAt( StringBuffer sign, StringBuffer digits, int decimalPos, boolean ignoreRest )
    {
        // ignoreRest is passed through; for the fraction it is true, so an overflow is reported to
        // the caller instead of lengthening the fraction.
        int carry = 0;
        carry = dropDigits( digits, decimalPos, carry );
        return roundDigits( sign, digits, decimalPos, ignoreRest, carry );
    }

    /**
     * Round digits after rounding position.
     *
     * @param sign signum value at first position of stringbuffer
     * @param digits data of the digits to be rounded
     * @param decimalPos position where to change digits
     * @param ignoreRest if true an overflow is reported instead of prepending a digit
     * @param carry carry value of DROPPED digits
     * @return true if we have overflow
     */
    private final boolean roundDigits( StringBuffer sign, StringBuffer digits, int decimalPos, boolean ignoreRest, int carry )
    {
        // A carry of 0 means every dropped digit was '0', so the kept digits are already exact.
        if( carry == 0 )
        {
            // nothing dropped, nothing to round
            return false;
        }
        // handle formating just at position of scale
        switch( roundingMode )
        {
            // The dropped digits are already zeroed by dropDigits. When the position is at or
            // before the first digit, the buffer is all zeros and is cut to a single "0".
            case BigDecimal.ROUND_DOWN :
                // just dismiss scaled digits
                if( decimalPos <= 0 && digits.length() > 1 )
                {
                    // signum is lower as digits on first
                    digits.setLength( 1 );
                }
                return false;
            case BigDecimal.ROUND_UP :
                // just increase if any otherwise no fraction
                return incrementDigits( decimalPos - 1, digits, ignoreRest );
            // Ceiling moves negatives toward zero (truncate) and positives away from zero
            // (increment). The sign test relies on buffer identity.
            case BigDecimal.ROUND_CEILING :
                // we have minus, no carry
                if( sign == minusSign )
                {
                    if( decimalPos <= 0 && digits.length() > 1 )
                    {
                        // signum is lower as digits on first
                        digits.setLength( 1 );
                    }
                    return false;
                }
                // increase on carry if any otherwise no fraction
                return incrementDigits( decimalPos - 1, digits, ignoreRest );
            // Floor is the mirror of ceiling: positives truncate and negatives increment.
            case BigDecimal.ROUND_FLOOR :
                // we have plus, no carry
                if( sign == plusSign )
                {
                    if( decimalPos <= 0 && digits.length() > 1 )
                    {
                        // signum is lower as digits on first
                        digits.setLength( 1 );
                    }
                    return false;
                }
                // increase on carry if any otherwise no fraction
                return incrementDigits( decimalPos - 1, digits, ignoreRest );
        }

        // Only the HALF_* modes reach here. carry: 1 is below half, 2 exactly half, 3 above half
        // of the rounding unit.
        switch( carry )
        {
            case 1 :
                // we are below the middle, so just drop digits
                if( decimalPos <= 0 && digits.length() > 1 )
                {
                    // signum is lower as digits on first
                    digits.setLength( 1 );
                }
                // we are ready
                return false;

            case 2 :
                // we are exactly at the middle, so check the mode
                switch( roundingMode )
                {
                    case BigDecimal.ROUND_HALF_UP :
                        return incrementDigits( decimalPos - 1, digits, ignoreRest );

                    case BigDecimal.ROUND_HALF_DOWN :
                        // just dismiss scaled digits
                        if( decimalPos <= 0 && digits.length() > 1 )
                        {
                            // signum is lower as digits on first
                            digits.setLength( 1 );
                        }
                        return false;

                    // The digit just before the rounding position decides. Examples at scale 0:
                    // 2.5 stays 2 and 3.5 becomes 4. A position before the first digit counts as
                    // an even 0, so the result becomes "0".
                    case BigDecimal.ROUND_HALF_EVEN :
                        // check for even
                        decimalPos--;
                        if( decimalPos < 0 )
                        {
                            // just set to 0
                            if( digits.length() > 1 )
                            {
                                digits.setLength( 1 );
                            }
                            return false;
                        }
                        // The char code is tested directly; '0' is 48 (even), so char parity
                        // equals digit parity.
                        if( digits.charAt( decimalPos ) % 2 == 0 )
                        {
                            // just dismiss scaled digits
                            return false;
                        }
                        return incrementDigits( decimalPos, digits, ignoreRest );
                }
                // Any other mode leaves the dropped digits zeroed, which truncates.
                break;

            case 3 :
                // we are over the middle, so just increase
                return incrementDigits( decimalPos - 1, digits, ignoreRest );
        }
        // we did nothing
        return false;
    }

    /**
     * Drop digits and detect carry.
     *
     * @param digits data of the digits
     * @param decimalPos position where to drop digits, if negative all will be dropped
     * @param carry actual carry status
     * @return carry status (0=no carry, 1= less 5/00010-49, 2= 5/00050, 3=more
     * 5/00051-99)
     */
    private static final int dropDigits( StringBuffer digits, int decimalPos, int carry )
    {
        // Digits are scanned from the least significant end. Each code describes the most
        // significant dropped digit so far, bumped by one when it is '0' or '5' and lower digits
        // were non-zero. Dropping "251" gives 1 (below half); "50" gives 2; "51" gives 3.
        char c;
        int lastCarry;
        // Here the rounding position lies before the first digit, so the whole value is below half
        // a unit. Any non-zero digit yields 1: "12" at scale 3 returns 1.
        if( decimalPos < 0 )
        {
            // all digits lie before the rounding position
            for( int i = digits.length() - 1 ; i >= 0 ; i-- )
            {
                c = digits.charAt( i );
                lastCarry = c < '5' ? ( c == '0' ? 0 : 1 ) : ( c == '5' ? 2 : 3 );
                if( ( lastCarry == 0 || lastCarry == 2 ) && carry > 0 )
                {
                    lastCarry++;
                }
                carry = lastCarry;
                // Digits are zeroed rather than removed, so the integer part keeps its place
                // values: 1234 at scale 2 becomes "1200".
                digits.setCharAt( i, '0' );
            }
            // anything dropped here counts as below the middle
            if( carry != 0 )
            {
                return 1;
            }
            return carry;
        }
        // take care of preceeding digits
        for( int i = digits.length() - 1 ; i >= decimalPos ; i-- )
        {
            c = digits.charAt( i );
            lastCarry = c < '5' ? ( c == '0' ? 0 : 1 ) : ( c == '5' ? 2 : 3 );
            if( ( lastCarry == 0 || lastCarry == 2 ) && carry > 0 )
            {
                lastCarry++;
            }
            carry = lastCarry;
            digits.setCharAt( i, '0' );
        }
        return carry;
    }

    /**
     * Increment digits at position.
     *
     * @param index digits to be incremented
     * @param digits data of the digits to be incremented
     * @param ignore true = Signal if overflow if we have 999 will be NO
     * increment
     * @return true = if we have an overflow (e.g. 999 becomes 1000) false = all
     * ok
     */
    private static final boolean incrementDigits( int index, StringBuffer digits, boolean ignore )
    {
        // find first digit <9
        char c;
        // Ripple carry from index leftwards: each '9' becomes '0' until a smaller digit can be
        // raised.
        while( index >= 0 )
        {
            c = digits.charAt( index );
            if( c != '9' )
            {
                digits.setCharAt( index, (char)( c + 1 ) );
                return false;
            }
            digits.setCharAt( index-- , '0' );
        }
        // handle ignore
        if( ignore )
        {
            return true;
        }
        // pad with zeros if the position was before the first digit
        index++;
        while( index < 0 )
        {
            digits.insert( 0, '0' );
            index++;
        }
        // handle case 99 becomes 100
        digits.insert( 0, '1' );
        return false;
    }

    // ////////////////////////////////////////////////////////////
    // SPLIT
    // ////////////////////////////////////////////////////////////

    private final StringBuffer[] splitDecimal( BigDecimal value )
    {
        // Zero counts as positive.
        StringBuffer sign = value.signum() >= 0 ? plusSign : minusSign;
        // 1. make positive value first
        value = value.abs();
        // 2. get Decimal as digits ONLY as we take care of sign and positions
        StringBuffer digits = new StringBuffer().append( value.toPlainString() );
        // 3. get decimal position as we NEED decimal position
        int decimalPos = digits.indexOf( "." );
        StringBuffer fraction;
        if( decimalPos == -1 )
        {
            // create empty array for fraction and add zeros at the end below
            fraction = new StringBuffer( getMaximumFractionDigits() );
        }
        else
        {
            fraction = new StringBuffer( digits.substring( decimalPos + 1, digits.length() ) );
            digits.setLength( decimalPos );
        }
        // 4. we promised non-change length for fraction
        for( int i = fraction.length(); i < getMaximumFractionDigits(); i++ )
        {
            fraction.append( '0' );
        }
        // 5. return as complete format
        StringBuffer[] buffers = new StringBuffer[]{
            sign,
            digits,
            fraction
        };
        return buffers;
    }

    private final StringBuffer[] splitInteger( BigInteger value )
    {
        // 1. get signum
        StringBuffer sign = value.signum() >= 0 ? plusSign : minusSign;
        // 2. make positive value first
        value = value.abs();
        // 3. get Fraction as buffer containing all zeros
        StringBuffer fraction = new StringBuffer( getMaximumFractionDigits() );
        for( int i = 0; i < getMaximumFractionDigits(); i++ )
        {
            fraction.append( '0' );
        }
        // 4. get digits buffer
        StringBuffer digits = new StringBuffer().append( value );
        // 5. return as complete format
        StringBuffer[] buffers = new StringBuffer[]{
            sign,
            digits,
            fraction
        };
        return buffers;
    }

    private final StringBuffer[] splitDouble( double value )
    {
        // 1. get signum
        StringBuffer sign = value >= 0 ? plusSign : minusSign;
        // 2. make positive value first
        if( value < 0 )
        {
            value = -value;
        }
        // 3. get string buffer out of the double
        StringBuffer digits = new StringBuffer().append( value );
        // avoid the Scientific-Notation
        if( digits.indexOf( "E" ) >= 0 )
        {
            // Double.toString switches to exponent form below 1e-3 and from 1e7 upward. The
            // pattern keeps at most 16 fraction digits, so smaller parts are rounded away. The
            // separator is forced to '.' because the default locale may use another character and
            // the split below searches for '.'.
            DecimalFormat df = new DecimalFormat( "#.################" );
            DecimalFormatSymbols sym = df.getDecimalFormatSymbols();
            sym.setDecimalSeparator( '.' );
            df.setDecimalFormatSymbols( sym );
            digits.setLength( 0 );
            digits.append( df.format( value ) );
        }
        // 4. get decimal position as we NEED decimal position
        int decimalPos = digits.indexOf( "." );
        StringBuffer fraction;
        if( decimalPos == -1 )
        {
            // create empty array for fraction and add zeros at the end below
            fraction = new StringBuffer( getMaximumFractionDigits() );
        }
        else
        {
            fraction = new StringBuffer( digits.substring( decimalPos + 1, digits.length() ) );
            digits.setLength( decimalPos );
        }
        // 5. we promised non-change length for fraction
        for( int i = fraction.length(); i < getMaximumFractionDigits(); i++ )
        {
            fraction.append( '0' );
        }
        // 6. return as complete format
        StringBuffer[] buffers = new StringBuffer[]{
            sign,
            digits,
            fraction
        };
        return buffers;
    }

    private final StringBuffer[] splitLong( long value )
    {
        // 1. get signum
        StringBuffer sign = value >= 0 ? plusSign : minusSign;
        // 2. make positive value first
        if( value < 0 )
        {
            value = -value;
        }
        // 3. get Fraction as buffer containing all zeros
        StringBuffer fraction = new StringBuffer( getMaximumFractionDigits() );
        for( int i = 0; i < getMaximumFractionDigits(); i++ )
        {
            fraction.append( '0' );
        }
        // 4. get digits buffer
        StringBuffer digits = new StringBuffer().append( value );
        // 5. return as complete format
        StringBuffer[] buffers = new StringBuffer[]{
            sign,
            digits,
            fraction
        };
        return buffers;
    }

    // ////////////////////////////////////////////////////////////
    // APPEND
    // ////////////////////////////////////////////////////////////

    /**
     * Check if all are zero digits, works for EMPTY StringBuffer too and it will
     * return TRUE as there are no "none-zeros".
     *
     * @param digits buffer to be checked
     * @return true if we have only '0'digits
     */
    private final boolean isAllZeros( StringBuffer digits )
    {
        for( int i = 0; i < digits.length(); i++ )
        {
            if( digits.charAt( i ) != '0' )
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Shift digits of stringbuffer by zeroDigitOffset value.
     *
     * @param digits string to be modified
     */
    private final void shiftDigits( StringBuffer digits )
    {
        if( zeroDigitOffset == 0 )
        {
            return;
        }
        int len = digits.length();
        if( len == 0 )
        {
            return;
        }
        for( int i = 0; i < len; i++ )
        {
            digits.setCharAt( i, (char)( digits.charAt( i ) + zeroDigitOffset ) );
        }
    }

    /**
     * Insert grouping string into given string in DESCENDING index.
     *
     * @param digits StringBuffer to be modified
     */
    private final void insertGrouping( StringBuffer digits )
    {
        // Inserting from the right keeps the remaining indexes valid; i > 0 avoids a leading
        // separator. "1234567" becomes "1,234,567" and "123" stays unchanged.
        for( int i = digits.length() - 3; i > 0; i -= 3 )
        {
            digits.insert( i, groupingSeparator );
        }
    }

    /**
     * Round, shift, group the ready content and format the string.
     *
     * @param out StringBuffer to be manipulated
     * @param data decoded Digits and parameters
     * @return combined formated output
     */
    private final StringBuffer appendFormatted( StringBuffer out, StringBuffer[] data )
    {
        // check for rounding at scaled position
        applyRounding( data );
        // check if we are ZERO or NanText
        boolean nanText = false;
        // Zero is tested after rounding, so -0.004 with two fraction digits counts as zero: it is
        // suppressed, shown without a sign, or replaced by nanText.
        if( isAllZeros( data[1] ) )
        {
            if( isAllZeros( data[2] ) )
            {
                // we have zero
                if( zeroSuppressed )
                {
                    // do not display anything on zero
                    return out;
                }
                // avoid a negative zero
                if( data[0] == minusSign )
                {
                    data[0] = plusSign;
                }
                // set the default NanText
                nanText = this.nanText != null;
            }
            else
            {
                // Do we want the leading 0?
                data[1].setLength( 0 );
                // With alwaysShowIntegerZero off, 0.50 is written as ".50".
                data[1].append( ( alwaysShowIntegerZero || getMaximumFractionDigits() == 0 ) ? "0" : "" );
            }
        }
        StringBuffer prefix = new StringBuffer();
        StringBuffer postfix = new StringBuffer();
        // nanText replaces sign and digits, but the affix below is still added.
        if( !nanText )
        {
            // shift by zero-digit
            shiftDigits( data[1] );
            shiftDigits( data[2] );
            // check for grouping
            if( useGrouping )
            {
                // Grouping follows the digit shift, so the separator strings are not moved by
                // zeroDigitOffset.
                insertGrouping( data[1] );
            }
            // prepend or append negative signum
            if( ( data[0] == minusSign && !reverseSign ) || ( data[0] == plusSign && reverseSign ) )
            {
                switch( negativeStyle )
                {
                    case 0 :
                        // no negative sign
                        break;
                    case 1 :
                        // -Prefix
                        prefix.append( minusSign );
                        break;
                    case 2 :
                        // Postfix
                        postfix.append( minusSign );
                        break;
                    case 3 :
                        // ()
                        prefix.append( '(' );
                        postfix.append( ')' );
                        break;
                    default :
                        // here we have default
                        prefix.append( minusSign );
                        break;
                }
            }
        }
        // symbol and affix
        if( hasAffix != 0 )
        {
            // The prefix already holds the sign. Position 0 puts the symbol before the sign
            // ("$-5"), 1 after it ("-$5"), and 3 ahead of a closing bracket or trailing minus.
            // Positions 2, 4 and any other value append after the whole postfix.
            switch( affixPosition )
            {
                case 0 :
                    // just prepend
                    prefix.insert( 0, symbol + affixText );
                    break;
                case 1 :
                    // put to the end of prefix
                    prefix.append( symbol + affixText );
                    break;
                case 2 :
                    postfix.append( affixText + symbol );
                    break;
                case 3 :
                    // insert at the start of the postfix
                    postfix.insert( 0, affixText + symbol );
                    break;
                case 4 :
                default :
                    // append to the end of postfix
                    postfix.append( affixText + symbol );
                    break;
            }
        }
        // now format everything
        out.append( prefix );
        if( nanText )
        {
            // display NAN
            out.append( this.nanText );
        }
        else
        {
            // display integer
            out.append( data[1] );
            // display fraction
            if( getMaximumFractionDigits() > 0 )
            {
                out.append( decimalSeparator );
                out.append( data[2] );
            }
        }
        out.append( postfix );
        return out;
    }

    // ////////////////////////////////////////////////////////////
    // Implementation of NumberFormat
    // ////////////////////////////////////////////////////////////

    /**
     * {@inheritDoc}
     */
    @Override
    public final StringBuffer format( Object number, StringBuffer toAppendTo, FieldPosition pos )
    {
        // bitLength() < 64 guarantees the value fits in a long, so small BigIntegers take the long
        // path.
        if( number instanceof Long || number instanceof Integer || number instanceof Short || number instanceof Byte || ( number instanceof BigInteger && ( (BigInteger)number ).bitLength() < 64 ) )
        {
            return format( ( (Number)number ).longValue(), toAppendTo, pos );
        }
        if( number instanceof BigDecimal )
        {
            return formatBigDecimal( (BigDecimal)number, toAppendTo, pos );
        }
        if( number instanceof BigInteger )
        {
            return formatBigInteger( (BigInteger)number, toAppendTo, pos );
        }
        // Every other Number goes through its double value.
        if( number instanceof Number )
        {
            return format( ( (Number)number ).doubleValue(), toAppendTo, pos );
        }
        throw new IllegalArgumentException( "Cannot format given Object as a Number" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final StringBuffer format( long number, StringBuffer out, FieldPosition pos )
    {
        try
        {
            // Any exception is logged and "(Error)" is appended instead of being thrown; the
            // double and Big* variants do the same.
            return appendFormatted( out, splitLong( number * multiplier ) );
        }
        catch( Exception e )
        {
            BaseUtils.printStackTrace( e );
            return out.append( "(Error)" );
        }
    }

    /**
     * Format a BigDecimal value.
     *
     * @param number the value to format
     * @param out buffer to append to
     * @param pos field position, not used
     * @return the given buffer
     */
    public final StringBuffer formatBigDecimal( BigDecimal number, StringBuffer out, FieldPosition pos )
    {
        try
        {
            // The multiplier is only 100 for percent patterns, so other values are passed
            // unchanged.
            if( multiplier != 1 )
            {
                number = number.multiply( BigDecimal.valueOf( multiplier ) );
            }
            return appendFormatted( out, splitDecimal( number ) );
        }
        catch( Exception e )
        {
            BaseUtils.printStackTrace( e );
            return out.append( "(Error)" );
        }
    }

    /**
     * Format a BigInteger value.
     *
     * @param number the value to format
     * @param out buffer to append to
     * @param pos field position, not used
     * @return the given buffer
     */
    public final StringBuffer formatBigInteger( BigInteger number, StringBuffer out, FieldPosition pos )
    {
        try
        {
            if( multiplier != 1 )
            {
                number = number.multiply( BigInteger.valueOf( multiplier ) );
            }
            return appendFormatted( out, splitInteger( number ) );
        }
        catch( Exception e )
        {
            BaseUtils.printStackTrace( e );
            return out.append( "(Error)" );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final StringBuffer format( double number, StringBuffer out, FieldPosition pos )
    {
        try
        {
            return appendFormatted( out, splitDouble( number * multiplier ) );
        }
        catch( Exception e )
        {
            BaseUtils.printStackTrace( e );
            return out.append( "(Error)" );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Number parse( String source, ParsePosition parsePosition )
    {
        // This format only outputs; parsing is not supported.
        throw new UnsupportedOperationException();
    }
}
