package com.inet.report.formula.parser.profiles;

import com.inet.report.i18n.ErrorCode;

/**
 * Defines the interface that every class specifying a parser profile has to implement. Basicly, it just defines what is
 * available when parsing a formula.
 */
public interface IParserProfile
{

    /** Currently existing Features. */
    public enum FEATURE
    {
        /** the existence of a function. */
        Function,
        /** the existence of a variable. */
        Variable,
        /** the existence of a loop. */
        Loop,
        /** the existence of a UDF Call. */
        UDFCall,
        /** the existence of a user function call. */
        UserFunctionCall,
        /** the existence of a FieldRef */
        FieldRef
    };

    /**
     * @param cons
     *            the constant the function to check has to parse into
     * @return <code>true</code> if this profile allowes functions like the one specified by given <code>cons</code>.
     */
    public boolean allowesFunction( int cons );

    /**
     * @param scope
     *            the scope of the variable to check
     * @return <code>true</code> if this profile allowes variables of the given <code>scope</code>.
     */
    public boolean allowesVariable( int scope );

    /**
     * @return <code>true</code> if this profile allowes loops.
     */
    public boolean allowesLoop();

    /**
     * @return <code>true</code> if this profile allowes UDF calls.
     */
    public boolean allowesUDFcall();

    /**
     * @return <code>true</code> if this profile allowes user function calls.
     */
    public boolean allowesUserFunctionCall();

    /**
     * Checks if a Field Ref of the specified type is allowed within this scope and parser.
     *
     * @param fieldType
     *            the type of field to check.
     * @return <code>true</code> if the field type is allowed.
     */
    public boolean allowesFieldRef( int fieldType );

    /**
     * @return a human readable (localized) String containing the usual name for the type of source parsing being specified
     *         by this profile.
     */
    public String getTypeName();

    /**
     * @param feature
     *            the feature that a (semantic) error occured using and is not allowed in this context
     * @return the constant in ErrorCode class so ensure correct handling of this error type.
     */
    public ErrorCode getErrorCodeForFeature( FEATURE feature );

}
