/*
 * Represents one assignment in a formula syntax tree and carries it out in one of three modes: a
 * plain value assignment, a redimension of an array variable, or a write into one array slot. Type
 * checking happens in getValueType, which gives an untyped variable the value's type, checks the
 * two types against each other for the mode, and records the result in cachedType. optimizeNode
 * runs that check once, unless the context skips type checks or it already ran. At evaluation time
 * eval computes the value with the cached type, checks the runtime object against the variable's
 * type code and stores it through the Assignable. Copying, SQL conversion, evaluation time,
 * referencing and child listing all work on the variable, value and index parts.
 */
package com.inet.report.formula.ast;

import com.inet.report.FormulaRange;
import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.EvaluationContext;
import com.inet.report.formula.Expression;
import com.inet.report.formula.FormulaEvaluator2;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourceLocation;
import com.inet.report.formula.number.NumberUtils;
import com.inet.report.i18n.ReportErrorCode;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Assignment of a value to a variable
 */
public class VariableAssignment extends FormulaNode implements Serializable
{
    public enum AssignMode
    {
        VALUE,
        REDIM,
        SUBSCRIPT
    }

    private Assignable variable;
    private Expression value;
    /**
     * VALUE unless the REDIM or SUBSCRIPT constructor overrides it; eval, getValueType and
     * toString all switch on it.
     */
    private AssignMode mode = AssignMode.VALUE;
    /**
     * Used only in REDIM mode: when true, eval copies the old array's leading elements into the
     * resized array.
     */
    private boolean preserve;
    /**
     * Set only by the SUBSCRIPT constructor; a null index there means the whole array value is
     * assigned.
     */
    private Expression index;
    private SourceLocation range;
    /**
     * Integer.MIN_VALUE marks that no type has been computed yet. getValueType fills it and falls
     * back to it when value is null, and eval passes it to evaluateSafely as the type to evaluate
     * with.
     */
    private int cachedType = Integer.MIN_VALUE;
    /**
     * Set once getValueType runs, so optimizeNode does not repeat the full type check; copy
     * carries it over.
     */
    private boolean typeChecked = false;

    /**
     * @param variable the variable
     * @param value the value to set
     * @param range the range of the expression
     */
    public VariableAssignment( Assignable variable, Expression value, SourceLocation range )
    {
        super( range );
        this.variable = variable;
        this.value = value;
        this.range = range;
    }

    /**
     * @param variable the variable
     * @param value the value to set
     * @param preserve if array should be preserved
     * @param range the range of the expression
     */
    public VariableAssignment( Assignable variable, Expression value, boolean preserve, SourceLocation range )
    {
        // Delegates so variable, value and range are set, then switches the mode to REDIM; here
        // value is the expression for the new array size.
        this( variable, value, range );
        this.mode = AssignMode.REDIM;
        this.preserve = preserve;
    }

    /**
     * @param variable the variable
     * @param value the value to set
     * @param index the index to assign the value
     * @param range the range of the expression
     */
    public VariableAssignment( Assignable variable, Expression value, Expression index, SourceLocation range )
    {
        // Here value is the element to write and index the one-based position that eval evaluates.
        this( variable, value, range );
        this.mode = AssignMode.SUBSCRIPT;
        this.index = index;
    }

    /**
     * Initializes the type of the variable if required
     *
     * @param context The evaluation context
     * @return true if the type was initialized
     * @throws ReportException if the variable could not be initialized
     */
    private boolean initVariableType( EvaluationContext context ) throws ReportException
    {
        // Only with type inference enabled: a variable whose type is -1 or 0 takes the value
        // expression's type. A true return tells checkValueType that the type was just set from
        // this value, so it skips its check.
        if( variable != null && context != null && context.isTypeInferenceEnabled() )
        {
            int type = variable.getValueType( context );
            if( type == -1 || type == 0 )
            {
                variable.setValueType( value.getValueType( context ), context );
                return true;
            }
        }
        return false;
    }

    /**
     * Check the value type
     *
     * @param type the type
     * @param val the value object
     * @param context the context
     * @throws ReportException if the type is wrong
     */
    private void checkValueType( int type, Object val, EvaluationContext context ) throws ReportException
    {
        // A null value always passes, whatever the type.
        if( val == null )
        {
            return;
        }
        if( initVariableType( context ) )
        {
            return;
        }
        // Array of ranges: each element is cast to FormulaRange, and both its bounds are checked
        // against the variable's type minus 384.
        if( FormulaEvaluator2.isRangeArray( type ) )
        {
            for( int i = 0; i < ((Object[])val).length; i++ )
            {
                int subtype = variable.getValueType( context ) - 384; // array of ranges
                checkValueType( subtype, ((FormulaRange)((Object[])val)[i]).getFrom(), context );
                checkValueType( subtype, ((FormulaRange)((Object[])val)[i]).getTo(), context );
            }
            return;
        }
        // A non-array value is wrapped into a one-element array, so the loop checks it as the only
        // element against the variable's type minus 256.
        if( FormulaEvaluator2.isArray( type ) )
        {
            if( !( val instanceof Object[] ) )
            {
                final Object o = val;
                val = new Object[1];
                ((Object[])val)[0] = o; // single value
            }
            for( int i = 0; i < ((Object[])val).length; i++ )
            {
                checkValueType( variable.getValueType( context ) - 256, ((Object[])val)[i],
                        context );
            }
            return;
        }
        // Range types check both bounds against the variable's type minus 128; an Object[] here is
        // treated as an array of FormulaRange.
        if( FormulaEvaluator2.isRange( type ) )
        {
            int subtype = variable.getValueType( context ) - 128;
            if( val instanceof Object[] )
            {
                //special case, can only be an array
                for( int i = 0; i < ((Object[])val).length; i++ )
                {
                    checkValueType( subtype, ((FormulaRange)((Object[])val)[i]).getFrom(), context );
                    checkValueType( subtype, ((FormulaRange)((Object[])val)[i]).getTo(), context );
                }
            }
            else
            {
                checkValueType( subtype, ((FormulaRange)val).getFrom(), context );
                checkValueType( subtype, ((FormulaRange)val).getTo(), context );
            }
            return;
        }
        // Each case returns if the value's class matches and otherwise falls through to the throw.
        // Code 6 accepts a Number that NumberUtils does not mark as currency, while 7 accepts any
        // Number. Code 15 accepts any java.util.Date, which includes the java.sql Date and Time
        // subclasses.
        switch( type )
        {
            case 6:
                if( val instanceof Number && !NumberUtils.isCurrency( val ) )
                {
                    return;
                }
                break;
            case 7:
                if( val instanceof Number )
                {
                    return;
                }
                break;
            case 11:
                if( val instanceof String )
                {
                    return;
                }
                break;
            case 9:
                if( val instanceof Date )
                {
                    return;
                }
                break;
            case 10:
                if( val instanceof Time )
                {
                    return;
                }
                break;
            case 15:
                if( val instanceof java.util.Date )
                {
                    return;
                }
                break;
            case 8:
                if( val instanceof Boolean )
                {
                    return;
                }
        }
        // Reached for a class that does not match or for a type code not listed above; the error
        // reports the variable's type and the value.
        throw FormulaFunctions.createVariableTypeError( variable.getValueType( context ), val, this );
    }

    @Override
    public Object eval( EvaluationContext formula ) throws ReportException
    {
        // With null behavior 2, a missing variable or value expression fails with
        // NullValueOccurred, positioned at that part or at the assignment's range.
        if( formula.getNullBehavior() == 2 )
        {
            if( variable == null )
            {
                throw ErrorFactory.create( ReportErrorCode.NullValueOccurred, FormulaFunctions.getErrorPosition( variable,
                        range ) );
            }
            if( value == null )
            {
                throw ErrorFactory.create( ReportErrorCode.NullValueOccurred, FormulaFunctions.getErrorPosition( value,
                        range ) );
            }
        }
        // Runs before the mode switch, so an untyped variable gets the value's type before any
        // branch reads it.
        initVariableType( formula );
        switch( getMode() )
        {
            case VALUE:
            {
                // The value is evaluated with the type cached by getValueType and then checked
                // against the variable's type before it is stored.
                Object result = FormulaFunctions.evaluateSafely( value, range, cachedType, formula );
                int type = variable.getValueType( formula );
                checkValueType( type, result, formula );
                // Keeps array variables holding an Object[]: assigning 5 to an array variable
                // stores a one-element array containing 5, and that array is also the result.
                if( FormulaEvaluator2.isArray( type ) && !(result instanceof Object[]) )
                {
                    // single value to array
                    result = new Object[] { result };
                }
                variable.setValue( result, formula );
                return result;
            }

            case REDIM:
            {
                // The old length is read before the new size is evaluated; with preserve, the
                // variable must already hold an Object[] here.
                int oldLengthBefore = preserve ? ((Object[])variable.getValue( formula )).length : 0;
                // The size expression must yield a Number. A value like 3.7 becomes 3 through
                // intValue, and negative sizes are rejected.
                int newLength = ((Number)FormulaFunctions.evaluateSafely( value, range, cachedType,
                        formula )).intValue();
                if( newLength < 0 )
                {
                    throw new NumberFormatException( "array dimension negative" + newLength );
                }
                Object[] newArray = new Object[newLength];
                // Clearing bit 0x100 of the variable's type gives the type whose default fills
                // every slot; if getDefaultValue returns NO_VALUE, the slots stay null.
                Object lastDefaultValue = FormulaFunctions.getDefaultValue( variable.getValueType( formula )
                        & ~0x100, range, true, formula );
                if( lastDefaultValue != ChildNode.NO_VALUE )
                {
                    Arrays.fill( newArray, lastDefaultValue );
                }
                if( preserve )
                {
                    // Copies only the overlap: growing from 5 to 8 keeps the 5 old elements and
                    // leaves 3 defaults, while shrinking from 5 to 2 keeps the first 2.
                    int oldLength = Math.min( oldLengthBefore, newLength );
                    if( oldLength > 0 )
                    {
                        System.arraycopy( variable.getValue( formula ), 0, newArray, 0, oldLength );
                    }
                }
                else
                {
                    // Without preserve, the variable is prepared against the size expression for a
                    // while and then gets its old expression back; the prepared value is kept.
                    Expression oldExpression = variable.getExpression( formula );
                    variable.setExpression( value, formula );
                    variable.prepare( formula );
                    variable.setExpression( oldExpression, formula );
                    return variable.getValue( formula );
                }
                // Reached only with preserve, since the other branch returns early.
                variable.setValue( newArray, formula );
                return newArray;
            }
            case SUBSCRIPT:
            {
                Object result = FormulaFunctions.evaluateSafely( value, range, cachedType, formula );
                // Without an index, an array result replaces the whole variable value; a non-array
                // result with no index is an ArrayIndexReq error.
                if( result instanceof Object[] && index == null )
                {
                    variable.setValue( result, formula );
                }
                else
                {
                    if( index == null )
                    {
                        throw FormulaException.create( ReportErrorCode.ArrayIndexReq, range );
                    }
                    // The index is evaluated with type 6 and shifted from one-based to zero-based,
                    // so index 1 writes slot 0, and index 0 fails with ArrayIndexOOB reporting 0.
                    int arrayIndex = ((Number)FormulaFunctions.evaluateSafely( index, range,
                            6, formula )).intValue() - 1;
                    if( (arrayIndex < 0) )
                    {
                        throw FormulaException.create( ReportErrorCode.ArrayIndexOOB, range, Integer.valueOf( arrayIndex + 1 ) );
                    }
                    // For an index past the end, such as index 4 on a 3-element array (length 3
                    // minus 1 is 2, which is less than 3), the variable is prepared once and the
                    // length is checked again before failing.
                    if( variable.getValue( formula ) != null && ((Object[])variable.getValue( formula )).length - 1 < arrayIndex )
                    {
                        // try to initialize the variable for shared variables
                        variable.prepare( formula );
                        if( variable.getValue( formula ) != null && ((Object[])variable.getValue( formula )).length - 1 < arrayIndex )
                        {
                            throw FormulaException.create( ReportErrorCode.ArrayIndexOOB, range, Integer.valueOf( arrayIndex + 1 ) );
                        }
                    }
                    ((Object[])variable.getValue( formula ))[arrayIndex] = result;
                }
                // The result of the expression is the assigned element or array, not the updated
                // variable.
                return result;
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getValueType( EvaluationContext formula ) throws ReportException
    {
        // Both parts must exist, except that a null value is accepted when cachedType already
        // holds a type from an earlier call.
        if( variable == null )
        {
            throw FormulaFunctions.createFormulaError( ReportErrorCode.VariableRequired, this );
        }
        if( value == null && cachedType == Integer.MIN_VALUE )
        {
            throw FormulaFunctions.createFormulaError( ReportErrorCode.ExpressionRequired, this );
        }
        initVariableType( formula );
        // Marks the node as checked even if one of the checks below throws.
        typeChecked = true;
        int varType = variable.getValueType( formula );
        // The variable's type is read before reset, which drops any data that depends on that
        // type.
        variable.reset( formula ); // invalidate type depending data if some
        int opType;
        // The value's type is recomputed and cached whenever the expression exists; otherwise the
        // cached type is used.
        if( value != null )
        {
            opType = value.getValueType( formula );
            cachedType = opType;
        }
        else
        {
            opType = cachedType;
        }
        switch( mode )
        {
            case VALUE:
                // A variable typed 0, -1 or 16384 takes the value's type as its own.
                if( varType == 0 || varType == -1
                        || varType == 16384 )
                {
                    // initializes null variables or user variables (arrays)
                    variable.setValueType( opType, formula );
                    return opType;
                }
                if( varType == opType )
                {
                    return varType;
                }
                // Rejects assigning an array to a non-array variable, and rejects a range type on
                // one side with a non-range type on the other.
                if( (!FormulaEvaluator2.isArray( varType ) && FormulaEvaluator2.isArray( opType ))
                        || (FormulaEvaluator2.isRange( varType ) != FormulaEvaluator2.isRange( opType )) )
                {
                    throw FormulaFunctions.createFormulaError( ReportErrorCode.ArrayRangeTypeRequired, value,
                            new Object[] { FormulaEvaluator2.typeName( variable.getValueType( formula ) ) } );
                }
                else
                {
                    // Masking with 0x180 clears bits 0x100 and 0x80, so only the remaining type
                    // codes are compared. For example, a variable of type 263 (7 plus 0x100) with
                    // a value of type 262 (6 plus 0x100) gives 7 and 6, which is accepted, and
                    // cachedType becomes 263.
                    int type1 = varType & ~0x180;
                    int type2 = opType & ~0x180;
                    if( type2 == type1 )
                    {
                        // ok nothing to do
                    }
                    else if( type1 == 7 && type2 == 6 )
                    {
                        // ok and nothing to do
                    }
                    else if( type1 == 15 && (type2 == 10 || type2 == 9) )
                    {
                        // ok and nothing to do
                    }
                    else if( FormulaEvaluator2.isArray( varType ) && FormulaEvaluator2.isArray( opType ) && type2 == 0 )
                    {
                        // ok and nothing to do
                    }
                    else
                    {
                        throw FormulaFunctions.createFormulaError( ReportErrorCode.ArrayRangeTypeRequired,
                                value, new Object[] { FormulaEvaluator2.typeName( variable.getValueType( formula ) ) } );
                    }
                    // An accepted pair of different types reports the variable's type, so eval
                    // later evaluates the value with that type.
                    cachedType = varType;
                    return varType;
                }

            case REDIM:
                // a redim keeps the type of the variable
                cachedType = varType;
                return varType;

            case SUBSCRIPT:
                // The index expression must be of type 6, and the variable must be an array whose
                // type minus 256 equals the value's type exactly, with no widening as in VALUE
                // mode. For example, a variable of type 262 accepts only values of type 6.
                if( index != null && index.getValueType( formula ) != 6 )
                {
                    throw FormulaFunctions.createFormulaError( ReportErrorCode.ArrayIndexMustBeNumeric, index );
                }
                if( !FormulaEvaluator2.isArray( varType ) )
                {
                    throw FormulaFunctions.createFormulaError( ReportErrorCode.IndexWithoutArray, value );
                }
                else
                {
                    if( opType != (varType - 256) )
                    {
                        throw FormulaFunctions.createFormulaError( ReportErrorCode.ArrayValueRequired, this,
                                new Object[] { FormulaEvaluator2.typeName( varType - 256 )
                                + "is required." } );
                    }
                    return opType;
                }
        }
        return -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkContext( EvaluationContext formula, int context ) throws ReportException
    {
        // Only the value expression gets the context check; the variable and index are not passed
        // to it.
        if( value != null )
        {
            value.checkContext( formula, context );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getEvaluateTime( EvaluationContext formula ) throws ReportException
    {
        // Each missing part counts as 0 and the largest of the three times wins; variable 1, value
        // 2 and no index give 2.
        int variableEvalTime = 0;
        int valueEvalTime = 0;
        int indexEvalTime = 0;
        if( variable != null )
        {
            variableEvalTime = variable.getEvaluateTime( formula );
        }
        if( value != null )
        {
            valueEvalTime = value.getEvaluateTime( formula );
        }
        if( index != null )
        {
            indexEvalTime = index.getEvaluateTime( formula );
        }
        return Math.max( Math.max( variableEvalTime, valueEvalTime ), indexEvalTime );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        // The REDIM form prints the size expression followed by the preserve flag.
        switch( mode )
        {
            case VALUE:
                return "(" + variable + " := " + value + ")";
            case REDIM:
                return "(" + variable + " := DIM " + value + ":" + preserve + ")";
            case SUBSCRIPT:
                return "(" + variable + "[" + index + "] := " + value + ")";
        }
        return super.toString();
    }

    /**
     * Convert to SQL. An assignment can not be converted and always throws an exception.
     *
     * @param context the evaluation context
     * @param syntax the SQL syntax definition
     * @param sqlPlaceholder true if use parameters are allowed, see {@link Expression#toSql(EvaluationContext, SqlSyntax, boolean, boolean)}
     * @param simpleExpressions true if aliases can be used, see {@link Expression#toSql(EvaluationContext, SqlSyntax, boolean, boolean)}
     * @return The SQL code.
     * @throws ReportException always
     */
    @Override
    public String toSql( EvaluationContext context, SqlSyntax syntax, boolean sqlPlaceholder, boolean simpleExpressions )
            throws ReportException
    {
        // The error carries this node's range so the assignment can be located in the formula.
        throw FormulaFunctions.createLocatedConversionError( getRange() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    Expression optimizeNode( EvaluationContext formula ) throws ReportException
    {
        // The full type check runs at most once per node through typeChecked, and not at all when
        // the context skips type checks; type inference still runs in either case.
        if( !typeChecked && !formula.isTypeCheckSkipped() )
        {
            getValueType( formula );
        }
        else
        {
            // still initialize the variable type
            initVariableType( formula );
        }
        // Value and index are replaced by their optimized forms while the node itself is kept; the
        // variable is not optimized.
        value = value.optimize( formula );
        if( index != null )
        {
            index = index.optimize( formula );
        }
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    FormulaNode copy()
    {
        // The SUBSCRIPT constructor is used only to pass the index, so the real mode must be
        // copied over afterwards. The copy shares the variable, value and index objects with this
        // node rather than cloning them.
        VariableAssignment copy = new VariableAssignment( variable, value, index, range );
        copy.preserve = preserve;
        copy.cachedType = cachedType;
        copy.mode = mode;
        copy.typeChecked = typeChecked;

        return copy;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setReferencing( EvaluationContext formula ) throws ReportException
    {
        // Forwards referencing to each part that is present.
        if( variable != null )
        {
            variable.setReferencing( formula );
        }
        if( value != null )
        {
            value.setReferencing( formula );
        }
        if( index != null )
        {
            index.setReferencing( formula );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SourceLocation getRange()
    {
        return range;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setRange( SourceLocation range )
    {
        // Only this class's field changes; getRange returns it, and toSql and the errors in eval
        // use it.
        this.range = range;
    }

    /**
     * @return the variable
     */
    public Assignable getVariable()
    {
        return variable;
    }

    /**
     * @return the value
     */
    public Expression getValue()
    {
        return value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ChildNode[] getChildren()
    {
        // The variable is always listed first, even when null; value and index follow only when
        // they are ChildNode instances, so the array holds one to three entries.
        java.util.List<ChildNode> children = new ArrayList<ChildNode>();
        children.add( variable );
        if( value instanceof ChildNode )
        {
            children.add( (ChildNode)value );
        }
        if( index instanceof ChildNode )
        {
            children.add( (ChildNode)index );
        }
        return children.toArray( new ChildNode[children.size()] );
    }

    /**
     * @return the mode
     */
    public AssignMode getMode()
    {
        return mode;
    }
}
