package com.inet.search.tokenizers;

import com.inet.annotations.InternalApi;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A tokenizer splits the data of a search field into token for the index. The final result must be a set of strings!
 *
 */
@InternalApi
public interface SearchTokenizer
{
    /**
     * tokenizer for the search
     */
    public static final int SEARCH = 0x1;

    /**
     * tokenizer for the boosting (starts on the first character)
     */
    public static final int BOOSTING = SEARCH << 1;

    /**
     * tokenizer for the indexing
     */
    public static final int INDEXING = SEARCH | BOOSTING;

    /**
     * Create a set of token from the given value.
     *
     * @param value the value for the token creation
     * @param type the tokenizer type
     * @return the token
     */
    @Nonnull
    public Set<String> tokens( @Nullable Object value, int type );
}
