/*
 * Represents a signed decimal number as a magnitude of unsigned 32-bit words, most significant
 * first, together with a sign flag, a decimal scale (the number equals magnitude / 10^scale) and a
 * currency flag. Arguments of other Number types are converted through a factory table keyed by
 * their exact runtime class, and the arithmetic falls back to DoubleFormulaNumber when no
 * conversion exists. Addition and subtraction first raise the smaller scale by multiplying its
 * magnitude by powers of ten, then combine the word arrays with carry or borrow, while
 * multiplication multiplies words and sums the scales. Division, integer division and modulo are
 * computed in double and converted back only when the result is exact with at most seven decimals.
 * The arithmetic methods without the Equal suffix work on a clone or on the freshly converted
 * argument, while the Equal variants may change this object and return it.
 */
package com.inet.report.formula.number;

import com.inet.report.formula.FormulaException;
import com.inet.report.i18n.ErrorCode;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class implements a fix point number with very big scale factor. It is mainly based on an int array, but it has a
 * build in scale value. The scale value indicates how many decimal digits of the value are used as floating point part
 * of the value.
 */
class FixPointFormulaNumber extends FormulaNumber implements Cloneable
{

    /**
     * Magnitude words, index 0 most significant, each read as unsigned. Zero may be an empty array
     * or all-zero words, and leading zero words may remain after operations, so comparisons skip
     * them instead of relying on the array length.
     */
    private int[] value;

    /**
     * Number of decimal digits after the point; the value is magnitude / 10^scale. A negative
     * scale multiplies instead, so magnitude 12 with scale -3 means 12000.
     */
    private int scale;

    /**
     * Cached result of hashCode(); Integer.MIN_VALUE marks it as not yet computed. The in-place
     * add, sub and mul reset it to this marker.
     */
    private int hashCode = Integer.MIN_VALUE;

    /**
     * Sign flag kept apart from the magnitude. The constructors and sub(int[]) store zero as
     * positive, which isZero() relies on because it reports false for any non-positive value.
     */
    private boolean positive;

    /**
     * Marks a currency amount; it travels through the arithmetic, and mul refuses to multiply two
     * currency values.
     */
    private boolean currency;

    /**
     * Shared zero-length magnitude used for the value zero.
     */
    private static final int[] EMPTY_INTS = {};

    /**
     * Initial factor for double values. After multiplication exact integer value has to be restored.
     */
    private static final double[] SCALE_DOUBLE_FACTOR = { 1d, 10d, 100d, 1000d, 10000d, 100000d, 1000000d, 10000000d };

    /**
     * Highest index (7) of the double table; longValue() uses the table directly only for scales 0
     * to 7, and the double conversion loops step by this many digits.
     */
    private static final int SCALE_DOUBLE_FACTOR_LAST = SCALE_DOUBLE_FACTOR.length - 1;

    /**
     * 10^7, the factor by which doubleValue() divides or multiplies repeatedly while the remaining
     * scale lies outside 0 to 6.
     */
    private static final double SCALE_DOUBLE_FACTOR_MAX = SCALE_DOUBLE_FACTOR[SCALE_DOUBLE_FACTOR_LAST];

    /**
     * Initial factor for float values. After multiplication exact integer value has to be restored.
     */
    private static final float[] SCALE_FLOAT_FACTOR = { 1f, 10f, 100f, 1000f, 10000f, 100000f, 1000000f, 10000000f };

    /**
     * Float counterparts of the two double constants, used the same way by floatValue().
     */
    private static final int SCALE_FLOAT_FACTOR_LAST = SCALE_FLOAT_FACTOR.length - 1;

    private static final double SCALE_FLOAT_FACTOR_MAX = SCALE_FLOAT_FACTOR[SCALE_FLOAT_FACTOR_LAST];

    /**
     * Converters from a Number's exact runtime class to a FixPointFormulaNumber. Because the field
     * is still null when this initializer runs, getFactories() builds the table during class
     * initialization.
     */
    private static HashMap<Class<? extends Number>, Factory> FACTORIES = getFactories();

    /**
     * 2^31, which as the first 32 bits of a binary fraction stands for exactly one half; divValue
     * compares its rounding word against it.
     */
    private static final long MAX_INT_PLUS_ONE = Integer.MAX_VALUE + 1L;

    /**
     * scaleValue multiplies or divides by powers of ten in chunks of this size so that each factor
     * stays within an int.
     */
    private static final int MAX_DECIMAL_INT = 1000000000; // largest power of ten that fits into an int

    /**
     * Create a new FixPointFormulaNumber with small int values.
     * 
     * @param intValue the int value
     */
    private FixPointFormulaNumber( int intValue )
    {
        // Zero gets the shared empty magnitude and a positive sign.
        if( intValue == 0 )
        {
            positive = true;
            value = EMPTY_INTS;
        }
        else
        {
            value = new int[1];
            if( intValue < 0 )
            {
                // For Integer.MIN_VALUE the negation wraps back to 0x80000000, which read as an
                // unsigned word is 2^31, the correct magnitude.
                value[0] = -intValue;
                positive = false;
            }
            else
            {
                value[0] = intValue;
                positive = true;
            }
        }
    }

    /**
     * Create a new FixPointFormulaNumber with a long value.
     * 
     * @param longValue the long value
     */
    private FixPointFormulaNumber( long longValue )
    {
        setValue( longValue );
    }

    /**
     * Create a new FixPointFormulaNumber with a long value and a scale.
     * 
     * @param longValue the long value
     * @param scale the decimal scale
     */
    private FixPointFormulaNumber( long longValue, int scale )
    {
        setValue( longValue );
        this.scale = scale;
    }

    /**
     * Create a new FixPointFormulaNumber from a big decimal.
     * 
     * @param bd the big decimal value
     */
    private FixPointFormulaNumber( BigDecimal bd )
    {
        // toByteArray of the unscaled BigInteger gives big-endian two's-complement bytes, which
        // setValue(byte[]) turns into sign and magnitude; the BigDecimal scale, including a
        // negative one, is kept as is.
        setValue( bd.unscaledValue().toByteArray() );
        scale = bd.scale();
    }

    /**
     * Builds the table once and returns the same map afterwards. Lookups use the exact class, so
     * Number types without an entry, such as BigInteger or subclasses, get no converter and
     * callers fall back to double arithmetic.
     */
    static HashMap<Class<? extends Number>, Factory> getFactories()
    {
        if( FACTORIES == null )
        {
            FACTORIES = new HashMap<>();

            // Returns the argument itself rather than a copy; the public operations detect this by
            // identity and clone this object instead of changing the argument.
            FACTORIES.put( FixPointFormulaNumber.class, new Factory()
            {

                @Override
                FixPointFormulaNumber get( Number number )
                {
                    return (FixPointFormulaNumber)number;
                }

                @Override
                FixPointFormulaNumber get( Number number, boolean newCurrency )
                {
                    if( ((FixPointFormulaNumber)number).isCurrency() == newCurrency )
                    {
                        return (FixPointFormulaNumber)number;
                    }
                    FixPointFormulaNumber fpfn = ((FixPointFormulaNumber)number).clone();
                    fpfn.currency = newCurrency;
                    return fpfn;
                }
            } );

            // Shared by Integer, Short and Byte, since each widens to int without loss; the result
            // has scale 0.
            Factory intFactory = new Factory()
            {

                @Override
                FixPointFormulaNumber get( Number number )
                {
                    return new FixPointFormulaNumber( number.intValue() );
                }

                @Override
                FixPointFormulaNumber get( Number number, boolean newCurrency )
                {
                    FixPointFormulaNumber fpfn = new FixPointFormulaNumber( number.intValue() );
                    fpfn.currency = newCurrency;
                    return fpfn;
                }
            };
            FACTORIES.put( Integer.class, intFactory );
            FACTORIES.put( Short.class, intFactory );
            FACTORIES.put( Byte.class, intFactory );

            FACTORIES.put( Long.class, new Factory()
            {

                @Override
                FixPointFormulaNumber get( Number number )
                {
                    return new FixPointFormulaNumber( number.longValue() );
                }

                @Override
                FixPointFormulaNumber get( Number number, boolean newCurrency )
                {
                    FixPointFormulaNumber fpfn = new FixPointFormulaNumber( number.longValue() );
                    fpfn.currency = newCurrency;
                    return fpfn;
                }
            } );

            // Float arguments also arrive here as double, so a float whose widened double needs
            // more than seven decimals yields null and the caller falls back to
            // DoubleFormulaNumber.
            Factory doubleFactory = new Factory()
            {

                @Override
                FixPointFormulaNumber get( Number number )
                {
                    return getFixPoint( number.doubleValue(), false );
                }

                @Override
                FixPointFormulaNumber get( Number number, boolean newCurrency )
                {
                    return getFixPoint( number.doubleValue(), newCurrency );
                }
            };
            FACTORIES.put( Double.class, doubleFactory );
            FACTORIES.put( Float.class, doubleFactory );

            // Keeps the full precision and scale of the BigDecimal.
            FACTORIES.put( BigDecimal.class, new Factory()
            {

                @Override
                FixPointFormulaNumber get( Number number )
                {
                    return new FixPointFormulaNumber( (BigDecimal)number );
                }

                @Override
                FormulaNumber get( Number number, boolean newCurrency )
                {
                    FixPointFormulaNumber fpfn = new FixPointFormulaNumber( (BigDecimal)number );
                    fpfn.currency = newCurrency;
                    return fpfn;
                }
            } );
        }
        return FACTORIES;
    }

    /**
     * Splits the absolute value into two 32-bit words, keeping only one word when the high half is
     * zero; for example 5,000,000,000 is 0x1_2A05F200 and becomes {1, 0x2A05F200}. The scale is
     * not touched here.
     */
    private void setValue( long longValue )
    {
        int high;
        int low;
        if( longValue == 0 )
        {
            positive = true;
            value = EMPTY_INTS;
            return;
        }
        else if( longValue == Long.MIN_VALUE )
        {
            // Negating Long.MIN_VALUE would overflow, so its magnitude 2^63 is written directly as
            // high word 0x80000000 and low word 0.
            high = Integer.MIN_VALUE;
            low = 0;
            positive = false;
        }
        else if( longValue < 0 )
        {
            long positiveLong = -longValue;
            high = (int)(positiveLong >> 32);
            low = (int)positiveLong;
            positive = false;
        }
        else
        {
            high = (int)(longValue >> 32);
            low = (int)longValue;
            positive = true;
        }
        if( high == 0 )
        {
            value = new int[1];
            value[0] = low;
        }
        else
        {
            value = new int[2];
            value[0] = high;
            value[1] = low;
        }
    }

    /**
     * Reads big-endian two's-complement bytes as produced by BigInteger.toByteArray. A negative
     * input is negated in place first, so the caller's array is changed.
     */
    private void setValue( byte[] byteValue )
    {
        int len = byteValue.length;
        // Rounds up to whole words: five bytes need two words, the top word holding only the first
        // byte.
        value = new int[(len + 3) / 4];
        if( byteValue[0] < 0 )
        {
            negate( byteValue );
            positive = false;
        }
        else
        {
            positive = true;
        }
        // Fills words from the least significant end, taking up to four bytes per word from the
        // back of the array and shifting each by its byte position; the first word gets only the
        // bytes left over.
        for( int i = value.length - 1; i >= 0; i-- )
        {
            int intValue = 0;
            for( int shift = 0; shift < 4; shift++ )
            {
                if( 0 < len )
                {
                    len--;
                    intValue |= (byteValue[len] & 0xff) << (shift * 8);
                }
                else
                {
                    break;
                }
            }
            value[i] = intValue;
        }
    }

    /**
     * Add the FixPointFormulaNumber as summand to this object.
     * 
     * @param other the summand
     */
    private FixPointFormulaNumber add( FixPointFormulaNumber other )
    {
        // Invalidates the cached hash because the value is about to change.
        hashCode = Integer.MIN_VALUE;
        // Aligns scales by raising the smaller one, which multiplies by powers of ten and so loses
        // nothing. When the argument has the smaller scale a clone of its words is scaled, leaving
        // the argument as it was; otherwise this object is rescaled. Example: 1.5 (15, scale 1)
        // plus 0.25 (25, scale 2) becomes 150 + 25 = 175 at scale 2, i.e. 1.75.
        if( other.scale < scale )
        {
            add( other.positive, scaleValue( other.value.clone(), scale - other.scale ) );
        }
        else if( other.scale > scale )
        {
            setScale( other.scale );
            add( other.positive, other.value );
        }
        else
        {
            add( other.positive, other.value );
        }
        return this;
    }

    /**
     * Add the summand to this object, the summand array maybe changed.
     * 
     * @param positive the sign of the summand
     * @param summand the summand
     */
    private void add( boolean positive, int[] summand )
    {
        // Makes this object the operand with at least as many words, so the loops in add(int[])
        // and sub(int[]) can run the shorter array against the longer one. The longer summand is
        // cloned before it becomes this object's storage, and the signs are swapped along with the
        // arrays.
        if( summand.length > value.length )
        {
            int[] add2 = summand.clone();
            summand = value;
            value = add2;
            boolean positive2 = this.positive;
            this.positive = positive;
            positive = positive2;
        }
        // Different signs turn addition into subtracting magnitudes; the sign of the result is
        // settled in sub(int[]).
        if( this.positive != positive )
        {
            sub( summand );
        }
        else
        {
            add( summand );
        }
    }

    /**
     * Adds magnitudes word by word from the least significant end, carrying bit 32 of each long
     * sum into the next word. Requires value to be at least as long as summand.
     */
    private void add( int[] summand )
    {
        long sum = 0;
        int indexA = value.length;
        int indexB = summand.length;
        while( indexB > 0 )
        {
            indexA--;
            indexB--;
            sum = (value[indexA] & 0xffffffffL) + (summand[indexB] & 0xffffffffL) + (sum >>> 32);
            value[indexA] = (int)sum;
        }
        // Once the summand is used up, a carry ripples through the remaining words, continuing
        // only while a word wraps to 0. If it leaves the top word, a new word 1 is prepended; for
        // example {0xFFFFFFFF} + {1} gives {1, 0}.
        boolean carry = (sum >>> 32) != 0;
        while( indexA > 0 && carry )
        {
            indexA--;
            value[indexA] = (value[indexA] + 1);
            carry = value[indexA] == 0;
        }
        if( carry )
        {
            value = resizeValue( value, 1 );
        }
    }

    /**
     * Returns a copy that is one word longer, with addValue as the new most significant word.
     */
    private static int[] resizeValue( int[] v, int addValue )
    {
        int[] newValue;
        newValue = new int[v.length + 1];
        newValue[0] = addValue;
        System.arraycopy( v, 0, newValue, 1, v.length );
        return newValue;
    }

    /**
     * Subtract the FixPointFormulaNumber as subtrahend from this object.
     * 
     * @param other the subtrahend
     */
    private FixPointFormulaNumber sub( FixPointFormulaNumber other )
    {
        // Subtraction is addition with the argument's sign inverted, using the same scale
        // alignment as add.
        hashCode = Integer.MIN_VALUE;
        if( other.scale < scale )
        {
            // As in add, a clone of the array is scaled, so the argument passed in stays unchanged.
            add( !other.positive, scaleValue( other.value.clone(), scale - other.scale ) );
            return this;
        }
        else if( other.scale > scale )
        {
            setScale( other.scale );
        }
        add( !other.positive, other.value );
        return this;
    }

    /**
     * Subtract the subtrahend from this object, the subtrahend array maybe changed.
     * 
     * @param subtrahend the subtrahend
     */
    private void sub( int[] subtrahend )
    {
        // Subtracts magnitudes word by word; the arithmetic shift of the long difference yields -1
        // as the borrow into the next word. A borrow still present above the top word means the
        // subtrahend was larger and value now holds the two's complement of the true difference.
        long difference = 0;
        int indexA = value.length;
        int indexB = subtrahend.length;
        while( indexB > 0 )
        {
            indexA--;
            indexB--;
            difference = (value[indexA] & 0xffffffffL) - (subtrahend[indexB] & 0xffffffffL) + (difference >> 32);
            value[indexA] = (int)difference;
        }
        boolean carry = (difference >> 32) != 0;
        while( indexA > 0 && carry )
        {
            indexA--;
            value[indexA] = (value[indexA] - 1);
            carry = value[indexA] == -1;
        }
        // Recovers the magnitude by two's-complement negation across the words (invert each,
        // negate the last, ripple the carry upward) and flips the sign. Example: {1} - {2} leaves
        // {0xFFFFFFFF} with a borrow, negation gives {1}, and the sign flips, so 1 - 2 = -1.
        if( carry )
        {
            positive = !positive;
            int last = value.length - 1;
            for( int i = 0; i <= last; i++ )
            {
                value[i] = i == last ? -value[i] : ~value[i];
            }
            while( last > 0 && value[last] == 0 )
            {
                last--;
                value[last]++;
            }
        }
        else if( !positive )
        {
            // A negative result whose magnitude came out as all zeros is marked positive, keeping
            // zero's sign positive.
            for( int i = 0; i < value.length; i++ )
            {
                if( value[i] != 0 )
                {
                    return;
                }
            }
            positive = true;
        }
    }

    /**
     * Multiply other with this object.
     * 
     * @param other the multiplier
     */
    private FixPointFormulaNumber mul( FixPointFormulaNumber other ) throws FormulaException
    {
        hashCode = Integer.MIN_VALUE;
        // Two currency factors raise CurrencyMultiply; otherwise the product is a currency value
        // if either factor is.
        if( currency )
        {
            if( other.currency )
            {
                throw FormulaException.create( ErrorCode.CurrencyMultiply, null );
            }
        }
        else
        {
            currency = other.currency;
        }
        // A single-word factor is multiplied in place and this object is the result; the scales
        // add, so 1.5 (15, scale 1) times 0.25 (25, scale 2) gives 375 at scale 3, i.e. 0.375. A
        // zero factor with an empty magnitude has length 0 and takes the other branch.
        if( other.value.length == 1 )
        {
            mul( other.value[0] & 0xffffffffL );
            scale += other.scale;
            // The product is positive exactly when both signs are the same, or when it is zero.
            positive = !(positive ^ other.positive) || isZeroValue( value );
            return this;
        }
        else
        {
            // Schoolbook multiplication: for each factor word, from least significant, a clone of
            // this is multiplied by that word and summed into a new product. This object itself is
            // altered, its scale raised and its magnitude shifted, so only the returned product
            // holds the result.
            int newScale = scale += other.scale;
            FixPointFormulaNumber product = new FixPointFormulaNumber( 0, newScale );
            for( int i = other.value.length - 1; i >= 0; i-- )
            {
                FixPointFormulaNumber part = clone();
                part.mul( other.value[i] & 0xffffffffL );
                if( i != 0 )
                {
                    // the value for the next part has to be shifted by 32 bits to the left
                    int[] newValue = new int[value.length + 1];
                    System.arraycopy( value, 0, newValue, 0, value.length );
                    value = newValue;
                }
                // Parts are non-negative magnitudes, so they are added as positive; the sign is
                // applied after the loop.
                product.add( true, part.value );
            }
            product.positive = !(positive ^ other.positive) || isZeroValue( product.value );
            product.currency = currency;
            return product;
        }
    }

    /**
     * Returns true if all words of the given magnitude are zero.
     */
    private static boolean isZeroValue( int[] v )
    {
        for( int w : v )
        {
            if( w != 0 )
            {
                return false;
            }
        }
        return true;
    }

    private void mul( long mul )
    {
        int[] newValue = mulValue( value, mul );
        value = newValue;
    }

    /**
     * Multiplies the magnitude in place by an unsigned factor of up to 32 bits, from the least
     * significant word. Each step fits in 64 unsigned bits because (2^32-1)^2 + (2^32-1) < 2^64,
     * and the unsigned shift keeps the carry correct. Returns the same array unless a carry word
     * must be prepended.
     */
    private static int[] mulValue( int[] value, long mul )
    {
        long product = 0;
        for( int i = value.length - 1; i >= 0; i-- )
        {
            product = (value[i] & 0xffffffffL) * mul + (product);
            value[i] = (int)product;
            product >>>= 32;
        }
        if( product > 0 )
        {
            return resizeValue( value, (int)product );
        }
        return value;
    }

    /**
     * Divides the magnitude in place by a positive int, from the most significant word, carrying
     * each remainder shifted 32 bits into the next word, then rounds the last word.
     */
    private static int[] divValue( int[] value, int div )
    {
        // scaleValue calls this with 1 when no digits remain to divide, so that case returns the
        // array untouched.
        if( div == 1 )
        {
            return value;
        }

        int length = value.length;
        long nextValue = 0;
        for( int i = 0; i < length; i++ )
        {
            nextValue += value[i] & 0xffffffffL;
            value[i] = (int)(nextValue / div);
            long mod = nextValue % div << 32;
            nextValue = mod;
        }
        // The last remainder, shifted left 32 bits and divided, is the next 32-bit word of the
        // fraction. Above 2^31 the quotient rounds up; at exactly 2^31 it rounds up only when the
        // last word % 2 is 1. Example: 25 / 10 leaves remainder 5, giving 2^31, and 2 stays 2; 35
        // / 10 gives 3, which rounds to 4.
        nextValue /= div;
        boolean carry = nextValue > MAX_INT_PLUS_ONE || nextValue == MAX_INT_PLUS_ONE && value[length - 1] % 2 == 1;
        for( int i = length - 1; i >= 0 && carry; i-- )
        {
            value[i]++;
            carry = value[i] == 0;
        }
        // Drops a single leading zero word when the quotient became shorter.
        if( length > 1 && value[0] == 0 )
        {
            int[] newValue = new int[length - 1];
            System.arraycopy( value, 1, newValue, 0, length - 1 );
            return newValue;
        }
        return value;
    }

    /**
     * @param newScale int
     */
    private void setScale( int newScale )
    {
        // Moves to newScale by multiplying for a larger scale or dividing with rounding for a
        // smaller one. Example: 2.345 (2345, scale 3) set to scale 2 divides by 10, giving 234
        // with a tie that stays at 234, so 2.34.
        value = scaleValue( value, newScale - scale );
        scale = newScale;
    }

    /**
     * A positive round multiplies by 10^round and a negative one divides by 10^-round. The power
     * is collected in div and applied whenever it reaches 10^9, then the rest at the end; for
     * round = 12 that is one step by 10^9 and one by 1000. With round = 0, div stays 1 and the
     * array comes back unchanged.
     */
    private static int[] scaleValue( int[] v, int round )
    {
        int div = 1;
        if( round > 0 )
        {
            while( round > 0 )
            {
                round--;
                div *= 10;
                if( div == MAX_DECIMAL_INT )
                {
                    v = mulValue( v, div );
                    div = 1;
                }
            }
            v = mulValue( v, div );
            return v;
        }
        while( round < 0 )
        {
            round++;
            div *= 10;
            if( div == MAX_DECIMAL_INT )
            {
                v = divValue( v, div );
                div = 1;
            }
        }
        v = divValue( v, div );
        return v;
    }

    /**
     * Negates big-endian two's-complement bytes in place: every byte but the last is inverted, the
     * last is negated, and while a byte has become 0 the carry moves into the byte before it.
     * Example: {0xFF, 0x00} (-256) becomes {0x00, 0x00}, then the carry gives {0x01, 0x00} (256).
     */
    private static void negate( byte[] value )
    {
        int last = value.length - 1;
        for( int i = 0; i <= last; i++ )
        {
            value[i] = (byte)(i == last ? -value[i] : ~value[i]);
        }
        while( value[last] == 0 )
        {
            last--;
            value[last]++;
        }
    }

    /**
     * Produces big-endian two's-complement bytes of the signed value, the form new
     * BigInteger(byte[]) reads. Leading zero words are skipped, and an all-zero magnitude gives a
     * single zero byte.
     */
    private byte[] toByteArray()
    {
        int index = 0;
        while( index < value.length && value[index] == 0 )
        {
            index++;
        }
        if( index == value.length )
        {
            return new byte[1];
        }
        byte[] result;
        int destIndex = 0;
        // When the top word has its high bit set, four zero bytes are put in front so the bytes
        // still read as positive before any negation.
        if( value[index] < 0 )
        {
            result = new byte[(value.length - index) * 4 + 4];
            destIndex = 4;
        }
        else
        {
            result = new byte[(value.length - index) * 4];
            destIndex = 0;
        }
        for( int i = index; i < value.length; i++ )
        {
            int intValue = value[i];
            result[destIndex++] = (byte)(intValue >> 24);
            result[destIndex++] = (byte)(intValue >> 16);
            result[destIndex++] = (byte)(intValue >> 8);
            result[destIndex++] = (byte)(intValue);
        }
        if( !positive )
        {
            negate( result );
        }
        return result;
    }

    /**
     * @return int
     */
    @Override
    public int intValue()
    {
        // Truncates the long result to its low 32 bits.
        return (int)longValue();
    }

    /**
     * @return long
     */
    @Override
    public long longValue()
    {
        // The fast paths cover scales 0 to 7 and magnitudes that fit in 63 bits, dividing in
        // double and casting, which drops the fraction toward zero; magnitude 12345 at scale 2
        // gives 123.
        if( isZero() )
        {
            return 0;
        }
        if( scale >= 0 && scale <= SCALE_DOUBLE_FACTOR_LAST )
        {
            // A single word below 2^31 can be used directly as a signed int; a larger one is read
            // unsigned in the next branch.
            if( value.length == 1 && value[0] > 0 )
            {
                return (long)(value[0] / SCALE_DOUBLE_FACTOR[scale] * (positive ? 1 : -1));
            }
            if( value.length == 1 )
            {
                long longValue = value[0] & 0xffffffffL;
                return (long)(longValue / SCALE_DOUBLE_FACTOR[scale] * (positive ? 1 : -1));
            }
            if( value.length == 2 && value[0] >= 0 )
            {
                long longValue = ((long)value[0] << 32) | (value[1] & 0xffffffffL);
                return (long)(longValue / SCALE_DOUBLE_FACTOR[scale] * (positive ? 1 : -1));
            }
        }
        // Any other scale is brought to 0, with the fraction dropped toward zero, and converted
        // again; a result that still does not fit in a long gives Long.MAX_VALUE or Long.MIN_VALUE.
        if( scale != 0 )
        {
            // The copy has scale 0, so the recursive call either takes a fast path or ends in the
            // saturation below.
            FixPointFormulaNumber nonScaledCopy = new FixPointFormulaNumber( new BigDecimal( new BigInteger( toByteArray() ), scale )
                    .setScale( 0, BigDecimal.ROUND_DOWN ) );
            return nonScaledCopy.longValue();
        }
        return positive ? Long.MAX_VALUE : Long.MIN_VALUE;
    }

    /**
     * @return float
     */
    @Override
    public float floatValue()
    {
        if( isZero() )
        {
            return 0;
        }
        // Magnitudes of up to 63 bits are converted directly and then scaled; wider ones go
        // through BigDecimal.
        float floatResult;
        if( value.length == 1 )
        {
            floatResult = value[0] & 0xffffffffL;
        }
        else if( value.length == 2 && value[0] > 0 )
        {
            floatResult = ((long)value[0] << 32) | (value[1] & 0xffffffffL);
        }
        else
        {
            return new BigDecimal( new BigInteger( toByteArray() ), scale ).floatValue();
        }

        // Applies 10^-scale in steps: 10^7 divisions while at least seven digits remain, 10^7
        // multiplications while the scale is negative, then one table factor for the remaining 0
        // to 6 digits. Scale 9 divides by 10^7 and then by 100; scale -3 multiplies by 10^7 and
        // divides by 10^4.
        int shift = scale;
        while( shift >= SCALE_FLOAT_FACTOR_LAST )
        {
            floatResult /= SCALE_FLOAT_FACTOR_MAX;
            shift -= SCALE_FLOAT_FACTOR_LAST;
        }
        while( shift < 0 )
        {
            floatResult *= SCALE_FLOAT_FACTOR_MAX;
            shift += SCALE_FLOAT_FACTOR_LAST;
        }
        floatResult = floatResult / SCALE_FLOAT_FACTOR[shift] * (positive ? 1 : -1);
        return floatResult;
    }

    /**
     * @return double
     */
    @Override
    public double doubleValue()
    {
        if( isZero() )
        {
            return 0;
        }
        double doubleResult;
        if( value.length == 1 )
        {
            doubleResult = value[0] & 0xffffffffL;
        }
        else if( value.length == 2 && value[0] > 0 )
        {
            doubleResult = ((long)value[0] << 32) | (value[1] & 0xffffffffL);
        }
        else
        {
            return new BigDecimal( new BigInteger( toByteArray() ), scale ).doubleValue();
        }

        // Same stepping as in floatValue, with double factors.
        int shift = scale;
        while( shift >= SCALE_DOUBLE_FACTOR_LAST )
        {
            doubleResult /= SCALE_DOUBLE_FACTOR_MAX;
            shift -= SCALE_DOUBLE_FACTOR_LAST;
        }
        while( shift < 0 )
        {
            doubleResult *= SCALE_DOUBLE_FACTOR_MAX;
            shift += SCALE_DOUBLE_FACTOR_LAST;
        }
        doubleResult = doubleResult / SCALE_DOUBLE_FACTOR[shift] * (positive ? 1 : -1);
        return doubleResult;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        // Builds the digits of magnitudes up to 63 bits directly and places the decimal point by
        // the scale; wider values use BigDecimal.toString.
        StringBuilder sb = new StringBuilder();
        if( isZero() )
        {
            sb.append( '0' );
        }
        else if( value.length == 1 && value[0] > 0 )
        {
            sb.append( Integer.toString( value[0] ) );
        }
        else if( value.length == 1 )
        {
            sb.append( Long.toString( value[0] & 0xffffffffL ) );
        }
        else if( value.length == 2 && value[0] > 0 )
        {
            sb.append( Long.toString( ((long)value[0] << 32) | (value[1] & 0xffffffffL) ) );
        }
        else
        {
            return new BigDecimal( new BigInteger( toByteArray() ), scale ).toString();
        }
        // Pads with leading zeros until at least one digit stands before the point: magnitude 5 at
        // scale 3 becomes 0005 and then 0.005.
        if( scale > 0 )
        {
            while( sb.length() <= scale )
            {
                sb.insert( 0, '0' );
            }
            sb.insert( sb.length() - scale, '.' );
        }
        // A negative scale is written as an exponent, so magnitude 12 at scale -3 prints as
        // 12.0E3; a lone zero digit gets none.
        if( scale < 0 && (sb.length() != 1 || sb.charAt( 0 ) != '0') )
        {
            sb.append( ".0E" ).append( -scale );
        }
        if( !positive )
        {
            sb.insert( 0, '-' );
        }
        return sb.toString();
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals( Object obj )
    {
        // Compares sign, then magnitude at a common scale; the currency flag is not compared.
        // Because scales are aligned first, 1.5 (15, scale 1) equals 1.50 (150, scale 2).
        if( !(obj instanceof FixPointFormulaNumber) )
        {
            return false;
        }
        FixPointFormulaNumber otherValue = (FixPointFormulaNumber)obj;

        if( positive != otherValue.positive )
        {
            return false;
        }
        // Compares the words both arrays share, from the least significant end; any extra high
        // words of the longer array must be zero.
        if( scale == otherValue.scale )
        {
            int[] other = otherValue.value;
            int indexA = value.length;
            int indexB = other.length;
            int len = Math.min( indexA, indexB );
            for( int i = 1; i <= len; i++ )
            {
                if( value[indexA - i] != other[indexB - i] )
                {
                    return false;
                }
            }
            if( value.length > other.length )
            {
                int i = value.length - len;
                while( i > 0 )
                {
                    i--;
                    if( value[i] != 0 )
                    {
                        return false;
                    }
                }
            }
            else if( value.length < other.length )
            {
                int i = other.length - len;
                while( i > 0 )
                {
                    i--;
                    if( other[i] != 0 )
                    {
                        return false;
                    }
                }
            }
        }
        else if( scale >= otherValue.scale )
        {
            // Raises the smaller scale on a clone, which multiplies and so is exact, and compares
            // again at equal scales.
            FixPointFormulaNumber fixPointB = otherValue.clone();
            fixPointB.setScale( scale );
            return this.equals( fixPointB );
        }
        else
        {
            FixPointFormulaNumber fixPointA = clone();
            fixPointA.setScale( otherValue.scale );
            return otherValue.equals( fixPointA );
        }
        return true;
    }

    /**
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo( FormulaNumber obj )
    {
        // Values of other FormulaNumber classes are compared as doubles.
        if( obj.getClass() != FixPointFormulaNumber.class )
        {
            return Double.compare( this.doubleValue(), obj.doubleValue() );
        }
        FixPointFormulaNumber otherValue = (FixPointFormulaNumber)obj;

        // Differing signs decide at once, positive being greater.
        if( positive != otherValue.positive )
        {
            return positive ? 1 : -1;
        }
        if( scale == otherValue.scale )
        {
            int[] other = otherValue.value;
            int indexA = value.length;
            int indexB = other.length;
            int len = Math.min( indexA, indexB );
            // A nonzero word in the part of the longer array beyond the shorter one makes its
            // magnitude larger; the result is flipped for negative numbers.
            if( indexA > indexB )
            {
                int i = value.length - len;
                while( i > 0 )
                {
                    i--;
                    if( value[i] != 0 )
                    {
                        return positive ? 1 : -1;
                    }
                }
            }
            else if( indexA < indexB )
            {
                int i = other.length - len;
                while( i > 0 )
                {
                    i--;
                    if( other[i] != 0 )
                    {
                        return positive ? -1 : 1;
                    }
                }
            }
            // With equal effective lengths, the first differing word from the most significant
            // end, read unsigned, decides.
            for( int i = len; i > 0; i-- )
            {
                if( value[indexA - i] != other[indexB - i] )
                {
                    int compare = Long.compare( value[indexA - i] & 0xffffffffL, other[indexB - i] & 0xffffffffL );
                    return positive ? compare : -compare;
                }
            }
            return 0;
        }
        else if( scale >= otherValue.scale )
        {
            // The operand with the smaller scale is raised on a clone; in the last branch this
            // object's clone stays on the left so the sign of the result keeps its meaning.
            FixPointFormulaNumber fixPointB = otherValue.clone();
            fixPointB.setScale( scale );
            return this.compareTo( fixPointB );
        }
        else
        {
            FixPointFormulaNumber fixPointA = clone();
            fixPointA.setScale( otherValue.scale );
            return fixPointA.compareTo( obj );
        }
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        // Hashes the float value, so numbers that are equal at different scales, such as 1.5 and
        // 1.50, get the same code.
        if( hashCode == Integer.MIN_VALUE )
        {
            hashCode = Float.floatToIntBits( floatValue() );
        }
        return hashCode;
    }

    /**
     * Parses an optional exponent after e or E into a negative scale, adds the digits after a dot
     * to the scale and parses the remaining digits as a long. Example: 1.25e3 gives scale -3, plus
     * 2 for the dot, so mantissa 125 at scale -1, meaning 1250. Text the long parsing rejects,
     * such as too many digits, is handed to BigDecimal, which throws NumberFormatException itself
     * for text it cannot read.
     */
    static FixPointFormulaNumber getFixPoint( String value, boolean isCurrency )
    {
        FixPointFormulaNumber fpfn;
        try
        {
            int posE = value.indexOf( 'e' );
            if( posE < 0 )
            {
                posE = value.indexOf( 'E' );
            }
            int newScale;
            String mantisse;
            if( posE < 0 )
            {
                newScale = 0;
                mantisse = value;
            }
            else
            {
                newScale = -Integer.parseInt( value.substring( posE + 1 ) );
                mantisse = value.substring( 0, posE );
            }
            int dot = mantisse.indexOf( '.' );
            if( dot >= 0 )
            {
                newScale += mantisse.length() - dot - 1;
                mantisse = mantisse.replace( ".", "" );
            }

            fpfn = new FixPointFormulaNumber( Long.parseLong( mantisse ), newScale );
        }
        catch( NumberFormatException nfe )
        {
            fpfn = new FixPointFormulaNumber( new BigDecimal( value ) );
        }
        fpfn.currency = isCurrency;
        return fpfn;
    }

    /**
     * Converts through the factory table; returns null for classes without an entry, and also when
     * the double factory finds no exact form. A FixPointFormulaNumber argument comes back as the
     * same instance, any other as a new one.
     */
    @Nullable
    private static FixPointFormulaNumber getFixPoint( Number num )
    {
        Factory f;
        if( (f = FACTORIES.get( num.getClass() )) == null )
        {
            return null;
        }
        return (FixPointFormulaNumber)f.get( num );
    }

    /**
     * Tries scales 0 to 7 and takes the first at which the scaled double is an exact integer.
     * Example: 0.5 is not integral at scale 0 but 5.0 at scale 1, so it becomes 5 at scale 1. A
     * value like 1/3 never becomes integral, and NaN or infinities fail the range check, so these
     * return null.
     */
    @Nullable
    static FixPointFormulaNumber getFixPoint( double value, boolean isCurrency )
    {
        if( value <= Long.MAX_VALUE && value >= Long.MIN_VALUE )
        {
            for( int i = 0; i < SCALE_DOUBLE_FACTOR.length; i++ )
            {
                double scaled = SCALE_DOUBLE_FACTOR[i] * value;
                long longValue = (long)scaled;
                if( scaled == longValue )
                {
                    FixPointFormulaNumber fpfn = new FixPointFormulaNumber( longValue, i );
                    fpfn.currency = isCurrency;
                    return fpfn;
                }
            }
        }
        return null;
    }

    /**
     * Returns the argument itself when the flag already matches, otherwise a clone carrying the
     * new flag.
     */
    @Nonnull
    static FixPointFormulaNumber getFixPoint( FixPointFormulaNumber value, boolean isCurrency )
    {
        if( value.isCurrency() == isCurrency )
        {
            return value;
        }
        FixPointFormulaNumber fpfn = value.clone();
        fpfn.currency = isCurrency;
        return fpfn;
    }

    /**
     * Copies the word array as well, so in-place arithmetic on the clone does not reach this
     * object's magnitude.
     */
    @Override
    public FixPointFormulaNumber clone()
    {
        FixPointFormulaNumber v = (FixPointFormulaNumber)super.clone();
        v.value = value.clone();
        return v;
    }

    /**
     * Falls back to a double sum when the argument cannot be converted. For a
     * FixPointFormulaNumber argument this object is cloned and the clone is changed; any other
     * argument was converted into a new object, which takes this object's currency flag and
     * receives this object as summand. The static type FixPointFormulaNumber selects the private
     * in-place overloads.
     */
    @Override
    public FormulaNumber add( Number summand )
    {
        FixPointFormulaNumber fixPointSummand = getFixPoint( summand );
        if( fixPointSummand == null )
        {
            return new DoubleFormulaNumber( doubleValue() + summand.doubleValue(), currency );
        }
        if( fixPointSummand == summand )
        {
            return clone().add( fixPointSummand );
        }
        fixPointSummand.currency = currency;
        return fixPointSummand.add( this );
    }

    @Override
    public boolean isCurrency()
    {
        return currency;
    }

    /**
     * Treats only a positive-flagged all-zero magnitude as zero, relying on zero being stored with
     * a positive sign.
     */
    @Override
    public boolean isZero()
    {
        if( !positive )
        {
            return false;
        }
        for( int i = 0; i < value.length; i++ )
        {
            if( this.value[i] != 0 )
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Like add, but a freshly converted subtrahend has its sign flipped and this object added to
     * it: 5 - 3 becomes -3 + 5 = 2.
     */
    @Override
    public FormulaNumber sub( Number subtrahend )
    {
        FixPointFormulaNumber fixPointSubtrahend = getFixPoint( subtrahend );
        if( fixPointSubtrahend == null )
        {
            return new DoubleFormulaNumber( doubleValue() - subtrahend.doubleValue(), currency );
        }
        if( fixPointSubtrahend == subtrahend )
        {
            return clone().sub( fixPointSubtrahend );
        }
        fixPointSubtrahend.positive = !fixPointSubtrahend.positive;
        fixPointSubtrahend.currency = currency;
        return fixPointSubtrahend.add( this );
    }

    /**
     * Same conversion and cloning pattern as add. A converted factor carries the currency flag its
     * factory gave it, and mul takes this object's flag when the factor's is false.
     */
    @Override
    public FormulaNumber mul( Number factor ) throws FormulaException
    {
        FixPointFormulaNumber fixPointFactor = getFixPoint( factor );
        if( fixPointFactor == null )
        {
            return new DoubleFormulaNumber( doubleValue() * factor.doubleValue(), currency );
        }
        if( fixPointFactor == factor )
        {
            return clone().mul( fixPointFactor );
        }
        return fixPointFactor.mul( this );
    }

    /**
     * Divides in double arithmetic and returns a fixed-point result when the quotient is exact
     * with at most seven decimals, otherwise a DoubleFormulaNumber; the currency flag comes from
     * divCurrency.
     */
    @Override
    public FormulaNumber div( Number divisor ) throws FormulaException
    {
        double db = divisor.doubleValue();
        boolean resultCurrency = divCurrency( divisor, db );
        double result = doubleValue() / db;
        FixPointFormulaNumber fixPoint = getFixPoint( result, resultCurrency );
        if( fixPoint == null )
        {
            return new DoubleFormulaNumber( result, resultCurrency );
        }
        return fixPoint;
    }

    /**
     * Rounds this value to the nearest integer with Math.rint, which sends ties to the even
     * neighbour, divides, and truncates toward zero. Example: 7.5 / 2 rounds 7.5 to 8 and gives 4;
     * -7 / 2 gives -3.5 and then -3.
     */
    @Override
    public FormulaNumber divInt( Number divisor ) throws FormulaException
    {
        double db = divisor.doubleValue();
        double result = Math.rint( doubleValue() ) / db;
        //need a round towards zero, not default to negative infinity.
        result = result < 0 ? Math.ceil( result ) : Math.floor( result );
        boolean resultCurrency = divCurrency( divisor, db );
        FixPointFormulaNumber fixPoint = getFixPoint( result, resultCurrency );
        if( fixPoint == null )
        {
            return new DoubleFormulaNumber( result, resultCurrency );
        }
        return fixPoint;
    }

    /**
     * Rounds both operands with Math.rint and applies Java's %, whose result takes the sign of the
     * dividend: -7 mod 3 gives -1.
     */
    @Override
    public FormulaNumber mod( Number divisor ) throws FormulaException
    {
        double a = Math.rint( this.doubleValue() );
        double b = Math.rint( divisor.doubleValue() );
        double result = a % b;
        boolean resultCurrency = divCurrency( divisor, b );
        FixPointFormulaNumber fixPoint = getFixPoint( result, resultCurrency );
        if( fixPoint == null )
        {
            return new DoubleFormulaNumber( result, resultCurrency );
        }
        return fixPoint;
    }

    /**
     * Returns a clone with the sign flipped; this object is left unchanged.
     */
    @Override
    public FormulaNumber neg()
    {
        FixPointFormulaNumber fixPoint = clone();
        fixPoint.positive = !fixPoint.positive;
        return fixPoint;
    }

    /**
     * Returns this object itself when the scale already matches, otherwise a rounded clone. For a
     * negative scale the rounded magnitude is scaled back to 0, so 1234 rounded to -2 divides by
     * 100 to 12 and multiplies back to 1200 at scale 0.
     */
    @Override
    public FixPointFormulaNumber round( int newScale )
    {
        if( scale == newScale )
        {
            return this;
        }
        FixPointFormulaNumber rounded = clone();
        rounded.setScale( newScale );
        if( newScale < 0 )
        {
            rounded.setScale( 0 );
        }
        return rounded;
    }

    /**
     * Changes this object in place and returns it when the argument converts; otherwise a new
     * DoubleFormulaNumber is returned and this object stays as it was.
     */
    @Override
    public FormulaNumber addEqual( Number summand )
    {
        FixPointFormulaNumber fixPointSummand = getFixPoint( summand );
        if( fixPointSummand == null )
        {
            return new DoubleFormulaNumber( doubleValue() + summand.doubleValue(), currency );
        }
        return add( fixPointSummand );
    }

    /**
     * Same in-place pattern as addEqual, using the signed subtraction.
     */
    @Override
    public FormulaNumber subEqual( Number subtrahend )
    {
        FixPointFormulaNumber fixPointSubtrahend = getFixPoint( subtrahend );
        if( fixPointSubtrahend == null )
        {
            return new DoubleFormulaNumber( doubleValue() - subtrahend.doubleValue(), currency );
        }
        return sub( fixPointSubtrahend );
    }

    /**
     * Callers must use the returned object: for a single-word factor it is this object, for a
     * wider factor a new product while this object keeps a shifted magnitude.
     */
    @Override
    public FormulaNumber mulEqual( Number factor ) throws FormulaException
    {
        FixPointFormulaNumber fixPointFactor = getFixPoint( factor );
        if( fixPointFactor == null )
        {
            return new DoubleFormulaNumber( doubleValue() * factor.doubleValue(), currency );
        }
        return mul( fixPointFactor );
    }

    /**
     * Uses the same double division and scale search as div and getFixPoint(double), but on
     * success overwrites this object's words, scale and currency instead of creating a new number.
     */
    @Override
    public FormulaNumber divEqual( Number divisor ) throws FormulaException
    {
        double db = divisor.doubleValue();
        boolean resultCurrency = divCurrency( divisor, db );
        double result = doubleValue() / db;
        if( result <= Long.MAX_VALUE && result >= Long.MIN_VALUE )
        {
            for( int i = 0; i < SCALE_DOUBLE_FACTOR.length; i++ )
            {
                double scaled = SCALE_DOUBLE_FACTOR[i] * result;
                long longValue = (long)scaled;
                if( scaled == longValue )
                {
                    setValue( longValue );
                    scale = i;
                    currency = resultCurrency;
                    return this;
                }
            }
        }
        return new DoubleFormulaNumber( result, resultCurrency );
    }

}
