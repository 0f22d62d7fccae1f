package com.inet.report.formula.ast;

import com.inet.report.BaseUtils;
import com.inet.report.FormulaRange;
import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.IFormulaRunner;
import com.inet.report.formula.Position;
import com.inet.report.formula.javafunctions.MethodBasedSignature;
import com.inet.report.formula.javafunctions.Signature;
import com.inet.report.formula.number.FormulaNumber;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.i18n.ErrorCode;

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
 * Calls UserDefinedFormulas
 */
public class UDFWrapper extends EvaluableBase
{

    private static final int LEVEL_NO_CAST = 5;

    /**
     * The cc types are equal, but the classes differ.
     */
    private static final int LEVEL_CC_EQUAL = 4;

    /**
     * Casting from this type would not loose any precision, e.g. cast from Integer to Long.
     */
    private static final int LEVEL_LOSSLESS_CAST = 3;

    /**
     * This is a cast from some type to object. This cast is taken with low priority to pick the most appropriate methods.
     */
    private static final int LEVEL_TO_OBJECT = 2;

    /**
     * Casting from this type would loose some precision, e.g. cast from Integer to Byte.
     */
    private static final int LEVEL_LOSSYCAST = 1;

    /**
     * This type cannot be casted to the other type.
     */
    private static final int LEVEL_INVALID = 0;

    private ArrayList<Signature> methods;

    private static final Map<Class<?>, Class<?>> WRAPPER_MAP = new HashMap<Class<?>, Class<?>>()
    {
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

    private Evaluable[] parameters;

    /**
     * We must evaluate the value types of the parameters at several calls to {@link #eval(IFormulaRunner)},
     * {@link #getValueType(IFormulaRunner)} or {@link #optimizeInternal(IFormulaRunner)}. To reduce the
     * cost of retrieving them recursively from the parameters it is cached within
     * this array.
     */
    private int[] paramTypes;

    /**
     * true after the value types are cached
     */
    private boolean typesCached = false;

    /**
     * Once this has been set it can be used to cache the result of
     * {@link #methods}
     */
    private Signature callMethod;

    /**
     * This will be set at getValueTypeCall. If no methods match it will be still set to
     * get the correct return type. During {@link #eval(IFormulaRunner)} it is only called if no method
     * matched and a parameter value was null.
     */
    private Signature fallBack;

    /**
     * The level, that the fallBacks match.
     */
    private int fallBackMatch = -1;

    /**
     * Creates a new Wrapper. It tries to find out which method to call at what time.
     *
     * @param methods possible methods, all must have the same name
     * @param parameters the parameters to be evaluated and passed to the above method. Can be null if no parameter is required.
     * @param position the position of the parser at the parse of the UDF. May be empty.
     */
    public UDFWrapper( List<Signature> methods, Evaluable[] parameters, Position position ) throws ReportException
    {
        super( position );
        this.methods = new ArrayList<Signature>();
        if( parameters == null )
        {
            this.parameters = new Evaluable[0];
            paramTypes = new int[0];
        }
        else
        {
            this.parameters = parameters;
            paramTypes = new int[parameters.length];
        }
        if( methods.size() > 0 )
        {
            for( Signature tempMethod : methods )
            {
                int len = tempMethod.getParameterTypes() != null ? tempMethod.getParameterTypes().length : 0;
                if( len == this.parameters.length )
                {
                    this.methods.add( tempMethod );
                }
            }
            if( this.methods.size() == 0 )
            {
                throw FormulaParserException.create( ErrorCode.IncorrectNumberOfParameters, false, null, new Object[]{methods.get(
                    0 ).getName()} );
            }
        }
        else
        {
            BaseUtils.error( new ReportException( "No Methods provided for user defined function" + position, 40 ) );
        }
    }

    /**
     * duplication
     */
    private UDFWrapper()
    {
    }

    /**
     * This returns Any Cc-Value-Type for Objects. It should only be used for the declared parameter types
     * (from {@link Signature#getParameterTypes()}). {@link #getClassForCCType(int)}
     * would always return FormulaRange.class for range parameters.
     *
     * @param ccType the cr value type.
     * @return the class this cc-Type represents or null for the null type
     */
    private static Class<?> getClassForCCType( int ccType ) throws ReportException
    {
        Class<?> classRet = null;
        // The mask keeps the base type bits plus the null (2048) and object (1024) bits but drops
        // the array (0x100) and range (0x80) flags, so e.g. 0x100 + 11 (string array) is resolved
        // as string first and wrapped into an array below.
        switch( ccType & 0xc1f )
        {
            case 2048: // null
                return null;
            case 6: // number
                classRet = Number.class;
                break;
            case 7: // currency
                classRet = Currency.class;
                break;
            case 8: // boolean
                classRet = Boolean.class;
                break;
            case 9: // date
                classRet = Date.class;
                break;
            case 10: // time
                classRet = Time.class;
                break;
            case 15: // datetime
                classRet = java.sql.Timestamp.class;
                break;
            case 11: // string
                classRet = String.class;
                break;
            case 14: // binary
                classRet = byte[].class;
                break;
            case 1024: // object
                classRet = Object.class;
                break;
            default:
                // this should never happen, so it will help to find bugs during development
                throw new ReportException( "Unknown value type: " + ccType, 190 );
        }
        // The array flag turns the base class into its array class, e.g. String becomes String[];
        // a zero-length dummy is not enough to get the class, so a one-element instance is
        // created.
        if( ( ccType & 0x100 ) != 0 )
        {
            classRet = java.lang.reflect.Array.newInstance( classRet, 1 ).getClass();
        }
        // The range flag wins over the array flag: any range type maps to FormulaRange regardless
        // of its base type.
        if( ( ccType & 0x80 ) != 0 )
        {
            classRet = FormulaRange.class;
        }
        return classRet;
    }

    /**
     * Converts the parameter values into an array, evaluates any fomulas etc. to real values.
     *
     * @param runner the formularunner needed for evaluation etc.
     * @return the Value that is the return of the wrapped UserDefinedFormula or a resolved parameter.
     */
    @Override
    public Object eval( IFormulaRunner runner ) throws ReportException
    {
        // Value types are needed below to pick a method for null parameters; a failure here is
        // tolerated because the called function or parameter evaluation reports the real error.
        try
        {
            cacheValueTypes( runner );
        }
        catch( ReportException e )
        {
            //silently ignore during eval as it should be thrown by called methods itself.
        }
        finally
        {
            // Marks the types as cached even after a failure, so the parameters are not asked for
            // their types again on every eval.
            typesCached = true; //one ignored exception should not cause exit of this call
        }
        Object[] values = new Object[parameters.length];
        for( int i = 0; i < parameters.length; i++ )
        {
            if( parameters[i] != null )
            {
                Object o = parameters[i].eval( runner );
                if( o != null )
                {
                    if( o instanceof Evaluable )
                    {
                        // A null-typed Objekt (value type 2400) is passed to the function as a
                        // Java null; other Evaluable results that are not ranges stay null in the
                        // values array.
                        if( o instanceof Objekt && ( ( Objekt )o ).valueType == 2400 )
                        {
                            values[i] = null; // return vt null instead of an instance
                        }
                        else if( o instanceof FormulaRange )
                        {
                            values[i] = o;
                        }
                    }
                    else
                    {
                        // Rebuilds the array typed by the first element's class so that matching
                        // below sees e.g. Integer[] instead of Object[]; an empty array, a null first
                        // element or elements not all of that class leave the array unchanged.
                        if( o.getClass().isArray() && Array.getLength( o ) > 0 && Array.get( o, 0 ) != null )
                        {
                            //copy into an array typed by the class of the first element
                            Class<?> compClass = Array.get( o, 0 ).getClass();
                            Object newArray = Array.newInstance( compClass, Array.getLength( o ) );
                            try
                            {
                                System.arraycopy( o, 0, newArray, 0, Array.getLength( o ) );
                                o = newArray;
                            }
                            catch( ArrayStoreException e )
                            {
                                // mixed element classes or a primitive array keep their own array
                            }
                        }
                        values[i] = o;
                    }
                }
            }
        }
        boolean managedMethods = false;
        Signature tempCallMethod;
        Map<Class<?>, Object> injectInstances = null;
        // A cached method is only set after a full match without null parameters, so it skips the
        // whole selection below.
        tempCallMethod = callMethod;
        if( tempCallMethod == null )
        {
            tempCallMethod = fallBack != null ? fallBack : methods.get( 0 );
            int binFallBackMatch = fallBackMatch;
            int methodScore = 0;
            int errPar = 0;
            // If getValueType found a complete match (its score equals the parameter count only by
            // coincidence of the encoding), selection starts as already managed.
            managedMethods = fallBackMatch == paramTypes.length;
            boolean nullParam = false;
            boolean instanceOnly = false;
            for( Signature method : methods )
            {
                int parMatch = LEVEL_NO_CAST;
                Class<?>[] parTypes = method.getParameterClasses();
                int parTypesNo = parTypes != null ? parTypes.length : 0;
                // Methods without parameters are ranked only by how many environment instances
                // they inject; a method whose instances are missing is skipped.
                if( parTypesNo == 0 && values.length == 0 )
                {
                    //match inject instances
                    if( injectInstances == null )
                    {
                        injectInstances = runner.getInjectInstances();
                    }
                    int methodRate = getInjectScore( method, injectInstances );
                    if( methodRate < 0 )
                    {
                        // Remembers that the only obstacle was a missing environment instance, so
                        // the error below can say so.
                        if( binFallBackMatch < 0 )
                        {
                            instanceOnly = true;
                        }
                        continue;
                    }
                    if( methodRate >= methodScore )
                    {
                        binFallBackMatch = parMatch;
                        methodScore = methodRate;
                        tempCallMethod = method;
                    }
                    instanceOnly = false;
                    managedMethods = true;
                    continue;
                }
                if( parTypes == null )
                {
                    continue;
                }
                for( int i = 0; i < parTypesNo; i++ )
                {
                    Class<?> parType = getPrimitiveWrapper( parTypes[i] );
                    // Non-null values are matched by their runtime class; a null value is matched
                    // by the declared value type of its parameter, so null still steers the
                    // selection.
                    if( values[i] != null )
                    {
                        Class<?> clazz = values[i].getClass();
                        if( clazz != parType )
                        {
                            parMatch = Math.min( parMatch, canBeAssigned( clazz, parType ) );
                        }
                    }
                    else
                    {
                        parMatch = Math.min( parMatch, paramTypes[i] == -1 ? LEVEL_LOSSLESS_CAST : canBeAssigned( getClassForCCType( paramTypes[i] ), parType ) );
                        nullParam = true;
                    }
                    // On the first invalid parameter the method is dropped; while no method has
                    // matched it is still kept to name the failing parameter in the error.
                    if( parMatch == LEVEL_INVALID )
                    {
                        if( parMatch > binFallBackMatch && managedMethods == false )
                        {
                            binFallBackMatch = parMatch;
                            tempCallMethod = method;
                            errPar = i;
                            instanceOnly = false;
                        }
                        break;
                    }
                    else if( i == values.length - 1 )
                    {
                        //match inject instances
                        if( injectInstances == null )
                        {
                            injectInstances = runner.getInjectInstances();
                        }
                        int methodRate = getInjectScore( method, injectInstances );
                        if( methodRate < 0 )
                        {
                            // A type match whose environment instances are missing is either
                            // reported as instance-only or skipped when a better managed match
                            // already exists.
                            if( parMatch > binFallBackMatch || managedMethods == false )
                            {
                                instanceOnly = true;
                                break;
                            }
                            else
                            {
                                continue;
                            }
                        }
                        //found. Now take the best match and deliver it.
                        boolean isBetter = parMatch > binFallBackMatch;
                        isBetter = isBetter || ( parMatch == binFallBackMatch && methodRate >= methodScore );
                        isBetter = isBetter || managedMethods == false;
                        if( isBetter )
                        {
                            binFallBackMatch = parMatch;
                            methodScore = methodRate;
                            tempCallMethod = method;
                        }
                        instanceOnly = false;
                        managedMethods = true;
                    }
                }
            }
            // With no matching method a null parameter falls back to the method chosen by
            // getValueType, since null may be acceptable there; otherwise the error reflects
            // whether types or environment instances were the problem.
            if( managedMethods == false )
            {
                if( fallBack != null && nullParam )
                {
                    //In case a null value is converted by using it as fallBack.
                    tempCallMethod = fallBack;
                }
                else if( instanceOnly )
                {
                    throw new ReportException( "One or more environment instances required by method '" + tempCallMethod.getName() + "' are not available in the current context, at position " + getPosition(), 42 );
                }
                else
                {
                    throw new ReportException( "Incorrect parameter type for parameter number " + ( errPar + 1 ) + " in function '" + tempCallMethod.getName() + "', at position " + getPosition(), 41 );
                }
            }
            else if( nullParam == false )
            {
                // if the fallback method does not support null values it will fail, so only if all matched we can remember it.
                callMethod = tempCallMethod;
            }
        }
        // Values are cast to the parameter classes of the method actually chosen, which may differ
        // from the cached or fallback one.
        if( values.length > 0 )
        {
            //The call may have changed, so recalculate the parameter classes of the call manually.
            Class<?>[] paramClasses = tempCallMethod.getParameterClasses();
            if( paramClasses != null )
            {
                for( int i = 0; i < values.length; i++ )
                {
                    if( values[i] != null )
                    {
                        values[i] = cast( values[i], paramClasses[i] );
                    }
                }
            }
        }
        //call the desired function
        try
        {
            // Environment instances are fetched lazily and handed to method based signatures
            // before every call, since they belong to the current runner.
            if( tempCallMethod instanceof MethodBasedSignature )
            {
                MethodBasedSignature tempCall = ( ( MethodBasedSignature )tempCallMethod );
                if( tempCall.getInjectTypes() != null )
                {
                    if( injectInstances == null )
                    {
                        injectInstances = runner.getInjectInstances();
                    }
                }
                tempCall.setInjectInstances( injectInstances );
            }
            return tempCallMethod.invoke( values );
        }
        catch( IllegalArgumentException e )
        {
            BaseUtils.error( e );
            throw new ReportException( "Incorrect parameter type in parameters of function '" + tempCallMethod.getName() + "' at position " + getPosition(), 41 );
        }
        catch( IllegalAccessException e )
        {
            BaseUtils.error( e );
            throw new ReportException( "Unable to excute the user defined function '" + tempCallMethod.getName() + "' at position " + getPosition(), 41 );
        }
        catch( InvocationTargetException e )
        {
            BaseUtils.error( e );
            throw new ReportException( "Unable to excute the user defined function '" + tempCallMethod.getName() + "', the method has thrown an exception, at position " + getPosition(), 41 );
        }
        catch( InstantiationException e )
        {
            BaseUtils.error( e );
            throw new ReportException( "Unable to excute the user defined function '" + tempCallMethod.getName() + "', the definining class has no default constructor, at position " + getPosition(), 41 );
        }
    }

    /**
     * Calculates the score for the way of injecting the environment classes for given signature.
     *
     * @param signature the signature to check
     * @param injectInstances the instances available for injection
     * @return -1 if it miss some instances, else the number of instances
     */
    private int getInjectScore( Signature signature, final Map<Class<?>, Object> injectInstances )
    {
        // Signatures that are not method based never inject anything and score 0, equal to a
        // method based one without inject types.
        if( !( signature instanceof MethodBasedSignature ) )
        {
            return 0;
        }
        Class<?>[] injectTypes = ( ( MethodBasedSignature )signature ).getInjectTypes();
        if( injectTypes == null )
        {
            return 0;
        }

        // Requiring any instance without an available map counts as missing, the same as a missing
        // key.
        if( injectInstances == null )
        {
            return -1;
        }

        for( Class<?> inject : injectTypes )
        {
            if( !injectInstances.containsKey( inject ) )
            {
                return -1;
            }
        }
        return injectTypes.length;
    }

    /**
     * Returns the CC-Type for a given Class.
     *
     * @param clazz the class to get the type for.
     * @return the Value type of the class
     */
    public static int getCCTypeForClass( Class<?> clazz )
    {
        // Encoding: base types 6 number, 8 boolean, 9 date, 10 time, 11 string, 14 binary, 15
        // datetime, 1024 object, 2048 null; 0x100 marks arrays and 0x80 ranges. void yields 0.
        int binBase = 0;
        if( clazz == null )
        {
            return 2048; // null
        }
        if( clazz == void.class )
        {
            return binBase;
        }
        if( clazz.isArray() )
        {
            // byte[] is binary data of type 14, not a number array; other arrays get the array
            // flag plus the component's type.
            if( clazz.equals( byte[].class ) )
            {
                //this is just binary data
                return 14;
            }
            binBase = 0x100; // array flag
            clazz = clazz.getComponentType();
        }
        if( FormulaRange.class.isAssignableFrom( clazz ) )
        {
            return binBase + 0x80; // range flag
        }
        else if( Number.class.isAssignableFrom( clazz ) || Color.class.equals( clazz ) || clazz == int.class || clazz == float.class || clazz == double.class || clazz == byte.class || clazz == short.class || clazz == long.class )
        {
            return binBase + 6;
        }
        else if( Boolean.class.isAssignableFrom( clazz ) || clazz == boolean.class )
        {
            return binBase + 8;
        }
        else if( Date.class.isAssignableFrom( clazz ) )
        {
            return binBase + 9;
        }
        else if( Time.class.isAssignableFrom( clazz ) )
        {
            return binBase + 10;
        }
        else if( Timestamp.class.isAssignableFrom( clazz ) )
        {
            return binBase + 15;
        }
        else if( String.class.isAssignableFrom( clazz ) )
        {
            return binBase + 11;
        }
        else if( byte[].class.isAssignableFrom( clazz ) )
        {
            return binBase + 14;
        }
        else if( java.util.Date.class.isAssignableFrom( clazz ) )
        {
            return binBase + 9;
        }
        else if( Object.class.isAssignableFrom( clazz ) )
        {
            return binBase + 1024;
        }
        // Only primitives not listed above, e.g. char or void component types, reach -1.
        return -1;
    }

    /**
     * Casts the value to this type, if possible.
     *
     * @param value the value to cast.
     * @param type the type to cast to. Same types. For arrays use Object[].class and NOT Object.class, for single
     * objects use Object.class.
     * @return the casted value.
     * @throws ReportException it the types are no compatible.
     */
    public static Object cast( Object value, Class<?> type ) throws ReportException
    {
        // Arrays are converted entry by entry into a new array of the target component type; array
        // and non-array values never convert into each other.
        if( value.getClass().isArray() && type.isArray() )
        {
            //handle each entry
            Class<?> maxType = type.getComponentType();
            int len = Array.getLength( value );
            Object newArrayInstance = Array.newInstance( maxType, len );
            for( int i = 0; i < len; i++ )
            {
                Array.set( newArrayInstance, i, castPrimitve( Array.get( value, i ), maxType ) );
            }
            return newArrayInstance;
        }
        else if( value.getClass().isArray() )
        {
            throw new ReportException( "Unable to cast an Array to non-array", 192 );
        }
        else if( type.isArray() )
        {
            throw new ReportException( "Unable to cast a non-array to an array", 193 );
        }
        else
        {
            return castPrimitve( value, type );
        }
    }

    /**
     * Casts a non array primitive value. The object can be a formula range.
     *
     * @param value the value to cast.
     * @param type the type to cast to. Same types.
     * @return the casted value.
     */
    private static Object castPrimitve( Object value, Class<?> type )
    {
        // Target Object or an identical class keeps the value; any conversion not listed below
        // also returns the value unchanged, leaving the reflective call to reject it.
        if( value.getClass() == type || type == Object.class )
        {
            return value;
        }
        if( value instanceof Number )
        {
            Number n = ( Number )value;
            // Number conversions may truncate or lose precision, e.g. 300 to Byte gives 44 and 2.9
            // to Integer gives 2.
            if( type == Integer.class || type == int.class )
            {
                return new Integer( n.intValue() );
            }
            else if( type == Byte.class || type == byte.class )
            {
                return new Byte( n.byteValue() );
            }
            else if( type == Long.class || type == long.class )
            {
                return new Long( n.longValue() );
            }
            else if( type == Short.class || type == short.class )
            {
                return new Short( n.shortValue() );
            }
            else if( type == Double.class || type == double.class )
            {
                return new Double( n.doubleValue() );
            }
            else if( type == Float.class || type == float.class )
            {
                return new Float( n.floatValue() );
            }
            else if( FormulaNumber.class.isAssignableFrom( type ) )
            {
                return FormulaNumber.get( n, true );
            }
        }
        // Timestamp must be tested before Date because it is a subclass of java.util.Date; the
        // millisecond value is kept as is.
        if( value instanceof Timestamp )
        {
            if( Time.class.isAssignableFrom( type ) )
            {
                return new Time( ( ( Timestamp )value ).getTime() );
            }
            else if( Date.class.isAssignableFrom( type ) )
            {
                return new Date( ( ( Timestamp )value ).getTime() );
            }
        }
        if( value instanceof Time )
        {
            if( Timestamp.class.isAssignableFrom( type ) )
            {
                return new Timestamp( ( ( Time )value ).getTime() );
            }
            else if( Date.class.isAssignableFrom( type ) )
            {
                return new Date( ( ( Time )value ).getTime() );
            }
        }
        if( value instanceof Date )
        {
            if( Timestamp.class.isAssignableFrom( type ) )
            {
                return new Timestamp( ( ( Date )value ).getTime() );
            }
        }
        return value;
    }

    /**
     * Checks if this cc value-Type can be casted to the other type.
     *
     * @param fromClass cc-Type
     * @param toClass cc-Type to cast to.
     * @return 0 if there can not be a cast, a higher level for a better cast otherwise.
     */
    public static int canBeAssigned( Class<?> fromClass, Class<?> toClass )
    {
        int fromType = getCCTypeForClass( fromClass );
        int toType = getCCTypeForClass( toClass );

        return canBeAssigned( fromType, toType, fromClass, toClass );
    }

    /**
     * Checks if this cc value-Type can be casted to the other type.
     *
     * @param fromType the cc-type to cast from.
     * @param toType the cc-type to cast to.
     * @param fromClass involved classes may matter
     * @param toClass involved classes may matter
     * @return 0 if there can not be a cast, a power otherwise. The power must be higher if a better cast can be achieved.
     */
    public static int canBeAssigned( int fromType, int toType, Class<?> fromClass, Class<?> toClass )
    {
        boolean fromArray = ( fromType & 0x100 ) > 0;
        boolean fromRange = ( fromType & 0x80 ) > 0;
        boolean toArray = ( toType & 0x100 ) > 0;
        boolean toRange = ( toType & 0x80 ) > 0;
        // Clearing the array and range flags leaves the base type plus the null and object bits,
        // so e.g. 0x100 + 6 and 6 compare equal here once the flags have been checked to agree.
        fromType &= 0xc5f;
        toType &= 0xc5f;
        // Arrays only match arrays and ranges only match ranges; any mix of an array or range with
        // a plain value is invalid.
        if( fromArray == toArray && fromRange == toRange )
        {
            if( fromRange && toRange )
            {
                //Range can be casted to range
                return LEVEL_NO_CAST;
            }
            // Equal base types rank by class: identical classes give LEVEL_NO_CAST, a subclass of
            // Number to Number gives LEVEL_CC_EQUAL, otherwise the numeric widening order decides
            // between lossless and lossy.
            if( fromType == toType )
            {
                if( fromType == 6 ) // number
                {
                    if( fromClass == toClass )
                    {
                        return LEVEL_NO_CAST;
                    }
                    else if( fromClass != null && Number.class.isAssignableFrom( fromClass ) && toClass == Number.class )
                    {
                        return LEVEL_CC_EQUAL;
                    }
                    if( isLosslessCast( fromClass, toClass ) )
                    {
                        return LEVEL_LOSSLESS_CAST;
                    }
                    return LEVEL_LOSSYCAST;
                }
                // Classes are null when called from getValueType, so equal non-number types only
                // reach LEVEL_CC_EQUAL there.
                return fromClass == toClass && fromClass != null ? LEVEL_NO_CAST : LEVEL_CC_EQUAL;
            }
            if( fromType == 2048 ) // null
            {
                return LEVEL_NO_CAST; //a null can be casted to each type
            }
            else if( toType == 1024 ) // object
            {
                return LEVEL_TO_OBJECT;
            }
            else if( ( fromType == 10 || fromType == 15 ) && toType == 9 ) // time or datetime to date
            {
                //TimeStamps are casted to dates by dropping the time part.
                return LEVEL_LOSSLESS_CAST;
            }
            else if( fromType == 6 && toType == 7 ) // number to currency
            {
                return LEVEL_LOSSLESS_CAST;
            }
            return LEVEL_INVALID;
        }
        return LEVEL_INVALID;
    }

    /**
     * Checks if the parameter from can be lossless casted to to.
     *
     * @param from from
     * @param to to
     * @return true, when it can be casted.
     */
    private static boolean isLosslessCast( Class<?> from, Class<?> to )
    {
        // The checks run through the widening order Byte, Short, Integer, Long: e.g. Short to Long
        // passes at the Short check, Long to Integer fails at the Integer check.
        if( from == to )
        {
            return true;
        }
        if( from == Byte.class )
        {
            //Byte can always be casted to Number
            return true;
        }
        if( to == Byte.class )
        {
            return false;
        }
        if( from == Short.class )
        {
            return true;
        }
        if( to == Short.class )
        {
            return false;
        }
        if( from == Integer.class )
        {
            return true;
        }
        if( to == Integer.class )
        {
            return false;
        }
        if( from == Long.class )
        {
            return true;
        }
        // Long and Double are only lossless targets as listed here; Double to Float and any other
        // pair fall through to false.
        if( from == Float.class && to == Double.class )
        {
            return true;
        }
        return false;
    }

    /**
     * Converts a primitive into a wrapper, if it is one.
     *
     * @param clazz a class or primtive to convert
     * @return the wrapper or the plain class.
     */
    private Class<?> getPrimitiveWrapper( Class<?> clazz )
    {
        if( clazz.isPrimitive() )
        {
            Class<?> wrapper = WRAPPER_MAP.get( clazz );
            return ( wrapper != null ) ? wrapper : clazz;
        }
        return clazz;
    }

    /**
     * Stores the valueTypes from parameter.
     *
     * @param runner the formula runner
     * @throws ReportException if there is an exception within a subelement.
     */
    private void cacheValueTypes( IFormulaRunner runner ) throws ReportException
    {
        // Types are read once per instance; an absent parameter is stored as -1, which
        // getValueType treats as an array-compatible empty range.
        if( typesCached == false )
        {
            //caching valuetypes
            for( int i = 0; i < parameters.length; i++ )
            {
                if( parameters[i] != null )
                {
                    paramTypes[i] = parameters[i].getValueType( runner );
                }
                else
                {
                    paramTypes[i] = -1;//signal empty range
                }
            }
            typesCached = true;
        }
    }

    /**
     * Chooses the method by declared value types only, records it as the fallback for eval and
     * returns its return type; throws when no method's parameters can accept the parameter types.
     */
    @Override
    public int getValueType( IFormulaRunner runner ) throws ReportException
    {
        Signature tempCallMethod = methods.get( 0 );
        int binFallBackMatch = 0;
        int errPar = 0;
        boolean managedMethods = false;
        cacheValueTypes( runner );
        for( Signature method : methods )
        {
            int parMatch = LEVEL_NO_CAST;
            int[] parTypes = method.getParameterTypes();
            int parTypesNo = parTypes != null ? parTypes.length : 0;
            if( parTypesNo == parameters.length )
            {
                // A parameterless call matches the first parameterless method at once; injection
                // is not considered here but in eval.
                if( parTypesNo == 0 && parameters.length == 0 )
                {
                    managedMethods = true;
                    tempCallMethod = method; //None at all is match all, you cannot be more specific
                    break;
                }
                else if( parTypes == null )
                {
                    continue;
                }
                else
                {
                    for( int i = 0; i < parameters.length; i++ )
                    {
                        if( paramTypes[i] != -1 )
                        {
                            parMatch = canBeAssigned( paramTypes[i], parTypes[i], null, null );
                        }
                        else
                        {
                            // An empty range scores lossless, so it never disqualifies a method.
                            parMatch = LEVEL_LOSSLESS_CAST; // Range is rised to array during eval, so here Array is asserted.
                        }

                        if( parMatch == LEVEL_INVALID )
                        {
                            // The condition cannot hold since parMatch is 0 and binFallBackMatch
                            // starts at 0, so tempCallMethod stays on the first method for the
                            // error message.
                            if( parMatch > binFallBackMatch && managedMethods == false )
                            {
                                binFallBackMatch = parMatch;
                                tempCallMethod = method;
                                errPar = i;
                            }
                            break;
                        }
                        // null can be casted to each type, so no checking needed.
                        else if( i == parameters.length - 1 )
                        {
                            // Found it. The first match is always taken, later ones only if they match better.
                            if( parMatch > binFallBackMatch || managedMethods == false )
                            {
                                binFallBackMatch = parMatch;
                                tempCallMethod = method;
                            }
                            managedMethods = true;
                        }
                    }
                }
            }
        }
        // The fallback and its level are stored even when nothing matched, so eval can still try
        // it for null parameters.
        fallBack = tempCallMethod;
        fallBackMatch = binFallBackMatch;
        if( managedMethods == false )
        {
            throw new FormulaException( "Incorrect parameter type for parameter number " + ( errPar + 1 ) + " in function '" + tempCallMethod.getName() + "' " + getPosition(), 41, getPosition() );
        }
        return tempCallMethod.getReturnType();
    }

    @Override
    public void checkContext( IFormulaRunner runner, int startLoopLevel ) throws ReportException
    {
        //this is only an wrapper method.
    }

    @Override
    public int getEvaluateTime( IFormulaRunner runner ) throws ReportException
    {
        // The evaluate time is the latest among the parameters, 0 when there are none.
        int binEvaluateTime = 0;
        if( parameters != null && parameters.length > 0 )
        {
            for( int i = 0; i < parameters.length; i++ )
            {
                if( parameters[i] != null )
                {
                    int parTime = parameters[i].getEvaluateTime( runner );
                    if( parTime > binEvaluateTime )
                    {
                        binEvaluateTime = parTime;
                    }
                }
            }
        }
        return binEvaluateTime;
    }

    @Override
    Evaluable optimizeInternal( IFormulaRunner runner ) throws ReportException
    {
        // Types are cached before optimizing, so they reflect the parameters as parsed, not the
        // optimized ones.
        cacheValueTypes( runner );
        if( parameters != null && parameters.length > 0 )
        {
            for( int i = 0; i < parameters.length; i++ )
            {
                if( parameters[i] != null )
                {
                    parameters[i] = parameters[i].optimize( runner );
                }
            }
        }
        return this;
    }

    @Override
    EvaluableBase duplicate()
    {
        // Arrays and the method list are copied shallowly; the Evaluable parameters and Signatures
        // themselves are shared with the copy.
        UDFWrapper result = new UDFWrapper();
        result.setPosition( getPosition() );
        result.callMethod = callMethod;
        result.fallBack = fallBack;
        result.fallBackMatch = fallBackMatch;
        result.methods = methods != null ? new ArrayList<Signature>( methods ) : null;
        result.parameters = parameters != null ? Arrays.copyOf( parameters, parameters.length ) : null;
        result.paramTypes = paramTypes != null ? Arrays.copyOf( paramTypes, paramTypes.length ) : null;
        result.typesCached = typesCached;
        return result;
    }

    @Override
    public String toSql( IFormulaRunner runner, SqlSyntax sqlSyn, boolean reverse, boolean parenthesis ) throws ReportException
    {
        throw new ReportException( "The user defined function '" + methods.get( 0 ).getName() + "' cannot be converted to sql. " + getPosition(), 42 );
    }

    @Override
    public void setReferencing( IFormulaRunner runner ) throws ReportException
    {
        if( parameters != null && parameters.length > 0 )
        {
            for( int i = 0; i < parameters.length; i++ )
            {
                if( parameters[i] != null )
                {
                    parameters[i].setReferencing( runner );
                }
            }
        }
    }

    @Override
    public String toString()
    {
        String par = Arrays.toString( parameters );
        // Strips the brackets of Arrays.toString, e.g. [a, b] becomes name(a, b).
        return methods.get( 0 ).getName() + "(" + par.substring( 1, par.length() - 1 ) + ")";
    }

    @Override
    public EvaluableInternal[] getParameters()
    {
        List<EvaluableInternal> evaluables = new ArrayList<EvaluableInternal>();
        addEvaluables( parameters, evaluables );
        // Returns null instead of an empty array when there are no parameter evaluables.
        return evaluables.size() > 0 ? evaluables.toArray( new EvaluableInternal[evaluables.size()] ) : null;
    }

}
