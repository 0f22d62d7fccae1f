package com.inet.report.formula.userfunctions;

import com.inet.report.ReferenceHolderContainer;
import com.inet.report.formula.FormulaHost;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class manages the user defined functions of a report.
 */
public class UserFunctionManager implements UserFunctionRegistry, Serializable, Iterable<UserFunction> {

    /**
     * The list of user defined functions.
     */
    private List<UserFunctionDefinition> functions = new ArrayList<UserFunctionDefinition>();

    /**
     * The used formula executor for compiling the user defined functions.
     */
    private transient FormulaHost formulaExecutor;

    /**
     * The constructor validates the name before the function is added, so a rejected name leaves
     * the list unchanged.
     */
    @Override
    public UserFunctionDefinition createFunction( String name, int syntax ) {
        UserFunctionDefinition userFunc = new UserFunctionDefinition( this, name, syntax );
        functions.add( userFunc );
        return userFunc;
    }

    /**
     * Add an function to this function registry.
     *
     * @param function the function to add.
     */
    public void addFunction( UserFunctionDefinition function ) {
        // No name validation or duplicate check, unlike createFunction.
        functions.add( function );
    }

    @Override
    public int getFunctionsCount() {
        return functions.size();
    }

    @Override
    public UserFunction getFunction( int index ) {
        // Indexes follow the order in which functions were added.
        return functions.get( index );
    }

    @Override
    public UserFunction getFunction( String functionName ) {
        // The lookup ignores case, and null is handled without calling toLowerCase. The first
        // matching function in list order wins. A function with no name yet makes this throw
        // NullPointerException.
        functionName = functionName != null ? functionName.toLowerCase() : "";
        for( UserFunctionDefinition function : functions ) {
            if( functionName.equals( function.getName().toLowerCase() ) ) {
                return function;
            }
        }
        return null;
    }

    /**
     * Wrap a user function definition iterator, so that a common user defined function iterator (not known by the
     * definition class) is returned.
     */
    private static class FunctionIterator implements Iterator<UserFunction> {

        /**
         * Removing through this iterator only drops the function from the list. It does not reset
         * references the way removeFunction does.
         */
        private final Iterator<UserFunctionDefinition> wrapped;

        /**
         * Create a new iterator wrapper
         *
         * @param wrapped the function definition iterator to wrapp.
         */
        public FunctionIterator( Iterator<UserFunctionDefinition> wrapped ) {
            this.wrapped = wrapped;
        }

        @Override
        public boolean hasNext() {
            return wrapped.hasNext();
        }

        @Override
        public UserFunction next() {
            return wrapped.next();
        }

        @Override
        public void remove() {
            wrapped.remove();
        }
    }

    @Override
    public Iterator<UserFunction> iterator() {
        return new FunctionIterator( functions.iterator() );
    }

    /**
     * Set the formula executor that is used to compile all user defined functions of this report.
     *
     * @param formulaExecutor a formula host that can execute and compile formula code of this report.
     */
    public void setFormulaExecutor( FormulaHost formulaExecutor ) {
        // The executor is transient, so it must be set again after deserialization before names
        // are validated or functions are created or renamed.
        this.formulaExecutor = formulaExecutor;
    }

    /**
     * Get the formula executor that is used to compile all user defined functions of this report.
     *
     * @return the used formula executor
     */
    public FormulaHost getFormulaExecutor() {
        return formulaExecutor;
    }

    /**
     * Validate a function name that is not used.
     *
     * @param name the name to check
     */
    public void validateName( String name ) {
        formulaExecutor.validateName( name );
    }

    /**
     * Remove an function from this manager.
     *
     * @param userFunc the function that should removed
     */
    public void removeFunction( UserFunctionDefinition userFunc ) {
        functions.remove( userFunc );
        // The function is removed from the list first, then its references to other containers are
        // released.
        userFunc.resetReferences();
    }

    /**
     * Rename a function in this manager.
     *
     * @param oldName the old name
     * @param newName the new name
     * @param userFunc the function instance to rename
     */
    public void renameFunction( String oldName, String newName, ReferenceHolderContainer userFunc ) {
        formulaExecutor.renameUserFunctionReferences( oldName, newName, userFunc );
    }
}
