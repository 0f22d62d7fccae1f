package com.inet.pdfc.rpc.websocket.events;

import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.lib.util.StringFunctions;
import com.inet.pdfc.rpc.PDFCRPCServerPlugin;
import com.inet.pdfc.rpc.model.EventCommand;
import com.inet.pdfc.rpc.websocket.CompareSession;

import javax.websocket.Session;

import java.io.IOException;
import java.io.InputStream;

/**
 * <p>This socket event will upload the pdf data to the server.</p>
 * <p>If anything goes wrong, an error is send.</p>
 * <p>The event sends EventCommand.error to the client when it goes wrong.</p>
 */
public class PdfExpectedDataEvent extends BaseEvent<InputStream> {

  /**
   * Loads the first or second pdf file's data, depending on what the Websocket command was.
   *
   * @param handler websocket handler
   * @param connection connection to the client
   * @param inputStream the stream to save
   * @throws IOException if something goes wrong
   */
  public void processPdfData( WebSocketEventHandler handler, WebsocketConnection connection, InputStream inputStream )
      throws IOException
  {
    if( PDFCRPCServerPlugin.LOGGER.isDebug() )
    {
      Session session = connection.getSession();
      // Only the log label depends on the command; "second" appears only if a subclass returns
      // another command.
      String first = this.getCommand() == EventCommand.PDF_EXPECTED_DATA ? "first" : "second";
      PDFCRPCServerPlugin.LOGGER.debug( "Session " + session.getId() + ": PdfExpectedDataEvent, " + first );
    }
    try
    {
      CompareSession sess = getCompareChecklist( connection );
      // The first document is chosen when the command is PDF_EXPECTED_DATA; a subclass that
      // overrides getCommand with another command uploads the second one.
      boolean isFirst = this.getCommand() == EventCommand.PDF_EXPECTED_DATA ? true : false;
      // The connection is passed on so uploadDocument can talk to the client.
      sess.uploadDocument( inputStream, isFirst, connection );
    }
    catch( Throwable e )
    {
      // The failure is logged with the session id at debug level and with the full exception at
      // error level, and the message is then sent to the client.
      Session session = connection.getSession();
      PDFCRPCServerPlugin.LOGGER.debug( "Session " + session.getId() + ": " );
      PDFCRPCServerPlugin.LOGGER.error( e );
      connection.sendEvent( EventCommand.error.name(), StringFunctions.getUserFriendlyErrorMessage( e ) );
    }
  }

  @Override
  public EventCommand getCommand()
  {
    return EventCommand.PDF_EXPECTED_DATA;
  }

  @Override
  public void handle( WebSocketEventHandler handler, WebsocketConnection connection, InputStream inputStream )
      throws IOException
  {
    // The payload must be an InputStream; other types fail at the cast to the parameter type, outside the try block.
    processPdfData( handler, connection, inputStream );
  }
}
