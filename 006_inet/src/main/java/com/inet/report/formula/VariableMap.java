package com.inet.report.formula;

import com.inet.report.ReportException;
import com.inet.report.formula.ast.LocalVariable;

import java.util.HashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class VariableMap extends HashMap<String, LocalVariable> {

    @Nullable
    public Object addVariable( @Nonnull LocalVariable var ) {
        return put( var.getName(), var );
    }

    /**
     * Saves the current values into a chain of value nodes.
     *
     * @param reference
     *            the first node of the chain
     */
    final void saveValues( @Nonnull ValueNode reference ) {
        // Writes one node per variable, reusing existing nodes and appending new ones as needed.
        // The chain ends with one node after the last value, whose next is cleared.
        for( LocalVariable var : values() ) {
            reference.setName( var.getName() );
            reference.setValueType( var.getValueType( null ) );
            if( var.isArray() && var.getValue( null ) != null ) {
                // save a copy for arrays
                reference.setValue( ( (Object[])var.getValue( null ) ).clone() );
            } else {
                reference.setValue( var.getValue( null ) );
            }
            if( reference.getNext() == null ) {
                reference.setNext( new ValueNode() );
            }
            reference = reference.getNext();
        }
        reference.setName( null );
        reference.setNext( null );
    }

    /**
     * Restore the last set of variables.
     */
    final void restoreValues( @Nonnull ValueNode restore ) {
        // The chain ends at the first node with a null name. Each saved name must still be in this
        // map, because get would return null here.
        while( restore.getName() != null ) {
            LocalVariable var = get( restore.getName() );
            var.setValueType( restore.getValueType(), null );
            var.setValue( restore.getValue(), null );
            restore = restore.getNext();
        }
    }

    /**
     * Evaluate all variables of a scope.
     *
     * @param context
     *            The current context.
     * @param scope
     *            The scope of the variables to evaluate.
     * @throws ReportException
     */
    final void evaluateScope( @Nonnull EvalContext context, int scope ) throws ReportException {
        for( LocalVariable var : values() ) {
            if( var.getScope() == scope ) {
                // Variables whose value type is -1 are left uninitialized.
                if( var.getValueType( context ) != -1 ) {
                    var.initialize( context );
                }
            }
        }
    }

}
