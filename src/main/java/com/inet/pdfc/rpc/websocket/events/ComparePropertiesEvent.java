package com.inet.pdfc.rpc.websocket.events;

import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.pdfc.generator.ComparatorProperties;
import com.inet.pdfc.rpc.PDFCRPCServerPlugin;
import com.inet.pdfc.rpc.model.EventCommand;
import com.inet.pdfc.rpc.websocket.CompareSession;

import javax.websocket.Session;

import java.io.IOException;

/**
 * <p>This socket event allows you to set properties for the compare operation.</p>
 */
public class ComparePropertiesEvent extends BaseEvent<ComparatorProperties> {

  /**
   * Reads in the properties and applies them on the session.
   *
   * @param handler websocket handler
   * @param connection connection to the client
   * @param props the properties to read
   * @throws IOException if something goes wrong
   */
  public void compareProperties( WebSocketEventHandler handler, WebsocketConnection connection, ComparatorProperties props )
      throws IOException
  {
    if( PDFCRPCServerPlugin.LOGGER.isDebug() )
    {
      Session session = connection.getSession();
      PDFCRPCServerPlugin.LOGGER.debug( "Session " + session.getId() + ": ComparePropertiesEvent" );
    }
    // There is no try/catch here, unlike the other config events, so exceptions, including a
    // missing login, reach the caller.
    CompareSession sess = getCompareChecklist( connection );
    sess.setComparatorProperties( props );
  }

  @Override
  public EventCommand getCommand()
  {
    return EventCommand.COMPARE_PROPERTIES;
  }

  @Override
  public void handle( WebSocketEventHandler handler, WebsocketConnection connection, ComparatorProperties props )
      throws IOException
  {
    // The payload must already be a ComparatorProperties; other types fail at the cast to the parameter type.
    compareProperties( handler, connection, props );
  }
}
