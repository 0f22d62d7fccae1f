/*
 * Fetches a report from a remote server over a plain socket and hands it to the engine code as a
 * ReportSource. The constructor connects at once. openEngine sends command byte 2 with the request
 * properties and parses the returned engine description, and load sends the engine back with a
 * length prefix and then closes the socket. getBytes2 opens a fresh connection, sends command byte
 * 1 and reads back a content type and the response body. Integers are framed through
 * RemoteInterface, and the shared properties object is changed in place by load and getBytes2.
 */
package com.inet.report;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Properties;

class ReportSocketBridge extends ReportSource {

    private int port;

    private String host;

    /**
     * Request parameters sent as the query string; load rewrites "cmd" and "page", and getBytes2
     * stores the received content type under "content".
     */
    private Properties properties;

    /**
     * Engine received from the server, cached so that repeated openEngine calls send no second
     * request; close clears it.
     */
    private Engine engine;

    private Socket socket;

    private InputStream inputStream;

    private OutputStream outputStream;

    /**
     * Connects immediately; a failure is only logged, so construction still succeeds and the
     * streams stay null.
     */
    ReportSocketBridge( Properties properties, String host, int port ) {
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "ReportBridge: opening socket connection to host:port " + host + ":" + port );
        }
        this.properties = properties;
        this.port = port;
        this.host = host;
        try {
            connect( host );
        } catch( Exception ex ) {
            BaseUtils.error( ex );
        }
    }

    /**
     * Closes output, then input, then the socket, and clears the fields so that a later connect or
     * close sees no stale stream.
     */
    private void closeStreams() throws IOException {
        if( outputStream != null ) {
            outputStream.close();
        }
        if( inputStream != null ) {
            inputStream.close();
        }
        if( socket != null ) {
            socket.close();
        }
        inputStream = null;
        outputStream = null;
        socket = null;
    }

    private void connect( String host ) throws IOException {
        // Drops any previous connection first, so only one socket is held at a time.
        closeStreams();
        InetAddress adress = null;
        // A null host connects to the local machine; the port comes from the field set in the
        // constructor.
        if( host == null ) {
            adress = InetAddress.getLocalHost();
        } else {
            adress = InetAddress.getByName( host );
        }
        socket = new Socket( adress, port );
        inputStream = socket.getInputStream();
        outputStream = socket.getOutputStream();
    }

    /**
     * @see com.inet.report.ReportSource#openEngine()
     */
    @Override
    public Engine openEngine() throws IOException, ReportException {
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "ReportBridge: getEngine called" );
        }
        if( engine != null ) {
            return engine;
        }

        //send command request engine to server
        outputStream.write( 2 );
        // After command byte 2, the request is the properties as a query string plus a newline,
        // encoded with the platform default charset.
        String requestLocator = toQueryString( properties ) + "\n";
        outputStream.write( requestLocator.getBytes() );
        outputStream.flush();
        // The server answers with a length; zero means no engine data follows.
        int size = RemoteInterface.readInt( inputStream );
        if( size == 0 ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "ReportBridge: getEngine finished, cache entry exists, returning NULL" );
            }
            // The engine field stays null here, so the next call sends the request again.
            return null;
        }
        byte[] buffer = RemoteInterface.readBytes( inputStream, size );
        // Parses the received text as an engine definition, using the "report" property as the
        // file path and "export_fmt" (empty if absent) as the export format.
        engine = RDC.loadEngine( new File( properties.getProperty( "report" ) ), new BufferedReader( new InputStreamReader( new ByteArrayInputStream( buffer ) ) ), properties.getProperty( "export_fmt", "" ) );
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "ReportBridge: getEngine received engine " + engine );
        }
        return engine;
    }

    /**
     * @see com.inet.report.ReportSource#load()
     */
    @Override
    public void load() throws IOException, ReportException {
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "ReportBridge: execute called" );
        }
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            RDC.saveEngine( baos, engine );
            byte[] data = baos.toByteArray();
            //send binary engine state
            RemoteInterface.writeInt( outputStream, data.length );
            outputStream.write( data );
            outputStream.flush();
            // The server acknowledges the engine data with the integer 0; any other value is
            // logged, not thrown.
            int ack = RemoteInterface.readInt(inputStream);
            if( ack != 0 ) {
                BaseUtils.error( "ReportBridge: Protocol violation error" );
            }
            // A refresh becomes a page request for the following getBytes2 call, defaulting to
            // page 1 when no page is set, e.g. cmd rfsh with no page becomes cmd get_pg and page
            // 1.
            if( properties.getProperty( "cmd", "" ).equals( "rfsh" ) ) {
                properties.put( "cmd", "get_pg" );
                if( properties.getProperty( "page", "" ).length() == 0 ) {
                    properties.put( "page", "1" );
                }
            }
        } finally {
            // The constructor's connection ends here even on error, which is why getBytes2
            // connects again.
            closeStreams();
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "ReportBridge: execute ended, finished closing down socket" );
            }
        }
    }

    /**
     * @see com.inet.report.ReportSource#getBytes2()
     */
    @Override
    public byte [] getBytes2() {
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "ReportBridge: getResponseData started, about to open socket" );
        }
        try {
            connect( host );
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "ReportBridge: opened socket" );
            }
            // Command byte 1 requests the response for the properties, which are sent as one
            // newline-terminated line.
            outputStream.write( 1 );
            String requestID = toQueryString( properties ) + "\n";
            outputStream.write( requestID.getBytes() );
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "ReportBridge: finished sending request URL to server " + requestID );
            }
            outputStream.flush();

            // The reply is two length-prefixed blocks: the content type text, then the body that
            // is returned.
            int contentTypeSize = RemoteInterface.readInt( inputStream );
            String contentType = new String( RemoteInterface.readBytes( inputStream, contentTypeSize ) );
            properties.put( "content", contentType );
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "ReportBridge: received content type: " + contentType );
            }
            int next = RemoteInterface.readInt( inputStream );
            return RemoteInterface.readBytes( inputStream, next );
        } catch( Throwable ex ) {
            // Any failure, including errors, is logged and ends in the null return below.
            BaseUtils.error( ex );
        } finally {
            try {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "ReportBridge: about to close socket" );
                }
                closeStreams();
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "ReportBridge: getResponseData ended" );
                }
            } catch( Throwable ex ) {
                BaseUtils.error( ex );
            }
        }
        return null;
    }

    /**
     * @see com.inet.report.ReportSource#close()
     */
    @Override
    public void close() throws IOException {
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "ReportBridge: dispose called" );
        }
        // Clearing the cached engine means a later openEngine asks the server again.
        closeStreams();
        engine = null;
    }

}
