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
 * A subclass of java.text.NumberFormat with configurable rounding, sign, grouping and affix handling.
 */
class CustomNumberFormat extends NumberFormat {
	
    // instance members
    private final boolean	stripZeros;
    /**
     * 0 adds no mark, 1 a leading minus, 2 a trailing minus, 3 parentheses; any other value acts
     * like 1.
     */
    private final int		negativeStyle;
    private final boolean	useGrouping;
    private final boolean	showIntegerZero;
    /**
     * Never negative, since the constructor clamps it to 0; it is also the exact length of the
     * printed fraction part.
     */
    private final int		fractionDigits;
    /**
     * Together with MAXLE this sets the rounding position; it is not a minimum width.
     */
    private final int		integerDigits;
    /**
     * One of the BigDecimal.ROUND_* constants; an unlisted value rounds up only when more than
     * half a unit was cut off.
     */
    private final int		roundingMode;
    /**
     * Forced to 0 when the prefix is null or empty, so a suffix alone is never printed.
     */
    private final int		affixPosition;
    /**
     * 0 puts prefix+suffix before the leading sign mark, 1 after it, 2 puts suffix+prefix after
     * the trailing mark, 3 before it; other values act like 2.
     */
    private final int		affixPlacement;
    private final String	groupingSeparator;
    private final String	decimalSeparator;
    private final String	prefix;
    private final String	zeroText;
    /**
     * Set from the invertSigns argument; the invertSign argument is not read.
     */
    private final boolean	invertSign;
    private final int		zeroDigit;
    private final String	suffix;

    // shared sign markers, compared by identity
    private final static StringBuffer minusSign = new StringBuffer( "-" );
    /**
     * Both markers are shared by every instance and thread and are compared with ==; they are
     * appended to output but must never be modified.
     */
    private final static StringBuffer plusSign = new StringBuffer( "+" );

    /**
     * CTOR, takes defined format options to set the class members.
     * @param stripZeros whether a zero value produces no output
     * @param negativeStyle how negative numbers are marked
     * @param useGrouping whether to use grouping (groups of thousands)
     * @param showIntegerZero whether to always display one leading zero
     * @param fractionDigits the number of fraction digits (places)
     * @param integerDigits the integer digit setting used for rounding
     * @param roundingMode how fraction digits beyond fractionDigits will be treated
     * @param affixPosition non-zero if the prefix and suffix will be printed
     * @param invertSign not used
     * @param affixPlacement where the prefix and suffix will be printed
     * @param groupingSep the separator used in grouping display
     * @param decimalSep the separator used in separating fractional digits
     * @param prefix the text to display as prefix of the number
     * @param suffix the text to display next to the prefix
     * @param zeroText the text to display if the number is zero
     * @param invertSigns whether to invert the sign
     * @param zeroDigit the character used as zero digit
     */
    CustomNumberFormat( boolean stripZeros,
            int negativeStyle,
            boolean useGrouping,
            boolean showIntegerZero,
            int fractionDigits,
            int integerDigits,
            int roundingMode,
            int affixPosition,
            boolean invertSign,
            int affixPlacement,
            String groupingSep,
            String decimalSep,
            String prefix,
            String suffix,
            String zeroText,
            boolean invertSigns,
            int zeroDigit ) {
        // Save settings for use during format operation
        this.stripZeros = stripZeros;
        this.negativeStyle = negativeStyle;
        this.useGrouping = useGrouping;
        this.showIntegerZero = showIntegerZero;

        if( fractionDigits < 0 )
            this.fractionDigits = 0;
        else
            this.fractionDigits = fractionDigits;
        this.integerDigits = integerDigits;
        this.roundingMode = roundingMode;
        if( prefix == null || prefix.length() == 0 )
            this.affixPosition = 0;
        else
            this.affixPosition = affixPosition;
        this.affixPlacement = affixPlacement;
        this.groupingSeparator = groupingSep;
        this.decimalSeparator = decimalSep;
        this.prefix = prefix;
        this.zeroText = zeroText;
        this.invertSign = invertSigns;
        // Kept as the distance from '0', so the character '0' gives 0 and applyDigitOffset returns
        // at once.
        this.zeroDigit = zeroDigit - '0';
        this.suffix = suffix;
    }

    /**
     * Applies the rounding mode to the split number and cuts the fraction digits to fractionDigits.
     */
    private final void roundBuffers( StringBuffer[] fbuffers ) {
        StringBuffer signs = fbuffers[0];
        StringBuffer digits = fbuffers[1];
        StringBuffer fractions = fbuffers[2];

        // MAXLE - integerDigits is the number of fraction digits kept when positive. With MAXLE
        // 11: integerDigits 9 keeps 2 fraction digits, 11 rounds to whole units, 13 rounds to
        // hundreds, so 12345.67 becomes 12300 with HALF_UP.
        int rin = integerDigits - MAXLE;
        if( rin < 0 ) {
            // round inside the fractions, a carry goes to the integer digits
            if( roundDigits( signs, fractions, -rin, true ) ) {
                // A carry out of the fractions increments the integer digits, e.g. 9.999 kept to
                // two places becomes 10.00.
                incrementDigits( digits.length() - 1, digits, false );
            }
        } else {
            // all fractions are cut off and the rounding happens inside the integer digits
            int rfn = truncateDigits( fractions, 0, 0 );
            // Negative when the rounding position lies left of the first digit; truncateDigits
            // then clears the whole integer part.
            int insig_int = digits.length() - rin;
            rfn = truncateDigits( digits, insig_int, rfn );
            applyRoundingMode( signs, digits, insig_int, false, rfn );
        }

        // chop the fractional digits to the correct length
        fractions.setLength( fractionDigits );

    }

    /**
     * Cuts the digits from insigni on and rounds the rest; returns true only when incr_only is set
     * and a carry passes the first digit.
     */
    private final boolean roundDigits( StringBuffer signs, StringBuffer digits, int insigni, boolean incr_only ) {
        // turn the cut off digits into an indicator as to how they relate to 5.
        int indic = truncateDigits( digits, insigni, 0 );

        return applyRoundingMode( signs, digits, insigni, incr_only, indic );
    }

    /**
     * Rounds the digits before insigni according to the rounding mode.
     * @return true if a carry beyond the first digit has to be handled by the caller
     */
    private final boolean applyRoundingMode( StringBuffer signs, StringBuffer digits, int insigni, boolean incr_only, int indic ) {
        // Only zeros were removed, so the value is already exact and no mode changes it, not even
        // ROUND_UP.
        if( indic == DECIMAL_ZERO ) {
            // only zeros were cut off
            return false;
        }
        int chopi = insigni - 1;
        switch( roundingMode ) {
            // Any nonzero cut-off raises the magnitude by one unit at the rounding position.
            case BigDecimal.ROUND_UP:
                return incrementDigits( chopi, digits, incr_only );
            case BigDecimal.ROUND_DOWN:
                // With the rounding position at or before the first integer digit the buffer is
                // all zeros; it is collapsed to a single "0".
                if( insigni <= 0 && digits.length() > 1 ) {
                    digits.setLength( 1 );
                }
                return false;
            case BigDecimal.ROUND_CEILING:
                // The digits hold the magnitude, so for a negative number cutting off already
                // moves toward positive infinity.
                if( signs == minusSign ) {
                    // round down if negative
                    if( insigni <= 0 && digits.length() > 1 ) {
                        digits.setLength( 1 );
                    }
                    return false;
                }
                return incrementDigits( chopi, digits, incr_only );
            case BigDecimal.ROUND_FLOOR:
                // For a positive number cutting off already moves toward negative infinity;
                // negative numbers get a larger magnitude instead.
                if( signs == plusSign ) {
                    // round down if positive
                    if( insigni <= 0 && digits.length() > 1 ) {
                        digits.setLength( 1 );
                    }
                    return false;
                }
                return incrementDigits( chopi, digits, incr_only );
            default:
                // the remaining modes depend on how the cut off digits relate to 5
                switch( indic ) {
                    case SMALLER_THAN_5:
                        if( insigni <= 0 && digits.length() > 1 ) { //insignificant digit is in the integer part
                            digits.setLength( 1 );
                        }
                        return false;
                    case EXACTLY_5:
                        switch( roundingMode ) {
                            case BigDecimal.ROUND_HALF_UP:
                                return incrementDigits( chopi, digits, incr_only );

                            case BigDecimal.ROUND_HALF_DOWN:
                                if( insigni <= 0 && digits.length() > 1 ) { //insignificant digit is in the integer part
                                    digits.setLength( 1 );
                                }
                                return false;

                            case BigDecimal.ROUND_HALF_EVEN:
                                // No digit is kept, so the implied kept digit is 0, which is even.
                                if( chopi < 0 ) {
                                    if( digits.length() > 1 ) { // Preserve zero if needed
                                        digits.setLength( 1 );
                                    }
                                    return false;
                                }
                                // round up only if the last kept digit is odd
                                char digit = digits.charAt( chopi );
                                // The character codes of '0' to '9' have the same parity as the
                                // digits, so testing the char works.
                                if( digit % 2 == 0 ) {
                                    return false;
                                }
                                return incrementDigits( chopi, digits, incr_only );
                            default:
                                return false;
                        }
                    // This also covers a 5 followed by nonzero digits, as truncateDigits reports
                    // it.
                    case LARGER_THAN_5:
                        return incrementDigits( chopi, digits, incr_only );
                    default:
                        break;
                }
                return false;
        }
    }
    
    /**
     * Replaces all digits from digits[insigni] on with zeros and returns an indicator how the removed digits relate to 5.
     * For a negative insigni all digits are removed and the indicator is only zero or not.
     * The buffer digits is changed in place.
     */
    private static final int truncateDigits( StringBuffer digits, int insigni, int indic ) {
    	// The scan runs from the last digit back to insigni, so the result reflects the first
    	// removed digit, raised by one when it is 0 or 5 and anything after it was nonzero.
    	// Removing "502" gives LARGER_THAN_5, "500" EXACTLY_5, "049" SMALLER_THAN_5.
    	if(insigni >= 0) {
	        for( int i = digits.length() - 1; i >= insigni; --i ) {
	            char c = digits.charAt( i );
	            int val = (c < '5') ? (c == '0' ? DECIMAL_ZERO : SMALLER_THAN_5) : (c == '5' ? EXACTLY_5 : LARGER_THAN_5);
	            if( val == DECIMAL_ZERO || val == EXACTLY_5 ) {
	                if( indic > 0 ) {
	                    ++val;
	                }
	            }
	            indic = val;
	            digits.setCharAt( i, '0' );
	        }
    	} else {
    		for( int i = digits.length() - 1; i >= 0; --i ) {
	            char c = digits.charAt( i );
	            int val = (c < '5') ? (c == '0' ? DECIMAL_ZERO : SMALLER_THAN_5) : (c == '5' ? EXACTLY_5 : LARGER_THAN_5);
	            if( val == DECIMAL_ZERO || val == EXACTLY_5 ) {
	                if( indic > 0 ) {
	                    ++val;
	                }
	            }
	            indic = val;
	            digits.setCharAt( i, '0' );
	        }
	        // The whole value lies below the rounding position and is less than half a unit there,
	        // so any nonzero value maps to SMALLER_THAN_5.
	        if( indic != 0 ) {
	            // not zero to return
	            indic = 1;
	        }
		}
        return indic;
    }

    /**
     * Increments the digits beginning at idx. If the carry runs beyond the first digit and carry_only is true,
     * true is returned; otherwise the buffer is extended with a leading '1'. digits is altered in place.
     */
    private static final boolean incrementDigits( int idx, StringBuffer digits, boolean carry_only ) {
        // Carries from idx toward the first digit, turning nines into zeros.
        while( idx >= 0 ) {
            char digit = digits.charAt( idx );
            if( digit != '9' ) {
                digits.setCharAt( idx, (char)(digit + 1) );
                return false;
            }
            // a nine becomes zero and the carry moves on
            digits.setCharAt( idx--, '0' );
        }

        if( carry_only ) {
            // the caller handles the carry
            return true;
        }
        // pad with zeros up to the carry position and prepend the carry
        while( ++idx < 0 ) {
            digits.insert( 0, '0' );
        }
        digits.insert( 0, '1' );
        return false;
    }

    /**
     * Splits a BigDecimal into sign, integer digits and fraction digits.
     */
    private final StringBuffer[] splitBigDecimal( BigDecimal number ) {
        StringBuffer digits;
        StringBuffer fractions;
        // Zero counts as positive.
        StringBuffer signs = number.signum() >= 0 ? plusSign : minusSign;
        number = number.abs();

        // toPlainString avoids exponent notation, e.g. 1E+3 becomes "1000".
        digits = new StringBuffer().append( number.toPlainString() );
        int pointAt = digits.indexOf( "." );
        if( pointAt == -1 ) {
            fractions = new StringBuffer( fractionDigits );
        } else {
            // Fractions longer than fractionDigits are kept here and cut in roundBuffers after
            // rounding.
            fractions = new StringBuffer( digits.substring( pointAt + 1, digits.length() ) );
            digits.setLength( pointAt );
        }

        // fill in missing zeros from fractions.
        for( int i = fractions.length(); i < fractionDigits; ++i ) {
            fractions.append( '0' );
        }

        return new StringBuffer[] { signs, digits, fractions };
    }
    /**
     * Used for BigInteger values of 64 bits or more; the fraction part is all zeros.
     */
    private final StringBuffer[] splitBigInteger( BigInteger number ) {
        StringBuffer digits;
        StringBuffer fractions;
        StringBuffer signs = number.signum() >= 0 ? plusSign : minusSign;
        number = number.abs();

        fractions = new StringBuffer( fractionDigits );
        for( int i = 0; i < fractionDigits; ++i ) {
            fractions.append( '0' );
        }

        digits = new StringBuffer().append( number );

        return new StringBuffer[] { signs, digits, fractions };
    }

    /**
     * Splits a double into sign, integer digits and fraction digits.
     * @param number the number to split
     * @return the sign, integer digits and fraction digits
     */
    private final StringBuffer[] splitDouble( double number ) {
        StringBuffer digits;
        StringBuffer fractions;
        // -0.0 compares >= 0, so negative zero gets the plus marker.
        StringBuffer signs = number >= 0 ? plusSign : minusSign;
        number = number < 0 ? -number : number;

        digits = new StringBuffer().append( number );
        // Double.toString uses exponent notation for very large or small values; those are
        // reformatted with at most 16 fraction digits and a '.' separator regardless of locale, so
        // digits beyond the sixteenth place are rounded off.
        if( digits.indexOf( "E" ) >= 0 ) {
            DecimalFormat decFormat = new DecimalFormat( "#.################" );
            DecimalFormatSymbols dfs = decFormat.getDecimalFormatSymbols();
            dfs.setDecimalSeparator( '.' );
            decFormat.setDecimalFormatSymbols( dfs );
            digits.setLength( 0 ); // Deletes contents
            digits.append( decFormat.format( number ) );
        }
        int pointAt = digits.indexOf( "." );
        if( pointAt == -1 ) {
            fractions = new StringBuffer( fractionDigits );
        } else {
            fractions = new StringBuffer( digits.substring( pointAt + 1, digits.length() ) );
            digits.setLength( pointAt );
        }

        // fill in missing zeros from fractions.
        for( int i = fractions.length(); i < fractionDigits; ++i ) {
            fractions.append( '0' );
        }

        return new StringBuffer[] { signs, digits, fractions };
    }

    /**
     * Splits a long into sign, integer digits and zero fraction digits.
     */
    private final StringBuffer[] splitLong( long number ) {
        StringBuffer digits;
        StringBuffer fractions;
        StringBuffer signs = number >= 0 ? plusSign : minusSign;
        number = number < 0 ? -number : number;

        fractions = new StringBuffer( fractionDigits );
        for( int i = 0; i < fractionDigits; ++i ) {
            fractions.append( '0' );
        }

        digits = new StringBuffer().append( number );

        return new StringBuffer[] { signs, digits, fractions };
    }

    /**
     * An empty buffer counts as all zeros, as the fractions are when fractionDigits is 0.
     */
    private final boolean isAllZeros( StringBuffer digits ) {
        for( int i = 0; i < digits.length(); i++ ) {
            if( digits.charAt( i ) != '0' ) {
                return false;
            }
        }
        return true;
    }

    private final void applyDigitOffset( StringBuffer digits ) {
        if( zeroDigit == 0 ) {
            return;
        }
        int length = digits.length();
        if( length == 0 ) {
            return;
        }
        char[] chars = digits.toString().toCharArray();
        for( int i = 0; i < length; i++ ) {
            chars[i] += zeroDigit;
        }
        digits.replace( 0, length, new String( chars ) );
    }

    /**
     * Takes the digits StringBuffer and inserts the grouping separator between every third position, e.g. '124345679' becomes '124,345,679'.
     */
    private final void insertGrouping( StringBuffer digits ) {
        // run through backwards
        int len = digits.length();
        // Insertion runs right to left so the positions still to visit are not shifted; "1234567"
        // gets separators at 4 and then 1, giving "1,234,567". No separator is placed before the
        // first digit.
        for( int i = len - 3; i > 0; i -= 3 ) {
            digits.insert( i, groupingSeparator );
        }
    }

    /**
     * Format the given format to a StringBuffer.
     * @param buf the StringBuffer to format into
     * @param fbuffers the buffers with the extracted format data. digits is the whole number buffer, fractions holds the fraction digits
     */
    private final StringBuffer assembleNumber( StringBuffer buf, StringBuffer[] fbuffers ) {
        // Rounding comes first so the zero checks below see the rounded value; a number that
        // rounds to zero is treated as zero.
        roundBuffers( fbuffers );

        // true if the zero text is printed instead of the digits
        boolean printZero = false;
        if( isAllZeros( fbuffers[1] ) ) {
            if( isAllZeros( fbuffers[2] ) ) {
                if( stripZeros ) {
                    return buf;
                }
                // zero has no sign
                if( fbuffers[0] == minusSign || invertSign ) {
                    // A value that rounded to zero is printed without a minus sign; under
                    // inversion the minus marker is the unmarked one.
                    fbuffers[0] = invertSign ? minusSign : plusSign;
                }
                // Without zeroText, zero goes through the normal digit path.
                if( zeroText != null ) {
                    printZero = true;
                }
            } else {
                // having shaved off all count digits, there are leading fractions.
                fbuffers[1].setLength( 0 ); // ex. ".1"
                // Example: 0.25 prints as ".25" unless showIntegerZero is set.
                fbuffers[1].append( (showIntegerZero || fractionDigits == 0) ? "0" : "" ); // ex. "0.1"
            }
        }

        StringBuffer prefix = new StringBuffer();
        StringBuffer postfix = new StringBuffer();
        if( !printZero ) {
            applyDigitOffset( fbuffers[1] );
            applyDigitOffset( fbuffers[2] );

            if( useGrouping ) {
                insertGrouping( fbuffers[1] );
            }

            // mark as negative if the minus sign is in use && !invertSign, or plus and invertSign
            if( (fbuffers[0] == minusSign && !invertSign) || (fbuffers[0] == plusSign && invertSign) ) {
                switch( negativeStyle ) {
                    case 0:
                        break;

                    // ex. -100.00
                    case 1:
                        prefix.append( minusSign );
                        break;

                    // ex. 100.00-
                    case 2:
                        postfix.append( minusSign );
                        break;

                    // ex. (100.00)
                    case 3:
                        prefix.append( '(' );
                        postfix.append( ')' );
                        break;

                    default:
                        prefix.append( minusSign );
                        break;

                }
            }
        }

        // The affix is added even when the zero text replaces the digits; the sign marks are not.
        if( affixPosition != 0 ) { // If we HAVE to print this affix:
            // where to put the prefix and suffix relative to the sign data
            switch( affixPlacement ) {
                case 0:
                    prefix.insert( 0, this.prefix + this.suffix );
                    break;

                case 1:
                    prefix.append( this.prefix + this.suffix );
                    break;

                case 2:
                    postfix.append( this.suffix + this.prefix );
                    break;

                case 3:
                    postfix.insert( 0, this.suffix + this.prefix );
                    break;

                default:
                    postfix.append( this.suffix + this.prefix );
                    break;
            }
        }

        buf.append( prefix );

        // append data from all format digit/fraction buffers.
        if( printZero ) {
            buf.append( zeroText );
        } else {
            buf.append( fbuffers[1] );
            // With no fraction digits no decimal separator is printed.
            if( fractionDigits > 0 ) {
                buf.append( decimalSeparator );
                buf.append( fbuffers[2] );
            }
        }

        buf.append( postfix );
        // postcondition: buf = [prefix][digits][decimal point][fractions][postfix]

        return buf;
    }

    /**
     * Formats a Number object by invoking methods appropriate to the Number's runtime type.
     * @param number the number to format
     * @param buffer the buffer to append formatted string to
     * @return a formatted String
     * @exception IllegalArgumentException if number cannot be formatted as a number
     */
    @Override
    public final StringBuffer format( Object number, StringBuffer buffer, FieldPosition position ) {
    	// A BigInteger under 64 bits fits in a long and takes the exact long path; Float and other
    	// Number types go through double.
    	if( number instanceof Long || number instanceof Integer || number instanceof Short || number instanceof Byte || (number instanceof BigInteger && ((BigInteger)number).bitLength() < 64) ) {
            return format( ((Number)number).longValue(), buffer, position );
        }
        else if( number instanceof BigDecimal ) {
            return formatBigDecimal( (BigDecimal)number, buffer, position );
        }
        else if( number instanceof BigInteger ) {
            return formatBigInteger( (BigInteger)number, buffer, position );
        }
        else if( number instanceof java.lang.Number ) {
            return format( ((Number)number).doubleValue(), buffer, position );
        } else {
            throw new IllegalArgumentException( "Cannot format given Object as a Number" );
        }
    }

    /**
     * Format the given long to a StringBuffer.
     */
    @Override
    public final StringBuffer format( long number, StringBuffer buffer, FieldPosition field ) {
        // Any failure is printed and "(Error)" is appended in place of the number instead of
        // throwing.
        try {
            return assembleNumber( buffer, splitLong( number ) );
        } catch( Exception ex ) {
            BaseUtils.printStackTrace( ex );
            return buffer.append( "(Error)" );
        }
    }

    /**
     * Formats a BigDecimal to produce a string.
     * @param number the object to format
     * @param buffer where the text is to be appended
     * @param position not used
     * @return buffer, with the formatted number appended
     */
    public final StringBuffer formatBigDecimal( BigDecimal number, StringBuffer buffer, FieldPosition position ) {
        try {
            return assembleNumber( buffer, splitBigDecimal( number ) );
        } catch( Exception ex ) {
            BaseUtils.printStackTrace( ex );
            return buffer.append( "(Error)" );
        }
    }
    /**
     * Format the given BigInteger to a StringBuffer.
     */
    public final StringBuffer formatBigInteger( BigInteger number, StringBuffer buffer, FieldPosition position ) {
        try {
            return assembleNumber( buffer, splitBigInteger( number ) );
        } catch( Exception ex ) {
            BaseUtils.printStackTrace( ex );
            return buffer.append( "(Error)" );
        }
    }

    /**
     * Format the given double to a StringBuffer.
     */
    @Override
    public final StringBuffer format( double number, StringBuffer buffer, FieldPosition position ) {
        try {
            return assembleNumber( buffer, splitDouble( number ) );
        } catch( Exception ex ) {
            BaseUtils.printStackTrace( ex );
            return buffer.append( "(Error)" );
        }
    }

    /**
     * Parsing is not supported. It always throws UnsupportedOperationException()
     * @return NA
     */
    @Override
    public final Number parse( String source, ParsePosition parsePosition ) {
        throw new UnsupportedOperationException();
    }

    // constants for indicating the relationship between the cut off digits and 5
    private static final int DECIMAL_ZERO	= 0;
    /**
     * The values are ordered so truncateDigits can raise DECIMAL_ZERO to SMALLER_THAN_5 and
     * EXACTLY_5 to LARGER_THAN_5 by adding one; LARGER_THAN_5 must stay one above EXACTLY_5.
     */
    private static final int SMALLER_THAN_5	= 1;
    private static final int LARGER_THAN_5	= 3;
    private static final int EXACTLY_5		= 2;

    // reference count of integer digits for the rounding position
    private static final int MAXLE = 11;
}
