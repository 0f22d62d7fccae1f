package com.inet.report;

import com.inet.report.database.base.DatabaseFactory;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * This class is responsible for getting access to connections from
 * application servers by using JNDI.
 */
public class JndiConnector
                        implements Serializable {

    /**
     * Static, so one context is created lazily and then shared by every lookup in this class.
     */
    static transient InitialContext    initialContext = null;
    
    /**
     * Looks up the JNDI data source whose name is the datasource configuration
     * name of the given datasource and returns a connection from it.
     * Returns null if no data source could be found.
     */
    static public Connection getConnection( Datasource datasource )
                                            throws Exception {

        Connection    connection = null;
        String        name = null;
        Object        driver = null;
        DataSource    ds = null;
        // Example: a configuration name "Sales" is tried as "java:comp/env/jdbc/Sales", then as
        // "jdbc/Sales" below "java:comp/env", and finally as "java:jdbc/Sales".
        String        connectionName = datasource.getDataSourceConfigurationName();

        try {
            // use the JDBC datasource definitions
            name = "java:comp/env/jdbc/" + connectionName;
            if( initialContext == null )
                initialContext = new InitialContext();
            ds = (DataSource)initialContext.lookup( name );
            if( BaseUtils.isInfo() )
                BaseUtils.info( "lookup of ds okay : " + ds );
            // If the data source is found but this throws, ds stays set, so none of the fallback
            // lookups below are tried and null is returned.
            connection = ds.getConnection();
        } catch( NameNotFoundException nnf ) {
            if( BaseUtils.isWarning() )
                BaseUtils.warning( "datasource not found: >" + name + "<" );
        } catch( NamingException jne ) {
            if( BaseUtils.isWarning() )
                BaseUtils.warning( "JNDI problems: " + jne.getMessage() );
        } catch( Exception ex ) {
        	BaseUtils.printStackTrace(ex);
        }
        
            // The fallbacks run only when no data source was found, not when a found one failed to
            // hand out a connection.
            if( ds == null ) {
                // fall back to the jdbc/ lookup below the java:comp/env context
                try {
                    Context env = (Context) initialContext.lookup( "java:comp/env" );
                    ds = (DataSource) env.lookup( "jdbc/" + connectionName );
                    BaseUtils.info( "lookup of ds okay : " + ds );
                    connection = ds.getConnection();
                } catch( Exception ex ) {
                    BaseUtils.info( "Could not find jdbc driver in environment:java:comp/env->jdbc/" + connectionName + " " + ex.getMessage());
                }
                // Reached only when the second lookup also found nothing.
                if( ds == null ) {
                    try {
                        ds = (DataSource)initialContext.lookup( "java:jdbc/" + connectionName );
                        BaseUtils.info( "lookup of ds okay : " + ds );
                        connection = ds.getConnection();
                   } catch( Exception ex ) {
                        BaseUtils.info( "Could not find jdbc driver in environment:java:jdbc/" + connectionName + " " + ex.getMessage());
                    }
                }
            }
        
        return connection;
    }
    
    /**
     * Obtains a connection for the datasource (the one already set on it or one
     * from the application server), stores the database product name and version
     * in the context and sets up the database object of the datasource.
     */
    static void initDatabase( Datasource datasource, ReportContext context ) throws ReportException {

        // Reuse a connection already set on the datasource
        Connection    connection = null;
        // A connection already set on the datasource takes priority over any JNDI lookup.
        if( datasource.hasValidConnection() ) {
            connection = datasource.getConnection();
            BaseUtils.info( "Using setConnection in Servlet: " + connection );
        }
        
        // Otherwise try to obtain a connection from the application server
        if( connection == null ) {
            try {
                // An empty configuration name leaves the method at once, without a connection and
                // without touching the database of the datasource. A null name throws here and is
                // handled like a failed lookup.
                if( datasource.getDataSourceConfigurationName().length() == 0 )
                	return;
                connection = JndiConnector.getConnection( datasource );
            } catch( Exception ex ) {
                // Lookup failures only reach the log; the report falls back to its own pool
                // further down.
                BaseUtils.info( "Warning: " + ex.getMessage() );
                connection = null;
            }
        }
        
        Database database = null;
        // finally we have no connection
        if( connection == null ) {
            BaseUtils.info( "Warning: No application server connection obtained, continue anyway with normal Acme Engine database pool: " );
            return;
        } else {
            // Now we've got a connection. Obtaining productname and version
            // from the application server
            try {
                DatabaseMetaData dbmd = connection.getMetaData();

                // set the version
                try {
                    // A null version becomes "", and the value is lower-cased. On SQLException the
                    // exception text is stored as is.
                    context.databaseVersion = dbmd.getDatabaseProductVersion();
                    if( context.databaseVersion == null )
                        context.databaseVersion = "";
                    context.databaseVersion = context.databaseVersion.toLowerCase();
                } catch( SQLException ex ) {
                    context.databaseVersion = ex.toString();
                }
                // set the name
                try {
                    // Same rules as the version: null becomes "", the value is lower-cased, and on
                    // failure the exception text is stored.
                    context.databaseName = dbmd.getDatabaseProductName();
                    if( context.databaseName == null )
                        context.databaseName = "";
                    context.databaseName = context.databaseName.toLowerCase();
                } catch( SQLException ex ) {
                    context.databaseName = ex.toString();
                }
                BaseUtils.info( "Database Info: " + context.databaseName + ", Version: " + context.databaseVersion );
                // Set up the database object within the datasource, so
                // that it does not need to be created again
                datasource.setConnection( connection );   
                datasource.setDatabase(  DatabaseFactory.getInstance().createDatabaseClass( datasource ) );
                database = datasource.getDatabase();
                // initialize the identifier quote string
                database.scanIdentifierQuoteString( datasource  );
            } catch( SQLException ex ) {
                BaseUtils.info( "Warning: No application server connection obtained, continue anyway with normal Acme Engine database pool: " + ex.getMessage());
            }
            // If setting up the database failed, use the default database class
            if( database == null ) {
                BaseUtils.info( "Warning: Using default database class for datasource name " + datasource.getDataSourceConfigurationName() );
                datasource.setDatabase( new Database() ); 
            }
        
        }
        
        if( context.getDataManager().getConnectionCount() > 0 )
            return;
        
        // This only writes to the log; the connection is not added to the data manager here.
        BaseUtils.info( "creating connection:" + connection + " for engine: " + context.id );
	}
}
