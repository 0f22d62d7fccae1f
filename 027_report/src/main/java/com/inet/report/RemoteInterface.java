package com.inet.report;

import com.inet.report.util.ByteWriter;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Properties;

/**
 * Server process for scripting clients. It listens at a port for incoming requests and
 * answers them with the rendered report or with the report engine.
 *
 * @see ReportEngine
 */
public class RemoteInterface
    implements Runnable, Serializable
{
    static final byte[] ackBytes = new byte[ 4 ];
    static boolean stopped;

    private final class Handler
        implements Runnable, PropertiesChecker
    {
        /**
         * The client connection.
         */
        Socket socket;

        /**
         * The input stream of the client connection.
         */
        InputStream input;

        /**
         * The output stream of the client connection.
         */
        OutputStream output;

        /**
         * Constructs a handler for a specific client connection.
         *
         * @param socket the socket connection
         */
        public Handler( Socket socket )
        {
            if ( stopped )
            {
                throw new RuntimeException( "stop" );
            }
            this.socket = socket;
        }

        /**
         * Reads a line of parameters from the stream and parses them into properties.
         *
         * @return The read properties from the stream.
         *
         * @exception IOException on any stream problems.
         */
        private static Properties readProperties( InputStream input ) throws IOException
        {
            ByteWriter bw = null;
            byte[] buffer = new byte[ 32000 ];
            int len = 0;
            boolean done = false;
            while ( !done )
            {
                len += input.read( buffer, len, buffer.length - len );

                // search the line end
                int i = 0;
                while ( i < len )
                {
                    if ( buffer[ i ] == '\n' )
                    {
                        break;
                    }
                    i++;
                }
                done = ( i != len );
                if ( i == buffer.length )
                {
                    if ( bw == null )
                    {
                        bw = new ByteWriter( 32000 );
                    }
                    bw.write( buffer );
                    len = 0;
                }
            }
            if ( bw != null )
            {
                bw.write( Arrays.copyOf( buffer, len ) );
                buffer = bw.toByteArray();
                len = buffer.length;
            }
            Properties ps = new Properties();
            // strip the trailing line break, "\r\n" or a single char
            int len2 = len >= 2 && buffer[ len - 2 ] == '\015' ? 2 : 1;
            String s = new String( buffer, 0, len - len2 );
            ReportEngine.parseParams( s, ps, true );
            if ( ReportEngine.isDetailEnabled() )
            {
                ReportEngine.logDebug( "RemoteInterface: scripting server received string:" + s );
            }
            return ps;
        }

        /**
         * Renders the requested report and sends the result to the client.
         *
         * @param output the socket to communicate
         * @param ps     The parameters
         *
         * @exception Exception any errors
         */
        private static void handleSendURL( OutputStream output, Properties ps ) throws Exception
        {
            if ( ReportEngine.isDetailEnabled() )
            {
                ReportEngine.logDebug( "RemoteInterface: handleSendURL starts" );
            }

            ReportSocket brc = new ReportSocket( ps );
            brc.setOutputStream( new ApacheOutputStream( output ) );
            String referer = ps.getProperty( "context" );
            brc.send( Boolean.FALSE, referer );
            if ( ReportEngine.isDetailEnabled() )
            {
                ReportEngine.logDebug( "RemoteInterface: handleSendURL ends" );
            }
        }

        /**
         * Do the client work with the socket object.
         */
        public final void run()
        {
            if ( ReportEngine.isDetailEnabled() )
            {
                ReportEngine.logDebug( "RemoteInterface: scripting server received message" );
            }
            input = null;
            output = null;
            if ( serverSocket == null )
            {
                return;
            }
            Properties parameters = new Properties();
            try
            {
                input = socket.getInputStream();
                output = new BufferedOutputStream( socket.getOutputStream(), 3000 );
                byte[] buffer;
                switch ( ( buffer = readBytes( input, 1 ) )[ 0 ] )
                {
                    case 1:
                        parameters = readProperties( input );
                        handleSendURL( output, parameters );
                        break;
                    case 2:
                        parameters = readProperties( input );
                        handleSendURLReturnEngine( output, parameters );
                        break;
                    default:
                        ReportEngine.logError( "RemoteInterface did not understand message #" + buffer[ 0 ] );
                }
            }
            catch ( Exception ex )
            {
                ReportEngine.logStackTrace( ex );
                ReportEngine.sendEngineError( Boolean.FALSE, ex, new ApacheOutputStream( output ), parameters );
            }
            finally
            {
                try
                {
                    if ( ReportEngine.isDetailEnabled() )
                    {
                        ReportEngine.logDebug( "RemoteInterface: start closing down connection" );
                    }
                    if ( output != null )
                    {
                        output.close();
                    }
                    if ( input != null )
                    {
                        input.close();
                    }
                    if ( socket != null )
                    {
                        socket.close();
                    }
                    if ( ReportEngine.isDetailEnabled() )
                    {
                        ReportEngine.logDebug( "RemoteInterface: end closing down connection" );
                    }
                }
                catch ( Throwable e )
                {
                    ReportEngine.logStackTrace( e );
                }
            }
        }

        /**
         * Executes the requested report while exchanging the report engine with the client,
         * then sends the acknowledge bytes.
         *
         * @param output the socket output to communicate
         * @param ps   The parameters
         *
         * @exception Exception any errors
         */
        private void handleSendURLReturnEngine( OutputStream output, Properties ps ) throws Exception
        {
            if ( ReportEngine.isDetailEnabled() )
            {
                ReportEngine.logDebug( "RemoteInterface: handleSendURLReturnEngine starts" );
            }

            ReportSocket brc = new ReportSocket( ps );
            brc.setOutputStream( null );
            String referer = ps.getProperty( "context" );
            brc.setPropertiesChecker( this );
            try
            {
                brc.send( Boolean.FALSE, referer );
            }
            catch ( Throwable ex )
            {
                ReportEngine.logStackTrace( ex );
            }
            output.write( ackBytes, 0, ackBytes.length );
            output.flush();
            if ( ReportEngine.isDetailEnabled() )
            {
                ReportEngine.logDebug( "RemoteInterface: handleSendURLReturnEngine ends" );
            }
        }

        /**
         * {@link com.inet.report.PropertiesChecker#checkProperties(Properties, Object)}
         *
         * Accepts all properties.
         */
        public final void checkProperties( Properties properties, Object context ) throws ReportException
        {
        }

        /**
         * {@link com.inet.report.PropertiesChecker#checkProperties(Engine, Properties, Object)}
         *
         * Sends the engine to the client and replaces its report state with the engine
         * that the client sends back.
         */
        public final void checkProperties( Engine engine, Properties properties, Object context ) throws ReportException
        {
            try
            {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                RDC.saveEngine( new PrintWriter( new OutputStreamWriter( bout ) ), engine );
                byte[] msg = bout.toByteArray();
                writeInt( output, msg.length );
                output.write( msg );
                if ( ReportEngine.isDetailEnabled() )
                {
                    ReportEngine.logDebug( "RemoteInterface: finished sending engine to client (reportBridge.getEngine())" );
                }
                output.flush();

                Engine eng = RDC.loadEngine( new File( properties.getProperty( "report" ) ), new BufferedReader( new InputStreamReader( new ByteArrayInputStream( readBytes( input, readInt( input ) ) ) ) ), properties.getProperty( "export_fmt", "" ) );
                engine.reportState = eng.reportState;
                engine.reportState.setSectionReferences( engine );
                if ( ReportEngine.isDetailEnabled() )
                {
                    ReportEngine.logDebug( "RemoteInterface: finished receiving engine from client" + "(repor tBridge.execute())" );
                }
            }
            catch ( Throwable ex )
            {
                ReportEngine.logStackTrace( ex );
            }
        }

        /**
         * @see com.inet.report.PropertiesChecker#checkHtmlPageProperties(java.util.Properties)
         */
        public final void checkHtmlPageProperties( Properties properties )
        {
            // nothing to do
        }
    }

    /**
     * The server socket waiting for client connections.
     */
    static ServerSocket serverSocket;

    /**
     * The socket port to listen on.
     */
    static int port;

    /**
     * Reads a 4 byte big-endian integer.
     *
     * @param input to read from
     * @return the integer value
     *
     * @exception IOException if the stream reading failed
     */
    static int readInt( InputStream input ) throws IOException
    {
        byte[] buffer = new byte[ 4 ];
        int l = 0;
        while ( l != 4 )
        {
            int n = input.read( buffer, l, 4 - l );
            if ( n < 0 )
            {
                throw new EOFException();
            }
            l += n;
        }
        return ( buffer[ 0 ] & 255 ) << 24 | ( buffer[ 1 ] & 255 ) << 16 | ( buffer[ 2 ] & 255 ) << 8 | buffer[ 3 ] & 255;
    }

    /**
     * Reads some bytes.
     *
     * @param input  to read from
     * @param length the bytes to read
     * @return the read bytes
     *
     * @exception IOException if the stream reading failed
     */
    static byte[] readBytes( InputStream input, int length ) throws IOException
    {
        if ( length < 0 )
        {
            throw new IOException( "Invalid length: " + length );
        }
        int chunkSize = Math.min( length, 8192 );
        ByteArrayOutputStream data = new ByteArrayOutputStream( chunkSize );
        byte[] chunk = new byte[ chunkSize ];
        int remaining = length;
        while ( remaining > 0 )
        {
            int n = input.read( chunk, 0, Math.min( chunk.length, remaining ) );
            if ( n < 0 )
            {
                throw new EOFException();
            }
            data.write( chunk, 0, n );
            remaining -= n;
        }
        return data.toByteArray();
    }

    /**
     * Writes a 4 byte big-endian integer to a stream.
     *
     * @param output the stream
     * @param num    the integer to write
     *
     * @exception IOException if the stream write failed
     */
    public static void writeInt( OutputStream output, int num ) throws IOException
    {
        byte[] buffer = new byte[ 4 ];
        buffer[ 0 ] = ( byte ) ( num >> 24 & 255 );
        buffer[ 1 ] = ( byte ) ( num >> 16 & 255 );
        buffer[ 2 ] = ( byte ) ( num >> 8 & 255 );
        buffer[ 3 ] = ( byte ) ( num & 255 );
        output.write( buffer );
    }

    /**
     * Writes a string with a leading length to a stream.
     *
     * @param output the stream
     * @param num    the string to write
     *
     * @exception IOException if the stream write failed
     */
    static void writeString( OutputStream output, String num ) throws IOException
    {
        if ( output instanceof ApacheOutputStream )
        {
            output = ( ( ApacheOutputStream ) output ).out;
        }
        writeInt( output, num.length() );
        ReportEngine.writeString( output, num );
    }

    /**
     * Starts the RemoteInterface listener on the port given as first argument.
     *
     */
    public static void main( String[] args )
    {
        if ( args.length == 0 )
        {
            ReportEngine.logInfo( "You must pass the port number on which the RemoteInterface should " + " wait for connections." );
            System.exit( 1 );
        }
        listen( Integer.valueOf( args[ 0 ] ).intValue() );
    }

    /**
     * Starts the server process listener for the given port.
     *
     * @param  inPort		The port to use
     *
     * @return the given port
     */
    public static int listen( int inPort )
    {
        port = inPort;
        if ( !ReportEngine.isInitialized() )
        {
            ReportEngine.initialize();
        }
        try
        {
            serverSocket = new ServerSocket( port, 5 );
            ReportEngine.logDetail( "Waiting for client requests on port " + port + "." );
            new Thread( new RemoteInterface(), "RemoteInterfaceListener" ).start();
        }
        catch ( Exception ex )
        {
            ReportEngine.logStackTrace( ex );
        }
        return port;
    }

    /**
     * Accepts client connections and handles each in its own thread. This method is
     * called from a separated thread and <b>must not</b> used directly.
     */
    public void run()
    {
        try
        {
            while ( serverSocket != null )
            {
                new Thread( new Handler( serverSocket.accept() ), "RemoteInterfaceHandler" ).start();
            }
        }
        catch ( Exception ex )
        {
            if ( serverSocket != null )
            {
                ReportEngine.logMessage( "Exception in Listener, while Listener is waiting for client requests: " + ex );
                try
                {
                    serverSocket.close();
                }
                catch ( Exception e )
                {
                    // don't care
                }
                serverSocket = null;
            }
        }
    }

    /**
     * Output stream that writes each block of data prefixed with its length.
     */
    final static class ApacheOutputStream
        extends BufferedOutputStream
    {
        OutputStream out;

        ApacheOutputStream( OutputStream stream )
        {
            super( stream );
            out = stream;
        }

        /*
         * @see java.io.OutputStream#write(int)
         */
        public final void write( int b ) throws IOException
        {
            writeInt( out, 1 );
            out.write( b );
        }

        /*
         * @see java.io.OutputStream#write(byte[])
         */
        public final void write( byte[] b ) throws IOException
        {
            writeInt( out, b.length );
            out.write( b );
        }

        /*
         * @see java.io.OutputStream#write(byte[], int, int)
         */
        public final void write( byte[] b, int off, int len ) throws IOException
        {
            writeInt( out, len );
            out.write( b, off, len );
        }
    }
}
