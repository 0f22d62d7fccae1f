/*
 * Handles the "mycomparisons.disconnect" websocket event by removing the registry entry keyed by
 * the connection's polling ID. This undoes the registration made by the connect event. The
 * payload, session and persistence are not read.
 */
package com.inet.pdfc.webgui.server.events;

import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.webgui.server.events.data.ConnectData;
import com.inet.pdfc.webgui.server.websocket.MyComparisonsRegistry;

import java.io.IOException;

/**
 * Websocket event called from the client for disconnect.
 */
public class DisconnectEvent2 extends SecuredEvent<ConnectData>
{
  /**
   * {@inheritDoc}
   */
  @Override
  public void process( WebSocketEventHandler source, final WebsocketConnection connection,
                           UserSession userSession, ComparePersistence persistence, ConnectData data )
    throws IOException
  {
    // The polling ID is the only key, so it must match the one used when the client connected for
    // the entry to be found.
    MyComparisonsRegistry.getInstance().removeClient( connection.getPollingID() );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getEventName()
  {
    return "mycomparisons.disconnect";
  }
}
