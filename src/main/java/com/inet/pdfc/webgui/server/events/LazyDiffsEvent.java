package com.inet.pdfc.webgui.server.events;

import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.webgui.server.events.data.ConnectData;
import com.inet.pdfc.webgui.server.websocket.PollingConnectionManager;

import java.io.IOException;

/**
 * Websocket event called from the client for lazy transfer of diffs.
 */
public class LazyDiffsEvent extends SecuredEvent<ConnectData>
{

  private final PollingConnectionManager socketRegistry;

  /**
   * Constructor parameterized with the registry through which the event dispatchers are found.
   *
   * @param socketRegistry registry of all event dispatchers
   */
  public LazyDiffsEvent( PollingConnectionManager socketRegistry )
  {
    this.socketRegistry = socketRegistry;
  }

  @Override
  public String getEventName()
  {
    return "lazydiffs";
  }

  @Override
  public void process( WebSocketEventHandler handler, WebsocketConnection connection, UserSession userSession,
                           ComparePersistence persistence,
                           ConnectData data )
    throws IOException
  {
    // The dispatcher is found by polling ID. An unknown ID is ignored silently, and no batch is
    // sent.
    String cid = connection.getPollingID();
    PersistenceEventDispatcher dispatcher = socketRegistry.getObserver( cid );
    if( dispatcher != null )
    {
      // Sends the next pending batch that was left over after the initial data.
      dispatcher.sendNextDiffBatch();
    }
  }
}
