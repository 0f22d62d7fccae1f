/*
 * Keeps a two-channel TCP link to one peer node of the cluster cache. On the client channel,
 * sendCommand writes a request and waits for its reply. On the server channel, a dedicated thread
 * reads the peer's requests in processCommand, hands them to the ClusterCache handler and answers
 * through sendResponse. Every message starts with a command letter followed by 4-byte integers
 * written and read with ClusterCache.writeInt/readInt; keys and strings stream through an
 * 8192-byte buffer, with each char sent as two bytes, low byte first. A connection starts with
 * only one channel, and attachSocket or an answered 'a' command adds the other. Any IOException
 * closes the connection for good and removes it from the handler.
 */
package com.inet.report.cache;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Properties;

/**
 * A conneciton between two servers which sends requests and answers responses.
 * 
 */
class ClusterConnection
{
    // the servers channel is initialized from the constructor
    private Channel serverChannel = null;
    
    // the channel for doing client work
    private Channel clientChannel = null;
    
    // the connection has been closed
    protected boolean closed = false;
    
    /**
     * State of the client channel. It is set while a command is sent and cleared after the answer has been received.
     */
    protected boolean idle = true;
    
    
    // the last activity on this connection
    private long lastActivity;
    
    // the remote address
    public String remoteAddress;
    
    // the last status answered by the remote server
    private int status = 0;
    
    // cached values for sending commands
    private static final byte[] keepAliveCommand =
    {
        'p',
        0,
        0,
        0,
        0
    };
    
    /**
     * Fixed 9-byte reply with letter 'l', sent by sendResponse for the keep-alive 'p' and the
     * byte-array 'a' commands; sendCommand expects it for commands 4 and 5.
     */
    private static final byte[] ackResponse =
    {
        'l',
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0
    };
    
    /**
     * Fixed 9-byte reply with letter 'y', used as the positive answer and as the plain
     * acknowledgement for commands that return no data.
     */
    private static final byte[] yesResponse =
    {
        'y',
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0
    };
    
    // need 9 bytes to put int in at position 5
    private byte[] intResponse =
    {
        'd',
        4,
        0,
        0,
        0,
        0,
        0,
        0,
        0
    };
    
    /**
     * Per-connection reply with letter 'n'; for a 'k' query processCommand first overwrites the
     * int at offset 5 with the count of active reports, which the sender stores as its status.
     */
    private byte[] noResponse =
    {
        'n',
        4,
        0,
        0,
        0,
        0,
        0,
        0,
        0
    };
    
    // the cluster cache
    ClusterCache handler;
    
    /**
     * Counts connections built by either constructor across all instances; close does not
     * decrement it.
     */
    protected static int connectionCount = 0;
    
    /**
     * Constructor that establishes a client connection to the sender of the datagram, the port is read from the
     * datagram data.
     * 
     * @throws IOException
     *             io
     */
    protected ClusterConnection( DatagramPacket packet, ClusterCache handler ) throws IOException
    {
        this.handler = handler;
        
        lastActivity = System.currentTimeMillis();
        
        remoteAddress = packet.getAddress().getHostAddress();
        
        // The peer's port is read from the datagram payload; the resulting client channel has a
        // 5000 ms read timeout, so a reply that never arrives raises an IOException.
        clientChannel = new Channel( new Socket( packet.getAddress(), this.handler
            .readResponseInt( packet.getData() ) ), false );
        connectionCount++;
    }
    
    /**
     * Constructor for the server-connection. Establishes a connection and prepares the streams.
     * 
     * @throws IOException
     *             io
     */
    protected ClusterConnection( Socket socket, ClusterCache handler ) throws IOException
    {
        this.handler = handler;
        
        lastActivity = System.currentTimeMillis();
        
        remoteAddress = socket.getInetAddress().getHostAddress();
        
        // Creating the server channel already starts its listening thread, which runs
        // processCommand in a loop until the connection is closed.
        serverChannel = new Channel( socket, true );
        connectionCount++;
    }
    
    /**
     * Close the connection. The connection cannot be reopened.
     * 
     * @param fromClusterCache
     *            from cluster cache
     * @param msg
     *            msg
     */
    protected void close( boolean fromClusterCache, String msg )
    {
        // Makes close idempotent, so a second call neither logs nor touches the handler again.
        if( closed )
        {
            return;
        }
        closed = true;
        
        // Only when fromClusterCache is true is this connection removed from the handler's list.
        if( fromClusterCache )
        {
            handler.removeConnection( this );
        }
        
        // Each stream and socket is closed in its own try block, so a failure on one still lets
        // the others close; all such errors are ignored.
        if( serverChannel != null )
        {
            try
            {
                serverChannel.output.close();
            }
            catch( Throwable e )
            {
            }
            try
            {
                serverChannel.input.close();
            }
            catch( Throwable e )
            {
            }
            try
            {
                serverChannel.socket.close();
            }
            catch( Throwable e )
            {
            }
        }
        if( clientChannel != null )
        {
            try
            {
                clientChannel.output.close();
            }
            catch( Throwable e )
            {
            }
            try
            {
                clientChannel.input.close();
            }
            catch( Throwable e )
            {
            }
            try
            {
                clientChannel.socket.close();
            }
            catch( Throwable e )
            {
            }
        }
        if( BaseUtils.isInfo() )
        {
            BaseUtils.info( (Object)( "[ClusterCache] Connection closed " + remoteAddress + " reason: " + msg ) );
        }
    }
    
    /**
     * Return the current status of the connection. If there was no communication yet, return 0.
     * 
     * @return the status
     */
    protected int getStatus()
    {
        // return the last status if one was set
        return status;
    }
    
    /**
     * Adds the server side to a connection that was created from a datagram; if a server channel
     * already exists, the new socket is not used and the case is only logged.
     */
    protected void attachSocket( Socket socket ) throws IOException
    {
        if( serverChannel == null )
        {
            serverChannel = new Channel( socket, true );
        }
        else
        {
            if( BaseUtils.isInfo() )
            {
                BaseUtils.info( (Object)"myServer is not null" );
            }
        }
    }
    
    /**
     * Activity has been executed on this connection. Store the time for statistics and closing idle connections.
     */
    protected void touch()
    {
        lastActivity = System.currentTimeMillis();
    }
    
    /**
     * Runs on the client test thread started by restartClient; when idle is false and more than
     * 60000 ms passed since the last activity, it sends the 5-byte keep-alive as command 5, which
     * expects an 'l' reply or fails and closes the connection.
     */
    void checkIdle() throws Exception
    {
        if( idle == false )
        {
            // connection not idle, check if no answer within 60 Seconds has occurred
            if( System.currentTimeMillis() - lastActivity > 60000 )
            {
                // No activity in the last 60 Seconds
                sendCommand( ClusterConnection.keepAliveCommand, 5, 5, -1, -1 );
            }
        }
    }
    
    /**
     * Send the command to the server represented by this ClusterConfiguration.
     * 
     * @param parameter
     *            parameter
     * @param command
     *            command
     * @param p1
     *            p1
     * @param p2
     *            p2
     * @param p3
     *            p3
     * @return the answer of the remote server
     * @throws ReportException
     *             ex
     */
    protected synchronized Object sendCommand( Object parameter, int command, int p1, int p2, int p3 )
                                                                                                      throws ReportException
    {
        // The method is synchronized, so only one request/reply exchange uses the client channel's
        // header and buffer at a time. The first switch writes the request; then a 9-byte reply
        // header is read (5 bytes for command 14). An 'e' reply is deserialized and thrown, and
        // the second switch interprets the reply for each command.
        try
        {
            // set while sending, cleared after the answer has been received
            idle = true;
            // Everything that has to be done on the client-channel
            switch( command )
            {
                // Command 1 either forwards a prepared byte array of length p1 or sends an
                // existence query 'k' for the key, with 5 as the integer after the letter and no
                // trailing integers.
                case 1:
                {
                    if( parameter instanceof byte[] )
                    {
                        writeBytes( clientChannel.output, (byte[])parameter, p1 );
                        break;
                    }
                    sendKeyCommand( 'k', (ReportCacheKey)parameter, 5, -666, -666, clientChannel.output,
                        clientChannel.buffer );
                    break;
                }
                case 2:
                {
                    // The properties go out as one 'c' message; the receiver answers 'y', which
                    // the check after the second switch requires.
                    Properties properties = (Properties)parameter;
                    sendProperties( properties );
                    break;
                }
                case 3:
                {
                    // Page request 'w': p1 follows the letter, and p3 is appended after the key;
                    // the receiver returns that trailing int with an error reply.
                    sendKeyCommand( 'w', (ReportCacheKey)parameter, p1, -666, p3, clientChannel.output,
                        clientChannel.buffer );
                    break;
                }
                case 4:
                    // Command 4 sends nothing and returns null when a server channel already
                    // exists; otherwise it falls through to command 5 and sends the bytes.
                    if( serverChannel != null )
                    {
                        return null;
                    }
                    // No break in this case
                case 5:
                {
                    writeBytes( clientChannel.output, (byte[])parameter, p1 );
                    break;
                }
                case 6:
                {
                    // sendKeyCommand appends int3 before int2, so after the key the receiver reads
                    // p3 first and p2 second.
                    sendKeyCommand( 'g', (ReportCacheKey)parameter, p1, p2, p3, clientChannel.output,
                        clientChannel.buffer );
                    break;
                }
                case 7:
                {
                    // 'f' carries the sub-command p1 after the letter, and the receiver reads the
                    // trailing int p3 only for sub-commands 1, 2 and 7.
                    sendKeyCommand( 'f', (ReportCacheKey)parameter, p1, -666, p3, clientChannel.output,
                        clientChannel.buffer );
                    break;
                }
                case 8:
                {
                    // send header and data directly
                    clientChannel.header[0] = 'b';
                    // 'b' header layout: payload length at offset 1 and p3 at offset 5. The
                    // receiver handles 'b' and 'e' in one branch that reads the length, then p3,
                    // then the payload.
                    ClusterCache.writeInt( ( (byte[])parameter ).length, clientChannel.header, 1 );
                    ClusterCache.writeInt( p3, clientChannel.header, 5 );
                    writeBytes( clientChannel.output, clientChannel.header, 9 );
                    writeBytes( clientChannel.output, (byte[])parameter, ( (byte[])parameter ).length );
                    break;
                }
                
                case 9:
                {
                    // send header
                    clientChannel.header[0] = 'i';
                    // 'i' carries p1 at offset 1 and p3 at offset 5; the receiver calls
                    // deliverResponse with p3, the type 1, no data, and p1.
                    ClusterCache.writeInt( p1, clientChannel.header, 1 );
                    ClusterCache.writeInt( p3, clientChannel.header, 5 );
                    writeBytes( clientChannel.output, clientChannel.header, 9 );
                    break;
                }
                
                case 10:
                {
                    // The exception is turned into bytes with Java serialization and sent with the
                    // same header layout as 'b', but with the letter 'e'.
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    new ObjectOutputStream( bos ).writeObject( parameter );
                    byte[] objectExceptionBytes = bos.toByteArray();
                    
                    // send header and data directly
                    clientChannel.header[0] = 'e';
                    ClusterCache.writeInt( objectExceptionBytes.length, clientChannel.header, 1 );
                    ClusterCache.writeInt( p3, clientChannel.header, 5 );
                    writeBytes( clientChannel.output, clientChannel.header, 9 );
                    writeBytes( clientChannel.output, objectExceptionBytes, objectExceptionBytes.length );
                    break;
                }
                
                // Commands 11 to 14 send p1 bytes that the caller has already built.
                case 11:
                case 12:
                case 13:
                case 14:
                {
                    // just send the command
                    writeBytes( clientChannel.output, (byte[])parameter, p1 );
                    break;
                }
                default:
                    break;
            }
            
            // Everything that has to be done on return from the client-channel
            if( command == 14 )
            {
                // the answer of this command has a header of 5 bytes only
                readFully( clientChannel.input, clientChannel.header, 5 );
            }
            else
            {
                // Every reply except the one to command 14 has a 9-byte header: the letter, an int
                // at offset 1 and an int at offset 5.
                readFully( clientChannel.input, clientChannel.header, 9 );
            }
            lastActivity = System.currentTimeMillis();
            // Once a reply header has arrived, idle is false, and checkIdle and restartClient act
            // only in that state.
            idle = false;
            
            // An 'e' reply holds the serialized length at offset 1. The object is read and thrown
            // as a ReportException, which the catch rethrows unchanged without closing the
            // connection.
            if( clientChannel.header[0] == 'e' )
            {
                // receive serializable exception
                int size = ClusterCache.readInt( clientChannel.header, 1 );
                byte[] objectExceptionBytes = new byte[size];
                readFully( clientChannel.input, objectExceptionBytes, size );
                
                ObjectInputStream oos = ClusterCache.createErrorStream( objectExceptionBytes );
                // receive and throw serializable exception only
                throw (ReportException)oos.readObject();
            }
            
            switch( command )
            {
                case 1:
                {
                    // 'y' means the key exists. 'n' stores the receiver's active-report count from
                    // offset 5 as status and returns FALSE. Any other letter raises a plain
                    // Exception, which becomes a ReportException without closing the connection.
                    if( clientChannel.header[0] == 'y' )
                    {
                        return Boolean.TRUE;
                    }
                    else if( clientChannel.header[0] == 'n' )
                    {
                        status = ClusterCache.readInt( clientChannel.header, 5 );
                        return Boolean.FALSE;
                    }
                    else
                    {
                        throw new Exception( "Falsche Antwort auf Exists" );
                    }
                }
                // These commands carry no data back and go on to the final check, which accepts
                // only 'y'.
                case 2:
                case 8:
                case 9:
                case 10:
                case 12:
                    break;
                case 3:
                case 6:
                {
                    // A 'd' reply carries the data length at offset 5, followed by that many
                    // bytes. Otherwise the final check accepts 'y' and returns null.
                    if( clientChannel.header[0] == 'd' )
                    {
                        byte[] pageData = new byte[ClusterCache.readInt( clientChannel.header, 5 )];
                        readFully( clientChannel.input, pageData, pageData.length );
                        return pageData;
                    }
                    break;
                }
                case 4:
                case 5:
                {
                    // Commands 4 and 5 are the keep-alive and byte-array commands, which the peer
                    // answers with ackResponse ('l').
                    if( clientChannel.header[0] != 'l' )
                    {
                        throw new IOException( "falsche Antwort auf anmeldung" );
                    }
                    return null;
                }
                case 7:
                {
                    // The reply is read according to the sub-command that was sent as p1 in the
                    // 'f' message.
                    switch( p1 )
                    {
                        case 5:// isLocked
                        case 8: // isFinishedLocally
                        case 9: // isScheduledLocally
                        case 10: // isInProcess
                        {
                            if( clientChannel.header[0] == 'y' )
                            {
                                return Boolean.TRUE;
                            }
                            else if( clientChannel.header[0] == 'n' )
                            {
                                return Boolean.FALSE;
                            }
                            else
                            {
                                throw new IOException( "falsche Antwort isFinished" );
                            }
                        }
                        case 6: // REFRESH
                        case 7: // SET_SCHEDULE
                        case 3:// LOCK_LOCAL
                        case 4: // UNLOCK_LOCAL
                        {
                            if( clientChannel.header[0] == 'y' )
                            {
                                return null;
                            }
                            throw new IOException( "falsche Antwort lock" );
                        }
                        // Page count and total page size come back in a 'd' reply holding the int
                        // at offset 5; a 'y' reply yields null.
                        default: // page count, total page size
                        {
                            if( clientChannel.header[0] == 'd' )
                            {
                                return new Integer( ClusterCache.readInt( clientChannel.header, 5 ) );
                            }
                            else if( clientChannel.header[0] != 'y' )
                            {
                                throw new IOException( "Falsche Antwort: " + command );
                            }
                            else
                            {
                                return null;
                            }
                        }
                    }
                }
                case 11:
                {
                    // Command 11 closes this connection; a non-zero p2 also removes it from the
                    // handler.
                    boolean asAnswer = p2 != 0;
                    close( asAnswer, "shutdown command" );
                    return null;
                }
                case 13:
                {
                    if( clientChannel.header[0] == 'd' )
                    {
                        return new Integer( ClusterCache.readInt( clientChannel.header, 5 ) );
                    }
                    if( clientChannel.header[0] != 'y' )
                    {
                        throw new IOException( "Falsche Antwort: " + command );
                    }
                    return null;
                }
                case 14:
                {
                    if( BaseUtils.isDebug() )
                    {
                        String msg = " myClient.commandBuffer[0]: " + clientChannel.header[0];
                        msg += " int: " + ClusterCache.readInt( clientChannel.header, 1 );
                        msg += " p1: " + p1;
                        msg += " p2: " + p2;
                        if( BaseUtils.isDebug() )
                        {
                            BaseUtils.debug( (Object)msg );
                        }
                    }
                    // The reply to 'r' is written by sendKeyCommand as the letter 'k' plus one
                    // int, hence the 5-byte header. That int must equal p2 before the key that
                    // follows is read.
                    if( clientChannel.header[0] != 'k' || !( ClusterCache.readInt( clientChannel.header, 1 ) == p2 ) )
                    {
                        throw new IOException( "Falsche Antwort: " + command );
                    }
                    return readKey( clientChannel.input, clientChannel.buffer );
                }
                default:
                    // Unknown command numbers return null after the reply header, skipping the
                    // final 'y' check.
                    return null;
            }
            // Reached only by the cases that break out of the second switch.
            if( clientChannel.header[0] != 'y' )
            {
                throw new Exception( "Falsche Antwort: " + command );
            }
            return null;
        }
        catch( Throwable e )
        {
            // Only IOExceptions, including read timeouts and "got nothing", close the connection
            // and remove it from the handler; other failures leave it open.
            if( e instanceof IOException )
            {
                handler.statCount++;
                close( true, e.getMessage() );
            }
            // preserve ReportException type, but convert all others to ReportException
            if( e instanceof ReportException )
            {
                throw (ReportException)e;
            }
            // other exception type might not be serializable, so create a new one
            handler.statCount++;
            BaseUtils.printStackTrace( e );
            String msg = e.getMessage();
            // A null message falls back to toString(), so the thrown ReportException always
            // carries some text; its code is 0.
            throw new ReportException( msg == null ? e.toString() : e.getMessage(), 0 );
        }
    }
    
    /**
     * Writes the letter and int1 into buffer[0..4], then lets encodeKey fill the buffer
     * repeatedly. Each pass that does not set encodeResult[0] to -6 sends encodeResult[1] bytes.
     * The optional int3 and then int2 are appended, with a flush first if 8 bytes would not fit;
     * for example, a key ending at 8188 causes 8188 bytes to be sent before the ints are written
     * at offsets 0 and 4. IOExceptions close the connection instead of reaching the caller.
     */
    private final void sendKeyCommand( char command, ReportCacheKey key, int int1, int int2, int int3,
            OutputStream output, byte[] buffer )
    {
        int[] encodeResult = new int[2];
        encodeResult[0] = -1;
        buffer[0] = (byte)command;
        ClusterCache.writeInt( int1, buffer, 1 );
        try
        {
            for( ;; )
            {
                ClusterCache.encodeKey( key, buffer, encodeResult );
                if( encodeResult[0] == -6 )
                {
                    break;
                }
                // the buffer was full, write it
                writeBytes( output, buffer, encodeResult[1] );
            }
            // all bytes have been encoded
            
            // write int3 if it is set
            if( int3 != -666 )
            {
                // make sure that there is space for two more integers
                if( encodeResult[1] + 8 > 8192 )
                {
                    // complete buffer is full, flush
                    writeBytes( output, buffer, encodeResult[1] );
                    // reset the end of buffer for further writes
                    encodeResult[1] = 0;
                }
                // now there is space for normal communication: write int3
                ClusterCache.writeInt( int3, buffer, encodeResult[1] );
                encodeResult[1] += 4;
                // int2 is written only when int3 was written, so a set int2 with int3 at -666 is
                // not sent.
                if( int2 != -666 )
                {
                    // write int2 into buffer
                    ClusterCache.writeInt( int2, buffer, encodeResult[1] );
                    encodeResult[1] += 4;
                }
            }
            // finish all writes
            writeBytes( output, buffer, encodeResult[1] );
        }
        catch( IOException e )
        {
            handler.statCount++;
            BaseUtils.printStackTrace( e );
            close( true, e.getMessage() );
        }
    }
    
    /**
     * Layout: 'c', the property count at offset 1, then for each property its name and value, each
     * as a 4-byte char count and 2 bytes per char, low byte first. A null value is written with
     * length 0. For example, "a"="bc" fills bytes 5..18 and 19 bytes are sent. The buffer is
     * flushed whenever the next int or char would pass 8192.
     */
    private void sendProperties( Properties properties ) throws Exception
    {
        // send Properties
        String key = null;
        int position = 5;
        Enumeration<?> en = properties.propertyNames();
        clientChannel.buffer[0] = 'c';
        ClusterCache.writeInt( properties.size(), clientChannel.buffer, 1 );
        while( en.hasMoreElements() )
        {
            for( int jj = 0; jj < 2; jj++ )
            {
                int len;
                if( jj == 0 )
                {
                    // The same variable holds the name and then the value, so on the second pass
                    // the name is used to look up its value.
                    key = (String)en.nextElement();
                    len = key.length();
                }
                else
                {
                    key = properties.getProperty( key );
                    len = ( key == null ? 0 : key.length() );
                }
                // make sure that there is still space for a not yet written integer at this position
                if( position + 4 > 8192 )
                {
                    // flush buffer, prepare position at 0
                    writeBytes( clientChannel.output, clientChannel.buffer, position );
                    position = 0;
                }
                // write the key length
                ClusterCache.writeInt( len, clientChannel.buffer, position );
                position += 4;
                
                // write all characters of the key
                for( int ii = 0; ii < len; ii++ )
                {
                    // make sure that there is still space to write this character
                    if( position + 2 > 8192 )
                    {
                        // flush buffer, prepare position at 0
                        writeBytes( clientChannel.output, clientChannel.buffer, position );
                        position = 0;
                    }
                    // write character of the key
                    clientChannel.buffer[position++] = (byte)key.charAt( ii );
                    clientChannel.buffer[position++] = (byte)( key.charAt( ii ) >> 8 );
                    
                }
            }
        }
        if( position > 0 )
        {
            writeBytes( clientChannel.output, clientChannel.buffer, position );
        }
    }
    
    /**
     * Loops until exactly len bytes are in buffer; end of stream raises IOException, and a
     * zero-byte read just repeats.
     */
    private void readFully( InputStream in, byte[] buffer, int len )
            throws IOException
    {
        for( int b = 0; b < len; )
        {
            int read = in.read( buffer, b, len - b );
            if( read <= -1 )
            {
                throw new java.io.IOException( "got nothing" );
            }
            b += read;
        }
    }
    
    private void writeAll( OutputStream out, byte[] buffer )
            throws IOException
    {
        out.write( buffer, 0, buffer.length );
        out.flush();
    }
    
    /**
     * Every write is flushed at once, so each part of a message leaves immediately and is not held
     * in the stream.
     */
    private void writeBytes( OutputStream out, byte[] buffer, int len )
            throws IOException
    {
        out.write( buffer, 0, len );
        out.flush();
    }
    
    /**
     * Java evaluates the arguments left to right, so the first readString yields the name and the
     * second its value; a value sent with length 0 comes back as "".
     */
    private Properties readProperties( int propertyCount ) throws IOException
    {
        Properties properties = new Properties();
        // read until all properties are read
        for( int ii = 0; ii < propertyCount; ii++ )
        {
            properties.put( readString( serverChannel.input, serverChannel.buffer ), readString( serverChannel.input,
                serverChannel.buffer ) );
        }
        return properties;
    }
    
    /**
     * Reads the layout the receiver expects for a key: one schedule flag byte, the file name, the
     * properties and the format name strings, then an 8-byte long at buffer[0..7].
     */
    private ReportCacheKey readKey( InputStream input, byte[] buffer )
            throws IOException, ReportException
    {
        String fileName = null;
        String properties = null;
        String format_name = null;
        long locale_timestamp = 0;
        
        boolean getScheduleInProcessReport = readScheduleFlag( input, buffer );
        
        fileName = readString( input, buffer );
        properties = readString( input, buffer );
        format_name = readString( input, buffer );
        readFully( input, buffer, 8 );
        locale_timestamp = ClusterCache.readLong( buffer, 0 );
        return new ReportCacheKey( fileName, properties, format_name, locale_timestamp ).create( getScheduleInProcessReport );
    }
    
    private boolean readScheduleFlag( InputStream input, byte[] buffer ) throws IOException
    {
        // Only 't' and 'f' are accepted; any other byte means the stream is out of step and raises
        // an IOException.
        readFully( input, buffer, 1 );
        if( buffer[0] == 't' )
        {
            return true;
        }
        else if( buffer[0] == 'f' )
        {
            return false;
        }
        else
        {
            throw new IOException( "wrong value for getScheduleInProcessReport" );
        }
    }
    
    /**
     * The length is a char count, and each char takes 2 bytes. When the bytes fit in the 8192-byte
     * buffer, they are read at once; otherwise they are read in full-buffer chunks and then a
     * smaller last chunk. For example, len 5000 reads 8192 bytes (4096 chars) and then 1808 bytes
     * (904 chars). With len 4096, a single 8192-byte chunk is read and current drops to 0.
     */
    private String readString( InputStream input, byte[] buffer )
            throws IOException
    {
        char[] stringBuffer = null;
        readFully( input, buffer, 4 );
        int len = ClusterCache.readInt( buffer, 0 );
        if( len == 0 )
        {
            return "";
        }
        stringBuffer = new char[len];
        if( 8192 > len * 2 )
        {
            readFully( input, buffer, len * 2 );
            decodeChars( buffer, stringBuffer, 0, len );
        }
        else
        {
            int pos = 0;
            int current = 8192;
            while( pos < len )
            {
                readFully( input, buffer, current );
                pos += decodeChars( buffer, stringBuffer, pos, current / 2 );
                if( ( len - pos ) * 2 < 8192 )
                {
                    current = ( len - pos ) * 2;
                }
            }
        }
        return new String( stringBuffer );
    }
    
    /**
     * Always reads from buffer index 0 and writes target[start..start+len). Sign extension of the
     * high byte only affects bits above 16, which the char cast drops.
     */
    private int decodeChars( byte[] buffer, char[] target, int start, int len )
    {
        int byteStart = 0;
        // writes position on target, read position is always double of its value
        for( int kk = start; kk < start + len; kk++ )
        {
            target[kk] = (char)( ( buffer[byteStart++] & 0xff ) + ( buffer[byteStart++] << 8 ) );
        }
        return len;
    }
    
    /**
     * Starts a test thread on the client channel if no answer was received within 60 seconds.
     */
    protected void restartClient()
    {
        // Starts a one-shot thread on the client channel; since that channel is not a server, run
        // sleeps 100 ms and then calls checkIdle.
        if( clientChannel != null && !idle &&
            System.currentTimeMillis() - lastActivity > 60000 )
        {
            clientChannel.thread = new Thread( clientChannel, "TCP/IP Client Test" );
            clientChannel.thread.start();
        }
    }
    
    /**
     * Processes one command.
     * 
     * @throws IOException
     *             io
     */
    void processCommand() throws IOException
    {
        Object result = null;
        int int1 = -666;
        
        try
        {
            // The server channel's thread starts inside the Channel constructor, before the field
            // is assigned, so the first call can still see serverChannel as null; it waits up to
            // 5000 ms in 10 ms steps.
            int counter = 5000;
            while( serverChannel == null && counter > 0 )
            {
                // wait maximal 5000ms
                Thread.sleep( 10 );
                counter -= 10;
            }
            
            // all commands need a command and an integer
            readFully( serverChannel.input, serverChannel.header, 5 );
            // The int at offset 1 means something different for each letter: a byte count, a
            // property count, a sub-command, a page number or a request value.
            int int4 = ClusterCache.readInt( serverChannel.header, 1 );
            if( serverChannel.header[0] == 'a' )
            { // byte array
                // The 'a' payload stays in the shared buffer; sendResponse reads its first 4 bytes
                // as the port for opening the client channel, so int4 must not exceed 8192.
                readFully( serverChannel.input, serverChannel.buffer, int4 );
                result = serverChannel.buffer;
            }
            else if( serverChannel.header[0] == 'k' )
            { // key exists
                ReportCacheKey key = readKey( serverChannel.input, serverChannel.buffer );
                if( handler.existsLocally( key ) )
                {
                    result = yesResponse;
                }
                else
                {
                    // The no-answer reports how many reports are active; the sender stores this
                    // number as its status.
                    int waitCount = Cache.cache.countActiveReports( true );
                    ClusterCache.writeInt( waitCount, noResponse, 5 );
                    result = noResponse;
                }
            }
            else if( serverChannel.header[0] == 'c' )
            { // createKey
                handler.createLocalKey( readProperties( int4 ) );
            }
            else if( serverChannel.header[0] == 'w' )
            {
                ReportCacheKey key = readKey( serverChannel.input, serverChannel.buffer );
                readFully( serverChannel.input, serverChannel.buffer, 4 );
                int1 = ClusterCache.readInt( serverChannel.buffer, 0 );
                // int1 holds the sender's trailing p3 and is passed back in the error header if
                // handling fails.
                result = handler.requestPage( key, int4, this, int1 );
            }
            else if( serverChannel.header[0] == 'g' )
            {
                ReportCacheKey key = readKey( serverChannel.input, serverChannel.buffer );
                readFully( serverChannel.input, serverChannel.buffer, 8 );
                int1 = ClusterCache.readInt( serverChannel.buffer, 0 );
                int int2 = ClusterCache.readInt( serverChannel.buffer, 4 );
                result = handler.requestGroupTree( key, int4, int2, this, int1 );
            }
            else if( serverChannel.header[0] == 'f' )
            {
                ReportCacheKey key = readKey( serverChannel.input, serverChannel.buffer );
                
                // Only sub-commands 1, 2 and 7 carry an extra int after the key.
                if( int4 == 1 || int4 == 2 || int4 == 7 )
                {
                    readFully( serverChannel.input, serverChannel.buffer, 4 );
                    int1 = ClusterCache.readInt( serverChannel.buffer, 0 );
                    int size = -666;
                    if( int4 == 1 )
                    {
                        size = handler.requestPageCount( key, this, int1 );
                    }
                    else if( int4 == 2 )
                    {
                        size = handler.requestTotalPageSize( key, this, int1 );
                    }
                    else
                    {
                        // int4 == 7: set the schedule flag
                        handler.setSchedule( key, int1 == 1 );
                    }
                    // size keeps its -666 marker only for sub-command 7, which is answered 'y'; a
                    // real count, including 0, goes back in a 'd' reply.
                    if( size == -666 ) // size is 0 possible
                    {
                        result = yesResponse;
                    }
                    else
                    {
                        ClusterCache.writeInt( size, intResponse, 5 );
                        result = intResponse;
                    }
                }
                else if( int4 == 3 )
                {
                    handler.lockLocally( key );
                    result = yesResponse;
                }
                else if( int4 == 4 )
                {
                    handler.unlockLocally( key );
                    result = yesResponse;
                }
                else if( int4 == 5 )
                {
                    if( handler.isLocked( key ) )
                    {
                        result = yesResponse;
                    }
                    else
                    {
                        result = noResponse;
                    }
                }
                else if( int4 == 6 )
                {
                    handler.refreshLocally( key );
                    result = yesResponse;
                }
                else if( int4 == 8 )
                {
                    if( handler.isFinishedLocally( key ) )
                    {
                        result = yesResponse;
                    }
                    else
                    {
                        result = noResponse;
                    }
                }
                else if( int4 == 9 )
                {
                    if( handler.isScheduledLocally( key ) )
                    {
                        result = yesResponse;
                    }
                    else
                    {
                        result = noResponse;
                    }
                }
                else if( int4 == 10 )
                {
                    if( handler.isInProcess( key ) )
                    {
                        result = yesResponse;
                    }
                    else
                    {
                        result = noResponse;
                    }
                }
            }
            else if( serverChannel.header[0] == 's' )
            {
                // delete reports with this filename
                String filename = readString( serverChannel.input, serverChannel.buffer );
                handler.removeReportEntries( filename );
                result = yesResponse;
            }
            else if( serverChannel.header[0] == 'i' )
            {
                // receive an exception
                readFully( serverChannel.input, serverChannel.buffer, 4 );
                // The 4 bytes after the header identify the waiting request; the delivered type is
                // 1, with no data and with int4.
                handler.deliverResponse( ClusterCache.readInt( serverChannel.buffer, 0 ),
                    1, null, int4 );
                result = yesResponse;
            }
            else if( serverChannel.header[0] == 'b' || serverChannel.header[0] == 'e' )
            {
                // receive an answer, prepare state for client-return
                readFully( serverChannel.input, serverChannel.buffer, 4 );
                // read answer
                byte[] retval = new byte[int4];
                // The 4 bytes before the payload identify the request; the delivered type is 2 for
                // data ('b') and 3 for a serialized exception ('e').
                readFully( serverChannel.input, retval, int4 );
                
                int dataType = serverChannel.header[0] == 'b' ? 2 : 3;
                handler.deliverResponse( ClusterCache.readInt( serverChannel.buffer, 0 ), dataType, retval, -666 );
                result = yesResponse;
            }
            else if( serverChannel.header[0] == 'z' )
            {
                // These 4 bytes are read only to keep the stream in step and are not used.
                readFully( serverChannel.input, serverChannel.buffer, 4 );
                // get the wait counter
                ClusterCache.writeInt( handler.getWaitCounter(), intResponse, 5 );
                result = intResponse;
            }
            else if( serverChannel.header[0] == 'r' )
            {
                // list the reports for the received value
                readFully( serverChannel.input, serverChannel.buffer, 4 );
                int1 = ClusterCache.readInt( serverChannel.buffer, 0 );
                // listReports yields a key, which sendResponse returns as a 'k' message carrying
                // int1.
                result = handler.listReports( int1 );
            }
        }
        catch( Throwable e )
        {
            // set the exception to be sent
            if( e instanceof ReportException )
            {
                // Any failure while handling becomes the reply, so the peer's sendCommand receives
                // an 'e' and throws; non-ReportExceptions are wrapped because they may not be
                // serializable.
                result = e;
            }
            else
            {
                // other exception type might not be serializable, so create a new one
                String msg = e.getMessage();
                result = new ReportException( msg == null ? e.toString() : e.getMessage(), 0 );
            }
        }
        lastActivity = System.currentTimeMillis();
        // A reply is always sent, even when result is null. IOExceptions from sending reach
        // Channel.run, which closes the connection.
        sendResponse( serverChannel.header[0], result, int1 );
    }
    
    /**
     * Sends the response for a command received on the server channel.
     * 
     * @param command
     *            command
     * @param result
     *            result
     * @param int1
     *            int1
     * @throws IOException
     *             could not send the response.
     */
    private void sendResponse( byte command, Object result, int int1 ) throws IOException
    {
        int startClient = 0;
        byte[] writeData;
        if( result instanceof ReportException )
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            new ObjectOutputStream( bos ).writeObject( result );
            writeData = bos.toByteArray();
            // Error header: 'e', the serialized length at offset 1 and int1 at offset 5, followed
            // by the serialized bytes.
            serverChannel.header[0] = 'e';
            ClusterCache.writeInt( writeData.length, serverChannel.header, 1 );
            ClusterCache.writeInt( int1, serverChannel.header, 5 );
            writeAll( serverChannel.output, serverChannel.header );
        }
        else if( command == 'p' || command == 'a' )
        {
            if( command == 'a' )
            {
                // given answer from bytearray command, start client
                startClient = 1;
            }
            // startClient is set only for 'a'; after the ack is written, it causes the client
            // channel to be opened.
            writeData = ackResponse;
        }
        else if( command == 'k' || command == 'f' || command == 'i' || command == 'b' || command == 'e' ||
            command == 's' || command == 'z' )
        {
            // For these letters, result is already a complete reply array such as yesResponse,
            // noResponse or intResponse.
            writeData = (byte[])result;
        }
        else if( command == 'c' )
        {
            writeData = yesResponse;
        }
        else if( command == 'w' || command == 'g' )
        {
            if( result != null )
            {
                writeData = (byte[])result;
                ClusterCache.writeInt( writeData.length, intResponse, 5 );
                // Page data is preceded by a 'd' header carrying its length, which matches what
                // sendCommand reads for commands 3 and 6.
                writeAll( serverChannel.output, intResponse );
            }
            else
            {
                writeData = yesResponse;
            }
        }
        else if( command == 'r' )
        {
            // The reply is streamed as 'k' plus int1 and the key, which matches the 5-byte header
            // check of command 14.
            sendKeyCommand( 'k', (ReportCacheKey)result, int1, -666, -666, serverChannel.output, serverChannel.buffer );
            return;
        }
        else if( command == 'x' )
        {
            // disconnect this connection
            writeAll( serverChannel.output, yesResponse );
            // After answering 'y', the exception ends the server loop in Channel.run, which then
            // closes the connection.
            throw new IOException( "Connection stop call!" );
        }
        else
        {
            // An unknown letter also throws, which closes the connection through Channel.run.
            throw new IOException( "Kommando nicht erkannt! " + (char)command );
        }
        writeAll( serverChannel.output, writeData );
        if( clientChannel == null && startClient != 0 )
        {
            // result is the shared buffer that was filled by 'a'; its first 4 bytes give the
            // peer's port, and the peer's address comes from the server socket.
            clientChannel = new Channel( new Socket( serverChannel.socket.getInetAddress(),
                    ClusterCache.readInt( (byte[])result, 0 ) ), false );
            idle = false;
        }
    }
    
    /**
     * Channel should be treated as the connection to the named socket. Each channel contains a buffer, a header buffer
     * and some stream for this virtual channel.
     *
     */
    class Channel implements Runnable
    {
        
        // the thread that processes commands
        Thread thread;
        
        // is this channel created for answering or for doing work on the remote server?
        private boolean isServer;
        
        // the socket that builds this channel
        Socket socket;
        
        // the inputstream for receing data
        InputStream input;
        
        // the outputstream for sending data
        OutputStream output;
        
        // a buffer for the first 9 bytes of each command
        byte[] header = new byte[9];
        
        // an 8KILOBYTE buffer for answer data
        byte[] buffer = new byte[8192];
        
        /**
         * Server channels wrap the input in ReadAheadInputStream and start a thread running run,
         * which loops over processCommand. Client channels instead get a 5000 ms read timeout, so
         * sendCommand fails with an IOException when the peer stays silent.
         */
        Channel( Socket socket, boolean serverChannel ) throws IOException
        {
            this.isServer = serverChannel;
            this.socket = socket;
            // open the stream for communications
            input = this.socket.getInputStream();
            output = this.socket.getOutputStream();
            if( isServer )
            { // set a thread on this stream for listening on commands
                input = new ReadAheadInputStream( input );
                thread = new Thread( this, "TCP/IP Serversocket" );
                thread.start();
                thread.setPriority( Thread.NORM_PRIORITY );
            }
            else
            {
                // the client-socket needs a timeout for waits
                this.socket.setSoTimeout( 5000 );
            }
        }
        
        /**
         * For a server channel, run loops until closed; for a client channel, it makes a single
         * idle check. Any exception in either mode closes the connection and removes it from the
         * handler.
         */
        @Override
        public void run()
        {
            try
            {
                if( isServer )
                {
                    while( !closed )
                    {
                        processCommand();
                    }
                }
                else if( !closed )
                {
                    Thread.sleep( 100 );
                    // test if connection runs idle
                    checkIdle();
                }
            }
            catch( Exception e )
            {
                handler.statCount++;
                close( true, e.getMessage() );
            }
        }
    }
}
