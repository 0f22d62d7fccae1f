/*
 * Adapts the generic Database SQL generation to MySQL. It drops the catalog part of source names,
 * builds string concatenation with concat(...) and integer conversion with Truncate(...), and
 * throws ReportException -150 for the double, date, time and timestamp conversions. Column labels
 * are read from the table's column comments through "show full columns", with backtick quoting.
 * Stored procedures are called through the JDBC call escape, with one placeholder per parameter.
 */
package com.inet.report;

import com.inet.report.DatabaseMetaDataFactory.ResultSetReader;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DatabaseMysql extends Database {

	private static final long serialVersionUID = 318423061684538994L;

	@Override
	protected String[] parseSourceName(String sourceName) {
		String[] schemeTableField = super.parseSourceName(sourceName);
		schemeTableField[0] = null;
		return schemeTableField;
	}

	public boolean returnsMultipleCatalogs() {
		return false;
	}

	public boolean returnsMultipleSchemes() {
		return false;
	}

	public int getMaxAliasNameLength() {
		return 200;
	}
	
	public String sqlConcat(Object param1, Object param2)
	{
		// The concat(...) function is used only when at least one operand is a String; any other
		// pair is left to the base implementation. Example: "a" and "b" give " concat(a,b)", with
		// a leading space.
		if(! (param1 instanceof String || param2 instanceof String))
			return super.sqlConcat(param1, param2);
		StringBuffer result = new StringBuffer(20);
		result.append(" ");
		result.append("concat");
		result.append('(');
		result.append(param1);
		result.append(',');
		result.append(param2);
		result.append(')');
		return result.toString();
	}
	
	public String convertToString(String field) {
		return "Concat(" + field + ")";
	}

	public String convertToInt(String field) {
		// Truncate with 0 digits drops the fraction, so a field f becomes "Truncate( f,0)".
		StringBuffer result = new StringBuffer();
		result.append("Truncate");
		result.append('(');
		result.append(' ');
		result.append(field);
		result.append(',');
		result.append('0');
		result.append(')');
		return result.toString();
	}

	public String convertToDouble(String field) throws ReportException
	{
		throw new ReportException("Not Executable on Database.", -150);
	}

	public String convertToDate(String field, String dateSpacer, String timeSpacer) throws ReportException {
		throw new ReportException("Not Executable on Database.", -150);
	}
	
	public String convertToTime(String field, String dateSpacer, String timeSpacer) throws ReportException {
		throw new ReportException("Not Executable on Database.", -150);
	}

	public String convertToTime(String field) throws ReportException {
		throw new ReportException("Not Executable on Database.", -150);
	}

	public String convertToTimeStamp(String field, String dateSpacer, String timeSpacer, String timeSpacer2, String timeSpacer3, String timeSpacer4) throws ReportException {
		throw new ReportException("Not Executable on Database.", -150);
	}

	@Override
    protected void findColumnLabels(TableSource tableSource) {
    	try {
    		// Only sources of type 1 get labels; any other type returns at once.
    		if(tableSource.getType()!= 1)
    			return;
	        Connection con = tableSource.getDatasource().getConnection();
	        String tableName = tableSource.getDatabaseIdentifier();
	        // Any qualifier is cut off at the last '.', so "db.orders" is queried as "orders".
	        if(tableName.indexOf('.')!=-1)
	        	tableName = tableName.substring(tableName.lastIndexOf('.')+1, tableName.length());
	        Statement stmt = con.createStatement();
	        try {
			ResultSet result = EngineUtils.executeQuery(stmt, "show full columns from " + quoteIdentifier(tableName), null);
	        ResultSetReader rsr = new ResultSetReader(result);
	        if(BaseUtils.isDebug())
	        	BaseUtils.debug("search column labels COLUMN_NAME\t\tTABLE_NAME\t\tCOMMENTS");
	        String colName, colComm;
	        // The label columns depend on which column names the result set carries:
	        // "Field"/"Comment" when "Field" is present, otherwise "COLUMN_NAME"/"COLUMN_COMMENT".
	        if(rsr.findColumn("Field")!=-1 ) {
	        	colName = "Field";
	        	colComm = "Comment";
	        } else {
	        	colName = "COLUMN_NAME";
	        	colComm = "COLUMN_COMMENT";
	        }
	        while (rsr.next()) {
	            if(BaseUtils.isDebug())
	            	BaseUtils.debug(rsr.getString(colName) + "\t\t" + tableName + "\t\t" + rsr.getString(colComm));
	            DatabaseField dbField = tableSource.getDatabaseField(rsr.getString(colName));
	            if (dbField != null) {
	                dbField.setColumnLabel(rsr.getString(colComm));
	            }
	        }
	        } finally {
	        	stmt.close();
	        }
        } catch (Exception e) {
        	if(BaseUtils.isDebug())
        		BaseUtils.debug(e);
        }
    }

	private static String quoteIdentifier(String name) {
		// A name already wrapped in backticks is unwrapped and unescaped first, so it is not
		// quoted twice. Example: "`a``b`" becomes a`b and then "`a``b`" again, while x`y becomes
		// "`x``y`".
		if(name.length() > 1 && name.charAt(0) == '`' && name.charAt(name.length() - 1) == '`')
			name = name.substring(1, name.length() - 1).replace("``", "`");
		return '`' + name.replace("`", "``") + '`';
	}

	protected PreparedStatement prepareStatement(TableSource tableSource) throws SQLException, ReportException {

		String cachedName = getSourceNameWithChange4Call(tableSource, false);
		ProcedureInfo procInfo = tableSource.getProcInfo();
		// a stored procedure (installed on db)

		/*
		 * Info from JDBC-Spec.: The call escape syntax provides support for
		 * stored procedures. It takes the following form
		 * 
		 * {call procedure_name[(arg1, arg2, ...)]} where arg is a variable of a
		 * literal .... OR: {?= call f(...)} if the caller has a parameter for
		 * the return-value.
		 */

		String sql = "{call ";
		if (procInfo.isFunction()) {
			sql = "{?=call ";
		}

		// A procedure with 2 parameters gives "{call NAME(?,?)}", a function gives "{?=call
		// NAME(?,?)}", and zero parameters give "NAME()".
		sql += cachedName + '(';

		int parameterCount = procInfo.getParamCount();
		for (int i = 0; i < parameterCount; i++) {
			if (i == 0)
				sql += '?';
			else
				sql += ",?";
		}

		sql += ")}";

		if (BaseUtils.isInfo())
			BaseUtils.info(sql);

		PreparedStatement cstmt = tableSource.getDatasource().getConnection().prepareCall(sql);
		return cstmt;
	}

    protected boolean needQuote(String name) {
    	// A '#' anywhere in the name forces quoting; otherwise the base rule decides.
    	if(name.indexOf('#') > -1)
    		return true;
    	return super.needQuote(name);
    }
    
    protected String getDatabaseFieldShortNameOfColumnName(String dbIdentifier, String name, int meteDataPosition, TableSource tableSource, int labelPos) {
        // For sources with type value 3, a nonblank column name at metadata position 5 or higher
        // is used as the short name as it stands.
        if( tableSource.getTypeValue() == 3 && meteDataPosition >= 5 && name!=null && name.trim().length()>0 )
        	return name;
    	return super.getDatabaseFieldShortNameOfColumnName(dbIdentifier, name, meteDataPosition, tableSource, labelPos);
    }

}
