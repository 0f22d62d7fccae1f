package com.inet.adhoc.server.visualdb;

import com.inet.adhoc.base.i18n.ErrorCodes;
import com.inet.adhoc.base.i18n.Msg;
import com.inet.adhoc.base.model.DatabaseEntryPath;
import com.inet.adhoc.base.model.DatabaseVO;
import com.inet.adhoc.base.model.DatasourceVO;
import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.JoinListVO;
import com.inet.adhoc.base.model.JoinVO;
import com.inet.adhoc.base.model.Link;
import com.inet.adhoc.base.model.Parameter;
import com.inet.adhoc.base.model.PasswordData;
import com.inet.adhoc.base.model.RefreshResultVO;
import com.inet.adhoc.base.model.TableSourceVO;
import com.inet.adhoc.base.model.VOList;
import com.inet.adhoc.io.RequiresPasswordException;
import com.inet.adhoc.server.database.DatabaseFactory;
import com.inet.adhoc.server.database.DatabaseObjectSource;
import com.inet.adhoc.server.database.DatabaseSession;
import com.inet.adhoc.server.database.NeedParametersException;
import com.inet.adhoc.server.handler.DatasourcePageHandler;
import com.inet.adhoc.server.handler.PageHandlerUtilities;
import com.inet.lib.list.StringList;
import com.inet.report.BaseUtils;
import com.inet.report.ColumnSelectionException;
import com.inet.report.DatabaseField;
import com.inet.report.DatabaseSqlServer;
import com.inet.report.DatabaseTables;
import com.inet.report.Datasource;
import com.inet.report.Engine;
import com.inet.report.EngineUtils;
import com.inet.report.Join;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.SQLField;
import com.inet.report.TableSource;
import com.inet.report.TableSourceUtils;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.i18n.ErrorCode;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Implementation of the interface {@link IVLCommand} for local database access.
 */
public class VLCommandImpl implements IVLCommand {

    private Engine engine;

    private final DatabaseFactory databaseFactory;

    private final PasswordData passwordData;

    private final List<String> temporaryConfigNames;

    /**
     * Create a new instance.
     *
     * @param engine The Engine to work with.
     * @param passwordData A list of all passwords for the current user.
     */
    public VLCommandImpl( Engine engine, PasswordData passwordData ) {
        if( passwordData == null ) {
            throw new IllegalArgumentException( "Parameter 'passwordHolder' is null." );
        }
        this.databaseFactory = new DatabaseFactory();
        this.engine = engine;
        this.passwordData = passwordData;

        this.temporaryConfigNames = saveTemporaryConfigurations( engine );
    }

    /**
     * Check and hold current temporary configurations from engine, this will eventually delete all extracted
     * configurations on {@link #clean()}
     *
     * @param engine {@link Engine} to use
     * @return list with of temporary configuration names
     */
    protected List<String> saveTemporaryConfigurations( Engine engine ) {
        // The list is built recursively over subreports. Only configurations not already
        // registered are saved with scope 4, so clean() removes only entries that this instance
        // added.
        List<String> temp = new ArrayList<>();
        try {
            for( int i = 0; i < engine.getDatabaseTables().getDatasourceCount(); i++ ) {
                Datasource ds = engine.getDatabaseTables().getDatasource( i );
                DataSourceConfiguration config = ds.getDataSourceConfiguration();
                if( config != null && !DataSourceConfigurationManager.exists( config.getConfigurationName() ) ) {
                    // save as temporary
                    DataSourceConfigurationManager.saveDataSourceConfiguration( config, 4 );
                    temp.add( config.getConfigurationName() );
                }
            }

            for( int i = 0; i < engine.getSubReportCount(); i++ ) {
                temp.addAll( saveTemporaryConfigurations( engine.getSubReport( i ) ) );
            }
        } catch( Exception e ) {
            // ignore
        }
        return temp;
    }

    /**
     * Remove all temporary entities such as configurations
     */
    public void clean() {
        // Removal uses the same scope 4 that was used when saving.
        for( String id : temporaryConfigNames ) {
            DataSourceConfigurationManager.removeDatasourceConfiguration( id, 4 );
        }
    }

    /**
     * Return the current engine.
     *
     * @param allDetails <code>true</code> if all available informations are required, <code>false</code> if the result is used from toplevel reports only.
     * @return the current engine
     */
    public Engine getEngine( boolean allDetails ) {
        return engine;
    }

    /**
     * Return the current engine.
     *
     * @return the current engine
     */
    public Engine getLocalEngine() {
        return engine;
    }

    /**
     * Add a new tablesource (tablesource or command) to the current Engine. Take care on other aliases.
     *
     * @param newTs The tablesource to add
     * @param voList VOList of all tablesources or commands
     * @return The created tablesource with all its fields.
     * @throws ReportException If any error occurs
     * @throws NeedParametersException If the returned database object has input parameters.
     */
    public TableSourceVO addDBItem( TableSourceVO newTs, List<TableSourceVO> voList ) throws ReportException, NeedParametersException {
        checkEngineAvailable();
        checkDatasourceConfiguration( newTs.getDatasource() );
        TableSourceVO tmpVO = null;
        TableSourceVO newTableSourceVO = null;
        DatabaseEntryPath path = null;
        if( newTs.isCommand() ) {
            Datasource ds = engine.getDatabaseTables().getDatasource( newTs.getDatasource() );
            Connection c = ds.getConnection();

            try {
                TableSource ts = ds.createTableSourceCommand( newTs.getAlias(), newTs.getSqlStatement() );

                path = new DatabaseEntryPath( null, null, newTs.getAlias() );
                tmpVO = new TableSourceVO( 3, newTs.getDatasource(), path );
                tmpVO.setFieldList( PageHandlerUtilities.getAllFieldsOfTablesource( ts ) );

                // Set parameters
                tmpVO.setParameters( newTs.getParameters() );
                tmpVO.setSqlStatement( newTs.getSqlStatement() );
                tmpVO.setAlias( newTs.getAlias() );

            } finally {
                try {
                    c.close();
                } catch( Exception ignore ) {
                    // ignore
                }
            }
        } else {
            tmpVO = databaseFactory.fillTableSourceVO( newTs, voList, passwordData );

            Datasource datasource = engine.getDatabaseTables().getDatasource( tmpVO.getDatasource() );
            TableSource ts = datasource.createTableSource( tmpVO.getDatabaseIdentifier(), tmpVO.getAlias() );
            for( FieldVO f : tmpVO.getFieldList() ) {
                ts.addColumn( f.getName(), PageHandlerUtilities.mapFieldTypeToCC( f.getValueType() ), f.getAlias() );
            }
            databaseFactory.setParameterValue( tmpVO, ts );
        }

        newTableSourceVO = tmpVO;
        return newTableSourceVO;
    }

    /**
     * Add the datasource (if not exist) and return informations about it.
     *
     * @param name The datasource name.
     * @param showHidden <code>true</code> to show all hidden and visual only objects
     * @return DataBaseVO holding all datagbase entties belongs to the requested Datasource.
     * @throws ReportException If any error occurs
     */
    public DatabaseVO addDatasource( String name, boolean showHidden ) throws ReportException {
        checkEngineAvailable();

        checkDatasourceConfiguration( name );

        Datasource datasource = engine.getDatabaseTables().getDatasource( name );
        boolean created = datasource == null;
        if( datasource == null ) {
            datasource = engine.getDatabaseTables().createDatasource( name );
            DataSourceConfiguration dsc = datasource.getDataSourceConfiguration();

            // The stored user password is applied only when the configuration needs one and has an
            // empty password of its own.
            boolean usePassword = dsc.isNeedPassword() && "".equals( dsc.getPassword() );
            if( usePassword ) {
                datasource.setPassword( passwordData.getPassword( name ) );
            }
        }

        try {
            String datasourceType = databaseFactory.getDriverName( loadConfiguration( name ) );
            DatasourceVO dvo = new DatasourceVO( name, datasourceType );
            return databaseFactory.createDatabaseVO( dvo, passwordData.getPassword( name ), showHidden, false );
        } catch( ReportException e ) {
            // add failed, delete the datasource if it was created here
            if( created ) {
                engine.getDatabaseTables().removeDatasource( datasource );
            }

            throw e;
        }
    }

    /**
     * Apply the given joins to the current Engine.
     *
     * @param join The {@link JoinListVO} to apply.
     * @throws ReportException if applying fails
     */
    public void applyJoins( JoinListVO join ) throws ReportException {
        checkEngineAvailable();
        DatabaseTables tables = engine.getDatabaseTables();

        // delete all old joins
        Vector<?> currentJoins = tables.getJoinsEntries();
        // Each condition of a join is removed by its first source and target field. The join
        // object is queried again on every pass, so this relies on each removal dropping one
        // condition from the same join.
        for( int i = 0; i < currentJoins.size(); ++i ) {
            Join join1 = (Join)currentJoins.get( i );
            int count = join1.getConditionCount();
            for( int j = 0; j < count; j++ ) {
                // Index 0 is used on every pass on purpose. A join with three conditions gets
                // three removals, each taking the condition that is currently first.
                tables.removeJoin( join1.getSourceTableSource(), join1.getConditionSourceFields()[0], join1.getTargetTableSource(), join1
                    .getConditionTargetFields()[0] );
            }
        }

        if( join != null ) {
            for( JoinVO jvo : join.getJoinList() ) {
                for( Link lvo : jvo.getLinks() ) {
                    // create a new join
                    FieldVO f1 = lvo.getFirstField();
                    FieldVO f2 = lvo.getSecondField();
                    engine.getDatabaseTables().addJoin( f1.getTableSourceName(), f1.getName(), f2.getTableSourceName(), f2.getName(), PageHandlerUtilities
                        .mapJoinType( jvo.getJoinType() ), PageHandlerUtilities.mapJoinLinkType( lvo.getJoinOp() ) );
                }
            }
        }
    }

    /**
     * Does nothing.
     */
    public void cancel() {
    }

    /**
     * Create a new command from the given sql.
     *
     * @param datasourceName name of the datasource
     * @param alias The new alias.
     * @param command The SQL command.
     * @return new command
     * @throws ReportException If any error occurs.
     */
    public TableSourceVO convertToCommand( String datasourceName, String alias, String command ) throws ReportException {
        checkEngineAvailable();
        DatabaseTables tables = engine.getDatabaseTables();
        Datasource ds = tables.getDatasource( datasourceName );
        TableSource ts = ds.createTableSource( alias, alias );
        Connection c = ds.getConnection();

        try {
            ts.setSql( command );
            ts.refresh();

            // if setSql does not fail also setup the rest
            engine.setSF( null );
            engine.setGF( null );
            engine.getFields().changeAllAliases( alias, ds );

            // Also remove all other table sources.
            int count = ds.getTableSourceCount();
            // Runs count-1 times and always removes the first alias, so the command just created
            // (alias last in the list) is left as the only table source. Example: with 4 table
            // sources, 3 removals of index 0 leave only the new command.
            for( int x = 0; x < count - 1; x++ ) {
                // The alias list is read again on every pass because each removal shifts the
                // remaining aliases forward.
                tables.removeSqlSource( ds.getAliasList()[0] );
            }
        } catch( SQLException e ) {
            // On failure only the table source created above is removed. The existing sources,
            // formulas and aliases have not been touched yet.
            ds.removeTableSource( ts );
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        } catch( ReportException e ) {
            ds.removeTableSource( ts );
            throw e;
        } finally {
            try {
                c.close();
            } catch( Exception ignore ) {
                // ignore
            }
        }

        DatabaseEntryPath path = new DatabaseEntryPath( null, null, "" );
        TableSourceVO newTsVO = new TableSourceVO( 3, datasourceName, path );
        newTsVO.setAlias( alias );
        newTsVO.setSqlStatement( command );
        newTsVO.setFieldList( PageHandlerUtilities.getAllFieldsOfTablesource( ts ) );
        return newTsVO;
    }

    /**
     * Return the SQL of the given datasource with all its tablesources.
     *
     * @param datasourceName The name of the Datasource who holds the username/Password.
     * @return a SQL String
     * @throws ReportException If any error occurs during create the SQL.
     */
    public String getSQL( String datasourceName ) throws ReportException {
        checkDatasourceConfiguration( datasourceName );
        Connection c = null;
        try {
            Datasource ds = engine.getDatabaseTables().getDatasource( datasourceName );
            // A null password leaves the datasource's own password as it is.
            String password = passwordData.getPassword( ds.getDataSourceConfigurationName() );
            if( password != null ) {
                ds.setPassword( password );
            }
            // The connection is opened before getSql, which probably needs a live connection. It
            // is closed again in every case.
            c = ds.getConnection();
            return ds.getSql( true );
        } catch( SQLException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        } finally {
            try {
                if( c != null ) {
                    c.close();
                }
            } catch( Exception ignore ) {
                // ignore
            }
        }
    }

    /**
     * Do a refresh of the datasource.
     *
     * @param name The datasource name
     * @param showHidden <code>true</code> to show all hidden and visual only objects
     * @throws ReportException If any error occurs
     * @return VO of the refreshed datasource
     */
    public DatabaseVO refreshDatasource( String name, boolean showHidden ) throws ReportException {
        checkDatasourceConfiguration( name );
        DatabaseSession.removeDatasource( name );
        String datasourceType = databaseFactory.getDriverName( loadConfiguration( name ) );
        DatasourceVO dvo = new DatasourceVO( name, datasourceType );
        return databaseFactory.createDatabaseVO( dvo, passwordData.getPassword( name ), showHidden, false );
    }

    /**
     * Remove a tablesource or command with the given alias from the current Engine.
     *
     * @param tableSourceVO The tablesource information to be removed.
     * @throws ReportException If any error occurs.
     */
    public void removeDBItem( TableSourceVO tableSourceVO ) throws ReportException {
        checkEngineAvailable();
        Datasource ds = engine.getDatabaseTables().getDatasource( tableSourceVO.getDatasource() );
        ds.removeTableSource( ds.getTableSource( tableSourceVO.getAlias() ) );
    }

    /**
     * Delete the given datasource from the current report.
     *
     * @param name The name of the datasource name
     * @throws ReportException If anny error occurs.
     */
    public void removeDatasource( String name ) throws ReportException {
        checkEngineAvailable();
        Datasource ds = engine.getDatabaseTables().getDatasource( name );
        engine.getDatabaseTables().removeDatasource( ds );
    }

    /**
     * Change an existing tablesource or command.
     *
     * @param oldTableSourceVO The old VO to change.
     * @param newDatasource The new datasource
     * @param newAlias the new alias
     * @param newStatement The new statement
     * @return a new {@link RefreshResultVO}.
     * @throws ReportException If anny error occurs.
     */
    public RefreshResultVO changeCommand( TableSourceVO oldTableSourceVO, String newDatasource, String newAlias, String newStatement )
        throws ReportException {
        checkEngineAvailable();
        checkDatasourceConfiguration( newDatasource );
        if( !oldTableSourceVO.isCommand() ) {
            throw new IllegalArgumentException( "This function supports commands only" ); //$NON-NLS-1$
        }

        // currently supported is changing of statement, datasource and alias
        Datasource oldDatasource = engine.getDatabaseTables().getDatasource( oldTableSourceVO.getDatasource() );
        TableSource ts = oldDatasource.getTableSourceIfExist( oldTableSourceVO.getAlias() );
        if( ts == null ) {
            throw new IllegalStateException( "Tablesource " + oldTableSourceVO.getAlias() + " not found" ); //$NON-NLS-1$ //$NON-NLS-2$
        }

        // keep old state, if changing should fail
        if( !oldTableSourceVO.getAlias().equals( newAlias ) ) {
            ts.changeAliasReferences( newAlias );
        }
        if( !newStatement.equals( oldTableSourceVO.getSqlStatement() ) ) {
            ts.setSql( newStatement );
        }
        Datasource newDs = engine.getDatabaseTables().getDatasource( newDatasource );
        if( newDs == null ) {
            throw new IllegalStateException( "Datasource " + newDatasource + " not found" ); //$NON-NLS-1$ //$NON-NLS-2$
        }
        if( !oldTableSourceVO.getDatasource().equals( newDatasource ) ) {
            ts.setLocation( null, newDs );
        }

        TableSourceVO newVo = TableSourceVO.getInstance( oldTableSourceVO, newAlias, newStatement );

        try {
            return refreshTableSourceVO( newVo, true );
        } catch( ReportException e ) {
            // could fail to required user input, keep exception
            if( !(e instanceof ColumnSelectionException) ) {
                // if not, try to rollback
                if( !oldTableSourceVO.getAlias().equals( ts.getAlias() ) ) {
                    ts.changeAliasReferences( oldTableSourceVO.getAlias() );
                }
                if( !oldTableSourceVO.getDatasource().equals( newDatasource ) ) {
                    ts.setLocation( null, engine.getDatabaseTables().getDatasource( oldTableSourceVO.getDatasource() ) );
                }
                if( !newStatement.equals( oldTableSourceVO.getSqlStatement() ) ) {
                    ts.setSql( oldTableSourceVO.getSqlStatement() );
                }
            }
            throw e;
        }
    }

    /**
     * Apply changes to an existing database object. This method changes only name of datasource, alias and id of the tablesource. If try to change
     * fields/columns, use {@link #replaceColumns(List)} and #refreshTableSource(TableSourceVO).
     *
     * @param oldTableSourceVO already existing tablesource
     * @param newDatasource name of the new datasource
     * @param newAlias new alias of the tablesource
     * @param newStatement new table id
     * @param newParams The new parameters.
     * @return a new {@link RefreshResultVO}.
     * @throws ReportException If any error occurs.
     */
    public RefreshResultVO changeTablesource( TableSourceVO oldTableSourceVO, String newDatasource, String newAlias, String newStatement,
            List<Parameter> newParams ) throws ReportException {
        checkEngineAvailable();
        checkDatasourceConfiguration( newDatasource );
        if( oldTableSourceVO.isCommand() ) {
            throw new IllegalArgumentException( "This function don't supports commands" ); //$NON-NLS-1$
        }

        // currently supported is changing of statement, datasource and alias
        Datasource oldDatasource = engine.getDatabaseTables().getDatasource( oldTableSourceVO.getDatasource() );
        TableSource ts = oldDatasource.getTableSourceIfExist( oldTableSourceVO.getAlias() );
        if( ts == null ) {
            throw new IllegalStateException( "Tablesource " + oldTableSourceVO.getAlias() + " not found" ); //$NON-NLS-1$ //$NON-NLS-2$
        }

        // keep old state, if changing should fail
        if( !oldTableSourceVO.getAlias().equals( newAlias ) ) {
            // A unique alias is derived inside the old datasource, so the requested name may come
            // back changed, for example with a suffix. newVo takes ts.getAlias() below for the
            // same reason.
            ts.changeAliasReferences( TableSourceUtils.createUniqueAlias( oldDatasource, newAlias ) );
        }
        Datasource newDs = engine.getDatabaseTables().getDatasource( newDatasource );
        if( newDs == null ) {
            throw new IllegalStateException( "Datasource " + newDatasource + " not found" ); //$NON-NLS-1$ //$NON-NLS-2$
        }
        if( !oldTableSourceVO.getDatasource().equals( newDatasource ) ) {
            ts.setLocation( null, newDs );
        }
        // Here newStatement is a database identifier, not SQL. It is compared against the
        // identifier the table source currently has.
        if( !newStatement.equals( ts.getDatabaseIdentifier() ) ) {
            ts.setDatabaseIdentifierName( newStatement );
        }

        // The split is done against the new datasource because its database decides how the
        // identifier parts are separated. Index 0 to 2 feed the three levels of the entry path.
        String[] datasourceGroups = TableSourceUtils.splitIdentifier( newDs, newStatement );
        DatabaseEntryPath entry = new DatabaseEntryPath( datasourceGroups[0], datasourceGroups[1], datasourceGroups[2] );
        TableSourceVO newVo = new TableSourceVO( 0, newDatasource, entry );
        newVo.setFieldList( oldTableSourceVO.getFieldList() );
        newVo.setParameters( newParams == null ? new ArrayList<Parameter>() : newParams );
        newVo.setAlias( ts.getAlias() );

        try {
            return refreshTableSourceVO( newVo, true );
        } catch( ReportException e ) {
            // could fail to required user input, keep exception
            if( !(e instanceof ColumnSelectionException) ) {
                // if not, try to rollback
                if( !oldTableSourceVO.getAlias().equals( ts.getAlias() ) ) {
                    ts.changeAliasReferences( oldTableSourceVO.getAlias() );
                }
                if( !oldTableSourceVO.getDatasource().equals( newDatasource ) ) {
                    ts.setLocation( null, engine.getDatabaseTables().getDatasource( oldTableSourceVO.getDatasource() ) );
                }
                // The restore is based on the identifier actually held by the table source. It
                // therefore also covers the case where setDatabaseIdentifierName normalised the
                // name.
                if( !oldTableSourceVO.getDatabaseIdentifier().equals( ts.getDatabaseIdentifier() ) ) {
                    ts.setDatabaseIdentifierName( oldTableSourceVO.getDatabaseIdentifier() );
                }
            }
            throw e;
        }
    }

    /**
     * Replace the datasource with the new one.
     *
     * @param oldDsVO The old VO to replace.
     * @param newDsVO The new VO.
     * @param allReports <code>true</code> to update all subreports as well.
     * @param showHidden <code>true</code> to show all hidden and visual only objects
     * @return VO of the replaced datasource
     * @throws ReportException If any error occurs by create the new datasource
     */
    public DatabaseVO replaceDatasource( DatasourceVO oldDsVO, DatasourceVO newDsVO, boolean allReports, boolean showHidden ) throws ReportException {
        checkEngineAvailable();

        String name = newDsVO.getName();
        checkDatasourceConfiguration( name );
        DataSourceConfiguration dsc = loadConfiguration( name );
        String dbType = databaseFactory.getDriverName( dsc );
        DatasourceVO dsVO = new DatasourceVO( name, dbType );
        DatabaseVO dbVO = databaseFactory.createDatabaseVO( dsVO, passwordData.getPassword( name ), showHidden, false );

        // The configuration is looked up and the VO is created before anything is replaced. A
        // failure there therefore leaves the report unchanged.
        engine.getDatabaseTables().getDatasource( oldDsVO.getName() ).setDataSourceConfiguration( dsc );

        // if requested, update subreports as well
        if( allReports ) {
            for( int i = 0; i < engine.getSubReportCount(); i++ ) {
                Engine subengine = engine.getSubReport( i );
                // When allReports is set, the datasources in each subreport that match the old name
                // get the new configuration.
                int count = subengine.getDatabaseTables().getDatasourceCount();
                for( int j = 0; j < count; j++ ) {
                    Datasource ds = subengine.getDatabaseTables().getDatasource( j );
                    if( oldDsVO.getName().equals( ds.getDataSourceConfigurationName() ) ) {
                        ds.setDataSourceConfiguration( dsc );
                    }
                }
            }
        }
        return dbVO;
    }

    /**
     * Get the default SQL statements of the current report.
     *
     * @return the SQL for the current report.
     * @throws ReportException If any error occurs
     */
    public String[] showSQL() throws ReportException {
        checkEngineAvailable();
        DatabaseTables tables = engine.getDatabaseTables();
        for( int i = 0; i < tables.getDatasourceCount(); i++ ) {
            Datasource ds = tables.getDatasource( i );
            checkDatasourceConfiguration( ds.getDataSourceConfigurationName() );
            String password = passwordData.getPassword( ds.getDataSourceConfigurationName() );
            if( password != null ) {
                ds.setPassword( password );
            }
        }
        // Null entries are dropped, so the returned array may be shorter than the statement count.
        // A null result gives an empty array.
        String[] sql = engine.getDefaultSqlOfAllStatements( true );
        StringList list = new StringList();
        if( sql != null && sql.length > 0 ) {
            for( String element : sql ) {
                if( element != null ) {
                    list.addElement( element );
                }
            }
        }
        return list.toArray();
    }

    /**
     * Get all tables and their joins from the current report.
     *
     * @return Tables and their joins from the current report.
     * @throws ReportException If any error occurs.
     */
    public JoinListVO getTablesAndJoins() throws ReportException {
        checkEngineAvailable();
        JoinListVO joinListVO = new JoinListVO();

        DatabaseTables tables = engine.getDatabaseTables();
        for( int j = 0; j < tables.getDatasourceCount(); j++ ) {
            Datasource ds = tables.getDatasource( j );
            for( int i = 0; i < ds.getTableSourceCount(); i++ ) {
                TableSource ts = ds.getTableSource( i );
                DatabaseEntryPath path = null;
                int type = 0;
                TableSourceVO vo;
                // A non-null SQL marks a command (type 3). Commands carry their alias as the path
                // instead of a split identifier.
                if( ts.getSql() != null ) {
                    // command
                    type = 3;
                }
                DatabaseEntryPath databaseEntry = null;
                String ds2 = ds.getDataSourceConfigurationName();
                if( type == 3 ) {
                    path = new DatabaseEntryPath( null, null, ts.getAlias() );
                    vo = new TableSourceVO( type, ds2, path );
                    vo.setSqlStatement( ts.getSql() );
                } else {
                    type = getTableSourceType( ts, ds2 );
                    String[] datasourceGroups = TableSourceUtils.splitIdentifier( ds, ts.getDatabaseIdentifier() );
                    databaseEntry = new DatabaseEntryPath( datasourceGroups[0], datasourceGroups[1], datasourceGroups[2] );
                    vo = new TableSourceVO( type, ds2, databaseEntry );
                }
                vo.setAlias( ts.getAlias() );
                vo.setFieldList( PageHandlerUtilities.getAllFieldsOfTablesource( ts ) );
                joinListVO.addTableSource( vo );
            }
        }
        Vector<?> currentJoins = tables.getJoinsEntries();
        for( int i = 0; i < currentJoins.size(); ++i ) {
            Join join2 = (Join)currentJoins.get( i );
            // Joins without conditions are skipped. Any further conditions are appended to the
            // JoinVO created for the first one.
            if( join2.getConditionCount() == 0 ) {
                continue;
            }
            JoinVO voJoin = PageHandlerUtilities.getJoinVO( join2, 0, null );
            joinListVO.addJoin( voJoin );
            if( join2.getConditionCount() > 1 ) {
                for( int j = 1; j < join2.getConditionCount(); j++ ) {
                    voJoin = PageHandlerUtilities.getJoinVO( join2, j, voJoin );
                }
            }
        }

        return joinListVO;
    }

    /**
     * Create the type from the tableSource.
     *
     * @param ts The {@link TableSource} to check
     * @param datasourceName The name of the used datasource.
     * @return the type of the tableSource
     */
    private int getTableSourceType( TableSource ts, String datasourceName ) {
        try {
            // A negative type means TableSourceUtils could not decide. The cached database session
            // is then consulted, and only if one already exists for this datasource.
            int type = TableSourceUtils.getType( ts, true );
            if( type >= 0 ) {
                return type;
            }

            if( !DatabaseSession.contains( datasourceName ) ) {
                return 0;
            }
            DatabaseSession dbSession = DatabaseSession.getSession( datasourceName, passwordData.getPassword( datasourceName ) );
            if( dbSession == null ) {
                return 0;
            }

            DatabaseObjectSource entry = dbSession.findObject( ts.getDatabaseIdentifier() );
            if( entry == null ) {
                return 0;
            }
            // The session object types map to 1 for type 10 and to 2 for types 11, 20 and 21.
            // Every other value, and any failure, falls back to 0.
            switch( entry.getType() ) {
                case 10:
                    return 1;
                case 11:
                case 20:
                case 21:
                    return 2;
                default:
                    return 0;
            }
        } catch( Exception e ) {
            BaseUtils.error( "Error by type checking of tablesource: " + ts.getAlias() ); //$NON-NLS-1$
            BaseUtils.error( e );
        }
        return 0;
    }

    /**
     * Check if the password of the given datasource is valid.
     *
     * @param datasourceName The datasource's name
     * @throws RequiresPasswordException if a password is required
     * @throws ReportException If it could not be determined whether password is required.
     */
    public void checkPassword( String datasourceName ) throws RequiresPasswordException, ReportException {
        checkDatasourceConfiguration( datasourceName );
        databaseFactory.checkPassword( passwordData.getPassword( datasourceName ), datasourceName );
    }

    /**
     * Set the password of the given datasource.
     *
     * @param password the new password
     * @param datasourceName the name of the datasource
     * @throws RequiresPasswordException if password is wrong
     * @throws ReportException if any error occurred while setting
     */
    public void setPassword( String datasourceName, String password ) throws RequiresPasswordException, ReportException {
        // check the password first and keep it for any future usage
        databaseFactory.checkPassword( password, datasourceName );
        passwordData.setPassword( password, datasourceName );
    }

    /**
     * Return the list with all registered datasource VOs.
     *
     * @return the list with all registered DatasourceVOs.
     */
    public List<DatasourceVO> getAllDatasourceVOs() {
        return DatasourcePageHandler.getAllDatasourceVOs( true ).getVOList();
    }

    /**
     * Check the datasource configuration. Currently does nothing.
     *
     * @param datasourceName name of the datasource
     * @throws ReportException if loading/adding failed
     */
    public void checkDatasourceConfiguration( String datasourceName ) throws ReportException {
    }

    /**
     * Get a {@link DataSourceConfiguration} from ConfigManager if exists.
     *
     * @param datasourceName name of the datasource
     * @return found {@link DataSourceConfiguration} ppr null
     */
    private DataSourceConfiguration loadConfiguration( String datasourceName ) {
        return DataSourceConfigurationManager.getDataSourceConfiguration( datasourceName, 3 );
    }

    /**
     * Return <code>false</code>.
     *
     * @return <code>false</code>.
     */
    public boolean isRemote() {
        return false;
    }

    /**
     * Create a new SQLField and add it to the current Engine.
     *
     * @param sqlFieldName The name of the new SQLField
     * @param sqlFieldSql The SQL expression used for the new SQLField
     * @return the new SQLField
     * @throws ReportException If any error happen by refreshing with the new SQL Expression of the SQL Field
     */
    public SQLField addSQLField( String sqlFieldName, String sqlFieldSql ) throws ReportException {
        checkEngineAvailable();
        return engine.getFields().addSQLField( sqlFieldName, sqlFieldSql );
    }

    /**
     * Set a new SQL expression for an SQL field.
     *
     * @param field SQLField
     * @param sqlFieldSql The SQL expression used for the new SQLField
     * @return the refreshed SQL field
     * @throws ReportException If any error occurs (e.g. parsing error of the given expression)
     */
    public SQLField setSQLExpression( SQLField field, String sqlFieldSql ) throws ReportException {
        checkEngineAvailable();
        if( field != null ) {
            field.setSQLExpression( sqlFieldSql );
        }
        return field;
    }

    /**
     * Set a new {@link Engine}.
     *
     * @param engine Engine
     */
    public void setEngine( Engine engine ) {
        this.engine = engine;
    }

    /**
     * Check if a local {@link Engine} is available and throw an {@link IllegalStateException} if not.
     */
    private void checkEngineAvailable() {
        if( engine == null ) {
            throw new IllegalStateException( ErrorCodes.missingEngine.getI18nKey() );
        }
    }

    /**
     * Return a database VO if enabled, or null otherwise.
     *
     * @param datasource The datasource name to check.
     * @param showHidden <code>true</code> to show all hidden and visual only objects
     * @return eventually return state of given datasource
     * @throws ReportException if evaluation failed
     */
    public DatabaseVO isDatasourceEnabled( String datasource, boolean showHidden ) throws ReportException {
        if( DatabaseSession.contains( datasource ) ) {
            checkDatasourceConfiguration( datasource );
            String datasourceType = databaseFactory.getDriverName( loadConfiguration( datasource ) );
            DatasourceVO dvo = new DatasourceVO( datasource, datasourceType );
            return databaseFactory.createDatabaseVO( dvo, passwordData.getPassword( datasource ), showHidden, false );
        }
        return null;
    }

    /**
     * Duplicate the given field in the current Engine.
     *
     * @param field The field to duplicate
     * @param duplicateName The name of the duplicated field
     * @return the duplicated SQLField
     * @throws ReportException If any error happens in duplicating the current field.
     */
    public SQLField duplicateSQLField( SQLField field, String duplicateName ) throws ReportException {
        checkEngineAvailable();
        return (SQLField)field.duplicate( duplicateName );
    }

    /**
     * Return the fields of a tablesource or commands if is exist. If its not possible to request the fields, the given {@link TableSourceVO} is returned.
     *
     * @param voTablesource The tablesource to read the columns/fields from
     * @return the given voTablesource with all columns/fiels assigned, or the given voTablesource if its not possible to read the columns/fields
     * @throws ReportException If any error occurs
     * @throws NeedParametersException If the returned database object has input parameters.
     * @throws IllegalArgumentException If the arguments are invalid
     */
    public TableSourceVO getFields( TableSourceVO voTablesource ) throws ReportException, NeedParametersException, IllegalArgumentException {
        DatabaseObjectSource doe = null;
        // Only non-commands are looked up in the session. Commands, or objects not found, fall
        // through to the generic field query on a copy of the VO.
        if( !voTablesource.isCommand() ) {
            String datasource = voTablesource.getDatasource();
            checkDatasourceConfiguration( datasource );
            DatabaseSession db = DatabaseSession.getSession( datasource, passwordData.getPassword( datasource ) );
            doe = db.findObject( voTablesource.getDatabaseIdentifier() );

            if( doe != null ) {
                // Get the complete VO. It holds all informations, such as fields, from the database.
                TableSourceVO tableSourceVO = PageHandlerUtilities.getTableSourceVO( doe );
                tableSourceVO.setAlias( voTablesource.getAlias() );
                tableSourceVO.setParameters( voTablesource.getParameters() );

                return databaseFactory.fillTableSourceVO( tableSourceVO, new ArrayList<TableSourceVO>(), passwordData );
            }
        }
        List<TableSourceVO> temp = new ArrayList<>();
        temp.add( voTablesource );
        List<FieldVO> r = databaseFactory.getTableSourceFields( temp, passwordData );
        TableSourceVO result = voTablesource.copy();
        result.setFieldList( r );
        return result;
    }

    /**
     * Change the alias and columnlabels of the columns. The name of the column and the order is not changeable, so the <code>oldField</code> and
     * <code>newField</code> muste have same <code>name</code> and <code>valueType</code> This function also removes all joins with the old field.
     *
     * @param replaceColumns List of FieldVOs, first is old field and second is new field with same name and valueType
     * @throws ReportException if error occur
     */
    public void replaceColumns( List<FieldVO[]> replaceColumns ) throws ReportException {
        checkEngineAvailable();
        for( FieldVO[] replace : replaceColumns ) {
            DatabaseTables tables = engine.getDatabaseTables();
            String oldFieldName = replace[0].getCCName();

            // In first, find and delete all joins related this field to make possible to rename
            Vector<?> localJoins = tables.getJoinsEntries();
            // Joins that use the old name on either side are removed first. Renaming a field that
            // a join still references would otherwise fail.
            for( Object join1Obj : localJoins ) {
                Join join = (Join)join1Obj;
                for( int position = join.getConditionCount() - 1; position >= 0; position-- ) {
                    DatabaseField firstDBF = join.getConditionSourceFields()[position];
                    DatabaseField secondDBF = join.getConditionTargetFields()[position];
                    // The match is by name only, so joins from other table sources with a field of
                    // the same name are removed too.
                    if( oldFieldName.equals( firstDBF.getName() ) || oldFieldName.equals( secondDBF.getName() ) ) {
                        tables.removeJoin( firstDBF.getTableSource(), firstDBF, secondDBF.getTableSource(), secondDBF );
                    }
                }
            }

            // now search and change the name and label
            DatabaseField dbf = engine.getFields().getDatabaseField( oldFieldName );
            if( dbf != null ) {
                FieldVO newField = replace[1];
                // A null new field means only the joins are removed and the field keeps its name
                // and label.
                if( newField != null ) {
                    dbf.rename( newField.getCCName() );
                    dbf.setColumnLabel( newField.getAlias() );
                }
            }
        }
    }

    /**
     * Do a refresh of the tablesource or commands.
     *
     * @param fromServerTablesource The tablesource to refresh
     * @return RefreshResultVO with all new TableSourceVOs and all possible problems.
     * @throws ReportException If any error occurs.
     */
    public RefreshResultVO refreshTableSource( TableSourceVO fromServerTablesource ) throws ReportException {

        return refreshTableSourceVO( fromServerTablesource, false );
    }

    /**
     * Do a refresh of the tablesource or commands.
     *
     * @param fromServerTablesource The tablesource to refresh
     * @param recover <code>true</code> to throw the error if the command or database item can not be refreshed
     * @return RefreshResultVO with all new TableSourceVOs and all possible problems.
     * @throws ReportException If any error occurs.
     */
    private RefreshResultVO refreshTableSourceVO( TableSourceVO fromServerTablesource, boolean recover ) throws ReportException {
        RefreshResultVO result = null;

        // first check connection and create a new VO with all informations from the server
        try {
            TableSourceVO returnTableSource = fetchTableSourceVO( fromServerTablesource );
            result = new RefreshResultVO( returnTableSource, null );
        } catch( ReportException e ) {
            // handle required user input
            if( e instanceof ColumnSelectionException ) {
                TableSourceVO returnTableSource = getFields( fromServerTablesource );
                VOList<FieldVO> toSelect = filterFieldsByColumns( (ColumnSelectionException)e, fromServerTablesource );
                result = new RefreshResultVO( returnTableSource, toSelect );
            }
            // handle 'Database item not longer available'
            else if( recover && (fromServerTablesource.isCommand() || !isDatabaseItemAvailable( fromServerTablesource )) ) {
                throw ReportExceptionFactory.createReportExceptionWithCause( e );
            } else {
                // use already in datasource used fields
                VOList<FieldVO> usedFields = getUsedFields( fromServerTablesource );
                result = new RefreshResultVO( null, usedFields );
            }
        }

        return result;
    }

    /**
     * Return the list of currently used fields in the {@link Engine} filtered by given tablesource or commands.
     *
     * @param tablesource should compare with used fields
     * @return list with all used {@link FieldVO}s
     * @throws ReportException if any error occurs
     */
    private VOList<FieldVO> getUsedFields( TableSourceVO tablesource ) throws ReportException {
        checkEngineAvailable();

        String datasourceName = tablesource.getDatasource();
        checkDatasourceConfiguration( datasourceName );

        Datasource ds = engine.getDatabaseTables().getDatasource( datasourceName );
        if( ds == null ) {
            throw ReportExceptionFactory.createReportException( ErrorCode.dscNotDefined, datasourceName );
        }

        List<FieldVO> resultList = new ArrayList<>();
        TableSource ts = ds.getTableSource( tablesource.getAlias() );
        // canRemoveColumn is used only as a probe. A field counts as used only when it throws with
        // DBFieldIsUsed; any other error code is skipped.
        for( int i = 0; i < tablesource.getFieldList().size(); i++ ) {
            FieldVO field = tablesource.getFieldList().get( i );
            try {
                ts.canRemoveColumn( field.getName() );
            } catch( ReportException ex ) {
                if( ex.getErrorCode() == ErrorCode.DBFieldIsUsed.getErrorCodeNumber() ) {
                    resultList.add( field.copy() );
                }
            }
        }

        return new VOList<>( resultList );
    }

    /**
     * Return the list of all names from the exception combines with their connected fieldVO in the tablesource.
     *
     * @param e container with the stringes
     * @param tableSource where are stored the {@link FieldVO}s
     * @return list with all names with connected {@link FieldVO}
     */
    private VOList<FieldVO> filterFieldsByColumns( ColumnSelectionException e, TableSourceVO tableSource ) {
        List<String> names = e.getColumns();
        List<FieldVO> list = new ArrayList<>();
        for( String name : names ) {
            for( FieldVO fieldVO : tableSource.getFieldList() ) {
                if( fieldVO.getName().equals( name ) ) {
                    list.add( fieldVO.copy() );
                    break;
                }
            }
        }

        return new VOList<>( list );
    }

    /**
     * Fetch the tablesource, commands or storedprocedure from the current report.
     *
     * @param voFromPanel The tablesource to fetch
     * @return new {@link TableSourceVO} with all changed points
     * @throws ReportException If any error occurs.
     */
    private TableSourceVO fetchTableSourceVO( TableSourceVO voFromPanel ) throws ReportException {
        checkEngineAvailable();

        TableSourceVO returnTableSourceVO = null;

        String datasourceName = voFromPanel.getDatasource();
        checkDatasourceConfiguration( datasourceName );

        Datasource ds = engine.getDatabaseTables().getDatasource( datasourceName );
        if( ds == null ) {
            throw ReportExceptionFactory.createReportException( ErrorCode.dscNotDefined, datasourceName );
        }

        Connection c;
        try {
            // Connection failures are reported as errorConnecting, separate from failures that
            // happen during the refresh.
            c = ds.getConnection();
        } catch( SQLException e1 ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e1, ErrorCode.errorConnecting );
        }

        try {
            TableSource ts = ds.getTableSource( voFromPanel.getAlias() );
            databaseFactory.setParameterValue( voFromPanel, ts );

            // this could throw exception, that user needs add some informations
            ts.refresh();

            if( voFromPanel.isCommand() ) {
                DatabaseEntryPath path = new DatabaseEntryPath( null, null, ts.getAlias() );
                returnTableSourceVO = new TableSourceVO( 3, ds.getDataSourceConfigurationName(), path );
                returnTableSourceVO.setAlias( ts.getAlias() );
                returnTableSourceVO.setSqlStatement( ts.getSql() );
                returnTableSourceVO.setFieldList( PageHandlerUtilities.getAllFieldsOfTablesource( ts ) );
            } else {
                TableSourceVO temp = databaseFactory.getTableSourceVO( ts );

                // Change the VO to the one from the db to retrieve also the parameters.
                returnTableSourceVO = applyInputParameters( temp );
            }
        } catch( SQLException ex ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( ex, ErrorCode.errorConnecting );
        } finally {
            try {
                if( c != null ) {
                    c.close();
                }
            } catch( Exception ignore ) {
                // ignore
            }
        }
        return returnTableSourceVO;
    }

    /**
     * Read input parameters from database entity and applay to already created VO.
     *
     * @param returnTableSourceVO fetched database entity
     * @return new {@link TableSourceVO} with input parameters
     * @throws ReportException if the database object has no result set
     */
    private TableSourceVO applyInputParameters( TableSourceVO returnTableSourceVO ) throws ReportException {
        // read the input parameters from the real database object and set them up to a copy of returnTableSourceVO.
        TableSourceVO result = returnTableSourceVO.copy();
        String datasourceName = returnTableSourceVO.getDatasource();
        if( DatabaseSession.contains( datasourceName ) ) {
            DatabaseSession dbSession = DatabaseSession.getSession( datasourceName, passwordData.getPassword( datasourceName ) );
            DatabaseObjectSource doe = dbSession.findObject( returnTableSourceVO.getDatabaseIdentifier() );
            // SQL Server: a name without versioning may be found with appended ";1"
            if( doe == null && dbSession.getDatasource().getDatabase() instanceof DatabaseSqlServer && returnTableSourceVO.getName().indexOf( ';' ) < 0 ) {
                doe = dbSession.findObject( returnTableSourceVO.getDatabaseIdentifier() + ";1" ); //$NON-NLS-1$
            }
            if( doe != null ) {
                doe.loadParameters2();
                // Parameters are loaded before the result set check, which presumably depends on
                // the procedure's metadata.
                if( !doe.hasResultSet() ) {
                    throw ReportExceptionFactory.createReportException( ErrorCode.errorNoResultSet, doe.getPath().getFullName() );
                }

                result.setParameters( doe.getInputParameters() );
            }
        }
        return result;
    }

    /**
     * Return true if the given reference exist on datasource. Only the identifier of the database item is checked.
     *
     * @param fromClientTableSourceVO reference to check
     * @return true if exist
     */
    private boolean isDatabaseItemAvailable( TableSourceVO fromClientTableSourceVO ) {
        String datasourceName = fromClientTableSourceVO.getDatasource();
        DatabaseSession dbSession = DatabaseSession.getSession( datasourceName, passwordData.getPassword( datasourceName ) );
        try {
            // A failed lookup is logged and treated as not available, so the caller's recover path
            // rethrows.
            if( dbSession.findObject( fromClientTableSourceVO.getDatabaseIdentifier() ) == null ) {
                return false;
            }
        } catch( ReportException ex ) {
            BaseUtils.error( ex );
            return false;
        }
        return true;
    }

    /**
     * Return name for destination to display to user, in this case "Local".
     *
     * @return name of the destination
     */
    public String getDestinationName() {
        return Msg.getMsg( "Local" ); //$NON-NLS-1$
    }

    /**
     * Check list of incoming datasource and return list of all names that not exists.
     *
     * @param list the list of required datasources
     * @return list of all names required but not availabel
     */
    public List<String> checkDatasources( List<DatasourceDescription> list ) {
        boolean allowUnknownDatasource = EngineUtils.getBooleanProperty( "permission.allowunknowndatasource", true );

        List<String> unknowDataSources = new ArrayList<>();
        for( DatasourceDescription datasource : list ) {
            // Datasources that are already registered always pass. Unknown ones that carry their
            // own configuration pass only while permission.allowunknowndatasource is true, which
            // is the default.
            if( DataSourceConfigurationManager.exists( datasource.getName() ) ) {
                // ok, no problem
                continue;
            }

            // unknown datasources with own configuration are accepted if allowed
            if( allowUnknownDatasource && datasource.hasConfig() ) {
                continue;
            }

            // collect problematic entries
            unknowDataSources.add( datasource.getName() );
        }
        return unknowDataSources;
    }

}
