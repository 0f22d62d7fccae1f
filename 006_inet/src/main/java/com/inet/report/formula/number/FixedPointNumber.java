package com.inet.report.formula.number;

import com.inet.report.formula.FormulaException;
import com.inet.report.i18n.ReportErrorCode;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;

import javax.annotation.Nullable;

/**
 * A Number with a fixed decimal point.
 */
class FixedPointNumber extends FormulaNumber implements Cloneable {

    /**
     * The magnitude of the unscaled value as unsigned 32 bit words, the most significant word
     * first. The sign is kept separately in {@link #positive}. The value 0 may be represented by an
     * empty array. In comments, this value is referred to as <code><i>m</i></code>.
     */
    private int[]        magnitude;

    /**
     * The number of decimal digits behind the decimal point. The value of this number is
     * <code><i>u</i> * 10<sup>-<i>scale</i></sup></code>, where <code><i>u</i></code> is the unscaled value.
     */
    private int          scale;

    /**
     * This field is {@code true} if this number is a currency value.
     */
    private boolean      currency;

    /**
     * This field is {@code true} for positive numbers and {@code false} for negative numbers.
     */
    private boolean      positive;

    /**
     * The BigDecimal rounding mode used when the scale of this number is reduced.
     */
    private byte         roundingMode;

    /**
     * The cached result of hashCode(), which is computed from floatValue(). This field is
     * Integer.MIN_VALUE to indicate that it is not valid.
     */
    private int          hashCache = Integer.MIN_VALUE;

    /**
     * An empty int array.
     */
    private static final int[] EMPTY_MAGNITUDE = new int[0];

    /**
     * An array of the powers of ten up to 10^7.
     */
    private static final double[] POWERS_OF_TEN_DOUBLE = {
            1D, 10D, 100D, 1000D,
            10000D, 100000D, 1000000D, 10000000D
    };

    /**
     * The highest index of POWERS_OF_TEN_DOUBLE.
     */
    private static final int MAX_POW10_INDEX = POWERS_OF_TEN_DOUBLE.length - 1;

    /**
     * The largest double value of POWERS_OF_TEN_DOUBLE.
     */
    private static final double MAX_POW10_DOUBLE = POWERS_OF_TEN_DOUBLE[MAX_POW10_INDEX];

    /**
     * An array of the powers of ten up to 10^7 represented by float values.
     */
    private static final float[] POWERS_OF_TEN_FLOAT = {
            1F, 10F, 100F, 1000F,
            10000F, 100000F, 1000000F, 10000000F
    };

    /**
     * The highest index of POWERS_OF_TEN_FLOAT.
     */
    private static final int MAX_POW10_FLOAT_INDEX = POWERS_OF_TEN_FLOAT.length - 1;

    /**
     * The largest float value of POWERS_OF_TEN_FLOAT.
     */
    private static final double MAX_POW10_FLOAT = POWERS_OF_TEN_FLOAT[MAX_POW10_FLOAT_INDEX];

    /**
     * The factories that convert Number instances of the supported classes to FixedPointNumbers.
     */
    private static HashMap<Class<? extends Number>, NumberFactory> FACTORIES = createFactories();

    private FixedPointNumber(int i) {
        // Integer.MIN_VALUE negates to itself, and the word 0x80000000 read unsigned is exactly
        // 2^31.
        if (i == 0) {
            positive = true;
            magnitude = EMPTY_MAGNITUDE;
        } else {
            magnitude = new int[1];
            if (i < 0) {
                magnitude[0] = -i;
                positive = false;
            } else {
                magnitude[0] = i;
                positive = true;
            }
        }
    }

    private FixedPointNumber(long l) {
        setFromLong(l);
    }

    private FixedPointNumber(long l, int scale) {
        setFromLong(l);
        this.scale = scale;
    }

    private FixedPointNumber(BigDecimal bd) {
        setFromBytes(bd.unscaledValue().toByteArray());
        scale = bd.scale();
    }

    /**
     * Creates the factories for the supported Number classes, if not already done.
     * @return the factories by Number class
     */
    static HashMap<Class<? extends Number>, NumberFactory> createFactories() {
        // The static initializer calls this while FACTORIES is still null, so the table is built
        // once. Later calls return the same map.
        if (FACTORIES == null) {
            FACTORIES = new HashMap<Class<? extends Number>, NumberFactory>();
            FACTORIES.put(FixedPointNumber.class, new NumberFactory() {
                FixedPointNumber toFixed(Number n) {
                    return (FixedPointNumber)n;
                }

                FixedPointNumber toFixedWithCurrency(Number n, boolean currency) {
                    if (((FixedPointNumber)n).isCurrency() == currency) {
                        return (FixedPointNumber)n;
                    }
                    FixedPointNumber result = ((FixedPointNumber)n).copyValue();
                    result.currency = currency;
                    return result;
                }

                @Override
                FormulaNumber createWithCurrency(Number n, boolean currency) {
                    return toFixedWithCurrency(n, currency);
                }

                @Override
                FormulaNumber createFrom(Number n) {
                    return toFixed(n);
                }
            });
            // shared by the integral types whose values fit into an int
            NumberFactory number = new NumberFactory() {
                FixedPointNumber toFixed(Number n) {
                    return new FixedPointNumber(n.intValue());
                }

                FixedPointNumber toFixedWithCurrency(Number n, boolean currency) {
                    FixedPointNumber result = new FixedPointNumber(n.intValue());
                    result.currency = currency;
                    return result;
                }

                @Override
                FormulaNumber createWithCurrency(Number n, boolean currency) {
                    return toFixedWithCurrency(n, currency);
                }

                @Override
                FormulaNumber createFrom(Number n) {
                    return toFixed(n);
                }
            };
            FACTORIES.put(Integer.class, number);
            FACTORIES.put(Short.class, number);
            FACTORIES.put(Byte.class, number);
            FACTORIES.put(Long.class, new NumberFactory() {
                FixedPointNumber toFixed(Number n) {
                    return new FixedPointNumber(n.longValue());
                }

                FixedPointNumber toFixedWithCurrency(Number n, boolean currency) {
                    FixedPointNumber result = new FixedPointNumber(n.longValue());
                    result.currency = currency;
                    return result;
                }

                @Override
                FormulaNumber createWithCurrency(Number n, boolean currency) {
                    return toFixedWithCurrency(n, currency);
                }

                @Override
                FormulaNumber createFrom(Number n) {
                    return toFixed(n);
                }
            });
            // Doubles and floats that are not exact to 7 decimals give null, and fromNumber then
            // returns null.
            NumberFactory fraction = new NumberFactory() {
                FixedPointNumber toFixed(Number n) {
                    return fromDouble(n.doubleValue(), false);
                }

                FixedPointNumber toFixedWithCurrency(Number n, boolean currency) {
                    return fromDouble(n.doubleValue(), currency);
                }

                @Override
                FormulaNumber createWithCurrency(Number n, boolean currency) {
                    return toFixedWithCurrency(n, currency);
                }

                @Override
                FormulaNumber createFrom(Number n) {
                    return toFixed(n);
                }
            };
            FACTORIES.put(Double.class, fraction);
            FACTORIES.put(Float.class, fraction);
            FACTORIES.put(BigDecimal.class, new NumberFactory() {
                FixedPointNumber toFixed(Number n) {
                    return new FixedPointNumber((BigDecimal)n);
                }

                @Override
                FormulaNumber createWithCurrency(Number n, boolean currency) {
                    FixedPointNumber result = new FixedPointNumber((BigDecimal)n);
                    result.currency = currency;
                    return result;
                }

                @Override
                FormulaNumber createFrom(Number n) {
                    return toFixed(n);
                }
            });
        }
        return FACTORIES;
    }

    private void setFromLong(long l) {
        if (l == 0) {
            positive = true;
            magnitude = EMPTY_MAGNITUDE;
        } else {
            int first, second;
            if (l == Long.MIN_VALUE) {
                // -2^63 cannot be negated as a long
                first = Integer.MIN_VALUE;
                second = 0;
                positive = false;
            } else if (l < 0) {
                // split the magnitude of the negated value into two unsigned words
                first = (int)(-l >> 32);
                second = (int)-l;
                positive = false;
            } else {
                first = (int)(l >> 32);
                second = (int)l;
                positive = true;
            }
            // remove the first (most significant) magnitude integer, if not needed.
            if (first == 0) {
                magnitude = new int[1];
                magnitude[0] = second;
            } else {
                magnitude = new int[2];
                magnitude[0] = first;
                magnitude[1] = second;
            }
        }
    }

    /**
     * Sets this instance's fields according to the argument, which must be a two's complement
     * BigInteger. This also takes care of the sign/magnitude representation.
     * @param bytes the <code>BigInteger.toByteArray()</code> of a BigDecimal.unscaledValue().
     */
    private void setFromBytes(byte[] bytes) {
        int byteIndex = bytes.length;
        int intIndex;
        magnitude = new int[(byteIndex + 3) / 4];

        // BigInteger.toByteArray always yields at least one byte, so bytes[0] exists even for 0.
        // Its sign bit tells whether the value is negative.
        if (bytes[0] < 0) {
            // negative numbers are in two's complement; convert them to their magnitude
            negateBytes(bytes);
            positive = false;
        } else {
            positive = true;
        }

        // Bytes are packed from the end, four per word, least significant first. A leading sign
        // byte of 0 can make the top word 0 or produce an extra zero word, which is allowed.
        for (intIndex = magnitude.length - 1; intIndex >= 0; --intIndex) {
            int value = 0;
            for (int j = 0; j < 4 && 0 < byteIndex; ++j) {
                value |= (bytes[--byteIndex] & 0xFF) << (j * 8);
            }
            magnitude[intIndex] = value;
        }
    }

    /**
     * Adds val to this number in place. The number with the smaller scale is scaled up first.
     * @param val the number to add.
     * @return this number, holding <code>this + val</code>.
     */
    private FixedPointNumber addValue(FixedPointNumber val) {
        // reset the cached hashCode, because the instance is modified
        hashCache = Integer.MIN_VALUE;
        if (val.scale < scale) {
            addMagnitude(val.positive, scaleMagnitude(val.magnitude.clone(), this.scale - val.scale));
        } else if (val.scale > this.scale) {
            // create space in this.magnitude
            rescale(val.scale);
            addMagnitude(val.positive, val.magnitude);
        } else {
            addMagnitude(val.positive, val.magnitude);
        }
        return this;
    }

    /**
     * Adds a magnitude with the given sign to this number. If m2 is longer than this number's
     * magnitude, both operands are swapped first.
     * @param otherPositive {@code true} if the number of m2 is positive
     * @param m2 magnitude of the second number
     */
    private void addMagnitude(boolean otherPositive, int[] m2) {
        if (m2.length > magnitude.length) {
            int[] newMagnitude = m2.clone();
            m2 = magnitude;
            magnitude = newMagnitude;
            boolean swappedPositive = positive;
            positive = otherPositive;
            otherPositive = swappedPositive;
        }
        if (positive != otherPositive) {
            subtractMagnitude(m2);
        } else {
            addUnsigned(m2);
        }
    }

    /**
     * Adds m2 to this number's magnitude, growing the array if a carry remains.
     * @param m2 magnitude of the second number, not longer than this number's magnitude
     */
    private void addUnsigned(int[] m2) {
        long sum = 0;
        int i1, i2;
        // Words are added from the least significant end. The upper half of sum carries into the
        // next word, and the unsigned shift keeps the carry 0 or 1.
        for (i1 = this.magnitude.length, i2 = m2.length; i2 > 0;) {
            sum =
                    ((this.magnitude[--i1]) & 0xFFFFFFFFL)
                            + ((m2[--i2]) & 0xFFFFFFFFL)
                            + (sum >>> 32);

            this.magnitude[i1] = (int)sum;
        }
        boolean carry = (sum >>> 32 != 0);
        while (i1 > 0 && carry) {
            // The remaining carry ripples through the more significant words. A word that wraps to
            // 0 passes the carry on, and a carry out of word 0 adds a new leading word 1.
            carry = ((this.magnitude[--i1] += 1) == 0);
        }
        if (carry) {
            this.magnitude = prependWord(this.magnitude, 1);
        }
    }

    private static int[] prependWord(int[] v, int w) {
        int[] result = new int[v.length + 1];
        result[0] = w;
        System.arraycopy(v, 0, result, 1, v.length);
        return result;
    }

    private static boolean isZeroMagnitude(int[] m) {
        for (int w : m) {
            if (w != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Subtracts val from this number in place. The number with the smaller scale is scaled up first.
     * @param val the number to subtract.
     * @return this number, holding <code>this - val</code>.
     */
    private FixedPointNumber subtractValue(FixedPointNumber val) {
        // reset the cached hashCode, because the instance is modified
        hashCache = Integer.MIN_VALUE;
        // As in addValue, a val with the lower scale is scaled up on a clone of its magnitude, so
        // a FixedPointNumber passed as val is not changed by this call.
        if (val.scale < scale) {
            addMagnitude(!val.positive, scaleMagnitude(val.magnitude.clone(), this.scale - val.scale));
            return this;
        } else if (val.scale > this.scale) {
            rescale(val.scale);
        }
        addMagnitude(!val.positive, val.magnitude);
        return this;
    }

    /**
     * Subtracts m2 from this number's magnitude. If m2 is greater than the magnitude, the sign of
     * this number flips.
     * @param m2 magnitude of the second number, not longer than this number's magnitude
     */
    private void subtractMagnitude(int[] m2) {
        long sum = 0;
        int i1, i2;
        for (i1 = this.magnitude.length, i2 = m2.length; i2 > 0;) {
            sum =
                    ((this.magnitude[--i1]) & 0xFFFFFFFFL)
                            - ((m2[--i2]) & 0xFFFFFFFFL)
                            + (sum >> 32);
            this.magnitude[i1] = (int)sum;
        }
        // A set upper half after the last signed shift means a borrow is still owed to the more
        // significant words. If it runs past word 0, the whole magnitude went below zero and holds
        // a two's complement value.
        boolean borrow = (sum >> 32 != 0);
        while (i1 > 0 && borrow) {
            borrow = ((this.magnitude[--i1] -= 1) == 0xFFFFFFFF);
        }
        // Here m2 was greater than this magnitude. Negating the two's complement words gives back
        // |this - m2|, and the sign flips. For example, 1 - 3 leaves the word 0xFFFFFFFE, and
        // negating it gives 2 with the opposite sign.
        if (borrow) {
            // the sign changed; negate the two's complement words
            positive = !positive;
            int ml = this.magnitude.length - 1;
            for (i1 = 0; i1 <= ml; ++i1) {
                this.magnitude[i1] = (i1 == ml) ? -this.magnitude[i1] : ~this.magnitude[i1];
            }
            // propagate the carry of the negation
            for (i1 = ml; i1 > 0 && this.magnitude[i1] == 0; --i1) {
                ++this.magnitude[i1 - 1];
            }
        } else if (!positive) {
            // check if magnitude is zero
            for (i1 = 0; i1 < this.magnitude.length; ++i1) {
                if (this.magnitude[i1] != 0) {
                    return;
                }
            }
            this.positive = true;
        }
    }

    /**
     * Returns <code>this * val</code>. This number may be modified.
     * @param val the number to multiply with.
     * @return <code>this * val</code>
     * @throws FormulaException if this is a currency and value is a currency as well.
     */
    private FixedPointNumber multiplyValue(FixedPointNumber val) throws FormulaException {
        hashCache = Integer.MIN_VALUE;
        // A currency times a currency is rejected. Otherwise the product is a currency if either
        // factor is.
        if (this.currency) {
            if (val.currency) {
                throw FormulaException.create(ReportErrorCode.CurrencyMultiply, null);
            }
        } else {
            this.currency = val.currency;
        }
        // The single-word fast path also covers a zero val with one zero word. A zero val with an
        // empty magnitude takes the general path and yields zero.
        if (val.magnitude.length == 1) {
            multiplyBy(val.magnitude[0] & 0xFFFFFFFFL);
            this.scale += val.scale;
            this.positive = !(this.positive ^ val.positive) || isZeroMagnitude(this.magnitude);
            return this;
        }
        // With several words, this magnitude is multiplied by each word of val from least to most
        // significant. After each step it is shifted left by one word by appending a zero word at
        // the low end, and the partial products are summed with positive sign. The result's sign
        // is set at the end. Note that this scale is also increased here.
        FixedPointNumber result = new FixedPointNumber(0L, this.scale += val.scale);
        for (int i = val.magnitude.length - 1; i >= 0; --i) {
            FixedPointNumber product = copyValue();
            product.multiplyBy(val.magnitude[i] & 0xFFFFFFFFL);
            if (i != 0) {
                // shift this magnitude by one word for the next, more significant word of val
                int[] newMagnitude = new int[this.magnitude.length + 1];
                System.arraycopy(this.magnitude, 0, newMagnitude, 0, this.magnitude.length);
                this.magnitude = newMagnitude;
            }
            result.addMagnitude(true, product.magnitude);
        }
        result.positive = !(this.positive ^ val.positive) || isZeroMagnitude(result.magnitude);
        result.currency = this.currency;
        return result;
    }

    /**
     * Multiplies this magnitude by the argument.
     * @param val the unsigned int representation of the multiplicand.
     */
    private void multiplyBy(long val) {
        this.magnitude = multiplyWords(this.magnitude, val);
    }

    /**
     * Multiplies the magnitude by the argument, iterating through the magnitude array from the end
     * to the beginning, using the upper 32 bits of each product as the carry. The array grows by
     * one word if a carry remains.
     * @param word the magnitude, which is modified.
     * @param val the unsigned int representation of the multiplicand.
     * @return the modified input array, or a longer copy of it.
     */
    private static int[] multiplyWords(int[] word, long val) {
        long mul;
        long carry = 0;
        for (int i1 = word.length - 1; i1 >= 0; i1--) {
            long minus = (word[i1]) & 0xFFFFFFFFL;

            // minus and val are both below 2^32 and carry is below 2^32, so mul stays below 2^64.
            // Only bit 63 can come out as a sign, and the mask on the shift removes it.
            mul = minus * val + carry;

            word[i1] = (int)mul;
            carry = (mul >> 32) & 0xFFFFFFFFL;
        }
        if (carry > 0) {
            return prependWord(word, (int)carry);
        }
        return word;
    }

    /**
     * Checks whether a quotient with a remainder of exactly one half needs to be rounded up.
     * @param quotient the quotient of the division.
     * @return <code>true</code> if the rounding mode is ROUND_HALF_UP or the quotient is odd;
     *         <code>false</code> otherwise.
     */
    private boolean needsRoundUp(int[] quotient) {
        if (roundingMode == BigDecimal.ROUND_HALF_UP) {
            return true;
        }
        // In any other mode, a quotient that is exactly half way rounds to the even neighbour. So
        // it rounds up only when the least significant bit of the quotient is set.
        return (quotient[quotient.length - 1] & 1) == 1;
    }

    /**
     * Divides the unsigned magnitude m in place by the divisor and rounds the result. A leading
     * zero word of the result is removed.
     * @param m an integer number as an integer array, in which <code>m[0]</code> is most significant and
     *        <code>m[m.length-1]</code> is least significant.
     * @param divisor the integer, by which <code>m</code> is to be divided by.
     * @return the unsigned quotient of <code>m</code> by <code>divisor</code>.
     */
    private int[] divideWords(int[] m, int divisor) {
        if (divisor == 1) {
            return m;
        }
        long limit;
        long word;
        long carry = 0;
        int i1;
        int l = m.length;
        for (i1 = 0; i1 < l; ++i1) {
            word = (m[i1] & 0xFFFFFFFFL) + carry;
            m[i1] = (int)(word / divisor);
            carry = (word % divisor) << 32;
        }
        // the remainder as a fraction of 2^32
        limit = carry / divisor;
        // This only tells apart below half, half and above half. A remainder just under half can
        // truncate to exactly 0x80000000, and under half even an odd quotient then rounds up.
        if (limit > 0x80000000L || // more than half
                (limit == 0x80000000L && (needsRoundUp(m))) // exactly half
        ) {
            carry = 1;
            for (i1 = l - 1; i1 >= 0 && carry != 0; --i1) {
                carry = ((++m[i1]) == 0 ? 1 : 0);
            }
        }
        // Dividing by up to 10^9 can empty the top word. At most one leading zero word is dropped,
        // and a one-word result is kept even when it is zero.
        if (l > 1 && m[0] == 0) {
            int[] result = new int[l - 1];
            System.arraycopy(m, 1, result, 0, l - 1);
            return result;
        }
        return m;
    }

    /**
     * Changes this FixedPointNumber such that <code>this.scale == newScale</code> is true.
     * @param newScale the new scale of this FixedPointNumber.
     */
    private void rescale(int newScale) {
        this.magnitude = scaleMagnitude(this.magnitude, newScale - this.scale);
        this.scale = newScale;
    }

    /**
     * Changes the magnitude representation of this FixedPointNumber according to the given
     * difference of old and new scale of this FixedPointNumber.
     * @param word this FixedPointNumber's magnitude.
     * @param scaleDiff <code>newScale - this.scale</code>, where this.scale is the scale before changing it to newScale.
     * @return the magnitude that represents the this FixedPointNumber scaled to newScale.
     */
    private int[] scaleMagnitude(int[] word, int scaleDiff) {
        // Powers of ten are collected in i and applied each time they reach 10^9. Larger factors
        // would not fit the unsigned 32 bit multiplier that multiplyWords expects. For example,
        // scaleDiff 12 multiplies by 10^9 and then by 10^3.
        int i = 1;
        if (scaleDiff > 0) {
            while (scaleDiff > 0) {
                i *= 10;
                if (i == 1000000000) {
                    word = multiplyWords(word, i);
                    i = 1;
                }
                --scaleDiff;
            }
            return multiplyWords(word, i);
        }
        // Only down to 10^9 fits an int divisor for divideWords. Larger reductions go through
        // BigDecimal, rounding half up if this number's mode is ROUND_HALF_UP and half even
        // otherwise, as divideWords does. The result is rounded on the signed
        // value, and setFromBytes replaces num's sign, so only the magnitude is taken over.
        if (scaleDiff < -9) {
            FixedPointNumber num = new FixedPointNumber(0);
            num.magnitude = word;
            num.setFromBytes(new BigDecimal(new BigInteger(num.toTwosComplement()))
                    .movePointLeft(-scaleDiff)
                    .setScale(0, this.roundingMode == BigDecimal.ROUND_HALF_UP
                            ? BigDecimal.ROUND_HALF_UP : BigDecimal.ROUND_HALF_EVEN)
                    .unscaledValue()
                    .toByteArray());
            return num.magnitude;
        }
        // For -9 <= scaleDiff < 0 the divisor is 10^-scaleDiff; with scaleDiff 0 it stays 1, and
        // divideWords returns the array unchanged.
        while (scaleDiff < 0) {
            i *= 10;
            ++scaleDiff;
        }
        return divideWords(word, i);
    }

    /** Negates the big-endian two's complement value in the given array in place. */
    private static void negateBytes(byte[] bytes) {
        int l = bytes.length - 1;
        for (int i = 0; i <= l; ++i) {
            bytes[i] = (i == l) ? (byte)-bytes[i] : (byte)~bytes[i];
        }
        // After negation, a byte that became 0 means the +1 carries into the next more significant
        // byte. The caller must pass a nonzero value, or the loop would run past index 0.
        while (bytes[l] == 0) {
            l--;
            bytes[l]++;
        }
    }

    /**
     * This method is used to create the bytes[] for a BigInteger constructor.
     * @return the big-endian two's complement bytes of the unscaled value, without leading zero words
     */
    private byte[] toTwosComplement() {
        int i = 0;
        while (i < this.magnitude.length && this.magnitude[i] == 0) {
            i++;
        }
        // A zero magnitude is returned as one zero byte, because BigInteger needs at least one
        // byte.
        if (i == this.magnitude.length) {
            return new byte[1];
        }
        byte[] result;
        int bits = 0;
        // A top word with its high bit set would read as negative in two's complement. Four
        // leading zero bytes keep the value positive before the optional negation.
        if (this.magnitude[i] < 0) {
            // need an extra sign bit
            result = new byte[(this.magnitude.length - i) * 4 + 4];
            bits = 4;
        } else {
            result = new byte[(this.magnitude.length - i) * 4];
        }
        int l = this.magnitude.length - 1;
        for (; i <= l; ++i) {
            int word = this.magnitude[i];
            result[bits++] = (byte)(word >> 24);
            result[bits++] = (byte)(word >> 16);
            result[bits++] = (byte)(word >> 8);
            result[bits++] = (byte)word;
        }
        if (!positive) {
            negateBytes(result);
        }
        return result;
    }

    /**
     * Converts this {@code FixedPointNumber} to an {@code int} by narrowing the result of
     * {@link #longValue()}.
     * @return this FixedPointNumber converted to an {@code int}.
     */
    @Override
    public int intValue() {
        return (int)longValue();
    }

    /**
     * Converts this {@code FixedPointNumber} to a {@code long}. The fraction is dropped. If this
     * FixedPointNumber is too big to fit in a long, Long.MAX_VALUE or Long.MIN_VALUE is returned.
     * @return this FixedPointNumber converted to a {@code long}.
     */
    @Override
    public long longValue() {
        if (isZero()) {
            return 0;
        }
        // Fast paths for short magnitudes divide by a power of ten as a double. Values above 2^53
        // may lose low digits here. The cast truncates toward zero.
        if (this.scale >= 0 && this.scale <= MAX_POW10_INDEX) {
            if (magnitude.length == 1 && magnitude[0] > 0) {
                return (long)(magnitude[0] / POWERS_OF_TEN_DOUBLE[scale]
                        * (positive ? 1 : -1));
            }
            if (magnitude.length == 1) {
                return (long)((magnitude[0] & 0xFFFFFFFFL)/ POWERS_OF_TEN_DOUBLE[scale]
                        * (positive ? 1 : -1));
            }
            // Two words with magnitude[0] < 0 would be 2^63 or more and be read as negative
            // in a long, so they fall through to rescaling or saturation.
            if (magnitude.length == 2 && magnitude[0] >= 0) {
                return (long)((((long)magnitude[0] << 32) | (magnitude[1] & 0xFFFFFFFFL))
                        / POWERS_OF_TEN_DOUBLE[scale] * (positive ? 1 : -1));
            }
        }
        // The fraction is dropped toward zero through BigDecimal, so that the integral part can
        // be checked again with scale 0.
        if (this.scale != 0) {
            FixedPointNumber res = new FixedPointNumber(new BigDecimal(new BigInteger(toTwosComplement()), this.scale)
                    .setScale(0, BigDecimal.ROUND_DOWN));
            return res.longValue();
        }
        return positive ? Long.MAX_VALUE : Long.MIN_VALUE;
    }

    /**
     * Converts this {@code FixedPointNumber} to a {@code float}.
     * @return this FixedPointNumber converted to a {@code float}.
     */
    @Override
    public float floatValue() {
        if (isZero()) {
            return 0.0f;
        }
        float result;
        if (magnitude.length == 1) {
            result = magnitude[0] & 0xFFFFFFFFL;
        } else if (magnitude.length == 2 && magnitude[0] > 0) {
            result = ((long)magnitude[0] << 32) | (magnitude[1] & 0xFFFFFFFFl);
        } else {
            // larger magnitudes are converted via BigDecimal
            return new BigDecimal(new BigInteger(toTwosComplement()), this.scale).floatValue();
        }
        int l = this.scale;
        // Exponents are applied in steps of 10^7, so no single factor leaves the table. For
        // example, scale 10 divides by 10^7 and then by 10^3. A negative scale multiplies up until
        // l is in 0..6.
        while (l >= MAX_POW10_FLOAT_INDEX) {
            result = (float)(result / MAX_POW10_FLOAT);
            l -= MAX_POW10_FLOAT_INDEX;
        }
        while (l < 0) {
            result = (float)(result * MAX_POW10_FLOAT);
            l += MAX_POW10_FLOAT_INDEX;
        }
        result /= POWERS_OF_TEN_FLOAT[l];
        return positive ? result : -result;
    }

    /**
     * Converts this {@code FixedPointNumber} to a {@code double}.
     * @return this FixedPointNumber converted to a {@code double}.
     */
    @Override
    public double doubleValue() {
        if (isZero()) {
            return 0.0;
        }
        double result;
        if (magnitude.length == 1) {
            result = magnitude[0] & 0xFFFFFFFFL;
        } else if (magnitude.length == 2 && magnitude[0] > 0) {
            result = ((long)magnitude[0] << 32) | (magnitude[1] & 0xFFFFFFFFl);
        } else {
            // larger magnitudes are converted via BigDecimal
            return new BigDecimal(new BigInteger(toTwosComplement()), this.scale).doubleValue();
        }
        int l = this.scale;
        // Scale is stepped down by 10^7, as in floatValue, and then the remaining power is applied
        // from the table.
        while (l >= MAX_POW10_INDEX) {
            result /= MAX_POW10_DOUBLE;
            l -= MAX_POW10_INDEX;
        }
        while (l < 0) {
            result *= MAX_POW10_DOUBLE;
            l += MAX_POW10_INDEX;
        }
        result /= POWERS_OF_TEN_DOUBLE[l];
        return positive ? result : -result;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        if (isZero()) {
            result.append('0');
        } else if (magnitude.length == 1 && magnitude[0] > 0) {
            result.append(Integer.toString(magnitude[0]));
        } else if (magnitude.length == 1) {
            result.append(Long.toString(magnitude[0] & 0xFFFFFFFFL));
        } else if (magnitude.length == 2 && magnitude[0] > 0) {
            result.append(Long.toString(((long)magnitude[0] << 32) | (magnitude[1] & 0xFFFFFFFFl)));
        } else {
            // larger magnitudes are converted via BigDecimal
            return new BigDecimal(new BigInteger(toTwosComplement()), this.scale).toString();
        }
        if (scale > 0) {
            // Leading zeros are padded so that at least one digit stays before the dot. For
            // example, 5 with scale 3 becomes "0.005".
            while (result.length() <= scale) {
                result.insert(0, '0');
            }
            result.insert(result.length() - scale, '.');
        }
        // A negative scale is printed as the unscaled digits followed by ".0E" and -scale. For
        // example, 12 with scale -3 gives "12.0E3".
        if (scale < 0 && !(result.length() == 1 && result.charAt(0) == '0')) {
            result.append(".0E").append(-scale);
        }
        if (!positive) {
            result.insert(0, '-');
        }
        return result.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FixedPointNumber)) {
            return false;
        }
        FixedPointNumber n = (FixedPointNumber)o;
        // The sign is compared first. Zero is always positive, because subtractMagnitude and
        // negate keep it that way.
        if (this.positive != n.positive) {
            return false;
        }
        // With equal scales, magnitudes of different lengths are compared from the least
        // significant word, and any extra leading words must be zero. This is needed because the
        // same value can have leading zero words.
        if (this.scale == n.scale) {
            int[] m2 = n.magnitude;
            int l1 = this.magnitude.length;
            int l2 = m2.length;
            // the number of int values to compare from behind
            int min = Math.min(l1, l2);
            for (int i = 1; i <= min; ++i) {
                if (this.magnitude[l1 - i] != m2[l2 - i]) {
                    return false;
                }
            }
            // the remaining leading words of the longer magnitude must be zero
            if (l1 > l2) {
                int i = l1 - min;
                while (i > 0) {
                    if (this.magnitude[--i] != 0) {
                        return false;
                    }
                }
            } else if (l1 < l2) {
                int i = l2 - min;
                while (i > 0) {
                    if (m2[--i] != 0) {
                        return false;
                    }
                }
            }
            return true;
        }
        // Different scales are compared by scaling a copy of the number with the smaller scale up,
        // so neither operand changes. Scaling up is exact, so equal values become equal.
        if (this.scale >= n.scale) {
            n = n.copyValue();
            n.rescale(this.scale);
            return equals(n);
        } else {
            FixedPointNumber thisNumber = copyValue();
            thisNumber.rescale(n.scale);
            return n.equals(thisNumber);
        }
    }

    /**
     * Compares this number with the given one. Numbers other than FixedPointNumbers are compared
     * by their double values.
     * @param o the number to compare with
     * @return a negative value, zero or a positive value if this number is less than, equal to or
     *         greater than o
     */
    public int compareValue(FormulaNumber o) {
        // Any other FormulaNumber class is compared through doubles, so large or high-precision
        // values may compare equal.
        if (o.getClass() != FixedPointNumber.class) {
            return Double.compare(doubleValue(), o.doubleValue());
        }
        FixedPointNumber n = (FixedPointNumber)o;
        if (this.positive != n.positive) {
            return this.positive ? 1 : -1;
        }
        if (this.scale == n.scale) {
            int[] m2 = n.magnitude;
            int l1 = this.magnitude.length;
            int l2 = m2.length;
            // the number of int values to compare from behind
            int min = Math.min(l1, l2);
            // Nonzero extra leading words decide the comparison at once; in the unsigned sense,
            // the longer magnitude is then larger.
            if (l1 > l2) {
                int i = l1 - min;
                while (i > 0) {
                    if (magnitude[--i] != 0) {
                        return positive ? 1 : -1;
                    }
                }
            } else if (l1 < l2) {
                int i = l2 - min;
                while (i > 0) {
                    if (m2[--i] != 0) {
                        return positive ? -1 : 1;
                    }
                }
            }
            for (int i = min; i > 0; --i) {
                if (this.magnitude[l1 - i] != m2[l2 - i]) {
                    // Words are unsigned, so they are widened before comparing. The result is
                    // inverted for negative numbers.
                    int result = Long.compare((this.magnitude[l1 - i] & 0xFFFFFFFFL), (m2[l2 - i] & 0xFFFFFFFFL));
                    return positive ? result : -result;
                }
            }
            return 0;
        }
        if (this.scale >= n.scale) {
            n = n.copyValue();
            n.rescale(this.scale);
            return compareValue(n);
        } else {
            FixedPointNumber thisNumber = copyValue();
            thisNumber.rescale(n.scale);
            return thisNumber.compareValue(o);
        }
    }

    @Override
    public int hashCode() {
        if (hashCache == Integer.MIN_VALUE) {
            // The hash comes from floatValue, so equal numbers with different scales, such as 1.0
            // and 1.00, hash alike. MIN_VALUE also marks the cache as empty, so a number whose
            // float bits equal it is recomputed each time.
            hashCache = Float.floatToIntBits(floatValue());
        }
        return hashCache;
    }

    /**
     * Parses a string containing an integer or decimal number with a decimal dot and an optional
     * exponent. If the digits do not fit into a long, the string is parsed with BigDecimal.
     * @param s a numeric string, that contains digits 0-9, optionally a decimal dot '.' and/or an exponent starting with 'e' or 'E'.
     * @param currency if the result should be a currency.
     * @return a FixedPointNumber that is equal to the numeric value represented by s.
     */
    static FixedPointNumber parse(String s, boolean currency) {
        FixedPointNumber result;
        try {
            int exponentPosition = s.indexOf('e');
            if (exponentPosition < 0) {
                exponentPosition = s.indexOf('E');
            }
            int scale;
            String digits;
            if (exponentPosition < 0) {
                scale = 0;
                digits = s;
            } else {
                // The exponent lowers the scale, and every digit behind the dot raises it. For
                // example, "1.25E1" gives exponent 1, then scale -1 + 2 = 1 with digits 125, which
                // is 12.5.
                scale = -Integer.parseInt(s.substring(exponentPosition + 1));
                digits = s.substring(0, exponentPosition);
            }
            int dotPosition = digits.indexOf('.');
            if (dotPosition >= 0) {
                scale += digits.length() - dotPosition - 1;
                digits = digits.replace(".", "");
            }
            result = new FixedPointNumber(Long.parseLong(digits), scale);
        } catch (NumberFormatException e) {
            // not parseable as a long, for example too many digits
            result = new FixedPointNumber(new BigDecimal(s));
        }
        result.currency = currency;
        return result;
    }

    /**
     * Returns a FixedPointNumber instance that equals to the value of {@link Number}.
     * @param value the Number instance to be converted to a FixedPointNumber.
     * @return a FixedPointNumber of value, or null if value is not convertible to FixedPointNumber.
     */
    @Nullable
    static FixedPointNumber fromNumber(Number value) {
        NumberFactory factory = FACTORIES.get(value.getClass());
        if (factory == null) {
            // use DoubleNumbers for arithmetic of arbitrary Numbers.
            return null;
        }
        return (FixedPointNumber)factory.createFrom(value);
    }

    /**
     * Returns a FixedPointNumber instance that equals to the value of a double, if it is precise
     * enough.
     * @param d the double instance to be converted to a FixedPointNumber.
     * @param currency if the result should be a currency.
     * @return a FixedPointNumber in base10 exactly equal to d, or null if d has too many non-zero
     *         digits.
     */
    @Nullable
    static FixedPointNumber fromDouble(double d, boolean currency) {
        double scaled;
        // The bounds are ±2^63, so the long casts below stay in range. Powers of ten are tried up
        // to 10^7. The first product that is integral fixes the scale. For example, 0.25 gives 2.5
        // at 10^1 and 25 at 10^2, so it becomes 25 with scale 2.
        if (9.223372036854776E18 >= d && d >= -9.223372036854776E18) {
            for (int i = 0; i < POWERS_OF_TEN_DOUBLE.length; ++i) {
                scaled = (POWERS_OF_TEN_DOUBLE[i] * d);
                if (scaled == (long)scaled) {
                    FixedPointNumber res = new FixedPointNumber((long)scaled, i);
                    res.currency = currency;
                    return res;
                }
            }
        }
        // NaN, infinities, out-of-range values and values needing more than 7 decimals yield null,
        // so callers fall back to DoubleNumber.
        return null;
    }

    /**
     * Returns a copy of this number with its own magnitude array.
     * @return the copy
     */
    public FixedPointNumber copyValue() {
        // The copy keeps scale, sign, currency, rounding mode and hash cache, and gets its own
        // magnitude array, so in-place changes to it leave this number alone.
        FixedPointNumber result = (FixedPointNumber)super.duplicate();
        result.magnitude = this.magnitude.clone();
        return result;
    }

    /**
     * @see com.inet.report.formula.number.FormulaNumber#add(java.lang.Number)
     */
    @Override
    public FormulaNumber add(Number value) {
        FixedPointNumber n;
        if ((n = fromNumber(value)) == null) {
            return new DoubleNumber(doubleValue() + value.doubleValue(), currency);
        }
        // fromNumber returns a FixedPointNumber argument itself, so this number is copied and
        // changed in place. Otherwise n is a fresh number that can safely take the result.
        if (n == value) {
            return copyValue().addValue(n);
        }
        n.currency = currency;
        return n.addValue(this);
    }

    /**
     * @see com.inet.report.formula.number.FormulaNumber#isCurrency()
     */
    @Override
    public boolean isCurrency() {
        return currency;
    }

    /**
     * @see com.inet.report.formula.number.FormulaNumber#isZero()
     */
    @Override
    public boolean isZero() {
        if (!positive) {
            return false;
        }
        for (int i = 0; i < magnitude.length; ++i) {
            if (magnitude[i] != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * @see com.inet.report.formula.number.FormulaNumber#subtract(java.lang.Number)
     */
    @Override
    public FormulaNumber subtract(Number value) {
        FixedPointNumber n;
        if ((n = fromNumber(value)) == null) {
            return new DoubleNumber(doubleValue() - value.doubleValue(), currency);
        }
        if (n == value) {
            return copyValue().subtractValue(n);
        }
        // n is a fresh number here, so negating it is not visible to the caller; then this number
        // is added to it.
        n.positive = !n.positive;
        n.currency = currency;
        return n.addValue(this);
    }

    /**
     * @see com.inet.report.formula.number.FormulaNumber#multiply(java.lang.Number)
     */
    @Override
    public FormulaNumber multiply(Number value) throws FormulaException {
        FixedPointNumber n;
        if ((n = fromNumber(value)) == null) {
            return new DoubleNumber(doubleValue() * value.doubleValue(), currency);
        }
        // multiplyValue changes the receiver, so the receiver is never the caller's argument.
        if (n == value) {
            return copyValue().multiplyValue(n);
        }
        return n.multiplyValue(this);
    }

    /**
     * @see com.inet.report.formula.number.FormulaNumber#divide(java.lang.Number)
     */
    @Override
    public FormulaNumber divide(Number value) throws FormulaException {
        // Division goes through double. An exact result with up to 7 decimals becomes a
        // FixedPointNumber again, and anything else becomes a DoubleNumber.
        double res = value.doubleValue();
        boolean cur = resultCurrency(value, res);
        res = doubleValue() / res;
        FixedPointNumber d = fromDouble(res, cur);
        if (d == null) {
            return new DoubleNumber(res, cur);
        }
        return d;
    }

    /**
     * @see com.inet.report.formula.number.FormulaNumber#divideTruncate(java.lang.Number)
     */
    @Override
    public FormulaNumber divideTruncate(Number value) throws FormulaException {
        double divisor = value.doubleValue();
        // This number is rounded to an integer first. The quotient is then truncated toward zero.
        double result = Math.rint(doubleValue()) / divisor;
        result = (result < 0) ? Math.ceil(result) : Math.floor(result);
        boolean cur = resultCurrency(value, divisor);
        FixedPointNumber d = fromDouble(result, cur);
        if (d == null) {
            return new DoubleNumber(result, cur);
        }
        return d;
    }

    /**
     * @see com.inet.report.formula.number.FormulaNumber#remainder(java.lang.Number)
     */
    @Override
    public FormulaNumber remainder(Number value) throws FormulaException {
        // Both operands are rounded to integers before the remainder. Java's % keeps the sign of
        // the dividend.
        double val1 = Math.rint(doubleValue());
        double divisor = Math.rint(value.doubleValue());
        val1 = val1 % divisor;
        boolean cur = resultCurrency(value, divisor);
        FixedPointNumber n = fromDouble(val1, cur);
        if (n == null) {
            return new DoubleNumber(val1, cur);
        }
        return n;
    }

    @Override
    public FormulaNumber negate() {
        if (isZero()) {
            // Zero is returned unchanged, so no negative zero is ever created.
            return this;
        }
        FixedPointNumber result = copyValue();
        result.positive = !result.positive;
        return result;
    }

    /**
     * Returns a FixedPointNumber of the given scale, rounding half up if necessary. For a negative
     * scale, the rounded result is returned with scale 0.
     * @param scale the new scale.
     * @return this instance if the scale is unchanged, otherwise a rescaled copy.
     */
    public FixedPointNumber withScaleExact(int scale) {
        if (this.scale == scale) {
            return this;
        }
        FixedPointNumber result = copyValue();
        // Half up is used only for this rescale. Afterwards the copy gets half even, whatever mode
        // this number had.
        result.roundingMode = BigDecimal.ROUND_HALF_UP;
        result.rescale(scale);
        // With a negative scale, the value is first rounded at that power of ten and then scaled
        // back to 0. For example, 1250 at scale -2 becomes 13, then 1300.
        if (scale < 0) {
            result.rescale(0);
        }
        result.roundingMode = BigDecimal.ROUND_HALF_EVEN;
        return result;
    }

    /**
     * Returns a FixedPointNumber of the given scale; rounding is performed with the given mode if necessary.
     * @param newScale the new scale.
     * @param roundingMode the BigDecimal rounding mode to use.
     * @return this instance if the scale is unchanged, otherwise a rescaled number.
     */
    public FixedPointNumber setScaleRounded(int newScale, int roundingMode) {
        if (scale == newScale) {
            return this;
        }
        if (roundingMode == BigDecimal.ROUND_HALF_UP) {
            return withScaleExact(newScale);
        }
        // Other modes use BigDecimal's setScale, which throws ArithmeticException under
        // ROUND_UNNECESSARY when digits would be lost. The result does not keep the currency flag.
        return new FixedPointNumber(new BigDecimal(new BigInteger(this.toTwosComplement()), scale)
                .setScale(newScale, roundingMode));
    }

    @Override
    public FormulaNumber addInPlace(Number n) {
        FixedPointNumber num;
        if ((num = fromNumber(n)) == null) {
            return new DoubleNumber(doubleValue() + n.doubleValue(), currency);
        }
        // Changes this number in place. When the argument is itself a FixedPointNumber, it is
        // scaled inside addValue and not changed, since addValue scales a clone or this number.
        return addValue(num);
    }

    @Override
    public FormulaNumber multiplyInPlace(Number n) throws FormulaException {
        FixedPointNumber num;
        if ((num = fromNumber(n)) == null) {
            return new DoubleNumber(doubleValue() * n.doubleValue(), currency);
        }
        return multiplyValue(num);
    }

    @Override
    public FormulaNumber divideInPlace(Number n) throws FormulaException {
        double fraction = n.doubleValue();
        boolean cur = resultCurrency(n, fraction);
        fraction = doubleValue() / fraction;
        // This repeats fromDouble, but overwrites this number in place.
        if (9.223372036854776E18 >= fraction && fraction >= -9.223372036854776E18) {
            for (int i = 0; i < POWERS_OF_TEN_DOUBLE.length; ++i) {
                double scaledDouble = (POWERS_OF_TEN_DOUBLE[i] * fraction);
                if (scaledDouble == (long)scaledDouble) {
                    setFromLong((long)scaledDouble);
                    this.scale = i;
                    this.currency = cur;
                    return this;
                }
            }
        }
        return new DoubleNumber(fraction, cur);
    }

    @Override
    public FormulaNumber duplicate() {
        return copyValue();
    }

    @Override
    public FormulaNumber roundScale(int newScale, int mode) {
        return setScaleRounded(newScale, mode);
    }

    @Override
    public int compareTo(Object o) {
        return compareValue((FormulaNumber)o);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copyValue();
    }

}
