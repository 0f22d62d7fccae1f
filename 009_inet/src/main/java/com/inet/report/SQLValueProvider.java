package com.inet.report;

import com.inet.lib.list.PairList;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.ReportParser;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * Provides default prompt values that are fetched from a database, by running a query.
 */
public abstract class SQLValueProvider implements DynamicValueProvider
{
    /**
     * This limit applies to each value's string form and to each description.
     */
    private static final int MAX_VALUE_LENGTH = 10000; // max lengths for the description or value columns fetched in this query.
    public static final int MAX_RECORDS = 1000;

    SQLValueProvider()
    {
        super();
    }

    /**
    * {@inheritDoc}
     */
    public DefaultValue[] getDefaultValues()
    {
        String sql = getSQL();
        Datasource datasource = getDatasource();
        Connection con = null;
        Statement stmt = null;
        try
        {
            con = datasource.getConnection();
            stmt = con.createStatement();
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "[DynamicPrompt] " + getClass().getName() + " is fetching the default values with the query: " );
            }
            ResultSet rs = ReportSettings.executeQuery2( stmt, sql, null );
            ResultSetMetaData metaData = rs.getMetaData();
            int columnCount = metaData.getColumnCount();
            // Only 1 or 2 columns are accepted; anything else falls into the catch below and
            // yields no values.
            if( columnCount == 0 || columnCount > 2 )
            {
                throw new IllegalStateException( "Query for default values returned either 0 columns or more than 2" );
            }

            // true if the first column holds the description and the second the value
            boolean descriptionFirst = false;

            String columnName1 = metaData.getColumnName( 1 );
            if( columnCount == 2 )
            {
                String columnName2 = metaData.getColumnName( 2 );
                // The order is swapped only for the exact names "description" then "value",
                // ignoring case. Otherwise column 1 is the value.
                if( "description".equalsIgnoreCase( columnName1 ) && "value".equalsIgnoreCase( columnName2 ) )
                {
                    descriptionFirst = true;
                }
            }

            List<DefaultValue> defaultValues = new ArrayList<DefaultValue>();
            PairList values = new PairList();
            int totalCnt = 0;
            // rs.next() is evaluated first, so one more row is read after the limit is reached.
            // The limit counts distinct pairs, while totalCnt also counts duplicate rows.
            while( rs.next() && defaultValues.size() < MAX_RECORDS )
            {
                totalCnt++;
                Object value = rs.getObject( descriptionFirst ? 2 : 1 );
                String description = ( ( columnCount == 2 ) ? rs.getString( descriptionFirst ? 1 : 2 ) : null );
                if( description != null && description.length() > MAX_VALUE_LENGTH )
                {
                    throw new IllegalStateException( "Query for default values returned a description which was longer than 50000 characters" );
                }
                if( value != null && value.toString().length() > MAX_VALUE_LENGTH )
                {
                    throw new IllegalStateException( "Query for default values returned a value which was longer than 50000 characters" );
                }
                // A repeated (value, description) pair is skipped. The same value with a different
                // description is kept.
                if( !values.contains( value, description ) )
                {
                    values.add( value, description );
                    defaultValues.add( new DefaultValue( value, description ) );
                }
            }
            // This is logged whenever the limit was reached, even if no further rows existed.
            if( defaultValues.size() >= MAX_RECORDS )
            {
                BaseUtils.error( "truncating results because the number of default values exceeded " + MAX_RECORDS + "!" );
            } else if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "number of records from query: " + totalCnt );
                BaseUtils.debug( "got " + defaultValues.size() + " default values from this query." );
            }
            DefaultValue[] array = defaultValues.toArray( new DefaultValue[0] );
            return array;
        } catch( Throwable e )
        {
            // Any failure, including the checks above, is logged and gives an empty array, never
            // null.
            BaseUtils.printStackTrace( e );
        }
        finally
        {
            if( stmt != null )
            {
                try
                {
                    // also closes the result set
                    stmt.close();
                }
                catch( Throwable e )
                {
                    BaseUtils.printStackTrace( e );
                }
            }
            if( con != null )
            {
                try
                {
                    con.close();
                }
                catch( Throwable e )
                {
                    BaseUtils.printStackTrace( e );
                }
            }
        }
        return new DefaultValue[0];
    }

    /**
     * Constructs the SQL query which provides the default values for the prompt.
     * The query must return 1 or 2 columns. With 2 columns the first column is the value (passed to the report)
     * and the second column is the description (shown to the end user), unless the columns are named
     * "description" and "value" in this order.
     * @return a valid SQL -Query.
     */
    public abstract String getSQL();

    /**
     * The DataSource that will be used for executing the DynamicStatement to retrieve the list of values.
     * @return the DataSource to use
     */
    public abstract Datasource getDatasource();

    /**
     * {@inheritDoc}
     */
    public boolean isDOMParser()
    {
        //we do not parse any node
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public void parseEndElement( ReportParser parser, String elementName, Map<String, Object> referencedObjects ) throws FatalParserException
    {
        //we do not parse any node, this method wont be executed
    }

    /**
     * {@inheritDoc}
     */
    public void parseText( String text, Map<String, Object> referencedObjects )
    {
        //we do not parse any node, this method wont be executed
    }

    /**
     * {@inheritDoc}
     */
    public void parseDOM( Node txto, Map<String, Object> referencedObjects ) throws FatalParserException
    {
        //we do not parse any node, this method wont be executed
    }
}
