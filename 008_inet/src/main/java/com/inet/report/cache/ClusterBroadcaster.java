/*
 * Runs the cluster cache's UDP multicast traffic on two threads. The constructor starts a timer
 * thread and returns only after that thread's first tick. Each tick announces this node or resets
 * the handler, may rotate the cache, cancels timed-out waits and then waits 30 seconds. The first
 * announcement starts a receiver thread that joins the group, hands 9-byte packets from other
 * hosts to the handler and answers the 5-byte magic packet with statistics. Most fields are
 * static, so constructing another instance replaces the handler, group address, packet and timer
 * for every instance.
 */
package com.inet.report.cache;

import com.inet.report.BaseUtils;
import com.inet.report.ColumnNames;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

/**
 * UDP multicast receiver and sender of the cluster cache.
 * <p>
 * A timer thread ticks every 30 seconds. Every tenth tick it sends the connect
 * packet to the cluster group, on the other ticks it resets the handler. Every
 * {@link #interval} ticks the cache is rotated.
 * <p>
 * On receiving the 5 byte magic packet, a node sends its local statistics as
 * multicast message to all group members.
 */
class ClusterBroadcaster implements Runnable {

    /**
     * Ends the receive loop; the timer thread checks its own flag of the same name instead.
     */
    private boolean stopped;

    private static int clusterPort = 0;

    private static String localHost;

    private static DatagramPacket announcePacket;

    private static InetAddress groupAddress;

    /**
     * Count of completed 30-second ticks, reset to 0 by the constructor; the modulo checks in the
     * timer use it to schedule announcements and rotations.
     */
    static long tickCount;

    static ClusterCache handler;

    MulticastSocket socket = null;

    static Timer timer;

    /**
     * Time in multiples of 30 seconds how often the cache is rotated. Determined
     * from engine cache timeout.
     */
    int interval = 26;

    static final byte[] magicBytes = { 'i', '-', 'n', 'e', 't' };

    /**
     * Sender and receiver for cluster requests.
     *
     * @param handler the {@link ClusterCache}
     * @throws IOException IOException
     */
    public ClusterBroadcaster( ClusterCache handler ) throws IOException {
        ClusterBroadcaster.handler = handler;
        clusterPort = ColumnNames.getClusterPort();

        tickCount = 0;
        stopped = false;

        localHost = InetAddress.getLocalHost().getHostAddress();

        if( BaseUtils.isInfoEnabled() ) {
            BaseUtils.logInfo( "[ClusterCache] cluster group:" + ColumnNames.getClusterHost() );
        }

        if( BaseUtils.isInfoEnabled() ) {
            BaseUtils.logInfo( "[ClusterCache] local host IP:" + localHost + ":" + clusterPort );
        }

        groupAddress = InetAddress.getByName( ColumnNames.getClusterHost() );
        announcePacket = new DatagramPacket( ClusterCache.CMD_CONNECT, ClusterCache.CMD_CONNECT.length, groupAddress,
                clusterPort );

        timer = new Timer();
        // Blocks until the timer thread has run its first tick, so the first connect packet was
        // sent and the receiver thread started before the constructor returns.
        while( !timer.waiting ) {
            try {
                Thread.sleep( 20 );
            } catch( Throwable ignore ) {
            }
        }
    }

    void send() {
        if( socket == null ) {
            // The receiver thread runs at minimum priority; it is started on the first send and
            // again after a receive failure has cleared the socket.
            Thread thread = new Thread( this, "ClusterUDP" );
            thread.setPriority( 1 );
            thread.start();
            try {
                // receivePacket is set only after the socket joined the group, so polling it every
                // 100 ms waits until the socket is usable, or stops early if the thread died.
                while( receivePacket == null && thread.isAlive() ) {
                    Thread.sleep( 100 );
                }
            } catch( Exception ex ) {
                // ignore
            }
        }
        try {
            socket.send( announcePacket );
        } catch( Exception ex2 ) {
            try {
                socket.close();
            } catch( Throwable ex3 ) {
                BaseUtils.printStackTrace( ex3 );
            }
            BaseUtils.printStackTrace( ex2 );
        }
    }

    DatagramPacket receivePacket = null;

    /**
     * Thread routine. Receives broadcast request and multicast messages.
     */
    @Override
    public void run() {
        byte[] buf = new byte[256];
        try {
            socket = new MulticastSocket( clusterPort );
            socket.joinGroup( groupAddress );
            receivePacket = new DatagramPacket( buf, buf.length );
            while( !stopped ) {
                socket.receive( receivePacket );
                // Packets of 9 bytes whose first byte is 97 go to the handler only when they come
                // from another host, so this node's own packets echoed by the group are skipped
                // here.
                if( !localHost.equals( receivePacket.getAddress().getHostAddress() )
                        && receivePacket.getLength() == 9 && receivePacket.getData()[0] == 97 ) {
                    handler.handlePacket( receivePacket );
                    continue;
                }
                // This magic check has no sender test, so the node also answers a probe it sent
                // itself.
                if( receivePacket.getLength() == 5 ) {
                    byte[] data = receivePacket.getData();
                    boolean id = true;
                    for( int i = 0; i < 5; i++ ) {
                        if( magicBytes[i] != data[i] ) {
                            id = false;
                        }
                    }
                    if( id ) {
                        byte[] buf2 = handler.createStats();
                        DatagramPacket p2 = new DatagramPacket( buf2, buf2.length, groupAddress, clusterPort );
                        socket.send( p2 );
                    }
                }
            }
        } catch( Exception ex ) {
            // Closing the socket in stop() makes receive() throw; the trace is printed only while
            // the handler is still running.
            if( handler.running ) {
                BaseUtils.printStackTrace( ex );
            }
        } finally {
            try {
                socket.leaveGroup( groupAddress );
            } catch( Throwable ignore ) {
                //ignore
            }
            try {
                socket.close();
            } catch( Throwable ignore ) {
                //ignore
            }
            // Clearing these lets the next send() start a fresh receiver thread.
            receivePacket = null;
            socket = null;
        }
    }

    public void stop() {
        stopped = true;
        try {
            socket.leaveGroup( groupAddress );
        } catch( Throwable ignore ) {
            //ignore
        }
        try {
            // Closing the socket wakes the receive() that blocks in run().
            socket.close();
        } catch( Throwable ignore ) {
            //ignore
        }
        socket = null;
        timer.stop();
        receivePacket = null;
    }

    class Timer implements Runnable {
        boolean waiting = false;

        Thread thr;

        /**
         * Set if timer thread should be stopped
         */
        boolean stopped = false;

        Timer() {
            // Converts the engine cache timeout to ticks and lowers it: 600000 ms gives 20 - 1 =
            // 19, then 18, so the cache rotates every 18 ticks (9 minutes). A result of 1 stays 1;
            // zero or less keeps the default 26.
            int pollTime = CacheConfig.getEngineCacheTimeout() / ( 1000 * 30 ) - 1;
            if( pollTime > 0 ) {
                if( pollTime > 1 ) {
                    pollTime -= 1;
                }
                interval = pollTime;
            }

            thr = new Thread( this, "ClusterTimer" );
            thr.start();
        }

        void stop() {
            stopped = true;
            try {
                synchronized( thr ) {
                    // Wakes the wait in run() so the loop sees the flag without waiting out the 30
                    // seconds.
                    thr.notify();
                }
            } catch( Throwable ex ) {
                BaseUtils.printStackTrace( ex );
            }
        }

        @Override
        public void run() {
            while( !stopped ) {
                try {
                    // Tick 0 and every tenth tick (every 5 minutes) announce this node; all other
                    // ticks reset the handler instead.
                    if( ( tickCount % 10 ) == 0 ) {
                        send();
                    } else {
                        handler.reset();
                    }
                    // Tick 0 also rotates the cache, since 0 modulo any interval is 0.
                    if( ( tickCount % interval ) == 0 ) {
                        handler.rotateCache();
                    }
                    handler.cancelTimedOutWaits( System.currentTimeMillis() );
                    synchronized( thr ) {
                        // Set under the monitor just before the first wait; the constructor polls
                        // it.
                        waiting = true;
                        thr.wait( 30000 );
                    }
                    // An exception thrown before the wait skips this increment, so the loop
                    // retries the same tick at once without waiting.
                    tickCount++;
                } catch( Exception ex ) {
                    BaseUtils.printStackTrace( ex );
                }
            }
        }
    }
}
