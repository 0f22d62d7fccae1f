package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.database.DataFactory;
import com.inet.report.database.JdbcData;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElementType;

import java.sql.SQLException;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * This grouping will group the included records using a value provided by a field,
 * an optional description field and the selected sort type.
 */
@PublicApi
public class FieldValueProvider extends SQLValueProvider implements CascadingSource {

    private Datasource datasource;
    private int sortType;
    private DatabaseField descriptions;
    private DatabaseField values;

    /**
     * Construct an instance of <code>FieldValueProvider</code>. This constructor will
     * initialize the instance with the passed values and descriptions field and the
     * selected sort type.
     *
     * @param values The values field from which to retrieve the group values.
     * @param descriptions The optional group descriptions field from which to retrieve
     *            the group names. If this is omitted, the values field will be used.
     *            Passing in a value of <code>null</code> in this field is allowed.
     * @param sortType The sort type that determines the order of the groups. Only
     *            0 (ascending), 1 (descending) and 2 (none) are allowed values for this parameter.
     */
    public FieldValueProvider( DatabaseField values, DatabaseField descriptions, int sortType ) {
        // The values field is mandatory because the data source, table source and the generated
        // SELECT are all derived from it.
        if( values == null ) {
            throw new IllegalArgumentException( "values database field is not allowed to be null" );
        }
        checkSortType( sortType );
        setValues( values );
        this.descriptions = descriptions;
        this.sortType = sortType;
        // The data source is taken before validateFields runs, since that check compares the
        // descriptions field against this field.
        datasource = values.tableSource.getDatasource();
        validateFields( values, descriptions );
    }

    /**
     * for the parser
     */
    FieldValueProvider() {
        super();
    }

    /**
     * Make sure both fields come from the same table source.
     *
     * @param values
     * @param descriptions
     */
    private void validateFields( DatabaseField values, DatabaseField descriptions ) {
        // Both fields must share one data source and one table source, because the query selects
        // them together from a single table with one alias.
        if( descriptions != null && !descriptions.tableSource.getDatasource().equals( datasource ) ) {
            throw new IllegalArgumentException( "database fields do not come from the same data source!" );
        }
        if( descriptions != null && !descriptions.tableSource.equals( values.tableSource ) ) {
            throw new IllegalArgumentException( "database fields do not come from the same table source!" );
        }
        // Only plain table sources are accepted; a field that comes from an SQL command would have
        // no table name to put in the FROM clause.
        if( values.tableSource.getSql() != null ) {
            throw new IllegalArgumentException( "database field comes from an SQL Query, this is not allowed!" );
        }
    }

    /**
     * Builds a grouped query over the values field and, if present, the descriptions field; with
     * useFetcher the SqlFetcher assembles it, otherwise a plain SELECT ... FROM ... GROUP BY
     * string is built.
     */
    protected String buildSql( String where, boolean useFetcher, boolean resolveCascading ) throws ReportException, SQLException {
        // The sort type is checked again here because the parser constructor leaves it unchecked
        // at 0 and it may be set later.
        checkSortType( sortType );
        TableSource tableSource = getValues().tableSource;
        Datasource datasource = tableSource.getDatasource();
        Engine engine = datasource.getEngine();
        DataFactory dataFactory = datasource.getDataFactory();
        // Only JDBC data factories can run the generated SQL, so any other factory is rejected
        // with a ReportException.
        if( !(dataFactory instanceof JdbcData) ) {
            throw new ReportException( "Not an SQL-based database", 0 );
        }
        JdbcData database = (JdbcData)dataFactory;
        com.inet.report.database.fetch.SqlFetcher sqlFetcher = new com.inet.report.database.fetch.SqlFetcher( engine.getController() );
        String qualifiedValue = database.getSqlSyntax().convertIdentifier( datasource, getValues().getName() );
        String qualifiedDescription = null;
        // DISTINCT is added only when cascading values are resolved, for example "SELECT DISTINCT
        // col, descCol ...".
        StringBuilder fields = new StringBuilder( resolveCascading ? "DISTINCT " : "" );
        fields.append( qualifiedValue );
        if( descriptions != null ) {
            qualifiedDescription = database.getSqlSyntax().convertIdentifier( datasource, descriptions.getName() );
            fields.append( ", " ).append( qualifiedDescription );
        }
        StringBuilder groupBy = new StringBuilder();
        groupBy.append( qualifiedValue );
        if( descriptions != null ) {
            groupBy.append( ", " ).append( qualifiedDescription );
        }
        StringBuilder orderBy = null;
        // sort type 2 means no sorting
        if( sortType != 2 && dataFactory.getConfiguration().isUseOrderBy() ) {
            orderBy = new StringBuilder();
            orderBy.append( qualifiedValue );
            if( sortType == 0 ) {
                orderBy.append( " ASC" );
            } else if( sortType == 1 ) {
                orderBy.append( " DESC" );
            }
        }
        if( useFetcher ) {

            return sqlFetcher.forDatasource( database, datasource )
                .buildQuery( fields.toString(), where, groupBy.toString(), orderBy == null ? null : orderBy.toString() );
        } else {

            // build query
            StringBuffer qry = new StringBuffer();
            qry.append( "SELECT " );
            qry.append( fields );
            qry.append( " FROM " );
            // The FROM clause is the table name followed by its alias, for example "Orders o".
            qry.append( tableSource.getTableName() ).append( ' ' ).append( tableSource.getAlias() );
            if( where != null ) {
                qry.append( " WHERE " );
                qry.append( where );
            }
            qry.append( " GROUP BY " );
            qry.append( groupBy );

            if( orderBy != null ) {
                qry.append( " ORDER BY " );
                qry.append( orderBy );
            }
            return qry.toString();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSQL() throws ReportException, SQLException {
        // Returns the query without a WHERE clause, without the fetcher and without DISTINCT.
        return buildSql( null, false, false );
    }

    /**
     * Check the given sort type for allowed sort types.
     *
     * @param sortType The sort type to be checked.
     */
    private void checkSortType( int sortType ) {
        switch( sortType ) {
            case 0:
            case 1:
            case 2:
                break;
            default:
                throw new IllegalArgumentException( "sort type " + sortType + " is not a valid sort type." );
        }
    }

    /**
     * Return the currently configured sort type of the grouping.
     *
     * @return The current sort type.
     */
    @SuppressWarnings( "unused" )
    public int getSortType() {
        return sortType;
    }

    /**
     * Configure the selected sort type for the grouping. Only 0 (ascending),
     * 1 (descending) and 2 (none) are allowed values
     * for the <code>sortType</code> parameter.
     *
     * @param sortType The desired new sort type.
     */
    @SuppressWarnings( "unused" )
    public void setSortType( int sortType ) {
        checkSortType( sortType );
        this.sortType = sortType;
    }

    /**
     * Get the configured database field of which the group descriptions are used.
     *
     * @return The database field of which group descriptions are used.
     */
    @SuppressWarnings( "unused" )
    public DatabaseField getDescriptions() {
        return descriptions;
    }

    /**
     * Set the database field to get the group descriptions from. If this field is
     * <code>null</code> the value field will be used.
     *
     * @param descriptions
     */
    @SuppressWarnings( "unused" )
    public void setDescriptions( DatabaseField descriptions ) {
        validateFields( getValues(), descriptions );
        this.descriptions = descriptions;
    }

    /**
     * Get the database field of which the group values are used.
     *
     * @return The database field of which group values are used.
     */
    public DatabaseField getValues() {
        return values;
    }

    /**
     * Set the database field to get the group values from.
     *
     * @param values The database field of which group values are to be used.
     */
    @SuppressWarnings( "unused" )
    public void setValues( DatabaseField values ) {
        if( values == null ) {
            throw new IllegalArgumentException( "values field was null" );
        }
        // The new values field is validated against the current descriptions field before it is
        // stored, so an invalid pair never takes effect.
        validateFields( values, descriptions );
        this.values = values;
    }

    @Override
    public Datasource getDatasource() {
        return datasource;
    }

    public void setDatasource( Datasource datasource ) {
        if( datasource == null ) {
            throw new IllegalArgumentException( "datasource was null" );
        }
        this.datasource = datasource;
    }

    @Override
    public String getFieldRefName() {
        TableSource tableSource = getValues().tableSource;
        Datasource datasource = tableSource.getDatasource();
        datasource.getEngine();
        // The data factory is cast to Database here, which assumes an SQL-based source just like
        // buildSql.
        return ((Database)datasource.getDataFactory()).convertIdentifier( datasource, getValues().getName() );
    }

    private enum ElementTag {
        SortType, Reference
    }

    @SuppressWarnings( "deprecation" )
    @Override
    public NodeParser parseElement( ReportElementType reportElement, String tag, Attributes attrib, @SuppressWarnings( "unchecked" ) Map<String, Object> userData ) throws FatalParserException {
        // The parser places the current engine in userData under the CurrentEngine key; the
        // Reference branch needs it to parse the field formula.
        Engine engine = (Engine)userData.get( PromptField.ParserKey.CurrentEngine.name() );

        try {
            switch( ElementTag.valueOf( tag ) ) {
                case Reference:
                    String referenceName = attrib.getValue( "name" );
                    String dbFieldFormula = attrib.getValue( "value" );
                    Field field = engine.controller.parseField( false, dbFieldFormula );
                    if( field != null ) {
                        // The data source is taken from the first parsed field when none is set
                        // yet, because the parser constructor leaves it empty.
                        if( this.datasource == null ) {
                            this.datasource = ((DatabaseField)field).getTableSource().getDatasource();
                        }
                        // Reference names that are not one of these two are ignored.
                        if( "dynamic value field".equals( referenceName ) ) {
                            setValues( (DatabaseField)field );
                        } else if( "dynamic description field".equals( referenceName ) ) {
                            setDescriptions( (DatabaseField)field );
                        }
                    }

                    break;
                case SortType:
                    setSortType( Integer.parseInt( attrib.getValue( "value" ) ) );
                    break;
                default:
                    break;
            }
        } catch( Throwable ex ) {
            BaseUtils.printStackTrace( ex );
        }
        return null;
    }
}
