/*
 * Supplies the profile that permits every formula feature: each permission check returns true
 * whatever its argument, so ProfileChecker never reaches its throwing branch with it.
 * ProfileRegistry keeps one shared instance as its fallback for unknown profile names, and the
 * error code is inherited from BaseProfile.
 */
package com.inet.report.formula.parser.profiles;

import com.inet.report.i18n.Msg;

/**
 * All features are allowed.
 */
public class DefaultProfile extends BaseProfile {

    /* (non-Javadoc)
     * @see com.inet.report.formula.parser.profiles.FormulaProfile#isFieldTypeAllowed(int)
     */
    @Override
    public boolean isFieldTypeAllowed( int fieldType )
    {
        // Any field type passes, including the fallback type 14 that ProfileChecker assigns when a
        // reference is neither a Field nor a field name.
        return true;
    }

    /* (non-Javadoc)
     * @see com.inet.report.formula.parser.profiles.FormulaProfile#isFunctionAllowed(int)
     */
    @Override
    public boolean isFunctionAllowed( int functionCode )
    {
        return true;
    }

    /* (non-Javadoc)
     * @see com.inet.report.formula.parser.profiles.FormulaProfile#isLoopAllowed()
     */
    @Override
    public boolean isLoopAllowed()
    {
        return true;
    }

    /* (non-Javadoc)
     * @see com.inet.report.formula.parser.profiles.FormulaProfile#isUdfCallAllowed()
     */
    @Override
    public boolean isUdfCallAllowed()
    {
        return true;
    }

    /* (non-Javadoc)
     * @see com.inet.report.formula.parser.profiles.FormulaProfile#isScopeAllowed(int)
     */
    @Override
    public boolean isScopeAllowed( int scope )
    {
        return true;
    }

    /* (non-Javadoc)
     * @see com.inet.report.formula.parser.profiles.FormulaProfile#getTypeName()
     */
    @Override
    public String getTypeName()
    {
        // ProfileChecker reads this only while building an error, which this profile never
        // triggers.
        return Msg.getMsg( "FormulaDefault" );
    }

    @Override
    public boolean isUserFunctionCallAllowed()
    {
        return true;
    }

}
