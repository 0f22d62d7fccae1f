package com.inet.report.formula.ast;

import com.inet.report.BaseUtils;
import com.inet.report.FormulaRange;
import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.EvaluationContext;
import com.inet.report.formula.Expression;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourceLocation;
import com.inet.report.formula.javafunctions.FunctionSignature;
import com.inet.report.formula.javafunctions.JSONBasedSignature;
import com.inet.report.formula.javafunctions.MethodSignature;
import com.inet.report.formula.number.NumberArithmetic;
import com.inet.report.formula.parser.ParseErrors;
import com.inet.report.i18n.ReportErrorCode;

import java.awt.Color;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Class UserFunction. A call of a user defined function. It selects the best matching method signature for the
 * types of the arguments and invokes it.
 */
public class UserFunction extends FormulaNode {
    private ArrayList<FunctionSignature> methods;

    private static final Map<Class<?>, Class<?>> boxedTypes = new HashMap<Class<?>, Class<?>>() {
        {
            put( byte.class, Byte.class );
            put( short.class, Short.class );
            put( int.class, Integer.class );
            put( long.class, Long.class );
            put( float.class, Float.class );
            put( double.class, Double.class );
            put( boolean.class, Boolean.class );
            put( char.class, Character.class );
        }
    };

    private Expression[] arguments;

    private int[] argumentTypes;

    private boolean argTypesResolved = false;

    private FunctionSignature selectedMethod;

    private FunctionSignature contextMethod;

    private int matchScore = -1;

    /**
     * Constructors the object.
     *
     * @param methods list of method signatures to search
     * @param arguments the arguments
     * @param location the location
     * @throws ReportException thrown if no method has the number of arguments
     */
    public UserFunction( List<FunctionSignature> methods, Expression[] arguments, SourceLocation location )
        throws ReportException {
        super( location );
        this.methods = new ArrayList<FunctionSignature>();

        if( arguments == null ) {
            this.arguments = new Expression[] {};
            argumentTypes = new int[0];
        } else {
            this.arguments = arguments;
            argumentTypes = new int[arguments.length];
        }

        /** filter any methods that are not the correct parameter length */
        if( methods.size() > 0 ) {
            for( FunctionSignature method : methods ) {
                int paramCount = method.getParameterTypes() != null ? method.getParameterTypes().length : 0;
                if( paramCount == this.arguments.length) {
                    this.methods.add( method );
                }
            }
            if( this.methods.size() == 0 ) {
                throw ParseErrors.create( ReportErrorCode.IncorrectNumberOfParameters, false, null, methods.get( 0 ).getName() );
            }
        } else {
            // only logged, the node is still created
            BaseUtils.error( new ReportException( "No Methods provided for user defined function" + location, 40 ) );
        }

    }

    /**
     * Constructors the object, use for copy.
     */
    private UserFunction() {
    }

    /**
     * Xlate value type to class. return what class represents this ValueType
     */
    private static Class<?> valueTypeToClass( int valueType ) throws ReportException {
        Class<?> clazz = null;

        // Only the low bits plus the 0x400 and 0x800 bits are kept, so the array flag 0x100 and
        // range flag 0x80 are stripped before the base type is chosen and handled below.
        switch( valueType & 0xc1f ) {
            case 6:
                clazz = Number.class;
                break;
            case 7:
                clazz = Currency.class;
                break;
            case 8:
                clazz = Boolean.class;
                break;
            case 9:
                clazz = java.sql.Date.class;
                break;
            case 10:
                clazz = java.sql.Time.class;
                break;
            case 11:
                clazz = String.class;
                break;
            case 14:
                clazz = byte[].class;
                break;
            case 15:
                clazz = java.sql.Timestamp.class;
                break;
            case 1024:
                clazz = Object.class;
                break;
            case 2048:
                // Type 2048 maps to no class at all; callers must accept a null class here, which
                // toValueType maps back to 2048.
                return null;
            default:
                throw new ReportException( "Unknown value type: " + valueType, 190 );
        }

        // handle arrays
        if( ( valueType & 0x100 ) != 0 ) {
            // An array flag wraps the base class in its array class, e.g. 6 | 0x100 gives
            // Number[].class; a one-element array is created only to obtain that class.
            clazz = Array.newInstance( clazz, 1 ).getClass();
        }

        // handle ranges
        if( ( valueType & 0x80 ) != 0 ) {
            clazz = FormulaRange.class;
        }

        return clazz;
    }

    @Override
    public Object eval( EvaluationContext formula ) throws ReportException {

        Object arg;

        // Type resolution failures are swallowed on purpose; the flag is set in finally so a
        // failing resolution is never retried on later evaluations.
        try {
            // Check if the arguments are all loaded and ready for use
            resolveArgumentTypes( formula );
        } catch( ReportException ex ) {
            // ignore the error here since we will get the error later when we try and evaluate
        } finally {
            argTypesResolved = true;
        }

        Object[] parameters = new Object[arguments.length];
        for( int i = 0; i < arguments.length; i++ ) {
            if( arguments[i] != null ) {
                arg = FormulaFunctions.evaluateSafely( arguments[i], getLocation(), argumentTypes[i], formula );
                if( arg != null ) {
                    if( arg instanceof Expression ) {
                        // A constant of value type 2400 is passed to the method as null; any other
                        // Expression result that is not a FormulaRange leaves the parameter null
                        // as well.
                        if( arg instanceof ConstantNode && ( (ConstantNode)arg ).valueType == 2400 ) {
                            parameters[i] = null;
                        } else if( arg instanceof FormulaRange ) {
                            parameters[i] = arg;
                        }
                    } else {
                        // Use a copy of the array with the actual data type, else passing a Object[] with Integer values to a function with int[]
                        // would fail
                        if( arg instanceof Object[] && Array.getLength( arg ) > 0 ) {
                            Object a2 = Array.newInstance( Array.get( arg, 0 ).getClass(), Array.getLength( arg ) );
                            System.arraycopy( arg, 0, a2, 0, Array.getLength( arg ) );
                            arg = a2;
                        }
                        parameters[i] = arg;
                    }
                }
            }
        }

        // A cached method skips the whole scoring loop; it is only cached when a full match was
        // found without null parameters.
        FunctionSignature method = selectedMethod;
        Map<Class<?>, Object> injectedValues = null;
        if( method == null ) {
            // check our classes and see if we have a function that matches
            method = contextMethod != null ? contextMethod : methods.get( 0 );
            // later we need to know if the paramters full matches get the full score possible
            int bestScore = matchScore;
            int paramNum = 0;
            int paramNullErr = 0;
            // When type checking already found a match with score equal to the argument count, the
            // loop must not replace it with a zero-scoring method.
            boolean matchScoreSet = bestScore == argumentTypes.length;

            // track if a envionmemt instance would have been eneded for a context match
            // so we can return a better error
            boolean foundEnvMatches = false;

            int envMatchScore = 0;
            for( FunctionSignature m : methods ) {
                int score = 5; // initial score at max for modify with each paramter
                Class<?>[] paramClasses = m.getParameterClasses();
                int paramCount = paramClasses != null ? paramClasses.length : 0;
                // A method with no parameters is chosen purely by how many injected environment
                // values it uses; ties go to the later method because of the >= comparison.
                if( paramCount == 0 && parameters.length == 0 ) {
                    if( injectedValues == null ) {
                        injectedValues = formula.getInjectedValues();
                    }
                    int isValidEnv = getEnvironmentScore( m, injectedValues );
                    if( isValidEnv < 0 ) {
                        // the injected environment values are not correct
                        if( bestScore < 0 ) {
                            foundEnvMatches = true;
                        }
                        continue;
                    }
                    if( isValidEnv >= envMatchScore ) {
                        envMatchScore = isValidEnv;
                        bestScore = score;
                        method = m;
                    }
                    foundEnvMatches = false;
                    matchScoreSet = true;
                    continue;
                }
                if( paramClasses == null ) {
                    continue;
                }
                for( int index = 0; index < paramCount; index++ ) {
                    // Primitive parameter classes are boxed so they compare against the boxed
                    // runtime class of the argument, e.g. int against Integer.
                    Class<?> clazz = toBoxedClass( paramClasses[index] );
                    if( parameters[index] != null ) {
                        Class<?> currentParameterType = parameters[index].getClass();
                        if( currentParameterType != clazz ) {
                            // The score of a method is the minimum over its parameters, so one
                            // poor parameter limits the whole method.
                            score = Math.min( score, scoreClasses( currentParameterType, clazz ) );
                        }
                    } else {
                        // this might not be the best method and we will have to check the other methods first
                        score = Math.min( score, argumentTypes[index] == -1 ? 3 : scoreClasses( valueTypeToClass( argumentTypes[index] ), clazz ) );
                        paramNullErr = 1;
                    }
                    // A score of 0 means this method cannot be called; the remaining parameters
                    // are not checked.
                    if( score == 0 ) {
                        // should this parameter number change?
                        if( score > bestScore && matchScoreSet == false ) {
                            // changing the score even if this is the last param
                            bestScore = score;
                            method = m;
                            paramNum = index;
                            foundEnvMatches = false;
                        }
                        // we will get errors for this method
                        break;
                    }
                    // Environment checks run only after the last parameter scored above zero, so
                    // only otherwise callable methods compete on injected values.
                    if( index == ( parameters.length - 1 ) ) {
                        if( injectedValues == null ) {
                            injectedValues = formula.getInjectedValues();
                        }
                        int isValidEnv = getEnvironmentScore( m, injectedValues );
                        if( isValidEnv < 0 ) {
                            if( score > bestScore || matchScoreSet == false ) {
                                // no better method found so far, report the missing environment instances
                                foundEnvMatches = true;
                            }
                            break;
                        }
                        // On equal scores the method using at least as many injected values wins,
                        // and the first callable method found is always taken.
                        if( score > bestScore || ( score == bestScore && envMatchScore <= isValidEnv ) || matchScoreSet == false ) {
                            bestScore = score;
                            envMatchScore = isValidEnv;
                            method = m;
                        }
                        foundEnvMatches = false;
                        matchScoreSet = true;
                    }
                }
            }
            if( matchScoreSet == false ) {
                // With a null argument the method picked during type checking is used instead of
                // failing, since a null cannot prove a type mismatch.
                if( contextMethod != null && paramNullErr == 1 ) {
                    // we have a null parameter to the function which get messy we have a error on this specific method
                    method = contextMethod;
                } else if ( foundEnvMatches ){
                    // throw a more specific error about environment instances then a general type error
                    throw new ReportException( "One or more environment instances required by method '" + method.getName() +
                        "' are not available in the current context, at position " + getLocation(), 42 );
                } else {
                    throw new ReportException( "Incorrect parameter type for parameter number " + paramNum + " in function '" + method.getName() +
                        "', at position " + getLocation(), 41 );
                }
            } else if( paramNullErr == 0 ) {
                selectedMethod = method;
            }

        }

        // convert the arguments if needed
        if( parameters.length > 0 ) {
            Class<?>[] params = method.getParameterClasses();
            if( params != null ) {
                for( int i = 0; i < parameters.length; i++ ) {
                    if( parameters[i] != null ) {
                        // if the parameter needs to be converted from one object to another
                        parameters[i] = convertArgument( parameters[i], params[i] );
                    }
                }
            }
        }

        try {
            if( method instanceof MethodSignature ) {
                MethodSignature mm = (MethodSignature)method;
                // Injected values are fetched lazily only when the method declares injected
                // parameters and they were not already loaded by scoring.
                if( mm.getInjectedParameterClasses() != null && injectedValues == null ) {
                    injectedValues = formula.getInjectedValues();
                }
                mm.setInjectedValues( injectedValues );
            }
            return method.invoke( parameters );
        } catch( IllegalArgumentException e ) {
            BaseUtils.error( e );
            throw new ReportException( "Incorrect parameter type in parameters of function '" + method.getName() + "' at position " + getLocation(), 41 );
        } catch( IllegalAccessException e ) {
            BaseUtils.error( e );
            throw new ReportException( "Unable to excute the user defined function '" + method.getName() + "' at position " + getLocation(), 41 );
        } catch( InvocationTargetException e ) {
            BaseUtils.error( e );
            throw new ReportException( "Unable to excute the user defined function '" + method.getName() + "', the method has thrown an exception, at position " +
                getLocation(), 41 );
        } catch( InstantiationException e ) {
            BaseUtils.error( e );
            throw new ReportException( "Unable to excute the user defined function '" + method.getName() +
                "', the definining class has no default constructor, at position " + getLocation(), 41 );
        }
    }

    /**
     * Get the enviro score.
     *
     * @param m the method being tested
     * @param context the available injected values by their class
     * @return the enviro score: >= 0 is a scuefull match or -1 if the enviromnet does not match
     */
    private int getEnvironmentScore( FunctionSignature m, Map<Class<?>, Object> context ) {
        // Only MethodSignature can require injected values; other signatures always count as a
        // match using zero environment values.
        if( m instanceof MethodSignature == false ) {
            return 0;
        }
        Class<?>[] envParams = ( (MethodSignature)m ).getInjectedParameterClasses();
        if( envParams == null ) {
            return 0;
        }
        if( context == null ) {
            return -1;
        }
        for( Class<?> param : envParams ) {
            // check if we have one of these paramaters and fail if it does not exist
            if( context.containsKey( param ) == false ) {
                return -1;
            }
        }
        // The score is the number of injected parameters, so a method using more available
        // environment values is preferred.
        return envParams.length;
    }

    /**
     * Xlate class to value type.
     *
     * @param clazz the Java class
     * @return the value type
     */
    public static int toValueType( Class<?> clazz ) {
        int valueType;

        if( clazz == null ) {
            // Null maps to 2048, the inverse of valueTypeToClass returning null for 2048.
            return 2048;
        }

        if( clazz == void.class ) {
            return 0;
        }

        valueType = 0;

        if( clazz.isArray() ) {
            // byte[] is a scalar binary type 14, not an array of bytes, so it is checked before
            // the array flag is set.
            if( clazz.equals( byte[].class ) ) {
                return 14;
            }
            // array flag
            valueType |= 256;
            clazz = clazz.getComponentType();
        }

        // range flag
        if( FormulaRange.class.isAssignableFrom( clazz ) ) {
            // The range bit replaces the element type, e.g. FormulaRange[] gives 256 | 128 = 384
            // without a base type.
            return valueType | 128;
        }

        // Color is treated as a number; char and Character are not numeric and fall through to the
        // object type 1024.
        if( Number.class.isAssignableFrom( clazz ) || Color.class.equals( clazz ) || clazz == int.class || clazz == float.class || clazz == double.class ||
            clazz == byte.class || clazz == short.class || clazz == long.class ) {
            return valueType | 6;
        }

        if( Boolean.class.isAssignableFrom( clazz ) || clazz == boolean.class ) {
            return valueType | 8;
        }

        if( java.sql.Date.class.isAssignableFrom( clazz ) ) {
            return valueType | 9;
        }

        if( java.sql.Time.class.isAssignableFrom( clazz ) ) {
            return valueType | 10;
        }

        if( Timestamp.class.isAssignableFrom( clazz ) ) {
            return valueType | 15;
        }

        if( String.class.isAssignableFrom( clazz ) ) {
            return valueType | 11;
        }

        if( byte[].class.isAssignableFrom( clazz ) ) {
            return valueType | 14;
        }

        // Other java.util.Date subclasses count as date; this check follows the Time and Timestamp
        // checks, which are also Date subclasses and must win.
        if( java.util.Date.class.isAssignableFrom( clazz ) ) {
            return valueType | 9;
        }

        // catch any other value type
        if( Object.class.isAssignableFrom( clazz ) ) {
            return valueType | 1024;
        }

        // Only primitive classes not handled above, such as char, can reach -1.
        return -1;
    }

    /**
     * Convert the value to the correct type.
     *
     * @param value the value that needs the conversion
     * @param targetClass the new class that the value needs to be
     * @return the converted value
     * @throws ReportException if only one of value and target class is an array
     */
    public static Object convertArgument( Object value, Class<?> targetClass ) throws ReportException {
        // Arrays are converted element by element into a new array of the target component type,
        // so Integer[] can be passed to an int[] parameter.
        if( value.getClass().isArray() && targetClass.isArray() ) {
            Class<?> targetComponentClass = targetClass.getComponentType();
            int length = Array.getLength( value );
            Object targetArray = Array.newInstance( targetComponentClass, length );
            for( int i = 0; i < length; i++ ) {
                Array.set( targetArray, i, convertScalar( Array.get( value, i ), targetComponentClass ) );
            }
            return targetArray;
        }
        if( value.getClass().isArray() ) {
            throw new ReportException( "Unable to cast an Array to non-array", 192 );
        }
        if( targetClass.isArray() ) {
            throw new ReportException( "Unable to cast a non-array to an array", 193 );
        }
        return convertScalar( value, targetClass );
    }

    private static Object convertScalar( Object value, Class<?> targetClass ) {
        // Target Object and exact class matches pass through unchanged; any conversion not listed
        // below also returns the value unchanged.
        if( value.getClass() == targetClass || targetClass == Object.class ) {
            return value;
        }
        if( value instanceof Number ) {
            Number num = (Number)value;
            if( targetClass == Integer.class || targetClass == int.class ) {
                // Narrowing uses the Number conversions, so values can truncate or overflow, e.g.
                // 300 to byte gives 44.
                return new Integer( num.intValue() );
            } else if( targetClass == Byte.class || targetClass == byte.class ) {
                return new Byte( num.byteValue() );
            } else if( targetClass == Long.class || targetClass == long.class ) {
                return new Long( num.longValue() );
            } else if( targetClass == Short.class || targetClass == short.class ) {
                return new Short( num.shortValue() );
            } else if( targetClass == Double.class || targetClass == double.class ) {
                return new Double( num.doubleValue() );
            } else if( targetClass == Float.class || targetClass == float.class ) {
                return new Float( num.floatValue() );
            } else if( NumberArithmetic.class.isAssignableFrom( targetClass ) ) {
                // create an instance of the calculation arithmetic implementation
                return NumberArithmetic.fromNumber( num, true );
            }
        }
        if( value instanceof Timestamp ) {
            // Check if the value is a subset of the type
            if( Time.class.isAssignableFrom( targetClass ) ) {
                // A Timestamp keeps its milliseconds when cut down to Time or Date; the wrapping
                // type only changes how the value is presented.
                return new Time( ( (Timestamp)value ).getTime() );
            } else if( Date.class.isAssignableFrom( targetClass ) ) {
                return new Date( ( (Timestamp)value ).getTime() );
            }
        }
        if( value instanceof Time && Timestamp.class.isAssignableFrom( targetClass ) ) {
            return new Timestamp( ( (Time)value ).getTime() );
        }
        if( value instanceof Date && Timestamp.class.isAssignableFrom( targetClass ) ) {
            return new Timestamp( ( (Date)value ).getTime() );
        }
        return value;
    }

    /**
     * Score classes.
     *
     * @param a the class of the value
     * @param b the class of the parameter
     * @return the score
     */
    public static int scoreClasses( Class<?> a, Class<?> b ) {
        return scoreValueTypes( toValueType( a ), toValueType( b ), a, b );
    }

    /**
     * Score the compatibility of a value type with a parameter type. 5 is the best match, 0 means no match.
     *
     * @param valueType1 the value type of the value
     * @param valueType2 the value type of the parameter
     * @param a the class of the value, only set if required, else null
     * @param b the class of the parameter, only set if required, else null
     * @return the score
     */
    public static int scoreValueTypes( int valueType1, int valueType2, Class<?> a, Class<?> b ) {
        boolean val1Array = ( valueType1 & 0x100 ) > 0;
        boolean val1Range = ( valueType1 & 0x80 ) > 0;
        boolean val2Array = ( valueType2 & 0x100 ) > 0;
        boolean val2Range = ( valueType2 & 0x80 ) > 0;
        // The mask 0xc5f clears the array and range bits so only the base type, including the
        // 0x400 and 0x800 markers, is compared.
        valueType1 = valueType1 & 0xc5f;
        valueType2 = valueType2 & 0xc5f;

        if( val1Array == val2Array && val1Range == val2Range ) {
            // Both sides being ranges is a full match regardless of the element type.
            if( val1Range && val2Range ) {
                // currently ranges do not have any partial score
                return 5;
            } else if( valueType1 == valueType2 ) {
                // Numeric matches rank: exact class 5, Number parameter 4, preferred widening 3,
                // any other number 1.
                if( valueType1 == 6 ) {
                    if( a == b ) {
                        // Exact same type for overloaded methods is scored higher than scalar/partial or polymorphic hierarchy
                        return 5;
                    }
                    // allow explicitly passing a.foo(Number) with a Integer
                    if( a != null && Number.class.isAssignableFrom( a ) && b == Number.class ) {
                        return 4;
                    }
                    // Without classes, as in getValueType, a and b are both null and this returns
                    // 3 via isPreferredNumeric.
                    return isPreferredNumeric( a, b ) ? 3 : 1;
                } else {
                    // Two equal non-numeric types without classes score 4 rather than 5 because a
                    // is null.
                    if( a == b && a != null ) {
                        // a is the same as b
                        return 5;
                    }
                    return 4;
                }
            } else if( valueType1 == 2048 ) {
                // A value of unknown type 2048 matches any parameter fully.
                return 5;
            } else if( valueType2 == 1024 ) {
                // an object can eat everything
                return 2;
            } else if( ( valueType1 == 10 && valueType2 == 9 ) ||
                ( valueType1 == 15 && valueType2 == 9 ) ) {
                // time and datetime are a subset of date
                return 3;
            } else if( valueType1 == 6 && valueType2 == 7 ) {
                // a money number
                return 3;
            } else {
                // no match
                return 0;
            }
        }
        // no matching array, only object has lower priority
        if( valueType2 == 1024 ) {
            // Array and scalar differ here; only an Object parameter still accepts the value.
            return 2;
        } else {
            return 0;
        }
    }

    /**
     * Checks if is preferred numeric.
     *
     * @param a the a
     * @param b the b
     * @return true, if is preferred numeric
     */
    private static boolean isPreferredNumeric( Class<?> a, Class<?> b ) {
        // Preferred paramter classes for overloading / multiple methods:
        // Byte, Short, Integer, Long, Float, Double
        // First value, when b has lower priority:
        if( a == b )
            return true;
        // The order Byte, Short, Integer, Long follows widening: a value is preferred for any
        // parameter at least as wide, e.g. Short to Long is true, Long to Short false.
        if( a == Byte.class )
            return true;
        if( b == Byte.class )
            return false;
        if( a == Short.class )
            return true;
        if( b == Short.class )
            return false;
        if( a == Integer.class )
            return true;
        if( b == Integer.class )
            return false;
        if( a == Long.class )
            return true;
        // Among floating types only Float to Double is preferred; Double to Float is not.
        if( a == Float.class && b == Double.class )
            return true;
        return false;
    }

    /**
     * To boxed class.
     */
    private Class<?> toBoxedClass( Class<?> clazz ) {
        if( clazz.isPrimitive() ) {
            Class<?> c = boxedTypes.get( clazz );
            if( c != null ) {
                return c;
            }
        }
        return clazz;
    }

    /**
     * Initialize the arguments with the correct return values. <br>
     * This is done only once.
     *
     * @throws ReportException if the types cannot be resolved
     */
    private void resolveArgumentTypes( EvaluationContext ep ) throws ReportException {
        // Types are resolved once per node; a copy carries the flag and the resolved types with
        // it.
        if( !argTypesResolved ) {
            // resolve the return types of all arguments
            for( int i = 0; i < arguments.length; i++ ) {
                if( arguments[i] != null ) {
                    argumentTypes[i] = arguments[i].getValueType( ep );
                } else {
                    // -1 marks a missing argument; getValueType scores it as 3, eval passes no
                    // value for it.
                    argumentTypes[i] = -1; // no argument
                }
            }
            argTypesResolved = true;
        }
    }

    @Override
    public int getValueType( EvaluationContext formula ) throws ReportException {
        // Stays 0 until a full match, since a zero score never exceeds it; it becomes matchScore
        // for eval.
        int valueTypeScore = 0;

        // get the first method in the list
        FunctionSignature method = methods.get( 0 );

        int paramNum = 0;
        // check our classes and see if we have a function that matches
        boolean match = false;

        resolveArgumentTypes( formula );

        int score;
        for( FunctionSignature fs : methods ) {
            score = 0;
            int[] params = fs.getParameterTypes();

            int paramCount = params != null ? params.length : 0;
            // Make sure that the arguments has the same amount of elements as the paramters
            if( paramCount == arguments.length ) {

                // ignore parameter types for a function with zero arguments
                if( paramCount == 0 && arguments.length == 0 ) {
                    match = true;
                    method = fs;
                    break;
                }

                if( params == null ) {
                    continue;
                }

                for( int i = 0; i < arguments.length; i++ ) {
                    // Check if the parameter matches the parameter list
                    if( argumentTypes[i] != -1 ) {
                        score = scoreValueTypes( argumentTypes[i], params[i], null, null );
                    } else {
                        // A missing argument is accepted with a middling score of 3.
                        score = 3;
                    }

                    if( score == 0 ) {
                        if( score > valueTypeScore && match == false ) {
                            // Get the best match and set this so we can use it on the error message
                            // this would be the one that we plot on the error for the user.
                            // we will still see if we have a total match and use that in the function instead
                            valueTypeScore = score;
                            method = fs;
                            paramNum = i;
                        }
                        // this must match all types in the paramter list
                        break;
                    } else if( i == arguments.length - 1 ) {
                        // The first full match is always taken; later ones replace it only with a
                        // higher last-parameter score.
                        if( score > valueTypeScore || match == false ) {
                            valueTypeScore = score;
                            method = fs;
                        }
                        match = true;

                    }
                }
            }
        }

        // Stored even on failure so eval can name it or fall back to it for null arguments.
        contextMethod = method; // we have to put a marker on the type checker

        matchScore = valueTypeScore;

        if( match == false ) {
            throw new FormulaException( "Incorrect parameter type for parameter number " + ( paramNum + 1 ) + " in function '" + method.getName() + "' " +
                getLocation(), 41, getLocation() );
        }

        // check if the funtion is capable to execute withing a report engine or within its own server side entity
        if( formula.isServerContext() && method instanceof JSONBasedSignature ) {
            // Functions described by JSON signatures cannot run in a server context.
            throw FormulaException.create( ReportErrorCode.ServerImplemented, getLocation(), method.getName() );
        }

        return method.getReturnType();
    }

    @Override
    public void checkContext( EvaluationContext formula, int formulaType ) throws ReportException {
        // nothing to check
    }

    @Override
    public int getEvaluateTime( EvaluationContext formula ) throws ReportException {
        int evalT = 0;
        if( arguments != null && arguments.length > 0 ) {
            for( int i = 0; i < arguments.length; i++ ) {
                if( arguments[i] != null ) {
                    int aEvalT = arguments[i].getEvaluateTime( formula );
                    if( aEvalT > evalT ) {
                        evalT = aEvalT;
                    }
                }
            }
        }
        return evalT;
    }

    /**
     * Optimize.
     */
    @Override
    FormulaNode optimize3( EvaluationContext ep ) throws ReportException {
        // early resolve the types so that they do not have to be resolved later
        resolveArgumentTypes( ep );

        if( arguments != null && arguments.length > 0 ) {
            for( int i = 0; i < arguments.length; i++ ) {
                if( arguments[i] != null ) {
                    arguments[i] = arguments[i].optimize( ep );
                }
            }
        }

        return this;
    }

    @Override
    FormulaNode copy() {
        UserFunction copy = new UserFunction();
        copy.setLocation( getLocation() );
        copy.selectedMethod = selectedMethod;
        copy.contextMethod = contextMethod;
        copy.matchScore = matchScore;
        copy.methods = methods != null ? new ArrayList<FunctionSignature>( methods ) : null;
        // The argument expressions are shared with the copy; only the array holding them is new.
        copy.arguments = arguments != null ? Arrays.copyOf( arguments, arguments.length ) : null;
        copy.argumentTypes = argumentTypes != null ? Arrays.copyOf( argumentTypes, argumentTypes.length ) : null;
        copy.argTypesResolved = argTypesResolved;
        return copy;
    }

    @Override
    public String toSql( EvaluationContext formula, SqlSyntax syntax, boolean isPlaceholder, boolean isTopLevel ) throws ReportException {
        throw new ReportException( "The user defined function '" + methods.get( 0 ).getName() + "' cannot be converted to sql. " + getLocation(), 42 );
    }

    @Override
    public void setReferencing( EvaluationContext formula ) throws ReportException {
        if( arguments != null && arguments.length > 0 ) {
            for( int i = 0; i < arguments.length; i++ ) {
                if( arguments[i] != null ) {
                    arguments[i].setReferencing( formula );
                }
            }
        }
    }

    /**
     * Returns the function name with its arguments.
     *
     * @return the string
     */
    @Override
    public String toString() {
        // method + arguments as in the function
        String as = Arrays.toString( arguments );
        // Trims the brackets of Arrays.toString, e.g. "[a, b]" becomes "a, b".
        return methods.get( 0 ).getName() + "(" + as.substring( 1, as.length() - 1 ) + ")";
    }

    @Override
    public ChildNode[] getReferences() {
        List<ChildNode> refsList = new ArrayList<ChildNode>();
        collectReferences( arguments, refsList );

        if( refsList.size() > 0 ) {
            return refsList.toArray( new ChildNode[refsList.size()] );
        } else {
            return null;
        }
    }
}
