package com.inet.usersandgroups.api.user;

import com.inet.annotations.JsonData;
import com.inet.lib.util.StringFunctions;

/**
 * Login settings of a user account.
 *
 */
@JsonData
public class LoginSettings
{
  private String loginSource;

  private String loginID;

  private String additionalData;

  /**
   * An optional display name
   */
  private String displayName;

  /**
   * This private constructor has no checks and is only reachable by reflection, such as a JSON
   * reader.
   */
  private LoginSettings()
  {
  }

  /**
   * @param loginSource The source of the UserAccounts (e.g.: "Builtin", "Local", "Radius", "SSO")
   * @param loginID typically a email address or a username that has an indexed key and identifies the user account
   *          (coming from an identity provider)
   * @param additionalData additional data
   */
  public LoginSettings( String loginSource, String loginID, String additionalData )
  {
    this( loginSource, loginID, additionalData, null );
  }

  /**
   * @param loginSource The source of the UserAccounts (e.g.: "Builtin", "Local", "Radius", "SSO")
   * @param loginID typically a email address or a username that has an indexed key and identifies the user account
   *          (coming from an identity provider)
   * @param additionalData additional data
   * @param displayName the name of this login setting
   */
  public LoginSettings( String loginSource, String loginID, String additionalData, String displayName )
  {
    // The checks run before any field is assigned. Additional data and display name may be null.
    throwIfInvalidLoginSource( loginSource );
    throwIfInvalidLoginID( loginID );
    this.loginSource = loginSource;
    this.loginID = loginID;
    this.additionalData = additionalData;
    this.displayName = displayName;
  }

  /**
   * @return a source identifier the login setting came from
   */
  public String getLoginSource()
  {
    return loginSource;
  }

  /**
   * @return typically a email address or a username (coming from an identity provider)
   */
  public String getLoginID()
  {
    return loginID;
  }

  /**
   * @return additional data
   */
  public String getAdditionalData()
  {
    return additionalData;
  }

  /**
   * Get the display name of this login setting
   * 
   * @return if not empty, return the display name. Otherwise, return the login id.
   */
  public String getDisplayName()
  {
    // An empty or null display name falls back to the login ID.
    return StringFunctions.isEmpty( displayName ) ? loginID : displayName;
  }

  /**
   * Throws an IllegalArgumentException if the loginSource is not valid
   *
   * @param loginSource to test
   */
  public static void throwIfInvalidLoginSource( String loginSource )
  {
    if( loginSource == null )
    {
      throw new IllegalArgumentException( "login source must not be null" );
    }
    if( loginSource.trim().isEmpty() )
    {
      throw new IllegalArgumentException( "login source must not be empty after trim" );
    }
  }

  /**
   * Throws an IllegalArgumentException if the loginID is not valid
   *
   * @param loginID to test
   */
  public static void throwIfInvalidLoginID( String loginID )
  {
    if( loginID == null )
    {
      throw new IllegalArgumentException( "login ID must not be null" );
    }
    if( loginID.trim().isEmpty() )
    {
      throw new IllegalArgumentException( "login ID must not be empty after trim" );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + ( ( additionalData == null ) ? 0 : additionalData.hashCode() );
    // The login ID is compared ignoring case, and it is hashed in lower case to keep hashCode
    // consistent with equals. The source and additional data are compared by exact case, and the
    // display name is not compared at all.
    result = prime * result + ( ( loginID == null ) ? 0 : loginID.toLowerCase().hashCode() );
    result = prime * result + ( ( loginSource == null ) ? 0 : loginSource.hashCode() );
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals( Object obj )
  {
    if( this == obj )
    {
      return true;
    }
    if( obj == null || getClass() != obj.getClass() )
    {
      return false;
    }
    LoginSettings other = (LoginSettings)obj;
    if( additionalData == null )
    {
      if( other.additionalData != null )
      {
        return false;
      }
    }
    else if( !additionalData.equals( other.additionalData ) )
    {
      return false;
    }
    if( loginID == null )
    {
      if( other.loginID != null )
      {
        return false;
      }
    }
    else if( !loginID.equalsIgnoreCase( other.loginID ) )
    {
      return false;
    }
    if( loginSource == null )
    {
      if( other.loginSource != null )
      {
        return false;
      }
    }
    else if( !loginSource.equals( other.loginSource ) )
    {
      return false;
    }
    return true;
  }

}
