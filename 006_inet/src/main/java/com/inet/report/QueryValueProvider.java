package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.logging.LogManager;
import com.inet.report.database.sql.PromptPlaceholderReplacer;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.util.Map;

import org.xml.sax.Attributes;

/**
 *
 * Provides a list of values based on the result of a database query.
 *
 * @see PromptField
 */
@PublicApi
public class QueryValueProvider extends SQLValueProvider implements CascadingSource, HasCascadingParent {

    private PromptField parent;

    private String query;

    private Datasource datasource;

    private String fieldRefName;

    /**
     * Both arguments are required. A null throws IllegalArgumentException before any field is set.
     */
    public QueryValueProvider(String query, Datasource ds) {
        if (query == null) {
            throw new IllegalArgumentException("query was null");
        }
        if (ds == null) {
            throw new IllegalArgumentException("datasource was null");
        }

        this.query = query;
        this.datasource = ds;
    }

    /**
     * Leaves query and datasource null until they are set, so getSQL fails until a datasource is
     * assigned.
     */
    QueryValueProvider() {

    }

    public void setDatasource(Datasource ds) {
        if (ds == null) {
            throw new IllegalArgumentException("datasource was null");
        }
        this.datasource = ds;
    }

    @Override
    public Datasource getDatasource() {
        return datasource;
    }

    /**
     * Deprecated, use {@link QueryValueProvider#setQuery(String)} instead.
     *
     * @param query
     *            the query
     */
    @Deprecated
    public void setSQL(String query) {
        LogManager.deprecatedMessage();
        setQuery(query);
    }

    /**
     * Sets the SQL query for fetching the values from the datasource.
     *
     * @param query
     *            the query
     */
    public void setQuery(String query) {
        if (query == null) {
            throw new IllegalArgumentException("query was null");
        }
        this.query = query;
    }

    /**
     * Returns the SQL query, which is used as source for the values, as it was set.
     *
     * @return the sql
     */
    public String getQuery() {
        return query;
    }

    /**
     * Returns the SQL query, which is used as source for the values.<br>
     * Unlike {@link #getQuery()} this method replaces the placeholders of prompt fields inside of this query with the
     * values of the prompt fields of the report.
     *
     * @return the sql
     * @throws ReportException
     *             if the sql couldn't be evaluated
     * @see SQLValueProvider#getSQL()
     */
    @Override
    public String getSQL() throws ReportException {
        Datasource ds = getDatasource();
        // The datasource's data factory must be a Database, or the cast throws ClassCastException.
        SqlSyntax syntax = ((Database)ds.getDataFactory()).getSqlSyntax();
        PromptPlaceholderReplacer promptPlaceholderReplacer = new PromptPlaceholderReplacer(syntax);
        // The stored query is left unchanged. Only the returned string has the prompt placeholders
        // replaced with the report's prompt field values.
        return promptPlaceholderReplacer.replace(query, ds.getEngine().abstractEngine.getFields());
    }

    @Override
    public String getFieldRefName() {
        return fieldRefName;
    }

    public void setFieldRefName(String refName) {
        fieldRefName = refName;
    }

    private static enum QueryTag {
        Query, ReferenceName, DataSourceName, SortType, Reference;
    }

    @Override
    public NodeParser parseElement(XMLTag group, String elementName, Attributes atts, Map<String, Object> parserMap)
            throws FatalParserException {
        Engine engine = (Engine)parserMap.get(PromptField.ParserMapKey.CurrentEngine.name());
        String strvalue = atts.getValue("value");
        // Element names outside QueryTag make valueOf throw IllegalArgumentException. SortType is
        // accepted but falls to the default branch and is ignored.
        switch (QueryTag.valueOf(elementName)) {
        case DataSourceName:
            try {
                int dCount = engine.getDatabaseTables().getDatasourceCount();
                for (int i = 0; i < dCount; i++) {
                    Datasource db = engine.getDatabaseTables().getDatasource(i);
                    // The first datasource whose configuration name equals the value is taken.
                    // With no match the datasource stays unchanged, and a ReportException during
                    // the search is only logged.
                    if (db.getDataSourceConfigurationName().equals(strvalue)) {
                        setDatasource(db);
                        break;
                    }
                }
            } catch (ReportException e) {
                BaseUtils.printStackTrace(e);
            }
            break;
        case Query:
            setQuery(strvalue);
            break;
        case ReferenceName:
            setFieldRefName(strvalue);
            break;
        case Reference:
            String reftype = atts.getValue("name");
            // Only a Reference named "cascading parent" sets the parent. The found field must be a
            // PromptField, or the cast throws ClassCastException.
            if ("cascading parent".equals(reftype)) {
                try {
                    strvalue = atts.getValue("value");
                    setParent((PromptField)engine.getAbstractEngine().findField(false, strvalue));
                } catch (ReportException e) {
                    BaseUtils.error(e);
                }
            }
            break;
        default:
            break;
        }
        // Returning null means no nested parser. The element is fully handled from its attributes.
        return null;
    }

    @Override
    public PromptField getParent() {
        return parent;
    }

    @Override
    public void setParent(PromptField field) {
        this.parent = field;
    }

}
