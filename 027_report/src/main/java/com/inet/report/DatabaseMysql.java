package com.inet.report;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * This class represents a concrete JDBC connection provided by MySQL.
 */
public class DatabaseMysql extends Database {

    /**
     * Returns an array with at length 3. The first object in this array will
     * always be the name for the Database catalog (in this case always null),
     * the second one is the schema and the third is the table name.
     *
     * @param tables    the database-table list
     * @param name the table name for which we get the components
     * @return String[]
     */
    final String[] resolveNameParts(DatabaseTables tables, String name) {
        // The catalog part is always cleared, so names built from these parts never carry a
        // catalog. Schema and table come from the default resolution unchanged.
        String[] parts = super.resolveNameParts(tables, name);
        parts[0] = null;
        return parts;
    }

    /**
     * Checks if the JDBC-driver returns information about multiple catalogs
     * (data bases). If this method returns <code>true</code>
     * <code>DatabaseMetaData.getTables()</code> or
     * <code>DatabaseMetaData.getColumns() </code> will contain result sets with
     * more than one catalog.
     *
     * @return boolean true: multiple catalogs supported
     */
    public boolean returnsMultipleCatalogs() {
        return false;
    }

    /**
     * Checks if the JDBC-driver returns information about multiple schemes
     * (data bases). If this method returns <code>true</code>
     * <code>DatabaseMetaData.getTables()</code> or
     * <code>DatabaseMetaData.getColumns() </code> will contain result sets with
     * more than one catalog.
     *
     * @return boolean true: multiple schemes supported
     */
    public boolean returnsMultipleSchemes() {
        return false;
    }

    /**
     * Returns the maximum length of an alias name.
     *
     * @return int the value MySQL accepts (200).
     */
    public int getMaxAliasNameLength() {
        return 200;
    }

    /**
     * Returns an expression to concatenate 2 fields/functions. When field1 or
     * field2 is a String the result will look like "concat(field1,field2)".
     * Otherwise the default implementation is used.
     *
     * @param field1 first field to concatenate
     * @param field2 second field to concatenate
     * @return the new SQL expression
     */
    public String sqlConcat(Object field1, Object field2) {
        // MySQL concat() is used as soon as either side is a String. Only two non-String operands
        // fall back to the default expression. Example: "a" and "b" give " concat(a,b)", with the
        // leading space.
        if ((field1 instanceof String) || (field2 instanceof String)) {
            StringBuffer buffer = new StringBuffer(20);
            buffer.append(" concat(").append(field1).append(",").append(field2).append(')');
            return buffer.toString();
        }
        return super.sqlConcat(field1, field2);
    }

    /**
     * Derived databases can overwrite this function to convert any expression
     * to String, which means to implement the SQL function CStr. The default
     * will return table.field.
     * <p>
     * It is always possible to convert anything to string.
     * </p>
     *
     * @param expression the expression to convert. Example: table.field or
     *                   "31 * 4"
     * @return the new SQL expression
     */
    public String convertToString(String expression) {
        // A one-argument concat() returns its argument as a string, so any expression type can be
        // converted. Example: "31 * 4" gives "Concat(31 * 4)".
        return new StringBuffer().append("Concat(").append(expression).append(")").toString();
    }

    /**
     * Derived databases can overwrite this function to convert any expression
     * to an Integer, which means to implement the SQL function CInt. The
     * default will return table.field.
     *
     * @param expression the expression to convert. Example: table.field or
     *                   "31 * 4"
     * @return the new SQL expression
     */
    public String convertToInt(String expression) {
        // Truncating to 0 decimals cuts toward zero instead of rounding, so 3.7 becomes 3 and -3.7
        // becomes -3.
        return new StringBuffer().append("Truncate( ").append(expression).append(",0)").toString();
    }

    /**
     * Convert anything to a double. Not done yet. Difficult to get that
     * generic.
     *
     * @param expression the expression to convert
     * @return a SQL expression which implements the conversion
     * @throws ReportException a conversion is not supported
     */
    public String convertToDouble(String expression) throws ReportException {
        // This conversion has no database-side form here. Callers get a ReportException with code
        // -150 instead of an SQL expression, as with the date and time conversions below.
        throw new ReportException("Not Executable on Database.", -150);
    }

    /**
     * No DateTime support. Difficult to get that generic.
     */
    public String convertToDate(String expression, String expression2, String expression3) throws ReportException {
        throw new ReportException("Not Executable on Database.", -150);
    }

    /**
     * No DateTime support. Difficult to get that generic.
     */
    public String convertToTime(String expression, String expression2, String expression3) throws ReportException {
        throw new ReportException("Not Executable on Database.", -150);
    }

    /**
     * No DateTime support. Difficult to get that generic.
     */
    public String convertToTime(String expression) throws ReportException {
        throw new ReportException("Not Executable on Database.", -150);
    }

    /**
     * No DateTime support. Difficult to get that generic.
     */
    public String convertToTimeStamp(String expression, String expression2, String expression3, String expression4, String expression5, String expression6) throws ReportException {
        throw new ReportException("Not Executable on Database.", -150);
    }

    /**
     * Searching the column labels of MySQL.
     *
     * @param source a table source of the Report
     */
    final void loadColumnComments(TableSource source) {
        Statement stmt = null;
        try {
            Connection con = source.getDatasource().getConnection();
            String column;
            String table = source.getDatabaseIdentifier();
            // Only the part after the last dot is kept, so "db.orders" becomes "orders". The
            // column list is then read from the connection's current database.
            if (table.indexOf('.') != -1) {
                table = table.substring(table.lastIndexOf('.') + 1, table.length());
            }

            stmt = con.createStatement();
            String valuesQuery = "show full columns from " + table;
            ResultSet rs = stmt.executeQuery(valuesQuery);
            DatabaseMetaDataFactory.SimpleResultSet crs = new DatabaseMetaDataFactory.SimpleResultSet(rs);

            //column searching
            if (ReportLogger.isDetailEnabled()) {
                ReportLogger.logDebug("search column labels COLUMN_NAME\t\tTABLE_NAME\t\tCOMMENTS");
            }
            DatabaseField f;
            // Each row describes one column. Rows whose "Field" matches no field of the source are
            // skipped, and matching fields get the "Comment" value as their label.
            while (crs.next()) {
                if (ReportLogger.isDetailEnabled()) {
                    ReportLogger.logDebug(crs.getString("Field") + "\t\t" + table + "\t\t" + crs.getString("comment"));
                }
                column = crs.getString("Field");
                f = source.getDatabaseField(column);
                if (f != null) {
                    f.setColumnLabel(crs.getString("Comment"));
                }
            }
        } catch (Exception e) {
            // Column labels are optional. Any failure, including a missing table, leaves the
            // labels untouched and is logged only at detail level.
            if (ReportLogger.isDetailEnabled()) {
                ReportLogger.logDebug(e);
            }
        } finally {
            // Closing the statement also closes its result set.
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    if (ReportLogger.isDetailEnabled()) {
                        ReportLogger.logDebug(e);
                    }
                }
            }
        }
    }

    /**
     * Prepare a call statement connect to database. We call the procedure
     * with its name and add a placeholder for the return value if needed.
     *
     * @param table the table source for the procedure containing the procedures
     *              and parameters
     * @return an instance
     * @throws SQLException    can not create a call statement
     * @throws ReportException a problem with parameters
     */
    final PreparedStatement prepareCallStatement(TableSource table) throws SQLException, ReportException {
        String name = getQualifiedTableName(table, false);

        String query;
        ParameterList pl = table.getParameterList();
        // Builds the JDBC call escape with one '?' per parameter list entry, plus a leading "?="
        // when a return value is expected. Example: a return value and two entries give "{?=call
        // name(?,?)}".
        if (pl.hasReturnValue) {
            query = new StringBuffer().append("{?=call ").append(name).append('(').toString();
        } else {
            query = new StringBuffer().append("{call ").append(name).append('(').toString();
        }
        int length = pl.size();
        for (int i = 0; i < length; i++) {
            if (i == 0) {
                query = new StringBuffer().append(query).append('?').toString();
            } else {
                query = new StringBuffer().append(query).append(",?").toString();
            }
        }
        query = new StringBuffer().append(query).append(")}").toString();
        if (ReportLogger.isInfoEnabled()) {
            ReportLogger.logMessage(query);
        }

        // The connection belongs to the datasource and is not closed here, because the returned
        // statement needs it open.
        Connection con = table.getDatasource().getConnection();
        PreparedStatement call = con.prepareCall(query);
        return call;
    }
}
