package com.inet.report;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Database Informix
 */
public class DatabaseInformix extends Database {

	/**
	 * @see com.inet.report.Database#parseSourceName(java.lang.String)
	 */
	@Override
	protected String[] parseSourceName( String sourceName ) {
		String[] parseArray = new String[3]; // 0: db name, 1: owner, 2: table name
		parseArray[0] = null;
		int startindex = 0;
		// For "db:owner.tab", element 0 is "db", element 1 is "owner" and element 2 is "tab".
		// Without a dot, element 2 is the rest after the db colon, if any.
		int index = sourceName.indexOf( "@" );
		if( index != -1 )
			parseArray[0] = sourceName.substring( 0, index );
		index = sourceName.indexOf( ":" );
		if( index != -1 && parseArray[0] == null )
			parseArray[0] = sourceName.substring( 0, index );
		if( parseArray[0] == null )
			startindex = 0;
		else
			startindex = index;
		parseArray[1] = null;
		index = sourceName.indexOf( "." );
		// A dot at or before the start index gives no owner.
		if( index != -1 && index > startindex )
			parseArray[1] = sourceName
					.substring( startindex == 0 ? startindex : startindex + 1, index );
		parseArray[2] = null;
		if( sourceName.length() > index )
			parseArray[2] = sourceName.substring( ( index == -1 && parseArray[0] != null ? startindex : index ) + 1 );
		return parseArray;
	}

    /**
     * @inheritDoc
     */
    @Override
    public ResultSet getProcedureColumns(Datasource data, String procedureCat, String procedureSchemaPattern, String procedureNamePattern) throws SQLException, ReportException {
		if (BaseUtils.isDebugEnabled()) {
			BaseUtils.logDebug("[DB] getProcedureColumns "+procedureCat+" "+procedureSchemaPattern+" "+procedureNamePattern);
		}
    	ResultSet resultSet = null;
		try {
			resultSet = super.getProcedureColumns(data, procedureCat, procedureSchemaPattern, procedureNamePattern);
		} catch (Exception ex) {
			BaseUtils.logError("[DB] getProcedureColumns exception occurs:");
			BaseUtils.printStackTrace(ex);
			// If the lookup fails, it is retried with no catalog and no schema, keeping only the
			// procedure name pattern.
			resultSet = super.getProcedureColumns(data, null, null, procedureNamePattern);
		}
		DatabaseMetaDataFactory.SimpleResultSet sResultSet = new DatabaseMetaDataFactory.SimpleResultSet(resultSet);
		if (BaseUtils.isDebugEnabled()) {
			BaseUtils.logDebug("patch ResultSet of getProcedureColumns.");	
		}
		while(sResultSet.next()) {
			// Column 4 of a JDBC procedure-columns result is the column name.
			String colName = sResultSet.getString(4);
			if (BaseUtils.isDebugEnabled()) {
				if (colName == null) {
					BaseUtils.logDebug("[DB] row name is null");	
				} else {
					BaseUtils.logDebug("[DB] row name:"+colName);
				}
			}
			// Unnamed columns get a name from their row number, so the third row becomes
			// "(expression):3". scanSourceType relies on this prefix.
			if(colName == null || colName.equals("null")) {
				colName = "(expression)"+":"+sResultSet.getRow();
				sResultSet.setValue(colName, 4);
				if (BaseUtils.isDebugEnabled()) {
					BaseUtils.logDebug("row "+sResultSet.getRow()+"  -> "+colName );	
				}
			}
		}
		// The rows were walked once for patching. The cursor is rewound so callers start reading
		// at the first row.
		sResultSet.beforeFirst();
		return sResultSet;
    }
    
	/**
	 * for Informix we always use Quotes
	 * @see com.inet.report.Database#scanIdentifierQuoteString(com.inet.report.Datasource)
	 */
	@Override
	protected void scanIdentifierQuoteString( Datasource datasource ) throws SQLException, ReportException {
		DatabaseMetaData dmd = datasource.getConnection().getMetaData();
		configuration.getIdentifierQuoteString();
		String quoteString = dmd.getIdentifierQuoteString();
		if( quoteString == null || quoteString.trim().length() == 0 ) quoteString ="\"";
        applyIdentifierQuoting( dmd, true, true );
	}

    /**
	 * @inheritDoc
	 */
	@Override
	protected String getDatabaseFieldShortNameOfColumnName(String colName, TableSource tableSource, int colIndex) {
		String ret;
		// For a missing or "(expression)" name, the existing column at that index is reused. Past
		// the known column count, a name like "(expression):5" is made up.
		if (colName == null || colName.length() == 0 || colName.equalsIgnoreCase("(expression)")) {
			ret = null;
			if (tableSource.getColumnCount() <= colIndex) {
				ret = "(expression)"+":"+colIndex;
				if (BaseUtils.isDebugEnabled()) {
					BaseUtils.logDebug("New Stored Procedure column \""+colName+"\" -> "+ret );	
				}
			} else {
			ret = tableSource.getColumnName(colIndex);
				if (BaseUtils.isDebugEnabled()) {
					BaseUtils.logDebug("Stored Procedure column \""+colName+"\" -> "+ret );	
				}
			}
		} else {
			ret = colName;
		}
		return ret;    	
	}
	
	/**
	 * Informix supports "||"
	 * @return the string concatenation operator of the database
	 */
	@Override
	public String getAddOp() {
		return "||";
	}

	@Override
	public String sqlConcat( Object o1, Object o2 ) {
		// "||" is used as soon as either operand is a String. Otherwise the superclass decides.
		if( o1 instanceof String || o2 instanceof String )
			return o1 + "||" + o2;
		else
			return super.sqlConcat( o1, o2 );		
	}

	@Override
	public int getMaxAliasNameLength() {
		return 18;
	}
	/**
	 * Here we could get an informations if it is a stored procedure or function
	 * reports are different different in the semantics for "normal" and for stored
	 * procedure SQL statements. 
	 * @return if it a StoredProcedure or Function
	 */
	@Override
	protected boolean scanSourceType( TableSource tableSource, ParameterList parameterList, boolean specialProcVersion )
			throws SQLException, ReportException {
		boolean ret = super.scanSourceType( tableSource, parameterList, specialProcVersion );
		if (!ret) {	
			//if ColumnNames are the before created ones for "weird stored procedures, it is a stored procedure
			String sCheckCol = "(expression):";
			for (int i=0 ; i< tableSource.getColumnCount(); i++) {
				// Columns named by getProcedureColumns with the "(expression):" prefix mark the
				// source as a stored procedure.
				if (tableSource.getColumnName(i).indexOf(sCheckCol)> -1) {
					ret = true;
					break;
				}
			}	
		}
		if (ret) {
			if (BaseUtils.isDebugEnabled()) {
				BaseUtils.logDebug("[DB] is a Informix SP");				
			}
		}
		return ret;
	}

	/**
	 * Returns the SQL identifier of the source, with catalog and schema replaced by those of the datasource if they were changed.
	 */
	@Override
	String getSourceNameWithChange( TableSource tableSource, boolean isSingleTable ) {
		Datasource datasource = tableSource.getDatasource();
		DatabaseTables dbt =  datasource.getEngine().report.getDatabaseTables();
		String sSourceName = tableSource.getDatabaseIdentifier();
		String[] sSourceNamePart = parseSourceName(sSourceName);
		if (BaseUtils.isDebugEnabled()) {
			BaseUtils.logDebug("[DB] getSourceNameWithChange catalog "+sSourceNamePart[0]+" schema "+sSourceNamePart[1]+" table "+sSourceNamePart[2]);
		}

		if (datasource.isSchemaChanged() || datasource.isCatalogChanged()) {
			StringBuffer src = new StringBuffer();
			// The catalog is replaced only when the stored name already had one.
			if (datasource.isCatalogChanged() && (sSourceNamePart[0] != null)) {
				sSourceNamePart[0] = datasource.getCatalog();
			}
			if (datasource.isSchemaChanged()) {
				sSourceNamePart[1] = datasource.getSchema();
			}
			if (sSourceNamePart[0] != null) {
				src.append( sSourceNamePart[0]);
			}
			// For example, "db:owner.tab" with the schema changed to "s2" becomes "db:s2.tab".
			if (src.length() > 0) {
				src.append(':');
			}
			if (sSourceNamePart[1] != null) {
				src.append( sSourceNamePart[1]);
			}
			if (sSourceNamePart[1] != null && sSourceNamePart[1].length() > 0) {
				src.append('.');
			}
			src.append(sSourceNamePart[2]);
			sSourceName = src.toString();

		} else {
			// unless the owner is "informix", only the table name is used
			if ( !"informix".equalsIgnoreCase( sSourceNamePart[1] ) ) {
				sSourceName = sSourceNamePart[sSourceNamePart.length - 1];
			}
		}
		if (BaseUtils.isDebugEnabled()) {
			BaseUtils.logDebug("[DB] getSourceNameWithChange result: "+sSourceName);
		}
		return getSqlIdentifier( dbt, sSourceName, isSingleTable );
	}
}
