/*
 * Turns a set of Permission objects into their keys as search tokens whenever the SEARCH bit is
 * set. A String value is returned as a single unchanged token. Requests without the SEARCH bit get
 * an empty set.
 */
package com.inet.search.tokenizers;

import com.inet.permissions.Permission;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Tokenizer for {@link Permission}s.
 *
 */
public class PermissionsTokenizer implements SearchTokenizer
{

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    @SuppressWarnings("unchecked")
    public Set<String> tokens( @Nullable Object value, int type )
    {
        if( value == null )
        {
            return Collections.emptySet();
        }
        if( ( type & SearchTokenizer.SEARCH ) > 0 )
        {
            if( value.getClass() == String.class )
            {
                // A String value is not split or lower-cased.
                return Collections.singleton( ( String )value );
            }
            else
            {
                // Any non-String value must be a Set of Permission. The cast is unchecked, so a
                // wrong element type only fails with ClassCastException inside the loop.
                Set<Permission> set = ( Set<Permission> )value;
                if( set.isEmpty() )
                {
                    return Collections.emptySet();
                }
                HashSet<String> result = new HashSet<>();
                for( Permission permission : set )
                {
                    // Permissions sharing a key collapse into one token, because the result is a
                    // set.
                    result.add( permission.getKey() );
                }
                return result;
            }
        }
        return Collections.emptySet();
    }
}
