/*
 * Supplies DbCache with JDBC connections from a static pool, and works only while the configured
 * cache type is 3. The pool is filled from a JNDI data source or by addConnection.
 * checkConnections tops the pool up to three connections, and createConnection takes connections
 * out, waiting about ten seconds at most when the pool is empty.
 */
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

public class ExternalDBCache extends DbCache {

	/**
	 * Shared by all instances; Vector's methods are synchronized.
	 */
	private static final Vector<Connection> connectionPool= new Vector<Connection>();

	private static InitialContext initialContext= null;

	ExternalDBCache() {
		super();
	}

	public static boolean isConnectionNeeded() throws ReportException {
		return connectionPool.size() < 3;
	}

	/**
	 * After a connection is added, the current cache is initialized again; the cast requires it to
	 * be an ExternalDBCache.
	 */
	public static void addConnection( Connection conn ) throws ReportException {
		checkCacheType();
		connectionPool.add( conn );
		((ExternalDBCache)Cache.getCache()).initialize();
	}

	/**
	 * Looks up java:comp/env/jdbc/ followed by the given name and adds connections until three are
	 * pooled. Only a wrong cache type throws; naming errors and other exceptions are logged. The
	 * InitialContext is created once and then reused.
	 */
	public static void checkConnections( String connectionPoolName ) throws ReportException {
		checkCacheType();
		String jndiName= null;
		if( isConnectionNeeded() ) {
			try {
				jndiName= "java:comp/env/jdbc/" + connectionPoolName;
				if( initialContext == null ) {
					initialContext= new InitialContext();
				}
				DataSource ds= (DataSource)initialContext.lookup( jndiName );
				if( BaseUtils.isInfo() ) {
					BaseUtils.info( "[Cache] lookup of ds okay : " + ds );
				}
				while( isConnectionNeeded() ) {
					addConnection( ds.getConnection() );
				}
			} catch( NameNotFoundException e ) {
				if( BaseUtils.isWarn() ) {
					BaseUtils.warning( "[Cache] datasource not found: >" + jndiName + "<" );
				}
			} catch( NamingException e ) {
				if( BaseUtils.isWarn() ) {
					BaseUtils.warning( "[Cache] JNDI problems: " + e.getMessage() );
				}
			} catch( Exception e ) {
				BaseUtils.printStackTrace( e );
			}
		}
	}

	private static void checkCacheType() throws ReportException {
		if( CacheConfig.getCacheType() != 3 ) {
			throw ReportExceptionFactory.createReportException( ErrorCode.noExternalDBCache );
		}
	}

	@Override
	boolean isValid() {
		return true;
	}

	@Override
	Connection createConnection() throws ReportException {
		// Takes the first pooled connection, which leaves the pool. On an empty pool,
		// Vector.remove throws and the loop sleeps 1 s; after ten failed tries noConnInCache is
		// thrown. An interrupt during a sleep is rethrown as ReportException.
		for( int i= 0; i < 10; i++ ) {
			try {
				return connectionPool.remove( 0 );
			} catch( ArrayIndexOutOfBoundsException ex ) {
				try {
					Thread.sleep( 1000 );
				} catch( InterruptedException ex2 ) {
					throw ReportExceptionFactory.createReportExceptionWithCause( ex2 );
				}
			}
		}
		throw ReportExceptionFactory.createReportException( ErrorCode.noConnInCache );
	}

}
