/*
 * Adapts the generic Database SQL generation to Oracle. Identifiers are upper-cased unless the
 * configuration asks for lower-case quoting. The server version is read lazily, once per instance,
 * the first time joins are built. It decides whether joins go into FROM with SQL92 syntax or into
 * WHERE as conditions with (+) markers. Stored procedures are detected through JDBC metadata, and
 * results are shared through the static metadata cache. Calls use the JDBC call escape, and date
 * and time conversions are built with to_date.
 */
package com.inet.report;

import com.inet.report.database.metadata.CachedMetadataResult;
import com.inet.report.database.metadata.MetadataKey;
import com.inet.report.DatabaseMetaDataFactory.ResultSetReader;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.list.JoinList;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;

public class DatabaseOracle extends Database
{
    // JDBC does not support all types of TIMESTAMP. Implement extended types
    /**
     * Extension of Timestamp-Type for handling timestamps with time zone.
     */
    public static final int TYPE_TIMESTAMP_WITH_TIME_ZONE = -101;
    /**
     * Extension of Timestamp-Type for handling timestamps with local time zone.
     */
	public static final int TYPE_TIMESTAMP_WITH_LOCAL_TIME_ZONE = -102;

	/**
	 * Set on the first version check whether that check succeeds or fails, so the server is asked
	 * at most once per instance.
	 */
	private static final long serialVersionUID = 1035861489006748612L;

    // whether the server version has already been read to decide on the SQL92 syntax
    private boolean versionChecked = false;

    /**
     * Setup class: this database does not use advanced syntax.
     */
    public DatabaseOracle() {
    	// SQL92 syntax starts off here. checkServerVersion may switch it on later, unless it was
    	// set by configuration or by the user.
    	configuration.setUseSQL92syntax(false, false, false);
    }
    
	protected String getSqlIdentifier(DatabaseTables tables, String identifier, boolean addSpace) {
		
		// Lower-case quoting keeps identifiers in their case; otherwise they are upper-cased so
		// unquoted names match the dictionary's upper-case names.
		if(configuration.isUseQuoteLowerCase())
			return super.getSqlIdentifier(tables, identifier, addSpace);
		return super.getSqlIdentifier(tables, toUpperCaseIdentifier(identifier), addSpace);
	}

	public String getSqlIdentifier_Alias(DatabaseTables tables, String alias) {
		if(configuration.isUseQuoteLowerCase())
			return super.getSqlIdentifier_Alias(tables, alias);
		return super.getSqlIdentifier_Alias(tables, toUpperCaseIdentifier(alias));
	}
	
	protected boolean needQuote(String name) {
		// With lower-case quoting, any ASCII letter a to z forces quoting, so the server keeps
		// that case.
		if(configuration.isUseQuoteLowerCase()) {
			char[] chars = name.toCharArray();
			for(int i=0; i<chars.length; i++)
				if(chars[i]>='a' && chars[i]<='z')
					return true;
		}
		return super.needQuote(name);
	}
	
	private void checkServerVersion(DatabaseTables tables) {
		if(versionChecked)
			return;
		versionChecked = true;
    	// An explicit setting from configuration or user wins, so the server version is not
    	// consulted.
    	if(configuration.isUseSQL92syntax_setByConfiguration() || configuration.isUseSQL92syntax_setByUser())
    		return;
    	String text = null;
		try {
	        Connection conn = null;
	        // With several datasources, the connection is taken from the one bound to this
	        // Database instance, falling back to the first datasource.
	        if (tables.getDatasourceCount() != 1) {
	            for (int i = 0; i < tables.getDatasourceCount(); i++) {
	                if (this == tables.getDatasource(i).getDatabase()) {
	                    conn = tables.getDatasource(i).getConnection();
	                    break;
	                }
	            }
	        } else {
	            conn = tables.getDatasource(0).getConnection();
	        }
	        if (conn == null)
	        	conn = tables.getDatasource(0).getConnection();
			DatabaseMetaData metaData = conn.getMetaData();
			text = metaData.getDatabaseProductVersion();
				// versions > 8 do not use + but ||
			StringBuffer number = new StringBuffer(2);

			// create number from string
			// free identifiers from Oracle, up to now:
			// Oracle8 Lite 4.0.3
			// Oracle7 Server Release 7.3.2.3
			// Oracle9i Enterprise Edition Release 9.0.1.1.1 - Prod...
			// for text = identifier Oracle9i Release 9.2.0.3.0 - Production
			// Oracle9i Release 9.2.0.4.0 - Production
			// Oracle9i Release 9.2.0.5.0 - Production
			for (int d = 0; d < text.length(); d++) {
				char ch = text.charAt(d);
				if (ch == '.') {	// delete all after first '.'
					text = number.toString();
					break;
				} else if (ch >= '0' && ch <= '9')
					number.append(ch);
				else
					number.setLength(0);
			}
			// When the version text has no '.', the whole text is parsed and fails; the catch only
			// logs a warning and leaves the syntax setting unchanged.
			int version = Integer.parseInt(text);
		    configuration.setUseSQL92syntax(version > 8, false, false);
		    if(BaseUtils.isInfo())
		    	BaseUtils.info("set property supportsSQL92syntax = " +
		    			configuration.isUseSQL92syntax() + ". " + "Database version : " + text);
		} catch (Exception e) {
		    if(BaseUtils.isWarn())
		    	BaseUtils.warning("[DatabaseOracle]parsing database version failed. >" + text + "<");
		}
		return;
	}

    
    protected StringBuffer addJoinsToFrom(JoinList joins, DatabaseTables tables, boolean addParenthesisForOuterJoins, boolean addInnerJoinParenthesis, Datasource defaultDatasource) throws ReportException {
		// The version check must come first so isUseSQL92syntax reflects the server before join
		// type 24 is tested.
		checkServerVersion(tables);
    	for(int i=0; i<joins.size(); i++)
    		if(joins.getJoin(i).getJoinType()==24 && !configuration.isUseSQL92syntax())
    			throw ReportExceptionFactory.createReportException(ErrorCode.UnsupportedFOJ);
    	return super.addJoinsToFrom(joins, tables, addParenthesisForOuterJoins, addInnerJoinParenthesis, defaultDatasource);
    }

    protected void addJoinsToWhere(StringBuffer where, JoinList joins, DatabaseTables tables) throws ReportException {
		checkServerVersion(tables);
		// With SQL92 syntax, joins were already written into FROM, so WHERE gets nothing.
		if( configuration.isUseSQL92syntax() )
			return;
		
		StringBuffer result = new StringBuffer(where.length() + joins.size()*40);
		for(int i=0; i<joins.size(); i++) {
			if(result.length()!=0)
				result.append(" and ");
			Join join = joins.getJoin(i);
			int joinType = join.getJoinType();
	        // Join type 24 cannot be written as WHERE conditions and fails with DisabledFOJ.
	        if (joinType  == 24 ) {
	        	throw ReportExceptionFactory.createReportException(ErrorCode.DisabledFOJ);
	        }
	        // add join
			for (int cond=0; cond < join.getConditionCount(); cond++) {
			    if (cond != 0)
			    	result.append(" and ");
			    result.append(join.getSourceAlias());
			    result.append('.');
			    result.append(getSqlIdentifier(tables, join.getConditionSourceColumn(cond), false));

			    // For join type 22 the (+) marker follows the source column; for type 23 it
			    // follows the target column (see the switch below).
			    if (join.getJoinType() == 22)
			    	result.append('(').append('+').append(')');
			    // comparison operator
			    switch (join.getConditionLinkType(cond)) {
				case 1:
				    result.append('=');
				    break;
				case 2:
				    result.append('>');
				    break;
				case 3:
				    result.append(">=");
				    break;
				case 4:
				    result.append('<');
				    break;
				case 5:
				    result.append("<=");
				    break;
				case 6:
				    result.append("<>");
				    break;
				default:
					// Link types 1 to 6 map to =, >, >=, <, <=, <>; any other value aborts with
					// UnknownJoin.
					Object[] messageParameters = { "" + joinType, join.getSourceAlias(), join.getTargetAlias() };
	        	    throw ReportExceptionFactory.createReportException(ErrorCode.UnknownJoin, messageParameters);
			    }

			    result.append(join.getTargetAlias());
			    result.append('.');
			    result.append(getSqlIdentifier(tables, join.getConditionTargetColumn(cond), false));

			    switch (joinType) {
				case 23:
				    result.append("(+)");
				    break;
				default:
			    }
			}

	    }
		// The join conditions come first and the existing WHERE text follows. Example: join
		// A.X=B.Y(+) and where "C.Z>1" become "A.X=B.Y(+) and C.Z>1", written back into the
		// caller's buffer.
		if(where.length() > 0 && result.length() > 0)
			result.append(" and ");
		result.append(where);
		where.setLength(0);
		where.append(result);
    }

	protected PreparedStatement prepareStatement(TableSource tableSource) throws SQLException, ReportException {
		
        String cachedName = getSourceNameWithChange4Call(tableSource, false);
        ProcedureInfo procInfo = tableSource.getProcInfo();
        // a stored procedure (installed on db)

        /* Info from JDBC-Spec.:
         * The call escape syntax provides support for stored procedures. It takes the following form
         * {call procedure_name[(arg1, arg2, ...)]}
         *    where arg is a variable of a literal ....
         * OR:
         * {?= call f(...)}
         *    if the caller has a parameter for the return-value.
         */

        String sql = "{call ";
        // Functions use "{?=call ...}" so the return value is bound as the first placeholder; then
        // one '?' is added per parameter, e.g. 3 gives "(?,?,?)".
        if (procInfo.isFunction()) {
            sql = "{?=call ";
        }
        
        sql += cachedName + '(';
        
        int parameterCount = procInfo.getParamCount();
        for (int i = 0; i < parameterCount; i++) {
            if (i == 0)
            	sql += '?';
            else
            	sql += ",?";
        }
        
        sql += ")}";
        
        if(BaseUtils.isInfo())
        	BaseUtils.info(sql);
        
        PreparedStatement cstmt = tableSource.getDatasource().getConnection().prepareCall(sql);
        return cstmt;
    }

	public boolean isCursor(int sqlType) {
		// Both SQL type codes -10 and 1111 are treated as cursor parameters.
		return sqlType == -10 || sqlType == 1111;
	}

	protected int getCursorType(int sqlType) {
		// Every cursor parameter is reported as type -10, whatever sqlType is passed.
		return -10;	// Oracle-Klasse immer als Cursor behandeln.
	}
	
	/*
	 * Set concat opertator.
	 * Overrides Database.getAddOp().
	 */
	public String getAddOp() {
		return "||";
	}
	
	public String sqlConcat(Object left, Object right) {
		if(! (left instanceof String || right instanceof String))
			return super.sqlConcat(left, right);
		// When either operand is a String, the operands are joined with || and no spaces;
		// otherwise the base implementation handles them.
		return new StringBuffer().append(left).append("||").append(right).toString();
	}
	
	protected String getSourceNameWithChange4Call(TableSource tableSource, boolean isDatabaseObject) {
		
		Datasource datasource = tableSource.getDatasource();
		DatabaseTables tables = datasource.getEngine().report.getDatabaseTables();
        String[] schemeTableField = parseSourceName(tableSource.getDatabaseIdentifier());
        StringBuffer name = new StringBuffer();
		// A schema or catalog bound to the datasource replaces the one parsed from the identifier.
		if(datasource.hasSchema()) // if datasource is bound to schema, use this schema
			schemeTableField[1] = datasource.getSchema();	// scheme
		if(datasource.hasCatalog()) // if datasource is bound to catalog, use this catalog
			schemeTableField[0] = datasource.getCatalog();	// catalog

		// The schema is written before the catalog. Example: schema SCOTT, catalog PKG and name
		// PROC give "SCOTT.PKG.PROC"; blank parts are left out.
		if(schemeTableField[1] != null && schemeTableField[1].trim().length() != 0) {
	        name.append(schemeTableField[1]);
	        if(name.length() > 0)
	        	name.append('.');
		}

		if(schemeTableField[0] != null && schemeTableField[0].trim().length() != 0) {
	        name.append(schemeTableField[0]);
	        if(name.length() > 0)
	        	name.append('.');
		}
		
		name.append(schemeTableField[2]);

        return getSqlIdentifier(tables, name.toString(), isDatabaseObject);
	}
	
	protected String[] parseSourceName(String sourceName) {
		String[] schemeTableField = super.parseSourceName(sourceName);
    	// All three parts are upper-cased unless lower-case quoting is configured; null parts stay
    	// null.
    	if(!configuration.isUseQuoteLowerCase()) {
            schemeTableField[0] = toUpperCaseIdentifier(schemeTableField[0]);
            schemeTableField[1] = toUpperCaseIdentifier(schemeTableField[1]);
            schemeTableField[2] = toUpperCaseIdentifier(schemeTableField[2]);
    	}
    	return schemeTableField;
	}
	
	/**
	 * @see com.inet.report.Database#scanSourceType
	 */
	protected boolean scanSourceType(TableSource tableSource, ProcedureInfo procInfo, boolean ignoreCache) throws SQLException, ReportException {
	    boolean progVariableResult = false;

	    Datasource datasource = tableSource.getDatasource();
	    DatabaseTables dbTables = datasource.getEngine().getDatabaseTables();
	    CachedMetadataResult metadataResult = null;
	    MetadataKey metadataResultKey = null;

	    String identifier = tableSource.getUnquotedIdentifier();

	    // Split up source name in catalog, schema, proc name
	    String[] schemeTableField = parseSourceName(identifier);
		if(datasource.hasSchema()) // if datasource is bound to schema, use this schema
			schemeTableField[1] = datasource.getSchema();	// schema

	    String catalog = schemeTableField[0] == null ? "" : schemeTableField[0];
	    String scheme = schemeTableField[1] == null ? "" : schemeTableField[1];
	    if (BaseUtils.isInfo())
	        BaseUtils.info("catalog, schema, proc:" + catalog + ", " + scheme + ", " + schemeTableField[2]
	                + "  " + this.getClass());

		// A cache hit is returned only when ignoreCache is true; it copies the cached procedure
		// info into procInfo.
		if(metadataCacheEnabled) {
			metadataResultKey = MetadataKey.create(tableSource.getDatasource(), schemeTableField[0], schemeTableField[1], schemeTableField[2]);
		    metadataResult = (CachedMetadataResult) Database.metadataCache.get(metadataResultKey);
		    if(metadataResult != null && ignoreCache) { // Take info from cache and not from the db
	            procInfo.copyFrom(metadataResult.getProcInfo());
	            return metadataResult.getResult();
		    }
		}

		procInfo.clear();
		DatabaseMetaData dmd = datasource.getConnection().getMetaData();
		// scan table; 4 while the type of the source is not yet known
		int sourceType = 4;
		
		try {
		    ResultSet rsTab = dmd.getTables(catalog, scheme, schemeTableField[2], null);
	
		    if (rsTab.next()) {
		    	// Column 4 of getTables is TABLE_TYPE; only "VIEW" gives 2, and every other value,
		    	// including null, gives 1.
		    	String tabType = rsTab.getString(4);	// tabelle oder view/synonym
		    	if(tabType == null)
		    		sourceType = 1;
		    	else
		    		if(tabType.equals("TABLE"))
		    			sourceType = 1;
		    		else
		    			if(tabType.equals("VIEW"))
		    				sourceType = 2;
		    			else
		    				if(tabType.equals("SYSTEM TABLE"))
		    					sourceType = 1;
		    				else
		    					sourceType = 1;
		    }
		    rsTab.close();
		} catch(SQLException se) {
			dbTables.getReport().getEngine().setErrorMsg(se.getMessage());
			BaseUtils.printStackTrace(se);
		}

		// Tables (type 1) skip the procedure probes and return false.
		if (sourceType > 1) {	// could be a stored procedure
	        try {
                ResultSet rs = dmd.getProcedureColumns(catalog, scheme, schemeTableField[2], null);
                boolean scanSuccessful = scanSourceTypeParameter(rs, procInfo);
                rs.close();
    			// Unknown sources whose parameter scan succeeds, and views that have OUT
    			// parameters, count as procedures.
    			if (sourceType == 4 && scanSuccessful || (sourceType == 2 && procInfo.outParamCount > 0)) {
                    progVariableResult = true;
                    ++sourceType;
    			} else {
    				// If the parameter scan failed on an unknown source, any row from
    				// getProcedures for that name still marks it as a procedure.
    				if (!scanSuccessful && sourceType == 4) {
    					try {
    			            ResultSet rs2 = dmd.getProcedures(catalog, scheme, schemeTableField[2]);
    			            if(rs2.next())
    			            	progVariableResult = true;
    			            rs2.close();
    			        } catch (Throwable e) {
    			            BaseUtils.printStackTrace(e);
    			        }
    				}
    			}
			} catch (Throwable t) {
            	// An error during the probes makes an unknown source count as a table.
            	if (sourceType == 4) {
            		progVariableResult = false;	// set to table, because could be a table as well
            	}
    			dbTables.getReport().getEngine().setErrorMsg(t.getMessage());
    			BaseUtils.printStackTrace(t);
			}

	        // still unknown: treat as procedure if all name parts or at least the catalog are given
	        if (sourceType == 4 && !progVariableResult) {
	        	boolean allPartsGiven = true;
	        	for (int i = 0; i < schemeTableField.length; i++) {
	        		String part = schemeTableField[i];
	        		if (part == null || part.length() == 0) {
	        			allPartsGiven = false;
	        			break;
	        		}
	        	}
	        	// Example: the name PROC alone stays a table, while PKG.PROC with a nonblank
	        	// catalog part counts as a procedure.
	        	if (allPartsGiven)
	        		progVariableResult = true;
	        	else if (catalog.trim().length() > 0)
	        		progVariableResult = true;
	        }
		}

		// Only a result computed after a cache miss is stored, as a clone of procInfo, so later
		// edits to procInfo do not change the cached copy.
		if(metadataCacheEnabled && metadataResult == null ) {
			metadataResult = new CachedMetadataResult(progVariableResult, procInfo.clone());
			Database.metadataCache.put(metadataResultKey, metadataResult);
		}

	    return progVariableResult;
	}

	public ResultSet getTables(Datasource datasource, String catalog) throws SQLException, ReportException {
		// The catalog argument is not used; tables of every schema are listed.
		return datasource.getConnection().getMetaData().getTables(null, "%", "%", null);
	}

	public ResultSet getProcedures(Datasource datasource, String scheme) throws SQLException, ReportException {
		// The scheme argument is not used; procedures of every schema are listed.
		return datasource.getConnection().getMetaData().getProcedures(null, "%", "%");
	}

	public ResultSet getProcedureColumns(Datasource datasource, String scheme, String dbName, String tableName) throws SQLException, ReportException {
		// scheme goes into the catalog position, dbName into the schema pattern and tableName into
		// the procedure pattern; a null pattern becomes "%".
		return datasource.getConnection().getMetaData().getProcedureColumns(scheme, getParameter(dbName), getParameter(tableName), "%");
	}
	
	private String getParameter(String parameter) {
		if (parameter == null) {
			return ("%");
		}
		return (parameter);
	}

	/**
	 * @see com.inet.report.Database#createTableName
	 */
	public String createTableName(Connection conn, String catalog, String scheme, String dbName) throws SQLException {
	    StringBuffer tableName = new StringBuffer();
	    DatabaseMetaData dmd = conn.getMetaData();
	    String identifierQuoteString = dmd.getIdentifierQuoteString();
	    // Each part is wrapped in the driver's quote string, schema first. Example: with '"', S, C
	    // and T give "S"."C"."T".
	    if (scheme != null)
	    	tableName.append(identifierQuoteString).append(scheme).append(identifierQuoteString).append('.');
	    if (catalog != null)
	    	tableName.append(identifierQuoteString).append(catalog).append(identifierQuoteString).append('.');

	    tableName.append(identifierQuoteString).append(dbName).append(identifierQuoteString);

	    return tableName.toString();
	}

	public boolean returnsMultipleCatalogs() {
		return true;
	}

	public boolean returnsMultipleSchemes() {
		return true;
	}
    
    private String toUpperCaseIdentifier(String s) {
    	if(s!=null) {
    		// Plain toUpperCase turns ß into "SS". ß is therefore swapped for '=' before
    		// upper-casing and restored after, but only when the text has no real '=' that would
    		// be turned into ß.
    		if(s.indexOf('=')<0)
    			s = s.replace('ß','=').toUpperCase(Locale.US).replace('=','ß');
    		else
    			s = s.toUpperCase(Locale.US);
    	}
		return s;
    }

	public int getMaxAliasNameLength() {
		return 30;
	}

	public String convertToDate(String field, String dateSpacer, String timeSpacer) {
		// The three values are joined with '/' and parsed with the mask YYYY/mm/dd; the next two
		// methods do the same with a fixed 1970-01-01 date part or a second group of three values.
		return "to_date(" + field + "||'/'||" + dateSpacer + "||'/'||" + timeSpacer + ",'YYYY/mm/dd')";
	}
	
	public String convertToDate(String field) throws ReportException
	{
		throw new ReportException("Not Executable on Database.", -150);
	}
	
	public String convertToTime(String field, String dateSpacer, String timeSpacer) {
		return "to_date('1970-01-01 '||"+field + "||'/'||" + dateSpacer + "||'/'||" + timeSpacer + ",'yyyy-mm-dd HH24/MI/SS')";
	}

	public String convertToTimeStamp(String field, String dateSpacer, String timeSpacer, String timeSpacer2, String timeSpacer3, String timeSpacer4) {
		return "to_date(" + field + "||'/'||" + dateSpacer + "||'/'||" + timeSpacer + "|| ' ' || " + timeSpacer2 + "||'/'||" + timeSpacer3 + "||'/'||" + timeSpacer4 + ",'YYYY/mm/dd HH24/MI/SS')";
	}

	public String convertToString(String field) throws ReportException
	{
		return "to_char(" + field + ")";
	}
	
	public String convertModOperation(String op1, String op2)
	{
		// Modulo is written as the mod function, for example "mod(a,b)".
		return "mod(" + op1 + "," + op2 + ")";
	}

	@Override
    protected void findColumnLabels(TableSource tableSource) {
    	try {
    		if(tableSource.getType()!= 1)
    			return;
	        Connection con = tableSource.getDatasource().getConnection();
	        String tableName = tableSource.getDatabaseIdentifier();
	        String owner = "";
	        // The owner is the text before the first '.', and the table is the text after the last
	        // '.'. Without a qualifier, the datasource's user name is the owner.
	        if(tableName.indexOf('.')!=-1) {
	        	owner = tableName.substring(0, tableName.indexOf('.'));
	        	tableName = tableName.substring(tableName.lastIndexOf('.')+1, tableName.length());
	        }
	        if(owner.length()==0)
	        	owner = tableSource.getDatasource().getUsername();
	        Statement stmt = con.createStatement();
	        try {
	        // Single quotes in the table name are doubled so it stays inside the SQL string
	        // literal.
	        ResultSet result = EngineUtils.executeQuery(stmt, "SELECT OWNER, COLUMN_NAME, COMMENTS from ALL_COL_COMMENTS where TABLE_NAME = '" + tableName.replace("'", "''") + "'", null);
	        ResultSetReader rsr = new ResultSetReader(result);
	        if(BaseUtils.isDebug())
	        	BaseUtils.debug("search column labels OWNER\t\tCOLUMN_NAME\t\tCOMMENTS");
	        while (rsr.next()) {
	            if(BaseUtils.isDebug())
	            	BaseUtils.debug(rsr.getString(1) + "\t\t" + rsr.getString(2) + "\t\t" + rsr.getString(3));
	            // Rows from the same table name in other schemas are skipped; the owner is
	            // compared ignoring case.
	            if(!rsr.getString(1).equalsIgnoreCase(owner))
	                continue;
	            DatabaseField dbField = tableSource.getDatabaseField( rsr.getString(2) );
	            if (dbField != null) {
	                dbField.setColumnLabel(rsr.getString(3));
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

}
