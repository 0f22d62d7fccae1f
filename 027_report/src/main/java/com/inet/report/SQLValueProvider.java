package com.inet.report;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * A wrapper for the {@link DynamicValueProvider}. The only thing that is accomplished
 * is fetching the default values from a datasource. The sql-string is required
 * and the datasource where to execute the query.
 */
public abstract class SQLValueProvider implements DynamicValueProvider {

    SQLValueProvider() {
        // package-private constructor
    }

    @Override
    public DefaultValue[] getDefaultValues() {
        final String sqlStatementString = getSQL();
        final Datasource datasource = getDatasource();

        try {
            Statement statement = datasource.getConnection().createStatement();
            ReportLogger.logDebug("[DynamicPrompt] "+ this.getClass().getName()+" is fetching the default values with the query: " + sqlStatementString);
            datasource.getDatabase();
            ResultSet resultSet = Database.executeQuery(statement, sqlStatementString, null);
            datasource.getConnection().close();

            final int columnCount = resultSet.getMetaData().getColumnCount();
            if (columnCount == 0 || columnCount > 2) {
                throw new IllegalStateException("Query for default values returned either 0 columns or more than 2");
            }

            List<DefaultValue> values = new ArrayList<DefaultValue>();

            // first column is the value, the optional second column its description
            while (resultSet.next()) {
                final Object value = resultSet.getObject(1);
                final String description = columnCount == 2? resultSet.getString(2) : null;
                values.add(new DefaultValue(value, description));
            }

            return values.toArray(new DefaultValue[0]);

        } catch (SQLException e) {
            e.printStackTrace();
        } catch (ReportException e) {
            e.printStackTrace();
        }
        return new DefaultValue[0];

    }

    /**
     * Gets the sql-String.
     *
     * @return the string
     */
    public abstract String getSQL();

    /**
     * Gets the datasource.
     *
     * @return the datasource
     */
    public abstract Datasource getDatasource();
}
