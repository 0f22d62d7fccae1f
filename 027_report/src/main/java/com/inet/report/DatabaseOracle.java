package com.inet.report;

import com.inet.report.database.metadata.ParameterSetting;
import com.inet.report.database.metadata.TableKey;
import com.inet.report.i18n.Msg;
import com.inet.report.list.JoinList;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

/**
 * This class represents a concrete JDBC connection to Oracle.
 */
public class DatabaseOracle extends Database {

    /**
     * Set when the autodetection for SQL92 support was done.
     */
    boolean versionChecked;

    /**
     * Crate a Oracle Database acccess.
     */
    public DatabaseOracle() {
        super();
        // SQL92 join syntax starts off. checkSql92Support may switch it on after reading the
        // server version.
        super.configuration.setUseSQL92syntax(false, false, false);
        // A false flag makes the first join build run version detection.
        versionChecked = false;
    }

    /**
     * Mark the identifier if it needs to be quoted. This implementation marks
     * it in two cases:
     * <ul>
     * <li>When the default implementation decide it is required.
     * <li>In lower case, when useUpperCaseQuotes is not set.
     * </ul>
     *
     * @param tables to get the metadata needed
     * @param name   the original name (without quotes)
     * @param force  if true, the name will be quoted, no matter if it is needed
     * @return the name with quotes if needed
     */
    public String getSqlIdentifier(DatabaseTables tables, String name, boolean force) {
        //Oracle does not accept case sentitive quotes by default.
        if (configuration.isUseQuoteLowerCase()) {
            return super.getSqlIdentifier(tables, name, force);
        }
        // Without useQuoteLowerCase the name is upper-cased first, which matches how Oracle stores
        // unquoted identifiers. With it, the case is kept and lower-case names get quoted.
        return super.getSqlIdentifier(tables, toUpperIdentifier(name), force);
    }

    /**
     * Add quotes around the identifier always. This implementation overrides
     * quoting, no matter if quotes are needed
     *
     * @param tables    to get the metadata needed
     * @param name the original name (without quotes)
     * @return the name with quotes
     */
    public String getSqlIdentifier_Alias(DatabaseTables tables, String name) {
        //Oracle does not accept case sentitive quotes by default.
        if (configuration.isUseQuoteLowerCase()) {
            return super.getSqlIdentifier_Alias(tables, name);
        }
        // This is the same upper-casing rule as in getSqlIdentifier, so an alias and the
        // identifiers around it agree in case.
        return super.getSqlIdentifier_Alias(tables, toUpperIdentifier(name));
    }

    /**
     * Checks, whether the given string contains any lowercase characters, which requires the string to be quoted.
     * This special implementation is active, when the property <i>useQuoteLowerCase</i> is set.
     * @param name must not be null
     * @return true when this string must be quoted.
     */
    final boolean requiresQuoting(String name) {
        // Only ASCII 'a' to 'z' force quoting here. Other characters, and names without lower
        // case, go to the default check. Example: "Orders" is quoted, while "ORDERS" goes on to
        // the default.
        if (configuration.isUseQuoteLowerCase()) {
            char[] chars = name.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                // Quote any lower case - we don't support other unicode chars.
                if (chars[i] >= 'a' && chars[i] <= 'z') {
                    return true;
                }
            }
        }
        return super.requiresQuoting(name);
    }

    /**
     * Oracle does not support full, left- or right-outer-join. Thus we fall back to DB specific SQL strings.<br>
     * Instead of doing
     * <blockquote><code>select sales.item_id, sales.sales, items.item_name
     * from sales left join items on sales.item_id = items.item_id</code>
     * </blockquote>
     * we do
     * <blockquote><code>select distinct STORES.ID, sales.item_id, sales.sales, items.item_name
     * from sales, items
     * where sales.item_id = items.item_id(+)</code>
     * </blockquote>
     * Also note the extra 'distinct' which is added because of the outer-join, otherwise 
     * we would get back rows from sales although there is no row in items.<br>
     * The same is done for full and right-outer-join.
     * @param join the join list
     * @param tables to get the meta-data from the database
     * @param sql92syntax true when the table sources use SQL92 syntax
     * @param distinct passed on to the default implementation
     * @return the from list with all join statements.
     * @throws ReportException mostly for right or full - outer-join
     */
    final StringBuffer buildJoinClause(JoinList join, DatabaseTables tables, boolean sql92syntax, boolean distinct) throws ReportException {
        // Detection must run before the check below, because it may switch SQL92 syntax on and so
        // allow full outer joins.
        checkSql92Support(tables);
        for (int i = 0; i < join.size(); i++) {
            Join currentJoin = join.getJoin(i);
            // A full outer join is rejected only while SQL92 syntax is off. Every other join type
            // passes to the default implementation unchanged.
            if (currentJoin.getJoinType() == 24) { // full outer join
                if (!configuration.isUseSQL92syntax()) {
                    throw new ReportException(new Msg().getMsg("UnsupportedFOJ"), 31);
                }
            }
        }
        return super.buildJoinClause(join, tables, sql92syntax, distinct);
    }

    /**
     * Oracle does not support <code>left join</code> or <code>right join</code>, so we use the proprietary extension.<br>
     * See also the documentation in <code>buildJoinClause</code>.
     *
     * @param where    the where clause to append the outer-join info
     * @param join     the join list to evaluate
     * @param tables to get the meta-data from the database
     * @throws ReportException full-outer-join is not supported and disabled
     */
    final void appendOuterJoinConditions(StringBuffer where, JoinList join, DatabaseTables tables) throws ReportException {
        // This is the same one-time detection as in buildJoinClause. With SQL92 syntax on, the
        // where clause is left as it is.
        checkSql92Support(tables);
        if (configuration.isUseSQL92syntax()) {
            return;
        }
        // The capacity is a guess of 40 characters per join and only avoids regrowth.
        StringBuffer buffer = new StringBuffer(where.length() + join.size() * 40);
        for (int j = 0; j < join.size(); j++) {
            // The conditions of all joins, inner joins included, are chained with " and ".
            if (buffer.length() != 0) {
                buffer.append(" and ");
            }
            Join cjoin = join.getJoin(j);
            int type = cjoin.getJoinType();
            if (type == 24) { // full outer join
                throw new ReportException(new Msg().getMsg("DisabledFOJ"), 30);
            }

            // Each condition becomes source.column, operator, target.column. Example: join type 22
            // with link type 1 gives "S.ID(+)=T.ID", and join type 23 gives "S.ID=T.ID(+)".
            for (int nest = 0; nest < cjoin.getConditionCount(); nest++) {
                if (nest != 0) {
                    buffer.append(" and ");
                }

                buffer.append(cjoin.getSourceAlias());
                buffer.append('.');
                buffer.append(getSqlIdentifier(tables, cjoin.getConditionSourceColumn(nest), false));

                // For join type 22 the marker goes on the source column, for every comparison.
                if (cjoin.getJoinType() == 22) {
                    buffer.append('(').append('+').append(')');
                }
                switch (cjoin.getConditionLinkType(nest)) {
                    case 1: // equal to
                        buffer.append('=');
                        break;
                    case 2: // greater than
                        buffer.append('>');
                        break;
                    case 3: // greater or equal
                        buffer.append(">=");
                        break;
                    case 4: // less than
                        buffer.append('<');
                        break;
                    case 5: // less or equal
                        buffer.append("<=");
                        break;
                    case 6: // not equal
                        buffer.append("<>");
                        break;
                    default:
                        throw ReportExceptionFactory.createReportException(tables.report.getMainEngine(), "UnknownJoin",
                                String.valueOf(type), cjoin.getSourceAlias(), cjoin.getTargetAlias());
                }

                buffer.append(cjoin.getTargetAlias());
                buffer.append('.');
                buffer.append(getSqlIdentifier(tables, cjoin.getConditionTargetColumn(nest), false));

                // For join type 23 the marker follows the target column whatever the link type.
                switch (type) {
                    case 23:
                        buffer.append("(+)");
                        break;
                    default:
                        break;
                }
            }
        }
        // Join conditions come first and the original where text follows. Example: the where text
        // "S.A > 1" and one condition give "S.ID=T.ID(+) and S.A > 1".
        if (where.length() > 0 && buffer.length() > 0) {
            buffer.append(" and ");
        }
        // The caller's buffer is overwritten in place, so the combined clause reaches the caller
        // without a return value.
        buffer.append(where);
        where.setLength(0);
        where.append(buffer);
    }

    /**
     * Oracle supports CallableStatements out of the box. We use the default
     * implementation of JDBC.
     *
     * @param table the table source for the procedure containing the procedures
     *              and parameters
     * @return a PreparedStatement already compiled
     * @throws SQLException to construct a real escape for the procedure call
     */
    final PreparedStatement prepareCallStatement(TableSource table) throws SQLException, ReportException {
        String name = getQualifiedTableName(table, false);

        String query;
        ParameterList pl = table.getParameterList();
        // Builds the JDBC call escape with one '?' per parameter list entry, plus a leading "?="
        // for a return value. Example: no return value and one entry give "{call name(?)}".
        if (pl.hasReturnValue) {
            query = new StringBuffer().append("{?=call ").append(name).append('(').toString();
        } else {
            query = new StringBuffer().append("{call ").append(name).append('(').toString();
        }
        int length = pl.size();
        for (int i = 0; i < length; i++) {
            if (i == 0) {
                query = new StringBuffer().append(query).append('?').toString();
            } else {
                query = new StringBuffer().append(query).append(",?").toString();
            }
        }
        query = new StringBuffer().append(query).append(")}").toString();
        if (ReportLogger.isInfoEnabled()) {
            ReportLogger.logMessage(query);
        }

        // The connection belongs to the datasource and is not closed here, because the returned
        // statement needs it open.
        Connection con = table.getDatasource().getConnection();
        PreparedStatement call = con.prepareCall(query);
        return call;
    }

    /**
     * Auto detect the version of the database and check this way, if the SQL92 syntax is supported.
     * When detecting an Oracle 9 database or newer we set a flag the SQL92 syntax is supported. 
     * When the user has set a flag, we also do not check anything.
     *
     * @param tables to get the meta-data from the database
     */
    private void checkSql92Support(DatabaseTables tables) {
        // Detection runs at most once per instance. The flag is set before any work, so a failed
        // detection is not retried.
        if (versionChecked) {
            return;
        }
        versionChecked = true;

        // When the user has set a flag, we also do not check anything.
        if (configuration.isUseSQL92syntax_setByConfiguration() ||
        		configuration.isUseSQL92syntax_setByUser()) {
            return;
        }

        int versMajor = 0;
        String version = null;
        try {
            Connection con = null;

            // Uses the only datasource if there is one. Otherwise it uses the datasource bound to
            // this database object, and falls back to the first.
            if (tables.getDatasourceCount() == 1) {
                con = tables.getDatasource(0).getConnection();
            } else {
                // find this database
                for (int i = 0; i < tables.getDatasourceCount(); i++) {
                    if (this == tables.getDatasource(i).getDatabase()) {
                        con = tables.getDatasource(i).getConnection();
                        break;
                    }
                }
            }
            if (con == null) {
                // did not find it
                con = tables.getDatasource(0).getConnection();
            }

            DatabaseMetaData meta = con.getMetaData();
            //detect database version
            StringBuffer vers = new StringBuffer(2);
            // Keeps the last run of digits before the first '.', and any other character restarts
            // the run. Example: "Release 10.2.0" yields "10", and the Oracle7 banner below yields
            // "7".
            version = meta.getDatabaseProductVersion();
            for (int idx = 0; idx < version.length(); idx++) {
                char ch = version.charAt(idx);
                if (ch == '.') {
                    version = vers.toString();
                    break;
                } else if (ch >= '0' && ch <= '9') {
                    vers.append(ch);
                } else {
                    //for Oracle7 Enterprise Edition Release 7.2.2.3.0 - Production With the distributed option PL/SQL Release 2.2.2.3.0 - Production
                    vers.setLength(0);
                }
            }

            // Without any '.', the whole text reaches parseInt and fails, and the catch keeps the
            // earlier setting. Version 9 and above enable SQL92 syntax, and 8 and below disable
            // it.
            versMajor = Integer.parseInt(version);
            configuration.setUseSQL92syntax(versMajor > 8, false, false);
            if (ReportLogger.isInfoEnabled()) {
                ReportLogger.logMessage("set property supportsSQL92syntax = " + configuration.isUseSQL92syntax() + ". Database version : " + version);
            }
        } catch (Exception e) {
            // That's bad, and we keep the old setting.
            if (ReportLogger.isWarningEnabled()) {
                ReportLogger.logError("[DatabaseOracle]parsing database version failed. >"+version+"<");
            }
        }
    }

    /**
     * Returns the SQL operator for concatenating Strings.
     *
     * @return String
     */
    public String getAddOp() {
        return "||";
    }

    /**
     * Returns an expression to concatenate 2 fields/functions. When field1 or
     * field2 is a String the result will look like "field1||field2".
     * Otherwise the default implementation is used.
     *
     * @param field1 first field to concatenate
     * @param field2 second field to concatenate
     * @return the new SQL expression
     */
    public String sqlConcat(Object field1, Object field2) {
        if ((field1 instanceof String) || (field2 instanceof String)) {
            // No spaces or parentheses are added. Example: "A" and "B" give "A||B".
            return new StringBuffer().append(field1).append("||").append(field2).toString();
        }
        return super.sqlConcat(field1, field2);
    }

    /**
     * Builds the qualified name of the table source in the form schema.catalog.table.
     *
     * @param source    the table to get the name from
     * @param force if true, the name will be quoted, no matter if it is needed
     * @return String
     */
    final String getQualifiedTableName(TableSource source, boolean force) {
        Datasource ds = source.getDatasource();
        DatabaseTables tables = ds.getEngine().reportState.databaseTables;
        String[] name = resolveNameParts(tables, source.getDatabaseIdentifier());
        StringBuffer buffer = new StringBuffer();
        // A schema or catalog set on the datasource replaces the part taken from the identifier.
        if (ds.schemaSet) {
            name[1] = ds.getSchema();
        }
        if (ds.catalogSet) {
            name[0] = ds.getCatalog();
        }
        // Blank parts are skipped and the order is schema, catalog, table. Example: schema "HR"
        // with no catalog gives "HR.EMP".
        if (name[1] != null && !name[1].trim().isEmpty()) {
            buffer.append(name[1]);
            if (buffer.length() > 0) {
                buffer.append('.');
            }
        }
        if (name[0] != null && !name[0].trim().isEmpty()) {
            buffer.append(name[0]);
            if (buffer.length() > 0) {
                buffer.append('.');
            }
        }
        buffer.append(name[2]);
        // The dotted text goes to getSqlIdentifier as one name, so case conversion and quoting
        // apply to the whole string.
        return getSqlIdentifier(tables, buffer.toString(), force);
    }

    /**
     * Returns an array with at length 3. The first object in this array will
     * always be the name for the Database catalog, the second one is the schema
     * and the third is the table name.
     *
     * @param tables    the database-table list
     * @param tableName the table name for which we get the components
     * @return String[]
     */
    final String[] resolveNameParts(DatabaseTables tables, String tableName) {
        String[] sa = super.resolveNameParts(tables, tableName);
        if (!configuration.isUseQuoteLowerCase()) {
            // Each part, null included, goes through toUpperIdentifier, which passes null back
            // unchanged.
            sa[0] = toUpperIdentifier(sa[0]);
            sa[1] = toUpperIdentifier(sa[1]);
            sa[2] = toUpperIdentifier(sa[2]);
        }
        return sa;
    }

    /**
     * Checks, if the target data source must be handled as stored procedure or
     * not. Depending on the information the database delivers in the metadata.
     *
     * @param table     the database-table to check
     * @param usecache  if true, a result can be read from the cache, if possible. Should be deactivated when originally the parameter list was faulty.
     * @param parameter the parameter list to set the parameters the call will
     *                  need
     * @return true: <code>table</code> is a procedure.
     * @throws SQLException    if several information can not be fetched
     * @throws ReportException if parameter fail
     */
    final boolean findProcedureMetadata(TableSource table, ParameterList parameter, boolean usecache) throws SQLException, ReportException {
        boolean useProc = false;
        // get the metadata
        Datasource ds = table.getDatasource();
        DatabaseTables tables = ds.getEngine().getDatabaseTables();
        DatabaseMetaData meta = null;
        // The parts come from the unquoted name, so they are upper-cased like other identifiers
        // unless useQuoteLowerCase is set.
        String[] ss = resolveNameParts(tables, table.getUnquotedName());
        // Correct the schema name, in case we set it to another name.
        if (ds.schemaSet) {
            ss[1] = ds.getSchema();
        }
        Connection con;
        ResultSet rs;
        // In JDBC metadata calls, an empty catalog or schema matches only objects without one,
        // while null would not filter. Missing parts are therefore turned into "".
        String catalog = ss[0] == null ? "" : ss[0];
        String schema = ss[1] == null ? "" : ss[1];

        if (ReportLogger.isInfoEnabled()) {
            ReportLogger.logMessage("catalog, schema, proc:" + catalog + ", " + schema + ", " + ss[2] + "  " + this.getClass());
        }
        // object type: 1 = table, 2 = view, 4 = unknown
        int objectType = 4;
        TableKey key = null;
        ParameterSetting ph = null;
        if (cacheEnabled) {
            // The key uses the schema after the datasource override, so datasources pointing at
            // different schemas get separate entries.
            key = TableKey.create(table.getDatasource(), ss[0], ss[1], ss[2]);
            ph = (ParameterSetting) metadataCache.get(key);
            if (ph != null) {
                // A cache hit is used only when usecache is true. Otherwise the metadata is read
                // again, for example after a faulty parameter list.
                if (usecache) {
                    parameter.setParameters(ph.getParameters());
                    useProc = ph.getFlag();
                    return useProc;
                }

            }
        }


        // The list is cleared first so that parameters from an earlier lookup do not mix with the
        // new ones.
        parameter.clear();

        con = ds.getConnection();
        meta = con.getMetaData();
        try {
            rs = meta.getTables(catalog, schema, ss[2], null);
            // Only the first matching row is examined. Any type other than "VIEW", null included,
            // counts as a table, which skips the procedure lookup below.
            if (rs.next()) {
                String type = rs.getString(4);
                if (type == null || type.equals("TABLE")) {
                    objectType = 1;
                } else if (type.equals("VIEW")) {
                    objectType = 2;
                } else if (type.equals("SYSTEM TABLE")) {// not yet known how to check
                    objectType = 1;
                } else {
                    objectType = 1;
                }
            }
            rs.close();
        } catch (SQLException e) {
            // A failed table lookup leaves the type unknown, so the object is still checked as a
            // procedure.
            tables.report.getMainEngine().setErrorMsg(e.getMessage());
            ReportLogger.logTrace(e);
        }
        boolean fillPList = objectType != 1;
        if (fillPList) {
            try {
                rs = meta.getProcedureColumns(catalog, schema, ss[2], null);
                boolean hasColumns = readProcedureColumns(rs, parameter);
                rs.close();
        
                // An unknown object with procedure columns, or a view that takes parameters, is
                // treated as a procedure. Here && binds tighter than ||.
                if (objectType == 4 && hasColumns || objectType == 2 && parameter.paramCount > 0) {
                    objectType++;
                    useProc = true;
                } else if (!hasColumns && objectType == 4) {
                    try {
                        rs = meta.getProcedures(catalog, schema, ss[2]);
                        if (rs.next()) {
                            useProc = true;
                        }
                        rs.close();
                    } catch (Throwable th) {
                        ReportLogger.logTrace(th);
                    }
                }
            } catch (Throwable th) {
                if (objectType == 4) {
                    useProc = false;
                }
                tables.report.getMainEngine().setErrorMsg(th.getMessage());
                ReportLogger.logTrace(th);
            }
        }
        if (cacheEnabled && ph == null) {
            // A clone is cached so that later changes to the caller's list do not alter the cached
            // entry.
            ph = new ParameterSetting(useProc, (ParameterList) parameter.clone());
            metadataCache.put(key, ph);
        }

        return useProc;
    }

    /**
     * Returns a DatabaseMetaData result set containing a row for each accessible table. The schema columns are:
     * <ol>
     * <li>TABLE_CAT String => table catalog (may be null) 
     * <li>TABLE_SCHEM String => table schema (may be null) 
     * <li>TABLE_NAME String => table name 
     * <li>TABLE_TYPE String => table type. Typical types are "TABLE", "VIEW", "SYSTEM TABLE", "GLOBAL TEMPORARY", "LOCAL TEMPORARY", "ALIAS", "SYNONYM".
     * <li>REMARKS String => explanatory comment on the table 
     * <li>TYPE_CAT String => the types catalog (may be null) 
     * <li>TYPE_SCHEM String => the types schema (may be null) 
     * <li>TYPE_NAME String => type name (may be null) 
     * <li>SELF_REFERENCING_COL_NAME String => name of the designated "identifier" column of a typed table (may be null) 
     * <li>REF_GENERATION String => specifies how values in SELF_REFERENCING_COL_NAME are created. Values are "SYSTEM", "USER", "DERIVED". (may be null) 
     * </ol>
     * <BR>
     * <B>Note if error:</B>
     * <OL>
     * <LI>throws an SQLException of the <code>DatabaseMetaData</code>-Object
     * </OL>
     *
     * @param datasource the datasource for which informations are needed
     * @param procName not used by this implementation
     * @return result set of all tables
     * @throws ReportException by exceptions of the <code>Datasource</code>-Object
     * @throws SQLException    by the resultsets
     */
    public ResultSet getTables(Datasource datasource, String procName) throws SQLException, ReportException {
        Connection con = datasource.getConnection();
        DatabaseMetaData dmd = con.getMetaData();
        // A null catalog and "%" patterns list tables of every catalog and schema. procName is
        // ignored.
        return dmd.getTables(null, "%", "%", null);
    }

    /**
     * Gets the metadata to the available procedures via JDBC-interface. Returns a DatabaseMetaData
     * result set containing a row for each accessible table. 
     *
     * @param datasource the datasource for which informations are needed
     * @param procName not used by this implementation
     * @return result set of procedures
     * @throws ReportException by exceptions of the <code>Datasource</code>-Object
     * @throws SQLException    by the resultsets
     */
    public ResultSet getProcedures(Datasource datasource, String procName) throws SQLException, ReportException {
        Connection con = datasource.getConnection();
        DatabaseMetaData dmd = con.getMetaData();
        // This uses the same unfiltered patterns for procedures, and procName is ignored.
        return dmd.getProcedures(null, "%", "%");
    }

    /**
     * Gets the metadata to the available parameters and the resultset via JDBC-interface. This method 
     * must be overwritten by the databases who need another query, because the OID is not used for
     * the stored procedures.
     * 
     * @param con a connection
     * @param name the catalog passed to the metadata query
     * @return result set of procedure columns
     * @throws SQLException    by the resultsets
     */
    public ResultSet getProcedureColumns(Connection con, String name) throws SQLException {
        DatabaseMetaData dmd = con.getMetaData();
        // Only the catalog is filtered, while schema, procedure and column patterns match
        // everything.
        return dmd.getProcedureColumns(name, "%", "%", "%");
    }

    /**
     * Creates the table name from the given arguments. This name will be used for the parameter <code>tableNamePattern</code>
     * of the JDBC function <code>getColumns()</code>.
     * 
     * @param con
     *            a connection
     * @param catalog
     *            the name of the catalog
     * @param schema
     *            the schema
     * @param table
     *            the name of the table
     * @return the created table name, never null
     */
    public String createTableName(Connection con, String catalog, String schema, String table) throws SQLException {
        StringBuffer column = new StringBuffer();
        // Each part is wrapped in the driver's quote string, which preserves its case. Example
        // with '"' as the quote: schema HR and table EMP give "HR"."EMP". The order is schema,
        // catalog, table, as in getQualifiedTableName.
        String quote = con.getMetaData().getIdentifierQuoteString();
        if (schema != null) {
            column.append(quote).append(schema).append(quote).append('.');
        }
        if (catalog != null) {
            column.append(quote).append(catalog).append(quote).append('.');
        }
        column.append(quote).append(table).append(quote);
        return column.toString();
    }
    
    /**
     * Checks if the JDBC-driver returns information about multiple catalogs
     * (data bases). If this method returns <code>true</code>
     * <code>DatabaseMetaData.getTables()</code> or
     * <code>DatabaseMetaData.getColumns() </code> will contain result sets with
     * more than one catalog. For ORACLE this is always true, even it uses
     * schemas for sub structures.
     *
     * @return boolean true: multiple catalogs supported
     */
    public boolean returnsMultipleCatalogs() {
        return true;
    }

    /**
     * Checks if the JDBC-driver returns information about multiple schemes
     * (data bases). If this method returns <code>true</code>
     * <code>DatabaseMetaData.getTables()</code> or
     * <code>DatabaseMetaData.getColumns() </code> will contain result sets with
     * more than one catalog. For Oracle it is always true, although
     * tablespaces (similar schemas) are a n<-->1 relation.
     *
     * @return boolean true: multiple schemes supported
     */
    public boolean returnsMultipleSchemes() {
        return true;
    }

    /**
     * Checks whether the given SQL type is a cursor type (-10 or OTHER).
     *
     * @param type the type to check
     * @return boolean
     */
    public boolean isCursor(int type) {
        // Both -10 and Types.OTHER count as a cursor, while getCursorType always answers -10.
        return type == -10 || type == java.sql.Types.OTHER;
    }

    /**
     * Returns the SQL type used for cursors, always -10.
     *
     * @param requestedType the type to check
     * @return the cursor type
     */
    final int getCursorType(int requestedType) {
        // The requested type is ignored.
        return -10;
    }

    /**
     * Returns the given name in upper-case characters, but keeps the German
     * "sharp s" unchanged when the name contains no '='.
     *
     * @param name the identifier to convert
     * @return String
     */
    private static String toUpperIdentifier(String name) {
        // this is not efficient, but is more than easy to read
        if (name != null) {
            if (name.indexOf('=') < 0) {
                name = name.replace('\u00df', '=');
                name = name.toUpperCase(Locale.US);
                name = name.replace('=', '\u00df');
            } else {
                name = name.toUpperCase(Locale.US);
            }
        }
        return name;
    }

    /**
     * In ODBC the max alias name is very small (8). This information may be
     * incorrect. This method returns the correct value.
     *
     * @return int the value Oracle accepts (30) is the default.
     */
    public int getMaxAliasNameLength() {
        return 30;
    }

    //               --------------------------------------------------
    //               ::                                              ::
    //               ::   SQL specials for special JDBC-connections  ::
    //               ::                                              ::
    //               --------------------------------------------------
    /**
     * Conversion method for [(int)1+(int)2] to [to_date('1'||'/'||'2','YYYY/mm/dd')]<br>
     * The method of the standard <code>Database</code> uses '-' as delimiter, but Oracle needs a '/'.
     */
    public String convertToDate(String expression, String expression2, String expression3) {
        // Each part is concatenated as text before parsing. Example: parts Y, M, D give
        // to_date(Y||'/'||M||'/'||D,'YYYY/mm/dd').
        return new StringBuffer().append("to_date(").append(expression).append("||'/'||").append(expression2).append("||'/'||").append(expression3).append(",'YYYY/mm/dd')").toString();
    }

    /**
     * Returns an Exception for this function: no conversion supported.
     *
     * @return never
     * @throws ReportException allways
     */
    public String convertToDate(String string) throws ReportException {
        throw new ReportException("Not Executable on Database.", -150);
    }

    /**
     * Conversion method for [(int)1+(int)2+(int)3] to [to_date('1970-01-01 '||1||'/'||2||'/'||3,
     * 'yyyy-mm-dd HH24/MI/SS')]<br>
     * The method of the standard <code>Database</code> uses '-' as delimiter, but Oracle needs a '/'.
     */
    public String convertToTime(String expression, String expression2, String expression3) {
        // The date part is a fixed literal, so only hour, minute and second carry information.
        // Example: 13, 5 and 0 end in "13/5/0", which is parsed with HH24/MI/SS.
        return new StringBuffer().append("to_date('1970-01-01 '||").append(expression).append("||'/'||").append(expression2).append("||'/'||").append(expression3).append(",'yyyy-mm-dd HH24/MI/SS')").toString();
    }

    /**
     * Conversion method for
     * [(int)1+(int)2+(int)3+(int)4+(int)5+(int)six] to [to_date(1||'/'||2||'/'||3|| ' ' || 4||'/'||5||'/'||six,
     * 'YYYY/mm/dd HH24/MI/SS')]<br>
     * The method of the standard <code>Database</code> uses '-' as delimiter, but Oracle needs a '/'.
     */
    public String convertToTimeStamp(String expression, String expression2, String expression3, String expression4, String expression5, String expression6) {
        // Date and time are joined by one space so the text matches the mask.
        return new StringBuffer().append("to_date(").append(expression).append("||'/'||").append(expression2).append("||'/'||").append(expression3).append("|| ' ' || ").append(expression4).append("||'/'||").append(expression5).append("||'/'||").append(expression6).append(",'YYYY/mm/dd HH24/MI/SS')").toString();
    }

    /**
     * Conversion method for [(double)1] to [(char)1]
     */
    public String convertToString(String field) throws ReportException {
        return new StringBuffer().append("to_char(").append(field).append(")").toString();
    }

    /**
     * Convert <code>expression1</code> modulo <code>expression2</code>. Uses
     * the Oracle <code>mod()</code> function.
     *
     * @param expression1 first expression, must yield a number
     * @param expression2 second expression, must yield a number
     * @return a SQL expression which implements the remainder
     */
    public String convertModOperation(String expression1, String expression2) {
        return new StringBuffer().append("mod(").append(expression1).append(",").append(expression2).append(")").toString();
    }

    /**
     * Searching the column labels of Oracle. For Synonyms the table must exists in the same user space.
     *
     * @param source a table source of the Report
     */
    final void loadColumnComments(TableSource source) {
        try {
            Connection con = source.getDatasource().getConnection();
            String column;
            String table = source.getDatabaseIdentifier();
            String owner = "";
            // The owner is the text before the first dot and the table is the text after the last
            // dot. Example: "HR.EMP" gives owner HR and table EMP.
            if (table.indexOf('.') != -1) {
                owner = table.substring(0, table.indexOf('.'));
                table = table.substring(table.lastIndexOf('.') + 1, table.length());
            }
            // Without a qualifier, comments are taken from the owner named like the login user.
            if (owner.length() == 0) {
                owner = source.getDatasource().getUsername();//default is the user name
            }
            // The SQL filters only by table name, compared exactly as given. The owner is matched
            // below, ignoring case.
            String sql = "SELECT OWNER, COLUMN_NAME, COMMENTS from ALL_COL_COMMENTS where TABLE_NAME = ?";
            PreparedStatement stmt = con.prepareStatement(sql);
            try {
            stmt.setString(1, table);
            ResultSet rs = stmt.executeQuery();
            DatabaseMetaDataFactory.SimpleResultSet crs = new DatabaseMetaDataFactory.SimpleResultSet(rs);

            //column searching
            if (ReportLogger.isDetailEnabled()) {
                ReportLogger.logDebug("search column labels OWNER\t\tCOLUMN_NAME\t\tCOMMENTS");
            }
            DatabaseField f;
            while (crs.next()) {
                if (ReportLogger.isDetailEnabled()) {
                    ReportLogger.logDebug(crs.getString(1) + "\t\t" + crs.getString(2) + "\t\t" + crs.getString(3));
                }
                // Rows of other owners that have a table with the same name are skipped.
                if (crs.getString(1).equalsIgnoreCase(owner)) {// search for column labels in the given owner
                    column = crs.getString(2);
                    f = source.getDatabaseField(column);
                    if (f != null) {
                        f.setColumnLabel(crs.getString(3));
                    }
                }
            }
            } finally {
                stmt.close();
            }
        } catch (Exception e) {
            // Column labels are optional, so any failure leaves them untouched and is logged only
            // at detail level.
            if (ReportLogger.isDetailEnabled()) {
                ReportLogger.logDebug(e);
            }
        }
    }
}
