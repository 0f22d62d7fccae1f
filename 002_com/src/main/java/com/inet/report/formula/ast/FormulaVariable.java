package com.inet.report.formula.ast;

import com.inet.report.FormulaField;
import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.EvalContext;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaEnvironment;
import com.inet.report.formula.ValueTypes;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Manage the Values in local formula variables.<br>
 */
public class FormulaVariable extends Expression implements Variable, Serializable {

    private int valueType;

    private final String name;

    private Object value;

    private boolean array;

    private Evaluable arraySize;

    private final int scope;

    private boolean referenced = false; // set by markReferenced

    private ArrayList<FormulaField> referencingFields = new ArrayList<FormulaField>();

    private boolean assigned;

    /**
     * Creates a new {@link FormulaVariable} with the given <code>valueType</code> and <code>name</code>.
     * 
     * @param valueType valueType of the variable
     * @param name of the variable
     * @param array Shows if it is an array
     * @param scope of the Variable
     * @throws IllegalArgumentException if the given <code>valueType</code> is not allowed
     */
    public FormulaVariable( int valueType, String name, boolean array, int scope ) {
        super( null ); // no environment is needed
        this.array = array;
        this.valueType = valueType;
        this.name = name;
        this.scope = scope;
        // the flags 0x100 and 0x80 are not part of the base type
        switch( valueType & ~0x100 & ~0x80 ) {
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
                throw new IllegalArgumentException( "The value type " + (valueType & ~0x100 & ~0x80) + " cannot be used for variables" );
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.formula.ast.FormulaElement#eval(com.inet.report.formula.EvalContext)
     */
    @Override
    public Object eval( EvalContext rec ) throws ReportException {
        // Array values are returned as a fresh shallow copy, so callers cannot change the stored
        // array, though the elements are shared. A scalar stored in an array variable is wrapped
        // as a one-element array.
        if( array && value != null ) {
            if( value instanceof Object[] ) {
                boolean firstTry = true;
                while( true ) {
                    // An empty array triggers one reset, which may evaluate arraySize to a
                    // non-zero length; if it is still empty, an empty array is returned.
                    if( ((Object[])value).length > 0 ) {
                        Object[] array = new Object[((Object[])value).length];
                        System.arraycopy( value, 0, array, 0, array.length );
                        return array;
                    }
                    if( !firstTry ) {
                        break;
                    }
                    firstTry = false;
                    reset( rec ); // an empty array is reset once before an empty result is returned
                }
                return new Object[0];
            }
            return new Object[]{ value };
        }
        return value;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.formula.ast.FormulaElement#getValueType(com.inet.report.formula.EvalContext)
     */
    @Override
    public int getValueType( EvalContext rec ) {
        return valueType;
    }

    /**
     * Reset the content of this variable. All values are set to default values.<br>
     * 
     * @param rec Evaluation context to evaluate arrays
     * @throws ReportException If an optional array size result cannot be converted to int
     */
    @SuppressWarnings( "boxing" )
    @Override
    public void reset( EvalContext rec ) throws ReportException {
        assigned = false;
        // Every listed base type gets a non-null default; 16384 and any other type fall to null.
        switch( valueType & ~0x100 & ~0x80 ) {
            case 0:
                value = "";
                break;
            case 6:
                value = DefaultValueNode.NUMBER_ZERO;
                break;
            case 7:
                value = DefaultValueNode.CURRENCY_ZERO;
                break;
            case 8:
                value = Boolean.FALSE;
                break;
            case 9:
                value = DefaultValueNode.DATE_ZERO;
                break;
            case 10:
                value = DefaultValueNode.TIME_ZERO;
                break;
            case 11:
                value = "";
                break;
            case 15:
                value = DefaultValueNode.TIMESTAMP_ZERO;
                break;
            default:
                value = null;
                break;
        }
        // For range types the default becomes a closed range with the default value at both ends.
        if( ValueTypes.isRangeType( valueType ) ) {
            value = new PositionedRange( value, value, true, true, new FormulaEnvironment( 0, 0, 0, 0 ) );
        }
        if( array ) {
            int size = 0;
            if( arraySize != null ) {
                // A null size gives an empty array; every slot holds the same default instance.
                // For example, size 3 of type 6 gives three references to NUMBER_ZERO.
                Number length = (Number)arraySize.eval( rec );
                if( length != null ) {
                    size = length.intValue();
                }
            }
            Object[] set = new Object[size];
            for( int i = 0; i < size; i++ ) {
                set[i] = value;
            }
            value = set;
            // The array flag 256 is added only when the type is below 256, so a type that already
            // carries it is not raised again. For example, 6 becomes 262.
            if( valueType < 256 ) { // the type has to be always an array
                valueType += 256;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkContext( EvalContext rec, int contextFlags ) throws ReportException {
        if( arraySize != null ) {
            arraySize.checkContext( rec, contextFlags );
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.formula.ast.FormulaElement#getEvaluateTime(com.inet.report.formula.EvalContext)
     */
    @Override
    public int getEvaluateTime( EvalContext rec ) throws ReportException {
        // Only scope 2 makes a variable late, and evaluate time 2 also stops it from being
        // converted to SQL.
        if( scope == 2 ) {
            return 2;
        }
        return 0;
    }

    @Override
    public String toString() {
        return name;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.formula.ast.FormulaElement#toSql(com.inet.report.formula.EvalContext, com.inet.report.database.sql.SqlSyntax,
     * boolean, boolean)
     */
    @Override
    public String toSql( EvalContext context, SqlSyntax syntax, boolean logical, boolean negation ) throws ReportException {
        if( getEvaluateTime( context ) != 0 ) {
            throw new ReportException( "Use of variables is not executable on the database.", -150 );
        }
        // A variable of scope other than 2 is inlined into SQL as a literal holding its current
        // value.
        return new LiteralNode( value, valueType, getPosition() ).toSql( context, syntax, logical, negation );
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.formula.ast.Expression#optimizeNode(com.inet.report.formula.EvalContext)
     */
    @Override
    Evaluable simplify( EvalContext rec ) throws ReportException {
        return this;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.formula.ast.Expression#copy()
     */
    @Override
    Expression copy() {
        // Copies share this single instance, so values set through one copy are visible through
        // all of them.
        return this; // A variable has only one instance
    }

    @Override
    public void setReferencing( EvalContext rec ) throws ReportException {
        if( arraySize == null ) {
            return;
        }
        arraySize.setReferencing( rec );
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.formula.ast.Variable#setValueType(int, com.inet.report.formula.EvalContext)
     */
    @Override
    public void setValueType( int type, EvalContext rec ) {
        // Only the type field changes; the current value is not converted or reset.
        this.valueType = type;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.formula.ast.Variable#getName()
     */
    @Override
    public String getName() {
        return name;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.formula.ast.Variable#setValue(java.lang.Object, com.inet.report.formula.EvalContext)
     */
    @Override
    public void setValue( Object value, EvalContext rec ) {
        // Any assignment, including one with null, marks the variable as assigned until the next
        // reset.
        assigned = true;
        this.value = value;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.formula.ast.Variable#getValue(com.inet.report.formula.EvalContext)
     */
    @Override
    public Object getValue( EvalContext rec ) {
        return value;
    }

    /**
     * Checks if the Variable is an array. Should use getValueType later
     * 
     * @return true if it is an array
     */
    public boolean isArray() {
        return array;
    }

    /**
     * Sets the Size of the array.
     * 
     * @param array Integer Evaluable
     * @param rec Evaluation context
     */
    @Override
    public void setArraySize( Evaluable array, EvalContext rec ) {
        this.arraySize = array;
    }

    /**
     * Gets the Size of the array.
     * 
     * @param rec Evaluation context
     * @return Evaluable with size of the array
     */
    @Override
    public Evaluable getArraySize( EvalContext rec ) {
        return arraySize;
    }

    /**
     * Returns the scope of this variable.
     * 
     * @return the scope
     */
    public int getScope() {
        return scope;
    }

    /**
     * A List of the {@link FormulaField} which are related to this {@link FormulaVariable}.
     * 
     * @return List of the {@link FormulaField}
     */
    public ArrayList<FormulaField> getReferencingFields() {
        return referencingFields;
    }

    /**
     * Checks if this {@link FormulaVariable} was marked as referenced.
     * 
     * @return true if the variable was marked as referenced
     */
    public boolean isReferenced() {
        return referenced;
    }

    /**
     * True when the variable was initialized by an assignment.
     * 
     * @return true when assigned.
     */
    public boolean isAssigned() {
        return assigned;
    }

    @Override
    public void markReferenced( EvalContext rec ) {
        referenced = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaElement[] getChildren() {
        return null;
    }

}
