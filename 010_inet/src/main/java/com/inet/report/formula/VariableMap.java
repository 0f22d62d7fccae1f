package com.inet.report.formula;

import com.inet.report.ReportException;
import com.inet.report.formula.ast.FormulaVariable;

import java.util.HashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A map for storing and resolving variables. This class is derived from {@link HashMap}
 * to provide backward compatibility.
 *
 */
public class VariableMap extends HashMap<String, FormulaVariable>
{

    /**
     * Add a variable to the map.
     *
     * @param variable the variable, must not be <code>null</code>
     * @return the previous entry without the name of this variable, or null if none
     */
    public @Nullable Object addVariable( @Nonnull FormulaVariable variable )
    {
        // The variable's name is the key, so a variable with the same name replaces the previous
        // one.
        return put( variable.getName(), variable );
    }

    /**
     * Copy all variables of this map into the
     * {@link VariableValueNode linked list}.<br>
     * Existing nodes are overwritten, missing nodes are created and the list is cut
     * after the last copied variable.
     *
     * @param valueNode a node in the chain, must not be <code>null</code>
     */
    final void copyValuesTo( @Nonnull VariableValueNode valueNode )
    {
        for( FormulaVariable next : values() )
        {
            valueNode.setName( next.getName() );
            valueNode.setValueType( next.getValueType( null ) );
            // Arrays are cloned so that later element writes to the variable do not alter the
            // saved value. The clone is shallow.
            if(next.isArray() && next.getValue(null) != null) {
                valueNode.setValue(((Object[]) next.getValue(null)).clone());
            }
            else {
                valueNode.setValue( next.getValue( null ) );
            }
            // Existing nodes are reused, so a repeated copy allocates new nodes only when the map
            // has grown.
            if( valueNode.getNext() == null )
            {
                // insert new values for next case
                valueNode.setNext( new VariableValueNode() );
            }
            // set over to the next node in the chain
            valueNode = valueNode.getNext();
        }
        // terminate the chain after the last copied variable
        valueNode.setName( null );
        valueNode.setNext( null );
    }

    /**
     * Copy all previous stored variable values from the
     * {@link VariableValueNode linked list} back into the variables of this map.
     *
     * @param valueNode a node in the chain, must not be <code>null</code>
     */
    final void restoreValuesFrom( @Nonnull VariableValueNode valueNode )
    {
        // Nodes are read in the order they were written, and each name must still exist in this
        // map. The value type is restored before the value.
        while( valueNode.getName() != null )
        {
            FormulaVariable next = get( valueNode.getName() );
            next.setValueType( valueNode.getValueType(), null );
            next.setValue( valueNode.getValue(), null );
            // set over to the next node in the chain
            valueNode = valueNode.getNext();
        }
    }

    /**
     * Walk through the {@link FormulaVariable}s and reset all variables where
     * the scope corresponds to <code>scopeIndicator</code> and the value type is set.
     *
     * @param context the formula context, must not be <code>null</code>
     * @param scopeIndicator the id of the scope
     * @throws ReportException if conversion fail
     */
    final void evaluateVariablesInScope( @Nonnull FormulaContext context, int scopeIndicator ) throws ReportException
    {
        for( FormulaVariable value : values() )
        {
            // A value type of -1 marks a variable without a type, and such a variable is left
            // alone.
            if( value.getScope() == scopeIndicator && value.getValueType( context ) != -1 )
            {
                value.reset( context );
            }
        }
    }
}
