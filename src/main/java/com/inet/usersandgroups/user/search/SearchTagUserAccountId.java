package com.inet.usersandgroups.user.search;

import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;

import java.util.Collections;

/**
 * Search tag for storing the user account id.
 */
public class SearchTagUserAccountId extends SearchTag
{

    /**
     * The key for this tag.
     */
    public static final String KEY = "useraccountid";


    /**
     * Create a new instance of this class.
     */
    public SearchTagUserAccountId()
    {
        // One exact ID token from toString; a null value throws here.
        super( KEY, SearchDataType.ID, false, (value, language) -> Collections.singleton( value.toString()),
                100, "useraccountid", false );
    }
}
