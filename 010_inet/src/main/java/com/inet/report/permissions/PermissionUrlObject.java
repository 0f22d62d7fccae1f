package com.inet.report.permissions;

import com.inet.annotations.InternalApi;
import com.inet.authentication.WebUserInfo;
import com.inet.authentication.base.WebUserInfoFactory;
import com.inet.lib.util.StringFunctions;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
 * Container to store multiple permissions per user, role and pattern.
 */
@InternalApi
public class PermissionUrlObject {

    /**
     * Key is a pattern, value are {@link PatternRights} instances.
     */
    private Hashtable<String, PatternRights> patternRights = new Hashtable<String, PatternRights>();

    /**
     * Sets a report pattern with no default permissions.
     * 
     * @param pattern Pattern
     */
    public void addReportPattern(String pattern) {
        if (pattern == null) {
            throw new IllegalArgumentException("parameter Pattern: Could not be null.");
        }

        if (!patternRights.containsKey(pattern)) {
            PatternRights rights = new PatternRights();
            patternRights.put(pattern, rights);
        }
    }

    /**
     * Removes a report pattern.
     * 
     * @param pattern Pattern
     */
    public void removeReportPattern(String pattern) {
        patternRights.remove(pattern);
    }

    /**
     * Checks, whether report pattern is known.
     * 
     * @param pattern Pattern
     * @return true, if pattern is known.
     */
    public boolean containsPattern(String pattern) {
        return patternRights.containsKey(pattern);
    }

    /**
     * Adds report pattern as role related entry. Pattern may be set not before.
     * 
     * @param pattern Pattern
     * @param roleName role name or "*"
     * @param permissions bit set of permissions
     */
    public void addRolePermission(String pattern, String roleName, int permissions) {
        addPermission(pattern, 1, roleName, permissions);
    }

    /**
     * Adds report pattern as user related entry. Pattern may be set not before.
     * 
     * @param pattern Pattern
     * @param userName user name or "*"
     * @param permissions bit set of permissions
     */
    public void addUserPermission(String pattern, String userName, int permissions) {
        addPermission(pattern, 2, userName, permissions);
    }

    /**
     * Adds report pattern as user/role related entry. Pattern may be set not before.
     * 
     * @param pattern Pattern
     * @param type 1 for role entry, 2 for user entry.
     * @param name User or Role Name
     * @param permissions permission bits
     */
    void addPermission(String pattern, int type, String name, int permissions) {
        if (pattern == null) {
            throw new IllegalArgumentException();
        }
        PatternRights rights = patternRights.get(pattern);
        if (rights == null) {
            rights = new PatternRights();
            patternRights.put(pattern, rights);
        }
        if (type == 1) {
            rights.addRoleRights(name, permissions);
        } else if (type == 2) {
            rights.addUserRights(name, permissions);
        }
    }

    /**
     * Removes report permissions for roles.
     * 
     * @param pattern Pattern
     * @param rolename Role name or "*"
     * @param permission permission bits that should be removed.
     */
    public void removeRolePermission(String pattern, String rolename, int permission) {
        removePermission(pattern, 1, rolename, permission);
    }

    /**
     * Removes report permissions for users.
     * 
     * @param pattern Pattern
     * @param userName User name or "*"
     * @param permission permission bits that should be removed.
     */
    public void removeUserPermission(String pattern, String userName, int permission) {
        removePermission(pattern, 2, userName, permission);
    }

    /**
     * Removes report permissions for users or roles.
     * 
     * @param pattern Pattern
     * @param type 1 for Role name, 2 for user name
     * @param name Role name or username
     * @param permission permission bits that should be removed.
     */
    void removePermission(String pattern, int type, String name, int permission) {
        PatternRights rights = patternRights.get(pattern);
        if (rights == null) {
            return;
        }
        if (type == 1) {
            rights.removeRoleRights(name, permission);
        } else if (type == 2) {
            rights.removeUserRights(name, permission);
        }

        if (rights.countEntries() == 0) {
            patternRights.remove(pattern);
        }
    }

    /**
     * Returns a string describing this object.
     */
    @Override
    public String toString() {
        String re = new String();
        Iterator<String> iter = patternRights.keySet().iterator();
        while (iter.hasNext()) {
            String pattern = iter.next();
            re += "<reports pattern=" + pattern + ">\n";
            PatternRights rights = patternRights.get(pattern);
            Iterator<String> userIter = rights.getUserNames2().iterator();
            while (userIter.hasNext()) {
                re += "   <type=user ";
                String username = userIter.next();
                re += "name=" + username + " ";
                int permission = rights.getUserRights(username);
                re += "permission=" + permission + ">\n";
            }
            Iterator<String> roleIter = rights.getRoleNames2().iterator();
            while (roleIter.hasNext()) {
                re += "   <type=role ";
                String rolename = roleIter.next();
                re += "name=" + rolename + " ";
                int permission = rights.getRoleRights(rolename);
                re += "permission=" + permission + ">\n";
            }
        }
        return re;
    }

    /**
     * Returns the patterns
     * 
     * @return the patterns
     */
    public String[] getPatterns() {
        String[] re = new String[patternRights.size()];
        int i = 0;
        Iterator<String> it = patternRights.keySet().iterator();
        while (it.hasNext()) {
            Object key = it.next();
            re[i++] = (String)key;
        }
        return re;
    }

    /**
     * Returns a bitwise or of all permissions for pattern and given user.
     * 
     * @param pattern Pattern
     * @param userName User name
     * @return integer bitset for (multiple) permissions
     */
    public int getUserPermission(String pattern, String userName) {
        PatternRights rights = patternRights.get(pattern);
        if (rights == null) {
            return 0;
        } else {
            return rights.getUserRights(userName);
        }
    }

    /**
     * Returns a bitwise or of all permissions for pattern and given role.
     * 
     * @param pattern Pattern
     * @param roleName Role name
     * @return integer bitset for (multiple) permission rights
     */
    public int getRolePermission(String pattern, String roleName) {
        PatternRights rights = patternRights.get(pattern);
        if (rights == null) {
            return 0;
        } else {
            return rights.getRoleRights(roleName);
        }
    }

    /**
     * Returns list of all rolenames which have any access right set
     * 
     * @param pattern Pattern
     * @return role names, empty if no roles available
     */
    public String[] getRoleNames(String pattern) {
        PatternRights rights = patternRights.get(pattern);
        if (rights == null) {
            rights = new PatternRights();
        }
        Set<String> set = rights.getRoleNames2();
        return set.toArray(new String[set.size()]);
    }

    /**
     * Returns list of all user names which have any access right set
     * 
     * @param pattern Pattern
     * @return user names, empty if no users are available
     */
    public String[] getUserNames(String pattern) {
        PatternRights rights = patternRights.get(pattern);
        if (rights == null) {
            rights = new PatternRights();
        }
        Set<String> set = rights.getUserNames2();
        return set.toArray(new String[set.size()]);
    }

    /**
     * Contain all User and Role Rights together with the according pattern.
     */
    private static class PatternRights {

        private Hashtable<String, Integer> userRights = new Hashtable<String, Integer>();

        private Hashtable<String, Integer> roleRights = new Hashtable<String, Integer>();

        /**
         * Adds new permissions for user.
         * 
         * @param name User name
         * @param right permission
         */
        public void addUserRights(String name, int right) {
            if (right == 0) {
                return;
            }
            int existing = 0;
            if (userRights.containsKey(name)) {
                existing = userRights.get(name).intValue();
            }
            Integer re = new Integer(right | existing);
            userRights.put(name, re);
        }

        /**
         * Adds new permissions for role.
         * 
         * @param name Role name
         * @param right permission
         */
        public void addRoleRights(String name, int right) {
            if (right == 0) {
                return;
            }
            int existing = 0;
            if (roleRights.containsKey(name)) {
                existing = roleRights.get(name).intValue();
            }
            Integer re = new Integer(right | existing);
            roleRights.put(name, re);
        }

        /**
         * Returns permissions for a specific role name
         * 
         * @param name a role name
         * @return the permissions or 0 if no role with this name found
         */
        public int getRoleRights(String name) {
            if (roleRights.get(name) == null) {
                return 0;
            }
            return roleRights.get(name).intValue();
        }

        /**
         * Returns permissions for a specific user name
         * 
         * @param name a user name
         * @return the permissions or 0 if no user with this name found
         */
        public int getUserRights(String name) {
            if (userRights.get(name) == null) {
                return 0;
            }
            return userRights.get(name).intValue();
        }

        /**
         * Removes role permissions bits
         * 
         * @param name a role name
         * @param right Permission bits
         */
        public void removeRoleRights(String name, int right) {
            if (right == 0) {
                return;
            }
            if (!roleRights.containsKey(name)) {
                return;
            }

            int existing = roleRights.get(name).intValue();
            existing &= ~right;
            if (existing == 0) {
                roleRights.remove(name);
            } else {
                Integer re = new Integer(existing);
                roleRights.put(name, re);
            }
        }

        /**
         * Returns all user names
         * 
         * @return the user names
         */
        public Set<String> getUserNames2() {
            return userRights.keySet();
        }

        /**
         * Returns all role names
         * 
         * @return the role names
         */
        public Set<String> getRoleNames2() {
            return roleRights.keySet();
        }

        /**
         * @return number of all set permissions.
         */
        public int countEntries() {
            return userRights.size() + roleRights.size();
        }

        /**
         * Removes user permissions
         * @param name User name
         * @param right permission bits.
         */
        public void removeUserRights(String name, int right) {
            if (right == 0) {
                return;
            }
            if (!userRights.containsKey(name)) {
                return;
            }
            int existing = userRights.get(name).intValue();
            existing &= ~right;
            if (existing == 0) {
                userRights.remove(name);
            } else {
                Integer re = new Integer(existing);
                userRights.put(name, re);
            }
        }
    }

    /**
     * Compare this object with another.
     * 
     * @param obj the other object
     * @return <code>true</code> if both are equals.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof PermissionUrlObject) {
            PermissionUrlObject other = (PermissionUrlObject)obj;

            String[] otherPatterns = other.getPatterns();
            String[] thisPatterns = getPatterns();
            if (otherPatterns.length != thisPatterns.length) {
                return false;
            }

            for (int i = 0; i < otherPatterns.length; i++) {
                if (!containsPattern(otherPatterns[i])) {
                    return false;
                }
                String[] otherUserNames = other.getUserNames(otherPatterns[i]);
                String[] thisUserNames = getUserNames(otherPatterns[i]);
                if (otherUserNames.length != thisUserNames.length) {
                    return false;
                }

                PatternRights rights = patternRights.get(otherPatterns[i]);
                for (int user = 0; user < thisUserNames.length; user++) {
                    if (!rights.userRights.containsKey(thisUserNames[user])) {
                        return false;
                    }
                    if (getUserPermission(otherPatterns[i], thisUserNames[user]) != other.getUserPermission(otherPatterns[i], thisUserNames[user])) {
                        return false;
                    }
                }

                String[] otherRoleNames = other.getRoleNames(otherPatterns[i]);
                String[] thisRoleNames = getRoleNames(otherPatterns[i]);
                if (otherRoleNames.length != thisRoleNames.length) {
                    return false;
                }

                for (int user = 0; user < thisRoleNames.length; user++) {
                    if (!rights.roleRights.containsKey(thisRoleNames[user])) {
                        return false;
                    }
                    if (getRolePermission(otherPatterns[i], thisRoleNames[user]) != other.getRolePermission(otherPatterns[i], thisRoleNames[user])) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Checks whether all the permission bits given are set for this user and name. Pattern matching uses the report
     * path if the pattern contains a slash, the report name otherwise.
     * 
     * @param user WebUserInfo
     * @param fName File name
     * @param fPath File path
     * @param checkPermissionBits A bit set of permissions
     * @return true, if all the given permissions are set for this pattern and user
     */
    public boolean checkAccess(WebUserInfo user, String fName, String fPath, int checkPermissionBits) {
        int userPermissions = getAccess(user, fName, fPath);
        return (userPermissions & checkPermissionBits) == checkPermissionBits;
    }

    /**
     * Returns set of permission bits including and by using all URL-entries. A user must be set.
     * 
     * @param user user settings
     * @param fName File name
     * @return bit set for (multiple) permissions
     */
    public int getAccess(WebUserInfo user, String fName) {
        return getAccess(user, fName, "");
    }

    /**
     * Returns set of permission bits. A user must be set.
     * 
     * @param user user settings
     * @param fName File name
     * @param fPath File path
     * @return bit set for (multiple) permissions
     */
    public int getAccess(WebUserInfo user, String fName, String fPath) {
        int bits = 0;
        if (user == null || fName == null) {
            return bits;
        }
        fName = fName.toLowerCase();
        fPath = fPath.toLowerCase();

        String[] patterns = getPatterns();
        boolean isAnyUserPermissionSet = false;
        for (int i = 0; i < patterns.length; i++) {
            String pattern = patterns[i];
            boolean isAbsolute = pattern.indexOf('/') >= 0;
            if ((isAbsolute && StringFunctions.likeCaseSensitive(fPath, pattern.toLowerCase()).booleanValue())
                || (!isAbsolute && (StringFunctions.likeCaseSensitive(fName, pattern.toLowerCase()).booleanValue()))) {

                // "*" stands for everybody
                bits |= getUserPermission(pattern, "*");
                if (getRoleNames(pattern) != null) {
                    bits |= getRolePermission(pattern, "*");
                }

            }
        }
        if (bits == 7) {
            return bits;
        }

        for (int i = 0; i < patterns.length; i++) {
            String pattern = patterns[i];
            boolean isAbsolute = pattern.indexOf('/') >= 0;
            if ((isAbsolute && StringFunctions.likeCaseSensitive(fPath, pattern.toLowerCase()).booleanValue())
                || (!isAbsolute && (StringFunctions.likeCaseSensitive(fName, pattern.toLowerCase()).booleanValue()))) {

                String username = user.getWebUserName();
                if (username != null) {
                    username = WebUserInfoFactory.normalizeSlashes(username);
                    bits |= getUserPermission(pattern, username);

                    String[] usernames = getUserNames(pattern);
                    for (int user_i = 0; user_i < usernames.length; user_i++) {
                        if (WebUserInfoFactory.normalizeSlashes(usernames[user_i]).equalsIgnoreCase(username)) {
                            bits |= getUserPermission(pattern, usernames[user_i]);
                        }
                    }
                }

                String[] rolenames = getRoleNames(pattern);
                if (rolenames != null) {
                    for (int role_i = 0; role_i < rolenames.length; role_i++) {
                        String rolename = rolenames[role_i];
                        if (user.isWebUserInRole(rolename)) {
                            bits |= getRolePermission(pattern, rolename);
                        }
                    }
                }

            }
        }

        return bits;
    }

    /**
     * True if nothing is set here
     * @return boolean
     */
    public boolean isEmpty() {
        String[] strings = getPatterns();
        return strings == null || strings.length == 0;
    }

}
