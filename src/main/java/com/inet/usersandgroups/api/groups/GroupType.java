/*
 * Holds a validated, lower-cased group type name. The static of() method is the only way to build
 * one, and equality, hashing and text output all work on that normalized name, so names that
 * differ only in case give equal types.
 */
package com.inet.usersandgroups.api.groups;

import com.inet.annotations.InternalApi;

/**
 * This class contains the group type description data needed to identify the group type and connect it to a definition.
 */
@InternalApi
public class GroupType
{

  public static final int NAME_LENGTH_LIMIT = 100;

  private final String name;

  public static GroupType of( String name )
  {
    return new GroupType( name );
  }

  private GroupType( String name )
  {
    // Whitespace-only names are rejected too, because trim() leaves them empty.
    if( name == null || name.trim().isEmpty() )
    {
      throw new IllegalArgumentException( "name must not be null or empty after trim" );
    }
    // Length is checked on the raw name, including leading and trailing spaces, so a 101-character
    // name fails even if trimming would shorten it.
    if( name.length() > NAME_LENGTH_LIMIT )
    {
      final String msg = String.format( "length of the name must not exceed limit of %d characters: %s",
                                        NAME_LENGTH_LIMIT, name );
      throw new IllegalArgumentException( msg );
    }
    // Lower-casing makes "Admin" and "admin" equal types.
    this.name = name.toLowerCase();
  }

  public String getName()
  {
    return name;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + ( ( name == null ) ? 0 : name.hashCode() );
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals( Object obj )
  {
    if( this == obj )
      return true;
    if( obj == null )
      return false;
    if( getClass() != obj.getClass() )
      return false;
    GroupType other = (GroupType)obj;
    if( name == null )
    {
      if( other.name != null )
        return false;
    }
    else if( !name.equals( other.name ) )
      return false;
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString()
  {
    return "GroupType-" + name;
  }

}
