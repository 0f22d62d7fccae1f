package com.inet.report.cache;

import static com.inet.report.cache.ClusterCache.readInt;
import static com.inet.report.cache.ClusterCache.writeInt;
import static com.inet.report.cache.ClusterCache.writeKeyToBuffer;

import com.inet.report.ReportException;
import com.inet.report.ReportLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Management class for two TCP/IP client-server connections.
 */
final class ClusterConnection
{
   private Channel serverChannel = null;
   private Channel clientChannel = null;

   protected boolean closed = false;
   protected boolean idle = true;
   private long lastActivity;

   public String host;
   private int myCount = 0;

   private static final byte[] pingCommand = new byte[] { 'p', 0, 0, 0, 0 };
   private static final byte[] ok = new byte[] { 'l', 0, 0, 0, 0, 0, 0, 0, 0 };
   private static final byte[] myTrue = new byte[] { 'y', 0, 0, 0, 0, 0, 0, 0, 0 };
   private byte[] myData = new byte[] { 'd', 4, 0, 0, 0, 0, 0, 0, 0 };
   private byte[] myFalse = new byte[] { 'n', 4, 0, 0, 0, 0, 0, 0, 0 };

   ClusterCache store;

   /**
    * Counts the connections created since startup.
    */
   protected static int connectionCount = 0;

   /**
    * Creates a TCP/IP client connection to the sender of a packet.
    * @param p the packet.
    * @param store the owning cache
    * @throws IOException if something fails
    */
   protected ClusterConnection( DatagramPacket p , ClusterCache store ) throws IOException
   {
      this.store = store;
      this.lastActivity = System.currentTimeMillis();
      host = p.getAddress().getHostAddress();
      clientChannel = new Channel( new Socket( p.getAddress() , ClusterCache.readLength( p.getData() ) ) , false );
      connectionCount++;
   }

   /**
    * Creates an TCP/IP serverChannel using the specified socket.
    * @param socket the socket to use.
    * @param store the owning cache
    * @throws IOException if something fails
    */
   protected ClusterConnection( Socket socket , ClusterCache store ) throws IOException
   {
      this.store = store;
      this.lastActivity = System.currentTimeMillis();
      host = socket.getInetAddress().getHostAddress();
      serverChannel = new Channel( socket , true );
      connectionCount++;
   }

   /**
    * Close all streams, the socket and exit all threads of this connection.
    * @param remove if this connection should be removed from the store
    * @param reason the reason for the log
    */
   protected final void close( boolean remove, String reason )
   {
      if( closed )
      {
         return;
      }
      closed = true;
      if( remove )
      {
         store.removeConnection( this );
      }
      if( serverChannel != null )
      {
         try
         {
            serverChannel.output.close();
         }
         catch( Throwable t )
         {
         }
         try
         {
            serverChannel.input.close();
         }
         catch( Throwable t )
         {
         }
         try
         {
            serverChannel.socket.close();
         }
         catch( Throwable t )
         {
         }
      }
      if( clientChannel != null )
      {
         try
         {
            clientChannel.output.close();
         }
         catch( Throwable t )
         {
         }
         try
         {
            clientChannel.input.close();
         }
         catch( Throwable t )
         {
         }
         try
         {
            clientChannel.socket.close();
         }
         catch( Throwable t )
         {
         }
      }

      if( ReportLogger.isDetailEnabled() )
      {
         ReportLogger.logDebug( (Object)( "[ClusterCache] Connection closed " + host + " reason: " + reason ) );
      }
   }

   final protected int getCount()
   {
      return myCount;
   }
  
   /**
    * Attaches an accepted socket to this connection.
    * @param socket the socket to attach
    * @throws IOException if something fails
    */
   protected final void attachSocket( Socket socket ) throws IOException {
      if( serverChannel==null )
      {
         serverChannel = new Channel( socket , true );
      }
      else
      {
         if (ReportLogger.isDetailEnabled()) ReportLogger.logDebug((Object) "myServer is not null");
      }
   }

   /**
    * Refresh the last activity timestamp.
    */
   protected final void updateActivity()
   {
      lastActivity = System.currentTimeMillis();
   }

   /**
    * Send a ping command if this connection is idle for at least 60 seconds.
    * @throws Exception if something fails
    */
   final void pingIfIdle() throws Exception
   {
      if( !idle && ( ( System.currentTimeMillis() - lastActivity ) > 60000L ) )
      {
            request( pingCommand , 5 , 5 , -1 , -1 );
      }
   }

   /**
    * Sends a new command using the client IO-Channel of this connection.
    * Read and handle the response from the server.
    * @param obj the related object or data byte[5]
    * @param type  the command type how to handle obj.
    * @param p1 the intCommand or the specialLength.
    * @param p2 subscribe code or the cacheIndex.
    * @param p3 the request id
    * @return response result like a Boolean, an Integer, a byte[] or a ReportCacheKey, or null.
    * @throws ReportException if something fails
    */
   protected synchronized final Object request( Object obj , int type , int p1 , int p2, int p3  ) throws ReportException
   {
      try
      {
         idle = true;
         switch( type )
         {
            case 1 : /* Command: K */
               if( obj instanceof byte[] )
               {
                  writeFully( clientChannel.output , (byte[])obj , p1 );
               }
               else
               {
                  writeKeyCommand( 'k' , (ReportCacheKey) obj , 5 , -666 ,-666, clientChannel.output , clientChannel.dataBuffer );
               }
               break;
            case 2 : /* Command: C */
               writeProperties( (Properties) obj );
               break;
            case 3 : /* Command: W */
               writeKeyCommand( 'w' , (ReportCacheKey) obj , p1 , -666,p3 , clientChannel.output , clientChannel.dataBuffer );
               break;
            case 4:
               if( this.serverChannel != null )
               {
                  //prevent from to many connections
                  return null;
               }
            case 5: // ping Command P
               writeFully(clientChannel.output, (byte[])obj, p1);          
               break;
            case 6 : /* Command: G */
               writeKeyCommand( 'g' , (ReportCacheKey) obj , p1 , p2 ,p3 , clientChannel.output , clientChannel.dataBuffer );
               break;
            case 7 : /* Command: F */
               writeKeyCommand( 'f' , (ReportCacheKey)obj , p1 , -666, p3 , clientChannel.output , clientChannel.dataBuffer );
               break;
            case 8 : // Command: b
               clientChannel.commandBuffer[0] = 'b';
               writeInt(((byte[])obj).length,  clientChannel.commandBuffer , 1);
               writeInt(p3, clientChannel.commandBuffer, 5);
               writeFully( clientChannel.output , clientChannel.commandBuffer , 9 );
               writeFully( clientChannel.output , (byte[])obj , ((byte[])obj).length );
               break; 
            case 9:  // Command: i
               clientChannel.commandBuffer[0] = 'i';
               writeInt(p1, clientChannel.commandBuffer, 1);
               writeInt(p3, clientChannel.commandBuffer, 5);
               writeFully( clientChannel.output , clientChannel.commandBuffer , 9 );
               break;
            case 10: // Send a exception (failed commands)
               ByteArrayOutputStream bout = new ByteArrayOutputStream();
               ObjectOutputStream out = new ObjectOutputStream( bout );
               out.writeObject(obj);
               byte[] b = bout.toByteArray();
               clientChannel.commandBuffer[0] = 'e';
               writeInt(b.length,  clientChannel.commandBuffer , 1);
               writeInt(p3, clientChannel.commandBuffer, 5);
               writeFully( clientChannel.output , clientChannel.commandBuffer , 9 );
               writeFully( clientChannel.output , b , b.length );
               break;
             
            case 11 :
            case 12 :
            case 13 :
            case 14 :
              { 
                 writeFully( clientChannel.output , (byte[])obj , p1 );
                 break;
              }
         }
         // C = Command abgesetzt.
         if(type == 14) //request key
         {
            //read only 5 bytes
            readFully(clientChannel.input, clientChannel.commandBuffer, 5);
         }
         else
         {
            readFully( clientChannel.input , clientChannel.commandBuffer , 9 );
         }

         lastActivity = System.currentTimeMillis();
         idle = false;

         if( clientChannel.commandBuffer[0] == 'e' )
         {
            int i = readInt( clientChannel.commandBuffer , 1 );
            byte[] b = new byte[i];
            readFully( clientChannel.input , b , i );
            ReportException e = (ReportException) ClusterCache.createErrorStream( b ).readObject();
            throw e;
         }
        switch ( type )
        {
            case 1://request exists
               if( clientChannel.commandBuffer[0] == 'y' )
               {
                  return Boolean.TRUE;
               }
               if( clientChannel.commandBuffer[0] == 'n' )
               {
                  myCount = readInt( clientChannel.commandBuffer , 5 );
                  return Boolean.FALSE;
               }
               throw new Exception( "Falsche Antwort auf Exists" );
            case 2://put properties
            case 8://write
            case 9://put
            case 10://put exception
            case 12: //request y
            {
               break;
            }
            case 3://request page
            case 6: //request group tree
            {
               if( clientChannel.commandBuffer[0] == 'd' )
               {
                  byte[] b = new byte[readInt( clientChannel.commandBuffer , 5 )];
                  readFully( clientChannel.input , b , b.length );
                  return b;
               }
               break;
            }
            case 5: // ping
            case 4: // my anmeldung
            {
               if( clientChannel.commandBuffer[0] == 'l' )
               {
                  return null;
               }
               else
               {
                  throw new IOException( "falsche Antwort auf anmeldung" );
               }
            }
            case 7: // subcommand in p1
            {
               if( p1 == 3 || p1 == 4 || p1 == 6 || p1 == 7 ) // lock, unlock, remove, set locked
               {
                  if( clientChannel.commandBuffer[0] != 'y' )
                  {
                     throw new IOException( "falsche Antwort lock" );
                  }
                  return null;
               }
               if( p1 == 5 || p1 == 8 || p1 == 9 || p1 == 10 ) // state requests
               {
                  if( clientChannel.commandBuffer[0] == 'y' )
                  {
                     return Boolean.TRUE;
                  }
                  else if( clientChannel.commandBuffer[0] == 'n' )
                  {
                     return Boolean.FALSE;
                  }
                  else
                  {
                     throw new IOException( "falsche Antwort isFinished" );
                  }
               }
               if( clientChannel.commandBuffer[0] == 'd' )
               {
                  return new Integer( readInt( clientChannel.commandBuffer , 5 ) );
               }
               if( clientChannel.commandBuffer[0] != 'y' )
               {
                  throw new IOException( "Falsche Antwort: " + type );
               }
               return null;
            }
            case 11: // send close command
            {
               close( p2 != 0,"shutdown command");
               return null;
            }
            case 13 : // send command put total size
            {
               // get data backreport intCommand and return size
               if( clientChannel.commandBuffer[0] == 'd' )
               {
                  return new Integer( readInt( clientChannel.commandBuffer , 5 ) );
               }
               if( clientChannel.commandBuffer[0] != 'y' )
               {
                  throw new IOException( "Falsche Antwort: " + type );
               }
               return null;
            }
            case 14 : {
               if(ReportLogger.isVerboseEnabled())
               {
                  String out = " myClient.commandBuffer[0]: " + clientChannel.commandBuffer[0];
                  out+= " int: " + readInt(clientChannel.commandBuffer, 1);
                  out+= " p1: " + p1;
                  out+= " p2: " + p2;   
                  if (ReportLogger.isVerboseEnabled()) ReportLogger.logTrace((Object) out);
               }
               //The response should be exactly 'k' followed by p2
               if(clientChannel.commandBuffer[0] != 'k' || readInt(clientChannel.commandBuffer, 1) != p2)
               {
                  throw new IOException( "Falsche Antwort: " + type );
               }
               ReportCacheKey key = null;
               key = readKey(clientChannel.input, clientChannel.dataBuffer);
               return key;
            }
            default:
               return null;
         }
         if( clientChannel.commandBuffer[0] != 'y' )
         {
            throw new Exception( "Falsche Antwort: " + type );
         }
         return null;
      }
      catch( Throwable t )
      {
         // analyze if this is a client connection and inform listeners.
         if( t instanceof IOException )
         {
             store.pendingCount++;
             close( true, t.getMessage() );
         }
         if (t instanceof ReportException)
         {
            throw (ReportException) t;
         }
         
         store.pendingCount++;
         ReportLogger.logTrace(t);
         String msg = t.getMessage();
         throw new ReportException( msg == null ? t.toString() : t.getMessage(), 0 );
      }
   }

   /**
    * Write the current key to the specified outputstream using the buffer.
    * @param command the byte command to send
    * @param key the key to write
    * @param intCommand0 last intCommand value of the key
    * @param intCommand1 second value to send after intCommand2, or -666
    * @param intCommand2 value to send after the key (like cacheIndex), else -666
    * @param output where to write the command
    * @param buffer to use as temporary byte[]
    */
   private final void writeKeyCommand( char command , ReportCacheKey key , int intCommand0 , int intCommand1 , int intCommand2 , OutputStream output , byte[] buffer )
   {
      // [0] last used position on the key, -6 = key complete; [1] next write position. One per call,
      // as the client and the server thread both write keys.
      int[] cursor = new int[2];
      cursor[0] = -1;
      buffer[0] = (byte) command;
      writeInt( intCommand0 , buffer , 1 );  // custom data
      try
      {
         while (true)
         {
            writeKeyToBuffer( key , buffer , cursor );
            // stop if the key was written completely.
            if (cursor[0] == -6)
            {
               break;
            }
            // send the filled buffer and continue with the key.
            writeFully( output , buffer, cursor[1] );
         }
         if( intCommand2 != -666 )// write
         {
            if(cursor[1] + 8 > 8192)
            {
               writeFully(output, buffer, cursor[1]);
               // clear buffer
               cursor[1] = 0;
            }
            writeInt( intCommand2 , buffer , cursor[1] );
            cursor[1] += 4;
            if(intCommand1 != -666)
            {
               // write second value
               writeInt( intCommand1 , buffer , cursor[1] );
               cursor[1] += 4;
            }
         }
         writeFully( output , buffer, cursor[1] );
      }
      catch( IOException ex )
      {
         store.pendingCount++;
         ReportLogger.logTrace( ex );
         close(true, ex.getMessage());
      }
   }

   /**
    * Write a properties-object to the client.
    * @param properties the properties to send.
    * @throws Exception if something fails
    */
   private void writeProperties( Properties properties ) throws Exception
   {
      int index = 5;
      String s = null;
      Enumeration keys = properties.propertyNames();
      clientChannel.dataBuffer[0] = 'c';
      writeInt( properties.size() , clientChannel.dataBuffer , 1 );
      while( keys.hasMoreElements() )
      {
         for( int pair = 0; pair < 2; pair++ )
         {
            if( pair == 0 )
            {
               s = (String) keys.nextElement();
            }
            else
            {
               s = properties.getProperty( s );
            }
            int len = s != null ? s.length() : 0;
            // max 8192 - 4 bytes left (4 bytes is sufficient for string length)
            if( index + 4 > 8192 )
            {
               writeFully( clientChannel.output , clientChannel.dataBuffer , index );
               index = 0;
            }
            writeInt( len , clientChannel.dataBuffer , index );
            index += 4;
            for( int i = 0; i < len; i++ )
            {
               // max 8192 - 2 bytes left (2 bytes for one char)
               if( index + 2 > 8192 )
               {
                  writeFully( clientChannel.output , clientChannel.dataBuffer , index );
                  index = 0;
               }
               clientChannel.dataBuffer[index++] = (byte) s.charAt( i );
               clientChannel.dataBuffer[index++] = (byte) ( s.charAt( i ) >> 8 );
            }
         }
      }
      if( index > 0 )
      {
         writeFully( clientChannel.output , clientChannel.dataBuffer , index );
      }
   }

   /**
    * Read 'length' number of bytes from the specified input stream to the specified buffer.
    * @param input the stream to read from
    * @param buffer the buffer to store
    * @param length the number of bytes to read
    * @throws IOException if something fails
    */
   private static void readFully( InputStream input , byte[] buffer , int length ) throws IOException
   {
      int dataLength = 0;
      int offset = 0;
      while( dataLength < length )
      {
         offset = input.read( buffer , dataLength , length - dataLength );
         if( offset > -1 )
         {
            dataLength += offset;
         }
         else
         {
            throw new IOException( "got nothing" );
         }
      }
   }

   /**
    * Writes the specified byte[] to the specified out stream and flushes the stream.
    * @param out the stream where to write
    * @param b the byte[] to write
    * @throws IOException if something fails
    */
   private void writeBuffer( OutputStream out , byte[] b ) throws IOException
   {
      writeFully( out , b , b.length );
   }

   /**
    * Writes the specified buffer to the specified output stream.
    * @param out the stream where to write
    * @param dataOut the byte[] to write
    * @param dataLength the number of bytes to write
    * @throws IOException if something fails
    */
   private static void writeFully( OutputStream out , byte[] dataOut , int dataLength ) throws IOException
   {
      out.write( dataOut , 0 , dataLength );
      out.flush();
   }

   /**
    * Read properties from the input stream
    * @param size number of properties to read
    * @return the read properties
    * @throws IOException
    */
   private Properties readProperties( int size ) throws IOException
   {
      Properties properties = new Properties();
      for( int i = 0; i < size; i++ )
      {
         properties.put(
            readString( serverChannel.input , serverChannel.dataBuffer ),
            readString( serverChannel.input , serverChannel.dataBuffer ) );
      }
      return properties;
   }

   /**
    * Reads the ReportCacheKey from the input stream. 
    * @param buffer use buffer
    * @param input the inputstream
    * @return a ReportCacheKey
    * @throws IOException
    */
   private ReportCacheKey readKey( InputStream input , byte[] buffer ) throws IOException, ReportException
   {
      boolean scheduleInProcess = readBoolean( input , buffer );
      String uid = readString( input , buffer );
      String parameters = readString( input , buffer );
      String uid2 = readString( input , buffer );
      readFully( input , buffer , 8 );
      long serverTimeZone = ClusterCache.readLong( buffer , 0 );
      ReportCacheKey cacheKey = new ReportCacheKey( uid , parameters , uid2 , serverTimeZone );
      return cacheKey.create( scheduleInProcess );
    }

   

   /**
    * Read 'scheduleInProcess' boolean
    * @param input the input stream
    * @param buffer read buffer
    * @return the boolean
    * @throws IOException
    */
   private boolean readBoolean( InputStream input , byte[] buffer ) throws IOException
   {
      readFully( input , buffer , 1 );
      if( buffer[0] == 't' )
      {
         return true;
      }
      else if( buffer[0] == 'f' )
      {
         return false;
      }
      throw new IOException( "wrong value for getScheduleInProcessReport" );
   }

   /**
    * Read a string (blob) from the specified input stream.
    * @param input the stream to read from.
    * @param buffer buffer to use (must have a min length of 4, must be multible of 2
    * @return the read string.
    * @throws IOException if something fails
    */
   private String readString( InputStream input , byte[] buffer ) throws IOException
   {
      char c[] = null;
      readFully( input , buffer , 4 );
      int charLength = readInt( buffer , 0 );
      if( charLength == 0 )
      {
         return "";
      }
      else
      {
         // read charLength must be always 2*charLength, because one char is two bytes
         c = new char[charLength];
         int offset = 0;
         if( (buffer.length / 2) > charLength )
         {
            readFully( input , buffer , (charLength * 2) );
            decodeChars( buffer , c , 0 , charLength );
         }
         else
         {
            int length = buffer.length;
            while( offset < charLength )
            {
               readFully( input , buffer , length );
               offset += decodeChars( buffer , c , offset , length / 2 );
               // if rest fits in a buffer, don't read full buffer again. Otherwise we read too many data.
               if( ((charLength - offset) * 2) < length)
               {
                  length = (charLength-offset)* 2;
               }
            }
         }
      }
      return new String( c );
   }

   /**
    * Converts the specified byte[] into the char[] and returns the length of the char[].
    * @param data where to read the data
    * @param chars where to write the data
    * @param offset offset for chars
    * @param length max length for chars
    * @return the number of chars
    */
   private static int decodeChars( byte[] data , char[] chars , int offset , int length )
   {
      int byteOffset = 0;
      int charOffset = offset;
      while( charOffset < offset + length )
      {
         // two bytes per char, low byte first
         chars[charOffset++] = (char) ( ( data[byteOffset++] & 0xFF ) + ( data[byteOffset++] << 8 ) );
      }
      return length;
   }

   /**
    * Starts the client test if this connection is idle more than 60 seconds.
    */
   final protected void startClientTest()
   {
      if( clientChannel != null && !idle && ( ( System.currentTimeMillis() - lastActivity ) > 60000L ) )
      {
         clientChannel.thread = new Thread( clientChannel , "TCP/IP Client Test" );
         clientChannel.thread.start();
      }
   }

   /**
    * Waits for the next command. Wenn verarbeitet sofort das Ergebnis.
    * If this method accept false on closed socket then it must be called a second time.
    * @throws IOException
    */
   final void handleCommand() throws IOException
   {
      int p2 = -666; //cacheIndex
      Object write = null;
      try
      {
         int loopCount = 500;
         while( ( serverChannel == null ) && ( loopCount > 0 ) )
         {
            Thread.sleep( 10 );
            loopCount -= 1;
         }
         readFully( serverChannel.input , serverChannel.commandBuffer , 5 );
         loopCount = readInt( serverChannel.commandBuffer , 1 );
         if( serverChannel.commandBuffer[0] == 'a' ) // Answer
         {
            readFully( serverChannel.input , serverChannel.dataBuffer , loopCount );
            write = serverChannel.dataBuffer;
         }
         else if( serverChannel.commandBuffer[0] == 'k' ) // Exists reportCacheKey testen
         {
            ReportCacheKey key = readKey( serverChannel.input , serverChannel.dataBuffer );

            if (ClusterCache.existsInStore(key))
            {
               write = myTrue;
            }
            else // is not in store
            {
              writeInt(Cache.primaryCache.countUnfinished(true), myFalse, 5 ); // return Tasks count
              write = myFalse;
            }
         }
         else if( serverChannel.commandBuffer[0] == 'c' ) // Create Local Key
         {
            store.createLocalKey( readProperties( loopCount ) );
         }
         else if( serverChannel.commandBuffer[0] == 'w' ) // Request one page.
         {
            ReportCacheKey key = readKey( serverChannel.input , serverChannel.dataBuffer );
            readFully( serverChannel.input , serverChannel.dataBuffer , 4 );
            p2 = readInt(serverChannel.dataBuffer, 0);
            write = store.requestPage(key, loopCount, this , p2);
         }
         else if( serverChannel.commandBuffer[0] ==  'g') // Request global tree structure group/detail
         {
            ReportCacheKey key = readKey( serverChannel.input , serverChannel.dataBuffer );
            readFully( serverChannel.input , serverChannel.dataBuffer , 8 );
            p2 = readInt(serverChannel.dataBuffer, 0);
            int index = readInt(serverChannel.dataBuffer, 4);
            write = ClusterCache.requestGroupTree(key, loopCount, index, this, p2);
         }
         else if( serverChannel.commandBuffer[0] == 'f' ) // Exists page?
         {
            ReportCacheKey key = readKey( serverChannel.input , serverChannel.dataBuffer );
            if( loopCount == 1 || loopCount == 2 || loopCount == 7) // page count or total Pagesize =1 =2 responce
            {
               readFully( serverChannel.input , serverChannel.dataBuffer , 4 );
               p2 = readInt( serverChannel.dataBuffer , 0 ); // message handler id
               
               int answer = -666; 
               if (loopCount == 1)
               {
                  answer = ClusterCache.requestPageCount(key, this, p2);
               }
               else if (loopCount == 2)
               {
                  answer = ClusterCache.requestTotalPageSize(key, this, p2);
               }
               else 
               {
                  ClusterCache.setLocked(key, p2 == 1);
               }
               
               if (answer == -666)
               {
                  write = myTrue;
               }
               else 
               {
                  writeInt(answer, myData, 5); // answer 
                  write = myData;
               }
            }
            else if( loopCount == 3 ) // lock
            {
               ClusterCache.lockRemote(key);
               write = myTrue;
            }
            else if( loopCount == 4 ) // unlock
            {
               ClusterCache.unlockRemote(key);
               write = myTrue;
            }
            else if( loopCount == 5 ) // Color green
            {
               if (ClusterCache.isFinishedInStore(key))
               {
                  write = myTrue;
               }
               else
               {
                  write = myFalse;
               }
            }
            else if( loopCount == 6 ) // remove local and swap
            {
               store.deleteLocal(key);
               write = myTrue;
            }
            else if( loopCount == 8 ) // color blue
            {
               if (ClusterCache.isFinishWrittenInStore(key)) // is in finishedStore ?
               {
                  write = myTrue;
               }
               else
               {
                  write = myFalse;
               }
            }
            else if( loopCount == 9) // Color yellow
            {
               if (ClusterCache.isScheduleInStore(key))
               {
                  write = myTrue;
               }
               else
               {
                  write = myFalse;
               }
            }
            else if( loopCount == 10) // is failed or cancelled ? Color crimson
            {
               if (ClusterCache.isFailedInStore(key))
               {
                  write = myTrue;
               }
               else
               {
                  write = myFalse;
               }
            }
        }
         else if( serverChannel.commandBuffer[0] == 's' ) // (re) remove report from cache
         {
            String key = readString(serverChannel.input, serverChannel.dataBuffer);
            store.removeReport(key);
            write = myTrue;
         }
         else if( serverChannel.commandBuffer[0] == 'i' )// Put total size
         {
            readFully( serverChannel.input , serverChannel.dataBuffer , 4 );
            store.onResponse( readInt( serverChannel.dataBuffer , 0 ) , 1, null, loopCount);
            write = myTrue;
         }
         else if( serverChannel.commandBuffer[0] == 'b' || serverChannel.commandBuffer[0] == 'e' )// write page
         {
            readFully( serverChannel.input , serverChannel.dataBuffer , 4 );
            byte[] data = new byte[loopCount];
            readFully( serverChannel.input , data , data.length );
            int type = (serverChannel.commandBuffer[0] == 'b') ? 2 : 3;
            store.onResponse( readInt( serverChannel.dataBuffer , 0 ) , type, data, -666 );
            write = myTrue;
         }
         else if( serverChannel.commandBuffer[0] == 'z' ) // loadCache Store
         {
            readFully( serverChannel.input , serverChannel.dataBuffer , 4 );
            int count = store.loadReports();
            writeInt( count , myData , 5 );
            write = myData;
         }
         else if( serverChannel.commandBuffer[0] == 'r' ) // Request report
         {
            readFully( serverChannel.input , serverChannel.dataBuffer , 4 );
            p2 = readInt( serverChannel.dataBuffer , 0 );
            write = store.takeReport( p2 );
         }
      }
      catch( Throwable t )
      {
         if( t instanceof ReportException )
         {
            write = (ReportException)t;
         }
         else
         {
            write = new ReportException( t.getMessage() == null ? t.toString() : t.getMessage(), 0 );
         }
      }

      lastActivity = System.currentTimeMillis();
      sendResponse( serverChannel.commandBuffer[0] , write , p2);
   }

   /**
    * Send a response from the given method.
    * @param command the command to respond on
    * @param response the response to send
    * @param position the position command
    * @throws IOException if something fails
    */
   private void sendResponse( byte command , Object response , int position) throws IOException
   {
      boolean sendCallback = false;
      byte[] sendResponse = null;
      if( response instanceof ReportException )
      {
         ByteArrayOutputStream bout = new ByteArrayOutputStream();
         ObjectOutputStream out = new ObjectOutputStream( bout );
         out.writeObject( response );
         byte[] b = bout.toByteArray();
         serverChannel.commandBuffer[0] = 'e';
         writeInt( b.length , serverChannel.commandBuffer , 1 );
         writeInt( position , serverChannel.commandBuffer , 5 );
         writeBuffer( serverChannel.output , serverChannel.commandBuffer );
         sendResponse = b;
      }
      else if( command == 'p' || command == 'a' )
      {
         sendCallback = command == 'a';
         sendResponse = ok;
      }
      else if( command == 'k' || command == 'f' || command == 'i' || command == 'b' || command == 'e' || command == 's' || command == 'z')
      {
         sendResponse = (byte[]) response;
      }
      else if( command == 'c' )
      {
         sendResponse = myTrue;
      }
      else if( command == 'w' || command == 'g')
      {
         if( response != null )
         {
            int dataLength = ( (byte[])response ).length;
            writeInt( dataLength , myData , 5 );
            writeBuffer( serverChannel.output , myData );
            sendResponse = (byte[]) response;
         }
         else
         {
            sendResponse = myTrue;
         }
      }
      else if( command == 'r' ) // Request report
      {
         writeKeyCommand( 'k' , (ReportCacheKey) response , position , -666 , -666 , serverChannel.output , serverChannel.dataBuffer  );
         return;
      }
      else if( command == 'x' ) // Connection stopping
      {
         writeBuffer( serverChannel.output , myTrue );
         throw new IOException( "Connection stop call!" );
      }
      else
      {
         throw new IOException( "Kommando nicht erkannt! " + ( (char) command ) );
      }
      writeBuffer( serverChannel.output , sendResponse );
      if( ( clientChannel == null ) && sendCallback )
      {
         clientChannel = new Channel( new Socket( serverChannel.socket.getInetAddress() , readInt( (byte[])response , 0 ) ) , false );
         idle = false;
      }
   }

   /**
    * Used to send ping commands and receive commands.
    */
   final class Channel
      implements Runnable
   {
      Thread thread;
      private boolean server;
      Socket socket;
      InputStream input;
      OutputStream output;
      byte[] commandBuffer = new byte[9];
      byte[] dataBuffer = new byte[8192];

      /**
       * Creates a new client/server two way connection.
       * @param socket the socket to use.
       * @param server whether this is a server or not.
       * @throws IOException if something fails
       */
      Channel( Socket socket , boolean server ) throws IOException
      {
         this.server = server;
         this.socket = socket;
         input = this.socket.getInputStream();
         output = this.socket.getOutputStream();
         if( this.server )
         {
            input = new ReadAheadInputStream( input );
            thread = new Thread( this , "TCP/IP Serversocket" );
            thread.start();
            thread.setPriority( Thread.NORM_PRIORITY );
         }
         else
         {
            this.socket.setSoTimeout( 5000 );
         }
      }

      /**
       * Waits in a loop for commands for servers, or after 100 msec sends a ping for clients.
       */
      public final void run()
      {
         try
         {
            if( server )
            {
               while( !closed )
               {
                  handleCommand();
               }
            }
            else if( !closed )
            {
               Thread.sleep( 100 );
               pingIfIdle();
            }
         }
         catch( Exception e )
         {
            store.pendingCount++;
            close( true, e.getMessage() );
         }
      }
   }

}
