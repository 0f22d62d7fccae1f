package com.inet.pdfc.rpc.websocket.events;

import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.pdfc.rpc.PDFCRPCServerPlugin;
import com.inet.pdfc.rpc.model.EventCommand;
import com.inet.pdfc.server.PDFCServerPlugin;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.api.user.UserManager;

import javax.websocket.Session;

import java.io.IOException;

/**
 * <p>This socket event gets or generates a UUID for this connection.</p>
 * <p>This key is send to the client.</p>
 * <p>The event sends EventCommand.HANDSHAKE to the client.</p>
 */
public class HandshakeEvent extends BaseEvent<Object> {

  @Override
  public void handle( WebSocketEventHandler handler, WebsocketConnection connection, Object payload )
      throws IOException
  {
    // Only users with the own-comparisons permission receive the key; the others get
    // LOGIN_REQUIRED instead of HANDSHAKE.
    if( SystemPermissionChecker.checkAccess( PDFCServerPlugin.PERMISSION_OWN_COMPARISONS ) )
    {
      if( PDFCRPCServerPlugin.LOGGER.isDebug() )
      {
        Session session = connection.getSession();
        PDFCRPCServerPlugin.LOGGER.debug( "Session " + session.getId() + ": HandshakeEvent" );
      }
      // This creates the key UUID if it does not exist yet, so the handshake fixes the key later
      // used by the CompareSession.
      connection.sendEvent( EventCommand.HANDSHAKE.name(), getKeyUuid( connection ).toString() );
    }
    else
    {
      if( PDFCRPCServerPlugin.LOGGER.isDebug() )
      {
        Session session = connection.getSession();
        PDFCRPCServerPlugin.LOGGER.debug( "Session " + session.getId() + ": HandshakeEvent: Missing comparisons permission" );
      }
      // getCurrentUserAccount() is null if no user is logged in, so that case names no account.
      String text = UserManager.getInstance().getCurrentUserAccount() == null ? "The user is not logged in and does not have the permission to "
                      : "The user " + UserManager.getInstance().getCurrentUserAccount().getDisplayName() + " does not have the permission to ";
      connection.sendEvent( EventCommand.LOGIN_REQUIRED.name(), text );
    }
  }

  @Override
  public EventCommand getCommand()
  {
    return EventCommand.HANDSHAKE;
  }
}
