package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.database.DataFactory;
import com.inet.report.database.JdbcData;
import com.inet.report.database.fetch.QueryFetcher;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.sql.SQLException;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * This class provides values from database fields of a table. It builds a SQL query
 * to fetch the values and their descriptions.
 */
@PublicApi
public class FieldValueProvider extends SQLValueProvider implements CascadingSource
{
    /**
     * Tags read while parsing the xml
     */
    private enum ParseTag
    {
        SortType,
        Reference
    }

    private Datasource datasource;
    private int sortType;
    private DatabaseField descriptions;
    private DatabaseField values;

    /**
     * Constructor. The description may be null
     */
    public FieldValueProvider( DatabaseField value, DatabaseField description, int sortType )
    {
        // A value field is required. The datasource is taken from it and validation depends on it.
        if( value == null )
        {
            throw new IllegalArgumentException( "values database field is not allowed to be null" );
        }

        checkSortType( sortType );
        // Descriptions are still null during setValues, so only the value field is checked at that
        // point. The full check runs at the end once the datasource is known.
        setValues( value );
        //Description can be missing
        this.descriptions = description;
        this.sortType = sortType;
        //Take the datasource from the value field
        datasource = value.tableSource.getDatasource();
        validateFields( value, description );
    }

    /**
     * Constructor for xml parsing
     */
    FieldValueProvider()
    {
        // only for parsing
    }

    /**
     * Checks that the fields can be used for this ValueProvider: both fields must come from the same
     * data source and table, and the value field must not come from an SQL query.
     *
     * @param value the field for the values
     * @param description the field for the description, can be null
     */
    private void validateFields( DatabaseField value, DatabaseField description )
    {
        // A description field must share the datasource and the table source of the value field.
        // The value table may not be an SQL query source.
        if( description != null && !description.tableSource.getDatasource().equals( datasource ) )
        {
            throw new IllegalArgumentException( "database fields do not come from the same data source!" );
        }
        if( description != null && !description.tableSource.equals( value.tableSource ) )
        {
            throw new IllegalArgumentException( "database fields do not come from the same table source!" );
        }
        if( value.tableSource.getSql() != null )
        {
            throw new IllegalArgumentException( "database field comes from an SQL Query, this is not allowed!" );
        }
    }

    /**
     * Helper-method for building an SQL query
     * @param cascadingStatement the WHERE condition, can be null
     * @param rawQuery true to build the query with the predefined builder of the database
     * @param distinct a flag for DISTINCT select
     * @return a String with an SQL query
     * @throws ReportException if this field is not used with a sql connection
     * @throws SQLException if any other sql related error occurred while building the query
     */
    protected String buildQuery( String cascadingStatement, boolean rawQuery, boolean distinct ) throws ReportException, SQLException
    {
        // The sort type is checked again because it may have been set without validation.
        checkSortType( sortType );

        TableSource tableSource = getValues().tableSource;
        Datasource ds = tableSource.getDatasource();
        Engine engine = ds.getEngine();
        DataFactory dataFactory = ds.getDataFactory();
        // Only JDBC data factories can run the generated SQL; any other kind is rejected.
        if( !(dataFactory instanceof JdbcData) )
        {
            // we need an sql based database
            throw new ReportException( "Not an SQL-based database", 0 );
        }
        JdbcData database = (JdbcData)dataFactory;
        QueryFetcher fetcher = new QueryFetcher( engine.getRenderer() );

        // Identifiers are quoted through the database's SQL syntax, so names with special
        // characters still work.
        String n = database.getSqlSyntax().convertIdentifier( ds, getValues().getName() );
        String d = null;
        StringBuilder selectStatement = new StringBuilder( distinct ? "DISTINCT " : "" );
        selectStatement.append( n );

        if( descriptions != null )
        {
            // identifier of the description column
            d = database.getSqlSyntax().convertIdentifier( ds, descriptions.getName() );
            selectStatement.append( ", " ).append( d );
        }
        // Grouping by the selected columns gives one row per distinct value and description pair,
        // even when distinct is false.
        StringBuilder groupByColumns = new StringBuilder();
        groupByColumns.append( n );
        if( descriptions != null )
        {
            groupByColumns.append( ", " ).append( d );
        }

        StringBuilder sortTypeStatement = null;
        // 2 = not sorted
        if( sortType != 2 && dataFactory.getConfiguration().isUseOrderBy() )
        {
            // This field may be sorted
            sortTypeStatement = new StringBuilder();
            sortTypeStatement.append( n );
            if( sortType == 0 )
            {
                sortTypeStatement.append( " ASC" );
            }
            else if( sortType == 1 )
            {
                sortTypeStatement.append( " DESC" );
            }
        }

        // Cascading or normal statement
        if( rawQuery )
        {
            // let the database build the query
            return fetcher.getQueryBuilder( database, ds ).buildPredefined( selectStatement.toString(), cascadingStatement, groupByColumns.toString(), sortTypeStatement == null ? null : sortTypeStatement.toString() );
        }
        else
        {
            // build the full statement
            StringBuffer sql = new StringBuffer();
            sql.append( "SELECT " );
            sql.append( selectStatement );
            sql.append( " FROM " );
            // Example: table "Orders" with alias "o", value "Id", description "Name" gives SELECT
            // Id, Name FROM Orders o GROUP BY Id, Name ORDER BY Id ASC (identifiers quoted as the
            // database requires).
            sql.append( tableSource.getSourceName() ).append( ' ' ).append( tableSource.getAlias() );

            // add where if necessary
            if( cascadingStatement != null )
            {
                sql.append( " WHERE " );
                sql.append( cascadingStatement );
            }

            sql.append( " GROUP BY " );
            sql.append( groupByColumns );

            if( sortTypeStatement != null )
            {
                // valid sort type: add it
                sql.append( " ORDER BY " );
                sql.append( sortTypeStatement );
            }

            return sql.toString();
        }
    }

    /**
     * Returns a String with an SQL query
     * @throws ReportException if this field is not used with a sql connection
     * @throws SQLException if any other sql related error occurred while building the query
     */
    @Override
    public String getSQL() throws ReportException, SQLException
    {
        // No cascading condition, the full statement built here, and no DISTINCT.
        return buildQuery( null, false, false );
    }

    /**
     * ensures a correct sort type
     *
     * @param sortType the sort type
     */
    private void checkSortType( int sortType )
    {
        switch( sortType )
        {
            //All valid sort types
            case 0:
            case 1:
            case 2:
                return;
            default:
                throw new IllegalArgumentException( "sort type " + sortType + " is not a valid sort type." );
        }
    }

    /**
     * Get the order of the values and description
     * @return an int representing the sort order: 0 ascending, 1 descending, 2 not sorted
     */
    public int getSortType()
    {
        return sortType;
    }

    /**
     * Set the order of the values and description
     * @param sort an int representing the sort order: 0 ascending, 1 descending, 2 not sorted
     * @throws IllegalArgumentException if the sort mode is not one of the supported modes
     */
    public void setSortType( int sort )
    {
        checkSortType( sort );
        sortType = sort;
    }

    /**
     * get the descriptions for the values
     * @return the field holding the descriptions or null if none
     */
    public DatabaseField getDescriptions()
    {
        return descriptions;
    }

    /**
     * Set the field to look for descriptions of the values
     * @param description the field to use for description. A <code>null</code> value clears any set field
     * @throws IllegalArgumentException if the fields come from different
     * data sources or tables, or the values come from an SQL query.
     */
    public void setDescriptions( DatabaseField description )
    {
        validateFields( getValues(), description );
        this.descriptions = description;
    }

    /**
     * Get the field that holds the actual values
     * @return the field that was set
     * @see #setValues(com.inet.report.DatabaseField)
     */
    public DatabaseField getValues()
    {
        return values;
    }

    /**
     * Set the field to search for values
     *
     * @param values the field. Can't be null
     * @see #getValues()
     */
    public void setValues( DatabaseField values )
    {
        if( values == null )
        {
            throw new IllegalArgumentException( "values field was null" );
        }
        // The existing descriptions are checked against the new values, so a values change cannot
        // split the two fields across tables.
        validateFields( values, descriptions );
        this.values = values;
    }

    @Override
    public Datasource getDatasource()
    {
        return datasource;
    }

    /**
     * Set the datasource to use to find the values from
     * @param ds the datasource, can't be null
     */
    public void setDatasource( Datasource ds )
    {
        if( ds == null )
        {
            throw new IllegalArgumentException( "datasource was null" );
        }
        datasource = ds;
    }

    @Override
    public String getFieldRefName()
    {
        // Uses the value field's own datasource, not the stored one.
        Datasource datasource = getValues().tableSource.getDatasource();
        datasource.getEngine();
        return datasource.getDatabase().convertIdentifier( datasource, getValues().getName() );
    }

    @Override
    public NodeParser parseElement( XMLTag parentTag, String name, Attributes atts, Map<String, Object> data )
            throws FatalParserException
    {
        // The engine is taken from the parser data under the CurrentEngine key; a null engine
        // fails inside the try and is only logged.
        Engine engine = (Engine)data.get( PromptField.ParserKey.CurrentEngine.name() );

        try
        {
            // Unknown tag names throw from valueOf; that, a bad cast or a bad number is caught and
            // only logged, so parsing continues.
            ParseTag tag = ParseTag.valueOf( name );

            switch( tag )
            {
                case Reference:
                    String valueType = atts.getValue( "name" );
                    String fieldID = atts.getValue( "value" );
                    Field field = engine.renderer.findField( false, fieldID );
                    if( field != null )
                    {
                        // The datasource comes from the first referenced field, so validation in
                        // the setters has a datasource to compare against.
                        if( datasource == null )
                        {
                            // take the datasource from the referenced field
                            datasource = ((DatabaseField)field).getTableSource().getDatasource();
                        }
                        if( "dynamic value field".equals( valueType ) )
                        {
                            // main field
                            setValues( (DatabaseField)field );
                        }
                        else if( "dynamic description field".equals( valueType ) )
                        {
                            // descriptionField
                            setDescriptions( (DatabaseField)field );
                        }
                    }
                    break;
                case SortType:
                    int sort = Integer.parseInt( atts.getValue( "value" ) );
                    setSortType( sort );
                    break;
            }
        }
        catch( Throwable e )
        {
            BaseUtils.printStackTrace( e );
        }

        return null;
    }


}
