package com.inet.search.tokenizers;

import com.inet.annotations.InternalApi;

import java.util.Iterator;
import java.util.Set;

/**
 * This tokenizer doesn't touch the tokens and will produce the same result as tokenizer DEFAULT, see
 * {@link TextSearchTokenizer#DEFAULT}, without {@link #normalize(Set)}.
 */
@InternalApi
public class TextSearchTokenizerWithoutNormalize extends TextSearchTokenizer
{
    /**
     * The tokenizer without normalize.
     */
    public static final TextSearchTokenizerWithoutNormalize DEFAULT = new TextSearchTokenizerWithoutNormalize();

    /**
     * The set is changed in place and the tokens are not trimmed; only empty strings are removed.
     */
    @Override
    protected Set<String> normalize( Set<String> result )
    {
        if( result.isEmpty() )
        {
            return result;
        }
        Iterator<String> iterator = result.iterator();
        while( iterator.hasNext() )
        {
            if( iterator.next().isEmpty() )
            {
                iterator.remove();
            }
        }
        return result;
    }
}
