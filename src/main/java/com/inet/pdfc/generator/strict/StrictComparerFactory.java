/*
 * Registers the strict comparison under the name STRICT, the same text the merge filter looks for
 * in CONTINUOUS_COMPARE to switch to strict merging. createComparator returns a new
 * StrictComparator for each profile, and the display name comes from the comparator.strict
 * message.
 */
package com.inet.pdfc.generator.strict;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.generator.AbstractComparator;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.plugin.interfaces.ComparatorFactory;

import java.util.Locale;

/**
 * Factory for {@link StrictComparator}.
 *
 */
@InternalApi
public class StrictComparerFactory implements ComparatorFactory
{

    /**
     * Name of the strict comparator
     */
    public final static String NAME = "STRICT";

    /**
     * {@inheritDoc}
     */
    @Override
    public String getExtensionName()
    {
        return NAME;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDisplayName( Locale userLocale )
    {
        return Msg.getMsg( "comparator.strict", userLocale );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AbstractComparator createComparator( IProfile initConfig )
    {
        return new StrictComparator( initConfig );
    }
}
