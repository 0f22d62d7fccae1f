package com.inet.report.formula.number;

import com.inet.config.ConfigValue;
import com.inet.config.ConfigKey;
import com.inet.report.formula.FormulaException;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * Abstract class for all numbers for the FUE.
 */

public abstract class FormulaNumber extends Number implements Comparable<FormulaNumber>
{
    /**
     * Helper class to get number objects.
     * 
     */
    abstract static class Factory
    {
        /**
         * Creates a new extended number object for the given number.
         * 
         * @param number the number value
         * @return a new extended number object
         */
        @Nonnull
        abstract FormulaNumber get( @Nonnull Number number );

        /**
         * Creates a new extended number object for the given number.
         * 
         * @param number the number value
         * @param currency the currency flag.
         * @return a new extended number object
         */
        @Nonnull
        abstract FormulaNumber get( @Nonnull Number number, boolean currency );
    }

    /**
     * Flag, should the formula use the fix point number or the double precision.
     */
    private static boolean USE_FIX_POINT_NUMBER;

    /**
     * The key is the exact runtime class of a number; subclasses do not match.
     */
    private static final Map<Class<? extends Number>, Factory> FACTORIES =
        new ConcurrentHashMap<Class<? extends Number>, Factory>();

    /**
     * The factories exist only after this config value is first set; get would fail with a null
     * factory before that.
     */
    static
    {
        // reload the factories whenever the compatibility level changes
        new ConfigValue<Integer>( ConfigKey.COMPATIBILITY_LEVEL )
        {
            @Override
            protected void setValue( String value ) throws IllegalArgumentException
            {
                super.setValue( value );
                // Compatibility level 13 and higher uses fixed point numbers.
                USE_FIX_POINT_NUMBER = get() >= 13;
                // Entries are put one by one over the old ones, so readers may briefly see a mix
                // of old and new factories.
                loadFactories();
            }
        };
    }

    private static void loadFactories()
    {
        HashMap<Class<? extends Number>, Factory> fixPointFactories = FixPointFormulaNumber.getFactories();
        FACTORIES.put( FixPointFormulaNumber.class, fixPointFactories.get( FixPointFormulaNumber.class ) );
        FACTORIES.put( DoubleFormulaNumber.class, new Factory()
        {
            @Override
            FormulaNumber get( Number number )
            {
                // The number is already of this type, so it is returned without copying.
                return (FormulaNumber)number;
            }

            @Override
            FormulaNumber get( Number number, boolean currency )
            {
                // The same object is reused when the currency flag already matches; otherwise a
                // new number is made.
                if( ((FormulaNumber)number).isCurrency() == currency )
                {
                    return ((FormulaNumber)number);
                }
                return new DoubleFormulaNumber( number.doubleValue(), currency );
            }
        } );
        if( USE_FIX_POINT_NUMBER )
        {
            FACTORIES.put( Integer.class, fixPointFactories.get( Integer.class ) );
            FACTORIES.put( Short.class, fixPointFactories.get( Short.class ) );
            FACTORIES.put( Byte.class, fixPointFactories.get( Byte.class ) );
            FACTORIES.put( Long.class, fixPointFactories.get( Long.class ) );
            FACTORIES.put( BigDecimal.class, fixPointFactories.get( BigDecimal.class ) );
            Factory factory = new Factory()
            {
                @Override
                FormulaNumber get( Number number )
                {
                    return get( number, false );
                }

                @Override
                FormulaNumber get( Number number, boolean currency )
                {
                    // Doubles and floats become fixed point if getFixPoint accepts them, and stay
                    // doubles otherwise.
                    double d = number.doubleValue();
                    FixPointFormulaNumber fix = FixPointFormulaNumber.getFixPoint( d, currency );
                    if( fix != null )
                    {
                        return fix;
                    }
                    return new DoubleFormulaNumber( d, currency );
                }
            };
            FACTORIES.put( Double.class, factory );
            FACTORIES.put( Float.class, factory );
        }
        else
        {
            Factory factory = new Factory()
            {
                @Override
                FormulaNumber get( Number number )
                {
                    // Without fixed point numbers, every Java number type is held as a double, so
                    // long values above 2^53 can lose precision.
                    return new DoubleFormulaNumber( number.doubleValue(), false );
                }

                @Override
                FormulaNumber get( Number number, boolean currency )
                {
                    return new DoubleFormulaNumber( number.doubleValue(), currency );
                }
            };
            FACTORIES.put( Integer.class, factory );
            FACTORIES.put( Short.class, factory );
            FACTORIES.put( Byte.class, factory );
            FACTORIES.put( Long.class, factory );
            FACTORIES.put( BigDecimal.class, factory );
            FACTORIES.put( Double.class, factory );
            FACTORIES.put( Float.class, factory );
        }
    }

    /**
     * Creates a new extended number object for the given number.
     * 
     * @param number the number value
     * @return a new extended number object
     */
    public static FormulaNumber get( @Nonnull Number number )
    {
        Factory factory = FACTORIES.get( number.getClass() );
        if( factory != null )
        {
            return factory.get( number );
        }
        // Classes without their own factory, such as AtomicLong, are handled like a Double.
        return FACTORIES.get( Double.class ).get( number );
    }

    /**
     * Creates a new extended number object for the given number.
     * 
     * @param number the number value
     * @param currency the currency flag
     * @return a new extended number object
     */
    public static FormulaNumber get( @Nonnull Number number, boolean currency )
    {
        Factory factory = FACTORIES.get( number.getClass() );
        if( factory != null )
        {
            return factory.get( number, currency );
        }
        return FACTORIES.get( Double.class ).get( number, currency );
    }

    /**
     * Creates a new extended number object for the given number.
     * 
     * @param number the number value
     * @param currency the currency flag
     * @return a new extended number object
     */
    public static FormulaNumber get( double number, boolean currency )
    {
        double d = number;
        if( useFixPointNumber() )
        {
            FixPointFormulaNumber fix = FixPointFormulaNumber.getFixPoint( d, currency );
            if( fix != null )
            {
                return fix;
            }
        }
        return new DoubleFormulaNumber( d, currency );
    }

    /**
     * Creates a new extended number object for the given number.
     * 
     * @param s the string representation of the number
     * @param currency the currency flag
     * @return a new extended number object
     */
    public static FormulaNumber get( String s, boolean currency )
    {
        if( useFixPointNumber() )
        {
            // In fixed point mode the string is not parsed as a double.
            return FixPointFormulaNumber.getFixPoint( s, currency );
        }
        return new DoubleFormulaNumber( Double.parseDouble( s ), currency );
    }

    /**
     * Creates a new number object for the given number.
     * 
     * @param s the string representation of the number
     * @return a new number object
     */
    @Nonnull
    public static Number getNumber( String s )
    {
        if( useFixPointNumber() )
        {
            // the number is NOT an currency.
            return FixPointFormulaNumber.getFixPoint( s, false );
        }
        // Text with a decimal point or exponent becomes a double; plain digits become a Long, for
        // example "42" gives 42L.
        if( s.indexOf( '.' ) >= 0 || (s.indexOf( 'e' ) > 0) || (s.indexOf( 'E' ) > 0) )
        {
            return new DoubleFormulaNumber( Double.parseDouble( s ), false );
        }
        try
        {
            return Long.valueOf( s );
        }
        catch( NumberFormatException e )
        {
            return new DoubleFormulaNumber( Double.parseDouble( s ), false );
        }
    }

    /**
     * Checks if the given object is a formula number with the currency flag
     * 
     * @param o the object to test
     * @return <code>true</code> if the object is a currency formula number and <code>false</code> otherwise
     */
    public static boolean isCurrency( Object o )
    {
        return o instanceof FormulaNumber && ((FormulaNumber)o).isCurrency();
    }

    /**
     * Checks if the task use fix point numbers or double point numbers for numbers in expressions.
     * 
     * @return true is fix point numbers, false else.
     */
    public static boolean useFixPointNumber()
    {
        return USE_FIX_POINT_NUMBER;
    }

    /**
     * Checks if this number is a currency value
     * 
     * @return the value
     */
    public abstract boolean isCurrency();

    /**
     * Is this number is zero.
     * 
     * @return true if this number is zero, else false.
     */
    public abstract boolean isZero();

    /**
     * Adds the given number to this number
     * 
     * @param y the number
     * @return the result
     */
    public abstract FormulaNumber add( Number y );

    /**
     * Subtracts the given number from this number
     * 
     * @param y the number
     * @return the result
     */
    public abstract FormulaNumber sub( Number y );

    /**
     * Multiplies this number with the given number
     * 
     * @param y the number
     * @return the result
     * @throws FormulaException if incompatible units are used
     */
    public abstract FormulaNumber mul( Number y ) throws FormulaException;

    /**
     * Divides this number with the given number
     * 
     * @param y the number
     * @return the result
     * @throws FormulaException if incompatible units are used
     */
    public abstract FormulaNumber div( Number y ) throws FormulaException;

    /**
     * Divides this number integer with the given number.
     * 
     * @param y the number
     * @return the result
     * @throws FormulaException if incompatible units are used
     */
    public abstract FormulaNumber divInt( Number y ) throws FormulaException;

    /**
     * The modulus operation with the given number. Both x and y are rounded before executing the operation.
     * 
     * @param y the number
     * @return the result
     * @throws FormulaException if incompatible units are used
     */
    public abstract FormulaNumber mod( Number y ) throws FormulaException;

    /**
     * Return the negative value of this value.
     * 
     * @return the negative value of this value.
     */
    public abstract FormulaNumber neg();

    /**
     * Return the rounded value of this value.
     * 
     * @param precision the precision to round to
     * @return the rounded value
     */
    public abstract FormulaNumber round( int precision );

    /**
     * Adds the given number to this number and stores the result in this number
     * 
     * @param y the number
     * @return this number with new value
     */
    public abstract FormulaNumber addEqual( Number y );

    /**
     * Subtracts the given number to this number and stores the result in this number
     * 
     * @param y the number
     * @return this number with new value
     */
    public abstract FormulaNumber subEqual( Number y );

    /**
     * Multiplies this number with the given number and stores the result in this number
     * 
     * @param y the number
     * @return this number with new value
     * @throws FormulaException if incompatible units are used
     */
    public abstract FormulaNumber mulEqual( Number y ) throws FormulaException;

    /**
     * Divides this number with the given number and stores the result in this number
     * 
     * @param y the number
     * @return this number with new value
     * @throws FormulaException if incompatible units are used
     */
    public abstract FormulaNumber divEqual( Number y ) throws FormulaException;

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaNumber clone()
    {
        try
        {
            return (FormulaNumber)super.clone();
        }
        catch( CloneNotSupportedException ex )
        {
            // Clone is not expected to fail, so this is raised as an Error rather than a checked
            // exception.
            throw new Error( ex );
        }
    }

    /**
     * Support method to determine a currency flag of the result for a division. If an exception is thrown, no value is
     * returned.
     * 
     * @param y the divider.
     * @param d the value of divider.
     * @return the currency flag.
     * @throws FormulaException an exception with detailed information's.
     */
    boolean divCurrency( Number y, double d ) throws FormulaException
    {
        // Dividing by zero is always an error, also for doubles, where Java itself would give
        // infinity or NaN.
        if( d == 0 )
        {
            throw FormulaException.create( ErrorCode.DivZero, null, "divide" );
        }
        // Currency divided by currency gives a plain number; a plain number divided by a currency
        // is an error.
        if( isCurrency( y ) )
        {
            if( !isCurrency() )
            {
                throw FormulaException.create( ErrorCode.RightValueReq, null, "divide", "NUMBER", "NUMBER "
                    + Msg.getMsg( "or" ) + " CURRENCY" );
            }
            return false;
        }
        else
        {
            return isCurrency();
        }
    }
}
