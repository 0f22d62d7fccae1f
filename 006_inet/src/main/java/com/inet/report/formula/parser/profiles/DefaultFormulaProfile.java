/*
 * Permits every formula feature, because each check method returns true whatever its argument is.
 * As a result ProfileChecker never throws for this profile and never asks it for an error code.
 */
package com.inet.report.formula.parser.profiles;

import com.inet.report.i18n.Msg;

/**
 * Default formula profile, which allows all features
 */
public class DefaultFormulaProfile extends BaseFormulaProfile
{

    /**
     * @see com.inet.report.formula.parser.profiles.FormulaProfile#isFieldTypeAllowed(int)
     */
    @Override
    public boolean isFieldTypeAllowed( int fieldType )
    {
        // Any field type is accepted, including the fallback 14 that ProfileChecker.checkFieldRef
        // uses for references that are neither a Field nor a String.
        return true;
    }

    /**
     * @see com.inet.report.formula.parser.profiles.FormulaProfile#isFunctionAllowed(int)
     */
    @Override
    public boolean isFunctionAllowed( int functionCode )
    {
        return true;
    }

    /**
     * @see com.inet.report.formula.parser.profiles.FormulaProfile#allowsLoops()
     */
    @Override
    public boolean allowsLoops()
    {
        return true;
    }

    /**
     * @see com.inet.report.formula.parser.profiles.FormulaProfile#allowsUdfCalls()
     */
    @Override
    public boolean allowsUdfCalls()
    {
        return true;
    }

    /**
     * @see com.inet.report.formula.parser.profiles.FormulaProfile#isVariableScopeAllowed(int)
     */
    @Override
    public boolean isVariableScopeAllowed( int scope )
    {
        return true;
    }

    /**
     * @see com.inet.report.formula.parser.profiles.FormulaProfile#getDisplayName()
     */
    @Override
    public String getDisplayName()
    {
        // The key FormulaDefault is resolved through Msg on each call; ProfileChecker reads
        // display names only when it builds an exception.
        return Msg.getMsg( "FormulaDefault" );
    }

    /**
     * Returning true means checkUserFunctionCall never throws while this profile is active.
     */
    @Override
    public boolean allowsUserFunctionCalls()
    {
        return true;
    }

}
