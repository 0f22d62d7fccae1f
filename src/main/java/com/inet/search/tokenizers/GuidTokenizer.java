/*
 * Treats a GUID as one unsplit token. The type is compared for equality, so only exactly SEARCH or
 * INDEXING produce a token. BOOSTING alone, or any other combination, gives an empty set.
 */
package com.inet.search.tokenizers;

import java.util.Collections;
import java.util.Set;

import javax.annotation.Nonnull;

public class GuidTokenizer implements SearchTokenizer
{
    /**
     * Shared instance; the class holds no state.
     */
    @Nonnull
    public final static GuidTokenizer INSTANCE = new GuidTokenizer();

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<String> tokens( Object value, int type )
    {
        switch( type )
        {
            case SearchTokenizer.SEARCH:
                // A search value is cast to String, so any other type fails with
                // ClassCastException.
                return Collections.singleton( ( String )value );
            case SearchTokenizer.INDEXING:
                // A null value yields a set holding one null element.
                return Collections.singleton( value == null ? null : value.toString() );

            default:
                return Collections.emptySet();
        }
    }

}
