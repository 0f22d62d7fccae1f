package com.inet.report.permissions;

import com.inet.lib.util.StringFunctions;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
 * The calss <code>PermissionUrlObject</code> manages the permission for all
 * users and roles and reports.
 *
 */
public class PermissionUrlObject
{
  /**
   * Entry type codes passed to addPermission and removePermission; any other value is ignored
   * there, so the pattern is created but no entry is stored.
   */
  static final int ENTRY_TYPE_ROLE = 1;
  static final int ENTRY_TYPE_USER = 2;

  /**
   * The permissions are stored in a hashtable here. As key the representation
   * Strings of the pattern are used. The values are EntryList objects.
   */
  private Hashtable<String, EntryList> permissions = new Hashtable<String, EntryList>();

  /**
   * Add a new pattern.
   * 
   * @param Pattern the new Pattern
   * @throws IllegalArgumentException when the pattern is null
   */
  public void addReportPattern( String Pattern )
  {
    // A null key is rejected here because Hashtable would throw NullPointerException on put or
    // containsKey.
    if( Pattern == null )
    {
      throw new IllegalArgumentException( "parameter Pattern: Could not be null." );
    }
    else if( !permissions.containsKey( Pattern ) )
    {
      // An existing pattern is left untouched, so adding it again never clears its entries.
      EntryList conf = new EntryList();
      permissions.put( Pattern, conf );
    }
  }

  /**
   * Remove the given Pattern with all borhered permisions from the object.
   * 
   * @param Pattern the pattern which should be removed.
   */
  public void removeReportPattern( String Pattern )
  {
    // Removing an unknown or null pattern has no effect only for unknown keys; a null key makes
    // Hashtable throw NullPointerException.
    permissions.remove( Pattern );
  }

  /**
   * Test if a pattern is allready contained.
   * 
   * @param Pattern the pattern to testt.
   * @return <code>true</code> if the pattern is covered.
   */
  public boolean containsPattern( String Pattern )
  {
    return permissions.containsKey( Pattern );
  }

  /**
   * Add a new permission to this object.
   * 
   * @param Pattern the pattern for the permission
   * @param role the role
   * @param permissions the permissions which should be added
   */
  public void addRolePermission( String Pattern, String role, int permissions )
  {
    addPermission( Pattern, ENTRY_TYPE_ROLE, role, permissions );
  }

  /**
   * Add a new permission to this object.
   * 
   * @param Pattern the pattern for the permission
   * @param user the user
   * @param permissions the permissions which should be added
   */
  public void addUserPermission( String Pattern, String user, int permissions )
  {
    addPermission( Pattern, ENTRY_TYPE_USER, user, permissions );
  }

  /**
   * Add a permission to this configuration.
   * 
   * @param Pattern the pattern to add
   * @param type the type of the entry
   * @param name the name of the entry
   * @param permissions the permission for this entry
   * @throws IllegalArgumentException if <code>Pattern</code> is null
   */
  void addPermission( String Pattern, int type, String name, int permissions )
  {
    // Unlike removePermission, this path creates the pattern when it does not exist yet.
    if( Pattern == null )
    {
      throw new IllegalArgumentException();
    }
    EntryList conf = this.permissions.get( Pattern );
    if( conf == null )
    {
      conf = new EntryList();
      this.permissions.put( Pattern, conf );
    }
    // A permissions value of 0 still creates the pattern, but EntryList stores no entry for it.
    if( type == ENTRY_TYPE_ROLE )
    {
      conf.addRolePermission( name, permissions );
    }
    else if( type == ENTRY_TYPE_USER )
    {
      conf.addUserPermission( name, permissions );
    }
  }

  /**
   * Removes the permission from this configureation.
   * 
   * @param Pattern the pattern to remove the role
   * @param role the role to remove
   * @param permissions the permissions which should be removed.
   */
  public void removeRolePermission( String Pattern, String role, int permissions )
  {
    removePermission( Pattern, ENTRY_TYPE_ROLE, role, permissions );
  }

  /**
   * Removes the permission from this configureation.
   * 
   * @param Pattern the pattern to remove the role
   * @param user the user to remove
   * @param permissions the permissions which should be removed.
   */
  public void removeUserPermission( String Pattern, String user, int permissions )
  {
    removePermission( Pattern, ENTRY_TYPE_USER, user, permissions );
  }

  /**
   * Removes a permission from the entry list.
   * 
   * @param Pattern the pattern which describes the entry
   * @param type the type of the entry
   * @param name the name
   * @param permissions the permissions which should be removed.
   */
  void removePermission( String Pattern, int type, String name, int permissions )
  {
    // Removing from an unknown pattern is a silent no-op.
    EntryList conf = (EntryList)this.permissions.get( Pattern );
    if( conf == null )
    {
      return;
    }
    if( type == ENTRY_TYPE_ROLE )
    {
      conf.removeRolePermission( name, permissions );
    }
    else if( type == ENTRY_TYPE_USER )
    {
      conf.removeUserPermission( name, permissions );
    }
    // A pattern is dropped once its last user and role entry is gone. An empty pattern added
    // through addReportPattern stays until a removal touches it.
    if( conf.getEntriesCount() == 0 )
    {
      this.permissions.remove( Pattern );
    }
  }

  /**
   * Returns this configuration as string.
   * 
   * @return the string
   */
  @Override
  public String toString()
  {
    // Debug text only; it is not the XML format that PermissionXMLUtils reads. Pattern order
    // follows the hash order and is not stable.
    String erg = new String();
    for( String key : permissions.keySet() )
    {
      erg += "<reports pattern=" + key + ">\n";
      EntryList conf = (EntryList)permissions.get( key );
      Iterator<String> names = conf.getUserNames().iterator();
      while( names.hasNext() )
      {
        erg += "   <type=user ";
        String name = (String)names.next();
        erg += "name=" + name + " ";
        erg += "permission=" + conf.getUserPermission( name ) + ">\n";
      }
      names = conf.getRoleNames().iterator();
      while( names.hasNext() )
      {
        erg += "   <type=role ";
        String name = (String)names.next();
        erg += "name=" + name + " ";
        erg += "permission=" + conf.getRolePermission( name ) + ">\n";
      }
    }
    return erg;
  }

  /**
   * Returns all patterns in this configuation.
   * 
   * @return an Array with all patterns
   */
  public String[] getPatterns()
  {
    // Order follows the Hashtable iteration and is not sorted.
    String[] erg = new String[permissions.size()];
    permissions.keySet().toArray( erg );
    return erg;
  }

  /**
   * Returns the permission for this user in the given pattern.
   * 
   * @param Pattern the pattern
   * @param user the user
   * @return the permission
   */
  public int getUserPermission( String Pattern, String user )
  {
    EntryList conf = (EntryList)permissions.get( Pattern );
    if( conf == null )
    {
      // An unknown pattern yields 0, the same value as TYPE_NONE.
      return 0;
    }
    else
    {
      return conf.getUserPermission( user );
    }
  }

  /**
   * Returnes the permission for this role in this given pattern.
   * 
   * @param Pattern the pattern
   * @param role the role
   * @return the permison
   */
  public int getRolePermission( String Pattern, String role )
  {
    EntryList conf = (EntryList)permissions.get( Pattern );
    if( conf == null )
    {
      return 0;
    }
    else
    {
      return conf.getRolePermission( role );
    }
  }

  /**
   * Return the Names of all for the given pattern stored roles.
   * 
   * @param Pattern the pattern
   * @return The array with all values (can be empty)
   */
  public String[] getRoleNames( String Pattern )
  {
    // A missing pattern gives an empty array, never null, so the null checks in callers never
    // trigger.
    EntryList conf = (EntryList)permissions.get( Pattern );
    if( conf == null )
    {
      conf = new EntryList();
    }
    Set<String> roleNames = conf.getRoleNames();
    return roleNames.toArray( new String[roleNames.size()] );
  }

  /**
   * Return the Names of all for the given pattern stored users.
   * 
   * @param Pattern the pattern
   * @return The array with all values (can be empty)
   */
  public String[] getUserNames( String Pattern )
  {
    EntryList conf = (EntryList)permissions.get( Pattern );
    if( conf == null )
    {
      conf = new EntryList();
    }
    Set<String> userNames = conf.getUserNames();
    return userNames.toArray( new String[userNames.size()] );
  }

  /**
   * The class <code>EntryList</code> stores a set of entries for rols or users for the same URL pattern.
   *
   */
  class EntryList
  {
    /**
     * Contains for each used key (the user names) an Integer object with all assigned persmissions
     * for this user.
     */
    private Hashtable<String, Integer> UserEntries = new Hashtable<String, Integer>();

    /**
     * Contains for each used key (the role names) an Integer object with all assigned persmissions
     * for this role.
     */
    private Hashtable<String, Integer> RoleEntries = new Hashtable<String, Integer>();

    /**
     * Removes all roles from this object.
     *
     */
    public void removeAllRoles()
    {
      // remove the role enties from this configuration object
      RoleEntries.clear();
    }

    /**
     * Adds a new entry for an user to this object. The permissions are added to the previous saved permissions.
     * 
     * @param User the user
     * @param permissions the permissions to add
     */
    public void addUserPermission( String User, int permissions )
    {
      // A zero mask is ignored, so an entry never holds the value 0. removeUserPermission and
      // removeRolePermission keep the same rule.
      if( permissions == 0 )
      {
        return;
      }
      int existingPerm = 0;
      if( UserEntries.containsKey( User ) )
      {
        existingPerm = ( (Integer)UserEntries.get( User ) ).intValue();
      }
      // Permissions are merged bitwise, so adding only widens access. For example, existing 0x1 OR
      // new 0x4 gives 0x5.
      Integer i = new Integer( permissions | existingPerm );
      UserEntries.put( User, i );
    }

    /**
     * Adds a new entry for a role to this object. The permissions are added to the previous saved permissions.
     * 
     * @param Role the role
     * @param permissions the permissions to add
     */
    public void addRolePermission( String Role, int permissions )
    {
      if( permissions == 0 )
      {
        return;
      }
      int erg = 0;
      if( RoleEntries.containsKey( Role ) )
      {
        erg = ( (Integer)RoleEntries.get( Role ) ).intValue();
      }
      RoleEntries.put( Role, new Integer( permissions | erg ) );
    }

    /**
     * Returns the permissions for a role which are set in this configuration.
     * 
     * @param Role the role
     * @return the permission value for this role or 0 when the role is not found
     */
    public int getRolePermission( String Role )
    {
      if( RoleEntries.get( Role ) == null )
      {
        return 0;
      }
      else
      {
        int o = ( (Integer)RoleEntries.get( Role ) ).intValue();
        return o;
      }
    }

    /**
     * Returns the permissions for a user which are set in this configuration.
     * 
     * @param User the user
     * @return the permission value for this user or 0 when the user is not found
     */
    public int getUserPermission( String User )
    {
      if( UserEntries.get( User ) == null )
      {
        return 0;
      }
      else
      {
        int o = ( (Integer)UserEntries.get( User ) ).intValue();
        return o;
      }
    }

    /**
     * Removes a permission from this configuration.
     * 
     * @param Role the role
     * @param permissions the permission which should be removed
     */
    public void removeRolePermission( String Role, int permissions )
    {
      if( permissions == 0 )
      {
        return;
      }
      if( RoleEntries.containsKey( Role ) )
      {
        // Only the given bits are cleared. For example, 0x7 AND NOT 0x2 gives 0x5. When the result
        // is 0 the entry is removed, so entry counts reflect real grants.
        int newValue = ( (Integer)RoleEntries.get( Role ) ).intValue() & ~permissions;
        if( newValue == 0 )
        {
          // remove the Role when no permissions are longer set
          RoleEntries.remove( Role );
        }
        else
        {
          RoleEntries.put( Role, new Integer( newValue ) );
        }
      }
    }

    /**
     * Return all user names in this configuration.
     * 
     * @return the user names.
     */
    public Set<String> getUserNames()
    {
      // This returns the live key set of the map, so a caller that changes it changes this list.
      return UserEntries.keySet();
    }

    /**
     * Return all role names in this configuration.
     * 
     * @return the role names.
     */
    public Set<String> getRoleNames()
    {
      return RoleEntries.keySet();
    }

    /**
     * Remove a permission from a user
     * 
     * @param User the user
     * @param permissions the permission which should be removed
     */
    public void removeUserPermission( String User, int permissions )
    {
      if( permissions == 0 )
      {
        return;
      }
      if( UserEntries.containsKey( User ) )
      {
        int newValue = ( (Integer)UserEntries.get( User ) ).intValue() & ~permissions;
        if( newValue == 0 )
        {
          // remove the user when no permissions are longer set
          UserEntries.remove( User );
        }
        else
        {
          UserEntries.put( User, new Integer( newValue ) );
        }
      }
    }

    /**
     * Returns the count of entries in this list (user and role entries).
     * 
     * @return the entries count.
     */
    public int getEntriesCount()
    {
      // When removePermission sees a count of 0 it removes the whole pattern.
      return UserEntries.size() + RoleEntries.size();
    }
  }

  /**
   * Override the equals method, since two objects are the same, if there content are the same.
   * {@inheritDoc}
   */
  @Override
  public boolean equals( Object o )
  {
    if( o instanceof PermissionUrlObject )
    {
      PermissionUrlObject pOther = (PermissionUrlObject)o;
      String[] otherPatterns = pOther.getPatterns();
      String[] thisPattern = getPatterns();
      // Equal pattern counts together with the containment check below make the pattern sets equal
      // in both directions.
      if( otherPatterns.length != thisPattern.length )
      {
        // deteceted a difrent number of entries
        return false;
      }
      for( int i = 0; i < otherPatterns.length; i++ )
      {
        if( !containsPattern( otherPatterns[i] ) )
        {
          // detected a pattern which is not allredy stored in this configuration
          return false;
        }
        // test now , if the users are correct
        String[] otherUserNames = pOther.getUserNames( otherPatterns[i] );
        String[] thisUserNames = getUserNames( otherPatterns[i] );
        if( otherUserNames.length != thisUserNames.length )
        {
          // deteceted a difrent number of entries for the user
          return false;
        }
        // now we must test all user name for correct entries
        EntryList aktConfig = permissions.get( otherPatterns[i] );
        // A name match plus an equal count, checked one way only, is enough because both name sets
        // are keyed sets without duplicates. hashCode is not overridden to match this equals.
        for( int j = 0; j < thisUserNames.length; j++ )
        {
          if( !aktConfig.UserEntries.containsKey( thisUserNames[j] ) )
          {
            // path hast wrong user entry
            return false;
          }
          if( getUserPermission( otherPatterns[i], thisUserNames[j] ) != pOther.getUserPermission( otherPatterns[i], thisUserNames[j] ) )
          {
            // posible a different permission for user
            return false;
          }
        }
        // now test it with all roles
        String[] otherRoleNames = pOther.getRoleNames( otherPatterns[i] );
        String[] thisRoleNames = getRoleNames( otherPatterns[i] );
        if( otherRoleNames.length != thisRoleNames.length )
        {
          // deteceted a difrent number of entries for the role
          return false;
        }
        for( int j = 0; j < thisRoleNames.length; j++ )
        {
          if( !aktConfig.RoleEntries.containsKey( thisRoleNames[j] ) )
          {
            // path hast wrong role entry
            return false;
          }
          if( getRolePermission( otherPatterns[i], thisRoleNames[j] ) != pOther.getRolePermission( otherPatterns[i], thisRoleNames[j] ) )
          {
            // posible a different permission for role
            return false;
          }
        }
      }
      return true;
    }
    // not a PermissionUrlObject object
    return false;
  }

  /**
   * Test if the current user is allowed to access the file.
   * 
   * @param userInfo the current user info
   * @param fileName the file name
   * @param ArbPath the arbitary path
   * @param permissionType the permission type to test
   * @return <code>true</code> if access is allowed.
   */
  public boolean checkAccess( WebUserInfo userInfo, String fileName, String ArbPath, int permissionType )
  {
    int erg = getAccess( userInfo, fileName, ArbPath );
    // Every requested bit must be granted. For example, asking for 0x3 when only 0x1 is granted
    // returns false.
    return ( erg & permissionType ) == permissionType;
  }

  /**
   * For testing, if the current user is allowed to execute this file.
   * 
   * @param userInfo The userinfo for the user, which should be tested.
   * @param fileName the file name
   * @return the permission value
   */
  public int getAccess( WebUserInfo userInfo, String fileName )
  {
    return getAccess( userInfo, fileName, "" );
  }

  /**
   * For testing, if the current user is allowed to execute this file.
   * 
   * @param userInfo The userinfo for the user, which should be tested.
   * @param fileName the file name
   * @param ArbPath the arbitary path
   * @return the permission value
   */
  public int getAccess( WebUserInfo userInfo, String fileName, String ArbPath )
  {
    // No user or file name means no access at all.
    if( ( userInfo == null ) || ( fileName == null ) )
    {
      return 0;
    }
    // ensure that the strings are lower case
    fileName = fileName.toLowerCase();
    // ArbPath must not be null, because toLowerCase on it would throw NullPointerException. The
    // two-argument overload passes an empty string.
    ArbPath = ArbPath.toLowerCase();
    PermissionUrlObject o = this;
    String[] Patterns = o.getPatterns();
    int erg = 0;
    //
    // first the permissions for all users and roles can be added
    //
    for( int i = 0; i < Patterns.length; i++ )
    {
      String currentPattern = Patterns[i];
      boolean ArbPathURL = false;
      // A pattern that contains '/' is matched against ArbPath; any other pattern is matched
      // against the bare file name. Both sides are lower-cased first, so the match ignores case
      // despite the method name.
      if( currentPattern.indexOf( '/' ) >= 0 )
      {
        ArbPathURL = true;
      }
      boolean passed = true;
      if( ArbPathURL )
      {
        passed = StringFunctions.likeCaseSensitive( ArbPath, currentPattern.toLowerCase() );
      }
      else
      {
        passed = StringFunctions.likeCaseSensitive( fileName, currentPattern.toLowerCase() );
      }
      if( passed )
      {
        // add the permission for the report for all users and roles
        erg |= o.getUserPermission( currentPattern, "*" );
        // The name "*" acts as a wildcard that grants its bits to every user and every role.
        String[] roles = o.getRoleNames( currentPattern );
        if( roles != null )
        {
          erg |= o.getRolePermission( currentPattern, "*" );
        }
      }
    }
    // When the user is allready allowed to execute this file, no further actions are requiered.
    if( erg == ReportPermissions.TYPE_ALL )
    {
      return erg;
    }
    //
    // add the special rights for this user and for the roles of this user.
    //
    boolean userFound = false;
    for( int i = 0; i < Patterns.length; i++ )
    {
      String currentPattern = Patterns[i];
      boolean ArbPathURL = false;
      if( currentPattern.indexOf( '/' ) >= 0 )
      {
        ArbPathURL = true;
      }
      boolean passed = true;
      if( ArbPathURL )
      {
        passed = StringFunctions.likeCaseSensitive( ArbPath, currentPattern.toLowerCase() );
      }
      else
      {
        passed = StringFunctions.likeCaseSensitive( fileName, currentPattern.toLowerCase() );
      }
      if( passed )
      {
        String userName = userInfo.getWebUserName();
        if( userName != null )
        {
          // get the permission for the explizit found user entry
          userName = WebUserInfoFactory.normalizeSlashes( userName );
          erg |= o.getUserPermission( currentPattern, userName );
          //
          // maybe the case also doesn't match, although the slashes are correct
          //
          String[] users = o.getUserNames( currentPattern );
          for( int u = 0; u < users.length; u++ )
          {
            // This also matches stored names that differ only in case. It can add the exact entry
            // a second time, which is harmless because OR is idempotent.
            if( WebUserInfoFactory.normalizeSlashes( users[u] ).equalsIgnoreCase( userName ) )
            {
              erg |= o.getUserPermission( currentPattern, users[u] );
            }
          }
        }
        //
        // add the permissions of all roles the user is assigned to
        //
        String[] showRoles = o.getRoleNames( currentPattern );
        if( showRoles != null )
        {
          for( int j = 0; j < showRoles.length; j++ )
          {
            String checkRole = showRoles[j];
            // Role membership is tested only for roles listed under this pattern; a role the user
            // has but that is not stored here is never looked up.
            if( userInfo.isWebUserInRole( checkRole ) )
            {
              erg |= o.getRolePermission( currentPattern, checkRole );
            }
          }
        }
      }
    }
    return erg;
  }
}
