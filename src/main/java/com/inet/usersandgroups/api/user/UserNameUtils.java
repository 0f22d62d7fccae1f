package com.inet.usersandgroups.api.user;

import com.inet.annotations.InternalApi;

/**
 * A collection of small method for the correct evaluation of user names
 *
 */
@InternalApi
public class UserNameUtils {

    /**
     * Replaces all backslashes (\) with slashes (/).
     *
     * @param userName the user name.
     * @return the user name with only slashes.
     * @throws IllegalArgumentException if userName is null or empty after {@link String#trim()}
     */
    public static String normalizeSlashChars( String userName ) {
        throwIfInvalid( userName );
        return userName.replace( "\\", "/" );
    }

    /**
     * Detect if the user name contains a domain part.
     *
     * @param userName the user name.
     * @return true if the user name contains a domain, otherwise fals.
     * @throws IllegalArgumentException if userName is null or empty after {@link String#trim()}
     */
    public static boolean containsDomain( String userName ) {
        return normalizeSlashChars( userName ).indexOf( '/' ) > -1;
    }

    /**
     * Remove domain name (or machine name) to access local users.
     *
     * @param userName the user name.
     * @return the name without any domain part.
     * @throws IllegalArgumentException if userName is null or empty after {@link String#trim()}
     */
    public static String removeDomain( String userName ) {
        String clearName = normalizeSlashChars( userName );
        int index = clearName.indexOf( '/' );
        if( index > -1 ) {
            // Only the part after the first slash is kept: "a/b/c" gives "b/c".
            return clearName.substring( index + 1 );
        }
        // The original input is returned, which is unchanged, since it contains no backslash when
        // no slash was found.
        return userName;
    }

    /**
     * Check if the user name is valid
     *
     * @param userName the user login name to check
     * @return false if login name is null or empty.
     */
    public static boolean isValid( String userName ) {
        try {
            throwIfInvalid( userName );
        } catch( IllegalArgumentException e ) {
            return false;
        }
        return true;
    }

    /**
     * Check if the user name is valid. Throws an exception in invalid case.
     *
     * @param userName the user login name to check
     * @throws IllegalArgumentException if login name is null or empty.
     */
    public static void throwIfInvalid( String userName ) {
        if( userName == null ) {
            throw new IllegalArgumentException( "user name must not be null" );
        }
        // A name of only whitespace is rejected, but valid names are returned without trimming.
        if( userName.trim().isEmpty() ) {
            throw new IllegalArgumentException( "user name must not be empty after trim" );
        }
    }
}
