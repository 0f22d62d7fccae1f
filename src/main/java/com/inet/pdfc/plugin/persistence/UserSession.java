package com.inet.pdfc.plugin.persistence;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * A session of a user with its last access time and idle state.
 *
 */
@JsonData
@InternalApi
public class UserSession
{
  /**
   * Set at construction and on each updateAccess; deserialization keeps the stored value.
   */
  private long lastAccessed = System.currentTimeMillis();

  private boolean idle;

  private String userSession;

  private GUID userID;

  private UserSession()
  {
    // for deserialization
  }

  /**
   * create a new UserSession
   * 
   * @param userID the user id assigned to the session
   * @param sessionID the sessionID
   */
  public UserSession( GUID userID, String sessionID )
  {
    this.userID = userID;
    this.userSession = sessionID;
  }

  /**
   * GUID of the user.
   * 
   * @return userID
   */
  public GUID getUserID()
  {
    return userID;
  }

  /**
   * Get the session ID.
   * 
   * @return the ID of the session
   */
  public String getSessionID()
  {
    return userSession;
  }

  /**
   * Get the time the session was last accessed as System.currentTimeMillis().
   * 
   * @return accessed time
   */
  public long getLastAccess()
  {
    return lastAccessed;
  }

  /**
   * This call updates the current last accessed time to System.currentTimeMillis.
   */
  public void updateAccess()
  {
    lastAccessed = System.currentTimeMillis();
  }

  /**
   * Update the idle state.
   * 
   * @param idle true if the user is idle and false otherwise
   */
  public void setIdle( boolean idle )
  {
    this.idle = idle;
  }

  /**
   * Check if the user is idle.
   * 
   * @return true if the user is idle and false otherwise
   */
  public boolean isIdle()
  {
    return idle;
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + ( ( userSession == null ) ? 0 : userSession.hashCode() );
    // userID must not be null here or in equals; a null session ID is allowed.
    return prime * result + userID.hashCode();
  }

  /**
   * Two sessions are equal when their user ID and session ID match; last access time and idle
   * state are ignored, as in hashCode.
   */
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
    UserSession other = (UserSession)obj;
    if( !userID.equals( other.userID ) )
    {
      return false;
    }
    if( userSession == null )
    {
      if( other.userSession != null )
      {
        return false;
      }
    }
    else if( !userSession.equals( other.userSession ) )
    {
      return false;
    }
    return true;
  }

  @Override
  public String toString()
  {
    return userSession + ", userID=" + getUserID() + ", " + ( isIdle() ? "idle" : "not idle" );
  }
}
