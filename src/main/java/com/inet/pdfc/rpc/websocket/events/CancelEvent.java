package com.inet.pdfc.rpc.websocket.events;

import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.pdfc.rpc.PDFCRPCServerPlugin;
import com.inet.pdfc.rpc.model.EventCommand;
import com.inet.pdfc.rpc.model.ResultVerbosity;
import com.inet.pdfc.rpc.websocket.CompareSession;

import javax.websocket.Session;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * <p>This socket event will cancel operations on the middleware.</p>
 */
public class CancelEvent extends BaseEvent<ResultVerbosity> {

  /**
   * Cancels the operations of the session.
   *
   * @param handler websocket handler
   * @param connection connection to the client
   * @param resultVerbosity resultVerbosity
   * @throws IOException if something goes wrong
   */
  public void cancel( WebSocketEventHandler handler, WebsocketConnection connection, ResultVerbosity resultVerbosity )
      throws IOException
  {
    if( PDFCRPCServerPlugin.LOGGER.isDebug() )
    {
      Session session = connection.getSession();
      PDFCRPCServerPlugin.LOGGER.debug( "Session " + session.getId() + ": CancelEvent" );
    }
    // There is no try/catch here, so a missing login propagates as a SecurityException after
    // LOGIN_REQUIRED is sent.
    CompareSession sess = getCompareChecklist( connection );
    sess.cancel();
  }

  /**
   * The handler is registered under the name CANCEL.
   */
  @Override
  @Nonnull
  protected EventCommand getCommand()
  {
    return EventCommand.CANCEL;
  }

  @Override
  public void handle( WebSocketEventHandler handler, WebsocketConnection connection, ResultVerbosity resultVerbosity )
      throws IOException
  {
    // The payload is cast to ResultVerbosity but cancel() never uses it; any non-ResultVerbosity
    // payload fails at the cast to the parameter type.
    cancel( handler, connection, resultVerbosity );
  }
}
