package com.inet.report.formula.parser.profiles;

import com.inet.report.i18n.ReportErrorCode;

/**
 * Formula profile abstraction. Formula profiles specifiy which features formulas using this profile are allowed to use.
 */
public interface FormulaProfile
{
    /**
     * Names the feature a ProfileChecker rejected, so getErrorFor can pick an error code per
     * feature. Each check method passes exactly one of these constants.
     */
    public static enum FeatureKind
    {
        /**
         * Passed by checkFunctionCall when isFunctionAllowed refuses the node's function code.
         */
        Function,
        /**
         * Passed by checkVariable when isVariableScopeAllowed refuses the variable's scope.
         */
        Variable,
        /**
         * Passed by checkLoop for a ForLoopNode when allowsLoops is false.
         */
        Loop,
        /**
         * Passed by checkUdfCall for a UdfCallNode when allowsUdfCalls is false.
         */
        UDFCall,
        /**
         * Passed by checkUserFunctionCall, which is kept apart from UDFCall and has its own
         * allowsUserFunctionCalls switch.
         */
        UserFunctionCall,
        /**
         * Passed by checkFieldRef when the resolved field type is refused.
         */
        FieldRef;
    }

    /**
     * Determines if the function with the given functioncode is allowed by this profile
     * 
     * @param functionCode
     *            the functioncode
     * @return true if allowed, false otherwise
     */
    public boolean isFunctionAllowed( int functionCode );

    /**
     * Determines if the given variable scope is allowed.
     * 
     * @param scope
     *            the scope to check
     * @return true if allowed, false otherwise
     */
    public boolean isVariableScopeAllowed( int scope );

    /**
     * Determines if for-loops are allowed
     * 
     * @return true if allowed, false otherwise
     */
    public boolean allowsLoops();

    /**
     * Determines if (synchronous) UDF calls are allowed
     * 
     * @return true if allowed, false otherwise
     */
    public boolean allowsUdfCalls();

    /**
     * Determines if UserFunction call refers are allowed
     * 
     * @return true if allowed, false otherwise
     */
    public boolean allowsUserFunctionCalls();

    /**
     * Determines if the given field type is allowed as field references
     * 
     * @param fieldType
     *            the field type to check
     * @return true if allowed, false otherwise
     * @see com.inet.report.Field
     */
    public boolean isFieldTypeAllowed( int fieldType );

    /**
     * Returns the name of this profile for display purpose
     * 
     * @return the display name
     */
    public String getDisplayName();

    /**
     * Returns the error code to throw whenever a feature is used that violates this profile.
     * 
     * @param feature
     *            the feature in question
     * @return the error code
     */
    public ReportErrorCode getErrorFor( FeatureKind feature );
}
