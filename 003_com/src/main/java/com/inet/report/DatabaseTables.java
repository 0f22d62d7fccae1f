package com.inet.report;

import com.inet.adhoc.base.AHBaseUtils;
import com.inet.lib.list.IntList;
import com.inet.lib.list.StringList;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.list.DatabaseFieldList;
import com.inet.report.list.FieldList;
import com.inet.report.list.JoinList;
import com.inet.report.util.CoreFileWriter;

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
 * Managing the tables for the SQL Query.
 */
public class DatabaseTables implements Serializable {

    /**
     * The Constant serialVersionUID.
     */
    private static final long serialVersionUID = -5666089353307737697L;

    /**
     * The Constant ALIAS_REPLACING_CHAR.
     */
    private final static char ALIAS_REPLACING_CHAR = 'Z';

    /**
     * Join type.
     */
    public static final int JOINTYPE_INNER = 21;

    /**
     * Join type.
     */
    public static final int JOINTYPE_RIGHT_OUTER = 22;

    /**
     * Join type.
     */
    public static final int JOINTYPE_LEFT_OUTER = 23;

    /**
     * Join type.
     */
    public static final int JOINTYPE_FULL_OUTER = 24;

    /**
     * Join condition type
     */
    public static final int JOINLINK_EQUALS = 1;

    /**
     * Join condition type
     */
    public static final int JOINLINK_GREATER_THAN = 2;

    /**
     * Join condition type
     */
    public static final int JOINLINK_GREATER_EQUALS_THAN = 3;

    /**
     * Join condition type
     */
    public static final int JOINLINK_LESS_THAN = 4;

    /**
     * Join condition type
     */
    public static final int JOINLINK_LESS_EQUALS_THAN = 5;

    /**
     * Join condition type
     */
    public static final int JOINLINK_NOT_EQUALS = 6;

    /**
     * Convent DB field type : Datetime<->date
     */
    static final int CONVERT_DATETIME_TO_DATE = 1;

    /**
     * The Constant EQUAL_JOIN_SIGN.
     */
    private final static String EQUAL_JOIN_SIGN = "=";

    /**
     * The Constant LEFT_OUTER_JOIN_SIGN.
     */
    private final static String LEFT_OUTER_JOIN_SIGN = "=(+)";

    /**
     * The Constant RIGHT_OUTER_JOIN_SIGN.
     */
    private final static String RIGHT_OUTER_JOIN_SIGN = "(+)=";

    /**
     * The Constant GREATER_JOIN_SIGN.
     */
    private final static String GREATER_JOIN_SIGN = ">";

    /**
     * The Constant LESSER_JOIN_SIGN.
     */
    private final static String LESSER_JOIN_SIGN = "<";

    /**
     * The Constant GREATER_OR_EQUAL_JOIN_SIGN.
     */
    private final static String GREATER_OR_EQUAL_JOIN_SIGN = ">=";

    /**
     * The Constant LESSER_OR_EQUAL_JOIN_SIGN.
     */
    private final static String LESSER_OR_EQUAL_JOIN_SIGN = "<=";

    /**
     * The Constant NOT_EQUAL_JOIN_SIGN.
     */
    private final static String NOT_EQUAL_JOIN_SIGN = "!=";

    /**
     * The Constant UNKNOWN_JOIN_SIGN.
     */
    private final static String UNKNOWN_JOIN_SIGN = "??";

    /**
     * defines how much data is loaded.
     */
    enum DataCompleteness {

        /**
         * Loaded all data.
         */
        full,

        /**
         * Loaded part of data.
         */
        partial,

        /**
         * No data for none row.
         */
        cannot,

        /**
         * No data for zore query.
         */
        empty
    }

    /**
     * Tables where already assigned? If <code>false</code> try to complete join again.
     */
    private boolean queryUpdated = true;

    /**
     * Is in parse SQL statements.?
     */
    private boolean sqlParsing = false;

    /** Data was previous loaded? */
    private boolean dataLoaded = false;

    /** Status und type of data loaded */
    private DataCompleteness dataCompleteness = DataCompleteness.full;

    /** read data is not changed ? */
    private boolean cached = false;

    /** listen the deleting fields */
    private DatabaseFieldList changeListener = null;

    /** Binding report instance. */
    private final EngineContext report;

    /**
     * collect database objects like table, column, schemas, ...
     */
    private StringList collectedNames;

    /**
     * <code>true</code> during collect of names
     */
    private boolean collecting = false;

    /**
     * The FieldList with the SQL Expression Fields. *
     */
    private FieldList sqlExpressionList;

    /**
     * The Database connection sources.
     */
    private ArrayList<Datasource> datasources = new ArrayList<Datasource>();

    /** name of the Query */
    private String queryName;

    /** description of the Query */
    private String queryDescription;

    /** joins between table sources */
    private final JoinList joinList;

    /** Password storage mode true: password is saved, false: password is not saved */
    private boolean passwordSaved;

    /** Symbolizes the mode to where the query belongs. */
    private int queryMode;

    /** Update of the SQL Expression Fields is pending. */
    private boolean pendingUpdate = false;

    /**
     * Vector containing all the Join statements used for the selection formula.
     */
    private Vector<Join> joinVector = null;

    /**
     * Parser of the query file that is currently read.
     */
    private transient QueryFileParser readContext;

    /** Fields saved in the rpt files available for re saving */
    private HashMap<String, String> extraProperties = new HashMap<String, String>();

    /**
     * Reference to sql fields loaded for a report. Only used during load process of rpt.
     */
    private HashMap<String, SQLField> sqlFieldMap;

    /**
     * Reference to all summary fields loaded from a report. Only used during load process of rpt.
     */
    private HashMap<String, SummaryField> summaryFieldMap;

    /**
     * Stores the prompt fields. Only used during load process of rpt.
     */
    private PromptField[] promptFields;

    /**
     * Temp saving the column filter for generating Database tree structure. Only used during load process of saved data.
     */
    private StringList columnFilter = null;

    /**
     * The execution depth. It is set to 2 while {@link #getSqlForDatasource(boolean, Datasource)} or
     * {@link #fetchColumnNames()} run. {@link #runExecution()} does not fetch the report data while it is greater than 0.
     */
    private int executionDepth = 0;

    /**
     * Indicates if tag for QueryChanges should be writen in the report file.
     */
    private boolean[] changeMask = new boolean[6];

    /** Array contains the sql query changes reported through the progress listener interface */
    private String[] queryChanges;

    /**
     * @param context That this Query is connected to.
     */
    DatabaseTables(EngineContext context) {
        report = context;
        // The join list is created once and never replaced, so getJoins never returns null.
        joinList = new JoinList();
    }

    /**
     * Set the mode with which this Query is associated.
     *
     * @param queryMode int
     */
    void setQueryMode(int queryMode) {
        this.queryMode = queryMode;
    }

    /**
     * Retrieve the mode in which this Query is valid.
     *
     * @return int
     */
    int getQueryMode() {
        return queryMode;
    }

    /**
     * Set the Save Password flag.
     * @param condition boolean
     * @throws ReportException e
     */
    public void setSavePassword(boolean condition) throws ReportException {
        // The engine must be ready before the flag changes. setPasswordSaved below skips this
        // check.
        report.getEngine().ensureReady();
        if (BaseUtils.isInfo()) {
            BaseUtils.info("Set Save Password: " + condition);
        }
        passwordSaved = condition;
    }

    /**
     * Set the Save Password flag without checking the engine state.
     * @param condition boolean
     */
    void setPasswordSaved(boolean condition) {
        passwordSaved = condition;
    }

    /**
     * Get the current Save Password status.
     * @return <code>true</code> if password is saved, <code>false</code> otherwise
     */
    public boolean isSavePassword() {
        return passwordSaved;
    }

    /**
     * create a modified WHERE clause for returning no rows to get the metadata from the database faster!
     *
     * @param sql the original sql
     * @return the changed sql or if returning a row is possible the original sql
     */
    public static String changeWhereToNoRows(String sql) {
        String sqlLC = sql.trim().toLowerCase();
        // Procedure calls are returned untouched, including surrounding whitespace, because the
        // trim below has not been applied yet.
        if (sqlLC.startsWith("call") || sqlLC.startsWith("exec") || sqlLC.startsWith("{call") || sqlLC.startsWith("{?=call")) {
            return sql;
        }
        sql = sql.trim();
        // All trailing semicolons are removed so that an appended clause lands inside the
        // statement: "SELECT a FROM t;;" becomes "SELECT a FROM t WHERE 1=0".
        while (sql.endsWith(";")) {
            sql = sql.substring(0, sql.length() - 1);
        }
        String seperator = " (){}[]\"'.\n\r\t";
        boolean insideDouble = false;
        boolean insideSingle = false;
        int curlyBrace = 0;
        int rundeBraces = 0;
        int brackets = 0;
        // The separators come back as tokens too, so adding each token's length keeps position on
        // the first character of the current token in the trimmed sql.
        final StringTokenizer st = new StringTokenizer(sql, seperator, true);
        int position = 0;
        String token = "";
        while (st.hasMoreTokens()) {
            token = st.nextToken();
            int loenge = token.length();
            if (token.equalsIgnoreCase(" ")) {
                position++;
                continue;
            } else if (token.equalsIgnoreCase("{")) {
                curlyBrace++;
                position++;
                continue;
            } else if (token.equalsIgnoreCase("}")) {
                curlyBrace--;
                position++;
                continue;
            } else if (token.equalsIgnoreCase("(")) {
                rundeBraces++;
                position++;
                continue;
            } else if (token.equalsIgnoreCase(")")) {
                rundeBraces--;
                position++;
                continue;
            } else if (token.equalsIgnoreCase("[")) {
                brackets++;
                position++;
                continue;
            } else if (token.equalsIgnoreCase("]")) {
                brackets--;
                position++;
                continue;
            } else if (token.equalsIgnoreCase("\"")) {
                insideDouble = !insideDouble;
                position++;
                continue;
            } else if (token.equalsIgnoreCase("'")) {
                insideSingle = !insideSingle;
                position++;
                continue;
            }
            // Keywords only count at nesting depth zero and outside quotes. A WHERE in a subquery,
            // in a quoted identifier, in a string literal or inside braces is left alone. A quote
            // or bracket that is never closed keeps every later token out of this check.
            if ((!insideDouble) && (!insideSingle) && (curlyBrace == 0) && (rundeBraces == 0) && (brackets == 0)) {
                // pass only when outside of ', "")
                if (token.equalsIgnoreCase("WHERE")) {
                    // An existing WHERE is extended, not replaced: for "SELECT a FROM t WHERE x=1"
                    // position is 16 and the result is "SELECT a FROM t WHERE 1=0 AND x=1".
                    // Keywords match regardless of case.
                    return sql.substring(0, position) + "WHERE 1=0 AND" + sql.substring(position + loenge, sql.length());
                } else if (token.equalsIgnoreCase("ORDER") || token.equalsIgnoreCase("HAVING") || token.equalsIgnoreCase("GROUP")) {
                    // The first top-level ORDER, GROUP or HAVING is where the new clause goes:
                    // "SELECT a FROM t ORDER BY a" becomes "SELECT a FROM t WHERE 1=0 ORDER BY a".
                    return sql.substring(0, position) + "WHERE 1=0 " + sql.substring(position, sql.length());
                }
            }
            position += loenge;
        }
        // No top-level WHERE, ORDER, GROUP or HAVING was found, so the clause is appended at the
        // end.
        return sql + " WHERE 1=0";
    }

    /**
     * Connects all the specified table sources and add them to the tree
     *
     * @param sqlStatement sql
     * @param alias String
     * @param datasource the datasource of the new table source
     * @param progress <code>true</code> to read the columns from the result set metadata, <code>false</code> to take the columns of the existing table sources
     * @throws ReportException if error on last execution of sql appear, e.g. if sql is not correct
     */
    private void applySql(String alias, Datasource datasource, String sqlStatement, boolean progress) throws ReportException {
        // Metadata is read from a form of the statement that returns no rows, so only the column
        // list has to come back from the database.
        String testSql = changeWhereToNoRows(sqlStatement);
        // If "QueryTest" is already an alias, that table source is reused. Otherwise the test
        // source is not added to any datasource.
        final TableSource testSource = createTableSource("QueryTest", "QueryTest");
        testSource.setSql(testSql);
        testSource.setDatasource(datasource);
        try {
            final int size;
            final String[] columnNames;
            final int[] columnTypes;
            if (progress) {
                // JDBC column indexes start at 1, so each one is shifted down by one for the
                // arrays.
                ResultSetMetaData md = testSource.getResultSet().getMetaData();
                size = md.getColumnCount();
                columnNames = new String[size];
                columnTypes = new int[size];
                for (int i = 1; i <= size; i++) {
                    columnNames[i - 1] = md.getColumnName(i);
                    // A column without a name rejects the whole statement, and the error carries
                    // its 1-based index.
                    if (columnNames[i - 1].length() == 0) {
                        throw ReportExceptionFactory.createReportException(ErrorCode.ColumnsNoName, new Integer(i));
                    }
                    columnTypes[i - 1] = mapSqlTypeToCCType(md.getColumnType(i));
                }
            } else {
                // Without progress, the new source gets the union of the columns of all existing
                // table sources, in datasource order. For a name seen twice, the first type wins.
                // This runs before the new source exists, so that source adds nothing to the list.
                StringList selection = new StringList();
                IntList type = new IntList();
                for (int i = 0; i < getDatasourceCount(); i++) {
                    Datasource ds = getDatasource(i);
                    for (int j = 0; j < ds.getTableSourceCount(); j++) {
                        TableSource ts = ds.getTableSource(j);
                        for (int n = 0; n < ts.getColumnCount(); n++) {
                            String name = ts.getColumnName(n);
                            int t = ts.getColumnType(n);
                            // check if already in selection
                            if (!selection.contains(name)) {
                                selection.addElement(name);
                                type.addElement(t);
                            }
                        }
                    }
                }
                size = selection.size();
                columnNames = selection.toArray();
                columnTypes = type.toArray();
            }
            TableSource source = datasource.createTableSource(alias, alias);
            source.setSql(sqlStatement);
            for (int i = 0; i < size; i++) {
                source.addColumn(columnNames[i], columnTypes[i]);
            }
            // check table is already in tree and remove all field reference to exising table source.
            try {
                report.getFields().changeAllAliases(alias, datasource);
            } catch (ReportException e) {
                // If references cannot be moved, the new table source is taken out again and the
                // original exception is rethrown. A failure while removing is only logged.
                try {
                    // remove the added table source again
                    datasource.removeTableSource(source);
                } catch (ReportException e1) {
                    if (BaseUtils.isDebug()) {
                        BaseUtils.debug(e1);
                    }
                }
                throw e;
            }
            // table is ok because no references was found. We remove all other tables.
            String[] aliases = getSqlAliasNames();
            for (int i = 0; i < aliases.length; i++) {
                if (!aliases[i].equalsIgnoreCase(source.getAlias())) {
                    removeSqlSource(aliases[i]);
                }
            }
        } catch (SQLException e) {
            // SQL errors while reading metadata reach the caller as a ReportException with the
            // SQLException as cause.
            throw ReportExceptionFactory.createReportExceptionWithCause(e);
        }
    }

    /**
     * Creates a unique alias name for a table
     *
     * @param tableName The name of the table for which an alias should be generated
     * @param database the database the alias is created for
     * @return The corresponding alias for the table
     */
    final String createTableAlias(String tableName, Database database) {
        database.setDatabaseTables(this);

        final String inTableName = tableName;
        // Two characters are held back for the "_" plus index suffix used when the alias is taken.
        // With a database limit of 30, maxAliasLen is 28.
        final int maxAliasLen = database.getMaxAliasNameLength() - 2;
        // The front of the name is dropped and the end is kept. A 40 character name with
        // maxAliasLen 28 keeps its last 28 characters.
        if (tableName.length() > maxAliasLen) {
            // cut a few characters to have enough space for an index after converting the alias if necessary
            tableName = tableName.substring(tableName.length() - maxAliasLen);
        }
        String aliasName;
        // With escape-everything the whole name, dots included, is the alias source. Otherwise
        // only the part after the last dot is used, so "sales.orders" gives "orders". A remaining
        // dot becomes '_' in the loop below.
        int i = (database.configuration.isUseEscapeEverything()) ? -1 : tableName.lastIndexOf('.');
        if (i != -1) {
            aliasName = tableName.substring(i + 1);
        } else {
            aliasName = tableName;
        }
        // some characters need to be changed
        if (aliasName.length() > 0) {
            // An alias must not start with an underscore or a digit, so 'Z' is put in front: "1st"
            // becomes "Z1st". The prefix can make the alias one character longer than maxAliasLen.
            if (aliasName.charAt(0) == '_' || (aliasName.charAt(0) >= '0' && aliasName.charAt(0) <= '9')) {
                aliasName = "" + ALIAS_REPLACING_CHAR + aliasName;
            }
            char chars[] = aliasName.toCharArray();
            boolean replaced = false;
            for (int c = 0; c < chars.length; c++) {
                // Every character outside ASCII letters, digits and '_' becomes '_', e.g.
                // "order-items" becomes "order_items".
                if ((chars[c] < 'A' || chars[c] > 'Z') && (chars[c] < 'a' || chars[c] > 'z') && (chars[c] < '0' || chars[c] > '9') && chars[c] != '_') {
                    chars[c] = '_';
                    replaced = true;
                }
            }
            if (replaced) {
                aliasName = new String(chars);
            }
            // After the prefix step, a leading '_' can only come from a replaced character such as
            // '$' or a non-ASCII letter. Such names fall back to the fixed alias "tableAlias".
            if (chars.length > 0  && chars[0] == '_') {
                aliasName = "tableAlias";
            }
            // baseName keeps the alias without the suffix added below, so numbered variants are
            // built as "name_2" and not "name__2".
            String baseName = aliasName; // used for increasing the index correctly
            if (database.needQuote(aliasName)) {
                aliasName = aliasName + "_";
            }
            int counter = 2;
            String index = "";
            // hasAlias ignores case and covers all datasources, so "Orders" counts as taken when
            // "ORDERS" exists. The search tries "_2", "_3" and so on until a free name is found.
            while (hasAlias(aliasName)) {
                index = String.valueOf(counter++);
                // This ends the search once the index alone is longer than maxAliasLen.
                if (index.length() > maxAliasLen) {
                    throw new IllegalStateException("can not find the alias name for table: modifier=" + index);
                }
                // When the suffix would pass the database limit, baseName is cut so that baseName
                // + "_" + index is exactly maxAliasLen + 2 long. With maxAliasLen 28 and index
                // "10", baseName keeps 27 characters.
                if (baseName.length() + 1 + index.length() > maxAliasLen + 2) {
                    baseName = baseName.substring(0, maxAliasLen + 1 - index.length());
                }
                aliasName = baseName + "_" + index;
            }
        } else {
            // An empty alias, from an empty name or one ending in '.', is replaced by a name built
            // from the original name's hash code. '-' becomes 'z' and each digit is shifted by the
            // code of '1' into 'a'..'j', so hash -123 gives "zbcd". The recursive call then
            // applies the normal rules to that name.
            char chars[] = String.valueOf(inTableName.hashCode()).toCharArray();
            for (int c = 0; c < chars.length; c++) {
                if (chars[c] == '-') {
                    chars[c] = 'z';
                } else {
                    chars[c] += '1';
                }
            }
            return createTableAlias(new String(chars), database);
        }
        return aliasName;
    }

    /**
     * Remove the table source and all columns and all filter of this SQL Source. But SQL Fields referencing this
     * columns, formulas, ... exists still.
     * @param tableAlias - the unique name of the new table source
     * @throws ReportException if any field references to this table source or if table source name is wrong,
     */
    public void removeSqlSource(String tableAlias) throws ReportException {
        if (hasAlias(tableAlias)) {
            removeTableSourceByAlias(tableAlias);
        } else {
            final Object[] errorAddition = new Object[] {tableAlias};
            throw ReportExceptionFactory.createReportException(ErrorCode.InvalidAliasOrTableName, errorAddition);
        }
    }

    /**
     * Returns a human readable version of the full names for every sql source. This is easy to parse through the user compared to the table names but will not be usable if the table names need to be
     * known. Also once used the Alias names cannot be recovered from this method. What this means is a method getFullSqlSourceName etc would not be possible from these Strings.
     *
     * @return String array of the full sources names
     */
    public String[] getSqlSourcesView() {
        StringList stringList = new StringList();
        for (int i = 0; i < datasources.size(); i++) {
            Datasource datasource = datasources.get(i);
            for (int j = 0; j < datasource.getTableSourceCount(); j++) {
                // Entries follow the same datasource and table order as getSqlAliasNames, so index
                // i refers to the same table source in both arrays.
                stringList.addElement(datasource.getTableSource(j).getDatabaseIdentifier());
            }
        }
        return stringList.toArray();
    }

    /**
     * Tell whether all tables of the query are joined.
     * @return <code>true</code> if all tables are joined
     */
    public boolean areAllTablesJoined() {
        try {
            // Without datasources, or with exactly one table source, everything counts as joined.
            if (getDatasourceCount() == 0) {
                return true;
            }
            int tableCount = countTableSources();
            if (tableCount == 1) {
                return true;
            }
            Database db = getDatasource(0).getDatabase();
            // The first datasource's database works out which table sources the joins reach, and
            // the result is compared with the total count.
            db.addJoinsToFrom(getJoins(), this, false, false, null);
            return (db.joinedTableSources.size() == tableCount);
        } catch (ReportException e) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug(e);
            }
            // If the joins cannot be evaluated, the tables are reported as joined.
            return true;
        }
    }

    /**
     * Tell whether the joins of the query contain a cycle.
     * @return <code>true</code> if the joins contain a cycle
     */
    public boolean joinsContainCycle() {
        try {
            // A cycle needs at least three table sources and three joins, so smaller queries
            // return false without evaluation.
            if (countTableSources() < 3 || getJoins().size() < 3) {
                return false;
            }
            Database db = getDatasource(0).getDatabase();
            db.addJoinsToFrom(getJoins(), this, false, false, null);
            return db.containsJoinCycle;
        } catch (ReportException e) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug(e);
            }
            // If the joins cannot be evaluated, a cycle is reported.
            return true;
        }
    }

    /**
     * Count the number of all table sources in all datasources.
     */
    int countTableSources() {
        int count = 0;
        for (int i = 0; i < datasources.size(); i++) {
            Datasource ds = datasources.get(i);
            count += ds.getTableSourceCount();
        }
        return count;
    }

    /**
     * Return all tables sources of all data sources.
     */
    TablesourceList getTableSourceList() {
        TablesourceList list = new TablesourceList();
        for (int i = 0; i < datasources.size(); i++) {
            Datasource ds = datasources.get(i);
            list.addAll(ds.getTableSourceList());
        }
        return list;
    }

    /**
     * Get all SQLAliasNames.
     */
    public String[] getSqlAliasNames() {
        StringList stringList = new StringList();
        for (int i = 0; i < datasources.size(); i++) {
            Datasource datasource = datasources.get(i);
            for (int j = 0; j < datasource.getTableSourceCount(); j++) {
                stringList.addElement(datasource.getTableSource(j).getAlias());
            }
        }
        return stringList.toArray();
    }

    /**
     * Counts/Returns the number of sql aliases currently in the report.
     */
    public int getSqlAliasCount() {
        return countTableSources();
    }

    /**
     * Returns a string array in which every entry is the name of a column from a given table.
     *
     * @param tableName String
     * @return the column names or <code>null</code> if the table source is not found
     */
    public String[] getColumnNames(String tableName) {
        try {
            TableSource ts = getTablesource(tableName);
            String[] names = new String[ts.getColumnCount()];
            for (int i = 0; i < names.length; i++) {
                names[i] = ts.getColumnName(i);
            }
            return names;
        } catch (ReportException e) {
            return null;
        }
    }

    /**
     * Returns an int array where every entry represents a columnType from a certain column.
     *
     * @param tableName String
     * @return the column types or <code>null</code> if the table source is not found
     */
    public int[] getColumnTypes(String tableName) {
        try {
            TableSource ts = getTablesource(tableName);
            int[] types = new int[ts.getColumnCount()];
            for (int i = 0; i < types.length; i++) {
                types[i] = ts.getColumnType(i);
            }
            return types;
        } catch (ReportException e) {
            return null;
        }
    }

    /**
     * @param fromTableAlias alias of source table
     * @param firstColumn column of source table
     * @param toTableAlias alias of target table
     * @param secondColumn column of target table
     * @param type Join type. used one of JOINTYPE_INNER, JOINTYPE_RIGHT_OUTER, JOINTYPE_LEFT_OUTER, JOINTYPE_FULL_OUTER
     * @param linkType linkType Join type. Can be one of JOINLINK_EQUALS, JOINLINK_GREATER_THAN, JOINLINK_GREATER_EQUALS_THAN,
     *            JOINLINK_LESS_THAN, JOINLINK_LESS_EQUALS_THAN, JOINLINK_NOT_EQUALS
     * @throws ReportException <br>
     *             If tables is not correct<br>
     *             If columns is not correct<br>
     *             If tables number is correct (from != to) <br>
     *             If columns number is correct (from != to) <br>
     *             If join type is not correct. <br>
     * @return the join
     */
    public Join addJoin(String fromTableAlias, String firstColumn, String toTableAlias, String secondColumn, int type, int linkType) throws ReportException {
        // Aliases are compared exactly here. Aliases that differ only in case pass this check and
        // are resolved by getTablesource.
        if (fromTableAlias == null || fromTableAlias.length() <= 0 || toTableAlias == null || toTableAlias.length() <= 0 || firstColumn == null || firstColumn.length() <= 0 || secondColumn == null || secondColumn.length() <= 0 || fromTableAlias.equals(toTableAlias)) {
            Object[] errorAddition = new Object[] {fromTableAlias + "." + firstColumn + "->" + toTableAlias + "." + secondColumn};
            throw ReportExceptionFactory.createReportException(ErrorCode.databaseTables_invalidJoin, errorAddition);
        }
        TableSource fromTableSrc = getTablesource(fromTableAlias);
        DatabaseField field1 = fromTableSrc.getDatabaseField(firstColumn);
        TableSource toTableSrc = getTablesource(toTableAlias);
        DatabaseField field2 = toTableSrc.getDatabaseField(secondColumn);
        return addJoin(fromTableSrc, field1, toTableSrc, field2, type, linkType);
    }

    /**
     * if the given join condition is not yet exist the condition will be added to the existing join condition between
     * the two table sources. This method is for internal use only.
     *
     * @param fromTableSource source table of join
     * @param firstColumn column of source table
     * @param toTableSource target table of joins
     * @param secondColumn column of terget table
     * @param type Join type. used one of JOINTYPE_INNER, JOINTYPE_RIGHT_OUTER, JOINTYPE_LEFT_OUTER, JOINTYPE_FULL_OUTER
     * @param linkType linkType Join type. Can be one of JOINLINK_EQUALS, JOINLINK_GREATER_THAN, JOINLINK_GREATER_EQUALS_THAN,
     *            JOINLINK_LESS_THAN, JOINLINK_LESS_EQUALS_THAN, JOINLINK_NOT_EQUALS
     * @throws ReportException <br>
     *             If tables is not correct <br>
     *             If columns is not correct <br>
     *             If tables number is correct (from != to) <br>
     *             If columns number is correct (from != to) <br>
     *             If join type is not correct. <br>
     * @return the Join
     */
    public Join addJoin(TableSource fromTableSource, DatabaseField firstColumn, TableSource toTableSource, DatabaseField secondColumn, int type, int linkType) throws ReportException {
        switch (type) {
            case JOINTYPE_INNER:
            case JOINTYPE_RIGHT_OUTER:
            case JOINTYPE_LEFT_OUTER:
            case JOINTYPE_FULL_OUTER:
                break;
            default:
                throw ErrorFactory.invalidPropertyException("joinType", type, null);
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
                throw ErrorFactory.invalidPropertyException("linkType", linkType, null); // NOI18N
        }
        // Both sides must be distinct table sources, and each column must belong to its own side.
        if (fromTableSource == null || toTableSource == null || fromTableSource == toTableSource || firstColumn == null || secondColumn == null || firstColumn.tableSource != fromTableSource || secondColumn.tableSource != toTableSource) {
            Object[] errorAddition = new Object[] {firstColumn + "->" + secondColumn};
            throw ReportExceptionFactory.createReportException(ErrorCode.databaseTables_invalidJoin, errorAddition);
        }
        int c;
        // Joins are keyed by direction. An existing A->B join takes the new condition, but a B->A
        // join counts as a different join.
        for (c = 0; c < getJoins().size(); c++) {
            Join join = getJoins().getJoin(c);
            if (join.getSourceTableSource() == fromTableSource && join.getTargetTableSource() == toTableSource) {
                DatabaseField[] firstColumns = join.getConditionSourceFields();
                DatabaseField[] secondColumns = join.getConditionTargetFields();
                for (int i = 0; i < firstColumns.length; i++) {
                    // Duplicates are detected by identity of the field objects, not by column
                    // name.
                    if (firstColumns[i] == firstColumn && secondColumns[i] == secondColumn) {
                        throw ErrorFactory.joinAlreadyExistsException(firstColumn.getName(), secondColumn.getName(), null);
                    }
                }
                join.addCondition(firstColumn, secondColumn, linkType);
                // The join type belongs to the whole join, so adding a condition overwrites the
                // type for all its conditions.
                join.setJoinType(type);
                return join;
            }
        }
        Join join = new Join(getReport(), type, fromTableSource, toTableSource);
        join.addCondition(firstColumn, secondColumn, linkType);
        getJoins().add(join);
        return join;
    }

    /**
     * Removes a join between two table sources.
     *
     * @param fromTableAlias source table
     * @param firstColumn source column
     * @param toTableAlias target table
     * @param secondColumn target column
     * @throws ReportException <br>
     *             If tables is not correct <br>
     *             If columns is not correct <br>
     *             If joins from/to is not correct (from != to)<br>
     */
    public void removeJoin(String fromTableAlias, String firstColumn, String toTableAlias, String secondColumn) throws ReportException {
        if (fromTableAlias == null || fromTableAlias.length() <= 0 || toTableAlias == null || toTableAlias.length() <= 0 || firstColumn == null || firstColumn.length() <= 0 || secondColumn == null || secondColumn.length() <= 0 || fromTableAlias.equals(toTableAlias)) {
            Object[] errorAddition = new Object[] {fromTableAlias + "." + firstColumn + "->" + toTableAlias + "." + secondColumn};
            throw ReportExceptionFactory.createReportException(ErrorCode.databaseTables_invalidJoin, errorAddition);
        }
        TableSource fromTableSrc = getTablesource(fromTableAlias);
        DatabaseField firstColumnObj = fromTableSrc.getDatabaseField(firstColumn);
        TableSource toTableSrc = getTablesource(toTableAlias);
        DatabaseField secondColumnObj = toTableSrc.getDatabaseField(secondColumn);
        removeJoin(fromTableSrc, firstColumnObj, toTableSrc, secondColumnObj);
    }

    /**
     * remove a join between two table sources.
     * @param fromTableSource source table of join
     * @param firstColumn column of source table
     * @param toTableSource target table of join
     * @param secondColumn column of terget table
     */
    public void removeJoin(TableSource fromTableSource, DatabaseField firstColumn, TableSource toTableSource, DatabaseField secondColumn) {
        // getJoins returns the list created in the constructor, so this check never returns early.
        if (getJoins() == null) {
            return;
        }
        if (fromTableSource == null) {
            throw ErrorFactory.invalidArgumentException(null, "fromTableSource", null);
        }
        if (toTableSource == null) {
            throw ErrorFactory.invalidArgumentException(null, "toTableSource", null);
        }
        if (fromTableSource == toTableSource) {
            throw ErrorFactory.invalidArgumentException("is same as fromTableSource", "toTableSource", null);
        }
        if (firstColumn == null) {
            throw ErrorFactory.invalidArgumentException(null, "fromColumn", null);
        }
        if (secondColumn == null) {
            throw ErrorFactory.invalidArgumentException(null, "toColumn", null);
        }
        if (firstColumn.tableSource != fromTableSource) {
            throw ErrorFactory.invalidArgumentException("is not fromTableSource", "fromColumn", null);
        }
        if (secondColumn.tableSource != toTableSource) {
            throw ErrorFactory.invalidArgumentException("is not toTableSource", "toColumn", null);
        }
        for (int i = 0; i < getJoins().size(); i++) {
            Join join = getJoins().getJoin(i);
            if (join.getSourceTableSource() == fromTableSource && join.getTargetTableSource() == toTableSource) {
                DatabaseField[] firstColumns = join.getConditionSourceFields();
                DatabaseField[] secondColumns = join.getConditionTargetFields();
                for (int i1 = 0; i1 < firstColumns.length; i1++) {
                    if (firstColumns[i1] == firstColumn && secondColumns[i1] == secondColumn) {
                        // Removing the last condition removes the join itself, so no join is left
                        // without conditions. A condition that is not found is ignored.
                        if (firstColumns.length == 1) {
                            getJoins().removeAt(i);
                        } else {
                            join.removeCondition(i1);
                        }
                        return;
                    }
                }
            }
        }
    }

    /**
     * Returns a String Vector representing the entries in the Joins Vector.
     *
     * @return Vector
     */
    public Vector getJoinsView() {
        StringList stringList = new StringList();
        if (getJoins() != null) {
            for (int a = 0; a < getJoins().size(); a++) {
                Join join = getJoins().getJoin(a);
                for (int i = 0; i < join.getConditionCount(); i++) {
                    // One entry per condition, e.g. "orders.id =(+) items.order_id" for a left
                    // outer equality condition.
                    stringList.addElement(join.getSourceAlias() + "." + join.getConditionSourceColumn(i) + " " + getJoinSign(join, i) + " " + join.getTargetAlias() + "." + join.getConditionTargetColumn(i));
                }
            }
        }
        return stringList.toVector();
    }

    /**
     * Returns the joins.
     *
     * @return the joins
     */
    public Vector getJoinsEntries() {
        if (getJoins() == null) {
            return new Vector();
        } else {
            // The returned vector is built from a clone of the join list, so changing the vector
            // does not change the join list.
            return ((JoinList)getJoins().clone()).toVector();
        }
    }

    /**
     * Builds and returns the join sign for the specified LinkType.
     *
     * @return a valid join sign
     * @param join join
     * @param index Index
     */
    private static String getJoinSign(Join join, int index) {
        switch (join.getConditionLinkType(index)) {
            case JOINLINK_LESS_THAN:
                return LESSER_JOIN_SIGN;
            case JOINLINK_GREATER_THAN:
                return GREATER_JOIN_SIGN;
            case JOINLINK_LESS_EQUALS_THAN:
                return LESSER_OR_EQUAL_JOIN_SIGN;
            case JOINLINK_GREATER_EQUALS_THAN:
                return GREATER_OR_EQUAL_JOIN_SIGN;
            case JOINLINK_NOT_EQUALS:
                return NOT_EQUAL_JOIN_SIGN;
            // Only equality conditions carry the outer-join marker. A left outer join shows
            // "=(+)", a right outer join "(+)=", and inner and full outer joins show "=". Other
            // operators look the same for every join type.
            case JOINLINK_EQUALS:
                if (join.getJoinType() == JOINTYPE_LEFT_OUTER) {
                    return LEFT_OUTER_JOIN_SIGN;
                } else if (join.getJoinType() == JOINTYPE_RIGHT_OUTER) {
                    return RIGHT_OUTER_JOIN_SIGN;
                } else {
                    return EQUAL_JOIN_SIGN;
                }
            default:
                return UNKNOWN_JOIN_SIGN;
        }
    }

    /**
     * Reads all the Saved DB properties in the file filePath retrieving all them and adds them to this Query. This method only reads a Properties (Query) file.
     *
     * @param url - the relative path to the .qry file to Read from
     * @throws ReportException If some error occur during loading the query from a special database
     */
    public void readDbFromQuery(URL url) throws ReportException {

        // The parser is stored first because every step below reads from it.
        setReadContext(new QueryFileParser(this, url));

        report.summaryFields = getReadContext().getSummaryFields(report.summaryFields);
        report.sqlFields = getReadContext().getAllSqlFields(report.sqlFields);
        setExtraProperties(getReadContext().getFieldReferences());

        String s = getReadContext().getSelectionText();
        // The selection formula is replaced only when the query holds selection text. Otherwise
        // the report keeps its current one.
        if (s != null && s.length() > 0) {
            report.setRecordSelectionFormula(new FormulaField(report));
            FormulaField ff = report.getRecordSelectionFormula();
            ff.setFormula(s);
            ff.setSyntax(1001);
            ff.formulaType = 1;
            ff.valueType = 8;
            ff.name = "Record_Selection";
        }

        report.setGroupFields(getReadContext().applyGroupFields(report.getGroupFields()));
    }

    /**
     * Maps a SqlType into a DatabaseField Strategy Constant. This will only support the conversions currently in use.
     *
     * @param sqlType the sql type
     * @return int The DatabaseField Strategy constant which corresponds to the one received
     */
    public static int mapSqlTypeToCCType(int sqlType) {
        return AHBaseUtils.mapSqlTypeToCCType(sqlType);
    }

    /**
     * Writes the DB Information in XML format to the given writer using indent as the XML format to use.
     *
     * @param out the stream which the XML String representing a Database instance.
     * @param indent int
     */
    final void writeXml(PrintWriter out, int indent) {
        String indentStr = BaseUtils.getSpaces(indent);
        indent++;

        StringBuffer sb = new StringBuffer();
        // Datasources are written into the buffer ahead of the <Database> element, as its
        // siblings.
        for (int i = 0; i < datasources.size(); i++) {
            Datasource ds = datasources.get(i);
            ds.writeXml(sb, indent);
        }
        sb.append(indentStr + '<' + "Database" + '>' + '\n');
        // writeJoins returns the indent for QueryChanges. With at least one join it is one level
        // deeper than <Database>; without joins it stays at the <Database> level.
        indentStr = writeJoins(indent, indentStr, sb);

        if (getQueryChanges() != null) {
            // QueryChanges are written only if at least one entry is non-null. A null entry then
            // appears as the value "null".
            boolean saveChanges = false;
            String[] qchanges = getQueryChanges();
            for (String qchange : qchanges) {
                if (qchange != null) {
                    saveChanges = true;
                    break;
                }
            }
            if (saveChanges) {
                // Each of the six flags adds the bit 2^index, e.g. flags 0 and 2 give mask 5.
                // changeMask must hold at least six entries.
                int changeMaskSum = 0;
                if (getChangeMask()[0]) {
                    changeMaskSum += 1;
                }
                if (getChangeMask()[1]) {
                    changeMaskSum += 2;
                }
                if (getChangeMask()[2]) {
                    changeMaskSum += 4;
                }
                if (getChangeMask()[3]) {
                    changeMaskSum += 8;
                }
                if (getChangeMask()[4]) {
                    changeMaskSum += 16;
                }
                if (getChangeMask()[5]) {
                    changeMaskSum += 32;
                }
                sb.append(indentStr + "<QueryChanges" + XmlWriter.attribute("mask", XmlWriter.intToString(changeMaskSum)) + ">\n");
                indent++;
                final String spaces = BaseUtils.getSpaces(indent);
                String queryChange;
                for (int i = 0; i < getQueryChanges().length; i++) {
                    queryChange = getQueryChanges()[i];
                    if (queryChange != null) {
                        // '&' is escaped first so the entities made by the later replacements are
                        // not escaped a second time.
                        queryChange = queryChange.replace("&", "&amp;");
                        queryChange = queryChange.replace("\"", "&quot;");
                        queryChange = queryChange.replace("<", "&lt;");
                        queryChange = queryChange.replace(">", "&gt;");
                        sb.append(spaces + "<" + "QueryChange value=\"" + queryChange + "\"/" + ">" + '\n');
                    } else {
                        sb.append(spaces + "<" + "QueryChange value=\"null\"/" + ">" + '\n');
                    }
                }
                indent--;
                final String spaces2 = BaseUtils.getSpaces(indent);
                sb.append(spaces2 + "<" + '/' + "QueryChanges" + '>' + '\n');
            }
        }

        indent--;
        final String spaces2 = BaseUtils.getSpaces(indent);
        sb.append(spaces2 + "<" + '/' + "Database" + '>' + '\n');
        // The whole element is built in the buffer and printed in one call.
        out.print(sb);
    }

    /**
     * Write the joins from the Query
     *
     * @param indent the indent level
     * @param indentStr2 the indent string for the join elements
     * @param add the buffer to write to
     * @return String the indent string for the following elements
     */
    private String writeJoins(int indent, String indentStr2, StringBuffer add) {
        if (getJoins() != null) {
            Join join;
            for (int i = 0; i < getJoins().size(); i++) {
                join = getJoins().getJoin(i);
                // Every join ends with a newline and each later join starts with another, so
                // consecutive joins are separated by an empty line.
                if (i != 0) {
                    add.append('\n');
                }
                add.append(indentStr2);
                // Unknown join types are written as "inn".
                add.append("<Join from=\"" + join.getSourceAlias() + "\" to=\"" + join.getTargetAlias() + "\" type=\"" + joinTypeToString(join.getJoinType()) + "\">");
                String indentStr = BaseUtils.getSpaces(indent + 1);
                for (int j = 0; j < join.getConditionCount(); j++) {
                    add.append('\n');
                    add.append(indentStr);
                    add.append("<Link from=\"" + join.getConditionSourceColumn(j) + "\" to=\"" + join.getConditionTargetColumn(j) + "\" type=\"" + linkTypeToString(join.getConditionLinkType(j)) + "\"/>");
                }
                indentStr2 = BaseUtils.getSpaces(indent);
                add.append('\n');
                add.append(indentStr2);
                add.append("</Join>");
                add.append('\n');
            }
        }
        return indentStr2;
    }

    /**
     * Loads this Query using a certain properties list as a saved state.
     *
     * @param props the depot with the information for loading
     * @param attributeContext the context with all attributes of the table element
     * @param engineVerMajor depend of the version change the loading process for some old version
     * @param engineVerMinor depend of the version change the loading process for some old version
     */
    final void loadFromProperties(Properties props, AttributeContext attributeContext, int engineVerMajor, int engineVerMinor) {

        // only versions up to 5.3 are loaded from these properties
        if (engineVerMajor > 5 || (engineVerMajor == 5 && engineVerMinor > 3)) {
            return;
        }
        final String emptyString = "";
        String propsHost = props.getProperty("host", emptyString);
        String propsCat = props.getProperty("catalog", emptyString);
        String propsUser = props.getProperty("user", emptyString);
        String pword = props.getProperty("password", emptyString);
        // A non-empty password marks the password as saved. If decryption fails, the exception
        // goes to attributeContext and the stored text is passed on unchanged.
        if (pword != null && pword.length() != 0) {
            passwordSaved = true;
            try {
                pword = BaseUtils.decrypt(pword);
            } catch (Exception e) {
                attributeContext.handleException(e);
            }
        }
        String schema = props.getProperty("schema", null);
        String dllName = props.getProperty("dll", emptyString);
        attributeContext.readAttribute(props, "type", 0);
        try {
            // The == comparison is true when the key is absent, because getProperty then returns
            // the default object passed in. A 5.3 file with neither dll nor host creates no
            // datasource.
            if (engineVerMajor == 5 && engineVerMinor == 3 && dllName == emptyString && propsHost == emptyString) {
                return;
            }
            // Errors from creating the datasource are dropped, so loading continues without it.
            createDatasource(dllName, propsHost, schema, propsCat, propsUser, pword);
        } catch (ReportException e) {
            // ignore
        }

    }

    /**
     * Returns all the available columns in this Query.
     *
     * @return String[] All the columns in this Query.
     */
    public String[] getAllAvailableColumns() {
        StringList fields = new StringList();
        String[] sqlAliases = getSqlAliasNames();
        for (int y = 0; y < sqlAliases.length; y++) {
            // Aliases come from getSqlAliasNames, so each lookup finds its table source. Columns
            // with the same name in several tables appear once per table.
            String[] columns = getColumnNames(sqlAliases[y]);
            for (int j = 0; j < columns.length; j++) {
                fields.addElement(columns[j]);
            }
        }
        return fields.toArray();
    }

    /**
     * Convert a join type number to a string. The minimum of information are only from left and right join type!
     *
     * @param t Join Type
     * @return one of "inn" join type inner (default) "foj" full outer join "loj" left outer join where fromColumnAlias is left of toColumnAlias "roj" right outer join where fromColumnAlias is right of
     *         toColumnAlias
     */
    private static String joinTypeToString(int t) {
        switch (t) {
            case JOINTYPE_INNER:
                return "inn";
            case JOINTYPE_RIGHT_OUTER:
                return "roj";
            case JOINTYPE_LEFT_OUTER:
                return "loj";
            case JOINTYPE_FULL_OUTER:
                return "foj";
            default:
                return "inn";
        }
    }

    /**
     * Convert a string token to a join type number. The "inn" join is default if any other than the below is sent in.
     *
     * @param t join type as string
     * @return Join Type - one of {JOINTYPE_INNER, JOINTYPE_FULL_OUTER, JOINTYPE_LEFT_OUTER, JOINTYPE_RIGHT_OUTER }
     * @see #joinTypeToString for all strings
     */
    static int parseJoinType(String t) {
        // Matching ignores case. Unknown tokens become inner joins, the same default
        // joinTypeToString uses, so a written value reads back to the same type.
        if (t.equalsIgnoreCase("inn")) return JOINTYPE_INNER;
        if (t.equalsIgnoreCase("foj")) return JOINTYPE_FULL_OUTER;
        if (t.equalsIgnoreCase("loj")) return JOINTYPE_LEFT_OUTER;
        if (t.equalsIgnoreCase("roj")) return JOINTYPE_RIGHT_OUTER;
        return JOINTYPE_INNER;
    }

    /**
     * Convert a join condition type tp a string.
     *
     * @param t - the join condition type
     * @return one of "eq" join condition type equals (default) "gt" join condition type greater than "ge" join condition type greater or equals than "lt" join condition type less than "le" join condition
     *         type less or equals than "ne" join condition type not equals
     */
    private static String linkTypeToString(int t) {
        switch (t) {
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
     * Convert a string to a join condition type.
     *
     * @param t - the join condition type
     * @return - one of JOINLINK_EQUALS, JOINLINK_GREATER_THAN, JOINLINK_GREATER_EQUALS_THAN, JOINLINK_LESS_THAN, JOINLINK_LESS_EQUALS_THAN, JOINLINK_NOT_EQUALS
     */
    static int parseLinkType(String t) {
        // Matching is case-sensitive, unlike parseJoinType. Unknown tokens become equals, the same
        // default linkTypeToString uses.
        if (t.equals("eq")) return JOINLINK_EQUALS;
        if (t.equals("gt")) return JOINLINK_GREATER_THAN;
        if (t.equals("ge")) return JOINLINK_GREATER_EQUALS_THAN;
        if (t.equals("lt")) return JOINLINK_LESS_THAN;
        if (t.equals("le")) return JOINLINK_LESS_EQUALS_THAN;
        if (t.equals("ne")) return JOINLINK_NOT_EQUALS;
        return JOINLINK_EQUALS;
    }

    /**
     * Returns the TableSource with the name sTableName.
     *
     * @param sTableName used search
     * @return the corresponding tablesource
     * @throws ReportException if not found
     */
    public TableSource getTablesource(String sTableName) throws ReportException {
        if (sTableName != null && sTableName.length() != 0) {
            // An exact alias match in any datasource is tried first. It wins over a
            // case-insensitive match in an earlier datasource.
            for (int i = 0; i < datasources.size(); i++) {
                Datasource datasource = datasources.get(i);
                for (int j = 0; j < datasource.getTableSourceCount(); j++) {
                    TableSource ts = datasource.getTableSource(j);
                    if (ts.getAlias().equals(sTableName)) {
                        return ts;
                    }
                }
            }
            // Case-insensitive lookup applies only to datasources whose database uses lowercase
            // quoting. Elsewhere "ORDERS" does not find "orders".
            for (int i = 0; i < datasources.size(); i++) {
                Datasource datasource = datasources.get(i);
                boolean useQuote = datasource.getDatabase().isUseQuoteLowerCase();
                for (int j = 0; useQuote && j < datasource.getTableSourceCount(); j++) {
                    TableSource ts = datasource.getTableSource(j);
                    if (ts.getAlias().equalsIgnoreCase(sTableName)) {
                        return ts;
                    }
                }
            }
        }
        // Null, empty and unknown aliases all end here.
        throw new ReportException("There is no table source defined with alias \"" + sTableName + "\"", -1058);
    }

    /**
     * Check existing of any Table Source reference by alias name.
     *
     * @param tableAlias - the unique name of the new table source
     * @return <code>false</code> if no such alias exists
     */
    boolean hasAlias(String tableAlias) {
        // This ignores case for every datasource, unlike getTablesource. So hasAlias can be true
        // for a name that getTablesource rejects.
        for (int i = 0; i < datasources.size(); i++) {
            Datasource datasource = datasources.get(i);
            for (int j = 0; j < datasource.getTableSourceCount(); j++) {
                if (datasource.getTableSource(j).getAlias().equalsIgnoreCase(tableAlias)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removes the first table source with the alias tableAlias from its datasource. Does nothing if there is none.
     *
     * @param tableAlias alias of table
     * @throws ReportException if the datasource cannot remove the table source.
     */
    private void removeTableSourceByAlias(String tableAlias)
                                                            throws ReportException {
        for (int i = 0; i < datasources.size(); i++) {
            Datasource datasource = datasources.get(i);
            for (int j = 0; j < datasource.getTableSourceCount(); j++) {
                TableSource ts = datasource.getTableSource(j);
                // Only the first case-insensitive match is removed, searched in datasource order.
                if (ts.getAlias().equalsIgnoreCase(tableAlias)) {
                    datasource.removeTableSource(ts);
                    return;
                }
            }
        }
    }

    /**
     * Set the Datasource into the report.
     *
     * @param datasource the datasource.
     * @throws ReportException if the report has SQL fields and there is already a datasource other than a single one without configuration name
     */
    void addDatasource(Datasource datasource) throws ReportException {
        // Once the report has SQL fields, a datasource may only be added to an empty list or next
        // to a single datasource with an empty configuration name. Every other case raises
        // deleteSQLs.
        if (getReport().sqlFields != null && getReport().sqlFields.length > 0 && datasources.size() > 0 && (datasources.size() != 1 || datasources.get(0).getDataSourceConfigurationName().length() > 0)) {
            final Object[] args = new Object[] {};
            throw ReportExceptionFactory.createReportException(ErrorCode.deleteSQLs, args);
        }
        datasources.add(datasource);
    }

    /**
     * Removes a datasource from the report.
     *
     * @param datasource The datasource, which should be removed.
     * @throws ReportException if a used SQL expression field or a table source belongs to the datasource.
     */
    public void removeDatasource(Datasource datasource) throws ReportException {
        final Fields fields = report.getEngine().getFields();
        for (int i = 0; i < fields.getSQLExpressionFieldsCount(); i++) {
            final SQLField sqlField = fields.getSQLExpressionField(i);
            // A datasource still used by an SQL expression field cannot be removed.
            if (sqlField.getDatasource() == datasource && sqlField.isUsed()) {
                throw ReportExceptionFactory.createReportException(ErrorCode.connectionUsedSQLField);
            }
        }
        // Only a datasource without table sources is removed. A datasource that is not in the list
        // is passed over silently.
        if (datasource.getTableSourceCount() == 0) {
            datasources.remove(datasource);
        } else {
            throw ReportExceptionFactory.createReportException(ErrorCode.connectionUsed);
        }
    }

    /**
     * Get the datasource with the index i.
     * @param i the index
     * @return the datasource
     */
    public Datasource getDatasource(int i) {
        // Asking for index 0 on an empty list creates a default datasource with all-null settings.
        // If that creation fails, the exception is dropped and get throws
        // IndexOutOfBoundsException. No other index creates anything.
        if (i == 0) {
            if (datasources.size() == 0) {
                try {
                    createDatasource(null, null, null, null, null, null);
                } catch (ReportException e) {
                    // do nothing
                }
            }
        }
        return datasources.get(i);
    }

    /**
     * Get the data source identified by the data source configuration name <code>configName</code>.
     *
     * @param configName The name of the data source configuration.
     * @return The data source identified by the data source configuration name <code>configName</code> or <code>null</code> if no data source could be found for the specified data source
     * configuration name <code>configName</code>
     */
    public Datasource getDatasource(String configName) {
        // The configuration name must match exactly, case included. A null name never matches, so
        // null is returned.
        for (int i = 0; i < getDatasourceCount(); i++) {
            final Datasource datasource = getDatasource(i);
            if (datasource.getDataSourceConfigurationName().equals(configName)) {
                return datasource;
            }
        }
        return null;
    }

    /**
     * Get the number of Datasource objects in the report.
     * @return the number of datasources
     */
    public int getDatasourceCount() {
        return datasources.size();
    }

    /**
     * Connects all the specified table sources and add them to the tree.
     *
     * @param sql The SQL statement.
     * @param tableAlias the alias of the new table source
     * @param dc The datasource for the SQL statement.
     * @param progress <code>true</code> to read the columns from the result set metadata
     * @throws ReportException if SQL source not exists or is wrong.
     */
    void setSqlStatement(String sql, String tableAlias, Datasource dc, boolean progress) throws ReportException {

        /** if not a set sql, but sql query and the datasource has sql query too, only change the sql statement */
        if (dc.getTableSourceCount() >= 1) {
            // If the first table source already holds SQL, only its statement is replaced and
            // refreshed. Alias, progress flag and the engine readiness check are not used, and no
            // other table source is removed.
            TableSource tableSource = dc.getTableSource(0);
            if (tableSource.getSql() != null && tableSource.getSql().length() != 0) {
                tableSource.setSql(sql);
                try {
                    tableSource.refresh(); // must refresh
                } catch (SQLException ex) {
                    if (BaseUtils.isDebug()) {
                        BaseUtils.debug("Set SQL not successful");
                        BaseUtils.debug(ex);
                    }
                    throw ReportExceptionFactory.createReportExceptionWithCause(ex);
                }
                return;
            }
        }
        report.getEngine().ensureReady();
        try {
            if (BaseUtils.isInfo()) {
                BaseUtils.info("Set SQL statement: " + sql);
            }
            applySql(tableAlias, dc, sql, progress);
            if (EngineUtils.isEngineDumpEnabled() && !report.isOnDemand()) {
                CoreFileWriter.writeEngine(report.getEngine(), "_afterSetSQL_");
            }
        } catch (Throwable t) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("Set SQL not successful");
                BaseUtils.debug(t);
            }
            throw ReportExceptionFactory.createReportExceptionWithCause(t);
        }
    }

    /**
     * Returns the existing TableSource with the given alias or a new one.
     *
     * @param dbIdentifier the dbIdentifier name for the created SQLSource
     * @param tableAlias the alias name for the created SQLSource
     * @return TableSource the created TableSource
     */
    TableSource createTableSource(String dbIdentifier, String tableAlias) {
        try { //get the existing alias if any
            // Because hasAlias ignores case and getTablesource may not, this lookup can still
            // fail. In that case the exception is swallowed and a new source is built.
            if (hasAlias(tableAlias)) {
                return getTablesource(tableAlias);
            }
        } catch (ReportException e) {
            // no table found, so create a new one 
        }
        // The new table source is returned without being added to any datasource.
        TableSource ts = new TableSource(getReport().getEngine());
        ts.storeIdentifier(dbIdentifier);
        ts.setAliasNameOnly(tableAlias);
        return ts;
    }

    /**
     * Create a new DatabaseDatasource.
     *
     * Is the first connection contains no information, only the new information are saved. Other create a new connection datasource.
     *
     * @param dll The name of the .dll for this datasource.
     * @param url The location of the database.
     * @param schema The name of the schema for this datasource.
     * @param catalog The name of the catalog for this datasource.
     * @param userName The user name for this datasource.
     * @param password The password for this datasource.
     * @throws ReportException if the datasource cannot be added.
     * @return Datasource - the Datasource created.
     * @deprecated see {@link #createDatasource(String)}.
     */
    @Deprecated
    public Datasource createDatasource(String dll, String url, String schema, String catalog, String userName, String password) throws ReportException {
        // The first datasource is reused only when more than one datasource exists and the first
        // has no configuration name. Its settings are then overwritten in place, with schema and
        // catalog marked unchanged. Otherwise a new datasource goes through addDatasource and its
        // SQL field rule.
        if (datasources.size() > 1 && getDatasource(0).getDataSourceConfigurationName().length() == 0) {
            Datasource datasource = getDatasource(0);
            datasource.setDll(dll);
            datasource.setHost(url);
            datasource.setSchema(schema);
            datasource.setSchemaChanged(false);
            datasource.setCatalog(catalog);
            datasource.setCatalogChanged(false);
            datasource.setUsername(userName);
            datasource.setPassword(password);
            return datasource;
        } else {
            Datasource datasource = new Datasource(dll, url, schema, catalog, userName, password, getReport().getEngine());
            addDatasource(datasource);
            return datasource;
        }
    }

    /**
     * Create a new DatabaseDatasource.
     *
     * Is the first connection contains no information, only the new information are saved. Other create a new connection datasource.
     *
     * @param dll The name of the .dll for this datasource.
     * @param URL The location of the database.
     * @param newuser The user name for this datasource.
     * @param newpwd The password for this datasource.
     * @return DatabaseDatasource
     * @throws ReportException if unknown error occurs
     * @deprecated see {@link #createDatasource(String)}.
     */
    @Deprecated
    public Datasource createDatasource(String dll, String URL, String newuser, String newpwd) throws ReportException {
        // Same reuse rule as the six-argument variant. Here only dll, url, user and password are
        // overwritten.
        if (datasources.size() > 1 && getDatasource(0).getDataSourceConfigurationName().length() == 0) {
            Datasource datasource = getDatasource(0);
            datasource.setDll(dll);
            datasource.setUrl(URL);
            datasource.setUsername(newuser);
            datasource.setPassword(newpwd);
            return datasource;
        } else {
            Datasource datasource = new Datasource(dll, URL, newuser, newpwd, getReport().getEngine());
            addDatasource(datasource);
            return datasource;
        }
    }

    /**
     * Create a new Datasource from the DDSM.
     *
     * Is the first connection contains no information, only the new information are saved. Other create a new connection datasource.
     *
     * @param dsmCfgName The name of the DataSourceConfiguration for this datasource.
     * @throws ReportException if no DataSourceConfiguration defined in DDSM
     * @return Datasource - the Datasource created.
     */
    public Datasource createDatasource(String dsmCfgName) throws ReportException {
        // The configuration is checked before anything is changed, so an unknown name leaves the
        // datasources as they were.
        if (!DataSourceConfigurationManager.exists(dsmCfgName)) {
            // no datasource is created for an undefined configuration
            throw ReportExceptionFactory.createReportException(ErrorCode.dscNotDefined, dsmCfgName);
        }
        // Same reuse rule as the other variants. Only the configuration name of the first
        // datasource is replaced.
        if (datasources.size() > 1 && getDatasource(0).getDataSourceConfigurationName().length() == 0) {
            Datasource datasource = getDatasource(0);
            datasource.setDataSourceConfigurationName(dsmCfgName);
            return datasource;
        }
        Datasource datasource = new Datasource(dsmCfgName, getReport().getEngine());
        addDatasource(datasource);
        return datasource;
    }

    /**
     * Adds an expression representing the conditions of the join to the specified buffer. Conditions are combined with AND.
     *
     * @param join the join of the query
     * @param buffer The StringBuffer to which will be added all the Join Statements received.
     */
    private static void appendJoinConditions(Join join, StringBuffer buffer) {
        if (buffer == null) {
            buffer = new StringBuffer();
        }
        for (int i = 0; i < join.getConditionCount(); i++) {
            StringBuffer dest = new StringBuffer();
            dest.append('(');
            dest.append('{');
            dest.append(join.getSourceAlias());
            dest.append('.');
            dest.append(join.getConditionSourceColumn(i));
            dest.append('}');
            switch (join.getConditionLinkType(i)) {
                case JOINLINK_LESS_THAN:
                    dest.append(" < ");
                    break;
                case JOINLINK_GREATER_THAN:
                    dest.append(" > ");
                    break;
                case JOINLINK_LESS_EQUALS_THAN:
                    dest.append(" <= ");
                    break;
                case JOINLINK_GREATER_EQUALS_THAN:
                    dest.append(" >= ");
                    break;
                case JOINLINK_NOT_EQUALS:
                    // The formula uses "<>" where the join view shows "!=".
                    dest.append(" <> ");
                    break;
                case JOINLINK_EQUALS:
                    dest.append(" = ");
                    break;
                // An unknown link type gets no operator between the two fields.
                default:
                    break;
            }
            dest.append('{');
            dest.append(join.getTargetAlias());
            dest.append('.');
            dest.append(join.getConditionTargetColumn(i));
            dest.append('}');
            dest.append(')');
            // The separator depends only on the buffer already holding text. With one shared
            // buffer, the conditions of all joins are chained: "({A.x} = {B.y}) AND ({A.z} <>
            // {B.w})".
            if (buffer.length() != 0) { // if this is not the first Join, then append an AND as needed are part of the condition
                buffer.append(" AND ");
            }
            buffer.append(dest);
        }
    }

    /**
     * Build automatically the Selection formula.
     *
     * @param formulafield Formula field to use
     */
    void buildSelectionFormula(FormulaField formulafield) {
        StringBuffer sb = new StringBuffer();
        // setJoinVector must have been given a non-null vector before this is called.
        for (int i = 0; i < getJoinVector().size(); i++) {
            Join join = getJoinVector().elementAt(i);
            appendJoinConditions(join, sb);
        }
        formulafield.setFormula(sb.toString());
    }

    /**
     * Tables where already assigned? If <code>false</code> try to complete join again.
     */
    void setQueryUpdated(boolean bool) {
        queryUpdated = bool;
    }

    /**
     * Is table assigned?
     */
    boolean isQueryUpdated() {
        return queryUpdated;
    }

    /**
     * Is in parse SQL statements.?
     */
    void setInSqlParse(boolean bool) {
        sqlParsing = bool;
    }

    /**
     * Is in parse SQL statements.?
     */
    boolean isInSqlParse() {
        return sqlParsing;
    }

    /**
     * Flag to notify, that data are already loaded and the join are work correctly.
     */
    void setDataLoaded(boolean bool) {
        dataLoaded = bool;
    }

    /**
     * get how much data is loaded
     */
    DataCompleteness getDataCompleteness() {
        return dataCompleteness;
    }

    /**
     * set how much data is loaded
     */
    void setDataCompleteness(DataCompleteness dataCompleteness) {
        this.dataCompleteness = dataCompleteness;
    }

    /**
     * Notify, that data are already loaded and the join are work correctly.
     */
    boolean isDataLoaded() {
        return dataLoaded;
    }

    /**
     * Data are loaded and complete (full or empty).
     */
    boolean isDataFull() {
        // isDataFull is the exact opposite of isDataNotFull for all four completeness values.
        return dataLoaded && (dataCompleteness == DataCompleteness.empty || dataCompleteness == DataCompleteness.full);
    }

    /**
     * Data are not loaded or only partially loaded.
     */
    boolean isDataNotFull() {
        return !dataLoaded || (dataCompleteness == DataCompleteness.partial || dataCompleteness == DataCompleteness.cannot);
    }

    /**
     * Data are loaded, fully or partially.
     */
    boolean isDataAvailable() {
        // Loaded data in state cannot or empty counts as no data available.
        return dataLoaded && (dataCompleteness == DataCompleteness.partial || dataCompleteness == DataCompleteness.full);
    }

    /**
     * set read data is not changed
     */
    void setCached(boolean flag) {
        cached = flag;
    }

    /** is read data not changed */
    boolean isCached() {
        return cached;
    }

    /**
     * Set a listener for Delete/Add Field events.
     */
    void setChangeListener(DatabaseFieldList fields) {
        changeListener = fields;
    }

    /**
     * Get a listener for Delete/Add Field events.
     */
    DatabaseFieldList getChangeListener() {
        return changeListener;
    }

    /**
     * Return the Report which is associated with this Query.
     *
     * @return Report which is Associated to this Query
     */
    EngineContext getReport() {
        return report;
    }

    /**
     * set query name
     */
    void setQueryName(String name) {
        queryName = name;
    }

    /** Get the name of the query */
    String getQueryName() {
        return queryName;
    }

    /**
     * set query description
     */
    void setQueryDescription(String desc) {
        queryDescription = desc;
    }

    /** Get the description of the query */
    String getQueryDescription() {
        return queryDescription;
    }

    /**
     * @return the joins between the table sources
     */
    JoinList getJoins() {
        return joinList;
    }

    /**
     * Update the SQL Expression Fields when set a new Query or load Query from .QRY
     *
     * @param b <code>true</code> set update will pending, <code>false</code> job done.
     */
    void setPendingUpdate(boolean b) {
        pendingUpdate = b;
    }

    /**
     * get the Update the SQL Expression Fields when set a new Query or load Query from .QRY
     *
     * @return <code>true</code> set update will pending, <code>false</code> job done.
     */
    boolean isPendingUpdate() {
        return pendingUpdate;
    }

    /**
     * Sets the Join Vector to the vector v this will be the Join Vector from a Report that is being loaded.
     *
     * @param vector the vector to set for the Join Vector
     */
    void setJoinVector(Vector<Join> vector) {
        joinVector = vector;
    }

    /**
     * Retrieve the Join Vector for this report.
     *
     * @return Vector
     */
    Vector<Join> getJoinVector() {
        return joinVector;
    }

    /**
     * @param parser the query file parser
     */
    void setReadContext(QueryFileParser parser) {
        readContext = parser;
    }

    /**
     * @return the query file parser
     */
    QueryFileParser getReadContext() {
        return readContext;
    }

    /**
     * @param props the extra properties
     */
    void setExtraProperties(HashMap<String, String> props) {
        extraProperties = props;
    }

    /**
     * @return the extra properties
     */
    HashMap<String, String> getExtraProperties() {
        return extraProperties;
    }

    /**
     * @param fieldMap the sql fields by name
     */
    void setSqlFieldMap(HashMap<String, SQLField> fieldMap) {
        sqlFieldMap = fieldMap;
    }

    /**
     * @return the sql fields by name
     */
    HashMap<String, SQLField> getSqlFieldMap() {
        return sqlFieldMap;
    }

    /**
     * @param summaryFieldMap the summary fields by name
     */
    void setSummaryFieldMap(HashMap<String, SummaryField> summaryFieldMap) {
        this.summaryFieldMap = summaryFieldMap;
    }

    /**
     * @return the summary fields by name
     */
    HashMap<String, SummaryField> getSummaryFieldMap() {
        return summaryFieldMap;
    }

    /**
     * @param fields the prompt fields
     */
    void setPromptFields(PromptField[] fields) {
        promptFields = fields;
    }

    /**
     * @return the prompt fields
     */
    PromptField[] getPromptFields() {
        return promptFields;
    }

    /**
     * @param list the column filter
     */
    void setColumnFilter(StringList list) {
        columnFilter = list;
    }

    /**
     * @return the column filter
     */
    StringList getColumnFilter() {
        return columnFilter;
    }

    /**
     * @param mask the change mask
     */
    void setChangeMask(boolean[] mask) {
        changeMask = mask;
    }

    /**
     * @return the change mask
     */
    boolean[] getChangeMask() {
        return changeMask;
    }

    /**
     * @param changes the query changes
     */
    void setQueryChanges(String[] changes) {
        queryChanges = changes;
    }

    /**
     * @return the query changes
     */
    String[] getQueryChanges() {
        return queryChanges;
    }

    /**
     * @param flist the SQL expression list
     */
    void setSqlExpressionList(FieldList flist) {
        sqlExpressionList = flist;
    }

    /**
     * @return the SQL expression list
     */
    FieldList getSqlExpressionList() {
        return sqlExpressionList;
    }

    /**
     * fetch all database items, but don't save anything - stand alone approach
     * 
     * @return possible column values
     * @throws ReportException if fetching fails
     */
    String[] fetchColumnNames() throws ReportException {
        Engine engine = report.getEngine();
        // While collecting is true, names found during the run go into collectedNames. Each call
        // starts a fresh list.
        collecting = true;
        collectedNames = new StringList();
        boolean opened = false;
        try {
            // The first datasource is used; getDatasource creates one if the query has none yet.
            Datasource ds = engine.getDatabaseTables().getDatasource(0);
            // Depth 2 keeps runExecution from fetching report data while the names are read.
            executionDepth = 2;
            if (!ds.hasValidConnection()) {
                connectDatasource(ds);
                opened = true;
            }
            Database database = ds.resolveDatabase(false);
            database.getReportData(engine, ds.getDataSourceConfigurationName());
            return collectedNames.toArray();
        } catch (Exception ex) {
            // Every exception, a ReportException included, is wrapped once more.
            throw ReportExceptionFactory.createReportExceptionWithCause(ex);
        } finally {
            // When this call opened a connection, the valid connection of every datasource is
            // closed, not only the one it opened. Close errors are ignored.
            if (opened) {
                for (int i = 0; i < getDatasourceCount(); i++) {
                    Datasource datasource = getDatasource(i);
                    if (datasource.hasValidConnection()) {
                        try {
                            datasource.getConnection().close();
                        } catch (SQLException ex) {
                            // ignore
                        }
                    }
                }
            }
            // Both values are reset even on failure. executionDepth returns to 0 regardless of its
            // earlier value.
            collecting = false;
            executionDepth = 0;
        }
    }

    /**
     * @return the collected names
     */
    StringList getCollectedNames() {
        return collectedNames;
    }

    /**
     * @param list the collected names
     */
    void setCollectedNames(StringList list) {
        collectedNames = list;
    }

    /**
     * @return <code>true</code> during collect of names
     */
    boolean isCollecting() {
        return collecting;
    }

    /**
     * Create for a special datasource the SQL String.
     * @param forceParameterQuery boolean
     * @param ds Datasource
     * @return the SQL String or if the datasource has no one table, a empty String('')
     * @throws ReportException e
     */
    String getSqlForDatasource(boolean forceParameterQuery, Datasource ds) throws ReportException {
        // A datasource without table sources yields an empty string. A single table source with
        // its own SQL returns that SQL unchanged.
        if (ds.getTableSourceCount() == 0) {
            return "";
        } else if (ds.getTableSourceCount() == 1) {
            if (ds.getTableSource(0).getSql() != null) {
                return ds.getTableSource(0).getSql();
            }
        } else {
            // With several table sources none may be SQL-based; this case raises
            // NotOnlyTablesToSQL.
            for (int i = 0; i < ds.getTableSourceCount(); i++) {
                if (ds.getTableSource(i).getSql() != null) {
                    throw ReportExceptionFactory.createReportException(ErrorCode.NotOnlyTablesToSQL, ds.getTableSource(i).getAlias());
                }
            }
        }
        // While the depth is above 0, runExecution still connects datasources but does not fetch
        // report data.
        executionDepth = 2;
        boolean disconnect = false;
        try {
            // When the group fields are null, the result is a single space, the same placeholder
            // used for an empty result below.
            if (report.getGroupFields() == null) {
                return " ";
            }
            try {
                // A failed connection attempt is ignored. Generation goes on, and the
                // connection-specific checks below are skipped.
                if (!ds.hasValidConnection()) {
                    connectDatasource(ds);
                    // Only a connection opened by this call is closed in the finally block.
                    disconnect = true;
                }
            } catch (Exception ex) {
                // ignore
            }
            if (ds.hasValidConnection()) {
                // With a connection, a single table source of type 2 supplies its SQL text
                // directly. Among several table sources none may be of that type.
                if (ds.getTableSourceCount() == 1) {
                    if (ds.getTableSource(0).getType() == 2) {
                        return ds.getTableSource(0).getSqlText(forceParameterQuery);
                    }
                } else {
                    for (int i = 0; i < ds.getTableSourceCount(); i++) {
                        if (ds.getTableSource(i).getType() == 2) {
                            throw ReportExceptionFactory.createReportException(ErrorCode.NotOnlyTablesToSQL, ds.getTableSource(i).getAlias());
                        }
                    }
                }
            }
            FieldList wellKnownExpressions = new FieldList();
            // The earlier flag values are saved because the attempts change them. They are put
            // back only after an SQL string was produced.
            boolean oldLoaded = isDataLoaded();
            boolean oldParse = isInSqlParse();
            setDataLoaded(true);
            setInSqlParse(true);
            String sql = null;
            boolean error = false;
            // retry with changed flags; the last attempt passes its error on
            try {
                // Up to four attempts run here. The first has data loaded and SQL parsing both
                // set, and each failure changes the flags before the next attempt.
                sql = ds.resolveDatabase(false).createSql(report, this, wellKnownExpressions, forceParameterQuery);
            } catch (Throwable e) {
                setInSqlParse(false);
                error = true;
            }
            // Second attempt: SQL parsing is off and data loaded is still true.
            if (error) {
                error = false;
                try {
                    sql = ds.resolveDatabase(false).createSql(report, this, wellKnownExpressions, forceParameterQuery);
                } catch (Throwable e) {
                    setInSqlParse(oldLoaded);
                    setDataLoaded(false);
                    error = true;
                }
            }
            // Third attempt: data loaded is off, and the SQL parsing flag holds the saved
            // data-loaded value.
            if (error) {
                error = false;
                try {
                    sql = ds.resolveDatabase(false).createSql(report, this, wellKnownExpressions, forceParameterQuery);
                } catch (Throwable e) {
                    setInSqlParse(false);
                    setDataLoaded(false);
                    error = true;
                }
            }
            // Fourth attempt: both flags are off. Its failure is not caught here, so it reaches
            // the outer catch and is wrapped in a ReportException.
            if (error) {
                sql = ds.resolveDatabase(false).createSql(report, this, wellKnownExpressions, forceParameterQuery);
            }

            // Callers never get null or blank text from here. Both become a single space.
            if (sql == null || sql.trim().length() == 0) {
                sql = " ";
            }
            setDataLoaded(oldLoaded);
            setInSqlParse(oldParse);
            return sql;
        } catch (Throwable ex) {
            throw ReportExceptionFactory.createReportExceptionWithCause(ex);
        } finally {
            try {
                if (disconnect) {
                    if (ds.hasValidConnection()) {
                        ds.getConnection().close();
                    }
                }
            } catch (Exception ex) {
                // ignore
            }
            executionDepth = 0;
        }
    }

    /**
     * Connect to the datasource, if the datasource has no valid connection yet.
     * 
     * @param ds to test on.
     * @throws ReportException if any exception appears.
     */
    final void connectDatasource(Datasource ds) throws ReportException {
        String datasourceName = ds.getDataSourceConfigurationName();
        BaseUtils.info("Datasource name: " + datasourceName);
        // A null configuration name is rejected with IllegalArgumentException.
        if (datasourceName == null) {
            throw new IllegalArgumentException(datasourceName + " is not a valid datasource name.");
        }
        if (ds.hasValidConnection()) {
            return;
        } else if (ds.isDatabaseDetectionNeeded() || ds.getDatabase().useJdbcDriver()) {
            if (ds.getDataSourceConfiguration() == null) {
                // A missing configuration is an error only when the report uses fields. Otherwise
                // the method returns without connecting.
                if (report.hasUsedFields()) {
                    final Object[] args = new Object[] {ds.getDataSourceConfigurationName()};
                    throw ReportExceptionFactory.createReportException(ErrorCode.dscNotDefined, args);
                }
                return;
            }
            // The returned connection is not used; the call is made so that the connection gets
            // opened.
            ds.getConnection();
        }
    }

    /**
     * Connects all datasources and fetches the report data.
     *
     * @throws ReportException if any exception appears.
     */
    final void runExecution() throws ReportException {
        BaseUtils.info("Start Execute");

        // Datasources are connected even when the call is nested; only the fetch below is skipped.
        for (int i = 0; i < getDatasourceCount(); i++) {
            Datasource dc = getDatasource(i);
            if (dc.hasValidConnection()) {
                continue;
            }
            connectDatasource(dc);
        }

        if (executionDepth > 0) {
            return;
        }
        Datasource ds0 = getDatasource(0);
        Database db = ds0.getDatabase();
        String dsName = ds0.getDataSourceConfigurationName();
        // When no fetch is required, databases using a JDBC driver or per-instance report data
        // skip fetching.
        if (!report.isDataFetchRequired()) {
            if (db.useJdbcDriver() || db.getReportDataPerInstance()) {
                return;
            }
        }
        // The first datasource's database and configuration name drive the fetch for the whole
        // report.
        db.getReportData(report.getEngine(), dsName);
    }

    /**
     * @param executionDepth the executionDepth to set
     */
    void setExecutionDepth(int executionDepth) {
        this.executionDepth = executionDepth;
    }

    /**
     * @return the executionDepth
     */
    int getExecutionDepth() {
        return executionDepth;
    }
}
