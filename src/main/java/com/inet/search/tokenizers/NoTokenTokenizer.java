/*
 * Keeps the whole lower-cased value as a single token when the SEARCH bit is set, which includes
 * INDEXING. The inherited normalize then trims it and adds its ASCII-flattened and umlaut-replaced
 * forms. BOOSTING alone gives an empty set.
 */
package com.inet.search.tokenizers;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

public class NoTokenTokenizer extends TextSearchTokenizer
{


    /**
     * {@inheritDoc}
     */
    @Override
    public Set<String> tokens( @Nullable Object value, int type )
    {
        if( value == null )
        {
            return Collections.emptySet();
        }

        HashSet<String> result = new HashSet<String>();
        if( ( type & SearchTokenizer.SEARCH ) > 0 )
        {
            result.add( value.toString().toLowerCase() );
        }
        return normalize( result );
    }
}
