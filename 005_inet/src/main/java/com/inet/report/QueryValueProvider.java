package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.logging.LogManager;
import com.inet.report.database.sql.PromptPlaceholderReplacer;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;

import java.util.Map;

import org.xml.sax.Attributes;

/**
 * This class is a value provider that uses an SQL query to get the data for a prompt.
 *
 */
@PublicApi
public class QueryValueProvider extends SQLValueProvider implements CascadingSource, HasCascadingParent {
    private PromptField cascadingParent;
    private String queryText;
    private Datasource datasource;
    private String refName;

    /**
     * This will create a new QueryValueProvider
     *
     * @param query The query to execute to retrieve the data. The column 0 will be displayed. If the query-expression
     *     contains a reference to a control, the dependency of this control must be set via {@link HasCascadingParent
     *     #setParent(PromptField)} to the correspond control if this expression contains a prompt reference ?{prompt}.
     *     In the DataSource, unbound fields are replaced with <code>null</code>.
     * @param datasource The datasource (database connection) to this query.
     */
    public QueryValueProvider( String query, Datasource datasource ) {
        // Both arguments are required here. Only the parser constructor may leave them null until
        // their tags are read.
        if( query == null ) {
            throw new IllegalArgumentException( "query was null" );
        }
        if( datasource == null ) {
            throw new IllegalArgumentException( "datasource was null" );
        }
        queryText = query;
        this.datasource = datasource;
    }

    /**
     * Used only by the parser
     */
    QueryValueProvider() {
    }

    /**
     * Sets the datasource (and thus the database connection) to execute the stored query, the datasource is also use for retrieving {@link SqlSyntax}
     * for placeholders replacement in the stored query.
     *
     * @param datasource The datasource.
     * @throws IllegalArgumentException This exception is thrown if the datasource is <code>null</code>
     */
    public void setDatasource( Datasource datasource ) {
        if( datasource == null ) {
            throw new IllegalArgumentException( "datasource was null" );
        }
        this.datasource = datasource;
    }

    /**
     * Get the datasource used for executing the query and retriev the datasource {@link SqlSyntax}.
     *
     * @return The datasource
     */
    @Override
    public Datasource getDatasource() {
        return datasource;
    }

    /**
     * @deprecated use {@link #setQuery(String)}
     * @param sql The new sql query.
     */
    @Deprecated
    public void setSQL( String sql ) {
        LogManager.deprecatedMessage();
        setQuery( sql );
    }

    /**
     * Sets the stored query executed for retrieving prompt designer values.
     *
     * @param query The stored query
     * @throws IllegalArgumentException This exception is thrown if the query is <code>null</code>.
     */
    public void setQuery( String query ) {
        if( query == null ) {
            throw new IllegalArgumentException( "query was null" );
        }
        queryText = query;
    }

    /**
     * Get the stored query executed for retrieving prompt designer values.
     *
     * @return The stored query
     */
    public String getQuery() {
        return queryText;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSQL() throws ReportException {
        // Prompt placeholders in the stored query are replaced using the datasource's SQL syntax
        // and the engine's fields. The data factory must be a Database or the cast fails, and a
        // null datasource fails with a NullPointerException.
        Datasource datasource = getDatasource();
        com.inet.report.database.sql.SqlSyntax sqlSyntax = ((Database)datasource.getDataFactory()).getSqlSyntax();
        return new PromptPlaceholderReplacer( sqlSyntax ).replace( queryText, datasource.getEngine().context
                .getFields() );
    }

    /**
     * Returns the reference name of the database field or formula field to map the value to.
     * If this is set the returned values will only contain unique values according to this reference.
     *
     * @return The reference name of the field or null if all values should be returned.
     */
    @Override
    public String getFieldRefName() {
        return refName;
    }

    /**
     * Sets a reference name of the field to map the value to.
     * If this is set the returned values will only contain unique values according to this field.
     * For formula fields the name must start with an @ char.
     *
     * @param name The reference name of a field. Can be null to reset behavior.
     */
    public void setFieldRefName( String name ) {
        this.refName = name;
    }

    /**
     * Constant names must equal the XML tag names exactly, because parseElement maps tags with
     * valueOf.
     */
    private enum QueryTag {
        Query,
        ReferenceName,
        DataSourceName,
        SortType,
        Reference
    }

    /** {@inheritDoc} */
    @Override
    public NodeParser parseElement( com.inet.report.parser.ReportElementType elementType, String name, Attributes attributes,
            Map<String, Object> datPairs ) throws FatalParserException {
        // The engine comes from the parser's shared map; only the DataSourceName and Reference
        // tags use it.
        Engine engine = (Engine)datPairs.get( PromptField.ParserKey.CurrentEngine.name() );
        String value = attributes.getValue( "value" );
        // An unknown tag name makes valueOf throw IllegalArgumentException. SortType is accepted
        // but has no effect.
        switch( QueryTag.valueOf( name ) ) {
            case Query:
                setQuery( value );
                break;
            case DataSourceName:
                try {
                    DatabaseTables databaseTables = engine.getDatabaseTables();
                    int n = databaseTables.getDatasourceCount();
                    // Takes the first datasource whose configuration name matches. With no match
                    // the current datasource is kept, which stays null for a provider built by the
                    // parser.
                    for( int i = 0; i < n; i++ ) {
                        Datasource toCheck = databaseTables.getDatasource( i );
                        if( toCheck.getDataSourceConfigurationName().equals( value ) ) {
                            setDatasource( toCheck );
                            break;
                        }
                    }
                } catch( ReportException e ) {
                    // Lookup failures are only logged, so parsing continues without a datasource.
                    BaseUtils.printStackTrace( e );
                }
                break;
            case ReferenceName:
                setFieldRefName( value );
                break;
            case Reference:
                // Only a reference named "cascading parent" is handled; it links this provider to
                // the prompt it depends on.
                if( "cascading parent".equals( attributes.getValue( "name" ) ) ) {
                    try {
                        value = attributes.getValue( "value" );
                        // The result is cast to PromptField, so a field of another type fails
                        // here.
                        PromptField promptField = (PromptField)engine.getController().findPromptField( false, value );
                        setParent( promptField );
                    } catch( ReportException e ) {
                        BaseUtils.error( e );
                    }
                }
                break;
            default:
                break;
        }
        return null;
    }

    @Override
    public PromptField getParent() {
        return cascadingParent;
    }

    @Override
    public void setParent( PromptField parent ) {
        cascadingParent = parent;
    }
}
