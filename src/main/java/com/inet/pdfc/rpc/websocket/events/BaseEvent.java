package com.inet.pdfc.rpc.websocket.events;

import com.inet.http.websocket.WebSocketEvent;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.id.GUID;
import com.inet.pdfc.rpc.model.EventCommand;
import com.inet.pdfc.rpc.websocket.CompareSession;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * A generic event.
 *
 * @param <T> the object, the event expects
 *
 */
public abstract class BaseEvent<T> extends WebSocketEvent<T> {

  /**
   * Get or create the {@link GUID} for the keys.
   *
   * @param connection the connection to the client
   * @return the {@link GUID} for the keys.
   */
  @SuppressWarnings("resource")
  @Nonnull
  protected GUID getKeyUuid( WebsocketConnection connection )
  {
    // The key UUID is stored in the websocket session's user properties, so every event on the
    // same connection gets the same value.
    Map<String, Object> properties = connection.getSession().getUserProperties();
    GUID guid = (GUID)properties.get( "keyUUID" );
    // On the first call per session a new GUID is generated and kept; later calls return the
    // stored one.
    if( guid == null )
    {
      guid = GUID.generateNew();
      properties.put( "keyUUID", guid );
    }
    return guid;
  }

  /**
   * Get or create the {@link CompareSession} wrapper for the checklist.
   *
   * @param connection the connection to the client
   * @return the {@link CompareSession} wrapper for the checklist.
   */
  @SuppressWarnings("resource")
  @Nonnull
  protected CompareSession getCompareChecklist( WebsocketConnection connection )
  {
    // Without a logged-in account the client is told LOGIN_REQUIRED, and the SecurityException
    // stops the caller from touching the session state.
    if( UserManager.getInstance().getCurrentUserAccountID() == null )
    {
      connection.sendEvent( EventCommand.LOGIN_REQUIRED.name(), null );
      throw new SecurityException( "Login required" );
    }
    Map<String, Object> properties = connection.getSession().getUserProperties();
    // One CompareSession per websocket session, created lazily and tied to that connection's key
    // UUID.
    CompareSession compareSession = (CompareSession)properties.get( "keyCompareChecklist" );
    if( compareSession == null )
    {
      // getKeyUuid is called here so the checklist and the handshake share the same key.
      compareSession = new CompareSession( getKeyUuid( connection ) );
      properties.put( "keyCompareChecklist", compareSession );
    }
    return compareSession;
  }

  /**
   * @return the EventCommand of this event
   */
  @Nonnull
  protected abstract EventCommand getCommand();

  @Override
  @Nonnull
  public String getEventName()
  {
    // The event name is always the enum constant name of getCommand(), so subclasses only choose
    // the command.
    return getCommand().name();
  }
}
