package com.inet.pdfc.rpc.websocket.events;

import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.lib.util.StringFunctions;
import com.inet.pdfc.rpc.PDFCRPCServerPlugin;
import com.inet.pdfc.rpc.model.EventCommand;
import com.inet.pdfc.rpc.websocket.CompareSession;

import javax.websocket.Session;

import java.io.IOException;

/**
 * This socket event allows you to select the profile to use
 */
public class CompareConfigurationNameEvent extends BaseEvent<String> {

  /**
   * Sets the ProfileName on the compareSession.
   *
   * @param handler websocket handler
   * @param connection connection to the client
   * @param name The Name of the profile
   * @throws IOException if something goes wrong
   */
  public void compareConfigurationName( WebSocketEventHandler handler, WebsocketConnection connection, String name )
      throws IOException
  {
    if( PDFCRPCServerPlugin.LOGGER.isDebug() )
    {
      Session session = connection.getSession();
      PDFCRPCServerPlugin.LOGGER.debug( "Session " + session.getId() + ": CompareConfigurationNameEvent" );
    }
    // Failures are reported to the client as error events; with no login the client gets
    // LOGIN_REQUIRED and then also an error event.
    try
    {
      CompareSession sess = getCompareChecklist( connection );
      sess.setProfileName( name );
    }
    catch( Throwable e )
    {
      // The exception is sent to the client but not logged.
      connection.sendEvent( EventCommand.error.name(), StringFunctions.getUserFriendlyErrorMessage( e ) );
    }
  }

  @Override
  public EventCommand getCommand()
  {
    return EventCommand.COMPARE_CONFIGURATION_NAME;
  }

  @Override
  public void handle( WebSocketEventHandler handler, WebsocketConnection connection, String name ) throws IOException
  {
    // A non-String payload throws ClassCastException here, before the error handling in
    // compareConfigurationName.
    compareConfigurationName( handler, connection, name );
  }
}
