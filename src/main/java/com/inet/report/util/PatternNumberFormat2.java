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
 * Number format with configurable rounding, grouping, negative style and an optional text label.
 */
class PatternNumberFormat2 extends NumberFormat {

    private final boolean hideZero;
    private final int negativeStyle;
    private final boolean useGrouping;
    private final boolean showIntegerZero;
    private final int minFractionDigits;
    private final int roundingScale;
    private final int roundingMode;
    private final int textMode;
    private final int textPlacement;
    private final String groupingSeparator;
    private final String decimalSeparator;
    private final String textLabel;
    private final String zeroReplacement;
    private final boolean invertSign;
    private final int digitOffset;
    private final String textSeparator;

    /**
     * Signs are compared by identity (==) throughout, so split methods must store these exact
     * instances. They must never be modified, because they are shared by all instances.
     */
    private static final StringBuffer MINUS_SIGN = new StringBuffer( "-" );
    private static final StringBuffer PLUS_SIGN = new StringBuffer( "+" );

    /**
     * The sign-inverting flag is taken from noSign; the invertSign parameter is not read.
     */
    PatternNumberFormat2( boolean hideZero, int negativeStyle, boolean useGrouping, boolean showIntegerZero, int minFractionDigits, int roundingScale, int roundingMode,
                          int textMode, boolean invertSign, int textPlacement, String groupingSeparator, String decimalSeparator, String textLabel,
                          String textSeparator, String zeroReplacement, boolean noSign, int symbolZero ) {
        this.hideZero = hideZero;
        this.negativeStyle = negativeStyle;
        this.useGrouping = useGrouping;
        this.showIntegerZero = showIntegerZero;
        if( minFractionDigits < 0 ) {
            this.minFractionDigits = 0;
        } else {
            this.minFractionDigits = minFractionDigits;
        }
        this.roundingScale = roundingScale;
        this.roundingMode = roundingMode;
        // A null or empty label forces textMode to 0, so appendParts never adds a label or
        // separator around it.
        this.textMode = ( textLabel == null || textLabel.length() == 0 ) ? 0 : textMode;
        this.textPlacement = textPlacement;
        this.groupingSeparator = groupingSeparator;
        this.decimalSeparator = decimalSeparator;
        this.textLabel = textLabel;
        this.zeroReplacement = zeroReplacement;
        this.invertSign = noSign;
        // This offset is added to every digit character, so '0' maps to symbolZero. When
        // symbolZero is '0' the offset is 0 and shiftDigits does nothing.
        this.digitOffset = symbolZero - '0';
        this.textSeparator = textSeparator;
    }

    /**
     * round the leading part and change minFractionDigits digits after decimal point
     * 
     * @param parts sign, leading part, trailing part
     */
    private final void applyRounding( StringBuffer[] parts ) {
        // A negative roundingScale keeps -roundingScale fraction digits. For example, scale -2 on
        // fraction "456" drops '6' (above half) and gives "460". A zero or positive scale rounds
        // inside the integer part at 10^roundingScale.
        if( roundingScale < 0 ) {
            // round after decimal point
            if( roundAt( parts[0], parts[2], -roundingScale, true ) ) {
                // increment integer
                // really last index, do not use precomputed length
                incrementDigits( parts[1].length() - 1, parts[1], false );
            }
        } else {
            // examine decimal point
            int round = roundDigitAfter( parts[2], 0, 0 );
            // round leading
            int pos = parts[1].length() - roundingScale;
            // The code from the dropped fraction digits is passed in, so a non-zero fraction below
            // the integer cut turns an exact half into above half.
            round = roundDigitAfter( parts[1], pos, round );
            // pos can be negative when roundingScale exceeds the integer length. For example, "12"
            // with scale 3 is cleared to "00", pos is -1, and rounding up inserts zeros and then
            // '1', giving "1000".
            roundWithMode( parts[0], parts[1], pos, false, round );
        }
        // change minFractionDigits digits
        parts[2].setLength( minFractionDigits );
    }

    /**
     * Rounds the digits at the given position according to the rounding mode.
     * 
     * @param sign the sign buffer
     * @param digits the digits to round
     * @param pos the position from which digits are dropped
     * @param prependOne if true, report a carry past the first digit instead of prepending a 1
     * @return true if the carry runs past the first digit and prependOne is set
     */
    private final boolean roundAt( StringBuffer sign, StringBuffer digits, int pos, boolean prependOne ) {
        int roundDigit = roundDigitAfter( digits, pos, 0 );
        return roundWithMode( sign, digits, pos, prependOne, roundDigit );
    }

    /**
     * roundDigit is the code from roundDigitAfter: 0 all zero, 1 below half, 2 exactly half, 3
     * above half. With code 0 nothing was dropped, so the digits stay as they are.
     */
    private final boolean roundWithMode( StringBuffer sign, StringBuffer digits, int pos, boolean prependOne, int roundDigit ) {
        if( roundDigit == 0 ) {
            return false; // no trailing digits beyond zero
        }
        final int lastInt = pos - 1;
        switch( roundingMode ) {
            case 0: // round up
                return incrementDigits( lastInt, digits, prependOne );
            case 1: // round with toward zero
                // The dropped digits are already zero. When no kept digit remains, this shortens
                // the buffer to a single "0".
                if( pos <= 0 && digits.length() > 1 ) { // trim trailing digits
                    digits.setLength( 1 );
                }
                return false;
            case 2: // positive
                // Modes 2 and 3 truncate or increment depending only on the sign, not on how large
                // the dropped part is.
                if( sign == MINUS_SIGN ) { // truncate
                    if( pos <= 0 && digits.length() > 1 ) {
                        digits.setLength( 1 );
                    }
                    return false; // no trim needed
                }
                // round up
                return incrementDigits( lastInt, digits, prependOne );
            case 3: // negative
                if( sign == PLUS_SIGN ) { // truncate
                    if( pos <= 0 && digits.length() > 1 ) {
                        digits.setLength( 1 );
                    }
                    return false; // no trim needed
                }
                // round up
                return incrementDigits( lastInt, digits, prependOne );
            // Modes 4 to 6 decide by distance to half. Below half always truncates and above half
            // always increments, so only exactly half depends on the mode.
            default: // any other mode that needs trailing digit count
                switch( roundDigit ) {
                    case 1:
                        if( pos <= 0 && digits.length() > 1 ) {
                            digits.setLength( 1 );
                        }
                        return false; // no trim needed
                    case 2:
                        switch( roundingMode ) {
                            case 4:
                                // round away from zero
                                return incrementDigits( lastInt, digits, prependOne );
                            case 5:
                                // round toward zero
                                if( pos <= 0 && digits.length() > 1 ) {
                                    digits.setLength( 1 );
                                }
                                return false; // no trim needed
                            case 6:
                                // round to even
                                if( lastInt < 0 ) {
                                    if( digits.length() > 1 ) {
                                        digits.setLength( 1 );
                                    }
                                    return false; // no trim needed
                                }
                                // is the last digit even?
                                if( digits.charAt( lastInt ) % 2 == 0 ) {
                                    return false; // no trim needed
                                }
                                return incrementDigits( lastInt, digits, prependOne );
                            default: // unsupported rounding mode
                                return false; // no trim needed
                        }
                    case 3:
                        // round up
                        return incrementDigits( lastInt, digits, prependOne );
                    default: // 0 case, keep value as is
                        // digits default to inputs
                        return false; // no trim needed
                }

        }
    }

    /**
     * Sets the digits from the given position on to zero and returns a code for the removed digits: 0 all zero, 1 below half, 2 exactly half,
     * 3 above half. A non-zero code of less significant digits raises 0 to 1 and 2 to 3. With a negative position all digits are cleared and
     * only 0 or 1 is returned.
     * 
     * @param front the digits
     * @param pos the first position to clear
     * @param code the code of the digits following the buffer
     * @return the code of the removed digits
     */
    private static final int roundDigitAfter( StringBuffer front, int pos, int code ) {
        char c;
        // A negative position lies left of the whole buffer, so every digit is dropped. Only
        // "zero" or "below half" can result, because the true cut is at least one place further
        // left.
        if( pos < 0 ) {
            for( int i = front.length() - 1; i >= 0; --i ) {
                int copyCode;
                c = front.charAt( i );
                // Worked example: for "1250" from position 1, '0' gives 0, '5' gives 2 and '2'
                // gives 1. The result is 1 (below half) and the buffer becomes "1000".
                copyCode = ( c < '5' ? ( c == '0' ? 0 : 1 ) : ( c == '5' ? 2 : 3 ) );
                // Non-zero digits further right push an exact zero or an exact half up to the next
                // code. A 1 or a 3 already covers that case.
                if( ( copyCode == 0 || copyCode == 2 ) && code > 0 ) {
                    ++copyCode;
                }
                code = copyCode;
                front.setCharAt( i, '0' );
            }
            return code != 0 ? 1 : 0;
        }
        for( int i = front.length() - 1; i >= pos; --i ) {
            int copyCode;
            c = front.charAt( i );
            copyCode = ( c < '5' ? ( c == '0' ? 0 : 1 ) : ( c == '5' ? 2 : 3 ) );
            if( ( copyCode == 0 || copyCode == 2 ) && code > 0 ) {
                ++copyCode;
            }
            code = copyCode;
            front.setCharAt( i, '0' );
        }
        return code;
    }

    /**
     * Adds one at the given index and carries to the left.
     * 
     * @param lastIndex index of the digit to increment
     * @param digits the digits
     * @param prependOne if true, a carry past the first digit is reported instead of prepending a 1
     * @return true if the carry runs past the first digit and prependOne is set
     */
    private static final boolean incrementDigits( int lastIndex, StringBuffer digits, boolean prependOne ) {
        char c;
        // '9' becomes '0' and the carry moves left. The first digit that is not '9' takes the
        // carry and ends the loop.
        for( ; lastIndex >= 0; --lastIndex ) {
            c = digits.charAt( lastIndex );
            if( c != '9' ) {
                digits.setCharAt( lastIndex, (char)( c + 1 ) );
                return false;
            }
            digits.setCharAt( lastIndex, '0' );
        }
        if( prependOne ) {
            return true;
        } else {
            // buffer is all zeros - bump each digit left and pad with an 1
            ++lastIndex;
            while( lastIndex < 0 ) {
                digits.insert( 0, '0' );
                ++lastIndex;
            }
            digits.insert( 0, '1' );
            return false;
        }
    }

    /**
     * 
     * @param value the value to split
     * @return sign plus, leading part, trailing part
     */
    private final StringBuffer[] splitDecimal( BigDecimal value ) {
        int idx;
        // signum() is 0 for zero, so zero starts as plus.
        StringBuffer sign = value.signum() >= 0 ? PLUS_SIGN : MINUS_SIGN;
        value = value.abs();
        // toPlainString is used to avoid exponent notation, because the digits are split at '.'.
        StringBuffer leading = new StringBuffer().append( value.toPlainString() );
        StringBuffer trailing;
        idx = leading.indexOf( "." );
        if( idx == -1 ) {
            // plain toString() includes no decimal point - value had no RHS
            trailing = new StringBuffer( minFractionDigits );
        } else {
            trailing = new StringBuffer( leading.substring( idx + 1, leading.length() ) );
            leading.setLength( idx );
        }
        // The fraction is padded with zeros up to minFractionDigits so the later setLength never
        // exposes unset characters.
        for( int i = trailing.length(); i < minFractionDigits; ++i ) {
            trailing.append( '0' );
        }
        return new StringBuffer[] { sign, leading, trailing };
    }

    private final StringBuffer[] splitInteger( BigInteger value ) {
        StringBuffer sign = value.signum() >= 0 ? PLUS_SIGN : MINUS_SIGN;
        value = value.abs();
        // no trailing digits
        StringBuffer trailing = new StringBuffer( minFractionDigits );
        for( int i = 0; i < minFractionDigits; ++i ) {
            trailing.append( '0' );
        }
        // value is non-negative here, so the text holds only digits.
        StringBuffer leading = new StringBuffer().append( value );
        return new StringBuffer[] { sign, leading, trailing };
    }

    /**
     * @param value the value to split
     * @return sign plus, leading part, trailing part
     */
    private final StringBuffer[] splitDouble( double value ) {
        int idx;
        // -0.0 compares as >= 0 and is therefore treated as plus.
        StringBuffer sign = value >= 0 ? PLUS_SIGN : MINUS_SIGN;
        value = value < 0 ? -value : value;
        // first swing by StringBuffer
        StringBuffer tmp = new StringBuffer().append( value );
        // fix scientific notation
        if( tmp.indexOf( "E" ) >= 0 ) {
            DecimalFormat df = new DecimalFormat( "#.################" );
            DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
            // The separator is forced to '.' because the split below searches for '.', whatever
            // the default locale uses.
            dfs.setDecimalSeparator( '.' );
            df.setDecimalFormatSymbols( dfs );
            tmp.setLength( 0 );
            tmp.append( df.format( value ) );
        }
        // trailing part
        StringBuffer trailing;
        idx = tmp.indexOf( "." );
        if( idx == -1 ) {
            // plain toString() includes no decimal point - value had no trailing digits
            trailing = new StringBuffer( minFractionDigits );
        } else {
            trailing = new StringBuffer( tmp.substring( idx + 1, tmp.length() ) );
            tmp.setLength( idx );
        }
        for( int i = trailing.length(); i < minFractionDigits; ++i ) {
            trailing.append( '0' );
        }
        return new StringBuffer[] { sign, tmp, trailing };
    }

    /**
     * @param value the value to split
     * @return sign plus, leading part, trailing part
     */
    private final StringBuffer[] splitLong( long value ) {
        StringBuffer sign = value >= 0 ? PLUS_SIGN : MINUS_SIGN;
        value = value < 0 ? -value : value;
        // no trailing digits
        StringBuffer trailing = new StringBuffer( minFractionDigits );
        for( int i = 0; i < minFractionDigits; ++i ) {
            trailing.append( '0' );
        }
        StringBuffer tmp = new StringBuffer().append( value );
        return new StringBuffer[] { sign, tmp, trailing };
    }

    /**
     * @param buffer the digits to check
     * @return true if the buffer contains only '0' characters
     */
    private final boolean isAllZeros( StringBuffer buffer ) {
        char c;
        int i = 0;
        while( i < buffer.length() ) {
            c = buffer.charAt( i );
            if( c != '0' ) {
                return false;
            }
            ++i;
        }
        return true;
    }

    /**
     * Moves the digits to the configured zero symbol.
     * 
     * @param textual the digits to shift
     */
    private final void shiftDigits( StringBuffer textual ) {
        if( digitOffset == 0 ) {
            return;
        }
        int len = textual.length();
        if( len == 0 ) {
            return;
        }
        char[] c = textual.toString().toCharArray();
        for( int i = 0; i < len; ++i ) {
            c[i] += digitOffset;
        }
        textual.replace( 0, len, new String( c ) );
    }

    /**
     * accepts leading digits only please (not Millions units)
     * 
     * @param leading the leading digits
     */
    private final void insertGrouping( StringBuffer leading ) {
        // handle units digits rightmost, lowest
        int idx = leading.length() - 3;
        // Separators are inserted from the right every three digits. idx > 0 keeps one from
        // appearing before the first digit. For example, "1234567" with "," gives "1,234,567".
        while( idx > 0 ) {
            leading.insert( idx, groupingSeparator );
            idx -= 3;
        }
    }

    private final StringBuffer appendParts( StringBuffer buf, StringBuffer[] parts ) {
        // Rounding runs first, so the zero tests below see the rounded value. For example, 0.004
        // with two fraction digits counts as zero.
        applyRounding( parts );
        boolean noReplace = false;
        // trim empty LHS
        if( isAllZeros( parts[1] ) ) {
            if( isAllZeros( parts[2] ) ) {
                // all zeros - check for trim
                if( hideZero ) {
                    // With hideZero a zero value appends nothing at all: no label, no sign.
                    return buf;
                }
                // no negative sign on zero
                if( parts[0] == MINUS_SIGN ) {
                    parts[0] = PLUS_SIGN;
                }
                if( zeroReplacement != null ) {
                    // A zero replacement is used in place of the digits and the sign style. A
                    // configured label is still added around it.
                    noReplace = true;
                }
            } else {
                parts[1].setLength( 0 );
                // we are not hidden - set leading to 0
                parts[1].append( showIntegerZero || minFractionDigits == 0 ? "0" : "" );
            }
        }
        StringBuffer preBuf = new StringBuffer();
        StringBuffer postBuf = new StringBuffer();
        if( !noReplace ) {
            // do shift BEFORE sign is added
            shiftDigits( parts[1] );
            shiftDigits( parts[2] );
            // not a replaced zero value
            if( useGrouping ) {
                insertGrouping( parts[1] );
            }
            // invertSign swaps which sign receives the negative style, so positives are marked and
            // negatives are not.
            if( ( parts[0] == MINUS_SIGN && !invertSign ) || ( parts[0] == PLUS_SIGN && invertSign ) ) {
                switch( negativeStyle ) {
                    case 0: // noop
                        break;
                    case 1: // prefix
                        preBuf.append( MINUS_SIGN );
                        break;
                    case 2: // suffix
                        postBuf.append( MINUS_SIGN );
                        break;
                    case 3: // parenthesis
                        preBuf.append( '(' );
                        postBuf.append( ')' );
                        break;
                    default:
                        preBuf.append( MINUS_SIGN );
                        break;
                }
            }
        }
        // add a label and separator
        if( textMode != 0 ) {
            switch( textPlacement ) {
                case 0: // before the sign prefix
                    // Placements 0 and 1 place the label relative to the sign prefix, and 2 and 3
                    // relative to the sign suffix. Any other value behaves like 2.
                    preBuf.insert( 0, textLabel + textSeparator );
                    break;
                case 1: // after the sign prefix
                    preBuf.append( textLabel + textSeparator );
                    break;
                case 2: // after the sign suffix
                    postBuf.append( textSeparator + textLabel );
                    break;
                case 3: // before the sign suffix
                    postBuf.insert( 0, textSeparator + textLabel );
                    break;
                default:
                    postBuf.append( textSeparator + textLabel );
                    break;
            }
        }
        buf.append( preBuf );
        if( noReplace ) {
            buf.append( zeroReplacement );
        } else {
            buf.append( parts[1] );
            // The decimal separator is written only when fraction digits are configured.
            if( minFractionDigits > 0 ) { // minimumFractionDigits set
                buf.append( decimalSeparator );
                buf.append( parts[2] );
            }
        }
        buf.append( postBuf );
        return buf;
    }

    @Override
    public final StringBuffer format( Object number, StringBuffer toAppendTo, FieldPosition pos ) {
        // A BigInteger with bitLength below 64 fits in a long, so it takes the cheaper long path.
        // Larger ones keep full precision.
        if( number instanceof Long || number instanceof Integer || number instanceof Short || number instanceof Byte
            || ( number instanceof BigInteger && ( (BigInteger)number ).bitLength() < 64 ) ) {
            return format( ( (Number)number ).longValue(), toAppendTo, pos );
        } else if( number instanceof BigDecimal ) {
            return formatBigDecimal( (BigDecimal)number, toAppendTo, pos );
        } else if( number instanceof BigInteger ) {
            return formatBigInteger( (BigInteger)number, toAppendTo, pos );
        } else if( number instanceof Number ) {
            // Any other Number type is formatted through its double value.
            return format( ( (Number)number ).doubleValue(), toAppendTo, pos );
        } else {
            throw new IllegalArgumentException( "Cannot format given Object as a Number" );
        }
    }

    @Override
    public final StringBuffer format( long number, StringBuffer out, FieldPosition pos ) {
        // Any failure during formatting is logged and shown as "(Error)" in the output rather than
        // thrown to the caller.
        try {
            StringBuffer[] parts = splitLong( number );
            return appendParts( out, parts );
        } catch( Exception e ) {
            BaseUtils.printStackTrace( e );
            return out.append( "(Error)" );
        }
    }

    @Override
    public final StringBuffer format( double number, StringBuffer out, FieldPosition pos ) {
        try {
            StringBuffer[] parts = splitDouble( number );
            return appendParts( out, parts );
        } catch( Exception e ) {
            BaseUtils.printStackTrace( e );
            return out.append( "(Error)" );
        }
    }

    public final StringBuffer formatBigDecimal( BigDecimal number, StringBuffer out, FieldPosition pos ) {
        try {
            StringBuffer[] parts = splitDecimal( number );
            return appendParts( out, parts );
        } catch( Exception e ) {
            BaseUtils.printStackTrace( e );
            return out.append( "(Error)" );
        }
    }

    public final StringBuffer formatBigInteger( BigInteger number, StringBuffer out, FieldPosition pos ) {
        try {
            StringBuffer[] parts = splitInteger( number );
            return appendParts( out, parts );
        } catch( Exception e ) {
            BaseUtils.printStackTrace( e );
            return out.append( "(Error)" );
        }
    }

    @Override
    public final Number parse( String source, ParsePosition parsePosition ) {
        throw new UnsupportedOperationException();
    }

}
