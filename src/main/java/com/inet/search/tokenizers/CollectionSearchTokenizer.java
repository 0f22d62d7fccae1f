/*
 * Turns a collection-valued field into search tokens, one per element's toString, whenever the
 * SEARCH bit is set. A plain String value is passed through as a single token. Requests without
 * the SEARCH bit, such as BOOSTING alone, get an empty set.
 */
package com.inet.search.tokenizers;

import com.inet.annotations.InternalApi;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

@InternalApi
public class CollectionSearchTokenizer implements SearchTokenizer
{
    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public Set<String> tokens( Object value, int type )
    {
        if( value == null )
        {
            return Collections.emptySet();
        }

        // INDEXING includes the SEARCH bit, so indexing also produces these tokens.
        if( ( type & SearchTokenizer.SEARCH ) > 0 )
        {
            if( value.getClass() == String.class )
            {
                return Collections.singleton( ( String )value );
            }
            else
            {
                // Any non-String value must be a Collection; another type fails with
                // ClassCastException here.
                Collection<?> col = ( Collection<?> )value;
                if( col.isEmpty() )
                {
                    return Collections.emptySet();
                }

                HashSet<String> result = new HashSet<>();
                for( Object object : col )
                {
                    // Null elements add a null entry to the set rather than being skipped.
                    result.add( object != null ? object.toString() : null );
                }
                return result;
            }
        }
        return Collections.emptySet();
    }
}
