package com.inet.pdfc.rpc.websocket.events;

import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.lib.util.StringFunctions;
import com.inet.pdfc.rpc.PDFCRPCServerPlugin;
import com.inet.pdfc.rpc.model.EventCommand;
import com.inet.pdfc.rpc.websocket.CompareSession;

import javax.websocket.Session;

import java.io.IOException;
import java.util.Properties;

/**
 * <p>This socket event allows you to set properties for the compare operation via the exported engine properties.</p>
 */
public class CompareConfigEvent extends BaseEvent<Properties> {

  /**
   * Reads in the properties and applies them on the session.
   *
   * @param handler websocket handler
   * @param connection connection to the client
   * @param properties the properties to read
   * @throws IOException if something goes wrong
   */
  public void compareConfig( WebSocketEventHandler handler, WebsocketConnection connection, Properties properties )
      throws IOException
  {
    if( PDFCRPCServerPlugin.LOGGER.isDebug() )
    {
      Session session = connection.getSession();
      PDFCRPCServerPlugin.LOGGER.debug( "Session " + session.getId() + ": CompareConfigEvent" );
    }
    // Any failure, including the login SecurityException, is turned into an error event instead of
    // being thrown to the handler.
    try
    {
      CompareSession sess = getCompareChecklist( connection );
      sess.setProperties( properties );
    }
    catch( Throwable e )
    {
      // The client gets a user-friendly message, not the stack trace; nothing is logged here.
      connection.sendEvent( EventCommand.error.name(), StringFunctions.getUserFriendlyErrorMessage( e ) );
    }
  }

  @Override
  public EventCommand getCommand()
  {
    return EventCommand.COMPARE_CONFIG;
  }

  @Override
  public void handle( WebSocketEventHandler handler, WebsocketConnection connection, Properties properties )
      throws IOException
  {
    // A payload that is not a Properties object fails at the cast to the parameter type, outside the try block, so no
    // error event is sent.
    compareConfig( handler, connection, properties );
  }
}
