package com.inet.report.formula.ast;

import com.inet.report.FormulaField;
import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.Formula;
import com.inet.report.formula.IFormulaRunner;
import com.inet.report.formula.Position;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An AST node representing a variable that is part of the formula field. It can be a local variable, a shared variable or a global variable.
 */
public class Variable extends EvaluableBase implements Serializable, IVariable
{

    private int valueType;
    private final String name;
    private Object value;
    private boolean isArray;
    private Evaluable dim;
    private final int scope;

    private boolean wasAssigned = false;

    /**
     * Flag used when scoping variable.
     */
     public static final int VAR_LOCAL = 0;

    /**
     * Flag used when scoping variable.
     */
     public static final int VAR_GLOBAL = 1;

    /**
     * Flag used when scoping variable.
     */
     public static final int VAR_SHARED = 2;

    /**
     * Flag used when creating a {@link Variable}. See {@link Variable#getScope()}
     */
    public static final int VAR_STORE = 3;

    private ArrayList<FormulaField> formulaFields = new ArrayList<FormulaField>();

    private boolean wasSet;

    /**
     * Creates a new instance of Variable
     *
     * @param type the value type of this variable
     * @param name the name of this variable
     * @param isArray true if this variable is defined as an array.
     * @param scope one of VAR_LOCAL, VAR_GLOBAL, VAR_SHARED or VAR_STORE. See {@link Variable#getScope()}
     */
    public Variable( int type, String name, boolean isArray, int scope )
    {
        super( null );
        this.isArray = isArray;
        valueType = type;
        this.name = name;
        this.scope = scope;
        // Bits 0x100 and 0x80 are modifier flags and are masked off before the base type is
        // checked. Only the listed base types may be used for a variable; any other throws at
        // construction.
        switch( valueType & ~0x100 & ~0x80 )
        {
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
                throw new IllegalArgumentException( "The value type " + ( valueType & ~0x100 & ~0x80 ) + " cannot be used for variables" );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object eval( IFormulaRunner runner ) throws ReportException
    {
        // An array variable always hands out a copy, so callers cannot change the stored array. An
        // empty array is re-initialised once from dim, and if it is still empty an empty array is
        // returned. A non-array value is wrapped in a one-element array.
        if( isArray && value != null )
        {
            if( value instanceof Object[] )
            {
                Object result[] = null;

                boolean err = false;
                do
                {
                    if( ( (Object[])value ).length > 0 )
                    {
                        result = new Object[( (Object[])value ).length];
                        System.arraycopy( value, 0, result, 0, result.length );
                        return result;
                    }
                    else if( !err )
                    {
                        err = true;
                        // re-init array
                        init( runner );
                    }
                    else
                        break;
                }
                while( true );
                return new Object[0];
            }
            else
            {
                Object result[] = new Object[1];
                result[0] = value;
                return result;
            }
        }
        return value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getValueType( IFormulaRunner runner )
    {
        return valueType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( IFormulaRunner runner ) throws ReportException
    {
        // Resets the value to the default for its base type. Types without a default, such as
        // 16384, become null.
        wasSet = false;
        switch( valueType & ~0x100 & ~0x80 )
        {
            case 0:
            case 11:
                value = "";
                break;
            case 6:
                value = RuntimeConstant.NUMBER0;
                break;
            case 7:
                value = RuntimeConstant.CURRENCY0;
                break;
            case 8:
                value = Boolean.FALSE;
                break;
            case 9:
                value = RuntimeConstant.DATE0;
                break;
            case 10:
                value = RuntimeConstant.TIME0;
                break;
            case 15:
                value = RuntimeConstant.DATETIME0;
                break;
            default:
                value = null;
                break;
        }
        // A range variable starts as a closed range from the default value to itself.
        if( Formula.isRange( valueType ) )
        {
            value = new FormulaRangeInternal( value, value, true, true, new Position( 0, 0, 0, 0 ) );
        }
        if( isArray )
        {
            int tmp = 0;
            if( dim != null )
            {
                // dim decides the array length; with a null or missing dim the array is empty.
                // Every element shares the same default value object.
                Number num = (Number)dim.eval( runner );
                if( num != null )
                    tmp = num.intValue();
            }
            Object[] array = new Object[tmp];
            for( int i = 0; i < tmp; i++ )
                array[i] = value;
            value = array;
            // Marks the type as an array by adding 256, but only if that bit is not already set
            // through a value of 256 or more.
            if( valueType < 256 )
                valueType += 256;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkContext( IFormulaRunner runner, int context ) throws ReportException
    {
        if( dim != null )
            dim.checkContext( runner, context );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getEvaluateTime( IFormulaRunner runner ) throws ReportException
    {
        // Shared variables report evaluate time 2 and so cannot be turned into SQL. Other scopes
        // are translated using their current value.
        if( scope == VAR_SHARED )
            return 2;
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toSql( IFormulaRunner runner, SqlSyntax syntax, boolean inExpressionField, boolean asLiteral ) throws ReportException
    {
        if( getEvaluateTime( runner ) != 0 )
        {
            throw new ReportException( "Use of variables is not executable on the database.", -150 );
        }

        return new Objekt( value, valueType, getPosition() ).toSql( runner, syntax, inExpressionField, asLiteral );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    Evaluable optimizeInternal( IFormulaRunner runner ) throws ReportException
    {
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    EvaluableBase duplicate()
    {
        // Variables are shared between duplicated trees, not copied.
        return this;
    }

    @Override
    public void setReferencing( IFormulaRunner runner ) throws ReportException
    {
        if( dim == null )
            return;
        dim.setReferencing( runner );
    }

    @Override
    public void setValueType( int valueType, IFormulaRunner runner )
    {
        int old = this.valueType;
        this.valueType = valueType;
        // Changing the type re-initialises the value, and any failure from that is ignored.
        // Setting the same type keeps the current value.
        if( old != valueType )
        {
            try
            {
                init( runner );
            }
            catch( ReportException ex )
            {
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        return name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setValue( Object value, IFormulaRunner runner )
    {
        // wasSet tracks runtime writes and is cleared again by init. wasAssigned is a separate
        // flag set by setWasSet.
        wasSet = true;
        this.value = value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getValue( IFormulaRunner runner )
    {
        return value;
    }

    /**
    * Return true, if this is an array
    * @return true, if this is an array
    */
    public boolean isArray()
    {
        return isArray;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDim( Evaluable dim, IFormulaRunner runner )
    {
        this.dim = dim;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Evaluable getDim( IFormulaRunner runner )
    {
        return dim;
    }

    /**
     * Obtain the scope as VAR_LOCAL, VAR_GLOBAL, VAR_SHARED or VAR_STORE.
     * 
     * @return the scope
     */
    public int getScope()
    {
        return scope;
    }

    /**
     * The list of formula fields where this variable is used.
     * @return list of formula fields
     */
    public ArrayList<FormulaField> getFormulaFields()
    {
        return formulaFields;
    }

    /**
     * Returns true if this variable was assigned
     * @return true if this variable was assigned
     */
    public boolean wasAssigned()
    {
        return wasAssigned;
    }

    /**
     * Returns true if this was set to some value.
     * @return true if this was set to some value.
     */
    public boolean wasSet()
    {
        return wasSet;
    }

    @Override
    public void setWasSet( IFormulaRunner runner )
    {
        this.wasAssigned = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EvaluableInternal[] getParameters()
    {
        return null;
    }
}
