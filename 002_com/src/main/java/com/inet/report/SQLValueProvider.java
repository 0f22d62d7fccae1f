/*
 * Fetches prompt default values by running the subclass's SQL on the subclass's datasource.
 * getDefaultValues accepts one or two result columns: the value and an optional description. It
 * drops repeated value/description pairs and keeps at most MAX_RECORDS values. Any failure is
 * logged and gives an empty array, and the connection is closed afterwards only if it was not
 * valid beforehand. The XML parse callbacks do nothing.
 */
package com.inet.report;

import com.inet.lib.list.PairList;
import com.inet.report.database.QueryExecutor;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.XMLTag;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * Provides default values for prompts from the result of a SQL query on a datasource.
 */
public abstract class SQLValueProvider implements DynamicValueProvider {

    /**
     * The constructor is package-private, so subclasses must live in com.inet.report.
     */
    SQLValueProvider() {
    }

    /**
     *  The maximum number of default values fetched from the database.
     */
    public static final int MAX_RECORDS = 1000;

    @Override
    public DefaultValue[] getDefaultValues() {

        Datasource datasourceObj = getDatasource();
        boolean connected = true;
        Statement qry = null;
        ResultSet rs = null;
        try {
            // Records whether a valid connection already existed, so the finally block closes only
            // a connection opened for this call.
            connected = datasourceObj.hasValidConnection();
            Connection con = datasourceObj.getConnection();
            // A null connection throws, the catch below logs it, and the method returns an empty
            // array.
            if (con == null) {
                throw new IllegalStateException("Connection for datasource " + datasourceObj.getDataSourceConfigurationName() + " could not be established");
        }
            String sql = getSQL();

            qry = con.createStatement();
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("[DynamicPrompt] " + getClass().getName() + " is fetching the default values with the query: ");
            }

            rs = QueryExecutor.executeQuery(qry, sql, null);
            ResultSetMetaData metaData = rs.getMetaData();
            int colCount = metaData.getColumnCount();
            int valueColumn = 1;
            // For example, a query returning three columns is rejected, which ends in an empty
            // array.
            if (colCount == 0 || colCount > 2) {
                throw new IllegalStateException("Query for default values returned either 0 columns or more than 2");
            }

            String col1 = metaData.getColumnName(1);
            // By default column 1 is the value and column 2 the description; only the names
            // "description" then "value", ignoring case, swap them. For example, SELECT name AS
            // description, id AS value takes the value from column 2.
            if (colCount == 2) {
                String col2 = metaData.getColumnName(2);
                if ("description".equalsIgnoreCase(col1) && "value".equalsIgnoreCase(col2)) {
                    valueColumn = 2;
                }
            }

            // fetch the results
            List<DefaultValue> values = new ArrayList<DefaultValue>();
            PairList<Object, String> uniquePairs = new PairList<Object, String>();
            long number = 0;
            // The limit is tested after rs.next(), so once 1000 values are held one more row is
            // fetched and then ignored; number counts every row read, duplicates included.
            while (rs.next() && values.size() < MAX_RECORDS) {
                number++;
                Object value = rs.getObject((valueColumn == 2) ? 2 : 1);
                String description = (colCount == 2) ? rs.getString((valueColumn == 2) ? 1 : 2) : null;
                // A single value or description over 10000 characters aborts the whole fetch, and
                // the caller gets an empty array.
                if (description != null && description.length() > 10000) {
                    throw new IllegalStateException("Query for default values returned a description which was longer than 50000 characters");
                }
                if (value != null && value.toString().length() > 10000) {
                    throw new IllegalStateException("Query for default values returned a value which was longer than 50000 characters");
                }
                // Duplicates are judged on the pair, so the same value with two different
                // descriptions yields two entries.
                if (!uniquePairs.contains(value, description)) {
                    uniquePairs.add(value, description);
                    DefaultValue defaultValue = new DefaultValue(value, description);
                    values.add(defaultValue);
                }
            }
            // The number of values is limited.
            if (values.size() >= MAX_RECORDS) {
                BaseUtils.error("truncating results because the number of default values exceeded " + MAX_RECORDS + '!');
            } else {
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug("number of records from query: " + number);
                    BaseUtils.debug("got " + values.size() + " default values from this query.");
                }
            }
            return values.toArray(new DefaultValue[values.size()]);
        } catch (Throwable e) {
            BaseUtils.printStackTrace(e);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Throwable e) {
                    BaseUtils.printStackTrace(e);
                }
            }
            if (qry != null) {
                try {
                    qry.close();
                } catch (Throwable e) {
                    BaseUtils.printStackTrace(e);
                }
            }
            // only close the connection if it was not already open before
            if (!connected) {
                // Closed only when no valid connection existed before this call, which leaves a
                // connection the datasource already held open for other users.
                datasourceObj.closeConnection();
            }
        }
        // Reached only when an exception was caught, since the success path returns inside the
        // try.
        return new DefaultValue[0];
    }

    /**
     * Get the SQL to fetch default values.
     * @return the SQL to fetch default values.
     */
    public abstract String getSQL();

    /**
     * Get the datasource for this valueprovider
     * @return the datasource
     */
    public abstract Datasource getDatasource();

    @Override
    public boolean isDOMParser() {
        // false tells the parser to use the SAX-style callbacks, which are all empty here.
        return false;
    }

    @Override
    public void parseEndElement( XMLTag tag, String reportTagName, Map<String, Object> reportAttributes ) throws FatalParserException {
        // nothing to do here
    }

    @Override
    public void parseText( String text, Map<String, Object> reportAttributes ) {
        // nothing to do here
    }

    @Override
    public void parseDOM( Node node, Map<String, Object> reportAttributes ) throws FatalParserException {
        // nothing to do here
    }

}
