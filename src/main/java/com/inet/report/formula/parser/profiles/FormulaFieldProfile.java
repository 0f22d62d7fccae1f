/*
 * Permissive profile: every allowes check returns true regardless of its argument, so
 * ParserProfileImpl never throws for it; ParserProfileFactory registers it as the default and
 * returns it for unknown names.
 */
package com.inet.report.formula.parser.profiles;

import com.inet.report.i18n.Msg;

/**
 * Default parser profile.
 */
public class FormulaFieldProfile extends ParserProfileBase
{

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTypeName()
    {
        // Localized name that ParserProfileImpl puts into its FormulaException messages.
        return Msg.getMsg( "FormulaDefault" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean allowesFunction( int cons )
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean allowesVariable( int scope )
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean allowesLoop()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean allowesUDFcall()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean allowesUserFunctionCall()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean allowesFieldRef( int fieldType )
    {
        // Accepts any field type, including the fallback 14 that ParserProfileImpl uses for
        // unrecognized fields.
        return true;
    }
}
