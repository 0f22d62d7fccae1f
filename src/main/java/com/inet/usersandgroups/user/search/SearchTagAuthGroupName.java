package com.inet.usersandgroups.user.search;

import com.inet.search.SearchTag;

import java.util.Collections;
import java.util.Set;

/**
 * Special internal tag to filter by the name of the group that authorized the login that was used.
 */
public class SearchTagAuthGroupName extends SearchTag
{

    /**
     * The key for this tag.
     */
    public static final String KEY = "authgroupname";


    /**
     * Create a new instance of this class.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public SearchTagAuthGroupName()
    {
        // A null value indexes no tokens, so such a document never matches a group name filter.
        super( KEY, (value1, language) -> {
            if (value1 == null)
            {
                return Collections.emptySet();
            }
            // Any non-null value must already be a Set of tokens; anything else fails here with a
            // ClassCastException.
            return (Set)value1;
        }, 100, "authgroupname", false );
    }

}
