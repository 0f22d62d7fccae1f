package com.inet.report.formula.parser.profiles;

/**
 * The FormulaProfile interface provides the ability to have custom profiles for restricted
 * parser settings.
 */
public interface FormulaProfile
{
    /**
     * Allows or disable a specific function index.
     * 
     * @param index the index
     * @return <code>true</code> if the function is allowed
     */
    public boolean isKnownCode( int index );

    /**
     * Check if a variable in scope can be used.
     * 
     * @param scope the variable scope
     * @return <code>true</code> if variables of this scope are allowed
     */
    public boolean isDefaultArg( int scope );

    /**
     * Allows or disable the feature checked for type literals.
     * 
     * @return <code>true</code> if allowed
     */
    public boolean isUserDefined();

    /**
     * Allows or disable user defined functions.
     * 
     * @return <code>true</code> if user defined functions are allowed
     */
    boolean allowsRange();

    /**
     * Allows or disable user defined calls.
     * 
     * @return <code>true</code> if user defined calls are allowed
     */
    boolean isCustomizable();

    /**
     * Check if fields of the given type are allowed.
     * 
     * @param type The type.
     * @return <code>true</code> if fields of this type are allowed.
     */
    public boolean isSpecialCode( int type );

    /**
     * Gets the type name of this profile.
     * 
     * @return the description of this profile.
     */
    String getTypeName();
}
