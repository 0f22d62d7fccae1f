/*
 * Picks and creates the Database object for a datasource or connection, judged mainly by the
 * product name the database reports. getInstance lazily creates one shared factory, which may be a
 * subclass named by the system property "extension.databaseFactory"; if that class can't be
 * loaded, a plain DatabaseFactory is used. createDatabaseClass(Datasource) first tries the class
 * name from the datasource configuration. If that yields nothing, it opens a connection and
 * delegates to createDatabaseClass(Connection). That method matches the lowercased product name
 * against known names, checks usesLocalFilePerTable when nothing matches, and finally falls back
 * to a generic Database.
 */
package com.inet.report.database.base;

import com.inet.classloader.LoaderUtils;
import com.inet.report.BaseUtils;
import com.inet.report.Database;
import com.inet.report.DatabaseAccess;
import com.inet.report.DatabaseCSV;
import com.inet.report.DatabaseCloudscape;
import com.inet.report.DatabaseDB2;
import com.inet.report.DatabaseExcel;
import com.inet.report.DatabaseHSQL;
import com.inet.report.DatabaseInformix;
import com.inet.report.DatabaseInterbase;
import com.inet.report.DatabaseMysql;
import com.inet.report.DatabaseOpenEdge;
import com.inet.report.DatabaseOracle;
import com.inet.report.DatabasePostgreSql;
import com.inet.report.DatabaseSAPDB;
import com.inet.report.DatabaseSmallSQL;
import com.inet.report.DatabaseSqlServer;
import com.inet.report.DatabaseSunopsis;
import com.inet.report.DatabaseSybase;
import com.inet.report.DatabaseVersant;
import com.inet.report.Datasource;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.config.datasource.DataSourceConfiguration;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * The database factory.
 */
public class DatabaseFactory {

    /**
     * Shared factory; null until the first getInstance call, after which that same object is
     * returned.
     */
    private static DatabaseFactory databaseFactory = null;

    /**
     * @return the static instance of this factory.
     */
    public static DatabaseFactory getInstance() {
        // Built on the first call only, so the system property is read once and later changes to
        // it have no effect.
        if( databaseFactory == null )
        {
            databaseFactory = createInstance();
        }
        return databaseFactory;
    }

    /**
     * Create a new instance using the System property "extension.databaseFactory" else a new instance of this class is created.
     *
     * @return instance of this factory.
     */
    private static DatabaseFactory createInstance() {
        // When the property is unset, the plain factory is used without loading any class.
        String extensionFunctionFactory = System.getProperty( "extension.databaseFactory" );
        if( extensionFunctionFactory == null )
        {
            return new DatabaseFactory();
        }

        DatabaseFactory instance;
        try
        {
            Class<?> clazz = LoaderUtils.classForName( extensionFunctionFactory, DatabaseFactory.class );
            // The named class needs a no-argument constructor and must extend DatabaseFactory;
            // otherwise instantiation or the cast throws and the catch below takes over.
            instance = (DatabaseFactory)clazz.newInstance();
        }
        catch( Exception e )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "Could not load databaseFactory : " + extensionFunctionFactory );
                BaseUtils.debug( e );
            }
            // Any load failure falls back to the default factory instead of propagating.
            instance = new DatabaseFactory();
        }
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "Using databaseFactory: " + instance.getClass().getName() );
        }

        return instance;
    }

    /**
     * Creates a database class for the given {@link Datasource}.
     *
     * @param datasource
     *            the datasource to handle
     * @return the database instance.
     * @throws ReportException
     *             if a problems connecting to the database occurs.
     */
    public Database createDatabaseClass( Datasource datasource ) throws ReportException {

        // Exists a configuration and is this class valid?
        DataSourceConfiguration dataSourceConfiguration = datasource.getDataSourceConfiguration();
        if( dataSourceConfiguration != null )
        {
            String databaseClassname = dataSourceConfiguration.getDatabaseClassname();
            // Null, empty or all-blank names skip the configured-class path.
            if( databaseClassname != null && databaseClassname.trim().length() != 0 )
            {
                try
                {
                    Class<?> classForName = LoaderUtils.classForName( databaseClassname, this );
                    // On success the configured class is returned and no connection is opened.
                    return (Database)classForName.newInstance();
                }
                catch( Exception e )
                {
                    // A failed load is only logged, and detection continues through a connection.
                    if( BaseUtils.isDebug() )
                    {
                        BaseUtils.debug( "Could not load database class: " + databaseClassname );
                        BaseUtils.debug( e );
                    }
                }
            }
        }

        // otherwise determine the database from the connection

        try
        {
            // try-with-resources closes this connection as soon as the Database object has been
            // created.
            try( Connection connection = datasource.getConnection() )
            {
                return createDatabaseClass( connection );
            }
        }
        catch( SQLException e )
        {
            // An SQLException from opening or closing the connection is wrapped in a
            // ReportException with the original as cause.
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }

    }

    /**
     * Creates a database class for the given connection.
     *
     * @param connection
     *            the database connection
     * @return the database instance.
     */
    public Database createDatabaseClass( Connection connection ) {
        Database datasource = null;
        // Used when metadata gives no product name; it matches none of the names below, so only
        // the CSV check or the generic Database can apply.
        String strDB = "unknown database";
        try
        {
            try
            {
                DatabaseMetaData dbmd = connection.getMetaData();
                // If this returns null, toLowerCase below throws, the outer catch logs it, and the
                // generic Database is returned.
                strDB = dbmd.getDatabaseProductName();
            }
            catch( Throwable ex )
            {
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( "DatabaseMetaData did not return info about database product name, caused by: " + ex.toString() );
                }
            }
            // Lowercasing makes every name test below case-insensitive, e.g. "Oracle" matches
            // "oracle".
            strDB = strDB.toLowerCase();

            // determine the database class from the product name
            if( strDB.contains( "oracle" ) && strDB.contains( "xml" ) )
            {
                // Checked before the plain Oracle prefix, so a name such as "oracle xml" gets
                // DatabaseSunopsis rather than DatabaseOracle; the first matching branch always
                // wins.
                datasource = new DatabaseSunopsis();
            }
            else if( strDB.startsWith( "oracle" ) )
            {
                datasource = new DatabaseOracle();
            }
            else if( strDB.startsWith( "informix" ) )
            {
                datasource = new DatabaseInformix();
            }
            else if( strDB.startsWith( "mysql" ) )
            {
                datasource = new DatabaseMysql();
            }
            else if( strDB.startsWith( "access" ) )
            {
                datasource = new DatabaseAccess();
            }
            else if( strDB.startsWith( "versant" ) )
            {
                datasource = new DatabaseVersant();
            }
            else if( strDB.startsWith( "microsoft sql server" ) )
            {
                datasource = new DatabaseSqlServer();
            }
            else if( strDB.startsWith( "adaptive server" ) || strDB.startsWith( "sql server" ) || strDB.startsWith( "sybase" ) )
            {
                // Only reached when "microsoft sql server" did not match, so a name that starts
                // with just "sql server" maps to Sybase.
                datasource = new DatabaseSybase();
            }
            else if( strDB.startsWith( "sap db" ) )
            {
                datasource = new DatabaseSAPDB();
            }
            else if( strDB.startsWith( "db2" ) || strDB.startsWith( "qdb2" ) )
            {
                datasource = new DatabaseDB2();
            }
            else if( strDB.startsWith( "postgresql" ) )
            {
                datasource = new DatabasePostgreSql();
            }
            else if( strDB.indexOf( "derby" ) != -1 )
            {
                // Unlike the other tests, "derby" may appear anywhere in the name, not only at the
                // start.
                datasource = new DatabaseCloudscape();
            }
            else if( strDB.startsWith( "sunopsis" ) )
            {
                datasource = new DatabaseSunopsis();
            }
            else if( strDB.startsWith( "interbase" ) )
            {
                datasource = new DatabaseInterbase();
            }
            else if( strDB.startsWith( "excel" ) )
            {
                datasource = new DatabaseExcel();
            }
            else if( strDB.startsWith( "smallsql" ) )
            {
                datasource = new DatabaseSmallSQL();
            }
            else if( strDB.startsWith( "hsql" ) )
            {
                datasource = new DatabaseHSQL();
            }
            else if( strDB.startsWith( "openedge" ) )
            {
                datasource = new DatabaseOpenEdge();
            }
            // For unmatched products, usesLocalFilePerTable decides between the CSV class and the
            // generic fallback.
            if( datasource == null )
            {
                boolean useLocalFilePerTable = false;
                try
                {
                    useLocalFilePerTable = connection.getMetaData().usesLocalFilePerTable();
                }
                catch( Exception e )
                {
                    // A metadata failure here is printed and leaves the flag false, so no CSV
                    // class is chosen.
                    BaseUtils.printStackTrace( e );
                }
                if( useLocalFilePerTable )
                {
                    datasource = new DatabaseCSV();
                    BaseUtils.info( "UseLocalFilePerTable: " + useLocalFilePerTable );
                }
            }
        }
        catch( Exception e )
        {
            // Any exception during detection is only printed; the method declares no checked
            // exception and goes on to the generic fallback.
            BaseUtils.printStackTrace( e );

        }

        if( datasource == null )
        {
            // Guarantees a non-null result even for unknown or unreadable product names.
            datasource = new Database();
            BaseUtils.info( "No database class defined for database product:" + strDB );
        }
        return datasource;
    }

}
