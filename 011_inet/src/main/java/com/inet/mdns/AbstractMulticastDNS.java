/*
 * Runs a small multicast DNS responder and querier. It uses one non-blocking UDP channel per
 * usable local interface address, and all of them are bound to the mDNS port and registered on one
 * selector. The constructor opens the channels and starts a daemon thread that reads every
 * datagram, answers questions from the locally published records and passes SRV and TXT data to
 * the listeners of queried types. publishService stores records under a normalized type key that
 * incoming questions are matched against. queryService registers a listener and then multicasts
 * the question on every channel; close ends the thread by closing the selector.
 */
package com.inet.mdns;

import com.inet.lib.util.NetworkFunctions;
import com.inet.mdns.record.AAAARecord;
import com.inet.mdns.record.ARecord;
import com.inet.mdns.record.PtrRecord;
import com.inet.mdns.record.Record;
import com.inet.mdns.record.SrvRecord;
import com.inet.mdns.record.TxtRecord;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ProtocolFamily;
import java.net.StandardProtocolFamily;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <br>
 * Example to publish a service <br>
 * <code>new MulticastDNS().publishService("_http._tcp.local.", "ACME", 80, "path=index.html");</code> <br>
 * <br>
 * Client queries all http service <br>
 * <code>new MulticastDNS().queryService("_http._tcp.local.", serviceListener);</code>
 */
public abstract class AbstractMulticastDNS implements AutoCloseable {

    // the mDNS port
    private static final int PORT    = 5353;

    // the mDNS IPv4 multicast group
    final static private InetAddress GROUP4;

    // the mDNS IPv6 multicast group
    final static private InetAddress GROUP6;

    static {
        // The temporaries let the final static groups be assigned exactly once, after the try
        // block. If a lookup throws, the stack trace is printed and the group that failed, and any
        // not yet looked up, stay null.
        InetAddress temp4 = null;
        InetAddress temp6 = null;
        try {
            temp4 = InetAddress.getByName( "224.0.0.251" );
            temp6 = InetAddress.getByName( "FF02::FB" );
        } catch( Throwable ex ) {
            ex.printStackTrace( System.err );
        }
        GROUP4 = temp4;
        GROUP6 = temp6;
    }

    /**
     * These are the multicast destinations used by send, which picks one by the type of the
     * sending channel's local address.
     */
    final static private InetSocketAddress ADDRESS4 = new InetSocketAddress( GROUP4, PORT );

    final static private InetSocketAddress ADDRESS6 = new InetSocketAddress( GROUP6, PORT );

    private Selector selector;

    /**
     * Holds one channel per interface address that joined a group. send writes every outgoing
     * message to all of them, and close closes them.
     */
    private List<DatagramChannel> channels = new ArrayList<>();

    private Thread listeningThread;

    /**
     * close sets this before closing the selector, so the errors the listening thread then hits
     * end it without being logged.
     */
    private boolean closing;

    /**
     * The first IPv4 and IPv6 addresses found while scanning, even if opening their channel then
     * failed. publishService advertises them as A and AAAA records, and each stays null when no
     * such address exists.
     */
    private Inet4Address localIpv4Address;

    private Inet6Address localIp6vAddress;

    /**
     * Concurrent because publishService writes it from caller threads while the listening thread
     * reads it.
     */
    private ConcurrentHashMap<String, List<Record>> localServiceMap = new ConcurrentHashMap<>();

    /**
     * Guarded by synchronizing on the map itself. The listening thread copies a listener list
     * under that lock before calling the listeners.
     */
    private Map<String, Collection<ServiceListener>> serviceListenerMap = new HashMap<>();

    /**
     * Only the listening thread uses this map, and it is kept across datagrams, so SRV or TXT
     * records that arrive in a later response still resolve.
     */
    private Map<String, String> pointerMap = new HashMap<>();

    private String hostName;

    /**
     * The selector is opened first because every channel is registered on it. The host name
     * becomes the SRV target and the owner of the A and AAAA records.
     */
    public AbstractMulticastDNS() throws IOException {
        hostName = NetworkFunctions.getLocalHostName();
        selector = Selector.open();
        Enumeration<NetworkInterface> networks = NetworkInterface.getNetworkInterfaces();
        while( networks.hasMoreElements() ) {
            NetworkInterface network = networks.nextElement();
            Enumeration<InetAddress> addresses = network.getInetAddresses();
            // Skip all networks that do not support multicast
            if( !network.isLoopback() && network.supportsMulticast() && !network.isVirtual() && network.isUp() ) {
                // A failure on one address is logged and the scan goes on, so there may be fewer
                // channels than addresses, or none at all.
                while( addresses.hasMoreElements() ) {
                    InetAddress address = addresses.nextElement();
                    try {
                        InetAddress group;
                        ProtocolFamily family;
                        if( address instanceof Inet4Address ) {
                            group = GROUP4;
                            family = StandardProtocolFamily.INET;
                            if( localIpv4Address == null ) {
                                localIpv4Address = (Inet4Address)address;
                            }
                        } else {
                            group = GROUP6;
                            family = StandardProtocolFamily.INET6;
                            if( localIp6vAddress == null ) {
                                localIp6vAddress = (Inet6Address)address;
                            }
                        }
                        DatagramChannel channel = DatagramChannel.open( family );
                        channel.setOption( StandardSocketOptions.SO_REUSEADDR, Boolean.TRUE );
                        channel.setOption( StandardSocketOptions.IP_MULTICAST_IF, network );
                        channel.setOption( StandardSocketOptions.IP_MULTICAST_TTL, 255 );
                        // A channel must be non-blocking before it can be registered with the
                        // selector.
                        channel.configureBlocking( false );
                        channel.join( group, network );
                        channel.bind( new InetSocketAddress( PORT ) );
                        channel.register( selector, SelectionKey.OP_READ );
                        channels.add( channel );
                    } catch( Exception ex ) {
                        logError( new RuntimeException( "No broadcast was send to address: " + address + " on network interface: " + network, ex ) );
                    }
                }
            }
        }
        // The thread is started only after all channels are registered. As a daemon thread it does
        // not keep the JVM running.
        listeningThread = new Thread( "MulticastDNS listening" ) {
            @Override
            public void run() {
                runListening();
            }
        };
        listeningThread.setDaemon( true );
        listeningThread.start();
    }

    protected abstract void logError( Throwable e );

    private void runListening() {
        try {
            // One 2048-byte buffer is reused for every datagram. receive drops any part of a
            // longer datagram that does not fit.
            byte[] buf = new byte[2048];
            ByteBuffer buffer = ByteBuffer.wrap( buf );
            // Collects the reply to the current datagram and is emptied after sending or on error,
            // so records never carry over into another reply.
            ArrayList<Record> answers = new ArrayList<>();
            while( !closing ) {
                selector.select();
                Iterator<SelectionKey> iterator = selector.selectedKeys().iterator();
                while( iterator.hasNext() ) {
                    SelectionKey key = iterator.next();
                    // Selected keys must be removed by hand, or the same key would be handled
                    // again after the next select.
                    iterator.remove();
                    try {
                    buffer.clear();
                    DatagramChannel channel = (DatagramChannel)key.channel();
                    channel.receive( buffer );
                    Message m = Message.fromByteArray( buf, buffer.position() );
                    for( Question question : m.getQuestions() ) {
                        // Question names are lower-cased and stripped to match publishService
                        // keys; for example "_HTTP._tcp.local." becomes "_http._tcp". Every record
                        // of a matching service is queued, so a type asked twice is queued twice.
                        String serviceName = localName( question.getName().toLowerCase() );
                        List<Record> records = localServiceMap.get( serviceName );
                        if( records != null ) {
                            for( Record record : records ) {
                                answers.add( record );
                            }
                        }
                    }

                    ArrayList<Record> allRecords = new ArrayList<>();
                    allRecords.addAll( m.getAnswers() );
                    allRecords.addAll( m.getAuthoritativeAnswers() );
                    // First pass: a PTR whose owner name in local form has listeners, for example
                    // "_http._tcp.local." with a listener on "_http._tcp", maps the PTR's service
                    // name to that type.
                    for( Record record : allRecords ) {
                        if( record instanceof PtrRecord ) {
                            String serviceName = localName( record.getName() );
                            boolean hasListeners;
                            synchronized( serviceListenerMap ) {
                                hasListeners = serviceListenerMap.containsKey( serviceName );
                            }
                            if( hasListeners ) {
                                pointerMap.put( ( (PtrRecord)record ).getServiceName(), serviceName );
                            }
                        }
                    }
                    for( Record record : allRecords ) {
                        if( record instanceof SrvRecord || record instanceof TxtRecord ) {
                            // Process SRV and TXT only after all PTR records
                            String serviceName = pointerMap.get( record.getName() );
                            // SRV and TXT records whose name no listened PTR has announced are
                            // skipped.
                            if( serviceName == null ) {
                                continue;
                            }
                            Collection<ServiceListener> listeners;
                            synchronized( serviceListenerMap ) {
                                listeners = serviceListenerMap.get( serviceName );
                                if( listeners != null ) {
                                    // Copying under the lock lets the callbacks run without
                                    // holding it, unaffected by listeners added or removed
                                    // meanwhile.
                                    listeners = new ArrayList<>( listeners );
                                }
                            }
                            if( listeners == null ) {
                                continue;
                            }
                            if( record instanceof SrvRecord ) {
                                SrvRecord srvRecord = (SrvRecord)record;
                                for( ServiceListener listener : listeners ) {
                                    listener.onServiceReceived( srvRecord.getName(), srvRecord.getTarget(), srvRecord.getPort() );
                                }
                            } else {
                                TxtRecord txtRecord = (TxtRecord)record;
                                for( ServiceListener listener : listeners ) {
                                    listener.onTextReceived( txtRecord.getName(), txtRecord.getText() );
                                }
                            }
                        }
                    }
                    // A reply is sent only when some question matched. It goes out as an
                    // authoritative response multicast on every channel.
                    if( answers.size() > 0 ) {
                        Message msg = new Message();
                        msg.setFlags( Message.FLAGS_RESPONSE | Message.FLAGS_AUTHORATIVE );
                        msg.addAnswers( answers );
                        send( msg );
                        answers.clear();
                    }
                    } catch( Exception ex ) {
                        // A failure on one datagram drops its pending answers and moves on to the
                        // next key.
                        answers.clear();
                        if( !closing ) {
                            logError( ex );
                        }
                    }
                }
            }
        } catch( Throwable e ) {
            // Errors outside the per-datagram handling, such as select on a closed selector, end
            // the thread.
            if( !closing ) {
                logError( e );
            }
        }
    }

    private static String removeTrailing( String str, String s ) {
        if( str.endsWith( s ) ) {
            return str.substring( 0, str.length() - s.length() );
        }
        return str;
    }

    /**
     * Serializes once and writes the same bytes to each channel. A failure on one channel is
     * logged, and the others still get the message.
     */
    private void send( Message msg ) throws IOException {
        byte[] buf = msg.toByteArray();
        for( DatagramChannel channel : channels ) {
            InetAddress local = ( (InetSocketAddress)channel.getLocalAddress() ).getAddress();
            InetSocketAddress address;
            if( local instanceof Inet4Address ) {
                address = ADDRESS4;
            } else {
                address = ADDRESS6;
            }
            try {
                channel.send( ByteBuffer.wrap( buf ), address );
            } catch( IOException e ) {
                logError( e );
            }
        }
    }

    /**
     * Create or replace a service
     *
     * @param type the type of the service, e.g. "_http._tcp"
     * @param name the name of the service, e.g. "My web site"
     * @param port the port
     * @param txt the text, e.g. "path=index.html"
     * @throws IOException if something goes wrong
     */
    public void publishService( String type, String name, int port, String txt ) throws IOException {

        // Records use the full ".local." name, but the map key is the lower-cased localName form
        // because queries are matched in that form.
        String fullType = globalName( type );
        name = globalName( name );

        // The published set is a PTR from the type to the instance, a PTR listing the type under
        // the DNS-SD service enumeration name, the SRV with port and host, the TXT, and address
        // records where known.
        ArrayList<Record> records = new ArrayList<>();
        records.add( new PtrRecord( fullType, name ) );
        records.add( new PtrRecord( "_services._dns-sd._udp", fullType ) );
        records.add( new SrvRecord( name, 0, 0, port, hostName ) );
        records.add( new TxtRecord( name, txt ) );
        if( localIpv4Address != null ) {
            records.add( new ARecord( hostName, localIpv4Address ) );
        }
        if( localIp6vAddress != null ) {
            records.add( new AAAARecord( hostName, localIp6vAddress ) );
        }
        // Replaces any earlier records for this type, so after publishing two instances of one
        // type only the last is answered.
        localServiceMap.put( localName( type.toLowerCase() ), records );
    }

    /**
     * Request service information
     *
     * @param name the name of the service, e.g. "_http._tcp"
     * @param listener the listener for resolving the service
     * @throws IOException if something goes wrong
     */
    public void queryService( String name, ServiceListener listener ) throws IOException {
        Message msg = new Message();
        msg.getQuestions().add( new Question( globalName( name ), 255, 1 ) ); // Query ANY() on IN context
        // The listener is added before the question is sent, so a response that arrives at once
        // still finds it. Adding the same listener twice makes it called twice per record.
        synchronized( serviceListenerMap ) {
            // Listeners are keyed by the localName form, matching the stripped names of responses.
            Collection<ServiceListener> listeners = serviceListenerMap.get( localName( name ) );
            if( listeners == null ) {
                listeners = new LinkedList<>();
                serviceListenerMap.put( localName( name ), listeners );
            }
            listeners.add( listener );
        }
        send( msg );
    }

    /**
     * Remove a listener
     *
     * @param name the name of the service, e.g. "_http._tcp"
     * @param listener the listener for resolving the service
     */
    public void removeServiceListener( String name, ServiceListener listener ) {
        // Uses the same localName key as queryService, so "_http._tcp" and "_http._tcp.local."
        // reach the same list.
        synchronized( serviceListenerMap ) {
            Collection<ServiceListener> listeners = serviceListenerMap.get( localName( name ) );
            listeners.remove( listener );
        }
    }

    /**
     * Adds a dot and then "local." only where missing. "_http._tcp" becomes "_http._tcp.local.",
     * "host.local" becomes "host.local.", and a name ending in ".local." is unchanged.
     */
    private static String globalName( String name ) {
        if( !name.endsWith( "." ) ) {
            name += ".";
        }
        if( !name.endsWith( ".local." ) ) {
            name += "local.";
        }
        return name;
    }

    /**
     * Strips one trailing dot and then one trailing ".local". For example "_http._tcp.local."
     * gives "_http._tcp", and "_http._tcp" passes through unchanged.
     */
    private static String localName( String name ) {
        return removeTrailing( removeTrailing( name, "." ), ".local" );
    }

    @Override
    public void close() {
        // Closing the selector also wakes a thread that is blocked in select.
        closing = true;
        try {
            selector.close();
            for( DatagramChannel channel : channels ) {
                channel.close();
            }
        } catch( IOException ex ) {
            logError( ex );
        }
    }
}
