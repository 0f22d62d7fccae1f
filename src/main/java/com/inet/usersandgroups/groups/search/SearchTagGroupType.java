package com.inet.usersandgroups.groups.search;

import com.inet.search.SearchTag;
import com.inet.search.tokenizers.NoTokenTokenizer;

/**
 * The search tag for the group type field.
 *
 *
 */
public class SearchTagGroupType extends SearchTag
{

    /**
     * The key of the tag.
     */
    public static final String KEY = "grouptype";

    /**
     * Create the group type field.
     */
    public SearchTagGroupType()
    {
        // The NoTokenTokenizer keeps the type as one token, so only exact matches find it.
        super( KEY, new NoTokenTokenizer(), 100, "grouptype", false );
    }
}
