package com.inet.report.cache;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.util.ErrorPages;

import java.sql.Connection;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Database cache that uses a pool of external connections. Connections can be
 * added from outside by calling addConnection or checkConnections.
 */
public class ExternalDBCache
    extends DatabaseCache
{

    /**
     * This is static, so every instance shares one pool and connections survive a cache re-init.
     */
    private static final Vector<Connection> connectionPool = new Vector<Connection>();
    private static InitialContext            initialContext;

    /**
     * extended DatabaseCache with a connection pool and additional external methods used to fill it
     */
    ExternalDBCache()
    {
        super();
    }

    /**
     * tells if any more connections are needed
     *
     * @return true if more connections are needed
     * @throws ReportException
     */
    public static boolean isConnectionNeeded() throws ReportException
    {
        // The pool is topped up until it holds three connections.
        return connectionPool.size() < 3;
    }

    /**
     * adds a connection to the connection pool.
     *
     * @param conn a Sql Connection
     * @throws ReportException
     * @see #checkConnections(String)
     */
    public static void addConnection(Connection conn) throws ReportException
    {
        // This throws unless the configured mode is TYPE_EXTERNAL_DATABASE, which also makes the
        // cast of getCache() below valid.
        checkExternalDbType();
        connectionPool.add( conn );
        ((ExternalDBCache)getCache()).refillPool();
    }

    /**
     * tries to get valid connections from the datasource and gives them to addConnection
     *
     * @param ds the datasource
     * @throws ReportException
     * @see #addConnection(Connection)
     */
    public static void checkConnections(String ds) throws ReportException
    {
        checkExternalDbType();
        String dsCompl = null;
        if( isConnectionNeeded() )
            try
            {
                dsCompl = "java:comp/env/jdbc/" + ds;
                if( initialContext == null )
                    initialContext = new InitialContext();
                DataSource ds2 = (DataSource)initialContext.lookup( dsCompl );
                if( BaseUtils.isInfo() )
                    BaseUtils.info( "[Cache] lookup of ds okay : " + ds2 );
                Connection c;
                // Each connection goes through addConnection, which checks the mode again and
                // refills the pool every time.
                while(isConnectionNeeded())
                {
                    c = ds2.getConnection();
                    addConnection( c );
                }
            }
            catch( NameNotFoundException e )
            {
                if( BaseUtils.isWarnEnabled() )
                    BaseUtils.warning( "[Cache] datasource not found: >" + dsCompl + "<" );
            }
            catch( NamingException e )
            {
                if( BaseUtils.isWarnEnabled() )
                    BaseUtils.warning( "[Cache] JNDI problems: " + e.getMessage() );
            }
            catch( Exception ex )
            {
                BaseUtils.printStackTrace( ex );
            }
    }

    private static void checkExternalDbType() throws ReportException
    {
        if( ErrorPages.getMode() != Cache.TYPE_EXTERNAL_DATABASE )
            throw ReportExceptionFactory
              .createReportException(ErrorCode.noExternalDBCache);
    }

    /**
     * Always true.
     *
     * @see com.inet.report.cache.DatabaseCache#isValid()
     */
    @Override
    boolean isValid()
    {
        // This is always valid, so init never falls back to MemoryCache for this cache type.
        return true; //operation assumed successful; errors shown later.
    }

    /**
     * fetches a connection from the connection pool
     *
     * @return a remembered external Connection
     * @throws ReportException
     * @see DatabaseCache#takeConnection()
     */
    @Override
    Connection takeConnection() throws ReportException
    {
        //Only try 10 times
      for (int attempt = 0; attempt < 10; attempt++) {
        try {
          // Vector.remove(0) on an empty pool throws ArrayIndexOutOfBoundsException. After 10
          // one-second waits, about 10 s in all, noConnInCache is thrown. An interrupt ends the
          // wait at once as a ReportException.
          return connectionPool.remove(0);
        } catch (ArrayIndexOutOfBoundsException e) {
          try {
            //no connections in pool. wait 1 second, try again
            Thread.sleep(1000);
          } catch (InterruptedException ex) {
            throw ReportExceptionFactory.createReportExceptionWithCause(ex);
          }
        }
      }
      throw ReportExceptionFactory
        .createReportException(ErrorCode.noConnInCache);
    }
}
