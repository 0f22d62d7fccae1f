package com.inet.report;

/**
 * This class supplies distinct values, with optional descriptions, taken from a single database
 * table by building a "select distinct" query.
 */
public class FieldValueProvider extends SQLValueProvider implements CascadingSource {

    protected Datasource datasource;

    protected int sortType;

    protected DatabaseField descriptions, values;

    /**
     * Basic constructor.
     *
     * @param values DatabaseField that represents the values to return. The values param cannot be null.
     * @param descriptions The DatabaseField that represents that description to return. The key can be null.
     * @param sortType The sort order of the returned values: 0 for ascending, 1 for descending, 2 for the
     * order of the data source
     */
    public FieldValueProvider(DatabaseField values, DatabaseField descriptions, int sortType) {
        if (values == null) {
            throw new IllegalArgumentException("values database field is not allowed to be null");
        }
        validateSortType(sortType);
        this.values = values;
        this.descriptions = descriptions;
        this.sortType = sortType;
        // The datasource comes from the values field. validateFields relies on this field already
        // being assigned, so this line must stay ahead of the call below.
        this.datasource = values.tableSource.getDatasource();
        validateFields(values, descriptions);
    }

    /**
     * Checks to make sure that the two database fields supplied are correct to set on, namely, that they originate from
     * the same datasource, and come from the same table within the datasource.
     *
     * @param values Field to validate (can't be null)
     * @param descriptions Field to validate (can be null)
     */
    private void validateFields(DatabaseField values, DatabaseField descriptions) {
        if (descriptions != null) {
            // The descriptions field is compared against the stored datasource. Because setValues
            // does not update that datasource, a later call here compares against the datasource
            // of the first values field.
            if (!descriptions.tableSource.getDatasource().equals(datasource)) {
                throw new IllegalArgumentException("database fields do not come from the same data source!");
            }
            if (!descriptions.tableSource.equals(values.tableSource)) {
                throw new IllegalArgumentException("database fields do not come from the same table source!");
            }
        }
        // Fields from a table defined by its own SQL query are rejected, because the query built
        // below selects directly from a named table.
        if (values.tableSource.getSql() != null) {
            throw new IllegalArgumentException("database field comes from an SQL Query, this is not allowed!");
        }
    }

    /**
     * Responsible for returning the required SQL. Returns an empty string if the SQL can not be created.
     *
     * @param whereClause the string to append to the sql statement.
     */
    protected final String buildSql(String whereClause) {
        try {
            // The sort type is validated again here because subclasses can assign the protected
            // field directly. An invalid value throws an unchecked exception, so it is not turned
            // into an empty result.
            validateSortType(sortType);

            String valuesAlias;
            String descriptionsAlias;

            StringBuffer sql = new StringBuffer();
            TableSource source = values.tableSource;
            Datasource datasource = source.getDatasource();
            Engine engine = datasource.getEngine();
            Database database = datasource.getDatabase();
            valuesAlias = database.getSqlIdentifier_Alias(engine.getDatabaseTables(), values.getName());
            sql.append("select distinct ").append(valuesAlias);
            if (descriptions != null) {
                descriptionsAlias =
                        database.getSqlIdentifier_Alias(engine.getDatabaseTables(), descriptions.getName());
                sql.append(", ").append(descriptionsAlias);
            }
            // For example, with no descriptions and an ascending sort, this produces "select
            // distinct A from T <aliasToken> t <where> order by A ASC".
            sql.append(" from ").append(source.getQualifiedName()).append(' ');
            sql.append(database.configuration.getAliasToken()).append(' ').append(source.getAlias());
            sql.append(' ').append(whereClause);

            // order by is only used if the database allows it
            if (sortType != 2 && database.isUseOrderBy()) {
                sql.append(" order by ").append(valuesAlias);
                if (sortType == 0) {
                    sql.append(" ASC");
                } else if (sortType == 1) {
                    sql.append(" DESC");
                }
            }
            return sql.toString();
        } catch (ReportException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * @return The SQL used for this value provider.
     */
    public String getSQL() {
        return buildSql("");
    }

    /**
     * Validates the sort type param. If it is unrecognized, a runtime exception is thrown.
     *
     * @param sortType the sort type param to verify.
     */
    private static void validateSortType(int sortType) {
        switch (sortType) {
            case 0:
            case 1:
            case 2:
                return;
        }
        throw new IllegalArgumentException("sort type " + sortType + " is not a valid sort type.");
    }

    /**
     * Returns the sort type: 0 for ascending, 1 for descending, 2 for the order of the data source.
     *
     * @return the sort type
     */
    public int getSortType() {
        return sortType;
    }

    /**
     * Sets the sort type: 0 for ascending, 1 for descending, 2 for the order of the data source.
     *
     * @param sortType the type of sort to apply.
     */
    public void setSortType(int sortType) {
        validateSortType(sortType);
        this.sortType = sortType;
    }

    /**
     * Gets the database field to use for the descriptions of the items returned by the value provider.
     *
     * @return the database field to use for the description of the items returned by the value provider.
     */
    public DatabaseField getDescriptions() {
        return descriptions;
    }

    /**
     * Sets the database field to use for the description of the items returned by the value provider.
     *
     * @param dfDescription the database field to use for the description of the items returned by the value provider.
     */
    public void setDescriptions(DatabaseField dfDescription) {
        // The new descriptions field is validated before it is stored, so a rejected field leaves
        // the current one unchanged.
        validateFields(values, dfDescription);
        this.descriptions = dfDescription;
    }

    /**
     * Gets the database field to return the values of the items returned by the value provider.
     *
     * @return the database field to return the values of the items returned by the value provider.
     */
    public DatabaseField getValues() {
        return values;
    }

    /**
     * Sets the database field to return the values of the items returned by the value provider.
     *
     * @param values the database field to return the values of the items returned by the value provider.
     */
    public void setValues(DatabaseField values) {
        if (values == null) {
            throw new IllegalArgumentException("values field was null");
        }
        // The new values field is validated against the current descriptions before it replaces
        // the old values field.
        validateFields(values, descriptions);
        this.values = values;
    }

    /**
     * @see CascadingSource#getDatasource()
     */
    @Override
    public Datasource getDatasource() {
        return datasource;
    }

    /**
     * Sets the datasource that is used for this value provider.
     *
     * @see CascadingSource#setDatasource(Datasource)
     * @throws IllegalArgumentException if dataSource is null.
     */
    @Override
    public void setDatasource(Datasource dataSource) {
        if (dataSource == null) {
            throw new IllegalArgumentException("datasource was null");
        }
        this.datasource = dataSource;
    }

    /**
     * This gets the SQL identifier of the values field, or an empty string on error.
     */
    @Override
    public String getFieldRefName() {
        TableSource source = values.tableSource;
        Datasource ds = source.getDatasource();
        Engine engine = ds.getEngine();
        Database database = ds.getDatabase();

        try {
            return database.getSqlIdentifier_Alias(engine.getDatabaseTables(), values.getName());
        } catch (ReportException e) {
            e.printStackTrace();
            return "";
        }
    }

}
