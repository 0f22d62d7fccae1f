package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.lib.list.PairList;
import com.inet.report.database.DatabaseUtils;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.XMLTag;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.function.Function;

import org.w3c.dom.Node;

/**
 * This abstract implementation of a {@link DynamicValueProvider} takes the SQL string and the {@link Datasource} it is
 * using. It then fetches the default values by executing the SQL. The first column of a record should contain the real
 * ParamFieldValue. If a second column is present, then it should contain the corresponding description.
 *
 */
@PublicApi
public abstract class SQLValueProvider implements DynamicValueProvider
{
    /**
     * Returns the SQL string, which is executed to fetch the default values.
     *
     * @return SQL string.
     * @throws ReportException if SQL String could not be found
     * @throws SQLException if SQL String could not be built
     */
    public abstract String getSQL() throws ReportException, SQLException;
    
    /**
     * Returns the {@link Datasource}, which uses the Connection for running the SQL query.
     *
     * @return Datasource used for running the SQL query
     */
    public abstract Datasource getDatasource();
    
    /**
     * Returns always false. This provider does not return any XML elements, since it acts headless.
     *
     * @return false
     */
    @Override
    public boolean isDOMParser()
    {
        return false;
    }
    
    /**
     * Not functional since no XML part is needed. Throws no exception.
     *
     * @param group XMLTag name
     * @param tag tag name
     * @param parserMap parser map
     */
    @Override
    public void parseEndElement( XMLTag group, String tag, Map<String, Object> parserMap ) throws FatalParserException
    {
        // not needed
    }
    
    /**
     * Not functional since no XML part is needed. Throws no exception.
     *
     * @param text string to be parsed
     * @param parserMap parser map
     */
    @Override
    public void parseText( String text, Map<String, Object> parserMap )
    {
        // not needed
    }
    
    /**
     * Not functional since no XML part is needed. Throws no exception.
     *
     * @param node node to be parsed
     * @param parserMap parser map
     */
    @Override
    public void parseDOM( Node node, Map<String, Object> parserMap ) throws FatalParserException
    {
        // not needed
    }
    
    public static final int MAX_RECORDS = 1000;
    
    /**
     * Package-private, so only classes in com.inet.report can extend this public abstract class.
     */
    SQLValueProvider()
    {
    }
    
    /**
     * Passes the value and description pairs returned by the SQL query to the given function until it returns false.
     */
    @Override
    public void getDefaultValues( Function<DefaultValue, Boolean> defaultValueConsumer )
    {
        // The value and description pairs are fetched from this datasource's connection, and
        // try-with-resources closes it on every exit.
        Datasource dataSource = getDatasource();
        try (Connection conn = dataSource.getConnection())
        {
            // Try-with-resources accepts a null resource, so without this check a missing
            // connection would fail later at createStatement, with a message that does not name
            // the datasource.
            if( conn == null )
            {
                throw new IllegalStateException( "Connection for datasource " + dataSource.getDataSourceConfigurationName() + " could not be established" );
            }
            String sql = getSQL();
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "[DynamicPrompt] " + getClass().getName() + " is fetching the default values with the query: " );
            }
            int resultCount = 0;
            try (Statement st = conn.createStatement())
            {
                int size = 2;
                int valueColumn = 1;
                int descriptionColumn = 2;
                try (ResultSet result = DatabaseUtils.executeQuery( st, sql, null ))
                {
                    ResultSetMetaData rsmd = result.getMetaData();
                    size = rsmd.getColumnCount();
                    // Exactly one or two columns are accepted. The exception is caught below and
                    // only printed, so the consumer then receives nothing.
                    if( size == 0 || size > 2 )
                    {
                        throw new IllegalStateException( "Query for default values returned either 0 columns or more than 2" );
                    }
                    if( size > 1 )
                    {
                        String firstColumn = rsmd.getColumnName( valueColumn );
                        String secondColumn = rsmd.getColumnName( descriptionColumn );
                        // The columns are swapped only when they are named exactly "description"
                        // and "value" (any case). For example, "SELECT name AS description, id AS
                        // value" reads id as the value. Any other naming treats column 1 as the
                        // value.
                        if( "description".equalsIgnoreCase( firstColumn ) && "value".equalsIgnoreCase( secondColumn ) )
                        {
                            // description is often the first column and value is often the second column
                            // if this situation is discovered, change value column to column2 and description to column one
                            valueColumn = 2;
                            descriptionColumn = 1;
                        }
                    }
                    
                    // Read after the possible swap, so this is the type of the value column. It is
                    // used for every row.
                    int valueType = rsmd.getColumnType( valueColumn );
                    // Declared outside the loop. With a single column it stays null for every row.
                    String descriptionValue = null;
                    PairList defaultValues = new PairList();
                    while( result.next() )
                    {
                        resultCount++;
                        Object val = com.inet.report.rowsource.RowReader.readObject( valueType, result, valueColumn, false, false );
                        // A single over-long value aborts the whole fetch. Values already passed
                        // to the consumer stay passed.
                        if( val != null && val.toString().length() > 10000 )
                        {
                            throw new IllegalStateException( "Query for default values returned a value which was longer than " + 10000
                                + " characters" );
                        }
                        if( size == 2 )
                        {
                            descriptionValue = result.getString( descriptionColumn );
                            if( descriptionValue != null && descriptionValue.length() > 10000 )
                            {
                                throw new IllegalStateException( "Query for default values returned a description which was longer than "
                                    + 10000 + " characters" );
                            }
                        }
                        // A row whose value and description pair was already passed is skipped.
                        // The same value with a different description is passed again.
                        if( !defaultValues.contains( val, descriptionValue ) )
                        {
                            defaultValues.add( val, descriptionValue );
                            // Returning false stops reading. A null result fails on unboxing and
                            // ends in the catch below.
                            boolean proceed = defaultValueConsumer.apply( new DefaultValue( val, descriptionValue ) );
                            if( !proceed )
                            {
                                break;
                            }
                        }
                    }
                }
            }
            // Counts rows read, including skipped duplicates, up to the row on which the consumer
            // stopped.
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "number of records from query: " + resultCount );
            }
        }
        catch( Throwable e ) // CHECKSTYLE.OFF: IllegalCatch
        {
            // Every failure ends here, including the IllegalStateExceptions above and SQL errors.
            // The caller gets no exception, only the values already passed.
            BaseUtils.printStackTrace( e );
        } // CHECKSTYLE.ON: IllegalCatch
    }
    
}
