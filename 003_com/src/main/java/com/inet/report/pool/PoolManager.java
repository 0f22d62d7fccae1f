/*
 * Pools JDBC connections in one list per key of driver class name, URL and connection properties.
 * connect resolves a Driver, finds or creates the key's list, and tries to reuse a free entry
 * through findAvailable. When the list has reached maxConnections it waits on waitLock until an
 * entry is released or closed, or until the login timeout ends. Otherwise it appends a new
 * PooledEntry and opens it. A background IdleReaper thread closes and removes entries left free
 * longer than idleTimeout. keys and connectionLists are parallel lists: the key at index i owns
 * the list at index i.
 */
package com.inet.report.pool;

import com.inet.lib.list.ObjectList;
import com.inet.report.BaseUtils;
import com.inet.report.Engine;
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
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

public class PoolManager {

    /**
     * Lets IdleReaper lock the same monitor that findAvailable and the synchronized blocks in
     * connect use.
     */
    PoolManager self = null;
    
    /**
     * Every IdleReaper thread of every instance is registered here so the static shutdown can
     * interrupt it.
     */
    static Vector threads = new Vector();
    
    /**
     * Built when the class loads, so its reaper thread starts then too.
     */
    private static final PoolManager instance = new PoolManager();
    /**
     * Both lists are only appended to, and always together under the lock on this, so their
     * indexes stay aligned.
     */
    private ObjectList keys = new ObjectList();
    ArrayList<ObjectList> connectionLists = new ArrayList<ObjectList>();
    /**
     * Driver instances by class name, so each named class is instantiated once per manager.
     */
    private Hashtable drivers = new Hashtable();
    /**
     * Milliseconds; the default 600000 is ten minutes, and 0 makes the reaper loop end.
     */
    long idleTimeout = 600000L;
    /**
     * Limit per key list; 0 means no limit.
     */
    private int maxConnections = 0;
    /**
     * Longest time connect waits for a slot; 0 means it waits without a limit.
     */
    private long loginTimeoutMillis = 10000L;
    /**
     * Callers blocked at maxConnections wait on this. Each released or closed entry wakes all of
     * them.
     */
    final Object waitLock = new Object();
    /**
     * Each constructed manager starts its own reaper thread here.
     */
    private IdleReaper cleaner = new PoolManager.IdleReaper();

    public PoolManager() {
        self = this;
    }

    /**
     * Equal only when both tables have the same size and every key of p1 maps to an equal value in
     * p2; for example {user=a,password=x} and {user=a,password=y} fail at the value check. Keys
     * are cast to String.
     */
    static boolean sameProperties( Hashtable p1, Hashtable p2 ) {

        if( p1.size() != p2.size() ) {
            return false;
        }
        Enumeration e = p1.keys();
        while( e.hasMoreElements() ) {
            String p1Key = ( String )e.nextElement();
            Object p2Value = p2.get( p1Key );
            if( p2Value == null ) {
                return false;
            }
            if( !p1.get( p1Key ).equals( p2Value ) ) {
                return false;
            }
        }
        return true;
    }
    
    public Connection connect( Engine engine, String driver, String url, Properties properties )
            throws SQLException, ReportException {

        ObjectList connectionList = null;

        Driver pDriver = null;

        try {

            // With no driver name, DriverManager picks a driver by URL, and its class name becomes
            // the key's driver part.
            if( driver == null ) {
                pDriver = DriverManager.getDriver( url );

                driver = pDriver.getClass().getName();
            } else {
                synchronized( this ) {
                    pDriver = ( Driver )drivers.get( driver );
                    if( pDriver == null ) {
                        pDriver = ( Driver )BaseUtils.classForName( driver ).newInstance();
                        drivers.put( driver, pDriver );
                    }
                }
            }
        } catch( Exception e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e, ErrorCode.PM_CannotLoadDriver,
                    new Object[] { driver } );
        }

        ConnectionKey key = new ConnectionKey( engine, driver, url, properties );

        synchronized( this ) {

            // Linear search using ConnectionKey.equals.
            for( int i = 0; i < keys.size(); i++ ) {
                if( keys.elementAt( i ).equals( key ) ) {
                    connectionList = ( ObjectList )connectionLists.get( i );
                    break;
                }
            }

            if( connectionList == null ) {
                connectionList = new ObjectList();
                keys.addElement( key );
                connectionLists.add( connectionList );
            }
        }

        Connection userConn = findAvailable( connectionList );

        if( userConn != null ) {
            return userConn;
        }

        PooledEntry entry = new PooledEntry();

        // The limit check reads the list size under the list's lock.
        if( maxConnections != 0 ) {

            int currConns = 0;

            synchronized( connectionList ) {
                currConns = connectionList.size();
            }

            if( maxConnections <= currConns ) {
                // Start time of the wait; totalWaitMillis is the time elapsed since then, so with
                // a 10000 ms timeout, a wake after 4000 ms waits at most 6000 ms more.
                long waitUntil = System.currentTimeMillis();
                long totalWaitMillis = 0L;

                synchronized( waitLock ) {
                    // Checked again while holding waitLock: a release marks its entry free before
                    // taking waitLock to notify, so any release after this check wakes this wait.
                    userConn = findAvailable( connectionList );
                    if( userConn != null ) {
                        return userConn;
                    }
                    // Keeps waiting while time remains or the timeout is 0, a limit is still set,
                    // and the list is still full; a closed entry removed from the list ends the
                    // loop without returning.
                    while( ( totalWaitMillis < loginTimeoutMillis || loginTimeoutMillis == 0 ) && ( maxConnections != 0 )
                            && ( maxConnections <= connectionList.size() ) ) {
                        try {
                            waitLock.wait( loginTimeoutMillis == 0 ? 0 : loginTimeoutMillis - totalWaitMillis );
                        } catch( InterruptedException e ) {}

                        userConn = findAvailable( connectionList );
                        if( userConn != null ) {
                            return userConn;
                        }
                        totalWaitMillis = System.currentTimeMillis() - waitUntil;
                    }
                }
            }
        }
        // If the list is still full here, the wait timed out; 10000 ms is reported as "10 s."
        // along with the limit.
        try {
            synchronized( connectionList ) {
                if( ( maxConnections != 0 ) && ( maxConnections <= connectionList.size() ) ) {
                    throw ReportExceptionFactory.createReportException( ErrorCode.PM_LoginTimeout, new Object[] {
                            loginTimeoutMillis / 1000 + " s.", new Integer( maxConnections ) } );
                }
                // Added before opening, and new entries start in use, so a connection still being
                // opened counts toward the limit.
                connectionList.addElement( entry );
            }
            return entry.open( engine, key, pDriver );
        } catch( SQLException e ) {
            // The failed entry stays in the list, free, with its error; findAvailable rethrows
            // that error to callers for this key for 30 seconds.
            entry.recordError( e );
            throw e;
        }
    }

    /**
     * Counts entries marked in use across all key lists, without taking any lock.
     */
    int countInUse() {
        int count = 0;
        for( int i = 0; i < connectionLists.size(); i++ ) {
            ObjectList conns = ( ObjectList )connectionLists.get( i );
            for( int j = 0; j < conns.size(); j++ ) {
                PooledEntry entry = ( PooledEntry )conns.elementAt( j );
                if( entry.inUse ) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Claims the first free entry of the list and wraps its connection, or returns null when none
     * can be reused.
     */
    private Connection findAvailable( ObjectList connectionList ) throws SQLException {
        PooledEntry entry = null;

        Connection conn = null;

        for( int i = 0; i < connectionList.size(); i++ ) {
            entry = ( PooledEntry )connectionList.elementAt( i );

            if( !entry.inUse ) {
                // inUse is checked again under the lock so two callers cannot claim the same
                // entry.
                synchronized( this ) {
                    if( entry.inUse ) {
                        continue;
                    }

                    // A recent failure is rethrown: with lastUsed at t, a call at t+10000 ms
                    // throws, while one at t+31000 ms claims the entry and, since it has no
                    // connection, removes it.
                    if( ( entry.lastError != null ) && ( ( entry.lastUsed + 30000L ) > System.currentTimeMillis() ) ) {
                        throw entry.lastError;
                    }
                    entry.inUse = true;
                    entry.lastUsed = System.currentTimeMillis();
                }

                // Entries without a connection are removed while claimed, so no other caller takes
                // them meanwhile.
                if( entry.connection == null ) {
                    connectionList.removeElement( entry );
                } else {
                    conn = entry.connection;

                    // Starts as true so a failing isClosed treats the connection as closed.
                    boolean connectionClosed = true;

                    try {
                        connectionClosed = conn.isClosed();
                    } catch( Throwable e ) {}

                    if( !connectionClosed ) {
                        return new PooledConnection( conn, entry );
                    }
                    // A closed connection is dropped; entry.close also wakes callers waiting on
                    // waitLock.
                    try {
                        entry.close();
                    } catch( Throwable e ) {}

                    connectionList.removeElement( entry );

                    conn = null;
                }
            }
        }

        return null;
    }

    /**
     * Takes seconds and stores milliseconds, so 300 becomes 300000.
     */
    public synchronized void setIdleTimeout( int idleTimeout ) {

        if( idleTimeout < 0 ) {
            throw new IllegalArgumentException( "[Pool Manager] Negative timeout value" );
        }

        long oldValue = this.idleTimeout;

        this.idleTimeout = ( idleTimeout * 1000L );

        // A reaper loop ends once the timeout is 0, so turning reaping back on starts a new reaper
        // thread.
        if( ( oldValue == 0L ) && ( idleTimeout != 0 ) ) {
            cleaner = new IdleReaper();
        }
    }

    /**
     * Returns whole seconds, dropping any leftover milliseconds.
     */
    public int getIdleTimeout() {
        return ( int )( idleTimeout / 1000 );
    }

    public void setMaxConnections( int maxConnections ) {
        if( maxConnections < 0 ) {
            throw new IllegalArgumentException( "[Pool Manager] Negative maximum connection count value" );
        }
        this.maxConnections = maxConnections;
    }

    public int getMaxConnections() {
        return maxConnections;
    }

    /**
     * Takes seconds; 0 makes connect wait without a limit.
     */
    public void setLoginTimeout( int loginTimeout ) {
        if( loginTimeout < 0 ) {
            throw new IllegalArgumentException( "[Pool Manager] Negative login timeout value" );
        }
        loginTimeoutMillis = ( loginTimeout * 1000L );
    }

    public int getLoginTimeout() {
        return ( int )( loginTimeoutMillis / 1000 );
    }

    public static PoolManager getInstance() {
        return instance;
    }

    /**
     * One physical connection of a key list, with its owner flag, last claim or release time, and
     * last open failure.
     */
    class PooledEntry {
        private java.sql.Connection connection;
        private boolean inUse = true;

        private long lastUsed = System.currentTimeMillis();
        private SQLException lastError;

        PooledEntry() {}

		PooledConnection open( Engine engine, ConnectionKey key, Driver pDriver ) throws SQLException, ReportException {
            // The driver gets a copy, so changes it makes do not reach the key's properties.
            connection = pDriver.connect( key.url, ( Properties )key.properties.clone() );
            // A JDBC driver returns null for a URL it does not accept; close then leaves the entry
            // free with no connection.
            if( connection == null ) {
                close();
                throw ReportExceptionFactory.createReportException( ErrorCode.PM_InvalidDrvUrl, new Object[] {
                        key.url, pDriver.toString() } );
            }
            PooledConnection poolCon = new PooledConnection( connection, this );

            return poolCon;
        }

        /**
         * Close failures are ignored. The entry is left free with no connection, so findAvailable
         * removes it. All waiters are then woken.
         */
        void close() {
            try {
                connection.close();
            } catch( Throwable e ) {}

            connection = null;
            inUse = false;

            synchronized( waitLock ) {
                waitLock.notifyAll();
            }
        }

        /**
         * Releases the entry for reuse without closing the connection, then wakes waiters.
         */
        public void connectionClosed() {
            inUse = false;
            lastUsed = System.currentTimeMillis();

            synchronized( waitLock ) {
                waitLock.notifyAll();
            }
        }

        /**
         * Marks the entry free and stamps the time, which starts the 30 second window in
         * findAvailable.
         */
        void recordError( SQLException error ) {
            lastError = error;
            inUse = false;
            lastUsed = System.currentTimeMillis();
        }
    }

    /**
     * Interrupts every registered reaper thread; each leaves its loop and, while idleTimeout is
     * positive, closes every entry.
     */
    public static synchronized void shutdown() {
        Iterator it = threads.iterator();
        while( it.hasNext() ) {
            Thread next = ( Thread )it.next();
            if( next != null ) {
                next.interrupt();
            }
        }
    }

    /**
     * The constructor starts a daemon thread at minimum priority at once; priority and daemon
     * failures are ignored.
     */
    class IdleReaper implements Runnable {
        IdleReaper() {
            Thread t = new Thread( this, "PoolManager" );
            try {
                t.setPriority( Thread.MIN_PRIORITY );
            } catch( Exception e ) {}
            try {
                t.setDaemon( true );
            } catch( Exception e ) {}
            t.start();
            threads.add( t );
        }

        public void run() {

            boolean interruptedException = false;

            // Runs until idleTimeout is 0 or the thread is interrupted.
            while( idleTimeout > 0L ) {
                for( int i = 0; i < connectionLists.size(); i++ ) {
                    ObjectList conns = ( ObjectList )connectionLists.get( i );
                    for( int j = 0; j < conns.size(); j++ ) {

                        PooledEntry entry = ( PooledEntry )conns.elementAt( j );
                        if( !entry.inUse ) {
                            // An unlocked check first, repeated under the self lock so a claim in
                            // findAvailable cannot happen between the check and the removal.
                            if( ( idleTimeout > 0L ) && ( ( entry.lastUsed + idleTimeout ) < System.currentTimeMillis() ) ) {

                                boolean doClose = false;
                                synchronized( self ) {
                                    if( !entry.inUse ) {
                                        if( ( idleTimeout > 0 )
                                                && ( ( entry.lastUsed + idleTimeout ) < System.currentTimeMillis() ) ) {
                                            // Closes only when this call removed the entry, so an
                                            // entry is closed once; closing happens outside the
                                            // lock.
                                            doClose = conns.removeElement( entry );
                                        }
                                    }
                                }

                                if( doClose ) {
                                    entry.close();
                                }
                            }
                        }
                    }
                }

                try {
                    // Scans every tenth of the timeout; with 600000 ms that is every 60000 ms.
                    Thread.sleep( idleTimeout / 10 );
                } catch( InterruptedException e ) {
                    interruptedException = true;
                }
                
                if( interruptedException ) {
                    break;
                }
            }

            // After an interrupt, closes every entry in every list, including entries in use.
            if( idleTimeout > 0 ) {
                for( int i = 0; i < connectionLists.size(); i++ ) {
                    ObjectList conns = ( ObjectList )connectionLists.get( i );
                    for( int j = 0; j < conns.size(); j++ ) {
                        PooledEntry entry = ( PooledEntry )conns.elementAt( j );
                        entry.close();
                    }
                }
            }
        }
    }

    /**
     * Identifies a key list by driver name, URL and properties.
     */
    class ConnectionKey {

        String driverName;
        String url;
        Properties properties;

        ConnectionKey( Engine engine, String driverName, String url, Properties properties ) throws ReportException {

            // Also adds a password entry to the caller's Properties before copying, so every
            // stored key has one.
            if( properties.getProperty( "password" ) == null ) {
                properties.put( "password", "" );
            }

            // A missing driver or URL becomes PM_PropertyError.
            if( driverName == null ) {
                throw ReportExceptionFactory.createReportException( ErrorCode.PM_PropertyError, new Object[] { "\"driver\"" } );
            }
            if( url == null ) {
                throw ReportExceptionFactory.createReportException( ErrorCode.PM_PropertyError, new Object[] { "\"url\"" } );
            }
            this.driverName = driverName;
            this.url = url;
            // Copied so later changes by the caller do not alter the key.
            this.properties = ( Properties )properties.clone();
        }

        /**
         * Casts its argument, so only ConnectionKey values can be compared.
         */
        public boolean equals( Object o ) {
            if( ( ( ConnectionKey )o ).driverName.equals( this.driverName ) ) {
                if( ( ( ConnectionKey )o ).url.equals( this.url ) ) {
                    if( PoolManager.sameProperties( ( ( ConnectionKey )o ).properties, this.properties ) ) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

}
