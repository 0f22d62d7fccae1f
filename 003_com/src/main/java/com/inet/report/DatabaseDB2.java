package com.inet.report;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Database specific implementations for IBM DB2. <br>
 * <br>
 * 
 */

public class DatabaseDB2 extends Database {

	private static final long serialVersionUID = 4963635231294598340L;

	/**
	 * DB2 concats with the concat keyword rather than a +.
	 * 
	 * @return String
	 */
	@Override
	public String getAddOp() {
		// Used as the string concatenation operator in generated SQL instead of +.
		return " concat ";
	}

	/**
	 * @see com.inet.report.Database#sqlConcat(java.lang.Object,
	 *      java.lang.Object)
	 */
	@Override
	public String sqlConcat(Object left, Object right) {
		// The concat keyword is used only when either operand is a String; all other operands go
		// to the base class.
		if( left instanceof String || right instanceof String ) {
			return new StringBuffer().append( left ).append( " concat " ).append( right ).toString();
		}
		return super.sqlConcat( left, right );
	}

	/**
	 * Create a valid database specific convertToString function (CHAR(xxx)).
	 * 
	 * @param p1
	 *            field name (parameter-1).
	 * @return String
	 */
	@Override
	public String convertToString(String p1) {
		return "char(" + p1 + ")";
	}

	/**
	 * Create a valid database specific convertToNumber function (INT(xxx)).
	 * 
	 * @param p1
	 *            field name (parameter-1).
	 * @return String
	 */
	@Override
	public String convertToInt(String p1) {
		return "int( " + p1 + ")";
	}

	/**
	 * Create a valid database specific convertToNumber function (DOUBLE(xxx)).
	 * 
	 * @param p1
	 *            field name (parameter-1).
	 * @return String
	 */
	@Override
	public String convertToDouble(String p1) {
		return "double( " + p1 + ")";
	}

	/**
	 * Create a valid database specific convert function (to Date, DATE( ... ) ).
	 * 
	 * @param p1
	 *            field name (parameter-1).
	 * @return String
	 * @throws ReportException
	 *             never thrown. Declared for subclasses.
	 */
	@Override
	public String convertToDate(String p1) throws ReportException {
		return "date( " + p1 + " )";
	}

	/**
	 * Create a valid database specific convert function (to Date).
	 * 
	 * @param d1
	 *            field name (parameter-1).
	 * @param m1
	 *            field name (parameter-1).
	 * @param y1
	 *            field name (parameter-1).
	 * @throws ReportException
	 *             always, not executable on the database.
	 * @return String
	 */
	@Override
	public String convertToDate(String d1, String m1, String y1) throws ReportException {
		// A date built from separate day, month and year parts is not generated as SQL for DB2;
		// this always throws, so the formula is not executed on the database.
		throw new ReportException( "Not Executable on Database.", 150 );
	}

	/**
	 * Create a valid database specific convert function (to Time).
	 * 
	 * @param h1
	 *            field name (parameter-1).
	 * @param m1
	 *            field name (parameter-1).
	 * @param s1
	 *            field name (parameter-1).
	 * @throws ReportException
	 *             always, not executable on the database.
	 * @return String
	 */
	@Override
	public String convertToTime(String h1, String m1, String s1) throws ReportException {
		throw new ReportException( "Not Executable on Database.", 150 );
	}

	/**
	 * @param p1
	 *            p1
	 * @return String
	 * @throws ReportException
	 *             always, not executable on the database.
	 * @see com.inet.report.Database#convertToTime(java.lang.String)
	 */
	@Override
	public String convertToTime(String p1) throws ReportException {
		throw new ReportException( "Not Executable on Database.", 150 );
	}

	/**
	 * Create a valid database specific convert function (to TimeStamp).
	 * 
	 * @param _D
	 *            field name (parameter-1).
	 * @param _M
	 *            field name (parameter-1).
	 * @param _Y
	 *            field name (parameter-1).
	 * @param _h
	 *            field name (parameter-1).
	 * @param _m
	 *            field name (parameter-1).
	 * @param _s
	 *            field name (parameter-1).
	 * @return String
	 */
	@Override
	public String convertToTimeStamp(String _D, String _M, String _Y, String _h, String _m, String _s) {
		// The parts are converted with char and joined in the order
		// day-month-year-hour.minute.second. Example: char(D) concat '-' concat char(M) ... concat
		// '.' concat char(s), wrapped in timestamp(...).
		String sTimeStamp = "timestamp(char(" + _D + ") concat '-' concat char(" + _M + ") concat '-' concat char(" + _Y
				+ ") concat '-' concat char(" + _h + ") concat '.' concat char(" + _m + ") concat '.' concat char("
				+ _s + "))";
		return sTimeStamp;
	}

	/**
	 * The maximum length of a column "alias" name.
	 * 
	 * @return int
	 */
	@Override
	public int getMaxAliasNameLength() {
		return 128;
	}

	/**
	 * Find Column Labels and set them to the TableSources
	 * 
	 * @param source
	 *            TableSource
	 */
	@Override
	protected void findColumnLabels(TableSource source) {
		try {
			// Only sources of type 1 are looked up; all others keep empty labels.
			if( source.getType() != 1 ) {
				return;
			}
			Connection con = source.getDatasource().getConnection();
			String sFullTableName = source.getDatabaseIdentifier();
			String sSchema = "";
			if( sFullTableName.indexOf( '.' ) != -1 ) {
				sSchema = sFullTableName.substring( 0, sFullTableName.indexOf( '.' ) );
				// The table name is the part after the last dot, so "ADMIN.ORDERS" becomes
				// "ORDERS".
				sFullTableName = sFullTableName.substring( sFullTableName.lastIndexOf( '.' ) + 1, sFullTableName
						.length() );
			}
			if( sSchema.length() == 0 ) {
				sSchema = source.getDatasource().getUsername();
			}
			// quotes in the table name are doubled for the SQL string literal
			String sql = "SELECT TABNAME,COLNAME,REMARKS FROM SYSCAT.COLUMNS WHERE TABNAME =  '"
							+ sFullTableName.replace( "'", "''" ) + "'";
			boolean hasSchema = sSchema != null && sSchema.length() > 0;
			if( hasSchema ) {
				sql += " AND UPPER(TABSCHEMA) = UPPER(?)";
			}
			PreparedStatement st = con.prepareStatement( sql );
			try {
			if( hasSchema ) {
				st.setString( 1, sSchema );
			}
			ResultSet rs = EngineUtils.executeQuery( st, sql, st );
			DatabaseMetaDataFactory.ResultSetReader reader = new DatabaseMetaDataFactory.ResultSetReader( rs );
			DatabaseField dbField;
			if( BaseUtils.isDebug() ) {
				BaseUtils.debug( "search column labels TABNAME\t\tCOLUMN_NAME\t\tCOMMENTS" );
			}
			while( reader.next() ) {
				if( BaseUtils.isDebug() ) {
					BaseUtils.debug( reader.getString( 1 ) + "\t\t" + reader.getString( 2 ) + "\t\t"
							+ reader.getString( 3 ) );
				}
				// Column 3 (REMARKS) becomes the label, but only for columns this source already
				// knows.
				dbField = source.getDatabaseField( reader.getString( 2 ) );
				if( dbField != null ) {
					dbField.setColumnLabel( reader.getString( 3 ) );
				}
			}
			} finally {
				st.close();
			}
		} catch( Exception e ) {
			if( BaseUtils.isDebug() ) {
				BaseUtils.debug( e );
			}
		}
	}
}
