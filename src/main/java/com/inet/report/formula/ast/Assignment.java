package com.inet.report.formula.ast;

import com.inet.report.FormulaRange;
import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.Formula;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.IFormulaRunner;
import com.inet.report.formula.Position;
import com.inet.report.formula.number.FormulaNumber;
import com.inet.report.i18n.ErrorCode;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;
import java.util.List;

/**
 * Eine Zuweisung eines Ausdrucks an eine Variable.
 */
public class Assignment extends EvaluableBase implements Serializable {

    private static enum AssignmentType {
        WERT,  REDIM, ARRAY
    }

    /** the variable */
    private IVariable variable;

    /** the expression */
    private Evaluable ausdruck;

    /** the current value of the expression */
    private Object value;

    /** the type of the assignment */
    private AssignmentType type = AssignmentType.WERT;

    /** is parameter for redim */
    private boolean preserve;

    /** the array index if the assignment is a arraymember assignment */
    private Evaluable index;

    /** the text position */
    private Position position;

    /** the recent evaluated expression type, Integer.MIN_VALUE if not yet known */
    private int recentAusdruckValueType = Integer.MIN_VALUE;

    private boolean typeCached = false;

    /**
     * Creates s aissignment x := <i>ausdruck</i>. Refer x to create the basis variable.
     * @param variable the variable
     * @param ausdruck the expression
     * @param position the text-position
     */
    public Assignment( IVariable variable, Evaluable ausdruck, Position position ) {
        super(position);
        this.variable = variable;
        this.ausdruck = ausdruck;
        this.position = position;
    }

    /**
     * Creates a dim-assignment x := DIM <i>ausdruck</i>.
     * @param variable the variable
     * @param ausdruck the expression
     * @param position the text-position
     * @param preserve whether the existing values are kept
     */
    public Assignment( IVariable variable, Evaluable ausdruck, boolean preserve, Position position ) {
        this( variable, ausdruck, position );
        type = AssignmentType.REDIM;
        this.preserve = preserve;
    }

    /**
     * Creates an assignment of an array-member x[index] := <i>ausdruck</i>.
     * @param variable the basis variable
     * @param ausdruck the expression
     * @param index the index
     * @param position the text-position
     */
    public Assignment( IVariable variable, Evaluable ausdruck, Evaluable index, Position position ) {
        this( variable, ausdruck, position );
        type = AssignmentType.ARRAY;
        this.index = index;
    }

    /**
     * Validate the type of the variable. Set the variable type if it is not defined.
     * 
     * @param context the context
     * @return true if the variable type was not defined and has been set to the type of the expression
     * @throws ReportException
     */
    private boolean checkVariableType( IFormulaRunner context ) throws ReportException {
        // This only applies to Basic syntax. Other syntaxes leave an untyped variable for
        // getValueType to set.
        if (variable != null && context != null && context.isBasicSyntax()) {
            int varvalueType = variable.getValueType( context );
            // Both -1 and 0 count as an undefined variable type.
            if (varvalueType == -1 || varvalueType == 0) {
                variable.setValueType( ausdruck.getValueType( context ), context );
                return true;
            }
        }
        return false;
    }

    /**
     * Check the valueType of the assignment. A "null" value is assignable to every type.
     * 
     * @param valueType the value type
     * @param obj the object
     * @param context the context
     * @return true if the assignment is allowed. false if not
     * @throws ReportException if the assignment is not allowed
     */
    private boolean isAssignable( int valueType, Object obj, IFormulaRunner context ) throws ReportException {
        // the nullvalue must be compatible to any other type
        if( obj == null ) {
            // Null is assignable to every type, so no variable typing happens for a null value.
            return true;
        }
        // In Basic syntax, an untyped variable takes the expression's type here, and any value is
        // then accepted.
        if( checkVariableType( context ) ) {
            return true;
        }
        if( Formula.isRangeArray( valueType ) ) {
            // check every range of the array
            boolean check = true;
            for( int i = 0; i < ( (Object[])obj ).length; i++ ) {
                // For an array of ranges, each bound is checked against the variable's type minus
                // 384.
                int innervalueType = variable.getValueType( context ) - 384;
                // Both bounds must be assignable. Because of the short-circuit, getTo is not
                // checked once getFrom fails.
                check &= isAssignable( innervalueType, ( (FormulaRange)( (Object[])obj )[i] ).getFrom(), context )
                        && isAssignable( innervalueType, ( (FormulaRange)( (Object[])obj )[i] ).getTo(), context );
            }
            if( check ) {
                return true;
            }
            ASTUtils.throwAssignError( variable.getValueType( context ), obj, this );
            return false;
        } else if( Formula.isArray( valueType ) ) {
            // all values in the array must be compatible
            boolean check = true;
            // A single value assigned to an array variable is checked as a one-element array,
            // matching the auto-conversion allowed in getValueType.
            if( !( obj instanceof Object[] ) ) {
                Object help = obj;
                obj = new Object[1];
                ( (Object[])obj )[0] = help;
            }
            for( int i = 0; i < ( (Object[])obj ).length; i++ ) {
                // Array elements are checked against the variable's type minus 256.
                check &= isAssignable( variable.getValueType( context ) - 256, ( (Object[])obj )[i], context );
            }
            if( check ) {
                return true;
            }
            ASTUtils.throwAssignError( variable.getValueType( context ), obj, this );
            return false;
        } else if( Formula.isRange( valueType ) ) {
            // check from and tow value of the range
            boolean check = true;
            // The element type for ranges is the variable's type minus 128, and the valueType
            // parameter is overwritten with it.
            valueType = variable.getValueType( context ) - 128;
            // An Object[] here is taken as an array of FormulaRange, so each element must be a
            // range.
            if( obj instanceof Object[] ) {
                for( int i = 0; i < ( (Object[])obj ).length; i++ ) {
                    check &= isAssignable( valueType, ( (FormulaRange)( (Object[])obj )[i] ).getFrom(), context )
                            && isAssignable( valueType, ( (FormulaRange)( (Object[])obj )[i] ).getTo(), context );
                }
            } else {
                check &= isAssignable( valueType, ( (FormulaRange)obj ).getFrom(), context )
                        && isAssignable( valueType, ( (FormulaRange)obj ).getTo(), context );
            }
            if( check ) {
                return true;
            }
            ASTUtils.throwAssignError( variable.getValueType( context ), obj, this );
            return false;
        } else {
            switch( valueType ) {
                case 11:
                    if( obj instanceof String ) {
                        return true;
                    }
                    break;
                case 8:
                    if( obj instanceof Boolean ) {
                        return true;
                    }
                    break;
                case 7:
                    if( obj instanceof Number ) {
                        return true;
                    }
                    break;
                case 6:
                    // This case accepts any Number except currency values, while the case above
                    // accepts every Number.
                    if( obj instanceof Number && !FormulaNumber.isCurrency( obj ) ) {
                        return true;
                    }
                    break;
                case 15:
                    // java.util.Date also matches its java.sql.Date and Time subclasses, so this
                    // case accepts a date or a time value as well.
                    if( obj instanceof java.util.Date ) {
                        return true;
                    }
                    break;
                case 9:
                    if( obj instanceof Date ) {
                        return true;
                    }
                    break;
                case 10:
                    if( obj instanceof Time ) {
                        return true;
                    }
                    break;
            }
        }

        // Values that match no case, and value types with no case, end in an assign error.
        ASTUtils.throwAssignError( variable.getValueType( context ), obj, this );
        return false;
    }

    @Override
    public Object eval( IFormulaRunner context ) throws ReportException {
        // Under null behavior 2, a missing variable or expression is reported as a null value
        // instead of failing later with a NullPointerException.
        if( context.getNullBehavior() == 2 ) {
            if( variable == null ) {
                throw FormulaNullException.create(
                        ErrorCode.NullValueOccurred,
                        ASTUtils.getPosition( variable, position ) );
            } else if( ausdruck == null ) {
                throw FormulaNullException.create(
                        ErrorCode.NullValueOccurred,
                        ASTUtils.getPosition( ausdruck, position ) );
            }
        }
        checkVariableType( context );
        switch( type ) {
            case WERT:
                // The last known expression type is handed to the evaluation, so a type widened in
                // getValueType (for example a date accepted by a datetime variable) applies to the
                // value here too.
                value = ASTUtils.getEvalValue( ausdruck, position, recentAusdruckValueType, context );

                // isAssignable either returns true or throws through ASTUtils.throwAssignError, so
                // control only reaches the REDIM branch below if that helper returns normally.
                if( isAssignable( variable.getValueType( context ), value, context ) ) {
                    variable.setValue( value, context );
                    return value;
                }
                // falls through to the redim handling
            case REDIM:
                // make a new array
                // get the size
                int oldSize = preserve ? ( (Object[])variable.getValue( context ) ).length : 0;
                // The dimension is taken from the number's intValue, so a fractional size such as
                // 3.7 gives an array of 3 elements.
                int size = ( (Number)ASTUtils.getEvalValue( ausdruck, position, recentAusdruckValueType, context ) ).intValue();
                if( size < 0 ) {
                    throw new NumberFormatException( "array dimension negative" + size );
                }
                Object[] arr = new Object[size];
                // fill with data if preserve is true
                if( preserve ) {
                    int capacity = Math.min( oldSize, size );
                    if( capacity > 0 ) {
                        System.arraycopy( variable.getValue( context ), 0, arr, 0, capacity );
                    }
                } else {
                    // the original dim maybe make some initializations. Set the new value into
                    // the dim and eval this object again if preserve is false
                    Evaluable dim = variable.getDim( context );
                    variable.setDim( ausdruck, context );
                    variable.init( context );
                    variable.setDim( dim, context );
                    return variable.getValue( context );
                }
                // With preserve, the new array holding the copied values is stored.
                variable.setValue( arr, context );
                return arr;
            case ARRAY:
                value = ASTUtils.getEvalValue( ausdruck, position, recentAusdruckValueType, context );
                // as value an array and as index no value was set, the assignment was
                // localarray = array
                if( value instanceof Object[] && index == null ) {
                    variable.setValue( value, context );
                } else {
                    if( index == null ) {
                        throw FormulaException.create( ErrorCode.ArrayIndexReq, position );
                    }

                    // get the index value of the array
                    int iIndex = ( (Number)index.eval( context ) ).intValue() - 1;
                    if( iIndex < 0 ) {
                        throw FormulaException.create( ErrorCode.ArrayIndexOOB, position, iIndex + 1 );
                    }

                    // set the value in the array
                    if( variable.getValue( context ) != null
                            && ( (Object[])variable.getValue( context ) ).length - 1 < iIndex ) {

                        // the array is too small: initialize the variable again and check once more
                        variable.init( context );
                        if( variable.getValue( context ) != null
                                && ( (Object[])variable.getValue( context ) ).length - 1 < iIndex ) {
                            throw FormulaException.create( ErrorCode.ArrayIndexOOB, position, iIndex + 1 );
                        }
                    }

                    ( (Object[])variable.getValue( context ) )[iIndex] = value;
                }

                return value;
        }
        return null;
    }

    /**
     * Get the type of the assignment: the type of the right operand.
     * @param context the context
     * @return the type of the value
     * @throws ReportException
     */
    @Override
    public int getValueType( IFormulaRunner context ) throws ReportException {
        if( variable == null ) {
            throw ASTUtils.createFormulaException( ErrorCode.VariableRequired, this );
        }
        // The expression may be absent if an earlier call recorded its type, so the cached type
        // stands in for it.
        if( ausdruck == null && recentAusdruckValueType == Integer.MIN_VALUE ) {
            throw ASTUtils.createFormulaException( ErrorCode.ExpressionRequired, this );
        }
        checkVariableType( context );
        // Records that type checking ran, so optimizeInternal skips the throwing check later.
        typeCached = true;
        // the type of the ausdruck
        int varTyp = variable.getValueType( context );
        // Marks the variable as written even if the type check below throws.
        variable.setWasSet( context );
        int exTyp;
        if( ausdruck != null ) {
            exTyp = ausdruck.getValueType( context );
            recentAusdruckValueType = exTyp;
        } else {
            exTyp = recentAusdruckValueType;
        }
        switch( type ) {
            case WERT:
                // variable is not typed at this time (first usage)
                if( varTyp == -1 || varTyp == 0
                        || varTyp == 16384 ) {
                    variable.setValueType( exTyp, context );// set the type of the variable global
                    return exTyp;
                }

                // if the type is valid into the variable and is the same type as the ausdruck is
                if( varTyp == exTyp ) {
                    return varTyp;
                }

                // numeric expression of type 6 is accepted by a variable of type 7
                if( varTyp == 7 && exTyp == 6 ) {
                    recentAusdruckValueType = 7;
                    return 7;
                }

                if( varTyp == 15 && ( exTyp == 10 || exTyp == 9 ) ) {
                    // if the varType is a datetime and the ausdrucks is time or date
                    recentAusdruckValueType = 15;
                    return 15;
                }

                // both sides are arrays
                if( Formula.isArray( varTyp ) && Formula.isArray( exTyp ) ) {
                    if( varTyp - 256 == 7 && exTyp - 256 == 6 ) {
                        recentAusdruckValueType = 263;
                        return 263;
                    } else if( varTyp - 256 == exTyp - 256 || exTyp == 256
                            || varTyp - 256 == 15 && ( exTyp - 256 == 10 || exTyp - 256 == 9 ) ) {
                        recentAusdruckValueType = varTyp;
                        return varTyp;
                    }
                } else {
                    // Because && binds tighter than ||, the second condition does not require
                    // varTyp to be an array.
                    if( Formula.isArray( varTyp ) && ( varTyp - 256 ) == exTyp || ( varTyp - 256 ) == 7
                            && exTyp == 6 ) {
                        // if the varType is a array and the ausdruck has the type of the array
                        // autoconvert the ausdruck into the array
                        recentAusdruckValueType = varTyp;
                        return varTyp;
                    } else if( Formula.isRange( varTyp ) ) {
                        if( ( varTyp - 128 == 7 ) && ( exTyp - 128 == 6 ) ) {
                            recentAusdruckValueType = varTyp;
                            return varTyp;
                        } else if( ( varTyp - 128 == 15 )
                                && ( ( exTyp - 128 == 9 ) || ( exTyp - 128 == 10 ) ) ) {
                            recentAusdruckValueType = varTyp;
                            return varTyp;
                        }
                    }
                }
                // not match the other cases so give a typ error of the assignment
                throw ASTUtils.createFormulaException(
                        ErrorCode.ArrayRangeTypeRequired,
                        ausdruck,
                        Formula.getValueTypeString( variable.getValueType( context ) ) );

            case REDIM:
                // Redim keeps the variable's type, and the size expression's type is not checked
                // here.
                recentAusdruckValueType = varTyp;
                return varTyp;
            case ARRAY:
                // The index must have type 6. Without an index, only the array and value types are
                // checked.
                if( index != null && index.getValueType( context ) != 6 ) {
                    throw ASTUtils.createFormulaException( ErrorCode.ArrayIndexMustBeNumeric, index );
                }
                if( Formula.isArray( varTyp ) ) {
                    if( exTyp != varTyp - 256 ) {
                        throw ASTUtils.createFormulaException(
                                ErrorCode.ArrayValueRequired,
                                this,
                                Formula.getValueTypeString( varTyp - 256 ) + "is required." );
                    }
                } else {
                    throw ASTUtils.createFormulaException( ErrorCode.IndexWithoutArray, ausdruck );
                }
                return exTyp;
        }
        return -1;
    }

    @Override
    public void checkContext( IFormulaRunner context, int forbiddentypes ) throws ReportException {
        if( ausdruck != null ) {
            ausdruck.checkContext( context, forbiddentypes );
        }
    }

    @Override
    public int getEvaluateTime( IFormulaRunner context ) throws ReportException {
        int variableTime = 0;
        int expressionTime = 0;
        int indexTime = 0;
        if( variable != null ) {
            variableTime = variable.getEvaluateTime( context );
        }
        if( ausdruck != null ) {
            expressionTime = ausdruck.getEvaluateTime( context );
        }
        if( index != null ) {
            indexTime = index.getEvaluateTime( context );
        }
        // The assignment is evaluated at the latest time that any of its parts needs.
        return Math.max( Math.max( variableTime, expressionTime ), indexTime );
    }

    /**
     * toString-Methode.
     * @return the string representation of this object
     */
    @Override
    public String toString() {
        switch( type ) {
            case ARRAY:
                return "(" + variable + "[" + index + "] := " + ausdruck + ")";
            case WERT:
                return "(" + variable + " := " + ausdruck + ")";
            case REDIM:
                return "(" + variable + " := DIM " + ausdruck + ":" + preserve + ")";
            default:
                return super.toString();
        }
    }

    @Override
    public String toSql( IFormulaRunner context, SqlSyntax syntax, boolean isCorrect, boolean prependExistingCall )
            throws ReportException {
        // Assignments have no SQL form, so translation always fails.
        throw ASTUtils.createSQLError( getPosition() );
    }

    @Override
    Evaluable optimizeInternal( IFormulaRunner context ) throws ReportException {
        // The full type check with its exceptions runs only once, and only when the default null
        // behavior is off. Otherwise only Basic variable typing is done.
        if( typeCached || context.isDefaultNullBehavior() ) {
            checkVariableType( context );
        } else {
            getValueType( context ); // do the exception throwing
        }
        // ausdruck must be non-null here, unlike eval and checkContext, which guard against null.
        ausdruck = ausdruck.optimize( context );
        if( index != null ) {
            index = index.optimize( context );
        }
        return this;
    }

    @Override
    EvaluableBase duplicate() {
        // Using the index constructor sets type to ARRAY, so the original type is copied over
        // afterwards. The variable and expressions are shared, not duplicated.
        Assignment copy = new Assignment( variable, ausdruck, index, position );
        copy.preserve = preserve;
        copy.recentAusdruckValueType = recentAusdruckValueType;
        copy.type = type;
        copy.typeCached = typeCached;
        copy.value = value;
        return copy;
    }

    @Override
    public void setReferencing( IFormulaRunner formula ) throws ReportException {
        if( variable != null ) {
            variable.setReferencing( formula );
        }
        if( ausdruck != null ) {
            ausdruck.setReferencing( formula );
        }
        if( index != null ) {
            index.setReferencing( formula );
        }
    }

    @Override
    public Position getPosition() {
        return position;
    }

    @Override
    public void setPosition( Position pos ) {
        position = pos;
    }

    /**
     * @return der Variable.
     */
    public IVariable getVariable() {
        return variable;
    }

    /**
     * @return the expression
     */
    public Evaluable getExpression() {
        return ausdruck;
    }

    @Override
    public EvaluableInternal[] getParameters() {
        List<EvaluableInternal> list = new ArrayList<>();
        // The variable is always listed, even when it is null. The expression and index are listed
        // only if they are EvaluableInternal.
        list.add( variable );
        if( ausdruck instanceof EvaluableInternal ) {
            list.add( (EvaluableInternal)ausdruck );
        }
        if( index instanceof EvaluableInternal ) {
            list.add( (EvaluableInternal)index );
        }
        return list.toArray( new EvaluableInternal[list.size()] );
    }
}
