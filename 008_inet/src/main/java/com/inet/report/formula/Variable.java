package com.inet.report.formula;

import com.inet.report.Database;
import com.inet.report.FormulaField;
import com.inet.report.ReportContext2;
import com.inet.report.ReportException;

import java.io.Serializable;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * The evaluation-time representation of a variable.
 */
public class Variable implements LocatedFormula, Serializable {

    private int valueType;

    private final String name;

    /**
     * the array property must be readonly
     */
    private boolean array;

    /**
     * The value of this variable. Set by setValue call.
     */
    private Object value;

    /**
     * A flag to indicate whether the value has been initialized or not. Set by setValue call or
     * initialize method.
     */
    private boolean initialized = false;

    /**
     * The node used to initialize this variable.
     */
    private FormulaNode initializer;

    /**
     * The scope of this variable.
     */
    private final int scope;

    /**
     * The references to this variable.
     */
    private ArrayList references = new ArrayList();

    private TextRange position;

    /**
     * Constructs a VM variable.
     * @param valuetype the variable type
     * @param name the name of the variable
     * @param isArray true, when the variable is a array
     * @param scope the scope of this variable.
     */
    public Variable( int valuetype, String name, boolean isArray, int scope ) {
        array = isArray;
        valueType = valuetype;
        this.name = name;
        this.scope = scope;
    }

    /**
     * Returns the value of this variable.
     */
    public Object eval( EvalContext context ) throws ReportException {
        // Array variables always return a new array; a non-array value held by an array variable
        // is wrapped as a one-element array.
        if( array && value != null ) {
            if( value instanceof Object[] ) {
                // an empty array is initialized once more before an empty result is returned
                boolean doIt = true;
                for( ;; ) {
                    // doIt alternates, so an empty array triggers exactly one initialize before an
                    // empty array is returned. This lets an initializer that now yields a size
                    // fill the array.
                    if( ( (Object[])value ).length <= 0 ) {
                        doIt = !doIt;
                        if( doIt ) {
                            break;
                        }
                        initialize( context );
                    } else {
                        // The copy keeps callers from changing the stored array; the elements are
                        // shared.
                        Object[] arr = new Object[( (Object[])value ).length];
                        System.arraycopy( value, 0, arr, 0, arr.length );
                        return arr;
                    }
                }
                return new Object[0];
            }
            return new Object[] { value };
        }
        return value;
    }

    /**
     * Returns the type of this variable.
     */
    public int getValueType( EvalContext context ) throws ReportException {
        return valueType;
    }

    /**
     * Initializes the value of the variable.
     * @throws ReportException Exception if the value can't be evaluated
     */
    public void initialize( EvalContext context ) throws ReportException {
        initialized = false;
        // Masking out 0x100 and 0x80 lets array and flagged variants use the same default as their
        // base type, e.g. 0x106 resolves to case 6.
        switch( valueType & ~0x100 & ~0x80 ) { // ignores the array flag and the 0x80 flag
        case 0:
            value = "";
            break;
        case 6:
            value = 0.0;
            break;
        case 7:
            value = new PositionedCurrency( 0.0, new TextRange( 0, 0, 0, 0 ) );
            break;
        case 8:
            value = Boolean.FALSE;
            break;
        case 9:
            value = FormulaFunctions.zeroDate;
            break;
        case 10:
            // These constructors are deprecated. The time and timestamp built here depend on the
            // default time zone.
            value = new Time( 0, 0, 0 );
            break;
        case 11:
            value = "";
            break;
        case 15:
            value = new Timestamp( 0, 0, 0, 0, 0, 0, 0 );
            break;
        default:
            throw context.getErrorHandler().createException( "VariablenInit: Wrong Type >" + valueType + "<", this );
        }
        // For a range type, the default value becomes a closed range with the default as both
        // bounds.
        if( EvalContext.isRangeType( valueType ) ) {
            value = new ComparisonValue( value, value, true, true, new TextRange( 0, 0, 0, 0 ) );
        }
        if( array ) {
            int size = 0;
            if( initializer != null ) {
                // The initializer must evaluate to a Number. A null result gives an empty array,
                // and a negative size makes the array allocation throw.
                Number num = (Number)initializer.eval( context );
                if( num != null ) {
                    size = num.intValue();
                }
            }
            Object[] a = new Object[size];
            for( int i = 0; i < size; i++ ) {
                a[i] = value;
            }
            value = a;
            // Sets the 0x100 array flag only once, so initializing again does not add 256 a second
            // time.
            if( valueType < 256 ) {
                valueType += 256;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void checkContext( EvalContext context, int mode ) throws ReportException {
    }

    /**
     * @see com.inet.report.formula.FormulaNode#getEvaluateTime(com.inet.report.formula.EvalContext)
     */
    public int getEvaluateTime( EvalContext context ) throws ReportException {
        // Only scope 2 reports evaluate time 2; every other scope reports 0.
        if( scope == 2 ) {
            return 2;
        }
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * {@inheritDoc}
     */
    public String toSql( EvalContext vc, Database db, boolean removeAs, boolean isRoot )
            throws ReportException {
        throw new ReportException( "Use of variables is not executable on the database.", -150 );
    }

    /**
     * {@inheritDoc}
     * @see com.inet.report.formula.FormulaNode#optimize(com.inet.report.formula.EvalContext)
     */
    public FormulaNode optimize( EvalContext context ) throws ReportException {
        return this;
    }

    /**
     * Registers the current field and report context to the expression.
     * @param context The context
     * @param field The current field
     * @param reportContext the current context of the report
     */
    public void setReferencing( EvalContext context, FormulaField field, ReportContext2 reportContext )
            throws ReportException {
        if( initializer == null ) {
            return;
        }
        initializer.setReferencing( context, field, reportContext );
    }

    /**
     * Change the internal type of the variable.
     * @param type the new internal type
     */
    public void setType( int type ) {
        valueType = type;
    }

    /**
     * Returns the internal type of the variable.
     * @return the internal type
     */
    int getType() {
        return valueType;
    }

    /**
     * Returns the name of the variable.
     * @return The name of this variable.
     */
    String getName() {
        return name;
    }

    /**
     * Sets the value of this variable. Marks it initialized.
     * @param value The value of this variable.
     */
    void setValue( Object value ) {
        // Any assignment, including null, counts as initialized.
        initialized = true;
        this.value = value;
    }

    /**
     * Returns the value of this variable.
     * @return A Object representing the value.
     */
    Object getValue() {
        return value;
    }

    /**
     * Returns whether the value of this variable is initialized.
     * @return true if initialized.
     */
    public boolean isInitialized() {
        return ( initialized );
    }

    /**
     * Returns the array property of the variable.
     * @return the array property
     */
    boolean isArray() {
        return array;
    }

    /**
     * Sets the initializer for this variable.
     * @param initializer The initializer.
     */
    public void setInitializer( FormulaNode initializer ) {
        this.initializer = initializer;
    }

    /**
     * Returns the initializer node for this variable.
     * @return A FormulaNode.
     */
    FormulaNode getInitializer() {
        return initializer;
    }

    /**
     * Returns the scope of this variable.
     * @return the script virtual machine scope constant.
     */
    public int getScope() {
        return scope;
    }

    /**
     * Returns the references for this variable.
     * @return An ArrayList containing the references
     */
    public ArrayList getReferences() {
        return references;
    }

    /**
     * {@inheritDoc}
     * @see com.inet.report.formula.LocatedFormula#getLocation()
     */
    public TextRange getLocation() {
        return position;
    }

    /**
     * {@inheritDoc}
     * @see com.inet.report.formula.LocatedFormula#setLocation(com.inet.report.formula.TextRange)
     */
    public void setLocation( TextRange range ) {
        position = range;
    }

    /**
     * Sets the marker for "is a value defined".
     */
    public void setInitialized() {
        initialized = true;
    }

}
