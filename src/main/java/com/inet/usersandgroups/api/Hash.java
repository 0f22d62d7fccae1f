package com.inet.usersandgroups.api;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.ui.Type;

import java.util.Objects;

/**
 * Data class for UserAccount hashes.
 */
@JsonData
public class Hash
{
  private Type type;

  private GUID id;

  /**
   * for deserialize
   */
  @SuppressWarnings("unused")
  private Hash()
  {
  }

  /**
   * Creates a simple user hash based on the given user id. Always valid as it is dependent on the user itself.
   * 
   * @param userAccountID of the user to hash
   * @return a hash for the users
   */
  public static Hash forUser( GUID userAccountID )
  {
    return new Hash( Type.user, userAccountID );
  }

  /**
   * Creates a simple group hash based on the given group id. Always valid as it is dependent on the group itself.
   * 
   * @param groupID of the user group to hash
   * @return a hash for the groups
   */
  public static Hash forGroup( GUID groupID )
  {
    return new Hash( Type.group, groupID );
  }

  /**
   * @param type the type
   * @param id the id
   */
  public Hash( Type type, GUID id )
  {
    super();
    this.type = type;
    this.id = id;
  }

  /**
   * @return the type associated with this hash
   */
  public Type getType()
  {
    return type;
  }

  /**
   * @return the id associated with this hash
   */
  public GUID getId()
  {
    return id;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString()
  {
    // The type name and id are joined by a newline so that valueOf can split them apart again. A
    // null id is written as an empty second line, which valueOf reads back as null.
    return new StringBuilder( type.name() ).append( '\n' ).append( id == null ? "" : id ).toString();
  }

  /**
   * Parse the give hash value
   * 
   * @param value to parse
   * @return the hash object
   */
  public static Hash valueOf( String value )
  {
    // Splitting on the newline undoes toString. A value without a newline gives one element, and
    // the id then stays null.
    String[] split = value.split( "\n" );
    GUID id = split.length > 1 && !StringFunctions.isEmpty( split[1] ) ? GUID.valueOf( split[1] ) : null;
    // Type.valueOf throws IllegalArgumentException when the first line is not an exact enum
    // constant name.
    return new Hash( Type.valueOf( split[0] ), id );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    // The fields here must match those compared in equals, so that equal hashes also get equal
    // hash codes.
    result = prime * result + ( ( id == null ) ? 0 : id.hashCode() );
    result = prime * result + ( ( type == null ) ? 0 : type.hashCode() );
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
    Hash other = (Hash)obj;
    if( !Objects.equals( id, other.id ) )
      return false;
    if( type != other.type )
      return false;
    return true;
  }
}
