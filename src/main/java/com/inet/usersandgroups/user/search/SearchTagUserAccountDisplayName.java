package com.inet.usersandgroups.user.search;

import com.inet.search.SearchTag;
import com.inet.usersandgroups.UsersAndGroups;

import java.util.Collections;

/**
 * Search tag for storing the display name of a user account.
 *
 */
public class SearchTagUserAccountDisplayName extends SearchTag
{
    /**
     * The key for this tag.
     */
    public static final String KEY = "useraccountdisplayname";


    /**
     * Create a new instance of this class.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public SearchTagUserAccountDisplayName()
    {
        // Every value becomes exactly one token, and null becomes the text "null" through
        // String.valueOf.
        super( KEY, (value, language) -> {
            return Collections.singleton( String.valueOf( value ) );
    }, 0, false );
    }

    /**
     * The label is looked up by "useraccountdisplayname" in the shared field display names.
     */
    @Override
    public String getDisplayName()
    {
        return UsersAndGroups.getFieldDisplayName(KEY);
    }
}
