/*
 * Implements a signed decimal number of unlimited length for formula evaluation. It stores a
 * magnitude of big-endian unsigned 32-bit words, a separate sign, a decimal scale and a currency
 * flag. Arithmetic first turns the other operand into a BigNumber through a factory map keyed by
 * class, and falls back to DoubleNumber when no exact conversion exists. Addition, subtraction and
 * multiplication then work on word arrays in place, either on a copy of this number or on the
 * freshly converted operand, with scales aligned by multiplying or dividing by powers of ten.
 * Division, power and modulo run in double arithmetic and convert back through fromDouble when the
 * result has at most seven decimal places. Conversions to long, float, double and String use fast
 * paths for one- or two-word magnitudes and otherwise go through BigInteger and BigDecimal.
 */
package com.inet.report.formula.number;

import com.inet.report.formula.FormulaException;
import com.inet.report.i18n.ErrorCode;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;

import javax.annotation.Nullable;

/**
 * A decimal number with a magnitude of unlimited length and a decimal scale.
 * <p>
 * This implementation uses internally a big-endian array of unsigned int digits and stores the sign separately. So a
 * scale of 5 and a value of 12 is 1200000 in the internal value.
 * <p>
 * <ul>
 * <li>Use special methods for add, subtract and multiply that works with scale!
 * <li>{@link #parse(String, boolean)} uses {@link BigDecimal} if the value does not fit into a long.
 * </ul>
 */
class BigNumber extends FormulaNumber implements Cloneable
{
    /**
     * Cached hashCode; Integer.MIN_VALUE means it has not been computed yet. addFixed,
     * subtractFixed and multiplyFixed reset it before they change the digits.
     */
    private int hashCache = Integer.MIN_VALUE;

    /**
     * Sign of the number. The constructors and setValue make zero positive, and subtractMagnitude
     * and multiplyFixed turn a negative zero result positive; isZero relies on this because it
     * reports false for any negative sign.
     */
    private boolean positive;

    /**
     * Magnitude as big-endian words read as unsigned, so 0x80000000 means 2147483648. The number's
     * value is this magnitude times 10 to the minus scale. After subtraction or multiplication it
     * can carry leading zero words, which equals and compareValue skip.
     */
    private int[] value;

    /**
     * Count of decimal digits after the point: 12 at scale 2 is 0.12. A negative scale appends
     * zeros, so 12 at scale -2 is 1200.
     */
    private int scale;

    /**
     * Currency flag. Results carry it, and multiplyFixed throws when both factors have it set.
     */
    private boolean currency;
    
    /**
     * Digit array for zeros made by the int constructor and setValue. It has no elements, so no
     * instance can write into it, and addDigits swaps in a clone of a longer operand before adding
     * anything.
     */
    private static final int[] ZERO_DIGITS = new int[0];

    /**
     * Exact powers 10^0 through 10^7, indexed by scale. fromDouble uses them as trial multipliers,
     * and longValue and doubleValue use them to remove a scale.
     */
    private static final double[] POWERS_OF_TEN_DOUBLE = new double[]{ 1d, 10d, 100d, 1000d, 10000d, 100000d, 1E6, 1E7 };

    /**
     * Largest scale one lookup can remove. doubleValue strips larger scales in steps of seven
     * digits by dividing by LARGEST_POWER_DOUBLE, which is 10^7.
     */
    private static final int MAX_POWER_INDEX_DOUBLE = POWERS_OF_TEN_DOUBLE.length - 1;

    private static final double LARGEST_POWER_DOUBLE = POWERS_OF_TEN_DOUBLE[MAX_POWER_INDEX_DOUBLE];

    /**
     * Float counterparts of the double powers, used only by floatValue.
     */
    private static final float[] POWERS_OF_TEN_FLOAT = new float[]{ 1f, 10f, 100f, 1000f, 10000f, 100000f, 1E6f, 1E7f };

    private static final int MAX_POWER_INDEX_FLOAT = POWERS_OF_TEN_FLOAT.length - 1;

    private static final double LARGEST_POWER_FLOAT = POWERS_OF_TEN_FLOAT[MAX_POWER_INDEX_FLOAT];

    /**
     * Creates a BigNumber from an integer value.
     * 
     * @param value the integer.
     */
    private BigNumber( int value )
    {
        if( value == 0 )
        {
            positive = true;
            this.value = ZERO_DIGITS;
            return;
        }

        this.value = new int[1];

        // Scale stays 0 and currency stays false. For Integer.MIN_VALUE the negation overflows
        // back to 0x80000000, which read unsigned is the correct magnitude 2^31.
        if( value < 0 )
        {
            this.value[0] = -value;
            positive = false;
        } else
        {
            this.value[0] = value;
            positive = true;
        }
    }

    /**
     * Creates a BigNumber from an unscaled long value.
     * 
     * @param unscaledValue the unscaled long.
     */
    private BigNumber( long unscaledValue )
    {
        setValue( unscaledValue );
    }

    /**
     * Creates a BigNumber from an unscaled long value.
     * 
     * @param unscaledValue the unscaled long.
     * @param scale the scale.
     */
    private BigNumber( long unscaledValue, int scale )
    {
        // The long is the unscaled value, so 12345 with scale 2 stands for 123.45.
        setValue( unscaledValue );
        this.scale = scale;
    }

    /**
     * Filled by getConverters during static initialization. At that point the field is still null,
     * so the call builds the map, stores it and returns it, and the same map is then assigned
     * again.
     */
    private static HashMap<Class<? extends Number>, NumberFactory> CLASS_CONVERTERS = getConverters();

    @SuppressWarnings("boxing")
    static HashMap<Class<? extends Number>, NumberFactory> getConverters()
    {
        // Maps an operand's exact runtime class to a factory that turns it into a BigNumber.
        // toFixed looks up getClass, so subclasses of these types are not found and take the
        // double fallback.
        if( CLASS_CONVERTERS == null )
        {
            CLASS_CONVERTERS = new HashMap<Class<? extends Number>, NumberFactory>();
            // This factory hands back the very same instance. That is why add, subtract and
            // multiply check b == v and work on a duplicate before mutating anything.
            CLASS_CONVERTERS.put( BigNumber.class, new NumberFactory()
            {
                BigNumber fromNumber( Number v )
                {
                    return (BigNumber)v;
                }

                BigNumber fromNumberWithFlag( Number v, boolean isCurrency )
                {
                    if( ((BigNumber)v).isCurrency() == isCurrency )
                    {
                        return (BigNumber)v;
                    }
                    // A different flag yields a duplicate, so the argument's own flag is never
                    // changed.
                    BigNumber c = ((BigNumber)v).duplicate();
                    c.currency = isCurrency;
                    return c;
                }

                @Override
                FormulaNumber wrapWithFlag( Number v, boolean isCurrency )
                {
                    return fromNumberWithFlag( v, isCurrency );
                }

                @Override
                FormulaNumber wrap( Number v )
                {
                    return fromNumber( v );
                }
            } );
            // One factory serves Integer, Short and Byte. Each is widened through intValue into a
            // single-word BigNumber at scale 0.
            NumberFactory intA = new NumberFactory()
            {
                BigNumber fromNumber( Number v )
                {
                    return new BigNumber( v.intValue() );
                }

                BigNumber fromNumberWithFlag( Number v, boolean isCurrency )
                {
                    BigNumber c = new BigNumber( v.intValue() );
                    c.currency = isCurrency;
                    return c;
                }

                @Override
                FormulaNumber wrapWithFlag( Number v, boolean isCurrency )
                {
                    return fromNumberWithFlag( v, isCurrency );
                }

                @Override
                FormulaNumber wrap( Number v )
                {
                    return fromNumber( v );
                }
            };
            CLASS_CONVERTERS.put( Integer.class, intA );
            CLASS_CONVERTERS.put( Short.class, intA );
            CLASS_CONVERTERS.put( Byte.class, intA );
            // Longs keep their full value and are split into one or two words by setValue.
            CLASS_CONVERTERS.put( Long.class, new NumberFactory()
            {
                BigNumber fromNumber( Number v )
                {
                    return new BigNumber( v.longValue() );
                }

                BigNumber fromNumberWithFlag( Number v, boolean isCurrency )
                {
                    BigNumber c = new BigNumber( v.longValue() );
                    c.currency = isCurrency;
                    return c;
                }

                @Override
                FormulaNumber wrapWithFlag( Number v, boolean isCurrency )
                {
                    return fromNumberWithFlag( v, isCurrency );
                }

                @Override
                FormulaNumber wrap( Number v )
                {
                    return fromNumber( v );
                }
            } );
            // Double and Float share this factory. fromDouble returns null when no scale up to 7
            // makes the value whole, so wrap can yield null; Float 0.1f, for example, widens to
            // 0.10000000149011612 and finds no scale.
            NumberFactory doubleA = new NumberFactory()
            {
                BigNumber fromNumber( Number v )
                {
                    return BigNumber.fromDouble( v.doubleValue(), false );
                }

                BigNumber fromNumberWithFlag( Number v, boolean isCurrency )
                {
                    return BigNumber.fromDouble( v.doubleValue(), isCurrency );
                }

                @Override
                FormulaNumber wrapWithFlag( Number v, boolean isCurrency )
                {
                    return fromNumberWithFlag( v, isCurrency );
                }

                @Override
                FormulaNumber wrap( Number v )
                {
                    return fromNumber( v );
                }
            };
            CLASS_CONVERTERS.put( Double.class, doubleA );
            CLASS_CONVERTERS.put( Float.class, doubleA );
            // BigDecimal keeps its exact unscaled digits and scale. wrapWithFlag sets the flag
            // directly on the new instance.
            CLASS_CONVERTERS.put( BigDecimal.class, new NumberFactory()
            {

                BigNumber fromNumber( Number v )
                {
                    return new BigNumber( (BigDecimal)v );
                }

                @Override
                FormulaNumber wrapWithFlag( Number v, boolean isCurrency )
                {
                    BigNumber t = new BigNumber( (BigDecimal)v );
                    t.currency = isCurrency;
                    return t;
                }

                @Override
                FormulaNumber wrap( Number v )
                {
                    return fromNumber( v );
                }
            } );
        }
        return CLASS_CONVERTERS;
    }

    private BigNumber( BigDecimal bigDecimalValue )
    {
        // BigInteger.toByteArray returns a fresh big-endian two's complement array, which
        // setFromBytes may negate in place.
        setFromBytes( bigDecimalValue.unscaledValue().toByteArray() );
        scale = bigDecimalValue.scale();
    }

    /**
     * Set the numeric value of this object.
     * 
     * @param unscaledValue the unscaled long.
     */
    private void setValue( long unscaledValue )
    {
        // Overwrites the sign and digits only; scale and currency are left as they were.
        if( unscaledValue == 0L )
        {
            this.positive = true;
            this.value = ZERO_DIGITS;
            return;
        }

        int hi;
        int lo;

        if( unscaledValue == Long.MIN_VALUE )
        { // min is a special case (-min == min)
            hi = Integer.MIN_VALUE;
            lo = 0;
            positive = false;
        } else if( unscaledValue < 0 )
        {
            // Negation gives the magnitude, which is then split into high and low words: -5 gives
            // hi 0 and lo 5, stored as [5].
            hi = (int)( -unscaledValue >> 32 );
            lo = (int)-unscaledValue;
            positive = false;
        } else
        {
            hi = (int)(unscaledValue >> 32);
            lo = (int)unscaledValue;
            positive = true;
        }

        if( hi == 0 )
        { // build most compact rep
            value = new int[1];
            value[0] = lo;
        } else
        {
            // 2^32 + 7 needs both words and becomes [1, 7].
            value = new int[2];
            value[0] = hi;
            value[1] = lo;
        }
    }

    /**
     * Set the internal array from a two's complement byte array.
     * 
     * @param bytes the byte array.
     */
    private void setFromBytes( byte[] bytes )
    {
        int bytesLen = bytes.length;
        int i = bytes.length;
        // Each word takes four bytes, counted from the least significant end. Five bytes fill two
        // words: the last four bytes form value[1] and the first byte forms value[0].
        value = new int[(i + 3) / 4];
        // A negative top byte marks a negative two's complement number, and negating it in place
        // leaves the magnitude bytes. For -128 the single byte 0x80 negates to 0x80 again, and
        // reading it masked with 0xff gives 128.
        if( bytes[0] < 0 )
        {
            negateBytes( bytes );
            positive = false;
        } else
        {
            positive = true;
        }

        for( i = value.length - 1; i >= 0; i-- )
        {
            int bytesDone = 0;
            int number = 0;
            // bytesLen walks backwards across all the words, so a top word with fewer than four
            // bytes left takes only those.
            while( bytesDone < 4 && 0 < bytesLen )
            {
                bytesLen--;
                number |= (bytes[bytesLen] & 0xff) << (8 * bytesDone++);
            }
            value[i] = number;
        }
    }

    /**
     * Adds the value of val to this BigNumber.
     * 
     * @param val Value to be added to this BigNumber
     * @return this
     */
    private BigNumber addFixed( BigNumber val )
    {
        // Aligns both operands to the larger scale before adding words. For 1.5 (15, scale 1) plus
        // 0.25 (25, scale 2), this is raised to 150 at scale 2 and 25 is added, giving 175, that
        // is 1.75.
        this.hashCache = Integer.MIN_VALUE;
        if( val.scale < scale )
        {
            // The clone leaves val's digits unchanged, because scaleArray multiplies in place.
            addDigits( val.positive, scaleArray( val.value.clone(), scale - val.scale ) );
        } else if( val.scale > scale )
        {
            setScale( val.scale );
            addDigits( val.positive, val.value );
        } else
        {
            addDigits( val.positive, val.value );
        }
        return this;
    }

    /**
     * Adds the contents of the array opDigits to this BigNumber with sign = opSignum.
     * 
     * @param opSignum the sign of the digits, <code>true</code> if positive.
     * @param opDigits Array with digits to be added to this BigNumber.
     */
    private void addDigits( boolean opSignum, int[] opDigits )
    {
        boolean swapD;
        // Swapping makes value the longer array, so the magnitude helpers can walk both arrays
        // from the end and the loop ends before j drops below zero. The signs swap too, so each
        // sign stays with its digits. The operand is cloned because it becomes this number's array
        // and is then written in place.
        if( opDigits.length > value.length )
        { // Swap if op. is longer
            int[] tmp = opDigits.clone();
            opDigits = value;
            value = tmp;
            swapD = this.positive;
            this.positive = opSignum;
            opSignum = swapD;
        }

        // Computes value plus or minus opDigits. subtractMagnitude fixes the sign when the
        // operand's magnitude was the larger one.
        if( this.positive != opSignum )
        { // Signs are different, perform subtraction
            subtractMagnitude( opDigits );
        } else
        { // Signs are the same, perform addition
            addMagnitude( opDigits );
        }
    }

    /** Add magnitude of this <code>BigNumber</code> with <code>val</code>. */
    private void addMagnitude( int[] val )
    {
        // Requires value to be at least as long as val. Words are added from the least significant
        // end, and the carry rides in the high half of a long.
        boolean carryD = false;
        int j = this.value.length;
        int k = val.length;
        long word;
        long carry = 0L;
        while( k > 0 )
        {
            // The carry is the top 32 bits of the previous 64-bit sum, which is at most 1.
            word = (this.value[--j] & 0xffffffffL) + (val[--k] & 0xffffffffL) + (carry >>> 32);
            carry = word;
            this.value[j] = (int)word;
        }

        carryD = (carry >>> 32) != 0L;

        // Propagate the carry
        while( j > 0 && carryD )
        {
            // Adds 1 to each higher word until one of them does not wrap to zero.
            carryD = (value[--j] = this.value[j] + 1) == 0;
        }

        if( carryD )
        { // Result must be grown
            // This happens only when every word overflowed: [0xffffffff] + [1] becomes [1, 0].
            this.value = prependDigit( this.value, 1 );
        }
    }

    /**
     * Returns a new array one word longer, with the given word as the most significant.
     */
    private static int[] prependDigit( int[] src, int prependedDigit )
    {
        int[] result = new int[src.length + 1];
        result[0] = prependedDigit;
        System.arraycopy( src, 0, result, 1, src.length );
        return result;
    }

    /** Subtracts val from this BigNumber and returns this. */
    private BigNumber subtractFixed( BigNumber val )
    {
        // Aligns scales as addFixed does, but inverts the operand's sign, so this - val is
        // computed as this + (-val).
        this.hashCache = Integer.MIN_VALUE;
        if( val.scale < scale )
        {
            addDigits( !val.positive, scaleArray( val.value.clone(), scale - val.scale ) );
            return this;
        } else if( val.scale > scale )
        {
            setScale( val.scale );
        }
        addDigits( !val.positive, val.value );
        return this;
    }

    /** Subtract magnitude of this <code>BigNumber</code> with <code>val</code>. */
    private void subtractMagnitude( int[] val )
    {
        // Requires value to be at least as long as val. The signed shift keeps a borrow as -1 in
        // the high half, and the next word adds it. Example: [1, 0] - [0, 1] stores 0xffffffff in
        // the low word, then 1 - 0 - 1 = 0 in the high word, giving 2^32 - 1.
        boolean borrowD = false;
        int j = this.value.length;
        int k = val.length;
        long word;
        long borrow = 0L;
        while( k > 0 )
        {
            word = (this.value[--j] & 0xffffffffL) - (val[--k] & 0xffffffffL) + (borrow >> 32);
            borrow = word;
            this.value[j] = (int)word;
        }

        borrowD = (borrow >> 32) != 0L;

        // Propagate the borrow
        while( j > 0 && borrowD )
        {
            // Subtracts 1 from each higher word until one of them does not wrap to -1.
            borrowD = (this.value[--j] = this.value[j] - 1) == -1;
        }

        // A borrow out of the top word means val was larger, and value now holds the two's
        // complement of the difference. Inverting every word and negating the lowest restores the
        // magnitude, and the sign flips. Example: 1 - 2 leaves [0xffffffff], which negates to [1]
        // with the sign flipped.
        if( borrowD )
        { // Result must be negated
            this.positive = !positive;
            k = this.value.length - 1;
            for( j = 0; j <= k; j++ )
            {
                this.value[j] = ((j == k) ? -this.value[j] : ~this.value[j]);
            }
            // Propagate the carry of the negation
            while( k > 0 && this.value[k] == 0 )
            {
                this.value[--k]++;
            }
        } else if( !positive )
        {
            // Check whether the result is zero
            for( j = 0; j < this.value.length; j++ )
            {
                if( this.value[j] != 0 )
                {
                    return;
                }
            }
            // The number is zero. Set sign to true;
            this.positive = true;
        }
    }

    /**
     * Multiplies this BigNumber with val and returns the result.
     * 
     * @param val Value to multiply this BigNumber with.
     * @return this * val
     * @throws FormulaException if multiply to currencys.
     */
    private BigNumber multiplyFixed( BigNumber val ) throws FormulaException
    {
        // Changes the receiver's scale and currency, and on the multi-word path its digit array
        // too. The public methods therefore call it only on a duplicate or on a freshly converted
        // operand. Scales add: 1.5 (15, scale 1) times 0.25 (25, scale 2) is 375 at scale 3, that
        // is 0.375.
        this.hashCache = Integer.MIN_VALUE;
        // The product keeps currency if either factor has it; two currency factors throw.
        if( currency )
        {
            if( val.currency )
            {
                throw FormulaException.create( ErrorCode.CurrencyMultiply, null );
            }
        } else
        {
            currency = val.currency;
        }
        // A single-word factor needs only one pass in place, and a zero result is forced positive.
        if( val.value.length == 1 )
        {
            multiplyByLong( val.value[0] & 0xffffffffL );
            this.scale += val.scale;
            this.positive = !(this.positive ^ val.positive) || isZeroArray( this.value );
            return this;
        }

        // Long multiplication word by word. For each word of val, from least significant up, a
        // copy of this times that word is added to result. this.value then gets a zero word
        // appended, which shifts it left by 32 bits for the next word. For val [a, b] this sums
        // this*b and (this<<32)*a. The += also changes this.scale.
        final BigNumber result = new BigNumber( 0L, this.scale += val.scale );
        for( int i = val.value.length - 1; i >= 0; i-- )
        {
            BigNumber mult = duplicate();
            mult.multiplyByLong( val.value[i] & 0xffffffffL );
            if( i != 0 )
            {
                int[] newValue = new int[this.value.length + 1];
                System.arraycopy( this.value, 0, newValue, 0, this.value.length );
                this.value = newValue;
            }
            // result collects magnitudes only, and its sign is set after the loop. The first add
            // into its empty zero array swaps in a clone of mult's digits.
            result.addDigits( true, mult.value );
        }

        result.positive = !(this.positive ^ val.positive) || isZeroArray( result.value );
        result.currency = currency;
        return result;
    }

    /** Returns true if all words of the given digits are zero. */
    private static boolean isZeroArray( int[] opDigits )
    {
        for( int w : opDigits )
        {
            if( w != 0 )
            {
                return false;
            }
        }
        // An empty array counts as zero.
        return true;
    }

    /**
     * Multiplies this <code>BigNumber</code> with an <code>long</code> value.
     * 
     * @param l Value to multiply this <code>BigNumber</code> with.
     */
    private void multiplyByLong( long l )
    {
        // Reassigns value because a final carry produces a longer array.
        this.value = multiplyArray( this.value, l );
    }

    /**
     * Multiplies an int-array with an <code>long</code> value.
     * 
     * @param val the digits to multiply, modified in place.
     * @param l the factor.
     * @return val * l
     */
    private static int[] multiplyArray( int[] val, long l )
    {
        // Works from the least significant word. Each 64-bit product plus carry leaves its low
        // word in place and passes the high 32 bits on. For factors below 2^32 the sum stays below
        // 2^64, so reading it unsigned with >>> is exact. Example: [0xffffffff] * 2 becomes [1,
        // 0xfffffffe].
        long word;
        long carry = 0L;

        for( int j = val.length - 1; j >= 0; j-- )
        {
            word = (val[j] & 0xffffffffL) * l + carry;
            val[j] = (int)word;
            carry = word >>> 32;
        }

        if( carry > 0L )
        {
            // Prepend result[idx] by the number carry
            return prependDigit( val, (int)carry );
        }
        return val;
    }

    /**
     * Divides an int-array with an <code>int</code> value and returns the rounded result.
     * 
     * @param opDigits Value to divide with 'intVal'.
     * @return opDigits / intVal
     */
    @SuppressWarnings("javadoc")
    private static int[] divideArray( int[] opDigits, int intVal )
    {
        // A divisor of 1 returns the same array untouched, which is the case scaleArray reaches
        // for a zero scale change.
        if( intVal == 1 )
        {
            return opDigits;
        }
        int size = opDigits.length;
        long result;

        long rest = 0L;
        // Long division in place, starting at the most significant word. Each remainder moves into
        // the high half to join the next word.
        for( int i = 0; i < size; i++ )
        {
            result = (opDigits[i] & 0xffffffffL) + rest;
            opDigits[i] = (int)(result / intVal);
            rest = result % intVal;
            rest <<= 32;
        }

        // One more step turns the final remainder into a fraction in units of 2^-32, where
        // 2147483648 is exactly one half. Above half rounds up. Exactly half rounds up only when
        // the lowest quotient word % 2 is 1. Example: 1250 / 100 is 12 with a half left, and 12
        // stays 12; 1350 / 100 becomes 14.
        result = rest / intVal;
        if( result > 2147483648L || (result == 2147483648L && opDigits[size - 1] % 2 == 1) )
        {
            // Round up
            boolean carryD = true;
            int m = size - 1;
            while( m >= 0 && carryD )
            {
                carryD = ++opDigits[m--] == 0;
            }
        }
        // Removes at most one leading zero word.
        if( size > 1 && opDigits[0] == 0 )
        {
            // Move One Index down, removing an unnecessary zero
            // result will be one index smaller
            int[] result2 = new int[size - 1];
            System.arraycopy( opDigits, 1, result2, 0, size - 1 );
            return result2;
        }
        return opDigits;
    }

    @SuppressWarnings("javadoc")
    private void setScale( int scale )
    {
        // Multiplies the digits by 10^(new - old), so raising the scale keeps the value exact.
        // Lowering it divides and rounds: 1.25 (125, scale 2) at scale 1 becomes 12, because the
        // tie 12.5 keeps the even 12.
        value = scaleArray( value, scale - this.scale );
        this.scale = scale;
    }

    /** Multiplies the digits with 10 to the power of the given scale difference, divides for a negative difference. */
    @SuppressWarnings("javadoc")
    private static int[] scaleArray( int[] opDigits, int newScale )
    {
        // Gathers factors of 10 into one int until it reaches 10^9, the largest power of ten an
        // int can hold, and applies it in one pass. A change of 11 multiplies by 10^9 and then by
        // 100. A change of -11 divides the same way, and each division rounds on its own. The
        // input array is modified in place.
        int tempScale = 1;
        if( newScale > 0 )
        {
            while( newScale > 0 )
            {
                tempScale *= 10;
                if( tempScale == 1000000000 )
                {
                    opDigits = multiplyArray( opDigits, tempScale );
                    tempScale = 1;
                }
                newScale--;
            }
            return multiplyArray( opDigits, tempScale );
        }
        while( newScale < 0 )
        {
            tempScale *= 10;
            if( tempScale == 1000000000 )
            {
                opDigits = divideArray( opDigits, tempScale );
                tempScale = 1;
            }
            newScale++;
        }
        return divideArray( opDigits, tempScale );
    }

    /** Negates a byte array. */
    private static void negateBytes( byte[] opDigits )
    {
        // Two's complement negation in place: every byte is inverted except the last, which is
        // negated. A zero last byte stays zero, and the +1 carries upward through the loop below.
        // Callers pass only nonzero content: setFromBytes does so when the top byte is negative,
        // and toByteArray after returning early for zero.
        int j = opDigits.length - 1;
        int k = 0;
        while( k <= j )
        {
            opDigits[k] = (byte)((k == j) ? -opDigits[k] : ~opDigits[k]);
            k++;
        }

        // Propagate the carry
        while( opDigits[j] == 0 )
        {
            opDigits[--j]++;
        }

    }

    /** Returns a byte array with the value of this BigNumber. */
    private byte[] toByteArray()
    {
        int i = 0;
        int j = 0;
        // Skips leading zero words; an all-zero magnitude returns the single byte 0.
        while( i < value.length && value[i] == 0 )
        {
            i++;
        }
        if( i == value.length )
        {
            return new byte[1];//zero
        }

        byte[] byteRepresentation;
        // A top word with its high bit set would read as negative in two's complement, so four
        // zero bytes go in front: [0x80000000] becomes 00 00 00 00 80 00 00 00.
        if( value[i] < 0 )
        {
            byteRepresentation = new byte[(value.length - i) * 4 + 4];
            j = 4;
        } else
        {
            byteRepresentation = new byte[(value.length - i) * 4];
        }
        for( j = j; i <= value.length - 1; i++ )
        {
            int k = value[i];
            byteRepresentation[j++] = (byte)(k >> 24);
            byteRepresentation[j++] = (byte)(k >> 16);
            byteRepresentation[j++] = (byte)(k >> 8);
            byteRepresentation[j++] = (byte)k;
        }
        // Negative numbers are turned into two's complement, the form new BigInteger(byte[])
        // reads.
        if( !positive )
        {
            negateBytes( byteRepresentation );
        }
        return byteRepresentation;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int intValue()
    {
        // Narrows the long result, so values outside int range keep only their low 32 bits.
        return (int)longValue();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long longValue()
    {
        // Returns 0 early, before any array indexing.
        if( isZero() )
        {
            return 0L;
        }

        // Only scales 0 through 7 have a POWERS_OF_TEN_DOUBLE entry to divide by; other scales go
        // straight to the general path.
        if( scale < 0 || scale > MAX_POWER_INDEX_DOUBLE )
        {
            // no speed up
        } else
        {
            if( value.length == 1 && value[0] > 0 )
            {
                // The cast truncates toward zero. Example: [12345] at scale 2 gives 123.45, then
                // 123. The two-word case needs value[0] >= 0 so the combined long stays
                // non-negative.
                return (long)((value[0] / POWERS_OF_TEN_DOUBLE[scale]) * (positive ? 1 : -1));
            }
            else if( value.length == 1 )
            {
                // A single word with its high bit set is read unsigned: [0xffffffff] at scale 0
                // gives 4294967295, not -1.
                return (long)(((value[0] & 0xffffffffL) / POWERS_OF_TEN_DOUBLE[scale]) * (positive ? 1 : -1));
            }
            else if( value.length == 2 && value[0] >= 0 )
            {
                // Two words join into one long of up to 63 bits. A top word with its high bit set
                // goes to the general path instead.
                return (long)((((((long)value[0])<<32) | (value[1] & 0xffffffffL)) / POWERS_OF_TEN_DOUBLE[scale]) * (positive ? 1 : -1));
            }
        }
        
        // Other scales retry on a copy at scale 0, with the fraction dropped toward zero. At scale 0,
        // magnitudes not caught by the fast paths saturate to Long.MAX_VALUE or Long.MIN_VALUE.
        if( scale != 0 )
        {
            // Example: 5 at scale -2 is 500. BigDecimal.setScale(0) gives the unscaled value 500,
            // and the copy at scale 0 returns it through the single-word path.
            BigNumber copy = new BigNumber( new BigDecimal( new BigInteger( toByteArray() ), scale ).setScale( 0, BigDecimal.ROUND_DOWN ) );
            return copy.longValue();
        }

        // value does not fit into a long
        return positive ? Long.MAX_VALUE : Long.MIN_VALUE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public float floatValue()
    {
        // Uses the same word fast paths as doubleValue. Longer magnitudes, and two-word magnitudes
        // whose top word is not positive, go through BigDecimal.
        if( isZero() )
        {
            return 0f;
        }

        float dv;
        if( value.length == 1 )
        { // just a single integer
            dv = value[0] & 0xffffffffL;
        } else if( value.length == 2 && value[0] > 0 )
        { // just a long
            dv = (((long)value[0])<<32) | (value[1] & 0xffffffffL);
        } else
        { // use BigInteger
            return new BigDecimal( new BigInteger( toByteArray() ), scale ).floatValue();
        }

        // apply scale
        int sc;
        // Removes the scale in chunks of seven digits. Scale 9 divides once by 10^7 and then by
        // 100. Scale -3 multiplies by 10^7 and then divides by 10^4, a net factor of 1000.
        for( sc = scale; sc >= MAX_POWER_INDEX_FLOAT; sc -= MAX_POWER_INDEX_FLOAT )
        {
            dv /= LARGEST_POWER_FLOAT;
        }
        for( ; sc < 0; sc += MAX_POWER_INDEX_FLOAT )
        {
            dv *= LARGEST_POWER_FLOAT;
        }
        return dv / POWERS_OF_TEN_FLOAT[sc] * (positive ? 1 : -1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double doubleValue()
    {
        // Same structure as floatValue in double precision: one word, or two words with a positive
        // top word, convert without BigDecimal.
        if( isZero() )
        {
            return 0d;
        }

        double dv;
        if( value.length == 1 )
        { // just a single integer
            dv = value[0] & 0xffffffffL;
        } else if( value.length == 2 && value[0] > 0 )
        { // just a long
            dv = (((long)value[0])<<32) | (value[1] & 0xffffffffL);
        } else
        { // use BigInteger
            return new BigDecimal( new BigInteger( toByteArray() ), scale ).doubleValue();
        }

        // apply scale
        int sc;
        // Scale 3 skips both loops and divides once by 1000; the sign is applied last.
        for( sc = scale; sc >= MAX_POWER_INDEX_DOUBLE; sc -= MAX_POWER_INDEX_DOUBLE )
        {
            dv /= LARGEST_POWER_DOUBLE;
        }
        for( ; sc < 0; sc += MAX_POWER_INDEX_DOUBLE )
        {
            dv *= LARGEST_POWER_DOUBLE;
        }
        return dv / POWERS_OF_TEN_DOUBLE[sc] * (positive ? 1 : -1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        // Writes the unsigned magnitude as decimal digits, then places the point according to the
        // scale.
        StringBuilder normalizedValue = new StringBuilder();
        if( isZero() )
        {
            normalizedValue.append( '0' );
        } else if( value.length == 1 && value[0] > 0 )
        {
            normalizedValue.append( Integer.toString( value[0] ) );
        } else if( value.length == 1 )
        {
            normalizedValue.append( Long.toString( value[0] & 0xffffffffL ) );
        } else if( value.length == 2 && value[0] > 0 )
        { // just a long
            normalizedValue.append( Long.toString( (((long)value[0])<<32) | (value[1] & 0xffffffffL) ) );
        } else
        { // use BigInteger
            // Longer magnitudes use BigDecimal.toString, which writes negative scales in its own
            // exponent form.
            return new BigDecimal( new BigInteger( toByteArray() ), scale ).toString();
        }

        if( scale > 0 )
        {
            // Pads with leading zeros until a digit can stand before the point: 5 at scale 3
            // becomes 0005 and then 0.005, and zero at scale 2 gives 0.00.
            while( normalizedValue.length() <= scale )
            {
                normalizedValue.insert( 0, '0' );
            }
            normalizedValue.insert( normalizedValue.length() - scale, '.' );
        }
        // A negative scale becomes an exponent: 12 at scale -2 prints 12.0E2, while zero prints
        // plain 0.
        if( scale < 0 && !(normalizedValue.length() == 1 && normalizedValue.charAt( 0 ) == '0') )
        {
            normalizedValue.append( ".0E" ).append( -scale );
        }
        if( !positive )
        {
            normalizedValue.insert( 0, '-' );
        }
        return normalizedValue.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object x )
    {
        // Compares numeric values and ignores currency. Differing scales are aligned first, so 1.5
        // (15, scale 1) equals 1.50 (150, scale 2).
        if( (x instanceof BigNumber) == false )
        {
            return false;
        }

        BigNumber xDec = (BigNumber)x;

        if( positive != xDec.positive )
        {
            return false;
        }

        if( scale == xDec.scale )
        {
            int[] xValue = xDec.value;
            int xLen = this.value.length;
            int yLen = xValue.length;
            int cmpLen = Math.min( xLen, yLen );
            // Compares words aligned from the least significant end. Any leading words beyond the
            // shorter array must be zero, which allows for leading zero words left by subtraction.
            for( int i = 1; i <= cmpLen; i++ )
            {
                if( this.value[xLen - i] != xValue[yLen - i] )
                {
                    return false;
                }
            }
            if( this.value.length > xValue.length )
            {
                for( int i = this.value.length - cmpLen; i > 0; )
                {
                    if( this.value[--i] != 0 )
                    {
                        return false;
                    }
                }
            } else if( this.value.length < xValue.length )
            {
                for( int i = xValue.length - cmpLen; i > 0; )
                {
                    if( xValue[--i] != 0 )
                    {
                        return false;
                    }
                }
            }
            return true;
        }

        // Raises the smaller scale on a copy, which multiplies exactly, and recurses with equal
        // scales.
        if( scale >= xDec.scale )
        {
            BigNumber _xDec = xDec.duplicate();
            _xDec.setScale( scale );
            return equals( _xDec );
        }

        BigNumber _xDec = duplicate();
        _xDec.setScale( xDec.scale );
        return xDec.equals( _xDec );
    }

    /**
     * Returns
     * <ul>
     * <li>-1 if this BigNumber is less than val.
     * <li>0 if this BigNumber is equal than val.
     * <li>+1 if this BigNumber is greater than val.
     * </ul>
     */
    public int compareValue( FormulaNumber v )
    {
        if( v.getClass() != BigNumber.class )
        {
            // Any FormulaNumber class other than BigNumber is compared through doubleValue.
            return Double.compare( doubleValue(), v.doubleValue() );
        }
        BigNumber val = (BigNumber)v;
        if( positive != val.positive )
        {
            return positive ? 1 : -1;
        }

        // Signs are the same and both numbers have the same scale
        if( scale == val.scale )
        {
            int[] aVal;
            int alen;
            int blen;
            int cmp;
            aVal = val.value;
            alen = this.value.length;
            blen = aVal.length;
            cmp = Math.min( alen, blen );
            // A nonzero word in the longer array's extra leading part makes that magnitude larger,
            // and for negative numbers the order flips.
            if( alen > blen )
            {
                for( int i = alen - cmp; i > 0; )
                {
                    if( this.value[--i] != 0 )
                    {
                        return positive ? 1 : -1;
                    }
                }
            } else if( alen < blen )
            {
                for( int i = blen - cmp; i > 0; )
                {
                    if( aVal[--i] != 0 )
                    {
                        return positive ? -1 : 1;
                    }
                }
            }
            // Starting at the most significant common word, the first difference decides. Masking
            // into longs compares unsigned, so 0x80000000 counts as larger than 1.
            for( int i = cmp; i > 0; i-- )
            {
                if( this.value[alen - i] != aVal[blen - i] )
                {
                    int compare = Long.compare( this.value[alen - i] & 0xffffffffL, aVal[blen - i] & 0xffffffffL );
                    return positive ? compare : -compare;
                }

            }
            return 0;
        }

        // Scalefactors are NOT equal. Normalize numbers and check again.
        if( scale >= val.scale )
        {
            // The smaller scale is raised on a copy, so no digits are rounded away before
            // comparing again.
            BigNumber temp;
            // 'this' has a greater scale than 'val'.
            temp = val.duplicate();
            temp.setScale( this.scale );
            return compareValue( temp );
        }

        // (scale < val.scale)
        // 'val' has a greater scale than 'this'
        BigNumber temp;
        temp = this.duplicate();
        temp.setScale( val.scale );
        return temp.compareValue( val );
    }

    @Override
    public int hashCode()
    {
        // Hashes the float value, so 1.5 and 1.50, which equals treats as equal, get the same
        // hash. The result is cached until an arithmetic helper resets it.
        if( hashCache == Integer.MIN_VALUE )
        {
            hashCache = Float.floatToIntBits( floatValue() );
        }

        return hashCache;
    }

    /**
     * Create a BigNumber from a string.
     * 
     * @param s the string with a number.
     * @param currency <code>true</code> if it is currency.
     * @return the new generated number.
     */
    @SuppressWarnings("unused")
    static BigNumber parse( String s, boolean currency )
    {
        try
        {
            // Tries an exact long parse first. An exponent is subtracted from the scale, and each
            // digit after the point adds one. For "1.25E3" the exponent gives scale -3, the two
            // fraction digits make it -1, and 125 at scale -1 is 1250.
            int pos = s.indexOf( 'e' );
            if( pos < 0 )
            {
                pos = s.indexOf( 'E' );
            }
            int newScale;
            String number;
            if( pos < 0 )
            {
                newScale = 0;
                number = s;
            } else
            {
                newScale = -Integer.parseInt( s.substring( pos + 1 ) );
                number = s.substring( 0, pos );
            }
            pos = number.indexOf( '.' );
            if( pos >= 0 )
            {
                newScale += number.length() - pos - 1;
                number = number.replace( ".", "" );
            }
            BigNumber result = new BigNumber( Long.parseLong( number ), newScale );
            result.currency = currency;
            return result;
        } catch( NumberFormatException e )
        {
            // Any NumberFormatException, such as from digits beyond long range or an exponent
            // parseInt rejects, falls back to BigDecimal. BigDecimal throws its own
            // NumberFormatException for text it cannot read.
            BigNumber result = new BigNumber(new BigDecimal( s ));
            result.currency = currency;
            return result;
        }
    }

    @Nullable
    private static BigNumber toFixed( Number v )
    {
        // Looks up the exact class. Returns null for unknown classes and when the double factory
        // finds no exact decimal form; callers then compute in double.
        NumberFactory f = CLASS_CONVERTERS.get( v.getClass() );
        if( f == null )
        {
            return null;
        }
        return (BigNumber)f.wrap( v );
    }

    @Nullable
    static BigNumber fromDouble( double v, boolean currency )
    {
        // Looks for the smallest scale from 0 to 7 at which the value times 10^scale is whole.
        // 0.25 is not whole at 1 or 10 but gives 25 at 100, so it becomes 25 at scale 2. NaN and
        // infinities fail the range check, and values such as 1/3 find no scale; both return null.
        if( Long.MAX_VALUE >= v && v >= Long.MIN_VALUE )
        {
            for( int i = 0; i < POWERS_OF_TEN_DOUBLE.length; i++ )
            {
                double dNew = v * POWERS_OF_TEN_DOUBLE[i];
                long lNew = (long)dNew;
                if( dNew == lNew )
                {
                    BigNumber result = new BigNumber( lNew, i );
                    result.currency = currency;
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Returns a copy of this BigNumber; no object is shared with the original BigNumber.
     */
    public BigNumber duplicate()
    {
        BigNumber a = (BigNumber)super.copy();
        // The copy gets its own digit array, so in-place digit changes on either side do not reach
        // the other.
        a.value = this.value.clone();
        return a;
    }

    @Override
    public FormulaNumber add( Number v )
    {
        // For any other operand type, toFixed builds a new object, so it can take this number's
        // currency and receive the sum in place. A BigNumber operand is the caller's own object,
        // so the sum goes into a duplicate of this instead.
        BigNumber b = toFixed( v );
        if( b == null )
        {
            // With no exact conversion, the sum is computed in double and keeps this number's
            // currency.
            return new DoubleNumber( doubleValue() + v.doubleValue(), currency );
        }
        if( b == v )
        {
            return duplicate().addFixed( b );
        }
        b.currency = currency;
        return b.addFixed( this );
    }

    @Override
    public boolean isCurrency()
    {
        return currency;
    }

    @Override
    public boolean isZero()
    {
        if( !positive )
        {
            return false;
        }
        for( int i = 0; i < value.length; i++ )
        {
            if( value[i] != 0 )
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public FormulaNumber subtract( Number v )
    {
        BigNumber b = toFixed( v );
        if( b == null )
        {
            return new DoubleNumber( doubleValue() - v.doubleValue(), currency );
        }
        if( b == v )
        {
            return duplicate().subtractFixed( b );
        }
        // The converted operand is negated and this is added to it, which gives this - v in the
        // fresh object.
        b.positive = !b.positive;
        b.currency = currency;
        return b.addFixed( this );
    }

    @Override
    public FormulaNumber multiply( Number v ) throws FormulaException
    {
        // Both branches call multiplyFixed on an object no caller holds, since it changes its
        // receiver. The product's currency follows multiplyFixed's rules.
        BigNumber b = toFixed( v );
        if( b == null )
        {
            return new DoubleNumber( doubleValue() * v.doubleValue(), currency );
        }
        if( b == v )
        {
            return duplicate().multiplyFixed( b );
        }
        return b.multiplyFixed( this );
    }

    @Override
    public FormulaNumber divide( Number v ) throws FormulaException
    {
        // Computed in double; the flag from checkDivisor becomes the result's currency. 1 / 4
        // comes back as 25 at scale 2, while 1 / 3 stays a DoubleNumber.
        double db = v.doubleValue();
        boolean curr = checkDivisor( v, db );
        double d = doubleValue() / db;
        BigNumber result = fromDouble( d, curr );
        if( result == null )
        {
            return new DoubleNumber( d, curr );
        }
        return result;
    }

    @Override
    public FormulaNumber power( Number v ) throws FormulaException
    {
        double db = v.doubleValue();
        // Same double computation and fallback as divide, keeping this number's currency.
        double d = Math.pow( doubleValue(), db );
        boolean curr = currency;
        BigNumber result = fromDouble( d, curr );
        if( result == null )
        {
            return new DoubleNumber( d, curr );
        }
        return result;
    }

    @Override
    public FormulaNumber mod( Number v ) throws FormulaException
    {
        // Math.rint rounds both operands to whole numbers first, with ties to even, and % keeps
        // the dividend's sign. 7.6 mod 2.5 becomes 8 % 2 = 0, and -7 mod 2 gives -1.
        double d = Math.rint( doubleValue() );
        double db = Math.rint( v.doubleValue() );
        d = d % db;
        boolean curr = checkDivisor( v, db );
        BigNumber result = fromDouble( d, curr );
        if( result == null )
        {
            return new DoubleNumber( d, curr );
        }
        return result;
    }

    @Override
    public FormulaNumber negate()
    {
        // Flips the sign on a copy; digits, scale and currency carry over.
        BigNumber a = duplicate();
        a.positive = !a.positive;
        return a;
    }

    public BigNumber rescale( int scale )
    {
        // An unchanged scale returns this itself, not a copy.
        if( this.scale == scale )
        {
            return this;
        }
        BigNumber a = duplicate();
        a.setScale( scale );
        // A negative target first rounds to that many tens, then returns to scale 0 with the zeros
        // written into the digits. For 1234, rescale(-2) divides to 12 with rounding and becomes
        // 1200 at scale 0.
        if( scale < 0 )
        {
            a.setScale( 0 );
        }
        return a;
    }

    @Override
    public FormulaNumber max( Number v )
    {
        BigNumber b = toFixed( v );
        if( b == null )
        {
            return new DoubleNumber( Math.max( doubleValue(), v.doubleValue() ), currency );
        }
        // Ties return this. With a BigNumber operand, b is the operand itself.
        return compareValue( b ) >= 0 ? this : b;
    }

    @Override
    public FormulaNumber min( Number v ) throws FormulaException
    {
        BigNumber b = toFixed( v );
        if( b == null )
        {
            return new DoubleNumber( Math.min( doubleValue(), v.doubleValue() ), currency );
        }
        // Ties return this, as in max.
        return compareValue( b ) <= 0 ? this : b;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaNumber copy()
    {
        return duplicate();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaNumber scale( int scale )
    {
        return rescale( scale );
    }
    
    @Override
    public int compareTo( Object o )
    {
        // The cast means arguments that are not FormulaNumbers raise ClassCastException;
        // FormulaNumbers other than BigNumber compare as doubles.
        return compareValue( (FormulaNumber)o );
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // Delegates to duplicate, so the clone gets its own digit array.
        return duplicate();
    }

}
