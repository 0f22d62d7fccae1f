package com.inet.report.pool;

import com.inet.classloader.LoaderUtils;

import com.inet.lib.list.ObjectList;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.i18n.ErrorCode;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Pool connection objects for reuse. Connection objects are pooled based on the database driver and the connection
 * parameters (connect string and connect properties).
 * <p>
 * Pooled connections are kept in an open state and can be reused multiple times (if open time is not limited). A pool
 * timeout can be set which closes and deregisters all idle connections objects.
 * <p>
 * Active connections can be limited to a maximum number. If this maximum is reached no new connections are created but
 * an existing idle connection would be reused or a new connection request waits for one of the created connections to
 * become idle.
 * <p>
 * A connection request fails immediately with the previous error if a connection with the same parameters has
 * failed within the last 30 seconds.
 * 
 */
public class DefaultConnectionPool implements ConnectionPool {

    /**
     * Static, so shared by every pool instance: shutdown on any instance interrupts every reaper
     * started so far. Threads are never removed.
     */
    private static Vector<Thread> threads = new Vector<Thread>();
    /**
     * Only grows; index i here matches index i of pooledLists, and both are extended together
     * under this pool's lock.
     */
    private ObjectList connectionKeys = new ObjectList();
    // each list holds the PoolEntry objects for the ConnectionKey at the same index in connectionKeys
    private ArrayList<ObjectList> pooledLists = new ArrayList<ObjectList>();

    private Hashtable<String, Driver> drivers = new Hashtable<String, Driver>();
    /**
     * Idle timeout, 600000 ms = 10 minutes. 0 disables reaping and ends the reaper loop.
     */
    private long poolTimeoutMillis = 600000;
    private int maxConnectionCount = 0;
    /**
     * 10000 ms = 10 s to wait for a free connection at the limit; 0 waits without limit.
     */
    private long loginTimeoutMillis = 10000;
    private final Object waitLock = new Object();
    private IdleConnectionReaper reaper = new IdleConnectionReaper();

    // Rule: never lock on a PoolEntry! But lock on the list if you need the lock.

    private static boolean propertiesEqual(Properties p1, Properties p2) {
        if (p1.size() != p2.size()) {
            return false;
        }

        String key;
        Object val1, val2;
        Enumeration keys = p1.keys();
        while (keys.hasMoreElements()) {
            key = (String)keys.nextElement();
            val2 = p2.get(key);
            if (val2 == null) {
                return false; // p2 does not have this key
            }
            val1 = p1.get(key);
            if (!val1.equals(val2)) {
                return false;
            }
        }
        return true; // properties are equal
    }

    @Override
    public Connection getConnection(String driverClassName, String url, Properties connectionProperties)
            throws SQLException, ReportException {
        ObjectList cpList = null;
        Driver drv;

        /* Get the driver */
        try {
            // DriverManager picks a registered driver accepting the url; its class name becomes
            // part of the pool key.
            if (driverClassName == null) {
                // try to find driver name by url
                drv = DriverManager.getDriver(url);
                driverClassName = drv.getClass().getName();
            } else {
                synchronized (this) {
                    // load the driver class, if not already loaded
                    drv = drivers.get(driverClassName);
                    if (drv == null) {
                        try {
                            drv = (Driver)LoaderUtils.classForName(driverClassName).newInstance();
                        } catch (ClassNotFoundException e) {
                            // Fall back to the ODBC driver if the JDBC-ODBC bridge is not available
                            if (!driverClassName.equals("sun.jdbc.odbc.JdbcOdbcDriver")) {
                                throw e;
                            }
                            if (BaseUtils.isDebug()) {
                                BaseUtils.debug(e);
                            }
                            drv = (Driver)LoaderUtils.classForName("com.inet.odbc.OdbcDriver").newInstance();
                        }
                        // Cached under the requested name, so a fallback driver is found directly
                        // next time.
                        drivers.put(driverClassName, drv);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure finding or loading the driver, including a url no registered driver
            // accepts, is reported as PM_CannotLoadDriver.
            throw ReportExceptionFactory.createReportExceptionWithCause(
                    e, ErrorCode.PM_CannotLoadDriver, new Object[] {driverClassName});
        }
        // Find the index of already existing connector objects
        ConnectionKey ck = new ConnectionKey(driverClassName, url, connectionProperties);

        // Lookup and registration share one lock, so threads with equal keys share one list.
        synchronized (this) {
            for (int i = 0; i < connectionKeys.size(); i++) {
                if (connectionKeys.elementAt(i).equals(ck)) {
                    cpList = pooledLists.get(i);
                    break;
                }
            }
            if (cpList == null) {
                cpList = new ObjectList();
                connectionKeys.addElement(ck);
                pooledLists.add(cpList);
            }
        }
        Connection con = findIdleConnection(cpList);
        if (con != null) {
            return con;
        }
        // Create a new connection object
        PoolEntry ce = new PoolEntry();
        // The limit counts entries of this key only, idle and in use alike.
        if (maxConnectionCount != 0) {
            // check number of active connections
            int activeConnections = 0;
            synchronized (cpList) {
                activeConnections = cpList.size();
                if (maxConnectionCount > activeConnections) {
                    cpList.addElement(ce);
                }
            }
            if (maxConnectionCount <= activeConnections) {
                // No more new connections allowed
                long waitStart = System.currentTimeMillis();
                long currentWaitTime = 0;
                synchronized (waitLock) {
                    // Ends when the login timeout has elapsed; with 0 it ends only through a break
                    // or a return.
                    while (currentWaitTime < loginTimeoutMillis || loginTimeoutMillis == 0) {
                        if (maxConnectionCount == 0) {
                            // No connection limit. Do not wait.
                            break;
                        }
                        synchronized (cpList) {
                            if (maxConnectionCount > cpList.size()) {
                                // Do no longer wait
                                cpList.addElement(ce);
                                break;
                            }
                        }
                        con = findIdleConnection(cpList);
                        if (con != null) {
                            return con;
                        }
                        // Waits the remaining time, e.g. timeout 10000 ms after 4000 ms waited
                        // gives 6000 ms. Woken by a released or closed entry; an interrupt just
                        // rechecks.
                        try {
                            // Wait for a free connection
                            waitLock.wait(loginTimeoutMillis == 0 ? 0 : loginTimeoutMillis - currentWaitTime);
                        } catch (InterruptedException e) {
                            // wait() can be interrupted
                        }
                        // Is there an idle connection?
                        con = findIdleConnection(cpList);
                        if (con != null) {
                            // We found an idle connection and can return it.
                            return con;
                        }
                        currentWaitTime = System.currentTimeMillis() - waitStart;
                    }
                }
            }
        }
        try {
            // Added before opening so it counts toward the limit; it starts in use, so no other
            // thread can claim it meanwhile.
            synchronized (cpList) {
                // Still at the limit: fails with the timeout in whole seconds, e.g. 10000 ms gives "10
                // s.".
                if (!cpList.contains(ce)) {
                    if (maxConnectionCount != 0 && maxConnectionCount <= cpList.size()) {
                        throw ReportExceptionFactory.createReportException(ErrorCode.PM_LoginTimeout, new Object[] {
                                loginTimeoutMillis / 1000 + " s.", new Integer(maxConnectionCount) });
                    }
                    cpList.addElement(ce);
                }
            }
            return ce.open(ck, drv);
        } catch (SQLException e) {
            // The failed entry stays listed and makes requests for this key fail with the same
            // error for 30 seconds.
            ce.recordError(e);
            throw e;
        }
    }

    /**
     * Claims the first idle, live entry and returns a new wrapper for it, or null if none. Dead
     * entries met on the way are closed and removed.
     */
    private Connection findIdleConnection(ObjectList cpList) throws SQLException {
        Connection con = null;
        // Search first unused connection
        for (int i = 0; i < cpList.size(); i++) {
            PoolEntry ce = (PoolEntry)cpList.elementAt(i);
            if (!ce.inUse) {
                // Recheck and claim under the pool lock so only one thread gets the entry.
                synchronized (this) {
                    if (ce.inUse) {
                        // already used by another thread
                        continue;
                    }
                    // After 30 seconds a failed entry is claimed like any other and then dropped,
                    // since it has no connection.
                    if (ce.lastError != null && ce.lastUsedMillis + 30000 > System.currentTimeMillis()) {
                        // The connection fails recently
                        throw ce.lastError;
                    }
                    ce.inUse = true; // this is secure!
                    ce.lastUsedMillis = System.currentTimeMillis();
                }
                if (ce.connection == null) {
                    // should not happen!
                    synchronized (cpList) {
                        cpList.removeElement(ce);
                    }
                    continue;
                }
                con = ce.connection;
                boolean closed = true;
                try {
                    try {
                        // 5 second timeout; drivers lacking isValid fall back to isClosed, and any
                        // other failure counts as closed.
                        closed = !con.isValid(5);
                    } catch (Throwable e) {
                        // driver without isValid support
                        closed = con.isClosed();
                    }
                } catch (Throwable e) {
                    closed = true;
                }
                if (!closed) {
                    con = new PooledConnection(con, ce);
                    break;
                }
                con = null;
                try {
                    ce.close();
                } catch (Throwable e) {
                    // ignore
                }
                synchronized (cpList) {
                    cpList.removeElement(ce);
                }
            }
        }
        return con;
    }

    @Override
    public synchronized void setPoolTimeout(int second) {
        if (second < 0) {
            throw new IllegalArgumentException("[Pool Manager] Negative timeout value");
        }
        boolean oldIsSleeping = poolTimeoutMillis == 0;
        poolTimeoutMillis = second * 1000L;
        if (oldIsSleeping && second != 0) {
            // The previous reaper ends its loop while the timeout is 0, so a new one is started.
            reaper = new IdleConnectionReaper();
        }
    }

    @Override
    public int getPoolTimeout() {
        // Pool Timeout
        return (int)(poolTimeoutMillis / 1000);
    }

    @Override
    public void setMaxConnectionCount(int max) {
        if (max < 0) {
            throw new IllegalArgumentException("[Pool Manager] Negative maximum connection count value");
        }
        maxConnectionCount = max;
    }

    @Override
    public int getMaxConnectionCount() {
        return maxConnectionCount;
    }

    @Override
    public void setLoginTimeout(int second) {
        if (second < 0) {
            throw new IllegalArgumentException("[Pool Manager] Negative login timeout value");
        }
        // login timeout in milliseconds
        loginTimeoutMillis = second * 1000L;
    }

    @Override
    public int getLoginTimeout() {
        return (int)(loginTimeoutMillis / 1000);
    }

    /**
     * One physical connection. inUse starts true so a new entry cannot be claimed before it is
     * opened; lastUsedMillis is the last claim, release or failure.
     */
    class PoolEntry {

        private Connection connection;
        private boolean inUse = true;
        private long lastUsedMillis = System.currentTimeMillis();
        private SQLException lastError;

        PooledConnection open(ConnectionKey ck, Driver drv)
                throws SQLException, ReportException {
            // The driver gets a copy, so changes it makes don't alter the properties the key
            // compares.
            connection = drv.connect(ck.url, (Properties)ck.connectionProperties.clone());
            if (connection == null) {
                // The driver does not accept this URL.
                inUse = false;
                throw ReportExceptionFactory.createReportException(
                        ErrorCode.PM_InvalidDrvUrl, ck.url, drv.toString());
            }
            return new PooledConnection(connection, this);
        }

        /**
         * Called outside the pool lock, since closing can block. Wakes all waiting requests.
         */
        void close() {
            try {
                connection.close();
            } catch (Throwable t) {
                // ignore
            }
            connection = null;
            inUse = false;
            synchronized (waitLock) {
                waitLock.notifyAll();
            }
        }

        /**
         * Called by the pooled connection if this connection object is closed. Mark this connection wrapper as not used
         * and notify the threads that wait for a free connection.
         */
        public void connectionClosed() {
            inUse = false;
            lastUsedMillis = System.currentTimeMillis();
            synchronized (waitLock) {
                waitLock.notifyAll();
            }
        }

        void recordError(SQLException e) {
            lastError = e;
            inUse = false;
            lastUsedMillis = System.currentTimeMillis();
        }
    }

    /**
     * Keys are equal when driver class, url and property contents match.
     */
    private class ConnectionKey {

        private String driverClass;
        private String url;
        private Properties connectionProperties;

        ConnectionKey(String driverClass, String url, Properties connectionProperties) throws ReportException {
            if (driverClass == null) {
                throw ReportExceptionFactory.createReportException(ErrorCode.PM_PropertyError, new Object[] {"\"driver\""});
            }
            if (url == null) {
                throw ReportExceptionFactory.createReportException(ErrorCode.PM_PropertyError, new Object[] {"\"url\""});
            }

            this.driverClass = driverClass;
            this.url = url;
            this.connectionProperties = connectionProperties;
        }

        @Override
        public boolean equals(Object o) {
            if ( ((ConnectionKey)o).driverClass.equals(driverClass) && ((ConnectionKey)o).url.equals(url)
                    && propertiesEqual(((ConnectionKey)o).connectionProperties, connectionProperties)) {

                return true;
            }
            return false;
        }

    }

    private class IdleConnectionReaper implements Runnable {

        private IdleConnectionReaper() {
            Thread t = new Thread(this, "PoolManager");
            try {
                // Minimum priority and daemon, so the reaper never keeps the JVM alive; security
                // failures on either setting are ignored.
                t.setPriority(Thread.MIN_PRIORITY);
            } catch (Exception ex) {
                // ignore - maybe security or something.
            }
            try {
                t.setDaemon(true);
            } catch (Exception ex) {
                // ignore
            }
            t.start();
            threads.add(t);
        }

        @Override
        public void run() {
            // wait for the pool time out and then close all idle connections
            while (poolTimeoutMillis > 0) {
                // The loop ends once the timeout is set to 0, after the current sleep.
                for (int i = 0; i < pooledLists.size(); i++) {
                    ObjectList cpList = pooledLists.get(i);
                    for (int i2 = 0; i2 < cpList.size(); i2++) {
                        PoolEntry ce = (PoolEntry)cpList.elementAt(i2);
                        boolean canClose = false;
                        // Unlocked first check, repeated under the pool lock because another
                        // thread may claim the entry in between; only the thread whose removal
                        // succeeds closes it.
                        if (!ce.inUse && poolTimeoutMillis > 0
                                && ce.lastUsedMillis + poolTimeoutMillis < System.currentTimeMillis()) {
                            // Try to close the connection
                            synchronized (DefaultConnectionPool.this) {
                                if (!ce.inUse && poolTimeoutMillis > 0
                                        && ce.lastUsedMillis + poolTimeoutMillis < System.currentTimeMillis()) {
                                    // Secure condition for close
                                    synchronized (cpList) {
                                        canClose = cpList.removeElement(ce);
                                    }
                                }
                            }
                            // Close cannot be called in a mutex, because this operation can block
                            if (canClose) {
                                ce.close();
                            }
                        }
                    }
                }
                // Wait a while for the next timeout
                try {
                    // Checks every tenth of the timeout: with 600000 ms every 60 s, so an idle
                    // connection closes 10 to 11 minutes after release.
                    Thread.sleep(poolTimeoutMillis / 10);
                } catch (InterruptedException e) {
                    // Wait exit, interrupt by other thread
                    break;
                }
            }
            // Reached after an interrupt: every entry is closed, including ones handed out, and
            // entries stay in their lists.
            if (poolTimeoutMillis > 0) {
                // interrupted while a pool timeout is set: close all pooled connections
                for (int i = 0; i < pooledLists.size(); i++) {
                    ObjectList cpList = pooledLists.get(i);
                    for (int i2 = 0; i2 < cpList.size(); i2++) {
                        PoolEntry ce = (PoolEntry)cpList.elementAt(i2);
                        ce.close();
                    }
                }
            }
        }

    }

    @Override
    public synchronized void shutdown() {
        for (Thread thread : threads) {
            if (thread != null) {
                // shutdown the thread
                thread.interrupt();
            }
        }
    }
}
