package com.inet.report.formula.parser.profiles;

import com.inet.report.i18n.ErrorCode;

/**
 * A profile for the formula language definining the reduced set of allowed features.
 */
public interface FormulaProfile
{

    /**
     * Kind of elements checked by {@link FormulaProfile#getErrorCode(ElementKind)}
     */
    enum ElementKind
    {
        /**
         * Each constant marks one check in ProfileChecker, and getErrorCode receives it when that
         * check fails.
         */
        Function, Variable, Loop, UDFCall, UserFunctionCall, FieldRef
    }

    /**
     *
     * @param functionCode function code of the call
     * @return <code>true</code> iff function calls of the specified function are allowed.
     */
    boolean isFunctionAllowed( int functionCode );

    /**
     *
     * @param scope scope of the variable
     * @return <code>true</code> iff variables in the specified scope are allowed.
     */
    boolean isScopeAllowed( int scope );

    /**
     *
     * @return <code>true</code> iff loops are allowed;
     */
    boolean isLoopAllowed();

    /**
     *
     * @return <code>true</code> iff calls of user-defined functions are allowed.
     */
    boolean isUdfCallAllowed();

    /**
     *
     * @return <code>true</code> iff calls of user functions are allowed.
     */
    boolean isUserFunctionCallAllowed();

    /**
     *
     * @param fieldType type as defined in {@link com.inet.report.Field}
     * @return <code>true</code> iff referencing fields of the specified type are allowed.
     */
    boolean isFieldTypeAllowed( int fieldType );

    /**
     *
     * @return the descriptive name of the profile.
     */
    String getTypeName();

    /**
     * The error message code for not allowed use of a kind of element.
     * @param kind kind of element.
     * @return the error used to inform the user of the feature usage restriction.
     */
    ErrorCode getErrorCode( ElementKind kind );
}
