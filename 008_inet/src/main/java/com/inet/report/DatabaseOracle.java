package com.inet.report;

import com.inet.report.database.metadata.MetadataCacheKey;
import com.inet.report.database.metadata.MetadataParameters;
import com.inet.report.i18n.Msg;
import com.inet.report.list.JoinList;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

/**
 * a driver class needed for Oracle
 */
public class DatabaseOracle extends Database {
    
    /**
     * if true it has been already checked if supports outer joins ISO syntax ( like SQL-92 ).<br>
     * VERSION is needed from the database to set this<br>
     * method<br>
     * <code>detectSql92Support(DatabaseTables dt)</code><br>
     * tries to find out the version and sets the SQL-92 syntax property of the configuration
     */
    private boolean versionChecked=false;
    
    /**
     * Creates a new DatabaseOracle.
     */
    public DatabaseOracle() {
        // SQL-92 syntax is disabled until the database version has been checked
        configuration.setUseSQL92syntax(false,false,false);
    }

    /**
     * Decorates identifiers with quotes if necessary.<br>
     * If lower case letters are not quoted, the identifier is converted to upper case first.
     * @see com.inet.report.Database#getSqlIdentifier(DatabaseTables, String, boolean)
     */
    @Override
    protected String getSqlIdentifier(DatabaseTables dt, String sTableName,boolean bQuoteTableLabel) {
        if(configuration.isUseQuoteLowerCase()) {
            return super.getSqlIdentifier(dt, sTableName, bQuoteTableLabel);
        } else {
            return super.getSqlIdentifier(dt, toUpperCaseIdentifier(sTableName), bQuoteTableLabel);
        }
    }

    /**
     * Decorates alias with quotes if necessary.<br>
     * @see #getSqlIdentifier(DatabaseTables, String, boolean)
     */
    @Override
    public String getSqlIdentifier_Alias(DatabaseTables dt, String sTableName) {
        if(configuration.isUseQuoteLowerCase()) {
            return super.getSqlIdentifier_Alias(dt, sTableName);
        } else {
            return super.getSqlIdentifier_Alias(dt, toUpperCaseIdentifier(sTableName));
        }
    }
    
    /**
     * Returns <code>true</code> if lower case letters occurs in <code>sIdentifier</code> and
     * <code>configuration.isUseQuoteLowerCase()</code> returns true
     * @see Database#needQuote(String)
     */
    @Override
    protected boolean needQuote(String sIdentifier) {
        if(configuration.isUseQuoteLowerCase()) {
            char[] chars=sIdentifier.toCharArray();
            for(int i=0;i<chars.length;i++) {
                if((chars[i]>='a')&&(chars[i]<='z')) return true;
            }
        }
        return super.needQuote(sIdentifier);
    }

    private void detectSql92Support(DatabaseTables dt) {
        // The check runs once per instance, even when it fails, so later queries never touch the
        // metadata again.
        if(versionChecked) return;
        versionChecked=true;
        // not necessary if the property has been set explicitly
        if(configuration.isUseSQL92syntax_setByConfiguration()||configuration.isUseSQL92syntax_setByUser()) return;

        boolean sql92support=false;

        String sVersion=null;
        try {
            java.sql.Connection conn=null;
            // the database must like some of the connections
            if(dt.getDatasourceCount()!=1) {
                for(int i=0;i<dt.getDatasourceCount();i++) {
                    if(this==dt.getDatasource(i).getDatabase()) {
                        conn=dt.getDatasource(i).getConnection();
                        break;
                    }
                }
            } else { //optimization
                conn=dt.getDatasource(0).getConnection();
            }
            // use default connection if no connection was found
            if(conn==null)  conn=dt.getDatasource(0).getConnection();

            DatabaseMetaData dmd=conn.getMetaData();
            sVersion=dmd.getDatabaseProductVersion();
            // parse the version number: the digits directly before the first '.'
            StringBuffer sbVersion=new StringBuffer(2);
            // Only the digit run directly before the first '.' is kept, so "Oracle Database 11g
            // Release 11.2.0" yields 11; a letter resets the collected digits.
            for(int i=0;i<sVersion.length();i++) {
                char c=sVersion.charAt(i);
                // wait for 'digit' or '.'
                if(c=='.') {
                    sVersion=sbVersion.toString();
                    break;
                } else {
                    // collect digits only
                    if(c>='0'&&c<='9') sbVersion.append(c);
                    else sbVersion.setLength(0);
                }
            }
            // parse Major version
            int majorVersion=Integer.parseInt(sVersion);
            // Versions 9 and later support ISO join syntax; 8 and below need the (+) operator in
            // the where clause.
            sql92support=majorVersion>8;
            // The value is stored as neither set by configuration nor by user, so an explicit
            // setting still takes precedence on later checks.
            configuration.setUseSQL92syntax(sql92support,false,false);
            if(BaseUtils.isInfo()) BaseUtils.info((Object) ("set property supportsSQL92syntax = "+configuration.isUseSQL92syntax()+". Database version : "+sVersion));
        } catch(Exception e) {
            if(BaseUtils.isError()) BaseUtils.error("[DatabaseOracle]parsing database version failed. >"+sVersion+"<");
        }
    }

    
    @Override
    protected StringBuffer addJoinsToFrom(JoinList joins, DatabaseTables dt,boolean simpleMode,boolean fastMode ) throws ReportException {
        // The version must be known before deciding whether joins go into the from clause or the
        // where clause.
        detectSql92Support(dt);
        for(int i=0;i<joins.getJoinCount();i++) {
            // 24: full outer join
            if(joins.getJoin(i).getJoinType()==24&&!configuration.isUseSQL92syntax()) {
                // for example, select * from T1 full outer join T2 on T1.ID = T2.ID
                throw new ReportException(new Msg().getMsg("UnsupportedFOJ"), 31);
            }
        }
        return super.addJoinsToFrom(joins, dt,simpleMode,fastMode);
    }
    
    /**
     * Adds the linking between sources to the given <code>where</code> clause. 
     *
     * @param sSql the 'where' clause
     * @param listJoins the list of joins
     * @param dt the list of database tables
     * @exception ReportException if a join can't be expressed in the where clause
     */
    @Override
    protected void addJoinsToWhere(StringBuffer sSql, JoinList listJoins,DatabaseTables dt) throws ReportException {
        detectSql92Support(dt);
        // With SQL-92 syntax the joins were already placed in the from clause, so the where clause
        // is left as it is.
        if(configuration.isUseSQL92syntax()) return;
        StringBuffer sSql2=new StringBuffer(sSql.length()+listJoins.getJoinCount()*40);

        for(int i=0;i<listJoins.getJoinCount();i++) {
            if(sSql2.length()!=0)   sSql2.append(" and ");
            Join join=listJoins.getJoin(i);
            int joinType=join.getJoinType();
            // 24: full outer join
            if(joinType==24) {
                // A full outer join cannot be written with the (+) operator, so without SQL-92
                // syntax it is rejected.
                throw new ReportException(new Msg().getMsg("DisabledFOJ"), 30);
            }
            for(int j=0;j<join.getConditionCount();j++) {
                if(j!=0)   sSql2.append(" and ");
                sSql2.append(join.getSourceAlias());
                sSql2.append('.');
                sSql2.append(getSqlIdentifier(dt, join.getConditionSourceColumn(j),false));
                // Oracle outer join operator on the source side
                if(join.getJoinType()==22) {
                    sSql2.append('(');
                    sSql2.append('+');
                    sSql2.append(')');
                }
                switch( join.getConditionLinkType( j ) ) {
                case 1:
                    sSql2.append('=');
                    break;
                case 6: sSql2.append( "<>" ); break;
                case 2:   sSql2.append( ">"  ); break;
                case 3: sSql2.append( ">=" ); break;
                case 4:      sSql2.append( "<"  ); break;
                case 5:    sSql2.append( "<=" ); break;
                default:
                    throw EngineReportExceptionFactory.createReportException( dt.getParent().getEngine(), "UnknownJoin", String.valueOf( joinType ), join.getSourceAlias(), join.getTargetAlias() );
                }
                sSql2.append(join.getTargetAlias());
                sSql2.append('.');
                sSql2.append(getSqlIdentifier(dt, join.getConditionTargetColumn(j),false));
                switch(joinType) {
                case 23:
                    // Oracle outer join operator on the target side
                    sSql2.append("(+)");
                    break;
                }
            }
        }
        // The join conditions come first and the existing where text is appended after them,
        // joined with " and " only when both are non-empty.
        if(sSql.length()>0&&sSql2.length()>0) sSql2.append(" and ");
        sSql2.append(sSql);
        // The buffer is refilled in place because callers keep the same StringBuffer reference.
        sSql.setLength(0);
        sSql.append(sSql2);
    }
    
    /**
     * Oracle supports stored procedures.
     */
    @Override
    protected PreparedStatement prepareStatement(TableSource theTable) throws SQLException,ReportException {
        String sSource = getSourceNameWithChange4Call(theTable,false);
        Database.ParameterList pars = theTable.getParameterList();

        StringBuffer sql=new StringBuffer(200);
        sql.append("{");
        if (pars.hasReturnValue()){
            sql.append("?=");
        }
        sql.append("call ");
        sql.append(sSource);
        sql.append('('); // prepend ( to the parameters
        int iCount = pars.getParameterCount();
        for (int i=0;i<iCount;i++){
            if(i==0)
                sql.append('?');
            else
                sql.append(",?");
        }
        sql.append(')'); // append ) to the parameters
        sql.append('}');
        if (BaseUtils.isInfo()) BaseUtils.info((Object) sql.toString());
        return theTable.getDatasource().getConnection().prepareCall(sql.toString());
    }
    
    /**
     * Retrieves the operator used for adding
     * Oracle uses the concatenation operator "||"
     * @return "||"
     */
    @Override
    public String getAddOp() {
        return "||";
    }
    
    /**
     * Returns the operator concat used for concating strings 
     */
    @Override
    public String sqlConcat(Object a,Object b) {
        if(a instanceof String||b instanceof String) {
            StringBuffer sbSql=new StringBuffer(20);
            sbSql.append(a);
            sbSql.append("||");
            sbSql.append(b);
            return sbSql.toString();
        } 
        return super.sqlConcat(a, b);
    }

    /**
     * <br>Creates the source name used in a call, in the order schema, catalog, name.
     * @param theTable TableSource
     * @param isSave boolean
     */
    @Override
    protected String getSourceNameWithChange4Call(TableSource theTable,boolean isSave) {
        Datasource theDS=theTable.getDatasource();
        // Oracle addresses a call as schema.package.name, so the schema is written before the
        // catalog part.
        DatabaseTables dt=theDS.getEngine().owner.resolveDatabaseTables();

        String[] names=parseSourceName(theTable.getDatabaseIdentifier());

        StringBuffer sSource = new StringBuffer();

        // A schema or catalog changed on the datasource replaces the one parsed from the
        // identifier.
        if(theDS.isSchemaChanged()) names[1]=theDS.getSchema(); // user maybe change the schema
        if(theDS.isCatalogChanged()) names[0]=theDS.getCatalog(); // user maybe change the catalog

        if ((names[1] != null) && (names[1].trim()).length() != 0){
            sSource.append( names[1] );
            if(sSource.length()>0) sSource.append( '.' );
        }

        if (names[0] != null && (names[0].trim()).length() != 0){
            sSource.append( names[0] );
            if(sSource.length()>0) sSource.append( '.' );
        }

        sSource.append( names[2] );
        return getSqlIdentifier(dt,sSource.toString(), isSave);
    }

    @Override
    protected String[] parseSourceName(String sSourceName) {
        String sources[] = super.parseSourceName(sSourceName);
        // Unquoted Oracle identifiers are upper case, so all three parts are upper cased unless
        // lower case is kept by quoting.
        if(!configuration.isUseQuoteLowerCase()) {
            sources[0]= toUpperCaseIdentifier(sources[0]);
            sources[1]= toUpperCaseIdentifier(sources[1]);
            sources[2]= toUpperCaseIdentifier(sources[2]);
        }
        return sources;
    }
    
    /**
     * Checks if the source is a stored procedure.
     */
    @Override
    protected boolean scanSourceType( TableSource td, ParameterList pcl, boolean bUseBuffer)
    throws SQLException, ReportException
    {
        boolean dstype = false;
        Datasource theDS=td.getDatasource();
        DatabaseTables dt=theDS.getEngine().getDatabaseTables();
        Object tsf = null;

        String[] names = parseSourceName(td.getSourceIdentifier());

        if(theDS.isSchemaChanged()) names[1]=theDS.getSchema(); // user maybe change the schema

        String catalog = names[0] == null ? "" : names[0];
        String schema = names[1] == null ? "" : names[1];

        if (BaseUtils.isInfo()) BaseUtils.info((Object) ("catalog, schema, proc:"+catalog+", "+schema+", "+names[2]+"  "+getClass()));

        MetadataCacheKey cacheKey = null;
        MetadataParameters cached = null;
        if (useMetadataCache){
            cacheKey = MetadataCacheKey.create(td.getDatasource(), names[0], names[1], names[2]);
            // A cached result is reused only when bUseBuffer is set; otherwise the metadata is
            // read again, but the cache is not refreshed since cached is not null.
            cached = (MetadataParameters) metadataCache.get(cacheKey);
            if (cached != null && bUseBuffer){
                pcl.setParameters(cached.getParameters());
                return cached.isProcedure();
            }
        }
        pcl.reset();
        DatabaseMetaData dmd = theDS.getConnection().getMetaData();
        // 1: table, 2: view, 4: not found as table
        int procedureType = 4;
        try{
            ResultSet tables = dmd.getTables(catalog,schema,names[2],null);
            if (tables.next()){
                String tableType = tables.getString(4);
                if (tableType == null){
                    procedureType = 1;
                }else if (tableType.equals("TABLE")){
                    procedureType = 1;
                }else if (tableType.equals("VIEW")){
                    procedureType = 2;
                }else if (tableType.equals("SYSTEM TABLE")){
                    procedureType = 1;
                }else{
                    procedureType = 1;
                }
            }
            tables.close();
        }catch (SQLException e){
            dt.getParent().getEngine().setErrorMsg(e.getMessage());
            BaseUtils.error(e);
        }
        if (procedureType > 1){
            try{
                ResultSet ncols = dmd.getProcedureColumns(catalog, schema, names[2], null);
                boolean parametersFound = scanSourceTypeParameter(ncols, pcl);
                ncols.close();
                // A name found nowhere as table counts as a procedure if it has parameters; a view
                // only if parameters were actually collected.
                if (procedureType == 4 && parametersFound || procedureType == 2 && pcl.count > 0){
                    dstype = true;
                    procedureType++;
                } else if (!parametersFound && procedureType == 4){
                    try{
                        ResultSet procedures = dmd.getProcedures(catalog, schema, names[2]);
                        if (procedures.next()){
                            dstype = true;
                        }
                        procedures.close();
                    }catch (Throwable thr){
                        BaseUtils.error(thr);
                    }
                }
            }catch( Throwable thr){
                if (procedureType == 4){
                    dstype = false;
                }
                dt.getParent().getEngine().setErrorMsg(thr.getMessage());
                BaseUtils.error(thr);
            }
            // A name with catalog, schema and name all filled is taken as a procedure even if no
            // metadata confirmed it.
            if (procedureType == 4 && !dstype){
                // a fully qualified name is treated as procedure
                int allParts = 1;
                for (int i=0;i<names.length;i++){
                    String partName = names[i];
                    if (partName == null || partName.length() == 0){
                        allParts = 0;
                        break;
                    }
                }
                if (allParts != 0){
                    dstype = true;
                }
            }
        }
        // Only a freshly scanned result is cached; the parameter list is cloned so later changes
        // to pcl do not alter the cache.
        if (useMetadataCache && (cached == null)){
            MetadataParameters reflectionCache = new MetadataParameters(dstype,pcl.clone());
            metadataCache.put(cacheKey, reflectionCache );
        }
        return dstype;
    }
    
    /**
     * Return the tables from the  Oracle catalog
     */
    @Override
    public ResultSet getTables(Datasource ds, String tablepatt) throws SQLException, ReportException {
        java.sql.DatabaseMetaData dmd = ds.getConnection().getMetaData();
        // The table pattern is ignored and all tables of all schemas are listed.
        return dmd.getTables(null,"%","%",null);
    }

    /**
     * Return the procedures from the  Oracle catalog
     */
    @Override
    public ResultSet getProcedures(Datasource ds, String tablepatt) throws SQLException, ReportException {
        java.sql.DatabaseMetaData dmd = ds.getConnection().getMetaData();
        return dmd.getProcedures(null,"%","%");
    }
    
    /**
     * Return the procedures columns from the  Oracle catalog
     */
    @Override
    public ResultSet getProcedureColumns(Datasource ds, String tablepatt,String paramspatt, String catalogpatt) throws SQLException, ReportException {
        java.sql.DatabaseMetaData dmd = ds.getConnection().getMetaData();
        return dmd.getProcedureColumns(tablepatt,"%","%","%");
    }
    
    /**
     * Create a tableName for Oracle
     * @param catalog String
     * @param schema String
     * @param tablename String
     */
    @Override
    public String createTableName(Connection conn, String catalog,String schema,String tablename) throws SQLException  {
        StringBuffer sb = new StringBuffer();
        String quote = conn.getMetaData().getIdentifierQuoteString();
        // Schema comes before catalog here, matching the schema.package.name order used for calls.
        if(schema!=null) sb.append(quote).append(schema).append(quote).append('.');
        if(catalog!=null)  sb.append(quote).append(catalog).append(quote).append('.');
        sb.append(quote).append(tablename).append(quote);
        return sb.toString();
    }
    
    /**
     * Oracle support catalogs
     */
    @Override
    public boolean returnsMultipleCatalogs() {
        return true;
    }
    
    /**
     * Oracle return schema
     */
    @Override
    public boolean returnsMultipleSchemes() {
        return true;
    }
    
    /**
     * Determins the return type of a given column
     * @param parType int
     */
    @Override
    public boolean isCursor(int parType) {
        // -10: Oracle cursor type, 1111: java.sql.Types.OTHER
        return parType==-10||parType==1111;
    }

    /**
     * Determins the cursor type for the ResultsetObject
     * @param columnType int
     */
    @Override
    protected int getCursorType(int columnType) {
        return -10;
    }

    
    private String toUpperCaseIdentifier(String sIdentifier) {
        if(sIdentifier!=null) {
            if(sIdentifier.indexOf('=')<0) {
                // keep '\u00df' unchanged, upper case would turn it into "SS"
                sIdentifier=sIdentifier.replace('\u00df', '=');
                // Locale.US keeps upper casing independent of the default locale, for example the
                // Turkish dotted i.
                sIdentifier=sIdentifier.toUpperCase(Locale.US);
                sIdentifier=sIdentifier.replace('=','\u00df');
             } else {
                 sIdentifier=sIdentifier.toUpperCase(Locale.US);
            }
        }
        return sIdentifier;
    }

    /**
     * The maximum length allowed for an alias name in this database, 30
     */
    @Override
    public int getMaxAliasNameLength() {
        return 30;
    }
    
    /**
     * Creates a date with to_date from year, month and day
     * @param sInput String
     * @param sInput2 String
     * @param sInput3 String
     */
    @Override
    public String convertToDate(String sInput,String sInput2,String sInput3) {
        // For example 2020, 5 and 7 give to_date(2020||'/'||5||'/'||7,'YYYY/mm/dd').
        return  "to_date("+sInput+"||'/'||"+sInput2+"||'/'||"+sInput3+",'YYYY/mm/dd')";
    }
    
    /**
     * <br>Not Executable on Database
     * @param sInput String
     */
    @Override
    public String convertToDate(String sInput)  throws ReportException {
        throw new ReportException("Not Executable on Database.", -150);
    }
    
    /**
     * Creates a time with to_date from hour, minute and second on the date 1970-01-01
     * @param sInput String
     * @param sInput2 String
     * @param sInput3 String
     */
    @Override
    public String convertToTime(String sInput,String sInput2,String sInput3)  {
        // The date part is fixed to 1970-01-01 so the result holds only the given time of day.
        return  "to_date('1970-01-01 '||"+sInput+"||'/'||"+sInput2+"||'/'||"+sInput3+",'yyyy-mm-dd HH24/MI/SS')";
    }
        
    /**
     * Creates a timestamp with to_date from year, month, day, hour, minute and second
     * @param sInput String
     * @param sInput2 String
     * @param sInput3 String
     * @param sInput4 String
     * @param sInput5 String
     * @param sInput6 String
     */
    @Override
    public String convertToTimeStamp(String sInput,String sInput2,String sInput3,String sInput4,String sInput5,String sInput6) {
        /*
         * Conversion of the Timestamp
         */
        return "to_date("+sInput+"||'/'||"+sInput2+"||'/'||"+sInput3+"|| ' ' || "+sInput4+"||'/'||"+sInput5+"||'/'||"+sInput6+",'YYYY/mm/dd HH24/MI/SS')";
    }

    /**
     * Converts a given number to string
     * @param sInput String
     */
    @Override
    public String convertToString(String sInput) throws ReportException  {
        /*
         * Conversion of the string
         */
        return "to_char("+sInput+")";
    }
    
    /**
     * Oracle mod function allows to calc x mod y
     * @param s1 String
     * @param s2 String
     */
    @Override
    public String convertModOperation(String s1,String s2)  {
        return  "mod("+s1+","+s2+")";
    }
    
    
    /**
     * reads the column comments from the database and sets them as column labels
     */
    @Override
    protected void  findColumnLabels(TableSource theTS) {
        try{
            Connection con = theTS.getDatasource().getConnection();
            String name = theTS.getDatabaseIdentifier();
            String owner = "";

            if (name.indexOf('.') != -1){
                // The owner is the part before the first '.', the table name the part after the
                // last one.
                owner = name.substring(0, name.indexOf('.'));
                name = name.substring(name.lastIndexOf('.')+1, name.length());
            }
            if("".equals(owner)){
                // Without an owner in the identifier, the table is expected in the schema of the
                // connecting user.
                owner = theTS.getDatasource().getUsername();
            }
            PreparedStatement stm = con.prepareStatement("SELECT OWNER, COLUMN_NAME, COMMENTS from ALL_COL_COMMENTS where TABLE_NAME = ?");
            try {
            stm.setString(1, name);
            ResultSet rs = stm.executeQuery();
            DatabaseMetaDataFactory.SimpleResultSet rss = new DatabaseMetaDataFactory.SimpleResultSet(rs);
            DatabaseField dbf;
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug((Object) "search column labels OWNER\t\tCOLUMN_NAME\t\tCOMMENTS");
            }
            while( rss.next() ){
                 if( BaseUtils.isDebug() ){
                      BaseUtils.debug((Object) (rss.getString( 1 )+"\t\t"+rss.getString( 2 )+"\t\t"+rss.getString( 3 )));
                 }
                 // ALL_COL_COMMENTS lists the same table name for every owner, so rows of other
                 // owners are skipped.
                 if( rss.getString(1).equalsIgnoreCase(owner)){
                     dbf = theTS.getDatabaseField(rss.getString(2));
                     if( dbf != null ) {
                         dbf.setColumnLabel(rss.getString(3));
                     }
                 }
            }
            } finally {
                stm.close();
            }
        }catch(Exception e){
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug((Object) e);
            }
        }
    }
}
