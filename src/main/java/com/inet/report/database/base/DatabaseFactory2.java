/*
 * Chooses the Database implementation used for a data source. The shared factory is created
 * lazily. It may be replaced by a subclass named in the system property extension.databaseFactory,
 * and the base class is used when that property is absent or the class cannot be created.
 * createDatabase first tries the database class named in the data source configuration and
 * otherwise falls back to detectDatabase. detectDatabase maps the product name reported by the
 * JDBC driver to a known class name and always returns some Database, the generic one when nothing
 * matches.
 */
package com.inet.report.database.base;

import com.inet.classloader.LoaderUtils;

import com.inet.report.BaseUtils;
import com.inet.report.Database;
import com.inet.report.DatabaseCSV;
import com.inet.report.Datasource;
import com.inet.report.ReportException;
import com.inet.report.config.datasource.DataSourceConfiguration;

import java.sql.Connection;

/**
 * A database factory used to create database classes
 */
public class DatabaseFactory2
{

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static DatabaseFactory2 instance = null;

    /**
     * Get the DatabaseFactory2 instance. When not system property
     * <code>extension.databaseFactory</code> is set returns a default
     * DatabaseFactory2 instance. Else returns a new instance of the set
     * DatabaseFactory2.
     *
     * @return the DatabaseFactory2 instance
     */
    public static DatabaseFactory2 getInstance()
    {
        if( instance == null )
        {
            instance = createFactory();
        }
        return instance;
    }

    private static DatabaseFactory2 createFactory()
    {
        // Optionally names a subclass to use instead of this class.
        String className = System.getProperty( "extension.databaseFactory" );
        if( className == null )
        {
            return new DatabaseFactory2();
        }
        DatabaseFactory2 factory;
        // Any failure, including a class that is not a DatabaseFactory2, is logged in debug mode
        // and the default factory is used instead.
        try
        {
            factory = (DatabaseFactory2)LoaderUtils.classForName( className ).newInstance();
        }
        catch( Exception e )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "Could not load databaseFactory : " + className );
                BaseUtils.debug( e );
            }
            factory = new DatabaseFactory2();
        }
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "Using databaseFactory: " + factory.getClass().getName() );
        }
        return factory;
    }

    /**
     * create a database for the given datasource
     *
     * @param datasource the datasource
     * @return the database
     * @throws ReportException if the connection of the datasource could not be obtained
     */
    public Database createDatabase( Datasource datasource ) throws ReportException
    {
        DataSourceConfiguration conf = datasource.getDataSourceConfiguration();
        // A class name set in the configuration takes precedence over detection from the
        // connection.
        if( conf != null )
        {
            String cname = conf.getDatabaseClassname();
            if( cname != null && cname.trim().length() != 0 )
            {
                try
                {
                    // If this class cannot be loaded or created, the error is only logged and
                    // detection is tried below.
                    return (Database)LoaderUtils.classForName( cname ).newInstance();
                }
                catch( Exception e )
                {
                    if( BaseUtils.isDebug() )
                    {
                        BaseUtils.debug( "Could not load database class: " + cname );
                        BaseUtils.debug( e );
                    }
                }
            }
        }
        // Reached when there is no configuration, no class name, or the named class failed.
        return detectDatabase( datasource.getConnection() );
    }

    /**
     * Detect the database for a given jdbc connection
     *
     * @param conn the jdbc connection
     * @return the database
     */
    public Database detectDatabase( Connection conn )
    {
        Database database = null;

        // This value is kept when the driver cannot report a product name, and no prefix below
        // matches it.
        String product = "unknown database";
        try
        {
            // The inner catch takes any Throwable from the metadata lookup, including a null
            // connection, so detection still goes on to the fallbacks.
            try
            {
                // get product name from database
                product = conn.getMetaData().getDatabaseProductName();
            }
            catch( Throwable th )
            {
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( "DatabaseMetaData did not return info about database product name, caused by: " + th.toString() );
                }
            }

            // Matching ignores case; for example "PostgreSQL" becomes "postgresql" and selects
            // DatabasePostgreSql.
            product = product.toLowerCase();
            String className = null;
            // The combined oracle-and-xml test must come before the plain oracle prefix, or such
            // products would get DatabaseOracle.
            if( product.contains( "oracle" ) && product.contains( "xml" ) )
            {
                className = "com.inet.report.DatabaseSunopsis";
            }
            else if( product.startsWith( "oracle" ) )
            {
                className = "com.inet.report.DatabaseOracle";
            }
            else if( product.startsWith( "informix" ) )
            {
                className = "com.inet.report.DatabaseInformix";
            }
            else if( product.startsWith( "mysql" ) )
            {
                className = "com.inet.report.DatabaseMysql";
            }
            else if( product.startsWith( "access" ) )
            {
                className = "com.inet.report.DatabaseAccess";
            }
            else if( product.startsWith( "versant" ) )
            {
                className = "com.inet.report.DatabaseVersant";
            }
            else if( product.startsWith( "microsoft sql server" ) )
            {
                className = "com.inet.report.DatabaseSqlServer";
            }
            else if( product.startsWith( "adaptive server" ) || product.startsWith( "sql server" ) || product.startsWith( "sybase" ) )
            {
                // For example "Adaptive Server Enterprise" lowercases to "adaptive server
                // enterprise" and selects DatabaseSybase.
                className = "com.inet.report.DatabaseSybase";
            }
            else if( product.startsWith( "sap db" ) )
            {
                className = "com.inet.report.DatabaseSAPDB";
            }
            else if( product.startsWith( "db2" ) || product.startsWith( "qdb2" ) )
            {
                className = "com.inet.report.DatabaseDB2";
            }
            else if( product.startsWith( "postgresql" ) )
            {
                className = "com.inet.report.DatabasePostgreSql";
            }
            else if( product.indexOf( "derby" ) != -1 )
            {
                // Derby is matched anywhere in the name rather than as a prefix, so names with a
                // leading vendor word still match.
                className = "com.inet.report.DatabaseCloudscape";
            }
            else if( product.startsWith( "sunopsis" ) )
            {
                className = "com.inet.report.DatabaseSunopsis";
            }
            else if( product.startsWith( "interbase" ) )
            {
                className = "com.inet.report.DatabaseInterbase";
            }
            else if( product.startsWith( "excel" ) )
            {
                className = "com.inet.report.DatabaseExcel";
            }
            else if( product.startsWith( "smallsql" ) )
            {
                className = "com.inet.report.DatabaseSmallSQL";
            }
            if( className != null )
            {
                // The class is loaded by name at runtime; a failure goes to the outer catch and
                // ends in the generic Database.
                database = (Database)LoaderUtils.classForName( className ).newInstance();
            }
            else
            {
                // Unknown product: drivers with one local file per table are handled as CSV
                boolean usesLocalFilePerTable = false;
                // A failing metadata call leaves the flag false, so the product is treated as
                // unknown.
                try
                {
                    usesLocalFilePerTable = conn.getMetaData().usesLocalFilePerTable();
                }
                catch( Exception ex )
                {
                    BaseUtils.printStackTrace( ex );
                }

                // Only drivers that store each table in its own local file are treated as CSV; for
                // others database stays null.
                if( usesLocalFilePerTable )
                {
                    database = new DatabaseCSV();
                    BaseUtils.info( "UseLocalFilePerTable: " + usesLocalFilePerTable );
                }
            }
        }
        catch( Exception ex )
        {
            // Catches failures in creating the mapped class, so the generic fallback below still
            // applies.
            BaseUtils.printStackTrace( ex );
        }
        if( database == null )
        {
            // The final fallback for unknown products or any failure above, so the method never
            // returns null.
            database = new Database();
            BaseUtils.info( "No database class defined for database product:" + product );
        }
        return database;
    }
}
