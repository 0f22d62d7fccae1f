/*
 * Keeps one reusable JDBC connection to a repository database whose address, user, encrypted
 * password and driver class are packed into a URI, opening it lazily and closing it after an idle
 * period. getConnection reuses an open auto-commit connection or calls connect, which parses the
 * URI and picks a driver; every hand-out calls updateObserver, which records the access time and
 * starts a daemon ConnectionObserver that polls once per second and closes the connection through
 * closeConnection once it has been idle too long. The connection field, the access time and the
 * observer thread are shared between callers and the observer, with replacement and closing done
 * under the object's lock. createStatement and prepareStatement build on getConnection and apply a
 * query timeout, and createTables uses them to create any of the four repository tables that are
 * absent.
 */
package com.inet.report.repository.db;

import com.inet.report.BaseUtils;

import java.net.URI;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * RepositoryConnection is used to access a single connection to a database. The number of idle connections
 * to a database is limited to 1. So the connection is reused from all threads.
 */
public class RepositoryConnection
{
    /**
     * Idle time in seconds after which the observed connection is closed.
     */
    private long idleTimeout = 600;

    /**
     * The query timeout passed to Statement#setQueryTimeout.
     */
    private static final int QUERY_TIMEOUT = 5000;

    /**
     * The WHERE 1 = 0 probe returns no rows and only succeeds if the table exists, so createTables
     * treats an SQLException here as "table missing".
     */
    private static final String SQL_TEST_TABLE_FOLDER_TABLE = "SELECT * FROM TBLFOLDER WHERE 1 = 0";

    /**
     * The dollar-delimited type tokens are passed through SqlTypeMapper.resolveTypeNames in
     * createTables before this text is executed.
     */
    private static final String SQL_CREATE_TABLE_FOLDER = "CREATE TABLE TBLFOLDER ( FOLDERID $INT$ NOT NULL PRIMARY KEY, PARENTID $INT$ NOT NULL, NAME $VARBINARY510$ NOT NULL)";

    private static final String SQL_TEST_TABLE_RESOURCE_TABLE = "SELECT * FROM TBLRESOURCE WHERE 1 = 0";

    private static final String SQL_CREATE_TABLE_RESOURCE = "CREATE TABLE TBLRESOURCE ( RESOURCEID $INT$ NOT NULL PRIMARY KEY, FOLDERID $INT$ NOT NULL, NAME $VARBINARY510$ NOT NULL, DATA $LONGVARBINARY$, FILESIZE $INT$ NOT NULL, CREATED $TIMESTAMP$ NOT NULL, LASTMODIFIED $TIMESTAMP$ NOT NULL)";

    private static final String SQL_TEST_TABLE_TAG_TABLE = "SELECT * FROM TBLTAG WHERE 1 = 0";

    private static final String SQL_CREATE_TABLE_TAG = "CREATE TABLE TBLTAG ( RESOURCEID $INT$ NOT NULL, TAG $VARBINARY510$ NOT NULL)";

    private static final String SQL_TEST_TABLE_PERMISSION_TABLE = "SELECT * FROM TBLPERMISSION WHERE 1 = 0";

    private static final String SQL_CREATE_TABLE_PERMISSION = "CREATE TABLE TBLPERMISSION ( FOLDERID $INT$ NOT NULL, PERMISSIONDATA $LONGVARBINARY$ NOT NULL)";

    /**
     * The URI's string form is the identity compared by equals.
     */
    private final URI uri;

    /**
     * Volatile because ConnectionObserver and the unsynchronized parts of updateObserver read it
     * while callers replace it under the object's lock.
     */
    private volatile Connection connection = null;

    /**
     * Never closed by closeConnection or the observer; only getSharedConnection replaces it.
     */
    private Connection sharedConnection = null;

    private volatile Thread observerThread;

    /**
     * Milliseconds from System.currentTimeMillis, written by updateObserver and compared by
     * ConnectionObserver against the idle limit.
     */
    private volatile long lastAccessTime;

    /**
     * Set by connect to the URI part before the last three semicolon fields and used in log
     * messages.
     */
    private String url;

    public RepositoryConnection( URI uri )
    {
        this.uri = uri;
    }

    public URI getUri()
    {
        return uri;
    }

    /**
     * @param idleTimeout idle time in seconds
     */
    public void setIdleTimeout( long idleTimeout )
    {
        // Not validated; the observer re-reads the value on every poll, so a change applies to a
        // running observer within a second.
        this.idleTimeout = idleTimeout;
    }

    /**
     * Returns a second connection that is not watched by the idle observer.
     * @return the connection or null if it could not be established
     */
    public Connection getSharedConnection()
    {
        // Reused only while open and in auto-commit mode; any exception from these checks is
        // swallowed and leads to a fresh connect.
        if( sharedConnection != null )
        {
            try
            {
                if( !sharedConnection.isClosed() && sharedConnection.getAutoCommit() )
                {
                    return sharedConnection;
                }
            }
            catch( Throwable th )
            {
                // ignore
            }
        }

        synchronized( this )
        {
            // Holds null when connect fails, so callers must handle a null result.
            sharedConnection = connect();
        }
        return sharedConnection;
    }

    /**
     * @return the connection or null if it could not be established
     */
    public synchronized Connection getConnection()
    {
        if( connection != null )
        {
            try
            {
                // A connection left with auto-commit switched off counts as unusable here and is
                // replaced by a new one.
                if( !connection.isClosed() && connection.getAutoCommit() )
                {
                    // Refreshes the access time so the observer's idle countdown restarts with
                    // each hand-out.
                    updateObserver();
                    return connection;
                }
            }
            catch( Throwable th )
            {
                // ignore
            }
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "Previous connection to " + url + " was closed. Creating new connection." );
            }
        }

        // The method already holds this lock, so this block simply re-enters it.
        synchronized( this )
        {
            connection = connect();

            if( connection != null )
            {
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( "Connection to repository database " + url + " established." );
                }
            }
        }
        // If connect failed, connection is null here and updateObserver stops any running
        // observer.
        updateObserver();
        return connection;
    }

    /**
     * Records the access time and starts or stops the observer thread depending on the connection state.
     */
    private void updateObserver()
    {
        // The time is recorded even when the connection is null; the observer only compares it
        // while it runs.
        lastAccessTime = System.currentTimeMillis();
        if( connection == null )
        {
            if( observerThread != null )
            {
                if( observerThread.isAlive() )
                {
                    // Interrupting makes the observer's sleep throw InterruptedException, which
                    // ends its run loop.
                    observerThread.interrupt();
                }
                observerThread = null;
            }
        }
        else
        {
            // The observer exits after closing the connection, so the next successful
            // getConnection starts a fresh thread here.
            if( observerThread == null || !observerThread.isAlive() )
            {
                observerThread = new Thread( new ConnectionObserver(), "Repository Connection Observer" );
                // A daemon thread does not keep the JVM alive when only the observer is left
                // running.
                observerThread.setDaemon( true );
                observerThread.start();
            }
        }
    }

    /**
     * @return the new connection or null on failure
     */
    private Connection connect()
    {
        Connection conn = null;

        // url is reset first, so a URI with fewer than three semicolons leaves it empty: for "a;b"
        // only driverClass becomes "b" and url, user and password stay empty.
        url = "";
        String user = "";
        String password = "";
        String driverClass = "";

        String uriString = new String( uri.toString() );

        // the URI has the form url;user;encryptedPassword;driverClass, parsed from the end
        for( int i = 3; i > 0; i-- )
        {
            int pos = uriString.lastIndexOf( ";" );
            if( pos != -1 )
            {
                String sub = uriString.substring( pos + 1 );
                uriString = uriString.substring( 0, pos );
                switch( i )
                {
                    case 1:
                        user = sub;
                        url = uriString;
                        break;
                    case 2:
                        password = BaseUtils.decrypt( sub );
                        break;
                    case 3:
                        driverClass = sub;
                        break;
                }
            }
        }

        Properties props = new Properties();
        // Empty user or password values are left out of the properties instead of being sent as
        // empty strings.
        if( user.length() > 0 )
        {
            props.put( "user", user );
        }
        if( password.length() > 0 )
        {
            props.put( "password", password );
        }

        // look for driver
        Driver driver = null;
        try
        {
            // DriverManager.getDriver throws when no registered driver accepts the URL; that case
            // leaves driver null and falls through to the named driver class.
            driver = DriverManager.getDriver( url );
        }
        catch( SQLException ex )
        {
        }

        try
        {
            if( driver == null )
            {
                if( driverClass.length() > 0 )
                {
                    try
                    {
                        // A configured BaseUtils.classLoader is used through
                        // BaseUtils.classForName; otherwise the default Class.forName lookup
                        // applies.
                        if( BaseUtils.classLoader != null )
                        {
                            driver = (Driver)BaseUtils.classForName( driverClass ).newInstance();
                        }
                        else
                        {
                            driver = (Driver)Class.forName( driverClass ).newInstance();
                        }
                    }
                    catch( Throwable ex )
                    {
                        // Any failure to load or instantiate the class is only logged, leaving
                        // driver null so DriverManager is tried below.
                        if( BaseUtils.isWarn() )
                        {
                            BaseUtils.warning( ex.getClass().getName() + ": " + ex.getMessage() );
                        }
                        if( BaseUtils.isParanoid() )
                        {
                            BaseUtils.paranoid( ex );
                        }
                    }
                }
            }
            if( driver != null )
            {
                // Per JDBC, Driver.connect returns null when the driver does not accept the URL,
                // so conn can still be null here.
                conn = driver.connect( url, props );
            }
            else
            {
                // DriverManager's login timeout is a static setting, so these 3 seconds also apply
                // to other DriverManager logins in the same JVM.
                DriverManager.setLoginTimeout( 3 );
                conn = DriverManager.getConnection( url, props );
            }
        }
        catch( SQLException ex )
        {
            // Connection failures are logged and the method returns null instead of throwing.
            if( BaseUtils.isWarn() )
            {
                BaseUtils.warning( ex.getClass().getName() + ": " + ex.getMessage() );
            }
            if( BaseUtils.isParanoid() )
            {
                BaseUtils.paranoid( ex );
            }
        }
        return conn;
    }

    public void closeConnection()
    {
        synchronized( this )
        {
            // A failing close is ignored, and the field is cleared regardless so the next
            // getConnection opens a new connection.
            if( connection != null )
            {
                try
                {
                    connection.close();
                    if( BaseUtils.isDebug() )
                    {
                        BaseUtils.debug( "Connection to repository database " + url + " closed." );
                    }
                }
                catch( SQLException e )
                {
                    // do nothing
                }
            }
            connection = null;
        }
        // Runs outside the lock and stops the observer; when the observer itself is the caller, it
        // interrupts its own thread, which returns from run right after.
        updateObserver();
    }

    /**
     * Internal Thread for watching a connection and shutdown if idle for specified time.
     */
    private class ConnectionObserver implements Runnable
    {
        @Override
        public void run()
        {
            while( true )
            {
                // With the default idleTimeout of 600, limit is now minus 600000 ms, so the
                // connection closes once the last access is more than ten minutes old.
                long limit = System.currentTimeMillis() - ( idleTimeout * 1000 );
                // This unlocked first check keeps the once-per-second poll from taking the lock
                // while the connection is in use.
                if( limit > lastAccessTime )
                {
                    synchronized( RepositoryConnection.this )
                    {
                        // The idle state is checked again under the lock so that a connection
                        // handed out by getConnection in the meantime stays open.
                        if( System.currentTimeMillis() - ( idleTimeout * 1000 ) > lastAccessTime )
                        {
                            closeConnection();
                            // The thread ends after closing; a later getConnection starts a new
                            // observer.
                            return;
                        }
                    }
                }
                try
                {
                    Thread.sleep( 1000 );
                }
                catch( InterruptedException e )
                {
                    // An interrupt from updateObserver ends the observer without closing anything.
                    return;
                }
            }
        }
    }

    /**
     * Creates the repository tables that do not exist yet.
     */
    public void createTables()
    {
        // Throws IllegalStateException below when no connection can be opened.
        Connection conn = getConnection();
        if( conn != null )
        {
            try
            {
                SqlTypeMapper typeMapper = new SqlTypeMapper( conn );
                // createStatement calls getConnection again, which also refreshes the access time.
                Statement stmt = createStatement();

                try
                {
                    // Any SQLException from the probe, not only a missing table, leads to a create
                    // attempt.
                    stmt.execute( SQL_TEST_TABLE_FOLDER_TABLE );
                }
                catch( SQLException ex )
                {
                    try
                    {
                        String sql = typeMapper.resolveTypeNames( SQL_CREATE_TABLE_FOLDER );
                        if( BaseUtils.isDebug() )
                        {
                            BaseUtils.debug( sql );
                        }
                        stmt.execute( sql );
                    }
                    catch( SQLException ex2 )
                    {
                        // A failed create is printed and the remaining tables are still checked.
                        BaseUtils.printStackTrace( ex2 );
                    }
                }

                try
                {
                    stmt.execute( SQL_TEST_TABLE_RESOURCE_TABLE );
                }
                catch( SQLException ex )
                {
                    try
                    {
                        String sql = typeMapper.resolveTypeNames( SQL_CREATE_TABLE_RESOURCE );
                        if( BaseUtils.isDebug() )
                        {
                            BaseUtils.debug( sql );
                        }
                        stmt.execute( sql );
                    }
                    catch( SQLException ex2 )
                    {
                        BaseUtils.printStackTrace( ex2 );
                    }
                }

                try
                {
                    stmt.execute( SQL_TEST_TABLE_TAG_TABLE );
                }
                catch( SQLException ex )
                {
                    try
                    {
                        String sql = typeMapper.resolveTypeNames( SQL_CREATE_TABLE_TAG );
                        if( BaseUtils.isDebug() )
                        {
                            BaseUtils.debug( sql );
                        }
                        stmt.execute( sql );
                    }
                    catch( SQLException ex2 )
                    {
                        BaseUtils.printStackTrace( ex2 );
                    }
                }

                try
                {
                    stmt.execute( SQL_TEST_TABLE_PERMISSION_TABLE );
                }
                catch( SQLException ex )
                {
                    try
                    {
                        String sql = typeMapper.resolveTypeNames( SQL_CREATE_TABLE_PERMISSION );
                        if( BaseUtils.isDebug() )
                        {
                            BaseUtils.debug( sql );
                        }
                        stmt.execute( sql );
                    }
                    catch( SQLException ex2 )
                    {
                        BaseUtils.printStackTrace( ex2 );
                    }
                }

                stmt.close();
            }
            catch( SQLException ex )
            {
                // Catches SQLException thrown outside the per-table handling, such as from
                // createStatement; the tables not yet checked are then skipped.
                BaseUtils.printStackTrace( ex );
            }
        }
        else
        {
            throw new IllegalStateException( "Not connected to database " + url + "!!!" );
        }
    }

    /**
     * @see Connection#createStatement()
     * @return the statement
     * @throws SQLException if no connection could be established
     */
    public Statement createStatement() throws SQLException
    {
        Connection conn = getConnection();
        if( conn != null )
        {
            Statement statement = conn.createStatement();
            try
            {
                // JDBC query timeouts are in seconds, so 5000 allows about 83 minutes per
                // statement.
                statement.setQueryTimeout( QUERY_TIMEOUT );
            }
            catch( SQLException ex )
            {
                // ignore
            }
            return statement;
        }
        // Reached only when getConnection returned null, turning that case into an SQLException
        // for callers.
        throw new SQLException( "Connection not established." );
    }

    /**
     * @see Connection#prepareStatement(String)
     * @param sql the SQL statement
     * @return the statement
     * @throws SQLException if no connection could be established
     */
    public PreparedStatement prepareStatement( String sql ) throws SQLException
    {
        Connection conn = getConnection();
        if( conn != null )
        {
            // Same as createStatement: the timeout is applied where supported and a missing
            // connection becomes an SQLException.
            PreparedStatement statement = conn.prepareStatement( sql );
            try
            {
                statement.setQueryTimeout( QUERY_TIMEOUT );
            }
            catch( SQLException ex )
            {
                // ignore
            }
            return statement;
        }
        throw new SQLException( "Connection not established." );
    }

    @Override
    public boolean equals( Object obj )
    {
        if( obj instanceof RepositoryConnection )
        {
            RepositoryConnection rconn = (RepositoryConnection)obj;
            // Two instances built from the same URI string are equal regardless of their
            // connection state.
            return getUri().toString().equals( rconn.getUri().toString() );
        }
        // For any other argument type this falls back to identity comparison, which yields false.
        return super.equals( obj );
    }

}
