package com.inet.report.database.sql;

import com.inet.report.Datasource;
import com.inet.report.Field;
import com.inet.report.ReportException;

/**
 * Interface that provides the sql types conversion and the SQL specific operation transformation to SQL92 for different
 * sql syntax.
 */
public interface SqlSyntax {

    /**
     * Convert the parameter field into an string field.
     * <p>
     * Field can be any type.
     * 
     * @param field the field name.
     * @return the new sql expression.
     * @throws ReportException
     */
    public String convertToString( String field ) throws ReportException;

    /**
     * Convert the parameter field into an integer field.
     * <p>
     * Field is a string field.
     * 
     * @param field the field name.
     * @return the new sql expression.
     * @throws ReportException
     */
    public String convertToInt( String field ) throws ReportException;

    /**
     * Convert the parameter field into an double field.
     * <p>
     * Field is a string field.
     * 
     * @param field the field name.
     * @return the new sql expression.
     * @throws ReportException
     */
    public String convertToDouble( String field ) throws ReportException;

    /**
     * Convert the parameter field into an time field.
     * <p>
     * Field can be any type.
     * 
     * @param field the field name.
     * @return the new sql expression.
     * @throws ReportException
     */
    public String convertToTime( String field ) throws ReportException;

    /**
     * Convert the parameter field into an date field.
     * <p>
     * Field can be any type.
     * 
     * @param field the field name.
     * @return the new sql expression.
     * @throws ReportException
     */
    public String convertToDate( String field ) throws ReportException;

    /**
     * Convert the parameter fields into an date field.
     * <p>
     * Fields are integer fields.
     * 
     * @param year the year.
     * @param month the month.
     * @param day the day.
     * @return the new sql expression.
     * @throws ReportException
     */
    public String convertToDate( String year, String month, String day ) throws ReportException;

    /**
     * Convert the parameter fields into an time field.
     * <p>
     * Fields are integer fields.
     * 
     * @param hour the hour.
     * @param min the minutes.
     * @param sec the seconds.
     * @return the new sql expression.
     * @throws ReportException
     */
    public String convertToTime( String hour, String min, String sec ) throws ReportException;

    /**
     * Convert the parameter fields into an time stamp field.
     * <p>
     * Fields are integer fields.
     * 
     * @param year the year.
     * @param month the month.
     * @param day the day.
     * @param hour the hour.
     * @param min the minutes.
     * @param sec the seconds.
     * @return the new sql expression.
     * @throws ReportException
     */
    public String convertToTimeStamp( String year, String month, String day, String hour, String min, String sec ) throws ReportException;

    /**
     * Convert the mod operation arguments in order be able to use if this is not done internally by the sql syntax.
     * <p>
     * The fields are integer fields.
     * 
     * @param firstOperator the first operator of the operation.
     * @param secondOperator the second operator of the operation.
     * @return the new sql expression of the operation.
     * @throws ReportException
     */
    public String convertModOperation( String firstOperator, String secondOperator ) throws ReportException;

    /**
     * The function performs the other post-processings to the sql request that is determined by the used sql syntax.
     * 
     * @param text the sql request.
     * @param addQuotation if it must be added the quotations.
     * @return the new request.
     */
    public String convertStringToSQLSyntax( String text, boolean addQuotation );

    /**
     * The function checks the type of input arguments and performs the other post-processings to the sql request that
     * is determined by the used sql syntax.
     * 
     * @param value boolean value
     * @return the new request.
     */
    public String convertToBoolean( boolean value );

    /**
     * The function converts the parameter to boolean and performs the other post-processings to the sql request that is
     * determined by the used sql syntax.
     *
     * @param additionalConditions the table conditions
     * @param withPrefix if it must add WHERE
     * @return new sql text
     */
    public String convertToBoolean( String additionalConditions, boolean withPrefix );

    /**
     * Returns the expression for the concat operation of the arguments both
     * 
     * In the case for example foo, bar then the result is "foo || bar"
     *
     * @param operator1 the first argument.
     * @param operator2 the second argument.
     * @return the sql expression of operator1 || operator2
     */
    public String sqlConcat( Object operator1, Object operator2 );

    /**
     * The function is used to convert an id to the real sql identifier for the given table.
     * 
     * @param table a data source table
     * @param columnName a string that is recognized from sql connection
     * @return the value that is added in sql text
     */
    public String convertIdentifier( Datasource table, String columnName );
    
    /**
     * Converts the given SQL statement to a SQL92 compatible statement, if required.
     * 
     * @param sqlText An SQL query string
     * @param activeTable The database table
     * @return An SQL query string that is compatible with the currently active one
     * @throws ReportException An error occurs
     */
    public String toSQL92( String sqlText, Field activeTable ) throws ReportException;
}
