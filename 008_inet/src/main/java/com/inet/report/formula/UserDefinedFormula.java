/*
 * Calls Java methods through reflection as formula functions, choosing among overloads by scoring
 * argument types against parameter types. The constructor keeps only candidates whose parameter
 * count equals the argument count. getValueType scores the static value types of the arguments,
 * stores the winner as fallbackMethod and its score as bestScore, and reports its return type.
 * eval evaluates the arguments and rescored the candidates against their runtime classes unless a
 * method is already cached, converts each value with castValue and invokes the method. valueTypeOf
 * turns classes into value-type bit codes, and compatibilityScore compares them.
 */
package com.inet.report.formula;

import com.inet.report.BaseUtils;
import com.inet.report.Database;
import com.inet.report.FormulaCurrency;
import com.inet.report.FormulaField;
import com.inet.report.FormulaRange;
import com.inet.report.Report;
import com.inet.report.ReportException;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class UserDefinedFormula implements LocatedFormula
{
    /**
     * Methods whose parameter count equals the argument count, kept in the order given.
     */
    private ArrayList candidates;
    private TextRange source;
    private FormulaNode[] arguments;
    /**
     * Static value type per argument, or -1 for a null argument; filled once by resolveValueTypes.
     */
    private int[] valueTypes;
    private boolean typesResolved = false;
    /**
     * Set only after eval finds a candidate that matches every argument; later calls skip scoring
     * and reuse it.
     */
    private Method method;
    /**
     * Best candidate from the static scoring in getValueType; eval starts from it and falls back
     * to it.
     */
    private Method fallbackMethod;
    /**
     * Score of fallbackMethod, or -1 until getValueType has run.
     */
    private int bestScore = -1;
    
    /**
     * A null argument array is treated as zero arguments. If no method has the right parameter
     * count, an error names the first supplied method. An empty method list is only logged, which
     * leaves candidates empty.
     */
    public UserDefinedFormula( final List methods, final FormulaNode[] args, final TextRange source ) throws ReportException
    {
        this.source = source;
        this.candidates = new ArrayList();
        if ( args == null )
        {
            this.arguments = new FormulaNode[ 0 ];
            this.valueTypes = new int[ 0 ];
        }
        else
        {
            this.arguments = args;
            this.valueTypes = new int[ args.length ];
        }
        if ( methods.size() > 0 )
        {
            Iterator iterator = methods.iterator();
            while ( iterator.hasNext() )
            {
                final Method candidate = (Method)iterator.next();
                if ( candidate.getParameterTypes().length == this.arguments.length )
                {
                    this.candidates.add( candidate );
                }
            }
            if ( this.candidates.size() == 0 )
            {
                throw FormulaParserException.create( "IncorrectNumberOfParameters", false, null, new Object[] { ( (Method)methods.get( 0 ) ).getName() } );
            }
        }
        else
        {
            BaseUtils.logError( new ReportException( "No Methods provided for user defined function" + source, 40 ) );
        }
    }
    
    /**
     * Maps the basic type in the low five bits, or the Object type 0x400, to a Java class. Flag 0x100 wraps it in a
     * one-dimensional array, e.g. 0x10B gives String[]. Flag 0x80 replaces the result with
     * FormulaRange. An unknown basic type throws.
     */
    private static Class toJavaClass( final int valueType ) throws ReportException
    {
        Class javaClass = null;
        // The mask drops the array flag 0x100 and the range flag 0x80, so 0x106 still selects
        // Number.
        switch ( valueType & 0x41F )
        {
            case 11:
            {
                javaClass = String.class;
                break;
            }
            case 9:
            {
                javaClass = Date.class;
                break;
            }
            case 10:
            {
                javaClass = Time.class;
                break;
            }
            case 15:
            {
                javaClass = Timestamp.class;
                break;
            }
            case 6:
            {
                javaClass = Number.class;
                break;
            }
            case 7:
            {
                javaClass = FormulaCurrency.class;
                break;
            }
            case 8:
            {
                javaClass = Boolean.class;
                break;
            }
            case 14:
            {
                javaClass = byte[].class;
                break;
            }
            case 1024:
            {
                javaClass = Object.class;
                break;
            }
            default:
            {
                throw new ReportException( "Unknown value type: " + valueType, 190 );
            }
        }
        // 0x100 marks an array type, 0x80 a range type
        if ( ( valueType & 0x100 ) != 0x0 )
        {
            // A one-element array of the component is built only to obtain its array class.
            javaClass = Array.newInstance( javaClass, 1 ).getClass();
        }
        if ( ( valueType & 0x80 ) != 0x0 )
        {
            // Range takes precedence over array, so 0x180 yields FormulaRange and not
            // FormulaRange[].
            javaClass = FormulaRange.class;
        }
        return javaClass;
    }
    
    /**
     * Returns the class shared by all non-null elements of an object array, or null when the
     * array is primitive, holds no non-null element or mixes classes.
     */
    private static Class commonElementClass( final Object array )
    {
        // Callers pass only arrays; int[] and other primitive arrays return null, so they are not
        // rebuilt.
        if ( array.getClass().getComponentType().isPrimitive() )
        {
            return null;
        }
        Class common = null;
        for ( int i = 0 ; i < Array.getLength( array ) ; ++i )
        {
            final Object element = Array.get( array, i );
            if ( element != null )
            {
                if ( common == null )
                {
                    common = element.getClass();
                }
                else if ( element.getClass() != common )
                {
                    return null;
                }
            }
        }
        return common;
    }
    
    @Override
    public Object eval( final EvalContext context ) throws ReportException
    {
        // A slot stays null when its argument node is null, its value is null or the value is a
        // FormulaNode kind that is not handled below.
        final Object[] params = new Object[ this.arguments.length ];
        for ( int i = 0 ; i < this.arguments.length ; ++i )
        {
            if ( this.arguments[ i ] != null )
            {
                Object paramValue = this.arguments[ i ].eval( context );
                if ( paramValue == null )
                {
                    // The slot stays null; the scoring below then uses the argument's static value
                    // type instead.
                    continue;
                }
                if ( paramValue == null || !( paramValue instanceof FormulaNode ) )
                {
                    // Rebuilds the array with the runtime class shared by its non-null elements as
                    // component, so an Object[] of Doubles becomes a Double[] and scores as a number
                    // array. Empty, all-null, mixed and primitive arrays stay as they are.
                    if ( paramValue.getClass().isArray() )
                    {
                        final Class elementClass = commonElementClass( paramValue );
                        if ( elementClass != null )
                        {
                            final Object array = Array.newInstance( elementClass, Array.getLength( paramValue ) );
                            System.arraycopy( paramValue, 0, array, 0, Array.getLength( paramValue ) );
                            paramValue = array;
                        }
                    }
                    params[ i ] = paramValue;
                }
                else if ( paramValue instanceof ConstantNode && ( (ConstantNode)paramValue ).valueType == 2400 )
                {
                    params[ i ] = null;
                }
                else if ( paramValue instanceof FormulaRange )
                {
                    params[ i ] = paramValue;
                }
                else
                {
                    // Any FormulaNode value other than a range or currency leaves the slot null.
                    if ( !( paramValue instanceof FormulaCurrency ) )
                    {
                        continue;
                    }
                    params[ i ] = paramValue;
                }
            }
        }
        Method myMethod = this.method;
        if ( myMethod == null )
        {
            // Starts from the static winner so that a failed runtime match still has a method to
            // fall back to.
            myMethod = ( ( this.fallbackMethod != null ) ? this.fallbackMethod : (Method)this.candidates.get( 0 ) );
            // A static score equal to the argument count means every argument scored 1, so the
            // fallback already counts as a full match. Example: two arguments each scoring 1 give
            // bestScore 2, so a runtime candidate must score above 2, or score 2 with at least one
            // exact class match, to replace it.
            int bestMatchCount = ( this.bestScore == this.valueTypes.length ) ? 1 : 0;
            int bestMatchScore = this.bestScore;
            int bestMatchExact = 0;
            // Zero-based index of the argument that failed, used only in the error message.
            int failedIndex = 0;
            final Iterator it = this.candidates.iterator();
        candidateLoop:
            while ( it.hasNext() )
            {
                final Method method = (Method)it.next();
                int score = 0;
                int exactMatchCount = 0;
                final Class[] types = method.getParameterTypes();
                // A zero-parameter candidate is accepted at once; it can only occur when there are
                // no arguments.
                if ( types.length == 0 && params.length == 0 )
                {
                    myMethod = method;
                    bestMatchCount = 1;
                    break;
                }
                for ( int j = 0 ; j < params.length ; ++j )
                {
                    int scored = 0;
                    if ( params[ j ] != null )
                    {
                        // The runtime class is scored, so a Double argument fits a double or
                        // Double parameter with 1 and a FormulaCurrency parameter with 0.
                        scored = matchScore( params[ j ].getClass(), types[ j ] );
                        if ( params[ j ].getClass() == types[ j ] )
                        {
                            ++exactMatchCount;
                        }
                    }
                    else if ( this.valueTypes[ j ] != -1 && this.valueTypes[ j ] != 0 )
                    {
                        final Class tester = toJavaClass( this.valueTypes[ j ] );
                        scored = matchScore( tester, types[ j ] );
                        if ( tester == types[ j ] )
                        {
                            ++exactMatchCount;
                        }
                    }
                    if ( scored < 0 )
                    {
                        // A failing candidate is kept for the error message only if its partial
                        // score beats the best so far and no full match exists yet.
                        if ( score <= bestMatchScore || bestMatchCount != 0 )
                        {
                            continue candidateLoop;
                        }
                        bestMatchScore = score;
                        myMethod = method;
                        failedIndex = j;
                        continue candidateLoop;
                    }
                    else
                    {
                        score += scored;
                        if ( j != params.length - 1 )
                        {
                            continue;
                        }
                        // On a full match, a higher score wins; equal scores are broken by the
                        // count of exact class matches; the first full match always replaces a
                        // partial one.
                        if ( score > bestMatchScore || ( score == bestMatchScore && exactMatchCount > bestMatchExact ) || bestMatchCount == 0 )
                        {
                            bestMatchScore = score;
                            bestMatchExact = exactMatchCount;
                            myMethod = method;
                        }
                        bestMatchCount = 1;
                    }
                }
            }
            // Without a full match the fallback is used for this call only and is not cached, so
            // the next eval scores the candidates again.
            if ( bestMatchCount == 0 )
            {
                if ( this.fallbackMethod == null )
                {
                    throw new ReportException( "Incorrect parameter type for parameter number " + failedIndex + " in function '" + myMethod.getName() + "' " + this.source, 41 );
                }
                myMethod = this.fallbackMethod;
            }
            else
            {
                this.method = myMethod;
            }
        }
        if ( params.length > 0 )
        {
            // Arguments are converted to the chosen method's parameter types; null slots are
            // passed as null.
            final Class[] types2 = myMethod.getParameterTypes();
            for ( int k = 0 ; k < params.length ; ++k )
            {
                if ( params[ k ] != null )
                {
                    params[ k ] = castValue( params[ k ], types2[ k ] );
                }
            }
        }
        try
        {
            // Static methods need no receiver; for instance methods a new object is built for
            // every call through the declaring class's no-argument constructor.
            if ( Modifier.isStatic( myMethod.getModifiers() ) )
            {
                return myMethod.invoke( null, params );
            }
            return myMethod.invoke( myMethod.getDeclaringClass().newInstance(), params );
        }
        catch ( IllegalArgumentException e )
        {
            // Method.invoke raises this when a converted argument still does not fit, including
            // null for a primitive parameter.
            BaseUtils.logError( e );
            throw new ReportException( "Incorrect parameter type in parameters of function '" + myMethod.getName() + "' " + this.source, 41 );
        }
        catch ( IllegalAccessException e )
        {
            BaseUtils.logError( e );
            throw new ReportException( "Unable to excute the user defined function '" + myMethod.getName() + "' " + this.source, 41 );
        }
        catch ( InvocationTargetException e )
        {
            // Exceptions thrown inside the user function arrive wrapped here; the cause is logged
            // but not chained to the ReportException.
            BaseUtils.logError( e );
            throw new ReportException( "Unable to excute the user defined function '" + myMethod.getName() + "' " + this.source, 41 );
        }
        catch ( InstantiationException e )
        {
            BaseUtils.logError( e );
            throw new ReportException( "Unable to excute the user defined function '" + myMethod.getName() + "' " + this.source, 41 );
        }
    }
    
    /**
     * Builds a value type from a class: 0x100 for an array other than byte[] (one level unwrapped), 0x80 for a
     * range, plus the basic type. For example, int[] gives 0x106 and FormulaRange[] gives 0x180.
     */
    public static int valueTypeOf( Class type )
    {
        // Only one array level is unwrapped, and byte[] counts as the basic type 0xE rather than
        // an array.
        int returnType = 0;
        if ( type.isArray() && type != byte[].class )
        {
            returnType |= 0x100;
            type = type.getComponentType();
        }
        if ( FormulaRange.class.isAssignableFrom( type ) )
        {
            returnType |= 0x80;
            return returnType;
        }
        // Primitive types are covered explicitly because isAssignableFrom fails for them, but char
        // is not listed: char.class matches no branch and yields -1.
        if ( Number.class.isAssignableFrom( type ) || type == Integer.TYPE || type == Float.TYPE || type == Double.TYPE || type == Byte.TYPE || type == Short.TYPE || type == Long.TYPE )
        {
            returnType |= 0x6;
        }
        else if ( FormulaCurrency.class.isAssignableFrom( type ) )
        {
            returnType |= 0x7;
        }
        else if ( Boolean.class.isAssignableFrom( type ) || type == Boolean.TYPE )
        {
            returnType |= 0x8;
        }
        else if ( Date.class.isAssignableFrom( type ) )
        {
            returnType |= 0x9;
        }
        else if ( Time.class.isAssignableFrom( type ) )
        {
            returnType |= 0xA;
        }
        else if ( Timestamp.class.isAssignableFrom( type ) )
        {
            returnType |= 0xF;
        }
        else if ( String.class.isAssignableFrom( type ) )
        {
            returnType |= 0xB;
        }
        else if ( byte[].class.isAssignableFrom( type ) )
        {
            returnType |= 0xE;
        }
        else if ( java.util.Date.class.isAssignableFrom( type ) )
        {
            returnType |= 0x9;
        }
        else if ( Object.class.isAssignableFrom( type ) )
        {
            returnType |= 0x400;
        }
        else
        {
            returnType = -1;
        }
        return returnType;
    }
    
    public static Object castValue( final Object value, final Class toType ) throws ReportException
    {
        // Both arrays: each element is converted into a new array of the target component type.
        // Array.set unboxes wrappers into primitive component arrays.
        if ( value.getClass().isArray() && toType.isArray() )
        {
            final Class componentType = toType.getComponentType();
            final int len = Array.getLength( value );
            final Object aArray = Array.newInstance( componentType, len );
            for ( int i = 0 ; i < len ; ++i )
            {
                Array.set( aArray, i, convertValue( Array.get( value, i ), componentType ) );
            }
            return aArray;
        }
        if ( value.getClass().isArray() )
        {
            throw new ReportException( "Unable to cast an Array to non-array", 192 );
        }
        if ( toType.isArray() )
        {
            throw new ReportException( "Unable to cast a non-array to an array", 193 );
        }
        return convertValue( value, toType );
    }
    
    /**
     * Returns the value unchanged when no rule applies, leaving Method.invoke to reject a
     * mismatch. Primitive numeric targets get the matching wrapper, which invoke unboxes.
     */
    private static Object convertValue( final Object value, final Class toType )
    {
        // Object parameters accept any value without conversion.
        if ( value.getClass() == toType || toType == Object.class )
        {
            return value;
        }
        if ( value instanceof Number )
        {
            final Number val = (Number)value;
            if ( Number.class.isAssignableFrom( toType ) || toType.isPrimitive() )
            {
                // Narrowing goes through the Number accessors, so a Double 3.7 passed to an int
                // parameter arrives as 3.
                if ( toType == Integer.class || toType == Integer.TYPE )
                {
                    return new Integer( val.intValue() );
                }
                if ( toType == Byte.class || toType == Byte.TYPE )
                {
                    return new Byte( val.byteValue() );
                }
                if ( toType == Long.class || toType == Long.TYPE )
                {
                    return new Long( val.longValue() );
                }
                if ( toType == Short.class || toType == Short.TYPE )
                {
                    return new Short( val.shortValue() );
                }
                if ( toType == Double.class || toType == Double.TYPE )
                {
                    return new Double( val.doubleValue() );
                }
                if ( toType == Float.class || toType == Float.TYPE )
                {
                    return new Float( val.floatValue() );
                }
            }
            // Numbers become currency through their double value, matching the 0 score
            // compatibilityScore gives number to currency.
            if ( FormulaCurrency.class.isAssignableFrom( toType ) )
            {
                return new FormulaCurrency( val.doubleValue() );
            }
        }
        // Timestamps narrow to Time or Date by their millisecond value; the reverse direction is
        // handled below.
        if ( value instanceof Timestamp )
        {
            if ( Time.class.isAssignableFrom( toType ) )
            {
                return new Time( ( (Timestamp)value ).getTime() );
            }
            if ( Date.class.isAssignableFrom( toType ) )
            {
                return new Date( ( (Timestamp)value ).getTime() );
            }
        }
        if ( value instanceof Time && Timestamp.class.isAssignableFrom( toType ) )
        {
            return new Timestamp( ( (Time)value ).getTime() );
        }
        if ( value instanceof Date && Timestamp.class.isAssignableFrom( toType ) )
        {
            return new Timestamp( ( (Date)value ).getTime() );
        }
        return value;
    }
    
    /**
     * Both classes go through valueTypeOf, so a Character argument, which yields -1, is compared
     * with all bits set.
     */
    public static int matchScore( final Class fromClass, final Class toClass )
    {
        final int fromType = valueTypeOf( fromClass );
        final int toType = valueTypeOf( toClass );
        return compatibilityScore( fromType, toType );
    }
    
    public static int compatibilityScore( final int fromValueType, final int toValueType )
    {
        // Array and range flags must agree on both sides, so an int[] never fits a Number
        // parameter.
        final boolean fromArray = ( fromValueType & 0x100 ) > 0;
        final boolean fromRange = ( fromValueType & 0x80 ) > 0;
        final boolean toArray = ( toValueType & 0x100 ) > 0;
        final boolean toRange = ( toValueType & 0x80 ) > 0;
        // The mask keeps the basic type and the Object bit 0x400, dropping the array and range
        // flags.
        final int fromBasic = fromValueType & 0x45F;
        final int toBasic = toValueType & 0x45F;
        if ( fromArray != toArray || fromRange != toRange )
        {
            return -1;
        }
        // Any two ranges fit fully, whatever their element type.
        if ( fromRange && toRange )
        {
            return 1;
        }
        if ( fromBasic == toBasic )
        {
            return 1;
        }
        // An Object parameter accepts any basic type with full score.
        if ( toBasic == 1024 )
        {
            return 1;
        }
        // Score 0 marks a convertible but inexact fit: date or time to timestamp here, number to
        // currency below; convertValue performs these conversions.
        if ( ( fromBasic == 10 || fromBasic == 9 ) && toBasic == 15 )
        {
            return 0;
        }
        if ( fromBasic == 6 && toBasic == 7 )
        {
            return 0;
        }
        return -1;
    }
    
    private void resolveValueTypes( final EvalContext context ) throws ReportException
    {
        // Types are resolved once; later argument changes by optimize do not alter them.
        if ( !this.typesResolved )
        {
            for ( int i = 0 ; i < this.arguments.length ; ++i )
            {
                if ( this.arguments[ i ] != null )
                {
                    this.valueTypes[ i ] = this.arguments[ i ].getValueType( context );
                }
                else
                {
                    this.valueTypes[ i ] = -1;
                }
            }
            this.typesResolved = true;
        }
    }
    
    @Override
    public int getValueType( final EvalContext context ) throws ReportException
    {
        // Starts from the first candidate, so at least one candidate must exist here.
        Method matchedMethod = (Method)this.candidates.get( 0 );
        int bestScore = 0;
        int bestMatchCount = 0;
        int failedIndex = 0;
        this.resolveValueTypes( context );
        for ( final Object candidate : this.candidates )
        {
            final Method method = (Method)candidate;
            int score = 0;
            final Class[] types = method.getParameterTypes();
            // The constructor already filtered by count, so this check never skips a candidate.
            if ( types.length != this.arguments.length )
            {
                continue;
            }
            if ( types.length == 0 && this.arguments.length == 0 )
            {
                matchedMethod = method;
                bestMatchCount = 1;
                break;
            }
            for ( int k = 0 ; k < this.arguments.length ; ++k )
            {
                int scored = 0;
                // A null argument (-1) scores 0 and fits any parameter.
                if ( this.valueTypes[ k ] != -1 )
                {
                    scored = compatibilityScore( this.valueTypes[ k ], valueTypeOf( types[ k ] ) );
                }
                if ( scored == -1 )
                {
                    // A failing candidate is kept for the error message only when its partial
                    // score is above every earlier one and no full match exists.
                    if ( score > bestScore && bestMatchCount == 0 )
                    {
                        bestScore = score;
                        matchedMethod = method;
                        failedIndex = k;
                    }
                    break;
                }
                else
                {
                    score += scored;
                    if ( k == this.arguments.length - 1 )
                    {
                        // Replaces on a higher score or when no full match exists yet; equal
                        // scores keep the earlier candidate.
                        if ( score > bestScore || bestMatchCount == 0 )
                        {
                            bestScore = score;
                            matchedMethod = method;
                        }
                        bestMatchCount = 1;
                    }
                }
            }
        }
        // Stored before a possible throw, so eval can still start from the best partial candidate.
        this.fallbackMethod = matchedMethod;
        this.bestScore = bestScore;
        if ( bestMatchCount == 0 )
        {
            // The parameter number is reported one-based here.
            throw new ReportException( "Incorrect parameter type for parameter number " + ( failedIndex + 1 ) + " in function '" + matchedMethod.getName() + "' " + this.source, 41 );
        }
        // The chosen method's return class gives the formula's value type, for example String
        // gives 0xB.
        return valueTypeOf( matchedMethod.getReturnType() );
    }
    
    @Override
    public void checkContext( final EvalContext context, final int depth ) throws ReportException
    {
    }
    
    @Override
    public int getEvaluateTime( final EvalContext context ) throws ReportException
    {
        // The node adds no phase of its own; its time is the highest child time, 0 without
        // arguments.
        int maxTime = 0;
        if ( this.arguments != null && this.arguments.length > 0 )
        {
            for ( int i = 0 ; i < this.arguments.length ; ++i )
            {
                if ( this.arguments[ i ] != null )
                {
                    final int time = this.arguments[ i ].getEvaluateTime( context );
                    if ( time > maxTime )
                    {
                        maxTime = time;
                    }
                }
            }
        }
        return maxTime;
    }
    
    @Override
    public FormulaNode optimize( final EvalContext context ) throws ReportException
    {
        // Static types are taken from the arguments before they are replaced with their optimized
        // forms.
        this.resolveValueTypes( context );
        if ( this.arguments != null && this.arguments.length > 0 )
        {
            for ( int i = 0 ; i < this.arguments.length ; ++i )
            {
                if ( this.arguments[ i ] != null )
                {
                    // Each argument is replaced in place by its optimized node, and this node is
                    // kept.
                    this.arguments[ i ] = this.arguments[ i ].optimize( context );
                }
            }
        }
        return this;
    }
    
    @Override
    public String toSql( final EvalContext context, final Database connection, final boolean neg, final boolean sort ) throws ReportException
    {
        // Always throws, so any formula containing a user defined function is never pushed into
        // SQL.
        throw new ReportException( "The user defined function '" + ( (Method)this.candidates.get( 0 ) ).getName() + "' cannot be converted to sql. " + this.source, 42 );
    }
    
    @Override
    public void setReferencing( final EvalContext context, final FormulaField depRef, final Report report ) throws ReportException
    {
        // Only passes the dependency on to each non-null argument; the function adds no reference
        // of its own.
        if ( this.arguments != null && this.arguments.length > 0 )
        {
            for ( int i = 0 ; i < this.arguments.length ; ++i )
            {
                if ( this.arguments[ i ] != null )
                {
                    this.arguments[ i ].setReferencing( context, depRef, report );
                }
            }
        }
    }
    
    @Override
    public String toString()
    {
        String res = Arrays.toString( this.arguments );
        // Strips the brackets of Arrays.toString, so "[a, b]" becomes "a, b" and an empty argument
        // list becomes an empty string.
        res = res.substring( 1, res.length() - 1 );
        return ( (Method)this.candidates.get( 0 ) ).getName() + "(" + res + ")";
    }
    
    @Override
    public TextRange getLocation()
    {
        return this.source;
    }
    
    @Override
    public void setLocation( final TextRange source )
    {
        this.source = source;
    }
}
