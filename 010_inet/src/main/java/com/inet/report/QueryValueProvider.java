package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.util.Map;

import org.xml.sax.Attributes;

/**
 * This is a value provider that takes its values from a given SQL query on a Datasource. This class implements
 * CascadingSource.
 */
@PublicApi
public class QueryValueProvider extends SQLValueProvider implements CascadingSource {

    private String query;

    private Datasource datasource;

    private String fieldRefName;

    /**
     * Constructor with required argument.
     *
     * @param query
     *            the SQL query
     * @param datasource
     *            the datasource
     * @throws IllegalArgumentException
     *             if query or datasource is null.
     */
    public QueryValueProvider( String query, Datasource datasource ) {
        // Both arguments are required here; the package-private no-argument constructor leaves
        // them null until parsing fills them.
        if( query == null ) {
            throw new IllegalArgumentException( "query was null" );
        }
        if( datasource == null ) {
            throw new IllegalArgumentException( "datasource was null" );
        }
        this.query = query;
        this.datasource = datasource;
    }

    QueryValueProvider() {
    }

    /**
     * @param datasource
     *            the datasource
     * @throws IllegalArgumentException
     *             if datasource is null.
     */
    public void setDatasource( Datasource datasource ) {
        if( datasource == null ) {
            throw new IllegalArgumentException( "datasource was null" );
        }
        this.datasource = datasource;
    }

    @Override
    public Datasource getDatasource() {
        return datasource;
    }

    /**
     * @param query
     *            the SQL query
     * @throws IllegalArgumentException
     *             if query is null.
     */
    public void setSQL( String query ) {
        if( query == null ) {
            throw new IllegalArgumentException( "query was null" );
        }
        this.query = query;
    }

    @Override
    public String getSQL() {
        return query;
    }

    @Override
    public String getFieldRefName() {
        return fieldRefName;
    }

    /**
     * @param refName
     *            the reference name
     */
    public void setFieldRefName( String refName ) {
        this.fieldRefName = refName;
    }

    private enum TagName {
        Query,
        ReferenceName,
        DataSourceName,
        SortType,
        Reference
    }
    
    @Override
    public NodeParser parseElement(XMLTag tag, String p, Attributes atts, Map<String,Object> arg) throws FatalParserException {
        // The engine comes from the parser arguments and is needed only to resolve a data source
        // name.
        Engine engine = (Engine)arg.get(PromptField.ParserKey.CurrentEngine.name());
        String value = atts.getValue( "value" );
        // valueOf throws IllegalArgumentException for a tag name outside TagName; SortType and
        // Reference are accepted but ignored.
        switch (TagName.valueOf(p)) {
        case Query:
            // setSQL throws when the tag has no value attribute.
            setSQL( value );
            break;
        case DataSourceName:
            //search for Datasource
            try {
                int count = engine.getDatabaseTables().getDatasourceCount();
                for( int i = 0; i < count; i++ ) {
                    Datasource dsource = engine.getDatabaseTables().getDatasource( i );
                    // The first data source whose configuration name matches is used; if none
                    // matches, the data source stays as it was.
                    if( dsource.getDataSourceConfigurationName().equals( value ) ) {
                        setDatasource( dsource );
                        break;
                    }
                }
            } catch( ReportException ex ) {
                BaseUtils.printStackTrace( ex );
            }
            break;
        case ReferenceName:
            setFieldRefName( value );
            break;
        default:
            //nothing
        }
        return null;
    }

}
