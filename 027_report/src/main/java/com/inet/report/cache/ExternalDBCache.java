package com.inet.report.cache;

import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.ReportLogger;

import java.sql.Connection;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Implementation of the DatabaseCache for a given Connection supplied by the administrator
 * <p>
 * You can't create or start any of these objects yourself, use the API only to pass the connections to this implementation of the DatabaseCache
 */
public class ExternalDBCache extends DatabaseCache {

    private static final Vector connections = new Vector();
    private static InitialContext initialContext;

    /**
     * create a new ExternalDBCache
     */
    ExternalDBCache() {}

    /**
     * Hint for app-server to provide connection/s asap
     *
     * @return true if we can use more connections then currently returned by createConnection()
     * @throws ReportException on missing Cache
     */
    public static boolean isConnectionNeeded() throws ReportException {
        if (connections.size() < 3 ) {
            return true;
        }

        return false;
    }

    /**
     * pass a connection to the ExternalDBCache
     *
     * @param connection the non-null Connection-Object
     * @throws ReportException on illegal connection or missing cache
     */
    public static void addConnection( Connection connection ) throws ReportException {
        assertExternalCacheEnabled();
        connections.add(connection);
        ( (ExternalDBCache)Cache.getCache() ).initializeDatabase();
    }

    /**
     * checks if the Cache needs new connections. If needed trys to get them from JNDI
     *
     * @throws ReportException on missing Cache
     */
    public static void checkConnections( String datasource ) throws ReportException {
        assertExternalCacheEnabled();

        String jndiName = null;
        if (isConnectionNeeded() ) {
            try {
                jndiName = "java:comp/env/jdbc/"+datasource;
                if (initialContext == null )
                    initialContext = new InitialContext();

                DataSource ds = (DataSource)initialContext.lookup(jndiName);
                if (ReportLogger.isInfoEnabled() )
                    ReportLogger.logMessage("[Cache] lookup of ds okay : "+ds);

                while (isConnectionNeeded() ) {
                    addConnection(ds.getConnection());
                }
            } catch( NameNotFoundException ex ) {
                if (ReportLogger.isWarningEnabled() )
                    ReportLogger.logError("[Cache] datasource not found: >"+jndiName+"<");
            } catch( NamingException ex ) {
                if (ReportLogger.isWarningEnabled() )
                    ReportLogger.logError("[Cache] JNDI problems: "+ex.getMessage());
            } catch( Exception ex ) {
                ReportLogger.logTrace(ex);
            }
        }
    }

    /**
     * @return always <code>true</code>
     */
    final boolean isAvailable() {
        return true;
    }

    /**
     * check if external cache support is enabled strict
     *
     * @throws ReportException if the cache is not enabled
     */
    private static void assertExternalCacheEnabled() throws ReportException {
        if (ReportLogger.getCacheType() != 3 ) {
            throw ReportExceptionFactory.createReportException(null, "noExternalDBCache");
        }
    }

    /**
     * get the next free connection from our pool, retry up to ten times with one second pause if none is available
     */
    final Connection createConnection() throws ReportException {
        for( int i = 0; i < 10; i++ ) {
            try {
                Connection conn = (Connection)connections.remove(0);
                return conn;
            } catch( ArrayIndexOutOfBoundsException ex ) {
                // wait one second
                try {
                    Thread.sleep(1000);
                } catch( InterruptedException ie ) {
                    throw ReportExceptionFactory.createWrapException(null, ie);
                }
            }
        }

        throw ReportExceptionFactory.createReportException(null, "noConnInCache");
    }
}
