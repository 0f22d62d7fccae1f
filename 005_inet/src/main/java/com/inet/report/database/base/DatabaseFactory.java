/*
 * Chooses and instantiates the Database implementation that matches a report datasource.
 * getInstance lazily builds one shared factory, which may be a subclass named by the
 * "extension.databaseFactory" system property, and falls back to this class if that subclass
 * cannot be loaded. createDatabase first tries a Database class name from the datasource
 * configuration. If none is set or it fails to load, it opens a JDBC connection and hands it to
 * detectDatabase. detectDatabase matches the lowercased product name against known prefixes, then
 * checks for file-per-table storage, and otherwise returns a generic Database.
 */
package com.inet.report.database.base;

import com.inet.classloader.LoaderUtils;
import com.inet.report.BaseUtils;
import com.inet.report.Database;
import com.inet.report.Datasource;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.InterbaseDatabase;
import com.inet.report.MySqlDatabase;
import com.inet.report.OpenEdgeDatabase;
import com.inet.report.OracleDatabase;
import com.inet.report.PostgreSqlDatabase;
import com.inet.report.SapDbDatabase;
import com.inet.report.SmallSqlDatabase;
import com.inet.report.SqlServerDatabase;
import com.inet.report.OracleXmlDatabase;
import com.inet.report.SybaseDatabase;
import com.inet.report.VersantDatabase;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.DigitLeadingNameDatabase;
import com.inet.report.PlainDatabase;
import com.inet.report.DisposableDatabase;
import com.inet.report.DB2Database;
import com.inet.report.TableListDatabase;
import com.inet.report.FallbackNameDatabase;
import com.inet.report.InformixDataFactory;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Factory to create the corresponding Database classes for the given {@link Datasource}.
 */
public class DatabaseFactory
{
    /**
     * Stays null until the first getInstance call and then holds the factory that later calls
     * return.
     */
    private static DatabaseFactory instance = null;

    /**
     * Gets the shared instance of the DatabaseFactory. The class can be replaced with the system property
     * "extension.databaseFactory".
     *
     * @return {@link DatabaseFactory}
     */
    public static DatabaseFactory getInstance()
    {
        if( instance == null )
        {
            instance = createFactory();
        }
        return instance;
    }

    private static DatabaseFactory createFactory()
    {
        // If the property is absent, the base factory is used without any class loading.
        final String factoryname = System.getProperty( "extension.databaseFactory" );
        if( factoryname == null )
        {
            return new DatabaseFactory();
        }

        DatabaseFactory result;
        try
        {
            // The named class must extend DatabaseFactory and have a public no-arg constructor. A
            // missing class, a wrong type (ClassCastException) or a failing constructor all end in
            // the catch below.
            result =
                (DatabaseFactory)LoaderUtils.classForName( factoryname, DatabaseFactory.class ).newInstance();
        }
        catch( Exception e )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "Could not load databaseFactory : " + factoryname );
                BaseUtils.debug( e );
            }
            // A load failure is reported only in debug mode and falls back to the base factory, so
            // getInstance never returns null.
            result = new DatabaseFactory();
        }

        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "Using databaseFactory: " + result.getClass().getName() );
        }

        return result;
    }

    /**
     * Detects the class of given {@link Datasource}, creates and return it
     *
     * @param datasource {@link Datasource}
     * @return {@link Database} corresponding to the given {@link Datasource}
     * @throws ReportException if it fails to create the {@link Database} of the {@link Datasource}
     */
    public Database createDatabase( Datasource datasource ) throws ReportException
    {
        //try to get the database class from the data source configuration
        DataSourceConfiguration dsc = datasource.getDataSourceConfiguration();
        // Without a configuration, the code goes straight to connection-based detection.
        if( dsc != null )
        {
            String databaseClassName = dsc.getDatabaseClassname();
            // A name that is empty or only whitespace counts as not configured.
            if( databaseClassName != null && databaseClassName.trim().length() != 0 )
            {
                try
                {
                    // If the configured class cannot be loaded or instantiated, the error is
                    // logged in debug mode only and detection over JDBC is tried instead.
                    return (Database)LoaderUtils.classForName( databaseClassName, this ).newInstance();
                }
                catch( Exception e )
                {
                    if( BaseUtils.isDebug() )
                    {
                        BaseUtils.debug( "Could not load database class: " + databaseClassName );
                        BaseUtils.debug( e );
                    }
                }
            }
        }
        //try to detect the database by using the jdbc connection
        try( Connection con = datasource.getConnection() )
        {
            // Detection only reads connection metadata, and try-with-resources closes the
            // connection once detectDatabase returns.
            return detectDatabase( con );
        }
        catch( SQLException e )
        {
            // An SQLException from opening or closing the connection is wrapped in a
            // ReportException for the caller.
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * Detects the class of given {@link Connection}, creates and return it
     *
     * @param con {@link Connection}
     * @return {@link Database} corresponding to the given {@link Connection}
     */
    public Database detectDatabase( Connection con )
    {
        // This default is kept if the metadata call fails, and it appears in the final log
        // message.
        String dbname = "unknown database";
        Database result = null;
        try
        {
            try
            {
                // Any Throwable from the driver is swallowed here. If the driver returns null, the
                // toLowerCase call below throws, and the outer catch leads to the generic
                // Database.
                dbname = con.getMetaData().getDatabaseProductName();
            }
            catch( Throwable th )
            {
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( "DatabaseMetaData did not return info about database product name, caused by: "
                        + th.toString() );
                }
            }
            // Lowercasing makes every following comparison case-insensitive, so "MySQL" matches
            // "mysql".
            dbname = dbname.toLowerCase();

            // This check must come before the plain "oracle" prefix. Otherwise a name such as
            // "Oracle XML" would be sent to OracleDatabase.
            if( dbname.contains( "oracle" ) && dbname.contains( "xml" ) )
            {
                // special case for XML
                result = new OracleXmlDatabase();
            }
            else if( dbname.startsWith( "oracle" ) )
            {
                result = new OracleDatabase();
            }
            else if( dbname.startsWith( "informix" ) )
            {
                result = new InformixDataFactory();
            }
            else if( dbname.startsWith( "mysql" ) )
            {
                result = new MySqlDatabase();
            }
            else if( dbname.startsWith( "access" ) )
            {
                result = new DigitLeadingNameDatabase();
            }
            else if( dbname.startsWith( "versant" ) )
            {
                result = new VersantDatabase();
            }
            else if( dbname.startsWith( "microsoft sql server" ) )
            {
                result = new SqlServerDatabase();
            }
            else if( dbname.startsWith( "adaptive server" ) || dbname.startsWith( "sql server" )
                || dbname.startsWith( "sybase" ) )
            {
                // Three prefixes lead here. "Microsoft SQL Server" does not start with "sql
                // server", so it was already handled by the branch above.
                result = new SybaseDatabase();
            }
            else if( dbname.startsWith( "sap db" ) )
            {
                result = new SapDbDatabase();
            }
            else if( dbname.startsWith( "db2" ) || dbname.startsWith( "qdb2" ) )
            {
                result = new DB2Database();
            }
            else if( dbname.startsWith( "postgresql" ) )
            {
                result = new PostgreSqlDatabase();
            }
            else if( dbname.indexOf( "derby" ) != -1 )
            {
                // Unlike the other branches, "derby" may appear anywhere in the name, not only at
                // its start.
                result = new DisposableDatabase();
            }
            else if( dbname.startsWith( "sunopsis" ) )
            {
                result = new OracleXmlDatabase();
            }
            else if( dbname.startsWith( "interbase" ) )
            {
                result = new InterbaseDatabase();
            }
            else if( dbname.startsWith( "excel" ) )
            {
                result = new TableListDatabase();
            }
            else if( dbname.startsWith( "smallsql" ) )
            {
                result = new SmallSqlDatabase();
            }
            else if( dbname.startsWith( "hsql" ) )
            {
                result = new FallbackNameDatabase();
            }
            else if( dbname.startsWith( "openedge" ) )
            {
                result = new OpenEdgeDatabase();
            }
            // This point is reached with a null result only when no product name matched,
            // including the "unknown database" default.
            if( result == null )
            {
                // check for filebased databases
                boolean localFiles = false;
                try
                {
                    // If the metadata call fails, the stack trace is printed and localFiles stays
                    // false.
                    localFiles = con.getMetaData().usesLocalFilePerTable();
                }
                catch( Exception ex )
                {
                    BaseUtils.printStackTrace( ex );
                }
                if( localFiles )
                {
                    result = new PlainDatabase(); // use a plain vanilla database
                    BaseUtils.info( "UseLocalFilePerTable: " + localFiles );
                }
            }
        }
        catch( Exception e )
        {
            // Any unexpected exception during detection is printed, and the method continues to
            // the fallback below instead of failing.
            BaseUtils.printStackTrace( e );
        }
        if( result == null )
        {
            // This fallback ensures the method never returns null, even when detection failed
            // entirely.
            result = new Database();
            BaseUtils.info( "No database class defined for database product:" + dbname );
        }
        return result;
    }
}
