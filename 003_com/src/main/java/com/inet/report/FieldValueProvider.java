package com.inet.report;

import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;

import java.util.Map;

import org.xml.sax.Attributes;

/**
 * This class is used to provide a list of values from a SQL database table to
 * dynamic parameters.
 */
public class FieldValueProvider extends SQLValueProvider implements CascadingSource {

    /**
     * Internal attributes which can occur within a DynamicParameter element.
     */
    private enum ProviderAttribute {
        SortType,
        Reference
    }

    private Datasource datasource;
    private int sortType;
    private DatabaseField descriptions;
    private DatabaseField values;

    /**
     * Create a new FieldValueProvider.
     *
     * @param values the database field for the actual parameter values. May not
     *            be null.
     * @param descriptions the database field with descriptions for the actual
     *            parameter values. May be null if there is no matching
     *            description or if the values are also the descriptions.
     * @param sortType the sort type for the field, 0 (ascending), 1
     *            (descending) or 2 (none)
     */
    public FieldValueProvider(DatabaseField values, DatabaseField descriptions, int sortType) {
        // The order matters here. The values field is set while descriptions is still null, so the
        // datasource and table checks in validateFields are skipped. The datasource is then
        // derived from the values field. Only after that is the descriptions field checked against
        // it.
        if (values == null) {
            throw new IllegalArgumentException("values database field is not allowed to be null");
        }
        validateSortType(sortType);

        setValues(values);
        this.descriptions = descriptions; // may be null
        this.sortType = sortType; // has been validated above
        this.datasource = values.tableSource.getDatasource();
        this.validateFields(values, descriptions);
    }

    /**
     * For internal use only.
     */
    FieldValueProvider() {
        // do nothing
    }

    /**
     * Validates whether the given fields are allowed to be used in this class.
     *
     * @param values database field to check - must not be null
     * @param descriptions database field to check - may be null
     */
    private void validateFields(DatabaseField values, DatabaseField descriptions) {
        // Rules for both fields: the descriptions field, if present, must share the datasource and
        // table source of the values field, and the values table must not be an SQL command.
        if (descriptions != null && !descriptions.tableSource.getDatasource().equals(datasource)) {
            throw new IllegalArgumentException("database fields do not come from the same data source!");
        }
        if (descriptions != null && !descriptions.tableSource.equals(values.tableSource)) {
            throw new IllegalArgumentException("database fields do not come from the same table source!");
        }
        if (values.tableSource.getSql() != null) {
            throw new IllegalArgumentException("database field comes from an SQL Query, this is not allowed!");
        }
    }

    /**
     * Returns the SQL query that selects the values, with the given text
     * inserted before the group by clause.
     *
     * @return the SQL query, or an empty string on error
     */
    protected String getSQL(String query) {
        // Builds a query such as "select a.id, a.name from TABLE <aliasToken> a <query> group by
        // a.id, a.name order by a.id ASC". The query text is inserted before " group by", so it
        // needs no trailing space.
        try {
            // check the internal consistency, just in case someone changed the parameters
            validateSortType(sortType);

            TableSource tableSource = getValues().tableSource;
            Datasource datasource = tableSource.getDatasource();
            Engine engine = datasource.getEngine();
            Database database = datasource.getDatabase();
            String valuesIdentifier = database.getSqlIdentifier_Alias(engine.getDatabaseTables(), getValues().getName());
            String descriptionsIdentifier = null;
            StringBuffer sql = new StringBuffer();
            sql.append("select ").append(valuesIdentifier);
            if (descriptions != null) {
                descriptionsIdentifier = database.getSqlIdentifier_Alias(engine.getDatabaseTables(), descriptions.getName());
                sql.append(", ").append(descriptionsIdentifier);
            }
            sql.append(" from ").append(tableSource.getQualifiedIdentifier()).append(' ').append(database.configuration.getAliasToken()).append(
                    ' ').append(tableSource.getAlias());
            sql.append(' ').append(query);

            sql.append(" group by " + valuesIdentifier);
            if (descriptions != null) {
                sql.append(", ").append(descriptionsIdentifier);
            }

            // Sort type 2 never adds an ordering, and databases without order-by support get none
            // either.
            if (sortType != 2) {
                if (database.isUseOrderBy()) {
                    sql.append(" order by ").append(valuesIdentifier);
                    if (sortType == 0) {
                        sql.append(" ASC");
                    } else if (sortType == 1) {
                        sql.append(" DESC");
                    }
                }
            }
            return sql.toString();
        } catch (ReportException e) {
            // Any ReportException is printed and turned into an empty string.
            e.printStackTrace();
            return ""; //$NON-NLS-1$
        }
    }

    @Override
    public String getSQL() {
        return getSQL(""); //$NON-NLS-1$
    }

    /**
     * Valid sort types are 0 (ascending), 1 (descending) and 2 (none).
     *
     * @param sortType the sort type to check
     */
    private void validateSortType(int sortType) {
        switch (sortType) {
        case 0:
        case 1:
        case 2:
            break;
        default:
            throw new IllegalArgumentException("sort type " + sortType + " is not a valid sort type.");
        }

    }

    /**
     * Returns the sort type for the value field, 0 (ascending), 1 (descending)
     * or 2 (none)
     */
    public int getSortType() {
        return sortType;
    }

    /**
     * Sets the sort type for the value field, 0 (ascending), 1 (descending) or
     * 2 (none)
     */
    public void setSortType(int sortType) {
        validateSortType(sortType);
        this.sortType = sortType;
    }

    /**
     * Returns the descriptions field. The descriptions field contains the text
     * for the values field. Typically the values are unique identifiers (ID
     * values) and the descriptions contain some kind of readable identifier for
     * the value, e.g. a person's name.
     */
    public DatabaseField getDescriptions() {
        return descriptions;
    }

    /**
     * Sets the descriptions field. The descriptions field contains the text for
     * the values field.
     */
    public void setDescriptions(DatabaseField descriptions) {
        validateFields(getValues(), descriptions);
        this.descriptions = descriptions;
    }

    /**
     * Returns the values field. The values field contains the ID values for
     * paramters.
     */
    public DatabaseField getValues() {
        return values;
    }

    /**
     * Sets the values field. The values field contains the ID for parameters.
     */
    public void setValues(DatabaseField values) {
        if (values == null) {
            throw new IllegalArgumentException("values field was null");
        }
        validateFields(values, descriptions);
        this.values = values;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.CascadingSource#getDatasource()
     */
    @Override
    public Datasource getDatasource() {
        return datasource;
    }

    /**
     * Sets the datasource for this provider.
     */
    public void setDatasource(Datasource datasource) {
        // The datasource must not be null.
        if (datasource == null) {
            throw new IllegalArgumentException("datasource was null");
        }
        this.datasource = datasource;
    }

    /**
     * Returns the identifier used in SQL to reference the values field of the
     * value field provider, e.g. your_table_alias.name
     */
    public String getFieldRefName() {
        Datasource datasource = this.getValues().tableSource.getDatasource();
        Engine engine = datasource.getEngine();
        Database database = datasource.getDatabase();
        try {
            return database.getSqlIdentifier_Alias(engine.getDatabaseTables(), this.getValues().getName());
        } catch (ReportException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Parses a sort type or field reference of this provider. Errors are
     * printed and ignored.
     */
    public NodeParser parseElement(com.inet.report.parser.ReportElementType parentType, String qName, Attributes attributes,
            Map<String, Object> parserContext) throws FatalParserException {

        // The engine comes from the parser context, and field lookup depends on it.
        Engine engine = (Engine) parserContext.get(PromptField.ParseKey.CurrentEngine.name());
        try {
            ProviderAttribute type = ProviderAttribute.valueOf(qName);
            switch (type) {
            case SortType:
                this.setSortType(Integer.parseInt(attributes.getValue("value")));
                break;

            case Reference:
                String parmType = attributes.getValue("name");
                String fieldName = attributes.getValue("value");
                // Unknown field names are ignored. The first field found supplies the datasource
                // if none is set, and the "name" attribute decides whether the field becomes the
                // values or the descriptions field.
                Field dbField = engine.reportContext.findField(false, fieldName, false, false);
                if (dbField != null) {
                    if (datasource == null) {
                        datasource = ((DatabaseField) dbField).getTableSource().getDatasource();
                    }
                    if ("dynamic value field".equals(parmType)) {
                        this.setValues((DatabaseField) dbField);
                    } else if ("dynamic description field".equals(parmType)) {
                        this.setDescriptions((DatabaseField) dbField);
                    }
                }
            default:
                break;
            }
        } catch (Throwable e) {
            // Any error is printed and parsing continues; this method always returns null.
            BaseUtils.printStackTrace(e);
        }
        return null;
    }
}
