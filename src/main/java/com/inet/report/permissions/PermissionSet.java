package com.inet.report.permissions;

import com.inet.lib.util.StringFunctions;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
 * A PermissionSet is a bunch of permissions for various roles and users for
 * one or more reports. A permission set belongs to at least one report or report folder.
 *
 */
public class PermissionSet {

    /**
     * Contains permissions for users and roles for a certain report.
     */
    private Hashtable<String, EntryList> entries = new Hashtable<String, EntryList>();

    /**
     * Add pattern to permission set
     * <p>
     * Remark: A pattern could be a SQL like pattern with wildcard * instead of % or report
     * names with extensions.
     * </p>
     * <p>
     * Pattern examples:
     * <code><pre>
     *
     *  MyReport.rpt
     *  MyF*.rpt
     *  file:/repository/simpleReports/
     *  file:/repository/*
     *  jndi:foo/
     *  jndi:foo/*
     *  MyReport.rpt
     *
     * </pre></code>
     * </p>
     *
     * @param pattern Report pattern with wildcard *
     */
    public void addPattern( String pattern ) {
        if( pattern == null ) {
            throw new IllegalArgumentException( "parameter Pattern: Could not be null." );
        }
        if( !entries.containsKey( pattern ) ) {
            EntryList list = new EntryList();
            entries.put( pattern, list );
        }
    }
    
    /**
     * Checks if a pattern is that mentioned in the permission set
     */
    public boolean hasPattern(String pattern) {
        return entries.containsKey(pattern);
    }

    /**
     * Adds the user permissions.
     *
     * @see #addPattern(String)
     * @param pattern Report pattern with wildcard *
     * @param name The name of the user
     * @param permissions The permission flag (combaination) for all reports matched by the pattern
     */
    public void addUserPermission( String pattern, String name, int permissions ) {
        addPermission( pattern, 1, name, permissions );
    }

    /**
     * Adds the role permissions.
     *
     * @see #addPattern(String)
     * @param pattern Report pattern with wildcard *
     * @param name The name of the role
     * @param permissions The permission flag (combaination) for all reports matched by the pattern
     */
    public void addRolePermission( String pattern, String name, int permissions ) {
        addPermission( pattern, 2, name, permissions );
    }

    /**
     * Handle overloading of permissions
     */
    void addPermission( String pattern, int type, String name, int permissions ) {
        if( pattern == null ) {
            throw new IllegalArgumentException();
        }

        EntryList list = entries.get( pattern );
        if( list == null ) {
            list = new EntryList();
            entries.put( pattern, list );
        }

        if( type == 1 ) {
            list.addUserPermission( name, permissions );
        } else if( type == 2 ) {
            list.addRolePermission( name, permissions );
        }
    }

    /**
     * Removes a user permission for the specified report pattern. If the pattern
     * does not exist, nothing happens.
     * <p>
     * Attention! If all permissions for a pattern where removed, the pattern is removed
     * </p>
     *
     * @param pattern Report pattern with wildcard *
     * @param name The name of the user for that the permission should be removed
     * @param removePermissions The permissions to be removed
     */
    public void removeUserPermission( String pattern, String name, int removePermissions ) {
        removePermission( pattern, 1, name, removePermissions );
    }

    /**
     * Removes a role permission for the specified report pattern. If the pattern
     * does not exist, nothing happens.
     * <p>
     * Attention! If all permissions for a pattern where removed, the pattern is removed
     * </p>
     *
     * @param pattern Report pattern with wildcard *
     * @param name The name of the role for that the permission should be removed
     * @param removePermissions The permissions to be removed
     */
    public void removeRolePermission( String pattern, String name, int removePermissions ) {
        removePermission( pattern, 2, name, removePermissions );
    }

    /**
     * Handle overloading of permissions
     */
    void removePermission( String pattern, int type, String name, int removePermissions ) {
        EntryList list = entries.get( pattern );
        if( list == null ) {
            return;
        }

        if( type == 1 ) {
            list.removeUserPermission( name, removePermissions );
        } else if( type == 2 ) {
            list.removeRolePermission( name, removePermissions );
        }

        if( list.size() == 0 ) {
            entries.remove( pattern );
        }
    }

    /**
     * Returns an XML like text of the PermissionSet.
     */
    @Override
    public String toString() {
        String s = new String();
        Iterator<String> patterns = entries.keySet().iterator();
        while( patterns.hasNext() ) {
            String p = patterns.next();
            s += "<reports pattern=" + p + ">\n";
            EntryList permissions = entries.get( p );
            Iterator<String> names;
            for( names = permissions.getUserNames().iterator(); names.hasNext(); ) {
                s += "   <type=user ";
                String n = names.next();
                s += "name=" + n + " ";
                s += "permission=" + permissions.getUserPermission( n ) + ">\n";
            }
            for( names = permissions.getRoleNames().iterator(); names.hasNext(); ) {
                s += "   <type=role ";
                String n = names.next();
                s += "name=" + n + " ";
                s += "permission=" + permissions.getRolePermission( n ) + ">\n";
            }
        }
        return s;
    }

    /**
     * Return all patterns
     *
     * @return all patterns as String[].
     */
    public String[] getPatterns() {
        String[] patterns = new String[entries.size()];
        entries.keySet().toArray( patterns );
        return patterns;
    }

    /**
     * Return the permission of specified pattern and user account
     *
     * @param pattern Report pattern with wildcard *
     * @param name The name of user account
     * @return the permission of specified pattern and user account or value 0 if pattern or user not found
     */
    public int getUserPermission( String pattern, String name ) {
        EntryList list = entries.get( pattern );
        if( list == null ) {
            return 0;
        }
        return list.getUserPermission( name );
    }

    /**
     * Return the permission of specified pattern and role
     *
     * @param pattern Report pattern with wildcard *
     * @param name The name of role
     * @return the permission of specified pattern and role or value 0 if pattern or role not found
     */
    public int getRolePermission( String pattern, String name ) {
        EntryList list = entries.get( pattern );
        if( list == null ) {
            return 0;
        }
        return list.getRolePermission( name );
    }

    /**
     * Return all role names for the specified pattern.
     *
     * @param pattern Report pattern with wildcard *
     * @return all role names for the specified pattern.
     */
    public String[] getRoleNames( String pattern ) {
        EntryList list = entries.get( pattern );
        if( list == null ) {
            list = new EntryList();
        }
        Set<String> enumeration = list.getRoleNames();
        return enumeration.toArray( new String[enumeration.size()] );
    }

    /**
     * Return all user names for the specified pattern
     *
     * @param pattern Report pattern with wildcard *
     * @return all user names for the specified pattern
     */
    public String[] getUserNames( String pattern ) {

        EntryList list = entries.get( pattern );
        if( list == null ) {
            list = new EntryList();
        }
        Set<String> enumeration = list.getUserNames();
        return enumeration.toArray( new String[enumeration.size()] );
    }

    /**
     * {@link EntryList} prepares saving of permission for users and roles for a special pattern such as folder or
     * pattern.
     */
    class EntryList {
        private Hashtable<String, Integer> userPermissions = new Hashtable<String, Integer>();
        private Hashtable<String, Integer> rolePermissions = new Hashtable<String, Integer>();

        public void addUserPermission( String name, int permission ) {
            if( permission == 0 ) {
                // no permissions, no entry
                return;
            }
            int tempPermission = 0;
            if( userPermissions.containsKey( name ) ) {
                tempPermission = userPermissions.get( name );
            }
            Integer p = new Integer( permission | tempPermission );
            userPermissions.put( name, p );
        }

        /* add permission for a role */
        public void addRolePermission( String name, int permission ) {
            if( permission == 0 ) {
                // no permissions, no entry
                return;
            }
            int tempPermission = 0;
            if( rolePermissions.containsKey( name ) ) {
                tempPermission = rolePermissions.get( name );
            }
            rolePermissions.put( name, new Integer( permission | tempPermission ) );
        }

        /* return the role permission or 0 if there is none */
        public int getRolePermission( String name ) {
            if( rolePermissions.get( name ) == null ) {
                return 0;
            }
            return rolePermissions.get( name ).intValue();
        }

        /* return the permission if it is not null or a 0 if it is null */
        public int getUserPermission( String name ) {
            if( userPermissions.get( name ) == null ) {
                return 0;
            }
            // return the get permission
            return userPermissions.get( name ).intValue();
        }

        /* remove the permission in roles */
        public void removeRolePermission( String name, int removePermissions ) {
            if( removePermissions == 0 ) {
                return;
            }

            if( rolePermissions.containsKey( name ) ) {
                int permission = rolePermissions.get( name ).intValue();
                permission = permission & ( ~removePermissions );
                if( permission == 0 ) {
                    rolePermissions.remove( name );
                } else {
                    rolePermissions.put( name, new Integer( permission ) );
                }
            }
        }

        /* return all user names */
        @SuppressWarnings("unchecked")
        public Set getUserNames() {
            return userPermissions.keySet();
        }

        /* return all role names */
        @SuppressWarnings("unchecked")
        public Set getRoleNames() {
            return rolePermissions.keySet();
        }

        /* return the size of user and role */
        public int size() {
            return userPermissions.size() + rolePermissions.size();
        }

        /* remove the permission in user */
        public void removeUserPermission( String name, int removePermissions ) {
            if( removePermissions == 0 ) {
                return;
            }
            if( userPermissions.containsKey( name ) ) {
                int permission = userPermissions.get( name ).intValue();
                permission = permission & ( ~removePermissions );
                if( permission == 0 ) {
                    userPermissions.remove( name );
                } else {
                    userPermissions.put( name, new Integer( permission ) );
                }
            }
        }
    }

    /* compare the object and returns true if this permission is the same */
    @Override
    public boolean equals( Object o ) {
        if( o instanceof PermissionSet ) {
            PermissionSet other = (PermissionSet)o;
            String[] otherPatterns = other.getPatterns();
            String patterns[] = getPatterns();
            if( otherPatterns.length != patterns.length ) {
                return false;
            }
            for( int i = 0; i < otherPatterns.length; i++ ) {
                if( !hasPattern( otherPatterns[i] ) ) {
                    return false;
                }
                String[] otherUserNames = other.getUserNames( otherPatterns[i] );
                String[] userNames = getUserNames( otherPatterns[i] );
                if( otherUserNames.length != userNames.length ) {
                    return false;
                }
                EntryList list = entries.get( otherPatterns[i] );
                for( int i1 = 0; i1 < userNames.length; i1++ ) {
                    if( !list.userPermissions.containsKey( userNames[i1] ) ) {
                        return false;
                    }
                    // check permissions
                    if( getUserPermission( otherPatterns[i], userNames[i1] ) != other.getUserPermission( otherPatterns[i], userNames[i1] ) ) {
                        return false;
                    }
                }
                String[] otherRoleNames = other.getRoleNames( otherPatterns[i] );
                String[] roleNames = getRoleNames( otherPatterns[i] );
                if( otherRoleNames.length != roleNames.length ) {
                    return false;
                }
                for( int i1 = 0; i1 < roleNames.length; i1++ ) {
                    if( !list.rolePermissions.containsKey( roleNames[i1] ) ) {
                        return false;
                    }
                    if( getRolePermission( otherPatterns[i], roleNames[i1] ) != other.getRolePermission( otherPatterns[i], roleNames[i1] ) ) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Check permission against the permission of an user and a special permission
     *
     * @param webUser the user to checks
     * @param reportName the name of the file with extension
     * @param reportPath the absolute path of the file
     * @param permission the permission to check
     *
     * @return true if the user has these permission. false otherwises
     */
    public boolean hasPermission( WebUserInfo webUser, String reportName, String reportPath, int permission ) {
        int permissions = computePermissions( webUser, reportName, reportPath );
        return ( permissions & permission ) == permission;
    }

    /**
     * gets the permission for reportName and user.
     *
     * @param webUser the user to checks
     * @param reportName the name of the file with extension
     * @return the permissions for this user
     */
    public int getPermissions( WebUserInfo webUser, String reportName ) {
        return computePermissions( webUser, reportName, "" );
    }

    /**
     * gets the permission for reportName and user.
     * Note that a wildcard star could be used and that matching is done case insensitive.
     *
     * @param webUser the user to checks
     * @param reportName the name of the file with extension
     * @param reportPath the absolute path of the file
     * @return the permissions for this user
     */
    public int computePermissions( WebUserInfo webUser, String reportName, String reportPath ) {
        int permissions = 0;

        if( webUser != null && reportName != null ) {
            reportName = reportName.toLowerCase();
            reportPath = reportPath.toLowerCase();
        } else {
            return 0;
        }

        String[] patterns = getPatterns();

        // first apply permissions from the * user
        for( int i = 0; i < patterns.length; i++ ) {
            String pattern = patterns[i];
            boolean matchesReport;
            if( pattern.indexOf( '/' ) >= 0 ) {
                matchesReport = StringFunctions.likeCaseSensitive( reportPath, pattern.toLowerCase() ).booleanValue();
            } else {
                matchesReport = StringFunctions.likeCaseSensitive( reportName, pattern.toLowerCase() ).booleanValue();
            }
            if( matchesReport ) {
                permissions |= getUserPermission( pattern, "*" );
                String[] enumeration = getRoleNames( pattern );
                if( enumeration != null ) {
                    permissions |= getRolePermission( pattern, "*" );
                }
            }
        }

        // then apply permissions for the current user and role
        for( int i = 0; i < patterns.length; i++ ) {
            String pattern = patterns[i];
            boolean matchesReport;
            if( pattern.indexOf( '/' ) >= 0 ) {
                matchesReport = StringFunctions.likeCaseSensitive( reportPath, pattern.toLowerCase() ).booleanValue();
            } else {
                matchesReport = StringFunctions.likeCaseSensitive( reportName, pattern.toLowerCase() ).booleanValue();
            }

            if( matchesReport ) {
                String webUserName = webUser.getWebUserName();
                if( webUserName != null ) {
                    permissions |= getUserPermission( pattern, webUserName );
                    String[] userNames = getUserNames( pattern );
                    for( int j = 0; j < userNames.length; j++ ) {
                        if( userNames[j].equalsIgnoreCase( webUserName ) ) {
                            permissions |= getUserPermission( pattern, userNames[j] );
                        }
                    }
                }

                String[] roleNames = getRoleNames( pattern );
                if( roleNames != null ) {
                    for( int j = 0; j < roleNames.length; j++ ) {
                        String roleName = roleNames[j];
                        if( webUser.isWebUserInRole( roleName ) ) {
                            permissions |= getRolePermission( pattern, roleName );
                        }
                    }
                }
            }
        }
        return permissions;
    }
}
