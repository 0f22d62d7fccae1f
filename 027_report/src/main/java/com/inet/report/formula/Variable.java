package com.inet.report.formula;

import com.inet.report.Database;
import com.inet.report.FormulaCurrency;
import com.inet.report.FormulaField;
import com.inet.report.FormulaRange;
import com.inet.report.ReportContext;
import com.inet.report.ReportException;

import java.io.Serializable;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * A formula variable; an array variable holds an Object[] whose length is set by the dimension
 * expression.
 */
final class Variable implements Expression, Serializable {

    /**
     * The type of variable value. For an initialized array the array flag (256) is added.
     */
    private int valueType;

    /**
     * The name of variable.
     */
    private final String name;

    /**
     * The value of variable. An array variable has an object array as value.
     */
    private Object value;

    /**
     * If <CODE>TRUE</CODE> the variable is a array of values.
     */
    private boolean array;

    /**
     * The expression that identifies the new dimension of array.
     */
    private Expression dimension;

    /**
     * The kind of variable.
     */
    private final int kind;

    /**
     * A List of items.
     */
    private ArrayList items = new ArrayList();

    /**
     * Creates a new variable. The value is not initialized here.
     *
     * @param valueType The type of variable value.
     * @param name The name of variable.
     * @param isArray If <CODE>TRUE</CODE> the variable is a array of values.
     * @param kind The kind of variable.
     */
    public Variable( int valueType, String name, boolean isArray, int kind ) {

        this.array = isArray;
        this.valueType = valueType;
        this.name = name;
        this.kind = kind;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object eval( FormulaEngine engine ) throws ReportException {
        // A non-array variable, or one with no value yet, returns its value as is.
        if( !array || value == null ) { // return a simple value
            return value;
        }
        // returns copy of array
        if( !( value instanceof Object[] ) ) {
            // A scalar value in an array variable is wrapped in a new one-element array.
            Object[] v = new Object[1];
            v[0] = value;
            return v;
        }
        // an empty array is initialized once before an empty result is returned
        for( boolean dimensionChanged = true;; ) {
            int size;
            if( ( size = ( (Object[])value ).length ) > 0 ) {
            	// The caller gets a shallow copy, so replacing its elements does not change this
            	// variable.
            	Object[] values = new Object[( (Object[])value ).length];
                System.arraycopy( value, 0, values, 0, values.length );
                return values;
            }
            if( dimensionChanged ) {
                dimensionChanged = !dimensionChanged;
                initValue( engine );
                continue;
            }
            return new Object[0];
        }
        
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getValueType( FormulaEngine engine ) throws ReportException {
        return valueType;
    }

    /**
     * Inits must be called only after dimension expression is filled.
     * 
     * @param engine The formula engine with context data
     * @throws ReportException If errors in evaluation are occurred.
     */
    protected final void initValue( FormulaEngine engine ) throws ReportException {
        // base type without the flags 0x100 and 0x80
        int vt = valueType & ~0x100;
        // The switch works on the base type with the 0x100 and 0x80 flags masked off, for example
        // 0x108 gives 8 (Boolean false).
        switch( vt & ~0x80 ) {
            case 8:
                value = Boolean.FALSE;
                break;
            case 7:
                value = new FormulaCurrency( 0.0 );
                break;
            case 15:
                // The deprecated Date-field constructors count years from 1900 and months from 0,
                // so this value is 1899-12-31 00:00:00.
                value = new Timestamp( 0, 0, 0, 0, 0, 0, 0 );
                break;
            case 10:
                value = new Time( 0, 0, 0 );
                break;
            case 6:
                value = FormulaErrors.DEFAULT_NUMBER;
                break;
            case 9:
                value = FormulaErrors.DEFAULT_DATE;
                break;
            case 0:
            case 11:
                value = ""; 
                break;
            default:
            	throw engine.formulaState.createException( "VariablenInit: Wrong Type >" + valueType + "<" );
        }
        // Range types keep the default as both ends of a closed range.
        if( FormulaEngine.isRangeType(valueType) ) {
            value = new FormulaRange( value, value, true, true );
        }
        if( array ) {
            int size = 0;
            Number z;
            // A null dimension or a null result gives an array of length 0; a non-Number result
            // fails with ClassCastException, and a negative size makes the array creation throw.
            if( dimension != null && ( z = (Number)dimension.eval( engine ) ) != null ) {
                size = z.intValue();
            }
            Object[] values = new Object[size];
            for( int i = 0; i < size; i++ ) {
                // Every slot holds the same default object.
                values[i] = value;
            }
            value = values;
            // mark the value type as array
            if( valueType < 256 ) {
                valueType += 256;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkContext( FormulaEngine engine, int context ) throws ReportException {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getEvaluateTime( FormulaEngine engine ) throws ReportException {
        // Only kind 2 reports evaluate time 1; every other kind reports 0.
        if( kind == 2 ) {
            return 1;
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
    @Override
    public String toSql( FormulaEngine engine, Database database, boolean allowJoin, boolean isContained )
            throws ReportException {
        throw new ReportException( "Use of variables is not executable on the database.", -150 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Expression optimize( FormulaEngine engine ) throws ReportException {
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setReferencing( FormulaEngine engine, FormulaField field, ReportContext context )
            throws ReportException {
        if( dimension == null ) {
            return;
        }
        dimension.setReferencing( engine, field, context );
    }

    /**
     * @param valueType The valueType to set.
     */
    final void setValueType( int valueType ) {
        this.valueType = valueType;
    }

    /**
     * @return Returns the type.
     */
    final int getType() {
        return valueType;
    }

    /**
     * @return Returns the name.
     */
    final String getName() {
        return name;
    }

    /**
     * @param value The value to set.
     */
    final void setValue( Object value ) {
        this.value = value;
    }

    /**
     * @return Returns the value.
     */
    final Object getValue() {
        return value;
    }

    /**
     * @param arraySign The array to set.
     */
    final void setArray( boolean arraySign ) {
        this.array = arraySign;
    }

    /**
     * @return Returns the array.
     */
    final boolean isArray() {
        return array;
    }

    /**
     * @param dimension The dimension of array.
     */
    final void setDimension( Expression dimension ) {
        this.dimension = dimension;
    }

    /**
     * @return Returns the dimension.
     */
    final Expression getDimension() {
        return dimension;
    }

    /**
     * @return Returns the kind.
     */
    final int getKind() {
        return kind;
    }

    /**
     * @return Returns the items.
     */
    final ArrayList getItems() {
        return items;
    }
}
