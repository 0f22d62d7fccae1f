package com.inet.report;

import com.inet.report.database.ColumnInfo;
import com.inet.report.database.QueryExecutor;
import com.inet.report.database.ResultSetReader;
import com.inet.report.database.metadata.CachedMetadata;
import com.inet.report.database.metadata.MetadataKey;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.list.JoinList;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * <code>Database</code> implementation for Oracle databases.
 */
public class DatabaseOracle extends Database {

    public static final int TYPE_TIMESTAMP_WITH_TIME_ZONE = -101;
    public static final int TYPE_TIMESTAMP_WITH_LOCAL_TIME_ZONE = -102;

    private boolean versionChecked = false;

    /**
     * Creates a new <code>Database</code> class for Oracle.
     */
    public DatabaseOracle() {
        super();
        // SQL92 syntax starts off, so joins go into the where clause with (+) until
        // detectSql92Syntax finds a newer server.
        getConfiguration().setUseSQL92syntax(false, false, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ColumnInfo> getColumns(Datasource datasource, String catalog, String schema, String table, int type) throws ReportException {
        switch (type) {
            case 2:
                try {
                    List<ColumnInfo> infos = new ArrayList<ColumnInfo>();
                    ResultSet rs = getProcedureColumns(datasource, catalog, schema, table);
                    while (rs.next()) {
                        String col = rs.getString(1);
                        // Only rows whose column 1 is null or equal to the requested catalog are
                        // kept, so parameters of the same name under another catalog are skipped.
                        if (col == null || col.equals(catalog)) {
                            String colName = rs.getString(4);
                            int colType = rs.getInt(5);
                            int sqlType = rs.getInt(6);
                            int colSize = rs.getInt(10);

                            int ccType = DatabaseTables.mapSqlTypeToCCType(sqlType);
                            infos.add(new ColumnInfo(colName, ccType, colType, sqlType, colSize));
                        }
                    }
                    rs.close();
                    return infos;
                } catch (SQLException e) {
                    throw ReportExceptionFactory.createReportExceptionWithCause(e);
                }
            default:
                return super.getColumns(datasource, catalog, schema, table, type);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getSqlIdentifier(DatabaseTables database, String ident, boolean returnForSelect) {
        if (getConfiguration().isUseQuoteLowerCase()) {
            return super.getSqlIdentifier(database, ident, returnForSelect);
        }
        // Without lower-case quoting, names are upper-cased first so they match the upper-case
        // names Oracle stores for unquoted identifiers.
        return super.getSqlIdentifier(database, toUpperIdentifier(ident), returnForSelect);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSqlIdentifier_Alias(DatabaseTables database, String ident) {
        if (getConfiguration().isUseQuoteLowerCase()) {
            return super.getSqlIdentifier_Alias(database, ident);
        }
        return super.getSqlIdentifier_Alias(database, toUpperIdentifier(ident));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean needQuote(String identifier) {
        // With lower-case quoting, any a-z letter forces quotes, because Oracle folds unquoted
        // names to upper case and the name would not match.
        if (getConfiguration().isUseQuoteLowerCase()) {
            char[] letters = identifier.toCharArray();
            for (int i = 0; i < letters.length; i++) {
                if (letters[i] >= 'a' && letters[i] <= 'z') {
                    return true;
                }
            }
        }
        return super.needQuote(identifier);
    }

    /**
     * Detects the version of the Oracle database once and sets the SQL92 syntax option accordingly,
     * unless it was already set by configuration or by the user.
     *
     * @param database the tables.
     */
    private void detectSql92Syntax(DatabaseTables database) {
        if (versionChecked) {
            return;
        }
        // The flag is set before any check can return or throw, so detection runs at most once per
        // instance, even when it fails.
        versionChecked = true;

        if (getConfiguration().isUseSQL92syntax_setByConfiguration() || getConfiguration().isUseSQL92syntax_setByUser()) {
            return;
        }
        int numericDBVersion = 8;
        String dbVersion = null;
        try {
            Connection conn = null;
            // With several datasources, use the connection of the one bound to this instance; fall
            // back to the first datasource if none matches.
            if (database.getDatasourceCount() != 1) {
                for (int ds = 0; ds < database.getDatasourceCount(); ds++) {
                    if (this == database.getDatasource(ds).getDatabase()) {
                        conn = database.getDatasource(ds).getConnection();
                        break;
                    }
                }
            } else {
                conn = database.getDatasource(0).getConnection();
            }
            if (conn == null) {
                conn = database.getDatasource(0).getConnection();
            }
            dbVersion = conn.getMetaData().getDatabaseProductVersion();
            //just take the first numerical part before the first dot, e.g. 12.1.0-beta
            StringBuffer num = new StringBuffer(2);
            for (int i = 0; i < dbVersion.length(); i++) {
                char c = dbVersion.charAt(i);
                if (c == '.') {
                    dbVersion = num.toString();
                    break;
                }
                if (c >= '0' && c <= '9') {
                    num.append(c);
                } else {
                    num.setLength(0);
                }
            }

            numericDBVersion = Integer.parseInt(dbVersion);

            // Versions above 8 switch to SQL92 joins; 8 and below keep the (+) join syntax in the
            // where clause.
            getConfiguration().setUseSQL92syntax(numericDBVersion > 8, false, false);
            if (BaseUtils.isInfo()) {
                BaseUtils.info("set property supportsSQL92syntax = " + getConfiguration().isUseSQL92syntax() + ". Database version : " + dbVersion);
            }
        } catch (Exception e) {
            //a failed version detection only gets logged, the default syntax setting stays
            if (BaseUtils.isWarnEnabled()) {
                BaseUtils.warning("[DatabaseOracle]parsing database version failed. >" + dbVersion + "<");
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected StringBuilder addJoinsToFrom(JoinList joins, DatabaseTables database, boolean prettyLineFeed, boolean isParamQuery, Datasource ds) throws ReportException {
        detectSql92Syntax(database);

        // Without SQL92 syntax a full outer join cannot be written, so it fails here before any
        // SQL is built.
        for (int i = 0; i < joins.size(); i++) {
            // 24: full outer join
            if (24 == joins.get(i).getJoinType() && !getConfiguration().isUseSQL92syntax()) {
                throw ReportExceptionFactory.createReportException(ErrorCode.UnsupportedFOJ);
            }
        }
        return super.addJoinsToFrom(joins, database, prettyLineFeed, isParamQuery, ds);
    }

    /**
     * Add all the joins to the where clause. (Oracle syntax)
     *
     * @param where     the where clause to correct
     * @param joins     the <code>JoinList</code> to read
     * @param database  the tables
     * @throws ReportException
     */
    @Override
    protected void addJoinsToWhere(StringBuilder where, JoinList joins, DatabaseTables database) throws ReportException {
        detectSql92Syntax(database);
        // With SQL92 syntax the joins belong to the FROM clause, so the where clause stays
        // unchanged.
        if (getConfiguration().isUseSQL92syntax()) return;

        StringBuffer buffernew = new StringBuffer(where.length() + joins.size() * 40);
        for (int i = 0; i < joins.size(); i++) {
            if (buffernew.length() != 0) {
                buffernew.append(" and ");
            }
            Join join = joins.get(i);
            int joinType = join.getJoinType();
            // 24: full outer join
            if (joinType == 24) {
                throw ReportExceptionFactory.createReportException(ErrorCode.DisabledFOJ);
            }
            for (int ix = 0; ix < join.getConditionCount(); ix++) {
                if (ix != 0) {
                    buffernew.append(" and ");
                }
                buffernew.append(join.getSourceAlias());
                buffernew.append('.');
                buffernew.append(getSqlIdentifier(database, join.getConditionSourceColumn(ix), false));
                // For join type 22 every condition gets "(+)" after the source column.
                if (join.getJoinType() == 22) {
                    buffernew.append('(').append('+').append(')');
                }
                // link type of the condition
                switch (join.getConditionLinkType(ix)) {
                    case 1:
                        buffernew.append('=');
                        break;
                    case 2:
                        buffernew.append('>');
                        break;
                    case 3:
                        buffernew.append(">=");
                        break;
                    case 4:
                        buffernew.append('<');
                        break;
                    case 5:
                        buffernew.append("<=");
                        break;
                    case 6:
                        buffernew.append("<>");
                        break;
                    default: {
                        Object[] args = new Object[]{String.valueOf(joinType), join.getSourceAlias(), join.getTargetAlias()};
                        throw ReportExceptionFactory.createReportException(ErrorCode.UnknownJoin, args);
                    }
                }
                buffernew.append(join.getTargetAlias());
                buffernew.append('.');
                buffernew.append(getSqlIdentifier(database, join.getConditionTargetColumn(ix), false));
                //add the left outer join information
                switch (joinType) {
                    case 23:
                        buffernew.append("(+)");
                        break;
                }
            }
        }
        // Join conditions come first and the old where text goes after them. For example,
        // "A.ID=B.ID(+)" and "a.x = 1" give "A.ID=B.ID(+) and a.x = 1".
        if (where.length() > 0 && buffernew.length() > 0) {
            buffernew.append(" and ");
        }
        buffernew.append(where);
        where.setLength(0);
        where.append(buffernew);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected PreparedStatement prepareStatement(TableSource source) throws SQLException, ReportException {
        // This builds JDBC call escape syntax, one '?' per placeholder. With a return value and
        // two placeholders this gives "{?=call S.P(?,?)}"; with none, "{call P()}".
        String sprocStatement = getSourceNameWithChange4Call(source, false);
        RoutineSignature info = source.getSprocInfo();
        String statement;
        if (info.hasReturnValue()) {
            statement = "{?=call " + sprocStatement + '(';
        } else {
            statement = "{call " + sprocStatement + '(';
        }
        for (int x = 0; x < info.getPlaceholderCount(); x++) {
            if (x == 0) {
                statement += '?';
            } else {
                statement += ",?";
            }
        }
        statement += ")}";

        if (BaseUtils.isInfo()) {
            BaseUtils.info(statement);
        }
        return source.getDatasource().getConnection().prepareCall(statement);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getAddOp() {
        return "||";// $NON-NLS-1$
    }

    /**
     * Force Oracle to concat strings.
     *
     * @param op1 the first part.
     * @param op2 the second part.
     * @return the concatenated string
     */
    @Override
    public String sqlConcat(Object op1, Object op2) {
        // If either operand is a String, "||" is used and both operands are turned into text; "a"
        // and 5 give "a||5".
        if (op1 instanceof String || op2 instanceof String) {
            return op1 + "||" + op2;
        }
        return super.sqlConcat(op1, op2);
    }

    /**
     * Return source information. (Oracle syntax)
     *
     * @param source    <code>TableSource</code>.
     * @param isVC      true, for visual components
     * @return          the sql statement for the source
     */
    @Override
    protected String getSourceNameWithChange4Call(TableSource source, boolean isVC) {
        Datasource ds = source.getDatasource();
        DatabaseTables database = ds.getEngine().report.getDatabaseTables();
        String[] sprocName = parseSourceName(source.getDatabaseIdentifier());
        StringBuffer buffer = new StringBuffer();
        // Schema and catalog set on the datasource replace the parsed ones. The schema is written
        // before the catalog and blank parts are left out: schema "S", catalog "PKG" and name "P"
        // give "S.PKG.P".
        if (ds.hasSchema()) {
            sprocName[1] = ds.getSchema();
        }
        if (ds.hasCatalog()) {
            sprocName[0] = ds.getCatalog();
        }
        if (sprocName[1] != null && sprocName[1].trim().length() != 0) {
            buffer.append(sprocName[1]);
            if (buffer.length() > 0) {
                buffer.append('.');
            }
        }
        if (sprocName[0] != null && sprocName[0].trim().length() != 0) {
            buffer.append(sprocName[0]);
            if (buffer.length() > 0) {
                buffer.append('.');
            }
        }
        buffer.append(sprocName[2]);
        return getSqlIdentifier(database, buffer.toString(), isVC);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String[] parseSourceName(String sourcename) {
        String[] result = super.parseSourceName(sourcename);
        // All three parts are upper-cased unless lower-case quoting is on; null parts stay null.
        if (!getConfiguration().isUseQuoteLowerCase()) {
            result[0] = toUpperIdentifier(result[0]);
            result[1] = toUpperIdentifier(result[1]);
            result[2] = toUpperIdentifier(result[2]);
        }
        return result;
    }

    /**
     * read the database information about the <code>TableSource</code>. Is this
     * source a procedure call or a table select.
     * fills the given routine info with the found parameters.
     *
     * @param table the <code>TableSource</code> that will be updated
     * @param info the routine info to fill
     * @param forceToScan if <code>true</code> the table will always be scanned
     * @return true if table is a sproc, more accurately if it has sproc data
     * @throws SQLException if an SQL error occurs
     */
    @Override
    protected boolean scanSourceType(TableSource table, RoutineSignature info, boolean forceToScan) throws SQLException, ReportException {
        boolean sproc = false;
        Datasource ds = table.getDatasource();
        DatabaseTables database = ds.getEngine().getDatabaseTables();
        ResultSet spCols = null;

        String[] names = parseSourceName(table.getIdentifierWithoutQuotes());
        if (ds.hasSchema()) {
            names[1] = ds.getSchema();
        }
        // Null parts become "" for the metadata calls; in JDBC "" matches only objects without
        // that part, while null would not narrow the search at all.
        String catalog = names[0] == null ? "" : names[0];
        String schema = names[1] == null ? "" : names[1];
        if (BaseUtils.isInfo()) {
            BaseUtils.info("catalog, schema, proc:" + catalog + ", " + schema + ", " + names[2] + "  " + getClass());
        }
        MetadataKey hashKey = null;
        CachedMetadata needScan = null;
        // The cache key uses the names after the datasource schema has replaced the parsed one.
        if (USE_METADATA_CACHE.get()) {
            //get it from Table cache
            hashKey = MetadataKey.create(table.getDatasource(), names[0], names[1], names[2]);
            needScan = METADATA_CACHE.get(hashKey);
            // A cached entry is returned only when forceToScan is true; otherwise the metadata is
            // read again and the existing entry is kept.
            if (needScan != null && forceToScan) {
                info.setParameters(needScan.getParameters());
                return needScan.isProcedure();
            }
        }
        info.clear();
        // 1: table, 2: view, 4: unknown
        int ttype = 4;
        //get information about .xy or owner.xy
        DatabaseMetaData meta = ds.getConnection().getMetaData();
        // If reading table metadata fails, the error is recorded and ttype stays 4, so the source
        // is then probed as a procedure.
        try {
            ResultSet tab = meta.getTables(catalog, schema, names[2], null);
            if (tab.next()) {
                String type = tab.getString(4);
                if (type == null) {
                    ttype = 1;
                } else if (type.equals("TABLE")) {
                    ttype = 1;
                } else if (type.equals("VIEW")) {
                    ttype = 2;
                } else if (type.equals("SYSTEM TABLE")) {
                    ttype = 1;
                } else {
                    ttype = 1;
                }
            }
            tab.close();
        } catch (SQLException e) {
            database.getReport().getEngine().setErrorMsg(e.getMessage());
            BaseUtils.printStackTrace(e);
        }
        // Only views and unknown sources are probed for procedure parameters; a found table is
        // never a procedure.
        if (ttype > 1) {
            try {
                spCols = meta.getProcedureColumns(catalog, schema, names[2], null);
                boolean dbProc = scanSourceTypeParameter(spCols, info);
                spCols.close();
                // An unknown source becomes a procedure if parameter data was found; a view does
                // only if it has parameters. The increment turns 4 into 5 and 2 into 3.
                if (ttype == 4 && dbProc || ttype == 2 && info.parameterCount > 0) {
                    ttype++;
                    sproc = true;
                } else if (!dbProc && ttype == 4) {
                    try {
                        ResultSet procs = meta.getProcedures(catalog, schema, names[2]);
                        if (procs.next()) {
                            sproc = true;
                        }
                        procs.close();
                    } catch (Throwable t) {
                        BaseUtils.printStackTrace(t);
                    }

                }
            } catch (Throwable t) {
                if (ttype == 4) {
                    sproc = false;
                }
                database.getReport().getEngine().setErrorMsg(t.getMessage());
                BaseUtils.printStackTrace(t);
            }
            // an unknown source without found procedure data is a stored procedure if the full name or a catalog is given
            if (ttype == 4 && !sproc) {
                boolean foundAll = true;
                for (int i = 0; i < names.length; i++) {
                    String naname = names[i];
                    if (naname == null || naname.length() == 0) {
                        foundAll = false;
                        break;
                    }
                }
                if (foundAll) {
                    sproc = true;
                } else {
                    if (catalog.trim().length() > 0) {
                        sproc = true;
                    }
                }
            }
        }
        // Only a result that was not already cached is stored, with the parameters collected in
        // info.
        if (USE_METADATA_CACHE.get() && needScan == null) {
            CachedMetadata ti = new CachedMetadata(sproc, info.getParameters());
            METADATA_CACHE.put(hashKey, ti);
        }
        return sproc;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ResultSet getTables(Datasource ds, String schema) throws SQLException, ReportException {
        // The schema argument is ignored; "%" lists objects of every schema.
        return ds.getConnection().getMetaData().getTables(null, "%", "%", null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ResultSet getProcedures(Datasource ds, String schema) throws SQLException, ReportException {
        return ds.getConnection().getMetaData().getProcedures(null, "%", "%");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ResultSet getProcedureColumns(Datasource ds, String catalog, String schema, String proc) throws SQLException, ReportException {
        // Null schema or procedure names become "%" so they match everything.
        return ds.getConnection().getMetaData().getProcedureColumns(catalog, getParameter(schema), getParameter(proc), "%");
    }

    /**
     * Returns the value "%" instead of null
     *
     * @param value a string parameter.
     * @return "%" if value == <code>null</code>, otherwise the value of the parameter
     */
    private String getParameter(String value) {
        if (value == null) {
            return "%";
        }
        return value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String createTableName(Connection connection, String catalog, String schema, String table) throws SQLException {
        // Each non-null part is quoted with the driver's quote string, schema first, then catalog,
        // then table. With '"', schema S and table T this gives "S"."T".
        StringBuffer str = new StringBuffer();
        String q = connection.getMetaData().getIdentifierQuoteString();
        if (schema != null) {
            str.append(q).append(schema).append(q).append('.');
        }

        if (catalog != null) {
            str.append(q).append(catalog).append(q).append('.');
        }
        str.append(q).append(table).append(q);
        return str.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean returnsMultipleCatalogs() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean returnsMultipleSchemes() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCursor(int key) {
        // Both -10 and Types.OTHER count as a cursor here; getCursorType always returns -10 and
        // ignores arrayDepth.
        return key == -10 || key == Types.OTHER;// Types.OTHER = oracle cursor
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getCursorType(int arrayDepth) {
        return -10;// Oracle cursor
    }

// ----------------------------- Convert functions ----------------------------

    /**
     * Converts all alphabetical letters to upper case. If the string is null,
     * null will be returned.
     *
     * @param input the identifier
     * @return the statement.
     */
    private String toUpperIdentifier(String input) {
        if (input != null) {
            // The sharp s is parked as '=' because upper-casing would expand it to "SS". This only
            // works if the input has no '=' of its own; otherwise the restore step would turn a
            // real '=' into a sharp s. In that case the sharp s becomes "SS".
            if (input.indexOf('=') < 0) {
                // keep the sharp s, toUpperCase would turn it into "SS"
                input = input.replace('\u00df', '=').toUpperCase(Locale.US).replace('=', '\u00df');
            } else {
                input = input.toUpperCase(Locale.US);
            }
        }
        return input;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMaxAliasNameLength() {
        // Alias names are limited to 30 characters for this database.
        return 30;
    }

    /**
     * Make ANSI statements for all supported functionalities
     *
     * @param dateStr1 the statement for the year
     * @param dateStr2 the statement for the month
     * @param dateStr3 the statement for the day
     * @return the statement.
     */
    @Override
    public String convertToDate(String dateStr1, String dateStr2, String dateStr3) {
        // The parts are joined with '/' so they match the 'YYYY/mm/dd' mask; each argument must be
        // an SQL expression that yields text or a number.
        return "to_date(" + dateStr1 + "||'/'||" + dateStr2 + "||'/'||" + dateStr3 + ",'YYYY/mm/dd')";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertToDate(String timestamp) throws ReportException {
        // This conversion always throws, with code -150.
        throw new ReportException("Not Executable on Database.", -150);// $NON-NLS-1$
    }

    /**
     * Make ANSI statements for all supported functionalities
     *
     * @param timeStr1 the statement for the hour
     * @param timeStr2 the statement for the minute
     * @param timeStr3 the statement for the second
     * @return the statement.
     */
    @Override
    public String convertToTime(String timeStr1, String timeStr2, String timeStr3) {
        // A fixed day is put in front so to_date can parse a time-only value with the 'yyyy-mm-dd
        // HH24/MI/SS' mask.
        return "to_date('1970-01-01 '||" + timeStr1 + "||'/'||" + timeStr2 + "||'/'||" + timeStr3 + ",'yyyy-mm-dd HH24/MI/SS')";
    }

    /**
     * Make ANSI statements for all supported functionalities
     *
     * @param dateStr3  the statement for the year of the date.
     * @param dateStr2  the statement for the month.
     * @param dateStr1  the statement for the day.
     * @param timeStr1  the statement for the hour of the time.
     * @param timeStr2  the statement for the minute of the time.
     * @param timeStr3  the statement for the second of the time.
     * @return the statement.
     */
    @Override
    public String convertToTimeStamp(String dateStr3, String dateStr2, String dateStr1, String timeStr1, String timeStr2, String timeStr3) {
        // Despite the parameter names, dateStr3 is the year and dateStr1 the day, in the order the
        // mask 'YYYY/mm/dd' expects.
        return "to_date(" + dateStr3 + "||'/'||" + dateStr2 + "||'/'||" + dateStr1 + "|| ' ' || " + timeStr1 + "||'/'||" + timeStr2 + "||'/'||" +
                timeStr3 + ",'YYYY/mm/dd HH24/MI/SS')";
    }

    /**
     * Make ANSI statements for all supported functionalities
     *
     * @param st        The statement to convert to a string.
     *
     * @return the statement.
     * @throws ReportException
     *    if the execution failed.
     */
    @Override
    public String convertToString(String st) throws ReportException {
        return "to_char(" + st + ")";// $NON-NLS-1$
    }

    /**
     * Make ANSI statements for all supported functionalities
     *
     * @param v1        the first number
     * @param v2        the second number
     * @return the statement.
     */
    @Override
    public String convertModOperation(String v1, String v2) {
        return "mod(" + v1 + "," + v2 + ")";// $NON-NLS-1$
    }

    /**
     * Try to find the right column labels for field definitions in a table. Currently needs the rights to access metadatas table views. If not available we use the normal
     * sql identifier for the field.
     *
     * @param table         the table source
     */
    @Override
    protected void findColumnLabels(TableSource table) {
        try {
            // Labels are only read for sources of type 1.
            if (table.getType() != 1) {
                return;
            }
            Connection con = table.getDatasource().getConnection();
            String tablename = table.getDatabaseIdentifier();
            String scheme = "";
            // For a dotted identifier, the owner is the text before the first dot and the table is
            // the text after the last dot. Without a dot, the datasource user name is taken as the
            // owner.
            if (tablename.indexOf('.') != -1) {
                scheme = tablename.substring(0, tablename.indexOf('.'));
                tablename = tablename.substring(tablename.lastIndexOf('.') + 1, tablename.length());
            }
            if (scheme.length() == 0) {
                scheme = table.getDatasource().getUsername();
            }
            Statement stat = con.createStatement();
            try {
            // Single quotes are doubled so the table name stays one string literal. The comment
            // view is searched by table name only; the owner is filtered below.
            String sql = "SELECT OWNER, COLUMN_NAME, COMMENTS from ALL_COL_COMMENTS where TABLE_NAME = '" + tablename.replace("'", "''") + "'";
            ResultSet rs = QueryExecutor.executeQuery(stat, sql, null);
            ResultSetReader reader = new ResultSetReader(rs);

            if (BaseUtils.isDebug()) BaseUtils.debug("search column labels OWNER\t\tCOLUMN_NAME\t\tCOMMENTS");
            while (reader.next()) {
                if (BaseUtils.isDebug()) BaseUtils.debug(reader.getString(1) + "\t\t" + reader.getString(2) + "\t\t" + reader.getString(3));

                // The owner is compared without regard to case. Only columns already present on
                // the table source get a label.
                if (reader.getString(1).equalsIgnoreCase(scheme)) { //OWNER must be the same as the schema specified or found
                    DatabaseField field = table.getDatabaseField(reader.getString(2)); //COLUMN_NAME
                    if (field != null) {
                        field.setColumnLabel(reader.getString(3));
                    }
                }
            }
            } finally {
                // closing the statement also closes its result set
                stat.close();
            }
        } catch (Exception e) {
            // Any failure, such as missing rights on the comment view, is only logged in debug
            // mode, and the fields keep their normal identifiers.
            if (BaseUtils.isDebug()) BaseUtils.debug(e);
        }
    }
}
