/*
 * Stores the runtime value of a named formula variable as a leaf node of the AST. Its name and
 * scope are fixed, and the constructor checks its value type against a fixed set of base types.
 * reset puts a typed default into the value: a RangeNode around that default for range types, or
 * an array filled with it for array variables sized by the arraySize expression. setValue
 * overwrites the value and marks the variable assigned until the next reset. optimizeNode and
 * createCopy return this instance and equals compares identity, so every tree that holds the node
 * shares one value.
 */
package com.inet.report.formula.ast;

import com.inet.report.FormulaField;
import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.EvalContext;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaEvaluator;
import com.inet.report.formula.SourcePosition;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A variable node holding a value. It can hold an array and has a scope.
 */
public class LocalVariable extends Expression implements NamedVariable, Serializable
{
    /**
     * Not final: setValueType replaces it, and reset adds 256 for array variables, so the type
     * seen later can differ from the one passed to the constructor.
     */
    private int valueType;

    private final String name;

    /**
     * After a reset of an array variable this is an Object[]; setValue stores whatever it is given
     * without checking it.
     */
    private Object value;

    private boolean array;

    /**
     * Evaluated anew on every reset of an array variable, so the array length can change between
     * resets.
     */
    private Evaluable arraySize;

    private final int scope;

    /**
     * Only ever set to true here; nothing in this class clears it again.
     */
    private boolean referenced = false;

    private ArrayList<FormulaField> formulaFields = new ArrayList<>();

    private boolean assigned;

    /**
     * Creates a new variable.
     * 
     * @param valueType the value type
     * @param name the name of the variable
     * @param array whether the variable is able to save an array
     * @param scope the scope of the variable
     */
    public LocalVariable( int valueType, String name, boolean array, int scope )
    {
        super( (SourcePosition)null );
        this.array = array;
        this.valueType = valueType;
        this.name = name;
        this.scope = scope;
        // Masking bits 0x100 and 0x80 lets flagged variants pass the same check as their base
        // type, e.g. 0x107 (263) becomes 7 and is accepted.
        int type = this.valueType & ~0x100 & ~0x80;
        switch( type )
        {
            case 0 :
            case 6 :
            case 7 :
            case 8 :
            case 9 :
            case 10 :
            case 11 :
            case 15 :
            case 16384 :
                break;
            default :
                throw new IllegalArgumentException( "The value type " + type + " cannot be used for variables" );
        }
    }

    @Override
    public Object eval( EvalContext context ) throws ReportException
    {
        // Array variables never hand out their internal array: an Object[] is copied, and any
        // other value is wrapped in a new one-element array.
        if( array && this.value != null )
        {
            if( this.value instanceof Object[] )
            {
                // Allows exactly one reset: on the first empty array sizeReset flips to false and
                // reset runs; if the array is still empty on the second pass it flips to true and
                // an empty array is returned.
                boolean sizeReset = true;
                while( true )
                {
                    int size = ( (Object[])value ).length;
                    if( size > 0 )
                    {
                        Object[] result = new Object[( (Object[])value ).length];
                        System.arraycopy( this.value, 0, result, 0, result.length );
                        return result;
                    }
                    else
                    {
                        sizeReset = !sizeReset;
                        if( sizeReset )
                        {
                            // already reinitialized once and the array is still empty
                            return new Object[0];
                        }
                    }
                    // reset rebuilds value as a new array whose length comes from arraySize, so
                    // the next pass sees that length.
                    reset( context );
                }

            }

            // to protect the internal variable, the value shall be always a copy
            return new Object[]{ this.value };
        }

        // Non-array variables return the stored object itself, not a copy.
        return this.value;
    }

    @Override
    public int getValueType( EvalContext context )
    {
        return valueType;
    }

    @Override
    public void reset( EvalContext c ) throws ReportException
    {
        // Clears the assigned flag, so isAssigned reports assignments made since this reset only.
        assigned = false;
        int type = valueType;
        type &= ~0x100;
        type &= ~0x80;
        // Matches the same masked base types the constructor accepts; 0x100 or 0x80 in valueType
        // do not change which default is chosen.
        switch( type )
        {
            case 6 : {
                this.value = TypedNull.NULL_CURRENCY;
                break;
            }
            case 7 : {
                this.value = TypedNull.NULL_NUMBER;
                break;
            }
            case 8 : {
                this.value = Boolean.FALSE;
                break;
            }
            case 9 : {
                this.value = TypedNull.NULL_DATE;
                break;
            }
            case 10 : {
                this.value = TypedNull.NULL_DATETIME;
                break;
            }
            case 0 : {
                this.value = "";
                break;
            }
            case 15 : {
                this.value = TypedNull.NULL_INTEGRAL;
                break;
            }
            case 11 : {
                this.value = "";
                break;
            }
            default : {
                this.value = null;
                break;
            }
        }
        // The range test uses the unmasked valueType, so the flag bits decide it. Both ends of the
        // RangeNode are the same default object.
        if( FormulaEvaluator.isRange( valueType ) )
        {
            value = new RangeNode(
                    value, value, true, true, new SourcePosition( 0, 0, 0, 0 ) );
        }

        if( array )
        {
            int size = 0;
            if( arraySize != null )
            {
                // A null result from arraySize gives a zero-length array; a value of 3.0 gives
                // intValue 3 and three slots.
                Number n = (Number)arraySize.eval( c );
                if( n != null )
                {
                    size = n.intValue();
                }
            }

            Object[] newValue = new Object[size];
            for( int i = 0; i < newValue.length; i++ )
            {
                // Every slot holds the same default object, for range types the same RangeNode
                // instance.
                newValue[i] = value;
            }
            this.value = newValue;
            // Adds 256 only while below 256, so repeated resets do not keep raising the type.
            if( valueType < 256 )
            {
                valueType += 256;
            }
        }
    }

    @Override
    public void checkContext( EvalContext context, int usageContext ) throws ReportException
    {
        if( arraySize != null )
        {
            arraySize.checkContext( context, usageContext );
        }
    }

    @Override
    public int getEvaluateTime( EvalContext c ) throws ReportException
    {
        // Only scope 2 yields evaluate time 2; every other scope gives 0, which toSql requires.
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
    public String toSql( EvalContext context, SqlSyntax syntax, boolean useNativeFunctions, boolean outerSelect )
            throws ReportException
    {
        if( getEvaluateTime( context ) != 0 )
        {
            throw new ReportException( "Use of variables is not executable on the database.", -150 );
        }
        // At SQL time the variable is emitted as a constant of its current value and type.
        Constant cons = new Constant( value, valueType, getPosition() );
        return cons.toSql( context, syntax, useNativeFunctions, outerSelect );
    }

    @Override
    Evaluable optimizeNode( EvalContext c ) throws ReportException
    {
        return this;
    }

    /**
     * Returning this keeps one shared variable across copies, so a value set through one copy is
     * seen by all.
     */
    @Override
    Expression createCopy()
    {
        return this;
    }

    @Override
    public void setReferencing( EvalContext c ) throws ReportException
    {
        if( arraySize == null )
        {
            return;
        }
        arraySize.setReferencing( c );
    }

    @Override
    public void setValueType( int newType, EvalContext context )
    {
        int oldType = this.valueType;
        this.valueType = newType;
        // Only an actual type change triggers reset. A ReportException from reset, such as one
        // from evaluating arraySize, is dropped, and the new type stays set.
        if( oldType != this.valueType )
        {
            try
            {
                reset( context );
            }
            catch( ReportException re )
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
    public void setValue( Object newValue, EvalContext c )
    {
        // Marks the variable as assigned; it stays so until the next reset.
        assigned = true;
        this.value = newValue;
    }

    @Override
    public Object getValue( EvalContext c )
    {
        return value;
    }

    /**
     * Whether the variable holds an array.
     * 
     * @return true for an array variable
     */
    public boolean isArray()
    {
        return array;
    }

    @Override
    public void setArraySize( Evaluable size, EvalContext c )
    {
        arraySize = size;
    }

    @Override
    public Evaluable getArraySize( EvalContext c )
    {
        return arraySize;
    }

    /**
     * Returns the scope of the variable.
     * 
     * @return the scope
     */
    public int getScope()
    {
        return scope;
    }

    /**
     * Get all the dependencies.
     * 
     * @return the dependencies to formula fields
     */
    public ArrayList<FormulaField> getFormulaFields()
    {
        // Returns the field itself, so changes a caller makes to the list change this variable's
        // dependencies.
        return this.formulaFields;
    }

    /**
     * True if this variable was marked as referenced.
     * 
     * @return true if the reference was set
     */
    public boolean isReferenced()
    {
        return referenced;
    }

    /**
     * True if the variable was assigned at least once since it was last reset.
     * 
     * @return true if variable was assigned, false if not
     */
    public boolean isAssigned()
    {
        return assigned;
    }

    @Override
    public void setReferenced( EvalContext c )
    {
        this.referenced = true;
    }

    @Override
    public Node2[] getChildren()
    {
        // A leaf: arraySize is not reported as a child.
        return null;
    }

    /**
     * Folds in scope plus one and the value type, using 1000003 in place of type 0, so neither
     * factor makes the product zero. Example: scope 0 and type 7 give name.hashCode() * 1 * 7.
     */
    @Override
    public int hashCode()
    {
        // value type and scope are part of the hashcode
        return name.hashCode() * ( scope + 1 ) * ( valueType == 0 ? 1000003 : valueType );
    }

    @Override
    public boolean equals( Object obj )
    {
        // Identity only: two variables with the same name, type and scope are still different.
        return obj == this;
    }
}
