package com.inet.report;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * Formats a number into a string buffer.
 *
 */
final class NumberFormatter extends Format
{

    /** The negative hidden. */
    private final boolean negativeHidden;

    /** The negative style. */
    private final int negativeStyle;

    /** Defines if we use grouping. */
    private final boolean grouping;

    /** The allow empty integer. */
    private final boolean allowEmptyInteger;

    /** Defines the number of digits. */
    private final int fractionDigits;

    /** The scale. */
    private final int scale;

    /** Defines the rounding mode. */
    private final int roundingMode;

    /** The affix position, 0 if there is no symbol. */
    private final int affixPosition;

    /** The affix style. */
    private final int affixStyle;

    /** The group separator. */
    private final String groupSeparator;

    /** The decimal separator. */
    private final String decimalSeparator;

    /** The symbol. */
    private final String symbol;

    /** The zero text. */
    private final String zeroText;

    /** The negative inverted. */
    private final boolean negativeInverted;

    /**
     * Offset that is added to the digits, derived from the zero digit.
     */
    private final int digitOffset;

    /** The symbol separator. */
    private final String symbolSeparator;

    /** The minus sign. */
    private final static StringBuffer minusSign = new StringBuffer( "-" );

    /** The plus sign. */
    private final static StringBuffer plusSign = new StringBuffer( "+" );

    /**
     * Instantiates a new number formatter.
     *
     * @param negativeHidden the negative hidden
     * @param negativeStyle the negative style
     * @param grouping the grouping
     * @param allowEmptyInteger the allow empty integer
     * @param fractionDigits the fraction digits
     * @param scale the scale
     * @param roundingMode the rounding mode
     * @param affixPosition the affix position
     * @param affixStyle the affix style
     * @param groupSeperator the group seperator
     * @param decimalSeperator the decimal seperator
     * @param symbol the symbol
     * @param symbolSeperator the symbol seperator
     * @param zeroText the zero text
     * @param negativeInvert the negative invert
     * @param digitZero the digit zero
     */
    NumberFormatter( boolean negativeHidden, int negativeStyle, boolean grouping, boolean allowEmptyInteger,
                     int fractionDigits, int scale, int roundingMode, int affixPosition, int affixStyle,
                     String groupSeperator, String decimalSeperator, String symbol, String symbolSeperator,
                     String zeroText, boolean negativeInvert, int digitZero )
    {
        this.negativeHidden = negativeHidden;
        this.negativeStyle = negativeStyle;
        this.grouping = grouping;
        this.allowEmptyInteger = allowEmptyInteger;
        // A negative digit count is stored as zero, so later code can rely on fractionDigits >= 0.
        if( fractionDigits < 0 )
        {
            this.fractionDigits = 0;
        }
        else
        {
            this.fractionDigits = fractionDigits;
        }
        this.scale = scale;
        this.roundingMode = roundingMode;
        // Without a symbol the affix is switched off, so assemble never adds a symbol separator
        // next to an empty symbol.
        if( symbol == null || symbol.length() == 0 )
        {
            affixPosition = 0;
        }
        this.affixPosition = affixPosition;
        this.affixStyle = affixStyle;
        this.groupSeparator = groupSeperator;
        this.decimalSeparator = decimalSeperator;
        this.symbol = symbol;
        this.zeroText = zeroText;
        this.negativeInverted = negativeInvert;
        // The digitZero code minus the code of '0'. For example, 0x0660 gives 0x0630, which turns
        // '7' (0x37) into 0x0667. When digitZero is '0' itself the offset is 0 and digits are left
        // as they are.
        this.digitOffset = ( digitZero - 0x0030 );
        this.symbolSeparator = symbolSeperator;
    }

    /**
     * Rounds the parts. Position [0] is the sign, [1] the integer part and
     * [2] the fraction part.
     */
    private final void roundBuffers( final StringBuffer[] parts )
    {
        // the scale is stored with an offset of 11, a negative value rounds inside the fraction part
        int roundedInBuffer2 = scale - 11;
        // A scale below 11 rounds inside the fraction: scale 9 keeps two fraction digits, so 1.235
        // half up gives 1.24. A scale of 11 or more rounds the integer part: scale 13 keeps digits
        // down to the hundreds, so 12345 gives 12300. The split methods pad the fraction to at
        // least fractionDigits, so the final cut only shortens it and never rounds again.
        if( roundedInBuffer2 < 0 )
        {
            // The fraction carries in place. When it rolls over from all nines, e.g. 9.996 to two
            // places, the fraction becomes 00 and the integer 9 is then raised to 10.
            if( carryIfRounded( parts[ 0 ], parts[ 2 ], -roundedInBuffer2, true ) )
            {
                //carry onwards into the integer part
                int last = parts[ 1 ].length() - 1;
                incrementDigit( last, parts[ 1 ], false );
            }
        }
        else
        {
            //the fraction part is cleared, its carry is passed on to the integer part
            int fractionCarry = roundDigitsFrom( parts[ 2 ], 0, 0 );
            //round the non-significant digits in the integer part
            int nsdPos = parts[ 1 ].length() - roundedInBuffer2;
            // The cleared integer digits decide first and a non-zero fraction only refines that.
            // With scale 11 no integer digit is cleared, so the fraction alone decides: 2.5 half
            // up gives 3.
            int carry = roundDigitsFrom( parts[ 1 ], nsdPos, 0 );
            if( nsdPos == parts[ 1 ].length() )
            {
                carry = fractionCarry;
            }
            else if( nsdPos >= 0 && fractionCarry != 0 && (carry == 0 || carry == 2) )
            {
                carry++;
            }
            // This carry is not in place, so an all-nines integer grows by one digit, 999 becoming
            // 1000.
            shouldRoundUp( parts[ 0 ], parts[ 1 ], nsdPos, false, carry );
        }
        //cut the fraction to the configured digits
        parts[ 2 ].setLength( fractionDigits );
    }

    /**
     * Rounds the digits from the given position on.
     *
     * @param sign the sign
     * @param digs the digits
     * @param afterPos the first position to round away
     * @param inplaceCarry true, if an overflow is returned instead of inserting a digit
     * @return true, if the digits overflowed
     */
    private final boolean carryIfRounded( StringBuffer sign, StringBuffer digs, int afterPos, boolean inplaceCarry )
    {
        // The cleared digits decide the carry; the kept digit just before afterPos is the one that
        // may be incremented.
        int carry = roundDigitsFrom( digs, afterPos, 0 );
        return shouldRoundUp( sign, digs, afterPos, inplaceCarry, carry );
    }

    /**
     * Helper to keep the rounding method and carry in one block.
     */
    private final boolean shouldRoundUp( final StringBuffer sign, final StringBuffer digs, int afterPos,
                                         boolean inplaceCarry, final int carry )
    {
        // Carry 0 means every cleared digit was zero, so the value is exact and no mode changes
        // it.
        if( carry == 0 )
        {
            return false;
        }
        // Step back to the last kept digit. A value of -1 means no digit is kept, so an increment
        // overflows at once.
        afterPos--;
        // Modes 0 to 6 match the values of the BigDecimal ROUND_* constants. These first four
        // modes act on any non-zero remainder.
        switch( roundingMode )
        {
            case 0: //up
                return incrementDigit( afterPos, digs, inplaceCarry );
            case 1: //down
                return false;
            case 2: //ceiling
                // Signs are compared by identity, because the split methods only ever return the
                // two shared buffers. Zero counts as positive, and ceiling only moves positive
                // values away from zero.
                return (sign != minusSign) && incrementDigit( afterPos, digs, inplaceCarry );
            case 3: //floor
                return (sign != plusSign) && incrementDigit( afterPos, digs, inplaceCarry );
        }
        // Only the half modes get here. Any other mode value falls through and rounds like half
        // down.
        switch( carry )
        {
            case 1:
                return false; //truncate down
            case 2://half
                switch( roundingMode )
                {
                    case 6: //half even
                        // The char codes of '0' to '9' have the same parity as the digits, since
                        // '0' is 48. With no kept digit the preceding digit counts as 0, which is
                        // even, so 500 rounded at the thousands stays 0, while half up gives 1000.
                        return (afterPos >= 0) && ((digs.charAt( afterPos ) % 2) != 0) && incrementDigit( afterPos, digs, inplaceCarry );
                    case 4: //half up
                        return incrementDigit( afterPos, digs, inplaceCarry );
                    case 5: //half down
                        return false;
                }
                return false;
            case 3:
                return incrementDigit( afterPos, digs, inplaceCarry );
        }
        return false;
    }

    /**
     * Sets the digits from the given position to the end to zero and returns
     * the round carry.
     *
     * @param digs the digits
     * @param lastPos the first position to clear
     * @param state incoming state: 0 for no significant digit yet, 1 for a
     *        first digit below 5, 2 for exactly 5 and 3 for above 5
     * @return the round carry: 0 is no carry, 1 is down, 2 is half and 3 is up
     */
    private static final int roundDigitsFrom( StringBuffer digs, int lastPos, int state )
    {
        //position before the digits: clear all
        if( lastPos < 0 )
        {
            for( int i = 0; i < digs.length(); i++ )
            {
                digs.setCharAt( i, '0' );
            }
            return 0;
        }
        char dc;
        for( int i = lastPos; i < digs.length(); i++ )
        {
            // Without an incoming state, the first cleared digit picks the band and later digits
            // only refine states 0 and 2. For example, "5000" gives 2, "5001" gives 3, "0300"
            // gives 1 and "4999" stays 1.
            if( i == lastPos && state == 0 )
            {
                dc = digs.charAt( i );
                if( dc < '5' )
                {
                    state = dc == '0' ? 0 : 1;
                }
                else if( dc == '5' )
                {
                    state = 2;
                }
                else
                {
                    state = 3;
                }
            }
            else if( (state == 0 || state == 2) && digs.charAt( i ) > '0' )
            {
                //a later non-zero digit moves the states 0 and half one step up
                state++;
            }
            // Every digit from lastPos on is zeroed, whatever the state.
            digs.setCharAt( i, '0' );
        }
        return state;
    }

    /**
     * Rolls up the digit with carry.
     *
     * @return true, if the digits overflowed and inplace is set
     */
    private final static boolean incrementDigit( int pos, StringBuffer digs, boolean inplace )
    {
        char dc;
        // The carry ripples leftwards from pos, so "1299" at pos 3 becomes "1300". If every digit
        // was 9, all become 0 and the overflow is either reported (inplace) or absorbed by a
        // leading '1'.
        while( pos >= 0 )
        {
            if( (dc = digs.charAt( pos )) != '9' )
            {
                digs.setCharAt( pos, ++dc );
                return false;
            }
            digs.setCharAt( pos--, '0' );
            //til the first non 9 digit
        }
        if( inplace )
        {
            return true;
        }
        digs.insert( 0, '1' );
        return false;
    }

    /**
     * Split a decimal.
     *
     * @param dvalue the value
     * @return the sign, integer and fraction parts
     */
    private final StringBuffer[] splitDecimal( BigDecimal dvalue )
    {
        // Zero gets the plus sign. Only the two shared sign buffers are returned, and
        // shouldRoundUp and assemble compare them by identity.
        StringBuffer sign = (dvalue.signum() >= 0) ? plusSign : minusSign;
        dvalue = dvalue.abs();
        String sval;
        try
        {
            // A plain string has no exponent, so 1E+3 comes out as "1000" rather than "1E+3".
            sval = (String)dvalue.getClass().getMethod( "toPlainString", null ).invoke( dvalue, null );
        }
        catch( Exception e )
        {
            // fallback if toPlainString cannot be called
            sval = dvalue.toString();
        }
        int pos;
        StringBuffer intbuf = new StringBuffer().append( sval );
        StringBuffer decbuf;
        if( (pos = intbuf.indexOf( "." )) == -1 )
        {
            decbuf = new StringBuffer( fractionDigits );
        }
        else
        {
            // All fraction digits are kept, even beyond fractionDigits, so that rounding sees the
            // full remainder.
            decbuf = new StringBuffer( intbuf.substring( pos + 1, intbuf.length() ) );
            intbuf.setLength( pos );
        }
        // fill zero
        for( int i = decbuf.length(); i < fractionDigits; i++ )
        {
            // Padding guarantees at least fractionDigits fraction digits, which the final cut in
            // roundBuffers relies on.
            decbuf.append( '0' );
        }
        return new StringBuffer[]{ sign, intbuf, decbuf };
    }

    /**
     * Split a BigInteger.
     * A function to split without converting to floating point formats.
     *
     * @param bvalue the value
     * @return the sign, integer and fraction parts
     */
    private final StringBuffer[] splitBigInteger( BigInteger bvalue )
    {
        // This is only reached for values of 64 bits or more. The digits come straight from
        // BigInteger without a floating point step, so none are lost.
        StringBuffer sign = (bvalue.signum() >= 0) ? plusSign : minusSign;
        bvalue = bvalue.abs();
        StringBuffer decbuf = new StringBuffer( fractionDigits );
        for( int i = 0; i < fractionDigits; i++ )
        {
            decbuf.append( '0' );
        }
        StringBuffer intbuf = new StringBuffer().append( bvalue );
        return new StringBuffer[]{ sign, intbuf, decbuf };
    }

    /**
     * Split a double.
     *
     * @param dvalue the value
     * @return the sign, integer and fraction parts
     */
    private final StringBuffer[] splitDouble( double dvalue )
    {
        // -0.0 compares >= 0 and is therefore formatted as positive.
        StringBuffer sign = (dvalue >= 0) ? plusSign : minusSign;
        if( dvalue < 0 )
        {
            dvalue = -dvalue;
        }
        int efound, pos;
        // Double.toString switches to exponent form below 0.001 and from 1.0E7 upwards, e.g.
        // "1.0E7".
        StringBuffer svalsb = new StringBuffer().append( dvalue );
        if( (efound = svalsb.indexOf( "E" )) >= 0 )
        {
            //avoid the exponent notation - reformat into svalsb
            DecimalFormat stdformatter = new DecimalFormat( "#.################" );
            // The point is forced as the separator so that the search for "." below works in every
            // locale. At most 16 fraction digits survive, so 1.0E-20 becomes "0".
            DecimalFormatSymbols symb = stdformatter.getDecimalFormatSymbols();
            symb.setDecimalSeparator( '.' );
            stdformatter.setDecimalFormatSymbols( symb );
            svalsb.setLength( 0 );
            svalsb.append( stdformatter.format( dvalue ) );
        }
        StringBuffer intbuf, decbuf;
        if( (pos = svalsb.indexOf( "." )) == -1 )
        {
            decbuf = new StringBuffer( fractionDigits );
            intbuf = svalsb;
        }
        else
        {
            // The fraction is copied out before intbuf, which is the same buffer, is cut at the
            // point.
            decbuf = new StringBuffer( svalsb.substring( pos + 1, svalsb.length() ) );
            intbuf = svalsb;
            intbuf.setLength( pos );
        }
        for( int i = decbuf.length(); i < fractionDigits; i++ )
        {
            decbuf.append( '0' );
        }
        return new StringBuffer[]{ sign, intbuf, decbuf };
    }

    /**
     * Split a long.
     *
     * @param lvalue the value
     * @return the sign, integer and fraction parts
     */
    private final StringBuffer[] splitLong( long lvalue )
    {
        StringBuffer sign = (lvalue >= 0) ? plusSign : minusSign;
        if( lvalue < 0 )
        {
            lvalue = -lvalue;
        }
        StringBuffer decbuf = new StringBuffer( fractionDigits );
        for( int i = 0; i < fractionDigits; i++ )
        {
            decbuf.append( '0' );
        }
        StringBuffer intbuf = new StringBuffer().append( lvalue );
        return new StringBuffer[]{ sign, intbuf, decbuf };
    }

    /**
     * Checks if is all zeros.
     *
     * @param sb the digits
     * @return true, if is all zeros
     */
    private static boolean isAllZeros( StringBuffer sb )
    {
        // An empty buffer counts as all zeros. Callers test before offsetDigits and grouping,
        // while the digits are still plain '0' to '9'.
        for( int i = 0; i < sb.length(); i++ )
        {
            if( sb.charAt( i ) != '0' )
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Shifts the digits by the digit offset to select digits of another
     * script.
     *
     * @param sb the digits
     */
    private final void offsetDigits( StringBuffer sb )
    {
        if( digitOffset == 0 )
        {
            return;
        }
        int len;
        if( (len = sb.length()) == 0 )
        {
            return;
        }
        // Every char is shifted, so callers pass only digit buffers, before any separators are
        // inserted.
        char[] chars = sb.toString().toCharArray();
        for( int i = 0; i < len; i++ )
        {
            chars[ i ] += digitOffset;
        }
        sb.replace( 0, len, new String( chars ) );
    }

    /**
     * Creates thousand groups delimited by separators.
     *
     * @param sb the integer digits
     */
    private final void groupThousands( StringBuffer sb )
    {
        // Inserting at i leaves the chars left of i in place, so stepping down by 3 still counts
        // from the right: "1234567" becomes "1234,567" and then "1,234,567". The condition i > 0
        // avoids a leading separator, and three digits or fewer get none.
        for( int i = sb.length() - 3; i > 0; i -= 3 )
        {
            sb.insert( i, groupSeparator );
        }
    }

    /**
     * Does all the process of rounding, digit replacement, grouping, sign and
     * symbol, and appends the result.
     *
     * @param sb the target
     * @param parts the parts
     * @return the target
     */
    private final StringBuffer assemble( StringBuffer sb, final StringBuffer[] parts )
    {
        // Rounding comes first so the zero tests see the rounded value; 0.004 with two fraction
        // digits counts as zero.
        roundBuffers( parts );
        if( isAllZeros( parts[ 1 ] ) )
        {
            if( isAllZeros( parts[ 2 ] ) )
            {
                // A value that rounds to zero appends nothing at all here, whatever its sign.
                if( negativeHidden )
                {
                    return sb;
                }
                // zeroText replaces the whole output for zero, with no sign or symbol.
                if( zeroText != null )
                {
                    return sb.append( zeroText );
                }
            }
            // Integer zeros such as "000" after rounding collapse to one "0". They collapse to
            // nothing when allowEmptyInteger is false and fraction digits are shown, giving e.g.
            // ".50".
            parts[ 1 ].setLength( 0 );
            parts[ 1 ].append( (!allowEmptyInteger && fractionDigits != 0) ? "" : "0" );
        }
        // Digits are shifted before grouping so the group separators are not shifted as well.
        offsetDigits( parts[ 1 ] );
        offsetDigits( parts[ 2 ] );
        //then grouping digits
        if( grouping )
        {
            groupThousands( parts[ 1 ] );
        }
        StringBuffer pre = new StringBuffer();
        StringBuffer end = new StringBuffer();
        //then the sign
        if( (parts[ 0 ] == minusSign && (!negativeInverted)) || (parts[ 0 ] == plusSign && negativeInverted) )
        {
            // negativeInverted swaps the roles: positive values and zero get the negative marks,
            // and negative values get none. A plus sign is never printed. Unknown styles fall back
            // to a leading minus.
            switch( negativeStyle )
            {
                case 0: //no sign
                    break;
                case 1: //leading
                    pre.append( minusSign );
                    break;
                case 2: //trailing
                    end.append( minusSign );
                    break;
                case 3: //brackets
                    pre.append( '(' );
                    end.append( ')' );
                    break;
                default:
                    pre.append( minusSign );
                    break;
            }
        }
        //then the symbol
        if( affixPosition != 0 )
        {
            // Style 0 goes in front of a leading sign or bracket, giving "$-5" or "$(5)". Style 1
            // goes after it, "-$5". Style 2 goes after a trailing sign, "5-$", and style 3 before
            // it, "5$-". Other values act like style 2.
            switch( affixStyle )
            {
                case 0: //before the sign
                    pre.insert( 0, new StringBuffer().append( symbol ).append( symbolSeparator ).toString() );
                    break;
                case 1: //after the sign
                    pre.append( new StringBuffer().append( symbol ).append( symbolSeparator ).toString() );
                    break;
                case 2: //after the number and sign
                    end.append( new StringBuffer().append( symbolSeparator ).append( symbol ).toString() );
                    break;
                case 3: //after the number but before the sign
                    end.insert( 0, new StringBuffer().append( symbolSeparator ).append( symbol ).toString() );
                    break;
                default:
                    end.append( new StringBuffer().append( symbolSeparator ).append( symbol ).toString() );
                    break;
            }
        }
        sb.append( pre );
        sb.append( parts[ 1 ] );
        // The decimal separator appears only with fraction digits. With none, a zero value still
        // prints "0".
        if( fractionDigits > 0 )
        {
            sb.append( decimalSeparator ).append( parts[ 2 ] );
        }
        sb.append( end );
        return sb;
    }

    /**
     * @see java.text.Format#format(Object,StringBuffer,FieldPosition)
     */
    public final StringBuffer format( Object val, StringBuffer sb, FieldPosition p )
    {
        // Integer wrappers and BigIntegers with a bitLength below 64 fit a long exactly and take
        // the long path. The FieldPosition is ignored.
        if( val instanceof Long || val instanceof Integer || val instanceof Short || val instanceof Byte ||
            (val instanceof BigInteger && ((BigInteger)val).bitLength() < 64) )
        {
            return formatLong( ((Number)val).longValue(), sb );
        }
        if( val instanceof BigDecimal )
        {
            return formatDecimal( (BigDecimal)val, sb );
        }
        else if( val instanceof BigInteger )
        {
            return formatBigInteger( (BigInteger)val, sb );
        }
        else if( val instanceof Number )
        {
            // Other Number types go through double: a Float 0.1f prints from 0.10000000149011612,
            // and integral values above 2^53 in other wrappers can lose digits.
            return formatDouble( ((Number)val).doubleValue(), sb );
        }
        // null is not a Number and also ends here.
        throw new IllegalArgumentException( "Cannot format given Object as a Number" );
    }

    /**
     * Formats a long value.
     *
     * @param val the value
     * @param sb the target
     * @return the target
     */
    private StringBuffer formatLong( long val, StringBuffer sb )
    {
        try
        {
            return assemble( sb, splitLong( val ) );
        }
        catch( Exception e )
        {
            // Any failure while splitting or assembling is logged and shows as "(Error)" after
            // whatever sb already held.
            ReportLogger.logTrace( e );
            return sb.append( "(Error)" );
        }
    }

    /**
     * Formats a BigDecimal value.
     *
     * @param val the value
     * @param sb the target
     * @return the target
     */
    private StringBuffer formatDecimal( BigDecimal val, StringBuffer sb )
    {
        try
        {
            return assemble( sb, splitDecimal( val ) );
        }
        catch( Exception e )
        {
            ReportLogger.logTrace( e );
            return sb.append( "(Error)" );
        }
    }

    /**
     * Formats a BigInteger value.
     *
     * @param val the value
     * @param sb the target
     * @return the target
     */
    private StringBuffer formatBigInteger( BigInteger val, StringBuffer sb )
    {
        try
        {
            return assemble( sb, splitBigInteger( val ) );
        }
        catch( Exception e )
        {
            ReportLogger.logTrace( e );
            return sb.append( "(Error)" );
        }
    }

    /**
     * Formats a double value.
     *
     * @param val the value
     * @param sb the target
     * @return the target
     */
    private StringBuffer formatDouble( double val, StringBuffer sb )
    {
        try
        {
            return assemble( sb, splitDouble( val ) );
        }
        catch( Exception e )
        {
            ReportLogger.logTrace( e );
            return sb.append( "(Error)" );
        }
    }

    /**
     * @see java.text.Format#parseObject(String, ParsePosition)
     */
    public final Object parseObject( String str, ParsePosition pp )
    {
        // This class only formats; parsing always throws.
        throw new UnsupportedOperationException();
    }

}
