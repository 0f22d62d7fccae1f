/*
 * Calls a Java method, chosen by reflection from a set of overloads, as a formula function. The
 * constructor keeps only methods whose parameter count equals the argument count. getValueType
 * scores these against the static type codes of the arguments, remembers the winner as
 * fallbackMethod with its level in bestLevel, and returns the code of its return type. eval
 * evaluates the arguments and, unless a method is already bound, scores the candidates again
 * against the runtime classes; it then converts each value to the chosen parameter type and
 * invokes the method, statically or on a fresh instance of its declaring class. Scores come from
 * getMatchLevelForCodes, where a higher level means a closer match.
 */
package com.inet.report.formula;

import com.inet.report.BaseUtils;
import com.inet.report.Database;
import com.inet.report.FormulaCurrency;
import com.inet.report.FormulaRange;
import com.inet.report.ReportException;
import com.inet.report.i18n.ErrorCode;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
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
 * The user defined function node
 * 
 * 
 */
public class UserDefinedFunction extends FormulaNode {

    // -------------------------------------------------------------------------------------------------------
    // MATCHLEVELS
    // -------------------------------------------------------------------------------------------------------
    /*
     * The Level definitions to decide which matching function should be called
     */
    /** The level where the source needs no cast to the destination. */
    private static final int LEVEL_NO_CAST = 5;

    /**
     * The level where both the original or the unboxed are compatible if casted, such as primitive or boxed or 2
     * different boxing types of the same type of primitive
     */
    private static final int LEVEL_CC_EQUAL = 4;

    /** The level where the source can be casted in a safe way to the destination. */
    private static final int LEVEL_LOSSLESS_CAST = 3;

    /** The level where the source is castable to object. */
    private static final int LEVEL_TO_OBJECT = 2;

    /** The level where the source can be casted to the destination, but with possible loss of precision. */
    private static final int LEVEL_LOSSYCAST = 1;

    /** The source cannot be casted to the destination by any means. */
    private static final int LEVEL_INVALID = 0;

    /**
     * Methods with the right parameter count, in the order of the supplied list; the first is the
     * default choice and the name used by toString and some error messages.
     */
    private ArrayList<Method> candidates;

    /**
     * Maps each primitive class to its wrapper, used by toWrapperType so primitive parameters can
     * be compared with boxed argument classes.
     */
    private static final Map<Class<?>, Class<?>> PRIMITIVE_WRAPPERS;

    static {
        HashMap<Class<?>, Class<?>> primitiveWrappers = new HashMap<Class<?>, Class<?>>();
        primitiveWrappers.put( byte.class, Byte.class );
        primitiveWrappers.put( short.class, Short.class );
        primitiveWrappers.put( int.class, Integer.class );
        primitiveWrappers.put( long.class, Long.class );
        primitiveWrappers.put( float.class, Float.class );
        primitiveWrappers.put( double.class, Double.class );
        primitiveWrappers.put( boolean.class, Boolean.class );
        primitiveWrappers.put( char.class, Character.class );
        PRIMITIVE_WRAPPERS = primitiveWrappers;
    }

    /**
     * Argument formulas; an entry may be null, which yields a null argument value.
     */
    private Formula[] arguments;

    /**
     * Static type code per argument from resolveArgumentTypes; -1 marks a null argument.
     */
    private int[] argumentTypes;

    private boolean argumentTypesResolved = false;

    /**
     * Method cached by eval once a selection succeeded with no null argument; later eval calls
     * then skip scoring.
     */
    private Method boundMethod;

    /**
     * Best candidate found by getValueType; eval starts from it and keeps it when runtime scoring
     * finds no match and an argument was null.
     */
    private Method fallbackMethod;

    /**
     * Level of fallbackMethod as computed by getValueType; -1 until that has run.
     */
    private int bestLevel = -1;

    /**
     * Create a formula representing a call to a user function.
     * 
     * @param methods the methods managed by this nodes, only one will be selected.
     * @param arguments the arguments passed to the methods
     * @param sourceSpan the location within the original source
     * 
     * @throws ReportException if no method accepts the number of arguments
     */
    public UserDefinedFunction( List<Method> methods, Formula[] arguments, SourceSpan sourceSpan )
            throws ReportException {
        super( sourceSpan );
        candidates = new ArrayList<Method>();
        // A null argument array is treated like an empty one, so only parameterless methods remain
        // candidates.
        if( arguments == null ) {
            this.arguments = new Formula[0];
            this.argumentTypes = new int[0];
        } else {
            this.arguments = arguments;
            argumentTypes = new int[arguments.length];
        }
        if( methods.size() > 0 ) {
            for( Method method : methods ) {
                // Only methods whose parameter count equals the argument count are kept, so later
                // loops can index targetTypes with the argument index.
                if( method.getParameterTypes().length == this.arguments.length ) {
                    candidates.add( method );
                }
            }
            if( candidates.size() == 0 ) {
                // When no method has a fitting count, the error names the first supplied method.
                throw FormulaParserException.create( ErrorCode.IncorrectNumberOfParameters, false, null,
                        new Object[] {methods.get( 0 ).getName()} );
            }
        } else {
            // An empty method list is only logged; the constructor returns normally with no
            // candidates.
            BaseUtils.error( new ReportException( "No Methods provided for user defined function" + sourceSpan, 40 ) );
        }
    }

    /**
     * Returns the class type associated with the type code.
     * 
     * @param typeCode the type code.
     * @return the class type for the code
     * @throws ReportException if the type code is unknown.
     */
    private static Class<?> typeCodeToClass( int typeCode ) throws ReportException {
        Class<?> c;
        // Masking with 0x41f drops the array and range flags but keeps the low five bits and the
        // Object code 1024.
        switch( typeCode & 0x41f ) {
            case 11:
                c = String.class;
                break;
            case 6:
                c = Number.class;
                break;
            case 8:
                c = Boolean.class;
                break;
            case 10:
                c = Time.class;
                break;
            case 15:
                c = Timestamp.class;
                break;
            case 9:
                c = Date.class;
                break;
            case 1024:
                c = Object.class;
                break;
            case 14:
                c = byte[].class;
                break;
            case 7:
                c = Currency.class;
                break;
            // Any other masked code, including 0 and -1, ends here with an exception.
            default:
                throw new ReportException( "Unknown value type: " + typeCode, 190 );
        }
        // The array flag turns the class into its one-dimensional array class, e.g. 0x100 | 11 =
        // 267 gives String[].class.
        if( ( typeCode & 0x100 ) != 0 ) {
            c = Array.newInstance( c, 1 ).getClass();
        }
        // The range flag is applied last, so a range code gives FormulaRange even when the array
        // flag is also set.
        if( ( typeCode & 0x80 ) != 0 ) {
            c = FormulaRange.class;
        }
        return c;
    }

    /**
     * {@inheritDoc}
     */
    public Object eval( EvalContext context ) throws ReportException {
        // Argument values in parameter order; an entry stays null for a null argument node, a null
        // result, or a Formula result that is not kept below.
        Object[] argValues = new Object[arguments.length];
        for( int i = 0; i < arguments.length; ++i ) {
            if( arguments[i] != null ) {
                Object v = arguments[i].eval( context );
                if( v != null ) {
                    if( v instanceof Formula ) {
                        // A ConstantFormula of type 2400 is passed as null, FormulaRange and
                        // FormulaCurrency results are passed as they are, and any other Formula
                        // result is left null.
                        if( v instanceof ConstantFormula && ( (ConstantFormula)v ).valueType == 2400 ) {
                            argValues[i] = null;
                        } else if( v instanceof FormulaRange ) {
                            argValues[i] = v;
                        } else if( v instanceof FormulaCurrency ) {
                            argValues[i] = v;
                        }
                    } else {
                        // Convert an array to a typed array if needed
                        Class<?> elementClass = v.getClass().isArray() ? getElementClass( v ) : null;
                        // Copies the values into an array of their closest common class, e.g.
                        // Integer 1 and Double 2.0 become a Number[] of length 2; an array with no
                        // non-null element is passed on unchanged.
                        if( elementClass != null ) {
                            Object newArray = Array.newInstance( elementClass, Array.getLength( v ) );
                            System.arraycopy( v, 0, newArray, 0, Array.getLength( v ) );
                            v = newArray;
                        }
                        argValues[i] = v;
                    }
                }
            }
        }

        // Scoring runs only while no method is bound.
        Method method = boundMethod;
        if( method == null ) {
            method = fallbackMethod != null ? fallbackMethod : candidates.get( 0 );
            // Begins from the level getValueType stored, which is -1 if that has not run.
            int best = bestLevel;
            int bestArgument = 0;
            boolean found = ( best == argumentTypes.length );
            boolean typeMissing = false;
            for( Method possibleMethod : candidates ) {
                // Each candidate starts at LEVEL_NO_CAST and keeps the lowest level of any
                // argument, so its score is its worst argument match.
                int level = 5;
                Class<?>[] targetTypes = possibleMethod.getParameterTypes();
                if( targetTypes.length == 0 && argValues.length == 0 ) {
                    found = true;
                    method = possibleMethod;
                    break;
                }
                for( int i = 0; i < argValues.length; ++i ) {
                    // Primitive parameters are compared by their wrapper, since argument values
                    // are always objects.
                    Class<?> boxedType = toWrapperType( targetTypes[i] );
                    if( argValues[i] != null ) {
                        Class<?> testClass = argValues[i].getClass();
                        // An argument whose class equals the boxed parameter type leaves the level
                        // untouched.
                        if( testClass != boxedType ) {
                            level = Math.min( level, getMatchLevel( testClass, boxedType ) );
                        }
                    } else {
                        // A null value is scored from the argument's static type code, or as a
                        // lossless cast when that code is -1, and marks that runtime types were
                        // missing.
                        level = Math.min( level, argumentTypes[i] == -1 ? LEVEL_LOSSLESS_CAST : getMatchLevel( typeCodeToClass( argumentTypes[i] ), boxedType ) );
                        typeMissing = true;
                    }
                    // A level of 0 rules the candidate out; it is recorded, with the failing
                    // argument index for the error message, only while best is still below 0 and
                    // nothing was found.
                    if( level == 0 ) {
                        // do not override better methods
                        if( level > best && !found ) {
                            best = level;
                            method = possibleMethod;
                            bestArgument = i;
                        }
                        break;
                    }
                    // A candidate that matched every argument wins when its level beats the best
                    // so far or when no match had been found. A Double argument scores 1 against
                    // f(int), since Double to Integer is not widening, and 2 against f(Object), so
                    // f(Object) wins whichever comes first.
                    if( i == argValues.length - 1 ) {
                        if( level > best || !found ) {
                            best = level;
                            method = possibleMethod;
                        }
                        found = true;
                    }
                }
            }
            if( !found ) {
                // With no match, a null argument lets the getValueType choice stand; otherwise the
                // error reports the index of the failing argument.
                if( fallbackMethod != null && typeMissing ) {
                    method = fallbackMethod;
                } else {
                    throw new ReportException( "Incorrect parameter type for parameter number " + bestArgument //
                            + " in function '" + method.getName() + "'" //
                            + ", at position " + getSourceSpan(), 41 );
                }
            } else if( !typeMissing ) {
                // Binding is skipped while any argument was null, so such calls score again next
                // time.
                boundMethod = method;
            }
        }
        if( argValues.length > 0 ) {
            // Each non-null value is converted to the declared parameter type of the chosen
            // method; null values are passed as null.
            Class<?>[] targetTypes = method.getParameterTypes();
            for( int i = 0; i < argValues.length; ++i ) {
                if( argValues[i] != null ) {
                    argValues[i] = convertArgument( argValues[i], targetTypes[i] );
                }
            }
        }
        try {
            if( Modifier.isStatic( method.getModifiers() ) ) {
                // static methods are invoked without an instance
                return method.invoke( null, argValues );
            }
            // Instance methods run on a new instance of the declaring class for every call,
            // created through its no-argument constructor.
            return method.invoke( method.getDeclaringClass().newInstance(), argValues );
        } catch( IllegalArgumentException e ) {
            // Each reflection failure is logged and rethrown as a ReportException with code 41;
            // invoke reports mismatched arguments, including null for a primitive parameter, as
            // IllegalArgumentException.
            BaseUtils.error( e );
            throw new ReportException( "Incorrect parameter type in parameters of function '" //
                    + method.getName() + "' at position " + getSourceSpan(), 41 );
        } catch( IllegalAccessException e ) {
            BaseUtils.error( e );
            throw new ReportException( "Unable to excute the user defined function '" //
                    + method.getName() + "' at position " + getSourceSpan(), 41 );
        } catch( InvocationTargetException e ) {
            // InvocationTargetException means the called method itself threw.
            BaseUtils.error( e );
            throw new ReportException( "Unable to excute the user defined function '" //
                    + method.getName() + "', the method has thrown an exception, at position " + getSourceSpan(), 41 );
        } catch( InstantiationException e ) {
            BaseUtils.error( e );
            throw new ReportException( "Unable to excute the user defined function '" //
                    + method.getName() + "', the definining class has no default constructor, at position " + getSourceSpan(), 41 );
        }
    }

    /**
     * Find the type int for the given class.
     * 
     * @param parameterType the class to find the type int for.
     * @return the int
     */
    public static int getTypeCode( Class<?> parameterType ) {
        // The array flag 0x100 is set first and then the component type is classified, e.g. int[]
        // gives 0x100 | 6 = 262.
        int type = 0;
        if( parameterType.isArray() ) {
            type |= 0x100;
            parameterType = parameterType.getComponentType();
        }
        // Range is tested before any other kind, so a range class gets 0x80 with no base code.
        if( FormulaRange.class.isAssignableFrom( parameterType ) ) {
            return type | 0x80;
        } else if( Number.class.isAssignableFrom( parameterType ) //
                || parameterType == int.class //
                || parameterType == float.class //
                || parameterType == double.class || parameterType == byte.class //
                || parameterType == short.class || parameterType == long.class ) {
            return type | 6;
        } else if( FormulaCurrency.class.isAssignableFrom( parameterType ) ) {
            return type | 7;
        } else if( Boolean.class.isAssignableFrom( parameterType ) ) { // Boolean
            return type | 8;
        } else if( parameterType == boolean.class ) {
            return type | 8;
        } else if( Date.class.isAssignableFrom( parameterType ) ) {
            return type | 9;
        } else if( Time.class.isAssignableFrom( parameterType ) ) {
            return type | 10;
        } else if( Timestamp.class.isAssignableFrom( parameterType ) ) {
            return type | 15;
        } else if( String.class.isAssignableFrom( parameterType ) ) {
            return type | 11;
        } else if( byte[].class.isAssignableFrom( parameterType ) ) {
            return type | 14;
        } else if( java.util.Date.class.isAssignableFrom( parameterType ) ) {
            return type | 9;
        } else if( Object.class.isAssignableFrom( parameterType ) ) {
            return type | 1024;
        } else {
            return -1;
        }
    }

    /**
     * Convert the given value to the given type if possible.
     * 
     * @param value the original value
     * @param parameterType the parameters type
     * @return the value
     * @throws ReportException if the value could not be converted
     */
    public static Object convertArgument( Object value, Class<?> parameterType ) throws ReportException {
        // Arrays are converted element by element into a new array of the parameter's component
        // type; Array.set unwraps the values when that component type is primitive.
        if( value.getClass().isArray() && parameterType.isArray() ) {
            Class<?> ctype = parameterType.getComponentType();
            Object parameterArray = Array.newInstance( ctype, Array.getLength( value ) );
            for( int i = 0; i < Array.getLength( value ); i++ ) {
                Object v = convertValue( Array.get( value, i ), ctype );
                Array.set( parameterArray, i, v );
            }
            value = parameterArray;
        } else if( value.getClass().isArray() ) {
            throw new ReportException( "Unable to cast an Array to non-array", 192 );
        } else if( parameterType.isArray() ) {
            throw new ReportException( "Unable to cast a non-array to an array", 193 );
        } else {
            value = convertValue( value, parameterType );
        }
        return value;

    }

    /**
     * @param value the original value
     * @param parameterType the type
     * @return the converted value
     */
    private static Object convertValue( Object value, Class<?> parameterType ) {
        // Nothing is changed when the class already matches or the parameter accepts any Object.
        if( value.getClass() != parameterType && parameterType != Object.class ) {
            if( value instanceof Number ) {
                Number n = (Number)value;
                // Numbers are converted through the Number accessors, which truncate or narrow,
                // e.g. Double 3.7 becomes Integer 3 for an int parameter.
                if( parameterType == Integer.class || parameterType == int.class ) {
                    value = new Integer( n.intValue() );
                } else if( parameterType == Byte.class || parameterType == byte.class ) {
                    value = new Byte( n.byteValue() );
                } else if( parameterType == Long.class || parameterType == long.class ) {
                    value = new Long( n.longValue() );
                } else if( parameterType == Short.class || parameterType == short.class ) {
                    value = new Short( n.shortValue() );
                } else if( parameterType == Double.class || parameterType == double.class ) {
                    value = new Double( n.doubleValue() );
                } else if( parameterType == Float.class || parameterType == float.class ) {
                    value = new Float( n.floatValue() );
                } else if( FormulaCurrency.class.isAssignableFrom( parameterType ) ) {
                    value = new FormulaCurrency( n.doubleValue() );
                }
            }
            // Timestamps are cut to Time or Date with the same millisecond value, and Time and
            // Date are widened to Timestamp the same way.
            if( value instanceof Timestamp ) {
                if( Time.class.isAssignableFrom( parameterType ) ) {
                    value = new Time( ( ( (Timestamp)value ).getTime() ) );
                } else if( Date.class.isAssignableFrom( parameterType ) ) {
                    value = new Date( ( ( (Timestamp)value ).getTime() ) );
                }
            }
            if( value instanceof Time && Timestamp.class.isAssignableFrom( parameterType ) ) {
                value = new Timestamp( ( ( (Time)value ).getTime() ) );
            }
            if( value instanceof Date && Timestamp.class.isAssignableFrom( parameterType ) ) {
                value = new Timestamp( ( ( (Date)value ).getTime() ) );
            }
        }
        // Values with no matching rule come back unchanged, leaving Method.invoke to accept or
        // reject them.
        return value;
    }

    /**
     * Check for the similarity of two classes, with auto boxing/unboxing cast.
     * 
     * @param from The object type
     * @param to The parameter type.
     * @return it indicates how much the classes are different
     */
    public static int getMatchLevel( final Class<?> from, final Class<?> to ) {
        // Both classes are reduced to type codes, and the classes are passed too so numeric and
        // exact-class cases can be told apart.
        return getMatchLevelForCodes( UserDefinedFunction.getTypeCode( from ), UserDefinedFunction.getTypeCode( to ),
                                      from, to );
    }

    /**
     * Check for the similarity of two classes, with auto boxing/unboxing cast.
     * 
     * @param fromTypeCode the object type code
     * @param toTypeCode The parameter type code.
     * @param from the object type class, may be null
     * @param to The parameter type class, may be null
     * @return it indicates how much the classes are different
     */
    public static int getMatchLevelForCodes( final int fromTypeCode, final int toTypeCode, final Class<?> from, //
            final Class<?> to ) {
        boolean fromIsArray = ( fromTypeCode & 0x100 ) > 0;
        boolean fromIsRange = ( fromTypeCode & 0x80 ) > 0;
        boolean toIsArray = ( toTypeCode & 0x100 ) > 0;
        boolean toIsRange = ( toTypeCode & 0x80 ) > 0;
        // Masking with 0x45f drops the array and range flags, which are compared first, so an
        // array never matches a non-array and a range never matches a non-range.
        int fromType = fromTypeCode & 0x45f;
        int toType = toTypeCode & 0x45f;
        if( ( fromIsArray != toIsArray ) || ( fromIsRange != toIsRange ) ) {
            return LEVEL_INVALID;
        }

        // Two ranges match without a cast whatever their element type.
        if( fromIsRange && toIsRange ) {
            return LEVEL_NO_CAST;
        }

        if( fromType == toType ) {
            if( fromType == 6 ) {
                // With null classes, as getValueType passes them, two numbers count as equal
                // classes and score LEVEL_NO_CAST, while two equal non-numeric codes score
                // LEVEL_CC_EQUAL.
                if( from == to ) {
                    return LEVEL_NO_CAST;
                } else if( Number.class.isAssignableFrom( from ) && to == Number.class ) {
                    return LEVEL_CC_EQUAL;
                } else if( isNumericWidening( from, to ) ) {
                    return LEVEL_LOSSLESS_CAST;
                } else {
                    return LEVEL_LOSSYCAST;
                }
            } else {
                return from == to && from != null ? LEVEL_NO_CAST : LEVEL_CC_EQUAL;
            }
        } else if( toType == 1024 ) {
            return LEVEL_TO_OBJECT;
        } else if( ( fromType == 10 || fromType == 15 )
                && toType == 9 ) {
            return LEVEL_LOSSLESS_CAST;
        } else if( fromType == 6 && toType == 7 ) {
            return LEVEL_LOSSLESS_CAST;
        } else {
            return LEVEL_INVALID;
        }
    }

    /**
     * Treats the wrappers as the chain Byte, Short, Integer, Long; each of these accepts any
     * target not lower in the chain, including Float and Double, so Short to Long and Long to
     * Float are true while Long to Integer is false; Float accepts only Double and Double only
     * itself.
     */
    private static boolean isNumericWidening( Class<?> fromType, Class<?> toType ) {
        if( fromType == toType ) {
            return true;
        }
        if( fromType == Byte.class ) {
            return true;
        } else if( toType == Byte.class ) {
            return false;
        }
        if( fromType == Short.class ) {
            return true;
        } else if( toType == Short.class ) {
            return false;
        }
        if( fromType == Integer.class ) {
            return true;
        } else if( toType == Integer.class ) {
            return false;
        }

        if( fromType == Long.class ) {
            return true;
        } else if( fromType == Float.class && toType == Double.class ) {
            return true;
        }
        return false;
    }

    /**
     * The most specific class shared by all non-null elements of the array.
     * 
     * @param array the array
     * @return the common class, or null if there is no non-null element
     */
    private static Class<?> getElementClass( Object array ) {
        Class<?> c = null;
        for( int i = 0; i < Array.getLength( array ); i++ ) {
            Object e = Array.get( array, i );
            if( e != null ) {
                if( c == null ) {
                    c = e.getClass();
                }
                // Walks up the superclass chain until the class fits every element seen so far;
                // interfaces are not considered, so Integer and String meet at Object.
                while( !c.isInstance( e ) ) {
                    c = c.getSuperclass();
                }
            }
        }
        return c;
    }

    /**
     * A non primitive class or the equal wrapper class if it is a primitive type class.
     * 
     * @param c the tested class.
     * @return the wrapper class.
     */
    private Class<?> toWrapperType( Class<?> c ) {
        // Primitives missing from the map, such as void, come back as themselves.
        if( c.isPrimitive() ) {
            Class<?> wrapper = PRIMITIVE_WRAPPERS.get( c );
            return wrapper != null ? wrapper : c;
        }
        return c;
    }

    /**
     * Fill the argumentTypes array from the parameters.
     * 
     * @param context the EvalContext
     * @throws ReportException if the type of a argument could not be determined
     */
    private void resolveArgumentTypes( EvalContext context ) throws ReportException {
        // Runs once per node; the codes are kept even after optimize replaces the argument nodes.
        if( !argumentTypesResolved ) {
            for( int i = 0; i < arguments.length; i++ ) {
                if( arguments[i] != null ) {
                    argumentTypes[i] = arguments[i].getValueType( context );
                } else {
                    argumentTypes[i] = -1;
                }
            }
            argumentTypesResolved = true;
        }
    }

    /**
     * {@inheritDoc}
     */
    public int getValueType( EvalContext context ) throws ReportException {
        int best = LEVEL_INVALID;
        // Starts from the first candidate so the error message and the fallback always have a
        // method.
        Method bestMethod = candidates.get( 0 );
        int bestArgument = 0;
        boolean found = false;
        resolveArgumentTypes( context );
        for( Method possibleMethod : candidates ) {
            int level = LEVEL_INVALID;
            Class<?>[] targetTypes = possibleMethod.getParameterTypes();
            if( targetTypes.length != arguments.length ) {
                continue;
            }
            if( targetTypes.length == 0 && arguments.length == 0 ) {
                found = true;
                bestMethod = possibleMethod;
                break;
            }
            for( int i = 0; i < arguments.length; ++i ) {
                if( argumentTypes[i] != -1 ) {
                    // Unlike eval, level is taken from each argument in turn rather than as a
                    // minimum, so a candidate that passes every argument is scored by its last
                    // one; f(Object, int) with a string and a number scores 5 from the number, not
                    // 2.
                    level = getMatchLevelForCodes( argumentTypes[i], UserDefinedFunction.getTypeCode( targetTypes[i] ),
                                                   null, null );
                } else {
                    // unknown argument type, assume a lossless cast
                    level = LEVEL_LOSSLESS_CAST;
                }
                if( level == 0 ) {
                    // do not override a better method
                    if( level > best && !found ) {
                        best = level;
                        bestMethod = possibleMethod;
                        bestArgument = i;
                    }
                    break;
                }
                if( i == arguments.length - 1 ) {
                    if( level > best || !found ) {
                        best = level;
                        bestMethod = possibleMethod;
                    }
                    found = true;
                }
            }
        }
        // Stored before the error check, so eval still gets a fallback and bestLevel even when
        // this call throws.
        fallbackMethod = bestMethod;
        bestLevel = best;
        if( !found ) {
            throw new ReportException( "Incorrect parameter type for parameter number " + ( bestArgument + 1 ) //
                    + " in function '" + bestMethod.getName() + "' " + getSourceSpan(), 41 );
        }
        // The value type is the code of the chosen method's return type, e.g. 6 for a double
        // return.
        Class<?> returnType = bestMethod.getReturnType();
        return getTypeCode( returnType );
    }

    public void checkContext( EvalContext context, int type ) throws ReportException {
    }

    /**
     * {@inheritDoc}
     */
    public int getEvaluateTime( EvalContext context ) throws ReportException {
        // The largest evaluate time among non-null arguments, or 0 for a call without arguments.
        int evaluateTime = 0;
        if( this.arguments != null && arguments.length > 0 ) {
            for( int i = 0; i < arguments.length; ++i ) {
                if( arguments[i] != null ) {
                    int ev2 = arguments[i].getEvaluateTime( context );
                    if( ev2 > evaluateTime ) {
                        evaluateTime = ev2;
                    }
                }
            }
        }
        return evaluateTime;
    }

    /**
     * {@inheritDoc}
     */
    public Formula optimize( EvalContext context ) throws ReportException {
        // Types are resolved from the original argument nodes before these are replaced by their
        // optimized forms.
        resolveArgumentTypes( context );
        if( this.arguments != null && arguments.length > 0 ) {
            for( int i = 0; i < arguments.length; ++i ) {
                if( arguments[i] != null ) {
                    arguments[i] = arguments[i].optimize( context );
                }
            }
        }
        return this;
    }

    /**
     * {@inheritDoc}
     */
    public String toSql( EvalContext context, Database database, boolean optimize, boolean serverSide )
            throws ReportException {
        // Always throws with code 42; the call has no SQL form.
        throw new ReportException( "The user defined function '" + candidates.get( 0 ).getName()
                + "' cannot be converted to sql. " + getSourceSpan(), 42 );
    }

    /**
     * {@inheritDoc}
     */
    public void setReferencing( EvalContext context ) throws ReportException {
        if( this.arguments != null && arguments.length > 0 ) {
            for( int i = 0; i < arguments.length; ++i ) {
                if( arguments[i] != null ) {
                    arguments[i].setReferencing( context );
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        String argumentsString = Arrays.toString( arguments );
        // Strips the brackets from Arrays.toString and prefixes the first candidate's name, e.g.
        // "name(a, b)".
        return candidates.get( 0 ).getName() + "(" + argumentsString.substring( 1, argumentsString.length() - 1 )
                + ")";
    }

    /**
     * {@inheritDoc}
     */
    public FormulaReference[] getReferences() {
        List list = new ArrayList();
        collectReferences( arguments, list );
        // null rather than an empty array when no argument holds a reference.
        if( list.size() > 0 ) {
            return (FormulaReference[])list.toArray( new FormulaReference[list.size()] );
        } else {
            return null;
        }
    }

}
