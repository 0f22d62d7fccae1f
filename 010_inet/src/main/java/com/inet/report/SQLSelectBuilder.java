package com.inet.report;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigValue;
import com.inet.lib.list.IntList;
import com.inet.lib.list.StringList;
import com.inet.config.ConfigKey;
import com.inet.report.database.fetch.FormulaASTCache;
import com.inet.report.database.sql.PromptPlaceholderReplacer;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FieldFilter;
import com.inet.report.formula.FormulaEngine;
import com.inet.report.formula.ToSQLResult;
import com.inet.report.formula.debug.DefaultDebugger;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.list.DatabaseFieldList;
import com.inet.report.rowsource.RowFilter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * This class builds the select statement for the report.
 */

@InternalApi
public class SQLSelectBuilder
{
    private static final ConfigValue<Boolean> onErrorExecuteSql = new ConfigValue<>(
                                               ConfigKey.ONERROR_EXECUTESQL_WITHOUTSF );


    private DatabaseConfiguration dbConfiguration;

    private FormulaASTCache formulaCache;

    private SqlSyntax sqlSyntax;

    private PromptPlaceholderReplacer placeholderReplacer;

    private List<Field> selectedColumns = new ArrayList<Field>();

    private boolean sortExecutedOnDB;

    private boolean whereExecutedOnDB;

    private DatabaseTables.ExecutionState executionState = DatabaseTables.ExecutionState.full;

    private boolean joinsExecutedOnDB = true;

    // flag to create statement only when getting sql query
    private boolean executeOnlyForGetDefaultSql;

    private ReportRenderer< ? > renderer;

    private List<Join> joins;

    private List<TableSource> tableSources;

    private Set<Join> cycleJoins;

    private boolean leavePrompts;

    /**
     * Creates a SQLSelectBuilder.
     *
     * @param dbConfiguration Database configuration
     * @param sqlSyntax SQL syntax to use
     * @param formulaASTCache Formula AST cache
     */
    public SQLSelectBuilder( DatabaseConfiguration dbConfiguration, SqlSyntax sqlSyntax, FormulaASTCache formulaASTCache )
    {
        this.dbConfiguration = dbConfiguration;
        this.sqlSyntax = sqlSyntax;
        this.formulaCache = formulaASTCache;
        this.placeholderReplacer = new PromptPlaceholderReplacer( sqlSyntax );
    }

    public void setWhereExecutedOnDB( boolean doWhereClause )
    {
        // The database where clause is used only if the caller asks for it and the configuration
        // allows WHERE clauses.
        this.whereExecutedOnDB = doWhereClause && dbConfiguration.isUseWhereClause();
    }

    public void setSortExecutedOnDB( boolean executeSortOnDB )
    {
        // The database sort is used only if the caller asks for it and the configuration allows
        // ORDER BY; build() may switch it off later.
        this.sortExecutedOnDB = executeSortOnDB && dbConfiguration.isUseOrderBy();
    }

    /**
     * Returns true, if the sort is on db
     *
     * @return true, if sort on database
     */
    public boolean isSortExecutedOnDB()
    {
        return sortExecutedOnDB;
    }

    public void setJoins( List<Join> joins )
    {
        this.joins = joins;
    }

    public void setTableSources( List<TableSource> tableSources )
    {
        this.tableSources = tableSources;
    }

    public void setCycleJoins( Set<Join> cycles )
    {
        this.cycleJoins = cycles;
    }

    /**
     * Set the report renderer.
     *
     * @param renderer the renderer
     * @return this
     */
    public SQLSelectBuilder setRenderer( ReportRenderer< ? > renderer )
    {
        this.renderer = renderer;
        return this;
    }

    /**
     * Configures this builder to leave placeholders instead of replacing them
     * with actual values.
     *
     * @param escapeValues true, to leave the placeholders
     */
    public void setLeavePrompts( boolean escapeValues )
    {
        this.leavePrompts = escapeValues;
    }

    /**
     * Returns the list with all Fields which will be selected, in the order of the select statement.
     * <p>
     * The returned list depends on the usage and the filter at the SF.
     *
     * @return the selected columns
     */
    public List<Field> getSelectedColumns()
    {
        return selectedColumns;
    }

    /**
     * Returns true, if there is a database-Where clause and all records not considered from this WhereClause will NOT be passed to the report.
     *
     * @return true, if completed on db
     */
    boolean isWhereAppliedToDb()
    {
        // Both empty and full mean no filtering is left for the report.
        return whereExecutedOnDB && ( executionState == DatabaseTables.ExecutionState.empty || executionState == DatabaseTables.ExecutionState.full );
    }

    /**
     * Returns true, if the where clause must be evaluated (at least partly) in the report.
     *
     * @return true, if the where must be evaluated in the report
     */
    boolean isWhereLeftToReport()
    {
        return !whereExecutedOnDB || ( executionState == DatabaseTables.ExecutionState.partial || executionState == DatabaseTables.ExecutionState.cannot );
    }

    /**
     * Returns true, if at least a part of the where clause is executed on the database.
     *
     * @return true, if where is at least partly executed on db
     */
    boolean isWherePartlyOnDb()
    {
        return whereExecutedOnDB && ( executionState == DatabaseTables.ExecutionState.partial || executionState == DatabaseTables.ExecutionState.full );
    }

    /**
     * Set the execution state if the where clause should be executed on the db.
     *
     * @param executionState The execution state of the where clause.
     */
    private void setExecutionState( DatabaseTables.ExecutionState executionState )
    {
        this.executionState = executionState;
    }

    /**
     * Returns true, if the join are executed on the database.
     *
     * @return true, if the joins will be executed on the database.
     */
    public boolean isJoinsExecutedOnDB()
    {
        return joinsExecutedOnDB;
    }

    /**
     * Flag to create the statement only for getting the default SQL query.
     *
     * @param generateOnly should create statement only
     */
    public void setExecuteOnlyForGetDefaultSql( boolean generateOnly )
    {
        executeOnlyForGetDefaultSql = generateOnly;
    }

    /**
     * Creates the SQL statement to select the needed fields of the report from the database.
     *
     * @return return the new select statement as an SQL statement
     * @throws ReportException if values are invalid or the type of data are unknown
     * @throws SQLException if a problem with the SQL database server is occurred
     */
    public String build() throws ReportException, SQLException
    {
        DatabaseTables tables = renderer.getDatabaseTables();
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug("SQLSelectBuilder defaultSQL=" + executeOnlyForGetDefaultSql + " whereExecutedOnDB=" + whereExecutedOnDB
            + " sortExecutedOnDB=" + sortExecutedOnDB); //$NON-NLS-1$
            renderer.getDebugContext().printDebugInfo();
        }

        FieldFilter ff = new FieldFilter( tableSources );
        // If any sort field is rejected by the field filter or has a sort value of 16 or more, the
        // ORDER BY is dropped completely. The same threshold is used for alphanumeric sorting in
        // appendOrderByClause.
        if( sortExecutedOnDB && renderer.sortFields != null )
            for( SortField sf : renderer.sortFields )
                if( !ff.accepts( sf ) || sf.getSort() >= 16 )
                {
                    sortExecutedOnDB = false;
                    break;
                }

        selectedColumns.clear();

        // disable birst functions
        GroupedRowSource rs = renderer.getRowSource();
        // Birst mode is switched off while the statement is built and put back at the end. It is
        // not restored if an exception leaves this method early.
        boolean birstReadOnlyMode = rs.isBirstEnabled();
        rs.setBirstEnabled( false );
        // create where clause
        StringList queryFields = new StringList();
        // Any existing row filter is cleared before the where clause is rebuilt, so no filter from
        // an earlier build stays in effect.
        rs.setRowFilter( (RowFilter)null );
        StringBuilder whereClause = new StringBuilder();
        try
        {
            appendWhereClause( whereClause, ff );
        }
        catch( ReportException exception )
        {
            // When the configuration allows running SQL without the selection formula, a failure
            // gets its own error code, -153. Only the cause is carried over to the new exception,
            // not its stack trace.
            if( onErrorExecuteSql.get().booleanValue() )
            {
                // change error code to specific one, not reuse any other code
                ReportException re = new ReportException(exception.getMessage(), -153);
                re.initCause( exception.getCause() );
                throw re;
            }
            throw exception;
        }
        // The join conditions must be merged after the selection formula has been turned into the
        // where text, because the merge puts them in front of that text.
        appendJoinConditionsToWhere( tables, whereClause );

        StringBuilder select = new StringBuilder();
        select.append( "SELECT " ); //$NON-NLS-1$
        boolean isDistinct = renderer.getReportProperties().isDistinct();
        if( isDistinct )
        {
            select.append( "DISTINCT " ); //$NON-NLS-1$
        }

        boolean commaNeeded = false; // started with column no comma
        // add columns
        for( TableSource tableSource : tableSources )
        {
            DatabaseFieldList list = tableSource.getColumnsFromJoins( joins, false );
            for( int i = 0; i < list.size(); i++ )
            {
                DatabaseField column = list.fieldAt( i );

                // When sorting on the database and not using DISTINCT, unused columns can be
                // skipped. DISTINCT must see every column, because leaving one out would change
                // which rows count as duplicates.
                if( sortExecutedOnDB && !isDistinct && !column.isUsed() ) // for
                                                                          // distinct
                                                                          // we
                                                                          // need
                                                                          // all
                                                                          // fields
                {
                    continue;
                }
                // The selection formula is looked up before the isEmpty check is made on it.
                if( whereExecutedOnDB && Database.isUsedBy( column, renderer.getRecordSelectionFormula() ) && renderer.getRecordSelectionFormula().isEmpty() )
                {
                    continue;
                }

                String sourceName = sqlSyntax.convertIdentifier( column.getTableSource().getDatasource(), column.name );
                if( commaNeeded )
                {
                    select.append( ',' );
                }
                commaNeeded = true;
                selectedColumns.add( column );
                select.append( sourceName );
                queryFields.addElement( sourceName );
            }
        }
        commaNeeded = appendSqlFieldColumns( false, select, commaNeeded );
        // If no column was written, " 1 " is selected so the statement stays valid SQL.
        if( !commaNeeded )
        {
            select.append( " 1 " ); //$NON-NLS-1$
        }
        // from clause
        appendFromClause( tables, select );

        // join where
        if( whereClause.length() > 0 )
        {
            select.append( " WHERE " ); //$NON-NLS-1$
            select.append( whereClause );
        }

        // order by clause
        if( sortExecutedOnDB )
        {
            try
            {
                appendOrderByClause( select, tables );
            }
            catch( ReportException exception )
            {
                // Failures while building the ORDER BY are reported under code -154 so they can be
                // told apart from where-clause failures.
                ReportException re = new ReportException(exception.getMessage(), -154);
                re.initCause( exception.getCause() );
                throw re;
            }
        }
        // enable birst
        rs.setBirstEnabled( birstReadOnlyMode );
        // When prompts are to be left, the placeholders stay in the returned text. Otherwise they
        // are replaced with the values of the renderer's fields.
        if( leavePrompts )
        {
            return select.toString();
        }
        return placeholderReplacer.replace( select.toString(), renderer.getFields() );
    }

    /**
     * Builds a SQL statement from predefined parts.
     * @param selectFields the select columns
     * @param where the where clause
     * @param groupBy the group by clause
     * @param orderBy the order by clause
     * @return the SQL statement
     * @throws ReportException if something went wrong
     */
    public String buildPredefined( String selectFields, @Nullable String where, @Nullable String groupBy, @Nullable String orderBy ) throws ReportException
    {
        StringBuilder select = new StringBuilder();
        select.append( "SELECT " );
        select.append( selectFields );
        DatabaseTables tables = renderer.getDatabaseTables();
        appendFromClause( tables, select );

        // join where
        if( where != null )
        {
            select.append( " WHERE " );
            select.append( where );
        }

        if( groupBy != null )
        {
            select.append( " GROUP BY " );
            select.append( groupBy );
        }

        if( orderBy != null )
        {
            select.append( " ORDER BY " );
            select.append( orderBy );
        }
        return select.toString();
    }

    /**
     * Build where clause to statement
     *
     * @param whereClause Statement builder to use
     * @param ff field filter for formula optimization
     * @throws ReportException If an error occurs
     */
    private void appendWhereClause( StringBuilder whereClause, FieldFilter ff ) throws ReportException
    {
        // create where clause
        if( whereExecutedOnDB )
        {
            DefaultDebugger debugger = renderer.getFormulaContext().getDebugger();
            FormulaField field = renderer.getRecordSelectionFormula();
            if( field != null && field.getFormula() != null && field.getFormula().trim().length() != 0 )
            {
                // When the debugger does not allow optimization, the formula's references are
                // rebuilt and the whole selection formula is evaluated in the report.
                if( debugger != null && !debugger.isOptimizeAllowed( field ) )
                {
                    setExecutionState( DatabaseTables.ExecutionState.cannot );
                    // remove Previous Tree
                    field.resetReferences();
                    field.setReferences();
                    // no optimization is allowed
                    return;
                }
                try
                {
                    String formula = FormulaField.getEffectiveFormula( field );
                    if( formula == null || formula.trim().length() <= 0 )
                    {
                        setExecutionState( DatabaseTables.ExecutionState.empty );
                    }
                    else
                    {
                        // The cached tree is removed before the engine is created and put back
                        // afterwards, so the optimization below works on a fresh tree.
                        formulaCache.remove( field );

                        FormulaEngine engine = renderer.getFormulaContext().createEngine( field, null, null );
                        if( executeOnlyForGetDefaultSql && !leavePrompts )
                        {
                            engine.setSqlOnly( true ); // notify that only the sql statement is needed
                        }
                        engine.setLeavePrompts( leavePrompts );
                        formulaCache.put( field );
                        engine.optimize();
                        // A formula that is constantly TRUE filters nothing, so no WHERE text is
                        // added and the execution state keeps its previous value.
                        if( engine.isConstant() && engine.eval() == Boolean.TRUE )
                        {
                            return;
                        }
                        ToSQLResult sqlResult = engine.toSQL( sqlSyntax, leavePrompts, true, ff );

                        // restore formula tree or we cannot use this field in
                        // any formula
                        Evaluable tree = field.getFormulaTree();
                        field.resetReferences();
                        field.setFormulaTree( tree );
                        ( (com.inet.report.formula.BaseFormulaEngine)engine ).cleanUp();

                        // if a part of the statement must executed at the
                        // database
                        if( sqlResult.hasDBpart() )
                        {
                            whereClause.append( sqlResult.getSqlResult() );
                            if( sqlResult.hasNonDBPart() )
                            {
                                // but because formula could not execute
                                // completely on db
                                setExecutionState( DatabaseTables.ExecutionState.partial );
                            }
                            else
                            {
                                // everything will be done on db
                                setExecutionState( DatabaseTables.ExecutionState.full );
                            }
                        }
                        else
                        {
                            // When no part can run on the database but some part cannot be
                            // converted, the first captured conversion error is thrown. It is then
                            // handled by the catch block below like any other failure.
                            if( sqlResult.hasNonDBPart() )
                            {
                                // throw the first exception captured during building
                                // the result statement
                                throw (ReportException)sqlResult.getPartExceptions().get( 0 );
                            }
                        }
                    }
                }
                catch( Throwable e )
                {
                    // set the execution state
                    setExecutionState( DatabaseTables.ExecutionState.cannot );
                    // If the configuration allows it, a failed conversion only logs a warning and
                    // the formula is evaluated in the report. Otherwise the error is rethrown, and
                    // anything that is not a ReportException is wrapped under code -150.
                    if( onErrorExecuteSql.get().booleanValue() )
                    {
                        if( BaseUtils.isWarning() )
                        {
                            BaseUtils.warning( "Could not optimize SF to run in the database. " + " Reason: " + e.getMessage() );
                        }

                        // debugInfo only in debugmode!
                        if( BaseUtils.isDebug() )
                        {
                            BaseUtils.debug( e );
                            renderer.getRowSource().setDebug( true );
                        }
                    }
                    else if( e instanceof ReportException )
                    {
                        throw (ReportException)e;
                    }
                    else
                    {
                        // in case of a non ReportException we wrap the
                        // exception into a ReportException
                        ReportException re = new ReportException(e.getMessage(), -150);
                        re.initCause( e );
                        throw re;
                    }
                }
                finally
                {
                    // remove restored tree if we only want the sql statement,
                    // not the tree
                    if( executeOnlyForGetDefaultSql )
                    {
                        field.setFormulaTree( null );
                    }
                }
            }
            else
            {
                setExecutionState( DatabaseTables.ExecutionState.empty );
            }

        }
        else
        {
            // do not evaluate formula
            formulaCache.remove( renderer.getRecordSelectionFormula() );
        }
    }

    /**
     * Appends the SQL expression fields as columns to the select clause.
     *
     * @param birstStatement If set all columns are added, otherwise only the used ones.
     * @param selectCommand Statement builder to use
     * @param commaNeeded Set to true if a comma is needed to separate the elements
     * @return true if comma is needed
     */
    private boolean appendSqlFieldColumns( boolean birstStatement, StringBuilder selectCommand, boolean commaNeeded )
    {
        SQLField[] sqlFields = renderer.sqlFields;
        if( sqlFields == null || sqlFields.length == 0 || tableSources.isEmpty() )
        {
            return commaNeeded;
        }
        Datasource datasource = tableSources.get( 0 ).getDatasource();
        for( int i = 0; i < sqlFields.length; i++ )
        {
            SQLField sqlField = sqlFields[i];
            if( sqlField.isUsed() || birstStatement )
            {
                // Only SQL expression fields from the datasource of the first table source are
                // selected. Each one is written as "(expression) alias name".
                if( sqlField.getDatasource() != datasource )
                {
                    continue;
                }
                // An SQL field used by the selection formula is left out when the whole where
                // clause runs on the database.
                if( Database.isUsedBy( sqlField, renderer.getRecordSelectionFormula() ) && isWhereAppliedToDb() )
                {
                    continue;
                }
                if( commaNeeded )
                {
                    selectCommand.append( ',' );
                }
                commaNeeded = true;
                selectedColumns.add( sqlField );
                selectCommand.append( '(' ).append( sqlField.expression ).append( ')' );
                selectCommand.append( ' ' ).append( dbConfiguration.getAliasToken() ).append( ' ' );
                selectCommand.append( sqlSyntax.convertIdentifier( sqlField.getDatasource(), sqlField.name ) );
            }
        }
        return commaNeeded;
    }

    private void appendFromClause( DatabaseTables tables, StringBuilder sql ) throws ReportException
    {
        StringBuilder select = new StringBuilder();
        HashSet<String> sources = new HashSet<String>();
        // find joins
        if( dbConfiguration.isUseSQL92syntax() )
        {
            // A copy is taken before tables used by joins are removed, so the list given to
            // setTableSources is not changed. From here on the field refers to the copy, which
            // later reads in build() will see.
            tableSources = new ArrayList<TableSource>( tableSources );
            for( int i = 0; i < joins.size(); i++ )
            {
                Join join = joins.get( i );
                appendJoin( join, select, tables, sources );
                tableSources.remove( join.getSourceTableSource() );
                tableSources.remove( join.getTargetTableSource() );
            }
        }
        // append all tables
        for( TableSource tableSource : tableSources )
        {
            if( select.length() > 0 )
            {
                select.append( ',' );
            }
            select.append( tableSource.getSourceName() ).append( ' ' ).append( tableSource.getAlias() );
        }

        sql.append( " FROM " ); //$NON-NLS-1$
        sql.append( select );
    }

    /**
     * Appends the ORDER BY clause for the groups and the sort fields.
     *
     * @param sql The sql string
     * @param tables The tables
     * @throws ReportException If an error occurs
     */
    private void appendOrderByClause( StringBuilder sql, DatabaseTables tables ) throws ReportException
    {
        boolean allowed = true;
        boolean containsSortFlippedGroups = false;
        boolean containsSortAlphaBetic = false;
        StringList fieldnames = new StringList();
        StringList orderByValues = new StringList();
        IntList directions = new IntList();
        int count = 0;

        GroupedRowSource rs = this.renderer.getRowSource();
        this.renderer.getRowSource().setReducedMode( true );
        try
        {
            // all groups
            for( int index = 0; index < renderer.getGroups().length; index++ )
            {
                Group group = renderer.getGroups()[index];
                Field field = group.getField();
                if( field != null )
                {
                    try
                    {
                        boolean ok = false;
                        // A field that already sorts an earlier group is skipped, unless it is a
                        // date group and some earlier group's section setting differs from this
                        // one. In that case only the date parts not yet present are added.
                        if( fieldnames.indexOf( field.name ) >= 0 )
                        {
                            if( group.isDate() )
                            {
                                for( int i = index - 1; i >= 0; --i )
                                {
                                    Group tempGroup = renderer.getGroups()[i];
                                    Field tempField = tempGroup.getField();
                                    if( tempField != null )
                                    {
                                        if( tempGroup.getSectionWillBePrinted() != group.getSectionWillBePrinted() )
                                        {
                                            ok = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            else
                            {
                                continue;
                            }
                        }

                        // no sorting on the database for fields of value type 8
                        // which are contained in the report's field list
                        if( field.getValueType() == 8
                                &&
                                containsFieldName( field.name ) )
                        {
                            sortExecutedOnDB = false;
                            allowed = false;
                            return;
                        }

                        String name;
                        boolean containsMaxCount = true;
                        if( group.isDate() )
                        {
                            if( renderer.isSpecifiedOrderGroup( index ) )
                            {
                                if( ok )
                                {
                                    // the field is already used by a group with another date section
                                    continue;
                                }
                                name = String.valueOf( rs.getFieldValue( true, field ) );
                            }
                            else
                            {
                                String result[] = getDateGroupExpressions( group );

                                // Append all date group sub-parts (year, month
                                // etc.)
                                StringBuilder orderByClauseFragment = new StringBuilder();
                                renderer.getRowSource().setReducedMode( false );
                                if( result != null && result.length > 0 )
                                {
                                    nextname: for( int i = 0; i < result.length; i++ )
                                    {
                                        String part = result[i];
                                        if( ok )
                                        {
                                            for( int j = 0; j < orderByValues.size(); j++ )
                                            {
                                                if( orderByValues.elementAt( j ).indexOf( part ) >= 0 )
                                                {
                                                    continue nextname;
                                                }
                                            }
                                        }
                                        if( orderByClauseFragment.length() > 0 )
                                        {
                                            orderByClauseFragment.append( ", " ); //$NON-NLS-1$
                                        }
                                        orderByClauseFragment.append( part );
                                        group.appendSortSuffix( orderByClauseFragment );
                                    }
                                    name = orderByClauseFragment.toString();
                                    // Date parts each get their own sort suffix from
                                    // appendSortSuffix, so the direction later recorded for them
                                    // is 0. That keeps " DESC" from being added a second time
                                    // after the whole fragment.
                                    containsMaxCount = false;
                                }
                                else
                                {
                                    name = field.name;
                                    // A date group whose section setting has no expressions falls
                                    // back to the raw field name and turns off database sorting.
                                    sortExecutedOnDB = false;
                                }
                            }
                        }
                        else
                        {
                            // A formula field that refers to no field has no column on the
                            // database to sort by, so it is skipped.
                            if( field instanceof FormulaField && ( (FormulaField)field ).getFieldReferenceCount( true ) == 0 )
                            {
                                continue;
                            }

                            if( field instanceof SQLField )
                            {
                                Datasource datasource = ( (SQLField)field ).getDatasource();
                                name = sqlSyntax.convertIdentifier( datasource, field.getName() );
                            }
                            else
                            {
                                name = String.valueOf( rs.getFieldValue( true, field ) );
                            }
                        }

                        // flipped and alphanumeric sort orders can not be done on the database
                        int sort;
                        if( group.getGroupDirectionFormula() != null )
                        {
                            renderer.getRowSource().setReducedMode( false ); // evaluate group...
                            sort = group.evaluateSortDirection();
                            renderer.getRowSource().setReducedMode( true );
                        }
                        else
                        {
                            sort = group.getSort();
                        }
                        // Sort values 2 and 5 and any value above 15 cannot be done by the
                        // database. The loop stops and this method falls back to sorting in the
                        // report, which is logged rather than thrown.
                        if( sort == 2 || sort == 5 )
                        {
                            containsSortFlippedGroups = true;
                            allowed = false;
                            break;
                        }
                        // constants for altnum. sorting > 15 = altnum sorting
                        if( sort > 15 )
                        {
                            containsSortAlphaBetic = true;
                            allowed = false;
                            break;
                        }

                        // Sorting
                        fieldnames.addElement( field.name );
                        if( containsMaxCount )
                        {
                            directions.addElement( sort );
                        }
                        else
                        {
                            directions.addElement( 0 );
                        }
                        orderByValues.addElement( name );
                    }
                    catch( Throwable e )
                    {
                        if( BaseUtils.isWarning() )
                        {
                            BaseUtils.warning( e.getMessage() );
                        }
                        allowed = false;
                        fieldnames.clear();
                        orderByValues.clear();
                        directions.clear();
                        // - ignore order setting.
                    }
                }
            }
        }
        finally
        {
            // leave the reduced mode
            this.renderer.getRowSource().setReducedMode( false );
        }
        // Append the ORDERBY Statements
        // append the sort fields
        SortField sortFields[] = renderer.sortFields;
        if( allowed && sortFields != null )
        {
            // SortField (lowest order of priority)
            for( SortField sortField : sortFields )
            {
                try
                {
                    // Sort fields whose name was already added for a group are skipped; a field
                    // listed twice would only repeat its column.
                    if( -1 == fieldnames.indexOf( sortField.name ) )
                    {
                        if( BaseUtils.isInfo() )
                        {
                            BaseUtils.info( "Evaluate sort formula." ); //$NON-NLS-1$
                        }
                        Object value;
                        Field field = sortField.getField();

                        renderer.getRowSource().setReducedMode( true );
                        try
                        {
                            if( field == null )
                            {
                                value = rs.getFieldByName( true, sortField.name );
                            }
                            else
                            {
                                value = rs.getFieldValue( true, field );
                            }
                        }
                        finally
                        {
                            renderer.getRowSource().setReducedMode( false );
                        }

                        int sort;
                        if( sortField.getSortDirectionFormula() != null )
                        {
                            sort = sortField.evaluateSortDirection();
                        }
                        else
                        {
                            sort = sortField.sortDirection;
                        }
                        // A sort field with direction 2 is left out of the ORDER BY but does not
                        // stop database sorting, unlike a group with the same value.
                        if( sort != 2 )
                        {
                            if( sort > 15 )
                            {
                                containsSortAlphaBetic = true;
                                allowed = false;
                                break;
                            }
                            // Available Sort field
                            String str = String.valueOf( value );
                            fieldnames.addElement( sortField.name );
                            orderByValues.addElement( str );
                            directions.addElement( sort );
                        }
                    }
                }
                catch( Throwable e )
                {
                    if( BaseUtils.isWarning() )
                    {
                        BaseUtils.warning( e );
                    }
                    allowed = false;
                    fieldnames.clear();
                    orderByValues.clear();
                    directions.clear();
                    // - ignore order setting.
                    break;
                }
            }
        }
        // With no flipped or alphanumeric order to explain the failure, it is treated as a real
        // error and an exception is thrown.
        if( !allowed )
        {
            this.sortExecutedOnDB = false;
            if( containsSortFlippedGroups )
            {
                BaseUtils.info( "Creating ORDER BY was brocken because original sort order is used." ); //$NON-NLS-1$
            }
            else if( containsSortAlphaBetic )
            {
                BaseUtils.info( "Creating ORDER BY was brocken because alpha-numeric sort order is used." ); //$NON-NLS-1$
            }
            else
            {
                throw new ReportException( "Creating ORDER BY clause failed.", -100 ); //$NON-NLS-1$
            }
        }

        StringBuilder buffer = new StringBuilder();
        for( int i = 0; i < orderByValues.size(); i++ )
        {
            String name = orderByValues.elementAt( i );
            // Empty names are skipped without adding a separator, so the list never contains an
            // empty entry.
            if( name.length() == 0 )
            {
                continue;
            }

            // find direction
            int sort = directions.elementAt( i );

            if( count != 0 )
            {
                buffer.append( ", " ); //$NON-NLS-1$
            }
            buffer.append( name );
            count++;
            // Any direction other than 0 is written as " DESC".
            if( sort != 0 )
            {
                buffer.append( " DESC" ); //$NON-NLS-1$
            }
        }

        if( buffer.length() > 0 )
        {
            sql.append( " ORDER BY " ); //$NON-NLS-1$
            sql.append( buffer );
        }
    }

    /**
     * Get the sql expressions for the given group which represent the content of the group as unique ident.
     *
     * @param group the group for which the expressions should be retrieved
     * @return string array of expressions extracted from a date datatype field or
     *         <code>null</code> when no expression could be found
     */
    private String[] getDateGroupExpressions( Group group )
    {
        StringList result = new StringList( 6 );
        // A group that is not a date group gets an empty array. An unknown section setting or a
        // conversion error gives null, which the caller handles by falling back to the field name.
        if( !group.isDate() )
        {
            return new String[0];
        }
        Field field = group.getField();
        try
        {
            switch( group.getSectionWillBePrinted() )
            {
                case 0:
                    result.addElement( sqlSyntax.toSQL92( "YEAR", field ) ); //$NON-NLS-1$
                    result.addElement( sqlSyntax.toSQL92( "MONTH", field ) ); //$NON-NLS-1$
                    result.addElement( sqlSyntax.toSQL92( "DAYOFMONTH", field ) ); //$NON-NLS-1$
                    break;
                case 3:
                    result.addElement( sqlSyntax.toSQL92( "YEAR", field ) ); //$NON-NLS-1$
                    result.addElement( sqlSyntax.toSQL92( "MONTH", field ) ); //$NON-NLS-1$
                    // Section 3 splits the day of month into parts: day*4/63 truncated gives 0 for
                    // days 1–15 and 1 for days 16–31. For example, day 16 gives 64/63 = 1.01,
                    // which truncates to 1.
                    result.addElement( sqlSyntax.convertToInt( "(" + sqlSyntax.toSQL92( "DAYOFMONTH", field ) + " * 4) / 63.0" ) ); //$NON-NLS-1$ //$NON-NLS-2$
                    break;
                case 4:
                    result.addElement( sqlSyntax.toSQL92( "YEAR", field ) ); //$NON-NLS-1$
                    result.addElement( sqlSyntax.toSQL92( "MONTH", field ) ); //$NON-NLS-1$
                    break;
                case 5:
                    result.addElement( sqlSyntax.toSQL92( "YEAR", field ) ); //$NON-NLS-1$
                    // Section 5 works out the quarter index as (month-1)/3 truncated. For example,
                    // month 4 gives 1 and month 12 gives 3.
                    result.addElement( sqlSyntax.convertToInt( "(" + sqlSyntax.toSQL92( "MONTH", field ) + " - 1) / 3.0" ) ); //$NON-NLS-1$ //$NON-NLS-2$
                    break;
                case 6:
                    result.addElement( sqlSyntax.toSQL92( "YEAR", field ) ); //$NON-NLS-1$
                    // Section 6 works out month/7 truncated, which gives 0 for months 1–6 and 1
                    // for months 7–12.
                    result.addElement( sqlSyntax.convertToInt( sqlSyntax.toSQL92( "MONTH", field ) + " / 7.0" ) ); //$NON-NLS-1$ //$NON-NLS-2$
                    break;
                case 7:
                    result.addElement( sqlSyntax.toSQL92( "YEAR", field ) ); //$NON-NLS-1$
                    break;
                case 8:
                    result.addElement( sqlSyntax.toSQL92( "YEAR", field ) ); //$NON-NLS-1$
                    result.addElement( sqlSyntax.toSQL92( "MONTH", field ) ); //$NON-NLS-1$
                    result.addElement( sqlSyntax.toSQL92( "DAYOFMONTH", field ) ); //$NON-NLS-1$
                    result.addElement( sqlSyntax.toSQL92( "HOUR", field ) ); //$NON-NLS-1$
                    result.addElement( sqlSyntax.toSQL92( "MINUTE", field ) ); //$NON-NLS-1$
                    result.addElement( sqlSyntax.toSQL92( "SECOND", field ) ); //$NON-NLS-1$
                    break;
                case 9:
                    result.addElement( sqlSyntax.toSQL92( "YEAR", field ) ); //$NON-NLS-1$
                    result.addElement( sqlSyntax.toSQL92( "MONTH", field ) ); //$NON-NLS-1$
                    result.addElement( sqlSyntax.toSQL92( "DAYOFMONTH", field ) ); //$NON-NLS-1$
                    result.addElement( sqlSyntax.toSQL92( "HOUR", field ) ); //$NON-NLS-1$
                    result.addElement( sqlSyntax.toSQL92( "MINUTE", field ) ); //$NON-NLS-1$
                    break;
                case 10:
                    result.addElement( sqlSyntax.toSQL92( "YEAR", field ) ); //$NON-NLS-1$
                    result.addElement( sqlSyntax.toSQL92( "MONTH", field ) ); //$NON-NLS-1$
                    result.addElement( sqlSyntax.toSQL92( "DAYOFMONTH", field ) ); //$NON-NLS-1$
                    result.addElement( sqlSyntax.toSQL92( "HOUR", field ) ); //$NON-NLS-1$
                    break;
                case 11:
                    result.addElement( sqlSyntax.toSQL92( "YEAR", field ) ); //$NON-NLS-1$
                    result.addElement( sqlSyntax.toSQL92( "MONTH", field ) ); //$NON-NLS-1$
                    result.addElement( sqlSyntax.toSQL92( "DAYOFMONTH", field ) ); //$NON-NLS-1$
                    // Section 11 works out hour/12 truncated, which gives 0 before noon and 1 from
                    // noon on.
                    result.addElement( sqlSyntax.convertToInt( sqlSyntax.toSQL92( "HOUR", field ) + " / 12.0" ) ); //$NON-NLS-1$ //$NON-NLS-2$
                    break;
                default:
                    return null;
            }
        }
        catch( ReportException e )
        {
            return null;
        }
        return result.toArray();
    }

    /**
     * Returns true, if field name is contained in report's field list
     *
     * @param fieldName
     *            Database field name to check
     * @return true if the name is contained
     */
    private boolean containsFieldName( String fieldName )
    {
        if( fieldName == null || renderer.reportFields == null )
        {
            return false;
        }
        for( int i = 0; i < renderer.reportFields.length; i++ )
        {
            if( fieldName.equals( renderer.reportFields[i].name ) )
            {
                return true;
            }
        }
        return false;
    }

    private void appendJoin( Join join, StringBuilder joins, DatabaseTables tables, Set<String> sources ) throws ReportException
    {
        // Every join after the first wraps the text built so far: one bracket is inserted at the
        // front and the closing one is appended, so the joins nest from the left. With SQL92 these
        // are round brackets; otherwise they are braces.
        if( joins.length() != 0 )
        {
            joins.append( dbConfiguration.isUseParenthesiseForJoin() ? ( dbConfiguration.isUseSQL92syntax() ? " ) " : " } " ) : " " ); //$NON-NLS-1$ //$NON-NLS-2$
            joins.insert( 0, dbConfiguration.isUseParenthesiseForJoin() ? ( dbConfiguration.isUseSQL92syntax() ? " ( " : " { " ) : " " ); //$NON-NLS-1$ //$NON-NLS-2$
        }
        else
        {
            // Only the first join writes its source table and alias. Each later join is attached
            // to the text built so far and adds only its target table.
            joins.append( resolveTableName( tables, join.getSourceAlias() ) );
            joins.append( " " ).append( join.getSourceAlias() ); //$NON-NLS-1$
            sources.add( join.getSourceAlias() );
        }
        switch( join.getJoinType() )
        {
            case 21:
                joins.append( " INNER JOIN " ); //$NON-NLS-1$
                break;
            case 22:
                joins.append( " RIGHT OUTER JOIN " ); //$NON-NLS-1$
                break;
            case 23:
                joins.append( " LEFT OUTER JOIN " ); //$NON-NLS-1$
                break;
            case 24:
                joins.append( " FULL OUTER JOIN " ); //$NON-NLS-1$
                break;
            default:
                String[] parts = new String[3];
                parts[0] = String.valueOf( join.getJoinType() );
                parts[1] = join.getSourceAlias();
                parts[2] = join.getTargetAlias();
                throw ReportExceptionFactory.createReportException( ErrorCode.UnknownJoin, parts );
        }
        joins.append( join.getTargetTableSource().getSourceName() );
        joins.append( ' ' ).append( join.getTargetAlias() );
        sources.add( join.getTargetAlias() );

        // A join with no target condition columns gets no ON clause.
        for( int i = 0; i < join.getConditionTargetColumns().length; i++ )
        {
            if( i == 0 )
            {
                joins.append( " ON " ); //$NON-NLS-1$
            }
            else
            {
                joins.append( " AND " ); //$NON-NLS-1$
            }

            appendJoinCondition( join, i, joins, tables );

            // A cycle join is added as extra AND conditions once both of its aliases are in the
            // FROM text. It is then removed from the shared cycleJoins set, so it is emitted at
            // most once, and the set passed to setCycleJoins is changed in place.
            if( cycleJoins != null )
            {
                for( Iterator<Join> iter = cycleJoins.iterator(); iter.hasNext(); )
                {
                    Join cycle = iter.next();
                    if( sources.contains( cycle.getSourceAlias() ) && sources.contains( cycle.getTargetAlias() ) )
                    {
                        for( int k = 0; k < cycle.getConditionTargetColumns().length; k++ )
                        {
                            joins.append( " AND " ); //$NON-NLS-1$
                            appendJoinCondition( cycle, k, joins, tables );
                        }
                        iter.remove();
                    }
                }
            }
        }
    }

    private void appendJoinCondition( Join join, int i, StringBuilder buffer, DatabaseTables tables ) throws ReportException
    {
        buffer.append( join.getSourceAlias() );
        buffer.append( '.' );
        buffer.append( sqlSyntax.convertIdentifier( join.getSourceTableSource().getDatasource(), join.getConditionSourceColumn( i ) ) );

        // In the default branch the error parts hold the join type rather than the link type that
        // was rejected.
        switch( join.getConditionLinkType( i ) )
        {
            case 1:
                buffer.append( '=' );
                break;
            case 2:
                buffer.append( '>' );
                break;
            case 3:
                buffer.append( ">=" ); //$NON-NLS-1$
                break;
            case 4:
                buffer.append( '<' );
                break;
            case 5:
                buffer.append( "<=" ); //$NON-NLS-1$
                break;
            case 6:
                buffer.append( "<>" ); //$NON-NLS-1$
                break;
            default:
                String[] parts = new String[3];
                parts[0] = String.valueOf( join.getJoinType() );
                parts[1] = join.getSourceAlias();
                parts[2] = join.getTargetAlias();
                throw ReportExceptionFactory.createReportException( ErrorCode.UnknownJoin, parts );
        }
        buffer.append( join.getTargetAlias() );
        buffer.append( '.' );
        buffer.append( sqlSyntax.convertIdentifier( join.getTargetTableSource().getDatasource(), join.getConditionTargetColumn( i ) ) );
    }

    private String resolveTableName( DatabaseTables tables, String alias ) throws ReportException
    {
        TableSource tableSource = tables.getTablesource( alias );
        String sourceName = tableSource.getSourceName();
        return sourceName;
    }

    /**
     * Creating the joins and put the conditions to the where clause for Database who cannot handle the JOIN in the from clause.
     *
     * @param tables the DatabaseTables
     * @param whereClause the StringBuilder with the where clause
     * @throws ReportException if a join can not be expressed in the where clause
     */
    protected void appendJoinConditionsToWhere( DatabaseTables tables, StringBuilder whereClause ) throws ReportException
    {
        // With SQL92 syntax the joins are written into the FROM clause by appendFromClause, so
        // nothing is added to the where clause here and joinsExecutedOnDB keeps its value.
        if( dbConfiguration.isUseSQL92syntax() )
        {
            return;
        }
        // see if we should join
        if( !whereExecutedOnDB )
        {
            // set join executed flag false to indicate that we don't join at
            // all
            this.joinsExecutedOnDB = false;
            return;
        }
        // The initial capacity is only an estimate of about 40 characters per join on top of the
        // existing where clause; the builder still grows if that is exceeded.
        StringBuilder joinConditions = new StringBuilder( whereClause.length() + joins.size() * 40 );
        for( int i = 0; i < joins.size(); i++ )
        {
            Join join = joins.get( i );
            // Full outer joins have no form in the non-SQL92 WHERE-join syntax built below, so
            // they are rejected instead of being silently turned into an inner join.
            if( join.getJoinType() == 24 )
            {
                throw ReportExceptionFactory.createReportException( ErrorCode.DisabledFOJ );
            }
            if( joinConditions.length() != 0 )
            {
                joinConditions.append( " and " );
            }
            String fromCol[] = join.getConditionSourceColumns();
            String toCol[] = join.getConditionTargetColumns();
            Datasource datasource = join.getSourceTableSource().getDatasource();
            for( int k = 0; k < fromCol.length; k++ )
            {
                if( k != 0 )
                {
                    joinConditions.append( " and " ); //$NON-NLS-1$
                }
                joinConditions.append( join.getSourceAlias() );
                joinConditions.append( '.' );
                joinConditions.append( sqlSyntax.convertIdentifier( datasource, fromCol[k] ) );
                switch( join.getConditionLinkType( k ) )
                {
                    // For equality links the outer side is marked with '*' next to '=': join type
                    // 23 gives "a.x*=b.y" and join type 22 gives "a.x=*b.y"; other link types
                    // always produce a plain comparison, so the outer marker is lost for them.
                    case 1:
                        if( join.getJoinType() == 23 )
                        {
                            joinConditions.append( '*' );
                        }
                        joinConditions.append( '=' );
                        if( join.getJoinType() == 22 )
                        {
                            joinConditions.append( '*' );
                        }
                        break;
                    case 2:
                        joinConditions.append( '>' );
                        break;
                    case 3:
                        joinConditions.append( ">=" ); //$NON-NLS-1$
                        break;
                    case 4:
                        joinConditions.append( '<' );
                        break;
                    case 5:
                        joinConditions.append( "<=" ); //$NON-NLS-1$
                        break;
                    case 6:
                        joinConditions.append( "<>" ); //$NON-NLS-1$
                        break;
                    default:
                        String[] parts = new String[3];
                        parts[0] = String.valueOf( join.getJoinType() );
                        parts[1] = join.getSourceAlias();
                        parts[2] = join.getTargetAlias();
                        throw ReportExceptionFactory.createReportException( ErrorCode.UnknownJoin, parts );
                }
                joinConditions.append( join.getTargetAlias() );
                joinConditions.append( '.' );
                joinConditions.append( sqlSyntax.convertIdentifier( datasource, toCol[k] ) );
            }
        }

        // The join conditions go in front of the existing WHERE text, joined by " and ", and the
        // result replaces the builder's content. For example, a join condition "A.id=B.id" and a
        // where clause "x>1" become "A.id=B.id and x>1".
        if( whereClause.length() > 0 && joinConditions.length() > 0 )
        {
            joinConditions.append( " and " );
        }

        joinConditions.append( whereClause );
        whereClause.setLength( 0 );
        whereClause.append( joinConditions );
    }
}
