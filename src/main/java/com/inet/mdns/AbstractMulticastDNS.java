/*
 * Runs a multicast DNS responder and querier over the standard mDNS group addresses. The
 * constructor opens one non-blocking datagram channel per address on each qualifying interface,
 * joins the matching group and registers every channel with a shared selector. It then starts a
 * daemon thread that runs listen(). publishService stores records that listen() returns when an
 * incoming question names their type, and queryService registers listeners that listen() notifies
 * of SRV and TXT answers, using PTR answers to map service names back to types. close() sets a
 * flag and closes the selector and channels, which ends the listening loop; every error goes to
 * the subclass's logError.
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
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Multicast DNS.
 */
public abstract class AbstractMulticastDNS implements AutoCloseable {

    /**
     * Used both as the local port each channel binds to and as the destination port of every send.
     */
    private static final int PORT = 5353;
    private static final InetAddress ipv4Group;
    private static final InetAddress ipv6Group;
    private static final InetSocketAddress ipv4SocketAddress;
    private static final InetSocketAddress ipv6SocketAddress;

    private Selector selector;
    private List<DatagramChannel> channels = new ArrayList<>();

    private Thread listenThread;
    private boolean closed;

    /**
     * The first IPv4 address found on any qualifying interface, published as the A record for the
     * host; it stays null if no interface has one.
     */
    private Inet4Address ipv4Address;
    private Inet6Address ipv6Address;

    /**
     * Published records per normalized type such as "_http._tcp"; a concurrent map because
     * publishService writes on the caller's thread while listen() reads on the listening thread.
     */
    private ConcurrentHashMap<String, List<Record>> records = new ConcurrentHashMap<>();
    /**
     * Listeners per normalized type; every access synchronizes on this map itself.
     */
    private Map<String, Collection<ServiceListener>> listeners = new HashMap<>();
    /**
     * Maps a service name taken from a received PTR record to that record's normalized owner name;
     * it is filled and read only inside listen().
     */
    private Map<String, String> serviceNames = new HashMap<>();

    private String hostName;

    static {
        // Locals hold the lookups so each static final is assigned exactly once, even when a
        // lookup throws.
        InetAddress groupIPv4 = null;
        InetAddress groupIPv6 = null;
        try {
            groupIPv4 = InetAddress.getByName("224.0.0.251");
            groupIPv6 = InetAddress.getByName("FF02::FB");
        } catch (Throwable e) {
            e.printStackTrace(System.err);
        }
        ipv4Group = groupIPv4;
        ipv6Group = groupIPv6;
        ipv4SocketAddress = new InetSocketAddress(ipv4Group, PORT);
        ipv6SocketAddress = new InetSocketAddress(ipv6Group, PORT);
    }

    /**
     * Create a new mDNS implementation with all network interfaces.
     *
     * @throws IOException if a failure occur on I/O level
     */
    public AbstractMulticastDNS() throws IOException {
        // Used as the SRV target and as the owner name of the A and AAAA records in
        // publishService.
        this.hostName = NetworkFunctions.getLocalHostName();

        // A single selector serves all channels; listen() blocks on it.
        selector = Selector.open();

        Enumeration<NetworkInterface> nifts = NetworkInterface.getNetworkInterfaces();
        while (nifts.hasMoreElements()) {
            NetworkInterface nift = nifts.nextElement();
            Enumeration<InetAddress> addreses = nift.getInetAddresses();
            // Loopback, virtual, down and non-multicast interfaces are skipped entirely, so none
            // of their addresses get a channel.
            if (!nift.isLoopback() && nift.supportsMulticast() && !nift.isVirtual() && nift.isUp()) {
                while (addreses.hasMoreElements()) {
                    InetAddress address = addreses.nextElement();
                    try {
                        InetAddress group;
                        StandardProtocolFamily family;
                        // Any address that is not IPv4 is handled as IPv6, and the channel family
                        // is chosen to match, so joining the group of the same family succeeds.
                        if (address instanceof Inet4Address) {
                            group = ipv4Group;
                            family = StandardProtocolFamily.INET;
                            if (ipv4Address == null) {
                                ipv4Address = (Inet4Address)address;
                            }
                        } else {
                            group = ipv6Group;
                            family = StandardProtocolFamily.INET6;
                            if (ipv6Address == null) {
                                ipv6Address = (Inet6Address)address;
                            }
                        }
                        DatagramChannel channel = DatagramChannel.open(family);
                        channel.setOption(StandardSocketOptions.SO_REUSEADDR, true); //it allows others to bind to the same port
                        channel.setOption(StandardSocketOptions.IP_MULTICAST_IF, nift);
                        channel.setOption(StandardSocketOptions.IP_MULTICAST_TTL, 255);
                        // A channel must be non-blocking before it can be registered with a
                        // selector.
                        channel.configureBlocking(false);
                        channel.join(group, nift);
                        // Binding to the wildcard address on the same port for every channel works
                        // only because SO_REUSEADDR was set before binding.
                        channel.bind(new InetSocketAddress(PORT));
                        channel.register(selector, SelectionKey.OP_READ);
                        channels.add(channel);
                    } catch (Exception ex) {
                        // A failing address is reported and skipped; the loop continues with the
                        // remaining addresses and interfaces.
                        logError(new RuntimeException("No broadcast was send to address: " + address + " on network interface: " + nift, ex));
                    }
                }
            }
        }
        // Started only after all channels are open, so the selector already holds every key; as a
        // daemon thread it does not keep the JVM alive.
        listenThread = new Thread("MulticastDNS listening") {
            @Override
            public void run() {
                listen();
            }
        };
        listenThread.setDaemon(true);
        listenThread.start();
    }

    /**
     * Implemented to deal with errors.
     *
     * @param err the error
     */
    protected abstract void logError(Throwable err);

    /**
     * The loop ends when close() sets the flag and closes the selector; the exception that
     * select() then throws reaches the outer handler, which stays silent because closed is set.
     * Datagrams longer than the 2048-byte buffer are cut off by receive().
     */
    private void listen() {
        try {
            byte[] buffer = new byte[2048];
            ByteBuffer dst = ByteBuffer.wrap(buffer);
            // Shared across packets, so it is cleared after each reply and in the catch block,
            // keeping one packet's answers out of the next reply.
            ArrayList<Record> someAnswers = new ArrayList<>();
            while (!closed) {
                selector.select();
                Set<SelectionKey> keys = selector.selectedKeys();
                // Selected keys are cleared after each pass; receive() on a non-blocking channel
                // with no data leaves the position at 0.
                for (SelectionKey key : keys) {
                    try {
                    dst.clear();
                    DatagramChannel channel = (DatagramChannel)key.channel();
                    channel.receive(dst);
                    // Parses only the received bytes: after receive() the buffer position equals
                    // the datagram length.
                    Message message = Message.fromByteArray(buffer, dst.position());
                    for (Question q : message.getQuestions()) {
                        // Lower-casing and normalizing turn "_HTTP._tcp.local." into "_http._tcp",
                        // the key publishService stores under.
                        String name = q.getName().toLowerCase();
                        name = normalizeName(name);
                        List<Record> list = records.get(name);
                        if (list != null) {
                            for (Record r : list) {
                                someAnswers.add(r);
                            }
                        }
                    }
                    ArrayList<Record> allAnswers = new ArrayList<>();
                    allAnswers.addAll(message.getAnswers());
                    allAnswers.addAll(message.getAuthoritativeAnswers());

                    // PTR mappings are collected in a first pass so that SRV or TXT records placed
                    // before their PTR in the same packet still resolve.
                    for (Record answer : allAnswers) {
                        if (answer instanceof PtrRecord) {
                            serviceNames.put(((PtrRecord)answer).getServiceName(), normalizeName(answer.getName()));
                        }
                    }
                    for (Record answer : allAnswers) {
                        if (answer instanceof SrvRecord || answer instanceof TxtRecord) {
                            String name = serviceNames.get(answer.getName());
                            if (name == null) {
                                continue;
                            }
                            Collection<ServiceListener> collection;
                            // The listener collection is copied under the lock, so callbacks run
                            // without it and may add or remove listeners without disturbing this
                            // iteration.
                            synchronized (listeners) {
                                collection = listeners.get(name);
                                if (collection != null) {
                                    collection = new ArrayList<>(collection);
                                }
                            }
                            if (collection == null) {
                                continue;
                            }
                            if (answer instanceof SrvRecord) {
                                SrvRecord rec = (SrvRecord)answer;
                                for (ServiceListener listener : collection) {
                                    listener.onServiceReceived(rec.getName(), rec.getTarget(), rec.getPort());
                                }
                            } else {
                                TxtRecord rec = (TxtRecord)answer;
                                for (ServiceListener listener : collection) {
                                    listener.onTextReceived(rec.getName(), rec.getText());
                                }
                            }
                        }
                    }
                    // The reply goes out through send(), which writes it on every channel, not
                    // only on the one the question came in on.
                    if (someAnswers.size() > 0) {
                        Message answer = new Message();
                        answer.setFlags(Message.FLAGS_RESPONSE | Message.FLAGS_AUTHORATIVE);
                        answer.addAnswers(someAnswers);
                        send(answer);
                        someAnswers.clear();
                    }
                    } catch (Exception ex) {
                        someAnswers.clear();
                        if (!closed) {
                            logError(ex);
                        }
                    }
                }
                // The selector never removes keys from its selected set itself; without clearing,
                // the same keys would be handled again on the next pass.
                keys.clear();
            }
        } catch (Throwable t) {
            if (!closed) {
                logError(t);
            }
        }
    }

    /**
     * For example ("printer.local", ".local") gives "printer"; a name without the suffix comes
     * back unchanged.
     */
    private static String removeSuffix(String name, String suffix) {
        if (name.endsWith(suffix)) {
            return name.substring(0, name.length() - suffix.length());
        }
        return name;
    }

    /**
     * The family of each channel's bound address picks the IPv4 or IPv6 group as destination; a
     * failed send is logged and the remaining channels are still tried.
     */
    private void send(Message message) throws IOException {
        byte[] data = message.toByteArray();
        for (DatagramChannel channel : channels) {
            InetSocketAddress address;
            if (((InetSocketAddress)channel.getLocalAddress()).getAddress() instanceof Inet4Address) {
                address = ipv4SocketAddress;
            } else {
                address = ipv6SocketAddress;
            }
            try {
                channel.send(ByteBuffer.wrap(data), address);
            } catch (IOException e) {
                logError(e);
            }
        }
    }

    /**
     * Publishes a service in the multicast DNS cloud.
     * @param type is the service type to publish
     * @param name is the printable name of the service
     * @param port  is the port to connect to
     * @param text  is the text information as specified by the service
     * @throws IOException if a failure occur on I/O level
     */
    public void publishService(String type, String name, int port, String text) throws IOException {
        // For example "_http._tcp" becomes "_http._tcp.local." and "My Printer" becomes "My
        // Printer.local.".
        String qualifiedName = qualifyName(type);
        name = qualifyName(name);
        List<Record> list = new ArrayList<>();
        list.add(new PtrRecord(qualifiedName, name));
        // Also lists the type under the service enumeration name, so a query for all service types
        // finds it.
        list.add(new PtrRecord("_services._dns-sd._udp", qualifiedName));
        list.add(new SrvRecord(name, 0, 0, port, hostName));
        list.add(new TxtRecord(name, text));
        // Address records are added only for the families the constructor found an address for.
        if (ipv4Address != null) {
            list.add(new ARecord(hostName, ipv4Address));
        }
        if (ipv6Address != null) {
            list.add(new AAAARecord(hostName, ipv6Address));
        }
        // Keyed by the lower-cased unqualified type, so publishing the same type again replaces its
        // records.
        records.put(normalizeName(type.toLowerCase()), list);
    }

    /**
     * Queries for services of a selected type in the multicast DNS cloud.
     * @param type is the service type to query
     * @param listener the listener which is informed about the received services
     * @throws IOException if a failure occur on I/O level
     */
    public void queryService(String type, ServiceListener listener) throws IOException {
        Message message = new Message();
        message.getQuestions().add(new Question(qualifyName(type), 0xff, 1));
        // The listener is registered before the query is sent, so answers that arrive right after
        // sending are already routed to it.
        synchronized (listeners) {
            Collection<ServiceListener> collection = listeners.get(normalizeName(type));
            if (collection == null) {
                collection = new LinkedList<>();
                listeners.put(normalizeName(type), collection);
            }
            collection.add(listener);
        }
        send(message);
    }

    /**
     * Remove the selected listener.
     *
     * @param type the service type
     * @param listener the listener
     */
    public void removeServiceListener(String type, ServiceListener listener) {
        synchronized (listeners) {
            listeners.get(normalizeName(type)).remove(listener);
        }
    }

    /**
     * Appends a dot if missing, then "local." if missing: "x" gives "x.local.", and "x.local"
     * gives "x.local." without a second suffix.
     */
    private static String qualifyName(String type) {
        if (!type.endsWith(".")) {
            type = type + ".";
        }
        if (!type.endsWith(".local.")) {
            type = type + "local.";
        }
        return type;
    }

    /**
     * Strips a trailing dot, then a trailing ".local": "_http._tcp.local." gives "_http._tcp"; the
     * case of the name is left unchanged.
     */
    private static String normalizeName(String name) {
        return removeSuffix(removeSuffix(name, "."), ".local");
    }

    @Override
    public void close() {
        // The flag is set first so that exceptions thrown in listen() during shutdown are not
        // logged; closing the selector wakes the blocked select().
        closed = true;
        try {
            selector.close();
            for (DatagramChannel channel : channels) {
                channel.close();
            }
        } catch (IOException e) {
            logError(e);
        }
    }
}
