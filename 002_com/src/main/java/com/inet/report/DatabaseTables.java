/*
 * Holds the data-access side of a report: the list of Datasource objects with their TableSources,
 * the joins between table sources, and flags for caching, collecting and the processing phase.
 * Callers add datasources and tables, link them with joins named by alias and column, or replace
 * all table sources by one SQL command whose columns are learned by running a no-row variant of
 * it. Alias lookups walk every datasource in list order. The state is written as XML with the
 * report and read from older property files or query files. getDefaultSql and collectSqlNames set
 * the phase and collecting flags while a Database builds SQL from this object, and reset them when
 * done.
 */
package com.inet.report;

import com.inet.adhoc.base.AHBaseUtils;
import com.inet.lib.list.IntList;
import com.inet.lib.list.StringList;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.database.DataFactory;
import com.inet.report.database.QueryExecutor;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.list.JoinList;
import com.inet.report.list.JoinOrder;
import com.inet.report.list.QueryLog;
import com.inet.report.util.CoreDump;

import java.io.PrintWriter;
import java.io.Serializable;
import java.net.URL;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The class DatabaseTables gives access to database information.
 */
public class DatabaseTables implements Serializable {

    /**
     * db.joinType methods and JoinLink argument.
     */
    public final static int JOINTYPE_INNER = 21;

    /**
     * Written to XML as roj; linkOperator shows its equals links as (+)=.
     */
    public final static int JOINTYPE_RIGHT_OUTER = 22;

    /**
     * Written to XML as loj; linkOperator shows its equals links as =(+).
     */
    public final static int JOINTYPE_LEFT_OUTER = 23;

    /**
     * Written to XML as foj; shown with the plain operator in the joins view.
     */
    public final static int JOINTYPE_FULL_OUTER = 24;

    /**
     * db.joinType methods and JoinLink argument.
     */
    public final static int JOINLINK_EQUALS = 1;

    /**
     * Written to XML as gt; appendJoinCondition writes it as >.
     */
    public final static int JOINLINK_GREATER_THAN = 2;

    public final static int JOINLINK_GREATER_EQUALS_THAN = 3;

    public final static int JOINLINK_LESS_THAN = 4;

    public final static int JOINLINK_LESS_EQUALS_THAN = 5;

    /**
     * Written to XML as ne; shown as != in the joins view but written as <> in the join formula.
     */
    public final static int JOINLINK_NOT_EQUALS = 6;

    /**
     * Plain flag set through setActive and read through isActive; nothing else in this class
     * changes it.
     */
    private boolean active = true;

    /**
     * getDefaultSql switches it between statement attempts and sets it back to the caller's value
     * once an attempt succeeds.
     */
    private boolean querying = false;

    /**
     * Combined with cacheState by the three cache predicates; when false, isCacheNotFull is true
     * and the other two are false whatever cacheState holds.
     */
    private boolean cacheEnabled = false;

    /**
     * Starts as full, so a cache that is enabled without any state being set counts as full.
     */
    private FillState cacheState = FillState.full;

    private boolean dirty = false;

    private JoinOrder ordering = null;

    /** The report reference. */
    private final ReportContext<?> report;

    /**
     * Replaced by a fresh list at the start of each collectSqlNames run and returned as an array
     * at its end; getCollectedNames and setCollectedNames expose it in between.
     */
    private StringList collectedNames;

    /**
     * Set to true by collectSqlNames and getDefaultSql and reset to false in their finally blocks.
     */
    private boolean collecting = false;

    private QueryLog queryLog;

    /**
     * Ordered datasource list; index 0 is special: getDatasource(0) creates it on demand,
     * initDataFactory and collectSqlNames use it, and addDatasource and createDatasource may reuse
     * it when its configuration name is empty.
     */
    private ArrayList<Datasource> datasources = new ArrayList<Datasource>();

    /** list of all Join objects. */
    private final JoinList joins;

    /**
     * true if the password to the datafactory must be stored in the rpt.
     */
    private boolean savePassword;

    // is the mode of the report
    private int mode;

    @Deprecated
    private boolean useRawJoins = false;

    // vector of all Join objects
    private Vector<Join> joinList = null;

    /**
     * Transient, so it is not serialized with this object; readDbFromQuery sets it before reading
     * query information through it.
     */
    private transient QueryReader connector;

    @Deprecated
    private HashMap<String, String> aliasMap;

    @Deprecated
    private HashMap<String, SQLField> sqlFieldMap;

    @Deprecated
    private HashMap<String, SummaryField> summaryFieldMap;

    private PromptField[] promptFields;

    private StringList changedNames = null;

    /**
     * Processing phase, 0 when idle and 2 while SQL or names are collected; prepareExecution skips
     * initDataFactory whenever it is above 0.
     */
    private int phase = 0;

    /**
     * Six flags, written as bit mask of the QueryChanges tag.
     */
    @Deprecated
    private boolean[] queryChangeFlags = new boolean[6];

    @Deprecated
    private String[] queryChanges;

    /** Fill state of the cached rows. */
    enum FillState {
        full,
        partial,
        /**
         * isCacheNotFull treats it like partial; isCacheEmptyOrFull and isCachePartialOrFull are
         * false for it.
         */
        cannot,
        empty
    }

    /**
     * The JoinList is created here once and the field is final, so joins change only through that
     * list and are never replaced.
     */
    DatabaseTables(ReportContext r) {
        report = r;
        joins = new JoinList();
    }

    void setMode(int mode) {
        this.mode = mode;
    }

    int getMode() {
        return mode;
    }

    public void setSavePassword(boolean newValue) throws ReportException {
        // Runs first, so an engine that may not be modified throws before the log entry or the
        // flag change.
        getReport().getEngine().checkModifiable();

        if (BaseUtils.isInfo()) {
            BaseUtils.info("Set Save Password: " + newValue);
        }

        savePassword = newValue;
    }

    void assignSavePassword(boolean newValue) {
        // Sets the flag without the modifiable check or logging; loadDatasourceProperties writes
        // the field directly in the same way.
        savePassword = newValue;
    }

    public boolean isSavePassword() {
        return savePassword;
    }

    /**
     * Checks if an SQL query will return rows. If not, the query is changed
     * accordingly (a 'where 1=0' term added).
     */
    public static String changeWhereToNoRows(final String sql) {
        String sqlStatementLC = sql.trim().toLowerCase();
        // Stored procedure calls (call, exec, {call, {?=call) are returned untouched, without any
        // WHERE clause.
        if (sqlStatementLC.startsWith("call") ||
                sqlStatementLC.startsWith("exec") || sqlStatementLC.startsWith("{call") || sqlStatementLC.startsWith("{?=call")) {
            return sql;
        }

        int pos = 0;
        String sqlStatement = sql.trim();
        // ignore semicolons on end of query
        while (sqlStatement.endsWith(";")) {
            sqlStatement = sqlStatement.substring(0, sqlStatement.length() - 1);
        }
        // Delimiters come back as tokens too (third tokenizer argument true), so pos, the sum of
        // all token lengths seen so far, is the character offset of the current token in
        // sqlStatement.
        String delimiters = " (){}[]\"'.\n\r\t";
        boolean inStringDouble = false;
        boolean inStringSingle = false;
        int braceCount = 0;
        int bracketCount = 0;
        int parenCount = 0;
        int bracketAppCount = 0;
        StringTokenizer st = new StringTokenizer(sqlStatement, delimiters, true);
        // Parentheses, brackets, braces and quotes are tracked so keywords inside subqueries,
        // quoted identifiers or string literals are passed over; only a WHERE, ORDER, HAVING or
        // GROUP at the top level is acted on.
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            int len = token.length();
            if (token.equalsIgnoreCase(" ")) {
                pos++;
                continue;
            } else if (token.equalsIgnoreCase("{")) {
                braceCount++;
                pos++;
                continue;
            } else if (token.equalsIgnoreCase("}")) {
                braceCount--;
                pos++;
                continue;
            } else if (token.equalsIgnoreCase("(")) {
                parenCount++;
                pos++;
                continue;
            } else if (token.equalsIgnoreCase(")")) {
                parenCount--;
                pos++;
                continue;
            } else if (token.equalsIgnoreCase("[")) {
                bracketCount++;
                pos++;
                continue;
            } else if (token.equalsIgnoreCase("]")) {
                bracketCount--;
                pos++;
                continue;
            } else if (token.equalsIgnoreCase("\"")) {
                // Each quote toggles its string state; a doubled quote inside a literal toggles
                // twice and so leaves the state as it was.
                inStringDouble = !inStringDouble;
                pos++;
                continue;
            } else if (token.equalsIgnoreCase("'")) {
                inStringSingle = !inStringSingle;
                pos++;
                continue;
            } else if (inStringDouble || inStringSingle ||
                    braceCount != 0 ||
                    parenCount != 0 || bracketCount != 0) {
                pos += len;
                continue;
            } else if (token.equalsIgnoreCase("WHERE")) {
                // The WHERE token is replaced and the existing condition follows the AND: "SELECT
                // a FROM t WHERE x=1" becomes "SELECT a FROM t WHERE 1=0 AND x=1".
                return sqlStatement.substring(0, pos) + "WHERE 1=0 AND" + sqlStatement.substring(pos + len, sqlStatement.length());
            } else if (token.equalsIgnoreCase("ORDER") || token.equalsIgnoreCase("HAVING") || token.equalsIgnoreCase("GROUP")) {
                // With no WHERE before it, the clause goes in front of the first ORDER, HAVING or
                // GROUP: "SELECT a FROM t ORDER BY a" becomes "SELECT a FROM t WHERE 1=0 ORDER BY
                // a".
                return sqlStatement.substring(0, pos) + "WHERE 1=0 " + sqlStatement.substring(pos, sqlStatement.length());
            }
            pos += len;
        }
        // No top-level clause keyword was found, so the condition is appended: "SELECT a FROM t"
        // becomes "SELECT a FROM t WHERE 1=0".
        return sqlStatement + " WHERE 1=0";
    }

    /**
     * Replaces the table sources by one SQL table source named newAlias on ds. Its columns come
     * either from the metadata of the no-row variant of newSql, run through a QueryTest table
     * source, or, when checkQuoteStringAsIdentifier is false, from the union of the columns of
     * every existing table source.
     */
    private void buildColumns(final String newAlias, Datasource ds, final String newSql, boolean checkQuoteStringAsIdentifier)
            throws ReportException {
        // create a test tablesource.
        String sql = changeWhereToNoRows(newSql);
        // createTableSource returns the existing table source if the QueryTest alias is already
        // present, otherwise a new one.
        TableSource ts = createTableSource("QueryTest", "QueryTest");
        ts.setSql(sql);
        ts.setDatasource(ds);
        try {
            int ncol;
            String cname[];
            int ctype[];

            if (checkQuoteStringAsIdentifier) {
                // Running the probe with the added 1=0 condition yields the metadata; metadata
                // indices are 1-based while cname and ctype are 0-based, hence i - 1.
                ResultSetMetaData rsmd = ts.getResultSet().getMetaData();
                ncol = rsmd.getColumnCount();
                cname = new String[ncol];
                ctype = new int[ncol];
                for (int i = 1; i <= ncol; i++) {
                    cname[i - 1] = ts.createColumnName(rsmd.getColumnName(i),
                            rsmd.getColumnLabel(i),
                            i - 1);
                    // An empty created name fails with ColumnsNoName, reporting the 1-based column
                    // position i.
                    if (cname[i - 1].length() == 0) {
                        throw ReportExceptionFactory.createReportException(ErrorCode.ColumnsNoName, new Integer(i));
                    }
                    ctype[i - 1] = mapSqlTypeToCCType(rsmd.getColumnType(i));
                }
            } else {
                // Union of the columns of every table source in every datasource in list order; a
                // name seen twice keeps the type of its first occurrence, so ID in two tables
                // yields one ID column typed as in the first.
                StringList vCName = new StringList();
                IntList vcType = new IntList();
                for (int i = 0; i < getDatasourceCount(); i++) {
                    Datasource dsToCheck = getDatasource(i);
                    for (int j = 0; j < dsToCheck.getTableSourceCount(); j++) {
                        TableSource tsToCheck = dsToCheck.getTableSource(j);
                        for (int k = 0; k < tsToCheck.getColumnCount(); k++) {
                            String columnName = tsToCheck.getColumnName(k);
                            int columnType = tsToCheck.getColumnType(k);
                            if (!vCName.contains(columnName)) { // add columns only once
                                vCName.addElement(columnName);
                                vcType.addElement(columnType);
                            }
                        }
                    }
                }
                ncol = vCName.size();
                cname = vCName.toArray();
                ctype = vcType.toArray();
            }

            // build the real TableSource and add the columns
            TableSource tsNew = ds.createTableSource(newAlias, newAlias);
            // The new table source gets the unmodified newSql, not the no-row probe text.
            tsNew.setSql(newSql);
            for (int x = 0; x < ncol; x++) {
                tsNew.addColumn(cname[x], ctype[x]);
            }

            // change the alias names
            try {
                // Fields move to the new alias before old sources go; on failure the new table
                // source is taken off ds again, the old ones are still untouched at that point,
                // and the caught exception is rethrown while a removal error is only logged.
                getReport().getFields().changeAllAliases(newAlias, ds);
            } catch (ReportException ex) {
                try {
                    ds.removeTableSource(tsNew);
                } catch (ReportException ex2) {
                    if (BaseUtils.isDebug()) {
                        BaseUtils.debug(ex2);
                    }
                }
                throw ex;
            }

            // delete old SQL TableSources
            String[] aliases = getSqlAliasNames();

            for (int i = 0; i < aliases.length; i++) {
                if (!aliases[i].equalsIgnoreCase(tsNew.getAlias())) {
                    removeSqlSource(aliases[i]);
                }
            }
        } catch (SQLException sqlException) {
            // SQL errors from the probe or its metadata are wrapped in a ReportException.
            throw ReportExceptionFactory.createReportExceptionWithCause(sqlException);
        }
    }

    /**
     * Generate the alias for a table.
     * @param inAlias suggested alias
     * @param df datafactory
     * @return the alias is unique against other alias in table list.
     */
    final String makeAlias(final String inAlias, final DataFactory df) {
        // Steps: trim to the database's length limit, drop a schema prefix, repair the first
        // character, replace illegal characters, avoid names that need quoting, then add _2, _3
        // and so on until no table source uses the alias, ignoring case.
        String alias = inAlias;
        int maxAliasLen = Integer.MAX_VALUE;
        if (df instanceof Database) {
            final Database db = (Database)df;
            // Hands this object to the Database before asking for its alias length limit; other
            // factories have no limit.
            db.setDatabaseTables(this);
            maxAliasLen = db.getMaxAliasNameLength();
            if (alias.length() > maxAliasLen) {
                // Keeps the end of the name: with a limit of 8, "LongTableName" becomes
                // "ableName".
                alias = alias.substring(alias.length() - maxAliasLen);
            }
        }

        int point;
        // With escape-everything on, dots stay here and the character filter below turns them into
        // underscores; otherwise everything up to the last dot goes, so "dbo.Orders" becomes
        // "Orders".
        if (df.getConfiguration().isUseEscapeEverything()) {
            point = -1;
        } else {
            point = alias.lastIndexOf('.');
        }

        // remove the schema name
        if (point != -1) {
            alias = alias.substring(point + 1);
        }
        // no alias at all -> produce something
        if (alias.length() > 0) {
            // remove any UNDERLINE and numbers at beginning of alias
            while (alias.charAt(0) == '_' || alias.charAt(0) >= '0' && alias.charAt(0) <= '9') {
                alias = alias.substring(1);
                if (alias.charAt(0) == '_' || alias.charAt(0) >= '0' && alias.charAt(0) <= '9') {
                    alias = 'Z' + alias;
                }
            }

            char[] aliasData = alias.toCharArray();
            boolean found = false;
            for (int p = 0; p < aliasData.length; p++) {
                char c = aliasData[p];
                // Every character other than an ASCII letter, digit or underscore becomes an
                // underscore, so "my-table" becomes "my_table".
                if ((c < 'A' || c > 'Z') && (c < 'a' || c > 'z') && (c < '0' || c > '9') && c != '_') {
                    // only letters, numbers and underline allowed
                    aliasData[p] = '_';
                    found = true;
                }
            }
            if (found) {
                alias = new String(aliasData);
            }
            // A name that still starts with an underscore, for example after a leading non-ASCII
            // letter was replaced, falls back to tableAlias.
            if (aliasData.length > 0 && aliasData[0] == '_') {
                alias = "tableAlias";
            }
            // prefixAlias is taken before any quoting underscore is added, so the numbered
            // variants are built from it.
            String prefixAlias = alias;

            if (df instanceof Database) {
                // A name the database would have to quote gets a trailing underscore, shortened by
                // one first if it is already at the length limit.
                if (((Database)df).needQuote(alias)) {
                    if (alias.length() == maxAliasLen) {
                        alias = alias.substring(0, alias.length() - 1);
                    }
                    // append an underline to avoid a name which needs quoting
                    alias = alias + "_";
                }
            }

            int num = 2;
            // hasSqlAlias ignores case, so "Orders" counts as taken when "ORDERS" exists; then
            // "Orders_2", "Orders_3" and so on are tried.
            while (hasSqlAlias(alias)) {
                // table name already in use
                // create a new alias name
                String number = String.valueOf(num++);
                if (number.length() > maxAliasLen) {
                    // should never happen
                    throw new IllegalStateException("can not find the alias name for table: modifier=" + number);
                }
                // Keeps prefix, underscore and number within the limit: with limit 8, prefix
                // "ableName" and number 2 give "ableNa_2".
                if (prefixAlias.length() + 1 + number.length() > maxAliasLen) {
                    // maximum Databse allowed alias name
                    prefixAlias = prefixAlias.substring(0, maxAliasLen - 1 - number.length());
                }
                alias = prefixAlias + "_" + number;
            }
        } else {
            // An alias left empty is replaced by the input's hash code with digits shifted to the
            // letters a to j and a minus sign turned into z, so -12 gives "zbc"; that text then
            // runs through makeAlias again.
            int hashCode = inAlias.hashCode();
            char[] aliasData = String.valueOf(hashCode).toCharArray();
            for (int i = 0; i < aliasData.length; i++) {
                if (aliasData[i] == '-') {
                    aliasData[i] = 'z';
                } else {
                    aliasData[i] += '1';
                }
            }
            alias = new String(aliasData);
            // use recursive call
            alias = makeAlias(alias, df);
        }
        return alias;
    }

    public void removeSqlSource( String alias) throws ReportException {
        // The test ignores case, and so does removeTableSourceByAlias, which removes the first
        // match found across all datasources.
        if( hasSqlAlias( alias)) {
            removeTableSourceByAlias( alias);
        }else {
            Object[] arguments = { alias};
            throw ReportExceptionFactory.createReportException( ErrorCode.InvalidAliasOrTableName, arguments);
        }
    }

    /**
     * Returns the database identifiers of all table sources.
     * @return String [] the database identifiers of all table sources
     */
    public String[] getSqlSourcesView() {
        // Database identifiers rather than aliases, in datasource then table source order;
        // getSqlAliasNames returns the aliases in the same order.
        StringList aliases = new StringList();
        for (int i = 0; i < datasources.size(); i++) {
            Datasource ds = datasources.get(i);
            for (int j = 0; j < ds.getTableSourceCount(); j++) {
                aliases.addElement(ds.getTableSource(j).getDatabaseIdentifier());
            }
        }
        return aliases.toArray();
    }

    public boolean areAllTablesJoined() {
        try {
            // No datasource, or a single table source in total, counts as fully joined.
            if (getDatasourceCount() == 0) {
                return true;
            }
            // If we only have one table, we return true
            int sources = countTableSources();
            if (sources == 1) {
                return true;
            }
            // Here we have to simulate the procedure which is done to process the joins in the SQL.
            final Database db = new Database();
            db.addJoinsToFrom(getJoins(), this, false, false, null);
            return (db.joinedAliases.size() == sources);
        } catch (ReportException ex) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug(ex);
            }
            // ignore it here
            return true;
        }
    }

    public boolean joinsContainCycle() {
        try {
            // Fewer than three table sources or fewer than three joins return false without any
            // analysis.
            if (countTableSources() < 3 || getJoins().size() < 3) {
                return false;
            }
            // At least 3 tables are joined with at least 3 joins.
            // Here we have to simulate the procedure which is done to process the joins in the SQL.
            final Database db = getDatasource(0).getDatabase();
            db.addJoinsToFrom(getJoins(), this, false, false, null);
            return db.cycleFound;
        } catch (ReportException ex) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug(ex);
            }
            // ignore it here
            return true;
        }
    }

    /**
     * Counts the TableSources in this DatbaseTables object.
     * @return the number of contained TableSources.
     */
    int countTableSources() {
        int sources = 0;
        for (int i = 0; i < datasources.size(); i++) {
            sources += datasources.get(i).getTableSourceCount();
        }
        return sources;
    }

    /** Get a copy of all TableSources in this DatbaseTables object. */
    TablesourceList getAllTableSources() {
        // A new list per call, filled with the table sources of every datasource in list order.
        TablesourceList tables = new TablesourceList();
        for (int i = 0; i < datasources.size(); i++) {
            tables.addAll(datasources.get(i).getTableSourceList());
        }
        return tables;
    }

    public String[] getSqlAliasNames() {
        StringList aliases = new StringList();
        for (int i = 0; i < datasources.size(); i++) {
            Datasource ds = datasources.get(i);
            for (int j = 0; j < ds.getTableSourceCount(); j++) {
                aliases.addElement(ds.getTableSource(j).getAlias());
            }
        }
        return aliases.toArray();
    }

    public int getSqlAliasCount() {
        return countTableSources();
    }

    /**
     * get a list of all Column names in the table with the defined alias.
     * @param alias is used to access only one TableSource
     * @return String[] list of column names
     */
    public String[] getColumnNames(String alias) {
        try {
            // Same alias lookup as getTablesource; an unknown or empty alias yields null instead
            // of an exception.
            TableSource ts = getTablesource(alias);
            String[] cols = new String[ts.getColumnCount()];
            for (int i = 0; i < cols.length; i++) {
                cols[i] = ts.getColumnName(i);
            }
            return cols;
        } catch (ReportException ex) {
            return null;
        }
    }

    /**
     * Parallel to getColumnNames: types[i] belongs to the column at i, and null is returned for an
     * unknown alias.
     */
    public int[] getColumnTypes(String alias) {
        try {
            TableSource ts = getTablesource(alias);
            int[] types = new int[ts.getColumnCount()];
            for (int i = 0; i < types.length; i++) {
                types[i] = ts.getColumnType(i);
            }
            return types;
        } catch (ReportException ex) {
            return null;
        }
    }

    /**
     * Resolves aliases and column names to objects and delegates; an empty part or the same alias
     * on both sides fails with databaseTables_invalidJoin, whose message shows
     * from.column->to.column.
     */
    public Join addJoin(String fromAlias, String fromColumn, String toAlias, String toColumn, int jointype, int linkType)
            throws ReportException {
        if (fromAlias == null || fromAlias.length() <= 0 || toAlias == null || toAlias.length() <= 0 || fromColumn == null
                || fromColumn.length() <= 0 || toColumn == null || toColumn.length() <= 0 || fromAlias.equals(toAlias)) {
            Object[] arguments = { fromAlias + "." + fromColumn + "->" + toAlias + "." + toColumn };
            throw ReportExceptionFactory.createReportException(ErrorCode.databaseTables_invalidJoin, arguments);
        }
        TableSource fromTs = getTablesource(fromAlias);
        DatabaseField fromField = fromTs.getDatabaseField(fromColumn);
        TableSource toTs = getTablesource(toAlias);
        return addJoin(fromTs, fromField, toTs, toTs.getDatabaseField(toColumn), jointype, linkType);
    }

    /**
     * Checks the join and link type codes, then requires two different table sources that own the
     * given fields. A join from fromTS to toTS that already exists gains the new condition; the
     * reverse direction is a separate join.
     */
    public Join addJoin(TableSource fromTS, DatabaseField fromColumn, TableSource toTS, DatabaseField toColumn, int joinType,
            int linkType) throws ReportException {
        switch (joinType) {
        case JOINTYPE_INNER:
        case JOINTYPE_RIGHT_OUTER:
        case JOINTYPE_LEFT_OUTER:
        case JOINTYPE_FULL_OUTER:
            break;
        default:
            throw FieldErrors.invalidValue("joinType", joinType, null);
        }
        switch (linkType) {
        case JOINLINK_EQUALS:
        case JOINLINK_GREATER_THAN:
        case JOINLINK_GREATER_EQUALS_THAN:
        case JOINLINK_LESS_THAN:
        case JOINLINK_LESS_EQUALS_THAN:
        case JOINLINK_NOT_EQUALS:
            break;
        default:
            throw FieldErrors.invalidValue("linkType", linkType, null);
        }
        if (fromTS == null || toTS == null || fromTS == toTS || fromColumn == null || toColumn == null || fromColumn.tableSource != fromTS
                || toColumn.tableSource != toTS) {
            Object[] arguments = { fromColumn + "->" + toColumn };
            throw ReportExceptionFactory.createReportException(ErrorCode.databaseTables_invalidJoin, arguments);
        }
        // is there a join between from and totable, than it is a additional join link
        for (int i = 0; i < getJoins().size(); i++) {
            Join cj = getJoins().getJoin(i);
            if (cj.getSourceTableSource() == fromTS && cj.getTargetTableSource() == toTS) {
                DatabaseField[] frmC = cj.getConditionSourceFields();// source column
                DatabaseField[] toC = cj.getConditionTargetFields(); // target columns
                // the join exists already
                for (int j = 0; j < frmC.length; j++) {
                    // The same field pair at the same index means this exact link is already
                    // there, so joinExists is thrown instead of adding a duplicate.
                    if (frmC[j] == fromColumn && toC[j] == toColumn) {
                        throw FieldErrors.joinExists(fromColumn.getName(), toColumn.getName(), null);
                    }
                }
                cj.addCondition(fromColumn, toColumn, linkType);
                // The type belongs to the whole join, so this switches the existing join, with all
                // its conditions, to joinType.
                cj.setJoinType(joinType);
                return cj;
            }
        }
        // No join in this direction yet: a new one holding this single condition is appended to
        // the join list.
        Join addTableJoin = new Join(getReport(), joinType, fromTS, toTS);
        addTableJoin.addCondition(fromColumn, toColumn, linkType);
        getJoins().addJoin(addTableJoin);
        return addTableJoin;
    }

    /**
     * Same validation and lookup as the String form of addJoin, then delegates to the object form.
     */
    public void removeJoin(String fromAlias, String fromColumn, String toAlias, String toColumn) throws ReportException {
        if (fromAlias == null || fromAlias.length() <= 0 || toAlias == null || toAlias.length() <= 0 || fromColumn == null
                || fromColumn.length() <= 0 || toColumn == null || toColumn.length() <= 0 || fromAlias.equals(toAlias)) {
            Object[] args = { fromAlias + "." + fromColumn + "->" + toAlias + "." + toColumn };
            throw ReportExceptionFactory.createReportException(ErrorCode.databaseTables_invalidJoin, args);
        }
        TableSource fromTs = getTablesource(fromAlias);
        DatabaseField fromField = fromTs.getDatabaseField(fromColumn);
        TableSource toTs = getTablesource(toAlias);
        DatabaseField toField = toTs.getDatabaseField(toColumn);
        removeJoin(fromTs, fromField, toTs, toField);
    }

    /**
     * Removes the one condition matching direction and field pair, and the whole join when that
     * was its only condition; when nothing matches, nothing happens and no error is raised.
     */
    public void removeJoin(TableSource fromTS, DatabaseField fromColumn, TableSource toTS, DatabaseField toColumn) {
        if (getJoins() == null) {
            // no joins are defined
            return;
        }
        if (fromTS == null) {
            throw FieldErrors.invalidArgument((Object)null, "fromTableSource", (ErrorCode)null);
        }
        if (toTS == null) {
            throw FieldErrors.invalidArgument((Object)null, "toTableSource", (ErrorCode)null);
        }
        if (fromTS == toTS) {
            throw FieldErrors.invalidArgument((Object)"is same as fromTableSource", "toTableSource", (ErrorCode)null);
        }
        if (fromColumn == null) {
            throw FieldErrors.invalidArgument((Object)null, "fromColumn", (ErrorCode)null);
        }
        if (toColumn == null) {
            throw FieldErrors.invalidArgument((Object)null, "toColumn", (ErrorCode)null);
        }
        if (fromColumn.tableSource != fromTS) {
            throw FieldErrors.invalidArgument((Object)"is not fromTableSource", "fromColumn", (ErrorCode)null);
        }
        if (toColumn.tableSource != toTS) {
            throw FieldErrors.invalidArgument((Object)"is not toTableSource", "toColumn", (ErrorCode)null);
        }
        for (int i = 0; i < getJoins().size(); i++) {
            Join cj = getJoins().getJoin(i);
            if (cj.getSourceTableSource() == fromTS && cj.getTargetTableSource() == toTS) {
                DatabaseField[] frmC = cj.getConditionSourceFields();// source column
                DatabaseField[] toC = cj.getConditionTargetFields(); // target columns
                for (int j = 0; j < frmC.length; j++) {
                    if (frmC[j] == fromColumn && toC[j] == toColumn) {
                        // there are only one link (the whole Join will be deleted)
                        if (frmC.length == 1) {
                            getJoins().removeJoin(i);
                        } else {
                            cj.removeCondition(j);
                        }
                        return;
                    }
                }
            }
        }
    }

    /**
     * Returning a view of the Joins list. Prepare the joins for the UI view.
     * @return The Vector of Strings which represent the current joins. Each entry describes: TableLink String link
     * Format is: fromTable.fromColumn relation toTable.toColumn relation is: ">","<","=" and so on
     */
    public Vector getJoinsView() {
        // One line per condition, e.g. "Orders.CustID =(+) Customers.ID" for an equals link of a
        // left outer join.
        StringList result = new StringList();
        if (getJoins() != null) {
            for (int i = 0; i < getJoins().size(); i++) {
                Join join = getJoins().getJoin(i);
                for (int j = 0; j < join.getConditionCount(); j++) {
                    result.addElement(join.getSourceAlias() + "." + join.getConditionSourceColumn(j) + " " + linkOperator(join, j)
                            + " " + join.getTargetAlias() + "." + join.getConditionTargetColumn(j));
                }
            }
        }
        return result.toVector();
    }

    /**
     * Returning a view of the Joins list. Prepare the joins for the UI view.
     * @return The Vector of {@link Join} which represent the current join
     */
    public Vector getJoinsEntries() {
        if (getJoins() == null) {
            return new Vector();
        }
        // The Vector is built from a clone of the join list, not from the list itself.
        return ((JoinList)getJoins().clone()).toVector();
    }

    /** Helper method. */
    private static String linkOperator(Join join, int index) {
        // Outer join markers appear only on equals links: left outer shows =(+), right outer (+)=;
        // other link types show their plain operator whatever the join type, and unknown codes
        // show ??.
        switch (join.getConditionLinkType(index)) {
        case JOINLINK_EQUALS:
            if (join.getJoinType() == JOINTYPE_LEFT_OUTER) {
                return "=(+)";
            }
            if (join.getJoinType() == JOINTYPE_RIGHT_OUTER) {
                return "(+)=";
            }
            return "=";
        case JOINLINK_LESS_THAN:
            return "<";
        case JOINLINK_LESS_EQUALS_THAN:
            return "<=";
        case JOINLINK_GREATER_THAN:
            return ">";
        case JOINLINK_GREATER_EQUALS_THAN:
            return ">=";
        case JOINLINK_NOT_EQUALS:
            return "!=";
        default:
            return "??";
        }
    }

    /**
     * The QueryReader is created first because every later step reads through it; query info, SQL
     * statements and the record selection are each replaced by what the reader returns for the
     * current value.
     */
    public void readDbFromQuery(java.net.URL queryURL) throws ReportException {
        setConnector(new QueryReader(this, queryURL));

        report.queryInfo = connector.readQueryInfo(report.queryInfo);

        report.sqlStatements = connector.readSqlStatements(report.sqlStatements);

        setAliasMap(connector.getAliasMap());

        String selectionFormula = connector.getSelectionFormula();
        if ((selectionFormula != null)
                && (selectionFormula.length() > 0)) {
            // A non-empty selection formula becomes a new FormulaField named Record_Selection with
            // fixed syntax, formula type and value type codes.
            report.setSelectionFormula(new FormulaField(report));
            FormulaField selectionFormulaField = report.getSelectionFormula();
            selectionFormulaField.setFormula(selectionFormula);
            selectionFormulaField.setSyntax(1001);
            selectionFormulaField.formulaType = 1;
            selectionFormulaField.valueType = 8;
            selectionFormulaField.name = "Record_Selection";
        }

        report.setRecordSelectionFormula(connector.readRecordSelection(report.getRecordSelectionFormula()));
    }

    public static int mapSqlTypeToCCType(int sqlType) {
        // buildColumns uses this for each metadata column type.
        return AHBaseUtils.mapSqlTypeToCCType(sqlType);
    }

    /**
     * Writes the complete database properties as a string containing an XML structure. The following items are stored:
     * <ul>
     * <li>The contributions of each datasource.
     * <li>The Joins between tables and the Link Details.
     * <li>The changes of stored query data.
     * </ul>
     * @param writer the PrintWriter to write this objects data to.
     * @param indent Number of characters to be written at the beginning of the line.
     */
    final void writeXml(PrintWriter writer, int indent) {
        // in is the indent of the Database element; indent is raised so nested elements go one
        // level deeper.
        String in = BaseUtils.getIndent(indent);
        indent++;
        StringBuffer buffer = new StringBuffer();

        // each Datasource can make own contribution here
        for (int i = 0; i < datasources.size(); i++) {
            // Datasource contributions are appended before the Database element opens, so they end
            // up beside it rather than inside it.
            Datasource ds = datasources.get(i);
            ds.appendXml(buffer, indent);
        }

        buffer.append(in + "<" + "Database" + ">\n");

        in = appendJoinsXml(indent, in, buffer);

        // Appending some information about changes of stored data.
        if (getQueryChanges() != null) {
            // The QueryChanges element is written only if at least one entry is non-null.
            boolean exists = false;
            // Detecting any entry in the changes array.
            final String[] queryChanges = getQueryChanges();
            for (String queryChange : queryChanges) {
                if (queryChange != null) {
                    exists = true;
                    break;
                }
            }
            if (exists) { // Making the QueryChanges tag only if there is an entry.
                // Flag i adds 2 to the power i, e.g. flags 0 and 2 set give the mask 1 + 4 = 5.
                int bitMask = 0;
                if (getQueryChangeFlags()[0]) {
                    bitMask++;
                }
                if (getQueryChangeFlags()[1]) {
                    bitMask += 2;
                }
                if (getQueryChangeFlags()[2]) {
                    bitMask += 4;
                }
                if (getQueryChangeFlags()[3]) {
                    bitMask += 8;
                }
                if (getQueryChangeFlags()[4]) {
                    bitMask = bitMask + 16;
                }
                if (getQueryChangeFlags()[5]) {
                    bitMask = bitMask + 32;
                }
                buffer.append(in + "<" + "QueryChanges" + XmlUtil.attribute("mask", XmlUtil.formatInt(bitMask)) + ">\n");
                indent++;
                final String cin = BaseUtils.getIndent(indent);
                for (int i = 0; i < getQueryChanges().length; i++) {
                    final String queryChange = getQueryChanges()[i];
                    if (queryChange != null) { // This check is crucial, to prevent from getting NPE here.
                        // Characters like '<','>','&','"' are escaped to enable using them in XML.
                        String change = queryChange.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
                        // The ampersand is replaced first, so entities made for the other
                        // characters are not escaped twice: a<b&c is written as a&lt;b&amp;c.
                        buffer.append(cin + "<" + "QueryChange" + " value" + "=\"" + change + "\"/" + ">\n");
                    } else { // Writing "null" to indicate that there is no changed data on this position in the changes array.
                        // A null slot is written as the literal value null so that the positions
                        // of later entries are kept.
                        buffer.append(cin + "<" + "QueryChange" + " value" + "=\"" + "null" + "\"/" + ">\n");
                    }
                }
                indent--;
                final String c1in = BaseUtils.getIndent(indent);
                buffer.append(c1in + "<" + '/' + "QueryChanges" + ">\n");
            }
        }
        indent--;
        String out = BaseUtils.getIndent(indent);
        buffer.append(out + "<" + '/' + "Database" + ">\n");
        // Everything is built in the buffer and printed in one call at the end.
        writer.print(buffer);
    }

    /**
     * Writes each join as a Join element with a Link child per condition, e.g. <Join from="A"
     * to="B" type="loj"> then <Link from="x" to="y" type="eq"/> then </Join>, with a blank line
     * between joins; it returns the indent string it last used, and writeXml continues with it.
     */
    private String appendJoinsXml(int indent, String in, StringBuffer buffer) {
        if (getJoins() != null) {
            Join join;
            for (int i1 = 0; i1 < getJoins().size(); i1++) {
                join = getJoins().getJoin(i1);
                if (i1 != 0) {
                    buffer.append('\n');
                }
                buffer.append(in);
                buffer.append("<Join " + "from" + "=\"" + join.getSourceAlias() + "\" " + "to" + "=\"" + join.getTargetAlias() + "\" "
                        + "type" + "=\"" + joinTypeName(join.getJoinType()) + "\">");
                String in1 = BaseUtils.getIndent(indent + 1);
                // <Link from="table.column" to="table.column" type=" <, =, > "/>
                for (int i2 = 0; i2 < join.getConditionCount(); i2++) {
                    buffer.append('\n');
                    buffer.append(in1);
                    buffer.append("<" + "Link" + " " + "from" + "=\"" + join.getConditionSourceColumn(i2) + "\" " + "to" + "=\""
                            + join.getConditionTargetColumn(i2) + "\" " + "type" + "=\"" + linkTypeName(join.getConditionLinkType(i2))
                            + "\"/>");
                }
                in = BaseUtils.getIndent(indent);
                buffer.append('\n');
                buffer.append(in);
                buffer.append("</Join>");
                buffer.append('\n');
            }
        }
        return in;
    }

    /**
     * Loads database specific information out of the *.rpt file. The following properties will be loaded:
     * <ul>
     * <li>host - the host to connect to.</li>
     * <li>dll - the dll name to access the database.</li>
     * <li>catalog - catalog of the database</li>
     * <li>user - username for database access</li>
     * <li>password - encrypted database access password</li>
     * <li>schema - schema of the database</li>
     * </ul>
     * @param prop Properties objects to load the properties out of.
     * @param pl the loader which receives errors.
     * @param majorVersion major version of the report file.
     * @param minorVersion minor version of the report file.
     */
    final void loadDatasourceProperties(Properties prop, PropertyLoader pl, final int majorVersion, final int minorVersion) {

        // database information is only stored in reports up to version 5.3
        if ((majorVersion > 5) || (majorVersion == 5 && minorVersion > 3)) {
            // Version 5.4 and any later major version, such as 6.0, return at once without reading
            // anything.
            return;
        }

        // An absent property yields this very s object, which the identity test further down
        // relies on to see that dll and host were missing.
        String s = "";
        String host = prop.getProperty("host", s);
        String catalog = prop.getProperty("catalog", s);
        String user = prop.getProperty("user", s);
        String pw = prop.getProperty("password", s);
        // A stored password turns savePassword on; if decryption fails the error goes to pl and
        // the stored text is kept as the password.
        if (pw != null && pw.length() != 0) {
            savePassword = true;
            try {
                pw = BaseUtils.decrypt(pw);
            } catch (Exception e) {
                pl.addError(e);
            }
        }
        // Schema defaults to null, unlike the other properties, which default to the empty string.
        String schema = prop.getProperty("schema", null);
        String dll = prop.getProperty("dll", s);
        pl.readInt(prop, "type", 0);

        try {
            // A 5.3 file with neither dll nor host creates no datasource.
            if (majorVersion == 5 && minorVersion == 3 && dll == s && host == s) {
                return;
            }

            // addDatasource may reuse the first datasource instead of adding one.
            addDatasource(dll, host, schema, catalog, user, pw);

        } catch (ReportException ex) {
        }
    }

    /**
     * Gets all available columns from all aliasses
     */
    public String[] getAllAvailableColumns() {
        // Column names of all aliases in alias order, with duplicates kept when tables share a
        // column name.
        StringList names = new StringList();
        String[] al = getSqlAliasNames();
        for (int i = 0; i < al.length; i++) {
            String[] cl = getColumnNames(al[i]);
            for (int j = 0; j < cl.length; j++) {
                names.addElement(cl[j]);
            }
        }
        return names.toArray();
    }

    /**
     * Gets the XML name of the join type
     */
    private static String joinTypeName(int jointype) {
        // Short names that parseJoinType reads back; an unknown code is written as inn.
        switch (jointype) {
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
     * Converts an XML join name back to the join code.
     */
    static int parseJoinType(String s) {
        // The comparison ignores case, so "LOJ" gives left outer; an unknown name gives inner.
        if (s.equalsIgnoreCase("inn")) {
            return JOINTYPE_INNER;
        }
        if (s.equalsIgnoreCase("foj")) {
            return JOINTYPE_FULL_OUTER;
        }
        if (s.equalsIgnoreCase("loj")) {
            return JOINTYPE_LEFT_OUTER;
        }
        if (s.equalsIgnoreCase("roj")) {
            return JOINTYPE_RIGHT_OUTER;
        }
        return JOINTYPE_INNER;
    }

    /**
     * Gets the XML name of the link type
     */
    private static String linkTypeName(int linktype) {
        // Short names that parseLinkType reads back; an unknown code is written as eq.
        switch (linktype) {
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
     * Converts an XML link name back to the link code.
     */
    static int parseLinkType(String s) {
        // Exact-case comparison, unlike parseJoinType, so "EQ" is unknown and, like any unknown
        // name, gives equals.
        if (s.equals("eq")) {
            return JOINLINK_EQUALS;
        }
        if (s.equals("gt")) {
            return JOINLINK_GREATER_THAN;
        }
        if (s.equals("ge")) {
            return JOINLINK_GREATER_EQUALS_THAN;
        }
        if (s.equals("lt")) {
            return JOINLINK_LESS_THAN;
        }
        if (s.equals("le")) {
            return JOINLINK_LESS_EQUALS_THAN;
        }
        if (s.equals("ne")) {
            return JOINLINK_NOT_EQUALS;
        }
        return JOINLINK_EQUALS;
    }

    public TableSource getTablesource(final String alias) throws ReportException {
        // A null or empty alias fails at once with the same message and code as an unknown alias.
        if (alias == null || alias.length() == 0) {
            throw new ReportException("There is no table source defined with alias \"" + alias + "\"", -1058);
        }

        // The first pass requires exact case across all datasources, so an exact match on a later
        // datasource wins over a match differing only in case on an earlier one.
        for (int i = 0; i < datasources.size(); i++) {
            Datasource ds = datasources.get(i);
            for (int j = 0; j < ds.getTableSourceCount(); j++) {
                TableSource ts = ds.getTableSource(j);
                if (ts.getAlias().equals(alias)) {
                    return ts;
                }
            }
        }

        for (int i = 0; i < datasources.size(); i++) {
            Datasource ds = datasources.get(i);
            // The case-insensitive pass skips datasources whose configuration uses lowercase
            // quoting, so there "orders" does not find "Orders".
            boolean useLowerCaseMode = ds.getDataFactory().getConfiguration().isUseQuoteLowerCase();
            for (int j = 0; !useLowerCaseMode && j < ds.getTableSourceCount(); j++) {
                TableSource ts = ds.getTableSource(j);
                if (ts.getAlias().equalsIgnoreCase(alias)) {
                    return ts;
                }
            }
        }

        throw new ReportException("There is no table source defined with alias \"" + alias + "\"", -1058);
    }

    /**
     * Case-insensitive, so makeAlias and removeSqlSource treat "Orders" and "ORDERS" as the same
     * name.
     */
    boolean hasSqlAlias(final String alias) {
        for (int i = 0; i < datasources.size(); i++) {
            Datasource ds = datasources.get(i);
            for (int j = 0; j < ds.getTableSourceCount(); j++) {
                if (ds.getTableSource(j).getAlias().equalsIgnoreCase(alias)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void removeTableSourceByAlias(final String alias) throws ReportException {
        for (int i = 0; i < datasources.size(); i++) {
            Datasource ds = datasources.get(i);
            for (int j = 0; j < ds.getTableSourceCount(); j++) {
                TableSource ts = ds.getTableSource(j);
                if (ts.getAlias().equalsIgnoreCase(alias)) {
                    ds.removeTableSource(ts);
                    return;
                }
            }
        }
    }

    //
    // --------------------- Datasource -------------------------------
    //

    void registerDatasource(Datasource ds) throws ReportException {
        // Once the report holds SQL statements, a new datasource is refused with deleteSQLs unless
        // the list is empty or holds just one datasource with an empty configuration name.
        if (getReport().sqlStatements != null && getReport().sqlStatements.length > 0 && datasources.size() > 0
                && (datasources.size() != 1 || datasources.get(0).getDataSourceConfigurationName().length() > 0)) {
            Object[] args = {};
            throw ReportExceptionFactory.createReportException(ErrorCode.deleteSQLs, args);
        }
        datasources.add(ds);
    }

    /** Removes the datasource if it has no table sources and is not used by a SQLField. */
    public void removeDatasource(Datasource ds) throws ReportException {
        // A datasource used by a used SQL expression field is refused first, then one that still
        // has table sources; only an unused, empty datasource is removed.
        Fields allFields = report.getEngine().getFields();
        for (int i = 0; i < allFields.getSQLExpressionFieldsCount(); i++) {
            SQLField sqlField = allFields.getSQLExpressionField(i);
            if (sqlField.getDatasource() == ds && sqlField.isUsed()) {
                throw ReportExceptionFactory.createReportException(ErrorCode.connectionUsedSQLField);
            }
        }

        if (ds.getTableSourceCount() == 0) {
            datasources.remove(ds);
        } else {
            throw ReportExceptionFactory.createReportException(ErrorCode.connectionUsed);
        }
    }

    public Datasource getDatasource(int index) {
        // Index 0 on an empty list creates a datasource with a null configuration name, which
        // createDatasource accepts without an existence check; errors there are swallowed. Other
        // indices go straight to the list.
        if (index == 0 && datasources.size() == 0) {
            try {
                createDatasource(null);
            } catch (ReportException ex) {
                // ignore it
            }
        }

        return datasources.get(index);
    }

    /**
     * First datasource whose configuration name equals dscName exactly, or null; the loop runs
     * only over existing indices, so it never triggers the on-demand creation.
     */
    public Datasource getDatasource(String dscName) {
        for (int i = 0; i < getDatasourceCount(); i++) {
            final Datasource ds = getDatasource(i);
            if (ds.getDataSourceConfigurationName().equals(dscName)) {
                return ds;
            }
        }
        return null;
    }

    public int getDatasourceCount() {
        return datasources.size();
    }

    void applySql(String newSql, final String newAlias, Datasource dataSource, boolean checkQuoteStringAsIdentifier) throws ReportException {
        // If the first table source already holds SQL, only its statement is replaced and its
        // columns refreshed; newAlias and checkQuoteStringAsIdentifier are then not used.
        if (!(dataSource.getTableSourceCount() < 1)) {
            TableSource tsToEdit = dataSource.getTableSource(0);
            if (tsToEdit.getSql() == null || tsToEdit.getSql().length() == 0) {
                /* fall through to create/override the tablesources and alias. */
            } else {
                tsToEdit.setSql(newSql);
                try {
                    tsToEdit.refresh();
                } catch (SQLException sqlException) {
                    if (BaseUtils.isDebug()) {
                        BaseUtils.debug("Set SQL not successful");
                        BaseUtils.debug(sqlException);
                    }
                    throw ReportExceptionFactory.createReportExceptionWithCause(sqlException);
                }
                return;
            }
        }

        final Engine engine = getReport().getEngine();
        // The modifiable check guards only the rebuild path; the in-place edit above does not call
        // it.
        engine.checkModifiable();

        try {
            if (BaseUtils.isInfo()) {
                BaseUtils.info("Set SQL statement: " + newSql);
            }

            // Any Throwable from the rebuild, runtime errors included, is logged in debug mode and
            // rethrown wrapped in a ReportException.
            buildColumns(newAlias, dataSource, newSql, checkQuoteStringAsIdentifier);

            if (CoreDump.isLogData() && !getReport().isOnDemand()) {
                CoreDump.writeEngine(getReport().getEngine(), "_afterSetSQL_");
            }
        } catch (Throwable ex) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("Set SQL not successful");
                BaseUtils.debug(ex);
            }
            throw ReportExceptionFactory.createReportExceptionWithCause(ex);
        }
    }

    @Deprecated
    TableSource createTableSource(final String qualifiedName, final String newAlias) {
        try {
            if (hasSqlAlias(newAlias)) {
                return getTablesource(newAlias);
            }
        } catch (ReportException ex) {
            // ignore it
        }

        TableSource ts = new TableSource(getReport().getEngine(), null);
        ts.setQualifiedName(qualifiedName);
        ts.assignAlias(newAlias);
        return ts;
    }

    @Deprecated
    Datasource addDatasource(String dll, String host, String schema, String catalog, String user, String password) throws ReportException {
        // With more than one datasource and an unnamed first one, that first datasource is reused:
        // its name (keeping credentials), host, schema, catalog, user and password are overwritten
        // and schema and catalog are marked as not set.
        if (datasources.size() > 1 && getDatasource(0).getDataSourceConfigurationName().length() == 0) {
            final Datasource ds = getDatasource(0);
            ds.setDataSourceConfigurationNameKeepCredentials(dll);
            ds.setHost(host);
            ds.setSchema(schema);
            ds.setSchemaSet(false);
            ds.setCatalog(catalog);
            ds.setCatalogSet(false);
            ds.setUsername(user);
            ds.setPassword(password);
            return ds;
        }

        // Otherwise a new datasource goes through registerDatasource, which refuses it while SQL
        // statements exist and other datasources are present.
        final Datasource ds = new Datasource(dll, host, schema, catalog, user, password, getReport().getEngine());
        registerDatasource(ds);
        return ds;
    }

    /**
     * Add a new Datasource to the DatabaseTables without any tables.
     * @param dataSourceConfigurationName name of the DataSourceConfiguration to use for this Datasource.
     * @return the added Datasource object
     */
    public Datasource createDatasource(final String dataSourceConfigurationName) throws ReportException {
        // A non-empty name must be a defined configuration; a null or empty name is accepted and
        // gives a datasource without configuration.
        if (dataSourceConfigurationName != null && !dataSourceConfigurationName.isEmpty() && !DataSourceConfigurationManager.exists(dataSourceConfigurationName)) {
            throw ReportExceptionFactory.createReportException(ErrorCode.dscNotDefined, dataSourceConfigurationName);
        }

        // Same reuse rule as addDatasource: more than one datasource and an unnamed first one
        // means the first is renamed and returned.
        if (datasources.size() > 1 && getDatasource(0).getDataSourceConfigurationName().length() == 0) {
            final Datasource ds = getDatasource(0);
            ds.setDataSourceConfigurationName(dataSourceConfigurationName);
            return ds;
        }

        final Datasource ds = new Datasource(dataSourceConfigurationName, getReport().getEngine());
        registerDatasource(ds);
        return ds;
    }

    /**
     * Appends the join condition to the specified stringbuffer.
     * @param join Join object containing the Join condition.
     * @param buffer string buffer the Join should be appended to.
     */
    private static void appendJoinCondition(Join join, StringBuffer buffer) {
        if (buffer == null) {
            buffer = new StringBuffer();
        }
        // Each condition is written as ({A.x} op {B.y}) and joined with AND to whatever the buffer
        // already holds, e.g. ({Orders.CustID} = {Customers.ID}) AND ({Orders.Total} >
        // {Limits.Min}).
        for (int i = 0; i < join.getConditionCount(); i++) {
            final StringBuffer tempBuffer = new StringBuffer();
            // append condition from column
            tempBuffer.append('(');
            tempBuffer.append('{');
            tempBuffer.append(join.getSourceAlias());
            tempBuffer.append('.');
            tempBuffer.append(join.getConditionSourceColumn(i));
            tempBuffer.append('}');

            // append link type
            switch (join.getConditionLinkType(i)) {
            case JOINLINK_EQUALS:
                tempBuffer.append(" = ");
                break;
            case JOINLINK_GREATER_THAN:
                tempBuffer.append(" > ");
                break;
            case JOINLINK_GREATER_EQUALS_THAN:
                tempBuffer.append(" >= ");
                break;
            case JOINLINK_LESS_THAN:
                tempBuffer.append(" < ");
                break;
            case JOINLINK_LESS_EQUALS_THAN:
                tempBuffer.append(" <= ");
                break;
            case JOINLINK_NOT_EQUALS:
                // Not equals is written as <> in the formula, while linkOperator shows != in the
                // joins view.
                tempBuffer.append(" <> ");
                break;
            }

            // append condition to column
            tempBuffer.append('{');
            tempBuffer.append(join.getTargetAlias());
            tempBuffer.append('.');
            tempBuffer.append(join.getConditionTargetColumn(i));
            tempBuffer.append('}');
            // append closing parenthesis
            tempBuffer.append(')');
            // append buffer of this condition to buffer
            if (buffer.length() != 0) {
                buffer.append(" AND ");
            }
            buffer.append(tempBuffer);

        }
    }

    /**
     * Sets the conditions of all joins of the join list as formula.
     * @param inoutJoinFormula the formula field to be changed
     */
    void buildJoinFormula(FormulaField inoutJoinFormula) {
        // Reads the Vector set through setJoinList, not the JoinList in joins; the conditions of
        // all its joins are ANDed into one formula text.
        StringBuffer joinFormula = new StringBuffer();
        for (int i = 0; i < getJoinList().size(); i++) {
            Join join = getJoinList().elementAt(i);
            appendJoinCondition(join, joinFormula);

        }
        inoutJoinFormula.setFormula(joinFormula.toString());
    }

    void setActive(boolean newState) {
        active = newState;
    }

    boolean isActive() {
        return active;
    }

    void setQuerying(boolean newState) {
        querying = newState;
    }

    boolean isQuerying() {
        return querying;
    }

    void setCacheEnabled(boolean newState) {
        cacheEnabled = newState;
    }

    FillState getCacheState() {
        return cacheState;
    }

    void setCacheState(FillState newState) {
        cacheState = newState;
    }

    boolean isCacheEnabled() {
        return cacheEnabled;
    }

    boolean isCacheEmptyOrFull() {
        // True only when the cache is on and empty or full; enabled with partial gives false.
        return cacheEnabled && (cacheState == FillState.empty || cacheState == FillState.full);
    }

    boolean isCacheNotFull() {
        // True when the cache is off, or on but partial or cannot; enabled with empty or full
        // gives false.
        return !cacheEnabled || cacheState == FillState.partial || cacheState == FillState.cannot;
    }

    boolean isCachePartialOrFull() {
        // True when the cache is on and partly or fully filled.
        return (cacheEnabled && (cacheState == FillState.partial || cacheState == FillState.full));
    }

    void setDirty(boolean newState) {
        dirty = newState;
    }

    boolean isDirty() {
        return dirty;
    }

    void setOrdering(JoinOrder joinOrder) {
        ordering = joinOrder;
    }

    JoinOrder getOrdering() {
        return ordering;
    }

    ReportContext<?> getReport() {
        return report;
    }

    JoinList getJoins() {
        return joins;
    }

    @Deprecated
    void setUseRawJoins(boolean newState) {
        useRawJoins = newState;
    }

    @Deprecated
    boolean isUseRawJoins() {
        return useRawJoins;
    }

    void setJoinList(Vector<Join> newJoinList) {
        joinList = newJoinList;
    }

    Vector<Join> getJoinList() {
        return joinList;
    }

    void setConnector(QueryReader newConnector) {
        connector = newConnector;
    }

    QueryReader getConnector() {
        return connector;
    }

    void setAliasMap(HashMap<String,String> newAliasMap) {
        aliasMap = newAliasMap;
    }

    HashMap<String,String> getAliasMap() {
        return aliasMap;
    }

    void setSqlFieldMap(HashMap<String,SQLField> newSqlFieldMap) {
        sqlFieldMap = newSqlFieldMap;
    }

    HashMap<String,SQLField> getSqlFieldMap() {
        return sqlFieldMap;
    }

    void setSummaryFieldMap(HashMap<String,SummaryField> newSummaryFieldMap) {
        summaryFieldMap = newSummaryFieldMap;
    }

    HashMap<String,SummaryField> getSummaryFieldMap() {
        return summaryFieldMap;
    }

    void setPromptFields(PromptField[] newPromptFields) {
        promptFields = newPromptFields;
    }

    PromptField[] getPromptFields() {
        return promptFields;
    }

    void setChangedNames(StringList newChangedNames) {
        changedNames = newChangedNames;
    }

    StringList getChangedNames() {
        return changedNames;
    }

    @Deprecated
    void setQueryChangeFlags(boolean[] newQueryChangeFlags) {
        queryChangeFlags = newQueryChangeFlags;
    }

    @Deprecated
    boolean[] getQueryChangeFlags() {
        return queryChangeFlags;
    }

    @Deprecated
    void setQueryChanges(String[] newQueryChanges) {
        queryChanges = newQueryChanges;
    }

    @Deprecated
    String[] getQueryChanges() {
        return queryChanges;
    }

    void setQueryLog(QueryLog newQueryLog) {
        queryLog = newQueryLog;
    }

    QueryLog getQueryLog() {
        return queryLog;
    }

    String[] collectSqlNames() throws ReportException {
        Engine engine = report.getEngine();
        // collecting and phase 2 are set for the run, so prepareExecution skips initDataFactory
        // meanwhile; both are reset in finally, on error too.
        collecting = true;
        collectedNames = new StringList();
        boolean restoreConnection = false;
        try {
            // Only the first datasource is checked and connected here, but on cleanup every
            // datasource closes its connection.
            Datasource ds = engine.getDatabaseTables().getDatasource(0);
            setPhase(2);
            if (!ds.hasValidConnection()) {
                ensureConnection(ds);
                restoreConnection = true;
            }
            new Database().collectNames(engine);
            // Returns what was added to the fresh collectedNames list during this run.
            return collectedNames.toArray();
        } catch (Exception ex) {
            // Any exception, checked or not, is wrapped in a ReportException.
            throw ReportExceptionFactory.createReportExceptionWithCause(ex);
        } finally {
            if (restoreConnection) {
                for (int i = 0; i < getDatasourceCount(); i++) {
                    getDatasource(i).closeConnection();
                }
            }
            collecting = false;
            setPhase(0);
        }
    }

    /**
     * Returns the collected names.
     * @return the collected names
     */
    StringList getCollectedNames() {
        return collectedNames;
    }

    void setCollectedNames(StringList names) {
        collectedNames = names;
    }

    boolean isCollecting() {
        return collecting;
    }

    @SuppressWarnings( "deprecation")
    String getDefaultSql(boolean hasToPreparedSQL, Datasource ds) throws ReportException {
        FormulaField recordSelectionFormulaField;

        // A non-JDBC factory has no default SQL and gives an empty string.
        DataFactory df = ds.getDataFactoryChecked(false);
        if (!QueryExecutor.isJdbc(df)) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("Call of getDefaultSql from non JDBC database class.");
            }
            return "";
        }

        // No table sources give an empty string; a single table source with its own SQL gives that
        // SQL as is; otherwise any table source with SQL among several fails with
        // NotOnlyTablesToSQL.
        if (ds.getTableSourceCount() == 0) {
            // empty report
            return "";
        } else if ((ds.getTableSourceCount() == 1)
                && (ds.getTableSource(0).getSql() != null)) {
            return ds.getTableSource(0).getSql();
        } else {
            // test that no other TableSource with Sql exists
            for (int i = 0; i < ds.getTableSourceCount(); i++) {
                if (ds.getTableSource(i).getSql() != null) {
                    throw ReportExceptionFactory.createReportException(ErrorCode.NotOnlyTablesToSQL, ds.getTableSource(i).getAlias());
                }
            }
        }
        // Phase and collecting are reset in finally, which also covers the early return below.
        setPhase(2);
        collecting = true;
        boolean openConnection = false;
        try {
            recordSelectionFormulaField = report.getRecordSelectionFormula();
            if (recordSelectionFormulaField == null) {

                // Without a record selection formula a single space is returned instead of a
                // statement.
                return " ";

            }

            try {
                // Connection failures are ignored; the type checks below then do not run because
                // they need a valid connection.
                if (!ds.hasValidConnection()) {
                    ensureConnection(ds);
                    openConnection = true;
                }
            } catch (Exception ex) {
                // ignore it
            }

            if (ds.hasValidConnection() && ds.getTableSourceCount() == 1) {
                // With a connection and one table source of type 2, that table source builds the
                // SQL itself; with several, any of type 2 fails with NotOnlyTablesToSQL.
                if (ds.getTableSource(0).getType() == 2) {
                    return ds.getTableSource(0).buildSql(hasToPreparedSQL);
                }
            } else if (ds.hasValidConnection()) {
                for (int i = 0; i < ds.getTableSourceCount(); i++) {
                    if (ds.getTableSource(i).getType() == 2) {
                        throw ReportExceptionFactory.createReportException(ErrorCode.NotOnlyTablesToSQL, ds.getTableSource(i).getAlias());
                    }
                }
            }

            final QueryLog log = new QueryLog();
            // Try several flag combinations to create a valid sql statement.

            final boolean currentCacheFlag = isCacheEnabled();
            final boolean currentQueryFlag = isQuerying();
            setCacheEnabled(true);
            setQuerying(true);
            String statement = null;
            // The cast relies on the JDBC check at the start of the method.
            final Database df2 = (Database)df;
            boolean testNext = false;
            try {
                statement = df2.createStatement(report, this, log, hasToPreparedSQL);
            } catch (Throwable th) {
                testNext = true;
                setQuerying(false);
            }
            if (testNext) {
                testNext = false;
                try {
                    statement = df2.createStatement(report, this, log, hasToPreparedSQL);
                } catch (Throwable th) {
                    testNext = true;
                    setQuerying(currentCacheFlag);
                    setCacheEnabled(false);
                }
            }
            if (testNext) {
                testNext = false;
                try {
                    statement = df2.createStatement(report, this, log, hasToPreparedSQL);
                } catch (Throwable th) {
                    testNext = true;
                    setQuerying(false);
                    setCacheEnabled(false);
                }
            }
            if (testNext) {
                // If we fail here, everything was tried.
                statement = df2.createStatement(report, this, log, hasToPreparedSQL);
            }
            // A null or blank statement becomes a single space, matching the result without a
            // selection formula.
            if (statement == null || statement.trim().length() == 0) {
                statement = " ";
            }
            // restore the flags
            setCacheEnabled(currentCacheFlag);
            // Restores the caller's querying flag; the cache flag was restored just before.
            setQuerying(currentQueryFlag);
            return statement;
        } catch (Throwable th) {
            throw ReportExceptionFactory.createReportExceptionWithCause(th);
        } finally {
            try {
                if (openConnection) {
                    // Only a connection opened by this call is closed, and close errors are
                    // ignored.
                    ds.closeConnection();
                }
            } catch (Exception ignored) {
                // ignore it and continue
            }
            collecting = false;
            setPhase(0);
        }
    }

    /**
     * Ensures that the given datasource has a connection.
     * @param ds datasource to ensure a connection for
     * @throws ReportException if a connection could not be established
     */
    final void ensureConnection(Datasource ds) throws ReportException {
        String dataSourceName = ds.getDataSourceConfigurationName();
        BaseUtils.info("Datasource name: " + dataSourceName);
        // A null configuration name throws IllegalArgumentException; an existing connection is
        // left alone.
        if (dataSourceName == null) {
            throw new IllegalArgumentException("null is not a valid datasource name.");
        } else if (ds.hasValidConnection()) {
            // nothing to do, the connection exists already
        } else if (ds.isDatabaseUnset() || QueryExecutor.isJdbc(ds.getDataFactory())) {
            // Only unset or JDBC factories are connected; without a configuration this fails with
            // dscNotDefined only when the report requires a datasource, and otherwise does
            // nothing.
            if (ds.getDataSourceConfiguration() == null) {
                if (report.isDatasourceRequired()) {
                    // A valid configuration must be given.
                    Object[] args = { ds.getDataSourceConfigurationName() };
                    throw ReportExceptionFactory.createReportException(ErrorCode.dscNotDefined, args);
                }
            } else {
                ds.getConnection();
            }
        }
    }

    /**
     * Opens the missing connections and sets the data factory if not collecting.
     * @throws ReportException if a connection could not be established
     */
    final void prepareExecution() throws ReportException {
        BaseUtils.info("Start Execute");
        // Every datasource is connected as needed, in list order, before the data factory step.
        for (int i = 0; i < getDatasourceCount(); i++) {
            final Datasource ds = getDatasource(i);
            if (!ds.hasValidConnection()) {
                ensureConnection(ds);
            }
        }

        // In any phase above 0, such as collecting, the data factory is not installed.
        if (getPhase() > 0) {
            return;
        }

        initDataFactory();
    }

    /**
     * Sets the data factory of the first datasource.
     * @throws ReportException if the data factory could not be set
     */
    final void initDataFactory() throws ReportException {
        // Only the first datasource's factory is installed; single mode installs it only for a
        // non-JDBC factory without per-instance report data, multi mode installs it in every case.
        Datasource ds = getDatasource(0);
        DataFactory df = ds.getDataFactory();
        String dcsName = ds.getDataSourceConfigurationName();
        boolean multiMode = report.isMultiMode();
        if (!multiMode) {
            if (!QueryExecutor.isJdbc(df) && !df.getReportDataPerInstance()) {
                QueryExecutor.setDataFactory(df, report.getEngine(), dcsName);
            }
        } else {
            QueryExecutor.setDataFactory(df, report.getEngine(), dcsName);
        }
    }

    /**
     * The phase during processing:
     * <ul>
     * <li>0 not phased
     * <li>2 to collect (get the SQL)
     * </ul>
     * @param phase the phase
     */
    void setPhase(int phase) {
        this.phase = phase;
    }

    /**
     * See {@link #setPhase(int)}.
     * @return the phase
     */
    int getPhase() {
        return phase;
    }

}
