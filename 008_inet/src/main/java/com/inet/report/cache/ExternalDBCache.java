/*
 * Database cache whose connections are handed in from outside instead of being opened by the
 * cache. A static pool is filled by addConnection or by checkConnections, which looks up a
 * DataSource at java:comp/env/jdbc/<dsn> through JNDI and tops the pool up to three connections.
 * Both fillers throw noExternalDBCache unless the configured cache type is 3. createConnection
 * hands out pooled connections one at a time and waits a while when the pool is empty.
 */
package com.inet.report.cache;

import com.inet.report.BaseUtils;
import com.inet.report.EngineReportExceptionFactory;
import com.inet.report.ReportException;

import java.sql.Connection;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class ExternalDBCache extends DatabaseCache {

    /**
     * Shared by all instances; Vector's synchronized methods let several threads add and remove at
     * once.
     */
    private static final Vector connections = new Vector();

    /**
     * Created on the first lookup and reused for later ones.
     */
    private static InitialContext ic = null;

    ExternalDBCache() {
        super();
    }

    public static boolean isConnectionNeeded() throws ReportException {
        // The pool target is three connections; unlike the fillers, this check does not require
        // the external cache type.
        return connections.size() < 3;
    }

    public static void addConnection( Connection aConnection ) throws ReportException {
        requireExternalDBCache();
        // Every added connection also calls initializeSchema on the current cache, which must be
        // an ExternalDBCache or the cast throws ClassCastException.
        connections.add( aConnection );
        ( (ExternalDBCache) Cache.getCache() ).initializeSchema();
    }

    public static void checkConnections( String dsn ) throws ReportException {
        requireExternalDBCache();
        String url = null;
        // Nothing is looked up while the pool already holds three or more connections.
        if( isConnectionNeeded() ) {
            try {
                url = "java:comp/env/jdbc/" + dsn;
                if( ic == null ) {
                    ic = new InitialContext();
                }
                DataSource ds = (DataSource) ic.lookup( url );
                if ( BaseUtils.isInfoEnabled() ) {
                    BaseUtils.logInfo( "[Cache] lookup of ds okay : " + ds );
                }
                // Draws from the DataSource until the pool holds three connections.
                while( ExternalDBCache.isConnectionNeeded() ) {
                    ExternalDBCache.addConnection( ds.getConnection() );
                }
            } catch( NameNotFoundException e ) {
                // Lookup and connection failures are only logged, so the caller gets no exception
                // and the pool may stay short.
                if ( BaseUtils.isStatusEnabled() ) {
                    BaseUtils.logWarn( "[Cache] datasource not found: >" + url + "<" );
                }
            } catch( NamingException e ) {
                if ( BaseUtils.isStatusEnabled() ) {
                    BaseUtils.logWarn( "[Cache] JNDI problems: " + e.getMessage() );
                }
            } catch( Exception e ) {
                // Any other failure, such as a failing getConnection, is printed and swallowed.
                BaseUtils.printStackTrace( e );
            }
        }
    }

    private static void requireExternalDBCache() throws ReportException {
        if( CacheConfig.getCacheType() != 3 ) {
            throw EngineReportExceptionFactory.createReportException( null, "noExternalDBCache" );
        }
    }

    @Override
    boolean isAvailable() {
        return true;
    }

    @Override
    Connection createConnection() throws ReportException {
        // Takes the oldest pooled connection and removes it from the pool, so the caller now holds
        // it alone. Vector.remove(0) on an empty pool throws ArrayIndexOutOfBoundsException, which
        // is retried once a second up to 10 times, about ten seconds, before noConnInCache is
        // thrown. An interrupt while waiting is wrapped in a ReportException.
        int count = 0;
        while( count < 10 ) {
            try {
                return (Connection) connections.remove( 0 );
            } catch( ArrayIndexOutOfBoundsException e ) {
                try {
                    Thread.sleep( 1000 );
                    count++;
                } catch( InterruptedException e1 ) {
                    throw EngineReportExceptionFactory.createWrapException( null, e1 );
                }
            }
        }
        throw EngineReportExceptionFactory.createReportException( null, "noConnInCache" );
    }

}
