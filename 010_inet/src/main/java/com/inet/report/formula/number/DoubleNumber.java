/*
 * Wraps a primitive double as a formula number that also carries a currency flag, so numeric
 * results can keep track of money values. Arithmetic returns fresh instances instead of changing
 * this one, usually with this number's currency flag. Multiply lets a currency operand pass its
 * flag on and rejects currency times currency, while divide and mod take the flag from the base
 * class checkDivisor. Equality and hashing both work on the raw bit pattern of the double plus the
 * flag, and copying runs through the base class copy.
 */
package com.inet.report.formula.number;

import com.inet.report.formula.FormulaException;
import com.inet.report.i18n.ErrorCode;

import java.math.BigDecimal;

/**
 * FormulaNumber, that saves a double value
 */
class DoubleNumber extends FormulaNumber implements Cloneable
{

    private double value;

    private boolean currency;

    /**
     * Create a FormulaNumber with the given double value.
     * 
     * @param value the double value of the FormulaNumber
     * @param currency true if the result will be a currency
     */
    DoubleNumber( double value, boolean currency )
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
        // The narrowing cast truncates toward zero, clamps values outside the int range to its
        // limits and turns NaN into 0.
        return ( int ) value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long longValue()
    {
        return ( long ) value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public float floatValue()
    {
        return ( float ) value;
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
        long bits = Double.doubleToLongBits( doubleValue() );
        // Folds the 64 bits into 32 by XORing the high and low halves, the same bits equals
        // compares, so equal numbers hash alike.
        return (int)( bits ^ ( bits >>> 32 ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj )
    {
        // Comparing bit patterns makes NaN equal NaN and 0.0 differ from -0.0, unlike ==; the same
        // value with and without currency is also unequal.
        return obj instanceof DoubleNumber && Double.doubleToLongBits( ( ( DoubleNumber ) obj ).doubleValue() ) == Double.doubleToLongBits( doubleValue() )
            && currency == ( ( DoubleNumber ) obj ).currency;
    }

    /**
     * Compares the double value of this number with the double value of the given number.
     * 
     * @param n the number to compare with
     * @return the result of Double.compare
     */
    public int compareValue( FormulaNumber n )
    {
        // Double.compare puts -0.0 below 0.0 and NaN above everything; the currency flag is
        // ignored here.
        return Double.compare( value, n.doubleValue() );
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
        // True for both 0.0 and -0.0.
        return value == 0.0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaNumber add( Number d )
    {
        // The operand's currency flag is ignored; the result keeps this number's flag.
        return new DoubleNumber( value + d.doubleValue(), currency );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaNumber subtract( Number d )
    {
        return new DoubleNumber( value - d.doubleValue(), currency );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaNumber multiply( Number d ) throws FormulaException
    {
        boolean resultCurrency = currency;
        // Only FormulaNumber operands carry a flag, so a plain Number counts as non-currency; 3
        // times a currency 2 gives a currency 6.
        if( d instanceof FormulaNumber && ( ( FormulaNumber ) d ).isCurrency() )
        {
            if( currency )
            {
                throw FormulaException.create( ErrorCode.CurrencyMultiply, null );
            }
            resultCurrency = true;
        }
        double result = value * d.doubleValue();
        // Also true for -0.0, so -2.0 * 0.0 = -0.0 is stored as 0.0 and stays equal to, and hashes
        // like, an ordinary zero.
        if( result == 0.0 )
        {
            result = 0.0;
        }
        return new DoubleNumber( result, resultCurrency );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaNumber negate()
    {
        // Returning this for zero keeps negate of 0.0 from producing -0.0.
        if( value == 0.0 )
        {
            return this;
        }
        return new DoubleNumber( -value, currency );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaNumber scale( int scale )
    {
        // Double.toString gives the shortest decimal form, so 2.675 becomes exactly 2.675 and
        // rounds half up to 2.68 at scale 2.
        BigDecimal bd = new BigDecimal( Double.toString( value ) );
        if( scale < 0 )
        {
            // A negative scale rounds left of the point: 1234.5 at scale -2 moves to 12.345,
            // rounds to 12, then moves back to 1200.
            bd = bd.movePointLeft( Math.abs( scale ) );
            bd = bd.setScale( 0, BigDecimal.ROUND_HALF_UP );
            bd = bd.movePointRight( Math.abs( scale ) );
        }
        else
        {
            bd = bd.setScale( scale, BigDecimal.ROUND_HALF_UP );
        }
        return new DoubleNumber( bd.doubleValue(), currency );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaNumber divide( Number d ) throws FormulaException
    {
        double n = d.doubleValue();
        // The quotient is plain double division; checkDivisor receives the original operand and
        // its double and supplies the result's currency flag.
        return new DoubleNumber( value / n, checkDivisor( d, n ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaNumber power( Number d ) throws FormulaException
    {
        return new DoubleNumber( Math.pow( value, d.doubleValue() ), currency );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaNumber mod( Number d ) throws FormulaException
    {
        // Both sides are rounded with Math.rint, ties to even, before %: 7.6 mod 2.5 is 8 % 2 = 0,
        // 7.4 mod 2.5 is 7 % 2 = 1, and the sign follows the dividend.
        double n = Math.rint( value );
        double x = Math.rint( d.doubleValue() );
        return new DoubleNumber( n % x, checkDivisor( d, x ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaNumber max( Number d )
    {
        return new DoubleNumber( Math.max( value, d.doubleValue() ), currency );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaNumber min( Number d ) throws FormulaException
    {
        return new DoubleNumber( Math.min( value, d.doubleValue() ), currency );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return copyAsDouble();
    }

    /**
     * Creates a copy of this number via the base class copy.
     * 
     * @return the copy as DoubleNumber
     */
    public DoubleNumber copyAsDouble()
    {
        // The cast relies on the base class copy yielding a DoubleNumber for this object.
        return ( DoubleNumber ) super.copy();
    }

    /**
     * {@inheritDoc}
     * @see #copyAsDouble()
     */
    @Override
    public FormulaNumber copy()
    {
        return copyAsDouble();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareTo( Object o )
    {
        // Any argument that is not a FormulaNumber throws ClassCastException, and because currency
        // is ignored, compareTo can return 0 where equals is false.
        return compareValue( ( FormulaNumber ) o );
    }
}
