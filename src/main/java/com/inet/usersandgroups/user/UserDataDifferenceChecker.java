package com.inet.usersandgroups.user;

import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.Objects;

/**
 * Class to analyze if a given {@link MutableUserData} and an {@link UserAccount} have different user
 * {@link UserField}s.
 *
 */
public class UserDataDifferenceChecker
{
    /**
     * The different variants of differences in the user data.
     */
    public enum UserDataCheckResult
    {
            /**
             * User accounts have no difference.
             */
            NO_DIFFERENCES,

            /**
             * User accounts differ in user search fields
             */
            DIFFERENT_INDEXED_DATA,

            /**
             * User accounts differ in user fields.
             */
            DIFFERENT_DATA
    }

    /**
     * Compare the user fields between the given {@link UserAccount} and the {@link MutableUserData}.
     *
     * @param info the user account
     * @param newUserData the new user data
     * @return the result of the comparison.
     */
    public static UserDataCheckResult check( UserAccount info, MutableUserData newUserData )
    {
        UserDataCheckResult result = UserDataCheckResult.NO_DIFFERENCES;
        for( UserField userField : newUserData.getIncludedFields() )
        {
            // Only the fields included in newUserData are compared; fields it leaves out never
            // count as differences.
            if( !Objects.equals( info.getValue( userField ), newUserData.get( userField ) ) )
            {
                if( userField.getSearchTag() != null )
                {
                    // An indexed difference is the strongest result and returns at once; a plain
                    // difference is only remembered, because a later field may still differ in
                    // indexed data.
                    return UserDataCheckResult.DIFFERENT_INDEXED_DATA;
                }
                else
                {
                    result = UserDataCheckResult.DIFFERENT_DATA;
                }
            }
        }
        return result;
    }
}
