/*
 * Permits every formula element: each rule method returns true whatever its argument, so a
 * ProfileChecker built on it raises no profile error, and ProfileRegistry also hands it out for
 * any unknown profile name.
 */
package com.inet.report.formula.parser.profiles;

import com.inet.report.i18n.Msg;

/**
 * Default profile that allows all functions, fields, variables, loops and calls.
 */
public class DefaultProfile extends AbstractProfile
{

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFieldTypeAllowed( int type )
    {
        // Accepts every type, including the fallback 14 that ProfileChecker uses when a field
        // reference is neither a Field nor a String.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFunctionAllowed( int code )
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean allowsLoops()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean allowsUdfCall()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isScopeAllowed( int scope )
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTypeName()
    {
        return Msg.getMsg( "FormulaDefault" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean allowsUserFunctionCall()
    {
        return true;
    }
}
