package com.inet.report.formula.javafunctions;

import java.util.List;
import java.util.Map;

/**
 * Provides the Java methods and static fields that can be called as functions in formulas.
 */
public interface MethodProvider
{
    /**
     * Get the methods of a function name.
     *
     * @param functionName the name of the function as written in the formula, any case
     * @return the signatures of all methods with this name or null if there is none
     */
    public List<Signature> getMethods( String functionName );

    /**
     * Get the static fields of a name.
     *
     * @param functionName the name of the field as written in the formula, any case
     * @return the signatures of all fields with this name or null if there is none
     */
    public List<Signature> getFields( String functionName );

    /**
     * Get all methods and fields, grouped by the class they are declared in.
     *
     * @return the signatures keyed by class name
     */
    public Map<String, List<Signature>> getMethodNames();
}
