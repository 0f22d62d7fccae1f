/*
 * Pools JDBC connections per data source, a key made of driver class name, URL and connection
 * properties. getConnection resolves and caches the driver and hands out a free, still valid
 * pooled connection if there is one. Otherwise it opens a new one, waiting up to the login timeout
 * for a slot when a per-data-source limit is set. Each PoolEntry owns one physical connection plus
 * its in-use flag, last-use time and any connect error; releasing or closing an entry wakes
 * callers waiting on waitForFreeCon. A background Timeout thread closes entries idle longer than
 * the pool timeout, and the map and entry lists are guarded by the pool's own monitor.
 */
package com.inet.report.pool;

import com.inet.classloader.LoaderUtils;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.i18n.ErrorCode;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * <code>InternalConnectionPool</code> represents the used connectionpool manager.
 */
public class InternalConnectionPool implements ConnectionPool
{

    /**
     * Static, so it collects the cleanup threads of every pool instance, and shutdown on any
     * instance interrupts all of them.
     */
    private static Vector<Thread> startedTimeoutThreads = new Vector<>();

    /**
     * One list per data source holding free, busy and failed entries; it is read and changed while
     * holding this pool's monitor.
     */
    private HashMap<DataSource, ArrayList<PoolEntry>> POOL_DS = new HashMap<>();

    /**
     * Caches drivers created from an explicit class name so each name is instantiated once.
     * Drivers found through DriverManager are not stored here.
     */
    private Hashtable<String, Driver> POOL_DRIVERS = new Hashtable<>();

    /**
     * Idle time in milliseconds before a free entry is closed; 600000 ms is 10 minutes. At 0 the
     * cleanup thread's loop ends.
     */
    private long poolTimeout = 600000L;

    /**
     * Maximum entries per data source; 0 means no limit.
     */
    private int maxConCount = 0;

    /**
     * Longest wait for a free slot in milliseconds, 10000 ms by default; 0 waits without limit.
     */
    private long loginTimeout = 10000L;

    /**
     * A separate monitor for callers waiting on a full data source, so waiting does not hold the
     * pool's own lock.
     */
    private final Object waitForFreeCon = new Object();

    /**
     * Each pool starts its own cleanup thread as soon as it is created.
     */
    private Timeout thread = new Timeout();

    /**
     * {@inheritDoc}
     */
    @Override
    public Connection getConnection( String driverName, String url, Properties props ) throws SQLException, ReportException
    {
        Driver drv = null;
        Connection con;
        try
        {
            // Without a driver name, DriverManager picks the driver for the URL, and its class
            // name becomes the key's driver name.
            if( driverName == null )
            {
                drv = DriverManager.getDriver( url );
                driverName = drv.getClass().getName();
            }
            else
            {
                // The lock makes the lookup and the put one step, so concurrent callers do not
                // create the same driver twice.
                synchronized( this )
                {
                    drv = POOL_DRIVERS.get( driverName );
                    if( drv == null )
                    {
                        try
                        {
                            drv = (Driver)LoaderUtils.classForName( driverName ).newInstance();
                        }
                        catch( ClassNotFoundException e )
                        {
                            // When the JDBC-ODBC bridge class is absent, a replacement ODBC driver
                            // class is loaded instead and cached under the requested name.
                            if( driverName.equals( "sun.jdbc.odbc.JdbcOdbcDriver" ) )
                            {
                                if( BaseUtils.isDebug() )
                                {
                                    BaseUtils.debug( e );
                                }
                                drv = (Driver)LoaderUtils.classForName( "com.inet.odbc.OdbcDriver" ).newInstance();
                            }
                            else
                            {
                                throw e;
                            }
                        }
                        POOL_DRIVERS.put( driverName, drv );
                    }
                }
            }
        }
        catch( Exception e )
        {
            // Every driver failure, including DriverManager finding no driver, is wrapped with the
            // driver name, which is still null in that case.
            Object[] params = new Object[]{ driverName };
            throw ReportExceptionFactory.createReportExceptionWithCause( e, ErrorCode.PM_CannotLoadDriver, params );
        }
        // search for unused connection.
        DataSource ds = new DataSource( driverName, url, props );
        ArrayList<PoolEntry> al;
        // Getting or creating the list under the lock lets two first callers for a data source
        // share one list.
        synchronized( this )
        {
            al = POOL_DS.get( ds );
            if( al == null )
            {
                al = new ArrayList<>();
                POOL_DS.put( ds, al );
            }
        }
        // Fast path that reuses a free entry without touching the limit.
        con = searchForFreeConnection( al );
        if( con != null )
        {
            return con;
        }
        // A new entry starts as in use, so callers scanning the list never claim it while its
        // connection is being opened.
        PoolEntry entry = new PoolEntry();
        if( maxConCount != 0 )
        {
            int count;
            synchronized( this )
            {
                // Counting and reserving happen under one lock, so two callers cannot both take
                // the last slot. count keeps the size seen then for the check below.
                count = al.size();
                if( maxConCount > count )
                {
                    al.add( entry );
                }
            }
            // The limit is reached, so this loops until a slot opens, a free connection shows up
            // or the login timeout passes.
            if( maxConCount <= count )
            {
                long time = System.currentTimeMillis();
                long t = 0;
                synchronized( waitForFreeCon )
                {
                    while( t < loginTimeout || loginTimeout == 0 )
                    {
                        synchronized( this )
                        {
                            // A slot frees up when the cleanup thread or a failed validation
                            // removes an entry, or when the limit is raised or set to 0 meanwhile.
                            if( maxConCount == 0 || maxConCount > al.size() )
                            {
                                al.add( entry );
                                break;
                            }
                        }
                        con = searchForFreeConnection( al );
                        if( con != null )
                        {
                            return con;
                        }
                        try
                        {
                            // Waits only for the remaining time: with a 10000 ms timeout and 4000
                            // ms already spent, it waits 6000 ms. A 0 timeout waits until
                            // notified, and an interrupt just starts the next round.
                            waitForFreeCon.wait( loginTimeout == 0 ? 0 : loginTimeout - t );
                        }
                        catch( InterruptedException e )
                        {
                        }
                        con = searchForFreeConnection( al );
                        if( con != null )
                        {
                            return con;
                        }
                        t = System.currentTimeMillis() - time;
                    }
                }
            }
        }
        synchronized( this )
        {
            // The entry is absent when no slot was reserved, either because there is no limit or
            // because the wait timed out. On a timeout with a limit of 5 and a 10000 ms login
            // timeout, the error gets "10 s." and 5.
            if( !al.contains( entry ) )
            {
                if( maxConCount != 0 && maxConCount <= al.size() )
                {
                    Object[] params = new Object[]{ loginTimeout / 1000 + " s.", new Integer( maxConCount ) };
                    throw ReportExceptionFactory.createReportException( ErrorCode.PM_LoginTimeout, params );
                }
                al.add( entry );
            }
        }
        try
        {
            // Connects outside the lock so a slow login does not block callers of other data
            // sources.
            con = entry.init( ds, drv );
        }
        catch( SQLException e )
        {
            // The failed entry stays in the list, marked free with its error, so for the next 30
            // seconds callers of the same data source get that error at once. A ReportException
            // from init passes through unchanged.
            entry.setException( e );
            throw e;
        }
        return con;
    }

    /**
     * Get the count of used connections.
     *
     * @return the count
     */
    int getUsedConCount()
    {
        // Counts across a snapshot of the map; the lists inside it are the live ones.
        int count = 0;
        for( ArrayList<PoolEntry> list : getPoolDS().values() )
        {
            for( int i = 0; i < list.size(); i++ )
            {
                if( list.get( i ).isUsing )
                {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Scans by index and claims, under the lock, the first free entry whose connection still
     * validates; returns null if none qualifies. Entries without a connection or that fail
     * validation are removed along the way.
     */
    private Connection searchForFreeConnection( ArrayList<PoolEntry> al ) throws SQLException
    {
        Connection con = null;
        for( int i = 0; i < al.size(); i++ )
        {
            PoolEntry entry;
            synchronized( this )
            {
                // Other threads may shrink the list between the loop test and this read, so the
                // bound is checked again under the lock.
                if( i >= al.size() )
                {
                    break;
                }
                entry = al.get( i );
            }
            if( !entry.isUsing )
            {
                synchronized( this )
                {
                    // Checked again under the lock because another caller may have claimed the
                    // entry after the unlocked test.
                    if( entry.isUsing )
                    {
                        continue;
                    }
                    // A stored connect error younger than 30000 ms is rethrown. Once it is older,
                    // the entry is claimed, found without a connection and dropped, which allows a
                    // fresh connect.
                    if( entry.exception != null && ( entry.lastUse + 30000 ) > System.currentTimeMillis() )
                    {
                        throw entry.exception;
                    }
                    entry.isUsing = true;
                    entry.lastUse = System.currentTimeMillis();
                }
                // No connection means the entry failed to connect or was closed, so it is
                // discarded rather than handed out.
                if( entry.connection == null )
                {
                    synchronized( this )
                    {
                        al.remove( entry );
                    }
                    continue;
                }
                con = entry.connection;
                boolean remove = true;
                try
                {
                    // Validation waits at most 5 seconds. If isValid throws, isClosed decides, and
                    // if that throws too the connection is discarded.
                    remove = !con.isValid( 5 );
                }
                catch( Throwable t )
                {
                    try
                    {
                        remove = con.isClosed();
                    }
                    catch( Throwable t2 )
                    {
                        remove = true;
                    }
                }
                if( !remove )
                {
                    // The wrapper ties the physical connection to its entry so the entry can be
                    // released for reuse.
                    return new PoolConnection( con, entry );
                }
                try
                {
                    // Closing a dead connection may throw, and errors are ignored. close also
                    // wakes waiting callers.
                    entry.close();
                }
                catch( Throwable t )
                {
                    //ignore
                }
                con = null;
                synchronized( this )
                {
                    al.remove( entry );
                }
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void setPoolTimeout( int seconds )
    {
        if( seconds < 0 )
        {
            throw new IllegalArgumentException( "[Pool Manager] Negative timeout value" );
        }
        long timeOld = poolTimeout;
        // Multiplying by 1000L in long arithmetic avoids int overflow for large second counts.
        poolTimeout = seconds * 1000L;
        // A cleanup thread leaves its loop once the timeout is 0, so a new one is started only
        // when going from 0 to a positive value.
        if( timeOld == 0 && seconds != 0 )
        {
            thread = new Timeout();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPoolTimeout()
    {
        // Integer division; setters store whole seconds, so the default 600000 ms reads back as
        // 600.
        return (int)( poolTimeout / 1000L );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setMaxConnectionCount( int count )
    {
        if( count < 0 )
        {
            throw new IllegalArgumentException( "[Pool Manager] Negative maximum connection count value" );
        }
        // Applies per data source and only when new entries are added; lowering it closes no
        // existing connections.
        maxConCount = count;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMaxConnectionCount()
    {
        return maxConCount;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLoginTimeout( int seconds )
    {
        if( seconds < 0 )
        {
            throw new IllegalArgumentException( "[Pool Manager] Negative login timeout value" );
        }
        // Stored in milliseconds, so 10 seconds becomes 10000.
        loginTimeout = seconds * 1000L;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getLoginTimeout()
    {
        return (int)( loginTimeout / 1000L );
    }

    /**
     * Clone the pool data
     *
     * @return the pool data
     */
    public synchronized HashMap<DataSource, ArrayList<PoolEntry>> getPoolDS()
    {
        // Copies the map under the lock so callers can iterate it while others add data sources.
        // The entry lists themselves are shared, not copied.
        return new HashMap<>( POOL_DS );
    }

    /**
     * <code>PoolEntry</code> administrate a physical connection and detect when it can be closed.
     *
     */
    public class PoolEntry
    {
        /**
         * Null before init, after close and after a connect that returned no connection.
         */
        private Connection connection;

        /**
         * Starts true so a newly created entry stays reserved for its creator.
         */
        private boolean isUsing = true;

        /**
         * Time of the last claim, release or failed connect. The cleanup thread and the 30-second
         * error window measure from it.
         */
        private long lastUse = System.currentTimeMillis();

        /**
         * The connect error that searchForFreeConnection rethrows to later callers.
         */
        private SQLException exception;

        /**
         * Opens the physical connection of this entry.
         *
         * @param ds the datasource
         * @param driver the driver
         * @return the connection
         * @throws SQLException if an error occur
         * @throws ReportException if an error occur
         */
        PoolConnection init( DataSource ds, Driver driver ) throws SQLException, ReportException
        {
            // Properties are cloned so the driver cannot change the ones inside the data-source
            // key.
            connection = driver.connect( ds.url, (Properties)ds.properties.clone() );
            // By the JDBC contract a driver returns null for a URL it does not accept. The entry
            // is freed so the next search removes it.
            if( connection == null )
            {
                isUsing = false;
                throw ReportExceptionFactory.createReportException( ErrorCode.PM_InvalidDrvUrl, ds.url, driver.toString() );
            }
            return new PoolConnection( connection, this );
        }

        /**
         * Close the connection
         */
        void close()
        {
            try
            {
                // Close errors are ignored; either way the entry ends free with no connection.
                connection.close();
            }
            catch( Throwable e )
            {
            }
            connection = null;
            isUsing = false;
            // Wakes the callers waiting in getConnection for a free slot.
            synchronized( waitForFreeCon )
            {
                waitForFreeCon.notifyAll();
            }
        }

        /**
         * called when the connection was closen
         */
        public void connectionClosed()
        {
            // Resetting lastUse restarts the idle clock the cleanup thread checks.
            isUsing = false;
            lastUse = System.currentTimeMillis();
            synchronized( waitForFreeCon )
            {
                // Wakes the callers waiting in getConnection so that one can reuse this entry.
                waitForFreeCon.notifyAll();
            }
        }

        /**
         * If the connection is in use
         *
         * @return true if the connection is in use
         */
        public boolean isUsing()
        {
            return isUsing;
        }

        /**
         * Marks this entry as failed and free.
         *
         * @param exception the error that occurred while connecting
         */
        void setException( SQLException exception )
        {
            // lastUse starts the 30-second window in which this error is rethrown.
            this.exception = exception;
            isUsing = false;
            lastUse = System.currentTimeMillis();
        }
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public synchronized void shutdown()
    {
        // An interrupted cleanup thread leaves its loop and, with a positive pool timeout, closes
        // all pooled connections. PoolManager.setDefault calls this when replacing the default
        // pool.
        for( Thread t : startedTimeoutThreads )
        {
            if( t != null )
            {
                t.interrupt();
            }
        }
    }

    /**
     * <code>Timeout</code> remove from <code>POOL</code> all unused <code>PoolEntry</code>s.
     *
     */
    private class Timeout implements Runnable
    {

        /**
         * Starts the thread at once as a low-priority daemon so it never keeps the JVM alive.
         * Failures to set priority or daemon mode are ignored.
         */
        private Timeout()
        {
            Thread thread = new Thread( this, "PoolManager" );
            try
            {
                thread.setPriority( Thread.MIN_PRIORITY );
            }
            catch( Exception e )
            {
                // do nothing
            }
            try
            {
                thread.setDaemon( true );
            }
            catch( Exception e )
            {
                // do nothing
            }
            thread.start();
            startedTimeoutThreads.add( thread );
        }

        /**
         *
         * {@inheritDoc}
         */
        @Override
        public void run()
        {
            while( poolTimeout > 0 )
            {
                for( ArrayList<PoolEntry> list : getPoolDS().values() )
                {
                    for( int i = 0; i < list.size(); i++ )
                    {
                        PoolEntry entry = list.get( i );
                        // The unlocked pre-check keeps the pool lock short. The same test is
                        // repeated under the lock because a caller may claim the entry in between.
                        if( !entry.isUsing && poolTimeout > 0 && ( entry.lastUse + poolTimeout ) < System.currentTimeMillis() )
                        {
                            boolean remove = false;
                            synchronized( InternalConnectionPool.this )
                            {
                                if( !entry.isUsing && poolTimeout > 0 && ( entry.lastUse + poolTimeout ) < System.currentTimeMillis() )
                                {
                                    // The entry is removed under the lock and closed outside it.
                                    remove = list.remove( entry );
                                }
                            }
                            if( remove )
                            {
                                entry.close();
                            }
                        }
                    }
                }
                try
                {
                    // Scans ten times per timeout period, for example every 60000 ms when the
                    // timeout is 600000 ms.
                    Thread.sleep( poolTimeout / 10L );
                }
                catch( InterruptedException e )
                {
                    break;
                }
            }
            // Reached after an interrupt with a positive timeout. It closes every entry's
            // connection, whether in use or not.
            if( poolTimeout > 0 )
            {
                for( ArrayList<PoolEntry> list : getPoolDS().values() )
                {
                    for( int i = 0; i < list.size(); i++ )
                    {
                        PoolEntry entry = list.get( i );
                        entry.close();
                    }
                }
            }
        }
    }

    /**
     * <code>DataSource</code> collects database informations for connections.
     *
     */
    public class DataSource
    {
        private String driver;

        private String url;

        private Properties properties;

        /**
         * Constructor
         *
         * @param driver the driver
         * @param url the url
         * @param prop the properties
         * @throws ReportException if an error occur
         */
        DataSource( String driver, String url, Properties prop ) throws ReportException
        {
            // A null driver or URL is rejected with the missing property's name.
            if( driver == null )
            {
                throw ReportExceptionFactory.createReportException( ErrorCode.PM_PropertyError, "\"driver\"" );
            }
            if( url == null )
            {
                throw ReportExceptionFactory.createReportException( ErrorCode.PM_PropertyError, "\"url\"" );
            }
            this.driver = driver;
            this.url = url;
            properties = prop;
        }

        /**
         *
         * {@inheritDoc}
         */
        @Override
        public boolean equals( Object other )
        {
            // Two data sources match only when driver, URL and properties are all equal.
            if( ( (DataSource)other ).driver.equals( driver ) && ( (DataSource)other ).url.equals( url ) &&
                    ( (DataSource)other ).properties.equals( properties ) )
            {
                return true;
            }
            return false;
        }

        /**
         *
         * {@inheritDoc}
         */
        @Override
        public int hashCode()
        {
            // Properties are left out of the hash, so sources differing only in properties share a
            // hash and are told apart by equals.
            return driver.hashCode() ^ url.hashCode();
        }

        /**
         * Getter for driver.
         *
         * @return driver
         */
        public String getDriver()
        {
            return driver;
        }

        /**
         * Getter for url.
         *
         * @return url
         */
        public String getUrl()
        {
            return url;
        }

        /**
         * Getter for properties.
         *
         * @return properties
         */
        public Properties getProperties()
        {
            return properties;
        }

    }
}
