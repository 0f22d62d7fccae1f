/*
 * Supplies prompt values from an SQL query run against a datasource, and can name a parent prompt
 * through refName. The public constructor requires a non-null query and datasource. The
 * package-private constructor leaves all fields null until parseElement fills them from XML.
 * parseElement turns each tag name into a call to the matching setter.
 */
package com.inet.report;

import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.util.Map;

import org.xml.sax.Attributes;

public class QueryValueProvider extends SQLValueProvider implements CascadingSource {

    private enum QueryTags { Query, ReferenceName, DataSourceName, SortType, Reference }

    /**
     * The SQL Query.
     */
    private String query;

    /**
     * The Datasource with the connection to the database.
     */
    private Datasource datasource;

    /**
     * The name of the parent prompt where the query is for.
     */
    private String refName;

    /**
     * Creates a ValueProvider which values are retrieved by a JDBC query
     * @param query a SQL query. The first selected column will be used for the
     * value.
     * @param datasource defines the database which will be queried.
     */
    public QueryValueProvider(String query, Datasource datasource) {
        if (query == null) {
            throw new IllegalArgumentException("query was null");
        }
        if (datasource == null) {
            throw new IllegalArgumentException("datasource was null");
        }
        this.query = query;
        this.datasource = datasource;
    }

    /**
     * Used when reading XML; the query and datasource remain null until their tags are parsed.
     */
    QueryValueProvider() {
    }

    public void setDatasource(Datasource datasource) {
        if (datasource == null) {
            throw new IllegalArgumentException("datasource was null");
        }
        this.datasource = datasource;
    }

    @Override
    public Datasource getDatasource() {
        return datasource;
    }

    public void setSQL(String query) {
        if (query == null) {
            throw new IllegalArgumentException("query was null");
        }
        this.query = query;
    }

    @Override
    public String getSQL() {
        return query;
    }

    @Override
    public String getFieldRefName() {
        return refName;
    }

    public void setFieldRefName(String fieldRefName) {
        this.refName = fieldRefName;
    }

    @Override
    public NodeParser parseElement(
            XMLTag tag,
            String name,
            Attributes atts,
            Map<String, Object> propMap)
            throws FatalParserException {
        // The engine is taken from the parser property map; it is used only to resolve
        // DataSourceName.
        Engine data = (Engine)propMap.get(
                PromptField.PromptFieldMapConstants.CurrentEngine.name());
        String queryValue = atts.getValue("value");
        // valueOf throws IllegalArgumentException for any name outside QueryTags; SortType and
        // Reference reach the default branch and are ignored.
        switch (QueryTags.valueOf(name)) {
        case Query:
            // A Query tag without a value attribute makes getValue return null, so setSQL throws.
            setSQL(queryValue);
            break;
        case DataSourceName:
            try {
                Datasource ds;
                int dscount = data.getDatabaseTables().getDatasourceCount();
                // The first datasource whose configuration name equals the value is taken; if none
                // matches, the current datasource is kept.
                for (int i = 0; i < dscount; i++) {
                    ds = data.getDatabaseTables().getDatasource(i);
                    if (ds.getDataSourceConfigurationName().equals(queryValue)) {
                        setDatasource(ds);
                        break;
                    }
                }
            } catch (ReportException e) {
                BaseUtils.printStackTrace(e);
            }
            break;
        case ReferenceName:
            setFieldRefName(queryValue);
            break;
        default:
            break;
        }
        // No nested parser is returned for these tags.
        return null;
    }
}
