package com.inet.report.database.fetch;

import com.inet.report.BaseUtils;
import com.inet.report.DatabaseTables;
import com.inet.report.Datasource;
import com.inet.report.ReportException;
import com.inet.report.SummaryFieldUtils;
import com.inet.report.AbstractReportEngine;
import com.inet.report.DataResult;
import com.inet.report.SqlFetcher;
import com.inet.report.SqlBuilder;
import com.inet.report.database.DatabaseUtils;
import com.inet.report.database.JdbcData;
import com.inet.report.rowsource.RowSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fetch data from databases and data factories.
 */
public class DataFetcher {

    /**
     * Passed to the SQL builders as their literal-values setting.
     */
    private boolean useJdbc;

    private boolean filterDisabled;

    private FormulaCache formulaCache = new FormulaCache();

    private AbstractReportEngine<?> report;

    /**
     * New instance.
     * 
     * @param report the report to retrieve data for
     */
    public DataFetcher( AbstractReportEngine<?> report ) {
        this.report = report;
    }

    /**
     * Use JDBC driver.
     * 
     * @param useJdbc true if JDBC driver should be used
     * @return this instance for chaining
     */
    public DataFetcher setUseJdbc( boolean useJdbc ) {
        this.useJdbc = useJdbc;
        return this;
    }

    /**
     * Disable the filtering of the collected data.
     * 
     * @param filterDisabled true to disable filters.
     */
    public void setFilterDisabled( boolean filterDisabled ) {
        this.filterDisabled = filterDisabled;
    }

    /**
     * Fetch the data for a report.
     * 
     * @throws ReportException when fetching error occurs
     */
    public void fetchData2() throws ReportException {
        DatabaseTables tables = report.getDatabaseTables();
        JoinRootTree masterTree = JoinRootTree.buildForest( tables, SummaryFieldUtils.includeAllTables( report ) );

        // No table is used, so an empty row source serves as both the row source and the base row
        // source.
        if( masterTree == null ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "DataFetcher no tables" );
            }
            DataResult dataEngine = report.getDataEngine();
            com.inet.report.rowsource.EmptyRowSource rowSource = new com.inet.report.rowsource.EmptyRowSource();
            dataEngine.setRowSource( rowSource );
            dataEngine.setBaseRowSource( rowSource );
            return;
        }

        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "DataFetcher Master Tree:\n" + masterTree.describe() );
        }

        // One collector serves all datasources. Each data factory delivers its partial forest into
        // it.
        JoinedDataCollector joinedDataIterator = new JoinedDataCollector( report.getDataEngine(), masterTree );
        joinedDataIterator.setFilterDisabled( filterDisabled );
        // Datasources come in the order of the report tables. When the Core datasource is first,
        // it is the only one returned.
        for( Datasource datasource : masterTree.getDatasources( tables ) ) {
            FetchForest forest = masterTree.buildPartialForest( datasource, formulaCache );
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "DataFetcher Partial Forest for " + datasource + ":\n" + forest.describeForest() );
            }
            datasource.getDataFactory().fetchData( report.getEngine(), forest, joinedDataIterator );
        }

        // final join
        for( int i = masterTree.getChildren().size(); i > 0; i-- ) {
            joinedDataIterator.joinFeasibleTrees();
        }
        report.getRenderQueue().dataFetched( report.getDataInfo() );

        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "DataFetcher Master Tree after fetching:\n" + masterTree.describe() );
        }

        // getRowSource throws if the root still has unjoined children.
        RowSource rowSource = joinedDataIterator.getRowSource();
        if( rowSource == null ) {
            throw new IllegalStateException( "Joining failure. Data was not fully delivered by data factory: " + masterTree.getChildren() );
        }
        DataResult dataEngine = report.getDataEngine();
        dataEngine.setRowSource( rowSource );
        dataEngine.setBaseRowSource( rowSource );
        // After all joins, the root temp table describes the combined columns.
        dataEngine.setSelectedColumns( joinedDataIterator.getSelectedColumns() );
    }

    /**
     * Create a list of sql queries for the report execution.
     * 
     * @return the sql queries
     * @throws ReportException when creating the sql statements failed
     */
    public List<String> getSqlStatements() throws ReportException {
        DatabaseTables tables = report.getDatabaseTables();
        JoinRootTree masterTree = JoinRootTree.buildForest( tables, SummaryFieldUtils.includeAllTables( report ) );
        if( masterTree == null ) {
            return Collections.emptyList();
        }

        List<String> list = new ArrayList<String>();

        for( Datasource datasource : masterTree.getDatasources( tables ) ) {
            FetchForest forest = masterTree.buildPartialForest( datasource, formulaCache );

            // One entry is added per datasource without a JDBC driver. JDBC datasources may add
            // several statements.
            if( !DatabaseUtils.useJdbcDriver( datasource.getDataFactory() ) ) {
                // consume data sources with native data source
                list.add( "" );
            } else {
                SqlFetcher sqlFetcher = new SqlFetcher( report );
                sqlFetcher.setUseLiteralValues( useJdbc );
                list.addAll( sqlFetcher.getSqlStatements( forest ) );
            }
        }

        return list;
    }

    /**
     * Database utility method.
     * 
     * @param datasource the datasource
     * @return sql
     * @throws ReportException
     */
    public List<String> getDatasourceSql( Datasource datasource ) throws ReportException {
        DatabaseTables tables = report.getDatabaseTables();
        // Unlike getSqlStatements, this includes all tables, not only the used ones.
        JoinRootTree masterTree = JoinRootTree.buildForest( tables, true );
        if( masterTree == null ) {
            return Collections.emptyList();
        }

        FetchForest forest = masterTree.buildPartialForest( datasource, formulaCache );

        if( !DatabaseUtils.useJdbcDriver( datasource.getDataFactory() ) ) {
            // consume data sources with native data source
            return Collections.emptyList();
        } else {
            SqlFetcher sqlFetcher = new SqlFetcher( report );
            sqlFetcher.setUseLiteralValues( useJdbc );
            return sqlFetcher.getSqlStatements( forest );
        }
    }

    /**
     * Generate SQL for a datasource for current report.
     * 
     * @param connection JDBC connection
     * @param ds datasource
     * @return return list of SQL statements
     * @throws ReportException when SQL generation problem occurred
     * @throws SQLException
     */
    public List<String> getSqlForDatasource( JdbcData connection, Datasource ds ) throws ReportException, SQLException {
        JoinRootTree masterTree = JoinRootTree.buildForest( report.getDatabaseTables(), SummaryFieldUtils.includeAllTables( report ) );
        if( masterTree == null ) {
            return Collections.emptyList();
        }

        FetchForest forest = masterTree.buildPartialForest( ds, formulaCache );

        ArrayList<String> arrayList = new ArrayList<String>();
        // One statement per connected tree of the datasource's partial forest.
        for( JoinRootTree tree : forest.getTrees() ) {
            arrayList.add( buildSql( connection, tree ) );
        }
        return arrayList;
    }

    /**
     * Generate a simple sql builder for the assigned report.
     * 
     * @param connection the JDBC connection
     * @param ds the datasource
     * @return SqlBuilder when a SQL statements for this datasource could created. This does not take filter and other
     *         configuration in account or partial trees.
     * @throws ReportException
     * @throws SQLException
     */
    public SqlBuilder createSqlGenerator( JdbcData connection, Datasource ds ) throws ReportException, SQLException {
        DatabaseTables tables = report.getDatabaseTables();
        // All tables are included. The builder covers exactly one datasource and one tree, so
        // anything more is rejected.
        JoinRootTree masterTree = JoinRootTree.buildForest( tables, true );
        if( masterTree == null ) {
            throw new ReportException( "No tables in current configuration", 0 );
        }
        List<Datasource> dst = masterTree.getDatasources( report.getDatabaseTables() );
        if( dst.size() != 1 ) {
            throw new ReportException( "Multiple datasources are not supported", 0 );
        }
        FetchForest forrest = masterTree.buildPartialForest( ds, formulaCache );
        List<JoinRootTree> trees = forrest.getTrees();
        if( trees.size() != 1 ) {
            throw new ReportException( "Multiple SQL queries are not supported", 0 );
        }
        JoinRootTree tree = trees.get( 0 );

        SqlBuilder builder = new SqlBuilder( connection.getConfiguration(), connection.getSqlSyntax(), formulaCache );
        builder.setReport( report );
        builder.setUseLiteralValues( useJdbc );
        // Calculated columns and the record filter are turned off, so the builder emits a plain
        // full select.
        builder.setColumnsWithCalculation( false );
        builder.setRecordFilter( false );
        builder.setFullSelect( true );

        //this tree is all have same datasource
        builder.setJoins( tree.getJoins() );
        builder.setTables( tree.getTables() );
        builder.setCycleJoins( tree.getCycleJoins() );
        return builder;
    }

    /**
     * Builds the SQL, relaxing its options after each failure: calculation and filter, then filter
     * only, then calculation only, then neither. If all four attempts fail, the last exception is
     * rethrown.
     */
    private String buildSql( JdbcData data, JoinRootTree tree ) throws ReportException, SQLException {
        boolean colWithCalculation = true;
        boolean recordFilter = true;

        while( true ) {
            try {
                SqlBuilder builder = new SqlBuilder( data.getConfiguration(), data.getSqlSyntax(), formulaCache );
                builder.setColumnsWithCalculation( colWithCalculation );
                builder.setRecordFilter( recordFilter );
                builder.setFullSelect( true );
                builder.setReport( report );
                builder.setUseLiteralValues( useJdbc );
                builder.setJoins( tree.getJoins() );
                builder.setTables( tree.getTables() );
                builder.setCycleJoins( tree.getCycleJoins() );
                return builder.buildSql();
            } catch( ReportException | SQLException e ) {
                // modify sql generation in the next try
                if( colWithCalculation ) {
                    colWithCalculation = false;
                    continue;
                }
                if( recordFilter ) {
                    recordFilter = false;
                    // Calculated columns are tried again, now without the record filter.
                    colWithCalculation = true;
                    continue;
                }
                throw e;
            }
        }
    }

    /**
     * Count all joined tables.
     * 
     * @return count
     * @throws ReportException 
     */
    public int countJoinedTables() throws ReportException {
        // Only used tables are counted, including single-table trees that have no join.
        JoinRootTree masterTree = JoinRootTree.buildForest( report.getDatabaseTables(), false );
        if( masterTree == null ) {
            return 0;
        }
        return masterTree.getTables().size();
    }

}
