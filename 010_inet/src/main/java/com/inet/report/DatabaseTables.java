package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.lib.list.IntList;
import com.inet.lib.list.StringList;
import com.inet.lib.util.Encryption;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.database.DataFactory;
import com.inet.report.database.DatabaseUtils;
import com.inet.report.database.JdbcData;
import com.inet.report.database.fetch.CycleDetector;
import com.inet.report.database.fetch.FetchController;
import com.inet.report.i18n.ErrorCode;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.annotation.Nonnull;

/**
 * This class provides methods to manage the database tables and the access to
 * databases.
 */
@PublicApi
public class DatabaseTables implements Serializable {

    /**
     * Join-Type inner join.
     *
     * @see #addJoin
     */
    public static final int JOINTYPE_INNER = 21;

    /**
     * Join-Type right outer join.
     *
     * @see #addJoin
     */
    public static final int JOINTYPE_RIGHT_OUTER = 22;
    /**
     * Join-Type left outer join.
     *
     * @see #addJoin
     */
    public static final int JOINTYPE_LEFT_OUTER = 23;
    /**
     * Join-Type full outer join.
     *
     * @see #addJoin
     */
    public static final int JOINTYPE_FULL_OUTER = 24;

    /**
     * Join link type equals.
     *
     * @see #addJoin
     */
    public static final int JOINLINK_EQUALS = 1;
    /**
     * Join link type greater than.
     *
     * @see #addJoin
     */
    public static final int JOINLINK_GREATER_THAN = 2;
    /**
     * Join link type greater than or equals.
     *
     * @see #addJoin
     */
    public static final int JOINLINK_GREATER_EQUALS_THAN = 3;
    /**
     * Join link type less than.
     *
     * @see #addJoin
     */
    public static final int JOINLINK_LESS_THAN = 4;
    /**
     * Join link type less than or equals.
     *
     * @see #addJoin
     */
    public static final int JOINLINK_LESS_EQUALS_THAN = 5;
    /**
     * Join link type not equals.
     *
     * @see #addJoin
     */
    public static final int JOINLINK_NOT_EQUALS = 6;

    private final ReportContext<?> renderer;
    private ArrayList<Datasource> datasources = new ArrayList<Datasource>();
    /**
     * Holds one Join per ordered pair of table sources, and each Join holds one or more
     * conditions.
     */
    private final List<Join> joins; // of Join
    private boolean savePassword;

    /**
     * contains the valid mode of this class
     */
    private int mode;
    /**
     * 0 means idle. The SQL-generation methods set 2 while they run, and startExecute does nothing
     * while the value is above 0.
     */
    private int fetchState = 0;

    enum JoinCoverage {
        full,
        partial,
        cannot,
        empty,
    }


    /**
     * Instances of this class must be created only by the engine.
     *
     * @see Engine#getDatabaseTables
     */
    DatabaseTables(ReportContext renderer) {
        this.renderer = renderer;
        joins = new ArrayList<Join>();
    }

    /**
     * Sets the mode of this class.
     */
    void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Returns mode of this class.
     *
     * @see #setMode
     */
    int getMode() {
        return mode;
    }

    /**
     * Sets the flag that causes crystal to save the database passwords when saving the report. This
     * method throws an exception when this class is not in design or full
     * design mode.
     *
     * @param save flag indicating whether to save passwords
     * @throws ReportException if this class is not in design or full design mode
     */
    public void setSavePassword(boolean save) throws ReportException {
        // The design-mode check comes first, so the flag stays unchanged if it throws.
        getRenderer().getEngine().checkDesignMode();
        if (BaseUtils.isInfo()) {
            BaseUtils.info("Set Save Password: " + save);
        }
        this.savePassword = save;
    }

    /**
     * Set the save password flag if the document is loaded.
     *
     * @param flag the new flag state
     */
    void setSavePasswordFlag(boolean flag) {
        // Unlike setSavePassword this skips the design-mode check, so documents being loaded can
        // restore the flag.
        savePassword = flag;
    }

    /**
     * Returns the flag indicating whether database passwords should be saved with the report (do
     * not show the password dialog in viewer).
     *
     * @see #setSavePassword
     */
    public boolean isSavePassword() {
        return savePassword;
    }

    /**
     * Changes the select query to get no rows.
     * The method updates the first occurrence of "WHERE" in the SQL statement. After the WHERE it adds the hardcoded
     * "1=0 AND".<br>
     * In case that no WHERE was found it looked for these words: {@code "ORDER, HAVING, GROUP"}. Before one of these
     * words the statement "WHERE 1=0" is added.<br>
     * In case that none of the words was found the method adds the statement "WHERE 1=0" at the end of the SQL
     * statement<br>
     * <p>
     * The method ignores the content of the following characters:
     * {@code "(){}[]\"'." /n/r/t}.
     *
     * @param sqlStatement the SQL statement
     * @return the changed SQL statement
     */
    public static String changeWhereToNoRows(String sqlStatement) {
        // Stored-procedure calls ("call", "exec", "{call", "{?=call") are returned unchanged,
        // because there is no WHERE clause to edit. The test runs on a trimmed, lower-cased copy,
        // so leading whitespace and letter case do not matter here.
        String upper = sqlStatement.trim().toLowerCase();
        if (upper.startsWith("call") || upper.startsWith("exec") || upper.startsWith("{call")
            || upper.startsWith("{?=call")) {
            return sqlStatement;
        }
        sqlStatement = sqlStatement.trim();
        // Trailing semicolons are removed so that a " WHERE 1=0" appended at the end is not placed
        // after a statement terminator. Every modified result is also trimmed, while the call
        // branch above returns the untrimmed input.
        while (sqlStatement.endsWith(";")) {
            sqlStatement = sqlStatement.substring(0, sqlStatement.length() - 1);
        }
        // Every delimiter is returned as a one-character token, so pos can track the exact
        // character offset in the trimmed statement. Each delimiter advances pos by 1 and each
        // word by its length.
        String delimiter = " (){}[]\"'.\n\r\t";
        int removeEnd = 0, removeStart = 0, removeBraces = 0, removeMorth = 0, removeSquare = 0, removeBrackets = 0,
            len = sqlStatement.length();
        StringTokenizer tokenizer = new StringTokenizer(sqlStatement, delimiter, true);
        String token = "";
        int pos = 0;
        while (tokenizer.hasMoreTokens()) {
            token = tokenizer.nextToken();
            int tl = token.length();
            if (token.equalsIgnoreCase(" ")) {
                pos++;
            } else if (token.equalsIgnoreCase("{")) {
                removeBraces++;
                pos++;
            } else if (token.equalsIgnoreCase("}")) {
                removeBraces--;
                pos++;
            } else if (token.equalsIgnoreCase("(")) {
                removeMorth++;
                pos++;
            } else if (token.equalsIgnoreCase(")")) {
                removeMorth--;
                pos++;
            } else if (token.equalsIgnoreCase("[")) {
                removeSquare++;
                pos++;
            } else if (token.equalsIgnoreCase("]")) {
                removeSquare--;
                pos++;
            } else if (token.equalsIgnoreCase("\"")) {
                // Double and single quotes toggle a flag instead of counting, so text between a
                // pair of quotes is skipped. Brackets of each kind are counted, so keywords inside
                // subqueries, escapes or bracketed identifiers are ignored until the nesting
                // returns to zero.
                removeEnd = removeEnd == 0 ? 1 : 0;
                pos++;
            } else if (token.equalsIgnoreCase("'")) {
                removeStart = removeStart == 0 ? 1 : 0;
                pos++;
            } else if (removeEnd == 0 && removeStart == 0 && removeBraces == 0 && removeMorth == 0 && removeSquare == 0
                && removeBrackets == 0) {
                // Only the first keyword at nesting depth zero and outside quotes is used.
                // Example: "SELECT * FROM t WHERE x=1" becomes "SELECT * FROM t WHERE 1=0 AND
                // x=1".
                if (token.equalsIgnoreCase("WHERE")) {
                    return sqlStatement.substring(0, pos) + "WHERE 1=0 AND"
                        + sqlStatement.substring(pos + tl, sqlStatement.length());
                } else if (token.equalsIgnoreCase("ORDER") || token.equalsIgnoreCase("HAVING")
                    || token.equalsIgnoreCase("GROUP")) {
                    // pos is the start of the keyword, so the clause goes in front of it. Example:
                    // "SELECT a FROM t ORDER BY a" becomes "SELECT a FROM t WHERE 1=0 ORDER BY a".
                    return sqlStatement.substring(0, pos) + "WHERE 1=0 " + sqlStatement.substring(pos, len);
                } else {
                    pos += tl;
                }
            } else {
                pos += tl;
            }
        }
        // No top-level WHERE, ORDER, GROUP or HAVING was found, so the filter is appended to the
        // end.
        return sqlStatement + " WHERE 1=0";
    }

    /**
     * Creates a SQL table source called alias in ds and points all report fields at it. Every
     * other table source is then removed, so afterwards this SQL source is the only one left. The
     * renderer's statement is always closed and set to null, whether or not this succeeds.
     */
    private void defineSqlSource(String alias, Datasource ds, String sql, boolean checkStatement)
        throws ReportException {
        ResultSet rs = null;
        try {
            String[] cols;
            int[] types;
            int cnt;
            // With checkStatement set, the column list comes from actually running the SQL through
            // a temporary "QueryTest" table source. Without it, the columns are taken over from
            // the table sources that already exist.
            if (checkStatement) {
                // check statement
                TableSource ts = ds.getOrCreateTableSource("QueryTest", "QueryTest");
                ts.setSql(sql);
                ts.setDatasource(ds);
                ts.refresh();
                cnt = ts.getColumnCount();
                cols = new String[cnt];
                types = new int[cnt];
                for (int i = 0; i < cnt; i++) {
                    cols[i] = ts.getColumnName(i);
                    // A result column without a name cannot be addressed by a field, so the whole
                    // definition is rejected, and the error reports the column index.
                    if (cols[i].length() == 0) {
                        throw (ReportExceptionFactory.createReportException(ErrorCode.ColumnsNoName, new Integer(i)));
                    }
                    types[i] = ts.getColumnType(i);
                }
            } else {
                // create set of all known fields
                StringList names = new StringList();
                IntList typesList = new IntList();
                // for each data source
                for (int i = 0; i < getDatasourceCount(); i++) {
                    Datasource dss = getDatasource(i);
                    // for each table source
                    for (int j = 0; j < dss.getTableSourceCount(); j++) {
                        TableSource ts = dss.getTableSource(j);
                        // for each column in table
                        for (int k = 0; k < ts.getColumnCount(); k++) {
                            String colName = ts.getColumnName(k);
                            int colType = ts.getColumnType(k);
                            // A name is matched exactly, so the first table source that has it
                            // decides its type. Example: if "ID" is INTEGER in one table and
                            // VARCHAR in a later one, the new source gets INTEGER.
                            if (!names.contains(colName)) {
                                names.addElement(colName);
                                typesList.addElement(colType);
                            }
                        }
                    }
                }
                cnt = names.size();
                cols = names.toArray();
                types = typesList.toArray();
            }
            // The columns are added before the aliases are changed, because the fields being moved
            // to this table source must find their columns in it.
            TableSource ts = ds.createTableSource(alias, alias);
            ts.setSql(sql);
            for (int i = 0; i < cnt; i++) {
                ts.addColumn(cols[i], types[i]);
            }
            // change the aliases of all fields to the new table source
            try {
                getRenderer().getFields().changeAllAliases(alias, ds);
            } catch (ReportException re) {
                try {
                    // If moving the fields fails, the new table source is removed again so it does
                    // not stay next to the old ones. A failure while removing it is only logged,
                    // and the original error is rethrown.
                    ds.removeTableSource(ts);
                } catch (ReportException ex) {
                    if (BaseUtils.isDebug()) {
                        BaseUtils.debug(ex);
                    }
                }
                throw re;
            }
            // remove all other tableSources
            String[] sqlAliasNames = getSqlAliasNames();
            for (int i = 0; i < sqlAliasNames.length; i++) {
                if (!sqlAliasNames[i].equalsIgnoreCase(ts.getAlias())) {
                    removeSqlSource(sqlAliasNames[i]);
                }
            }
        } catch (SQLException e) {
            throw (ReportExceptionFactory.createReportExceptionWithCause(e));
        } finally {
            try {
                if (rs != null && !rs.isClosed()) {
                    rs.close();
                }
            } catch (SQLException e) {
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug(e);
                }
            }
            // The statement is closed and reset even on failure, so that no stale statement stays
            // on the renderer for the next query.
            if (renderer.statement != null) {
                try {
                    if (!renderer.statement.isClosed()) {
                        renderer.statement.close();
                    }
                    renderer.statement = null;
                } catch (SQLException e) {
                    if (BaseUtils.isDebug()) {
                        BaseUtils.debug(e);
                    }
                }
            }
        }
    }

    /**
     * Creates a unique alias name for a table.<br>
     * Test for: SQL keywords, existing alias names, table name without schema, <br>
     * invalid characters (replaced with '_'), not a number at start of
     * name. <br>
     *
     * @param factory The data factory.
     * @param name    the name as String
     * @return the same name as <code>name</code> but with every column character, which is no letter or number or '_' relaced with '_'.
     */
    final String createAliasName(String name, DataFactory factory) {
        String sqlalias = name;
        // Without a Database factory there is no length limit. MAX_VALUE also keeps the suffix
        // arithmetic below from ever truncating.
        int maxLen = Integer.MAX_VALUE;
        if (factory instanceof Database) {
            maxLen = ((Database) factory).getMaxAliasNameLength();
            if (name.length() > maxLen) {
                // The end of the name is kept rather than the start, because the table name comes
                // after any schema or catalog prefix. Example: with maxLen 6, "dbo.Customers"
                // becomes "tomers".
                name = name.substring(name.length() - maxLen);
            }
        }
        // With escape-everything the dots are kept as part of the name. Otherwise only the part
        // after the last dot is used, so "schema.table" gives "table".
        int pos = factory.getConfiguration().isUseEscapeEverything() ? -1 : name.lastIndexOf('.');
        if (pos != -1) {
            name = name.substring(pos + 1);
        }
        if (name.length() > 0) {
            // One leading underscore or digit is dropped. If the next character is also an
            // underscore or digit, a 'Z' is put in front, so the alias starts with a letter.
            // Example: "1st" gives "st" and "12ab" gives "Z2ab".
            if (name.charAt(0) == '_' || (name.charAt(0) >= '0' && name.charAt(0) <= '9')) {
                name = name.substring(1);
                if (name.charAt(0) == '_' || (name.charAt(0) >= '0' && name.charAt(0) <= '9')) {
                    name = 'Z' + name;
                }
            }
            char[] cc = name.toCharArray();
            boolean changed = false;
            for (int j = 0; j < cc.length; j++) {
                char c = cc[j];
                // Only ASCII letters, digits and '_' are kept. Every other character becomes '_',
                // so "order-items" becomes "order_items".
                if (!((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_')) {
                    cc[j] = '_';
                    changed = true;
                }
            }
            String alias = changed ? new String(cc) : name;
            // A leading '_' here means the first character was not an ASCII letter. Such names
            // fall back to the fixed base "tableAlias".
            if (cc.length > 0 && cc[0] == '_') {
                alias = "tableAlias";
            }
            String coreAlias = alias;
            // A keyword gets a trailing '_'. If the alias is already at maxLen, one character is
            // dropped first so that the result still fits. coreAlias keeps the form without the
            // '_' for numbering.
            if (factory instanceof Database && ((Database) factory).isKeyword(alias)) {
                if (alias.length() == maxLen) {
                    alias = alias.substring(0, alias.length() - 1);
                }
                alias = alias + "_";
            }
            // hasSqlAlias ignores case, so uniqueness is case-insensitive. Suffixes start at 2: if
            // "Orders" and "orders_2" already exist, the result is "Orders_3".
            int index = 2;
            while (hasSqlAlias(alias)) {
                String s = String.valueOf(index++);
                if (s.length() > maxLen) {
                    throw new IllegalStateException("can not find the alias name for table: modifier=" + s);
                }
                // The base is shortened so that base + "_" + number still fits. Example: with
                // maxLen 8, "Customer" with suffix 2 gives "Custom_2" (8 - 1 - 1 = 6 characters
                // kept).
                if (coreAlias.length() + 1 + s.length() > maxLen) {
                    coreAlias = coreAlias.substring(0, maxLen - 1 - s.length());
                }
                alias = coreAlias + "_" + s;
            }
            return alias;
        } else {
            // Reached when nothing is left, for example when the input ended in a dot. The hash of
            // the original input is spelled in letters: '-' becomes 'z' and digit d becomes the
            // letter d + 'a', so a hash of -123 gives "zbcd". The recursive call then gets a
            // non-empty, letters-only name and always ends.
            char[] cc = String.valueOf(sqlalias.hashCode()).toCharArray();
            for (int j = 0; j < cc.length; j++) {
                if (cc[j] == '-') {
                    cc[j] = 'z';
                } else {
                    cc[j] = (char) (cc[j] + '1');
                }
            }
            return createAliasName(new String(cc), factory);
        }
    }

    /**
     * Removes a SQL table source by alias name
     *
     * @param alias the alias name of a previously defined SQL table source
     * @throws ReportException if the report is not in full design mode or the table source can't be found
     */
    public void removeSqlSource(String alias) throws ReportException {
        if (hasSqlAlias(alias)) {
            removeSqlAlias(alias);
        } else {
            Object[] msgInfo = new Object[]{alias};
            throw ReportExceptionFactory.createReportException(ErrorCode.InvalidAliasOrTableName, msgInfo);
        }
    }

    /**
     * Returns the database identifiers of the tables/views/sql-statements
     * that are given to the engine by, for example, <code>addSqlSource</code>.
     *
     * @return the database identifiers of the tables and views
     */
    public String[] getSqlSourcesView() {
        StringList list = new StringList();
        for (int i = 0; i < datasources.size(); i++) {
            Datasource ds = datasources.get(i);
            for (int j = 0; j < ds.getTableSourceCount(); j++) {
                list.addElement(ds.getTableSource(j).getDatabaseIdentifier());
            }
        }
        return list.toArray();
    }

    /**
     * Returns true if all the tables (associated with the tableSources) are joined together.
     *
     * @return true if all tables are joined or there is no or only one table source
     */
    public boolean areAllTablesJoined() {
        try {
            if (getDatasourceCount() == 0) {
                return true;
            }
            int count = countTableSources();
            if (count == 1) {
                return true;
            }
            int connected = new FetchController(renderer).getJoinedTableCount();
            return connected == count;
        } catch (ReportException ex) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug(ex);
            }
            // If the join count cannot be computed, the tables are reported as joined.
            return true;
        }
    }

    /**
     * Detect cycles in join informations. This detect only cycles with one direction join.
     *
     * @return {@code true} if there is a {@link TableSource} reachable from itself.
     */
    public boolean joinsContainCycle() {
        // Nodes are TableSources and edges are Joins. Only joins that point one way can form the
        // cycles looked for here.
        if (countTableSources() < 3 || getJoins().size() < 3) {
            // there must be at least 3 table sources and therefore 3 joins to have cycles
            return false;
        }
        return CycleDetector.containsUnidirectionalCycle(new CycleDetector.Graph<Join, TableSource>() {

            @Override
            public List<Join> getAllEdges() {
                return getJoins();
            }

            @Override
            public TableSource getSourceNode(Join edge) {
                return edge.getSourceTableSource();
            }

            @Override
            public TableSource getTargetNode(Join edge) {
                return edge.getTargetTableSource();
            }

            @Override
            public boolean isUnidirectional(Join join) {
                // Only left and right outer joins count as one-way edges. Inner and full outer
                // joins are treated as going both ways.
                return join.getJoinType() == DatabaseTables.JOINTYPE_LEFT_OUTER
                    || join.getJoinType() == DatabaseTables.JOINTYPE_RIGHT_OUTER;
            }
        });
    }

    /**
     * Returns the number of table sources (tables, views, or SQL statements) internally connected
     * with this class.
     *
     * @return the number of table sources
     */
    int countTableSources() {
        int count = 0;
        for (int i = 0; i < datasources.size(); i++) {
            count += datasources.get(i).getTableSourceCount();
        }
        return count;
    }

    /**
     * not API<br>
     * Returns a combined list of all table sources.
     *
     * @return the list
     */
    TablesourceList getTableSourceList() {
        TablesourceList list = new TablesourceList();
        for (int i = 0; i < datasources.size(); i++) {
            list.addAll(datasources.get(i).getTablesourceList());
        }
        return list;
    }

    /**
     * Returns a combined array of all the SQL table source alias names associated with all the data
     * sources.
     *
     * @return the array
     */
    public String[] getSqlAliasNames() {
        StringList list = new StringList();
        for (int i = 0; i < datasources.size(); i++) {
            Datasource ds = datasources.get(i);
            for (int j = 0; j < ds.getTableSourceCount(); j++) {
                list.addElement(ds.getTableSource(j).getAlias());
            }
        }
        return list.toArray();
    }

    /**
     * Returns the number of SQL sources (tables or views) that were defined with the report.
     *
     * @return the number of tableSources
     * @see #getSqlAliasNames
     */
    public int getSqlAliasCount() {
        return countTableSources();
    }

    /**
     * Returns the column names for the specified alias name
     *
     * @return array of column names or null if the alias can't be found
     */
    public String[] getColumnNames(String alias) {
        try {
            TableSource ts = getTablesource(alias);
            String[] names = new String[ts.getColumnCount()];
            for (int i = 0; i < names.length; i++) {
                names[i] = ts.getColumnName(i);
            }
            return names;
        } catch (ReportException ex) {
            return null;
        }
    }

    /**
     * Returns the types of the columns for the specified alias name
     *
     * @return array of column types or null if the alias can't be found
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
     * Adds a join between two tables to the report.<br>
     * Throws a ReportException if two healthy tables can't yet be found for
     * the specified alias name.
     * A table is a table, view, sql-statement or result-table.<br>
     * The fromTable and toTable are the 'ids' defined when you added the
     * tables/sql-statements.
     *
     * @param fromTableAlias the id of the table the join is from
     * @param fromColumn     the name of the column from the fromTable
     * @param toTableAlias   the id of the table the join is to
     * @param toColumn       the name of the column from the toTable
     * @param joinType       the join type to use for the join specification : JOINTYPE_LEFT_OUTER, JOINTYPE_INNER,
     *                       JOINTYPE_RIGHT_OUTER,JOINTYPE_FULL_OUTER
     * @param linkType       the join link to use for the join specification, : JOINLINK_EQUALS,
     *                       JOINLINK_GREATER_THAN, JOINLINK_GREATER_EQUALS_THAN, JOINLINK_LESS_THAN,
     *                       JOINLINK_LESS_EQUALS_THAN, JOINLINK_NOT_EQUALS
     * @throws ReportException if the tableAlias can't be found
     */
    public Join addJoin(String fromTableAlias, String fromColumn, String toTableAlias, String toColumn, int joinType,
        int linkType) throws ReportException {
        // Aliases are compared exactly here, so "A" and "a" pass this check. If both resolve to
        // the same table source, the identity check in the other overload rejects them.
        if (fromTableAlias == null || fromTableAlias.length() <= 0 || toTableAlias == null
            || toTableAlias.length() <= 0 || fromColumn == null || fromColumn.length() <= 0 || toColumn == null
            || toColumn.length() <= 0 || fromTableAlias.equals(toTableAlias)) {
            Object[] msgInfo = new Object[]{fromTableAlias + '.' + fromColumn + "->" + toTableAlias + '.' + toColumn};
            throw ReportExceptionFactory.createReportException(ErrorCode.databaseTables_invalidJoin, msgInfo);
        }
        TableSource fromTS = getTablesource(fromTableAlias);
        DatabaseField fromDF = fromTS.getDatabaseField(fromColumn);
        TableSource toTS = getTablesource(toTableAlias);
        DatabaseField toDF = toTS.getDatabaseField(toColumn);
        return addJoin(fromTS, fromDF, toTS, toDF, joinType, linkType);
    }

    /**
     * Adds a join between two tables to the report.<br>
     * Throws a ReportException if two healthy tables can't yet be found for
     * the specified alias name.
     * A table is a table, view, sql-statement or result-table.
     *
     * @param fromTableSource the TableSource the join is from
     * @param fromColumn      the DatabaseField (in the fromTableSource) the join is from
     * @param toTableSource   the TableSource the join is to
     * @param toColumn        the DatabaseField (in the toTableSource) the join is to
     * @param joinType        the join type to use for the join specification : JOINTYPE_LEFT_OUTER, JOINTYPE_INNER,
     *                        JOINTYPE_RIGHT_OUTER,JOINTYPE_FULL_OUTER
     * @param linkType        the join link to use for the join specification, : JOINLINK_EQUALS,
     *                        JOINLINK_GREATER_THAN, JOINLINK_GREATER_EQUALS_THAN, JOINLINK_LESS_THAN,
     *                        JOINLINK_LESS_EQUALS_THAN, JOINLINK_NOT_EQUALS
     * @throws ReportException if the join is invalid
     */
    public Join addJoin(TableSource fromTableSource, DatabaseField fromColumn, TableSource toTableSource,
        DatabaseField toColumn, int joinType, int linkType) throws ReportException {
        // Join and link types are checked before the table sources, so an invalid constant is
        // reported even when the tables are also wrong.
        switch (joinType) {
            case JOINTYPE_INNER:
            case JOINTYPE_RIGHT_OUTER:
            case JOINTYPE_LEFT_OUTER:
            case JOINTYPE_FULL_OUTER:
                break;
            default:
                throw (ArgumentErrors.invalidPropertyError("joinType", joinType, null));
        }
        switch (linkType) {
            case JOINLINK_EQUALS:
            case JOINLINK_LESS_EQUALS_THAN:
            case JOINLINK_LESS_THAN:
            case JOINLINK_GREATER_THAN:
            case JOINLINK_GREATER_EQUALS_THAN:
            case JOINLINK_NOT_EQUALS:
                break;
            default:
                throw (ArgumentErrors.invalidPropertyError("linkType", linkType, null));
        }
        // Each field must belong to the table source given for its side of the join. The fields
        // are compared by identity, not by name.
        if (fromTableSource == null || toTableSource == null || fromTableSource == toTableSource || fromColumn == null
            || toColumn == null || fromColumn.tableSource != fromTableSource || toColumn.tableSource != toTableSource) {
            Object[] msgInfo = new Object[]{fromColumn + "->" + toColumn};
            throw ReportExceptionFactory.createReportException(ErrorCode.databaseTables_invalidJoin, msgInfo);
        }
        // There is at most one Join per ordered pair (from, to). A second condition for the same
        // pair is added to that Join, while the reversed direction gets a Join of its own.
        for (int i = 0; i < getJoins().size(); i++) {
            Join currentJoin = (Join) getJoins().get(i);
            if (currentJoin.getSourceTableSource() == fromTableSource
                && currentJoin.getTargetTableSource() == toTableSource) {
                DatabaseField[] fromDatabaseFields = currentJoin.getConditionSourceFields();
                DatabaseField[] toDatabaseFields = currentJoin.getConditionTargetFields();
                for (int j = 0; j < fromDatabaseFields.length; j++) {
                    // The same column pair may appear only once per Join, whatever its link type.
                    if (fromDatabaseFields[j] == fromColumn && toDatabaseFields[j] == toColumn) {
                        throw ArgumentErrors.joinAlreadyExistsError(fromColumn.getName(), toColumn.getName(), null);
                    }
                }
                currentJoin.addCondition(fromColumn, toColumn, linkType); // add it to the existing join
                // The join type belongs to the Join, not to a single condition. The latest call
                // therefore decides the type for all of its conditions.
                currentJoin.setJoinType(joinType); // use new join type for the whole join
                return currentJoin;
            }
        }
        Join newJoin = new Join(getRenderer(), joinType, fromTableSource, toTableSource);
        newJoin.addCondition(fromColumn, toColumn, linkType); // add new condition to new join
        getJoins().add(newJoin);
        return newJoin;
    }

    /**
     * Removes a previous specified join condition.
     * It's a little bit complicated how the join structure looks like. If there are n condition defined for the join
     * the code has to be called n times to get the whole join removed.
     *
     * @param fromTableAlias the id of the table the join is from is defined
     * @param fromColumn     the name of the original table field (of the fromTable) from where the join started
     * @param toTableAlias   the id of the table the join is to is defined
     * @param toColumn       the name of the target table field (of the toTable) where the join goes
     * @throws ReportException if the tableAliases can't be found
     */
    public void removeJoin(String fromTableAlias, String fromColumn, String toTableAlias, String toColumn)
        throws ReportException {
        if (fromTableAlias == null || fromTableAlias.length() <= 0 || toTableAlias == null
            || toTableAlias.length() <= 0 || fromColumn == null || fromColumn.length() <= 0 || toColumn == null
            || toColumn.length() <= 0 || fromTableAlias.equals(toTableAlias)) {
            Object[] msgInfo = new Object[]{fromTableAlias + '.' + fromColumn + "->" + toTableAlias + '.' + toColumn};
            throw ReportExceptionFactory.createReportException(ErrorCode.databaseTables_invalidJoin, msgInfo);
        }
        TableSource fromTS = getTablesource(fromTableAlias);
        DatabaseField fromDF = fromTS.getDatabaseField(fromColumn);
        TableSource toTS = getTablesource(toTableAlias);
        DatabaseField toDF = toTS.getDatabaseField(toColumn);
        removeJoin(fromTS, fromDF, toTS, toDF);
    }

    /**
     * Removes a previous specified join condition.
     * It's a little bit complicated how the join structure looks like. If there are n condition defined for the join
     * the code has to be called n times to get the whole join removed.
     *
     * @param fromTableSource the TableSource the join is from
     * @param fromColumn      the original DatabaseField (in the fromTableSource) from where the join started
     * @param toTableSource   the TableSource the join is to
     * @param toColumn        the target DatabaseField (in the toTableSource) where the join goes
     */
    public void removeJoin(TableSource fromTableSource, DatabaseField fromColumn, TableSource toTableSource,
        DatabaseField toColumn) {
        if (getJoins() == null) {
            return;
        }
        if (fromTableSource == null) {
            throw (ArgumentErrors.invalidArgument(null, "fromTableSource", null));
        }
        if (toTableSource == null) {
            throw (ArgumentErrors.invalidArgument(null, "toTableSource", null));
        }
        if (fromTableSource == toTableSource) {
            throw (ArgumentErrors.invalidArgument("is same as fromTableSource", "toTableSource", null));
        }
        if (fromColumn == null) {
            throw (ArgumentErrors.invalidArgument(null, "fromColumn", null));
        }
        if (toColumn == null) {
            throw (ArgumentErrors.invalidArgument(null, "toColumn", null));
        }
        if (fromColumn.tableSource != fromTableSource) {
            throw (ArgumentErrors.invalidArgument("is not fromTableSource", "fromColumn", null));
        }
        if (toColumn.tableSource != toTableSource) {
            throw (ArgumentErrors.invalidArgument("is not toTableSource", "toColumn", null));
        }
        // Only the first matching condition is removed. When it is the last condition of its Join,
        // the whole Join is removed. If nothing matches, the call has no effect.
        joinSearch:
        for (int i = 0; i < getJoins().size(); i++) {
            Join currentJoin = (Join) getJoins().get(i);
            if (currentJoin.getSourceTableSource() == fromTableSource
                && currentJoin.getTargetTableSource() == toTableSource) {
                {
                    DatabaseField[] fromDatabaseFields = currentJoin.getConditionSourceFields();
                    DatabaseField[] toDatabaseFields = currentJoin.getConditionTargetFields();
                    for (int j = 0; j < fromDatabaseFields.length; j++) {
                        if (fromDatabaseFields[j] == fromColumn && toDatabaseFields[j] == toColumn) {
                            if (fromDatabaseFields.length == 1) {
                                getJoins().remove(i);
                            } else {
                                currentJoin.removeCondition(j);
                            }
                            break joinSearch;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns a combined list of all the joins which define the relationship
     * between the tables. It is used primarily to build the list of joins on the
     * 'tables view' of the edit database dialog. Each line is of the form:
     * <pre><code>
     * alias1.field1 [operator] alias2.field2
     * </code></pre>
     *
     * @return the list of joins
     */
    public Vector<String> getJoinsView() {
        StringList list = new StringList();
        if (getJoins() != null) {
            for (int i = 0; i < getJoins().size(); i++) {
                Join currentJoin = (Join) getJoins().get(i);
                for (int j = 0; j < currentJoin.getConditionCount(); j++) {
                    list.addElement(currentJoin.getSourceAlias() + '.' + currentJoin.getConditionSourceColumn(j) + ' '
                        + getLinkOperator(currentJoin, j) + ' ' + currentJoin.getTargetAlias() + '.'
                        + currentJoin.getConditionTargetColumn(j));
                }
            }
        }
        return list.toVector();
    }

    /**
     * Returns a combined list of all the join objects which define the relationship between the
     * tables.
     *
     * @return the vector of joins
     */
    public Vector getJoinsEntries() {
        if (getJoins() == null) {
            return new Vector<Join>();
        }
        return new Vector<Join>(getJoins());
    }

    private static String getLinkOperator(Join join, int j) {
        switch (join.getConditionLinkType(j)) {
            case JOINLINK_EQUALS:
                // The outer-join direction is shown with the (+) marker on the optional side, and
                // only for equals links. A full outer join and all other link types show just the
                // operator.
                return join.getJoinType() == JOINTYPE_LEFT_OUTER ? "=(+)"
                    : join.getJoinType() == JOINTYPE_RIGHT_OUTER ? "(+)=" : "=";
            case JOINLINK_GREATER_THAN:
                return ">";
            case JOINLINK_GREATER_EQUALS_THAN:
                return ">=";
            case JOINLINK_LESS_THAN:
                return "<";
            case JOINLINK_LESS_EQUALS_THAN:
                return "<=";
            case JOINLINK_NOT_EQUALS:
                return "!=";
            default:
                return "??";
        }
    }

    /**
     * Converts SQL types into classic crystal basic fieldtypes
     *
     * @return the basic crystal field type or -1 if the SQL type can't be mapped
     */
    public static int mapSqlTypeToCCType(int sqlType) {
        // The value is narrowed to short before matching. Ints outside the short range therefore
        // map like their low 16 bits; for example 65540 maps like 4 (INTEGER).
        switch ((short) sqlType) {
            case -150:
            case Types.NULL:
            case 70:
            case Types.OTHER:
            case Types.JAVA_OBJECT:
            case Types.DISTINCT:
            case Types.STRUCT:
            case Types.ARRAY:
            case Types.REF:
                // Object-like and structured types share the code of the binary types further
                // down.
                return 14;

            case -102:
            case -101:
            case Types.TIMESTAMP:
                return 15;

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
                return 11; // String

            case Types.BIT:
            case Types.BOOLEAN:
                return 8;

            case Types.TINYINT:
            case Types.BIGINT:
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
                return 6; // number

            case Types.LONGVARBINARY:
            case Types.VARBINARY:
            case Types.BINARY:
            case Types.BLOB:
                return 14;

            case Types.DATE:
                return 9;

            case Types.TIME:
                return 10;

            default:
                return -1;
        }
    }

    /**
     * Writes the datasources and joins to the xml output writer.
     *
     * @param out   the output writer
     * @param level the amount of space to indent the data
     */
    final void writeXml(PrintWriter out, int level) {
        // Each datasource is written before the Database element and the joins inside it.
        // Everything is collected in one buffer and printed at the end.
        String space = BaseUtils.getIndentation(level);
        level++;
        StringBuilder v = new StringBuilder();
        for (int i = 0; i < datasources.size(); i++) {
            Datasource ds = datasources.get(i);
            ds.writeXml(v, level);
        }
        v.append(space + '<' + "Database" + '>' + '\n');
        writeJoins(level, space, v);
        level--;
        String spacePrevious = BaseUtils.getIndentation(level);
        v.append(spacePrevious + '<' + '/' + "Database" + '>' + '\n');
        out.print(v);
    }

    private String writeJoins(int level, String space, StringBuilder w) {
        if (getJoins() != null) {
            for (int i = 0; i < getJoins().size(); i++) {
                Join join = (Join) getJoins().get(i);
                if (i != 0) {
                    w.append('\n');
                }
                w.append(space);
                w.append(
                    "<Join from=\"" + join.getSourceAlias() + "\" to=\"" + join.getTargetAlias() + "\" type=\""
                        + joinTypeToString(join.getJoinType()) + "\">");
                space = BaseUtils.getIndentation(level + 1);
                for (int j = 0; j < join.getConditionCount(); j++) {
                    w.append('\n');
                    w.append(space);
                    w.append(
                        "<Link from=\"" + join.getConditionSourceColumn(j) + "\" to=\""
                            + join.getConditionTargetColumn(j) + "\" type=\"" + linkTypeToString(
                            join.getConditionLinkType(j)) + "\"/>");
                }
                space = BaseUtils.getIndentation(level);
                w.append('\n');
                w.append(space);
                w.append("</Join>");
                w.append('\n');
            }
        }
        return space;
    }

    /**
     * Loads the connection stored in the Properties.
     * <p>
     * This is the 'old style' that the template has specified the connection (used in older verions)
     *
     * @param properties properties object for xml parsing
     * @param state      the current parse state (low level)
     * @param major      major version for xml parsing
     * @param minor      minor version for xml parsing
     */
    final void loadConnection(Properties properties, ParserState state, int major, int minor) {
        // Only templates up to version 5.3 stored the connection as flat properties. Newer formats
        // are skipped completely.
        if (major > 5 || (major == 5 && minor > 3)) {
            return;
        }
        String value = "";
        String host = properties.getProperty("host", value);
        String catalog = properties.getProperty("catalog", value);
        String user = properties.getProperty("user", value);
        String passwordNew = properties.getProperty("password", value);
        // A stored password means the report was saved with passwords, so the flag is turned back
        // on. If decryption fails, the error is added to the parse state and the stored text is
        // used as the password as it is.
        if (passwordNew != null && passwordNew.length() != 0) {
            savePassword = true;
            try {
                passwordNew = Encryption.decrypt(passwordNew);
            } catch (Exception e) {
                state.addError(e);
            }
        }
        String schema = properties.getProperty("schema", null);
        String dll = properties.getProperty("dll", value);
        state.readInt(properties, "type", 0);
        try {
            // a template of version 5.3 may contain no connection, ignore it
            if (major == 5 && minor == 3) {
                // An identity comparison with the shared default is true when the key was missing,
                // because getProperty then returns that same reference.
                if (dll == value && host == value) {
                    return;
                }
            }
            // Errors while creating the legacy datasource are ignored, so loading goes on without
            // that connection.
            addLegacyDatasource(dll, host, schema, catalog, user, passwordNew);
        } catch (ReportException ex) {
            // skip this error
        }
    }

    /**
     * Returns all column names of all table sources available to this report.
     *
     * @return the array of column names
     */
    public String[] getAllAvailableColumns() {
        StringList list = new StringList();
        String[] names = getSqlAliasNames();
        for (int i = 0; i < names.length; i++) {
            String[] fieldNames = getColumnNames(names[i]);
            // Names are not made unique, so a column found in two tables appears twice.
            for (int j = 0; j < fieldNames.length; j++) {
                list.addElement(fieldNames[j]);
            }
        }
        return list.toArray();
    }

    /**
     * Converts a join type to its xml attribute value.
     */
    private static String joinTypeToString(int type) {
        switch (type) {
            case JOINTYPE_FULL_OUTER:
                return "foj";
            case JOINTYPE_LEFT_OUTER:
                return "loj";
            case JOINTYPE_RIGHT_OUTER:
                return "roj";
            case JOINTYPE_INNER:
                return "inn";
            default:
                return "inn";
        }
    }

    /**
     * Converts a xml attribute value to a join type.
     */
    static int parseJoinType(String s) {
        // This ignores case and treats anything unknown as inner. A null value throws
        // NullPointerException.
        if (s.equalsIgnoreCase("inn")) {
            return JOINTYPE_INNER;
        } else if (s.equalsIgnoreCase("foj")) {
            return JOINTYPE_FULL_OUTER;
        } else if (s.equalsIgnoreCase("loj")) {
            return JOINTYPE_LEFT_OUTER;
        } else if (s.equalsIgnoreCase("roj")) {
            return JOINTYPE_RIGHT_OUTER;
        } else {
            return JOINTYPE_INNER;
        }
    }

    /**
     * Converts a link type to its xml attribute value.
     */
    private static String linkTypeToString(int type) {
        switch (type) {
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
     * Converts a xml attribute value to a link type.
     */
    static int parseLinkType(String s) {
        // Unlike parseJoinType this is case-sensitive: "EQ" is not recognised and falls back to
        // equals, like every other unknown value.
        if (s.equals("eq")) {
            return JOINLINK_EQUALS;
        } else if (s.equals("gt")) {
            return JOINLINK_GREATER_THAN;
        } else if (s.equals("ge")) {
            return JOINLINK_GREATER_EQUALS_THAN;
        } else if (s.equals("lt")) {
            return JOINLINK_LESS_THAN;
        } else if (s.equals("le")) {
            return JOINLINK_LESS_EQUALS_THAN;
        } else if (s.equals("ne")) {
            return JOINLINK_NOT_EQUALS;
        } else {
            return JOINLINK_EQUALS;
        }
    }

    /**
     * Returns the table source which is declared with the given alias name
     *
     * @param alias a name or alias-name for the required tableSource
     * @return the found table source
     * @throws ReportException if a table source with given name or alias-name can't be found
     * @see #getSqlAliasNames
     */
    public TableSource getTablesource(String alias) throws ReportException {
        // find exact match - alias name match may be case insensitive in SQL
        if (alias == null || alias.length() == 0) {
            // Null or empty aliases fail with the same error code as an alias that is not found.
            throw new ReportException("There is no table source defined with alias \"" + alias + '\"', -1058);
        }
        // First pass: an exact match in any datasource wins over a match that only differs in case
        // in an earlier datasource.
        for (int i = 0; i < datasources.size(); i++) {
            Datasource ds = datasources.get(i);
            for (int j = 0; j < ds.getTableSourceCount(); j++) {
                TableSource tb = ds.getTableSource(j);
                if (tb.getAlias().equals(alias)) {
                    return tb;
                }
            }
        }
        // Find fuzzy match (ignore case)
        for (int i = 0; i < datasources.size(); i++) {
            Datasource ds = datasources.get(i);
            boolean lowerName = ds.getDataFactory().getConfiguration().isUseQuoteLowerCase();
            // Datasources configured to quote names in lower case are left out of the
            // case-insensitive pass, so their aliases only match exactly.
            for (int j = 0; !lowerName && j < ds.getTableSourceCount(); j++) {
                TableSource tb = ds.getTableSource(j);
                if (tb.getAlias().equalsIgnoreCase(alias)) {
                    return tb;
                }
            }
        }

        throw new ReportException("There is no table source defined with alias \"" + alias + '\"', -1058);
    }

    /**
     * Returns true if a SQL alias name is used in this report.
     *
     * @param aliasName a name to find
     */
    boolean hasSqlAlias(String aliasName) {
        for (int i = 0; i < datasources.size(); i++) {
            Datasource ds = datasources.get(i);
            for (int j = 0; j < ds.getTableSourceCount(); j++) {
                if (ds.getTableSource(j).getAlias().equalsIgnoreCase(aliasName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removes the TableSource with the specified alias name.
     */
    private void removeSqlAlias(String aliasName) throws ReportException {
        // Only the first table source whose alias matches without regard to case is removed.
        for (int i = 0; i < datasources.size(); i++) {
            Datasource ds = datasources.get(i);
            for (int j = 0; j < ds.getTableSourceCount(); j++) {
                TableSource ts = ds.getTableSource(j);
                if (ts.getAlias().equalsIgnoreCase(aliasName)) {
                    ds.removeTableSource(ts);
                    return;
                }
            }
        }
    }

    void addDatasource(Datasource ds) throws ReportException {
        // Once the renderer holds SQL statements, a further datasource is refused. This is allowed
        // only while the single existing datasource has an empty configuration name.
        if (getRenderer().sqlStatements != null && getRenderer().sqlStatements.length > 0 && datasources.size() > 0
            && (datasources.size() != 1 || datasources.get(0).getDataSourceConfigurationName().length() > 0)) {
            Object[] msgInfo = new Object[0];
            throw ReportExceptionFactory.createReportException(ErrorCode.deleteSQLs, msgInfo);
        }
        datasources.add(ds);
    }

    /**
     * Removes a Datasource with a valid DataSourceConfigurationName.
     *
     * You cannot remove a Datasource that is currently used in a report.
     *
     * @param ds Datasource to remove
     * @throws ReportException if the datasource is used by a report field or a SQL table could not be removed.
     */
    public void removeDatasource(Datasource ds) throws ReportException {
        Fields fields = renderer.getEngine().getFields();
        // A datasource is refused while any SQL expression field that uses it is in use, or while
        // it still has table sources. A datasource not in the list is silently ignored.
        for (int i = 0; i < fields.getSQLExpressionFieldsCount(); i++) {
            SQLField sf = fields.getSQLExpressionField(i);
            if (sf.getDatasource() == ds && sf.isUsed()) {
                throw ReportExceptionFactory.createReportException(ErrorCode.connectionUsedSQLField);
            }
        }
        if (ds.getTableSourceCount() == 0) {
            datasources.remove(ds);
        } else {
            throw ReportExceptionFactory.createReportException(ErrorCode.connectionUsed);
        }
    }

    /**
     * get the datasource in the datasource list on index idx.
     * If the list is blank, an parameter-less database is created.
     * @param idx index in the datasource list
     * @return datasource in the datasource list on index idx
     */
    public Datasource getDatasource(int idx) {
        // Index 0 on an empty list creates a default datasource without a configuration name. If
        // that fails, the error is discarded and get throws IndexOutOfBoundsException.
        if (idx == 0 && datasources.size() == 0) {
            // create default parameter-less datasource for all reports using only direct database connection
            try {
                createDatasource(null);
            } catch (ReportException ex) {
            }
        }
        return datasources.get(idx);
    }

    /**
     * Returns the datasource by the DataSourceConfigurationName.
     *
     * @param name the DataSourceConfigurationName
     * @return the datasource assigned to that DataSourceConfigurationName or null if no datasource has the DataSourceConfigurationName assigned.
     */
    public Datasource getDatasource(String name) {
        // The loop is bounded by the current count, so no default datasource is created. Names are
        // compared exactly, and null returns null.
        for (int i = 0; i < getDatasourceCount(); i++) {
            Datasource ds = getDatasource(i);
            if (ds.getDataSourceConfigurationName().equals(name)) {
                return ds;
            }
        }
        return null;
    }

    /**
     * Return the count of Datasources.
     *
     * @return the number of datasources
     */
    public int getDatasourceCount() {
        return datasources.size();
    }

    /**
     * Assigns a SQL statement to the data source. The SQL statement must have matching parameters;
     * otherwise the column count can not be checked and you get a SQLException.
     *
     * @param statement  the actual SQL statement
     * @param name       the default name of the table source
     * @param ds         the data source
     * @param checkQuery if true the query string will be checked for validity. Only valid queries
     *                   can be used.
     * @throws ReportException if this class is not in design mode or an error occurs
     */
    void setSqlStatement(String statement, String name, Datasource ds, boolean checkQuery) throws ReportException {
        // If the first table source already holds SQL, only its SQL is replaced and refreshed.
        // This path skips the design-mode check and ignores name and checkQuery.
        if (ds.getTableSourceCount() >= 1) {
            TableSource ds0 = ds.getTableSource(0);
            if (ds0.getSql() != null && ds0.getSql().length() != 0) {
                ds0.setSql(statement);
                try {
                    ds0.refresh();
                } catch (SQLException e) {
                    if (BaseUtils.isDebug()) {
                        BaseUtils.debug("Set SQL not successful");
                        BaseUtils.debug(e);
                    }
                    throw ReportExceptionFactory.createReportExceptionWithCause(e);
                }
                return;
            }
        }
        getRenderer().getEngine().checkDesignMode();
        try {
            if (BaseUtils.isInfo()) {
                BaseUtils.info("Set SQL statement: " + statement);
            }
            defineSqlSource(name, ds, statement, checkQuery);
        } catch (Throwable e) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("Set SQL not successful");
                BaseUtils.debug(e);
            }
            throw (ReportExceptionFactory.createReportExceptionWithCause(e));
        }
    }

    /**
     * Creates a new TableSource.
     * If anAliasName is already defined the method return the existing TableSource.
     *
     * @param aDatabaseIdentifier the databaseIdentifier which is a SQL-Statement or individual declaration for tables
     * @param anAliasName         the alias name for this TableSource (must be unique)
     * @return the old or new TableSource
     */
    @Deprecated
    TableSource createTableSource(String aDatabaseIdentifier, String anAliasName) {
        try {
            // An existing alias, compared without regard to case, returns the old TableSource.
            // This method does not add a new one to any datasource.
            if (hasSqlAlias(anAliasName)) {
                return getTablesource(anAliasName);
            }
        } catch (ReportException ignore) {
        }
        TableSource tablesource = new TableSource(getRenderer().getEngine(), null);
        tablesource.setDatabaseIdentifierRaw(aDatabaseIdentifier);
        tablesource.setAliasNameRaw(anAliasName);
        return tablesource;
    }

    /**
     * Adds the database tables of this datasource to the list of available tables.
     *
     * @param dll      the class name of the datasource implementation
     * @param host     the host location of the datasource
     * @param schema   the schema name that identifies the user capabilities for the database
     * @param catalog  the catalog (database) to use for the data source
     * @param user     the login name to access the data source
     * @param password the password to access the data source
     * @throws ReportException if error in user/password settings occurs
     * @deprecated use {@link #createDatasource(String)}
     */
    @Deprecated
    Datasource addLegacyDatasource(String dll, String host, String schema, String catalog, String user,
        String password) throws ReportException {
        // The first datasource is reconfigured in place only when more than one datasource exists
        // and the first has an empty configuration name. The schema and catalog flags are reset so
        // they are not treated as explicitly set.
        if (datasources.size() > 1 && getDatasource(0).getDataSourceConfigurationName().length() == 0) {
            // for all reports using only direct database connection
            Datasource ds = getDatasource(0);
            ds.setDll(dll);
            ds.setHost(host);
            ds.setSchema(schema);
            ds.setSchemaSet(false);
            ds.setCatalog(catalog);
            ds.setCatalogSet(false);
            ds.setUsername(user);
            ds.setPassword(password);
            return ds;
        }
        Datasource ds = new Datasource(dll, host, schema, catalog, user, password, getRenderer().getEngine());
        addDatasource(ds);
        return ds;
    }

    /**
     * Create a access to a database table, view or SQL-Statement.
     *
     * @param dataSourceConfigurationName existing DataSourceConfigurationName or null
     * @return the new datasource
     * @throws ReportException if the datasource configuration does not exists.
     */
    @Nonnull
    public Datasource createDatasource(String dataSourceConfigurationName) throws ReportException {
        // A null or empty name skips the existence check and gives a datasource without a
        // configuration name.
        if (dataSourceConfigurationName != null && !dataSourceConfigurationName.isEmpty() && !DataSourceConfigurationManager
            .exists(dataSourceConfigurationName)) {
            throw ReportExceptionFactory.createReportException(ErrorCode.dscNotDefined, dataSourceConfigurationName);
        }
        // This is the same reuse rule as in addLegacyDatasource: it only renames datasource 0 and
        // does not add a new datasource.
        if (datasources.size() > 1 && getDatasource(0).getDataSourceConfigurationName().length() == 0) {
            // for all reports using only direct database connection
            Datasource ds = getDatasource(0);
            ds.setDataSourceConfigurationName(dataSourceConfigurationName);
            return ds;
        }
        Datasource ds = new Datasource(dataSourceConfigurationName, getRenderer().getEngine());
        addDatasource(ds);
        return ds;
    }

    ReportContext<?> getRenderer() {
        return renderer;
    }

    List<Join> getJoins() {
        return joins;
    }

    /**
     * Returns the default SQL to received database data for this report.
     *
     * If you set a new datasource you have to set a valid value for the default sql.
     * @param indent set spaces in front of every sql lines
     * @return the default sql to received database data for this report.
     * @throws ReportException if some errors in sql queries or table setting found, like an incorrect tablealias or the tablebekongs not to the datasource or is not intialized.
     */
    String[] getFetchedSqls(boolean indent) throws ReportException {
        // Always uses the first datasource of the engine's DatabaseTables. Its connection stays
        // open while the SQL is built.
        Datasource ds = renderer.getEngine().getDatabaseTables().getDatasource(0);
        try (Connection con = ds.getConnection()) {
            // State 2 makes startExecute a no-op while the SQL is being generated. finally resets
            // it to 0 even when generation fails.
            fetchState = 2;
            FetchController controller = new FetchController(renderer);
            controller.setIndent(indent);
            return controller.getSqls().toArray(new String[0]);
        } catch (Exception e) {
            throw ReportExceptionFactory.createReportExceptionWithCause(e);
        } finally {
            fetchState = 0;
        }
    }

    /**
     * Returns the default SQL to received database data for this report.
     * It only works on JdbcData or derived classes.
     * @param indent Set spaces in front of every sql lines
     * @param ds datasource for the statement
     * @return the default sql to received database data for this report.
     * @throws ReportException if some errors in sql queries or table setting found, like an incorrect tablealias or the tablebekongs not to the datasource or is not intialized.
     */
    String getDefaultSql(boolean indent, Datasource ds) throws ReportException {
        DataFactory factory = ds.getDataFactoryConnecting(false);
        if (!DatabaseUtils.useJdbcDriver(factory)) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("Call of getDefaultSql from non JDBC database class.");
            }
            // Non-JDBC factories and datasources without table sources give "". Generated SQL that
            // would be empty is returned as " " instead.
            return "";
        }
        JdbcData jdbcData = (JdbcData) factory;
        if (ds.getTableSourceCount() == 0) {
            return "";
        }
        // Return Query
        if (ds.getTableSourceCount() == 1) {
            // A single table source that holds its own SQL returns that SQL unchanged. With
            // several table sources, any one holding SQL is an error.
            if (ds.getTableSource(0).getSql() != null) {
                return ds.getTableSource(0).getSql();
            }
        } else {
            for (int j = 0; j < ds.getTableSourceCount(); j++) {
                if (ds.getTableSource(j).getSql() != null) {
                    throw ReportExceptionFactory.createReportException(ErrorCode.NotOnlyTablesToSQL,
                        ds.getTableSource(j).getAlias());
                }
            }
        }
        // fetchState is set only after the early returns above, and it is reset in finally on
        // every path after this point.
        fetchState = 2;
        try (Connection con = ds.getConnection()) {
            if (renderer.getRecordList() == null) {
                // Without a record list only " " is returned, and no SQL is built.
                return " ";
            }
            if (con != null) {
                if (ds.getTableSourceCount() == 1) {
                    // When only one table source exists and it is of type 2, that source generates
                    // the SQL itself. With several sources, a type-2 source is an error.
                    if (ds.getTableSource(0).getType() == 2) {
                        return ds.getTableSource(0).getDefaultSql(indent);
                    }
                } else {
                    for (int j = 0; j < ds.getTableSourceCount(); j++) {
                        if (ds.getTableSource(j).getType() == 2) {
                            throw ReportExceptionFactory
                                .createReportException(ErrorCode.NotOnlyTablesToSQL, ds.getTableSource(j).getAlias());
                        }
                    }
                }
            }
            List<String> sqls = new FetchController(renderer).setIndent(indent).createSqls(jdbcData, ds);
            StringBuilder builder = new StringBuilder();
            for (String line : sqls) {
                if (builder.length() > 0) {
                    builder.append("\n");
                }
                builder.append(line);
            }
            String sql = builder.toString();
            if (sql == null || sql.trim().length() == 0) {
                sql = " ";
            }
            return sql;
        } catch (Throwable e) {
            throw ReportExceptionFactory.createReportExceptionWithCause(e);
        } finally {
            fetchState = 0;
        }
    }

    final void startExecute() throws ReportException {
        BaseUtils.info("Start Execute");
        // Any non-zero fetch state, such as during SQL generation, suppresses the data fetch. The
        // log line is written either way.
        if (fetchState > 0) {
            return;
        }
        fetchReportData();
    }

    /**
     * Execute the statement for the report data.
     *
     * @throws ReportException if any error happen on database access
     */
    final void fetchReportData() throws ReportException {
        Datasource ds = getDatasource(0);
        try (Connection con = ds.getConnection()) { // ensure using one sql connection
            DataFactory database = ds.getDataFactory();
            String dbid = ds.getDataSourceConfigurationName();
            // A subreport fetches nothing here when its data is per instance. Otherwise it reuses
            // already fetched data through the controller and marks the data as fetched. Only the
            // main report loads data from the database.
            if (!renderer.isMainReport()) {
                if (!database.getReportDataPerInstance()) {
                    // the report data is not per instance, reuse it
                    FetchController controller = getRenderer().getFetchController();
                    controller.setReuseData(true);
                    controller.fetch();
                    controller.setReuseData(false);
                    getRenderer().getReportData().setDataFetched(true);
                }
            } else {
                // Loads the internal data structure with
                // the data loaded from the database.
                DatabaseUtils.getReportData(database, renderer.getEngine(), dbid);
            }
        } catch (SQLException e) {
            throw ReportExceptionFactory.createReportExceptionWithCause(e);
        }
    }

    void setFetchState(int fetchState) {
        this.fetchState = fetchState;
    }

    int getFetchState() {
        return fetchState;
    }

}
