package com.inet.report.formula.userfunctions;

import java.util.Iterator;

/**
 * UserFunctionStore interface.
 */
public interface UserFunctionStore {

    /**
     * Creates and adds a new user function to the store.
     * 
     * @param name
     *            the name of the new function
     * @param syntax
     *            the syntax. Use the constants declared in {@link com.inet.report.formula.IFormulaRenderer}.
     * @return the new user function
     */
    public UserFunction createFunction( String name, int syntax );

    /**
     * Get the number of unique function in the store.
     * 
     * @return the number of functions in the store.
     */
    public int getFunctionsCount();

    /**
     * Get a function by index.
     * 
     * @param index
     *            the index
     * @return the function at this index.
     */
    public UserFunction getFunction( int index );

    /**
     * Get a function with the specified name. The name is compared case-insensitively. We will not allow a user creating two objects with the
     * same name in a store.
     * 
     * @param name
     *            the name of the object
     * @return the first (should be the only) object with the name or <code>null</code>.
     */
    public UserFunction getFunction( String name );

    /**
     * A default access for a {@link UserFunction} store.
     * 
     * @see Iterable#iterator()
     */
    public Iterator<UserFunction> iterator();

}
