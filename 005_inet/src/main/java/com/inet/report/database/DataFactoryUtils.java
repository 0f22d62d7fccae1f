package com.inet.report.database;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.report.BaseUtils;
import com.inet.report.Database;
import com.inet.report.DatabaseConfiguration;
import com.inet.report.Engine;
import com.inet.report.EngineSupport;
import com.inet.report.ReportException;

import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.annotation.Nonnull;

/**
 * Helper methods for data factories.
 */
public class DataFactoryUtils
{

    /**
     * Read again on every executeQuery2 call. A negative value leaves the driver's own timeout
     * untouched.
     */
    private static final ConfigValue<Integer> queryTimeout = new ConfigValue<Integer>( ConfigKey.QUERY_TIMEOUT );

    /**
     * Check if given factory is an JDBC data factory and it uses the JDBC driver.
     * 
     * @param df any data factory
     * @return true, if given factory is an JDBC data factory
     */
    public static boolean usesJdbcDriver( DataFactory df )
    {
        // The instanceof check guards the cast, so non-Database factories return false.
        return df instanceof Database && ((Database)df).useJdbcDriver();
    }

    /**
     * @param statement the statement that is used to execute the query
     * @param query the SQL query
     * @param params if not null, the statement is a prepared statement that is executed as it is
     * @return the ResultSet for the given query
     * @throws SQLException if the query fails
     */
    @Nonnull
    public final static ResultSet executeQuery2( final Statement statement, final String query, Object params )
            throws SQLException
    {
        if( query != null && BaseUtils.isInfo() )
        {
            BaseUtils.info( "Execute query:\n" + query );
        }
        final int queryTimeoutValue = queryTimeout.get();
        // Zero is passed on too, and JDBC treats a timeout of 0 as no limit.
        if( queryTimeoutValue >= 0 )
        {
            try
            {
                statement.setQueryTimeout( queryTimeoutValue );
            }
            catch( Throwable t )
            {
                // ignore. May not be supported by the driver
            }
        }
        // Only the null check matters here; params is never read. A non-null value requires a
        // PreparedStatement, and query is then used only for logging.
        if( params != null )
        {
            // the statement was prepared with the params before
            return ((PreparedStatement)statement).executeQuery();
        }

        return statement.executeQuery( query );
    }

    /**
     * Calling the getReportData for Data factories that have to get the fields or groups directly in Java instead of
     * getting the field data in SQL.
     * 
     * @param df the data factory to check and to call the getReportData(engine, alias) if needed
     * @param engine the engine to load resources and to set the field data to
     * @param alias the data alias to load the field data for
     * @throws ReportException if the report data can not be retrieved
     */
    public static void retrieveReportData( final DataFactory df, final Engine engine, String alias )
            throws ReportException
    {
        if( df instanceof Database )
        {
            try
            {
                Method getReportData = df.getClass().getMethod( "getReportData", Engine.class, String.class );
                // getMethod returns the most specific public declaration, so a declaring class
                // other than Database means a subclass overrides it.
                if( getReportData.getDeclaringClass() != Database.class )
                {
                    // only call that method if it is overwritten. The default implementation set the state.
                    ((Database)df).getReportData( engine, alias );
                    return;
                }
            }
            catch( NoSuchMethodException e )
            {
                // The error is only logged and execution falls through to markLoaded.
                BaseUtils.error( e );
            }
        }

        // Reached for non-Database factories, for Database without an override, and after the
        // lookup error. An override must mark the data state itself.
        EngineSupport.of( engine ).getDataState().markLoaded();
    }

    /**
     * Splits a qualified table/procedure name into it's parts, e.g. "Catalogname.Schemaname.Tablename".
     * 
     * @param configuration the database configuration, if it escapes everything the name is not split
     * @param name the <b>qualified</b> name of a table/procedure name
     * @return array of 3 elements: catalog, schema and name; catalog and schema may be null
     */
    public static String[] splitQualifiedName( DatabaseConfiguration configuration, String name )
    {
        int lastPos;
        // With escape-everything the whole string is the table name, and catalog and schema come
        // back null.
        if( configuration.isUseEscapeEverything() )
        {
            lastPos = -1;
        }
        else
        {
            // The split runs from the right, so the last segment is always the table name.
            lastPos = name.lastIndexOf( '.' );
        }

        String catalogName = "";
        String schemaName = "";
        String tableName;
        String[] splitName = new String[3];

        if( lastPos >= 0 )
        {
            tableName = name.substring( lastPos + 1 );
            catalogName = name.substring( 0, lastPos );
        }
        else
        {
            tableName = name;
        }

        // Examples: "a.b.c" gives {"a","b","c"}, "b.c" gives {null,"b","c"}, "c" gives
        // {null,null,"c"}, and "x.a.b.c" gives {"x.a","b","c"}.
        lastPos = catalogName.lastIndexOf( '.' );
        if( lastPos >= 0 )
        {
            schemaName = catalogName.substring( lastPos + 1 );
            catalogName = catalogName.substring( 0, lastPos );
        }
        else
        {
            if( catalogName.length() > 0 )
            {
                schemaName = catalogName;
            }
            else
            {
                // Schema is null only when there is no prefix at all. "a..c" yields an empty
                // schema string.
                schemaName = null;
            }
            catalogName = "";
        }

        if( catalogName.length() > 0 )
        {
            splitName[0] = catalogName;
        }
        else
        {
            splitName[0] = null;
        }

        splitName[1] = schemaName;
        splitName[2] = tableName;
        return splitName;
    }

}
