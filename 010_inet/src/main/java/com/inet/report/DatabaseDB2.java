/*
 * Supplies the DB2 SQL dialect to the generic database layer. String concatenation uses the concat
 * keyword, and value conversions wrap expressions in the char, int, double, date and timestamp
 * functions. Building a date or time from separate parts, and converting to a time, are refused
 * with a ReportException. findColumnLabels reads the REMARKS of SYSCAT.COLUMNS for a table and
 * stores them as column labels on the matching fields, and toSQL92 maps DAYOFMONTH to DAY before
 * the generic translation.
 */
package com.inet.report;

import com.inet.report.database.CachedResultSet;
import com.inet.report.database.DatabaseUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * DB2 specific behavior.
 */
public class DatabaseDB2 extends Database {
    /**
     * {@inheritDoc}
     */
    @Override
    public String getAddOp() {
        // The operator carries its own surrounding spaces, so placing it between A and B yields "A
        // concat B".
        return " concat ";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String sqlConcat(Object element1, Object element2) {
        // The concat keyword is written directly only when at least one operand is a String, e.g.
        // ("'x'", 5) gives "'x' concat 5"; two non-String operands are left to the generic
        // implementation.
        if (element1 instanceof String || element2 instanceof String) {
            return element1 + " concat " + element2;
        }
        return super.sqlConcat(element1, element2);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertToString(String valueField) {
        // Each conversion wraps the given SQL expression unchanged in a DB2 function, e.g. PRICE
        // becomes "char(PRICE)" here and "double( PRICE)" below, so the caller must pass a valid
        // SQL expression.
        return "char(" + valueField + ")";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertToInt(String valueField) {
        return "int( " + valueField + ")"; //$NON-NLS-1$
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertToDouble(String valueField) {
        return "double( " + valueField + ")"; //$NON-NLS-1$
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertToDate(String field) throws ReportException {
        return "date( " + field + " )"; //$NON-NLS-1$
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertToDate(String year, String month, String day) throws ReportException {
        // This method and both time conversions below throw a ReportException with code 150
        // instead of producing SQL, so callers must be ready to catch it.
        throw new ReportException("Not Executable on Database.", 150);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertToTime(String hour, String min, String sec) throws ReportException {
        throw new ReportException("Not Executable on Database.", 150);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertToTime(String time) throws ReportException {
        throw new ReportException("Not Executable on Database.", 150);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertToTimeStamp(String name1, String name2, String name3,
            String name4, String name5, String name6) {

        // Each of the six parts is cast with char() and joined in the order
        // year-month-day-hour.minute.second; for parts Y, M, D, H, MI, S the result reads
        // timestamp(char(Y) concat '-' concat char(M) ... concat '.' concat char(S)).
        return "timestamp(char(" + name1 + ") concat \'-\' concat char(" + name2 + //$NON-NLS-1$
                ") concat \'-\' concat char(" + name3 + ") concat \'-\' concat " + //$NON-NLS-1$ //$NON-NLS-2$
                "char(" + name4 + ") concat \'.\' concat char(" + name5 + ") concat " + //$NON-NLS-1$ //$NON-NLS-2$
                "\'.\' concat char(" + name6 + "))"; //$NON-NLS-1$
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMaxAliasNameLength() {
        // The alias name length limit reported for DB2 is 128 characters.
        return 128;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void findColumnLabels(TableSource ts) {
        /*
         * SELECT TABNAME,COLNAME,REMARKS FROM SYSCAT.COLUMNS WHERE TABNAME =
         * 'test'
         */

        try {
            // try-with-resources closes the connection on every path, including the early return
            // for table sources whose type is not 1.
            try (Connection con = ts.getDatasource().getConnection()) {
                if (ts.getType() != 1) {
                    return;
                }
                String source = ts.getDatabaseIdentifier();
                String schema = ""; //$NON-NLS-1$

                // A qualified identifier is split at its first and last dot: "ADMIN.ORDERS" gives
                // schema ADMIN and table ORDERS, and "A.B.C" gives schema A and table C.
                if (source.indexOf('.') != -1) {
                    schema = source.substring(0, source.indexOf('.'));
                    source = source.substring(source.lastIndexOf('.') + 1,
                            source.length());
                }
                if (schema.length() == 0) {
                    // Unqualified names fall back to the login user's schema.
                    schema = ts.getDatasource().getUsername();
                }

                // The table name is embedded as a literal with single quotes doubled, so O'Brien
                // becomes 'O''Brien', while the schema is bound as a parameter and compared
                // case-insensitively.
                String sql = "SELECT TABNAME,COLNAME,REMARKS FROM " + //$NON-NLS-1$
                        "SYSCAT.COLUMNS WHERE TABNAME = " + //$NON-NLS-1$
                        " '" + source.replace("'", "''") + "'"; //$NON-NLS-1$ //$NON-NLS-2$
                // If the login user name is null or empty, the schema filter is left out and the
                // remarks of same-named tables in every schema are applied.
                boolean hasSchema = schema != null && schema.length() > 0;
                if (hasSchema) {
                    sql += " AND UPPER(TABSCHEMA) = UPPER(?)"; //$NON-NLS-1$
                }
                PreparedStatement st = con.prepareStatement(sql);
                try {
                if (hasSchema) {
                    st.setString(1, schema);
                }


                // A non-null last argument runs the prepared statement with its bound schema.
                ResultSet result = DatabaseUtils.executeQuery(st, sql, st);
                CachedResultSet columns = new CachedResultSet(result);

                if (BaseUtils.isDebug()) {
                    BaseUtils.debug("search column labels TABNAME" //$NON-NLS-1$
                            + "\t\tCOLUMN_NAME" + "\t\tCOMMENTS"); //$NON-NLS-1$ //$NON-NLS-2$
                }

                while (columns.next()) {
                    if (BaseUtils.isDebug()) {
                        BaseUtils.debug(columns.getString(1) + "\t\t" + //$NON-NLS-1$
                                columns.getString(2) + "\t\t" + //$NON-NLS-1$
                                columns.getString(3));
                    }

                    // The REMARKS value of each returned row becomes the label of the field with
                    // that column name; rows without a matching field are skipped.
                    DatabaseField field = ts.getDatabaseField(columns.getString(2));
                    if (field != null) {
                        field.setColumnLabel(columns.getString(3));
                    }
                }
                } finally {
                    st.close();
                }
            }
        } catch (Exception e) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug(e);
            }
            // if something goes wrong finding column labels just
            // abort the search and don't stop the whole process
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toSQL92(String sql2, Field field) throws ReportException {
        // DAYOFMONTH is not a DB2 function, convert DAYOFMONTH to DAY.
        if ("DAYOFMONTH".equals(sql2)) {
            sql2 = "DAY";
        }
        return super.toSQL92(sql2, field);
    }
}
