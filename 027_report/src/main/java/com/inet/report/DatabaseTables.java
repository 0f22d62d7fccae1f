package com.inet.report;

import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.list.DatabaseFieldList;
import com.inet.report.list.IntList;
import com.inet.report.list.JoinList;
import com.inet.report.list.ObjectMap;
import com.inet.report.list.StringList;

import java.io.PrintWriter;
import java.io.Serializable;
import java.net.URL;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Holds the datasources of one report, their table sources and the joins between those tables, and
 * writes them to the report XML.
 */
public class DatabaseTables implements Serializable {

	boolean enabled = true;

	boolean optionFlag = false;

	boolean stateFlag = false;

	boolean statusFlag = false;

	DatabaseFieldList tableSourceRef = null;

	final ReportContext report;

	private Datasource.DatasourceList datasources = new Datasource.DatasourceList();

	String sqlText;

	String sqlTextAlt;

	final JoinList joins;

	boolean savePassword;

	int convertDateTime;

	boolean dirty = false;

	Vector joinList = null;

	/**
	 * Parser for additional information read from a query file.
	 */
	transient QueryFileParser2 reader;

	ObjectMap queryInfo = new ObjectMap();
	
	ObjectMap savedInfo;
	
	ObjectMap pendingInfo;
	
	PromptField[] promptFields;
	
	
	StringList nameList = null;

	/**
	 * Six flags that writeXml stores as bits 1 to 32 of the QueryChanges mask.
	 */
	boolean[] queryChangeMask = new boolean[6];

	String[] queryChanges;

	/**
	 * Date-time values returned from the database are converted to strings.
	 */
	public final static int CONVERT_DATETIME_TO_STRING = 0;

	/**
	 * Date-time values returned from the database are converted to dates. If a column value contains a
	 * time value, it will be removed.
	 */
	public final static int CONVERT_DATETIME_TO_DATE = 1;

	/**
	 * Date-time values returned from the database are kept as date-time values.
	 */
	public final static int CONVERT_DATETIME_TO_DATETIME = 2;

	/**
	 * Link type for addJoin: inner join with an "equals" condition.
	 */
	public final static int EQUAL_JOIN = 3;

	/**
	 * Link type for addJoin: left outer join with an "equals" condition.
	 */
	public final static int LEFT_OUTER_JOIN = 4;

	/**
	 * Link type for addJoin: right outer join with an "equals" condition.
	 */
	public final static int RIGHT_OUTER_JOIN = 5;

	/**
	 * Link type for addJoin: inner join with a "greater than" condition.
	 */
	public final static int GREATER_JOIN = 7;

	/**
	 * Link type for addJoin: inner join with a "less than" condition.
	 */
	public final static int LESSER_JOIN = 8;

	/**
	 * Link type for addJoin: inner join with a "greater than or equal" condition.
	 */
	public final static int GREATER_OR_EQUAL_JOIN = 9;

	/**
	 * Link type for addJoin: inner join with a "less than or equal" condition.
	 */
	public final static int LESSER_OR_EQUAL_JOIN = 10;

	/**
	 * Link type for addJoin: inner join with a "not equal" condition.
	 */
	public final static int NOT_EQUAL_JOIN = 11;

	/**
	 * Join type: inner join.
	 */
	public final static int JOINTYPE_INNER = 21;

	/**
	 * Join type: right outer join.
	 */
	public final static int JOINTYPE_RIGHT_OUTER = 22;

	/**
	 * Join type: left outer join.
	 */
	public final static int JOINTYPE_LEFT_OUTER = 23;

	/**
	 * Join type: full outer join.
	 */
	public final static int JOINTYPE_FULL_OUTER = 24;

    /**
     * Link condition: equals.
     */
    public final static int JOINLINK_EQUALS = 1;

    /**
     * Link condition: greater than.
     */
    public final static int JOINLINK_GREATER_THAN = 2;

    /**
     * Link condition: greater than or equal.
     */
    public final static int JOINLINK_GREATER_EQUALS_THAN = 3;

    /**
     * Link condition: less than.
     */
    public final static int JOINLINK_LESS_THAN = 4;

    /**
     * Link condition: less than or equal.
     */
    public final static int JOINLINK_LESS_EQUALS_THAN = 5;

    /**
     * Link condition: not equal.
     */
    public final static int JOINLINK_NOT_EQUALS = 6;

	/**
	 * The join list is created here and kept for the lifetime of the object. Datasources are added
	 * later.
	 */
	DatabaseTables( ReportContext report ) {
		this.report = report;
		joins = new JoinList();
	}

	/**
	 * Sets whether the report returns distinct records only, so that duplicate records are not returned more
	 * than once.
	 */
	public void setDistinct( boolean value ) throws ReportException {
		report.getEngine( ).getReportProperties( ).setDistinct( value );
	}

	/**
	 * Returns whether the report returns distinct records only, so that duplicate records are not returned more
	 * than once.
	 */
	public boolean getDistinct( ) throws ReportException {
		return report.getEngine( ).getReportProperties( ).isDistinct( );
	}

	/**
	 * Sets how date-time values from the database are converted.
	 * 
	 * @param value CONVERT_DATETIME_TO_STRING, CONVERT_DATETIME_TO_DATE or CONVERT_DATETIME_TO_DATETIME
	 */
	public void setConvertDateTime( int value ) {
		// Only 0 to 2 are accepted, that is the three CONVERT_DATETIME_* constants.
		if( value < CONVERT_DATETIME_TO_STRING || value > CONVERT_DATETIME_TO_DATETIME ) {
			throw ExceptionFactory.invalidPropertyException( report.getEngine( ), "vlue", value );
		}
		this.convertDateTime = value;
	}

	/**
	 * Retrieve the current setting for DateTime value behavior
	 * 
	 * @return int CONVERT_DATETIME_TO_STRING, CONVERT_DATETIME_TO_DATE or CONVERT_DATETIME_TO_DATETIME
	 */
	public int getConvertDateTime( ) {
		return convertDateTime;
	}

	/**
	 * Add a Stored Procedure in the report.
	 * @param name identifying the stored procedure to the underling database
	 * @param paramNames names for each parameter in the procedure.
	 * @param paramTypes types for each parameter in the procedure.
	 * @return String name of the table source used in the report for the stored procedure
	 */
	public String addSproc( String name, String[] paramNames, int[] paramTypes ) throws ReportException {
		// The alias is derived from the procedure name using the rules of the first datasource's
		// database.
		String shortName = makeAliasName( name, getDatasource( 0 ).getDatabase( ) );
		addSproc( name, shortName, paramNames, paramTypes );
		return shortName;
	}

	/**
	 * Add a Stored Procedure in the report.
	 * @param identifier identifying the stored procedure to the underling database
	 * @param name name of the table source used in the report for the procedure
	 * @param paramNames names for each parameter in the procedure.
	 * @param paramTypes types for each parameter in the procedure.
	 */
	public void addSproc( String identifier, String name, String[] paramNames, int[] paramTypes )
			throws ReportException {
		addSqlSource( identifier, name );
		TableSource table = getTablesource( name );
		// The parameters are attached to the table source just added under that alias.
		table.setInputParameter( paramNames, paramTypes );
	}

	/**
	 * Refresh the stored procedure parameters
	 * @param name identifying the stored procedure to the underling database
	 * @param paramNames names for each parameter in the procedure.
	 * @param paramTypes types for each parameter in the procedure.
	 */
	public void refreshSproc( String name, String[] paramNames, int[] paramTypes ) throws ReportException {

		ArrayList promptOld = new ArrayList( );
		ArrayList promptNewNames = new ArrayList( );
		ArrayList promptNewTypes = new ArrayList( );

		// The names of stored-procedure parameters that already have a prompt field are collected
		// here. Blank names are skipped.
		for( int i = 0; report.promptFields != null && i < report.promptFields.length; i++ ) {
			if( report.promptFields[i].sprocParameterName != null && report.promptFields[i].sprocParameterName.trim( ).length( ) > 0 ) {
				promptOld.add( report.promptFields[i].sprocParameterName );
			}
		}

		// Names found in both lists are kept as they are. remove() takes out one occurrence per
		// call, so duplicate names are matched one for one. paramTypes must be at least as long as
		// paramNames.
		for( int i = 0; i < paramNames.length; i++ ) {
			if( promptOld.remove( paramNames[i] ) == false ) {
				promptNewNames.add( paramNames[i] );
				promptNewTypes.add( new Integer( paramTypes[i] ) );
			}
		}

		Fields fields = report.getEngine( ).getFields( );
		// Whatever is left in promptOld no longer matches any parameter of the procedure.
		for( int i = 0; i < promptOld.size( ); i++ ) {
			String promptFieldName = (String)promptOld.get( i );
			PromptField promptField;
			for( int j = 0; j < fields.getPromptFieldsCount( ); j++ ) {
				promptField = fields.getPromptField( j );
				if( promptFieldName.equals( promptField.sprocParameterName ) ) {
					// A prompt field that is still referenced is kept together with its parameter
					// name. Only unreferenced ones are removed.
					if( promptField.getReferenceHolderCount( ) == 0 ) {
						promptField.sprocParameterName = null;
						fields.removePromptField( j );
					}
					// The loop stops right after a removal, so the index shift caused by
					// removePromptField does no harm.
					break;
				}
			}
		}

		for( int i = 0; i < promptNewNames.size( ); i++ ) {
			String fieldName = (String)promptNewNames.get( i );
			int t = ((Integer)promptNewTypes.get( i )).intValue( );
			// A parameter of type -10 gets no prompt field.
			if( t != -10 ) {
				PromptField p = fields.addPromptField( fieldName, "", t );
				p.sprocParameterName = fieldName;
			}
		}
	}

	/**
	 * This method sets the DLL for the report. The DLL name is converted to lower case.
	 */
	public void setDll( String value ) throws ReportException {
		report.getEngine( ).checkState( );
		if( ReportLog.isInfoEnabled( ) ) {
			ReportLog.logMessage( (Object)("Set Dll:" + value) ); //$NON-NLS-1$
		}
		// A null DLL is stored as an empty string, which createDatasource treats as a datasource
		// it may set up again.
		if( value == null ) {
			value = ""; //$NON-NLS-1$
		}
		// The DLL is stored in lower case, so names that differ only in case end up the same.
		String realName = value.toLowerCase( );
		getDatasource( 0 ).setDll( realName );
	}

	/**
	 * This method specifies the password for the current user.
	 */
	public void setPassword( String value ) throws ReportException {
		report.getEngine( ).checkState( );
		if( ReportLog.isInfoEnabled( ) ) {
			// The password is never written to the log, only a mask.
			ReportLog.logMessage( (Object)"Set Password: ****" ); //$NON-NLS-1$
		}
		getDatasource( 0 ).setPassword( value );
	}

	/**
	 * This property specifies whether to save or discard Logon parameters entered by the user for a database.
	 */
	public void setSavePassword( boolean value ) throws ReportException {
		report.getEngine( ).checkState( );
		if( ReportLog.isInfoEnabled( ) ) {
			ReportLog.logMessage( (Object)("Set Save Password: " + value) ); //$NON-NLS-1$
		}
		savePassword = value;
	}

	/**
	 * Returns whether the password should be saved.
	 */
	public boolean isSavePassword( ) {
		return savePassword;
	}

	/**
	 * Checks whether the first datasource has a password without disclosing it.
	 */
	public boolean isPasswordValid( ) {
		// The count is checked first so that this check does not create an empty datasource.
		if( getDatasourceCount( ) == 0 ) {
			return false;
		}
		if( getDatasource( 0 ).getPassword( ) != null ) {
			return true;
		}
		return false;
	}

	/**
	 * This method specifies the user name.
	 */
	public void setUser( String user ) throws ReportException {
		report.getEngine( ).checkState( );
		if( ReportLog.isInfoEnabled( ) ) {
			ReportLog.logMessage( (Object)("Set User: " + user) ); //$NON-NLS-1$
		}
		getDatasource( 0 ).setUsername( user );
	}

	/**
	 * This property returns the user name.
	 */
	public String getUser( ) throws ReportException {
		report.getEngine( ).checkState( );
		// Checked first so that reading the user does not create an empty datasource.
		if( getDatasourceCount( ) == 0 ) {
			return null;
		}
		return getDatasource( 0 ).getUsername( );
	}

	/**
	 * This property returns the password of the first datasource.
	 */
	public String getPassword( ) throws ReportException {
		report.getEngine( ).checkState( );
		if( getDatasourceCount( ) == 0 ) {
			return null;
		}
		return getDatasource( 0 ).getPassword( );
	}

	/**
	 * Sets the schema of the first datasource.
	 * 
	 * @param value the new schema name
	 */
	public void setSchema( String value ) throws ReportException {
		report.getEngine( ).checkState( );
		if( ReportLog.isInfoEnabled( ) ) {
			ReportLog.logMessage( (Object)("Set Schema: " + value) ); //$NON-NLS-1$
		}
		getDatasource( 0 ).setSchema( value );
	}

	/**
	 * Sets the URL of the first datasource and of all subreports.
	 */
	public void setURL( String url ) throws ReportException {
		// The URL also goes to every subreport, recursively, and unlike the other setters the
		// engine state is not checked.
		getDatasource( 0 ).setUrl( url );
		if( report.subreports != null ) {
			for( int i = 0; i < report.subreports.size( ); i++ ) {
				report.subreports.get( i ).databaseTables.setURL( url );
			}
		}
	}

	/**
	 * Sets the catalog of the first datasource. The catalog is an additional name qualifier for the database
	 * identifier.
	 */
	public void setCatalog( String value ) throws ReportException {
		report.getEngine( ).checkState( );
		if( ReportLog.isInfoEnabled( ) ) {
			ReportLog.logMessage( (Object)("Set Catalog: " + value) );
		}
		getDatasource( 0 ).setCatalog( value );
	}

	/**
	 * Sets the database host of the first datasource.
	 */
	public void setHost( String value ) throws ReportException {
		report.getEngine( ).checkState( );
		if( ReportLog.isInfoEnabled( ) ) {
			ReportLog.logMessage( (Object)("Set Host: " + value) ); //$NON-NLS-1$
		}
		getDatasource( 0 ).setHost( value );
	}

	/**
	 * This method adds a new sql table to the first datasource of the report. The alias name is generated
	 * from the SQL.
	 * 
	 * @param sql the SQL Query to add as new SQL in the {@link DatabaseTables}
	 * @return the (unique) alias name of the new added SQL
	 */
	public String addSqlSource( String sql ) throws ReportException {
		return createAliasedSource( sql, getDatasource( 0 ) );
	}

	private String createAliasedSource( String inSql, Datasource d ) throws ReportException {
		String name = makeAliasName( inSql, d.getDatabase( ) );
		findOrCreateTableSource( inSql, name, d );
		return name;
	}

	/**
	 * Adds the condition 1=0 to the query so that only the metadata of the result is returned.
	 *  
	 * @param srcSql - THE SQS/SP string
	 * @return Text of the query which returns no rows; procedure calls unchanged
	 */
	static String toNoRowsSql( String srcSql ) {
		// if it is a procedure than we don't need to do anything
		String tmp = srcSql.trim( );
		tmp = tmp.toLowerCase( );
		// Only these exact prefixes, after trimming and lower-casing, count as procedure calls.
		// Such statements are returned unchanged because a WHERE clause cannot be added to them.
		if( tmp.startsWith( "call" ) //$NON-NLS-1$
				|| tmp.startsWith( "exec" ) //$NON-NLS-1$
				|| tmp.startsWith( "{call" ) //$NON-NLS-1$
				|| tmp.startsWith( "{?=call" ) ) { //$NON-NLS-1$
			return srcSql;
		}

		// check SQS and add "WHERE 1=0"
		String SKIP_STRINGS = " (){}[]\"'.\n\r\t"; //$NON-NLS-1$
		// pos is the character offset of the current token in srcSql. Every branch must add the
		// token's exact length, or the substring splices below cut the statement in the wrong
		// place.
		boolean inDoubleQuote = false;
		boolean inSingleQuote = false;
		int curlyDepth = 0;
		int parenDepth = 0;
		int bracketDepth = 0;
		int pos = 0;
		// Delimiters come back as tokens of their own, so quotes and brackets can be counted.
		// Characters such as '.', tab and line breaks are not handled above; they only move pos on
		// by one.
		StringTokenizer st = new StringTokenizer( srcSql, SKIP_STRINGS, true );
		while( st.hasMoreTokens( ) ) {
			String token = st.nextToken( );
			int len = token.length( );
			if( token.equalsIgnoreCase( " " ) ) { //$NON-NLS-1$
				pos += 1;
				continue;
			} else if( token.equalsIgnoreCase( "{" ) ) { //$NON-NLS-1$
				curlyDepth++;
				pos += 1;
				continue;
			} else if( token.equalsIgnoreCase( "}" ) ) { //$NON-NLS-1$
				curlyDepth--;
				pos += 1;
				continue;
			} else if( token.equalsIgnoreCase( "(" ) ) { //$NON-NLS-1$
				parenDepth++;
				pos += 1;
				continue;
			} else if( token.equalsIgnoreCase( ")" ) ) { //$NON-NLS-1$
				parenDepth--;
				pos += 1;
				continue;
			} else if( token.equalsIgnoreCase( "[" ) ) { //$NON-NLS-1$
				bracketDepth++;
				pos += 1;
				continue;
			} else if( token.equalsIgnoreCase( "]" ) ) { //$NON-NLS-1$
				bracketDepth--;
				pos += 1;
				continue;
			} else if( token.equalsIgnoreCase( "\"" ) ) { //$NON-NLS-1$
				inDoubleQuote = !inDoubleQuote;
				pos += 1;
				continue;
			} else if( token.equalsIgnoreCase( "'" ) ) { //$NON-NLS-1$
				inSingleQuote = !inSingleQuote;
				pos += 1;
				continue;
			}
			// Only a keyword outside quotes and outside (), {} and [] counts. A WHERE inside a
			// subquery such as "SELECT a FROM (SELECT b FROM u WHERE c=1) x" is skipped, and that
			// statement gets " WHERE 1=0" appended at the end.
			if( !inDoubleQuote && !inSingleQuote && curlyDepth == 0 && parenDepth == 0 && bracketDepth == 0 ) {
				if( token.equalsIgnoreCase("WHERE") ) { //$NON-NLS-1$
					// The top-level WHERE is replaced so the old condition follows with AND.
					// Example: "SELECT a FROM t WHERE b = 1" becomes "SELECT a FROM t WHERE 1=0
					// AND b = 1".
					return srcSql.substring( 0, pos ) + "WHERE 1=0 AND" + srcSql.substring( pos + len, srcSql.length( ) ); //$NON-NLS-1$
				}
				if( token.equalsIgnoreCase("ORDER") || token.equalsIgnoreCase("HAVING") || token.equalsIgnoreCase("GROUP") ) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					// The clause goes in before the keyword and the keyword is kept. Example:
					// "SELECT a FROM t ORDER BY a" becomes "SELECT a FROM t WHERE 1=0 ORDER BY a".
					return srcSql.substring( 0, pos ) + "WHERE 1=0 " + srcSql.substring( pos, srcSql.length( ) ); //$NON-NLS-1$
				}
			}
			pos += len;
		}
		// No top-level WHERE, ORDER, GROUP or HAVING was found, so the clause is appended at the
		// very end.
		return srcSql + " WHERE 1=0"; //$NON-NLS-1$
	}

	private void buildTableSource( String tableName, Datasource d, String sql, boolean userMetaData )
			throws ReportException {

		final Engine eng = report.getEngine( );

		// execute the query without rows to get only the metadata
		String noRowsSql = DatabaseTables.toNoRowsSql( sql );

		// A temporary "QueryTest" table source runs the no-rows query. It is reused if it already
		// exists; otherwise it is not added to any datasource.
		TableSource ts = getOrCreateQueryTable( "QueryTest", "QueryTest" ); //$NON-NLS-1$ //$NON-NLS-2$

		//Temporarly set SQL statement
		ts.setSql( noRowsSql );
		ts.setDatasource( d );

		try {
			int colCount = 0;
			String[] labelLst = null;
			int[] typeLst = null;
			// With metadata, the query is executed and each column's name and SQL type are read. A
			// column without a name aborts with "ColumnsNoName", which carries the 1-based column
			// index.
			if( userMetaData ) {
				ResultSetMetaData rsm = ts.getResultSet( ).getMetaData( );
				colCount = rsm.getColumnCount( );
				labelLst = new String[colCount];
				typeLst = new int[colCount];
				for( int i = 1; i <= colCount; i++ ) {
					labelLst[i - 1] = rsm.getColumnName( i );
					if( labelLst[i - 1].length( ) == 0 ) {
						throw ReportExceptionFactory.createReportException( "ColumnsNoName", new Object[]{new Integer( i )}, eng.getMsg( ) );
					}
					typeLst[i - 1] = mapSqlTypeToCCType( rsm.getColumnType( i ) );
				}
			} else {
				StringList colsList = new StringList( );
				IntList typesIdx = new IntList( );
				String cName;
				int cType;
				// Without metadata, the columns are gathered from all existing table sources of
				// all datasources. For a name seen more than once, the first type found wins.
				for( int i = 0; i < getDatasourceCount( ); i++ ) {
					Datasource d2 = getDatasource( i );
					for( int j = 0; j < d2.getTableSourceCount( ); j++ ) {
						ts = d2.getTableSource( j );
						for( int k = 0; k < ts.getColumnCount( ); k++ ) {
							cName = ts.getColumnName( k );
							cType = ts.getColumnType( k );
							if( !colsList.contains( cName ) ) {
								colsList.add( cName );
								typesIdx.add( cType );
							}
						}
					}
				}
				colCount = colsList.size( );
				labelLst = colsList.toArray( );
				typeLst = typesIdx.toArray( );
			}

			// adds the table to the table list
			ts = d.createTableSource( tableName, tableName );
			// The new table source keeps the real SQL, not the no-rows form used for the metadata.
			ts.setSql( sql );

			// add the columns found in the metadata
			for( int i = 0; i < colCount; i++ ) {
				ts.addColumn( labelLst[i], typeLst[i] );
			}
			// Fields are moved to the new alias before any other table source is removed, so no
			// field is left pointing at a removed source.
			try {
				// Now update all fields to the new datasource
				report.getEngine( ).getFields( ).changeAllAliases( tableName, d );
			} catch( ReportException e ) {
				// If this fails, remove the new added table from the data source
				try {
					// On failure the new table source is removed again and the original exception
					// is rethrown. A failure during that removal is only logged.
					d.removeTableSource( ts );
				} catch( ReportException e2 ) {
					if( ReportLog.isDetailEnabled( ) ) {
						ReportLog.logDebug( (Object)e2 );
					}
				}
				throw e;
			}

			// After this step the report holds only this one SQL table source. All others are
			// removed, with names compared ignoring case.
			String[] names = getSqlAliasNames( );
			for( int i = 0; i < names.length; i++ ) {
				if( names[i].equalsIgnoreCase( ts.getAlias( ) ) == false ) {
					// remove ALL other table aliases!
					removeSqlSource( names[i] );
				}
			}

		} catch( SQLException se ) {
			throw ReportExceptionFactory.createReportExceptionCause( report.getEngine( ), "SqlError", se.getMessage( ), se.getClass( ).getName( ), se );
		}
	}

	final String makeAliasName( String inSql, Database db ) {

		String sql = inSql;
		int maxLen = db.getMaxAliasNameLength( ) - 2; // 2 for added "_"
		String name;
		if( sql.length( ) > maxLen ) {
			// The tail of the SQL is kept, because a table name usually ends the statement.
			// Example: if the database allows 30 characters, the last 28 are kept, leaving room
			// for a "_" suffix.
			name = sql.substring( sql.length( ) - maxLen );
			int idx = name.lastIndexOf( '.' );
			if( idx != -1 ) {
				name = name.substring( idx + 1 );
			}
		} else {
			name = sql;
			int idx = name.lastIndexOf( '.' );
			if( idx != -1 ) {
				name = name.substring( idx + 1 );
			}
		}

		// Leading underscores and digits are stripped, so "_1orders" becomes "orders". If nothing
		// remains, a name is built from the hash code below.
		while( name.length( ) > 0 && (name.charAt( 0 ) == '_' || (name.charAt( 0 ) >= '0' && name.charAt( 0 ) <= '9')) ) {
			name = name.substring( 1 );
		}

		if( name.length( ) == 0 ) {
			// build a name from the hash code of the SQL
			char[] hash = String.valueOf( inSql.hashCode( ) ).toCharArray( );
			// Each digit is shifted into a letter ('0' becomes 'a', '9' becomes 'j') and a minus
			// sign becomes 'z'. Example: hash code -123 gives "zbcd".
			for( int i = 0; i < hash.length; i++ ) {
				if( hash[i] == '-' ) {
					hash[i] = 'z';
				} else {
					hash[i] += '1';
				}
			}
			// The recursion ends because the hashed name holds only letters, so the stripping
			// above cannot empty it again.
			return makeAliasName( new String( hash ), db );
		}

		boolean changed = false;
		char[] chars = name.toCharArray( );
		for( int i = 0; i < chars.length; i++ ) {
			char ic = chars[i];
			// Every character other than an ASCII letter or digit becomes '_'. Example: "SELECT *
			// FROM t" becomes "SELECT___FROM_t".
			if( (ic >= 'A' && ic <= 'Z') || (ic >= 'a' && ic <= 'z') || (ic >= '0' && ic <= '9') ) {
				continue;
			}
			changed = true;
			chars[i] = '_';
		}

		if( changed ) {
			name = new String( chars );
		}
		// A name that still starts with '_' falls back to the fixed name "tableAlias".
		if( chars.length > 0 && chars[0] == '_' ) {
			name = "tableAlias"; //$NON-NLS-1$
		}

		// Numbered suffixes are built from the name before the reserved-word "_" is added.
		// Example: a reserved "select" becomes "select_", and if that is taken the next try is
		// "select_2".
		String baseName = name;
		if( db.isReservedName( name ) ) {
			name += "_"; //$NON-NLS-1$
		}

		int no = 2;
		// hasSqlSource ignores case, so "Orders" clashes with an existing "orders" and becomes
		// "Orders_2", then "Orders_3", and so on.
		while( hasSqlSource( name ) ) {
			name = baseName + "_" + no++; //$NON-NLS-1$
		}

		return name;
	}

	/**
	 * Adds the SQL statement under the alias name to the tables.
	 * @param sql the SQL query
	 * @param alias the alias name
	 */
	public void addSqlSource( String sql, String alias ) throws ReportException {
		findOrCreateTableSource( sql, alias, getDatasource( 0 ) );
	}

	/**
	 * A new table source is created on every call. The fields are refreshed afterwards so they
	 * include its columns.
	 */
	private TableSource findOrCreateTableSource( String sql, String alias, Datasource datasourceNew ) throws ReportException {
		TableSource ts = null;

		if( report != null && report.getEngine( ) != null ) {
			// if we are being called from the constructor, some objects haven't been set yet, so check
			// to see before we continue.
			ts = datasourceNew.createTableSource( sql, alias );
		}
		// Refresh fields
		report.getEngine( ).getFields( ).refresh( null, 3 );
		return ts;
	}

	/**
	 * Remove any table with the given alias from the report.
	 * @param alias The alias of the table to remove
	 */
	public void removeSqlSource( String alias ) throws ReportException {
		// An unknown alias fails with "InvalidAliasOrTableName" instead of being ignored.
		if( hasSqlSource( alias ) ) {
			removeSqlSourceByAlias( alias );
		} else {
			throw ReportExceptionFactory.createReportException( "InvalidAliasOrTableName", new Object[]{alias}, report.getEngine( ).getMsg( ) );
		}
	}

	/**
	 * This property provides readonly access to a list of the database identifiers of all tables used in
	 * the report.
	 */
	public String[] getSqlSourcesView( ) {
		StringList list = new StringList( );
		for( int i = 0; i < datasources.size( ); i++ ) {
			Datasource d = datasources.get( i );
			for( int j = 0; j < d.getTableSourceCount( ); j++ ) {
				list.add( d.getTableSource( j ).getDatabaseIdentifier( ) );
			}
		}
		return list.toArray( );
	}

	/**
	 * Method returns true if all tables are connected correctly for the current database
	 * 
	 * @return true if all tables are connected correctly for the current database
	 */
	public boolean areAllTablesJoined( ) {
		try {
			if( getDatasourceCount( ) == 0 ) {
				return true;
			}

			// Zero or one table source counts as joined. Otherwise, every table source must end up
			// in the database's joinedTables after linkJoins.
			int sqlMax = countTableSources( );
			if( sqlMax == 1 ) {
				return true;
			}

			Database db = getDatasource( 0 ).getDatabase( );
			db.linkJoins( joins, this, false, false );

			// linkJoins leaves its results in fields of the Database object, so they must be read
			// right after this call.
			return db.joinedTables.size( ) == sqlMax;
		} catch( ReportException e1 ) {
			if( ReportLog.isDetailEnabled( ) ) {
				ReportLog.logDebug( (Object)e1 );
			}
		}
		// If linking the joins fails, the tables are reported as joined.
		return true;
	}

	/**
	 * Method returns true if the joins of the report contain a cycle
	 * 
	 * @return true if the joins of the report contain a cycle
	 */
	public boolean joinsContainCycle( ) {
		try {
			// less than 3 tables or joins can't have a cycle
			int sqlMax = countTableSources( );
			// A cycle needs at least three tables and three joins, so smaller setups skip
			// linkJoins.
			if( sqlMax < 3 || joins.size( ) < 3 ) {
				return false;
			}
			Database db = getDatasource( 0 ).getDatabase( );
			db.linkJoins( joins, this, false, false );

			return db.hasCycle;
		} catch( ReportException e1 ) {
			if( ReportLog.isDetailEnabled( ) ) {
				ReportLog.logDebug( (Object)e1 );
			}
		}
		// If linking the joins fails, a cycle is reported.
		return true;
	}

	final int countTableSources( ) {
		int count = 0;
		for( int i = 0; i < datasources.size( ); i++ ) {
			count += datasources.get( i ).getTableSourceCount( );
		}
		return count;
	}

	final TablesourceList getAllTableSources( ) {
		TablesourceList table = new TablesourceList( );
		for( int i = 0; i < datasources.size( ); i++ ) {
			table.addAll( datasources.get( i ).getTableSources( ) );
		}
		return table;
	}

	/**
	 * This property returns the aliases of the tables used in the report.
	 */
	public String[] getSqlAliasNames( ) {
		StringList list = new StringList( );
		for( int i = 0; i < datasources.size( ); i++ ) {
			Datasource d = datasources.get( i );
			for( int j = 0; j < d.getTableSourceCount( ); j++ ) {
				list.add( d.getTableSource( j ).getAlias( ) );
			}
		}
		return list.toArray( );

	}

	/**
	 * This property returns the number of table sources defined in the report.
	 */
	public int getSqlAliasCount( ) {
		return countTableSources( );
	}

	/**
	 * Returns the column names of the sql-table aliased with alias.
	 * 
	 * @param alias the alias name of a sql-table
	 * @return the column names of the sql-table; NULL if an error occurs or the table don't exists
	 */
	public String[] getColumnNames( String alias ) {
		// Returns null instead of throwing when the alias is unknown.
		try {
			TableSource ts = getTablesource( alias );
			String[] strings = new String[ts.getColumnCount( )];
			for( int i = 0; i < strings.length; i++ ) {
				strings[i] = ts.getColumnName( i );
			}
			return strings;
		} catch( ReportException e ) {
			return null;
		}
	}

	/**
	 * Changes the column names of the sql-table aliased with alias.
	 * 
	 * @param alias the alias to accsess the table
	 * @param names the new column names
	 * @throws ReportException May occurs if the alias is invalid or a removed column is still referenced
	 */
	public void setColumnNames( String alias, String[] names ) throws ReportException {
		TableSource ts = getTablesource( alias );
		// A table without columns gets one column of type 11 per name. 11 is the value type
		// mapSqlTypeToCCType gives character columns.
		if( ts.getColumnCount( ) == 0 ) {
			// add not existing column names
			for( int i = 0; i < names.length; i++ ) {
				ts.addColumn( names[i], 11 );
			}
		} else {
			for( int i = 0; i < ts.getColumnCount( ); i++ ) {
				// The first names.length columns are renamed by position.
				if( i < names.length ) {
					// rename existing columns
					ts.setColumnName( i, names[i] );
				} else {
					// remove not existing column names
					int fieldCount = report.getEngine( ).getFields( ).getDatabaseFieldsCount( );
					for( int j = 0; j < fieldCount; j++ ) {
						DatabaseField field = report.getEngine( ).getFields( ).getDatabaseField( j );
						String compare = field.getShortName( );
						// An existing column without a new name is blocked when any used database
						// field anywhere has the same short name, compared ignoring case. The
						// error lists what refers to it, and renames made before that point are
						// kept.
						if( field.isUsed( ) && compare.equalsIgnoreCase( ts.getColumnName( i ) ) ) {
							// This field is still referenced, so it can't be removed
							String addition = "\n"; //$NON-NLS-1$
							Object[] v = field.getReferenceHolders( );
							for( int k = 0; k < v.length; k++ ) {
								addition += v[k].toString( );
								addition += "\n"; //$NON-NLS-1$
							}
							throw ReportExceptionFactory.createReportException( report.getEngine( ), "refreshColumnReferenced", ts.getColumnName( i ), addition ); //$NON-NLS-1$
						}
					}
					// remove column names; the next column moves to index i only if one was removed
					int count = ts.getColumnCount( );
					ts.removeColumn( ts.getColumnName( i ) );
					if( ts.getColumnCount( ) < count ) {
						i--;
					}
				}
			}
			// add not existing column names
			for( int i = ts.getColumnCount( ); i < names.length; i++ ) {
				// Names beyond the current column count are added as columns of type 11.
				ts.addColumn( names[i], 11 );
			}
		}
		// Refresh fields
		try {
			// A failure while refreshing the fields is ignored, so the column changes stay in
			// place.
			report.getEngine( ).getFields( ).refresh( null, 3 );
		} catch( ReportException re ) {
			// Ignore field refresh problems here
		}
	}

	/**
	 * Set column types with given array for the SQL statement
	 * 
	 * @param alias with which SQL tablesource is working
	 * @param types with this array of field-types all fields will be changed
	 * @throws ReportException if the alias is invalid or the array size does not match the column count
	 */
	public void setColumnTypes( String alias, int[] types ) throws ReportException {
		// Don't change invalid values to value type!
		for( int i = 0; i < types.length; i++ ) {
			// All types are checked before anything changes, so one invalid entry leaves the table
			// untouched.
			switch( types[i] ) {
				case -10:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 14:
				case 15:
					break;
				default:
					throw ExceptionFactory.invalidPropertyException( report.getEngine( ), "types", types[i] );
			}
		}
		// check if some table source data are defined
		TableSource ts = getTablesource( alias );
		if( ts.getColumnCount( ) == 0 ) {
			// no columns
			for( int i = 0; i < types.length; i++ ) {
				// A table without columns gets generated names "col0", "col1", and so on.
				ts.addColumn( "col" + i, types[i] ); //$NON-NLS-1$
			}
		} else if( ts.getColumnCount( ) == types.length ) {
			// Otherwise the array length must equal the column count exactly.
			for( int i = 0; i < types.length; i++ ) {
				ts.setColumnType( i, types[i] );
			}
		} else {
			throw ReportExceptionFactory.createReportException( "wrongArraySize", new Object[]{new Integer( types.length ),
					new Integer( ts.getColumnCount( ) )}, report.getEngine( ).getMsg( ) );
		}
		// Refresh fields
		try {
			report.getEngine( ).getFields( ).refresh( null, 3 );
		} catch( ReportException re ) {
			// Ignore field refresh problems here
		}
	}

	/**
	 * Gets the column types with given array for the SQL statement
	 * 
	 * @param alias with which SQL tablesource is working
	 * @return a int[] with all value types of the SQL-table
	 */
	public int[] getColumnTypes( String alias ) {
		final int[] mSourceFieldTypes;
		try {
			TableSource ts = getTablesource( alias );
			mSourceFieldTypes = new int[ts.getColumnCount( )];
			for( int i = 0; i < mSourceFieldTypes.length; i++ ) {
				mSourceFieldTypes[i] = ts.getColumnType( i );
			}
		} catch( ReportException e1 ) {
			return null;
		}
		return mSourceFieldTypes;
	}

	/**
	 * This method adds a new join to the report.
	 * <p>
	 * The fromTableIdentifier and toTableIdentifier should be identifiers as named using the addSqlSource(sql, id)
	 * function.
	 * 
	 * @param fromTableIdentifier A String identifying the left-most table in the left outer or full outer join
	 * @param fromColumn A String identifying a field from the fromTableIdentifier table
	 * @param toTableIdentifier A String identifying the right-most table in the outer or full outer join
	 * @param toColumn A String identifying a field from the toTableIdentifier table
	 * @param linkType A number indicating the link type of this join
	 *            <br>{@link #EQUAL_JOIN}, {@link #LEFT_OUTER_JOIN}, {@link #RIGHT_OUTER_JOIN},
	 *            {@link #GREATER_JOIN}, {@link #LESSER_JOIN}, {@link #GREATER_OR_EQUAL_JOIN},
	 *            {@link #LESSER_OR_EQUAL_JOIN} or {@link #NOT_EQUAL_JOIN}.
	 *            Any other value is used as join type with an "equals" condition.
	 */
	public void addJoin( String fromTableIdentifier, String fromColumn, String toTableIdentifier, String toColumn,
			int linkType ) throws ReportException {
		int newLinkType;
		int newJoinType;
		switch( linkType ) {
			case LEFT_OUTER_JOIN:
				newLinkType = JOINLINK_EQUALS;
				newJoinType = JOINTYPE_LEFT_OUTER;
				break;
			case RIGHT_OUTER_JOIN:
				newLinkType = JOINLINK_EQUALS;
				newJoinType = JOINTYPE_RIGHT_OUTER;
				break;
			case EQUAL_JOIN:
				newLinkType = JOINLINK_EQUALS;
				newJoinType = JOINTYPE_INNER;
				break;
			case GREATER_JOIN:
				newLinkType = JOINLINK_GREATER_THAN;
				newJoinType = JOINTYPE_INNER;
				break;
			case GREATER_OR_EQUAL_JOIN:
				newLinkType = JOINLINK_GREATER_EQUALS_THAN;
				newJoinType = JOINTYPE_INNER;
				break;
			case LESSER_JOIN:
				newLinkType = JOINLINK_LESS_THAN;
				newJoinType = JOINTYPE_INNER;
				break;
			case LESSER_OR_EQUAL_JOIN:
				newLinkType = JOINLINK_LESS_EQUALS_THAN;
				newJoinType = JOINTYPE_INNER;
				break;
			case NOT_EQUAL_JOIN:
				newLinkType = JOINLINK_NOT_EQUALS;
				newJoinType = JOINTYPE_INNER;
				break;
			// Any other value is passed on as the join type. The JOINTYPE_* values 21 to 24
			// therefore work here, and every other value is rejected by the overload that checks
			// the join type.
			default:
				newLinkType = JOINLINK_EQUALS;
				newJoinType = linkType;
				break;
		}

		addJoin( fromTableIdentifier, fromColumn, toTableIdentifier, toColumn, newJoinType, newLinkType );
	}

	/**
	 * This method adds a new join to the report.
	 * <p>
	 * The fromTableIdentifier and toTableIdentifier should be identifiers as named using the addSqlSource(sql, id)
	 * function.
	 * 
	 * @param fromTableIdentifier A String identifying the left-most table in the left outer or full outer join
	 * @param fromColumn A String identifying a field from the fromTableIdentifier table
	 * @param toTableIdentifier A String identifying the right-most table in the outer or full outer join
	 * @param toColumn A String identifying a field from the toTableIdentifier table
	 * @param joinType A number indicating the Join type
	 *            <br>{@link #JOINTYPE_LEFT_OUTER} A Left Outer Join.
	 *            <br>{@link #JOINTYPE_RIGHT_OUTER} A Right Outer Join.
	 *            <br>{@link #JOINTYPE_FULL_OUTER} A Full Outer Join.
	 *            <br>{@link #JOINTYPE_INNER} An Inner Join.
	 * @param linkType A number indicating the the type of condition this join represents.
	 *            <br>{@link #JOINLINK_EQUALS}Is Equal To
	 *            <br>{@link #JOINLINK_GREATER_THAN} Is Greater Than
	 *            <br>{@link #JOINLINK_LESS_THAN} Is Less Than
	 *            <br>{@link #JOINLINK_GREATER_EQUALS_THAN} Is Greater Than or Equal To
	 *            <br>{@link #JOINLINK_LESS_EQUALS_THAN} Is Less Than or Equal To
	 *            <br>{@link #JOINLINK_NOT_EQUALS} Is Not Equal To
	 */
	public Join addJoin( String fromTableIdentifier, String fromColumn, String toTableIdentifier, String toColumn,
			int joinType, int linkType ) throws ReportException {
		if( fromTableIdentifier == null || fromTableIdentifier.length( ) <= 0 || toTableIdentifier == null ||
				toTableIdentifier.length( ) <= 0 || fromColumn == null || fromColumn.length( ) <= 0 || toColumn == null ||
				toColumn.length( ) <= 0 || fromTableIdentifier.equals( toTableIdentifier ) ) {
			throw ReportExceptionFactory.createReportException( report.getEngine( ), "invalidJoin", fromTableIdentifier + "." + fromColumn + "->" + toTableIdentifier + "." + toColumn ); //$NON-NLS-1$ //$NON-NLS-2$
		}
		TableSource firstTable = getTablesource( fromTableIdentifier );
		DatabaseField firstField = firstTable.getDatabaseField( fromColumn );
		TableSource secondTable = getTablesource( toTableIdentifier );
		DatabaseField secondField = secondTable.getDatabaseField( toColumn );
		return addJoin( firstTable, firstField, secondTable, secondField, joinType, linkType );
	}

	/**
	 * This method adds a new join to the report. If a join between the two table sources exists already,
	 * the condition is added to it.
	 *
	 * @param fromTableSource A {@link TableSource TableSource} the left-most table in the left outer or full outer join
	 * @param fromColumn A {@link DatabaseField DatabaseField} a field from the fromTableSource table
	 * @param toTableSource A {@link TableSource TableSource} the right-most table in the outer or full outer join
	 * @param toColumn A {@link DatabaseField DatabaseField} a field from the toTableSource table
	 * @param joinType A number indicating the Join type
	 *            <br>{@link #JOINTYPE_LEFT_OUTER} A Left Outer Join.
	 *            <br>{@link #JOINTYPE_RIGHT_OUTER} A Right Outer Join.
	 *            <br>{@link #JOINTYPE_FULL_OUTER} A Full Outer Join.
	 *            <br>{@link #JOINTYPE_INNER} An Inner Join.
	 * @param linkType A number indicating the the type of condition this join represents.
	 *            <br>{@link #JOINLINK_EQUALS}Is Equal To
	 *            <br>{@link #JOINLINK_GREATER_THAN} Is Greater Than
	 *            <br>{@link #JOINLINK_LESS_THAN} Is Less Than
	 *            <br>{@link #JOINLINK_GREATER_EQUALS_THAN} Is Greater Than or Equal To
	 *            <br>{@link #JOINLINK_LESS_EQUALS_THAN} Is Less Than or Equal To
	 *            <br>{@link #JOINLINK_NOT_EQUALS} Is Not Equal To
	 */
	public Join addJoin( TableSource fromTableSource, DatabaseField fromColumn, TableSource toTableSource,
			DatabaseField toColumn, int joinType, int linkType ) throws ReportException {
		switch( joinType ) {
			case JOINTYPE_INNER:
			case JOINTYPE_RIGHT_OUTER:
			case JOINTYPE_LEFT_OUTER:
			case JOINTYPE_FULL_OUTER:
				break;
			default:
				throw ExceptionFactory.invalidPropertyException( report.getEngine( ), "joinType", joinType ); //$NON-NLS-1$ 
		}
		switch( linkType ) {
			case JOINLINK_EQUALS:
			case JOINLINK_GREATER_THAN:
			case JOINLINK_GREATER_EQUALS_THAN:
			case JOINLINK_LESS_THAN:
			case JOINLINK_LESS_EQUALS_THAN:
			case JOINLINK_NOT_EQUALS:
				break;
			default:
				throw ExceptionFactory.invalidPropertyException( report.getEngine( ), "linkType", linkType ); //$NON-NLS-1$
		}

		// Both fields must belong to the table source they are passed with, and a table cannot be
		// joined to itself.
		if( fromTableSource == null || toTableSource == null || fromTableSource == toTableSource || fromColumn == null ||
				toColumn == null || fromColumn.tableSource != fromTableSource || toColumn.tableSource != toTableSource ) {
			throw ReportExceptionFactory.createReportException( report.getEngine( ), "invalidJoin", fromColumn + "->" +
					toColumn );
		}
		int i;
		// search for existing join of source and target table
		for( i = 0; i < joins.size( ); i++ ) {
			// Joins have a direction. A join from B to A is not found when A to B is added, and
			// stays a separate join.
			Join existing = joins.getJoin( i );
			if( existing.getSourceTableSource( ) == fromTableSource && existing.getTargetTableSource( ) == toTableSource ) {
				// this is the join, which should contain the new condition
				DatabaseField[] sourceColumns = existing.getConditionSourceFields( );
				DatabaseField[] targetColumns = existing.getConditionTargetFields( );
				for( int j = 0; j < sourceColumns.length; j++ ) {
					// The same pair of fields may appear only once within one join. Condition
					// source and target arrays are parallel, indexed by j.
					if( sourceColumns[j] == fromColumn && targetColumns[j] == toColumn ) {
						// the condition does exist yet
						throw ExceptionFactory.joinAlreadyExistsException( report.getEngine( ), fromColumn.getName( ),
								toColumn.getName( ) );
					}
				}
				// condition does not exist yet
				existing.addCondition( fromColumn, toColumn, linkType );
				// A new condition also sets the join type of the whole join, so it changes how all
				// its existing conditions are joined.
				existing.setJoinType( joinType );
				return existing;
			}
		}

		// this is a new join
		Join newJoin = new Join( report, joinType, fromTableSource, toTableSource );
		newJoin.addCondition( fromColumn, toColumn, linkType );
		joins.add( newJoin );
		return newJoin;
	}

	/**
	 * This method is used to remove an existing link between 2 SQL statements.
	 * <p>
	 * The fromTableIdentifier and toTableIdentifier should be identifiers as named using the addSqlSource(sql, id)
	 * function.
	 * 
	 * @param fromTableIdentifier A String identifying the left-most table in the left outer or full outer join
	 * @param fromColumn          A String identifying a field from the fromTableIdentifier table
	 * @param toTableIdentifier   A String identifying the right-most table in the outer or full outer join
	 * @param toColumn            A String identifying a field from the toTableIdentifier table
 	 * <p>
	 * <p><b>*Note</b> currently if a join for the fields provided does not exist, then that join is ignored.
	 */
	public void removeJoin( String fromTableIdentifier, String fromColumn, String toTableIdentifier, String toColumn )
			throws ReportException {
		if( fromTableIdentifier == null || fromTableIdentifier.length( ) <= 0 || toTableIdentifier == null ||
				toTableIdentifier.length( ) <= 0 || fromTableIdentifier.equals( toTableIdentifier ) || fromColumn == null ||
				fromColumn.length( ) <= 0 || toColumn == null || toColumn.length( ) <= 0 ) {
			throw ReportExceptionFactory.createReportException( report.getEngine( ), "invalidJoin", fromTableIdentifier + "." + fromColumn + "->" + toTableIdentifier + "." + toColumn ); //$NON-NLS-1$ //$NON-NLS-2$
		}
		TableSource firstTable = getTablesource( fromTableIdentifier );
		DatabaseField firstField = firstTable.getDatabaseField( fromColumn );
		TableSource secondTable = getTablesource( toTableIdentifier );
		DatabaseField secondField = secondTable.getDatabaseField( toColumn );
		removeJoin( firstTable, firstField, secondTable, secondField );
	}

	/**
	 * This method is used to remove an existing link between 2 SQL statements.
	 */
	public void removeJoin(	TableSource fromTableSource, DatabaseField fromColumn, TableSource toTableSource, DatabaseField toColumn ) {
		if( joins != null ) {
			if( fromTableSource == null ) {
				throw ExceptionFactory.invalidArgumentValueException( report.getEngine( ), null, "fromTableSource" );
			}
			if( toTableSource == null ) {
				throw ExceptionFactory.invalidArgumentValueException( report.getEngine( ), null, "toTableSource" );
			}
			if( fromTableSource == toTableSource ) {
				throw ExceptionFactory.invalidArgumentValueException( report.getEngine( ), "is same as fromTableSource",
						"toTableSource" );
			}
			if( fromColumn == null) {
				throw ExceptionFactory.invalidArgumentValueException( report.getEngine( ), null, "fromColumn" );
			}
			if( toColumn == null ) {
				throw ExceptionFactory.invalidArgumentValueException( report.getEngine( ), null, "toColumn" );
			}
			if( fromColumn.tableSource != fromTableSource ) {
				throw ExceptionFactory.invalidArgumentValueException( report.getEngine( ), "is not fromTableSource",
						"fromColumn" );
			}
			if( toColumn.tableSource != toTableSource ) {
				throw ExceptionFactory.invalidArgumentValueException( report.getEngine( ), "is not toTableSource", "toColumn" );
			}

			for( int i = 0; i < joins.size( ); i++ ) {
				Join existing = joins.getJoin( i );
				if( existing.getSourceTableSource( ) == fromTableSource && existing.getTargetTableSource( ) == toTableSource ) {
					DatabaseField[] fromColumns = existing.getConditionSourceFields( );
					DatabaseField[] toColumns = existing.getConditionTargetFields( );
					for( int j = 0; j < fromColumns.length; j++ ) {
						if( fromColumns[j] == fromColumn && toColumns[j] == toColumn ) {
							// Removing the only condition of a join removes the whole join. When
							// no join or condition matches, nothing happens.
							if( fromColumns.length == 1 ) {
								// last condition, remove the whole join
								joins.removeAt( i );
								return;
							}
							existing.removeCondition( j );
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Returns a list with one entry for each join condition, in the form
	 * "sourceAlias.sourceColumn operator targetAlias.targetColumn".
	 */
	public Vector getJoinsView( ) {
		StringList list = new StringList( );
		if( joins != null ) {
			for( int i = 0; i < joins.size( ); i++ ) {
				Join join = joins.getJoin( i );
				for( int j = 0; j < join.getConditionCount( ); j++ ) {
					// Example entry: "A.id =(+) B.id" for a left outer join on equal ids.
					list.add( join.getSourceAlias( ) + "." + join.getConditionSourceColumn( j ) + " " + getLinkOperator( join, j ) + " " + join.getTargetAlias( ) + "." + join.getConditionTargetColumn( j ) );
				}
			}
		}
		return list.toVector( );
	}

	/**
	 * Returns the joins of the report.
	 */
	public Vector getJoinsEntries( ) {
		if( joins == null ) {
			return new Vector( );
		}
		return ((JoinList)joins.clone( )).toVector( );
	}

	private static String getLinkOperator( Join join, int j ) {
		switch( join.getConditionLinkType( j ) ) {
			case JOINLINK_EQUALS: {
				// The (+) outer-join markers are shown only for equality links. Other operators
				// and full outer joins show no join type.
				if( join.getJoinType( ) == JOINTYPE_LEFT_OUTER ) {
					return "=(+)"; //$NON-NLS-1$
				}
				if( join.getJoinType( ) == JOINTYPE_RIGHT_OUTER ) {
					return "(+)="; //$NON-NLS-1$
				}
				return "=";
			}
			case JOINLINK_GREATER_THAN: {
				return ">";
			}
			case JOINLINK_GREATER_EQUALS_THAN: {
				return ">="; //$NON-NLS-1$
			}
			case JOINLINK_LESS_THAN: {
				return "<";
			}
			case JOINLINK_LESS_EQUALS_THAN: {
				return "<="; //$NON-NLS-1$
			}
			case JOINLINK_NOT_EQUALS: {
				return "!="; //$NON-NLS-1$
			}
		}
		return "??"; //$NON-NLS-1$
	}

	/**
	 * Reads the database information from the query file at the given URL.
	 */
	public void readDbFromQuery( URL url ) throws ReportException {
		reader = new QueryFileParser2( this, url );
		report.summaryFields = reader.withSummaryFields( report.summaryFields );
		report.sqlFields = reader.withSqlFields( report.sqlFields );
		queryInfo = reader.getColumnRefs( );
		String selection = reader.getWhereClause( );
		// Only a non-empty WHERE clause replaces the record selection formula. Value type 8 is the
		// code mapSqlTypeToCCType gives BIT and BOOLEAN columns.
		if( selection != null && selection.length( ) > 0 ) {
			report.recordFormula = new FormulaField( report );
			report.recordFormula.setFormula( selection );
			report.recordFormula.formulaType = 1001;
			report.recordFormula.syntax = 1;
			report.recordFormula.valueType = 8;
			report.recordFormula.name = "Record_Selection";
		}
		report.formulaOptions = reader.addSelection( report.formulaOptions );
	}

	/**
	 * Maps the sql type to a value type
	 * @param sqlType an int sql type from {@link Types}
	 * @return the value type or -1 if the sql type can't be mapped
	 */
	public static int mapSqlTypeToCCType( int sqlType ) {
		int type;

		switch( sqlType ) {
			case -150:
			case Types.NULL:
			case Types.DATALINK:
			case Types.OTHER:
			case Types.JAVA_OBJECT:
			case Types.DISTINCT:
			case Types.STRUCT:
			case Types.ARRAY:
			case Types.REF:
				type = 14;
				break;
			case Types.LONGNVARCHAR:
			case Types.NCHAR:
			case -11:
			case -10:
			case Types.NVARCHAR:
			case Types.ROWID:
			case Types.LONGVARCHAR:
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.CLOB:
			case Types.NCLOB:
				type = 11;
				break;
			case Types.BIT:
			case Types.BOOLEAN:
				type = 8;
				break;
			case Types.TINYINT:
			case Types.BIGINT:
			case Types.NUMERIC:
			case Types.DECIMAL:
			case Types.INTEGER:
			case Types.SMALLINT:
			case Types.FLOAT:
			case Types.REAL:
			case Types.DOUBLE:
				type = 6;
				break;
			case Types.LONGVARBINARY:
			case Types.VARBINARY:
			case Types.BINARY:
			case Types.BLOB:
				type = 14;
				break;
			case Types.DATE:
				type = 9;
				break;
			case Types.TIME:
				type = 10;
				break;
			case Types.TIMESTAMP:
				type = 15;
				break;
			default:
				if( ReportLog.isInfoEnabled( ) ) {
					ReportLog.logMessage( (Object)("Mapping from sql column type " + sqlType + " to cc value type failed.") ); //$NON-NLS-1$//$NON-NLS-2$
				}
				// -1 marks an SQL type that cannot be mapped. It is logged and returned as is.
				type = -1;
				break;
		}
		if( type != -1 && ReportLog.isInfoEnabled( ) ) {
			ReportLog.logMessage( (Object)("mapSqlTypeToCCType(" + sqlType + ")=" + type) ); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return type;
	}

	/**
	 * Gets the {@link Database} from the first {@link Datasource}
	 * @return the {@link Database} or null if there is no Datasource
	 */
	public Database getDatabase( ) {
		if( getDatasourceCount( ) == 0 ) {
			return null;
		}
		return getDatasource( 0 ).getDatabase( );
	}

	final void writeXml( PrintWriter writer, int level ) {
		String padL = XmlUtil.indent( level );
		level++;

		StringBuffer buffer = new StringBuffer( );

		// The datasources are written into the buffer before the opening Database tag. The whole
		// buffer is printed in one call at the end.
		for( int i = 0; i < datasources.size( ); i++ ) {
			datasources.get( i ).writeXml( buffer, level );
		}
		//Write all Join entries
		buffer.append( padL + "<" + "Database" + ">" + "\n" );
		padL = XmlUtil.indent( level );
		if( joins != null ) {
			for( int i = 0; i < joins.size( ); i++ ) {
				Join join = joins.getJoin( i );
				buffer.append( '\n' );
				buffer.append( padL );
				buffer.append( "<Join from=\"" + join.getSourceAlias( ) + "\" to=\"" +
						join.getTargetAlias( ) + "\" type=\"" + joinTypeCode( join.getJoinType( ) ) + "\">" );
				level++;
				String padLEntry = XmlUtil.indent( level );
				for( int j = 0; j < join.getConditionCount( ); j++ ) {
					buffer.append( '\n' );
					buffer.append( padLEntry );
					buffer.append( "<Link from=\"" + join.getConditionSourceColumn( j ) + "\" to=\"" +
							join.getConditionTargetColumn( j ) + "\" type=\"" + linkTypeCode( join.getConditionLinkType( j ) ) + "\"/>" );
				}
				level--;
				padLEntry = XmlUtil.indent( level );
				buffer.append( '\n' );
				buffer.append( padLEntry );
				buffer.append( "</Join>" );
				buffer.append( '\n' );
			}
		}
		if( queryChanges != null ) {
			// bit mask of the query change flags
			int m = 0;
			// Flag i becomes bit 2^i. Example: flags true, false, true, false, false, false give
			// mask 5 (1 + 4).
			if( queryChangeMask[0] ) {
				m++;
			}
			if( queryChangeMask[1] ) {
				m += 2;
			}
			if( queryChangeMask[2] ) {
				m += 4;
			}
			if( queryChangeMask[3] ) {
				m += 8;
			}
			if( queryChangeMask[4] ) {
				m += 16;
			}
			if( queryChangeMask[5] ) {
				m += 32;
			}

			buffer.append( padL + "<" + "QueryChanges" + XmlUtil.attributeXml( "mask", XmlUtil.intToString( m ) ) + XmlUtil.attributeXml( "count", XmlUtil.intToString( queryChanges.length ) ) + ">" + "\n" );
			level++;
			for( int i = 0; i < queryChanges.length; i++ ) {
				if( queryChanges[i] != null ) {
					XmlUtil.appendAttributeElement( buffer, level, "queryChange", queryChanges[i] );
				} else {
					// A null entry is written as the literal text "null", so the count attribute
					// still matches the number of elements.
					XmlUtil.appendAttributeElement( buffer, level, "queryChange", "null" );
				}
			}
			level--;
			padL = XmlUtil.indent( level );
			buffer.append( padL + "<" + "/" + "QueryChanges" + ">" + "\n" );
		}
		level--;
		padL = XmlUtil.indent( level );
		buffer.append( padL + "<" + "/" + "Database" + ">" + "\n" );
		writer.print( buffer );
	}

	final void loadFromProperties( Properties prop, ReportReader xmlReader, int major, int minor ) {

		// Only files up to version 5.3 keep the connection in these properties. Newer files return
		// here without any change.
		if( major > 5 || (major == 5 && minor > 3) ) {
			return;
		}

		String tmp = ""; //$NON-NLS-1$

		String host = prop.getProperty( "host", tmp ); //$NON-NLS-1$
		String database = prop.getProperty( "catalog", tmp ); //$NON-NLS-1$
		String user = prop.getProperty( "user", tmp ); //$NON-NLS-1$
		String password = prop.getProperty( "password", tmp ); //$NON-NLS-1$

		// A stored password means it was saved, so savePassword is turned on. If decoding fails,
		// the error is logged and the undecoded value is used.
		if( password != null && password.length( ) != 0 ) {
			savePassword = true;
			try {
				password = ReportLog.decodeValue( password );
			} catch( Exception e ) {
				xmlReader.logException( e );
			}
		}
		String schema = prop.getProperty( "schema", null ); //$NON-NLS-1$

		String dll = prop.getProperty( "dll", tmp ); //$NON-NLS-1$
		xmlReader.getIntProperty( prop, "type", 0 ); //$NON-NLS-1$
		try {
			// the default object is returned if the property is missing
			if( major == 5 && minor == 3 ) {
				// The identity test tells a missing property (the default object tmp itself) from
				// one that is present but empty. A 5.3 file without dll and host creates no
				// datasource.
				if( dll == tmp && host == tmp ) {
					return;
				}
			}
			// A failure to create the datasource is ignored, and loading goes on without it.
			createDatasource( dll, host, schema, database, user, password );
		} catch( ReportException e ) {
			//Nothing
		}
	}

	/**
	 * Returns a string array that contains all columns names, independent of the table.
	 * 
	 * @return a String[] with all columns names used in this report
	 */
	public String[] getAllAvailableColumns( ) {
		StringList list = new StringList( );

		String[] aliases = getSqlAliasNames( );
		for( int i = 0; i < aliases.length; i++ ) {
			String[] colNames = getColumnNames( aliases[i] );
			for( int j = 0; j < colNames.length; j++ ) {
				list.add( colNames[j] );
			}
		}

		return list.toArray( );
	}

	// ************************************************************
	// * Convert from various type codes to string values
	// ************************************************************
	private static String joinTypeCode( int joinType ) {
		// Unknown join types are written as "inn", so they are read back as inner joins.
		switch( joinType ) {
			case JOINTYPE_INNER:
				return "inn";
			case JOINTYPE_FULL_OUTER:
				return "foj";
			case JOINTYPE_LEFT_OUTER:
				return "loj";
			case JOINTYPE_RIGHT_OUTER:
				return "roj";
			default:
				return "inn";
		}
	}

	/**
	 * The codes are compared ignoring case, and anything unknown becomes an inner join.
	 */
	static int parseJoinType( String t ) {
		if( t.equalsIgnoreCase( "inn" ) ) {
			return JOINTYPE_INNER;
		}
		if( t.equalsIgnoreCase( "foj" ) ) {
			return JOINTYPE_FULL_OUTER;
		}
		if( t.equalsIgnoreCase( "loj" ) ) {
			return JOINTYPE_LEFT_OUTER;
		}
		if( t.equalsIgnoreCase( "roj" ) ) {
			return JOINTYPE_RIGHT_OUTER;
		}
		return JOINTYPE_INNER;
	}

	private static String linkTypeCode( int linkType ) {
		switch( linkType ) {
			case JOINLINK_EQUALS:
				return "eq";
			case JOINLINK_GREATER_THAN:
				return "gt";
			case JOINLINK_GREATER_EQUALS_THAN:
				return "ge";
			case JOINLINK_LESS_THAN:
				return "lt";
			case JOINLINK_LESS_EQUALS_THAN:
				return "le";
			case JOINLINK_NOT_EQUALS:
				return "ne";

			default:
				return "eq";
		}
	}

	/**
	 * Unlike parseJoinType, the codes are compared with case. Anything unknown becomes an equals
	 * link.
	 */
	static int parseLinkType( String t ) {
		if( t.equals( "eq" ) ) {
			return JOINLINK_EQUALS;
		}
		if( t.equals( "gt" ) ) {
			return JOINLINK_GREATER_THAN;
		}
		if( t.equals( "ge" ) ) {
			return JOINLINK_GREATER_EQUALS_THAN;
		}
		if( t.equals( "lt" ) ) {
			return JOINLINK_LESS_THAN;
		}
		if( t.equals( "le" ) ) {
			return JOINLINK_LESS_EQUALS_THAN;
		}
		if( t.equals( "ne" ) ) {
			return JOINLINK_NOT_EQUALS;
		}
		return JOINLINK_EQUALS;
	}

	/**
	 * Get a TableSource from all datasources by alias name. If not found case sensitive, the alias
	 * is compared ignoring case for databases which use lower case quoting.
	 * @param alias the name of the TableSource (formerly called alias)
	 * @return the TableSource with the alias name
	 * @throws ReportException if TableSource not exists in datasources
	 */
	public TableSource getTablesource( String alias ) throws ReportException {
		// A null or empty alias fails with the same error code, -1058, as an alias that was not
		// found.
		if( alias == null || alias.length( ) == 0 ) {
			throw new ReportException( "There is no table source defined with alias \"" + alias + "\"", -1058 ); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// First we go trough all table sources and compare the alias names with case
		// sensitive
		for( int i = 0; i < datasources.size( ); i++ ) {
			Datasource ds = datasources.get( i );
			for( int j = 0; j < ds.getTableSourceCount( ); j++ ) {
				TableSource fsd = ds.getTableSource( j );
				if( fsd.getAlias( ).equals( alias ) ) {
					return fsd;
				}
			}
		}
		// Now compare ignoring case for databases which use lower case quoting
		for( int i = 0; i < datasources.size( ); i++ ) {
			Datasource ds = datasources.get( i );
			// The search ignoring case only runs for datasources whose database uses lower case
			// quoting. Elsewhere, an alias that differs only in case is not found.
			boolean c = ds.getDatabase( ).isUseQuoteLowerCase( );
			for( int j = 0; c && j < ds.getTableSourceCount( ); j++ ) {
				TableSource fsd = ds.getTableSource( j );
				// we compare ignoring case.
				if( fsd.getAlias( ).equalsIgnoreCase( alias ) ) {
					return fsd;
				}
			}
		}
		throw new ReportException( "There is no table source defined with alias \"" + alias + "\"", -1058 ); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Checks if the alias honor a TableSource
	 * @param alias the name of the TableSource formerly called alias
	 * @return true if the alias name honor a TableSource
	 */
	final boolean hasSqlSource( String alias ) {
		for( int i = 0; i < datasources.size( ); i++ ) {
			Datasource ds = datasources.get( i );
			for( int j = 0; j < ds.getTableSourceCount( ); j++ ) {
				TableSource fsd = ds.getTableSource( j );
				// Unlike getTablesource, this always ignores case. It can therefore return true
				// for an alias that getTablesource rejects.
				if( fsd.getAlias( ).equalsIgnoreCase( alias ) ) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Removes a TableSource from all datasources by alias name (formerly called alias).
	 * @param alias the name of the TableSource
	 * @throws ReportException If the TableSource can't be removed
	 */
	private void removeSqlSourceByAlias( String alias ) throws ReportException {
		for( int i = 0; i < datasources.size( ); i++ ) {
			final Datasource ds = datasources.get( i );
			for( int j = 0; j < ds.getTableSourceCount( ); j++ ) {
				final TableSource fsd = ds.getTableSource( j );
				if( fsd.getAlias( ).equalsIgnoreCase( alias ) ) {
					// Only the first match is removed, with names compared ignoring case.
					ds.removeTableSource( fsd );
					return;
				}
			}
		}
	}

	/**
	 * Adds a datasource to report.
	 * If inside the report already SQL entries are defined, the datasource will not be added
	 * @param source the new datasource
	 */
	final void addDatasource( Datasource source ) throws ReportException {
		// is there a SQL Command for this report?
		if( report.sqlFields != null && report.sqlFields.length > 0 && datasources.size( ) > 0 ) {
			// Report is CommandBased
			if( datasources.size( ) != 1 || ((Datasource)datasources.getElement( 0 )).getDll( ).length( ) == 0 ) {
				// A report with SQL fields and existing datasources accepts another one only when
				// there is exactly one datasource and it has a DLL.
				throw ReportExceptionFactory.createReportException( report.getEngine( ), "deleteSQLs" );
			}
		}
		datasources.add( source );
	}

	/**
	 * Removes a datasource from the report. The datasource have to be empty of TableSources!
	 * @param datasource to be removed
	 * @throws ReportException if the datasource has some TableSources
	 */
	public void removeDatasource( Datasource datasource ) throws ReportException {
		// datasource can be removed only if there are no table sources in it
		if( datasource.getTableSourceCount( ) == 0 ) {
			// Only a datasource without table sources can be removed.
			datasources.remove( datasource );
		} else {
			throw ReportExceptionFactory.createReportException( report.getEngine( ), "connectionUsed");
		}
	}

	/**
	 * Returns the Datasource with the given index.
	 * <p>
	 * If no Datasource exists and index is 0, one with an empty parameter set is created.
	 * 
	 * @param index - 0 for JDBC reports
	 */
	public Datasource getDatasource( int index ) {
		// Asking for index 0 with no datasource creates an empty one as a side effect. Getters
		// that must not do that check getDatasourceCount() first.
		if( index == 0 && datasources.size( ) == 0 ) {
			try {
				createDatasource( "", "", "", "", "", "" );
			} catch( ReportException ignore ) {
			}
		}
		return datasources.get( index );
	}

	/**
	 * @return the count of used {@link Datasource}
	 */
	public int getDatasourceCount( ) {
		return datasources.size( );
	}

	/**
	 * If the SQL statement is already set, the statement will just replaced.
	 * Else a new TableSource is built from the statement.
	 */
	private void setSqlStatement( final String sqlStatement, final String tableName, Datasource d, boolean useMetaData )
			throws ReportException {
		// When the first table source already has SQL, only its SQL is replaced and refreshed.
		// tableName and useMetaData are not used then, and the engine state is not checked.
		if( d.getTableSourceCount( ) >= 1 ) {
			TableSource ts = d.getTableSource( 0 );
			// if TableSource for this datasource available and SQL set?
			if( ts.getSql( ) != null && ts.getSql( ).length( ) != 0 ) { //$NON-NLS-1$
				// change SQL
				ts.setSql( sqlStatement );
				try {
					ts.refresh( );
					return;
				} catch( SQLException sqe ) {
					if( ReportLog.isDetailEnabled( ) ) {
						ReportLog.logDebug( (Object)"Set SQL not successful" ); //$NON-NLS-1$
						ReportLog.logDebug( (Object)sqe );
					}
					throw ReportExceptionFactory.createWrapException( d.getEngine( ), sqe );
				}
			}
		}

		// From here a new table source is built, and any Throwable is wrapped in a
		// ReportException.
		final Engine engine = report.getEngine( );
		engine.checkState( );

		try {
			if( ReportLog.isInfoEnabled( ) ) {
				ReportLog.logMessage( (Object)("Set SQL statement: " + sqlStatement) );
			}
			buildTableSource( tableName, d, sqlStatement, useMetaData );
			if( ReportLog.isLogData( ) && !report.isBusy( ) ) {
				ReportLog.writeEngineDump( report.getEngine( ), "_afterSetSQL_" );
			}
		} catch( Throwable sqe ) {
			if( ReportLog.isDetailEnabled( ) ) {
				ReportLog.logDebug( (Object)"Set SQL not successful" ); //$NON-NLS-1$
				ReportLog.logDebug( (Object)sqe );
			}
			throw ReportExceptionFactory.createWrapException( engine, sqe );
		}
	}

	/**
	 * Sets a sql statement to the first datasource
	 * @param sql The sql statement
	 * @param useMetaData true: the column labels and column types are based on the metadata of the Query.
	 * 			False gathers the columns from the other TableSource objects.
	 */
	final void setSqlForFirst( final String sql, final String tableName, boolean useMetaData ) throws ReportException {
		setSqlStatement( sql, tableName, getDatasource( 0 ), useMetaData );
	}

	/**
	 * Returns the table source with the given alias if it exists, else creates a new one that is not
	 * added to any datasource.
	 */
	final TableSource getOrCreateQueryTable( String io, String alias ) {
		TableSource dummy = null;
		try {
			// A lookup failure is ignored, and a new table source that is not in any datasource is
			// returned instead.
			if( hasSqlSource( alias ) ) {
				dummy = getTablesource( alias );
			}
		} catch( ReportException ex ) {
		}
		if( dummy == null ) {
			dummy = new TableSource( report.getEngine( ) );
			dummy.parseDatabaseIdentifier( io );
			dummy.setAliasUnchecked( alias );
		}
		return dummy;
	}

	/**
	 * Creates a {@link Datasource} and adds it. If there is only a first datasource without a DLL,
	 * this one is set up instead.
	 * 
	 * @param drv the DLL of the datasource
	 */
	public Datasource createDatasource( String drv, String host, String schema, String cat, String user, String pass )
			throws ReportException {
		// A single datasource without a DLL is the empty one made by getDatasource(0). It is
		// filled in instead of adding a second one. The size check runs first, so the call from
		// getDatasource(0) on an empty list creates a new datasource instead of recursing.
		if( datasources.size( ) == 1 &&
				getDatasource( 0 ).getDll( ).length( ) == 0 ) {
			final Datasource datasource = getDatasource( 0 );
			// setup the first datasource
			datasource.setDll( drv );
			datasource.setHost( host );
			datasource.setSchema( schema );
			// The schema and catalog given here are not marked as explicitly set.
			datasource.schemaSet = false;
			datasource.setCatalog( cat );
			datasource.catalogSet = false;
			datasource.setUsername( user );
			datasource.setPassword( pass );
			return datasource;
		}
		final Datasource datasource = new Datasource( drv, host, schema, cat, user, pass, report.getEngine( ) );
		addDatasource( datasource );
		return datasource;
	}

	/**
	 * Creates a {@link Datasource} and adds it. If the first datasource has no DLL,
	 * this one is set up instead.
	 *
	 * @param drv the DLL of the datasource
	 */
	public Datasource createDatasource( String drv, String url, String user, String pass ) throws ReportException {
		// getDatasource(0) creates an empty first datasource if none exists. A first datasource
		// with an empty DLL is reused, however many others exist.
		if( getDatasource( 0 ).getDll( ).length( ) == 0 ) {
			final Datasource datasource = getDatasource( 0 );
			// setup the first datasource
			datasource.setDll( drv );
			datasource.setUrl( url );
			datasource.setUsername( user );
			datasource.setPassword( pass );
			return datasource;
		}
		final Datasource datasource = new Datasource( drv, url, user, pass, report.getEngine( ) );
		addDatasource( datasource );
		return datasource;
	}

	/**
	 * Creates a {@link Datasource} and adds it. If the first datasource has no DLL,
	 * this one is set up instead.
	 *
	 * @param configName identifier of data source configuration
	 */
	public Datasource createDatasource( String configName ) throws ReportException {
		// An unknown configuration name fails before any datasource is created or changed.
		if( !DataSourceConfigurationManager.exists( configName )) {
			throw new ReportException( configName + " does not exists", 12345);
		}
		if( getDatasource( 0 ).getDll( ).length( ) == 0 ) {
			final Datasource datasource = getDatasource( 0 );
			datasource.setup( configName );
			return datasource;
		}
		final Datasource datasource = new Datasource( configName, report.getEngine( ) );
		addDatasource( datasource );
		return datasource;
	}

	/**
	 * Appends the conditions of a join, connected with "AND", to the buffer.
	 * 
	 * @param join   the join
	 * @param buffer append the join conditions to this buffer, if <b>null</b> a new buffer will be created
	 */
	static void appendJoinConditions( Join join, StringBuffer buffer ) {
		if( buffer == null ) {
			buffer = new StringBuffer( );
		}
		// check all conditions and create iStatement for the filed
		for( int j = 0; j < join.getConditionCount( ); j++ ) {
			StringBuffer iBuffer = new StringBuffer( );
			// create iStatement
			iBuffer.append( '(' );
			iBuffer.append( '{' );
			iBuffer.append( join.getSourceAlias( ) );
			iBuffer.append( '.' );
			iBuffer.append( join.getConditionSourceColumn( j ) );
			iBuffer.append( '}' );
			// append type of condition
			switch( join.getConditionLinkType( j ) ) {
				case JOINLINK_EQUALS:
					// Is Equal To
					iBuffer.append( " = " ); //$NON-NLS-1$
					break;
				case JOINLINK_GREATER_THAN:
					// Is Greater Than
					iBuffer.append( " > " ); //$NON-NLS-1$
					break;
				case JOINLINK_GREATER_EQUALS_THAN:
					// Is Greater Than or Equal To
					iBuffer.append( " >= " ); //$NON-NLS-1$
					break;
				case JOINLINK_LESS_THAN:
					// Is Less Than
					iBuffer.append( " < " ); //$NON-NLS-1$
					break;
				case JOINLINK_LESS_EQUALS_THAN:
					// Is Less Than or Equal To
					iBuffer.append( " <= " ); //$NON-NLS-1$
					break;
				case JOINLINK_NOT_EQUALS:
					// Is Not Equal To
					iBuffer.append( " <> " ); //$NON-NLS-1$
					break;
			}

			iBuffer.append( '{' );
			iBuffer.append( join.getTargetAlias( ) );
			iBuffer.append( '.' );
			iBuffer.append( join.getConditionTargetColumn( j ) );
			iBuffer.append( '}' );
			iBuffer.append( ')' );
			// Conditions are joined with " AND " whenever the buffer already holds text, so
			// conditions from several joins in one buffer are combined the same way. Example:
			// "({A.id} = {B.id}) AND ({A.x} > {B.y})".
			if( buffer.length( ) != 0 ) {
				buffer.append( " AND " ); //$NON-NLS-1$
			}
			buffer.append( iBuffer );
		}
	}

	/**
	 * Sets the conditions of all joins in the join list as formula of the field.
	 * @param field FormulaField
	 */
	final void updateFormula( FormulaField field ) {
		StringBuffer formula = new StringBuffer( );
		// joinList starts as null, so it must be set before this is called or a
		// NullPointerException follows.
		for( int i = 0; i < joinList.size( ); i++ ) {
			appendJoinConditions( (Join)joinList.elementAt( i ), formula );
		}
		field.setFormula( formula.toString( ) );
	}

}
