/*
 * Holds a formula variable's declared type, name, scope and current value, and acts as the
 * assignment target for formula statements. prepare resets the value to a per-type default and,
 * for arrays, builds an array sized by the size expression. setValue stores a value and marks it
 * assigned, while prepare clears that mark. Nodes are shared rather than copied, and equality is
 * identity, so each instance is one distinct storage slot.
 */
package com.inet.report.formula.ast;

import com.inet.report.FormulaField;
import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.EvaluationContext;
import com.inet.report.formula.Expression;
import com.inet.report.formula.FormulaEvaluator2;
import com.inet.report.formula.SourceLocation;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A variable of a formula.
 *
 */
public class VariableNode extends FormulaNode implements Assignable, Serializable {

    private int valueType;

    private final String name;

    private Object value;

    private boolean array;

    private Expression sizeExpression;

    private final int scope;

    private boolean referenced = false;

    private ArrayList<FormulaField> formulaFields = new ArrayList<FormulaField>();

    private boolean assigned;

    /**
     * @param type
     *            the value type
     * @param name
     *            the name of the variable
     * @param array
     *            true if the variable is an array
     * @param scope
     *            the scope of the variable
     */
    public VariableNode( int type, String name, boolean array, int scope ) {
        // A variable node has no source position of its own.
        super( null );
        this.array = array;
        // The stored type keeps its flag bits; only the validation below ignores them.
        valueType = type;
        this.name = name;
        this.scope = scope;
        // strip the flags from the type
        type &= ~0x100;
        // Example: type 0x106 is reduced to 6 and accepted, while any base type not listed below
        // raises IllegalArgumentException.
        type &= ~0x80;
        switch( type ) {
            case 0:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 15:
            case 16384:
                break;
            default:
                throw new IllegalArgumentException( "The value type " + type + " cannot be used for variables" );
        }
    }

    @Override
    public Object eval( EvaluationContext formula ) throws ReportException {
        // Array reads return a fresh copy, so callers cannot change the stored array. A non-array
        // value in an array variable is returned wrapped in a one-element array.
        if( array && value != null ) {
            if( value instanceof Object[] ) {
                boolean load = true;
                // an empty array is initialized once more before it is returned
                while( true ) {
                    if( ( (Object[])value ).length > 0 ) {
                        break;
                    }
                    // The toggle allows exactly one prepare call. If the array is still empty
                    // afterwards, the second pass breaks and an empty copy is returned.
                    load = !load;
                    if( load ) {
                        break;
                    }
                    prepare( formula );
                }
                Object[] result = new Object[( (Object[])value ).length];
                System.arraycopy( value, 0, result, 0, result.length );
                return result;
            }
            return new Object[] { value };
        }
        return value;
    }

    @Override
    public int getValueType( EvaluationContext formula ) {
        return valueType;
    }

    @Override
    public void prepare( EvaluationContext formula ) throws ReportException {
        assigned = false;
        // The default depends on the base type with the flag bits removed. Types 0 and 11 start as
        // an empty string, and any other type starts as null.
        switch( valueType & ~0x100 & ~0x80 ) {
            case 0:
            case 11:
                value = "";
                break;
            case 6:
                value = TypedNullNode.NULL_NUMBER;
                break;
            case 7:
                value = TypedNullNode.NULL_CURRENCY;
                break;
            case 8:
                value = Boolean.FALSE;
                break;
            case 9:
                value = TypedNullNode.NULL_DATE;
                break;
            case 10:
                value = TypedNullNode.NULL_TIME;
                break;
            case 15:
                value = TypedNullNode.NULL_DATETIME;
                break;
            default:
                value = null;
        }
        if( FormulaEvaluator2.isRange( valueType ) ) {
            // For range types, the default becomes an inclusive range whose two bounds are both
            // that default.
            value = new BetweenNode( value, value, true, true, new SourceLocation( 0, 0, 0, 0 ) );
        }
        if( !array ) {
            return;
        }
        int size = 0;
        if( sizeExpression != null ) {
            // The size expression must evaluate to a Number. A null result or no expression gives
            // an empty array.
            Number number = (Number)sizeExpression.eval( formula );
            if( number != null ) {
                size = number.intValue();
            }
        }
        Object[] newValue = new Object[size];
        for( int i = 0; i < size; i++ ) {
            // Every slot refers to the same default object.
            newValue[i] = value;
        }
        value = newValue;
        // Adds the 0x100 flag to mark the type as an array, for example 6 becoming 262. A type
        // that already reaches 256 is left unchanged.
        if( valueType < 256 ) {
            valueType += 256;
        }
    }

    @Override
    public void checkContext( EvaluationContext formula, int formulaType ) throws ReportException {
        if( sizeExpression != null ) {
            sizeExpression.checkContext( formula, formulaType );
        }
    }

    @Override
    public int getEvaluateTime( EvaluationContext formula ) throws ReportException {
        // Only scope 2 gives evaluate time 2. Every other scope gives 0, and only a variable with
        // time 0 can be turned into SQL.
        if( scope == 2 ) {
            return 2;
        }
        return 0;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public String toSql( EvaluationContext formula, SqlSyntax syntax, boolean isPlaceholder, boolean isTopLevel )
            throws ReportException {
        if( getEvaluateTime( formula ) != 0 ) {
            throw new ReportException( "Use of variables is not executable on the database.", -150 );
        }
        // The current value is emitted as if it were a constant of the variable's type.
        ConstantNode cn = new ConstantNode( value, valueType, getPosition() );
        return cn.toSql( formula, syntax, isPlaceholder, isTopLevel );
    }

    @Override
    Expression optimize4( EvaluationContext formula ) throws ReportException {
        return this;
    }

    @Override
    FormulaNode copy() {
        // Copies of a formula tree share this node, and with it the variable's value.
        return this;
    }

    @Override
    public void setReferencing( EvaluationContext formula ) throws ReportException {
        if( sizeExpression == null ) {
            return;
        }
        sizeExpression.setReferencing( formula );
    }

    @Override
    public void setValueType( int valueType, EvaluationContext formula ) {
        int old = this.valueType;
        this.valueType = valueType;
        // Re-preparing happens only on a real type change and discards the current value. A
        // ReportException from prepare, for example from the size expression, is dropped, so the
        // caller sees no error.
        if( old != valueType ) {
            try {
                prepare( formula );
            } catch( ReportException e ) {
                // ignore
            }
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setValue( Object value, EvaluationContext formula ) {
        // The assigned mark stays set until the next prepare.
        assigned = true;
        this.value = value;
    }

    @Override
    public Object getValue( EvaluationContext formula ) {
        return value;
    }

    /**
     * is array
     *
     * @return true if the variable is an array
     */
    public boolean isArray() {
        return array;
    }

    @Override
    public void setExpression( Expression number, EvaluationContext formula ) {
        sizeExpression = number;
    }

    @Override
    public Expression getExpression( EvaluationContext formula ) {
        return sizeExpression;
    }

    /**
     * @return the scope
     */
    public int getScope() {
        return scope;
    }

    /**
     * @return the formulaFields
     */
    public ArrayList<FormulaField> getFormulaFields() {
        return formulaFields;
    }

    /**
     * @return the referenced
     */
    public boolean isReferenced() {
        return referenced;
    }

    /**
     * @return the assigned
     */
    public boolean isAssigned() {
        return assigned;
    }

    @Override
    public void reset( EvaluationContext formula ) {
        // Reset leaves the value untouched; it only sets the flag that isReferenced reports.
        referenced = true;
    }

    @Override
    public ChildNode[] getChildNodes() {
        return null;
    }

    @Override
    public int hashCode() {
        // Consistent with identity equality, since one instance always gives the same hash.
        // Example: a name in scope 2 hashes to three times the name's hash.
        return name.hashCode() * ( scope + 1 );
    }

    @Override
    public boolean equals( Object obj ) {
        // Two variables with the same name and scope are still different keys, as in the
        // saved-values map of UserFunctionCall.
        return obj == this;
    }

}
