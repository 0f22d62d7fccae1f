package com.inet.permissions.url.legacy;

import com.inet.annotations.InternalApi;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.base.LoginManager;
import com.inet.lib.util.StringFunctions;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
 * Holds report patterns with the permission bits of users and roles.
 */
@InternalApi
public class OldPermissionUrlObject
{

    /** entry type for roles */
    static final int ENTRY_TYPE_ROLE = 1;
    /** entry type for users */
    static final int ENTRY_TYPE_USER = 2;

    /**
     * Permission bits per user and per role for one pattern. Zero bits are never stored, so an
     * empty entry means no names at all.
     */
    private static class PatternEntry
    {
        private Hashtable<String, Integer> userBits;
        private Hashtable<String, Integer> roleBits;

        public PatternEntry()
        {
            userBits = new Hashtable<String, Integer>();
            roleBits = new Hashtable<String, Integer>();
        }

        public void addUserBits( String user, int bits )
        {
            // Adding zero bits is a no-op, so no name with zero rights is created.
            if( bits == 0 )
                return;

            int old_bits = 0;
            Integer obj = userBits.containsKey( user ) ? userBits.get( user ) : null;
            if( obj != null )
            {
                old_bits = obj.intValue();
            }
            // Bits are merged with OR, for example 4 then 2 gives 6.
            obj = new Integer( bits | old_bits );
            userBits.put( user, obj );
        }

        public void addRoleBits( String role, int bits )
        {
            if( bits == 0 )
                return;

            int old_bits = 0;
            Integer obj = roleBits.containsKey( role ) ? roleBits.get( role ) : null;
            if( obj != null )
            {
                old_bits = obj.intValue();
            }
            roleBits.put( role, new Integer( bits | old_bits ) );
        }

        /**
         * Returns the permissionType for the given role.
         *
         * @param role defined as Role.
         * @return complete byte (int).
         */
        public int getRoleBits( String role )
        {
            if( roleBits.get( role ) == null )
            {
                return 0;
            }
            return roleBits.get( role ).intValue();
        }

        /**
         * Returns the permissionType for the given user.
         *
         * @param userName as String.
         * @return complete byte (int).
         */
        public int getUserBits( String userName )
        {
            if( userBits.get( userName ) == null )
            {
                return 0;
            }
            return userBits.get( userName ).intValue();
        }

        public void removeRoleBits( String role, int bits )
        {
            if( bits == 0 )
                return;

            if( roleBits.containsKey( role ) )
            {
                int new_bits = ( roleBits.get( role ) ).intValue();
                // Clears only the given bits, for example 7 with 2 removed gives 5; a name whose
                // bits drop to 0 is deleted.
                new_bits &= ~bits;
                if( new_bits == 0 )
                    roleBits.remove( role );
                else
                    roleBits.put( role, new Integer( new_bits ) );
            }
        }

        /**
         * Returns the live key set of the table, not a copy.
         */
        public Set<String> getUserNames2()
        {
            return userBits.keySet();
        }

        public Set<String> getRoleNames2()
        {
            return roleBits.keySet();
        }

        public int count()
        {
            return userBits.size() + roleBits.size();
        }

        public void removeUserBits( String user, int bits )
        {
            if( bits == 0 )
                return;

            if( userBits.containsKey( user ) )
            {
                int new_bits = ( userBits.get( user ) ).intValue();
                new_bits &= ~bits;
                if( new_bits == 0 )
                    userBits.remove( user );
                else
                    userBits.put( user, new Integer( new_bits ) );
            }
        }
    }

    private Hashtable<String, PatternEntry> patterns;

    /**
     * Constructor
     */
    public OldPermissionUrlObject()
    {
        patterns = new Hashtable<String, PatternEntry>();
    }

    /**
     * Add a reports pattern
     *
     * @param pattern The pattern
     */
    public void addReportPattern( String pattern )
    {
        if( pattern == null )
        {
            throw new IllegalArgumentException( "parameter Pattern: Could not be null." );
        }

        // An already defined pattern keeps its existing entry and rights.
        if( !patterns.containsKey( pattern ) )
        {
            PatternEntry patternEntry = new PatternEntry();
            patterns.put( pattern, patternEntry );
        }
    }

    /**
     * @param pattern the pattern to remove
     */
    public void removeReportPattern( String pattern )
    {
        patterns.remove( pattern );
    }

    /**
     * @param pattern the pattern to look for
     * @return true, if the pattern is defined
     */
    public boolean containsPattern( String pattern )
    {
        return patterns.containsKey( pattern );
    }

    /**
     * Add the given bits to the access permission of the patterns of the given role.
     *
     * @param pattern Pattern to edit
     * @param roleName Name of role
     * @param bits Bits to add
     */
    public void addRolePermission( String pattern, String roleName, int bits )
    {
        addPermission( pattern, ENTRY_TYPE_ROLE, roleName, bits );
    }

    /**
     * Add the given bits to the access permission of the patterns of the given user.
     *
     * @param pattern Pattern to edit
     * @param userName Name of user
     * @param bits Bits to add
     */
    public void addUserPermission( String pattern, String userName, int bits )
    {
        addPermission( pattern, ENTRY_TYPE_USER, userName, bits );
    }

    /**
     * Add the given bits to the access permission of the patterns.
     *
     * @param pattern Pattern to edit
     * @param userOrRole The type ( ENTRY_TYPE_USER - ENTRY_TYPE_ROLE )
     * @param name Name of the user or role
     * @param bits Bits to add
     */
    void addPermission( String pattern, int userOrRole, String name, int bits )
    {
        if( pattern == null )
        {
            throw new IllegalArgumentException();
        }

        // Adding a permission creates the pattern on demand. An unknown entry type still creates
        // an empty pattern.
        PatternEntry patternEntry = patterns.get( pattern );
        if( patternEntry == null )
        {
            patternEntry = new PatternEntry();
            patterns.put( pattern, patternEntry );
        }
        if( userOrRole == ENTRY_TYPE_ROLE )
        {
            patternEntry.addRoleBits( name, bits );
        }
        else if( userOrRole == ENTRY_TYPE_USER )
        {
            patternEntry.addUserBits( name, bits );
        }
    }

    /**
     * Remove the given bit to the access permission of the patterns of the given role.
     *
     * @param pattern Pattern to edit
     * @param roleName Name of role
     * @param bits Bits to remove
     */
    public void removeRolePermission( String pattern, String roleName, int bits )
    {
        removePermission( pattern, ENTRY_TYPE_ROLE, roleName, bits );
    }

    /**
     * Remove the given bit to the access permission of the patterns of the given user.
     *
     * @param pattern Pattern to edit
     * @param userName Name of user
     * @param bits Bits to remove
     */
    public void removeUserPermission( String pattern, String userName, int bits )
    {
        removePermission( pattern, ENTRY_TYPE_USER, userName, bits );
    }

    /**
     * Remove the given bits to the access permission of the patterns.
     *
     * @param pattern Pattern to edit
     * @param userOrRole The type ( ENTRY_TYPE_USER - ENTRY_TYPE_ROLE )
     * @param name Name of the user or role
     * @param bits Bits to remove
     */
    void removePermission( String pattern, int userOrRole, String name, int bits )
    {
        PatternEntry patternEntry = patterns.get( pattern );
        if( patternEntry == null )
        {
            return;
        }
        if( userOrRole == ENTRY_TYPE_ROLE )
        {
            patternEntry.removeRoleBits( name, bits );
        }
        else if( userOrRole == ENTRY_TYPE_USER )
        {
            patternEntry.removeUserBits( name, bits );
        }
        // A pattern left with no users and no roles is dropped, so removing all rights also
        // removes the pattern itself.
        if( patternEntry.count() == 0 )
        {
            patterns.remove( pattern );
        }
    }

    /**
     * Lists all patterns with their user and role permissions.
     */
    @Override
    public String toString()
    {
        String str = new String();
        Set<String> keys = patterns.keySet();
        Iterator<String> it = keys.iterator();
        while( it.hasNext() )
        {
            String key = it.next();
            str += "<reports pattern=" + key + ">\n";
            PatternEntry patternEntry = patterns.get( key );
            Iterator<String> names = patternEntry.getUserNames2().iterator();
            while( names.hasNext() )
            {
                String name = names.next();
                str += "   <type=user " + "name=" + name + " " + "permission=" + patternEntry.getUserBits( name )
                    + ">\n";
            }
            names = patternEntry.getRoleNames2().iterator();
            while( names.hasNext() )
            {
                String name = names.next();
                str += "   <type=role " + "name=" + name + " " + "permission=" + patternEntry.getRoleBits( name )
                    + ">\n";
            }
        }
        return str;
    }

    /**
     * Returns a list of all defined report patterns.
     *
     * @return Array of the report patterns.
     */
    public String[] getPatterns()
    {
        String[] back = new String[patterns.size()];
        patterns.keySet().toArray( back );
        return back;
    }

    /**
     * Returns the permissionType for the given user and the given pattern.
     *
     * @param userName user name.
     * @param pattern pattern is a string which will be handle as a report pattern.
     * @return complete byte (int).
     */
    public int getUserPermission( String pattern, String userName )
    {
        PatternEntry entry = patterns.get( pattern );
        if( entry == null )
        {
            return 0;
        }
        return entry.getUserBits( userName );
    }

    /**
     * Returns the permissionType for the given role and the given report pattern.
     *
     * @param roleName role name.
     * @param pattern pattern is a string which will be handle as a report pattern.
     * @return complete byte (int).
     */
    public int getRolePermission( String pattern, String roleName )
    {
        PatternEntry entry = patterns.get( pattern );
        if( entry == null )
        {
            return 0;
        }
        return entry.getRoleBits( roleName );
    }

    /**
     * Returns all role names who has a permission to the pattern.
     *
     * @param pattern pattern is a string which will be handle as a report pattern.
     * @return the names of the roles.
     */
    public String[] getRoleNames( String pattern )
    {
        PatternEntry entry = patterns.get( pattern );
        if( entry == null )
        {
            // An unknown pattern yields an empty array, never null.
            entry = new PatternEntry();
        }
        Set<String> nameSet = entry.getRoleNames2();
        return nameSet.toArray( new String[nameSet.size()] );
    }

    /**
     * Returns all user names who has a permission to the pattern.
     *
     * @param pattern pattern is a string which will be handle as a report pattern.
     * @return the names of the users.
     */
    public String[] getUserNames( String pattern )
    {
        PatternEntry entry = patterns.get( pattern );
        if( entry == null )
        {
            entry = new PatternEntry();
        }
        Set<String> nameSet = entry.getUserNames2();
        return nameSet.toArray( new String[nameSet.size()] );
    }

    /**
     * @see java.lang.Object#equals(Object)
     */
    @Override
    public boolean equals( Object obj )
    {
        if( !( obj instanceof OldPermissionUrlObject ) )
        {
            return false;
        }

        OldPermissionUrlObject ptObj = ( OldPermissionUrlObject )obj;
        String patterns1[] = ptObj.getPatterns();
        String patterns2[] = this.getPatterns();

        // Equal only when both hold the same patterns, and for each the same user and role names
        // with identical bits.
        if( patterns1.length != patterns2.length )
        {
            return false;
        }

        for( int i = 0; i < patterns1.length; i++ )
        {
            if( !this.containsPattern( patterns1[i] ) )
            {
                return false;
            }
        }

        for( int i = 0; i < patterns1.length; i++ )
        {
            String s1[] = ptObj.getUserNames( patterns1[i] );
            String s2[] = this.getUserNames( patterns1[i] );

            if( s1.length != s2.length )
            {
                return false;
            }

            PatternEntry entry = patterns.get( patterns1[i] );

            for( int j = 0; j < s2.length; j++ )
            {
                if( !entry.userBits.containsKey( s2[j] ) )
                {
                    return false;
                }
                if( this.getUserPermission( patterns1[i], s2[j] ) != ptObj.getUserPermission( patterns1[i], s2[j] ) )
                {
                    return false;
                }
            }

            s1 = ptObj.getRoleNames( patterns1[i] );
            s2 = this.getRoleNames( patterns1[i] );

            if( s1.length != s2.length )
            {
                return false;
            }

            for( int j = 0; j < s2.length; j++ )
            {
                if( !entry.roleBits.containsKey( s2[j] ) )
                {
                    return false;
                }
                if( this.getRolePermission( patterns1[i], s2[j] ) != ptObj.getRolePermission( patterns1[i], s2[j] ) )
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Check if the current login ID allows access to a report defined by reportsName.
     *
     * @param reportsName
     *            The name of the report (not path).
     * @param reportsNamePath
     *            The complete path of the report including name.
     * @param reportsRights
     *            The rights to check.
     * @return boolean A value of true if the user has the right access, else a false.
     */
    public boolean checkAccess( String reportsName, String reportsNamePath, int reportsRights )
    {
        int access = getAccess( reportsName, reportsNamePath );
        // All requested bits must be present, for example rights 6 pass for a request of 4 but not
        // for 5.
        return ( access & reportsRights ) == reportsRights;
    }

    /**
     * Get the access rights the current login ID has to a report defined by the string reportsName.
     *
     * @param reportsName
     *            The name of the report.
     * @return Returns the access rights the current login ID have to that report.
     */
    public int getAccess( String reportsName )
    {
        // call getAccess( reportsName, "" ) without path
        return getAccess( reportsName, "" );
    }

    /**
     * Get the access rights the current login ID has to a report.
     *
     * @param reportsName
     *            The name of the report.
     * @param reportsPath
     *            The complete path of the report including name.
     *
     * @return Returns the access rights the current login ID have to that report.
     */
    public int getAccess( String reportsName, String reportsPath )
    {
        LoginProcessor loginProcessor = LoginProcessor.getCurrent();
        // Without a current login or report name nobody has any rights.
        if( loginProcessor == null || reportsName == null )
        {
            return 0;
        }
        reportsName = reportsName.toLowerCase();
        // reportsPath must not be null; the one-argument overload passes "".
        reportsPath = reportsPath.toLowerCase();
        // first get all special access rights without user or role
        // i.e. user="*" and role="*"
        int accessRights = 0;
        String[] patterns = getPatterns();
        for( int i = 0; i < patterns.length; i++ )
        {
            String pattern = patterns[i];
            // A pattern containing "/" is matched against the full path, any other pattern only
            // against the report name; both are lower-cased first.
            boolean path = pattern.indexOf( '/' ) >= 0;
            boolean likecasesensitive;
            if( path )
            {
                likecasesensitive = StringFunctions.likeCaseSensitive( reportsPath, pattern.toLowerCase() );
            }
            else
            {
                likecasesensitive = StringFunctions.likeCaseSensitive( reportsName, pattern.toLowerCase() );
            }
            if( likecasesensitive )
            {
                // The first pass collects the rights granted to everyone, stored under the name
                // "*" for users or roles.
                accessRights |= getUserPermission( pattern, "*" );
                if( getRoleNames( pattern ) != null )
                {
                    accessRights |= getRolePermission( pattern, "*" );
                }
            }

        }
        // all rights (read, write and execute) are already granted
        if( accessRights == 7 )
        {
            return accessRights;
        }
        // now all access rights to the users name
        for( int i = 0; i < patterns.length; i++ )
        {
            String pattern = patterns[i];
            boolean path = pattern.indexOf( '/' ) >= 0;
            boolean likecasesensitive;
            if( path )
            {
                likecasesensitive = StringFunctions.likeCaseSensitive( reportsPath, pattern.toLowerCase() );
            }
            else
            {
                likecasesensitive = StringFunctions.likeCaseSensitive( reportsName, pattern.toLowerCase() );
            }
            if( likecasesensitive )
            {
                String loginID = loginProcessor.getLoginID();
                if( loginID != null )
                {
                    // The name must be unique
                    String currentUser = LoginManager.normalizeSlashes( loginID );
                    // Stored user names may differ in slashes or case from the login ID, so each
                    // listed name is normalized and compared ignoring case as well as the direct
                    // lookup.
                    accessRights |= getUserPermission( pattern, currentUser );

                    // but in the List many names are possible (e.g. domain or DN)
                    String[] permissionNames = getUserNames( pattern );
                    for( int j = 0; j < permissionNames.length; j++ )
                    {
                        if( LoginManager.normalizeSlashes( permissionNames[j] ).equalsIgnoreCase( currentUser ) )
                        {
                            accessRights |= getUserPermission( pattern, permissionNames[j] );
                        }
                    }
                }
                // check in all role the access rights for the current user
                String[] roles = getRoleNames( pattern );
                if( roles != null )
                {
                    for( String role : roles )
                    {
                        // Roles are resolved through the login processor; role "*" is also tested
                        // here and only adds when the user is in a role of that name.
                        if( loginProcessor.isWebUserInRole( role ) )
                        {
                            accessRights |= getRolePermission( pattern, role );
                        }
                    }
                }
            }

        }
        return accessRights;
    }

    /**
     * isEmpty returns true if the object contains no permission data.
     *
     * @return Flag indicating if is empty.
     */
    public boolean isEmpty()
    {
        String[] patterns = getPatterns();
        return ( patterns == null || patterns.length == 0 );
    }
}
