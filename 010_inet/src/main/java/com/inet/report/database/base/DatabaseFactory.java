/*
 * Chooses and instantiates the Database class that matches a data source. getInstance returns one
 * factory per class loader. A subclass can replace that factory when its name is set in the system
 * property "extension.databaseFactory". createDatabaseClass(Datasource) first honours an explicit
 * class name from the data source configuration. Otherwise it opens a connection and hands it to
 * createDatabaseClass(Connection), which matches the lower-cased JDBC product name against known
 * tokens, then falls back to DatabaseCSV for file-per-table drivers and finally to the generic
 * Database. Loading and detection failures are only logged and lead to the next fallback; only a
 * failing connection is thrown, as a ReportException.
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
 * Implements a factory for the creation of class instances corresponding to the database type in the datasource.
 *
 */
public class DatabaseFactory
{

    /**
     * Cached factory. It stays null until the first getInstance call and is then reused, so the
     * system property is read only once.
     */
    private static DatabaseFactory instance = null;

    /**
     * Get the instance of {@link DatabaseFactory}
     *
     * @return Referenced {@link DatabaseFactory} instance.
     */
    public static DatabaseFactory getInstance()
    {
        if( instance == null )
        {
            // Any later change to the system property has no effect once this assignment has run.
            instance = createFromProperty();
        }
        return instance;
    }

    private static DatabaseFactory createFromProperty()
    {
        DatabaseFactory df;
        // When the property is unset, the plain base factory is used.
        String value = System.getProperty( "extension.databaseFactory" );
        if( value == null )
        {
            df = new DatabaseFactory();
        }
        else
        {
            try
            {
                // The cast throws ClassCastException for a class that is not a DatabaseFactory
                // subclass, and newInstance needs an accessible no-argument constructor. Both
                // failures land in the catch below.
                df = (DatabaseFactory)LoaderUtils.classForName( value, DatabaseFactory.class ).newInstance();
            }
            catch( Exception e )
            {
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( "Could not load databaseFactory : " + value );
                    BaseUtils.debug( e );
                }
                // A missing, unloadable or wrongly typed class falls back to the base factory
                // instead of propagating, so df is never null here.
                df = new DatabaseFactory();
            }
        }
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "Using databaseFactory: " + df.getClass().getName() );
        }
        return df;
    }

    /**
     * Create the instance of the matching database class.
     *
     * @param dataSource The {@link Datasource} object to determine the server's database type.
     * @return Database instance corresponding to the database type used in the specified datasource or supporting
     *         the major database standard implementation (often SQL92 compliant databases ) if the database type
     *         was not determined.
     * @throws ReportException If the connection to the specified database instance fails.
     */
    public Database createDatabaseClass( Datasource dataSource ) throws ReportException
    {

        // classname in config?
        DataSourceConfiguration configuration = dataSource.getDataSourceConfiguration();
        if( configuration != null )
        {
            String databaseClass = configuration.getDatabaseClassname();
            // Blank or whitespace-only class names count as unset, so detection by connection is
            // used.
            if( databaseClass != null && databaseClass.trim().length() != 0 )
            {
                try
                {
                    return (Database)LoaderUtils.classForName( databaseClass, this ).newInstance();
                }
                catch( Exception e )
                {
                    // A class that cannot be loaded or instantiated is only logged. Control then
                    // continues to product-name detection, so a bad configured name still yields
                    // some Database.
                    if( BaseUtils.isDebug() )
                    {
                        BaseUtils.debug( "Could not load database class: " + databaseClass );
                        BaseUtils.debug( e );
                    }
                }
            }
        }

        // The connection is used only for detection, and try-with-resources closes it before the
        // result is returned.
        try(Connection con = dataSource.getConnection())
        {
            return createDatabaseClass( con );
        }
        catch( SQLException exc )
        {
            // Only SQLException, raised while obtaining or closing the connection, is wrapped and
            // rethrown.
            throw ReportExceptionFactory.createReportExceptionWithCause( exc );
        }
    }

    /**
     * Create the instance of the matching database class.
     *
     * @param con The database connection to use.
     * @return Database instance corresponding to the database type used in the specified datasource or supporting
     *         the major database standard implementation (often SQL92 compliant databases ) if the the database type
     *         was not determined.
     */
    public Database createDatabaseClass( Connection con )
    {
        Database database = null;
        // Placeholder used when the metadata call fails. It matches no token, so detection falls
        // through to the file-per-table check, and it appears in the final info message.
        String lcDatabaseProductName = "unknown database";
        try
        {
            try
            {
                DatabaseMetaData dbmt = con.getMetaData();
                // If the driver returns null here, toLowerCase below throws NullPointerException.
                // The outer catch absorbs it, and the generic Database is returned.
                lcDatabaseProductName = dbmt.getDatabaseProductName();
            }
            catch( Throwable thr )
            {
                // Catching Throwable keeps even driver errors from aborting detection; the
                // placeholder name stays in place.
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( "DatabaseMetaData did not return info about database product name, caused by: " + thr.toString() );
                }
            }
            // Lower-casing makes every comparison below case-insensitive, so an upper-case product
            // name matches the same lower-case prefixes.
            lcDatabaseProductName = lcDatabaseProductName.toLowerCase();

            // This combined test must stay ahead of the plain prefix test below. Otherwise a name
            // that starts with "oracle" and contains "xml" would get DatabaseOracle instead of
            // DatabaseSunopsis.
            if( lcDatabaseProductName.contains( "oracle" ) && lcDatabaseProductName.contains( "xml" ) )
            {
                database = new DatabaseSunopsis();
            }
            else if( lcDatabaseProductName.startsWith( "oracle" ) )
            {
                database = new DatabaseOracle();
            }
            else if( lcDatabaseProductName.startsWith( "informix" ) )
            {
                database = new DatabaseInformix();
            }
            else if( lcDatabaseProductName.startsWith( "mysql" ) )
            {
                database = new DatabaseMysql();
            }
            else if( lcDatabaseProductName.startsWith( "access" ) )
            {
                database = new DatabaseAccess();
            }
            else if( lcDatabaseProductName.startsWith( "versant" ) )
            {
                database = new DatabaseVersant();
            }
            else if( lcDatabaseProductName.startsWith( "microsoft sql server" ) )
            {
                // This branch is tested before the DatabaseSybase branch below. Both involve "sql
                // server", but startsWith( "sql server" ) cannot match a name that begins with
                // "microsoft", so the order does not change the outcome here.
                database = new DatabaseSqlServer();
            }
            else if( lcDatabaseProductName.startsWith( "adaptive server" ) || lcDatabaseProductName.startsWith( "sql server" )
                    || lcDatabaseProductName.startsWith( "sybase" ) )
            {
                database = new DatabaseSybase();
            }
            else if( lcDatabaseProductName.startsWith( "sap db" ) )
            {
                database = new DatabaseSAPDB();
            }
            else if( lcDatabaseProductName.startsWith( "db2" ) || lcDatabaseProductName.startsWith( "qdb2" ) )
            {
                // Either prefix form selects DatabaseDB2.
                database = new DatabaseDB2();
            }
            else if( lcDatabaseProductName.startsWith( "postgresql" ) )
            {
                database = new DatabasePostgreSql();
            }
            else if( lcDatabaseProductName.indexOf( "derby" ) != -1 )
            {
                // Unlike the neighbouring tests, this one matches "derby" anywhere in the name,
                // not just at its start.
                database = new DatabaseCloudscape();
            }
            else if( lcDatabaseProductName.startsWith( "sunopsis" ) )
            {
                database = new DatabaseSunopsis();
            }
            else if( lcDatabaseProductName.startsWith( "interbase" ) )
            {
                database = new DatabaseInterbase();
            }
            else if( lcDatabaseProductName.startsWith( "excel" ) )
            {
                database = new DatabaseExcel();
            }
            else if( lcDatabaseProductName.startsWith( "smallsql" ) )
            {
                database = new DatabaseSmallSQL();
            }
            else if( lcDatabaseProductName.startsWith( "hsql" ) )
            {
                database = new DatabaseHSQL();
            }
            else if( lcDatabaseProductName.startsWith( "openedge" ) )
            {
                database = new DatabaseOpenEdge();
            }

            // check DatabaseMetaData for "usesLocalFilePerTable"
            if( database == null )
            {
                // The default false means that a failing metadata call is treated as not
                // file-per-table.
                boolean usesLocalFilePerTable = false;
                try
                {
                    DatabaseMetaData dbmt = con.getMetaData();
                    usesLocalFilePerTable = dbmt.usesLocalFilePerTable();
                }
                catch( Exception ex )
                {
                    // The error is printed but not rethrown, so detection ends with the generic
                    // fallback below.
                    BaseUtils.printStackTrace( ex );
                }
                if( usesLocalFilePerTable )
                {
                    database = new DatabaseCSV();
                    BaseUtils.info( "UseLocalFilePerTable: " + usesLocalFilePerTable );
                }
            }
        }
        catch( Exception ex )
        {
            // Catches exceptions thrown during detection, such as the NullPointerException from a
            // null product name. database then stays null and falls back below.
            BaseUtils.printStackTrace( ex );
        }
        // nothing found
        if( database == null )
        {
            // Guarantees a non-null result: any unrecognised or failed detection yields the base
            // Database class.
            database = new Database();
            BaseUtils.info( "No database class defined for database product:" + lcDatabaseProductName );
        }
        return database;
    }
}
