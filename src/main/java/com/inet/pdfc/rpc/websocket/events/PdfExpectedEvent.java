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
 * <p>This socket event will set the pdf file to compare.</p>
 * <p>The Event accepts one String value, the path to the file.</p>
 * <p>If anything goes wrong, an error is send.</p>
 * <p>The event sends EventCommand.error to the client when it goes wrong.</p>
 *
 */
public class PdfExpectedEvent extends BaseEvent<String> {

  /**
   * Loads the first or second pdf file from path parameter.
   *
   * @param handler websocket handler
   * @param connection connection to the client
   * @param path path to the file
   * @throws IOException if something goes wrong
   */
  public void processPdfExpected( WebSocketEventHandler handler, WebsocketConnection connection, String path )
      throws IOException
  {
    if( PDFCRPCServerPlugin.LOGGER.isDebug() )
    {
      Session session = connection.getSession();
      PDFCRPCServerPlugin.LOGGER.debug( "Session " + session.getId() + ": PdfExpectedEvent" );
    }
    try
    {
      // The boolean is true only for PDF_EXPECTED, so a subclass returning another command sets
      // the second document from the same path.
      CompareSession sess = getCompareChecklist( connection );
      sess.setDocumentName( path, this.getCommand() == EventCommand.PDF_EXPECTED );
    }
    catch( Throwable e )
    {
      // Here the session id line is logged at error level, before the exception itself, and the
      // client is then notified.
      Session session = connection.getSession();
      PDFCRPCServerPlugin.LOGGER.error( "Session " + session.getId() + ": " );
      PDFCRPCServerPlugin.LOGGER.error( e );
      connection.sendEvent( EventCommand.error.name(), StringFunctions.getUserFriendlyErrorMessage( e ) );
    }
  }

  @Override
  public EventCommand getCommand()
  {
    return EventCommand.PDF_EXPECTED;
  }

  @Override
  public void handle( WebSocketEventHandler handler, WebsocketConnection connection, String path )
      throws IOException
  {
    // The path payload must be a String; other types throw here, outside the try block.
    processPdfExpected( handler, connection, path );
  }
}
