package com.inet.report.formula.parser.profiles;

import com.inet.report.i18n.LocalizedMessages;

/**
 * The DefaultProfile class allows all formula features during parsing.
 */
public class DefaultProfile implements FormulaProfile
{
    /**
     * Check if fields of the given type are allowed. This is true for the default profile.
     * 
     * @param type The type.
     * @return <code>true</code> if fields of this type are allowed.
     * @see com.inet.report.formula.parser.profiles.FormulaProfile#isSpecialCode(int)
     */
    @Override
    public boolean isSpecialCode( int type )
    {
        // Every check of this profile returns true, so ProfileValidator never throws a
        // FeatureForbidden error with it.
        return true;
    }

    /**
     * Check if the function is allowed. {@inheritDoc}
     */
    @Override
    public boolean isKnownCode( int index )
    {
        return true; // all functions are allowed
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isUserDefined()
    {
        return true;
    }

    /**
     * Check if user defined functions are allowed.
     * 
     * @return <code>true</code> for the default profile.
     * @see com.inet.report.formula.parser.profiles.FormulaProfile#allowsRange()
     */
    @Override
    public boolean allowsRange()
    {
        return true;
    }

    /**
     * Check if variables of the given scope are allowed.
     * 
     * @param scope the scope.
     * @return true for the default profile.
     * @see com.inet.report.formula.parser.profiles.FormulaProfile#isDefaultArg(int)
     */
    @Override
    public boolean isDefaultArg( int scope )
    {
        return true;
    }

    /**
     * Get the type name used in messages.
     * 
     * @return the type name used in messages.
     * @see com.inet.report.formula.parser.profiles.FormulaProfile#getTypeName()
     */
    @Override
    public String getTypeName()
    {
        // This localized name appears in FeatureForbidden messages of other profiles' checks only
        // when they reject something. For this profile it is not used.
        return LocalizedMessages.getMsg( "FormulaDefault" );
    }

    /**
     * Check if user defined calls are allowed.
     * 
     * @return `true` For Default Profile.
     * @see com.inet.report.formula.parser.profiles.FormulaProfile#isCustomizable()
     */
    @Override
    public boolean isCustomizable()
    {
        return true;
    }
}
