package com.inet.report;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigValue;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.config.ConfigKey;
import com.inet.report.database.DatabaseUtils;
import com.inet.report.database.TableData;
import com.inet.report.database.fetch.DataCollector;
import com.inet.report.database.fetch.JoinDataCollector;
import com.inet.report.database.fetch.QueryForest;
import com.inet.report.database.fetch.QueryNode;
import com.inet.report.database.fetch.QueryTree;
import com.inet.report.database.fetch.ReportRuntimeException;
import com.inet.report.formula.FormulaException;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.list.DatabaseFieldList;
import com.inet.report.rowsource.StopException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Helperclass to fetch data via SQL statements.
 */
@InternalApi
public class SQLFetcher {

    /**
     * Flag if possible SQL errors should not cause an exception directly, but running without SF
     * according to a server configuration.
     */
    private static final ConfigValue<Boolean> executeSqlOnError =
            new ConfigValue<>(ConfigKey.ONERROR_EXECUTESQL_WITHOUTSF);

    /**
     * The <code>Renderer</code> to list fields from.
     */
    private ReportContext<?> renderer;

    /**
     * Flag if single statement. Helper flag to store that the underlying SQL Database handle the selection of data in
     * one single statement.
     */
    private boolean singleStatement;

    /**
     * remove parameters-values from SQL statement
     */
    private boolean leavePrompts;

    private DataSourceConfiguration dataSourceConfiguration;

    private List<String> sqlStatements;

    private boolean whereRequired;

    /**
     * Creates a fetcher that loads data for the provided renderer.
     *
     * @param renderer the renderer to load data for
     */
    public SQLFetcher(ReportContext<?> renderer) {
        this.renderer = renderer;
    }

    public void setLeavePrompts(boolean flag) {
        leavePrompts = flag;
    }

    /**
     * Return the SQL statements that are generated for the specified query tree.
     *
     * @param queryTree the query tree
     * @return the SQL statements
     * @throws ReportException if an error occurs.
     */
    public List<String> createSQL(QueryForest queryTree) throws ReportException {
        // create the statements
        fetchData(queryTree, null);
        return sqlStatements;
    }

    /**
     * Fetch all data of a query tree and set them to the {@link ReportContext}.
     * 
     * @param queryTree the fetch plan
     * @param collector collector to get the data
     * @throws ReportException If the data can not be fetched
     */
    public void fetchData(QueryForest queryTree, DataCollector collector) throws ReportException {
        DatabaseTables reportVars = renderer.getDatabaseTables();

        // A null collector means SQL generation only. While sqlStatements is non-null,
        // executeSelect and fetchGroups collect statements instead of executing them.
        if (collector == null) {
            sqlStatements = new ArrayList<>();
        }
        singleStatement = true;
        dataSourceConfiguration = queryTree.getDatasource().getDataSourceConfiguration();
        if (dataSourceConfiguration == null) {
            dataSourceConfiguration = new DataSourceConfiguration(queryTree.getDatasource().getDataSourceConfigurationName());
        }
        // Without SQL-92 join syntax and without a WHERE clause, no tree is read as a single
        // statement.
        if (!dataSourceConfiguration.isUseSQL92syntax() && !dataSourceConfiguration.isUseWhereClause()) {
            singleStatement = false;
        }
        FormulaField rsf = renderer.getRecordSelectionFormula();
        // This is true only when a record selection formula exists and it is non-empty or the
        // filter has conditions. It later blocks runs without WHERE unless the server flag allows
        // them.
        whereRequired = rsf != null && (!rsf.isEmpty() || queryTree.getFilter().hasConditions());
        // WHERE is tried for the selection formula, or without SQL-92 syntax to express the
        // report's joins. It is never tried when the data source disables WHERE clauses.
        boolean tryWithWhereClause = (whereRequired || reportVars.getJoins() != null && reportVars.getJoins().size() > 0 && !dataSourceConfiguration.isUseSQL92syntax()) && dataSourceConfiguration.isUseWhereClause();
        boolean tryWithSort = (renderer.sortFields != null && renderer.sortFields.length != 0 || renderer.groupFields != null) && dataSourceConfiguration.isUseOrderBy() && !queryTree.isSortDisabled();

        try {
            fetchTables(queryTree, collector, tryWithWhereClause, tryWithSort);
            renderer.getRenderQueue().dataFetched(renderer.isMainReport());
        } catch (SQLException e) {
            throw ReportExceptionFactory.createReportExceptionWithCause(e);
        }
    }

    /**
     * @param queryForest the query forest
     * @param collector The collector
     * @param tryWithWhereClause If true, with Where clause
     * @param tryWithOrderBy if true with OrderBy
     * @throws ReportException general report errror
     * @throws SQLException Exception from database
     */
    private void fetchTables(QueryForest queryForest, DataCollector collector,
                             boolean tryWithWhereClause, boolean tryWithOrderBy) throws ReportException, SQLException {
        // distinct root entries for separated tablesources from singleStatement
        for (QueryTree queryTree : queryForest.getTrees()) {
            boolean singleStatementTrees;
            try {
                // A tree is read with one statement only if the data source allows it and every
                // node's table source has type 1. Any other type forces per-group fetching.
                singleStatementTrees = singleStatement && (boolean)queryTree.accept(new QueryNode.Visitor() {

                    private Boolean allPlain = Boolean.TRUE;
    
                    @Override
                    public void visit(QueryNode queryNode) {
                        try {
                            if (queryNode.getTableSource().getType() != 1) {
                                allPlain = Boolean.FALSE;
                            }
                        } catch (ReportException e) {
                            // The visitor cannot throw checked exceptions. The ReportException is
                            // carried inside a runtime exception and unwrapped below.
                            ReportRuntimeException.rethrow(e);
                        }
                    }
    
                    public Boolean isAllPlain() {
                        return allPlain;
                    }
    
                    @Override
                    public Object getResult() {
                        return isAllPlain();
                    }
                });
            } catch (ReportRuntimeException e) {
                throw e.getReportException();
            }
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("SQLFetcher singleStatement:" + singleStatementTrees + "  tryWithOrderBy:" + tryWithOrderBy
                                + "  tryWithWhereClause:" + tryWithWhereClause);
            }
            Exception lastException = null;
            boolean onErrorIgnoreSF = executeSqlOnError.get();
            // ORDER BY is only attempted when the whole tree is read with a single statement.
            boolean withOrderRun = tryWithOrderBy && singleStatementTrees;
            boolean withWhereRun = tryWithWhereClause;
            // Attempts move from most to least work done by the database. With the server flag
            // set, the order is WHERE and ORDER BY, then ORDER BY only, then WHERE only, then
            // neither. Without the flag, the order is WHERE and ORDER BY, then WHERE only, then
            // neither.
            while (true) {
                // This check sits at the top so every step that drops WHERE is blocked before it
                // runs. It applies while the selection formula needs WHERE and the server flag
                // does not allow running without it.
                if (tryWithWhereClause && !withWhereRun && whereRequired && !onErrorIgnoreSF) {
                    // running without the where selection is not allowed, report the last error
                    throw ReportExceptionFactory.createReportExceptionWithCause(lastException, ErrorCode.CouldNotFetchDataWithoutWhere);
                }
                try {
                    // One statement is possible if joins can be written in SQL-92 syntax or in
                    // this run's WHERE clause. It is also possible if the tree has no children and
                    // so needs no join.
                    if (singleStatementTrees && (dataSourceConfiguration.isUseSQL92syntax() || withWhereRun || !queryTree.hasChildren())) {
                        executeSelect(collector, queryTree, withWhereRun, withOrderRun);
                    } else {
                        ArrayList<FetchGroup> groups = new ArrayList<>();
                        collectGroups(groups, queryTree, null, withWhereRun, queryTree.getCycleJoins());
                        fetchGroups(collector, groups, withWhereRun);
                    }
                    break;
                } catch (SQLException | ReportException e) {
                    if (BaseUtils.isDebug()) {
                        BaseUtils.debug("SQLFetcher " + e.toString());
                    }
                    // Fatal errors are rethrown at once and never retried with another statement
                    // shape. These are formula errors and the listed report error codes.
                    if (isFatalError(e)) {
                        throw e;
                    }
                    lastException = e;

                    // WHERE is dropped first when the server flag allows it or sorting is already
                    // off. Otherwise sorting is given up first, so the selection stays on the
                    // database.
                    if (withWhereRun && (onErrorIgnoreSF || !withOrderRun)) {
                        // retry without the where selection
                        withWhereRun = false;
                        continue;
                    }
                    if (withOrderRun) {
                        // retry without sorting, again with the where selection if requested
                        withOrderRun = false;
                        // This restores WHERE if an earlier step dropped it, so the unsorted
                        // attempt gets the selection again.
                        withWhereRun = tryWithWhereClause;
                        continue;
                    }
                    throw e;
                }
            }
        }
    }

    private void executeSelect(DataCollector collector, QueryTree queryTree, boolean withWhereRun, boolean withOrderRun)
            throws ReportException, SQLException {
        // A negative current page signals a stopped rendering, and no statement is executed then.
        if (renderer.currentPage < 0) {
            throw ReportExceptionFactory.createReportException(ErrorCode.stopped, "Database.executeStatement");
        }
        String statementString = null;
        Datasource datasource = queryTree.getTableSource().getDatasource();
        Statement statement = null;

        try (Connection connection = datasource.getConnection()) {
            Database database = (Database)datasource.getDataFactory();
            SQLSelectBuilder selectBuilder = database.createSelectBuilder();
            selectBuilder.setWhereExecutedOnDB(withWhereRun);
            selectBuilder.setSortExecutedOnDB(withOrderRun);
            if (sqlStatements != null) {
                selectBuilder.setExecuteOnlyForGetDefaultSql(true);
            }
            selectBuilder.setRenderer(renderer);
            selectBuilder.setLeavePrompts(leavePrompts);
            selectBuilder.setJoins(queryTree.getJoins());
            selectBuilder.setTableSources(queryTree.getTableSources());
            selectBuilder.setCycleJoins(queryTree.getCycleJoins());
            statementString = selectBuilder.build();
            if (sqlStatements != null) {
                sqlStatements.add(statementString);
            } else {
                if (connection == null) {
                    if (datasource.getDataSourceConfiguration() == null) {
                        throw ReportExceptionFactory.createReportException(ErrorCode.dscNotDefined, datasource.getDataSourceConfigurationName());
                    }
                    throw new ReportException("No connection created for datasource: " + datasource, 0);
                }

                statement = connection.createStatement();
                StatementBinder.setFetchSizeForStatement(renderer, statement);
                ResultSet rsRaw = DatabaseUtils.executeQuery(statement, statementString, null);
                List<Field> selectedColumns = selectBuilder.getSelectedColumns();
                // Rows must still be compared in memory unless this run sorted on the database,
                // the builder reports full sorting, and the joins ran on the database.
                boolean needRowCompare = !withOrderRun || !selectBuilder.isFullySorted() || !selectBuilder.isJoinsExecutedOnDB();
                // This is read from the builder's state after build(), not taken from
                // withOrderRun.
                boolean needsSorting = !selectBuilder.isSortExecutedOnDB();
                ((JoinDataCollector)collector).addJoinedData(queryTree.getTableSources(),
                        new TableData(rsRaw),
                        selectedColumns,
                        selectBuilder.getSortOrder(), needsSorting, needRowCompare, null);
            }
        } catch (Throwable e) {
            throw wrapException(e, statementString);
        } finally {
            try {
                // With a buffer row source the statement stays open. Closing a JDBC Statement also
                // closes its current ResultSet, which was handed to the collector.
                if (statement != null && !StatementBinder.isBufferRowSourceUsed(renderer)) {
                    statement.close();
                }
            } catch (Throwable e2) {
                // ignore this error
            }
        }
    }

    private ReportException wrapException(Throwable e, String statementString) {
        Throwable orig = e;
        boolean showError = true;
        // Error code -154 still yields an exception, but nothing is written to the engine's error
        // message.
        if (e instanceof ReportException && ((ReportException)e).getErrorCode() == -154) {
            showError = false;
        }
        // Each chained SQLException message is appended to the engine's error message. The loop
        // leaves e as the first non-SQLException in the chain, or null, and that value becomes the
        // cause below.
        while (e instanceof SQLException) {
            // append the messages of all chained SQL exceptions
            e = ((SQLException)e).getNextException();
            if (e != null) {
                BaseUtils.printStackTrace(e);
                renderer.getEngine().setErrorMsg(renderer.getEngine().getErrorMsg() +e.getMessage());
            }
        }

        // A StopException propagates unchanged instead of being converted to a ReportException.
        if (e instanceof StopException) {
            throw (StopException)e;
        }

        // The message is recorded unless the error is fatal and the report is set to ignore
        // errors.
        if (showError && (!isFatalError(orig) || !renderer.getReportData().isErrorIgnored())) {
            BaseUtils.printStackTrace(orig);
            renderer.getEngine().setErrorMsg(ReportStartup.getErrorMessage(orig));
            renderer.getEngine().setErrorMsg(
                    renderer.getEngine().getErrorMsg() + " (for the associated SQL statement: " + statementString + " ). ");
        }
        ReportException finalExcption;
        // A ReportException passes through unchanged. Anything else becomes an executeStatement
        // error carrying the original message and the SQL text.
        if (!(e instanceof ReportException)) {
            finalExcption = ReportExceptionFactory.createReportExceptionWithCause(e, ErrorCode.executeStatement,
                    new Object[] {ReportStartup.getErrorMessage(orig), statementString});
        } else {
            finalExcption = (ReportException)e;
        }
        return finalExcption;
    }

    /**
     * @param collector the collector to add the fetched tables
     * @param groups list of all groups
     * @throws SQLException database error
     * @throws ReportException general report exception
     * @param whereExecutedOnDB true if Selection Formula should be executed in DB
     */
    private void fetchGroups(DataCollector collector, List<FetchGroup> groups, boolean whereExecutedOnDB) throws ReportException, SQLException {
        // In SQL-only mode the group statements are collected and nothing is executed.
        if (sqlStatements != null) {
            for (int i = 0; i < groups.size(); i++) {
                FetchGroup group = groups.get(i);
                sqlStatements.add(group.getSql(leavePrompts, whereExecutedOnDB));
            }
            return;
        }

        List<Field> allColumns = new ArrayList();
        for (int i = 0; i < groups.size(); i++) {
            FetchGroup group = groups.get(i);
            try {
                TableData table = group.getTableData(whereExecutedOnDB);
                List<Field> columns = group.getFields(table.getData());
                DatabaseFieldList listSource = group.getListSource();
                allColumns.addAll(columns);
                collector.addJoinedData(group.tableSources, table, columns, true, true, true, listSource);
            } catch (StopException e) {
                // Stopping while reading a group is reported as the row limit error.
                throw ReportExceptionFactory.createReportExceptionWithCause(e, ErrorCode.rowLimit, new Object[0]);
            }
        }
    }

    /**
     * @param collector the collection to add the groups
     * @param queryNode the node to add
     * @param group the required fields of the current {@link FetchGroup}
     * @param whereExecutedOnDB flag if the SF is executed on the DB
     * @param cycleJoins joins that are required to get from group entries to not group entries or the other way around
     * @throws ReportException general report exception
     * @throws SQLException database error
     */
    private void collectGroups(ArrayList<FetchGroup> collector, QueryNode queryNode, FetchGroup group, boolean whereExecutedOnDB, java.util.Set<Join> cycleJoins) throws ReportException, SQLException {
        TableSource ts = queryNode.getTableSource();
        FetchGroup newGroup = null;

        DatabaseConfiguration sqlSettings = ts.getDatasource().getDataFactory().getConfiguration();
        // A node may join its parent's statement only if joins can be expressed, either by WHERE
        // on the database or by SQL-92 syntax. Its table source must also not be of type 2 or 3.
        boolean useGroup = (whereExecutedOnDB || sqlSettings.isUseSQL92syntax()) && ts.getType() != 3
                && ts.getType() != 2;
        Join join = queryNode.getJoin();
        // A node starts its own group if it cannot be merged, has no parent group, or has no join
        // to its parent.
        if (!useGroup || group == null || join == null) {
            newGroup = new FetchGroup(renderer, ts, cycleJoins);
            collector.add(newGroup);
        } else {
            // join the table into the parent group
            group.joins.add(join);
            group.tableSources.add(ts);
            // Clearing tableSource switches the group from reading one table through the data
            // factory to building a joined statement.
            group.tableSource = null;
            newGroup = group;
        }

        for (QueryNode child : queryNode.getChildren()) {
            // Children of a node that cannot be merged start from a null group and never join it.
            if (!useGroup) {
                collectGroups(collector, child, null, whereExecutedOnDB, cycleJoins);
            } else {
                collectGroups(collector, child, newGroup, whereExecutedOnDB, cycleJoins);
            }
        }
    }

    /**
     * Check if this is a fatal error.
     *
     * @param exception the exception to check
     * @return true, if this is message can not be ignored
     */
    private static boolean isFatalError(Throwable exception) {
        if (exception instanceof FormulaException) {
            return true;
        }
        if (exception instanceof SelectionFormulaException) {
            return true;
        } else if (exception instanceof ReportException) {
            ReportException re = (ReportException)exception;
            // Report errors with codes from ExitWithoutLoop through FeatureForbidden are fatal.
            if (re.getErrorCode() >= ErrorCode.ExitWithoutLoop.getErrorCodeNumber() && re.getErrorCode() <= ErrorCode.FeatureForbidden.getErrorCodeNumber()) {
                return true;
            }
            // An executeStatement wrapper is judged by its cause.
            if (re.getErrorCode() == ErrorCode.executeStatement.getErrorCodeNumber()) {
                if (re.getCause() instanceof SelectionFormulaException) {
                    return true;
                }
                return isFatalError(re.getCause());
            }
        }
        return false;
    }

    /**
     * Helper class to store retrieved variables of a group.
     */
    private class FetchGroup {

        private List<Join> joins = new ArrayList<>();
        private TableSource tableSource = null;
        private String sqlText = null;
        private List<Field> selectedColumns = null;
        private FieldRegistry renderer;
        private List<TableSource> tableSources = new ArrayList<>();
        private java.util.Set<Join> cycleJoins;

        /**
         * Create a fetch group with a single plain tablesouece.
         *
         * @param r the renderer
         * @param ts SingleTableSource
         * @param cycleJoins joins that are required to get from group entries to not group entries or the other way around
         */
        FetchGroup(FieldRegistry r, TableSource ts, java.util.Set<Join> cycleJoins) {
            renderer = r;
            tableSource = ts;
            this.cycleJoins = cycleJoins;
            tableSources.add(ts);
        }

        TableData getTableData(boolean whereExecutedOnDB) throws SQLException, ReportException {
            if (tableSource != null) {
                return tableSource.getDatasource().getDataFactory().getTableSourceData(tableSource);
            }
            // The SQL is built once, and later calls reuse it whatever whereExecutedOnDB is.
            if (sqlText == null) {
                sqlText = buildSql(whereExecutedOnDB);
            }

            DatabaseTables r = renderer.getDatabaseTables();
            // A merged group always holds at least one join, since tableSource is only cleared
            // when a join is added. Its connection comes from the first join's source alias.
            TableSource ts = r.getTablesource(joins.get(0).getSourceAlias());
            Datasource datasource = ts.getDatasource();
            try (Connection con = datasource.getConnection()) {
                Statement st = con.createStatement();
                if (BaseUtils.isInfo()) {
                    BaseUtils.info(sqlText);
                }
                ResultSet data = DatabaseUtils.executeQuery(st, sqlText, null);
                return new TableData(data);
            } catch (Throwable e) {
                throw wrapException(e, sqlText);
            }
        }

        /**
         * Build sql statement for this fetch group.
         *
         * @param whereExecutedOnDB flag if the selection formula is executed on the database
         * @return the generated SQL
         * @throws SQLException if SQL error in db occur.
         * @throws ReportException if report exception create building statement.
         */
        private String buildSql(boolean whereExecutedOnDB) throws SQLException, ReportException {
            Join join = joins.get(0);
            Database database = join.getSourceTableSource().getDatasource().getDatabase();
            SQLSelectBuilder selectBuilder = database.createSelectBuilder();
            selectBuilder.setRenderer(renderer.getDatabaseTables().getRenderer());
            selectBuilder.setJoins(joins);
            selectBuilder.setTableSources(tableSources);
            selectBuilder.setCycleJoins(cycleJoins);
            String sql = selectBuilder.build();
            // This is stored as a side effect. getFields returns these columns for merged groups,
            // so buildSql must run first, as getTableData ensures.
            selectedColumns = selectBuilder.getSelectedColumns();
            return sql;
        }

        /**
         * @param leavePrompts flag
         * @param onDBExecution if true, select formula should execute on database
         * @return a string describing the statement
         * @throws ReportException general report exception
         * @throws SQLException database error
         */
        String getSql(boolean leavePrompts, boolean onDBExecution) throws ReportException, SQLException {
            if (tableSource != null) {
                return tableSource.getDefaultSql(leavePrompts);
            }
            return buildSql(onDBExecution);
        }

        List<Field> getFields(ResultSet data) throws SQLException, ReportException {
            if (tableSource != null) {
                return tableSource.getColumnsFromResultSet(null, data).asList();
            }
            return selectedColumns;
        }

        @Nullable
        private DatabaseFieldList getListSource() throws ReportException {
            // Only single-table groups whose type is not 1 supply a list source.
            if (tableSource != null && tableSource.getType() != 1) {
                return tableSource.getColumnsFromJoins(null, false);
            }
            return null;
        }
    }
}
