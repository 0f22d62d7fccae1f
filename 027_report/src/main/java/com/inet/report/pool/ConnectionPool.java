/*
 * Pools JDBC connections per data source, where a data source is the combination of driver name,
 * URL and connection properties, and hands out wrapped connections that go back to the pool when
 * released. getConnection resolves a Driver, finds or registers the matching data source, and
 * first tries to reuse a free entry before opening a new one. When maxConnections is non-zero and
 * the data source's list is full, callers wait on lock until release or closeConnection notifies
 * them or the login timeout runs out. Each instance starts a low-priority daemon Timeout thread
 * that closes entries left idle longer than idleTimeout. getInstance returns one shared instance
 * created when the class loads.
 */
package com.inet.report.pool;

import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.ReportViewerSupport;
import com.inet.report.list.HandleList;
import com.inet.report.list.ObjectList;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

public final class ConnectionPool {

    /**
     * Monitor the Timeout thread locks while removing idle entries, so its removals are serialized
     * with the synchronized(this) blocks in getConnection and takeFreeConnection.
     */
    ConnectionPool self = null;

    /**
     * Holds the Timeout threads started by every instance, so interruptAll can reach them; threads
     * are only ever added.
     */
    static Vector threads = new Vector();

    private static final ConnectionPool cp = new ConnectionPool();

    /**
     * Key of the pool: two requests share entries only when driver name, URL and properties all
     * compare equal.
     */
    final class DataSource {
        String driver;
        String url;
        Properties properties;

        DataSource(Engine re, String driver, String url, Properties properties) throws ReportException {
            // A missing password is stored as an empty value so that requests with and without a
            // password key compare equal in sameProperties; this writes into the caller's
            // Properties object.
            if (properties.getProperty("password") == null) {
                properties.put("password", "");
            }
            if (driver == null) {
                throw ReportExceptionFactory.createReportException(re, "PM:PropertyError", "\"driver\"");
            }
            if (url == null) {
                throw ReportExceptionFactory.createReportException(re, "PM:PropertyError", "\"url\"");
            }
            this.driver = driver;
            this.url = url;
            this.properties = properties;
        }

        public boolean equals(Object obj) {
            if (((DataSource)obj).driver.equals(driver) && ((DataSource)obj).url.equals(url) &&
                sameProperties(((DataSource)obj).properties, properties)) {
                return true;
            }
            return false;
        }
    }

    /**
     * Parallel to entryLists: the DataSource at index i owns the PoolEntry list at index i in
     * entryLists. Both lists only grow.
     */
    private ObjectList dataSources = new ObjectList();

    HandleList entryLists = new HandleList();

    final class Timeout implements Runnable {

        Timeout() {
            Thread timeoutThread = new Thread(this, "PoolManager");
            try {
                timeoutThread.setPriority(Thread.MIN_PRIORITY);
            } catch (Exception e) {
                // ignore may not be allowed
            }
            try {
                timeoutThread.setDaemon(true);
            } catch (Exception e) {
                // ignore may not be allowed
            }
            timeoutThread.start();
            threads.add(timeoutThread);
        }

        public void run() {
            // Setting idleTimeout to 0 ends this loop after the next wakeup; setIdleTimeout starts
            // a fresh thread when it goes from 0 back to a positive value.
            while (idleTimeout > 0) {
                for (int i = 0; i < entryLists.size(); i++) {
                    ObjectList dsEntries = entryLists.get(i);
                    for (int j = 0; j < dsEntries.size(); j++) {
                        PoolEntry entry = (PoolEntry)dsEntries.get(j);
                        // Cheap unlocked check first, then a recheck under the monitor, because
                        // getConnection may claim the entry in between. With the default 600000
                        // ms, an entry last used at time T becomes removable once the clock passes
                        // T + 600000.
                        if (!(entry.inUse) && idleTimeout > 0 &&
                            (entry.lastUsed + idleTimeout < System.currentTimeMillis())) {
                            boolean removed = false;
                            synchronized (self) {
                                if (!(entry.inUse) && idleTimeout > 0 &&
                                    (entry.lastUsed + idleTimeout < System.currentTimeMillis())) {
                                    removed = dsEntries.remove(entry);
                                }
                            }
                            // The connection is closed outside the monitor so a slow driver close
                            // does not block callers of getConnection.
                            if (removed) {
                                entry.closeConnection();
                            }
                        }
                    }
                }
                try {
                    // Scans ten times per timeout period: the default 600000 ms gives a 60000 ms
                    // sleep, so an idle entry is closed at most about one tenth of the timeout
                    // after its deadline.
                    Thread.sleep(idleTimeout / 10);
                } catch (InterruptedException ie) {
                    break;
                }
            }
            if (idleTimeout > 0) { // interrupted while the idle timeout is active: close all connections
                for (int i = 0; i < entryLists.size(); i++) {
                    ObjectList dsEntries = entryLists.get(i);
                    for (int j = 0; j < dsEntries.size(); j++) {
                        PoolEntry entry = (PoolEntry)dsEntries.get(j);
                        // This closes entries still in use as well; closeConnection clears inUse
                        // and wakes any waiting getConnection calls.
                        entry.closeConnection();
                    }
                }
            }
        }
    }

    /**
     * Milliseconds getConnection waits for a free slot when the limit is reached; 0 means wait
     * without limit.
     */
    private long loginTimeout = 10000;

    /**
     * Milliseconds an unused entry may stay open; 0 turns idle closing off and lets the Timeout
     * thread end.
     */
    long idleTimeout = 10 * 60 * 1000;

    /**
     * Driver instances cached by class name; only drivers named explicitly in getConnection are
     * stored here.
     */
    private Hashtable drivers = new Hashtable();

    /**
     * Limit on entries per data source, compared against that data source's list size; 0 means no
     * limit.
     */
    private int maxConnections = 0;

    final Object lock = new Object();

    /**
     * Equal sizes plus every key of the first map having an equal value in the second makes the
     * check symmetric. Example: {user=a, password=x} against {user=a} fails on size at once.
     */
    static boolean sameProperties(Hashtable properties1, Hashtable properties2) {
        if (properties1.size() != properties2.size()) {
            return false;
        }
        Enumeration hKeys = properties1.keys();
        while (hKeys.hasMoreElements()) {
            String property = (String)hKeys.nextElement();
            Object obj2 = properties2.get(property);
            if (obj2 == null) {
                return false;
            }
            Object obj1 = properties1.get(property);
            if (!obj1.equals(obj2)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each instance gets its own Timeout thread and its own, separate set of data sources.
     */
    public ConnectionPool() {
        new Timeout();
        self = this;
    }


    public Connection getConnection(Engine re, String driver, String url, Properties properties)
            throws SQLException, ReportException {

        ObjectList dsEntries = null;
        Driver driverObj;
        String driverName;
        try {
            // Without a driver name, DriverManager picks the driver by URL and that driver's class
            // name becomes part of the key; such drivers are not cached.
            if (driver == null) {
                driverObj = DriverManager.getDriver(url);
                driverName = driverObj.getClass().getName();
            } else {
                driverName = driver;
                // Synchronized so two concurrent callers do not both instantiate and store the
                // same driver class.
                synchronized (this) {
                    driverObj = (Driver)drivers.get(driver);
                    if (driverObj == null) {
                        driverObj = (Driver)ReportViewerSupport.loadClassByName(driverName).newInstance();
                        drivers.put(driver, driverObj);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while finding, loading or casting the driver is reported as
            // PM:CannotLoadDriver with the cause attached.
            throw ReportExceptionFactory.createReportExceptionCause(re, "PM:CannotLoadDriver", driver, e);
        }

        DataSource ds = new DataSource(re, driverName, url, properties);
        synchronized (this) {
            // Linear search; the index matches entryLists because both lists are appended together
            // under this monitor.
            for (int i = 0; i < dataSources.size(); i++) {
                if (dataSources.get(i).equals(ds)) {
                    dsEntries = entryLists.get(i);
                    break;
                }
            }
            if (dsEntries == null) {
                dsEntries = new ObjectList();
                dataSources.add(ds);
                entryLists.add(dsEntries);
            }
        }

        // Reusing an idle entry needs no limit check, since it does not add to the list size.
        Connection conn = takeFreeConnection(dsEntries);
        if (conn != null) {
            return conn;
        }
        // A new entry starts as in use, so other callers' takeFreeConnection skips it while it is
        // being opened.
        PoolEntry entry = new PoolEntry();

        if (maxConnections != 0) {
            int listCount;
            synchronized (dsEntries) {
                listCount = dsEntries.size();
            }
            if (maxConnections <= listCount) { // no free connections at the moment
                // step 1, wait for a free connection
                long startTime = System.currentTimeMillis();
                long elapsed = 0;
                synchronized (lock) {
                    // Checking again after taking the lock catches a release whose notifyAll
                    // happened before this thread began to wait.
                    conn = takeFreeConnection(dsEntries);
                    if (conn != null) {
                        return conn;
                    }
                    // maxConnections and the list size are read again each round, since
                    // setMaxConnections or removals by other threads may free a slot.
                    while ((elapsed < loginTimeout || loginTimeout == 0) && maxConnections != 0
                            && maxConnections <= dsEntries.size()) {
                        try {
                            // Waits only for the remaining time: with loginTimeout 10000 and 4000
                            // ms elapsed, the wait is 6000 ms; 0 waits until notified.
                            lock.wait(loginTimeout == 0 ? 0 : loginTimeout - elapsed);
                        } catch (InterruptedException ie) {
                            // wakeup from outside?
                        }
                        conn = takeFreeConnection(dsEntries);
                        if (conn != null) {
                            return conn;
                        }
                        elapsed = System.currentTimeMillis() - startTime;
                    }
                }
            }
            // The message reports seconds, e.g. a loginTimeout of 10000 ms appears as "10 s."; if
            // entries were removed meanwhile, execution falls through and opens a new connection.
            if (maxConnections != 0 && maxConnections <= dsEntries.size()) { // still no free connections
                throw ReportExceptionFactory.createReportException(re, "PM:LoginTimeout", (loginTimeout / 1000) + " s.",
                        new Integer(maxConnections));
            }
        }
        try {
            // The entry is added before connecting so it counts toward the limit while the connect
            // is in progress; on SQLException it is removed again.
            dsEntries.add(entry);
            conn = entry.open(re, ds, driverObj);
        } catch (SQLException e) {
            dsEntries.remove(entry); // connecting failed
            throw e;
        }
        return conn;
    }

    /***
     * Takes a connection from the pool and freezes it for the caller
     * if a free connection is in the pool.
     */
    private Connection takeFreeConnection(ObjectList dsEntries) {
        // The size is read again each round because other threads may remove entries; the check
        // under the monitor guards the get.
        for (int i = 0; i < dsEntries.size(); i++) {
            PoolEntry entry;
            synchronized (this) {
                if (i >= dsEntries.size()) {
                    break;
                }
                entry = (PoolEntry)dsEntries.get(i);
            }
            // The unlocked peek is confirmed under the monitor so only one caller can mark the
            // entry in use.
            if (!(entry.inUse)) {
                synchronized (this) {
                    if (entry.inUse) {
                        continue;
                    }
                    entry.inUse = true;
                    entry.lastUsed = System.currentTimeMillis();
                }
                if (entry.connection == null) { // just in case
                    dsEntries.remove(entry);
                    continue;
                }
                Connection oldConn = entry.connection;
                boolean closed = true;
                try {
                    // If isClosed throws, the connection is treated as closed and the entry is
                    // discarded.
                    closed = oldConn.isClosed();
                } catch (Throwable t) {
                    // ignored
                }
                if (!closed) {
                    // The wrapper carries the entry so the caller's release marks it free again.
                    return new PooledConnection(oldConn, entry);
                }
                try {
                    entry.closeConnection(); // just in case
                } catch (Throwable t) {
                    // ignored
                }
                dsEntries.remove(entry);
            }
        }
        return null;
    }

    /**
     * One physical connection with the flags the pool and the Timeout thread use to decide reuse
     * and expiry.
     */
    final class PoolEntry {
        Connection connection;

        boolean inUse;

        long lastUsed;

        PoolEntry() {
            inUse = true;
            lastUsed = System.currentTimeMillis();
        }

        PooledConnection open(Engine re, DataSource ds, Driver driver) throws SQLException, ReportException {
            // Passes a clone so the driver cannot change the properties stored in the DataSource
            // key.
            connection = driver.connect(ds.url, (Properties)ds.properties.clone());
            // A JDBC driver returns null from connect when it does not accept the URL, reported as
            // PM:InvalidDrvUrl.
            if (connection == null) {
                throw ReportExceptionFactory.createReportException(re, "PM:InvalidDrvUrl", ds.url, driver.toString());
            }
            return new PooledConnection(connection, this);
        }

        /**
         * Closes the connection to the database. Every Throwable gets caught and ignored.
         */
        void closeConnection() {
            try {
                connection.close();
            } catch (Throwable t) {
                // ignored
            }
            // Leaving the connection null lets takeFreeConnection drop the entry should it still
            // be in a list.
            connection = null;

            inUse = false;
            // Wakes the waiting getConnection calls, since a slot or entry may now be free.
            synchronized (lock) { // allow waiting getConnections to have another try.
                lock.notifyAll();
            }
        }

        /**
         * Frees the connection from the client and resets the lastUsed timer
         */
        public void release() {
            // lastUsed is reset so the idle timer counts from the release, not from when the
            // connection was taken.
            inUse = false;
            lastUsed = System.currentTimeMillis();
            synchronized (lock) { // allow waiting getConnections to have another try.
                lock.notifyAll();
            }
        }

    }

    /**
     * Sets the idleTimeout to a new value
     *
     * @param timeout	New idle timeout in seconds
     */
    public synchronized void setIdleTimeout(int timeout) {
        if (timeout < 0) {
            throw new IllegalArgumentException("[Pool Manager] Negative timeout value");
        }
        long old = idleTimeout;
        // Seconds are converted with long arithmetic: 300 becomes 300000 ms.
        idleTimeout = timeout * 1000L;

        // Only a move from 0 needs a new thread, since the previous thread left its loop once
        // idleTimeout became 0.
        if (old == 0 && timeout != 0) {
            new Timeout(); // restart killer
        }
    }

    /**
     * Sets the maxConnections count to a new value
     *
     * @param maxConnections	new maximum Connection count
     */
    public void setMaxConnections(int maxConnections) {
        if (maxConnections < 0) {
            throw new IllegalArgumentException("[Pool Manager] Negative maximum connection count value");
        }
        // Setting 0 lifts the limit; waiting callers see the new value on their next loop check.
        this.maxConnections = maxConnections;
    }

    /**
     * Returns the maximum connection count.
     *
     * @return The maximum connection count
     */
    public int getMaxConnections() {
        return this.maxConnections;
    }

    /**
     * Sets the loginTimeout to a new value
     *
     * @param timeout	New login timeout in seconds
     */
    public void setLoginTimeout(int timeout) {
        if (timeout < 0) {
            throw new IllegalArgumentException("[Pool Manager] Negative login timeout value");
        }
        // Seconds to milliseconds; 0 makes a full pool wait in getConnection until a slot frees.
        loginTimeout = timeout * 1000L;
    }

    /**
     * The one and only ConnectionPool
     *
     * @return	the ConnectionPool
     */
    public static ConnectionPool getInstance() {
        return cp;
    }

    /**
     * Interrupt all threads created by all instances.<br>
     * This is an hard way to end this classes threads. Shutdown all connections themselfs is the best way to go.
     */
    public static synchronized void interruptAll() {
        // An interrupted Timeout thread whose idleTimeout is still positive closes every
        // connection of its pool before ending.
        Iterator threadIterator = threads.iterator();
        while (threadIterator.hasNext()) {
            Thread work = (Thread)threadIterator.next();
            if (work != null) {
                work.interrupt();
            }
        }
    }
}
