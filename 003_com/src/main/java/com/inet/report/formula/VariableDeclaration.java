/*
 * Holds one formula variable: its value type, name, scope and current value, an optional size
 * expression for arrays, and the formula fields tracked on it. The constructor admits only some
 * value types. checkVariable resets the value to a type-dependent default and, for arrays, builds
 * an array of the size the size expression gives. eval hands out array values as copies, and the
 * assigned flag records whether setValue has been called since the last reset.
 */
package com.inet.report.formula;

import com.inet.report.Database;
import com.inet.report.FormulaField;
import com.inet.report.ReportException;

import java.io.Serializable;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * A Variable declaration with the value type.
 *
 */
public class VariableDeclaration extends FormulaNode implements Variable, Serializable
{

    private int valueType;
    private final String name;
    private Object value;
    private boolean array;
    private Formula sizeExpression;
    private final int scope;
    private boolean referenced = false;
    /**
     * Scope codes used by VariableReference to pick a table and by getEvaluateTime.
     */
    public static final int VAR_LOCAL = 0, VAR_GLOBAL = 1, VAR_SHARED = 2, VAR_STORE = 3;

    // The formula fields that are tracked for this variable
    private ArrayList<FormulaField> formulaFields = new ArrayList<FormulaField>();

    /**
     * Creates a new instance of VariableDeclaration.
     *
     * @param valueType The result value type of this variable
     * @param name The variable name
     * @param array if this declaration is a array declaration
     * @param scope one of the VAR_ static values
     */
    public VariableDeclaration( final int valueType, final String name, final boolean array, final int scope )
    {
        super( null );
        this.array = array;
        this.valueType = valueType;
        this.name = name;
        this.scope = scope;
        // Bits 0x100 and 0x80 are masked off before the check, so 0x106 passes as 6, while 17
        // throws IllegalArgumentException.
        switch( valueType & ~0x100 & ~0x80 )
        {
            // These value types are allowed for formula variables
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
                throw new IllegalArgumentException( "The value type " +
                    ( valueType & ~0x100 & ~0x80 ) +
                        " cannot be used for variables" );
        }
    }

    @Override
    public Object eval( final EvalContext context ) throws ReportException
    {
        // Array values are returned as a shallow copy, so callers cannot resize or rearrange the
        // stored array. A non-array value of an array variable is wrapped in a one-element array.
        if( array && value != null )
        {
            if( value instanceof Object[] )
            {
                boolean check = false;
                while( true )
                {
                    if( ( (Object[])value ).length > 0 )
                    {
                        Object[] copy = new Object[( (Object[])value ).length];
                        System.arraycopy( value, 0, copy, 0, copy.length );
                        return copy;
                    }
                    else
                    {
                        // An empty array triggers one reinitialisation through checkVariable. If
                        // the array is still empty on the second pass, an empty array is returned,
                        // so the loop runs at most twice.
                        check = !check;
                        if( !check )
                        {
                            return new Object[0];
                        }
                        checkVariable( context );
                    }
                }
            }
            else
            {
                return new Object[] { value };
            }
        }
        else
        {
            return value;
        }
    }

    @Override
    public int getValueType( final EvalContext context )
    {
        return valueType;
    }

    @Override
    public void checkVariable( EvalContext context ) throws ReportException
    {
        // Resets assigned, so isAssigned reports false until the next setValue.
        assigned = false;
        switch( valueType & ~0x100 & ~0x80 )
        {
            case 0:
                value = "";
                break;
            case 6:
                value = (double)0;
                break;
            case 7:
                value = new PositionedCurrency( 0.0, new SourceSpan( 0, 0, 0, 0 ) );
                break;
            case 8:
                value = Boolean.FALSE;
                break;
            case 9:
                value = FormulaUtils.DEFAULT_DATE;
                break;
            case 10:
                value = new Time( 0, 0, 0 );
                break;
            case 11:
                value = "";
                break;
            case 15:
                value = new Timestamp( 0, 0, 0, 0, 0, 0, 0 );
                break;
            default:
                value = null;
        }

        // Range types wrap the default in an interval whose two ends are both that default, both
        // included.
        if( FormulaTypeNames.isRangeType( valueType ) )
        {
            value = new IntervalNode( value, value, true, true, new SourceSpan( 0, 0, 0, 0 ) );
        }

        if( array )
        {
            int size = 0;
            // The size expression must evaluate to a Number. A null result or no expression gives
            // size 0, so the fresh array is empty; otherwise every element shares the same default
            // object.
            if( sizeExpression != null )
            {
                Number sizeNumber = (Number)sizeExpression.eval( context );
                if( sizeNumber != null )
                {
                    size = sizeNumber.intValue();
                }
            }
            Object[] arrayValue = new Object[size];
            for( int i = 0; i < size; i++ )
            {
                arrayValue[i] = value;
            }
            value = arrayValue;
            // Array types get 256 added only once; for example, type 6 becomes 262 and stays 262
            // on later calls.
            if( valueType < 256 )
            {
                valueType += 256;
            }
        }
    }

    @Override
    public void checkContext( final EvalContext context, int evaluateTime ) throws ReportException
    {
        if( sizeExpression != null )
        {
            sizeExpression.checkContext( context, evaluateTime );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getEvaluateTime( final EvalContext context ) throws ReportException
    {
        // Shared variables report evaluate time 2 and all others 0; toSql uses this to refuse
        // shared variables.
        if( scope == VAR_SHARED )
        {
            return 2;
        }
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
    public String toSql( final EvalContext context, final Database database, final boolean liveData,
                         final boolean forCube ) throws ReportException
    {
        if( getEvaluateTime( context ) != 0 )
        {
            throw new ReportException( "Use of variables is not executable on the database.", -150 );
        }
        else
        {
            // Non-shared variables go to SQL as a constant of their current value and type.
            return new ConstantFormula( value, valueType, getPosition() ).toSql( context, database, liveData, forCube );
        }
    }

    @Override
    public Formula optimize( final EvalContext context ) throws ReportException
    {
        return this;
    }

    @Override
    public void setReferencing( final EvalContext context ) throws ReportException
    {
        if( sizeExpression == null )
        {
            return;
        }
        sizeExpression.setReferencing( context );
    }

    @Override
    public void setValueType( int valueType, EvalContext context )
    {
        this.valueType = valueType;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public void setValue( Object value, EvalContext context )
    {
        assigned = true;
        this.value = value;
    }

    @Override
    public Object getValue( EvalContext context )
    {
        return value;
    }

    /**
     * @return true if it is a array
     */
    boolean isArray()
    {
        return array;
    }

    @Override
    public void setFormula( Formula formula, EvalContext context )
    {
        // The formula stored here is the array size expression that checkVariable evaluates.
        sizeExpression = formula;
    }

    @Override
    public Formula getFormula( EvalContext context )
    {
        return sizeExpression;
    }

    /**
     * @return scope of variable
     */
    public int getScope()
    {
        return scope;
    }

    /**
     * @return the formula fields on the variable
     */
    public ArrayList<FormulaField> getFormulaFields()
    {
        // Returns the live list, not a copy; FormulaFieldScopes reads it and fills copies through
        // it.
        return formulaFields;
    }

    /**
     * @return true if it is referenced
     */
    public boolean isReferenced()
    {
        return referenced;
    }

    private boolean assigned;

    /**
     * @return true if value is assigned.
     */
    public boolean isAssigned()
    {
        return assigned;
    }

    @Override
    public void resetValue( EvalContext context )
    {
        // Does not touch the value; it only marks the declaration as referenced, which
        // isReferenced then reports.
        referenced = true;
    }

    @Override
    public FormulaReference[] getReferences()
    {
        return null;
    }
}
