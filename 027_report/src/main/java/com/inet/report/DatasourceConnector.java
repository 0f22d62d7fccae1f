/*
 * Gives each datasource of a report engine a database connection and a Database object, then
 * starts fetching the report data. A connection already set on the datasource is used first.
 * Otherwise one is looked up through JNDI under three name forms, and if none is found the
 * engine's default connection path takes over. Once a connection exists, the product name and
 * version are stored on the engine, and a Database made by DatabaseProvider is attached to the
 * datasource and initialized. The JNDI context sits in a static field that every lookup shares.
 */
package com.inet.report;

import com.inet.report.database.base.DatabaseProvider;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

public final class DatasourceConnector implements Serializable
{
    /**
     * Stays null until the first lookup creates it; every later lookup reuses that one context.
     */
    static transient InitialContext initialContext = null;

    
    /**
     * Returns the first connection found under three JNDI names, or null, and logs naming and
     * other exceptions instead of throwing them. With the name "sales" it tries
     * "java:comp/env/jdbc/sales", then "jdbc/sales" inside the "java:comp/env" subcontext, then
     * "java:jdbc/sales". The later forms run only while no DataSource has been found.
     */
    private static Connection lookupConnection( Datasource datasource ) throws Exception {
        Connection conn = null;
        DataSource ds = null;
        // An empty configuration name makes the dll value the JNDI name.
        String jndiName = datasource.getDataSourceConfigurationName().length() > 0 ? datasource.getDataSourceConfigurationName(): datasource.getDll();
        String name = null;
        
        try
        {
            name = "java:comp/env/jdbc/" + jndiName;
            // The fallback lookups below use this same context, so it must be created here.
            if( initialContext == null )
            {
                initialContext = new InitialContext();
            }
            
            ds = (DataSource)initialContext.lookup( name );
            if( ReportLogger.isInfoEnabled() )
                ReportLogger.logMessage( "lookup of ds okay : " + ds );
            conn = ds.getConnection();
        }
        catch( javax.naming.NameNotFoundException e )
        {
            if( ReportLogger.isWarningEnabled() )
                ReportLogger.logError( "datasource not found: >" + name + "<" );
        }
        catch( javax.naming.NamingException e )
        {
            if( ReportLogger.isWarningEnabled() )
                ReportLogger.logError( "JNDI problems: " + e.getMessage() );
        }
        catch( Exception x )
        {
            ReportLogger.printStackTrace( x );
        }
        
        // Runs only when no DataSource was found; a DataSource whose getConnection failed is not
        // tried again under the other names.
        if (ds == null)
        {
            try
            {
                Context envContext = (Context)initialContext.lookup("java:comp/env");
                ds = (DataSource)envContext.lookup("jdbc/" + jndiName);
                ReportLogger.logMessage( "lookup of ds okay : " + ds );
                conn = ds.getConnection();
            }
            catch( Exception ex )
            {
                ReportLogger.logMessage("Could not find jdbc driver in environment:java:comp/env->jdbc/"+jndiName+" "+ex.getMessage());
            }
        }
        // Third and last name form, tried only if both earlier lookups gave no DataSource.
        if (ds == null)
        {
            try
            {
                ds = (DataSource)initialContext.lookup("java:jdbc/"+jndiName);
                ReportLogger.logMessage( "lookup of ds okay : " + ds );
                conn = ds.getConnection();
            }
            catch( Exception ex )
            {
                ReportLogger.logMessage("Could not find jdbc driver in environment:java:jdbc/"+jndiName+" "+ex.getMessage());
            }
        }
        // Null when all three lookups failed or the connection could not be opened.
        return conn;
    }

    
    /**
     * Connect the given datasource. Do nothing if it has no valid connection and no dll name.
     * 
     * @param datasource the datasource to connect
     * @param engine the engine for which the connection is done.
     * @throws ReportException
     */
    static void connectDatasource( Datasource datasource, ReportContext engine ) throws ReportException {

        Connection conn = null;
        
        // A connection set beforehand on the datasource takes priority over any lookup.
        if( datasource.hasValidConnection() )
        {
            // use the connection that was already set
            conn = datasource.getConnection();
            ReportLogger.logMessage( "Using setConnection in Servlet: " + conn );
        }
        if( conn == null )
        {
            try
            {
                // With an empty dll the method returns here, before any lookup and without
                // connectDefault or a Database being set.
                if( datasource.getDll().length() == 0 )
                {
                    // skip loading if no driver name is specified.
                    return;
                }
                // look up the connection via JNDI
                conn = lookupConnection( datasource );
            }
            catch( Exception ex )
            {
                // Lookup failures count as no connection, so control moves on to the
                // default-connection branch.
                ReportLogger.logMessage("Warning: " + ex.getMessage());
                conn = null;
            }
        }

        Database db = null;
        // Without a connection the engine's default connection is used, and the metadata and
        // Database setup below is skipped.
        if( conn == null )
        {
            ReportLogger.logMessage("Warning: No application server connection obtained, continue anyway with normal Acme Reports database pool: ");
            engine.connectDefault( datasource );
            return;
        }
        else
        {
            try
            {
                DatabaseMetaData dmd;
                dmd = conn.getMetaData();
    
                try
                {
                    // Version and product name are read separately. Null becomes "", the text is
                    // lower-cased, and an SQLException stores the exception text instead, so one
                    // failing read doesn't block the other.
                    engine.databaseVersion = dmd.getDatabaseProductVersion();
                    if( engine.databaseVersion == null )
                    {
                        engine.databaseVersion = "";
                    }
                    engine.databaseVersion = engine.databaseVersion.toLowerCase();
                }
                catch( java.sql.SQLException ex1 )
                {
                    engine.databaseVersion = ex1.toString();
                }
    
                try
                {
                    engine.databaseProductName = dmd.getDatabaseProductName();
                    if( engine.databaseProductName == null )
                    {
                        engine.databaseProductName = "";
                    }
                    engine.databaseProductName = engine.databaseProductName.toLowerCase();
                }
                catch( java.sql.SQLException ex1 )
                {
                    engine.databaseProductName = ex1.toString();
                }
    
                ReportLogger.logMessage("Database Info: " + engine.databaseProductName + ", Version: " + engine.databaseVersion);

                // The connection goes onto the datasource before the provider builds the Database.
                // db is set only if this and every step before it succeed.
                datasource.setConnection( conn );
                DatabaseProvider provider = DatabaseProvider.getInstance();
                Database database = provider.createDatabase( datasource );
                datasource.setDatabase( database );
                db = datasource.getDatabase();
                db.init( datasource );
            }
            catch( java.sql.SQLException ex1 )
            {
                ReportLogger.logMessage("Warning: No application server connection obtained, continue anyway with normal Acme Reports database pool: "+ex1.getMessage());
            }
        }
        // db is still null when getMetaData or a later step threw SQLException; a plain Database
        // is attached so the datasource still has one.
        if( db == null )
        {
            ReportLogger.logMessage("Warning: Using default database class for dll " + datasource.getDll());
            datasource.setDatabase( new Database() );
        }

        // Once the engine is past the first page, the connection is not logged.
        if (engine.getCurrentPage()>0)
            return;

        ReportLogger.logMessage( "creating connection:" + conn
                                                             + " for engine: " + engine.engineNumber );
    }


    /**
     * Connect all datasources of the engine that have no valid connection and fetch the report data.
     * 
     * @param engine the engine whose datasources are connected
     * @param dll the dll value, logged and passed on for fetching the report data.
     * @throws ReportException
     */
    static void executeReport( ReportContext engine, String dll ) throws ReportException {

        ReportLogger.logMessage("Start execute with datasource");
        ReportLogger.logMessage("dll: " + dll);

        // Connect all datasources
        for( int i = 0; i < engine.datasources.getDatasourceCount(); i++ )
        {
            Datasource datasource = engine.datasources.getDatasource( i );
            // Datasources that already have a valid connection are left untouched.
            if( !datasource.hasValidConnection() )
            {
                connectDatasource( datasource, engine );
            }
        }
        // Report data is fetched only while the current page is 0 or less.
        if( engine.getCurrentPage() <= 0 )
        {
            // Only the first datasource's Database fetches data, so at least one datasource is
            // needed here.
            Database db = engine.datasources.getDatasource( 0 ).getDatabase();

            // && binds tighter than ||: engine number 0 always fetches, and any other engine
            // fetches only when the database uses no JDBC driver and does not fetch report data
            // per instance.
            if( engine.engineNumber == 0 || !db.useJdbcDriver() && !db.getReportDataPerInstance() )
            {
                db.getReportData( engine.getEngine(), dll );
            }
        }
    }
}
