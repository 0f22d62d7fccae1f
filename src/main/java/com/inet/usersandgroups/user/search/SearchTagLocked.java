package com.inet.usersandgroups.user.search;

import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;

/**
 * This is a general tag to filter for locked and unlocked accounts.
 */
public class SearchTagLocked extends SearchTag
{
    /**
     * The key for this tag.
     */
    public static final String KEY = "locked";

    /**
     * Index tokens for the two states; the int and string forms must stay in step, so 1 and "1"
     * both mean locked.
     */
    private final static Integer FALSE_INT = 0;

    private final static Integer TRUE_INT = 1;

    private final static String FALSE_STR = "0";

    private final static String TRUE_STR = "1";


    /**
     * Create a new instance of this class.
     */
    public SearchTagLocked()
    {
        // Indexed as an Integer, so queries must use the value from valueAsInt or valueAsString
        // rather than a boolean.
        super( KEY, SearchDataType.Integer, false, 100, "locked", false );
    }

    /**
     * Helper method to get the index token for booleans.
     * 
     * @param isLocked
     *            isLocked should be true for locked accounts
     * @return the int version of locked
     */
    public static Integer valueAsInt( boolean isLocked )
    {
        // True maps to 1 and false to 0.
        return isLocked ? TRUE_INT : FALSE_INT;
    }

    /**
     * Helper method to get the index token for booleans.
     * 
     * @param isLocked
     *            isLocked should be true for locked accounts
     * @return the String version of locked
     */
    public static String valueAsString( boolean isLocked )
    {
        return isLocked ? TRUE_STR : FALSE_STR;
    }
}
