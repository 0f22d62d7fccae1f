package com.inet.usersandgroups.api.user;

import com.inet.annotations.InternalApi;

/**
 * The key with additional information for binary data in the binary repository.
 *
 */
@InternalApi
public class BinaryDataKey
{
  private final String key;

  private final boolean updateLastModified;

  private final boolean updateEventLog;

  /**
   * @param key which is used inside the binary data repository
   * @param updateLastModified should update the last modified attribute of the user account
   */
  public BinaryDataKey( String key, boolean updateLastModified )
  {
    this( key, updateLastModified, true );
  }

  /**
   * @param key which is used inside the binary data repository
   * @param updateLastModified should update the last modified attribute of the user account
   * @param updateEventLog should add entries to the event log because of the binary data activity. This could be
   *          created on every save activity which might be too much.
   */
  public BinaryDataKey( String key, boolean updateLastModified, boolean updateEventLog )
  {
    // The key must be neither null nor blank. It is stored in lower case, so keys that differ only
    // in case are equal.
    if( key == null )
    {
      throw new IllegalArgumentException( "key must not be null" );
    }
    if( key.trim().isEmpty() )
    {
      throw new IllegalArgumentException( "key must not be empty after trim" );
    }
    this.key = key.toLowerCase();
    this.updateLastModified = updateLastModified;
    this.updateEventLog = updateEventLog;
  }

  /**
   * @return the key
   */
  public String getKey()
  {
    return key;
  }

  /**
   * @return the updateLastModified
   */
  public boolean shouldUpdateLastModified()
  {
    return updateLastModified;
  }

  /**
   * @return the updateEventLog
   */
  public boolean shouldUpdateEventLog()
  {
    return updateEventLog;
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    // The two flags are part of equality, so keys with the same string but different flags are not
    // equal.
    result = prime * result + ( ( key == null ) ? 0 : key.hashCode() );
    result = prime * result + ( updateEventLog ? 1231 : 1237 );
    result = prime * result + ( updateLastModified ? 1231 : 1237 );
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
    BinaryDataKey other = (BinaryDataKey)obj;
    if( key == null )
    {
      if( other.key != null )
      {
        return false;
      }
    }
    else if( !key.equals( other.key ) )
    {
      return false;
    }
    if( updateEventLog != other.updateEventLog )
    {
      return false;
    }
    if( updateLastModified != other.updateLastModified )
    {
      return false;
    }
    return true;
  }
}
