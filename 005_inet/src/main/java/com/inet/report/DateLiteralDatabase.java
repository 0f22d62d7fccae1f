package com.inet.report;

/**
 * This is a dummy database class for generating SQL expression and does not connect to some data. This must be used to build a database clause for expressions for
 * generate a filter expression without connecting to some Datasource.
 * <p>
 * This database clause uses date and time literals like date '...' and time '...'.
 */
public class DateLiteralDatabase extends Database {

    /**
     * Creates a Database clause generator without connection.
     *
     */
    public DateLiteralDatabase() {
        super();
        // Aliases are generated without the AS keyword.
        getConfiguration().setKeywordSupported("AS", false);
    }

    /** @noinspection SpellCheckingInspection*/
    @Override
    public int getMaxAliasNameLength() {
        return 200;
    }

    @Override
    public String getAddOp() {
        return "||";
    }

    /**
     * {@inheritDoc}
     *
     * @noinspection SpellCheckingInspection
     */
    @Override
    public String sqlConcat(Object p1, Object p2) {
        if (p1 instanceof String || p2 instanceof String) {
            return (p1 + "||" + p2);
        }
        return super.sqlConcat(p1, p2);
    }

    @Override
    public String convertToDate(String ls_year, String ls_month, String ls_day) {
        return "to_date(" + ls_year + "||'/'||" + ls_month + "||'/'||" + ls_day + ",'YYYY/mm/dd')";
    }

    @Override
    public String convertToTime(String ls_hour, String ls_minute, String ls_sec) {
        return "cast(" + ls_hour + "||':'||" + ls_minute + "||':'||" + ls_sec + " as time)";
    }

    @Override
    public String convertToTimeStamp(String ls_year, String ls_month, String ls_day, String ls_hour, String ls_minute, String ls_sec) {
        // Timestamps use to_timestamp with a format mask rather than a literal.
        return "to_timestamp(" + ls_year + "||'/'||" + ls_month + "||'/'||" + ls_day + "|| ' ' || " + ls_hour + "||'/'||" + ls_minute + "||'/'||" + ls_sec
                + ",'YYYY/mm/dd HH24/MI/SS')";
    }

    @Override
    public String convertToString( String ls_field ) throws ReportException
    {
        return "convert(" + ls_field + " using iso_8859_1_to_utf_8)";
    }

    @Override
    public String convertToInt( String ls_field ) throws ReportException
    {
        // Integer and double conversion always throw with code 150, so these casts cannot be done
        // in SQL.
        throw new ReportException("Not Executable on Database.", 150);
    }

    @Override
    public String convertToDouble( String ls_field ) throws ReportException
    {
        throw new ReportException("Not Executable on Database.", 150);
    }

    @Override
    public String convertToBoolean(boolean aValue) {
        // Booleans are written as the literals true and false.
        return aValue ? "true" : "false";
    }

    @Override
    public String convertToBoolean(String fieldname, boolean not) {
        if (!not) {
            return fieldname;
        } else { // NOT
            // The parentheses make NOT apply to the whole expression, e.g. a = 1 becomes NOT (a =
            // 1).
            return "NOT (" + fieldname + ")";
        }
    }
}
