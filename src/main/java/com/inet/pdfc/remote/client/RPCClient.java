/*
 * Runs a comparison of two PDFs on a remote PDF Compare service over a web socket and blocks until
 * the comparison ends. runComparison re-arms a latch and calls connect, which opens a session
 * through RPCClientEndpoint or reuses an open one, and sends a HANDSHAKE. When the server's
 * HANDSHAKE arrives, the endpoint sends the configuration, the comparison properties and the
 * result verbosity, then both PDFs, each streamed by PdfData in binary pieces of up to 64 KB.
 * Incoming binary frames are read as JSON events, unless a preceding IMAGE or CHUNK event
 * announced a raw payload; results set the difference count, chunks go to the registered
 * DataGeneratorListener, and images and page data go to the RPCImageStore. The latch is released
 * on close, on error or on an ErrorData chunk, after which runComparison returns the count and
 * getError holds any failure.
 */
package com.inet.pdfc.remote.client;

import com.inet.lib.json.Json;
import com.inet.logging.Logger;
import com.inet.pdfc.generator.ComparatorProperties;
import com.inet.pdfc.generator.ComparatorProperty;
import com.inet.pdfc.generator.DataGeneratorListener;
import com.inet.pdfc.generator.message.Chunk;
import com.inet.pdfc.generator.message.ErrorData;
import com.inet.pdfc.generator.message.PageData;
import com.inet.pdfc.generator.rendercache.PageImageCache;
import com.inet.pdfc.remote.client.impl.ByteBufferInputStream;
import com.inet.pdfc.remote.client.impl.ConsoleLogger;
import com.inet.pdfc.remote.client.impl.RPCImageStore;
import com.inet.pdfc.remote.client.impl.RPCTypeResolver;
import com.inet.pdfc.rpc.model.EventCommand;
import com.inet.pdfc.rpc.model.JSONEvent;
import com.inet.pdfc.rpc.model.ResultVerbosity;

import jakarta.websocket.ClientEndpoint;
import jakarta.websocket.ClientEndpointConfig;
import jakarta.websocket.CloseReason;
import jakarta.websocket.ContainerProvider;
import jakarta.websocket.DeploymentException;
import jakarta.websocket.Endpoint;
import jakarta.websocket.EndpointConfig;
import jakarta.websocket.MessageHandler;
import jakarta.websocket.OnClose;
import jakarta.websocket.OnMessage;
import jakarta.websocket.OnOpen;
import jakarta.websocket.RemoteEndpoint;
import jakarta.websocket.Session;
import jakarta.websocket.WebSocketContainer;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * A RPC client to connect to PDF Compare and start the comparison of two PDFs.
 */
public class RPCClient implements Closeable
{

    /**
     * Static, so one logger is shared by every client instance and by ServiceDiscovery; setLogger
     * replaces it for all of them.
     */
    private static Logger logger = new ConsoleLogger();

    /**
     * Null until the first successful connect, and reset to null when connecting fails, so a later
     * connect retries from scratch. While it is set, connect reuses its session instead of opening
     * a new one.
     */
    private RPCClientEndpoint endpoint;

    /**
     * Released by onClose, onError and an ErrorData chunk; re-armed at the start of each
     * runComparison.
     */
    private CountDownLatch latch = new CountDownLatch(1);

    /**
     * Created lazily by getServerInfo; connect uses its service path to build the socket URI and
     * its cookies for the request header.
     */
    private PdfcServerInfo server;
    /**
     * Either source may stay null; uploadPdf reads both during the handshake without checking them
     * first.
     */
    private PdfData expected;
    private PdfData actual;
    /**
     * Sent in full as COMPARE_CONFIG; when both this and configName are set, this one takes
     * precedence and the name is never sent.
     */
    private Properties config;
    private String configName;
    /**
     * Sent as COMPARE_PROPERTIES on every handshake. The constructor turns off image, text
     * selection and highlight creation by default, and the setCreate methods switch them back on.
     */
    private ComparatorProperties properties = new ComparatorProperties();
    /**
     * Only the summary count by default; setDataListener switches it to progressiveModel so that
     * the server streams chunks for the listener.
     */
    private ResultVerbosity resultVerbosity = ResultVerbosity.differenceCount;
    private DataGeneratorListener listener;
    /**
     * Set by cancel, so that the interruption a cancel may cause is not logged as an error in
     * await.
     */
    private boolean canceled = false;

    /**
     * Receives images, either inline as base64 or as raw binary frames, and PageData chunks;
     * getStore exposes it as a PageImageCache.
     */
    private RPCImageStore store = new RPCImageStore();

    /**
     * Stays -1 unless a SEND_RESULT event arrives before the latch is released, so -1 is what
     * runComparison returns after an error, a close without a result, or a login rejection.
     */
    private int differencesCount = -1;

    /**
     * The first failure of a run; any later failures are attached to it as suppressed exceptions
     * by setError.
     */
    private Throwable error;

    /**
     * Create a new instance of this client.
     */
    public RPCClient()
    {
        // The three generation flags start as false so that the server produces only what the
        // caller asks for through the setCreate methods.
        this.properties.setComparerProperty( ComparatorProperty.createImages, "false" );
        this.properties.setComparerProperty( ComparatorProperty.createTextSelectionData, "false" );
        this.properties.setComparerProperty( ComparatorProperty.createHighlightData, "false" );
    }

    /**
     * Set a logger for debug output.
     *
     * @param logger the logger
     */
    public static void setLogger( Logger logger )
    {
        // A null argument restores the console logger, so getLogger never returns null.
        RPCClient.logger = logger != null ? logger : new ConsoleLogger();
    }

    /**
     * Get the current logger.
     *
     * @return the logger
     */
    public static Logger getLogger()
    {
        return logger;
    }

    /**
     * Set the expected PDF for the comparison.
     *
     * @param expected the file
     */
    public void setExpected( File expected )
    {
        // Rejects directories and unreadable paths at once with IllegalArgumentException, instead
        // of failing later while streaming the upload.
        if( !expected.isDirectory() && expected.canRead() )
        {
            this.expected = new PdfData( expected );
        }
        else
        {
            throw new IllegalArgumentException( "The file " + expected + " is not a readable file" );
        }
    }

    /**
     * Set the expected PDF for the comparison.
     *
     * @param expected PdfData
     */
    public void setExpected( PdfData expected )
    {
        this.expected = expected;
    }

    /**
     * Set the expected PDF for the comparison.
     *
     * @param name name of the file
     * @param data the bytes of the file
     */
    public void setExpected( String name, ByteBuffer data )
    {
        this.expected = new PdfData( name, data );
    }

    /**
     * Set the actual PDF for the comparison.
     *
     * @param actual the file
     */
    public void setActual( File actual )
    {
        if( !actual.isDirectory() && actual.canRead() )
        {
            this.actual = new PdfData( actual );
        }
        else
        {
            throw new IllegalArgumentException( "The file " + actual + " is not a readable file" );
        }
    }

    /**
     * Set the actual PDF for the comparison.
     *
     * @param actual PdfData
     */
    public void setActual( PdfData actual )
    {
        this.actual = actual;
    }

    /**
     * Set the actual PDF for the comparison.
     *
     * @param name name of the file
     * @param data the bytes of the file
     */
    public void setActual( String name, ByteBuffer data )
    {
        this.actual = new PdfData( name, data );
    }

    /**
     * Get the last thrown {@link Throwable} while the comparison run.
     *
     * @return the {@link Throwable} or null.
     */
    public Throwable getError()
    {
        return error;
    }

    /**
     * Adds the throwable to the error.
     * @param thr new error root.
     */
    private void setError( Throwable thr )
    {
        // Keeps the first error as the root. For example, an onError followed by an abnormal close
        // yields the onError throwable with an IllegalStateException suppressed inside it.
        if( error == null )
        {
            error = thr;
        }
        else
        {
            error.addSuppressed( thr );
        }
    }

    /**
     * Set the information for the connection to the PDF Compare service.
     *
     * @param server server info
     */
    public void setServerInfo( PdfcServerInfo server )
    {
        this.server = server;
    }

    /**
     * Get the server info.
     *
     * @return the info
     */
    public PdfcServerInfo getServerInfo()
    {
        // Lazy creation lets callers configure the server info through this getter without ever
        // calling setServerInfo.
        if( this.server == null )
        {
            this.server = new PdfcServerInfo();
        }
        return this.server;
    }

    /**
     * Opens the web socket session, or reuses the existing one; either way a HANDSHAKE reaches the
     * server, and the server's answer drives the upload. It returns as soon as the connection
     * exists, and runComparison then waits on the latch for the outcome.
     */
    private void connect() throws IOException
    {
        if( endpoint != null )
        {
            // On reuse, the HANDSHAKE is sent directly, because onOpen, which sends it for a new
            // session, will not run again.
            logger.info( "Already connected, using existing session " + endpoint.currentSession.getId() );
            endpoint.currentSession.getAsyncRemote().sendText( JSONEvent.toJSON( EventCommand.HANDSHAKE, null ) );
            return;
        }

        try
        {
            // Initializes the server info before the configurator below reads its cookies and the
            // URI is built from its service path.
            getServerInfo().init();

            ClientEndpointConfig.Configurator configurator = new ClientEndpointConfig.Configurator()
            {

                @Override
                public void beforeRequest( Map<String, List<String>> headers )
                {
                    // Joins all cookies into a single Cookie header separated by "; ", for example
                    // ["a=1", "b=2"] becomes "a=1; b=2"; an empty list gives an empty header
                    // value.
                    List<String> cookies = server.getCookies();
                    StringBuilder builder = new StringBuilder();
                    for( String coo : cookies )
                    {
                        if( builder.length() > 0 )
                        {
                            builder.append( "; " );
                        }
                        builder.append( coo );
                    }
                    headers.put( "Cookie", Arrays.asList( builder.toString() ) );
                }
            };

            // Points the thread's context class loader at the loader of this class, so that the
            // container lookup that follows resolves against the same libraries as the client.
            Thread.currentThread().setContextClassLoader( getClass().getClassLoader() );
            ClientEndpointConfig clientConfig = ClientEndpointConfig.Builder.create().configurator( configurator ).build();
            WebSocketContainer container = ContainerProvider.getWebSocketContainer();
            try
            {
                endpoint = new RPCClientEndpoint();
                URI serverURL = new URI( "ws" + server.getServicePath().substring( 4 ) );
                logger.info( "Connecting to " + serverURL );
                // Blocks until the handshake completes; onOpen then registers the handlers and
                // sends the first HANDSHAKE event.
                container.connectToServer( endpoint, clientConfig, serverURL );
            }
            catch( IOException | DeploymentException | URISyntaxException e )
            {
                logger.error( e );
                endpoint = null;
                // IOExceptions pass through unchanged, while deployment and URI errors are
                // wrapped, so callers only see IOException here.
                throw (e instanceof IOException) ? (IOException)e : new IOException( e );
            }
        }
        catch( LinkageError | RuntimeException e )
        {
            logger.error( e );
            String msg = "The RPC client of i-net PDFC requires support libraries for web sockets.\n" //
                    + "Please add the following dependencies to your Gradle project:" //
                    + "Mandatory: 'javax.websocket:javax.websocket-api:1.0@jar'\n" //
                    + "Alternatively: 'org.glassfish.tyrus:tyrus-client:1.+@jar' or '" //
                    + "org.eclipse.jetty.websocket:websocket-client:9.+@jar'\n" //
                    + "You may use any other implemenation of a JSR 356 Websocket client as well.";
            throw new RuntimeException( msg, e );
        }
    }

    /**
     * Blocks until onClose, onError or an ErrorData chunk counts the latch down. An interrupt ends
     * the wait early and is swallowed, and runComparison then returns whatever count was received
     * so far.
     */
    private void await( CountDownLatch latch )
    {
        try
        {
            latch.await();
        }
        catch( InterruptedException e )
        {
            if( !canceled )
            {
                logger.error( e );
            }
        }
    }

    /**
     * The web socket endpoint that exchanges the comparison events with the server.
     */
    @ClientEndpoint
    private class RPCClientEndpoint extends Endpoint implements Closeable
    {
        /**
         * Set in onOpen. The outer class also uses it in connect and cancel to send events on the
         * open session.
         */
        private Session currentSession;

        /**
         * Non-null only between an IMAGE or CHUNK event without an inline payload and the binary
         * frame that carries that payload; it decides how the next binary frame is read.
         */
        private EventCommand currentCommand;

        /**
         * Holds the raw payload of the last IMAGE or CHUNK event: for a pending binary payload it
         * is the image key or the chunk class name.
         */
        private String nextJSONClass;

        @Override
        public void onError( Session session, Throwable thr )
        {
            // Every failure path, including server error events and chunk decoding problems, ends
            // here: the error is recorded and the latch released, so runComparison returns instead
            // of waiting on.
            logger.error( "Error in session " + session.getId() );
            logger.error( thr );
            setError( thr );
            latch.countDown();
        }

        @Override
        @OnOpen
        public void onOpen( final Session session, EndpointConfig config )
        {
            logger.info( "Connected with session " + session.getId() );
            this.currentSession = session;
            // Both text and binary handlers are registered programmatically, because this endpoint
            // is connected as an Endpoint instance and not through its annotations.
            session.addMessageHandler( new MessageHandler.Whole<String>()
            {

                @Override
                public void onMessage( String message )
                {
                    RPCClientEndpoint.this.onMessage( message, session );
                }
            } );

            session.addMessageHandler( new MessageHandler.Whole<ByteBuffer>()
            {

                @Override
                public void onMessage( ByteBuffer message )
                {
                    RPCClientEndpoint.this.onMessage( message, session );
                }
            } );

            // Starts the protocol for a new session; the server's HANDSHAKE reply triggers the
            // upload in onMessage.
            session.getAsyncRemote().sendText( JSONEvent.toJSON( EventCommand.HANDSHAKE, null ) );
        }

        /**
         * Every server message arrives here as binary. With no command pending, the frame is
         * decoded as a JSON event; otherwise it is the raw payload of the pending IMAGE or CHUNK
         * command.
         */
        @OnMessage
        public void onMessage( ByteBuffer data, Session session )
        {
            if( this.currentCommand == null )
            {
                try
                {
                    JSONEvent event = JSONEvent.fromJSON( new String( data.array() ) );
                    EventCommand command = event.getCommand();
                    logger.debug( "Received command " + command );
                    switch( command )
                    {
                        // JSON
                        case LOGIN_REQUIRED:
                            logger.error( "Login required for session " + session.getId() );
                            // The normal closure code is not one that onClose records as an error,
                            // so this run ends with the latch released, no error set and a count
                            // of -1.
                            session.close( new CloseReason( CloseReason.CloseCodes.NORMAL_CLOSURE,
                                                            "Closed due to insufficent permissions" ) );
                            break;
                        case HANDSHAKE:
                            // The order matters: configuration, properties and verbosity are sent
                            // before the PDFs, and the expected file goes before the actual one.
                            sendConfig();
                            sendProperties();
                            sendText( new JSONEvent( EventCommand.RESULT_VERBOSITY, resultVerbosity ) );
                            uploadPdf( expected, true );
                            uploadPdf( actual, false );
                            break;
                        case SEND_RESULT:
                            // The payload must be an Integer, otherwise the cast throws a
                            // ClassCastException here.
                            differencesCount = (Integer)event.getPayload();
                            logger.debug( "Difference count for session " + session.getId() + " is " + differencesCount );
                            break;
                        case IMAGE :
                            nextJSONClass = (String)event.getPayload();
                            int index = nextJSONClass.indexOf( ';' );
                            // "key;base64" carries the image inline; a bare key means the image
                            // follows in the next binary frame.
                            if( index > 0 )
                            {
                                String key = nextJSONClass.substring( 0, index );
                                String base64Data = nextJSONClass.substring( index + 1 );
                                nextJSONClass = null;
                                byte[] bytes = Base64.getDecoder().decode( base64Data );
                                store.storeImage( key, bytes );
                            }
                            else
                            {
                                currentCommand = command;
                            }
                            break;
                        case CHUNK :
                            // "className;json" carries the chunk inline; a bare class name means
                            // the JSON follows in the next binary frame.
                            nextJSONClass = (String)event.getPayload();
                            index = nextJSONClass.indexOf( ';' );
                            if( index > 0 )
                            {
                                String json = nextJSONClass.substring( index + 1 );
                                String className = nextJSONClass.substring( 0, index );
                                nextJSONClass = null;
                                if( logger.isDebug() )
                                {
                                    logger.debug( "Received result chunk of type " + className + " " + json );
                                }

                                // Without a listener, inline chunks are logged and dropped; only
                                // setDataListener asks the server for chunks in the first place.
                                if( listener == null )
                                {
                                    logger.error(
                                                 "There is no DataGeneratorListener registered to process a '" + className + "' result chunk!" );
                                }
                                else
                                {
                                    try
                                    {
                                        // The class is checked against Chunk before any JSON is
                                        // bound to it, so a name that is not a Chunk type fails
                                        // with an IOException and goes to onError.
                                        Class<?> clazz = chunkClass( className );
                                        handleIncomingChunk( new Json().fromJson( json, clazz, new HashMap<>(),
                                                                                  new RPCTypeResolver() ) );
                                    }
                                    catch( Exception e )
                                    {
                                        onError( session, e );
                                    }
                                }
                            }
                            else
                            {
                                logger.debug( "Setting next payload type to: " + this.nextJSONClass );
                                currentCommand = command;
                            }
                            break;
                        case error:
                            String msg = "An error occurred on the server: " + event.getPayload();
                            // Server-side errors are turned into an IllegalStateException carrying
                            // the payload text, and onError records it and releases the latch.
                            onError( session,  new IllegalStateException( msg ) );
                            break;
                        case CANCEL:
                            logger.info( "Session '" + session.getId() + "' is canceled" );
                            // Closing makes onClose release the latch; a client that called cancel
                            // therefore returns from runComparison once the server confirms.
                            session.close( new CloseReason( CloseReason.CloseCodes.NORMAL_CLOSURE, "Terminated due to a cancellation request" ) );
                            break;
                        case QUIT:
                            logger.info( "Session '" + session.getId() + "' is closed" );
                            session.close( new CloseReason( CloseReason.CloseCodes.NORMAL_CLOSURE, "Comparison done" ) );
                            break;
                        case UNKNOWN :
                            // not an event
                            break;
                        default :
                            logger.error( "Received unknown command " + command );
                            break;
                    }
                }
                catch( IOException ex )
                {
                    onError( session, ex );
                }
            }
            else
            {
                // binary
                logger.debug( "Received binary data for command " + this.currentCommand );
                switch( this.currentCommand )
                {
                    case IMAGE :
                        logger.debug( "Received image for key " + nextJSONClass );
                        if( store == null )
                        {
                            logger.error( "There is no image store registered to store the image" + nextJSONClass );
                            return;
                        }
                        // The whole frame is stored under the key announced in the preceding IMAGE
                        // event.
                        store.storeImage( nextJSONClass, data.array() );
                        break;
                    case CHUNK :
                        if( logger.isDebug() )
                        {
                            logger.debug(
                                         "Received result chunk of type " + nextJSONClass + " " + new String( data.array() ) );
                        }

                        if( listener == null )
                        {
                            logger.error( "There is no DataGeneratorListener registered to process a '" + nextJSONClass + "' result chunk!" );
                            break;
                        }
                        Class<?> clazz;
                        try
                        {
                            // A class that cannot be found is only logged, while a class that is
                            // not a Chunk counts as a session error through onError.
                            clazz = chunkClass( nextJSONClass );
                        }
                        catch( ClassNotFoundException e )
                        {
                            logger.error( e );
                            break;
                        }
                        catch( IOException e )
                        {
                            onError( session, e );
                            break;
                        }
                        // Deserializes straight from the frame's buffer through a reader, without
                        // building a String first.
                        try( InputStreamReader reader = new InputStreamReader( new ByteBufferInputStream( data ) ) )
                        {
                            handleIncomingChunk(new Json().fromJson( reader, clazz, new RPCTypeResolver() ) );
                        }
                        catch( IOException e )
                        {
                            onError( session, e );
                        }
                        break;
                    default :
                        logger.error( "Received unexpected binary data for event '" + this.currentCommand + "'. This binary data will be ignored." );
                        break;
                }
                // Clears the pending command once the switch finishes, so the next binary frame is
                // again decoded as a JSON event.
                this.currentCommand = null;
            }
        }

        private Class<?> chunkClass( String className ) throws IOException, ClassNotFoundException
        {
            // Loads the class without running its static initializer, so nothing in it executes
            // before the Chunk check below.
            Class<?> clazz = Class.forName( className, false, RPCClient.class.getClassLoader() );
            if( !Chunk.class.isAssignableFrom( clazz ) )
            {
                throw new IOException( "Received invalid or unknown chunk type: " + className );
            }
            return clazz;
        }

        /**
         * Every decoded chunk goes to the listener. PageData is also stored in the image store,
         * and an ErrorData chunk ends the wait in runComparison without recording an error in
         * getError.
         */
        private void handleIncomingChunk( Object chunk ) throws IOException
        {
            if( chunk instanceof Chunk )
            {
                listener.addData( (Chunk)chunk );
                if( chunk instanceof PageData )
                {
                    store.storePageData( (PageData)chunk );
                }
                else if( chunk instanceof ErrorData )
                {
                    logger.error( "An error has occured during comparison:\n" + ((ErrorData)chunk).getError() );
                    latch.countDown();
                }
            }
            else
            {
                throw new IOException( "Received invalid or unknown chunk type: " + this.nextJSONClass );
            }
        }

        @OnMessage
        public void onMessage( String message, Session session )
        {
            // not used/expected
        }

        @Override
        @OnClose
        public void onClose( Session session, CloseReason closeReason )
        {
            // A null close reason skips the error check below but still releases the latch.
            logger.info( String.format( "Session %s close because of %s", session.getId(), closeReason ) );
            if( closeReason != null )
            {
                // Only protocol errors (1002), abnormal closures (1006) and unexpected conditions
                // (1011) are recorded as errors; a normal closure such as 1000 leaves getError
                // unchanged.
                switch( closeReason.getCloseCode().getCode() )
                {
                    case 1002: // protocol error
                    case 1006: // closed abnormally
                    case 1011: // unexpected condition
                        setError( new IllegalStateException( closeReason.getReasonPhrase() ) );
                        break;
                    default:
                        break;
                }
            }
            // release the latch
            latch.countDown();
        }

        /**
         * Sends nothing when neither a configuration nor a name is set; sends the name only when
         * no Properties object is set.
         */
        private void sendConfig() throws IOException
        {
            if( config == null && configName == null )
            {
                // no config available
                return;
            }

            if( config == null )
            {
                // config with name
                logger.info( "Sending config per name for session " + currentSession.getId() );
                JSONEvent event = new JSONEvent( EventCommand.COMPARE_CONFIGURATION_NAME, configName );
                // Unlike the other events, this one goes over the blocking basic remote instead of
                // sendText with its timeout.
                currentSession.getBasicRemote().sendText( event.getJSON() );
                return;
            }
            logger.info( "Sending config for session " + currentSession.getId() );

            JSONEvent event = new JSONEvent( EventCommand.COMPARE_CONFIG, config );
            sendText( event );
        }

        private void sendProperties() throws IOException
        {
            if( properties == null )
            {
                // no properties
                return;
            }

            logger.info( "Sending comparison properties for session " + currentSession.getId() );
            JSONEvent event = new JSONEvent( EventCommand.COMPARE_PROPERTIES, properties );
            sendText( event );
        }

        /**
         * A failure to send or to read one PDF is only logged, so the handshake goes on with the
         * other file and the run is left to the server's response.
         */
        private void uploadPdf( PdfData pdf, boolean isExpected )
        {
            try
            {
                JSONEvent event;
                if( isExpected )
                {
                    event = new JSONEvent( EventCommand.PDF_EXPECTED, pdf.getName() );
                }
                else
                {
                    event = new JSONEvent( EventCommand.PDF_ACTUAL, pdf.getName() );
                }
                logger.info( "Sending file " + pdf.getName() + " for session " + currentSession.getId() );
                sendText( event );
                // The name event comes first, then the content on a matching data command, so the
                // server can link the bytes to the file it has just announced.
                EventCommand command = isExpected ? EventCommand.PDF_EXPECTED_DATA : EventCommand.PDF_ACTUAL_DATA;
                pdf.sendContent( command, currentSession );
            }
            catch( IOException e )
            {
                logger.error( e );
            }
        }

        /**
         * Sends asynchronously but waits for completion, with a 30000 ms send timeout and a 30000
         * ms wait; an interrupt, a send failure or a timeout becomes an IOException.
         */
        private void sendText( @Nonnull JSONEvent event ) throws IOException
        {
            RemoteEndpoint.Async remote = currentSession.getAsyncRemote();
            remote.setSendTimeout( 30 * 1000 );
            Future<Void> future = remote.sendText( event.getJSON() );
            try
            {
                future.get( 30 * 1000, TimeUnit.MILLISECONDS );
            }
            catch( InterruptedException | ExecutionException | TimeoutException ex )
            {
                throw new IOException( ex );
            }
        }

        @Override
        public void close() throws IOException
        {
            // Closing only an open session makes repeated close calls harmless; onClose then
            // releases the latch.
            if( currentSession != null && currentSession.isOpen() )
            {
                currentSession.close( new CloseReason( CloseReason.CloseCodes.NORMAL_CLOSURE, "Comparison done" ) );
            }
        }
    }

    /**
     * Set the configuration for the comparison.
     *
     * @param config the configuration
     */
    public void setConfiguration( Properties config )
    {
        this.config = config;
    }

    /**
     * Set the configuration name for the comparison.
     *
     * @param configName the name of the configuration
     */
    public void setConfigName( String configName )
    {
        this.configName = configName;
    }

    /**
     * Start the comparison of PDF files.
     * This methode waits for the comparison result!
     *
     * @return the count of page differences {@code 0 <-> } identical files {@code -1 <-> } comparison failed
     * @throws IOException if the connection to PDFC can't established.
     */
    public int runComparison() throws IOException
    {
        // A fresh latch and count on each run, because the previous latch may already be at zero
        // and would otherwise let await return at once.
        latch = new CountDownLatch( 1 );
        differencesCount = -1;
        connect();
        await( latch );

        // Read only after the latch is released, so it reflects a SEND_RESULT received during this
        // run, or -1 when none arrived.
        return this.differencesCount;
    }

    /**
     * Set a {@link DataGeneratorListener} to catch the comparison data.
     *
     * @param listener the {@link DataGeneratorListener}
     */
    public void setDataListener( @Nonnull DataGeneratorListener listener )
    {
        // A listener also raises the verbosity, so that the server streams the chunks this
        // listener then receives.
        this.resultVerbosity = ResultVerbosity.progressiveModel;
        this.listener = listener;
    }

    /**
     * Set to {@code true} to create {@code PageImage}s.
     *
     * @param doCreate {@code true} to create {@code PageImage}s, {@code false} if not.
     */
    public void setCreatePageImages( boolean doCreate )
    {
        this.properties.setComparerProperty( ComparatorProperty.createImages, Boolean.toString( doCreate ) );
    }

    /**
     * Set to {@code true} to create {@code TextSelectionData}s.
     *
     * @param doCreate {@code true} to create {@code TextSelectionData}s, {@code false} if not.
     */
    public void setCreateTextSelectionData( boolean doCreate )
    {
        this.properties.setComparerProperty( ComparatorProperty.createTextSelectionData, Boolean.toString( doCreate ) );
    }

    /**
     * Set to {@code true} to create {@code HighlightData}s.
     *
     * @param doCreate {@code true} to create {@code HighlightData}s, {@code false} if not.
     */
    public void setCreateCreateAnnotationData( boolean doCreate )
    {
        this.properties.setComparerProperty( ComparatorProperty.createHighlightData, Boolean.toString( doCreate ) );
    }

    /**
     * Cancel the current comparison if any.
     */
    public void cancel()
    {
        // Set before sending, so an interrupt during await is not logged as an error.
        this.canceled = true;
        try
        {
            if( endpoint != null )
            {
                // Any Throwable is swallowed, including the case where no session has been opened
                // yet.
                endpoint.currentSession.getAsyncRemote().sendText( JSONEvent.toJSON( EventCommand.CANCEL, null ) );
            }
        }
        catch( Throwable e )
        {
            // ignore
        }
    }

    /**
     * Try to close the connection to Server.
     */
    @Override
    public void close() throws IOException
    {
        // Does nothing before the first connect; otherwise it closes the session only if it is
        // still open.
        if( endpoint != null )
        {
            endpoint.close();
        }
    }

    /**
     * A data source for a PDF file.
     */
    public static class PdfData
    {
        private File file;
        private String name;
        private ByteBuffer content;
        private URL url;
        private InputStream input;

        /**
         * Create a instance with a existing file.
         *
         * @param file the file
         */
        public PdfData( File file )
        {
            // Each constructor sets exactly one source, so only one branch of getInputStream
            // applies to an instance.
            this.file = file;
            this.name = file.getName();
        }

        /**
         * Create a instance of file on network with a existing {@link URL}.
         *
         * @param url the file url
         */
        public PdfData( URL url )
        {
            this.url = url;
            // The name is the URL path, for example "/docs/a.pdf", including its directories.
            this.name = url.getPath();
        }

        /**
         * Create a instance with {@link InputStream}
         *
         * @param name file name
         * @param input the content
         */
        public PdfData( String name, InputStream input )
        {
            this.name = name;
            // The try-with-resources in sendContent closes this stream after the first send, so an
            // instance built from it holds its content for one upload only.
            this.input = input;
        }

        /**
         * Create a instance with {@link ByteBuffer}
         *
         * @param name file name
         * @param content the content
         */
        public PdfData( String name, ByteBuffer content )
        {
            this.name = name;
            this.content = content;
        }

        /**
         * Get the input stream of the source.
         *
         * @return the {@link InputStream}
         * @throws IOException if there is no input
         */
        @SuppressFBWarnings( value = "URLCONNECTION_SSRF_FD", justification = "client site code, library user must check" )
        private InputStream getInputStream() throws IOException
        {
            // A file, then a byte buffer, then a URL, then a stream; each call opens a new stream
            // except for the stream source, which is returned as it is.
            if( this.file != null )
            {
                return new FileInputStream( this.file );
            }
            if( this.content != null )
            {
                return new ByteBufferInputStream( this.content );
            }
            if( this.url != null )
            {
                return this.url.openStream();
            }
            if( this.input != null )
            {
                return this.input;
            }
            throw new IOException( "No file content available" );
        }

        /**
         * Send the content of the source to the remote service.
         *
         * @param command the target of the data
         * @param session the current session
         * @throws IOException id the source can't loaded or sent.
         */
        private void sendContent( EventCommand command, Session session ) throws IOException
        {
            // Sends the data as one fragmented binary message: the command name and a newline
            // first, then the file's bytes.
            RemoteEndpoint.Basic channel = session.getBasicRemote();
            try( InputStream input = getInputStream() )
            {
                int maxPieceSize = 64 * 1024;

                // Two buffers are swapped in turn, because the piece waiting to be sent wraps one
                // array while the next read fills the other.
                byte[] inahalt = new byte[maxPieceSize];
                byte[] puffer = new byte[maxPieceSize];

                byte[] cmd = (command.name() + '\n').getBytes();
                ByteBuffer head = ByteBuffer.wrap( cmd, 0, cmd.length );

                // each piece is sent one read behind, so the last one can be marked as final
                int len;
                // Each piece is sent one read behind, so the final one can be marked as last. For
                // a 100 KB file: the first read sends the header and keeps 64 KB, the second sends
                // those 64 KB and keeps 36 KB, end of stream exits, and the 36 KB go out as final.
                // An empty file sends only the header, as final.
                while( (len = input.read( inahalt )) >= 0 )
                {
                    channel.sendBinary( head, false );
                    byte[] t = puffer;
                    puffer = inahalt;
                    inahalt = t;
                    head = ByteBuffer.wrap( puffer, 0, len );
                }
                channel.sendBinary( head, true );
            }
        }

        /**
         * Get the name of this instance.
         *
         * @return the name
         */
        private String getName()
        {
            return name;
        }
    }

    /**
     * Get the store of the temporary images during the comparison.
     *
     * @return the image store
     */
    public PageImageCache getStore()
    {
        // The same store that collects images and PageData chunks during comparison, so callers
        // can read them after runComparison returns.
        return store;
    }
}
