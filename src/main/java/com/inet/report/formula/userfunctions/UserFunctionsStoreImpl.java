package com.inet.report.formula.userfunctions;

import com.inet.report.ReferencedObject;
import com.inet.report.formula.IFormulaRenderer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An implementation of a user function store.
 */
public class UserFunctionsStoreImpl implements Iterable<UserFunction>, Serializable, UserFunctionStore {

    private List<UserFunctionImpl> functions = new ArrayList<UserFunctionImpl>();

    /**
     * Transient, so it must be set again after deserialization before functions are created,
     * verified or renamed.
     */
    private transient IFormulaRenderer formulaRef;

    /**
     * Constructs an empty user function store.
     */
    public UserFunctionsStoreImpl() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public UserFunctionImpl createFunction( String name, int syntax ) {
        UserFunctionImpl userFunction = new UserFunctionImpl( this, name, syntax );
        // No duplicate-name check happens here; name validation is left to the function
        // constructor.
        functions.add( userFunction );
        return userFunction;
    }

    /**
     * Adds a user function to the store.
     * 
     * @param userFunction
     *            the new user function
     */
    public void addFunction( UserFunctionImpl userFunction ) {
        functions.add( userFunction );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getFunctionsCount() {
        return functions.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public UserFunction getFunction( int index ) {
        return functions.get( index );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public UserFunction getFunction( String name ) {
        // A null name becomes the empty string and lowercase matching makes the lookup
        // case-insensitive; the first match wins.
        String ucname = name != null ? name.toLowerCase() : "";
        UserFunctionImpl r;
        for( int i = 0; i < functions.size(); ++i ) {
            r = functions.get( i );
            if( ucname.equals( r.getName().toLowerCase() ) ) {
                return r;
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Iterator<UserFunction> iterator() {
        return new DelegateIterator( functions.iterator() );
    }

    /**
     * Sets the formula ref.
     * 
     * @param formulaRef
     *            the new formula ref
     */
    public void setFormulaRef( IFormulaRenderer formulaRef ) {
        this.formulaRef = formulaRef;
    }

    /**
     * Gets the formula ref.
     * 
     * @return the formula ref
     */
    public IFormulaRenderer getFormulaRef() {
        return formulaRef;
    }

    /**
     * Checks whether a name can be used for a user function.
     * 
     * @param name
     *            the name to check
     */
    public void checkName( String name ) {
        formulaRef.checkFunctionName( name );
    }

    private static class DelegateIterator implements Iterator<UserFunction> {

        private final Iterator<UserFunctionImpl> inner;

        public DelegateIterator( Iterator<UserFunctionImpl> iterator ) {
            this.inner = iterator;
        }

        @Override
        public boolean hasNext() {
            return inner.hasNext();
        }

        @Override
        public UserFunction next() {
            return inner.next();
        }

        @Override
        public void remove() {
            // Removing through this iterator takes the function out of the store list without
            // resetting its references.
            inner.remove();
        }

    };

    /**
     * Remove a function from the store.
     * 
     * @param userFunction
     *            the function to remove
     */
    public void remove( UserFunctionImpl userFunction ) {
        // References are reset after removal so the function no longer holds objects it
        // referenced.
        functions.remove( userFunction );
        userFunction.resetReferences();
    }

    /**
     * When a formula function is renamed all other formula functions have to be updated.
     * 
     * @param prevName
     *            previous name
     * @param newName
     *            the new name
     * @param userFunction
     *            the function to update
     */
    public void updateFunctionReferences( String prevName, String newName, com.inet.report.ReferencedObject userFunction ) {
        formulaRef.updateFunctionReferences( prevName, newName, userFunction );
    }
}
