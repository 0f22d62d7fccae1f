package com.inet.report.formula.ast;

import com.inet.report.FormulaField;
import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaContext;
import com.inet.report.formula.FormulaPosition;
import com.inet.report.formula.FormulaTypes;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Represent a variable.
 * 
 */
public class FormulaVariable extends FormulaNode implements NamedVariable, Serializable
{

    private final String name;

    private final int scope;

    private boolean array;

    private int valueType;

    private Object value;

    private Evaluable sizeExpres;

    private ArrayList<FormulaField> formulaFields = new ArrayList<FormulaField>();

    private boolean referenced = false;
    
    private boolean assigned; //true if the variable was assigned at least once.

    /**
     * Create a new variable.
     * 
     * @param valueType the used value type for the variable
     * @param name Name of the variable
     * @param isArray Is it an array or single value
     * @param scope the scope where the variable is used
     */
    public FormulaVariable( int valueType, String name, boolean isArray, int scope )
    {
        super( null );
        this.array = isArray;
        this.valueType = valueType;
        this.name = name;
        this.scope = scope;
        // value type without the array and range flags
        int normValType = this.valueType & ~0x100 & ~0x80;
        switch( normValType )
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
                //These are valid variable types
                break;
            default:
                // A type outside this list fails construction immediately instead of failing later
                // in reset().
                throw new IllegalArgumentException( "The value type " + normValType + " cannot be used for variables" );
        }
    }

    @Override
    public Object eval( FormulaContext context ) throws ReportException
    {
        // Array variables always return a fresh array. A stored scalar is wrapped into a
        // one-element array.
        if( array && value != null )
        {
            if( value instanceof Object[] )
            {
                // An empty array triggers one reset, so a size expression can fill it. If it is
                // still empty afterwards, an empty array is returned and the loop does not repeat.
                for( boolean loop = true;; )
                {
                    if( ((Object[]) (Object[]) value).length > 0 )
                    {
                        Object[] returnArray = new Object[((Object[]) value).length];
                        // Only the outer array is copied; the elements are shared with the stored
                        // value.
                        System.arraycopy( value, 0, returnArray, 0, returnArray.length );
                        return returnArray;
                    }
                    else if( loop == true )
                    {
                        loop = !loop;
                        reset( context );
                    }
                    else
                    {
                        return new Object[0];
                    }
                }
            }
            else
            {
                return new Object[]{value};
            }
        }
        return value;
    }

    @Override
    public int getValueType( FormulaContext context )
    {
        return valueType;
    }

    /**
     * Reset the variable to its default value.
     * 
     * @param context the current context
     * @throws ReportException if an error during the evaluation occurs
     */
    @Override
    public void reset( FormulaContext context ) throws ReportException
    {
        assigned = false;
        switch( valueType & ~0x100 & ~0x80 )
        {
            case 0:
                value = "";
                break;
            case 6:
                value = DefaultNode.DEFAULT_NUMBER;
                break;
            case 7:
                value = DefaultNode.DEFAULT_CURRENCY;
                break;
            case 8:
                value = Boolean.FALSE;
                break;
            case 9:
                value = DefaultNode.DEFAULT_DATE;
                break;
            case 10:
                value = DefaultNode.DEFAULT_TIME;
                break;
            case 11:
                value = "";
                break;
            case 15:
                value = DefaultNode.DEFAULT_DATETIME;
                break;
            default:
                value = null;
        }
        // A range variable starts as a closed range whose lower and upper bounds are both the
        // default value.
        if( FormulaTypes.isRange( valueType ) )
        {
            value = new RangeNode( value, value, true, true, new FormulaPosition( 0, 0, 0, 0 ) );
        }
        if( array )
        {
            int size = 0;
            if( sizeExpres != null )
            {
                // The size expression is evaluated on each reset. A null result gives size 0; a
                // non-Number result throws ClassCastException.
                Number numb = (Number)sizeExpres.eval( context );
                if( numb != null )
                {
                    size = numb.intValue();
                }
            }
            Object[] templateArray = new Object[size];
            for( int i = 0; i < size; i++ )
            {
                // every element starts with the default value
                templateArray[i] = value;
            }
            value = templateArray;
            // Adds the 0x100 array flag only to types below 256, so an already flagged type is not
            // flagged twice.
            if( valueType < 256 )
            {
                // this is to change type number to array of numbers.
                valueType = valueType + 256;
            }
        }
    }

    @Override
    public void checkContext( FormulaContext context, int evaluateTime ) throws ReportException
    {
        if( sizeExpres != null )
        {
            sizeExpres.checkContext( context, evaluateTime );
        }
    }

    @Override
    public int getEvaluateTime( FormulaContext context ) throws ReportException
    {
        // variables of scope 2 can only be evaluated at evaluate time 2
        if( scope == 2 )
        {
            return 2;
        }
        return 0;
    }

    @Override
    public String toString()
    {
        return name;
    }

    @Override
    public String toSql( FormulaContext context, SqlSyntax syntax, boolean endOfPredicate, boolean singleValueExpected ) throws ReportException
    {
        // Only variables with evaluate time 0 are rendered in SQL, and then as their current
        // value.
        if( getEvaluateTime( context ) != 0 )
        {
            throw new ReportException( "Use of variables is not executable on the database.", -150 );
        }
        return new ConstantValue( value, valueType, getPosition() ).toSql( context, syntax, endOfPredicate, singleValueExpected );
    }

    @Override
    Evaluable optimize3( FormulaContext context ) throws ReportException
    {
        return this;
    }

    @Override
    FormulaNode copy()
    {
        // Variables are shared by identity; copying a tree must not split a variable's state.
        return this;
    }

    @Override
    public void setReferencing( FormulaContext context ) throws ReportException
    {
        if( sizeExpres == null )
        {
            return;
        }
        sizeExpres.setReferencing( context );
    }

    @Override
    public void setValueType( int valueType, FormulaContext context )
    {
        int oldVal = this.valueType;
        this.valueType = valueType;

        // The value is reset only when the type actually changes. Errors from the size expression
        // are swallowed, which can leave the old value in place.
        if( oldVal != valueType )
        {
            try
            {
                reset( context );
            }
            catch( ReportException e )
            {
                // ignored
            }
        }
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public void setValue( Object value, FormulaContext context )
    {
        // Marks the variable as assigned even when the value is null.
        assigned = true;
        this.value = value;
    }

    @Override
    public Object getValue( FormulaContext context )
    {
        return value;
    }

    /**
     * If the variable is an array.
     * 
     * @return true if the variable is an array
     */
    public boolean isArray()
    {
        return array;
    }

    @Override
    public void setSizeExpression( Evaluable exp, FormulaContext context )
    {
        this.sizeExpres = exp;
    }

    @Override
    public Evaluable getSizeExpression( FormulaContext context )
    {
        return sizeExpres;
    }

    /**
     * The scope the variable is declared.
     * 
     * @return the scope
     */
    public int getScope()
    {
        return scope;
    }

    /**
     * Returns the list with all fields which may use this parameter.
     * 
     * @return the list with all used fields
     */
    public ArrayList<FormulaField> getFormulaFields()
    {
        return formulaFields;
    }

    /**
     * If the variable is referenced.
     * 
     * @return true if the variable is referenced
     */
    public boolean isReferenced()
    {
        return referenced;
    }
    
    /**
     * Return the assigned status of the variable. This method returns <code>true</code> if the variable was assigned at least once during evaluation.
     * 
     * @return <code>true</code> if the variable was assigned at least once during evaluation, <code>false</code> otherwise.
     */
    public boolean isAssigned()
    {
        return assigned;
    }

    @Override
    public void markReferenced( FormulaContext context )
    {
        this.referenced = true;
    }

    @Override
    public ChildNode[] getChildren()
    {
        return null;
    }

    /**
     * {@inheritDoc}<p>
     * The value is calculated from the name, scope and value type.
     */
    @Override
    public int hashCode()
    {
        // 1000003 stands in for type 0, so that type does not zero the hash. Equality is by
        // identity, which stays consistent with this hash.
        return name.hashCode() * (scope + 1) * (valueType != 0 ? valueType : 1000003);
    }

    /**
     * {@inheritDoc}<p>
     * Variables are only equal if they are identical.
     */
    @Override
    public boolean equals( Object obj )
    {
        return obj == this;
    }
}
