package com.inet.report.cache;

import com.inet.report.BaseUtils;
import com.inet.report.ColumnNames;
import com.inet.report.Engine;
import com.inet.report.PropertiesChecker;
import com.inet.report.ReportException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.DatagramPacket;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * 
 * This is a special implementation of the Cache. It identifies the HostID of a
 * Report and is able to get Information from a different Cache.
 */
public class ClusterCache extends Cache implements Runnable {

    private static long waitTimeout = 5 * 60 * 1000;

    // commands to other nodes
    static byte[] CMD_CONNECT = new byte[] { 'a', 4, 0, 0, 0, 0, 0, 0, 0 };

    /** Message sent to all nodes on reset and shutdown. */
    final static byte[] CMD_CLEAR = new byte[] { 'x', 4, 0, 0, 0, 0, 0, 0, 0 };

    /** Message asking a node for the count of its reports. */
    final static byte[] CMD_LIST_REPORTS = new byte[] { 'z', 4, 0, 0, 0, 0, 0, 0, 0 };

    private static byte[] sendBuffer = new byte[8192];

    private static int[] sendState = new int[2];

    private byte[] reportListBuffer = new byte[] { 'r', 4, 0, 0, 0, 0, 0, 0, 0 };

    private static ServerSocket serverSocket;

    private static Hashtable cache2 = new Hashtable(); // new cache

    private static Hashtable oldCache = new Hashtable(); // old cache

    private static ClusterBroadcaster broadcaster = null;

    private static Vector connections = new Vector();

    private Thread thread;

    private static long startTime;

    // status information

    /** Count of key requests not resolved to any cluster node. */
    private int fallbackKeyCount = 0;

    /** Count of key requests. */
    private int keyCount = 0;

    /** Count of page requests not resolved to any cluster node. */
    private int fallbackPageCount = 0;

    /** Counter included in the statistics. */
    protected int statCount = 0;

    /**
     * Creates a cluster cache
     * 
     * @throws IOException
     */
    public ClusterCache() throws IOException {
        super();
        sendBuffer[0] = 'k'; // key
        sendBuffer[1] = 5;
        sendBuffer[2] = 0;
        sendBuffer[3] = 0;
        sendBuffer[4] = 0;

        startServer();

        thread = new Thread(this, "ClusterCache");
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
        reset2();
        startTime = System.currentTimeMillis();
    }

    /**
     * Resets both caches, cancels the waits, notifies all known nodes and
     * starts a new broadcaster.
     * 
     * @throws IOException
     *             in case that the broadcaster could not be created.
     */
    private void reset2() throws IOException {
        // stop the old broadcaster
        if (broadcaster != null) {
            try {
                broadcaster.shutdown();
            } catch (Throwable th) {
                // silent
            }
        }
        cache2.clear();
        oldCache.clear();
        cancelTimedOutWaits(System.currentTimeMillis() + waitTimeout + 1000);

        int max = connections.size() - 1;
        for (int i = max; i > -1; i--) {
            try {
                ClusterConnection con = (ClusterConnection)connections.elementAt(i);
                con.send(CMD_CLEAR, 11, 9, -1, -1);
            } catch (Throwable th) {
                // can happen if the node is no longer available
            }
        }

        // be sure that the above messages are send:
        if (max > -1) {
            try {
                Thread.sleep(500);
            } catch (Throwable th) {
                // ignore
            }
        }

        broadcaster = new ClusterBroadcaster(this);
    }

    /**
     * Handles a broadcast packet from another node.
     */
    protected synchronized void handlePacket(DatagramPacket dp) {
        ClusterConnection con;
        con = findConnection(dp.getAddress().getHostAddress());
        if (con == null) {
            try {
                addConnection(new ClusterConnection(dp, this));
            } catch (Throwable th) {
                BaseUtils.error(th);
            }
        } else {
            con.ping();
        }
    }

    /**
     * Adds a connection and sends the connect message to it.
     * 
     * @param cluster
     * @throws Exception
     */
    protected void addConnection(ClusterConnection cluster) throws Exception {
        connections.addElement(cluster);
        // new connection, send setup info
        if (BaseUtils.isDebug()) {
            BaseUtils.debug("[ClusterCache]addConnectionPair IP adress:" + cluster.address);
        }
        cluster.send(CMD_CONNECT, 4, 9, -1, -1);
    }

    /**
     * Invalidates all cluster connections.
     */
    protected void reset() {
        for (int i = 0; i < connections.size(); i++) {
            ((ClusterConnection)connections.elementAt(i)).invalidate();
        }
    }

    /**
     * Finds a ClusterConnection at the connection List.
     * 
     * @param s
     * @return ClusterConnection or <code>null</code>
     */
    private ClusterConnection findConnection(String s) {

        for (int i = 0; i < connections.size(); i++) {
            ClusterConnection ci = (ClusterConnection)connections.elementAt(i);
            if (s.equals(ci.address)) {
                return ci;
            }
        }
        return null;
    }

    /**
     * Rotates cache.
     */
    protected void rotateCache() {
        // remove old references
        oldCache.clear();

        // move current cache to old cache
        Hashtable h = cache2;
        cache2 = oldCache;
        oldCache = h;
    }

    /**
     * Removes an entry from <code>cache2</code> and <code>oldCache</code>.
     */
    private void removeEntry2(ReportCacheKey key) {
        cache2.remove(key);
        oldCache.remove(key);
    }

    /**
     * Delete all cache entries for the specified file
     * 
     * @param report
     *            Name of file
     */
    private void removeReportEntries(String report) {
        Enumeration e = cache2.keys();
        while (e.hasMoreElements()) {
            ReportCacheKey rc = (ReportCacheKey)e.nextElement();
            if (rc.getReport().equals(report)) {
                cache2.remove(rc);
            }
        }
        e = oldCache.keys();
        while (e.hasMoreElements()) {
            ReportCacheKey rc = (ReportCacheKey)e.nextElement();
            if (rc.getReport().equals(report)) {
                oldCache.remove(rc);
            }
        }
    }

    /**
     * Returns the last known cluster connection for the key. If the cached
     * connection is invalid, <code>null</code> is returned. If no connection is
     * cached, the connected nodes are asked.
     * 
     * @param key
     *            the key to find
     * @return ClusterConnection or <code>null</code>.
     * @throws ReportException
     */
    private ClusterConnection findCachedOwner(ReportCacheKey key) throws ReportException {
        Object obj = cache2.get(key);
        if (obj == null) {
            if ((obj = oldCache.get(key)) != null) {
                // put the value from the old cache to the new cache
                cache2.put(key, obj);
                oldCache.remove(key);
            }
        }
        if (obj != null) {
            ClusterConnection con = (ClusterConnection)obj;
            if (!con.invalid) {
                return con;
            }
            cache2.remove(key);
            return null;
        }
        return selectConnection(key);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ReportCacheKey getKey(Properties p, PropertiesChecker c, Object obj) throws ReportException {
        if (BaseUtils.isDebug()) {
            BaseUtils.debug("[ClusterCacheCache] enter getKey");
        }
        keyCount++;
        ClusterConnection owner = null;
        if (cache == null) {
            throw new ReportException("Cache not available", 666);
        }
        ReportCacheKey key = cache.createKey(p, c, obj);

        if (!cache.exists(key)) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("[ClusterCacheCache] getKey !exists");
            }
            owner = findCachedOwner(key);
            if (owner == null) {
                // no cluster node knows about this entry, so create a new one
                synchronized (this) {
                    // try to select one of the other cluster member
                    owner = selectConnection(key);
                    if (BaseUtils.isDebug()) {
                        BaseUtils.debug("[ClusterCacheCache] owner:" + owner);
                    }
                    if (owner == null) {
                        if (ColumnNames.isClusterLoadBalancing()) {
                            // select cluster node with lowest load
                            int activ = cache.countActiveReports(true);
                            if (BaseUtils.isDebug()) {
                                BaseUtils.debug("[ClusterCacheCache] load:" + activ);
                            }
                            synchronized (connections) {
                                for (int i = 0; i < connections.size(); i++) {
                                    ClusterConnection con = (ClusterConnection)connections.elementAt(i);
                                    if (con.getLoad() < activ) {
                                        owner = con;
                                        activ = con.getLoad();
                                    }
                                }
                            }
                        }
                        if (owner != null) {
                            // notify node for this request
                            owner.send(p, 2, -1, -1, -1);
                        }
                    }
                }
                if (owner == null) {
                    // no other node takes the request, it will be handled local
                    key = createLocalKey(p);
                }
            }
            if (owner != null) {
                cache2.put(key, owner);
            }
        }
        return key;
    }

    /**
     * Creates the key in the local cache.
     * 
     * @param p
     * @return ReportCacheKey
     * @throws ReportException
     */
    protected ReportCacheKey createLocalKey(Properties p) throws ReportException {
        // key is requested by this node
        fallbackKeyCount++;
        return cache.getKey(p, null, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addEngine(Engine engine, ReportCacheKey key) throws ReportException {
        cache.addEngine(engine, key);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    byte[] getPageBytes(ReportCacheKey key, int nPage) throws ReportException {
        return cache.getPageBytes(key, nPage);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean exists(ReportCacheKey key) {
        if (cache.exists(key)) {
            return true;
        }
        try {
            if (findCachedOwner(key) != null) {
                return true;
            }
            try {
                ClusterConnection owner = selectConnection(key);
                if (owner != null) {
                    cache2.put(key, owner);
                    return true;
                }
            } catch (ReportException e) {
                BaseUtils.error(e);
            }
        } catch (ReportException e) {
            return false;
        }
        return false;
    }

    /**
     * Checks only the local cache.
     * 
     * @param key
     */
    protected boolean existsLocally(ReportCacheKey key) {
        return cache.exists(key);
    }

    /**
     * Sends the key to the connected nodes and returns the first connection
     * whose node answers with true.
     * 
     * @param key
     * @return ClusterConnection or <code>null</code> if no node answers with
     *         true.
     * @throws ReportException
     */
    protected synchronized ClusterConnection selectConnection(ReportCacheKey key) throws ReportException {
        ClusterConnection result = null;

        // encode the key
        Object rcArg;

        if (((key.getReport().length() + key.getParameter().length() + key.getFormat().length()) * 2) + 26 < 8192) {
            sendState[0] = -1;
            encodeKey(key, sendBuffer, sendState);
            rcArg = sendBuffer;
        } else {
            rcArg = key;
        }

        // search for the first node that answers with true
        for (int n = 0; n < connections.size(); n++) {
            ClusterConnection con;
            con = (ClusterConnection)connections.elementAt(n);
            try {
                if ((Boolean)con.send(rcArg, 1, sendState[1], -1, -1)) {
                    result = con;
                    break;
                }
            } catch (Throwable th) {
                // ignore
            }
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getPageAndWait(ReportCacheKey key, int nPage, int timeout) throws ReportException {
        ClusterConnection owner = findCachedOwner(key);
        if (owner == null) {
            // this host is responsible for this report
            fallbackPageCount++;
            return cache.getPageAndWait(key, nPage, timeout);
        }
        WaitObject o = findOrCreateWait(-1);
        byte[] result = (byte[])owner.send(key, 3, nPage, -1, o.id);
        if (result != null) {
            o.waiting = false;
            return result;
        }
        o.owner = owner;
        return o.waitForBytes();
    }

    /**
     * Returns the page from memory or requests it to be sent later to the
     * connection.
     * 
     * @param key
     * @param nPage
     * @param con
     * @param releaseKey
     * @return array of byte
     * @throws ReportException
     */
    protected byte[] requestPage(ReportCacheKey key, int nPage, ClusterConnection con, int releaseKey) throws ReportException {
        // try first to get the page in memory. If this succeeded, return the
        // bytes directly.
        byte[] bs = null;
        fallbackPageCount++;
        bs = cache.getPageBytes(key, nPage);
        if (bs == null) {
            // page is not in memory. Use the page request mechanism to send
            // the page later to the requester.
            cache.checkPageReady(new ClusterRequest(key, nPage, con, 1, releaseKey, -1, -1));
        }
        return bs;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getGroupTreeAndWait(ReportCacheKey key, int start, int max, int timeout) throws ReportException {
        ClusterConnection owner = findCachedOwner(key);
        if (owner == null) {
            // this host is responsible for this report
            return cache.getGroupTreeAndWait(key, start, max, timeout);
        }
        WaitObject o = findOrCreateWait(-1);
        byte[] obj = (byte[])owner.send(key, 6, start, max, o.id);
        if (obj != null) {
            o.waiting = false;
            return obj;
        }
        o.owner = owner;
        return o.waitForBytes();
    }

    /**
     * Returns the group tree or requests it to be sent later to the connection.
     * 
     * @param key
     * @param start
     * @param max
     * @param con
     * @param releaseKey
     * @return array of byte
     * @throws ReportException
     */
    protected byte[] requestGroupTree(ReportCacheKey key, int start, int max, ClusterConnection con, int releaseKey) throws ReportException {
        byte[] bs = null;
        if (cache.isFinished(key)) {
            // the report is finished, return the treedata
            bs = cache.getGroupTreeAndWait(key, start, max);
        } else {
            // the report is currently running, request the treedata when ready
            cache.checkPageReady(new ClusterRequest(key, 0, con, 2, releaseKey, start, max));
        }
        return bs;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPageCountAndWait(ReportCacheKey key, int timeout) throws ReportException {
        ClusterConnection owner = findCachedOwner(key);
        if (owner == null) {
            // this host is responsible for this report
            return cache.getPageCountAndWait(key);
        }
        WaitObject o = findOrCreateWait(-1);
        Integer result = (Integer)owner.send(key, 7, 1, -1, o.id);
        if (result != null) {
            o.waiting = false;
            return result.intValue();
        }
        o.owner = owner;
        return o.waitForInt();
    }

    /**
     * Returns the page count or requests it to be sent later to the
     * connection.
     * 
     * @param key
     * @param con
     * @return int
     * @throws ReportException
     */
    protected int requestPageCount(ReportCacheKey key, ClusterConnection con, int releaseKey) throws ReportException {
        int pages = -666;
        if (cache.isFinished(key)) {
            // the report is finished, return the page count
            pages = cache.getPageCountAndWait(key);
        } else {
            // the report is currently running, request the page count when
            // ready
            cache.checkPageReady(new ClusterRequest(key, 0, con, 4, releaseKey, -1, -1));
        }
        return pages;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getTotalPageSizeAndWait(ReportCacheKey key, int timeout) throws ReportException {
        ClusterConnection owner = findCachedOwner(key);
        if (owner == null) {
            // this host is responsible for this report
            return cache.getTotalPageSizeAndWait(key, timeout);
        }
        WaitObject o = findOrCreateWait(-1);
        Integer result = (Integer)owner.send(key, 7, 2, -1, o.id);
        if (result != null) {
            o.waiting = false;
            return result.intValue();
        }
        o.owner = owner;
        return o.waitForInt();
    }

    /**
     * Returns the total page size or requests it to be sent later to the
     * connection.
     * 
     * @param key
     * @param con
     * @return int
     * @throws ReportException
     */
    protected int requestTotalPageSize(ReportCacheKey key, ClusterConnection con, int releaseKey) throws ReportException {
        int pages = -666;
        if (cache.isFinished(key)) {
            // the report is finished, return the page size
            pages = cache.getTotalPageSizeAndWait(key);
        } else {
            // the report is currently running, request the page size when
            // ready
            cache.checkPageReady(new ClusterRequest(key, 0, con, 3, releaseKey, -1, -1));
        }
        return pages;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void lock(ReportCacheKey key) throws ReportException {
        ClusterConnection owner = findCachedOwner(key);
        if (owner == null) {
            // lock on the local node
            cache.lock(key);
        } else {
            // lock on the other node
            owner.send(key, 7, 3, -1, -666);
        }
    }

    /**
     * Locks the key in the local cache.
     * 
     * @param key
     * @throws ReportException
     */
    protected void lockLocally(ReportCacheKey key) throws ReportException {
        cache.lock(key);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void unlock(ReportCacheKey key) throws ReportException {
        ClusterConnection owner = findCachedOwner(key);
        if (owner == null) {
            // unlock on the local node
            cache.unlock(key);
        } else {
            // unlock on the other node
            owner.send(key, 7, 4, -1, -666);
        }
    }

    protected void unlockLocally(ReportCacheKey key) throws ReportException {
        cache.unlock(key);
    }

    /**
     * write report key value to byte array
     * 
     * @param key
     * @param send
     * @param offset
     */
    protected static void encodeKey(ReportCacheKey key, byte[] send, int[] offset) {

        offset[1] = 0;

        // write the schedule flag
        if (key.isRequestScheduleInProcessReport()) {
            send[5] = 't';
        } else {
            send[5] = 'f';
        }

        // get the next prop for writing

        if (offset[0] == -1) { // write file name
            offset[1] = writeString(send, key.getReport(), 6);
            offset[0] = 0;
        }
        if (offset[0] > -1) {
            String s = key.getParameter();
            if (offset[0] == 0) {
                writeInt(s.length(), send, offset[1]);
                offset[1] += 4;
            }
            for (int i = offset[0]; i < s.length(); i++) {
                if (8192 - offset[1] <= 2) {
                    offset[0] = i;
                    return;
                }
                send[offset[1]++] = (byte)s.charAt(i);
                send[offset[1]++] = (byte)(s.charAt(i) >> 8);
            }
            offset[0] = -2;
        }
        String s = key.getFormat();

        if (offset[0] == -2 && 8192 - (offset[1] + 4 + s.length() * 2) > 0) {
            offset[1] = writeString(send, s, offset[1]);
            offset[0] = -3;
        }
        if (offset[0] == -3 && 8192 - offset[1] > 8) {
            writeLong(key.getVGen(), send, offset[1]);
            offset[1] += 8;
            offset[0] = -6;
        }
    }

    /**
     * Remove a cluster connection.
     * 
     * @param cluster
     *            to remove.
     */
    protected void removeConnection(ClusterConnection cluster) {
        try {
            if (!connections.remove(cluster)) {
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug("[ClusterCache]could not remove Cluster Connection IP adress:" + cluster.address);
                }
            }
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("[ClusterCache]remove Cluster Connection IP adress:" + cluster.address);
            }

            // release the entries of the removed connection
            purgeConnection(cluster);

            // cancel all waits for this connection
            cancelWaitsFor(cluster);

        } catch (Throwable th) {
            BaseUtils.error(th);
        }
    }

    /**
     * Removes all cached entries for the connection.
     * 
     * @param cluster
     *            to remove.
     */
    protected void purgeConnection(ClusterConnection cluster) {
        removeFromTable(cache2, cluster);
        removeFromTable(oldCache, cluster);
    }

    /**
     * removes all values from table
     *
     * @param table
     *            Hashtable
     * @param con
     *            value to remove
     */
    private static void removeFromTable(Hashtable table, ClusterConnection con) {

        Enumeration e = table.keys();
        while (e.hasMoreElements()) {
            Object key = e.nextElement();
            if (con == table.get(key)) {
                table.remove(key);

            }
        }
    }

    /** Whether the server socket loop keeps running. */
    volatile boolean running = true;

    /**
     * Accepts connections from other nodes on the server socket.
     */
    public void run() {
        try {
            while (running) {
                Socket s = serverSocket.accept();
                try {
                    ClusterConnection con = findConnection(s.getInetAddress().getHostAddress());
                    if (con == null) {
                        addConnection(new ClusterConnection(s, this));
                    } else {
                        con.setSocket(s);
                    }
                } catch (Throwable th) {
                    BaseUtils.error(th);
                }
            }
        } catch (Exception ioe) {
            if (running) {
                BaseUtils.error(ioe);
            }
        }
    }

    /**
     * Starts our server socket
     */
    private void startServer() {
        int port = ColumnNames.getClusterPort() + 1;
        while (port < 65000) {
            try {
                // select the first free port
                serverSocket = new ServerSocket(port);
                break;
            } catch (IOException ex) {
                // failed to bind the server socket at this port
            }
            port++;
        }
        // store the usable port in the connect message
        writeInt(port, CMD_CONNECT, 5);
    }

    /**
     * Returns a byte message with usefull information.
     * 
     * @return byte[]
     */
    protected byte[] createStats() {
        byte[] result = new byte[4 * 10];
        writeLong(startTime, result, 0 * 4);
        writeInt(connections.size(), result, 2 * 4);
        writeInt(ClusterConnection.createdCount - connections.size(), result, 3 * 4);
        writeInt(cache.countActiveReports(false), result, 4 * 4);
        writeInt(Cache.maxActiveCount, result, 5 * 4);
        writeInt(keyCount, result, 6 * 4);
        writeInt(fallbackKeyCount, result, 7 * 4);
        writeInt(fallbackPageCount, result, 8 * 4);
        writeInt(statCount, result, 9 * 4);
        return result;
    }

    /**
     * Convert byte to a Int value.
     * 
     * @param packet
     *            message from one cluster node
     * @return the value from the packet
     */
    protected synchronized int readResponseInt(byte[] packet) {
        return readInt(packet, 5);
    }

    /**
     * Convert byte value to a Int value.
     *
     * @param packet
     *            message from one cluster node
     * @param index
     *            of integer value
     * @return the value from the packet
     */
    protected static int readInt(byte[] packet, int index) {
        return (packet[index++] & 255) + ((packet[index++] & 255) << 8) + ((packet[index++] & 255) << 16) + (packet[index] << 24);
    }

    /**
     * write the specified int in a byte array
     * 
     * @param data
     * @param out
     * @param offset
     */
    protected static void writeInt(int data, byte[] out, int offset) {

        out[offset++] = (byte)(data);
        out[offset++] = (byte)(data >> 8);
        out[offset++] = (byte)(data >> 16);
        out[offset] = (byte)(data >> 24);

    }

    /**
     * Convert byte value to a Long value.
     * 
     * @param packet
     *            message from one cluster node
     * @param index
     *            of long value
     * @return the value from the packet
     */
    protected static long readLong(byte[] packet, int index) {
        return (packet[index++] & 0xffL) + ((packet[index++] & 0xffL) << 8) + ((packet[index++] & 0xffL) << 16) + ((packet[index++] & 0xffL) << 24) + ((packet[index++] & 0xffL) << 32)
                + ((packet[index++] & 0xffL) << 40) + ((packet[index++] & 0xffL) << 48) + ((long)packet[index] << 56);
    }

    /**
     * write the specified long to a byte array
     * 
     * @param data
     * @param out
     * @param offset
     */
    private static void writeLong(long data, byte[] out, int offset) {
        out[offset++] = (byte)(data);
        out[offset++] = (byte)(data >> 8);
        out[offset++] = (byte)(data >> 16);
        out[offset++] = (byte)(data >> 24);
        out[offset++] = (byte)(data >> 32);
        out[offset++] = (byte)(data >> 40);
        out[offset++] = (byte)(data >> 48);
        out[offset] = (byte)(data >> 56);
    }

    /**
     * write the specified string to the array at offset
     * 
     * @param out
     *            the byte array to write to
     * @param data
     *            the data of string
     * @param offset
     *            the positions to insert the string
     * @return the new offset after the string
     */
    protected static int writeString(byte[] out, String data, int offset) {

        if (data == null) {
            // a null string is stored with length 0
            writeInt(0, out, offset);
            return offset + 4;
        }

        writeInt(data.length(), out, offset);
        offset += 4;
        for (int i = 0; i < data.length(); i++) {
            out[offset++] = (byte)(data.charAt(i));
            out[offset++] = (byte)(data.charAt(i) >> 8);
        }
        return offset;
    }

    /**
     * Cancels all waits for a closed connection.
     * 
     * @param cluster
     *            connection
     */
    protected void cancelWaitsFor(ClusterConnection cluster) {
        WaitObject w = waitList;
        while (w != null) {
            if (w.owner == cluster) {
                w.timeOut();
            }
            w = w.next;
        }
    }

    /**
     * Timeout waits which are over time
     * 
     * @param millis
     *            time to compare the start time of the waits with.
     */
    protected void cancelTimedOutWaits(long millis) {
        WaitObject w = waitList;
        while (w != null) {
            if (w.waiting && w.startTime + waitTimeout < millis) {
                w.timeOut();
            }
            w = w.next;
        }
    }

    /**
     * Delivers a message from a cluster node to the task.
     * 
     * @param waitID
     *            of the linked task mechanism
     * @param returnType
     *            integer, bytes or error
     * @param datas
     *            the return value
     * @param ints
     *            the return value
     */
    protected void deliverResponse(int waitID, int returnType, byte[] datas, int ints) {
        WaitObject w = findOrCreateWait(waitID);
        if (w == null) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("[ClusterCache]Prozess not found. wait ID" + waitID);
            }
        } else {
            if (returnType == 1) {
                w.setIntResult(ints);
            } else if (returnType == 2) {
                w.setBytesResult(datas);
            } else {
                w.setError(datas);
            }
        }
    }

    /**
     * Finds a wait object or create a new one if id is -1
     * 
     * @param id
     *            the wait object process id
     * @return WaitObject
     */
    private synchronized WaitObject findOrCreateWait(int id) {

        WaitObject w = waitList;
        if (id == -1) {
            if (w == null) {
                // complete list is empty, add first
                waitList = new WaitObject();
                return waitList;
            } else {
                while (w != null) {
                    if (w.next == null) {
                        break;
                    }
                    if (w.tryReuse()) {
                        return w;
                    }
                    w = w.next;
                }
                if (w.tryReuse()) {
                    return w;
                }
                w.next = new WaitObject();
                return w.next;
            }
        } else {
            while (w != null) {
                if (w.id == id) {
                    break;
                }
                w = w.next;
            }
            return w;
        }
    }

    /**
     * Creates a stream for an error message that resolves only exception, core and own classes;
     * subclasses of ReportException carry own fields, such as the text range of a formula error.
     */
    static ObjectInputStream createErrorStream(byte[] bytes) throws IOException {
        return new ObjectInputStream(new ByteArrayInputStream(bytes)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                Class<?> c = super.resolveClass(desc);
                Class<?> t = c;
                while (t.isArray()) {
                    t = t.getComponentType();
                }
                String name = t.getName();
                if (t.isPrimitive() || Throwable.class.isAssignableFrom(t) || name.startsWith("java.lang.") || name.startsWith("java.util.") || name.startsWith("com.inet.")) {
                    return c;
                }
                throw new InvalidClassException(name, "class not allowed");
            }
        };
    }

    /** Start of wait list. */
    private static WaitObject waitList = null;

    /** Counter for all waits. */
    static int waitCounter = 0;

    /**
     * A wait object is used to wait for requested values from the cluster nodes.
     * It has its own ID and a linked task who called it. 
     */
    class WaitObject {
        /** Next wait object in list */
        WaitObject next = null;

        /** Start time of request. */
        long startTime;

        /** ID of task. */
        int id;

        /** Cluster connection of task */
        ClusterConnection owner;

        /** Integer result value od task. */
        int intResult;

        /** Bytes result value od task. */
        byte[] bytesResult;

        /** Flag whereas waiting or reuse value. */
        boolean waiting = true;

        /** Flag whether a response was delivered. */
        boolean done = false;

        /** error message of wait. */
        ReportException error = null;

        /**
         * Creates a wait object instance for the task mechanism.
         */
        WaitObject() {
            startTime = System.currentTimeMillis();
            id = ++ClusterCache.waitCounter;
        }

        /**
         * Checks if this waitObject can be used for another task.
         * 
         * @return true, id object available.
         */
        boolean tryReuse() {
            if (!waiting) {
                waiting = true;
                done = false;
                startTime = System.currentTimeMillis();
                return true;
            }
            return false;
        }

        /**
         * Method to wait for integer result from cluster node
         * 
         * @return result from node as int
         * @throws ReportException
         *             if a error message occurred.
         */
        int waitForInt() throws ReportException {
            try {
                synchronized (this) {
                    while (!done) {
                        wait();
                    }
                    done = false;
                }
            } catch (Exception e) {
                BaseUtils.error(e);
            }
            this.waiting = false;
            if (error != null) {
                ReportException e = error;
                error = null;
                throw e;
            }
            return intResult;
        }

        /**
         * Method to wait for bytes result from cluster node.
         * 
         * @return result from node as byte[]
         * @throws ReportException
         *             if a error message occurred.
         */
        byte[] waitForBytes() throws ReportException {
            try {
                synchronized (this) {
                    while (!done) {
                        wait();
                    }
                    done = false;
                }
            } catch (Exception e) {
                BaseUtils.error(e);
            }
            this.waiting = false;
            if (error != null) {
                ReportException e = error;
                error = null;
                throw e;
            }
            return bytesResult;
        }

        /**
         * Set the response result for this task.
         * 
         * @param ints
         *            result from other cluster node.
         */
        void setIntResult(int ints) {
            this.intResult = ints;
            try {
                synchronized (this) {
                    done = true;
                    notify();
                }
            } catch (Throwable th1) {
                BaseUtils.error(th1);
            }
        }

        /**
         * Set the response byte[] result for this task.
         * 
         * @param bytes
         *            result from other cluster node.
         */
        void setBytesResult(byte[] bytes) {
            this.bytesResult = bytes;
            try {
                synchronized (this) {
                    done = true;
                    notify();
                }
            } catch (Throwable th1) {
                BaseUtils.error(th1);
            }
        }

        /**
         * The wait object runs into a timeout and notify a exception for the task.
         */
        void timeOut() {
            error = new TimeoutException();
            waiting = false;
            try {
                synchronized (this) {
                    done = true;
                    notify();
                }
            } catch (Throwable th1) {
                BaseUtils.error(th1);
            }
        }

        /**
         * notify the task about an error.
         * 
         * @param bytes
         *            error message from the cluster node.
         */
        void setError(byte[] bytes) {
            try {
                error = (ReportException)createErrorStream(bytes).readObject();
            } catch (Throwable th) {
                BaseUtils.error(th);
                if (th.getMessage() == null) {
                    error = new ReportException(th.toString(), 0);
                } else {
                    error = new ReportException(th.getMessage(), 0);
                }
            }
            try {
                synchronized (this) {
                    done = true;
                    notify();
                }
            } catch (Throwable th1) {
                BaseUtils.error(th1);
            }
        }

    }

    /**
     * Disposes this entry by forwarding to the concrete cache.
     */
    @Override
    void disposeEntry(CacheEntry entry) {
        cache.disposeEntry(entry);
    }

    /*****************************
     * following from Cache: *****************************/

    @Override
    public void delete(String fileName) throws ReportException {
        // remove the report locally
        removeReportFromCache(fileName);

        // remove file in all other nodes
        int length = fileName.length() * 2 + 9; // 1 command + 4 int + 4 length + chars
        byte[] data = new byte[length];

        // set the command
        data[0] = 's';
        writeInt(0, data, 1);
        // write report name
        writeString(data, fileName, 5);

        for (int i = 0; i < connections.size(); i++) {
            ((ClusterConnection)connections.elementAt(i)).send(data, 12, length, -666, -666);
        }
    }

    /**
     * Removes all cache entries for the report.
     * 
     * @param fileName
     *            name of report.
     * @throws ReportException
     */
    protected void removeReportFromCache(String fileName) throws ReportException {
        // remove the associations to cluster nodes
        removeReportEntries(fileName);

        // delete this file in underlying cache
        cache.delete(fileName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void delete(ReportCacheKey key) throws ReportException {
        deleteLocally(key);

        // remove report in all other nodes
        for (int i = 0; i < connections.size(); i++) {
            ((ClusterConnection)connections.elementAt(i)).send(key, 7, 6, -1, -666);
        }
    }

    /**
     * Deletes the key locally.
     * 
     * @param key
     * @throws ReportException
     */
    protected void deleteLocally(ReportCacheKey key) throws ReportException {
        // delete this entry from memory
        removeEntry2(key);
        // now disconnect this entry from the underlaying containers
        cache.delete(key);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSchedule(ReportCacheKey key, boolean active) throws ReportException {

        ClusterConnection owner = findCachedOwner(key);
        if (owner == null) {
            // possibly a new key on the local node
            cache.setSchedule(key, active);
        } else {
            // notify other node
            owner.send(key, 7, 7, -1, active ? 1 : 0);
        }
    }

    /**
     * Sets the schedule flag in the local cache.
     * 
     * @param key
     *            report request
     * @param active
     *            if is set true
     * @throws ReportException
     */
    protected void setScheduleLocally(ReportCacheKey key, boolean active) throws ReportException {

        cache.setSchedule(key, active);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFinished(ReportCacheKey key) throws ReportException {
        ClusterConnection owner = findCachedOwner(key);
        if (owner != null) {
            return (Boolean)owner.send(key, 7, 5, -1, -666);
        }
        return cache.isFinished(key);
    }

    /**
     * Checks the local cache.
     * 
     * @param key
     * @return true if is finished locally
     * @throws ReportException
     */
    protected boolean isFinishedLocally(ReportCacheKey key) throws ReportException {
        return cache.isFinished(key);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFinishWrittenToStore(ReportCacheKey key) throws ReportException {
        ClusterConnection owner = findCachedOwner(key);
        if (owner != null) {
            return (Boolean)owner.send(key, 7, 8, -1, -666);
        }
        return cache.isFinishWrittenToStore(key);
    }

    /**
     * Checks the local cache.
     * 
     * @param key
     * @return true if the finish is written to the store locally
     * @throws ReportException
     */
    protected boolean isFinishWrittenLocally(ReportCacheKey key) throws ReportException {
        return cache.isFinishWrittenToStore(key);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isScheduleReport(ReportCacheKey key) throws ReportException {
        ClusterConnection owner = findCachedOwner(key);
        if (owner != null) {
            return (Boolean)owner.send(key, 7, 9, -1, -666);
        }
        return cache.isScheduleReport(key);
    }

    /**
     * Checks the local cache.
     * 
     * @param key
     * @return true if is scheduled locally
     * @throws ReportException
     */
    protected boolean isScheduleLocally(ReportCacheKey key) throws ReportException {
        return cache.isScheduleReport(key);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFailedReport(ReportCacheKey key) throws ReportException {
        ClusterConnection owner = findCachedOwner(key);
        if (owner != null) {
            return (Boolean)owner.send(key, 7, 10, -1, -666);
        }
        return cache.isFailedReport(key);
    }

    /**
     * Checks the local cache.
     * 
     * @param key
     * @return true if is failed
     * @throws ReportException
     */
    protected boolean isFailedLocally(ReportCacheKey key) throws ReportException {
        return cache.isFailedReport(key);
    }

    /**
     * Stops the broadcaster and the server socket and notifies all nodes.
     */
    void shutdown() {
        if (broadcaster != null) {
            try {
                broadcaster.shutdown();
            } catch (Throwable th) {
                // silent
            }
        }
        if (serverSocket != null) {
            running = false;
            try {
                serverSocket.close();
            } catch (Throwable th) {
                // silent
            }
        }

        for (int i = connections.size(); i > -1; i--) {
            try {
                ClusterConnection con = (ClusterConnection)connections.elementAt(i);
                con.send(CMD_CLEAR, 11, 9, 0, -1);
            } catch (Throwable th) {
                // can happen if the node is no longer available
            }
        }
    }

    /**
     * The report keys which should be returned by <code>nextReport</code>.
     */
    ReportCacheKey[] reports;

    /**
     * Loads the report keys of the local cache.
     */
    protected int loadReportKeys() throws ReportException {
        reports = cache.getReports();
        return reports.length;
    }

    /**
     * Returns the loaded report key at the index.
     */
    protected ReportCacheKey nextReport(int index) {
        ReportCacheKey rc = reports[index];
        if (index == reports.length - 1) {
            // all keys accessed, so free the holder
            reports = null;
        }
        return rc;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ReportCacheKey[] getReports() throws ReportException {
        Vector vector = new Vector();
        ReportCacheKey[] rcs = cache.getReports();
        for (int i = 0; i < rcs.length; i++) {
            vector.add(rcs[i]);
        }
        for (int i = 0; i < connections.size(); i++) {
            ClusterConnection con = (ClusterConnection)connections.elementAt(i);
            try {
                int reports2 = (Integer)con.send(CMD_LIST_REPORTS, 13, 9, -1, -1);
                for (int k = 0; k < reports2; k++) {
                    // write report number
                    writeInt(k, reportListBuffer, 5);
                    Object rc = con.send(reportListBuffer, 14, 9, k, -1);
                    // add only keys not yet in the vector
                    if (!vector.contains(rc)) {
                        vector.addElement(rc);
                    }
                }
            } catch (Throwable th) {
                BaseUtils.error(th);
            }
        }
        ReportCacheKey[] reports3 = new ReportCacheKey[vector.size()];
        for (int i = 0; i < reports3.length; i++) {
            reports3[i] = (ReportCacheKey)vector.elementAt(i);
        }
        return reports3;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    boolean isWriterIdle() {
        return true;
    }

}
