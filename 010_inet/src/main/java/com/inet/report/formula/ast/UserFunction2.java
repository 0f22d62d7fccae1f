package com.inet.report.formula.ast;

import com.inet.report.BaseUtils;
import com.inet.report.FormulaRange;
import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaContext;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaPosition;
import com.inet.report.formula.javafunctions.JSONBasedSignature;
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
 * Represents a call of a user defined function in the expression tree. This functions determines which Signature to
 * take for calling the method and delegates the parameters. A method may have injected types. These types will be
 * filled from the FormulaContext.
 */
public class UserFunction2 extends FormulaNode
{
    private ArrayList<Signature> signatures;

    private static final Map<Class<?>, Class<?>> primitiveWrappers;

    static
    {
        primitiveWrappers = new HashMap<Class<?>, Class<?>>()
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
    }

    private Evaluable[] arguments;

    private int[] argumentTypes;

    private boolean typesResolved = false;

    private Signature selected;

    private Signature fallback; // filled in getValueType and is used as default when evaluation fails

    private int bestScore = -1;

    /**
     * Create a new user defined function.
     *
     * @param signatures the possible Signatures
     * @param arguments the arguments
     * @param syntaxposition The position of the method call in the formula text
     * @throws ReportException Thrown if no signature matches the number of arguments.
     */
    public UserFunction2( List<Signature> signatures, Evaluable[] arguments, FormulaPosition syntaxposition )
        throws ReportException
    {
        super( syntaxposition );
        // Only signatures whose parameter count equals the argument count are kept. If none
        // remain, the error names the first signature given.
        this.signatures = new ArrayList<Signature>();
        if( arguments == null )
        {
            this.arguments = new Evaluable[0];
            this.argumentTypes = new int[0];
        }
        else
        {
            this.arguments = arguments;
            this.argumentTypes = new int[arguments.length];
        }

        if( signatures.size() > 0 )
        {
            int parCount;
            for( Signature sig : signatures )
            {
                parCount = ( sig.getParameterTypes() != null ? sig.getParameterTypes().length : 0 );
                if( parCount == this.arguments.length )
                {
                    this.signatures.add( sig );
                }
            }
            if( this.signatures.size() == 0 )
            {
                throw FormulaParserException.create( ErrorCode.IncorrectNumberOfParameters, false, null, signatures.get(
                    0 ).getName() );
            }
        }
        else
        {
            // An empty signature list is only logged, not thrown.
            BaseUtils.error( new ReportException( "No Methods provided for user defined function" + syntaxposition, 40 ) );
        }
    }

    /**
     * Empty constructor, only used internal
     */
    private UserFunction2()
    {
    }

    private static Class<?> valueTypeToClass( int valueType ) throws ReportException
    {
        Class<?> c = null;

        // Masking with 0xc1f clears the 0x100 array and 0x80 range flags so the switch sees only
        // the base type; the flags are applied after it. For example, 0x106 selects Number here
        // and becomes Number[] below.
        switch( valueType & 0xc1f )
        {
            case 8 :
                c = Boolean.class;
                break;
            case 6 :
                c = Number.class;
                break;
            case 1024 :
                c = Object.class;
                break;
            case 11 :
                c = String.class;
                break;
            case 14 :
                c = byte[].class;
                break;
            case 7 :
                c = Currency.class;
                break;
            case 9 :
                c = Date.class;
                break;
            case 10 :
                c = Time.class;
                break;
            case 15 :
                c = Timestamp.class;
                break;
            case 2048 :
                // 2048 maps back to null, matching classToValueType, which returns 2048 for a null
                // class.
                return null;
            default :
                throw new ReportException( "Unknown value type: " + valueType, 190 );
        }
        // 0x100 marks an array, 0x80 a range
        if( ( valueType & 0x100 ) != 0 )
        {
            // Creating a one-element array is only a way to get the array class for c, so Number
            // becomes Number[].
            c = Array.newInstance( c, 1 ).getClass();
        }
        if( ( valueType & 0x80 ) != 0 )
        {
            // The range flag is checked last and replaces any array class, so a value carrying
            // both flags maps to FormulaRange.
            c = FormulaRange.class;
        }
        return c;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object eval( FormulaContext formula ) throws ReportException
    {
        try
        {
            resolveArgumentTypes( formula );
        }
        catch( ReportException e )
        {
            // ignore, unresolved argument types are handled by the signature matching
        }
        finally
        {
            // This is set in finally so that resolution is never retried after a failure. Any
            // entries it did not reach keep their default of 0.
            typesResolved = true;
        }

        Object[] vals = new Object[arguments.length];
        Object val;
        for( int i = 0; i < arguments.length; i++ )
        {
            if( arguments[i] != null )
            {
                val = FormulaEvalHelper.evaluate( arguments[i], getPosition(), argumentTypes[i], formula );
                if( val != null )
                {
                    if( val instanceof Evaluable )
                    {
                        // A ConstantValue with value type 2400 is passed as a null argument. Other
                        // Evaluable results that are not a FormulaRange also leave the slot null.
                        if( val instanceof ConstantValue && ( (ConstantValue)val ).valueType == 2400 )
                        {
                            vals[i] = null;
                        }
                        else if( val instanceof FormulaRange )
                        {
                            vals[i] = val;
                        }
                    }
                    else
                    {
                        //For an array type, we copy the array with the component type of its first element
                        if( val.getClass().isArray() && Array.getLength( val ) > 0 )
                        {
                            // The array is copied into one whose component type is the class of
                            // its first element, so an Object[] holding Doubles becomes a Double[]
                            // and can match a Double[] parameter. Empty arrays are passed on
                            // unchanged.
                            Object newarr = Array.newInstance( Array.get( val, 0 ).getClass(), Array.getLength( val ) );
                            System.arraycopy( val, 0, newarr, 0, Array.getLength( val ) );
                            val = newarr;
                        }
                        vals[i] = val;
                    }
                }
            }
        }

        Signature toCall = selected;
        Map<Class<?>, Object> injects = null;

        if( toCall == null )
        {
            //no signature selected yet, start with the fallback signature
            toCall = fallback != null ? fallback : signatures.get( 0 );

            //work on a local copy of the score determined in getValueType
            int bestScore = this.bestScore;
            int bestInjectCount = 0;
            //a score equal to the argument count counts as an already found signature
            boolean methodFound = bestScore == argumentTypes.length;

            int bestclassmatch;
            Class<?>[] paramTypes = null;
            int parCount = 0;
            //remember the failing variables
            boolean varsMissing = false;
            boolean variancePossible = false;
            int failingArgument = 0;
            alltypecheck: for( Signature sig : signatures )
            {
                // Each signature starts at 5 (complete match). Its score is the minimum over its
                // parameters, so one weak parameter ranks the whole signature low.
                bestclassmatch = 5;
                paramTypes = sig.getParameterClasses();
                parCount = ( paramTypes != null ? paramTypes.length : 0 );
                // With no parameters on either side only the injects decide. The most injects
                // wins, and a later signature wins a tie because of the >=.
                if( parCount == 0 && vals.length == 0 )
                {
                    //without parameters only the requested injects decide
                    if( injects == null )
                    {
                        injects = formula.getInjectInstances();
                    }
                    int implement = injectScore( sig, injects );
                    if( implement < 0 )
                    {
                        if( bestScore < 0 )
                        {
                            varsMissing = true;
                        }
                        continue;
                    }
                    if( implement >= bestInjectCount )
                    {
                        bestScore = bestclassmatch;
                        bestInjectCount = implement;
                        toCall = sig;
                    }
                    varsMissing = false;
                    methodFound = true;
                    continue;
                }
                if( paramTypes == null )
                {
                    continue;
                }
                for( int i = 0; i < parCount; i++ )
                {
                    // Argument values are always boxed, so primitive parameter classes are
                    // compared through their wrappers. Without this, int versus Integer would be
                    // scored instead of treated as identical.
                    Class<?> paramClass = toWrapper( paramTypes[i] );
                    if( vals[i] != null )
                    {
                        Class<?> argClass = vals[i].getClass();
                        // An identical class leaves the score unchanged at its current value.
                        if( argClass != paramClass )
                        {
                            bestclassmatch = Math.min( bestclassmatch, classMatchScore( argClass, paramClass ) );
                        }
                    }
                    else
                    {
                        //we do not know what the argument type will be, so we simulate it with the returntype of the evaluable
                        Class<?> evClass = argumentTypes[i] == -1 ? null : valueTypeToClass( argumentTypes[i] );
                        // A null value gives no runtime class, so the declared value type of the
                        // argument stands in for it. That makes the choice provisional, which is
                        // recorded in variancePossible.
                        bestclassmatch = Math.min( bestclassmatch, argumentTypes[i] == -1 ? 3 : classMatchScore( evClass, paramClass ) );
                        variancePossible = true;
                    }
                    // A score of 0 on any parameter rules the signature out. It may still be
                    // remembered as the candidate for the error message.
                    if( bestclassmatch == 0 )
                    {
                        if( bestclassmatch > bestScore && !methodFound )
                        {
                            bestScore = bestclassmatch;
                            toCall = sig;
                            failingArgument = i;
                            varsMissing = false;
                        }
                        //go to next signature. The current has a non matching parameter
                        continue alltypecheck;
                    }
                    else
                    {
                        // Injects are checked only once the last parameter has passed, so
                        // signatures that fail on parameters never query the context.
                        if( i == vals.length - 1 )
                        {
                            //go over the parameters okay, check requested Injects
                            if( injects == null )
                            {
                                injects = formula.getInjectInstances();
                            }
                            int implement = injectScore( sig, injects );
                            if( implement < 0 )
                            {
                                if( bestclassmatch > bestScore || !methodFound )
                                {
                                    //we remember that we have failed due to missing variables
                                    varsMissing = true;
                                }
                                //failed, because of the injects, check next
                                continue alltypecheck;
                            }
                            //passed all checks, keep it as our best matching method
                            if( bestclassmatch > bestScore || ( bestclassmatch == bestScore && implement >= bestInjectCount ) || !methodFound )
                            {
                                bestScore = bestclassmatch;
                                bestInjectCount = implement;
                                toCall = sig;
                            }
                            varsMissing = false;
                            methodFound = true;
                        }
                    }
                }
            }
            if( !methodFound )
            {
                // With no matching method, the fallback is used only when a null argument made the
                // match uncertain. Otherwise an error is raised: missing injects take precedence,
                // and any other failure reports the failing argument.
                if( fallback == null || !variancePossible )
                {
                    if( varsMissing )
                    {
                        throw new ReportException( "One or more environment instances required by method '"
                            + toCall.getName() + "' are not available in the current context, at position "
                            + getPosition(), 42 );
                    }
                    throw new ReportException( "Incorrect parameter type for parameter number " + failingArgument
                        + " in function '" + toCall.getName() + "', at position " + getPosition(), 41 );
                }
                else
                {
                    //the arguments are ambiguous, so use the fallback
                    toCall = fallback;
                }
            }
            else if( !variancePossible )
            {
                // The choice is cached only when every argument had a concrete value. A match that
                // relied on guessed types for null arguments is redone on every evaluation.
                this.selected = toCall;
            }
        }

        if( vals.length > 0 )
        {
            Class<?>[] par = toCall.getParameterClasses();
            //convert the arguments to the parameter classes of the selected signature
            if( par != null )
            {
                for( int i = 0; i < vals.length; i++ )
                {
                    if( vals[i] != null )
                    {
                        // Values are converted to the exact classes of the chosen signature, for
                        // example a Double to an int parameter. Null values are passed through as
                        // null.
                        vals[i] = cast( vals[i], par[i] );
                    }
                }
            }
        }

        try
        {
            if( toCall instanceof MethodBasedSignature )
            {
                MethodBasedSignature mbs = ( (MethodBasedSignature)toCall );
                if( mbs.getInjectTypes() != null && injects == null )
                {
                    injects = formula.getInjectInstances();
                }
                // The injects are stored on the signature object itself right before invoke, so
                // they apply to this call.
                mbs.setInjectInstances( injects );
            }
            return toCall.invoke( vals );
        }
        catch( IllegalArgumentException e )
        {
            BaseUtils.error( e );
            throw new ReportException( "Incorrect parameter type in parameters of function '" + toCall.getName()
                + "' at position " + getPosition(), 41 );
        }
        catch( IllegalAccessException e )
        {
            BaseUtils.error( e );
            throw new ReportException( "Unable to excute the user defined function '" + toCall.getName()
                + "' at position " + getPosition(), 41 );
        }
        catch( InvocationTargetException e )
        {
            BaseUtils.error( e );
            throw new ReportException( "Unable to excute the user defined function '" + toCall.getName()
                + "', the method has thrown an exception, at position " + getPosition(), 41 );
        }
        catch( InstantiationException e )
        {
            BaseUtils.error( e );
            throw new ReportException( "Unable to excute the user defined function '" + toCall.getName()
                + "', the definining class has no default constructor, at position " + getPosition(), 41 );
        }
    }

    /**
     * Returns -1 when a requested inject class is absent, 0 when nothing is requested, and
     * otherwise the number of requested injects, which is used as a tie-breaker.
     */
    private int injectScore( Signature sig, Map<Class<?>, Object> injects )
    {
        if( !( sig instanceof MethodBasedSignature ) )
        {
            // only method based signatures request injects
            return 0;
        }
        Class<?>[] injectClazzes = ( (MethodBasedSignature)sig ).getInjectTypes();
        if( injectClazzes == null )
        {
            return 0;
        }
        if( injects == null )
        {
            // no injects available, so this sig is not viable
            return -1;
        }
        for( Class<?> injectClazz : injectClazzes )
        {
            if( !injects.containsKey( injectClazz ) )
            {
                // the class injection is requested, but we do not have this injectable source
                return -1;
            }
        }
        // the method is able to be realized
        return injectClazzes.length;
    }

    /**
     * @param clazz the class to check
     * @return int, The value 0, if the class represents the void type and the value 2048 if the class is null.
     */
    public static int classToValueType( Class<?> clazz )
    {
        if( clazz == null )
        {
            return 2048;
        }
        if( clazz == void.class )
        {
            return 0;
        }
        int type = 0;
        // byte[] is its own value type (14) and must be checked before the generic array flag;
        // other arrays get 256 ORed onto their component's type.
        if( clazz.isArray() )
        {
            if( clazz.equals( byte[].class ) )
            {
                return 14;
            }
            type |= 256;
            clazz = clazz.getComponentType();
        }
        if( FormulaRange.class.isAssignableFrom( clazz ) )
        {
            type |= 128;
        }
        else if( Number.class.isAssignableFrom( clazz ) || Color.class.equals( clazz ) || clazz == int.class || clazz == float.class
            || clazz == double.class || clazz == byte.class || clazz == short.class || clazz == long.class )
        {
            type |= 6;
        }
        else if( Boolean.class.isAssignableFrom( clazz ) || clazz == boolean.class )
        {
            type |= 8;
        }
        else if( Date.class.isAssignableFrom( clazz ) )
        {
            type |= 9;
        }
        else if( Time.class.isAssignableFrom( clazz ) )
        {
            type |= 10;
        }
        else if( Timestamp.class.isAssignableFrom( clazz ) )
        {
            type |= 15;
        }
        else if( String.class.isAssignableFrom( clazz ) )
        {
            type |= 11;
        }
        else if( byte[].class.isAssignableFrom( clazz ) )
        {
            type |= 14;
        }
        else if( java.util.Date.class.isAssignableFrom( clazz ) )
        {
            type |= 9;
        }
        else if( Object.class.isAssignableFrom( clazz ) )
        {
            type |= 1024;
        }
        else
        {
            type = -1;
        }
        return type;
    }

    /**
     * Cast an object to the specified java class.
     *
     * @param source The source object
     * @param destinationType the destination java class
     * @return The casted object.
     * @throws ReportException If the object must be casted but the cast is impossible.
     */
    public static Object cast( Object source, Class<?> destinationType ) throws ReportException
    {
        // The caller never passes a null source. Arrays are rebuilt element by element in the
        // destination component type, so Object[] can become int[].
        if( source.getClass().isArray() && destinationType.isArray() )
        {
            Class<?> compImplType = destinationType.getComponentType();

            int len = Array.getLength( source );
            Object arr = Array.newInstance( compImplType, len );
            for( int i = 0; i < len; i++ )
            {
                Array.set( arr, i, convertValue( Array.get( source, i ), compImplType ) );
            }

            return arr;
        }
        if( source.getClass().isArray() )
        {
            throw new ReportException( "Unable to cast an Array to non-array", 192 );
        }
        if( destinationType.isArray() )
        {
            throw new ReportException( "Unable to cast a non-array to an array", 193 );
        }
        return convertValue( source, destinationType );
    }

    private static Object convertValue( Object source, Class<?> compImplType )
    {
        // Returned unchanged when the class already matches or when any Object is accepted.
        if( source.getClass() == compImplType || compImplType == Object.class )
        {
            return source;
        }

        if( source instanceof Number )
        {
            Number n = (Number)source;
            // The conversions use the standard Number narrowing, so 3.7 becomes 3 for int and 300
            // becomes 44 for byte.
            if( compImplType == Integer.class || compImplType == int.class )
            {
                return new Integer( n.intValue() );
            }
            if( compImplType == Byte.class || compImplType == byte.class )
            {
                return new Byte( n.byteValue() );
            }
            if( compImplType == Long.class || compImplType == long.class )
            {
                return new Long( n.longValue() );
            }
            if( compImplType == Short.class || compImplType == short.class )
            {
                return new Short( n.shortValue() );
            }
            if( compImplType == Double.class || compImplType == double.class )
            {
                return new Double( n.doubleValue() );
            }
            if( compImplType == Float.class || compImplType == float.class )
            {
                return new Float( n.floatValue() );
            }
            // FormulaNumber targets wrap the number with a flag set to true.
            if( FormulaNumber.class.isAssignableFrom( compImplType ) )
            {
                return FormulaNumber.wrapNumberWithFlag( n, true );
            }
        }

        // Timestamp can be narrowed to Time or Date, and Time or Date widened to Timestamp, all
        // through epoch milliseconds.
        if( source instanceof Timestamp )
        {
            if( Time.class.isAssignableFrom( compImplType ) )
            {
                return new Time( ( (Timestamp)source ).getTime() );
            }
            if( Date.class.isAssignableFrom( compImplType ) )
            {
                return new Date( ( (Timestamp)source ).getTime() );
            }
        }
        if( source instanceof Time && Timestamp.class.isAssignableFrom( compImplType ) )
        {
            return new Timestamp( ( (Time)source ).getTime() );
        }
        if( source instanceof Date && Timestamp.class.isAssignableFrom( compImplType ) )
        {
            return new Timestamp( ( (Date)source ).getTime() );
        }
        // Anything not covered is returned as is, leaving any mismatch to the invocation.
        return source;
    }

    /**
     * @param type0 argument0 type
     * @param type1 argument1 type
     * @return a match score based on the formultype or the given class types 
     */
    public static int classMatchScore( Class<?> type0, Class<?> type1 )
    {
        return valueTypeMatchScore( classToValueType( type0 ), classToValueType( type1 ), type0, type1 );
    }

    /**
     * <pre> 
     *  0=NoMatch,  1=Match in Number type without widening, 2= If arg1 is object, 
     *  3=Match in FormulaType, 3=If arg0 is a Time or Timestamp and arg1 is date, 
     *  3=If arg0 is number and arg1 is currency, 
     *  4=Match Numbers, but arg1 is type number, 5=CompleteMatch</pre>
     * @param valueType0
     * @param valueType1
     * @param type0 alternative valueType0
     * @param type1 alternative valueType1
     * @return the class match type score
     */
    public static int valueTypeMatchScore( int valueType0, int valueType1, Class<?> type0, Class<?> type1 )
    {
        // 0x100 marks an array, 0x80 a range
        boolean isArr0 = ( valueType0 & 0x100 ) > 0;
        boolean isRange0 = ( valueType0 & 0x80 ) > 0;
        boolean isArr1 = ( valueType1 & 0x100 ) > 0;
        boolean isRange1 = ( valueType1 & 0x80 ) > 0;

        valueType0 &= 0xc5f;
        valueType1 &= 0xc5f;

        // An array or range mismatch is only tolerated when the parameter takes Object, and even
        // then it scores low (2).
        if( isArr0 != isArr1 || isRange0 != isRange1 )
        {
            if( valueType1 == 1024 )
            {
                return 2;
            }
            else
            {
                //we have a mismatch in array/range
                return 0;
            }
        }
        // Two ranges score 5 whatever their base types are.
        if( isRange0 && isRange1 )
        {
            //we match the range types exacly
            return 5;
        }

        if( valueType0 == valueType1 )
        {
            if( valueType0 == 6 )
            {
                // For numbers, the exact class gives 5 and Number as the parameter gives 4. A
                // widening such as Integer to Long gives 3, and a narrowing such as Long to
                // Integer or Double to Float gives 1. With both classes null, as in getValueType,
                // the result is 5.
                if( type0 == type1 )
                {
                    return 5;
                }
                else if( type0 != null && Number.class.isAssignableFrom( type0 ) && type1 == Number.class )
                {
                    return 4;
                }
                else if( isWidening( type0, type1 ) )
                {
                    return 3;
                }
                return 1;
            }
            else
            {
                // For equal non-number types without classes, as in getValueType, the result is
                // always 4.
                return type0 == type1 && type0 != null ? 5 : 4;
            }
        }
        else if( valueType0 == 2048 )
        {
            // Value type 2048 on the argument side, a null class, matches any parameter
            // completely.
            return 5;
        }
        else if( valueType1 == 1024 )
        {
            return 2;
        }
        else if( ( valueType0 == 10 || valueType0 == 15 ) && valueType1 == 9 )
        {
            return 3;
        }
        else if( valueType0 == 6 && valueType1 == 7 )
        {
            return 3;
        }
        //no match at all
        return 0;
    }

    /**
     * Returns true, if a cast from type0 to type1 is most likely not changing the data or is widen with a higher
     * resolution, extraction is not possible
     * 
     * @param type0
     * @param type1
     * @return if a cast could be done without loosing data
     */
    private static boolean isWidening( Class<?> type0, Class<?> type1 )
    {
        // The order of the checks encodes the chain Byte, Short, Integer, Long plus Float to
        // Double. Each source type widens to anything after it, and nothing widens into a type
        // earlier in the chain.
        if( type0 == type1 )
        {
            return true;
        }
        else if( type0 == Byte.class )
        {
            return true;
        }
        else if( type1 == Byte.class )
        {
            return false;
        }
        else if( type0 == Short.class )
        {
            return true;
        }
        else if( type1 == Short.class )
        {
            return false;
        }
        else if( type0 == Integer.class )
        {
            return true;
        }
        else if( type1 == Integer.class )
        {
            return false;
        }
        else if( type0 == Long.class )
        {
            return true;
        }
        else if( type0 == Float.class && type1 == Double.class )
        {
            return true;
        }
        return false;
    }

    private Class<?> toWrapper( Class<?> type )
    {
        if( type.isPrimitive() )
        {
            Class<?> wrapper = primitiveWrappers.get( type );
            return ( wrapper != null ) ? wrapper : type;
        }
        return type;
    }

    /**
     * Resolves the value types of the arguments once.
     *
     * @param formula the formula context
     * @throws ReportException if a value type could not be resolved
     */
    private void resolveArgumentTypes( FormulaContext formula ) throws ReportException
    {
        // Types are resolved once per node. A node copied after resolution keeps its resolved
        // types.
        if( !typesResolved )
        {
            for( int i = 0; i < arguments.length; i++ )
            {
                if( arguments[i] != null )
                {
                    argumentTypes[i] = arguments[i].getValueType( formula );
                }
                else
                {
                    //-1 indicate null (or Nullobject)
                    argumentTypes[i] = -1;
                }
            }
            typesResolved = true;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getValueType( FormulaContext formula ) throws ReportException
    {
        // getValueType must run before eval relies on it, because it stores the fallback signature
        // and score that eval starts from.
        Signature bestSig = signatures.get( 0 );
        int match = 1;
        int paramCount;
        int bestScore = 0;
        int failingParamInbestsig = 0;
        boolean methodFound = false;
        boolean typeJustFine;
        resolveArgumentTypes( formula );
        alltypecheck: for( Signature sig : signatures )
        {
            paramCount = 0;
            int[] valueTypes = sig.getParameterTypes();
            paramCount = valueTypes != null ? valueTypes.length : 0;
            if( paramCount == arguments.length )
            {
                //match only the method signatures which have the same number of parameters
                if( paramCount == 0 && arguments.length == 0 )
                {
                    bestSig = sig;
                    methodFound = true;
                    break;
                }
                if( valueTypes == null )
                {
                    //no parameters for the method were provided
                    continue;
                }
                for( int j = 0; j < arguments.length; j++ )
                {
                    if( argumentTypes[j] != -1 )
                    {
                        match = valueTypeMatchScore( argumentTypes[j], valueTypes[j], null, null );
                    }
                    else
                    {
                        //we do not know what the argument type will be, so we simulate a variance
                        match = 3;
                    }
                    if( match == 0 )
                    {
                        if( match > bestScore && !methodFound )
                        {
                            //we remember this signature, we use it as a fallback signature
                            bestScore = match;
                            bestSig = sig;
                            failingParamInbestsig = j;
                        }
                        //we have a mismatch, step to next signature
                        continue alltypecheck;
                    }
                    else
                    {
                        /*  0=NoMatch,  1=Match in Number type without widening, 2= If arg1 is object, 
                         *  3=Match in FormulaType, 3=If arg0 is a Time and arg1 is date, 
                         *  4=Match Numbers, but arg1 is type number, 5=CompleteMatch
                         */
                        if( j == arguments.length - 1 )
                        {
                            //we matching all arguments
                            if( match > bestScore || !methodFound )
                            {
                                //we have a higher match coming, that is more accurate to our arguments than the previous match
                                bestScore = match;
                                bestSig = sig;
                            }
                            methodFound = true;
                        }
                    }
                }
            }
        }
        //get the fallback as bestSig signature for evaluation
        this.fallback = bestSig;
        this.bestScore = bestScore;
        typeJustFine = methodFound;

        if( !typeJustFine )
        {
            throw new FormulaException( "Incorrect parameter type for parameter number " + ( failingParamInbestsig + 1 )
                + " in function '" + bestSig.getName() + "' " + getPosition(), 41, getPosition() );
        }
        else if( formula.isClientSide() && bestSig instanceof JSONBasedSignature )
        {
            throw FormulaException.create( ErrorCode.ServerImplemented, getPosition(), bestSig.getName() );
        }
        return bestSig.getReturnType();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkContext( FormulaContext formula, int formulaType ) throws ReportException
    {
        // nothing to check for user defined functions
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getEvaluateTime( FormulaContext formula ) throws ReportException
    {
        // The evaluate time is the maximum over the arguments, and 0 when there are none.
        int et = 0;
        if( arguments != null && arguments.length > 0 )
        {
            for( int i = 0; i < arguments.length; i++ )
            {
                if( arguments[i] != null )
                {
                    int argEt = arguments[i].getEvaluateTime( formula );
                    if( argEt > et )
                    {
                        et = argEt;
                    }
                }
            }
        }
        return et;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    Evaluable optimize2( FormulaContext formula ) throws ReportException
    {
        // Types are resolved before the arguments are replaced by their optimized forms, so the
        // cached types describe the unoptimized nodes.
        resolveArgumentTypes( formula );
        if( arguments != null && arguments.length > 0 )
        {
            for( int i = 0; i < arguments.length; i++ )
            {
                if( arguments[i] != null )
                {
                    arguments[i] = arguments[i].optimize( formula );
                }
            }
        }
        return this;
    }

    @Override
    FormulaNode copy()
    {
        // The copy shares the Signature objects and argument nodes; only the list and the arrays
        // are new. Cached selection and resolution state carry over.
        UserFunction2 copy = new UserFunction2();
        copy.setPosition( this.getPosition() );
        copy.selected = selected;
        copy.fallback = fallback;
        copy.bestScore = bestScore;
        copy.signatures = signatures != null ? new ArrayList<>( signatures ) : null;
        copy.arguments = arguments != null ? Arrays.copyOf( arguments, arguments.length ) : null;
        copy.argumentTypes = argumentTypes != null ? Arrays.copyOf( argumentTypes, argumentTypes.length ) : null;
        copy.typesResolved = typesResolved;
        return copy;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toSql( FormulaContext formula, SqlSyntax syntax, boolean isPlaceholder, boolean isTopLevel )
        throws ReportException
    {
        throw new ReportException( "The user defined function '" + signatures.get( 0 ).getName()
            + "' cannot be converted to sql. " + getPosition(), 42 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setReferencing( FormulaContext formula ) throws ReportException
    {
        if( arguments != null && arguments.length > 0 )
        {
            for( int i = 0; i < arguments.length; i++ )
            {
                if( arguments[i] != null )
                {
                    arguments[i].setReferencing( formula );
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        String s = Arrays.toString( arguments );
        // The substring strips the brackets that Arrays.toString adds, so "[a, b]" becomes "a, b".
        return signatures.get( 0 ).getName() + "(" + s.substring( 1, s.length() - 1 ) + ")";
    }

    @Override
    public ChildNode[] getChildNodes()
    {
        List<ChildNode> list = new ArrayList<ChildNode>();
        addChildNodes( this.arguments, list );
        if( list.size() > 0 )
        {
            return list.toArray( new ChildNode[list.size()] );
        }
        // null rather than an empty array is returned when there are no children.
        return null;
    }

}
