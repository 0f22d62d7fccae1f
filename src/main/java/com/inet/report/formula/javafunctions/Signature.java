package com.inet.report.formula.javafunctions;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;

/**
 * Signature to describe a user defined function.
 * 
 */
public interface Signature
{
    /**
     * Get the wrapped parameters classes for this function.
     * 
     * @return the parameter types of function
     */
    public Class<?>[] getParameterClasses();

    /**
     * Get the parameters as internal types of this function.
     * 
     * @return the parameter types as {@link FormulaType} type.
     */
    public int[] getParameterTypes();

    /**
     * Get the return class of this function for Java side.
     * 
     * @return the return type of function
     */
    public Class<?> getReturnClass();

    /**
     * Get the return internal type.
     * 
     * @return the return type of function
     */
    public int getReturnType();

    /**
     * Get the name of this method (or field).
     * 
     * @return the name of this method (or field)
     */
    public String getName();

    /**
     * Calls this function with the parameters.
     * 
     * @param parameters the parameter as own internal object
     * @return the function result
     * @throws IllegalArgumentException error during create the parameters.
     * @throws IllegalAccessException error access of Java objects.
     * @throws InvocationTargetException error during call of Java functions.
     * @throws InstantiationException error during create of Java classes.
     */
    public Object invoke( Object... parameters )
            throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, InstantiationException;

    /**
     * Return the URL to the help page of this function.
     * 
     * @return a URL
     */
    public URL getHelpUrl();

    /**
     * Return true if this function is deprecated.
     * 
     * @return true if this function is deprecated
     */
    public boolean isDeprecated();

}
