package com.inet.report.cache;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.i18n.ErrorCode;

import java.sql.Connection;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * This is a special database cache, that uses connections from an external source.
 * 
 */
public class ExternalDBCache extends DBCache {

    /**
     * Here we keep a few connections that may be in use but all cache logics will only work after
     * one has been added.
     */
    private static final Vector<Connection> CONNECTIONS = new Vector<Connection>();

    /**
     * creates a new ExternalDBCache
     * 
     */
    ExternalDBCache() {
        // do nothing
    }

    /**
     * if we want to add another connection to the cache
     * @return true if fewer than 3 connections are available
     * @throws ReportException 
     */
    public static boolean isConnectionNeeded() throws ReportException {
        // Connections are pooled up to 3; callers fill the pool until this returns false.
        return CONNECTIONS.size() < 3;
    }

    public static void addConnection( Connection con ) throws ReportException {
        // Runs first so the cast below only happens when cache type 3 is configured.
        checkCacheType();
        CONNECTIONS.add( con );
        ExternalDBCache cache = (ExternalDBCache)Cache.getCache();
        // The cache is initialised again after every added connection.
        cache.initCache();
    }

    // JNDI Context
    private static InitialContext ic;

    /**
     * Looks up the DataSource "java:comp/env/jdbc/" + name once and fills the pool to 3
     * connections.
     */
    public static void checkConnections( String name ) throws ReportException {
        checkCacheType();
        if( isConnectionNeeded() ) {
            DataSource ds = null;
            String lookUp = null;
            try {
                lookUp = "java:comp/env/jdbc/" + name;
                if( ic == null ) {
                    // The JNDI context is created once and reused.
                    ic = new InitialContext();
                }
                ds = (DataSource)ic.lookup( lookUp );
                if( BaseUtils.isInfo() ) {
                    BaseUtils.info( "[Cache] lookup of ds okay : " + ds );
                }
                while( isConnectionNeeded() ) {
                    addConnection( ds.getConnection() );
                }
            } catch( NameNotFoundException nex ) {
                if( BaseUtils.isWarning() ) {
                    BaseUtils.warning( "[Cache] datasource not found: >" + lookUp + "<" );
                }
            } catch( NamingException nex ) {
                if( BaseUtils.isWarning() ) {
                    BaseUtils.warning( "[Cache] JNDI problems: " + nex.getMessage() );
                }
            } catch( Exception ex ) {
                BaseUtils.printStackTrace( ex );
            }
        }
    }

    /**
     * checks that the external database cache is the configured cache type.
     * @throws ReportException if the cache type is not the external database cache
     */
    private static void checkCacheType() throws ReportException {
        if( CacheUtils.getCacheType() != 3 ) {
            throw ReportExceptionFactory.createReportException( ErrorCode.noExternalDBCache );
        }
    }

    /* (non-Javadoc)
     * @see com.inet.report.cache.DBCache#isValid()
     */
    @Override
    boolean isValid() {
        return true;
    }
    
    /* (non-Javadoc)
     * @see com.inet.report.cache.DBCache#createConnectionWithoutInit()
     */
    @Override
    Connection createConnectionWithoutInit() throws ReportException {
    	// An empty Vector throws ArrayIndexOutOfBoundsException on remove(0), so this waits up to
    	// 10 rounds of 1 s, about 10 seconds, for a connection.
    	for( int i = 0; i < 10; i++ ) {
    		try {
    			// The connection leaves the pool; the pool does not keep track of it afterwards.
    			return CONNECTIONS.remove( 0 );
    		} catch( ArrayIndexOutOfBoundsException e ) {
    			try {
    				Thread.sleep(1000);
    			} catch (InterruptedException e1) {
    				// An interrupt ends the wait at once as a ReportException.
    				throw ReportExceptionFactory.createReportExceptionWithCause( e1 );
    			}
    		}
    	}
		throw ReportExceptionFactory.createReportException( ErrorCode.noConnInCache );
    }

}
