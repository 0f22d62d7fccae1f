package com.inet.report.formula.parser.profiles;

import com.inet.report.i18n.ErrorCode;

/**
 * This interface is used to determine if referenced functions, loops and
 * variables are allowed depending on the profile.
 */
public interface ProfileRules
{

    /**
     * Types of elements
     * 
     */
    public enum ElementType
    {
        /**
         * Build in formula function
         */
        Function,
        /**
         * Formula variable
         */
        Variable,
        /**
         * Formula Loop
         */
        Loop,
        /**
         * Call of a UDF
         */
        UDFCall,
        /**
         * Call of a UserFunction
         */
        UserFunctionCall,
        /**
         * Reference to a field
         */
        FieldRef
    }

    /**
     * Get if the function may be used within this profile.
     * 
     * @param code the formula function code
     * @return true if allowed
     */
    boolean isFunctionAllowed( int code );

    /**
     * Get if the scope of an expression matches this profile.
     * 
     * @param scope the expression scope
     * @return true if the expression match the profile
     */
    boolean isScopeAllowed( int scope );

    /**
     * Check if loops are allowed within the this profile.
     * 
     * @return true if allowed
     */
    boolean allowsLoops();

    /**
     * Get if an user defined function may be used within this profile.
     * 
     * @return true if allowed
     */
    boolean allowsUdfCall();

    /**
     * Get if a user function may be called within this profile.
     * 
     * @return true if allowed
     */
    boolean allowsUserFunctionCall();

    /**
     * Check if a field type may be used.
     * 
     * @param type the field type
     * @return true is allowed
     */
    boolean isFieldTypeAllowed( int type );

    /**
     * Get a human readable profile name.
     * 
     * @return the human readable profile name
     */
    String getTypeName();

    /**
     * Get the error code for a specific type of element
     * 
     * @param element the element type
     * @return the error code
     */
    ErrorCode createError( ElementType element );
}
