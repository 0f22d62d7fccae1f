package com.inet.report.formula.number;

import com.inet.report.formula.FormulaException;
import com.inet.report.i18n.ReportErrorCode;

import java.math.BigDecimal;

/**
 * Implements FormulaNumber for doubles.
 * <p>
 * Use this class only if number is double or float.
 */
class DoubleNumber extends FormulaNumber implements Cloneable
{

    private double value;

    private boolean currency;


    /**
     * Constructor accepting a double value.
     *
     * @param value the value to store
     * @param currency true if the value is a currency value
     */
    DoubleNumber( final double value, final boolean currency )
    {
        this.value = value;
        this.currency = currency;
    }

    /**
     * Gets the int value.
     *
     * @return the int value.
     */
    @Override
    public int intValue()
    {
        // The cast truncates toward zero, maps NaN to 0 and clamps out-of-range values to the int
        // limits.
        return (int)value;
    }

    /**
     * Gets the long value.
     *
     * @return the long value.
     */
    @Override
    public long longValue()
    {
        return (long)value;
    }

    /**
     * Gets the float value.
     *
     * @return the float value.
     */
    @Override
    public float floatValue()
    {
        return (float)value;
    }

    /**
     * Gets the double value.
     *
     * @return the double value.
     */
    @Override
    public double doubleValue()
    {
        return value;
    }

    /**
     * Returns the string representation of the current value.
     *
     * @return the string representation of the current value.
     */
    @Override
    public String toString()
    {
        return Double.toString( value );
    }

    //------------------------------------------------------------

    /**
     * Returns a hashcode for this double number.
     */
    @Override
    public int hashCode()
    {
        // Same bits as equals compares, so equal numbers always hash alike. This matches
        // Double.hashCode.
        long v = Double.doubleToLongBits( doubleValue() );
        return (int)(v ^ (v >>> 32));
    }

    /**
     * Compares this object to the specified object.
     *
     * @param obj the object for comparison
     * @return true if the objects are the same; false otherwise.
     */
    @Override
    public boolean equals( final Object obj )
    {
        // Bit comparison makes NaN equal to NaN and 0.0 unequal to -0.0. The currency flag also
        // counts, so 5 and currency 5 are not equal.
        return (obj instanceof DoubleNumber)
            && Double.doubleToLongBits( ( (DoubleNumber)obj ).doubleValue() ) == Double.doubleToLongBits( doubleValue() )
            && currency == ( (DoubleNumber)obj ).currency;
    }

    /**
     * Compares a number's double value with the current value.
     *
     * @param obj the number to compare
     * @return <i>int</i> result of comparison
     */
    public int compareValue( final FormulaNumber obj )
    {
        // Double.compare puts -0.0 below 0.0 and NaN above every other value.
        return Double.compare( value, obj.doubleValue() );
    }

    //------------------------------------------------------------

    @Override
    public boolean isCurrency()
    {
        return currency;
    }

    @Override
    public boolean isZero()
    {
        // True for both zeros, false for NaN.
        return value == 0;
    }

    //------------------------------------------------------------

    @Override
    public FormulaNumber add( final Number number )
    {
        // The result keeps this number's currency flag. The argument's flag is not used.
        return new DoubleNumber( value + number.doubleValue(), this.currency );
    }

    @Override
    public FormulaNumber subtract( final Number number )
    {
        return new DoubleNumber( value - number.doubleValue(), this.currency );
    }

    @Override
    public FormulaNumber multiply( final Number number ) throws FormulaException
    {
        boolean newCurrency = this.currency;
        // A currency times a currency is rejected. A currency times a plain number gives a
        // currency.
        if( number instanceof FormulaNumber && ((FormulaNumber)number).isCurrency() )
        {
            if( currency )
            {
                throw FormulaException.create( ReportErrorCode.CurrencyMultiply, null );
            }
            newCurrency = true;
        }

        double result = value * number.doubleValue();
        // normalizes negative zero to positive zero
        if( result == 0 )
        {
            // The test is also true for -0.0, and assigning 0 drops the sign. This matters because
            // equals and hashCode compare raw bits, where -0.0 and 0.0 differ.
            result = 0;
        }

        return new DoubleNumber( result, newCurrency );
    }

    @Override
    public FormulaNumber negate()
    {
        // This also catches -0.0, so zero never becomes a signed zero here. The unchanged instance
        // is returned.
        if( value == 0 )
        {
            return this;
        }
        return new DoubleNumber( -value, this.currency );
    }

    @Override
    public FormulaNumber round( int decimalPlaces, int roundingMode )
    {
        // Going through Double.toString rounds the shortest decimal form, not the binary
        // expansion. So 2.675 with HALF_UP gives 2.68 instead of 2.67.
        BigDecimal bd = new BigDecimal( Double.toString( value ) );
        if( decimalPlaces < 0 )
        {
            // Negative places round left of the point. For 1234.5 with -2: 12.345, then 12, then
            // 1200.
            bd = bd.movePointLeft( Math.abs( decimalPlaces ) ).setScale( 0, roundingMode ).movePointRight( Math.abs( decimalPlaces ) );
        }
        else
        {
            bd = bd.setScale( decimalPlaces, roundingMode );
        }

        return new DoubleNumber( bd.doubleValue(), this.currency );
    }

    //------------------------------------------------------------

    @Override
    public FormulaNumber divide( final Number number ) throws FormulaException
    {
        double divisor = number.doubleValue();
        return new DoubleNumber( value / divisor, resultCurrency( number, divisor ) );
    }

    @Override
    public FormulaNumber intDivide( final Number number ) throws FormulaException
    {
        double divisor = number.doubleValue();
        // The dividend is first rounded half to even, so 7.5 becomes 8 and 6.5 becomes 6.
        double name = Math.rint( value ) / divisor;
        // The quotient is truncated toward zero. For -7 / 2: -3.5 gives -3, not -4.
        return new DoubleNumber( name < 0 ? Math.ceil( name ) : Math.floor( name ), resultCurrency( number, divisor ) );
    }

    @Override
    public FormulaNumber remainder( final Number number ) throws FormulaException
    {
        double dividend = Math.rint( value );
        double divisor = Math.rint( number.doubleValue() );

        // Java % keeps the dividend's sign, so -7 % 2 gives -1. A divisor that rounds to 0 gives
        // NaN.
        return new DoubleNumber( dividend % divisor, resultCurrency( number, divisor ) );
    }

    @Override
    public FormulaNumber addInPlace( final Number number )
    {
        // Changes this instance. The currency flag stays as it was, whatever the argument.
        value += number.doubleValue();

        return this;
    }

    @Override
    public FormulaNumber multiplyInPlace( final Number number ) throws FormulaException
    {
        // Same currency rule as multiply, but this instance is changed in place. Unlike multiply,
        // a -0.0 result is kept.
        if( number instanceof FormulaNumber && ((FormulaNumber)number).isCurrency() )
        {
            if( currency )
            {
                throw FormulaException.create( ReportErrorCode.CurrencyMultiply, null );
            }

            currency = true;
        }

        value *= number.doubleValue();
        return this;
    }

    @Override
    public FormulaNumber divideInPlace( final Number number ) throws FormulaException
    {
        double divisor = number.doubleValue();

        currency = resultCurrency( number, divisor );

        value /= divisor;
        return this;
    }

    public DoubleNumber copyValue()
    {
        return (DoubleNumber)super.copy();
    }

    @Override
    public FormulaNumber copy()
    {
        return copyValue();
    }

    @Override
    public int compareTo( Object other )
    {
        return compareValue( (FormulaNumber)other );
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return copyValue();
    }
}
