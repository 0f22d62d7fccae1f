/*
 * Adapts the generic database behaviour to SQL Server. Identifiers ending in ";1" count as
 * procedures and keep that suffix outside the quotes, and names starting with "[" are not quoted
 * again. The class also builds T-SQL convert expressions, puts N in front of string literals that
 * are not function parameters, and copies column descriptions from system tables into field
 * labels. The single-expression date and time conversions split their input with JDBC escape
 * functions and pass the parts to the three-part overloads.
 */
package com.inet.report;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import com.inet.report.database.DataFactoryUtils;
import com.inet.report.database.ResultSetWrapper;

/**
 * MS-SQL
 */
public class SqlServerDatabase extends Database {
    
    /**
     * A table is also treated as a procedure when its unquoted identifier ends in ";1", even if
     * the base check says no.
     */
    @Override
    protected boolean isProcedureTable( TableSource table, ParameterList parameterList, boolean isImplicitSQLEnabled ) throws SQLException, ReportException{
        return super.isProcedureTable(table, parameterList, isImplicitSQLEnabled) || table.getUnquotedIdentifier().endsWith(";1");
    }
    
    /**
     * Keeps a trailing ";1" (version suffix) outside of the quoted identifier.
     * 
     * @param datasource The datasource.
     * @param name the databaseidentifier
     * @param isProcedure true, if the identifier is an procedure
     * @return the quoted identifier.
     */
    @Override
    protected String quoteIdentifier(final Datasource datasource, String name, boolean isProcedure) {
        // Example: for "dbo.proc;1" only "dbo.proc" goes to the superclass for quoting, and ";1"
        // is added back after the quotes.
        if(name.endsWith(";1")){
            return super.quoteIdentifier(datasource, name.substring(0, name.length()-2), isProcedure)+";1";
        }
        return super.quoteIdentifier(datasource, name, isProcedure);
    }
    
    @Override
    protected boolean needsQuoting(String name) {
        // A name starting with "[" is taken as already bracket-quoted, so it is left as it is.
        if(name.startsWith("[")){
            return false;
        }
        return super.needsQuoting(name);
    }
    
    @Override
    public int getMaxAliasNameLength() {
    	return 128;
    }

    @Override
    public String convertToString(String expression) throws ReportException {
        return "convert(varchar," + expression + ")";
    }
    
    @Override
    public String convertToInt(String expression) throws ReportException {
        return "convert(int," + expression + ")";
    }

    @Override
    public String convertToTime(String expression) throws ReportException {
        // The hour, minute and second come from the JDBC HOUR, MINUTE and SECOND escape functions.
        return convertToTime("{fn HOUR("+expression+")}", "{fn MINUTE("+expression+")}", "{fn SECOND("+expression+")}");
    }
    
    @Override
    public String convertToDate(String expression) throws ReportException {
        return convertToDate("{fn YEAR("+expression+")}", "{fn MONTH("+expression+")}", "{fn DAYOFMONTH("+expression+")}");
    }
    
    @Override
    public String convertToDate(String yearExpression, String monthExpression, String dayExpression) throws ReportException {
    	// Each part is padded and cut from the right. Example: year 5 becomes '0000'+'5', whose
    	// last four characters are '0005', and month 3 becomes '03'. The 'yyyymmdd' string is then
    	// converted to datetime.
    	return "convert(datetime, right( '0000' + convert(varchar," + yearExpression + "),4) + "
    	               + "right( '00' + convert(varchar," + monthExpression + "), 2) + "
    	               + "right( '00' + convert(varchar," + dayExpression + "), 2))";
    }
    
    @Override
    public String convertToTime(String hourExpression, String minuteExpression, String secondExpression) throws ReportException {
    	// This builds 'hh:mm:ss' from two-digit padded parts and converts it with style 8.
    	return "convert(datetime, right( '00' + convert(varchar," + hourExpression + "),2)"
                   + "+ ':'+ right( '00' + convert(varchar," + minuteExpression + "), 2) "
                   + "+':'+ right( '00' + convert(varchar," + secondExpression + "),2),8)";
    }
    
    @Override
    public String convertToTimeStamp(String yearExpression, String monthExpression, String dayExpression, String hourExpression, String minuteExpression, String secondExpression) throws ReportException {
        // This builds 'yyyy-mm-dd hh:mm:ss' from padded parts and converts it with style 20.
        return "convert(datetime, right( '0000' + convert(varchar," + yearExpression + "),4) + '-' "
                + "+ right( '00' + convert(varchar," + monthExpression + "), 2) + '-' "
                + "+right( '00' + convert(varchar," + dayExpression + "),2)+' '"
                + "+right( '00' + convert(varchar," + hourExpression + "),2)"
                + "+ ':'+ right( '00' + convert(varchar," + minuteExpression + "), 2) "
                + "+':'+ right( '00' + convert(varchar," + secondExpression + "),2),20)";
     }

    /**
     * read column descriptions from MS SQL database
     *
     * @param table   The TableSource
     */
    @Override
    protected void loadColumnLabels(TableSource table) {
        try (Connection conn = table.getDatasource().getConnection()) {

            // Descriptions are only looked up for tables of type 1. All other types skip the
            // query.
            if (table.getType() == 1) {
                String sTableName = table.getDatabaseIdentifier();
                if (sTableName.indexOf('.') != -1) {
                    // Only the segment after the last dot is kept, so "dbo.Orders" becomes
                    // "Orders". The query compares it with sysobjects.name.
                    sTableName = sTableName.substring(sTableName.lastIndexOf('.') + 1, sTableName.length());
                }
                // escape quotes for the SQL string literal
                sTableName = sTableName.replace("'", "''");

                Statement stmt = conn.createStatement();
                // Column descriptions are matched by object id and column order, and only
                // MS_Description properties are kept. The result columns are the column name, the
                // table name and the description.
                String sqlStatement = "select syscolumns.name ,sysobjects.name , sysproperties.value from "
                        +
                        "syscolumns, sysobjects,sysproperties where syscolumns.id = sysobjects.id and "
                        +
                        "sysobjects.id=sysproperties.id and syscolumns.colorder=sysproperties.smallid "
                        +
                        "and sysproperties.name = 'MS_Description' and sysobjects.name = '" + sTableName + "'";

                ResultSet rs = DataFactoryUtils.executeQuery2(stmt, sqlStatement, null);

                ResultSetWrapper rsWrapper = new ResultSetWrapper(rs);
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug("search column labels COLUMN_NAME" + '\t' + '\t' + "TABLE_NAME" + '\t' + '\t' + "COMMENTS");
                }
                while (rsWrapper.next()) {
                    if (BaseUtils.isDebug()) {
                        BaseUtils.debug(rsWrapper.getString(1) + '\t' + '\t' + rsWrapper.getString(2) + '\t' + '\t' + rsWrapper.getString(3));
                    }
                    // Rows whose column name has no matching field in the table are skipped.
                    DatabaseField field = table.getDatabaseField(rsWrapper.getString(1));
                    if (field != null) {
                        field.setColumnLabel(rsWrapper.getString(3));
                    }
                }

            }
        } catch (Exception e) {
            // Any exception, including a failed connection, is caught here. The labels simply stay
            // unset, and the error is only logged in debug mode.
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("unable to fetch column labels: " + e);
            }
        }
    }
    
    @Override
	public String convertStringToSQLSyntax(String s, boolean isFunctionParam) {
		// Outside function parameters the literal gets an N prefix, which makes it a Unicode
		// (nvarchar) literal.
		if (isFunctionParam == false) {
			return "N" + super.convertStringToSQLSyntax(s, isFunctionParam);
		}
		return super.convertStringToSQLSyntax(s, isFunctionParam);
	}

}
