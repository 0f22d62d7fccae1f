package com.inet.usersandgroups.user.search;

import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;

/**
 * This is a general tag to filter for active and inactive accounts.
 */
public class SearchTagActive extends SearchTag
{
    /**
     * The key for this tag.
     */
    public static final String KEY = "active";

    /**
     * Index tokens for the two states; the int and string forms must stay in step, so 0 and "0"
     * both mean inactive.
     */
    private final static Integer FALSE_INT = 0;

    private final static Integer TRUE_INT = 1;

    private final static String FALSE_STR = "0";

    private final static String TRUE_STR = "1";


    /**
     * Create a new instance of this class.
     */
    public SearchTagActive()
    {
        // Indexed as an Integer, so queries must use the value from valueAsInt or valueAsString
        // rather than a boolean.
        super( KEY, SearchDataType.Integer, false, 100, "active", false );
    }

    /**
     * Helper method to get the index token for booleans.
     * 
     * @param isActive
     *            isActive should be true for active accounts
     * @return the int version of active
     */
    public static Integer valueAsInt( boolean isActive )
    {
        // True maps to 1 and false to 0.
        return isActive ? TRUE_INT : FALSE_INT;
    }

    /**
     * Helper method to get the index token for booleans.
     * 
     * @param isActive
     *            isActive should be true for active accounts
     * @return the String version of active
     */
    public static String valueAsString( boolean isActive )
    {
        return isActive ? TRUE_STR : FALSE_STR;
    }
}
