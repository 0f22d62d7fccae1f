/*
 * Fetches default values for a dynamic prompt by running a subclass-supplied SQL query against a
 * subclass-supplied datasource, and passes each distinct row to a callback. Subclasses provide
 * getSQL and getDatasource. getDefaultValues opens a connection, statement and result set in
 * try-with-resources, maps one or two columns to value and description, and stops when the
 * callback returns false. The XML parsing hooks of DynamicValueProvider are empty, so these
 * providers keep no parsed state of their own.
 */
package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.lib.list.PairList;
import com.inet.report.database.DataFactoryUtils;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.ReportElementType;
import com.inet.report.rowsource.ResultSetValueReader;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.function.Function;

import org.w3c.dom.Node;

/**
 * Base class for all SQLValueProviders
 */
@PublicApi
public abstract class SQLValueProvider implements DynamicValueProvider
{

    static public final int MAX_RECORDS = 1000;

    SQLValueProvider()
    {
    }

    @Override
    public void getDefaultValues( Function<DefaultValue, Boolean> rows )
    {
        Datasource datasource = getDatasource();
        // try-with-resources accepts a null connection and simply skips close. The null case is
        // turned into an exception just below, and the catch at the end of the method logs it.
        try (Connection conn = datasource.getConnection())
        {
            if( conn == null )
            {
                throw new IllegalStateException( "Connection for datasource " + datasource.getDataSourceConfigurationName() + " could not be established" );
            }

            String sql = getSQL();
            // log which provider is fetching the default values
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "[DynamicPrompt] " + getClass().getName() + " is fetching the default values with the query: " );
            }

            int count = 0;
            try (Statement stm = conn.createStatement())
            {
                try (ResultSet rs = DataFactoryUtils.executeQuery( stm, sql, null ))
                {
                    final ResultSetMetaData meta = rs.getMetaData();
                    final int colCount = meta.getColumnCount();
                    // Only one or two columns are accepted. One column yields values with a null
                    // description. Two columns yield a value plus a description.
                    if( colCount == 0 || colCount > 2 )
                    {
                        throw new IllegalStateException( "Query for default values returned either 0 columns or more than 2" );
                    }

                    // The default layout is value first, description second. The columns are
                    // swapped only when column one is named description and column two value,
                    // ignoring case. Example: SELECT label AS description, id AS value gives
                    // valueCol 2 and descriptionCol 1.
                    int valueCol = 1, descriptionCol = 2;
                    if( colCount == 2 )
                    {
                        String name1 = meta.getColumnName( 1 );
                        String name2 = meta.getColumnName( 2 );

                        if( "description".equalsIgnoreCase( name1 ) && "value".equalsIgnoreCase( name2 ) )
                        {
                            valueCol = 2;
                            descriptionCol = 1;
                        }
                    }
                    // The JDBC type of the value column is read once and reused for every row, so
                    // ResultSetValueReader converts each value the same way.
                    int typeCol = meta.getColumnType( valueCol );

                    PairList<Object, String> elements = new PairList<>();
                    // Stays null for single-column queries, because it is only assigned when
                    // colCount is 2.
                    String desc = null;
                    while( rs.next() )
                    {
                        // Counts every row read, duplicates included, so the logged total can
                        // exceed the number of values delivered.
                        count++;

                        Object key = ResultSetValueReader.readValue( typeCol, rs, valueCol, false );

                        // The limit applies to the string form of the value, whatever its JDBC
                        // type.
                        if( key != null && key.toString().length() > 10000 )
                        {
                            throw new IllegalStateException( "Query for default values returned a value which was longer than 10000 characters" );
                        }

                        if( colCount == 2 )
                        {
                            // get the value in the description column
                            desc = rs.getString( descriptionCol );
                            if( desc != null && desc.length() > 10000 )
                            {
                                throw new IllegalStateException( "Query for default values returned a description which was longer than 10000 characters" );
                            }
                        }

                        // check to discover if we have it already
                        if( !elements.contains( key, desc ) )
                        {
                            // The duplicate check above uses both key and description. The
                            // callback therefore sees each value/description combination once, in
                            // query order.
                            elements.add( key, desc );
                            // A false return ends the loop early. The statement, result set and
                            // connection are still closed by the enclosing try blocks.
                            if( !rows.apply( new DefaultValue( key, desc ) ) )
                            {
                                break;
                            }
                        }
                    }
                }
            }
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "number of records from query: " + count );
            }
        }
        catch( Throwable e )
        {
            // Every failure is only logged here, including the exceptions thrown above for bad
            // column counts or oversized values. Callers get no exception and see only the rows
            // delivered before the failure.
            BaseUtils.printStackTrace( e );
        }
    }


    /**
     * Returns the SQL query used to fetch the default values.
     * 
     * @return SQL query.
     */
    abstract public String getSQL() throws ReportException, SQLException;

    /**
     * Gets the data source used in this SQL value provider.
     * 
     * @return data source
     */
    abstract public Datasource getDatasource();

    @Override
    public boolean isDOMParser()
    {
        // All three parse callbacks below are empty, so nothing is read from the report XML
        // whichever path the parser takes.
        return false;
    }

    @Override
    public void parseEndElement( ReportElementType group, String name, Map<String, Object> parserProperties ) throws FatalParserException
    {
        // do nothing
    }

    @Override
    public void parseText( String text, Map<String, Object> parserProperties )
    {
        // do nothing
    }

    @Override
    public void parseDOM( Node node, Map<String, Object> parserProperties ) throws FatalParserException
    {
        // do nothing
    }
}
