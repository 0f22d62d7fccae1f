package com.inet.report.cache;

import com.inet.report.ReportViewerSupport;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

/*
 * Send and receive UDP packets between the cache peers
 */
final class ClusterUdpService implements Runnable
{

    /**
     * flag for close all
     */
    private boolean stopped;

    /**
     * cluster group port
     */
    private static int port = 0;

    /**
     * local host address
     */
    private static String localHost;

    /**
     * Connection Multicast datagram packet to sent.
     */
    private static DatagramPacket announcePacket;

    /**
     * Multicast Multicast socket.
     */
    MulticastSocket socket = null;

    /**
     * multicast group address
     */
    private static InetAddress group;

    /**
     * Multicast datagram packet to received.
     */
    DatagramPacket receivePacket = null;

    /**
     * ticks for timer
     */
    static long ticks;

    /**
     * Calls cache callback methods.
     */
    static ClusterCache cacheHandler;

    /**
     * Timer for hartbeat
     */
    static Timer timer;

    /**
     * default heartbeat interval is 26 (13 minutes)
     */
    int heartbeatInterval = 26;

    /**
     * Magic cookie
     */
    final static byte[] probeTag = { 'i', '-', 'n', 'e', 't' };

    /**
     * Creates an new instance.
     * 
     * @param cacheHandler
     *                the cache
     * @throws IOException
     *                 if interface are not available
     */
    public ClusterUdpService( ClusterCache cacheHandler ) throws IOException
    {
        ClusterUdpService.cacheHandler = cacheHandler;
        // The multicast port is taken from the max-sessions setting, and the group address from
        // the product name.
        port = ReportViewerSupport.getMaxSessions();
        ticks = 0;
        stopped = false;
        localHost = InetAddress.getLocalHost().getHostAddress();
        if( ReportViewerSupport.isInfoEnabled() )
            ReportViewerSupport.logMessage( "[ClusterCache] cluster group:" + ReportViewerSupport.getProductName() );
        if( ReportViewerSupport.isInfoEnabled() )
            ReportViewerSupport.logMessage( "[ClusterCache] local host IP:" + localHost + ":" + port ); //$NON-NLS-1$ //$NON-NLS-2$
        group = InetAddress.getByName( ReportViewerSupport.getProductName() );
        announcePacket = new DatagramPacket( ClusterCache.connectMessage, ClusterCache.connectMessage.length, group,
            port );
        // The Timer thread starts in its constructor. This loop blocks construction until that
        // thread has reached its first wait, polling every 20 ms.
        timer = new Timer();
        while( !timer.woken )
        {
            try
            {
                Thread.sleep( 20 );
            }
            catch( Throwable ex )
            {
            }
        }
    }

    /**
     * Send an server connect announcement via an UDP packet.
     */
    final void announce()
    {
        // A null socket means there is no listener, either on first use or after a failure. A new
        // listener thread is started, and sending waits until run() has created the receive
        // packet, which also means the socket exists.
        if( socket == null )
        {
            Thread tr = new Thread( this, "ClusterUDP" ); //$NON-NLS-1$
            tr.setPriority( Thread.MIN_PRIORITY );
            tr.start();
            try
            {
                while( receivePacket == null && tr.isAlive() )
                {
                    Thread.sleep( 100 );
                }
            }
            catch( Exception e )
            {
            }
        }
        try
        {
            socket.send( announcePacket );
        }
        catch( Exception e )
        {
            try
            {
                // After a send failure the socket is closed, so the listener's receive fails. Its
                // finally block then clears the socket, and the next announce starts a new
                // listener.
                socket.close(); // reconnect
            }
            catch( Throwable t )
            {
                ReportViewerSupport.logStackTrace( t );
            }
            ReportViewerSupport.logStackTrace( e );
        }
    }

    /**
     * Listens for UDP packet and send an server announce.
     */
    public final void run()
    {
        byte[] buffer = new byte[256];
        try
        {
            socket = new MulticastSocket( port );
            socket.joinGroup( group );
            receivePacket = new DatagramPacket( buffer, buffer.length );
            for( ; !stopped; )
            {
                socket.receive( receivePacket );
                // Nine-byte packets starting with 'a' from other hosts go to the cache handler.
                // Our own packets are ignored by comparing the sender's IP string.
                if( !localHost.equals( receivePacket.getAddress().getHostAddress() ) && receivePacket.getLength() == 9
                    && receivePacket.getData()[0] == 'a' )
                {
                    cacheHandler.handlePacket( receivePacket );
                }
                else if( receivePacket.getLength() == 5 )
                {
                    byte[] tag = receivePacket.getData();
                    boolean b = true;
                    for( int i = 0; i < 5; i++ )
                    {
                        if( probeTag[i] != tag[i] )
                            b = false;
                    }
                    if( b ) // server requests cache status
                    {
                        byte[] bytes = cacheHandler.getStatistics();
                        DatagramPacket d = new DatagramPacket( bytes, bytes.length, group, port );
                        socket.send( d );
                    }
                }
            }
        }
        catch( Exception ex )
        {
            if( cacheHandler.running )
            {
                ReportViewerSupport.logStackTrace( ex );
            }
        }
        finally
        {
            try
            {
                socket.leaveGroup( group );
            }
            catch( Throwable t )
            {
            }
            try
            {
                socket.close();
            }
            catch( Throwable t )
            {
            }
            // The receive packet and the socket are cleared so that announce() can reconnect and
            // waits for the new listener.
            receivePacket = null;
            socket = null; // to reconnect
        }
    }

    /**
     * Dispose an socket resources.
     */
    public final void shutdown()
    {
        stopped = true;
        try
        {
            socket.leaveGroup( group );
        }
        catch( Throwable t )
        {
        }
        try
        {
            socket.close();
        }
        catch( Throwable t )
        {
        }
        socket = null;
        timer.cancel();
        receivePacket = null;
    }

    /**
     * Timer class to send heartbeats.
     */
    final class Timer implements Runnable
    {

        /**
         * flag if thread is ready
         */
        boolean woken = false;

        /**
         * Timer thread to build statistics.
         */
        Thread timerThread;

        /**
         * thread is cancelled
         */
        boolean cancelled = false;

        /**
         * Creates and starts the class.
         */
        Timer()
        {
            int v;
            // With one tick every 30 s, a cache timeout of 420000 ms gives v = 13, which is then
            // reduced to 12 ticks between cache swaps. For a value of 0 or less, the default of 26
            // is kept.
            if( ( v = ( ReportViewerSupport.getEngineCacheTimeout() / 30000 ) - 1 ) > 0 )
            {
                if( v > 1 )
                {
                    v--; // minus one tick
                }
                ClusterUdpService.this.heartbeatInterval = v;
            }
            timerThread = new Thread( this, "ClusterTimer" ); //$NON-NLS-1$
            timerThread.start();
        }

        /**
         * Cancel and stop the timer thread.
         */
        final void cancel()
        {
            cancelled = true;
            try
            {
                synchronized( timerThread )
                {
                    timerThread.notify();
                }
            }
            catch( Throwable t )
            {
                ReportViewerSupport.logStackTrace( t );
            }
        }

        /**
         * Runs the needed check functions.
         */
        public final void run()
        {
            while( !cancelled )
            {
                try
                {
                    // Every tenth tick, roughly every five minutes, announces this server. The
                    // other ticks call stopThreads instead.
                    if( ClusterUdpService.ticks % 10 == 0 )
                    {
                        ClusterUdpService.this.announce();
                    }
                    else
                    {
                        ClusterCache.stopThreads();
                    }
                    if( ClusterUdpService.ticks % ClusterUdpService.this.heartbeatInterval == 0 )
                    {
                        ClusterCache.swapCaches();
                    }
                    ClusterCache.expireWaits( System.currentTimeMillis() );
                    synchronized( timerThread )
                    {
                        // woken is set inside the lock just before the first wait, so the
                        // constructor's spin loop ends once the timer is running.
                        woken = true; // to check if thread is ready
                        // cancel() notifies on this same monitor, so shutdown does not wait for
                        // the full 30 seconds.
                        timerThread.wait( 30 * 1000 );
                    }
                    ClusterUdpService.ticks++;
                }
                catch( Exception ex )
                {
                    ReportViewerSupport.logStackTrace( ex );
                }
            }
        }
    }
}
