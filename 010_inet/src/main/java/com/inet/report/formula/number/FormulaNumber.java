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
 * The superclass of all numbers in a report calculation.
 * 
 * @see DoubleNumber
 * @see BigNumber
 */
public abstract class FormulaNumber extends Number implements Comparable<FormulaNumber>
{
    /**
     * Written only from the configuration listener; it is read by the static helpers below without
     * synchronization, so a change of level may briefly be seen by some threads and not others.
     */
    private static boolean bigNumberEnabled;

    /**
     * Maps the runtime class of a Number to the factory that wraps it. Classes without an entry
     * fall back to the Double entry in wrapNumber and wrapNumberWithFlag.
     */
    private static final Map<Class<? extends Number>, NumberFactory> factories = new ConcurrentHashMap<>();

    static
    {
        // listen to configuration changes
        new ConfigValue<Integer>( ConfigKey.COMPATIBILITY_LEVEL )
        {
            @Override
            protected void setValue( String s ) throws IllegalArgumentException
            {
                super.setValue( s );
                // Levels 13 and above switch all number creation and parsing to BigNumber where
                // possible; lower levels use DoubleNumber only.
                bigNumberEnabled = get() >= 13;

                // Rebuilt after every change of the level, so the factory map always matches the
                // current value of bigNumberEnabled.
                initFactories();
            }

        };
    }

    /**
     * Entries are put one by one into a concurrent map and never removed. Readers during a rebuild
     * may see a mix of the old and new factories, but never a missing Double entry once the first
     * build has run.
     */
    private static void initFactories()
    {
        HashMap<Class<? extends Number>, NumberFactory> stateFactories = BigNumber.createFactories();
        factories.put( BigNumber.class, stateFactories.get( BigNumber.class ) );
        factories.put( DoubleNumber.class, new NumberFactory()
        {

            @Override
            @Nonnull
            FormulaNumber wrap( @Nonnull Number num )
            {
                // Only reached for DoubleNumber instances, so the cast holds and the value is
                // passed through unchanged.
                return (FormulaNumber)num;
            }

            @Override
            @Nonnull
            FormulaNumber wrapWithFlag( @Nonnull Number num, boolean flag )
            {
                // Reuses the same instance when the currency state already matches; otherwise a
                // new DoubleNumber is made with the requested flag.
                if( ( (FormulaNumber)num ).isCurrency() == flag )
                {
                    return (FormulaNumber)num;
                }
                return new DoubleNumber( num.doubleValue(), flag );
            }
        } );

        // With big numbers on, the integral types and BigDecimal use the BigNumber factories, and
        // Double and Float first try an exact BigNumber.
        if( bigNumberEnabled )
        {
            factories.put( Integer.class, stateFactories.get( Integer.class ) );
            factories.put( Short.class, stateFactories.get( Short.class ) );
            factories.put( Byte.class, stateFactories.get( Byte.class ) );
            factories.put( Long.class, stateFactories.get( Long.class ) );
            factories.put( BigDecimal.class, stateFactories.get( BigDecimal.class ) );
            NumberFactory doubleFactory = new NumberFactory()
            {

                @Override
                @Nonnull
                FormulaNumber wrap( @Nonnull Number num )
                {
                    return wrapWithFlag( num, false );
                }

                @Override
                @Nonnull
                FormulaNumber wrapWithFlag( @Nonnull Number num, boolean flag )
                {
                    double doubleValue = num.doubleValue();
                    // tryCreate may return null for a double it cannot represent; the value then
                    // stays a DoubleNumber with the same flag.
                    BigNumber number = BigNumber.tryCreate( doubleValue, flag );
                    if( number != null )
                    {
                        return number;
                    }
                    return new DoubleNumber( doubleValue, flag );
                }
            };
            factories.put( Double.class, doubleFactory );
            factories.put( Float.class, doubleFactory );
        }
        else
        {
            // One shared factory that turns every type into a DoubleNumber. For example, Long
            // 2^53+1 becomes 2^53 after doubleValue.
            NumberFactory dblFactory = new NumberFactory()
            {

                @Override
                @Nonnull
                FormulaNumber wrap( @Nonnull Number num )
                {
                    return new DoubleNumber( num.doubleValue(), false );
                }

                @Override
                @Nonnull
                FormulaNumber wrapWithFlag( @Nonnull Number num, boolean isCurrency )
                {
                    return new DoubleNumber( num.doubleValue(), isCurrency );
                }
            };
            factories.put( Integer.class, dblFactory );
            factories.put( Short.class, dblFactory );
            factories.put( Byte.class, dblFactory );
            factories.put( Long.class, dblFactory );
            factories.put( BigDecimal.class, dblFactory );
            factories.put( Double.class, dblFactory );
            factories.put( Float.class, dblFactory );
        }
    }

    /**
     * Converts a plain Number into a FormulaNumber. wrap keeps the default currency state;
     * wrapWithFlag forces the given state.
     */
    abstract static class NumberFactory
    {

        @Nonnull
        abstract FormulaNumber wrap( @Nonnull Number num );

        @Nonnull
        abstract FormulaNumber wrapWithFlag( @Nonnull Number num, boolean isCurrency );
    }

    /**
     * Converts a {@link Number} in a {@link FormulaNumber} in the default currency state.
     * 
     * @param number the {@link Number} to convert
     * @return the converted {@link Number}
     */
    public static FormulaNumber wrapNumber( @Nonnull Number number )
    {
        // The lookup uses the exact runtime class, so subclasses of a registered type use the
        // Double fallback.
        NumberFactory factory = factories.get( number.getClass() );
        if( factory == null )
        {
            factory = factories.get( Double.class );
        }
        return factory.wrap( number );
    }

    /**
     * Converts a {@link Number} in a {@link FormulaNumber}.
     * 
     * @param number the {@link Number} to convert
     * @param isCurrency true to force the result to be a currency, false to be a number.
     * @return the converted {@link Number}
     */
    public static FormulaNumber wrapNumberWithFlag( @Nonnull Number number, boolean isCurrency )
    {
        NumberFactory factory = factories.get( number.getClass() );
        if( factory == null )
        {
            factory = factories.get( Double.class );
        }
        return factory.wrapWithFlag( number, isCurrency );
    }

    /**
     * Creates a new {@link FormulaNumber} with the given double value.
     * 
     * @param value the numeric value
     * @param isCurrency true to create a currency number, false to create a number.
     * @return a newly created {@link FormulaNumber}
     */
    public static FormulaNumber createNumber( double value, boolean isCurrency )
    {
        // Falls back to DoubleNumber when big numbers are off or tryCreate gives null.
        if( bigNumberEnabled )
        {
            BigNumber number = BigNumber.tryCreate( value, isCurrency );
            if( number != null )
            {
                return number;
            }
        }
        return new DoubleNumber( value, isCurrency );
    }

    /**
     * Parses a {@link String} and converts the result in a {@link FormulaNumber}.
     * 
     * @param number the {@link String} to parse
     * @param isCurrency true to create a currency number, false to create a number.
     * @return the converted {@link Number}
     */
    public static FormulaNumber parseNumber( String number, boolean isCurrency )
    {
        if( bigNumberEnabled )
        {
            return BigNumber.parse( number, isCurrency );
        }
        else
        {
            return new DoubleNumber( Double.parseDouble( number ), isCurrency );
        }
    }

    /**
     * Converts a serialized {@link Number} {@link String} back into a {@link Number} object.
     * 
     * @param value to convert
     * @return a not null {@link Number}
     */
    @Nonnull
    public static Number toNumber( String value )
    {
        if( bigNumberEnabled )
        {
            return BigNumber.parse( value, false );
        }
        else
        {
            // With big numbers off, a '.', or an 'e' or 'E' after the first character, marks a
            // real. Anything else is tried as a Long first, so "42" gives a Long and "4.2" a
            // DoubleNumber.
            if( value.indexOf( '.' ) >= 0 || ( value.indexOf( 'e' ) > 0 ) || ( value.indexOf( 'E' ) > 0 ) )
            {
                return new DoubleNumber( Double.parseDouble( value ), false );
            }
            else
            {
                try
                {
                    // May throw NumberFormatException past the long range, for example
                    // "9223372036854775808"; the catch then parses it as a double.
                    return Long.valueOf( value );
                }
                catch( NumberFormatException e )
                {
                    // if it is an integer number without comma an overflow exception is possible
                    return new DoubleNumber( Double.parseDouble( value ), false );
                }
            }
        }
    }

    /**
     * @return true if the number should be shown in a currency instead of a number.
     */
    public abstract boolean isCurrency();

    /**
     * @return true if this number is zero.
     */
    public abstract boolean isZero();

    /**
     * @param value
     * @return a new {@link FormulaNumber} of the addition result
     */
    public abstract FormulaNumber add( Number value );

    /**
     * @param value
     * @return a new {@link FormulaNumber} of the subtraction result
     */
    public abstract FormulaNumber subtract( Number value );

    /**
     * @param value
     * @return a new {@link FormulaNumber} of the multiplication result
     * @throws FormulaException if the operation fails.
     */
    public abstract FormulaNumber multiply( Number value ) throws FormulaException;

    /**
     * @param value
     * @return a new {@link FormulaNumber} of the division result
     * @throws FormulaException if value is zero
     */
    public abstract FormulaNumber divide( Number value ) throws FormulaException;

    /**
     * @param value
     * @return a new {@link FormulaNumber} with raising this number to the exponent value
     * @throws FormulaException if the operation fails.
     */
    public abstract FormulaNumber power( Number value ) throws FormulaException;

    /**
     * Compute this % value
     * 
     * @param value
     * @return a new {@link FormulaNumber}
     * @throws FormulaException if value is zero
     */
    public abstract FormulaNumber mod( Number value ) throws FormulaException;

    /**
     * make the value negative, if it is not 0, or positive, if it is negative
     * 
     * @return a new {@link FormulaNumber} of this number with the opposite sign
     */
    public abstract FormulaNumber negate();

    /**
     * @param scale the position of the decimal point
     * @return a new {@link FormulaNumber}
     */
    public abstract FormulaNumber scale( int scale );

    /**
     * @param value
     * @return this number or value, which ever is greater
     */
    public abstract FormulaNumber max( Number value );

    /**
     * @param value
     * @return this number or value, which ever is smaller.
     * @throws FormulaException if the operation fails.
     */
    public abstract FormulaNumber min( Number value ) throws FormulaException;

    /**
     * Return a copy of this object.
     * 
     */
    public FormulaNumber copy()
    {
        // Number is not Cloneable, so super.clone only succeeds for subclasses that implement
        // Cloneable; otherwise this throws an Error.
        try
        {
            // we must be cloneable
            return (FormulaNumber)super.clone();

        }
        catch( CloneNotSupportedException ignore )
        {
            throw new Error( ignore ); // should not happen
        }
    }

    /**
     * Checks if a divide by value operation is currency, too.
     * <p>
     * It also checks for a division by zero.
     * </p>
     * 
     * @param value the value to divide by.
     * @param doubleValue double value of value.
     * @return true if the division is a currency result.
     * @throws FormulaException if value is zero or an error occurred.
     */
    boolean checkDivisor( Number value, double doubleValue ) throws FormulaException
    {
        // Also catches negative zero, since -0.0 == 0 is true.
        if( doubleValue == 0 )
        {
            throw FormulaException.create( ErrorCode.DivZero, null, "divide" );
        }
        // A currency divisor is only allowed when this value is currency too. Currency / currency
        // gives a plain number, while currency / number stays currency.
        if( isCurrencyValue( value ) )
        {
            if( isCurrency() )
            {
                return false;
            }
            throw FormulaException.create( ErrorCode.RightValueReq, null, "divide", "NUMBER", "NUMBER " + Msg.getMsg( "or" ) + " CURRENCY" );
        }
        return isCurrency();
    }

    /**
     * @param value to check for currency
     * @return true, if value is a currency number.
     */
    public static boolean isCurrencyValue( Object value )
    {
        return value instanceof FormulaNumber && ( (FormulaNumber)value ).isCurrency();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // Delegates to copy, which calls Object.clone, so there is no recursion back into this
        // method.
        return copy();
    }

    /**
     * @return true if big numbers are enabled (compatibility level 13 or higher)
     */
    public static boolean isBigNumberEnabled()
    {
        return bigNumberEnabled;
    }

}
