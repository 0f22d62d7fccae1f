package com.inet.usersandgroups.user.search;

import com.inet.annotations.InternalApi;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.TextSearchTokenizer;

/**
 * Special tag for the login search only to prevent the search for all types. E.g. the search on the field "name"
 * will analyze for that name a field "all".
 */
@InternalApi
public class SearchTagUserAccountType extends SearchTag
{

    /**
     * The key for this tag.
     */
    public static final String KEY = "useraccounttype";


    /**
     * Create a new instance of this class.
     */
    public SearchTagUserAccountType()
    {
        // Uses the default text tokenizer under its own key; this tag limits login search to the
        // user account type.
        super( KEY, TextSearchTokenizer.DEFAULT, 0, false );
    }
}
