package com.inet.report;

import java.sql.Connection;
import java.sql.ResultSet;

/**
 *  Database driver for DB2.
 *
 */
public class DatabaseDB2 extends Database {

    /**
     * Returns the operator for adding Strings.
     * @return the operator
     */
    @Override
    public String getAddOp() {
        // Spaces keep the keyword from joining its operands.
        return " concat ";
    }

    /** (non-Javadoc)
     * @see com.inet.report.Database#sqlConcat(java.lang.Object, java.lang.Object)
     */
    @Override
    public String sqlConcat(Object a, Object b) {
        // if a or b is a String, we use the concat function
        // we don't want to change string to number by the normal plus
        if (a instanceof String || b instanceof String) {
            // Operands are inserted through their string form, so a String must already be a valid
            // SQL expression.
            return a + " concat " + b;
        }
        return super.sqlConcat(a, b);
    }

    /**
     * Converts a value to a String.
     * @param exp the value
     * @return the String representation
     */
    @Override
    public String convertToString(String exp) {
        // DB2 char() gives the character form of the expression.
        return "char(" + exp + ")";
    }

    /**
     * Converts a value to a Integer.
     * @param exp the value
     * @return the Integer representation
     */
    @Override
    public String convertToInt(String exp) {
        return "int( " + exp + ")";
    }

    /**
     * Converts a value to a Double.
     * @param exp the value
     * @return the Double representation
     */
    @Override
    public String convertToDouble(String exp) {
        return "double( " + exp + ")";
    }

    /**
     * Converts a value to a Date.
     * @param date the value
     * @return the Date representation
     */
    @Override
    public String convertToDate(String date) throws ReportException {
        return "date( " + date + " )";
    }

    /**
     * Converts a value to a Date.
     * @param day the value for the day
     * @param month the value for the month
     * @param year the value for the year
     * @return the Date representation
     */
    @Override
    public String convertToDate(String day, String month, String year) throws ReportException {
        // Error 150 marks conversions with no DB2 expression here.
        throw new ReportException("Not Executable on Database.", 150);
    }

    /**
     * Converts a value to a Time.
     * @param time the value
     * @return the Time representation
     */
    @Override
    public String convertToTime(String time) throws ReportException {
        throw new ReportException("Not Executable on Database.", 150);
    }

    /**
     * Converts a value to a Time.
     * @param second the value for the second
     * @param minute the value for the minute
     * @param hour the value for the hour
     * @return the Time representation
     */
    @Override
    public String convertToTime(String hour, String minute, String second) throws ReportException {
        throw new ReportException("Not Executable on Database.", 150);
    }

    /** (non-Javadoc)
     * @see com.inet.report.Database#convertToTimeStamp(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public String convertToTimeStamp(String year, String month, String day, String hour, String minute, String second) {
        // Builds text of the form Y-M-D-h.m.s from char() of each part and passes it to
        // timestamp().
        return "timestamp(char(" + year + ") concat '-' concat char(" + month + ") concat '-' concat char(" + day + ") " +
            "concat '-' concat char(" + hour + ") concat '.' concat char(" + minute + ") " +
            "concat '.' concat char(" + second + "))";
    }

    @Override
    public int getMaxAliasNameLength() {
        // Aliases longer than this are not accepted by DB2 here.
        return 128;  // 128 characters
    }

    /**
     * Add the column based comments to the ResultSet if supported.
     * @param tabs the TableSource
     */
    @Override
    final void loadColumnLabels(TableSource tabs) {
        // Column comments become labels. Any exception is only logged at debug level, so labels
        // stay optional.
        ResultSet rs_comments = null;
        final Connection con;
        try {
            con = tabs.getDatasource().getConnection();

            String TABLENAME = tabs.getDatabaseIdentifier();
            String SCHEMA = "";
            // reads schema and table if given with "." (schema.table)
            if (TABLENAME.indexOf('.') != -1) {
                SCHEMA = TABLENAME.substring(0, TABLENAME.indexOf('.'));
                TABLENAME = TABLENAME.substring(TABLENAME.lastIndexOf('.') + 1, TABLENAME.length());
            }

            if (SCHEMA.length() == 0) {
                // get username from jdbc connection (default schema user)
                String schma = tabs.getDatasource().getUsername();
                SCHEMA = schma;
            }
            String cmd = "SELECT TABNAME,COLNAME,REMARKS FROM SYSCAT.COLUMNS WHERE TABNAME =  ?";
            boolean hasSchema = SCHEMA != null && SCHEMA.length() > 0;
            if (hasSchema) {
                cmd += " AND UPPER(TABSCHEMA) = UPPER(?)";
            }
            final java.sql.PreparedStatement stmt = con.prepareStatement(cmd);
            try {
            stmt.setString(1, TABLENAME);
            if (hasSchema) {
                stmt.setString(2, SCHEMA);
            }
            final ResultSet rsc = stmt.executeQuery();
            rs_comments = new DatabaseMetaDataFactory.SimpleResultSet(rsc);

            if (ReportLogger.isDebug()) {
                ReportLogger.debug("search column labels TABNAME\t\tCOLUMN_NAME\t\tCOMMENTS");
            }

            while (rs_comments.next()) {
                if (ReportLogger.isDebug()) {
                    ReportLogger.debug(rs_comments.getString(1) + "\t\t" + rs_comments.getString(2) + "\t\t" + rs_comments.getString(3));
                }

                // Rows for columns the table source doesn't know are ignored. A later row for the
                // same name overwrites the label.
                final DatabaseField aField = tabs.getDatabaseField(rs_comments.getString(2));
                if (aField != null) {
                    aField.setColumnLabel(rs_comments.getString(3));
                }
            }
            } finally {
                stmt.close();
            }
        } catch (Exception ex) {
            if (ReportLogger.isDebug()) {
                ReportLogger.debug(ex);
            }
            return;
        }
    }

}
