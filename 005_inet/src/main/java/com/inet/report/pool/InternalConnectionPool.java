/*
 * Hands out pooled JDBC connections, grouped by driver class, URL and connection properties.
 * getConnection first resolves and caches a Driver, then finds or creates the slot list for that
 * DataSource. It reuses an idle slot whose connection still responds; otherwise it adds a new slot
 * and opens a connection, waiting on availabilityLock while the configured maximum is reached.
 * Slots become free through release(), close() or recordFailure(), and release() and close() wake
 * the waiters. A low-priority daemon reaper closes and removes slots that stay idle past the idle
 * timeout, and configuration callbacks registered in the constructor set the three limits.
 */
package com.inet.report.pool;

import com.inet.annotations.InternalApi;
import com.inet.classloader.LoaderUtils;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.logging.LogManager;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.i18n.ReportErrorCode;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/**
 * Pool for JDBC database connections
 */
@InternalApi
public class InternalConnectionPool implements ConnectionPool {

    /**
     * Static, so it records the reaper threads of every pool instance; shutdown() interrupts all
     * of them.
     */
    private static Vector<Thread> poolThreads = new Vector<Thread>();

    /**
     * Map that contains JDBC Connection Slots.
     */
    private ConcurrentHashMap<DataSource, ArrayList<ConnectionSlot>> poolsByDataSource = new ConcurrentHashMap<DataSource, ArrayList<ConnectionSlot>>();

    /**
     * Driver instances cached by the class name passed to getConnection, so each named class is
     * instantiated once per pool; lookups and puts happen under the pool's monitor.
     */
    private Hashtable<String, Driver> driversByName = new Hashtable<String, Driver>();

    /**
     * Idle time after which the reaper closes a free slot; the default 600000 ms is ten minutes,
     * and zero ends the reaper loop.
     */
    private long idleTimeoutMillis = 600000;

    /**
     * Upper bound on slots per data source; zero means no limit.
     */
    private int maxConnections = 0;

    /**
     * How long getConnection waits for room when the limit is reached; zero waits with no time
     * limit.
     */
    private long loginTimeoutMillis = 10000;

    /**
     * Callers waiting for a free slot wait on this monitor. release() and close() notify all
     * waiters.
     */
    private final Object availabilityLock = new Object();

    /**
     * Created at field initialisation, so constructing a pool starts a reaper thread at once.
     */
    private IdleConnectionReaper reaper = new IdleConnectionReaper();

    /**
     * create a new pool
     */
    public InternalConnectionPool() {
        // Each anonymous ConfigValue overrides setValue to copy the parsed value into a field of
        // this pool; a negative value is logged and the field keeps its old value.
        new ConfigValue<Integer>( ConfigKey.MAX_CONNECTIONS )
        {
            @Override
            protected void setValue( @Nullable String strValue ) throws IllegalArgumentException
            {
                super.setValue( strValue );
                final int intValue = get();
                if( intValue < 0 )
                {
                    LogManager.getConfigLogger().error( new IllegalArgumentException( "[Pool Manager] Negative maximum connection count value" ) );
                    return;
                }
                maxConnections = intValue;
            }
        };
        new ConfigValue<Double>( ConfigKey.CONNECTION_POOL_TIMEOUT )
        {
            @Override
            protected void setValue( @Nullable String strValue ) throws IllegalArgumentException
            {
                super.setValue( strValue );
                // The setting is in minutes and may be fractional, e.g. 1.5 gives 90000 ms.
                final long timeout = (long)( (double)get() * 60000 );
                if( timeout < 0 )
                {
                    LogManager.getConfigLogger().error( new IllegalArgumentException( "[Pool Manager] Negative timeout value" ));
                    return;
                }
                final long oldTimeout = idleTimeoutMillis;
                idleTimeoutMillis = timeout;
                // The reaper loop ends once the timeout is zero, so going from zero to a positive
                // timeout starts a new reaper.
                if( oldTimeout == 0 && idleTimeoutMillis != 0 )
                {
                    reaper = new IdleConnectionReaper();
                }
            }
        };
        new ConfigValue<Integer>( ConfigKey.LOGIN_TIMEOUT )
        {
            @Override
            protected void setValue( @Nullable String strValue ) throws IllegalArgumentException
            {
                super.setValue( strValue );
                // Seconds to milliseconds, e.g. 30 becomes 30000.
                final long timeout = get() * 1000;
                if( timeout < 0 )
                {
                    LogManager.getConfigLogger().error( new IllegalArgumentException( "[Pool Manager] Negative login timeout value" ));
                    return;
                }
                loginTimeoutMillis = timeout;
            }
        };
    }

    /**
     * Reuses an idle, still-valid slot first; otherwise it reserves a new slot and opens a fresh
     * connection. With a non-zero maxConnections and a full list, the caller blocks on
     * availabilityLock, rechecking capacity and idle slots after each wake-up, and gets a
     * PM_LoginTimeout ReportException once loginTimeoutMillis passes. Any exception while
     * resolving the driver is wrapped as PM_CannotLoadDriver.
     */
    @Override
    public PoolConnection getConnection( String driver, String url, Properties connectionProperties )
                                                                            throws SQLException, ReportException
    {
        Driver driverInstance = null;
        // retrieve the right driver instance
        try
        {
            if( driver == null )
            {
                // Without a class name, DriverManager picks a driver for the URL, and that
                // driver's class name becomes part of the DataSource key.
                driverInstance = DriverManager.getDriver( url );
                driver = driverInstance.getClass().getName();
            }
            else
            {
                // Holding the pool's monitor makes lookup and caching one step, so two callers do
                // not both instantiate the same driver class.
                synchronized( this )
                {
                    driverInstance = driversByName.get( driver );
                    if( null == driverInstance )
                    {
                        try
                        {
                            driverInstance = (Driver)LoaderUtils.classForName( driver, this ).newInstance();
                        }
                        catch( ClassNotFoundException e )
                        {
                            // legacy drivers?
                            if( driver.equals( "sun.jdbc.odbc.JdbcOdbcDriver" ))
                            {
                                if( BaseUtils.isDebug() )
                                {
                                    BaseUtils.debug( e );
                                }
                                // use jdbc driver instead
                                driverInstance = (Driver)LoaderUtils.classForName( "com.inet.odbc.OdbcDriver", this ).newInstance();
                            }
                            else
                            {
                                // Any other missing class is rethrown here and wrapped below as a
                                // driver-load error.
                                throw e;
                            }
                        }
                        driversByName.put( driver, driverInstance );
                    }
                }
            }
        }
        catch( Exception e )
        {
            final Object[] args = { driver };
            throw ReportExceptionFactory.createReportExceptionWithCause( e, ReportErrorCode.PM_CannotLoadDriver, args );
        }
        // The key uses the resolved class name, so a call with a null driver and one naming the
        // same class explicitly share one slot list.
        final DataSource dataSource = new DataSource( driver, url, connectionProperties );
        ArrayList<ConnectionSlot> pool;
        // Get-or-create runs under the monitor, so concurrent first calls for one data source
        // receive the same list.
        synchronized( this )
        {
            // get the pool from the data source
            pool = poolsByDataSource.get( dataSource );
            if( null == pool )
            {
                pool = new ArrayList<ConnectionSlot>();
                poolsByDataSource.put( dataSource, pool );
            }
        }
        // try to find an idle connection
        PoolConnection con = null;
        con = findIdleConnection( pool );
        if( null != con )
        {
            return con;
        }

        // create a new connection slot
        final ConnectionSlot slot = new ConnectionSlot();
        // With zero there is no limit, and the code goes straight on to add the slot and connect.
        if( maxConnections != 0 )
        {
            // wait for a free connection slot until timeout is reached
            int n;
            synchronized( this )
            {
                // Size check and add happen together under the monitor, so concurrent callers
                // cannot push the list past the limit.
                n = pool.size();
                if( maxConnections > n )
                {
                    pool.add( slot );
                }
            }
            // n is the size seen before any add, so this branch runs exactly when no place was
            // reserved above.
            if( maxConnections <= n )
            {
                final long start = System.currentTimeMillis();
                long elapsed = 0;
                synchronized( availabilityLock )
                {
                    // Each pass tries to reserve capacity, because the limit may have changed or
                    // slots may have been removed. It then looks for an idle connection, waits for
                    // a release or close notification, and looks again.
                    while( ( elapsed < loginTimeoutMillis ) || ( loginTimeoutMillis == 0 ) )
                    {
                        synchronized( this )
                        {
                            if( ( maxConnections == 0 ) || ( maxConnections > pool.size() ) )
                            {
                                pool.add( slot );
                                break;
                            }
                        }
                        con = findIdleConnection( pool );
                        if( null != con )
                        {
                            return con;
                        }
                        try
                        {
                            // Waits only for the rest of the timeout, e.g. with 10000 ms and 4000
                            // elapsed it waits at most 6000 ms; an interrupt just ends this wait
                            // and the loop goes on.
                            availabilityLock.wait( loginTimeoutMillis == 0? 0: loginTimeoutMillis - elapsed );
                        }
                        catch( InterruptedException e )
                        {
                        }
                        con = findIdleConnection( pool );
                        if( null != con )
                        {
                            return con;
                        }
                        elapsed = System.currentTimeMillis() - start;
                    }
                }
            }
            boolean added;
            synchronized( this )
            {
                // The slot is in the list only if the loop reserved a place; leaving the loop
                // because time ran out leaves it out.
                added = pool.contains( slot );
            }
            if( !added )
            {
                // no response. Timeout
                final Object[] args = { loginTimeoutMillis / 1000 + " s.", new Integer( maxConnections ) };
                // The message gives the timeout in whole seconds (10000 ms is shown as "10 s.")
                // together with the current limit.
                throw ReportExceptionFactory.createReportException( ReportErrorCode.PM_LoginTimeout, args );
            }
        }

        // extend slots and open a connection
        try
        {
            // When there is no limit the slot is added here; in the limited case it is already in
            // the list.
            synchronized( this )
            {
                if( !pool.contains( slot ) )
                {
                    pool.add( slot );
                }
            }
            // A new ConnectionSlot starts busy, so it counts as taken from the moment it is added
            // until it is released.
            return slot.open( dataSource, driverInstance );
        }
        catch( SQLException e )
        {
            // The failed slot stays in the list, free and holding the exception.
            // findIdleConnection rethrows that exception to later callers for 30 s, then drops the
            // slot because its connection is null.
            slot.recordFailure( e );
            throw e;
        }
    }

    /**
     * Scans the list for a free slot and claims it by setting busy under the monitor; the unlocked
     * check first lets most busy slots be skipped cheaply. Returns the first slot whose connection
     * still answers, wrapped in a PoolConnection. Slots with no connection or a dead one are
     * removed and the scan goes on, and the method returns null when nothing usable is found.
     */
    private PoolConnection findIdleConnection( ArrayList<ConnectionSlot> pool ) throws SQLException
    {
        Connection con = null;
        for( int i = 0; i < pool.size(); i++ )
        {
            ConnectionSlot slot = pool.get( i );
            if( slot.busy )
            {
                continue;
            }
            synchronized( this )
            {
                if( slot.busy )
                {
                    continue;
                }
                // A connect failure less than 30 s old is thrown again instead of retrying the
                // connection.
                if( slot.failure != null && ( slot.lastUsedMillis + 30000 ) > System.currentTimeMillis() )
                {
                    throw slot.failure;
                }
                // Marking the slot busy before the validity test keeps other callers and the
                // reaper away from it while it is checked.
                slot.busy = true;
                slot.lastUsedMillis = System.currentTimeMillis();
            }

            // test connection
            if( slot.connection == null )
            {
                synchronized( this )
                {
                    pool.remove( slot );
                }
                continue;
            }
            con = slot.connection;
            boolean closed = true;
            try
            {
                // try to check open state without sql statement
                try
                {
                    // isValid may block for up to 5 s. If it throws, isClosed decides; if that
                    // also throws, closed stays true and the slot is dropped.
                    closed = !con.isValid( 5 /*timeout secs*/); // optional in jdbc 4, may be implemented
                }
                catch( Throwable e4 )
                {
                    // due to backward compatibility to java 5, check only the connections closed state that will not really work 
                    closed = con.isClosed();
                }
            }
            catch( Throwable e2 )
            {
                // may be not implemented up to now
            }
            if( closed )
            {
                try
                {
                    // close() also wakes the waiting callers, because the slot count is about to
                    // drop.
                    slot.close();
                }
                catch( Throwable e3 )
                {
                }
                synchronized( this )
                {
                    pool.remove( slot );
                }
                continue;
            }
            // return connection
            return new PoolConnection( con, slot );
        }
        return null;
    }

    /**
     * Interrupts every thread in the static list, including reapers of other pool instances. An
     * interrupted reaper leaves its loop and, while the idle timeout is positive, closes every
     * slot it can reach.
     */
    @Override
    public synchronized void shutdown()
    {
        for( Thread daemon : poolThreads )
        {
            if( null != daemon )
            {
                daemon.interrupt();
            }
        }
    }

    /**
     * removes unused connections from pool
     */
    private class IdleConnectionReaper implements Runnable
    {

        /**
         * Starts its own thread on construction, at minimum priority and as a daemon so it does
         * not keep the JVM alive, and records it for shutdown().
         */
        private IdleConnectionReaper()
        {
            Thread daemon = new Thread( IdleConnectionReaper.this, "PoolManager" );
            try
            {
                daemon.setPriority( Thread.MIN_PRIORITY );
            }
            catch( Exception e )
            {
            }
            try
            {
                daemon.setDaemon( true );
            }
            catch( Exception e )
            {
            }
            daemon.start();
            poolThreads.add( daemon );
        }

        @Override
        public void run()
        {
            // Each round walks a copy of the data-source map taken by getPoolDS, then sleeps a
            // tenth of the idle timeout, e.g. 60000 ms for the ten-minute default.
            while( idleTimeoutMillis > 0 )
            {
                for( Iterator<ArrayList<ConnectionSlot>> it = getPoolDS().values().iterator(); it.hasNext(); )
                {
                    final ArrayList<ConnectionSlot> pool = it.next();
                    for( int i = 0; i < pool.size(); i++ )
                    {
                        final ConnectionSlot slot = pool.get( i );
                        if( slot.busy )
                        {
                            continue;
                        }
                        if( ( idleTimeoutMillis > 0 ) && ( slot.lastUsedMillis + idleTimeoutMillis < System.currentTimeMillis() ) )
                        {
                            boolean remove = false;
                            synchronized( InternalConnectionPool.this )
                            {
                                // The idle test is repeated under the monitor because
                                // getConnection may have claimed the slot since the unlocked
                                // check.
                                if( !slot.busy && ( idleTimeoutMillis > 0 ) && ( slot.lastUsedMillis + idleTimeoutMillis < System.currentTimeMillis() ) )
                                {
                                    remove = pool.remove( slot );
                                }
                                // An emptied list is removed from the map by identity, so the next
                                // getConnection for that data source starts a new list.
                                if( pool.size() == 0 )
                                {
                                    poolsByDataSource.values().removeIf( p -> p == pool );
                                }
                            }
                            if( remove )
                            {
                                // Closing happens outside the monitor, so a slow driver close does
                                // not hold up other pool calls; close() also wakes waiting
                                // callers.
                                slot.close();
                            }
                        }
                    }
                }
                try
                {
                    Thread.sleep( idleTimeoutMillis / 10 );
                }
                catch( InterruptedException e1 )
                {
                    break;
                }
            }
            // Reached after an interrupt while the timeout is positive; a timeout of zero skips
            // this block. Every slot, busy or not, is closed but stays in its list.
            if( idleTimeoutMillis > 0 )
            {
                // exit by InterruptedException
                // remove all connections
                for( ArrayList<ConnectionSlot> pool : getPoolDS().values() )
                {
                    for( int i = 0; i < pool.size(); i++ )
                    {
                        final ConnectionSlot slot = pool.get( i );
                        slot.close();
                    }
                }
            }
        }
    }

    /**
     * A slot in the pool. Each slot is containing a possible jdbc connection.
     */
    public class ConnectionSlot
    {
        /**
         * Null until open() succeeds and again after close(); findIdleConnection discards a slot
         * whose connection is null.
         */
        private Connection connection;

        /**
         * Starts true, so a newly added slot counts as taken before it is opened.
         */
        private boolean busy = true;

        /**
         * Time of the last claim, release or failure; the idle timeout and the 30-second failure
         * window are both measured from it.
         */
        private long lastUsedMillis = System.currentTimeMillis();

        /**
         * Last connect failure; nothing here clears it, and findIdleConnection rethrows it while
         * lastUsedMillis is less than 30 s old.
         */
        private SQLException failure;

        /**
         * Passes the driver a clone of the data source's properties, so changes the driver makes
         * to them do not reach the key object. Under JDBC, connect returns null for a URL the
         * driver does not accept; the slot is then freed and PM_InvalidDrvUrl is thrown.
         */
        PoolConnection open( DataSource ds, Driver driver ) throws SQLException, ReportException
        {
            connection = driver.connect( ds.url, (Properties)ds.connectionProperties.clone() );
            if( connection == null )
            {
                busy = false;
                throw ReportExceptionFactory.createReportException( ReportErrorCode.PM_InvalidDrvUrl, ds.url, driver.toString() );
            }
            return new PoolConnection( connection, this );
        }

        /**
         * close connection and slot
         */
        void close()
        {
            try
            {
                connection.close();
            }
            catch( Throwable e )
            {
            }
            // With no connection and busy cleared, findIdleConnection removes the slot the next
            // time it reaches it.
            connection = null;
            busy = false;
            // Wakes all waiters, because a closed slot is about to be removed and may free
            // capacity for a waiting getConnection.
            synchronized( availabilityLock )
            {
                availabilityLock.notifyAll();
            }
        }

        /**
         * release connection
         */
        public void release()
        {
            // The connection stays open for reuse, and the new timestamp restarts the idle
            // countdown.
            busy = false;
            lastUsedMillis = System.currentTimeMillis();
            synchronized( availabilityLock )
            {
                availabilityLock.notifyAll();
            }
        }

        /**
         * Keeps the exception and frees the slot, starting the 30-second window in which
         * findIdleConnection reports the failure again.
         */
        void recordFailure( SQLException failure )
        {
            this.failure = failure;
            this.busy = false;
            this.lastUsedMillis = System.currentTimeMillis();
        }
    }

    /**
     * identifier for a datasource
     */
    @InternalApi
    public class DataSource
    {
        private String driverClassName;

        private String url;

        private Properties connectionProperties;

        /**
         * A null driver or url throws PM_PropertyError; the properties object is stored as given
         * and takes part in equals.
         */
        DataSource( String driver, String url, Properties connectionProperties ) throws ReportException
        {
            if( driver == null )
            {
                throw ReportExceptionFactory.createReportException( ReportErrorCode.PM_PropertyError, "\"driver\"" );
            }
            else if( url == null )
            {
                throw ReportExceptionFactory.createReportException( ReportErrorCode.PM_PropertyError, "\"url\"" );
            }
            driverClassName = driver;
            this.url = url;
            this.connectionProperties = connectionProperties;
        }

        @Override
        public boolean equals( Object obj )
        {
            // Properties are compared by content, since Properties is a Hashtable, so calls with
            // equal settings share one slot list.
            if( ( (DataSource)obj ).driverClassName.equals( driverClassName ) && ( (DataSource)obj ).url.equals( url ) && ( ( (DataSource)obj ).connectionProperties.equals( connectionProperties ) ) )
            {
                return true;
            }
            return false;
        }

        @Override
        public int hashCode()
        {
            // Properties are left out of the hash; keys that differ only in properties fall into
            // the same bucket and equals tells them apart.
            return driverClassName.hashCode() ^ url.hashCode();
        }

        /**
         * @return Returns the driver class name.
         */
        public String getDriver()
        {
            return driverClassName;
        }

        /**
         * @return Returns the url.
         */
        public String getUrl()
        {
            return url;
        }

        /**
         * @return Returns the connection properties.
         */
        public Properties getProperties()
        {
            return connectionProperties;
        }
    }

    /**
     * @return a copy of the connection slots per data source
     */
    public synchronized HashMap<DataSource, ArrayList<ConnectionSlot>> getPoolDS()
    {
        // Only the map is new; its slot lists are the live lists the pool keeps modifying.
        return new HashMap<DataSource, ArrayList<ConnectionSlot>>( poolsByDataSource );
    }

}
