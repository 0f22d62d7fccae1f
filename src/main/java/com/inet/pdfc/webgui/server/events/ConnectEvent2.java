/*
 * Handles the "mycomparisons.connect" websocket event by registering the client's polling ID in
 * the shared MyComparisonsRegistry singleton. The registration carries the session's user ID, the
 * client locale and the time zone. The disconnect event removes the entry under the same polling
 * ID. The ConnectData payload and the persistence are not read.
 */
package com.inet.pdfc.webgui.server.events;

import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.webgui.server.events.data.ConnectData;
import com.inet.pdfc.webgui.server.websocket.MyComparisonsRegistry;

import java.io.IOException;

/**
 * Websocket event called from the client for connect.
 */
public class ConnectEvent2 extends SecuredEvent<ConnectData>
{

  /**
   * {@inheritDoc}
   */
  @Override
  public void process( WebSocketEventHandler source, WebsocketConnection connection, UserSession userSession,
                           ComparePersistence persistence, ConnectData data )
    throws IOException
  {
    MyComparisonsRegistry myComparisonsRegistry = MyComparisonsRegistry.getInstance();
    // Locale and time zone come from thread-local client state, so they hold whatever the handling
    // thread has set when this event runs.
    myComparisonsRegistry.registerClient( connection.getPollingID(), userSession.getUserID(),
                                          ClientLocale.getThreadLocale(), ClientTimezone.getTimeZone() );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getEventName()
  {
    return "mycomparisons.connect";
  }
}
