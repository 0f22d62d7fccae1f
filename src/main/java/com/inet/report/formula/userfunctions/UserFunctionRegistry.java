package com.inet.report.formula.userfunctions;

import java.util.Iterator;

/**
 * Base interface of all classes with user defined functions.
 */
public interface UserFunctionRegistry {

    /**
     * Create a new user defined function.
     *
     * @param name the name of the new user defined function
     * @param syntax the syntax for the function. Use BasicSyntax or CrystalSyntax.
     * @return the new user defined function.
     */
    UserFunction createFunction( String name, int syntax );

    /**
     * Get the count of the used user defined functions.
     *
     * @return the count of the user defined functions.
     */
    int getFunctionsCount();

    /**
     * Get a user defined function from its index.
     *
     * @param index the index of the user defined function.
     * @return the user defined function.
     */
    UserFunction getFunction( int index );

    /**
     * Get a user defined function with given name.
     *
     * @param name the name of the user defined function.
     * @return the user defined function or null if no function was found.
     */
    public UserFunction getFunction( String name );

    /**
     * Get an iterator to iterate over all available user defined function of this registry.
     *
     * @return the iterator of the user defined functions
     */
    Iterator<UserFunction> iterator();
}
