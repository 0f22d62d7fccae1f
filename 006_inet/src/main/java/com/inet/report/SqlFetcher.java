/*
 * Builds SQL for each join tree of a fetch forest and either records the statement text or runs it
 * and passes the result sets to a data collector. fetchData sets per-call state (datasource
 * configuration, optimization flag, selection-formula flag and, when no collector is given, a
 * fresh statement list) and decides whether WHERE and ORDER BY should be tried. fetchWithOptions
 * then handles each tree: when every node passes the type check it runs one combined statement
 * through executeStatement, otherwise it splits the tree into SqlJoinGroup instances and fetches
 * each group separately. Non-fatal failures are retried with WHERE or ORDER BY dropped, and
 * wrapFetchException turns failures into ReportExceptions and writes the error text into the
 * engine.
 */
package com.inet.report;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.lib.util.StringFunctions;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.database.DatabaseUtils;
import com.inet.report.database.TableData;
import com.inet.report.database.fetch.DataCollector;
import com.inet.report.database.fetch.FetchForest;
import com.inet.report.database.fetch.JoinRootTree;
import com.inet.report.database.fetch.JoinTree;
import com.inet.report.database.fetch.JoinedDataCollector;
import com.inet.report.database.fetch.ReportExceptionWrapper;
import com.inet.report.formula.FormulaException;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.list.FieldList;
import com.inet.report.rowsource.RowLimitException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * This class fetches the data from the database with SQL statements. For datasources that supports WHERE and ORDER BY a faster query is generated.
 */
public class SqlFetcher
{
    /** if set to true, the data is fetched without WHERE clause if the statement with it fails {@link ConfigKey#ONERROR_EXECUTESQL_WITHOUTSF} */
    private static final ConfigValue<Boolean> onErrorExecuteSql = new ConfigValue<Boolean>( ConfigKey.ONERROR_EXECUTESQL_WITHOUTSF );

    /**
     * Supplies the database tables, selection formula, groups, sort spec, stop state and engine
     * used for error messages; it is also passed to each SqlJoinGroup as its GroupContainer.
     */
    private AbstractReportEngine<?> reportContext;
    /**
     * Reset to true on each fetchData call; false when the configuration allows neither SQL92
     * syntax nor a WHERE clause, and then no tree is fetched as a single statement.
     */
    private boolean sqlOptimized;
    /**
     * Passed to the SqlBuilder in executeStatement and to getSqlText in statement-only mode.
     */
    private boolean useLiteralValues;
    /**
     * Set on every fetchData call; when the datasource has no configuration, a new one is created
     * from the configuration name.
     */
    private DataSourceConfiguration dataSourceConfig;
    /**
     * A non-null list switches the fetcher into statement-only mode: SQL is appended here instead
     * of being executed.
     */
    private List<String> sqlStatements;
    /**
     * Decides, with the config value, whether a run that dropped WHERE is allowed at all.
     */
    private boolean hasSelectionFormula;

    /**
     * @param context {@link AbstractReportEngine} context of the calling database object.
     */
    public SqlFetcher( final AbstractReportEngine<?> context )
    {
        reportContext = context;
    }

    /**
     * Set usage of Literal values.
     *
     * @param literalValues true to use literal values
     */
    public void setUseLiteralValues( boolean literalValues )
    {
        this.useLiteralValues = literalValues;
    }

    /**
     * Get all created SQL statements without executing them.
     *
     * @param root {@link FetchForest} current forest.
     * @return list with the SQL statements
     * @throws ReportException on errors
     */
    public List<String> getSqlStatements( FetchForest root ) throws ReportException
    {
        // A null collector makes fetchData create a new list, so the statements built for every
        // tree are collected without touching any result set.
        fetchData( root, null );
        return sqlStatements;
    }

    /**
     * Fetch the data from the database.
     *
     * @param root {@link FetchForest} current forest
     * @param dataCollector {@link DataCollector} used as a callback to send the data to the report engine
     * @throws ReportException on errors
     */
    public void fetchData( FetchForest root, DataCollector dataCollector ) throws ReportException
    {
        // Used here only to read the filter conditions.
        final DatabaseTables rt = reportContext.getDatabaseTables();
        if( dataCollector == null )
        {
            sqlStatements = new ArrayList<String>();
        }
        sqlOptimized = true;
        dataSourceConfig = root.getDatasource().getDataSourceConfiguration();
        if( dataSourceConfig == null )
        {
            dataSourceConfig = new DataSourceConfiguration( root.getDatasource().getDataSourceConfigurationName(), 0 );
        }
        // Example: SQL92 false and WHERE false gives false; if either one is enabled, the
        // optimized path stays possible.
        if( !dataSourceConfig.isUseSQL92syntax() && !dataSourceConfig.isUseWhereClause() )
        {
            sqlOptimized = false;
        }

        // does this report have a selection formula?
        FormulaField selectionFormula = reportContext.getSelectionFormula();
        // A selection formula counts only if its text is not empty or the forest's formula cache
        // holds formulas.
        hasSelectionFormula = selectionFormula != null && ( !selectionFormula.isEmpty() || root.getFormulaCache().hasFormulas() );
        // Example: two filter conditions, SQL92 enabled and no selection formula gives false,
        // because the filters only force WHERE when SQL92 syntax is off; the config must also
        // allow WHERE and filtering must not be ignored.
        boolean tryWithWhereClause = ( hasSelectionFormula || ( rt.getFilterConditions() != null && rt.getFilterConditions().size() > 0 && !dataSourceConfig.isUseSQL92syntax() ) )
                && dataSourceConfig.isUseWhereClause() && !reportContext.getReportProperties().isIgnoreFiltering();
        // ORDER BY is wanted only when the report has groups or a sort spec, the configuration
        // allows it and the forest is not partial.
        boolean tryWithOrderBy = ( ( reportContext.groups != null && reportContext.groups.length != 0 ) || reportContext.sortSpec != null ) && dataSourceConfig.isUseOrderBy() && !root.isPartial();
        try
        {
            fetchWithOptions( root, dataCollector, tryWithWhereClause, tryWithOrderBy );
        }
        catch( SQLException e )
        {
            // SQL errors that escape the retry loop are wrapped so callers only see
            // ReportException.
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * Processes each tree in turn; a failure that cannot be retried on one tree aborts the
     * remaining trees.
     */
    private void fetchWithOptions( FetchForest root, DataCollector dataCollector, boolean tryWithWhereClause, boolean tryWithOrderBy ) throws ReportException, SQLException
    {
        for( JoinRootTree tree : root.getTrees() )
        {
            boolean singleStatement;
            try
            {
                // a single statement is possible only if all table sources are SQL table sources
                singleStatement = sqlOptimized && tree.visitResult( new JoinTree.JoinResultVisitor()
                {
                    // Starts TRUE and can only be switched to FALSE, so one node of another type
                    // is enough to rule out a single statement.
                    private Boolean singleStatementFlag = Boolean.TRUE;

                    @Override
                    public void visit( JoinTree node )
                    {
                        try
                        {
                            // Type 1 is the same type that SqlJoinGroup.isDirectSource treats as a
                            // direct source.
                            if( node.getTableSource().getType() != 1 )
                            {
                                singleStatementFlag = Boolean.FALSE;
                            }
                        }
                        catch( ReportException e )
                        {
                            // visit cannot throw the checked ReportException, so it is carried out
                            // in the wrapper and unwrapped below.
                            ReportExceptionWrapper.rethrow( e );
                        }
                    }

                    public Boolean isSingleStatement()
                    {
                        return singleStatementFlag;
                    }

                    @Override
                    public Object getResult()
                    {
                        // Returned as a Boolean; the caller unboxes it with booleanValue.
                        return isSingleStatement();
                    }
                } ).booleanValue();
            }
            catch( ReportExceptionWrapper e )
            {
                // Restores the original ReportException that a node raised during the visit.
                throw e.getReportException();
            }

            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "SQLFetcher singleStatement:" + singleStatement + "  tryWithOrderBy:" + tryWithOrderBy + "  tryWithWhereClause:" + tryWithWhereClause );
            }
            // try to fetch the data without Where Clause?
            Exception lastException = null;
            // Read once per tree; when true, WHERE is dropped first even when ORDER BY could still
            // be dropped.
            boolean onErrorExecuteSqlWithoutSF = ( Boolean )onErrorExecuteSql.get();
            // ORDER BY is only tried on the single-statement path; join groups never request it.
            boolean localTryWithOrderBy = tryWithOrderBy && singleStatement;
            boolean localTryWithWhereClause = tryWithWhereClause;
            // Trace with WHERE and ORDER BY wanted and the config false: fail, drop ORDER BY and
            // keep WHERE; fail, drop WHERE; with a selection formula the next pass throws
            // CouldNotFetchDataWithoutWhere. With the config true the attempts run WHERE+ORDER,
            // ORDER only, WHERE only, then neither.
            while( true ) // this loop is run only the first time without exceptions, or up to three times with exceptions
            {
                // This fires only after WHERE was tried and then dropped.
                if( tryWithWhereClause && !localTryWithWhereClause && hasSelectionFormula && !onErrorExecuteSqlWithoutSF )
                {
                    // this is the last try without WhereClause and the data could not be read without WhereClause
                    throw ReportExceptionFactory.createReportExceptionWithCause( lastException, ReportErrorCode.CouldNotFetchDataWithoutWhere );
                }

                try
                {
                    // Example: single statement possible, but SQL92 is off, WHERE was dropped and
                    // the tree has children, so the join-group path is used instead.
                    if( singleStatement && ( dataSourceConfig.isUseSQL92syntax() || localTryWithWhereClause || !tree.hasChildren() ) )
                    {
                        // execute the single statement only, if there is only one statement
                        executeStatement( dataCollector, tree, localTryWithWhereClause, localTryWithOrderBy );
                    }
                    else
                    {
                        // execute the statement for each join group
                        ArrayList<SqlJoinGroup> joinGroups = new ArrayList<SqlJoinGroup>();
                        // The group list is rebuilt on every pass, so SQL cached in a group always
                        // matches the current WHERE flag.
                        collectJoinGroups( joinGroups, tree, null, localTryWithWhereClause, tree.getCycleJoins() );

                        // run one statement for each group
                        addJoinedTables( dataCollector, joinGroups, localTryWithWhereClause );
                    }
                    // Leaves the retry loop after the first pass that completes without an
                    // exception.
                    break;
                }
                catch( SQLException | ReportException e )
                {
                    // Every failed attempt is logged in debug mode, including ones that are
                    // retried.
                    if( BaseUtils.isDebug() )
                    {
                        BaseUtils.debug( "SQLFetcher " + e.toString() );
                    }
                    // fatal exceptions are rethrown immediately, for other exceptions we retry with and without WhereClause
                    if( isFatalError( e ) )
                    {
                        //the exception indicates a fatal error, abort
                        throw e;
                    }
                    // Kept as the cause for CouldNotFetchDataWithoutWhere if the next pass is
                    // refused.
                    lastException = e;
                    // WHERE is dropped first when the config allows it or when there is no ORDER
                    // BY left to drop.
                    if( localTryWithWhereClause && ( onErrorExecuteSqlWithoutSF || !localTryWithOrderBy ) )
                    {
                        // continue without where clause
                        localTryWithWhereClause = false;
                    }
                    else if( localTryWithOrderBy )
                    {
                        // continue without order by and with where clause
                        localTryWithOrderBy = false;
                        // WHERE is restored because only ORDER BY is being removed on this pass.
                        localTryWithWhereClause = tryWithWhereClause;
                    }
                    else
                    {
                        // Nothing is left to drop, so the last failure is passed on.
                        throw e;
                    }
                }
            }
        }
    }

    /**
     * Builds one SQL statement for the whole tree and either records it or runs it and passes the
     * result to the collector, which must then be a JoinedDataCollector.
     */
    private void executeStatement( DataCollector dataCollector, JoinRootTree root, boolean withWhereClause, boolean withOrderBy ) throws ReportException, SQLException
    {
        // A negative stop state means the engine was stopped, so no query is sent.
        if( reportContext.stopState < 0 )
        {
            throw ReportExceptionFactory.createReportException( ReportErrorCode.stopped, "Database.executeStatement" );
        }
        String sql = null;
        Datasource datasource = root.getTableSource().getDatasource();
        Statement stmt = null;
        // The connection is closed by try-with-resources even in statement-only mode; a null
        // connection is skipped by the close and rejected below.
        try( Connection connection = datasource.getConnection() )
        {
            SqlBuilder queryStatement = ( ( Database )datasource.getDataFactory() ).createSqlBuilder();
            queryStatement.setWithWhereClause( withWhereClause );
            queryStatement.setWithOrderBy( withOrderBy );
            if( sqlStatements != null )
            {
                // Lets the builder know the SQL will only be collected, not executed.
                queryStatement.setStatementsOnly( true );
            }
            queryStatement.setReportContext( reportContext );
            queryStatement.setUseLiteralValues( useLiteralValues );
            queryStatement.setJoins( root.getJoins() );
            queryStatement.setTables( root.getTables() );
            queryStatement.setCycleJoins( root.getCycleJoins() );
            sql = queryStatement.createSql();
            if( sqlStatements != null )
            {
                sqlStatements.add( sql );
                // Statement-only mode ends here, before any statement is created.
                return;
            }
            ResultSet rs;
            if( connection != null )
            {
                stmt = connection.createStatement();
                // Applied before execution so the driver uses a third of the row buffer size when
                // the buffered row source is enabled.
                BufferRowSourceHelper.applyFetchSize( reportContext, stmt );
                rs = DatabaseUtils.executeQuery( stmt, sql, null );
            }
            else
            {
                if( datasource.getDataSourceConfiguration() == null )
                {
                    // A missing configuration gets its own error code, naming the configuration.
                    throw ReportExceptionFactory.createReportException( ReportErrorCode.dscNotDefined, datasource.getDataSourceConfigurationName() );
                }
                throw new ReportException( "No connection created for datasource: " + datasource, 0 );
            }

            // pass the fields and the data to the data collector
            List<Field> selectedFields = queryStatement.getSelectedFields();
            // check if Order By was used
            boolean isSorted = !withOrderBy || !queryStatement.isOrderByUsed() || !queryStatement.isOrderByComplete();
            // check if the DISTINCT option was set
            boolean isUnique = !queryStatement.isDistinctSet();

            // Any other collector type fails with a ClassCastException, which the catch below
            // wraps.
            JoinedDataCollector dataCollectorEx = ( JoinedDataCollector )dataCollector;
            // Passes a null list source, unlike the join-group path, which passes one for
            // non-direct sources.
            dataCollectorEx.addJoinedData( root.getTables(), new TableData( rs ), selectedFields, queryStatement.isFullData(), isUnique, isSorted, null );
        }
        catch( Throwable e )
        {
            // Also wraps the ReportExceptions thrown above; wrapping adds the SQL text to the
            // engine's error message.
            throw wrapFetchException( e, sql );
        }
        finally
        {
            try
            {
                // close the statement if the buffered row source is not used
                if( stmt != null && !BufferRowSourceHelper.isBufferRowSourceEnabled( reportContext ) )
                {
                    // With the buffered row source enabled the statement stays open, since
                    // BufferRowSource is created with a statement that it uses for closing
                    // resources.
                    stmt.close();
                }
            }
            catch( Throwable e )
            {
                // ignore exception
            }
        }
    }

    /**
     * Error code -154 suppresses the stack trace and the error message, and a ReportException is
     * returned unchanged.
     */
    private ReportException wrapFetchException( Throwable e, String sql )
    {
        boolean printStackTrace = true;
        Throwable throwable = e;
        if( e instanceof ReportException && ( ( ReportException )e ).getErrorCode() == -154 )
        {
            printStackTrace = false;
        }
        // Prints each chained SQLException and appends its message to the engine error; afterwards
        // e is null for a pure SQL chain, which forces the else branch below.
        while( e instanceof SQLException )
        {
            e = ( ( SQLException )e ).getNextException();
            if( e != null )
            {
                BaseUtils.printStackTrace( e );
                reportContext.getEngine().setErrorMsg( reportContext.getEngine().getErrorMsg() + e.getMessage() );
            }
        }
        if( e instanceof RowLimitException )
        {
            // A row limit exception is thrown unchanged instead of being returned as a wrapped
            // ReportException.
            throw( RowLimitException )e;
        }
        // The stack trace and message are skipped only for fatal errors when the data engine
        // ignores fatal errors.
        if( printStackTrace && ( !isFatalError( throwable ) || !reportContext.getDataEngine().isIgnoreFatalErrors() ) )
        {
            BaseUtils.printStackTrace( throwable );
            reportContext.getEngine().setErrorMsg( StringFunctions.getUserFriendlyErrorMessage( throwable ) );
            // Appends the failing SQL to the friendly message just set, replacing any text
            // appended earlier.
            reportContext.getEngine().setErrorMsg( reportContext.getEngine().getErrorMsg() + " (for the associated SQL statement: " + sql + " ). " );
        }
        if( e instanceof ReportException )
        {
            return ( ReportException )e;
        }
        else
        {
            // set the ReportException
            Object[] params = new Object[]{StringFunctions.getUserFriendlyErrorMessage( throwable ), sql};
            // The friendly message and the SQL become the parameters of the executeStatement error
            // code, which isFatalError inspects through its cause.
            return ReportExceptionFactory.createReportExceptionWithCause( throwable, ReportErrorCode.executeStatement, params );
        }
    }

    /**
     * Runs one fetch per join group; each call to the collector says the data is full, unique and
     * sorted.
     */
    private void addJoinedTables( DataCollector dataCollector, List<SqlJoinGroup> joinGroups, boolean tryWithWhereClause ) throws ReportException, SQLException
    {
        if( sqlStatements != null )
        {
            for( int i = 0 ; i < joinGroups.size() ; i++ )
            {
                SqlJoinGroup joinGroup = joinGroups.get( i );
                // In statement-only mode only the SQL text is built and nothing is executed.
                sqlStatements.add( joinGroup.getSqlText( useLiteralValues, tryWithWhereClause ) );
            }
            return;
        }
        List<Field> allFields = new ArrayList<Field>();
        for( int i = 0 ; i < joinGroups.size() ; i++ )
        {
            SqlJoinGroup joinGroup = joinGroups.get( i );
            try
            {
                // Must run before readFields, because building the SQL of a direct group is what
                // fills its result fields.
                TableData tableData = joinGroup.fetchTableData( tryWithWhereClause );
                List<Field> allTableFields = joinGroup.readFields( tableData.getData() );
                // Null for direct groups, non-null for other table sources.
                FieldList unsortedListSource = joinGroup.createListSource();
                allFields.addAll( allTableFields );
                dataCollector.addJoinedData( joinGroup.tableSources, tableData, allTableFields, true, true, true, unsortedListSource );
            }
            catch( RowLimitException e )
            {
                // translate the row limit exception to a ReportException
                throw ReportExceptionFactory.createReportExceptionWithCause( e, ReportErrorCode.rowLimit );
            }
        }
    }

    /**
     * Walks the tree depth first and merges each node into its parent's group unless the node must
     * start a group of its own.
     */
    private void collectJoinGroups( ArrayList<SqlJoinGroup> groups, JoinTree node, SqlJoinGroup currentGroup, boolean tryWithWhereClause, Set<Join> cycleJoins )
            throws ReportException, SQLException
    {
        TableSource tableSource = node.getTableSource();
        SqlJoinGroup createdGroup = null;

        DatabaseConfiguration dbConfiguration = tableSource.getDatasource().getDataFactory().getConfiguration();
        // A node starts a new group when WHERE is not tried and SQL92 is off, or when its table
        // source is of type 2 or 3.
        boolean newGroup = ( !tryWithWhereClause && !dbConfiguration.isUseSQL92syntax() ) || tableSource.getType() == 3
                || tableSource.getType() == 2;
        Join join = node.getJoin();
        // A node can join its parent's group only when it has a join to that parent.
        if( !newGroup && currentGroup != null && join != null )
        {
            // add to current group
            currentGroup.joins.add( join );
            currentGroup.tableSources.add( tableSource );
            // A null table source marks the group as merged, so SQL is built from the first join's
            // source table.
            currentGroup.tableSource = null;
            createdGroup = currentGroup;
        }
        else
        {
            // create a new group
            createdGroup = new SqlJoinGroup( reportContext, tableSource, cycleJoins );
            groups.add( createdGroup );
        }

        for( JoinTree child : node.getChildren() )
        {
            // Children of a node that started its own group are passed no group, so each child
            // starts another group; otherwise they may merge into the created group.
            if( newGroup )
            {
                collectJoinGroups( groups, child, null, tryWithWhereClause, cycleJoins );
            }
            else
            {
                collectJoinGroups( groups, child, createdGroup, tryWithWhereClause, cycleJoins );
            }
        }
    }

    /**
     * Fatal errors stop the retry loop at once; a wrapped executeStatement error is fatal when its
     * cause is, which is checked recursively until a cause is null.
     */
    private static boolean isFatalError( Throwable t )
    {
        // Since && binds tighter than ||, the last line applies only to executeStatement errors.
        return t instanceof FormulaException //
                || t instanceof SelectionFormulaException //
                || t instanceof ReportException && ( ( ReportException )t ).getErrorCode() >= ReportErrorCode.ExitWithoutLoop.getErrorCodeNumber() && ( ( ReportException )t ).getErrorCode() <= ReportErrorCode.FeatureForbidden.getErrorCodeNumber() //
                || t instanceof ReportException && ( ( ReportException )t ).getErrorCode() == ReportErrorCode.executeStatement.getErrorCodeNumber()//
                && ( ( ( ReportException )t ).getCause() instanceof SelectionFormulaException || isFatalError( ( ( ReportException )t ).getCause() ) );
    }

    /**
     * A group of joined tables whose data is fetched together.
     */
    private class SqlJoinGroup
    {

        /**
         * Joins added as child nodes merge into this group; empty for a group created from a
         * single table.
         */
        private List<Join> joins;
        /**
         * The single table source; set to null once a joined table is merged in.
         */
        private TableSource tableSource;
        /**
         * Built once per group and reused, so the WHERE flag of the first fetch is the one that
         * applies.
         */
        private String sqlQuery;
        /**
         * Filled only by buildSql, so it stays null for a direct group until SQL has been built.
         */
        private List<Field> resultFields;
        /**
         * Receives the engine context, from which buildSql gets the report context through its
         * database tables.
         */
        private GroupContainer reportData;
        /**
         * Holds every table source in the group, starting with the one from the constructor.
         */
        private List<TableSource> tableSources;
        /**
         * The tree's cycle joins, passed on to the SqlBuilder.
         */
        private Set<Join> joinSet;

        SqlJoinGroup( GroupContainer reportData, TableSource tableSource, Set<Join> joinSet )
        {
            joins = new ArrayList<Join>();
            this.tableSource = null;
            sqlQuery = null;
            resultFields = null;

            this.reportData = reportData;
            this.tableSource = tableSource;
            this.joinSet = joinSet;

            tableSources = new ArrayList<TableSource>();
            tableSources.add( tableSource );
        }

        /**
         * Direct groups run their own SQL on the datasource connection; other groups read data
         * through their datasource's data factory.
         */
        TableData fetchTableData( boolean tryWithWhereClause ) throws SQLException, ReportException
        {
            if( isDirectSource() )
            {
                if( sqlQuery == null )
                {
                    sqlQuery = buildSql( false, tryWithWhereClause );
                }

                // A merged group has no single table source, so the first join's source table
                // provides the datasource.
                Datasource ds = ( tableSource != null ? tableSource : joins.get( 0 ).getSourceTableSource() ).getDatasource();
                try( Connection conn = ds.getConnection() )
                {
                    Statement stmt = conn.createStatement();
                    if( BaseUtils.isInfo() )
                    {
                        // Each group's SQL is logged at info level before it runs.
                        BaseUtils.info( sqlQuery );
                    }
                    return new TableData( DatabaseUtils.executeQuery( stmt, sqlQuery, null ) );
                }
                catch( Throwable t )
                {
                    // Fetch errors are wrapped the same way as single statements, with the group's
                    // SQL.
                    throw wrapFetchException( t, sqlQuery );
                }
            }
            else
            {
                return tableSource.getDatasource().getDataFactory().getTableSourceData( tableSource );
            }
        }

        /**
         * Also stores the builder's selected fields, which readFields returns for direct groups.
         */
        private String buildSql( boolean useLiteralValues, boolean withWhereClause ) throws SQLException, ReportException
        {
            TableSource ts = tableSource != null ? tableSource : joins.get( 0 ).getSourceTableSource();
            Database db = ( Database )ts.getDatasource().getDataFactory();
            SqlBuilder qb = db.createSqlBuilder();
            qb.setReportContext( reportData.getDatabaseTables().getReportContext() );
            qb.setJoins( joins );
            qb.setTables( tableSources );
            qb.setCycleJoins( joinSet );
            qb.setWithWhereClause( withWhereClause );
            qb.setUseLiteralValues( useLiteralValues );
            String sql = qb.createSql();
            resultFields = qb.getSelectedFields();
            return sql;
        }

        /**
         * Non-direct sources give their own SQL, and the WHERE flag is not used for them.
         */
        String getSqlText( boolean useLiteralValues, boolean withWhereClause ) throws ReportException, SQLException
        {
            if( !isDirectSource() )
            {
                return tableSource.getSql( useLiteralValues );
            }
            else
            {
                return buildSql( useLiteralValues, withWhereClause );
            }
        }

        /**
         * Non-direct sources take their columns from the result set; direct sources use the fields
         * from buildSql.
         */
        List<Field> readFields( ResultSet resultSet ) throws SQLException, ReportException
        {
            if( !isDirectSource() )
            {
                return tableSource.readColumns( null, resultSet ).asList();
            }
            else
            {
                return resultFields;
            }
        }

        /**
         * Null for direct sources, which is what the collector receives for them.
         */
        @Nullable
        private FieldList createListSource() throws ReportException
        {
            if( !isDirectSource() )
            {
                return tableSource.getFieldList( null, false );
            }
            return null;
        }

        private boolean isDirectSource() throws ReportException
        {
            // True for merged groups as well as type 1 sources.
            return tableSource == null || tableSource.getType() == 1;
        }
    }
}
