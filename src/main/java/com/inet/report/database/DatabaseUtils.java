package com.inet.report.database;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.report.BaseUtils;
import com.inet.report.Database;
import com.inet.report.DatabaseConfiguration;
import com.inet.report.DatabaseTables;
import com.inet.report.Datasource;
import com.inet.report.Engine;
import com.inet.report.FieldElement;
import com.inet.report.Hack;
import com.inet.report.ReportDataHandler;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.SummaryFieldUtils;
import com.inet.report.TableSource;
import com.inet.report.Utils;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.io.FastByteArrayOutputStream;

import java.io.IOException;
import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.annotation.Nonnull;

/**
 * Utitlities for Database conenctor.
 */
public class DatabaseUtils
{

    /**
     * Read again on every executeQuery, so a changed setting applies to the next query.
     */
    private static final ConfigValue<Integer> queryTimeout = new ConfigValue<Integer>( ConfigKey.QUERY_TIMEOUT );

    /**
     * Test if the data factory need JDBC driver and JDBC connection depending.
     *
     * @param adb the data factory
     * @return true if the data factory need JDBC
     */
    public static boolean useJdbcDriver( DataFactory adb )
    {
        // A factory that is not a Database never uses JDBC.
        return adb instanceof Database && ( (Database)adb ).useJdbcDriver();
    }

    /**
     * Execute a sql query and return the {@link ResultSet}.
     *
     * @param st the {@link Statement}
     * @param sql the sql statement.
     * @param reportVariables the parameter.
     * @return the ResultSet if exists
     * @throws SQLException if the query will throw an exception
     */
    @Nonnull
    public final static ResultSet executeQuery( Statement st, String sql, Object reportVariables )
                                                                                                  throws SQLException
    {
        // Only for logging; a null sql string is not rejected here.
        if( sql != null )
        {
            if( BaseUtils.isInfo() )
            {
                BaseUtils.info( "Execute query:\n" + sql );
            }
        }

        int timeout = queryTimeout.get().intValue();
        // A negative value keeps the driver's default. 0 is passed on, which JDBC treats as no
        // limit.
        if( timeout >= 0 )
        {
            // Drivers that do not support a timeout may throw; the query still runs without one.
            try
            {
                // create the statement with a timeout
                st.setQueryTimeout( timeout );
            }
            catch( Throwable t )
            {
                // ignore errors
            }
        }

        // Here the statement must be a PreparedStatement already holding its sql and parameters.
        // The sql argument is not used, and nothing is bound here.
        if( reportVariables != null )
        {
            // pass plain the parameter
            PreparedStatement pstmnt = (PreparedStatement)st;
            return pstmnt.executeQuery();
        }
        // execute the query directly
        return st.executeQuery( sql );
    }

    /**
     * This method calls a DataFactory to load dynamic data.
     *
     * @param adb the {@link DataFactory} to retrieve data from.
     * @param engine The {@link Engine}.
     * @param dataSourceConfigurationName the name of the configuration part of the report with the parameters to
     *            connect to the external database
     * @throws ReportException if some exception occurs.
     */
    public static void getReportData( DataFactory adb, Engine engine, String dataSourceConfigurationName )
                                                                                                          throws ReportException
    {
        // Only Database is checked for an override; every other factory goes straight to the
        // default loader.
        if( adb instanceof Database )
        {
            // The check for super call is needed in the Database case, because this method has
            // been added in the sub class. The normal way to check for optional methods is not
            // possible because they are in the sub type
            try
            {
                Method method = adb.getClass().getMethod( "getReportData",
                                                          new Class[]{ Engine.class, String.class } );
                // getMethod finds the most derived public override. If Database itself declares
                // it, no subclass overrides it, and the default loader runs.
                if( method.getDeclaringClass() != Database.class )
                {
                    // overridden in a sub class, so call it
                    ( (Database)adb ).getReportData( engine, dataSourceConfigurationName );
                    return;
                }
            }
            catch( NoSuchMethodException e )
            {
                // can not happen
                BaseUtils.error( e );
            }
        }
        // default implementation
        ( adb instanceof Database ? (Database)adb : new Database() ).getReportData( engine, dataSourceConfigurationName );
    }

    /**
     * Splits the source name into catalog, schema and table name.
     *
     * @param dbConfig Database info provider for convenience
     * @param sourceName the source name
     * @return array of size 3 with catalog, schema and table name (depending on the counts of dots)
     */
    public static String[] parseSourceName( DatabaseConfiguration dbConfig, String sourceName )
    {
        // Splits at the last two dots, and whatever is left, dots included, becomes the catalog.
        // "c.s.t" gives [c, s, t], "s.t" gives [null, s, t], "t" gives [null, null, t] and
        // "a.b.c.d" gives [a.b, c, d].
        String catalog, schema, tableName;

        // split the table name in parts at the dots unless the "use escape everything" flag is set
        int dot;
        // With escape everything the whole name is the table, and catalog and schema are null.
        if( dbConfig.isUseEscapeEverything() )
        {
            // the whole source name is the table name
            dot = -1;
        }
        else
        {
            dot = sourceName.lastIndexOf( '.' );
        }
        if( dot >= 0 )
        {
            tableName = sourceName.substring( dot + 1 );
            sourceName = sourceName.substring( 0, dot );
        }
        else
        {
            tableName = sourceName;
            sourceName = "";
        }
        dot = sourceName.lastIndexOf( '.' );
        if( dot >= 0 )
        {
            schema = sourceName.substring( dot + 1 );
            sourceName = sourceName.substring( 0, dot );
        }
        else
        {
            // An empty remainder gives null, not "", so ".t" gives [null, null, t].
            if( sourceName.length() > 0 )
            {
                schema = sourceName;
            }
            else
            {
                schema = null;
            }
            sourceName = "";
        }
        if( sourceName.length() > 0 )
        {
            catalog = sourceName;
        }
        else
        {
            catalog = null;
        }
        return new String[]{ catalog, schema, tableName };
    }

    /**
     * Create a human readable alias out of a table complete name.
     *
     * @param datasource the datasource to get the columns from
     * @param tableName the table name to create the alias string for
     * @return the calculated alias
     * @throws ReportException if something goes wrong
     */
    public static String getTableAlias( Datasource datasource, String tableName ) throws ReportException
    {
        return SummaryFieldUtils.getTableAlias( datasource, tableName );
    }

    /**
     * Convert the string type to a int that is used in TableSource to identify the type (Table, Sproc, Stored
     * Procedure and so on).
     *
     * @param ts the type of table.
     * @return typ as int
     */
    public static int getTypeIntern( TableSource ts )
    {
        return SummaryFieldUtils.getTypeIntern( ts );
    }

    /**
     * Returns the data of the given ad hoc engine: the rows read from the data source, sorted and grouped as the engine
     * defines. An engine that is not executed yet stays open for its layout (the table measures its columns with this
     * data before it sets their widths): a copy of it with the same data source configurations is executed (with all
     * checks of {@link Engine#execute()}) and the call waits until it is finished.
     *
     * @param engine the engine with the data definition (tables, fields, groups, selection formula)
     * @return the data handler with the row source
     * @throws ReportException if the engine can not be executed
     */
    public static ReportDataHandler getAdHocData( Engine engine ) throws ReportException
    {
        if( engine.isFinish() )
        {
            return Utils.getRenderer( engine ).getDataProvider();
        }
        Engine copy;
        try
        {
            FastByteArrayOutputStream out = new FastByteArrayOutputStream();
            RDC.saveEngine( out, engine );
            copy = RDC.loadEngine( null, new FastByteArrayInputStream( out.toByteArray() ), engine.getExportFormat(), null );
        }
        catch( IOException e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
        DatabaseTables tables = engine.getDatabaseTables();
        for( int i = 0; i < tables.getDatasourceCount(); i++ )
        {
            DataSourceConfiguration configuration = tables.getDatasource( i ).getDataSourceConfiguration();
            if( configuration != null )
            {
                copy.getDatabaseTables().getDatasource( i ).setDataSourceConfiguration( configuration );
            }
        }
        copy.execute();
        copy.getPageCount(); // waits until the rendering and so the data fetching is finished
        return Utils.getRenderer( copy ).getDataProvider();
    }

    /**
     * Formats the current value of a field element in the given data as the renderers print it: with the manual
     * format formula and the format properties of the element.
     *
     * @param dataHandler the data, positioned on the row to format
     * @param element the field element
     * @return the formatted text, null if the value is suppressed
     * @throws ReportException if the value can not be evaluated
     */
    public static String getFormattedValue( ReportDataHandler dataHandler, FieldElement element ) throws ReportException
    {
        return Hack.formatFieldValue( dataHandler, element );
    }

    /**
     * Formats a value with the format properties of a field element, as the renderers print it.
     *
     * @param element the field element
     * @param value the value to format
     * @return the formatted text
     */
    public static String getFormattedValue( FieldElement element, Object value )
    {
        return Hack.formatElement( element, value );
    }

}
