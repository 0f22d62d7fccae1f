package com.inet.report.formula.ast;

import com.inet.report.FormulaRange;
import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.EvalContext;
import com.inet.report.formula.FormulaEvaluator;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourcePosition;
import com.inet.report.formula.number.FormulaNumber;
import com.inet.report.i18n.ReportErrorCode;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Formula AST node for the three assignment forms of AssignMode. It checks value types against the
 * target variable, stores the result in the variable and returns the assigned value.
 */
public class AssignmentNode extends Expression implements Serializable {

    /**
     * Selected by the constructor used. The REDIM and SUBSCRIPT constructors overwrite the VALUE
     * default after delegating.
     */
    public static enum AssignMode {
        /**
         * Assignment in the form {@code var := 5}
         */
        VALUE,

        /**
         * Redim in the form {@code ReDim var(n)}, optionally preserving the existing elements
         */
        REDIM,

        /**
         * Assignment to an array element in the form {@code var[4] := 2}
         */
        SUBSCRIPT
    };

    private NamedVariable      target;

    private Evaluable          value;

    private AssignMode         mode             = AssignMode.VALUE;

    private boolean            preserve;

    /** Index for array assignments */
    private Evaluable          index;

    private SourcePosition     position;

    /**
     * Remembers the last detected type of the value.
     */
    private int                lastValueType    = Integer.MIN_VALUE;

    /**
     * Some checks are done during type detection. We do not want to do this multiple times. So this remembers, that we
     * have done the type check.
     */
    private boolean            typeChecked      = false;

    /**
     * New assignment value.
     * 
     * @param target Variable that should get the value {@code value}.
     * @param value new value
     * @param p position of the assigning operator in the formula text.
     */
    public AssignmentNode( NamedVariable target, Evaluable value, SourcePosition p ) {
        super( p );
        this.target = target;
        this.value = value;
        this.position = p;
    }

    /**
     * ReDim
     * 
     * @param target the array variable
     * @param value the new size of the array
     * @param preserve whether the existing elements are kept
     * @param p position of the assigning operator in the formula text.
     */
    public AssignmentNode( NamedVariable target, Evaluable value, boolean preserve, SourcePosition p ) {
        this( target, value, p );
        mode = AssignMode.REDIM;
        this.preserve = preserve;
    }

    public AssignmentNode( NamedVariable target, Evaluable value, Evaluable index, SourcePosition p ) {
        this( target, value, p );
        mode = AssignMode.SUBSCRIPT;
        this.index = index;
    }

    /**
     * Fills the detected type into the named variable. This is only done for basic syntax and if the variable has no
     * type yet. This routine is called from {@link #getValueType(EvalContext)} and {@link #eval(EvalContext)}
     * 
     * @param context {@link EvalContext}
     * @return true, if the type of the variable was set
     * @throws ReportException if the type detection fails
     */
    private boolean inferTypes( EvalContext context ) throws ReportException {
        if( target != null && context != null && context.isBasicSyntax() ) {
            int type = target.getValueType( context );
            // -1 and 0 both count as "no type yet".
            if( (type == -1) || (type == 0) ) {
                target.setValueType( value.getValueType( context ), context );
                return true;
            }
        }
        return false;
    }

    /**
     * Check the written value to the array
     * 
     * @param targetType the type that we expect to write.
     * @param value the value. The value should be match the specified type.
     * @param context the {@link EvalContext}.
     * @throws ReportException if the value does not match the type
     */
    private void checkValue( final int targetType, Object value, EvalContext context ) throws ReportException {
        if( value == null ) {
            // There is a null value. It could be a array/range/or anything.
            return;
        }
        // This sets the target's type as a side effect and returns true only in basic syntax with
        // an untyped target. Then any value is accepted.
        if( inferTypes( context ) ) {
            // The target had no type. For this all other types are always ok.
            return;
        }
        if( FormulaEvaluator.isRangeArray( targetType ) ) {
            for( int i = 0; i < ( (Object[])value ).length; i++ ) {
                // Subtracting 384 removes both the array flag (256) and the range flag (128),
                // leaving the base type. Each element must be a FormulaRange, and both its ends
                // are checked.
                int oneRangeType = target.getValueType( context ) - 384;
                checkValue( oneRangeType, ( (FormulaRange)( ( (Object[])value )[i] ) ).getFrom(), context );
                checkValue( oneRangeType, ( (FormulaRange)( ( (Object[])value )[i] ) ).getTo(), context );
            }
            return;
        }
        if( FormulaEvaluator.isArray( targetType ) ) {
            // Wrap a single value into an array.
            if( !( value instanceof Object[] ) ) {
                // The wrapping is local to the check. eval wraps the stored value separately.
                value = new Object[] {value};
            }
            for( int i = 0; i < ( (Object[])value ).length; i++ ) {
                checkValue( target.getValueType( context ) - 256, ( (Object[])value )[i], context );
            }
            return;
        }
        if( FormulaEvaluator.isRange( targetType ) ) {
            // Subtracting 128 removes the range flag. The value is either one FormulaRange or an
            // Object[] of them.
            int oneRangeType = target.getValueType( context ) - 128;
            if( value instanceof Object[] ) {
                for( int i = 0; i < ( (Object[])value ).length; i++ ) {
                    checkValue( oneRangeType, ( (FormulaRange)( ( (Object[])value )[i] ) ).getFrom(), context );
                    checkValue( oneRangeType, ( (FormulaRange)( ( (Object[])value )[i] ) ).getTo(), context );
                }
            } else {
                checkValue( oneRangeType, ( (FormulaRange)value ).getFrom(), context );
                checkValue( oneRangeType, ( (FormulaRange)value ).getTo(), context );
            }
            return;
        }
        // Type 6 rejects currency numbers while 7 accepts any Number. Type 15 accepts
        // java.util.Date and therefore also its subclasses java.sql.Date and java.sql.Time. Any
        // type not listed fails.
        boolean ok = false;
        switch( targetType ) {
        case 6:
            ok = ( ( value instanceof Number ) && !FormulaNumber.isCurrency( value ) );
            break;
        case 7:
            ok = ( value instanceof Number );
            break;
        case 8:
            ok = ( value instanceof Boolean );
            break;
        case 9:
            ok = ( value instanceof Date );
            break;
        case 10:
            ok = ( value instanceof Time );
            break;
        case 11:
            ok = ( value instanceof String );
            break;
        case 15:
            ok = ( value instanceof java.util.Date );
            break;
        default:
            break;
        }
        if( !ok ) {
            throw AstFactory.typeMismatchVariableError( target.getValueType( context ), value, this );
        }
    }

    @Override
    public Object eval( EvalContext context ) throws ReportException {
        // With null behaviour 2, a missing target or value is reported as NullValueOccurred before
        // anything is evaluated.
        if( context.getNullBehavior() == 2 ) {
            if( target == null ) {
                throw ErrorCodeException.create( ReportErrorCode.NullValueOccurred,
                    AstFactory.positionOf( target, position ) );
            }
            if( value == null ) {
                throw ErrorCodeException.create( ReportErrorCode.NullValueOccurred,
                    AstFactory.positionOf( value, position ) );
            }
        }

        inferTypes( context );
        switch( getMode() ) {
        case VALUE: {
            Object result = AstFactory.evaluateWithDebug( value, position, lastValueType, context );
            int variableType = target.getValueType( context );
            checkValue( variableType, result, context );
            // An array variable always ends up holding an Object[]. A single value becomes a
            // one-element array.
            if( FormulaEvaluator.isArray( variableType ) && (!( result instanceof Object[] )) ) {
                result = new Object[] {result};
            }
            target.setValue( result, context );
            return result;
        }
        case REDIM: {
            // This is the length before any reinitialize below. It bounds how many elements
            // preserve copies.
            int oldSize = ( (Object[])target.getValue( context ) ).length;
            int size = ( (Number)AstFactory.evaluateWithDebug( value, position, lastValueType, context ) ).intValue();
            if( size < 0 ) {
                throw new NumberFormatException( "array dimension negative" + size );
            }
            Object[] n = new Object[size];
            // Clearing 0x100 (the array flag) gives the element type. New slots get its default
            // unless that default is AstNode.NULL.
            Object type = AstFactory.defaultValueFor( target.getValueType( context ) & ~0x100, position,
                true, context );
            if( type != AstNode.NULL ) {
                // Fill the new array with the default value of the element type
                Arrays.fill( n, type );
            }
            if( preserve ) {
                // keep the existing elements
                int limit = Math.min( oldSize, size );
                if( limit > 0 ) {
                    System.arraycopy( target.getValue( context ), 0, n, 0, limit );
                }
            } else {
                /*
                 * Temporarily swap the parameter of the variable to reinitialize it, then restore the old parameter.
                 */
                Evaluable oldParameter = target.getParameter( context );
                // reinitialize sees the new size expression as its parameter. The old parameter is
                // restored so later evaluations are unaffected, and the reinitialized value is kept.
                target.setParameter( value, context );
                target.reinitialize( context );
                target.setParameter( oldParameter, context );
                return target.getValue( context );
            }
            target.setValue( n, context );
            return n;
        }
        case SUBSCRIPT: {
            Object newValue = AstFactory.evaluateWithDebug( value, position, lastValueType, context );

            // An array without an index replaces the whole variable instead of one element.
            if( newValue instanceof Object[] && index == null ) {
                // Assign new array to variable.
                target.setValue( newValue, context );
            } else {

                if( index == null ) {
                    throw FormulaException.create( ReportErrorCode.ArrayIndexReq, position );
                }
                // The index is evaluated as type 6, matching the check in getValueType. Formula
                // indexes are 1-based: index 1 writes element 0, and errors report the 1-based
                // number.
                int position2 = ( (Number)AstFactory.evaluateWithDebug( index, position, 6,
                    context ) ).intValue() - 1;
                if( position2 < 0 ) {
                    throw FormulaException.create( ReportErrorCode.ArrayIndexOOB, position, position2 + 1 );
                }

                // If the array is too short, reinitialize the variable and check again.
                if( target.getValue( context ) != null && ( (Object[])target.getValue( context ) ).length - 1 < position2 ) {
                    target.reinitialize( context );
                    if( target.getValue( context ) != null && ( (Object[])target.getValue( context ) ).length - 1 < position2 ) {
                        throw FormulaException.create( ReportErrorCode.ArrayIndexOOB, position, position2 + 1 );
                    }
                }

                ( (Object[])target.getValue( context ) )[position2] = newValue;
            }
            return newValue;
        }
        default:
            break;
        }
        return null;
    }

    @Override
    public int getValueType( EvalContext context ) throws ReportException {
        if( target == null ) {
            throw AstFactory.createFormulaExceptionWithoutArgs( ReportErrorCode.VariableRequired, this );
        }
        // Without a value expression, the type remembered in lastValueType stands in for it.
        if( value == null && lastValueType == Integer.MIN_VALUE ) {
            throw AstFactory.createFormulaExceptionWithoutArgs( ReportErrorCode.ExpressionRequired, this );
        }
        inferTypes( context );
        // Marks the full check as done so optimizeNode only repeats the cheap inferTypes.
        typeChecked = true;
        int vartype = target.getValueType( context );

        target.resolve( context );

        int valueType;
        if( value != null ) {
            valueType = value.getValueType( context );
            lastValueType = valueType;
        } else {
            valueType = lastValueType;
        }
        switch( mode ) {
        case VALUE:
            // For these target types the variable adopts the value's type.
            if( vartype == 0 || vartype == -1 || vartype == 16384 ) {
                target.setValueType( valueType, context );
                return valueType;
            }
            if( vartype == valueType ) {
                return vartype;
            }
            // An array value may only go into an array variable, and both sides must agree on
            // being a range.
            if( (FormulaEvaluator.isArray( vartype ) || !FormulaEvaluator.isArray( valueType )) && FormulaEvaluator.isRange( vartype ) == FormulaEvaluator.isRange( valueType ) ) {
                // compare the base types without the array and range flags
                int baseVartype = vartype & ~0x180;
                int baseValueType = valueType & ~0x180;
                // Allowed widenings on the base type: 6 into 7, 10 or 9 into 15, and an array with
                // no element type into any array.
                if( baseValueType == baseVartype || baseVartype == 7 && baseValueType == 6
                        || baseVartype == 15 && baseValueType == 10
                        || baseVartype == 15 && baseValueType == 9
                        || ( FormulaEvaluator.isArray( vartype ) && FormulaEvaluator.isArray( valueType ) && baseValueType == 0 ) ) { // array without element type
                    // Later evaluations pass lastValueType to evaluateWithDebug, so the value is
                    // evaluated as the variable's type.
                    lastValueType = vartype;
                } else {
                    throw AstFactory.createFormulaException( ReportErrorCode.ArrayRangeTypeRequired, value,
                        new Object[] {FormulaEvaluator.getValueTypeString( target.getValueType( context ) )} );
                }
            } else {
                throw AstFactory.createFormulaException( ReportErrorCode.ArrayRangeTypeRequired, value,
                    new Object[] {FormulaEvaluator.getValueTypeString( target.getValueType( context ) )} );
            }
            return vartype;
        case REDIM:
            lastValueType = vartype;
            return vartype;
        case SUBSCRIPT:
            if( index != null && index.getValueType( context ) != 6 ) {
                throw AstFactory.createFormulaExceptionWithoutArgs( ReportErrorCode.ArrayIndexMustBeNumeric, index );
            }
            if( FormulaEvaluator.isArray( vartype ) ) {
                // An element must match the array's element type exactly. The widenings allowed
                // for VALUE do not apply here.
                if( valueType == vartype - 256 ) { // value type matches array base type?
                    return valueType;
                }
                throw AstFactory.createFormulaException( ReportErrorCode.ArrayValueRequired, this,
                    new Object[] {FormulaEvaluator.getValueTypeString( vartype - 256 ) + "is required."} );
            }
            throw AstFactory.createFormulaExceptionWithoutArgs( ReportErrorCode.IndexWithoutArray, value );
        default:
            break;
        }
        return -1;
    }

    @Override
    public void checkContext( EvalContext context, int contextType ) throws ReportException {
        if( value != null ) {
            value.checkContext( context, contextType );
        }
    }

    @Override
    public int getEvaluateTime( EvalContext context ) throws ReportException {
        int targetET = 0;
        if( target != null ) {
            targetET = target.getEvaluateTime( context );
        }
        int valueET = 0;
        if( value != null ) {
            valueET = value.getEvaluateTime( context );
        }
        int indexET = 0;
        if( index != null ) {
            indexET = index.getEvaluateTime( context );
        }

        // The assignment can be evaluated only as late as its latest part.
        return Math.max( Math.max( targetET, valueET ), indexET );
    }

    @Override
    public String toString() {
        switch( mode ) {
        case VALUE:
            return "(" + target + " := " + value + ")";
        case REDIM:
            return "(" + target + " := DIM " + value + ":" + preserve + ")";
        case SUBSCRIPT:
            return "(" + target + "[" + index + "] := " + value + ")";
        default:
            return super.toString();
        }
    }

    @Override
    public String toSql( EvalContext context, SqlSyntax syntax, boolean groupingFields, boolean topLevel ) throws ReportException {
        // Assignments have no SQL form, so conversion always fails.
        throw AstFactory.createConversionFailure( getPosition() );
    }

    @Override
    Evaluable optimizeNode( EvalContext context ) throws ReportException {
        /*
         * Detect the types once before the children are optimized.
         */
        if( typeChecked || context.isOptimized() ) {
            inferTypes( context );
        } else {
            // The full type check runs once, before optimizing, and only if it has not run and the
            // context is not yet optimized.
            getValueType( context );
        }
        // This requires a non-null value.
        value = value.optimize( context );
        if( index != null ) {
            index = index.optimize( context );
        }
        return this;
    }

    @Override
    Expression copy() {
        // This constructor sets mode to SUBSCRIPT, so mode must be copied afterwards or a VALUE or
        // REDIM copy would change behaviour. lastValueType and typeChecked are copied so the copy
        // skips type checks already done.
        AssignmentNode copy = new AssignmentNode( target, value, index, position );
        copy.preserve = preserve;
        copy.lastValueType = lastValueType;
        copy.mode = mode;
        copy.typeChecked = typeChecked;
        return copy;
    }

    @Override
    public void setReferencing( EvalContext context ) throws ReportException {
        if( target != null ) {
            target.setReferencing( context );
        }
        if( value != null ) {
            value.setReferencing( context );
        }
        if( index != null ) {
            index.setReferencing( context );
        }
    }

    @Override
    public SourcePosition getPosition() {
        return position;
    }

    @Override
    public void setPosition( SourcePosition p ) {
        position = p;
    }

    public NamedVariable getTarget() {
        return target;
    }

    public Evaluable getValue() {
        return value;
    }

    @Override
    public AstNode[] getChildren() {
        List<AstNode> children = new ArrayList<AstNode>();
        // The target is added even when null. value and index only when they are AstNodes.
        children.add( target );
        if( value instanceof AstNode ) {
            children.add( (AstNode)value );
        }
        if( index instanceof AstNode ) {
            children.add( (AstNode)index );
        }
        return children.toArray( new AstNode[children.size()] );
    }

    public AssignMode getMode() {
        return mode;
    }

}
