package com.inet.report;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import javax.naming.InitialContext;

import com.inet.report.database.base.DatabaseFactory2;

/**
 * Gets database connections for datasources from the naming service of the
 * application server, using an InitialContext.
 */
public class DataSourceConnector implements Serializable {
    private static final long serialVersionUID = -7806212006231474853L;

    /** The cached naming context. */
    transient static InitialContext initialContext = null;

    /**
     * Looks up a connection for the configuration name of the passed datasource
     * via the application server's naming service.
     *
     * @param datasource Datasource that should be loaded
     * @return the connection, or <code>null</code> if none was found
     * @exception Exception if errors occur
     */
    public static Connection lookupConnection( com.inet.report.Datasource datasource) throws Exception {
        Connection conn = null;
        final String dataSourceConfigurationName = datasource.getDataSourceConfigurationName();
        javax.sql.DataSource ds;

        String jndiName = null;

        Object ignored = null;
        ds = null;
        try
        {
            jndiName = "java:comp/env/jdbc/" + dataSourceConfigurationName;
            // The naming context is created once and shared by all callers; it is not
            // synchronized, so concurrent first calls may each create one.
            if( initialContext == null)
            {
                initialContext = new javax.naming.InitialContext();
            }
            ///Prio 1:    java:comp/env/jdbc/<name>
            ds = (javax.sql.DataSource)initialContext.lookup( jndiName);
            if( BaseUtils.isInfo())
                BaseUtils.info( "lookup of ds okay : "+ds);
            conn = ds.getConnection();
        }
        catch( javax.naming.NameNotFoundException e)
        {
            if( BaseUtils.isWarn())
                BaseUtils.warning( "datasource not found: >" + jndiName + "<");
        }
        catch( javax.naming.NamingException e)
        {
            if( BaseUtils.isWarn())
                BaseUtils.warning( "JNDI problems: " + e.getMessage() );
        }
        catch( Exception e)
        {
            BaseUtils.printStackTrace( e);
        }
        // Only the first lookup's DataSource decides whether the fallbacks run: if it was found
        // but getConnection failed, ds is set and conn stays null, so no other name is tried.
        if( ds == null)
        {
            try
            {
                ///Prio 2:    java:comp/env -> jdbc/<name>
                ds = (javax.sql.DataSource)((javax.naming.Context)initialContext.lookup("java:comp/env")).lookup("jdbc/"+dataSourceConfigurationName);
                BaseUtils.info( "lookup of ds okay : "+ds);
                conn = ds.getConnection();
            }
            catch( Exception e)
            {
                BaseUtils.info("Could not find jdbc driver in environment:java:comp/env->jdbc/"+dataSourceConfigurationName + " "+ e.getMessage());
            }
        }
        // The third form, java:jdbc/<name>, is tried only when both java:comp/env forms found
        // nothing.
        if( ds == null)
        {
            ///Prio 3:    java:jdbc/<name>
            try
            {
                ds = (javax.sql.DataSource)initialContext.lookup( "java:jdbc/"+dataSourceConfigurationName);
                BaseUtils.info( "lookup of ds okay : "+ds);
                conn = ds.getConnection();
            }
            catch( Exception e)
            {
                BaseUtils.info("Could not find jdbc driver in environment:java:jdbc/"+dataSourceConfigurationName + " "+ e.getMessage());
            }
        }
        // Returns null when no lookup produced a connection; naming errors are logged, not thrown.
        return conn;
    }

    /**
     * Loads the passed datasource and sets its connection and {@link Database}.
     * If no connection can be obtained from the application server, the
     * default database pool is used.
     *
     * @param datasource the datasource to process.
     * @param engine the renderer that uses the datasource.
     * @throws ReportException if an error occurred.
     */
    static void initDatasource(com.inet.report.Datasource datasource, ReportRenderer engine) throws ReportException
    {
        Connection conn = null;
        if( datasource.hasValidConnection())
        {
            conn = datasource.getConnection();
            BaseUtils.info("Using setConnection in Servlet: "+conn);
        }
        if( conn == null)
        {
            try
            {
                // An empty configuration name means no naming lookup is attempted and the
                // datasource is left unchanged, without a pool or Database.
                if( datasource.getDataSourceConfigurationName().length() == 0)
                {
                    return;
                }
                conn = lookupConnection( datasource);
            }
            catch (Exception e)
            {
                BaseUtils.info("Warning: "+e.getMessage());
                conn = null;
            }
        }
        Database database = null;
        // Without a connection the default pool takes over and the method returns early, so no
        // Database is set here.
        if( conn == null)
        {
            BaseUtils.info("Warning: No application server connection obtained, continue anyway with normal i-net Crystal-Clear database pool: ");
            if (conn == null )
                engine.getDatasourceManager().useDefaultPool(datasource);
            return;
        }
        else
        {
            try
            {
                // cache the database productversion and productname
                DatabaseMetaData meta = conn.getMetaData();
                try
                {
                    String version = meta.getDatabaseProductVersion();
                    // Product name and version are stored lower-cased, with "" for null; on an
                    // SQLException the exception text is stored instead.
                    engine.dbProductVersion = version == null ? "" : version.toLowerCase();
                }
                catch (SQLException e)
                {
                    engine.dbProductVersion = e.toString();
                }
                try
                {
                    String productName = meta.getDatabaseProductName();
                    engine.dbProductName = productName == null ? "" : productName.toLowerCase();
                }
                catch (SQLException e)
                {
                    engine.dbProductName = e.toString();
                }
                BaseUtils.info("Database Info: " + engine.dbProductName + ", Version: " + engine.dbProductVersion);
                
                // Connection must be set before createDatabase, which receives the datasource and
                // may read it.
                datasource.setConnection( conn);
                datasource.setDatabase( DatabaseFactory2.getInstance().createDatabase( datasource));
                database = datasource.getDatabase();
                database.scanIdentifierQuoteString( datasource);
            }
            catch( java.sql.SQLException e)
            {
                BaseUtils.info("Warning: No application server connection obtained, continue anyway with normal i-net Crystal-Clear database pool: "+e.getMessage());
            }

        }
        // Reached only when metadata or Database creation threw an SQLException; a plain Database
        // keeps later steps from meeting a null.
        if( database == null)
        {
            BaseUtils.info("Warning: Using default database class for datasource name "+ datasource.getDataSourceConfigurationName());
            datasource.setDatabase( new Database());
        }

        if( engine.getDatasourceManager().getSubreportLevel() > 0)
            return;

        BaseUtils.info("creating connection:"+conn+" for engine: "+engine.id);
    }

    /**
     * Executes the report using datasources. Datasources without a valid
     * connection are loaded first.
     *
     * @param engine The renderer that invoked this method.
     * @param dll The statement passed to the database.
     * @throws ReportException If an error occurs.
     */
    static void runWithDatasources(ReportRenderer engine, String dll) throws ReportException
    {
        BaseUtils.info("Start execute with datasource");
        BaseUtils.info("dll: "+dll);

        // Only datasources without a valid connection are initialised; ones set up earlier are
        // kept.
        for( int i = 0; i < engine.getDatasourceManager().getDatasourceCount(); ++i)
        {
            com.inet.report.Datasource datasource = engine.getDatasourceManager().getDatasource( i);
            if( !datasource.hasValidConnection())
            {
                initDatasource( datasource, engine);
            }
        }
        
        // Subreports initialise their datasources but do not fetch report data here.
        if( engine.getDatasourceManager().getSubreportLevel() > 0)
            return;

        // Report data is always fetched through the Database of the first datasource.
        Database database = engine.getDatasourceManager().getDatasource( 0).getDatabase();

        // With a non-zero engine id data is fetched only when the Database uses no JDBC driver and
        // does not keep report data per instance; id 0 always fetches.
        if( engine.id != 0)
        {
            if( !database.useJdbcDriver() && !database.getReportDataPerInstance())
            {
                database.getReportData( engine.getEngine(), dll);
            }
        }
        else
        {
            database.getReportData( engine.getEngine(), dll);
        }
    }
}
