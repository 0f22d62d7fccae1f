package com.inet.pdfc.rpc.websocket.events;

import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.lib.util.StringFunctions;
import com.inet.pdfc.rpc.PDFCRPCServerPlugin;
import com.inet.pdfc.rpc.model.EventCommand;
import com.inet.pdfc.rpc.model.ResultVerbosity;
import com.inet.pdfc.rpc.websocket.CompareSession;

import javax.websocket.Session;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * <p>This socket event will set the verbosity for the session.</p>
 */
public class ResultVerbosityEvent extends BaseEvent<ResultVerbosity> {

  /**
   * Adds the resultVerbosity to the session.
   *
   * @param handler websocket handler
   * @param connection connection to the client
   * @param resultVerbosity the setting to add
   * @throws IOException when something goes wrong
   */
  public void setResultVerbosity( WebSocketEventHandler handler, WebsocketConnection connection, ResultVerbosity resultVerbosity )
      throws IOException
  {
    if( PDFCRPCServerPlugin.LOGGER.isDebug() )
    {
      Session session = connection.getSession();
      PDFCRPCServerPlugin.LOGGER.debug( "Session " + session.getId() + ": ResultVerbosityEvent" );
    }
    // Failures, including the login SecurityException, are logged and sent to the client as an
    // error event instead of being thrown.
    try
    {
      CompareSession sess = getCompareChecklist( connection );
      sess.setVerbosity( resultVerbosity );
    }
    catch( Throwable e )
    {
      PDFCRPCServerPlugin.LOGGER.error( e );
      connection.sendEvent( EventCommand.error.name(), StringFunctions.getUserFriendlyErrorMessage( e ) );
    }
  }

  @Override
  @Nonnull
  protected EventCommand getCommand()
  {
    return EventCommand.RESULT_VERBOSITY;
  }

  @Override
  public void handle( WebSocketEventHandler handler, WebsocketConnection connection, ResultVerbosity resultVerbosity )
      throws IOException
  {
    // The payload must already be a ResultVerbosity; other types fail at the cast to the parameter type, outside the
    // try block.
    setResultVerbosity( handler, connection, resultVerbosity );
  }
}
