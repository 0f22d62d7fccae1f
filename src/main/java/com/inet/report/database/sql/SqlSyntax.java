package com.inet.report.database.sql;

import com.inet.report.DatabaseTables;
import com.inet.report.ReportException;

/**
 * State of the SQL syntax for a database.
 */
public interface SqlSyntax
{
    /**
     * Converts the supplied SQLExpressions string (currently supports INTEGER and DOUBLE valued Strings) into a string.
     *
     * @param str the SQL string
     * @return the String with formatted data
     * @throws ReportException thrown in an error case
     */
    String convertToString( String str ) throws ReportException;

    /**
     * Converts the SQLExpressions string (currently supports STRING valued Strings) into a INTEGER string.
     *
     * @param str the SQL string
     * @return the String with formatted data
     * @throws ReportException thrown in an error case
     */
    String convertToInt( String str ) throws ReportException;

    /**
     * Converts the SQLExpressions string (currently supports STRING valued Strings) into a DOUBLE string.
     *
     * @param str the SQL string
     * @return the String with formatted data
     * @throws ReportException thrown in an error case
     */
    String convertToDouble( String str ) throws ReportException;

    /**
     * Converts the SQLExpressions string (currently supports STRING valued Strings) into a TIME string.
     *
     * @param str the SQL string
     * @return the String with formatted data
     * @throws ReportException thrown in an error case
     */
    String convertToTime( String str ) throws ReportException;

    /**
     * Converts the SQLExpressions string (currently supports STRING valued Strings) into a DATE string.
     *
     * @param str the SQL string
     * @return the String with formatted data
     * @throws ReportException thrown in an error case
     */
    String convertToDate( String str ) throws ReportException;

    /**
     * Creates a database valid SQL snipet to return a datetime.
     *
     * @param year the SQLExpressions string for the year value
     * @param month the SQLExpressions string for the month value
     * @param day the SQLExpressions string for the day value
     * @return the String with formatted data
     * @throws ReportException thrown in an error case
     */
    String convertToDate( String year, String month, String day ) throws ReportException;

    /**
     * Creates a database valid SQL snipet to return a time.
     *
     * @param hour the SQLExpressions string for the hour value
     * @param min the SQLExpressions string for the minute value
     * @param sec the SQLExpressions string for the second value
     * @return the String with formatted data
     * @throws ReportException thrown in an error case
     */
    String convertToTime( String hour, String min, String sec ) throws ReportException;

    /**
     * Creates a database valid SQL snipet to return a datetime.
     *
     * @param year the SQLExpressions string for the year value
     * @param month the SQLExpressions string for the month value
     * @param day the SQLExpressions string for the day value
     * @param hour the SQLExpressions string for the hour value
     * @param min the SQLExpressions string for the minute value
     * @param sec the SQLExpressions string for the second value
     * @return SQL snipet as string
     * @throws ReportException thrown in an error case
     */
    String convertToTimeStamp( String year, String month, String day, //
                               String hour, String min, String sec ) throws ReportException;

    /**
    * Create a SQL snippets for MOD calculations.
    *
    * @param v1 the value to compute
    * @param v2 the countdenominator
    *
    * @return SQL snippet as string
    * @throws ReportException thrown in an error case
    */
    String convertModOperation( String v1, String v2 ) throws ReportException;

    /**
     * Formats a String object to a fully valid SQL string.
     *
     * @param sqlString The String that is to be converted to a fully compliant SQL string.
     * @param unicode if true the string should be send as an UNICODE string
     * @return String The SQL-compliant string.
     */
    String convertStringToSQLSyntax( String sqlString, boolean unicode );

    /**
     * returns SQL syntax for a boolean value supported by the current database.
     *
     * @param value The boolean value
     * @return The String holding the string for the boolena value
     */
    String convertToBoolean( boolean value );

    /**
     * returns SQL syntax for a boolean value supported by the current database.
     *
     * @param value The boolean value string
     * @param defaultValue The default value (true|false)
     * @return The String holding the string for the boolena value
     */
    String convertToBoolean( String value, boolean defaultValue );

    /**
     * Concatenates the two string parameters and returns the result.
     *
     * @param str1 The first object, coerced to a string
     * @param str2 The second object, coerced to a string
     * @return String The concatenated string
     */
    String sqlConcat( Object str1, Object str2 );

    /**
     * Convert a identifier from JRB to the SQL Syntax.<br>
     * "test" in SQL means test<br>
     * "test" in JRB means "test" (the quote chars are part of the identifier)
     *
     * @param tables The tables that should be used for renaming
     * @param identifier the identifier to convert
     * @return the String with the converted data
     */
    String convertIdentifier( DatabaseTables tables, String identifier );

    /**
     * Checks a user command before it runs. Dialects that can tell a harmful command override this.
     *
     * @param sql the command
     * @return a message why the command may not run, or null if it may run
     */
    default String getValidateMessage( String sql ) {
        return null;
    }
}
