package com.inet.report;

import com.inet.report.DatabaseMetaDataFactory.ResultSetReader;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Database engine implementation for the SQL Server database.
 */
public class DatabaseSqlServer extends Database {

    private static final long serialVersionUID = 3970039286603832285L;

    /**
     * @param name the name to query
     * @return true if the identifier needs quoting
     * @see com.inet.report.Database#needQuote(java.lang.String)
     */
    @Override
    protected boolean needQuote(String name) {
        // Names already in square brackets count as quoted.
        if (name.startsWith("[")) {// $NON-NLS$
            return false;
        }
        return super.needQuote(name);
    }

    /**
     * Gets the maximum number of characters in an alias name.
     *
     * @return The maximum length of the alias column names.
     * @see com.inet.report.Database#getMaxAliasNameLength()
     */
    @Override
    public int getMaxAliasNameLength() {
        return 128;
    }

    @Override
    public String convertToString(String str1) throws ReportException {
        return "convert(varchar," + str1 + ")";// $NON-NLS$
    }

    @Override
    public String convertToInt(String str1) throws ReportException {
        return "convert(int," + str1 + ")";// $NON-NLS$
    }

    @Override
    public String convertToTime(String str1) throws ReportException {
        // Splits a datetime into ODBC escape functions and uses the three-argument form.
        String hour = "{fn HOUR(" + str1 + ")}";// $NON-NLS$
        String minutes = "{fn MINUTE(" + str1 + ")}";// $NON-NLS$
        String seconds = "{fn SECOND(" + str1 + ")}";// $NON-NLS$
        return this.convertToTime(hour, minutes, seconds);
    }

    @Override
    public String convertToDate(String str1) throws ReportException {
        String year = "{fn YEAR(" + str1 + ")}";// $NON-NLS$
        String month = "{fn MONTH(" + str1 + ")}";// $NON-NLS$
        String day = "{fn DAYOFMONTH(" + str1 + ")}";// $NON-NLS$
        return this.convertToDate(year, month, day);
    }

    /**
     * Get all the column labels from a datasource. This information is used to
     * provide tooltips, like Oracle COMMENTs.
     *
     * @param source The datasource - should be of type TABLE
     * @see com.inet.report.Database#findColumnLabels(TableSource)
     */
    @Override
    protected void findColumnLabels(TableSource source) {
        try {
            // Labels are read only for sources of type 1; all other types are skipped.
            if (source.getType() != 1) {
                return;
            }

            Connection con = source.getDatasource().getConnection();

            String tableName = source.getDatabaseIdentifier();
            // Keeps only the part after the last dot, because sysobjects holds bare table names.
            if (tableName.indexOf('.') != -1) {
                tableName = tableName.substring(tableName.lastIndexOf('.') + 1, tableName.length());
            }

            Statement stat = con.createStatement();

            // Single quotes are doubled so the table name stays a single SQL literal.
            ResultSet res = CrossTabColorUtil.executeQuery(
                        stat,
                        "select syscolumns.name ,sysobjects.name , sysproperties.value "// $NON-NLS$
                                + "from syscolumns, sysobjects,sysproperties "// $NON-NLS$
                                + "where syscolumns.id = sysobjects.id "// $NON-NLS$
                                + "and sysobjects.id=sysproperties.id and syscolumns.colorder=sysproperties.smallid "// $NON-NLS$
                                + "and sysproperties.name = 'MS_Description' "// $NON-NLS$
                                + "and sysobjects.name = '" + tableName.replace("'", "''") + "'",// $NON-NLS$
                        null);
            ResultSetReader reader = new ResultSetReader(res);
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("search column labels " +
                       "COLUMN_NAME\t\tTABLE_NAME\t\tCOMMENTS");// $NON-NLS$
            }

            while (reader.next()) {
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug(reader.getString(1) + "\t\t"
                            + reader.getString(2) + "\t\t" + reader.getString(3));
                }

                DatabaseField field = source.getDatabaseField(reader.getString(1));
                if (field != null) {
                    // Rows for columns the source does not know are ignored.
                    field.setColumnLabel(reader.getString(3));
                }
            }
        } catch (Exception e) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("unable to fetch column labels: " + e);// $NON-NLS$
            }
        }

    }

    /**
     * Converts a {@link String} into SQL Syntax for queries. For example: String defines in its Attribute
     * that quotes (') are to be added, so for Database X this String will get SQL Syntax like "\"aa'bb\"",
     * but for Oracle this will become 'aa''bb'. This method is used for references e.g. in the Reports Expert.
     * @param str The string to convert
     * @param addQuotes <code>true</code> specifies that the results should contain added double quotes
     * @return The string converted into SQL Syntax for queries.
     */
    @Override
    public String convertStringToSQLSyntax(String str, boolean addQuotes) {
        if (!addQuotes) {
            // Without added quotes, the literal gets the N prefix so it is sent as a Unicode
            // string.
            return "N" + super.convertStringToSQLSyntax(str, addQuotes);// $NON-NLS$
        }
        return super.convertStringToSQLSyntax(str, addQuotes);
    }

}
