package com.inet.report.pool;

import com.inet.lib.list.ObjectList;
import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.EngineReportExceptionFactory;
import com.inet.report.ReportException;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

/***************************************************************************
 * Public java.sql.Connection pool management.
 * <P>
 * Connections are pooled per data source, identified by driver name, URL
 * and connection properties. A pool is created for a data source when it is
 * requested the first time.
 * </P>
 **************************************************************************/

public class ConnectionPool {

    /***************************************************************************
     * Data Source information
     **************************************************************************/

    class DataSource {

        /** JDBC name driver. */
        String driver;

        /** Database URL . */
        String url;

        /** Properties, as user and password. */
        Properties properties;

        /***************************************************************************
         * Datasource constructor.
         *
         * @param engine Engine used for error messages
         * @param driver JDBC Driver
         * @param url Database URL
         * @param properties Properties, as user and password.
         **************************************************************************/

        DataSource(Engine engine, String driver, String url, Properties properties) throws ReportException {

            // A missing password is stored as an empty string. This changes the caller's
            // Properties object and also affects how data sources compare.
            if (properties.getProperty("password") == null) {
                properties.put("password", "");
            }

            if (driver == null) {
                throw EngineReportExceptionFactory.createReportException(engine, "PM:PropertyError", "\"driver\"");
            }

            if (url == null) {
                throw EngineReportExceptionFactory.createReportException(engine, "PM:PropertyError", "\"url\"");
            }

            this.driver = driver;
            this.url = url;
            this.properties = properties;
        }

        /***************************************************************************
         * Compare this datasource with another one. Return true if the
         * datasources are the same.
         *
         * @param datasource DataSource to compare with.
         * @return <code>true</code> if the datasources are identical else
         *         <code>false</code>
         **************************************************************************/
        @Override
        public boolean equals(Object datasource) {
            // The cast assumes the argument is always a DataSource. hashCode is not overridden, so
            // only the linear search in getConnection relies on this method.
            if (!((DataSource) datasource).driver.equals(driver)) {
                return false;
            }

            if (!((DataSource) datasource).url.equals(url)) {
                return false;
            }

            if (!sameProperties(((DataSource) datasource).properties, properties)) {
                return false;
            }

            return true;
        }
    }

    /***************************************************************************
     * Compare two hashtables of properties comparing all elements in both
     * hashtables.
     *
     * @param p1 first hashtable, normally the new properties to check.
     * @param p2 second hashtable, normally the reference table.
     * @return <code>true</code> if both tables have the same content else
     *         <code>false</code>
     **************************************************************************/

    static boolean sameProperties(Hashtable p1, Hashtable p2) {

        // Equal sizes plus every key of p1 having an equal value in p2 means the two tables hold
        // the same entries.
        if (p1.size() != p2.size()) {
            return false;
        }

        for (Enumeration e = p1.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            Object p = p2.get(key);
            if (p == null) {
                return false;
            }

            if (!p1.get(key).equals(p)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Holds every idle-check thread ever started, so that the static shutdown can interrupt all of
     * them.
     */
    static Vector timeoutThreads = new Vector();

    /***************************************************************************
     * Connection pool instance.
     **************************************************************************/

    private static final ConnectionPool instance = new ConnectionPool();

    /**
     * Used as the lock in Timeout so that it shares the monitor of the synchronized methods here.
     */
    ConnectionPool self = null;

    /***************************************************************************
     * Construction.
     **************************************************************************/

    public ConnectionPool() {
        // The shared instance is built once in a static field, and its construction starts a
        // Timeout thread. The public constructor starts one more thread for each further instance.
        self = this;
    }

    /***************************************************************************
     * Get connection pool instance.
     *
     * @return The connection pool.
     **************************************************************************/

    public static ConnectionPool getInstance() {
        return instance;
    }

    /***************************************************************************
     * List of data sources for each connection into pool.
     **************************************************************************/

    private ObjectList dataSources = new ObjectList();

    /***************************************************************************
     * List of pools of connections, one for each data source at the same
     * index.
     **************************************************************************/

    ArrayList pools = new ArrayList();

    /***************************************************************************
     * Hashtable of driver names vs driver.
     **************************************************************************/

    private Hashtable drivers = new Hashtable();

    /***************************************************************************
     * Connections idle timeout, in milliseconds to deallocate connections idle
     * time above this value. Default is 10 minutes.
     **************************************************************************/

    long idleTimeout = 600 * 1000;

    /***************************************************************************
     * Maximum number of connections allowed simultaneously to the driver.
     **************************************************************************/

    private int maxConnections = 0;

    /***************************************************************************
     * Maximum time allowed for login a connection. Default is 10 seconds.
     **************************************************************************/

    private long loginTimeout = 10000;

    /***************************************************************************
     * Monitor used to notify waiting requests about released connections.
     **************************************************************************/

    final Object monitor = new Object();

    /***************************************************************************
     * Thread for checking timeout.
     **************************************************************************/

    private Timeout timeoutThread = new Timeout();

    /***************************************************************************
     * Get a connection.
     * <P>
     * The function get a connection from the pool identified by the driver URL.
     * It creates a connection pool if not previously created.
     * If maxConnections != 0 and the number of connections in the pool is equal
     * or greater than maxConnections, it waits up to the login time limit
     * (loginTimeout) for a released connection.
     *
     * @param engine Engine used for error messages
     * @param drivername name driver
     * @param url database url
     * @param properties connection properties
     * @return connection
     *
     * @exception SQLException if can't connect to the driver
     * @exception ReportException error processing information.
     **************************************************************************/

    public Connection getConnection(Engine engine, String drivername, String url, Properties properties)
            throws SQLException, ReportException {

        Driver driver;
        try {
            if (drivername == null) {
                // Retrieve the Driver instance and use its class name as source
                driver = DriverManager.getDriver(url);
                drivername = driver.getClass().getName();
            } else // Retrieve the driver from the local cache or load it if not
            // present and add it to the cache
            {
                synchronized (this) {
                    driver = (Driver) drivers.get(drivername);
                    if (driver == null) {
                        // A loaded driver is cached by name, so each class is instantiated at most
                        // once per pool.
                        driver = (Driver) BaseUtils.loadClass(drivername).newInstance();
                        drivers.put(drivername, driver);
                    }
                }
            }
        } catch (Exception e) {
            throw EngineReportExceptionFactory.createReportExceptionCause(engine, "PM:CannotLoadDriver", drivername, e);
        }
        ConnectionPool.PoolEntry entry = null;
        // The DataSource constructor validates driver and url, and may change properties before
        // the comparison below.
        DataSource dataSource = new DataSource(engine, drivername, url, properties);
        ObjectList pool = null;
        // Search dataSource into set of dataSources.
        synchronized (this) {
            // dataSources and pools are parallel lists, so index i in one matches index i in the
            // other.
            for (int i = 0; i < dataSources.size(); i++) {
                if (dataSources.elementAt(i).equals(dataSource)) {
                    pool = (ObjectList) pools.get(i);
                    break;
                }
            }

            if (pool == null) // There is no dataSources with this properties,
            {
                pool = new ObjectList(); // So creates a new pool of them.
                dataSources.addElement(dataSource);
                pools.add(pool);
            }
        }

        // Search a not used connection to return.
        Connection connection = findIdleConnection(pool);

        if (connection != null) {
            return connection;
        }

        entry = new ConnectionPool.PoolEntry();

        // Add entry to pool this if you are not exceeding the number allowed to
        // the maximum; otherwise wait for a release.
        if (maxConnections != 0) {

            int size;

            synchronized (pool) {
                // This size is only a snapshot, since other threads can change the pool after the
                // lock is released.
                size = pool.size();
            }

            // Exceeds the maximum number of connections?
            if (maxConnections <= size) {
                long now = System.currentTimeMillis();
                long elapsed = 0;

                synchronized (monitor) {
                    connection = findIdleConnection(pool);
                    if (connection != null) {
                        return connection;
                    }
                    // A loginTimeout of 0 waits without limit. Changing maxConnections to 0 while
                    // waiting ends the wait.
                    while ((elapsed < loginTimeout || loginTimeout == 0) && maxConnections != 0 && maxConnections <= pool.size()) {
                        try {
                            // Waits for the remaining time. For example, a 10000 ms timeout with
                            // 4000 ms already passed waits 6000 ms.
                            monitor
                                    .wait(loginTimeout == 0 ? 0
                                            : (loginTimeout - elapsed));
                        } catch (InterruptedException e) {
                        }

                        // After a wakeup, an idle entry is taken if one exists. Otherwise the loop
                        // goes on until the time runs out.
                        connection = findIdleConnection(pool);
                        if (connection != null) {
                            return connection;
                        }

                        elapsed = System.currentTimeMillis() - now;
                    }
                }
            }

            // Exceeds the limit while waiting for a release? If yes, throw an
            // exception with the time that was used.
            if (maxConnections != 0 && maxConnections <= pool.size()) {
                // The message shows the timeout in whole seconds, for example 10000 ms as "10 s.".
                throw EngineReportExceptionFactory.createReportException(engine, "PM:LoginTimeout", loginTimeout / 1000
                        + " s.", new Integer(maxConnections));
            }
        }

        // Add or revert the entry if the opening data input connection is
        // unsuccessful
        try {
            // The entry is added before opening so it counts against maxConnections, and it is
            // removed again if opening fails.
            pool.addElement(entry);
            connection = entry.open(engine, dataSource, driver); // Open the
            // database
        } catch (SQLException | ReportException e) {
            pool.removeElement(entry);
            throw e; // Pass the exception on to the caller.
        }

        return connection;
    }

    /***************************************************************************
     * Search an unused connection into a set of connections.
     *
     * @param pool The set of connection to search for idle connection.
     * @return Connection object or <code>null</code> if not found any idle
     *         connection.
     **************************************************************************/
    private Connection findIdleConnection(ObjectList pool) {
        // If the connection is unused, take it; remove any closed
        // connections that are still in the pool.
        PoolEntry entry;

        Connection connection = null;

        // The pool is modified while this loop runs. After a removal, i is not reduced, so the
        // next entry is skipped in this pass.
        for (int i = 0; i < pool.size(); i++) {
            synchronized (this) {
                if (i >= pool.size()) {
                    break;
                }
                entry = (PoolEntry) pool.elementAt(i);
            }

            if (entry.inUse) // Busy entry?
            {
                continue;
            }

            // Free entry, take and make it busy.
            synchronized (this) {
                // Checked again under the lock, so two callers cannot claim the same entry.
                if (entry.inUse) {
                    continue;
                }

                entry.inUse = true;
                entry.lastUsed = System.currentTimeMillis();
            }

            // Look for closed entry and purge them from the pool too.
            if (entry.connection == null) {
                pool.removeElement(entry);
                continue;
            }

            // Get the connection of this entry and checks if it is operative.
            connection = entry.connection;
            boolean close = true;

            // When isClosed throws, close stays true and the connection is discarded.
            try {
                close = connection.isClosed();
            } catch (Throwable t) {
            }

            // Connection is closed, then close the entry, remove it from the
            // pool and go ahead to search for another one.
            if (close) {
                try {
                    entry.close();
                } catch (Throwable t) {
                }
                pool.removeElement(entry);
                connection = null;
                continue;
            }
            // The caller receives a wrapper around the connection, not the raw connection.
            return new PooledConnection(connection, entry);
        }
        return null;
    }

    /***************************************************************************
     * PoolEntry of connection in the pool.
     *
     * @see PooledConnection
     **************************************************************************/

    class PoolEntry {
        /***************************************************************************
         * Connection is in use.
         **************************************************************************/

        boolean inUse;

        /***************************************************************************
         * Last time this connection was used.
         **************************************************************************/

        long lastUsed;

        /***************************************************************************
         * Connection associated with this connection pool entry.
         **************************************************************************/

        Connection connection;

        /***************************************************************************
         * Construction. The new entry is in use.
         **************************************************************************/

        PoolEntry() {
            // A new entry starts out in use, so no other request takes it while it is opening.
            inUse = true;
            lastUsed = System.currentTimeMillis();
        }

        /***************************************************************************
         * Open a connection.
         *
         * @param engine Engine used for error messages
         * @param dataSource the data source to connect to
         * @param driver the driver instance to be called.
         * @exception SQLException if can't connect to the driver
         * @exception ReportException if the driver does not accept the url.
         **************************************************************************/

        PooledConnection open(Engine engine, DataSource dataSource, Driver driver) throws SQLException, ReportException {

            // A clone of the properties is passed, so the driver cannot change the stored data
            // source key.
            connection = driver.connect(dataSource.url, (Properties) dataSource.properties.clone());

            // A driver returns null for a URL it does not accept, which is reported as an invalid
            // driver URL.
            if (connection == null) {
                throw EngineReportExceptionFactory.createReportException(engine, "PM:InvalidDrvUrl", dataSource.url,
                        driver.toString());
            }

            return new PooledConnection(connection, this);
        }

        /***************************************************************************
         * Close the connection.
         **************************************************************************/

        void close() {
            try {
                connection.close();
            } catch (Throwable t) {
            }

            connection = null;
            inUse = false;

            // Waiters in getConnection are woken, since a slot may now be free.
            synchronized (monitor) {
                monitor.notifyAll();
            }
        }

        /***************************************************************************
         * Release an entry of pool.
         **************************************************************************/

        public void release() {
            // The connection stays open so the next request can reuse it.
            inUse = false;
            lastUsed = System.currentTimeMillis();

            synchronized (monitor) // Wake up a request waiting for a
            // released connection.
            {
                monitor.notifyAll();
            }
        }
    }

    public synchronized static void shutdown() {
        for (Iterator it = timeoutThreads.iterator(); it.hasNext();) {
            Thread timeoutThread = (Thread) it.next();
            if (timeoutThread != null) {
                timeoutThread.interrupt();
            }
        }
    }

    /***************************************************************************
     * Thread which control all unused connections and close when over of idle
     * time limit.
     **************************************************************************/

    class Timeout implements Runnable {

        /***************************************************************************
         * Construction.
         **************************************************************************/

        Timeout() {
            Thread timeoutThread = new Thread(this, "PoolManager");
            try {
                timeoutThread.setPriority(Thread.MIN_PRIORITY);
            } catch (Exception e) {
            }
            try {
                timeoutThread.setDaemon(true);
            } catch (Exception e) {
            }
            timeoutThread.start();
            timeoutThreads.add(timeoutThread);
        }

        /***************************************************************************
         * Execute connections pool management.
         **************************************************************************/

        public void run() {
            // Setting idleTimeout to 0 ends this loop, and setIdleTimeout starts a new thread when
            // it becomes nonzero again.
            while (idleTimeout > 0) // Loop to close all idle connections until
            // the timeout is disabled or the thread is interrupted
            {
                for (int i = 0; i < pools.size(); i++) {
                    ObjectList pool = (ObjectList) pools.get(i);
                    for (int j = 0; j < pool.size(); j++) {
                        PoolEntry entry = (PoolEntry) pool.elementAt(j);
                        if (entry.inUse || idleTimeout <= 0) {
                            continue; // Busy connection or idleTimeout has been
                            // changed during the operation?
                        }

                        if (entry.lastUsed + idleTimeout >= System.currentTimeMillis()) {
                            continue; // Idle time not yet exceeded.
                        }

                        // If connection isn't busy and idle time has exceeded
                        // IdleTimeout, close it.
                        boolean close = false;
                        synchronized (self) // Rechecked the condition of
                        // deletion in
                        // critical section.
                        {
                            // Checked again under the pool lock, because findIdleConnection claims
                            // entries under the same lock.
                            if (entry.inUse || idleTimeout <= 0) {
                                continue;
                            }

                            if (entry.lastUsed + idleTimeout >= System.currentTimeMillis()) {
                                continue;
                            }

                            // The entry is closed only if this thread actually removed it.
                            close = pool.removeElement(entry);
                        }

                        if (close) {
                            entry.close();
                        }
                    }
                }

                try {
                    // The pool is scanned ten times per timeout period, for example every 60 s
                    // with the default of 600 s.
                    Thread.sleep(idleTimeout / 10);
                } catch (InterruptedException ie) {
                    break;
                }
            }

            // Open connections are closed only when the loop ended by interrupt while the timeout
            // was still active.
            if (idleTimeout > 0)
            // The thread was interrupted, close all of the open connections.
            {
                for (int i = 0; i < pools.size(); i++) {
                    ObjectList pool = (ObjectList) pools.get(i);
                    for (int j = 0; j < pool.size(); j++) {
                        PoolEntry entry = (PoolEntry) pool.elementAt(j);
                        entry.close();
                    }
                }
            }
        }
    }

    /***************************************************************************
     * Set connections IdleTimeout.
     *
     * @param value connections IdleTimeout to set, in seconds.
     **************************************************************************/

    public synchronized void setIdleTimeout(int value) {
        if (value < 0) {
            throw new IllegalArgumentException("[Pool Manager] Negative timeout value");
        }

        long oldIdleTimeout = idleTimeout;
        // The value is converted to milliseconds. The long multiplication avoids int overflow.
        idleTimeout = value * 1000L;

        // A new checking thread starts only when the timeout goes from 0 to nonzero, because a
        // nonzero timeout keeps the old thread running.
        if (oldIdleTimeout == 0 && value != 0) {
            timeoutThread = new Timeout(); // Restart the idle connection check.
        }
    }

    /***************************************************************************
     * Set connection pool maximum number of connections.
     *
     * @param value of maximum number of connections (0 for not limits).
     **************************************************************************/

    public void setMaxConnections(int value) {
        if (value < 0) {
            throw new IllegalArgumentException("[Pool Manager] Negative " + "maximum connection count value");
        }
        maxConnections = value;
    }

    /***************************************************************************
     * Return the maximum number of connection to access, or 0 if no limits.
     *
     * @return maximum number of connections.
     **************************************************************************/

    public int getMaxConnections() {
        return maxConnections;
    }

    /***************************************************************************
     * Set maximum login timeout for a connection
     *
     * @param value a login timeout for a connection in seconds.
     **************************************************************************/

    public void setLoginTimeout(int value) {
        if (value < 0) {
            throw new IllegalArgumentException("[Pool Manager] Negative login timeout value");
        }

        loginTimeout = value * 1000L;
    }

}
