package com.inet.report.pool;

import com.inet.classloader.LoaderUtils;
import com.inet.config.ConfigValue;
import com.inet.logging.LogManager;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.config.ConfigKey;
import com.inet.report.i18n.ErrorCode;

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
 * Default connection pool. If a free (idle) connection with the specified data exist, it is returned. Else a new
 * connection is opened or a new ReportException is thrown if the maximum connection number is reached.
 * <p>
 * Free connections that are not retrieved during the idle timeout are closed and the resources are released.
 *
 */
public class InternalConnectionPool implements ConnectionPool
{

    /**
     * Stores all threads.
     */
    private static Vector<Thread> cleanerThreads = new Vector<Thread>();

    /**
     * All data stored in the pool group by their connection data. The connection data are stored only once in
     * dataSource.
     */
    private ConcurrentHashMap<DataSource, ArrayList<PoolEntry>> connectionsByDataSource =
        new ConcurrentHashMap<DataSource, ArrayList<PoolEntry>>();

    /**
     * Stores all loaded drivers. Each driver is loaded only once.
     */
    private Hashtable<String, Driver> driversByName = new Hashtable<String, Driver>();

    /**
     * The time, free connections are active in the pool until they are remove due to inactivity if exist longer than
     * this time.
     */
    private long idleTimeoutMillis = 1000 * 60 * 10;

    /**
     * The maximal number of available connections in a pool. If all these connections are in use, new connection cannot
     * be created and the pool waits up to loginTimeoutMillis for a free connection.
     */
    private int maxConnections = 0;

    /**
     * The maximal time to wait for a free connection if the max connection number is reached.
     */
    private long loginTimeoutMillis = 1000 * 10;

    /**
     * Lock used to wait for a connection to become available.
     */
    private final Object poolLock = new Object();

    /**
     * The task which checks the connections and removes not active one from the pool.
     */
    private IdleEntryCleaner cleaner = new IdleEntryCleaner();

    /**
     * Order of steps: resolve the driver, find the bucket for the data source, reuse an idle
     * entry, wait if the limit is reached, and only then open a new connection.
     */
    @Override
    public PoolConnection getConnection( String driverClass, String url, Properties info )
        throws SQLException, ReportException
    {
        Object loginError = null;

        // Check and load driver
        Driver driver;

        try
        {
            // Without a class name the driver is looked up by URL, and its class name then becomes
            // part of the DataSource key.
            if( driverClass == null )
            {
                driver = DriverManager.getDriver( url );
                driverClass = driver.getClass().getName();
            }
            else
            {
                // Get driver instance
                synchronized( this )
                {
                    // Drivers are cached by class name under the pool lock, so each one is
                    // instantiated only once.
                    driver = driversByName.get( driverClass );
                    if( driver == null )
                    {
                        try
                        {
                            driver = (Driver)( LoaderUtils.classForName( driverClass, this ).newInstance() );
                        }
                        catch( ClassNotFoundException cnfe )
                        {
                            // Only the ODBC bridge name falls back to the internal ODBC driver;
                            // any other missing class is rethrown.
                            if( !driverClass.equals( "sun.jdbc.odbc.JdbcOdbcDriver" ) )
                            {
                                throw cnfe;
                            }
                            if( BaseUtils.isDebug() )
                            {
                                BaseUtils.debug( cnfe ); // report that ODBC bridge is not available
                            }
                            // try Internal ODBC driver to work with DSN entries
                            driver = (Driver)( LoaderUtils.classForName( "com.inet.odbc.OdbcDriver", this )
                                .newInstance() );
                        }
                        // The fallback driver is cached under the requested bridge name, so later
                        // lookups skip the failed load.
                        driversByName.put( driverClass, driver );
                    }
                }
            }
        }
        catch( Exception e )
        {
            // Any driver loading failure is reported as PM_CannotLoadDriver with the driver name.
            throw ReportExceptionFactory.createReportExceptionWithCause( e, ErrorCode.PM_CannotLoadDriver,
                                                                         driverClass );
        }

        // get bucket list for the data source
        DataSource ds = new DataSource( driverClass, url, info );
        ArrayList<PoolEntry> bucket;
        // Lookup and creation share one lock so that two threads cannot create separate buckets
        // for equal data sources.
        synchronized( this )
        {
            bucket = connectionsByDataSource.get( ds );
            if( bucket == null )
            {
                // create bucket list for the data source
                bucket = new ArrayList<PoolEntry>();
                connectionsByDataSource.put( ds, bucket );
            }
        }

        // find an idle (free) connection
        PoolConnection retConnection = findIdleConnection( bucket );
        if( retConnection != null )
        {
            return retConnection;
        }

        // create the new PoolEntry and append to connectionsByDataSource for this bucket
        PoolEntry entry = new PoolEntry();
        // A limit of 0 means unlimited. The limit counts the entries of one bucket, so it applies
        // per data source.
        if( maxConnections != 0 )
        {
            // check if we reached the maximum number of allowed connections
            int size;
            synchronized( this )
            {
                size = bucket.size();
                if( maxConnections > size )
                {
                    bucket.add( entry );
                }
            }
            // the limit is reached, wait for a connection to become free
            if( maxConnections <= size )
            {
                // wait for a closed connection only for the loginTimeoutMillis time
                long start = System.currentTimeMillis();
                long timeWaited = 0L;
                synchronized( poolLock )
                {
                    // A login timeout of 0 waits without bound. The limit is checked again on
                    // every pass because a config update can change it during the wait.
                    while( timeWaited < loginTimeoutMillis || loginTimeoutMillis == 0 )
                    {
                        synchronized( this )
                        {
                            if( maxConnections == 0 || maxConnections > bucket.size() )
                            {
                                bucket.add( entry );
                                break;
                            }
                        }
                        retConnection = findIdleConnection( bucket );
                        if( retConnection != null )
                        {
                            return retConnection;
                        }
                        try
                        {
                            // Waits only for the remaining time, e.g. a 10000 ms timeout with 3000
                            // ms already waited gives wait(7000); wait(0) has no time limit.
                            poolLock.wait( loginTimeoutMillis == 0 ? 0 : loginTimeoutMillis - timeWaited );
                        }
                        catch( InterruptedException ignore )
                        {
                        }
                        // we could have received the notification without any connection is available
                        retConnection = findIdleConnection( bucket );
                        if( retConnection != null )
                        {
                            return retConnection;
                        }
                        timeWaited = System.currentTimeMillis() - start;
                    }
                }
            }
            // Reached after the wait loop ends by timeout, or when the limit was not hit at all.
            boolean added;
            synchronized( this )
            {
                added = bucket.contains( entry );
            }
            if( !added )
            {
                // still no free connection on failure
                throw ReportExceptionFactory.createReportException( ErrorCode.PM_LoginTimeout, loginTimeoutMillis / 1000
                    + " s.", new Integer( maxConnections ) );
            }
        }

        try
        {
            // open a new connection and return
            synchronized( this )
            {
                if( !bucket.contains( entry ) )
                {
                    bucket.add( entry );
                }
            }
            return entry.open( ds, driver );
        }
        catch( SQLException ex )
        {
            // The stored error is rethrown to other callers for 30 s instead of retrying right
            // away.
            entry.markFailed( ex );
            throw ex;
        }
    }

    /**
     * Find an idled connection in the list.
     *
     * @param bucket the pool entries
     * @return the connection or null if no one was found
     * @throws SQLException the connection can't be opened.
     */
    private PoolConnection findIdleConnection( ArrayList<PoolEntry> bucket ) throws SQLException
    {
        // find an idle (free) connection
        PoolConnection retConnection = null;
        // The in-use flag is checked once without the lock and again under it, because another
        // thread may reserve the entry in between.
        for( int i = 0; i < bucket.size(); i++ )
        {
            PoolEntry e = bucket.get( i );
            if( !e.inUse )
            {
                // try to get the connection
                synchronized( InternalConnectionPool.this )
                {
                    if( e.inUse )
                    {
                        // already in use
                        continue;
                    }
                    // If the entry failed less than 30000 ms ago, its error is rethrown. E.g. a
                    // failure at t makes a call at t+10 s throw, while at t+31 s the entry is
                    // reserved again.
                    if( e.lastError != null && e.lastUsedMillis + 30000 > System.currentTimeMillis() )
                    {
                        throw e.lastError;
                    }
                    else
                    {
                        // reserve the connection
                        e.inUse = true;
                        e.lastUsedMillis = System.currentTimeMillis();
                    }
                }

                // if the connection is null a fatal login error was detected
                if( e.connection == null )
                {
                    // A null connection marks a failed open or an entry that was already closed,
                    // so it cannot be reused.
                    synchronized( InternalConnectionPool.this )
                    {
                        bucket.remove( e );
                    }
                }
                else
                {
                    // return the connection
                    Connection connection = e.connection;
                    // ensure the connection is valid
                    boolean invalid = true;
                    try
                    {
                        // fall back to isClosed() if isValid() fails
                        invalid = !connection.isValid( 5 );
                    }
                    catch( Throwable ignore )
                    {
                        try
                        {
                            invalid = connection.isClosed();
                        }
                        catch( Throwable ignore2 )
                        {
                            invalid = true;
                        }
                    }
                    if( !invalid )
                    {
                        // The entry stays in use until the PoolConnection reports
                        // connectionClosed().
                        retConnection = new PoolConnection( connection, e );
                        return retConnection;
                    }
                    else
                    {
                        try
                        {
                            // close() also frees the slot and wakes one waiting caller.
                            e.close();
                        }
                        catch( Throwable ignore )
                        {
                        }
                        synchronized( InternalConnectionPool.this )
                        {
                            bucket.remove( e );
                        }
                        e = null;
                    }
                }
            }
        }

        // no matching connection found
        return retConnection;
    }

    /**
     * One pooled connection slot. inUse starts true so that a new entry is reserved for the thread
     * that creates it.
     */
    public class PoolEntry
    {
        private Connection connection;

        private boolean inUse = true;

        private long lastUsedMillis = System.currentTimeMillis();

        private SQLException lastError;

        PoolConnection open( DataSource ds, Driver drivec ) throws SQLException, ReportException
        {
            // open the connection
            this.connection = drivec.connect( ds.url, (Properties)ds.properties.clone() );
            if( this.connection == null )
            {
                // to fast release the entry for the next time
                inUse = false;
                throw ReportExceptionFactory.createReportException( ErrorCode.PM_InvalidDrvUrl, ds.url,
                                                                    drivec.toString() );
            }

            return new PoolConnection( this.connection, this );
        }

        void close()
        {
            try
            {
                this.connection.close();
            }
            catch( Throwable e )
            {
                // ignore
            }
            // A null connection marks the entry as dead for findIdleConnection.
            this.connection = null;
            inUse = false;
            synchronized( poolLock )
            {
                // notifyAll wakes every caller waiting in getConnection.
                poolLock.notifyAll();
            }
        }

        /**
         * Mark the connection as free. This is called by a PoolConnection during close().
         */
        public void connectionClosed()
        {
            // lastUsedMillis restarts the idle timeout from this release.
            inUse = false;
            lastUsedMillis = System.currentTimeMillis();
            synchronized( poolLock )
            {
                poolLock.notifyAll();
            }
        }

        public boolean isUsing()
        {
            return inUse;
        }

        void markFailed( SQLException e )
        {
            this.lastError = e;
            this.inUse = false;
            this.lastUsedMillis = System.currentTimeMillis();
        }
    }

    public class DataSource
    {
        private String driverName;

        private String url;

        private Properties properties;

        DataSource( String driver, String url, Properties info ) throws ReportException
        {
            // Driver and url are required because equals and hashCode use them.
            if( driver == null )
            {
                throw ReportExceptionFactory.createReportException( ErrorCode.PM_PropertyError, "\"driver\"" );
            }
            if( url == null )
            {
                throw ReportExceptionFactory.createReportException( ErrorCode.PM_PropertyError, "\"url\"" );
            }
            this.driverName = driver;
            this.url = url;
            this.properties = info;
        }

        @Override
        public boolean equals( Object ds )
        {
            // Two sources are equal only if driver name, URL and properties all match.
            if( !( (DataSource)ds ).driverName.equals( this.driverName ) )
            {
                return false;
            }
            else if( !( (DataSource)ds ).url.equals( this.url ) )
            {
                return false;
            }
            else if( !( (DataSource)ds ).properties.equals( this.properties ) )
            {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode()
        {
            // Properties are left out of the hash; equal objects still hash alike because equality
            // also requires the same driver and URL.
            return this.driverName.hashCode() ^ this.url.hashCode();
        }

        public String getDriver()
        {
            return this.driverName;
        }

        public String getUrl()
        {
            return this.url;
        }

        public Properties getProperties()
        {
            return this.properties;
        }
    }

    public synchronized HashMap<DataSource, ArrayList<PoolEntry>> getPoolDS()
    {
        // The map is copied, but the bucket lists inside it are the same instances as in the pool.
        return new HashMap<DataSource, ArrayList<PoolEntry>>( this.connectionsByDataSource );
    }

    //***********************************************************************
    //**** Mechanism for periodic removal of idle connections to free
    //**** used resources
    //***********************************************************************

    /**
     * Registers the callbacks for configuration updates of the pool settings.
     */
    public InternalConnectionPool()
    {
        // register callback on config update
        new ConfigValue<Integer>( ConfigKey.MAX_CONNECTIONS )
        {
            @Override
            protected void setValue( @Nullable String strValue ) throws IllegalArgumentException
            {
                super.setValue( strValue ); // call default implementation

                // get() returns the value parsed by super.setValue.
                int newMaxConnections = get();
                if( newMaxConnections < 0 )
                {
                    LogManager.getConfigLogger()
                        .error( new IllegalArgumentException(
                            "[Pool Manager] Negative maximum connection count value" ) );
                    return;
                }
                maxConnections = newMaxConnections;
            }
        };

        // register callback on config update
        new ConfigValue<Double>( ConfigKey.CONNECTION_POOL_TIMEOUT )
        {
            @Override
            protected void setValue( @Nullable String strValue ) throws IllegalArgumentException
            {
                super.setValue( strValue ); // call default implementation

                // The config value is given in minutes, e.g. 1.5 gives 90000 ms.
                long newIdleTimeoutMillis = (long)( get() * 60000.0 );
                if( newIdleTimeoutMillis < 0 )
                {
                    LogManager.getConfigLogger()
                        .error( new IllegalArgumentException(
                            "[Pool Manager] Negative timeout value" ) );
                    return;
                }
                long oldIdleTimeoutMillis = idleTimeoutMillis;
                idleTimeoutMillis = newIdleTimeoutMillis;

                // The cleaner thread exits once the timeout is 0, so a new thread is started when
                // the timeout becomes active again.
                if( oldIdleTimeoutMillis == 0 && idleTimeoutMillis != 0 )
                {
                    // timeout has changed from inactive to active
                    cleaner = new IdleEntryCleaner();
                }
            }
        };

        // register callback on config update
        new ConfigValue<Integer>( ConfigKey.LOGIN_TIMEOUT )
        {
            @Override
            protected void setValue( @Nullable String strValue ) throws IllegalArgumentException
            {
                super.setValue( strValue ); // call default implementation

                // The config value is given in seconds, e.g. 10 gives 10000 ms.
                long newLoginTimeoutMillis = get() * 1000;
                if( newLoginTimeoutMillis < 0 )
                {
                    LogManager.getConfigLogger()
                        .error( new IllegalArgumentException(
                            "[Pool Manager] Negative login timeout value" ) );
                    return;
                }
                loginTimeoutMillis = newLoginTimeoutMillis;
            }
        };
    }

    /**
     * The runnable to remove unused pool entries.
     */
    private class IdleEntryCleaner implements Runnable
    {
        /**
         * Creates and starts the cleaner thread.
         */
        private IdleEntryCleaner()
        {
            // The thread runs as a low-priority daemon and is kept in the static list so that
            // shutdown() can interrupt it.
            Thread cleanerThread = new Thread( this, "PoolManager" );
            try
            {
                // set priority very low
                cleanerThread.setPriority( Thread.MIN_PRIORITY );
            }
            catch( Exception ignore )
            {
            }
            try
            {
                cleanerThread.setDaemon( true );
            }
            catch( Exception ignore )
            {
            }
            cleanerThread.start();
            cleanerThreads.add( cleanerThread );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void run()
        {
            // The loop ends when the idle timeout is set to 0.
            while( idleTimeoutMillis > 0 )
            {

                // Check all idle driver connections
                Iterator<ArrayList<PoolEntry>> it = connectionsByDataSource.values().iterator();
                while( it.hasNext() )
                {
                    ArrayList<PoolEntry> tab = it.next();
                    for( int i = 0; i < tab.size(); i++ )
                    {
                        PoolEntry e = tab.get( i );

                        // remove connections that were idle longer than idleTimeoutMillis milliseconds
                        if( !e.inUse && idleTimeoutMillis > 0 && e.lastUsedMillis + idleTimeoutMillis < System
                            .currentTimeMillis() )
                        {
                            boolean removed = false;
                            synchronized( InternalConnectionPool.this )
                            {
                                // The conditions are checked again under the pool lock, because
                                // the entry may have been reserved since the first check.
                                if( !e.inUse && idleTimeoutMillis > 0
                                    && e.lastUsedMillis + idleTimeoutMillis < System.currentTimeMillis() )
                                {
                                    removed = tab.remove( e );
                                }
                                // Empty buckets are removed so that their data source is no longer
                                // kept in the map.
                                if( tab.size() == 0 )
                                {
                                    it.remove();
                                }
                            }
                            if( removed )
                            {
                                // Closing happens outside the lock so that a slow close does not
                                // block other pool calls.
                                e.close();
                            }
                        }
                    }
                }

                // Wait for next cycle
                try
                {
                    // Checks ten times per timeout period, e.g. a 10 minute timeout checks every
                    // 60 s.
                    Thread.sleep( idleTimeoutMillis / 10 );
                }
                catch( InterruptedException ex )
                {
                    // An interrupt, as sent by shutdown(), ends the cleaning loop.
                    break;
                }
            }
            // The timeout is still positive only if the loop ended by interrupt; after a switch to
            // 0, the connections are left open.
            if( idleTimeoutMillis > 0 )
            {
                // if terminated because of an interrupt close all remaining connections
                for( ArrayList<PoolEntry> tab : connectionsByDataSource.values() )
                {
                    for( int i = 0; i < tab.size(); i++ )
                    {
                        tab.get( i ).close();
                    }
                }
            }
        }
    }

    /**
     * Interrupts the cleaner threads of all pools, because the thread list is static.
     */
    @Override
    public synchronized void shutdown()
    {
        // stop all threads
        for( Thread t : cleanerThreads )
        {
            if( t != null )
            {
                t.interrupt();
            }
        }
    }

}
