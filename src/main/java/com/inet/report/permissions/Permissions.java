package com.inet.report.permissions;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A simple class, which contains a set of {@link Permission} with there values {@link Boolean#TRUE} or {@link Boolean#FALSE}.
 * 
 * 
 */
public class Permissions implements Serializable
{
  /**
   * A key that is not stored falls back to the default value of its Permission, so a missing key
   * and a stored default mean the same thing.
   */
  private HashMap<Permission, Boolean> permissions = new HashMap<Permission, Boolean>();

  /**
   * Create a new permissions
   */
  public Permissions()
  {
    // nothing to do
  }

  /**
   * Create a copy of the permission
   * 
   * @param permissions the source
   */
  public Permissions( Permissions permissions )
  {
    if( permissions != null )
    {
      // This is a shallow copy of the map; the Permission keys and Boolean values are shared with
      // the source.
      this.permissions.putAll( permissions.permissions );
    }
  }

  /**
   * Set a permission
   * 
   * @param id the id
   * @param value true, to set the permission
   */
  public void setPermission( Permission id, Boolean value )
  {
    permissions.put( id, value );
  }

  /**
   * Get the value of a permission
   * 
   * @param id the id
   * @return the value, or the default value of the permission, if the permission is not stored
   */
  public Boolean getPermission( Permission id )
  {
    Boolean value = permissions.get( id );
    if( value == null )
    {
      value = id.getDefaultValue();
    }
    return value;
  }

  /**
   * The id for all available permissions
   * 
   * @return set of permissions
   */
  public Set<Permission> getPermissions()
  {
    return permissions.keySet();
  }

  /**
   * Check if the not given permissions are not modified so there are no permissions
   * 
   * @return true, if there are no permissions
   */
  public boolean isEmpty()
  {
    boolean empty = true;
    if( !permissions.isEmpty() )
    {
      for( Map.Entry<Permission, Boolean> entry : permissions.entrySet() )
      {
        // Reference comparison of Booleans. It is exact only while both values are the canonical
        // Boolean.TRUE or Boolean.FALSE instances.
        if( entry.getKey().getDefaultValue() != entry.getValue() )
        {
          empty = false;
          break;
        }
      }
    }
    return empty;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals( Object obj )
  {
    if( obj == null || obj.getClass() != getClass() )
    {
      return false;
    }
    Permissions other = (Permissions)obj;
    // if a permission is missing in one of the list that is ok, if the value is the default
    HashMap<Permission, Boolean> permissions = new HashMap<Permission, Boolean>();
    permissions.putAll( this.permissions );
    permissions.putAll( other.permissions );
    for( Permission id : permissions.keySet() )
    {
      Boolean thisPermission = getPermission( id );
      if( !thisPermission.equals( other.getPermission( id ) ) )
      {
        return false;
      }
    }
    return true;
  }
}
