package com.inet.usersandgroups.user.search;

import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.UsersAndGroups;

/**
 * Search tag for storing the last access timestamp of users.
 */
public class SearchTagLastAccess extends SearchTag
{

    /**
     * The key for this tag.
     */
    public static final String KEY = "lastaccess";


    /**
     * Create a new instance of this class.
     */
    public SearchTagLastAccess()
    {
        // Indexed as a Date, so range queries on last access work by time value rather than by
        // text.
        super( KEY, SearchDataType.Date, false, 100, "lastaccess", true );
    }

    @Override
    public String getDisplayName()
    {
        // The label comes from the shared field display names, keyed by "lastaccess".
        return UsersAndGroups.getFieldDisplayName( KEY );
    }
}
