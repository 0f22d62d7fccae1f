package com.inet.report.formula.userfunctions;

import com.inet.report.ReferenceHolderRegistry;
import com.inet.report.formula.FormulaContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Registers a formula UserFunction
 */
public class UserFunctionRegistry implements Serializable, Iterable<UserFunction> {

    /**
     * Kept in insertion order. No call here prevents two functions with the same name.
     */
    private List<FormulaUserFunction> functions = new ArrayList<FormulaUserFunction>();
    /**
     * Transient, so it must be set again after deserialization. Creating, renaming and duplicating
     * functions all call into it.
     */
    private transient FormulaContext formulaExecutor;

    /**
     * Creates a new FormulaUserFunction with the given name and syntax and add it to the list.
     * 
     * @param name the name of the new function
     * @param syntax the syntax
     * @return the new FormulaUserFunction Object
     */
    public FormulaUserFunction createFunction( String name, int syntax ) {
        // The constructor checks the name first, so a failure leaves the list unchanged.
        FormulaUserFunction result = new FormulaUserFunction( this, name, syntax );
        functions.add( result );
        return result;
    }

    /**
     * add the FormulaUserFunction
     * 
     * @param function
     */
    public void addFunction( FormulaUserFunction function ) {
        // Appended without a name check or a duplicate check.
        functions.add( function );
    }

    /**
     * returns the count of defined FormulaUserFunctions
     *
     * @return the count of defined FormulaUserFunctions
     */
    public int getFunctionsCount() {
        return functions.size();
    }

    /**
     * returns the n-th function
     *
     * @param n the position of the function
     * @return the function
     */
    public UserFunction getFunction( int n ) {
        // n is zero-based. An out-of-range index throws from List.get.
        return functions.get( n );
    }

    /**
     * Returns the function with the given name.
     * 
     * @param name the name of the function
     * @return the function with the given name
     */
    public UserFunction getFunction( String name ) {
        // Both sides are lowercased with the default locale, so the lookup ignores case and the
        // first match in list order wins.
        String nameLower = name != null ? name.toLowerCase() : ""; //$NON-NLS-1$
        for( FormulaUserFunction function : functions ) {
            if( nameLower.equals( function.getName().toLowerCase() ) ) {
                return function;
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Iterator<UserFunction> iterator() {
        return new FunctionIterator( functions.iterator() );
    }

    /**
     * Sets the using formula executor.
     * 
     * @param formulaExecutor
     */
    public void setFormulaExecutor( FormulaContext formulaExecutor ) {
        this.formulaExecutor = formulaExecutor;
    }
    
    /**
     * @return the formulaExecutor
     */
    public FormulaContext getFormulaExecutor() {
        return formulaExecutor;
    }

    /**
     * Adapts the list iterator to UserFunction. Its remove drops the entry from the list directly
     * and, unlike removeFunction, does not reset references.
     */
    private static class FunctionIterator implements Iterator {

        private final Iterator<FormulaUserFunction> iterator;

        /**
         * Constructor
         * 
         * @param iterator the iterator
         */
        public FunctionIterator( Iterator<FormulaUserFunction> iterator ) {
            this.iterator = iterator;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean hasNext() {
            return iterator.hasNext();
        }

        /**
         * Returns the next function.
         * 
         * @return the next function
         */
        public UserFunction nextFunction() {
            return iterator.next();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void remove() {
            iterator.remove();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Object next() {
            return nextFunction();
        }
    }

    /**
     * Removes the given function
     * 
     * @param function The function that should be removed
     */
    public void removeFunction( FormulaUserFunction function ) {
        // The function leaves the list before its references are reset. remove matches on equals,
        // and FormulaUserFunction does not override equals.
        functions.remove( function );
        function.resetReferences();
    }

    /**
     * Renames the user function to the new one
     * 
     * @param oldName
     * @param newName
     * @param referenceHolder
     */
    public void renameFunction( String oldName, String newName, ReferenceHolderRegistry referenceHolder ) {
        // The list is not changed here. It still holds the same object, and rename updates that
        // object's name afterwards.
        FormulaContext formulaExecutor2 = formulaExecutor;
        formulaExecutor2.renameFunction( oldName, newName, referenceHolder );
    }
}
