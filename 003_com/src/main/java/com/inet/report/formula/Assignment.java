/*
 * Represents one assignment node in a formula tree and runs it in one of three modes: assigning a
 * whole value, resizing an array, or storing into one array element. getValueType does the static
 * type check. It reconciles the variable's current type with the expression's type, widens number
 * to currency and date or time to date time, and caches the result in valueType. eval later passes
 * that cached type to FormulaUtils.evaluate. optimize calls getValueType unless that check already
 * ran or is skipped, then optimizes the expression. At run time eval gives an untyped variable the
 * expression's type where the context allows it, computes the value, checks it with checkType and
 * writes it to the variable.
 */
package com.inet.report.formula;

import com.inet.report.Database;
import com.inet.report.FormulaCurrency;
import com.inet.report.FormulaRange;
import com.inet.report.ReportException;
import com.inet.report.i18n.ErrorCode;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;
import java.util.List;

/**
 * An assignment expression.
 */
public class Assignment extends FormulaNode implements Serializable
{
    /**
     * Chooses how eval, getValueType and toString treat the node: WERT assigns a whole value,
     * REDIM resizes an array, and ARRAY writes one element at a 1-based index or replaces the
     * whole array.
     */
    enum Mode {WERT, REDIM, ARRAY}

    private Variable variable;
    private Formula expression;
    /**
     * Overwritten on each WERT or ARRAY evaluation; REDIM leaves it untouched.
     */
    private Object value; // the last assigned value
    private Mode mode;
    /**
     * Read only in REDIM mode; when true, the old elements are copied into the resized array.
     */
    private boolean preserve;
    /**
     * Set only by the ARRAY constructor and null in the other modes; eval and getValueType use
     * null to mean that no index was given.
     */
    private Formula indexExpression;
    private SourceSpan position;

    /**
     * Integer.MIN_VALUE marks a type not yet computed. getValueType replaces it with the
     * expression's type or a widened type, and eval passes it on to FormulaUtils.evaluate.
     */
    private int valueType = Integer.MIN_VALUE;
    /**
     * Set by getValueType so that optimize does not repeat the type check.
     */
    private boolean typeChecked;

    /**
     * @param variable   the variable to assign
     * @param expression the expression that gives the value
     * @param position   the position in the formula source
     */
    public Assignment( Variable variable, Formula expression, SourceSpan position )
    {
        // The position goes to the superclass and is also kept in the field below, which
        // getPosition and setPosition use.
        super( position );
        typeChecked = false;
        mode = Mode.WERT;
        this.variable = variable;
        this.expression = expression;
        this.position = position;
    }

    /**
     * create a REDIM instance. {@link #eval(EvalContext)} is doing redim on <code>variable</code>.
     *
     * @param variable   the array variable
     * @param expression the expression that gives the new dimension
     * @param preserve   whether the old values are kept
     * @param position   the position in the formula source
     */
    public Assignment( Variable variable, Formula expression, boolean preserve, SourceSpan position )
    {
        // The delegated constructor sets the mode to WERT first; it is overwritten here.
        this( variable, expression, position );
        mode = Mode.REDIM;
        this.preserve = preserve;
    }

    /**
     * create a instance to modified a given array on <code>variable</code> with <code>expression</code> at index <code>indexExpression</code>
     *
     * @param variable        the array variable
     * @param expression      the expression that gives the value
     * @param indexExpression the expression that gives the 1-based index
     * @param position        the position in the formula source
     */
    public Assignment( Variable variable, Formula expression, Formula indexExpression, SourceSpan position )
    {
        // Delegation leaves preserve false, which ARRAY mode never reads.
        this( variable, expression, position );
        mode = Mode.ARRAY;
        this.indexExpression = indexExpression;
    }

    /*
     * define a not defined variable
     */
    private boolean initializeVariable( EvalContext evalContext ) throws ReportException
    {
        // Needs a context that allows declarations; otherwise nothing changes and false is
        // returned.
        if( variable != null && evalContext != null && evalContext.canDeclareVariables() )
        {
            int variableType = variable.getValueType( evalContext );
            // Only a variable typed undefined or null type takes the expression's type; a variable
            // that already has a type is left as it is.
            if( variableType == -1 /*UNDEFINED*/ || variableType == 0 /*NULL_TYPE*/ )
            {
                variable.setValueType( expression.getValueType( evalContext ), evalContext );
                return true;
            }
        }
        return false;
    }

    /*
     * check whether the type of the current evaluation is correct for the given variable type.
     */
    private boolean checkType( int valueType, Object o, EvalContext evalContext ) throws ReportException
    {
        // A null value passes for any type, so eval assigns null results without a report.
        if( o == null )
        {
            return true;
        }
        // If the variable was only now typed from the expression, the value is accepted without
        // any comparison.
        if( initializeVariable( evalContext ) )
        {
            // this is the case for an empty declaration like "dim a" or "a as string"
            return true;
        }
        // For a range array, each element is cast to FormulaRange and both bounds are checked
        // recursively against the variable's type minus 384. base stays 1 only while every check
        // succeeds.
        if( FormulaTypeNames.isRangeArrayType( valueType ) )
        { // allow all ranges since the variable is a range array.
            int base = 1;
            for( int i = 0; i < ( (Object[])o ).length; i++ )
            {
                int at = variable.getValueType( evalContext ) - 384;
                base &= checkType( at, ( (FormulaRange)( (Object[])o )[i] ).getFrom(), evalContext ) &&
                    checkType( at, ( (FormulaRange)( (Object[])o )[i] ).getTo(), evalContext ) ? 1 : 0;
            }
            if( base != 0 )
            {
                return true;
            }
            evalContext.getErrorHandler().reportTypeMismatch( variable.getValueType( evalContext ), o, this );
            return false;
        }
        else if( FormulaTypeNames.isArrayType( valueType ) )
        { // check every element since the variable is an array.
            // Array variable: every element must match the element type, which is the variable's
            // type minus 256.
            boolean base = true;
            // A single value is wrapped in a one-element array so that the loop below covers it;
            // assigning 5 to a number array checks 5 as one element.
            if( !( o instanceof Object[] ) )
            {
                Object buffer = o;
                o = new Object[1];
                ( (Object[])o )[0] = buffer;
            }
            for( int i = 0; i < ( (Object[])o ).length; i++ )
            {
                // The non-short-circuit &= checks every element, so each failing element reports
                // its own mismatch before this level reports once more.
                base &= checkType( variable.getValueType( evalContext ) - 256, ( (Object[])o )[i],
                    evalContext );
            }
            if( base )
            {
                return true;
            }
            evalContext.getErrorHandler().reportTypeMismatch( variable.getValueType( evalContext ), o, this );
            return false;
        }
        else if( FormulaTypeNames.isRangeType( valueType ) )
        { // check the bounds since the variable is a range.
            int base = 1;
            // For a range variable the bound type is the variable's type minus 128. An Object[] of
            // ranges has each range checked; any other value is cast to a single FormulaRange.
            int at = variable.getValueType( evalContext ) - 128;
            if( o instanceof Object[] )
            {
                for( int i = 0; i < ( (Object[])o ).length; i++ )
                {
                    base &= checkType( at, ( (FormulaRange)( (Object[])o )[i] ).getFrom(), evalContext ) &&
                        checkType( at, ( (FormulaRange)( (Object[])o )[i] ).getTo(), evalContext ) ? 1 : 0;
                }
            }
            else
            {
                base &= checkType( at, ( (FormulaRange)o ).getFrom(), evalContext ) &&
                    checkType( at, ( (FormulaRange)o ).getTo(), evalContext ) ? 1 : 0;
            }
            if( base != 0 )
            {
                return true;
            }
            evalContext.getErrorHandler().reportTypeMismatch( variable.getValueType( evalContext ), o, this );
            return false;
        }
        // Scalar type codes, named in the trailing comments; only an instance of the matching
        // class passes.
        switch( valueType )
        {
            case 11: // string
                if( o instanceof String )
                {
                    return true;
                }
                break;
            case 8: // boolean
                if( o instanceof Boolean )
                {
                    return true;
                }
                break;
            case 9: // date
                if( o instanceof Date )
                {
                    return true;
                }
                break;
            case 10: // time
                if( o instanceof Time )
                {
                    return true;
                }
                break;
            case 15: // date time
                // java.sql.Date and java.sql.Time both extend java.util.Date, so a date time
                // variable also accepts those values.
                if( o instanceof java.util.Date )
                {
                    return true;
                }
                break;
            case 6: // number
                // Number accepts any Number except FormulaCurrency, while currency accepts both.
                // This matches the number-to-currency widening in getValueType.
                if( o instanceof Number && !( o instanceof FormulaCurrency ) )
                {
                    return true;
                }
                break;
            case 7: // currency
                if( o instanceof FormulaCurrency || o instanceof Number )
                {
                    return true;
                }
                break;
        }
        // Unlisted type codes and instances of the wrong class end here. The mismatch is reported
        // through the error handler and false is returned, so eval does not assign the value.
        evalContext.getErrorHandler().reportTypeMismatch( variable.getValueType( evalContext ), o, this );
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object eval( EvalContext evalContext ) throws ReportException
    {
        // Under null behavior 2, a missing variable or expression is raised as NullValueOccurred
        // before any evaluation starts.
        if( evalContext.getNullBehavior() == 2 )
        {
            if( variable == null )
            {
                throw ErrorFactory.create( ErrorCode.NullValueOccurred, FormulaUtils.describe( variable, position ) );
            }
            if( expression == null )
            {
                throw ErrorFactory.create( ErrorCode.NullValueOccurred, FormulaUtils.describe( expression, position ) );
            }
        }
        // Runs before the mode switch so that an undeclared variable has a type before checkType
        // or the REDIM branch reads it.
        initializeVariable( evalContext );
        switch( mode )
        {
            case WERT:
                // valueType comes from getValueType; for a number assigned to a currency variable
                // it is 7, so the value is evaluated as currency.
                value = FormulaUtils.evaluate( expression, position, valueType, evalContext );
                if( checkType( variable.getValueType( evalContext ), value, evalContext ) )
                {
                    variable.setValue( value, evalContext );
                    return value;
                }
                // a value of a wrong type was reported above and is not assigned
                return null;
            case REDIM:
                // REDIM takes the new length from the expression. With preserve the variable must
                // already hold an Object[]; the old length is read first because setValue below
                // replaces that array.
                int originLength = preserve ? ( (Object[])variable.getValue( evalContext ) ).length : 0;
                // The length must evaluate to a Number, and fractions are truncated by intValue,
                // so 3.7 gives 3.
                int length = ( (Number)FormulaUtils.evaluate( expression, position, valueType, evalContext ) ).intValue();
                // Zero and negative lengths are rejected before any array is created.
                if( length <= 0 )
                {
                    throw new NumberFormatException( "array dimension negative" + length );
                }
                // redim
                Object[] newArray = new Object[length];
                if( preserve )
                {
                    // copy old values to the newly assigned array
                    int last = Math.min( originLength, length );
                    // variable.getValue still returns the old array here, because setValue runs
                    // only on the next line.
                    System.arraycopy( variable.getValue( evalContext ), 0, newArray, 0, last );
                    variable.setValue( newArray, evalContext );
                }
                else
                {
                    // Without preserve, the new array is stored first. initValue then runs with
                    // the dimension expression as the init expression, and the previous init
                    // expression is put back, so the variable's declaration stays unchanged.
                    variable.setValue( newArray, evalContext );
                    Formula base = variable.getInitExpression( evalContext );
                    variable.setInitExpression( expression, evalContext );
                    variable.initValue( evalContext ); // default array values
                    variable.setInitExpression( base, evalContext );
                }
                return variable.getValue( evalContext );
            case ARRAY:
                value = FormulaUtils.evaluate( expression, position, valueType, evalContext );
                // With no index, an array value replaces the variable's whole array.
                if( value instanceof Object[] && indexExpression == null )
                {
                    variable.setValue( value, evalContext );
                }
                else if( indexExpression != null )
                {
                    // The index is 1-based, so a[1] writes element 0. An index of 0 or below fails
                    // here and is reported with its 1-based number.
                    int index = ( (Number)indexExpression.eval( evalContext ) ).intValue() - 1;
                    if( index < 0 )
                    {
                        throw FormulaException.create( ErrorCode.ArrayIndexOOB, position, index + 1 );
                    }
                    // If the stored array is too short, the variable is reinitialized once and
                    // checked again. Only an array that is still too short raises ArrayIndexOOB;
                    // with length 3 and index 5, 4 is compared against 2.
                    if( variable.getValue( evalContext ) != null && ( (Object[])variable.getValue( evalContext ) ).length - 1 < index )
                    {
                        // reinitialize the variable and check the bounds again
                        variable.initValue( evalContext );
                        if( variable.getValue( evalContext ) != null && ( (Object[])variable.getValue( evalContext ) ).length - 1 < index )
                        {
                            throw FormulaException.create( ErrorCode.ArrayIndexOOB, position, index + 1 );
                        }
                    }
                    ( (Object[])variable.getValue( evalContext ) )[index] = value;
                }
                else
                {
                    // A value that is not an array, given with no index, cannot be assigned in
                    // this mode.
                    throw FormulaException.create( ErrorCode.ArrayIndexReq, position );
                }
                return value;
        }
        return null; // should never be reached
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getValueType( EvalContext evalContext ) throws ReportException
    {
        // The variable is always required. The expression may be null only once valueType has
        // already been computed.
        if( variable == null )
        {
            throw FormulaUtils.createError( ErrorCode.VariableRequired, this );
        }
        if( expression == null && valueType == Integer.MIN_VALUE )
        {
            throw FormulaUtils.createError( ErrorCode.ExpressionRequired, this );
        }

        // Set before the mode checks below; once set, later optimize calls skip this method.
        typeChecked = true;
        // is initialization done yet?
        int status = variable.getValueType( evalContext );
        // assign the type of the defined variable.
        variable.applyDeclaredType( evalContext );

        // With an expression, its type is computed and cached in valueType; without one, the
        // cached valueType is reused.
        int returnType =
            expression == null ? valueType : ( valueType = expression.getValueType( evalContext ) );

        switch( mode )
        {
            case WERT:
                // For these three statuses the variable simply adopts the expression's type.
                if( status == 0 ||
                    status == -1 ||
                    status == 16384 )
                {
                    variable.setValueType( returnType, evalContext );
                }
                else if( status != returnType )
                {
                    // 6 = number, 7 = currency, 9 = date, 10 = time, 15 = date time
                    if( status == 7 && returnType == 6 )
                    {
                        valueType = 7;
                        returnType = 7;
                    }
                    else if( status == 15 && ( returnType == 10 || returnType == 9 ) )
                    {
                        valueType = 15;
                        returnType = 15;
                    }
                    else if( FormulaTypeNames.isArrayType( status ) && FormulaTypeNames.isArrayType( returnType ) )
                    {
                        if( status - 256 == 7 &&
                            returnType - 256 == 6 )
                        {
                            valueType = 263;
                            returnType = valueType;
                        }
                        else if( status - 256 != returnType - 256 && returnType != 256
                            && !( status - 256 == 15 && ( returnType - 256 == 10 || returnType - 256 == 9 ) ) )
                        {
                            throw evalContext.getErrorHandler().createError( ErrorCode.ArrayRangeTypeRequired, expression, new Object[]{FormulaTypeNames.getTypeName( variable.getValueType( evalContext ) )} );
                        }
                        else
                        {
                            valueType = status;
                            returnType = valueType;
                        }
                    }
                    else if( ( FormulaTypeNames.isArrayType( status ) && status - 256 == returnType ) ||
                        ( ( status - 256 ) == 7 && returnType == 6 ) )
                    {
                        valueType = status;
                        returnType = valueType;
                    }
                    else if( FormulaTypeNames.isRangeType( status ) )
                    {
                        if( ( status - 128 ) == 7 &&
                            ( returnType - 128 ) == 6 )
                        {
                            valueType = status;
                            returnType = valueType;
                        }
                        else if( ( status - 128 ) == 15 &&
                            ( ( returnType - 128 ) == 9 ||
                            ( returnType - 128 ) == 10 ) )
                        {
                            valueType = status;
                            returnType = valueType;
                        }
                        else
                        {
                            throw evalContext.getErrorHandler().createError( ErrorCode.ArrayRangeTypeRequired, expression, new Object[]{FormulaTypeNames.getTypeName( variable.getValueType( evalContext ) )} );
                        }
                    }
                    else
                    {
                        throw evalContext.getErrorHandler().createError( ErrorCode.ArrayRangeTypeRequired, expression, new Object[]{FormulaTypeNames.getTypeName( variable.getValueType( evalContext ) )} );
                    }
                }
                return returnType;
            case REDIM:
                // A resize takes the variable's type as read before applyDeclaredType and caches
                // it in valueType.
                return valueType = status;
            case ARRAY:
                // The index expression must have type 6, number.
                if( indexExpression != null && indexExpression.getValueType( evalContext ) != 6 )
                {
                    throw FormulaUtils.createError( ErrorCode.ArrayIndexMustBeNumeric, indexExpression );
                }
                if( FormulaTypeNames.isArrayType( status ) )
                {
                    // The expression's type must equal the element type exactly; unlike WERT, no
                    // widening is applied here.
                    if( returnType != (status - 256) )
                    {
                        throw evalContext.getErrorHandler().createError( ErrorCode.ArrayValueRequired, this, new Object[]{FormulaTypeNames.getTypeName( status - 256 ) + "is required."} );
                    }
                }
                else
                {
                    throw FormulaUtils.createError( ErrorCode.IndexWithoutArray, expression );
                }
                return returnType;
            default:
                return -1;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkContext( EvalContext evalContext, int contextType ) throws ReportException
    {
        // Only the expression is passed on for the context check; the variable and index are not.
        if( expression != null )
        {
            expression.checkContext( evalContext, contextType );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getEvaluateTime( EvalContext evalContext ) throws ReportException
    {
        // Absent parts count as 0, and the result is the largest time among variable, expression
        // and index; 0, 2 and 1 give 2.
        int valVar = 0;
        int valExp = 0;
        int valIndex = 0;

        if( variable != null )
        {
            valVar = variable.getEvaluateTime( evalContext );
        }
        if( expression != null )
        {
            valExp = expression.getEvaluateTime( evalContext );
        }
        if( indexExpression != null )
        {
            valIndex = indexExpression.getEvaluateTime( evalContext );
        }

        return Math.max( Math.max( valVar, valExp ), valIndex );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        // A debug form of each mode, built from the toString values of its parts.
        switch( mode )
        {
            case WERT:
                return "(" + variable + " := " + expression + ")";
            case REDIM:
                return "(" + variable + " := DIM " + expression + ":" + preserve + ")";
            case ARRAY:
                return "(" + variable + "[" + indexExpression + "] := " + expression + ")";
            default:
                return super.toString();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toSql( EvalContext evalContext, Database database, boolean kansUsed, boolean indexUsed ) throws ReportException
    {
        // Assignments have no SQL form, so this always throws.
        throw FormulaUtils.sqlNotSupported();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Formula optimize( EvalContext evalContext ) throws ReportException
    {
        // If the type check already ran or is skipped, only the variable declaration is repeated.
        if( typeChecked || evalContext.isTypeCheckSkipped() )
        {
            initializeVariable( evalContext );
        }
        else
        {
            getValueType( evalContext );
        }

        // The expression is replaced by its optimized form, and the node itself is returned rather
        // than a new one.
        expression = expression.optimize( evalContext );
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setReferencing( EvalContext evalContext ) throws ReportException
    {
        // Passes the call to each present part: variable, expression and index.
        if( variable != null )
        {
            variable.setReferencing( evalContext );
        }
        if( expression != null )
        {
            expression.setReferencing( evalContext );
        }
        if( indexExpression != null )
        {
            indexExpression.setReferencing( evalContext );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SourceSpan getPosition()
    {
        return this.position;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPosition( SourceSpan position )
    {
        this.position = position;
    }

    /**
     * @return the variable
     */
    public Variable getVariable()
    {
        return variable;
    }

    /**
     * @return the expression
     */
    public Formula getExpression()
    {
        return expression;
    }

    /**
     * @return the variable and the expression and index expression if they are references
     */
    public FormulaReference[] getReferences()
    {
        // The variable is always the first entry. The expression and index follow only when they
        // are FormulaReference instances, so a literal index adds nothing.
        List<FormulaReference> references = new ArrayList<>();
        references.add( variable );
        if( expression instanceof FormulaReference )
        {
            references.add( (FormulaReference)expression );
        }
        if( indexExpression instanceof FormulaReference )
        {
            references.add( (FormulaReference)indexExpression );
        }
        return references.toArray( new FormulaReference[references.size()] );
    }
}
