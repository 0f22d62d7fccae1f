package com.inet.report.formula.number;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.report.formula.FormulaException;
import com.inet.report.i18n.Msg;
import com.inet.report.i18n.ReportErrorCode;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * Base class for all formula numbers.
 */
public abstract class FormulaNumber extends Number implements Comparable<FormulaNumber> {

    /** Mapping from Number classes to FormulaNumber factories for conversion in {@link #valueOf}. */
    private static final Map<Class<? extends Number>,NumberFactory> factories = new ConcurrentHashMap<>();

    /**
     * Set only from the COMPATIBILITY_LEVEL listener below. It is true when the level is 13 or
     * higher, and it picks which factories and parsers are used.
     */
    private static boolean fixedPointEnabled;

    /**
     * Creates formula numbers from numbers of a specific class.
     */
    abstract static class NumberFactory {

        @Nonnull
        abstract FormulaNumber create( @Nonnull Number number );

        @Nonnull
        abstract FormulaNumber create( @Nonnull Number number, boolean currency );
    }

    static {
        // This anonymous ConfigValue rebuilds the factory map every time the compatibility level
        // is set. Changing the level at runtime therefore switches the number mode for all later
        // conversions.
        new ConfigValue<Integer>( ConfigKey.COMPATIBILITY_LEVEL ) {

            @Override
            protected void setValue( String strValue ) throws IllegalArgumentException {
                super.setValue( strValue );
                // The flag must be assigned before registerFactories(), because
                // registerFactories() reads it to choose the branch.
                fixedPointEnabled = get() >= 13;
                registerFactories();
            }
        };
    }

    private static void registerFactories() {
        // Fixed point factories are fetched in both modes, so FixedPointNumber instances always
        // convert through their own factory.
        HashMap<Class<? extends Number>,NumberFactory> fixedPointFactories = FixedPointNumber.createFactories();

        factories.put( FixedPointNumber.class, fixedPointFactories.get( FixedPointNumber.class ) );
        // DoubleNumber instances are already formula numbers, so this factory only casts them and
        // never converts the value.
        factories.put( DoubleNumber.class, new NumberFactory() {

            @Override
            FormulaNumber create( Number number ) {
                return (FormulaNumber)number;
            }

            @Override
            FormulaNumber create( Number number, boolean currency ) {
                FormulaNumber n = (FormulaNumber)number;
                // The same instance is reused when its currency flag already matches. A new
                // DoubleNumber is built only to change the flag.
                if( n.isCurrency() == currency ) {
                    return n;
                }
                return new DoubleNumber( number.doubleValue(), currency );
            }
        } );

        // Both branches put the same set of keys. Re-registering after a level change therefore
        // replaces every previous entry rather than leaving stale ones.
        if( fixedPointEnabled ) {
            factories.put( Integer.class, fixedPointFactories.get( Integer.class ) );
            factories.put( Short.class, fixedPointFactories.get( Short.class ) );
            factories.put( Byte.class, fixedPointFactories.get( Byte.class ) );
            factories.put( Long.class, fixedPointFactories.get( Long.class ) );
            factories.put( BigDecimal.class, fixedPointFactories.get( BigDecimal.class ) );

            NumberFactory doubleFactory = new NumberFactory() {

                @Override
                FormulaNumber create( Number number ) {
                    return create( number, false );
                }

                @Override
                FormulaNumber create( Number number, boolean currency ) {
                    double value = number.doubleValue();
                    // fromDouble may return null, for a value it cannot hold as fixed point. That
                    // value then stays a DoubleNumber.
                    FixedPointNumber fixedPoint = FixedPointNumber.fromDouble( value, currency );
                    if( fixedPoint != null ) {
                        return fixedPoint;
                    }
                    return new DoubleNumber( value, currency );
                }
            };

            factories.put( Double.class, doubleFactory );
            factories.put( Float.class, doubleFactory );
        } else {
            // In double mode every plain Java number becomes a DoubleNumber. Integer, Long and
            // BigDecimal lose precision beyond what a double holds.
            NumberFactory defaultFactory = new NumberFactory() {

                @Override
                FormulaNumber create( Number number ) {
                    return new DoubleNumber( number.doubleValue(), false );
                }

                @Override
                FormulaNumber create( Number number, boolean currency ) {
                    return new DoubleNumber( number.doubleValue(), currency );
                }
            };
            factories.put( Integer.class, defaultFactory );
            factories.put( Short.class, defaultFactory );
            factories.put( Byte.class, defaultFactory );
            factories.put( Long.class, defaultFactory );
            factories.put( BigDecimal.class, defaultFactory );
            factories.put( Double.class, defaultFactory );
            factories.put( Float.class, defaultFactory );
        }
    }

    /**
     * Gets a {@link FormulaNumber} of for a given {@link Number}.
     *
     * @param number the base number.
     * @return the formula number.
     * @throws NullPointerException if <code>number</code> is <code>null</code>.
     */
    public static FormulaNumber valueOf( @Nonnull Number number ) {
        // The lookup uses the exact runtime class, so subclasses and unlisted Number types fall
        // back to the Double factory. A null number throws NullPointerException here.
        NumberFactory factory = factories.get( number.getClass() );
        if( factory == null ) {
            factory = factories.get( Double.class );
        }
        return factory.create( number );
    }

    /**
     * Gets a {@link FormulaNumber} of for a given {@link Number}.
     *
     * @param number the base number.
     * @param isCurrency if true the number is a calculation type currency
     * @return the formula number.
     * @throws NullPointerException if <code>number</code> is <code>null</code>.
     */
    public static FormulaNumber valueOf( @Nonnull Number number, boolean isCurrency ) {
        NumberFactory factory = factories.get( number.getClass() );
        if( factory == null ) {
            factory = factories.get( Double.class );
        }
        return factory.create( number, isCurrency );
    }

    /**
     * Creates a new {@link FormulaNumber} of for a given double.
     *
     * @param value the base number.
     * @param isCurrency if true the number is a calculation type currency
     * @return the formula number.
     */
    public static FormulaNumber valueOf( double value, boolean isCurrency ) {
        // This mirrors the Double factory of fixed point mode, falling back to DoubleNumber when
        // fromDouble returns null.
        if( fixedPointEnabled ) {
            var fixedPoint = FixedPointNumber.fromDouble( value, isCurrency );
            if( fixedPoint != null ) {
                return fixedPoint;
            }
        }
        return new DoubleNumber( value, isCurrency );
    }

    /**
     * Parses a FormulaNumber from a string using the configured precision mode
     *
     * @param digits the text of the number
     * @param isCurrency if true the number is a calculation type currency
     * @return the FormulaNumber
     */
    public static FormulaNumber parse( String digits, boolean isCurrency ) {
        if( fixedPointEnabled ) {
            return FixedPointNumber.parse( digits, isCurrency );
        } else {
            // In double mode an unparsable text throws NumberFormatException from
            // Double.parseDouble.
            return new DoubleNumber( Double.parseDouble( digits ), isCurrency );
        }
    }

    /**
     * Parses a number from a string using the configured precision mode.
     *
     * @param numStr the text of the number
     * @return the number
     */
    @Nonnull
    public static Number parseNumber( String numStr ) {
        if( fixedPointEnabled ) {
            return FixedPointNumber.parse( numStr, false );
        } else {
            // Text without '.', and without 'e' or 'E' after the first character, is tried as a
            // Long first. For example "12" gives Long 12 and "1e5" gives DoubleNumber 100000.0.
            if( numStr.indexOf( '.' ) < 0 && numStr.indexOf( 'e' ) <= 0 && numStr.indexOf( 'E' ) <= 0 ) {
                try {
                    // A value beyond the long range, such as "99999999999999999999", throws here
                    // and is parsed again as a double.
                    return Long.valueOf( numStr );
                } catch( NumberFormatException nfe ) {
                    // not a valid long => convert to double
                    return new DoubleNumber( Double.parseDouble( numStr ), false );
                }
            } else {
                return new DoubleNumber( Double.parseDouble( numStr ), false );
            }
        }
    }

    /**
     * This is false for null and for any Number that is not a FormulaNumber.
     */
    public static boolean isCurrencyValue( Object number ) {
        return number instanceof FormulaNumber && ((FormulaNumber)number).isCurrency();
    }

    public static boolean isFixedPointEnabled() {
        return fixedPointEnabled;
    }

    /**
     * Returns whether this number is considered a currency type.
     *
     * @return whether this number is considered a currency type.
     */
    public abstract boolean isCurrency();

    /**
     * Check whether this number is 0.
     *
     * @return whether this number is 0.
     */
    public abstract boolean isZero();

    /**
     * Adds a {@link Number} to this number.
     *
     * @param other the Number to add.
     * @return the result.
     */
    public abstract FormulaNumber add( Number other );

    /**
     * Subtracts a {@link Number} from this number.
     *
     * @param other the Number to subtract.
     * @return the result.
     */
    public abstract FormulaNumber subtract( Number other );

    /**
     * Multiplies a {@link Number} with this number.
     *
     * @param other the Number.
     * @return the result.
     */
    public abstract FormulaNumber multiply( Number other ) throws FormulaException;

    /**
     * Divides this number by a {@link Number}.
     *
     * @param other the Number.
     * @return the result.
     */
    public abstract FormulaNumber divide( Number other ) throws FormulaException;

    /**
     * Divides this number by a {@link Number} and truncate the fractional part.
     *
     * @param other the Number.
     * @return the result.
     */
    public abstract FormulaNumber intDivide( Number other ) throws FormulaException;

    public abstract FormulaNumber remainder( Number other ) throws FormulaException;

    /**
     * Returns a formula number that is arithmetically negated from this number.
     *
     * @return the negated result.
     */
    public abstract FormulaNumber negate();

    public abstract FormulaNumber round( int scale, int midpointRounding );

    /**
     * Adds a {@link Number} to this number in place and returns it.
     *
     * @param other the Number to add.
     * @return this number.
     */
    public abstract FormulaNumber addInPlace( Number other );

    /**
     * Multiplies a {@link Number} with this number in place and returns it.
     *
     * @param other the Number.
     * @return this number.
     */
    public abstract FormulaNumber multiplyInPlace( Number other ) throws FormulaException;

    /**
     * Divides this number by a {@link Number} in place and returns it.
     *
     * @param other the Number.
     * @return this number.
     */
    public abstract FormulaNumber divideInPlace( Number other ) throws FormulaException;

    /**
     * Creates a copy of this number.
     *
     * @return a copy of this number.
     */
    public FormulaNumber copy() {
        try {
            // Object.clone makes a shallow copy and needs the concrete subclass to implement
            // Cloneable. Otherwise the exception is rethrown as an Error.
            return (FormulaNumber)super.clone();
        } catch( CloneNotSupportedException e ) {
            throw new Error( e );
        }
    }

    /**
     * Validates that the divisor is not '0' and throws a formula exception if it is '0'.
     *
     * @param other divisor
     * @param otherDouble divisor as double value
     * @return whether the operation result must be a currency
     * @throws FormulaException if the divsor is '0'
     */
    boolean validateDivisor( Number other, double otherDouble ) throws FormulaException {
        // The zero check runs first, so a zero currency divisor reports DivZero, not a type error.
        // Results: currency/currency gives a plain number, currency/number gives currency,
        // number/number gives a number, and number/currency fails.
        if( otherDouble == 0 ) {
            throw FormulaException.create( ReportErrorCode.DivZero, null, "divide" );
        } else if( isCurrencyValue( other ) ) {
            if( isCurrency() ) {
                return false;
            } else {
                throw FormulaException.create(
                    ReportErrorCode.RightValueReq, null, "divide", "NUMBER", "NUMBER " + Msg.getMsg( "or" ) + " CURRENCY" );
            }
        }
        return isCurrency();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // clone goes through copy(), so a subclass overriding copy() also changes clone().
        return copy();
    }

}
