/*
 * Represents and runs the three forms of formula assignment: a plain value store, array
 * dimensioning, and a 1-based indexed element store. A typing pass in getValueType, reached once
 * through optimizeNode unless optimization is deferred, checks the target's declared type against
 * the value expression, widens compatible pairs and records the result in valueTypeHint. Later,
 * eval passes that hint to AstErrors.evaluate. For a plain assignment, eval also checks the
 * runtime object with checkValue before writing it into the NamedVariable. In Basic syntax, an
 * untyped target takes the value expression's type the first time any of these paths runs, and the
 * node always refuses translation to SQL.
 */
package com.inet.report.formula.ast;

import com.inet.report.FormulaRange;
import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaContext;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaPosition;
import com.inet.report.formula.FormulaTypes;
import com.inet.report.formula.number.FormulaNumber;
import com.inet.report.i18n.ErrorCode;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;
import java.util.List;

/**
 * Assignment node: {@code x := expr}, {@code DIM x[n]:keep}, or
 * indexed assignment {@code x[i] := expr}.
 */
public class AssignNode extends FormulaNode implements Serializable
{

    /** Kind of assignment operation. */
    public enum AssignKind
    {
        /** Plain {@code x := expr}. */
        VALUE,
        /** Array declaration/resize {@code DIM x[n]:keep}. */
        REDIM,
        /** Indexed assignment {@code x[i] := expr}. */
        SUBSCRIPT
    }

    /**
     * Variable written by every kind; for REDIM and SUBSCRIPT its array is read, then replaced or
     * mutated in place.
     */
    private NamedVariable target;

    /**
     * Right-hand expression; for REDIM it holds the size expression rather than a value to store.
     */
    private Evaluable value;

    private AssignKind kind;

    /**
     * Only read for REDIM: whether items up to the smaller of the old and new size are copied into
     * the new array.
     */
    private boolean keepExisting;

    /**
     * Only set by the SUBSCRIPT constructor; eval treats its result as a 1-based position.
     */
    private Evaluable index;

    /** Statement position for error reporting. */
    private FormulaPosition position;

    /** Inferred expression value type (MIN_VALUE = not yet inferred). */
    private int valueTypeHint = Integer.MIN_VALUE;

    /** {@code getValueType} ran — see {@link #optimizeNode}. */
    private boolean typeChecked = false;

    /**
     * {@code x := expr}.
     *
     * @param target target variable
     * @param value value expression
     * @param position statement position for error messages
     */
    public AssignNode( NamedVariable target, Evaluable value, FormulaPosition position )
    {
        super( position );
        this.kind = AssignKind.VALUE;
        this.target = target;
        this.value = value;
        this.position = position;
    }

    /**
     * {@code DIM x[n]:keep}.
     *
     * @param target target array variable
     * @param size size expression
     * @param keepExisting keep existing items on resize
     * @param position statement position for error messages
     */
    public AssignNode( NamedVariable target, Evaluable size, boolean keepExisting, FormulaPosition position )
    {
        // Reuses the VALUE constructor so the size expression lands in value, then overrides kind.
        this( target, size, position );
        this.kind = AssignKind.REDIM;
        this.keepExisting = keepExisting;
    }

    /**
     * {@code x[i] := expr}.
     *
     * @param target array variable
     * @param value value expression
     * @param index index expression
     * @param position statement position for error messages
     */
    public AssignNode( NamedVariable target, Evaluable value, Evaluable index, FormulaPosition position )
    {
        // Reuses the VALUE constructor for target, value and position, then switches kind and adds
        // the index.
        this( target, value, position );
        this.kind = AssignKind.SUBSCRIPT;
        this.index = index;
    }

    /**
     * Types an undeclared target from the value in Basic syntax. No-op once typed.
     *
     * @return {@code true} when the target type was (re)written from the value
     */
    private boolean inferTargetType( FormulaContext context ) throws ReportException
    {
        if( target != null && context != null && context.isBasicSyntax() )
        {
            // Codes -1 and 0 are the ones taken as undeclared; any other type leaves the target
            // untouched, so the repeated calls from eval, checkValue and optimizeNode write the
            // type at most once.
            int current = target.getValueType( context );
            if( current == -1 || current == 0 )
            {
                target.setValueType( value.getValueType( context ), context );
                return true;
            }
        }
        return false;
    }

    /**
     * Recursively matches a runtime value against a type code and throws a type mismatch when no
     * branch accepts it; null is accepted. Collection types are unwrapped to element level: range
     * arrays and ranges check each item's from and to bounds, and arrays check every item. The
     * element code is taken from the target's type minus 384, 256 or 128 respectively, not from
     * the passed code.
     */
    private void checkValue( int type, Object obj, FormulaContext context ) throws ReportException
    {
        if( obj == null )
        {
            return;
        }
        // If the target was just typed from this value, there is no declared type to compare
        // against.
        if( inferTargetType( context ) )
        {
            return; // just-inferred target
        }
        if( FormulaTypes.isRangeArray( type ) )
        {
            for( int i = 0; i < ( (Object[])obj ).length; i++ )
            {
                int subType = target.getValueType( context ) - 384;
                checkValue( subType, ( (FormulaRange)((Object[])obj)[i] ).getFrom(), context );
                checkValue( subType, ( (FormulaRange)((Object[])obj)[i] ).getTo(), context );
            }
        }
        else if( FormulaTypes.isArray( type ) )
        {
            // A lone value assigned to an array type is wrapped as a one-item array, so the loop
            // below checks it like any array.
            if( !( obj instanceof Object[] ) )
            {
                Object single = obj;
                obj = new Object[1];
                ( (Object[])obj )[0] = single;
            }
            for( int i = 0; i < ( (Object[])obj ).length; i++ )
            {
                checkValue( target.getValueType( context ) - 256, ((Object[])obj)[i], context );
            }
        }
        else if( FormulaTypes.isRange( type ) )
        {
            final int subType = target.getValueType( context ) - 128;
            if( ( obj instanceof Object[] ) )
            {
                for( int i = 0; i < ( (Object[])obj ).length; i++ )
                {
                    checkValue( subType, ( (FormulaRange)( (FormulaRange)( (Object[])obj )[i] ) )
                        .getFrom(), context );
                    checkValue( subType, ( (FormulaRange)( (FormulaRange)( (Object[])obj )[i] ) )
                        .getTo(), context );
                }
            }
            else
            {
                checkValue( subType, ( (FormulaRange)obj ).getFrom(), context );
                checkValue( subType, ( (FormulaRange)obj ).getTo(), context );
            }
        }
        else
        {
            // Scalar codes accept: 6 a non-currency Number, 7 any Number, 8 Boolean, 9
            // java.sql.Date, 10 java.sql.Time, 11 String, and 15 any java.util.Date, which
            // includes both sql subclasses. Any other code, or a mismatch, falls through to the
            // throw.
            switch( type )
            {
                case 6:
                    if( obj instanceof Number && !FormulaNumber.isCurrencyValue( obj ) )
                    {
                        return;
                    }
                    break;
                case 7:
                    if( obj instanceof Number )
                    {
                        return;
                    }
                    break;
                case 8:
                    if( obj instanceof Boolean )
                    {
                        return;
                    }
                    break;
                case 9:
                    if( obj instanceof Date )
                    {
                        return;
                    }
                    break;
                case 10:
                    if( obj instanceof Time )
                    {
                        return;
                    }
                    break;
                case 11:
                    if( obj instanceof String )
                    {
                        return;
                    }
                    break;
                case 15:
                    if( obj instanceof java.util.Date )
                    {
                        return;
                    }
                    break;
                default:
                    break;
            }
            throw AstErrors.typeMismatch( target.getValueType( context ), obj, this );
        }
    }

    @Override
    public Object eval( FormulaContext context ) throws ReportException
    {
        // Under null behavior 2, a missing target or value is reported as a null-value error
        // before anything is evaluated.
        if( context.getNullBehavior() == 2 )
        {
            if( target == null )
            {
                throw AstFormulaException.create( ErrorCode.NullValueOccurred, AstErrors.nullOperand( target, position ) );
            }
            if( value == null )
            {
                throw AstFormulaException.create( ErrorCode.NullValueOccurred, AstErrors.nullOperand( value, position ) );
            }
        }
        inferTargetType( context ); // undeclared target: type from the value expression
        switch( getKind() )
        {
            case VALUE:
                // Evaluated with the hint fixed by getValueType, checked against the target's
                // type, then stored and returned as the expression's result.
                Object obj = AstErrors.evaluate( value, position, valueTypeHint, context );
                checkValue( target.getValueType( context ), obj, context );
                target.setValue( obj, context );
                return obj;
            case REDIM:
                // The current array only supplies its length here; res is then replaced by a fresh
                // array of the requested size.
                Object res[] = (Object[])target.getArray( context );
                int oldSize = res.length;
                int newSize = ( (Number)AstErrors.evaluate( value, position, valueTypeHint, context )).intValue();
                // DIM x[-1] throws here, while DIM x[0] yields an empty array.
                if( newSize < 0 )
                {
                    throw new NumberFormatException( "array dimension negative" + newSize );
                }
                res = new Object[newSize];
                // With keep, an old array of 5 resized to 3 copies items 0 to 2; resized to 8, it
                // copies all 5 and leaves slots 5 to 7 null.
                if( keepExisting )
                {
                    int count = Math.min( oldSize, newSize );
                    if( count > 0 )
                    {
                        System.arraycopy( target.getArray( context ), 0, res, 0, count );
                    }
                }
                else
                {
                    // Without keep, the size expression is stored in place of the saved value
                    // around the grow call, and the saved value is restored afterwards.
                    Evaluable savedValue = target.getSavedValue( context );
                    target.store( value, context );
                    target.grow( context );
                    target.store( savedValue, context );
                }
                target.setValue( res, context );
                return res;
            case SUBSCRIPT:
                obj = AstErrors.evaluate( value, position, valueTypeHint, context );
                // A whole array with no index replaces the target's array outright.
                if( obj instanceof Object[] && index == null )
                {
                    target.setValue( obj, context );
                }
                else
                {
                    if( index == null )
                    {
                        throw FormulaException.create( ErrorCode.ArrayIndexReq, position );
                    }
                    // The index is evaluated with hint 6 and shifted from 1-based to 0-based: x[3]
                    // writes slot 2, and x[0] fails, reporting index 0.
                    int idx = ( (Number)AstErrors.evaluate( index, position, 6, context )).intValue() - 1;
                    if( idx < 0 )
                    {
                        throw FormulaException.create( ErrorCode.ArrayIndexOOB, position, idx + 1 );
                    }
                    // Past the end, the target is grown once and checked again; for example,
                    // length 2 with x[3] (idx 2) triggers grow, and if it is still too short the
                    // 1-based index is reported.
                    if( ( target.getArray( context ) != null ) && ( ( (Object[])target.getArray( context ) ).length - 1 < idx ) )
                    {
                        target.grow( context );
                        if( ( target.getArray( context ) != null ) && ( ( (Object[])target.getArray( context ) ).length - 1 < idx ) )
                        {
                            throw FormulaException.create( ErrorCode.ArrayIndexOOB, position, idx + 1 );
                        }
                    }
                    ( (Object[])target.getArray( context ) )[idx] = obj;
                }
                // The element is written into the target's array in place, not through setValue;
                // the assigned value is the result either way.
                return obj;
        }
        return null;
    }

    @Override
    public int getValueType( FormulaContext context ) throws ReportException
    {
        if( target == null )
        {
            throw AstErrors.error( ErrorCode.VariableRequired, this);
        }
        // A missing value is only an error while no hint has been inferred yet.
        if( value == null && valueTypeHint == Integer.MIN_VALUE )
        {
            throw AstErrors.error( ErrorCode.ExpressionRequired, this);
        }

        inferTargetType( context );

        // Marks the node as validated so optimizeNode, and copies of this node, skip this pass.
        typeChecked = true;
        int type = target.getValueType( context );
        target.reset( context );
        if( value != null )
        {
            // The value's type becomes the starting hint; oldType keeps it for comparison, since
            // the branches below may overwrite the hint.
            valueTypeHint = value.getValueType( context );
        }
        final int oldType = valueTypeHint;
        switch( kind )
        {
            case REDIM:
                // DIM takes the target's own type; the size expression's type never becomes the
                // hint.
                valueTypeHint = type;
                return type;
            case VALUE:
                // Codes 0, -1 and 0x4000 take the else branch, where the target adopts the value's
                // type. Otherwise the types must match or form a widening pair: 6 into 7, 9 or 10
                // into 15, or the same pairs at array-element or range level.
                if ((type != 0 && type != -1 && type != 0x4000)) {
                    if (type == oldType) {
                        return type;
                    } else if (type == 7 && oldType == 6) {
                        // Number expected, Int provided
                        valueTypeHint = 7;
                        return 7;
                    } else if (type == 15 && (oldType == 10 || oldType == 9)) {
                        // Datetime expected, Date/Time provided
                        valueTypeHint = 15;
                        return 15;
                    }

                    // check if arrays match
                    if (FormulaTypes.isArray(type) && FormulaTypes.isArray(oldType)) {
                        // Element types are compared without the array flag 256.
                        if (type - 256 == 7
                                && oldType - 256 == 6
                        ) {
                            // 263 is the array flag 256 plus 7, so a 6-element array assigned to a
                            // 7-element array target is evaluated with the target's array type.
                            valueTypeHint = 263;
                            return valueTypeHint;
                        }
                        // A value type of exactly 256 (the flag with element code 0) is accepted
                        // for any array target.
                        if (type - 256 == oldType - 256 || oldType == 256
                                || type - 256 == 15 && (oldType - 256 == 10 || oldType - 256 == 9)) {
                            valueTypeHint = type;
                            return type;
                        }
                    } else if (FormulaTypes.isArray(type) && type - 256 == oldType
                            || type - 256 == 7
                            && oldType == 6) {
                        // Reached when an array target's element type equals a scalar value type,
                        // or whenever the target minus 256 is 7 and the value is 6. The hint
                        // becomes the full target type.
                        valueTypeHint = type;
                        return type;
                    } else if (FormulaTypes.isRange(type)) {
                        if (type - 128 == 7
                                && oldType - 128 == 6) {
                            valueTypeHint = type;
                            return type;
                        } else if (type - 128 == 15
                                && (oldType - 128 == 9
                                || oldType - 128 == 10)) {
                            valueTypeHint = type;
                            return type;
                        }
                    }
                    // Any declared pair not matched above fails, naming the target's type.
                    throw AstErrors.error( ErrorCode.ArrayRangeTypeRequired, value,
                        new Object[] { FormulaTypes.getValueTypeString( target.getValueType( context ) ) } );
                } else {
                    target.setValueType(oldType, context);
                    return oldType;
                }
            case SUBSCRIPT:
                // The index must type as 6, the same code eval uses as the index's evaluation
                // hint.
                if( index != null && index.getValueType( context ) != 6 )
                {
                    throw AstErrors.error( ErrorCode.ArrayIndexMustBeNumeric, index);
                }
                if( FormulaTypes.isArray( type ) )
                {
                    // Element assignment allows no widening: the value type must equal the
                    // target's element type exactly.
                    if( oldType != type - 256 )
                    {
                        throw AstErrors.error( ErrorCode.ArrayValueRequired, this, new Object[] { FormulaTypes
                            .getValueTypeString( type - 256 ) + "is required." } );
                    }
                }
                else
                {
                    throw AstErrors.error( ErrorCode.IndexWithoutArray, value);
                }
                return oldType;
            default:
                break;
        }
        return -1;
    }

    @Override
    public void checkContext( FormulaContext context, int contextType ) throws ReportException
    {
        if( value != null )
        {
            value.checkContext( context, contextType );
        }
    }

    @Override
    public int getEvaluateTime( FormulaContext context ) throws ReportException
    {
        // Evaluation time is the latest of the three parts, and absent parts count as 0; for
        // example, target 0, value 2 and index 1 give 2.
        int time;
        int targetTime = 0;
        int valueTime = 0;
        int indexTime = 0;
        if( target != null )
        {
            targetTime = target.getEvaluateTime( context );
        }
        if( value != null )
        {
            valueTime = value.getEvaluateTime( context );
        }
        if( index != null )
        {
            indexTime = index.getEvaluateTime( context );
        }
        time = Math.max( targetTime, valueTime );
        time = Math.max( time, indexTime );
        return time;
    }

    @Override
    public String toString()
    {
        switch( kind )
        {
            case VALUE:
                return "(" + target + " := " + value + ")";
            case REDIM:
                return "(" + target + " := DIM " + value + ":" + keepExisting + ")";
            case SUBSCRIPT:
                return "(" + target + "[" + index + "] := " + value + ")";
        }
        return super.toString();
    }

    @Override
    public String toSql( FormulaContext context, SqlSyntax sqlSyntax, boolean withoutIllegalChars, boolean convertToSqlPattern ) throws ReportException
    {
        // Assignments have no SQL form, so every call throws with this node's position.
        throw AstErrors.sqlUnsupported( getPosition());
    }

    @Override
    Evaluable optimizeNode( FormulaContext context ) throws ReportException
    {
        // Validate and type the target against the value once, unless optimization is
        // deferred; deferred trees still infer an undeclared target.
        if( !typeChecked && !context.isDeferredOptimization() )
        {
            // Runs the full typing pass at most once per node; with deferred optimization, or once
            // typed, only the undeclared-target inference runs.
            getValueType( context );
        }
        else
        {
            inferTargetType( context );
        }
        // The value is optimized after typing, so the hint is computed on the unoptimized tree;
        // this node itself is returned, never replaced.
        value = value.optimize( context );
        if( index != null )
        {
            index = index.optimize( context );
        }
        return this;
    }

    @Override
    FormulaNode copy()
    {
        // The subscript constructor sets kind to SUBSCRIPT, so kind is restored below; the target,
        // value and index objects are shared with this node.
        AssignNode copy = new AssignNode( target, value, index, position );
        copy.keepExisting = keepExisting;
        copy.valueTypeHint = valueTypeHint;
        copy.kind = kind;
        copy.typeChecked = typeChecked; // copied from a validated tree — skip re-validation
        return copy;
    }

    @Override
    public void setReferencing( FormulaContext context ) throws ReportException {
        if (target != null) {
            // Forwarded to each part that is present.
            target.setReferencing( context );
        }
        if (value != null) {
            value.setReferencing( context );
        }
        if (index != null) {
            index.setReferencing( context );
        }
    }

    @Override
    public FormulaPosition getPosition()
    {
        return position;
    }

    @Override
    public void setPosition( FormulaPosition position )
    {
        this.position = position;
    }

    /**
     * Target variable.
     *
     * @return the target variable
     */
    public NamedVariable getTarget()
    {
        return target;
    }

    /**
     * Value expression.
     *
     * @return the value expression
     */
    public Evaluable getValue()
    {
        return value;
    }

    @Override
    public ChildNode[] getChildren()
    {
        final List<ChildNode> children = new ArrayList<>();
        // The target is added first without a check; value and index are added only when they are
        // child nodes, so the result has one to three entries.
        children.add( target );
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
     * Assignment kind (summary label).
     *
     * @return the kind
     */
    public AssignKind getKind()
    {
        return kind;
    }
}
