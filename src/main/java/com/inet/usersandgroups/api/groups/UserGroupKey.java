package com.inet.usersandgroups.api.groups;

import com.inet.annotations.InternalApi;

/**
 * Represents key for a group or anything else, as separator between groups with the same name but resided on different
 * systems (e.g. LDAP domain and internal system).
 */
@InternalApi
public class UserGroupKey
{

  /**
   * The maximum length of a group name.
   */
  public static final int NAME_LENGTH_LIMIT = 100;

  /**
   * Checks if passed group name is valid, which essentially is a check for: !{@code null}, not empty after trim,
   * {@link String#length()} <= {@value #NAME_LENGTH_LIMIT}.
   * 
   * @param groupName name to validate
   * @return {@code true} if group name is valid, {@code false} otherwise.
   */
  public static boolean isValidGroupName( String groupName )
  {
    try
    {
      // Delegates so the validity rules live in one place; any failure of the throwing check maps
      // to false.
      throwIfGroupNameIsInvalid( groupName );
    }
    catch( IllegalArgumentException ex )
    {
      return false;
    }
    return true;
  }

  /**
   * Method throws an exception if passed name is {@code null}, empty after trim or exceeds the allowed length of
   * {@value #NAME_LENGTH_LIMIT} characters.
   *
   * @param name to be tested.
   */
  public static void throwIfGroupNameIsInvalid( final String name )
  {
    // Whitespace-only names are rejected, but a name that passes is stored untrimmed, so
    // surrounding blanks stay part of the key.
    if( name == null || name.trim().isEmpty() )
    {
      throw new IllegalArgumentException( "name must not be null or empty after trim" );
    }
    // The limit counts UTF-16 chars of the untrimmed name: 100 chars pass, 101 throw.
    if( name.length() > NAME_LENGTH_LIMIT )
    {
      throw new IllegalArgumentException( "Length of the name must not exceed " + NAME_LENGTH_LIMIT
                                          + " characters: " + name );
    }
  }

  /**
   * Creates {@link UserGroupKey} instance.
   *
   * @param name of the group
   * @param type of the group
   * @return instance of the key
   */
  public static UserGroupKey of( final String name, final GroupType type )
  {
    return new UserGroupKey( name, type );
  }

  private final String groupName;

  private final GroupType groupType;

  private UserGroupKey( final String name, final GroupType type )
  {
    // Name and type are checked here, so every instance holds a valid name and a non-null type.
    throwIfGroupNameIsInvalid( name );
    if( type == null )
    {
      throw new IllegalArgumentException( "type must not be null" );
    }
    this.groupName = name;
    this.groupType = type;
  }

  /**
   * Returns name of the group.
   *
   * @return group name
   */
  public String getName()
  {
    return groupName;
  }

  /**
   * Returns type of the group.
   * 
   * @return group type
   */
  public GroupType getType()
  {
    return groupType;
  }

  @Override
  public String toString()
  {
    return "UserGroupKey [name=" + this.groupName + ", type=" + this.groupType + "]";
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    // Hashes the lower-cased name to match the case-insensitive equals; "Admins" and "admins" hash
    // alike.
    result = prime * result + ( ( groupName == null ) ? 0 : groupName.toLowerCase().hashCode() );
    result = prime * result + ( ( groupType == null ) ? 0 : groupType.hashCode() );
    return result;
  }

  @Override
  public boolean equals( Object obj )
  {
    if( this == obj )
    {
      return true;
    }
    if( obj == null )
    {
      return false;
    }
    if( getClass() != obj.getClass() )
    {
      return false;
    }
    UserGroupKey other = (UserGroupKey)obj;
    // The null branches cannot be reached for instances built by the constructor, which rejects
    // null name and type.
    if( groupName == null )
    {
      if( other.groupName != null )
      {
        return false;
      }
    }
    else if( !groupName.equalsIgnoreCase( other.groupName ) )
    {
      return false;
    }
    if( groupType == null )
    {
      if( other.groupType != null )
      {
        return false;
      }
    }
    else if( !groupType.equals( other.groupType ) )
    {
      return false;
    }
    return true;
  }

}
