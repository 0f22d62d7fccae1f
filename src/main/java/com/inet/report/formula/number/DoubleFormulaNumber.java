/*
 * Holds a formula number as a Java double plus a currency flag and implements the FormulaNumber
 * arithmetic on it. The plain operations return new objects, while addEqual, subEqual, mulEqual
 * and divEqual change this object and return it. Multiplying two currencies throws, one currency
 * makes the product a currency, and division takes its flag from divCurrency, which also throws on
 * a zero divisor. equals compares the value's bit pattern and the currency flag, whereas compareTo
 * looks only at the value.
 */
package com.inet.report.formula.number;

import com.inet.report.formula.FormulaException;
import com.inet.report.i18n.ErrorCode;

import java.math.BigDecimal;

/**
 * FormulaNumber implementation of double values.
 * 
 */
@SuppressWarnings("serial")
class DoubleFormulaNumber extends FormulaNumber implements Cloneable
{

    /**
     * Not final because the in-place operations overwrite it, so every holder of this reference
     * sees those changes.
     */
    private double value;

    private boolean currency;

    /**
     * Create a new double based number.
     * 
     * @param value the number value
     * @param currency the currency flag.
     */
    DoubleFormulaNumber( double value, boolean currency )
    {
        this.value = value;
        this.currency = currency;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int intValue()
    {
        // The cast truncates toward zero, maps NaN to 0 and clamps values beyond the int range.
        return (int)value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long longValue()
    {
        return (long)value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public float floatValue()
    {
        return (float)value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double doubleValue()
    {
        return value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return Double.toString( value );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        // Uses the same bits as equals, so -0.0 and 0.0 hash differently and NaN hashes
        // consistently; the currency flag is not mixed in.
        long bits = Double.doubleToLongBits( doubleValue() );
        return (int)(bits ^ (bits >>> 32));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj )
    {
        return obj instanceof DoubleFormulaNumber
            && Double.doubleToLongBits( ((DoubleFormulaNumber)obj).doubleValue() ) == Double.doubleToLongBits( doubleValue() )
            && currency == ((DoubleFormulaNumber)obj).currency;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareTo( FormulaNumber o )
    {
        // Ignores currency, so 5 as currency and 5 as a plain number compare as 0 although equals
        // returns false.
        return Double.compare( value, o.doubleValue() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCurrency()
    {
        return currency;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isZero()
    {
        // Also true for -0.0, since -0.0 == 0 holds.
        return value == 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaNumber add( Number y )
    {
        // The currency flag of y is not consulted; the sum keeps this number's flag.
        return new DoubleFormulaNumber( value + y.doubleValue(), currency );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaNumber sub( Number y )
    {
        return new DoubleFormulaNumber( value - y.doubleValue(), currency );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaNumber mul( Number y ) throws FormulaException
    {
        boolean resultCurrency = currency;
        if( FormulaNumber.isCurrency( y ) )
        {
            if( !currency )
            {
                resultCurrency = true;
            }
            else
            {
                throw FormulaException.create( ErrorCode.CurrencyMultiply, null );
            }
        }
        double result = value * y.doubleValue();
        // -0.0 == 0 is true, so this turns a negative zero such as -3 * 0 into positive zero,
        // which equals and hashCode otherwise treat as different.
        if( result == 0 )
        {
            result = 0;
        }
        return new DoubleFormulaNumber( result, resultCurrency );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaNumber neg()
    {
        // Returning this for zero avoids producing -0.0.
        if( value == 0 )
        {
            return this;
        }
        return new DoubleFormulaNumber( -value, currency );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaNumber round( int precision )
    {
        // Rounding starts from the decimal string, so 2.675 rounds to 2.68 with precision 2
        // instead of using the slightly smaller binary value.
        BigDecimal bd = new BigDecimal( Double.toString( value ) );
        if( precision < 0 )
        {
            // A negative precision rounds left of the point, e.g. 1234.5 with -2 becomes 12.345,
            // then 12, then 1200.
            bd = bd.movePointLeft( Math.abs( precision ) ).setScale( 0, BigDecimal.ROUND_HALF_UP ).movePointRight(
                Math.abs( precision ) );
        }
        else
        {
            bd = bd.setScale( precision, BigDecimal.ROUND_HALF_UP );
        }
        return new DoubleFormulaNumber( bd.doubleValue(), currency );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaNumber div( Number y ) throws FormulaException
    {
        double d = y.doubleValue();
        return new DoubleFormulaNumber( value / d, divCurrency( y, d ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaNumber divInt( Number y ) throws FormulaException
    {
        double d = y.doubleValue();
        // Only this value is rounded, half to even, before dividing; the quotient is then
        // truncated toward zero, e.g. 7.6 becomes 8, 8/3 gives 2, and -7/2 gives -3.
        double dev = Math.rint( value ) / d;
        double t = dev < 0 ? Math.ceil( dev ) : Math.floor( dev );
        return new DoubleFormulaNumber( t, divCurrency( y, d ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaNumber mod( Number y ) throws FormulaException
    {
        double x1 = Math.rint( value );
        double x2 = Math.rint( y.doubleValue() );
        // The zero check uses the rounded divisor, so 0.4 becomes 0 and throws; % takes the sign
        // of the dividend, e.g. -7 % 3 is -1.
        return new DoubleFormulaNumber( x1 % x2, divCurrency( y, x2 ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaNumber addEqual( Number y )
    {
        value += y.doubleValue();
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaNumber subEqual( Number y )
    {
        value -= y.doubleValue();
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaNumber mulEqual( Number y ) throws FormulaException
    {
        if( FormulaNumber.isCurrency( y ) )
        {
            if( !currency )
            {
                // The flag is set before the value changes, but a throw for currency times
                // currency leaves both untouched.
                currency = true;
            }
            else
            {
                throw FormulaException.create( ErrorCode.CurrencyMultiply, null );
            }
        }
        value *= y.doubleValue();
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaNumber divEqual( Number y ) throws FormulaException
    {
        double d = y.doubleValue();
        // divCurrency runs first, so a zero divisor or an invalid currency mix throws before the
        // value or flag is changed.
        currency = divCurrency( y, d );
        value /= d;
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DoubleFormulaNumber clone()
    {
        // A shallow copy of both primitive fields, giving an instance the in-place operations can
        // change independently.
        return (DoubleFormulaNumber)super.clone();
    }

}
