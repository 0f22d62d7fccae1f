/*
 * Lower-cases the value and splits it into addresses on ';' or ','. For SEARCH, each address
 * yields its parts around '@', each part's dot-separated pieces, and their further splits by
 * TEXT_TOKENIZER_SPLIT_PATTERN. For BOOSTING, the whole trimmed address is added, and INDEXING
 * sets both bits, so it gets both kinds of token.
 */
package com.inet.search.tokenizers;

import com.inet.shared.search.SearchConstants;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

public class EmailAddressTokenizer implements SearchTokenizer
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
        String[] split = value.toString().toLowerCase().split( ";|," );
        for( String s : split )
        {
            s = s.trim();
            // Blank entries, such as the gap in "a;;b", produce no tokens.
            if( !s.isEmpty() )
            {
                if( ( type & SearchTokenizer.SEARCH ) > 0 )
                {
                    for( String name : s.split( "@" ) )
                    {
                        name = name.trim();
                        result.add( name );
                        for( String part : name.split( "\\." ) )
                        {
                            String[] parts = SearchConstants.TEXT_TOKENIZER_SPLIT_PATTERN.split( part );
                            for( String p : parts )
                            {
                                result.add( p );
                            }
                        }
                    }
                }
                if( ( type & SearchTokenizer.BOOSTING ) > 0 )
                {
                    result.add( s );
                }
            }
        }
        return result;
    }

}
