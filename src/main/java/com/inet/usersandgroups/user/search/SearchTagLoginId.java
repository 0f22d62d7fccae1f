package com.inet.usersandgroups.user.search;

import com.inet.search.SearchTag;
import com.inet.search.tokenizers.TextSearchTokenizer;
import com.inet.usersandgroups.UsersAndGroups;

/**
 * This tag is important for the login to the WebServer. For the login it is only allow to have a one to one
 * relation. Therefore the field is not to be analyzed by default.
 */
public class SearchTagLoginId extends SearchTag
{
    /**
     * The key for this tag.
     */
    public static final String KEY = "loginid";


    /**
     * Create a new instance of this class.
     */
    public SearchTagLoginId()
    {
        // Uses the default text tokenizer; the label comes from the shared field display names.
        super( KEY, TextSearchTokenizer.DEFAULT, 100, "loginid", true );
    }

    @Override
    public String getDisplayName()
    {
        // The label is looked up by "loginid" in the shared field display names.
        return UsersAndGroups.getFieldDisplayName(KEY);
    }
}
