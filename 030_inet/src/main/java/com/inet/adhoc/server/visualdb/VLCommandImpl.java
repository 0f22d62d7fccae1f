/*
 * Applies ad hoc data-source edits directly to an in-process report Engine, so isRemote answers
 * false. The constructor saves datasource configurations that DataSourceConfigurationManager does
 * not know, from the engine and its subreports, under type 4 and remembers their names. clean
 * removes them again, so it belongs at the end of the object's use. Table-source edits flow from
 * TableSourceVO through DatabaseFactory into TableSource objects and are checked by
 * refreshTableSourceVO, which reports missed or still-used columns in a RefreshResultVO;
 * changeCommand and changeTablesource roll their edits back when it fails. Passwords come from the
 * shared PasswordData, and checkDatasourceConfiguration is a hook called before many datasource
 * names are used.
 */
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
import com.inet.adhoc.server.AdhocServerUtils;
import com.inet.adhoc.server.database.DatabaseCatalog;
import com.inet.adhoc.server.database.DatabaseEntry;
import com.inet.adhoc.server.database.DatabaseFactory;
import com.inet.adhoc.server.database.NeedParametersException;
import com.inet.adhoc.server.handler.DatasourcePageHandler;
import com.inet.adhoc.server.handler.PageHandlerUtilities;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.lib.list.StringList;
import com.inet.report.BaseUtils;
import com.inet.report.DatabaseField;
import com.inet.report.DatabaseTables;
import com.inet.report.Datasource;
import com.inet.report.Engine;
import com.inet.report.Fields;
import com.inet.report.Join;
import com.inet.report.MissedColumnException;
import com.inet.report.PromptField;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.SQLField;
import com.inet.report.TableSource;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.database.DatabaseUtils;
import com.inet.report.formula.javafunctions.JavaFunctions;
import com.inet.report.formula.javafunctions.MethodProvider;
import com.inet.report.i18n.ReportErrorCode;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Implements command, which updates a data model via commands.
 */
public class VLCommandImpl implements IVLCommand {

    /**
     * Engine that all commands act on; it is null when the constructor got null, and setEngine can
     * replace it later.
     */
    private Engine engine;

    /**
     * Created once in the constructor and used to build DatabaseVO and TableSourceVO objects, read
     * fields and check passwords.
     */
    private final DatabaseFactory databaseFactory;

    /**
     * Password store queried by datasource or configuration name; setPassword writes into it too,
     * and the constructor rejects null.
     */
    private final PasswordData passwordData;

    /** keep the names of all temporary configurations, so we can remove them later */
    private List<String> temporaryConfigNames;

    /**
     * Permission flag read by collectConfigurations and checkDatasources to decide whether
     * datasource names unknown to DataSourceConfigurationManager are accepted.
     */
    private static final ConfigValue<Boolean> allowUnknownDatasource = new ConfigValue<>(ConfigKey.PERMISSION_ALLOW_UNKNOWN_DATASOURCE);

    /**
     * Configured value that getFormulaExpanderClasses returns unchanged.
     */
    private static final ConfigValue<String> formulaExpanderClass = new ConfigValue<>(ConfigKey.FORMULA_EXPANDER_CLASS);

    /**
     * Constructor.
     *
     * @param engine {@link Engine}
     * @param passwordHolder the object, which holds the passwords
     */
    public VLCommandImpl( Engine engine, PasswordData passwordHolder ) {
        // The check runs before any field is assigned, so no instance exists with null password
        // data.
        if( passwordHolder == null ) {
            throw new IllegalArgumentException( "Parameter 'passwordHolder' is null." );
        }

        databaseFactory = new DatabaseFactory();

        this.engine = engine;
        this.passwordData = passwordHolder;

        //save datasource configurations as temporary configurations
        if( engine != null ) {
            // With a null engine this list stays null, which removeTemporaryConfigurations treats
            // as nothing to remove.
            this.temporaryConfigNames = saveTemporaryConfigurations( engine );
        }
    }

    /**
     * save the configurations of datasources as temporary configurations
     *
     * @param engine the engine that contains the datasource configurations
     * @return the list of saved temporary configuration names
     */
    protected List<String> saveTemporaryConfigurations( Engine engine ) {
        // Passes false for onlyForSubreports, so the permission check in collectConfigurations is
        // skipped and each unknown configuration is saved with type 4, the same type clean
        // removes.
        List<String> configNames = collectConfigurations( engine, 4,
            false );

        return configNames;
    }

    /**
     * Save the unknown datasource configurations of the engine and its subreports with the given type.
     *
     * @param engine the engine
     * @param configurationType the configurations type
     * @param onlyForSubreports when true, unknown datasources are only accepted if allowed by the configuration
     * @return a list of configuration names
     */
    protected List<String> collectConfigurations( Engine engine, int configurationType, boolean onlyForSubreports ) {
        // Holds only names of configurations saved by this call; configurations the manager
        // already knows are left alone and are therefore not removed by clean either.
        List<String> configNames = new ArrayList<>();

        // Any exception, including the access-denied one thrown below, ends the scan and is logged
        // by the catch; it is not passed to the caller, and the names gathered up to that point
        // are still returned.
        try {
            //save configurations in main report
            for( int n = 0; n < engine.getDatabaseTables().getDatasourceCount(); n++ ) {
                DataSourceConfiguration config = engine.getDatabaseTables().getDatasource( n )
                    .getDataSourceConfiguration();
                if( config != null ) {
                    String name = config.getConfigurationName();
                    // Only configurations the manager does not know yet are saved and recorded.
                    if( !DataSourceConfigurationManager.exists( name ) ) {
                        // Rejection needs both the flag set and the permission off; with the flag
                        // false, as saveTemporaryConfigurations passes it, an unknown
                        // configuration is saved regardless of the permission.
                        if( onlyForSubreports && !allowUnknownDatasource.get() ) {
                            throw ReportExceptionFactory.createReportException( ReportErrorCode.AccessDeniedUnknownDatasource,
                                name );
                        }
                        config.save( configurationType );
                        configNames.add( name );
                    }
                }
            }

            //save configurations in subreports
            for( int i = 0; i < engine.getSubReportCount(); i++ ) {
                //save configurations in subreport
                Engine sub = engine.getSubReport( i );
                // Going through saveTemporaryConfigurations recurses into the subreports of each
                // subreport as well, and a subclass that overrides it changes subreport handling
                // too.
                List<String> subreportConfigs = saveTemporaryConfigurations( sub );
                configNames.addAll( subreportConfigs );
            }
        } catch( Exception ex ) {
            BaseUtils.error( ex );
        }

        return configNames;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clean() {
        //remove temporary configurations
        removeTemporaryConfigurations( 4 );
    }

    /**
     * Remove the temporary configurations.
     *
     * @param configurationType the configurations type
     */
    protected void removeTemporaryConfigurations( int configurationType ) {
        if( temporaryConfigNames == null ) {
            return;
        }
        for( String name : temporaryConfigNames ) {
            // Removes with the type passed in; clean passes 4 to match the type used when saving.
            DataSourceConfigurationManager.removeDatasourceConfiguration( name, configurationType );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Engine getEngine( boolean finalize ) {
        // The finalize flag has no effect; the same engine as getLocalEngine is returned.
        return engine;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Engine getLocalEngine() {
        return engine;
    }

    /**
     * Hook to check the given datasource name. Does nothing by default.
     *
     * @param datasourceName the name that will be checked
     * @throws ReportException if the given datasource is invalid
     */
    public void checkDatasourceConfiguration( String datasourceName ) throws ReportException {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TableSourceVO addDBItem( TableSourceVO newTableSource, List<TableSourceVO> tables ) throws ReportException, NeedParametersException {
        checkEngineAvailable();
        // The hook runs before the engine is touched, so a subclass can reject the datasource
        // before any table source is created.
        checkDatasourceConfiguration( newTableSource.getDatasource() );

        TableSourceVO result = null;
        TableSource source = null;
        // Command path: the datasource builds a command table source from the SQL, and the
        // returned VO takes its field list from that created source, not from the request.
        if( newTableSource.isCommand() ) {// handling the command, treated differently
            source = engine.getDatabaseTables().getDatasource( newTableSource.getDatasource() ).createTableSourceCommand(
                newTableSource.getAlias(), newTableSource.getSqlStatement(), newTableSource.getQuoteStringPrompts() );

            result = new TableSourceVO( newTableSource.getDatasource(), newTableSource.getAlias(),
                newTableSource.getSqlStatement(), newTableSource.getQuoteStringPrompts() );
            result.setFieldList( PageHandlerUtilities.getAllFieldsOfTablesource( source ) );
            result.setParameters( newTableSource.getParameters() );
        } else {
            // Table path: DatabaseFactory completes the VO, with the existing tables passed for
            // context, before anything is added to the engine.
            result = databaseFactory.fillTableSourceVO( newTableSource, tables, passwordData,
                engine.getReportFile() );

            // The datasource is looked up by the name in the filled VO and is not checked for
            // null, so it must have been added before, for example by addDatasource.
            Datasource ds = engine.getDatabaseTables().getDatasource( result.getDatasource() );

            // For an artificial alias the engine picks the alias from the identifier, and the VO
            // is updated so the caller sees the alias that was really used.
            if( result.isArtificialAlias() ) {
                //be sure that we have alias and update it to VO
                source = ds.createTableSource( result.getDatabaseIdentifier() );

                if( !result.getAlias().equals( source.getAlias() ) ) {
                    result.setAlias( source.getAlias() );
                }
            }
            else {
                source = ds.createTableSource(
                    result.getDatabaseIdentifier(), result.getAlias() );
            }
            // Each field of the filled VO becomes a column of the new table source with its value
            // type and alias.
            for( FieldVO field : result.getFieldList() ) {
                source.addColumn( field.getName(), field.getValueType(), field.getAlias() );
            }
            // Parameter values from the VO are applied once the columns exist.
            databaseFactory.setParameterValue( result, source );
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DatabaseVO addDatasource( String name, boolean ignoreSystemTables ) throws ReportException {
        checkEngineAvailable();
        checkDatasourceConfiguration( name );
        Datasource source = engine.getDatabaseTables().getDatasource( name );
        // Records whether this call made the datasource, so a failure below removes only a
        // datasource added here and keeps one that already existed.
        boolean created = source == null;
        if( source == null ) {
            source = engine.getDatabaseTables().createDatasource( name );
            DataSourceConfiguration config = source.getDataSourceConfiguration();
            // The stored password is copied in only for a new datasource whose configuration needs
            // a password and holds an empty one.
            if( config.isNeedPassword() && "".equals( config.getPassword() ) ) {
                source.setPassword( passwordData.getPassword( name ) );
            }
        }

        try {
            // Driver name and DatabaseVO come from the global configuration of the same name, not
            // from the engine's datasource object.
            String driverName = databaseFactory.getDriverName( DataSourceConfigurationManager.getDataSource( name ) );
            return databaseFactory.createDatabaseVO( new DatasourceVO( name, driverName ),
                    passwordData.getPassword( name ), ignoreSystemTables, false, engine.getReportFile() );
        } catch( ReportException ex ) {
            if( created ) {
                engine.getDatabaseTables().removeDatasource( source );
            }
            throw ex;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void applyJoins( JoinListVO joinList ) throws ReportException {
        checkEngineAvailable();
        DatabaseTables tables = engine.getDatabaseTables();

        // Every existing join condition is removed first, so the engine ends up with exactly the
        // joins in joinList; a null list therefore just clears all joins.
        Vector<Join> existingJoins = tables.getJoinsEntries();
        for( int i = 0; i < existingJoins.size(); i++ ) {
            Join join = existingJoins.get( i );

            // The count is read once, before the loop, because each removal shrinks the join's
            // condition list.
            int numConditions = join.getConditionCount();

            // each removal shifts the remaining conditions, so always remove the first one
            for( int j = 0; j < numConditions; j++ ) {
                tables.removeJoin( join.getSourceTableSource(), join.getConditionSourceFields()[0],
                        join.getTargetTableSource(), join.getConditionTargetFields()[0] );
            }
        }

        if( joinList == null ) {
            // no joins to apply
            return;
        }
        // Each link becomes its own addJoin call that maps the join's type and the link's
        // operator; a JoinVO with three links adds three conditions.
        for( JoinVO join : joinList.getJoinList() ) {
            for( Link link : join.getLinks() ) {
                FieldVO source = link.getFirstField();
                FieldVO target = link.getSecondField();
                engine.getDatabaseTables().addJoin( source.getTableSourceName(), source.getName(), target.getTableSourceName(),
                    target.getName(), PageHandlerUtilities.mapJoinType( join.getJoinType() ), PageHandlerUtilities.mapJoinLinkType( link.getJoinOp() ) );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cancel() {
        // do nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TableSourceVO convertToCommand( TableSourceVO tSrc ) throws ReportException {
        checkEngineAvailable();
        // The source VO's values are copied into locals, and the returned VO is built from the
        // same values.
        final String datasource = tSrc.getDatasource();
        final String alias = tSrc.getAlias();
        final String sqlStatement = tSrc.getSqlStatement();
        final boolean quoteStringPrompts = tSrc.getQuoteStringPrompts();

        DatabaseTables tables = engine.getDatabaseTables();
        Datasource ds = tables.getDatasource( datasource );
        // A table source is created with the alias used as both identifier and alias, then turned
        // into a command by setting SQL and quoting before refresh reads its columns.
        final TableSource oldSrc = ds.createTableSource( alias, alias );
        // The connection stays open for the refresh and is closed when the block ends; a failure
        // to open or close it arrives as SQLException.
        try( Connection connection = ds.getConnection() ) {
            oldSrc.setSql( sqlStatement );
            oldSrc.setQuoteStringPrompts( quoteStringPrompts );
            oldSrc.refresh();
            engine.setSF( null );
            Fields fields = engine.getFields();
            fields.changeAllAliases( alias, ds );
            // With n table sources the loop removes n - 1 of them, each time taking the first name
            // of the alias list, which shrinks after every removal; one table source remains.
            for( int i = 0, n = ds.getTableSourceCount(); i < n - 1; ++i ) {
                tables.removeSqlSource( ds.getAliasList()[0] );
            }
        } catch( SQLException ex ) {
            // On failure the newly created source is removed again, and a failure of that cleanup
            // is attached as suppressed so the original cause stays visible.
            try {
                ds.removeTableSource( oldSrc );
            } catch( Throwable suppressed ) {
                ex.addSuppressed( suppressed );
            }
            throw ReportExceptionFactory.createReportExceptionWithCause( ex );
        } catch( ReportException ex ) {
            try {
                ds.removeTableSource( oldSrc );
            } catch( Throwable suppressed ) {
                ex.addSuppressed( suppressed );
            }
            throw ex;
        }

        TableSourceVO returnVO = new TableSourceVO( datasource, alias, sqlStatement, quoteStringPrompts );
        // The returned field list comes from the refreshed command source.
        returnVO.setFieldList( PageHandlerUtilities.getAllFieldsOfTablesource( oldSrc ) );

        return returnVO;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSQL( String datasourceName ) throws ReportException {
        checkDatasourceConfiguration( datasourceName );

        Datasource ds;
        try {
            ds = engine.getDatabaseTables().getDatasource( datasourceName );
            // The password is looked up by the datasource's configuration name and set only when
            // one is stored, so an existing password on the datasource is not replaced by null.
            String dsPass = passwordData.getPassword( ds.getDataSourceConfigurationName() );
            if( dsPass != null ) {
                ds.setPassword( dsPass );
            }
            // No statements give an empty string and more than one is an error, so the result is a
            // single statement or empty.
            List<String> sqlStatements = ds.getSql( true );
            if( sqlStatements.isEmpty() ) {
                return "";
            } else if( sqlStatements.size() != 1 ) {
                throw ReportExceptionFactory.createReportException( ReportErrorCode.NotOnlyTablesToSQL );
            } else {
                return sqlStatements.get( 0 );
            }
        } catch( SQLException ex ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( ex );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DatabaseVO refreshDatasource( String name, boolean ignoreSystemTables ) throws ReportException {
        checkDatasourceConfiguration( name );

        // The datasource is removed from DatabaseCatalog before the DatabaseVO is built, so the VO
        // is created after that entry is gone.
        DatabaseCatalog.removeDatasource( name );
        String driverName = databaseFactory.getDriverName( DataSourceConfigurationManager.getDataSource( name ) );
        return databaseFactory.createDatabaseVO( new DatasourceVO( name, driverName ),
                passwordData.getPassword( name ), ignoreSystemTables, false, engine.getReportFile() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeDBItem( TableSourceVO tableVO ) throws ReportException {
        checkEngineAvailable();
        // Both the datasource and the alias must exist; neither lookup is checked for null here.
        Datasource datasource = engine.getDatabaseTables().getDatasource( tableVO.getDatasource() );
        datasource.removeTableSource( datasource.getTableSource( tableVO.getAlias() ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeDatasource( String configurationName ) throws ReportException {
        checkEngineAvailable();
        Datasource ds = engine.getDatabaseTables().getDatasource( configurationName );
        // The name passed in is used as the datasource lookup key in the engine.
        engine.getDatabaseTables().removeDatasource( ds );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RefreshResultVO changeCommand( TableSourceVO tblSrc, TableSourceVO updatedTblSrc ) throws ReportException {
        checkEngineAvailable();
        final String datasource = updatedTblSrc.getDatasource();
        final String alias = updatedTblSrc.getAlias();
        final String sql = updatedTblSrc.getSqlStatement();
        final boolean quoteStringPrompts = updatedTblSrc.getQuoteStringPrompts();

        checkDatasourceConfiguration( datasource );
        // Precondition: the old VO describes a command; table sources go through
        // changeTablesource.
        if( !tblSrc.isCommand() ) {
            throw new IllegalArgumentException( "This function supports commands only" );
        }

        // The old alias and datasource locate the live table source that is edited in place.
        TableSource source = engine.getDatabaseTables().getDatasource( tblSrc.getDatasource() ).getTableSourceIfExist( tblSrc.getAlias() );
        if( source == null ) {
            throw new IllegalStateException( "Tablesource " + tblSrc.getAlias() + " not found" );
        }

        // Each property is changed only when it differs, and the rollback below repeats the same
        // comparisons so it resets only what was changed.
        if( !tblSrc.getAlias().equals( alias ) ) {
            source.changeAliasReferences( alias );
        }

        if( !sql.equals( tblSrc.getSqlStatement() ) ) {
            source.setSql( sql );
        }

        if( quoteStringPrompts != tblSrc.getQuoteStringPrompts() ) {
            source.setQuoteStringPrompts( quoteStringPrompts );
        }

        // The target datasource is looked up after alias, SQL and quoting have been applied, so it
        // must exist in the engine.
        Datasource ds = engine.getDatabaseTables().getDatasource( datasource );
        if( ds == null ) {
            throw new IllegalStateException( "Datasource " + datasource + " not found" );
        }
        if( !tblSrc.getDatasource().equals( datasource ) ) {
            // The source is moved only when the datasource name differs.
            source.setLocation( null, ds );
        }

        // The VO used for the refresh is derived from the old one with the new alias and SQL.
        TableSourceVO tblSrcToUpdate = TableSourceVO.getInstance( tblSrc, alias, sql );

        try {
            // With keepInvalidTable true a failing command refresh is rethrown instead of
            // returned, and that exception is what starts the rollback.
            return refreshTableSourceVO( tblSrcToUpdate, true );
        } catch( ReportException ex ) {
            // try to set back, except for MissedColumnException
            if( ex instanceof MissedColumnException == false ) {
                // The old values come from tblSrc, so each reset returns the source to its state
                // before this call.
                if( !tblSrc.getAlias().equals( source.getAlias() ) ) {
                    source.changeAliasReferences( tblSrc.getAlias() );
                }

                if( !tblSrc.getDatasource().equals( datasource ) ) {
                    source.setLocation( null, engine.getDatabaseTables().getDatasource( tblSrc.getDatasource() ) );
                }

                if( !sql.equals( tblSrc.getSqlStatement() ) ) {
                    source.setSql( tblSrc.getSqlStatement() );
                }

                if( quoteStringPrompts != tblSrc.getQuoteStringPrompts() ) {
                    source.setQuoteStringPrompts( tblSrc.getQuoteStringPrompts() );
                }

            }
            throw ex;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RefreshResultVO changeTablesource( TableSourceVO tblSrc, String datasource, String alias, String table,
            List<Parameter> parameters ) throws ReportException {
        checkEngineAvailable();
        checkDatasourceConfiguration( datasource );
        if( tblSrc.isCommand() ) {
            throw new IllegalArgumentException( "This function don't supports commands" );
        }
        final String sourceDatasourceName = tblSrc.getDatasource();
        final String sourceAlias = tblSrc.getAlias();
        // The requested table name becomes the new database identifier.
        final String sourceDatabaseIdentifier = table;

        Datasource sourceDatasource = engine.getDatabaseTables().getDatasource( sourceDatasourceName );
        TableSource source = sourceDatasource.getTableSourceIfExist( sourceAlias );
        if( source == null ) {
            throw new IllegalStateException( "Tablesource " + sourceAlias + " not found" );
        }

        if( !sourceAlias.equals( alias ) ) {
            // The requested alias goes through DatabaseUtils.getTableAlias with the source's
            // current datasource, so the applied alias can differ from it; the VO is resynced from
            // source.getAlias() further down.
            String newAlias = DatabaseUtils.getTableAlias( sourceDatasource, alias );
            source.changeAliasReferences( newAlias );
        }

        Datasource ds = engine.getDatabaseTables().getDatasource( datasource );
        if( ds == null ) {
            throw new IllegalStateException( "Datasource " + datasource + " not found" );
        }
        if( !sourceDatasourceName.equals( datasource ) ) {
            source.setLocation( null, ds );
        }

        // The identifier is compared with the live source, not with the old VO, so an unchanged
        // name causes no call.
        if( !sourceDatabaseIdentifier.equals( source.getDatabaseIdentifier() ) ) {
            source.setDatabaseIdentifierName( sourceDatabaseIdentifier );
        }

        // splitIdentifier yields three parts for the target datasource, and they form the
        // DatabaseEntryPath of the updated VO.
        String[] parts = AdhocServerUtils.splitIdentifier( ds, sourceDatabaseIdentifier );
        DatabaseEntryPath path = new DatabaseEntryPath( parts[0], parts[1], parts[2] );
        TableSourceVO updatedTblSrc = new TableSourceVO( tblSrc.getType(), datasource, path );
        // The old field list is kept, so a failed refresh can still report which of these columns
        // are in use.
        updatedTblSrc.setFieldList( tblSrc.getFieldList() );
        // A null parameter list becomes an empty one.
        updatedTblSrc.setParameters( (parameters == null) ? new ArrayList<>() : parameters );

        if( !source.getAlias().equals( updatedTblSrc.getAlias() ) ) {
            updatedTblSrc.setAlias( source.getAlias() );
        }
        try {
            return refreshTableSourceVO( updatedTblSrc, true );
        } catch( ReportException rex ) {
            // Every ReportException except MissedColumnException restores the old state before it
            // is rethrown.
            if( rex instanceof MissedColumnException == false ) {
                restoreTableSource( tblSrc, source, datasource );
            }
            throw rex;
        } catch( NeedParametersException nex ) {
            restoreTableSource( tblSrc, source, datasource );
            throw nex;
        }
    }

    /**
     * Undoes changeTablesource's edits on the live table source by comparing each property with
     * the old VO and resetting only those that differ; currentDatasourceName is the datasource the
     * source was moved to.
     */
    private void restoreTableSource( TableSourceVO oldTabelSource, TableSource newTableSource, String currentDatasourceName ) throws ReportException {

        if( !oldTabelSource.getAlias().equals( newTableSource.getAlias() ) ) {
            newTableSource.changeAliasReferences( oldTabelSource.getAlias() );
        }

        if( !oldTabelSource.getDatasource().equals( currentDatasourceName ) ) {
            newTableSource.setLocation( null, engine.getDatabaseTables().getDatasource( oldTabelSource.getDatasource() ) );
        }

        // SQL and quoting are not reset here because changeTablesource handles non-command sources
        // only.
        if( !oldTabelSource.getDatabaseIdentifier().equals( newTableSource.getDatabaseIdentifier() ) ) {
            newTableSource.setDatabaseIdentifierName( oldTabelSource.getDatabaseIdentifier() );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DatabaseVO replaceDatasource( DatasourceVO oldDs, DatasourceVO newDs,
            boolean replaceInSubreports, boolean ignoreSystemTables ) throws ReportException {
        checkEngineAvailable();
        String newDsName = newDs.getName();
        checkDatasourceConfiguration( newDsName );

        // The configuration and DatabaseVO are built for the new name before any datasource
        // changes, so a failure there leaves the engine untouched.
        DataSourceConfiguration config = DataSourceConfigurationManager.getDataSource( newDsName );
        String driverName = databaseFactory.getDriverName( config );
        DatasourceVO newDatasource = new DatasourceVO( newDsName, driverName );
        DatabaseVO dbVO = databaseFactory.createDatabaseVO( newDatasource,
            passwordData.getPassword( newDs.getName() ), ignoreSystemTables, false, engine.getReportFile() );

        Datasource currentDatasource = engine.getDatabaseTables().getDatasource( oldDs.getName() );
        // The main report's datasource keeps its object and table sources, and only its
        // configuration is swapped.
        currentDatasource.setDataSourceConfiguration( config );

        if( replaceInSubreports ) {
            Engine subReport;
            DatabaseTables tables;
            Datasource ds;
            for( int i = 0; i < engine.getSubReportCount(); i++ ) {
                subReport = engine.getSubReport( i );
                tables = subReport.getDatabaseTables();
                // The datasources of every subreport that use the old configuration get the new one.
                for( int n = 0; n < tables.getDatasourceCount(); n++ ) {
                    ds = tables.getDatasource( n );
                    // Subreport datasources are matched by the old configuration name.
                    if( oldDs.getName().equals( ds.getDataSourceConfigurationName() ) ) {
                        ds.setDataSourceConfiguration( config );
                    }
                }
            }
        }

        return dbVO;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] showSQL() throws ReportException {
        checkEngineAvailable();
        DatabaseTables tables = engine.getDatabaseTables();
        Datasource datasource;
        for( int i = 0; i < tables.getDatasourceCount(); i++ ) {
            datasource = tables.getDatasource( i );
            // Every datasource passes the hook and gets its stored password before the engine
            // builds the SQL of all statements.
            checkDatasourceConfiguration( datasource.getDataSourceConfigurationName() );
            String dsPass = passwordData.getPassword( datasource.getDataSourceConfigurationName() );
            if( dsPass != null ) {
                datasource.setPassword( dsPass );
            }
        }

        // collect the default SQL statements
        String[] sql = engine.getDefaultSqlOfAllStatements( false );
        StringList sqlList = new StringList();

        // A null or empty array gives an empty result, and null entries are dropped, so the
        // returned array holds only non-null statements.
        if( sql != null && sql.length > 0 ) {
            for( String string : sql ) {
                if( string != null ) {
                    sqlList.addElement( string );
                }
            }
        }

        return sqlList.toArray();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JoinListVO getTablesAndJoins() throws ReportException {
        checkEngineAvailable();
        JoinListVO result = new JoinListVO();

        DatabaseTables tables = engine.getDatabaseTables();

        Datasource datasource;
        TableSource tableSource;
        for( int i = 0; i < tables.getDatasourceCount(); i++ ) {
            datasource = tables.getDatasource( i );
            for( int n = 0; n < datasource.getTableSourceCount(); n++ ) {
                tableSource = datasource.getTableSource( n );
                // 3 = command, 0 = table
                int type = (tableSource.getSql() != null ? 3 : 0);
                // The configuration name, not an engine-internal name, is what the VOs carry as
                // the datasource.
                String dsName = datasource.getDataSourceConfigurationName();

                TableSourceVO tableSourceVO;
                if( type == 3 ) {
                    tableSourceVO = new TableSourceVO( dsName, tableSource.getAlias(), tableSource.getSql(), tableSource.getQuoteStringPrompts() );
                }
                else {
                    // A table source with input parameters gets type 2 and one Parameter per
                    // prompt field, carrying its name and value type; without input parameters the
                    // type comes from getTableSourceType.
                    List<PromptField> parametersList = tableSource.getInputParameters();
                    List<Parameter> parameters = new ArrayList<>();
                    if( parametersList.size() > 0 ) {
                        type = 2;
                        for( PromptField field : parametersList ) {
                            Parameter parameter = new Parameter();
                            parameter.setColumnName( field.getName() );
                            parameter.setDataType( field.getValueType() );
                            parameters.add( parameter );
                        }
                    } else {
                        type = getTableSourceType( tableSource, dsName );
                    }

                    // splitIdentifier yields three parts of the identifier, which become the
                    // DatabaseEntryPath of the VO.
                    String[] parts = AdhocServerUtils.splitIdentifier( datasource, tableSource.getDatabaseIdentifier() );
                    DatabaseEntryPath path = new DatabaseEntryPath( parts[0], parts[1], parts[2] );

                    tableSourceVO = new TableSourceVO( type, dsName, path );
                    tableSourceVO.setParameters( parameters );
                }
                // Alias and fields are set for both kinds of source after construction.
                tableSourceVO.setAlias( tableSource.getAlias() );
                tableSourceVO.setFieldList( PageHandlerUtilities.getAllFieldsOfTablesource( tableSource ) );
                result.addTableSource( tableSourceVO );
            }
        }

        // Joins without conditions are skipped; the first condition creates the JoinVO that is
        // added to the result, and each further condition is passed to getJoinVO together with the
        // JoinVO returned before it.
        for( int i = 0; i < tables.getJoinsEntries().size(); i++ ) {
            Join joinEntry = (Join)tables.getJoinsEntries().get( i );
            if( joinEntry.getConditionCount() == 0 ) {
                continue;
            }

            JoinVO joinVO = PageHandlerUtilities.getJoinVO( joinEntry, 0, null );
            result.addJoin( joinVO );

            if( joinEntry.getConditionCount() > 1 ) {
                for( int n = 1; n < joinEntry.getConditionCount(); n++ ) {
                    joinVO = PageHandlerUtilities.getJoinVO( joinEntry, n, joinVO );
                }
            }
        }
        return result;
    }

    /**
     * Returns the type from AdhocServerUtils.getSourceType when it is not negative, otherwise from
     * the catalog entry. Example: getSourceType gives -1 and the catalog entry has type 11, so 2
     * is returned; entry type 10 gives 1; any other type, no entry or no catalog leaves 0.
     */
    private int getTableSourceType( TableSource tableSource, String datasourceName ) {
        int type;
        try {
            type = AdhocServerUtils.getSourceType( tableSource, true );
            if( type >= 0 ) {
                // got it already
                return type;
            }

            type = 0;

            //we need to get the table type somehow, therefore use the entry type from the catalog
            if( !DatabaseCatalog.isAvailable( datasourceName ) ) {
                // Without an available catalog the type stays 0, and no catalog is built here.
                return type;
            }

            DatabaseEntry entry = null;
            DatabaseCatalog catalog = DatabaseCatalog.getCatalog( datasourceName,
                    passwordData.getPassword( datasourceName ), engine.getReportFile() );
            if( catalog != null ) {
                entry = catalog.findEntry( tableSource.getDatabaseIdentifier() );
            }
            if( entry != null ) {
                switch( entry.getEntryType() ) {
                    case 10:
                        type = 1;
                        break;
                    case 11:
                    case 20:
                    case 21:
                        type = 2;
                        break;
                }
            }
        } catch( Exception ex ) {
            BaseUtils.error( "Error by type checking of tablesource: " + tableSource.getAlias() );//$NON-NLS-1$
            BaseUtils.error( ex );
            // Any failure is logged and falls back to 0, so listing the tables goes on.
            type = 0;
        }
        return type;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkPassword( String datasourceName ) throws ReportException {
        // Checks the password currently stored for this name, not a new one.
        databaseFactory.checkPassword( passwordData.getPassword( datasourceName ), datasourceName );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPassword( String datasourceName, String password ) throws ReportException {
        // The password is verified before it is stored, so a rejected one leaves both PasswordData
        // and the engine unchanged.
        databaseFactory.checkPassword( password, datasourceName );

        passwordData.setPassword( password, datasourceName );
        //be sure the password is really(!) set
        if( engine != null ) {
            // Besides the store, matching datasources of the main engine and of each subreport
            // from getSubReport get the password directly.
            setPasswordForDatasources( engine, datasourceName, password );

            int count = engine.getSubReportCount();
            for( int i = 0; i < count; i++ ) {
                setPasswordForDatasources( engine.getSubReport( i ), datasourceName, password );
            }
        }
    }

    /**
     * Sets the password on each datasource of the given engine whose configuration name equals the
     * given name; other datasources are untouched.
     */
    private void setPasswordForDatasources( Engine engine, String configurationName, String passwordText ) throws ReportException {
        DatabaseTables tables = engine.getDatabaseTables();

        for( int n = 0; n < tables.getDatasourceCount(); n++ ) {
            Datasource ds = tables.getDatasource( n );
            if( ds.getDataSourceConfigurationName().equals( configurationName ) ) {
                ds.setPassword( passwordText );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<DatasourceVO> getAllDatasourceVOs() {
        // The list comes from DatasourcePageHandler and does not depend on the held engine.
        return DatasourcePageHandler.getAllDatasourceVOs( true ).getVOList();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isRemote() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SQLField addSQLField( String name, String sqlExpression ) throws ReportException {
        checkEngineAvailable();
        return engine.getFields().addSQLField( name, sqlExpression );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SQLField setSQLExpression( SQLField field, String expression ) throws ReportException {
        checkEngineAvailable();
        // A null field is returned as null with nothing changed.
        if( field != null ) {
            field.setSQLExpression( expression );
        }
        return field;
    }

    /**
     * Set a new engine.
     *
     * @param newEngine engine to be set
     */
    public void setEngine( Engine newEngine ) {
        // Replaces only the reference; no configurations are saved for the new engine, and
        // temporaryConfigNames keeps the names from construction.
        this.engine = newEngine;
    }

    private void checkEngineAvailable() {
        if( engine == null ) {
            // The message is the i18n key of missingEngine.
            throw new IllegalStateException( ErrorCodes.missingEngine.getI18nKey() );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DatabaseVO isDatasourceEnabled( String datasourceName, boolean ignoreSystemTables ) throws ReportException {
        // Returns null when no catalog is available for the name; otherwise the hook runs and a
        // DatabaseVO is built.
        if( DatabaseCatalog.isAvailable( datasourceName ) ) {
            checkDatasourceConfiguration( datasourceName );
            String driverName = databaseFactory.getDriverName( DataSourceConfigurationManager.getDataSource( datasourceName ) );
            return databaseFactory.createDatabaseVO( new DatasourceVO( datasourceName, driverName ),
                    passwordData.getPassword( datasourceName ), ignoreSystemTables, false, engine.getReportFile() );
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SQLField duplicateSQLField( SQLField field, String newFieldName ) throws ReportException {
        checkEngineAvailable();
        return (SQLField)field.duplicate( newFieldName );
    }

    /**
     * Get the fields of the given tablesource.
     *
     * @param tableVO tablesource
     * @return fields
     * @throws ReportException
     * @throws NeedParametersException
     * @throws IllegalArgumentException
     */
    @Override
    public TableSourceVO getFields( TableSourceVO tableVO ) throws ReportException, NeedParametersException, IllegalArgumentException {
        // Delegates with useCurrentEngine false, so the fallback path reads fields without the
        // held engine.
        return getFields( tableVO, false );
    }

    /**
     * Get the fields of the given tablesource.
     *
     * @param tableVO tablesource
     * @param useCurrentEngine whether the current engine is used to read the fields
     * @return fields
     * @throws ReportException
     * @throws NeedParametersException
     */
    public TableSourceVO getFields( TableSourceVO tableVO, boolean useCurrentEngine ) throws ReportException, NeedParametersException {
        DatabaseEntry entry = null;
        // Only non-command sources are looked up in the catalog; commands and identifiers missing
        // from the catalog go to the fallback below.
        if( !tableVO.isCommand() ) {
            String configurationName = tableVO.getDatasource();
            checkDatasourceConfiguration( configurationName );
            DatabaseCatalog catalog = DatabaseCatalog.getCatalog( configurationName,
                    passwordData.getPassword( configurationName ), engine.getReportFile() );
            entry = catalog.findEntry( tableVO.getDatabaseIdentifier() );
        }

        if( entry != null ) {
            // A catalog hit builds the VO from the entry, keeps the caller's alias and parameters,
            // and lets DatabaseFactory fill it with no other tables as context.
            TableSourceVO result = PageHandlerUtilities.getTableSourceVO( entry );
            result.setAlias( tableVO.getAlias() );
            result.setParameters( tableVO.getParameters() );
            return databaseFactory.fillTableSourceVO( result, new ArrayList<>(),
                    passwordData, engine.getReportFile() );
        }

        List<TableSourceVO> params = new ArrayList<>();
        params.add( tableVO );
        // Fallback: fields are read for this single table source, and the engine is passed only
        // when useCurrentEngine is true, otherwise null.
        List<FieldVO> fields = databaseFactory.getTableSourceFields( params, passwordData,
                useCurrentEngine ? engine : null );
        // The caller's VO is copied, so it is not modified.
        TableSourceVO result = tableVO.copy();
        result.setFieldList( fields );
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void replaceColumns( List<FieldVO[]> columnList ) throws ReportException {
        checkEngineAvailable();
        // Each pair holds the old column at index 0 and the replacement at index 1, which may be
        // null.
        for( FieldVO[] columnPair : columnList ) {
            //we should remove the joins of it
            DatabaseTables tables = engine.getDatabaseTables();
            String fieldName = columnPair[0].getCCName();

            for( Join join : tables.getJoinsEntries() ) {
                // Conditions are visited from last to first, so removing one does not shift the
                // indices still to be visited.
                for( int i = join.getConditionCount() - 1; i >= 0; i-- ) {
                    DatabaseField fieldOne = join.getConditionSourceFields()[i];
                    DatabaseField fieldTwo = join.getConditionTargetFields()[i];

                    // Matches by field name on either side. Example: pair [X, Y] removes every
                    // condition with a field named X, then renames field X to Y's name and sets
                    // Y's alias as its label.
                    if( fieldName.equals( fieldOne.getName() ) || fieldName.equals( fieldTwo.getName() ) ) {
                        tables.removeJoin( fieldOne.getTableSource(), fieldOne, fieldTwo.getTableSource(), fieldTwo );
                    }
                }
            }

            DatabaseField f = engine.getFields().getDatabaseField( fieldName );
            if( f != null ) {
                FieldVO columnTo = columnPair[1];
                // A null replacement still removes the joins but leaves the field as it is.
                if( columnTo != null ) {
                    f.rename( columnTo.getCCName() );
                    f.setColumnLabel( columnTo.getAlias() );
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RefreshResultVO refreshTableSource( TableSourceVO tableVO ) throws ReportException {
        // keepInvalidTable false: any ReportException becomes a result with an empty field list
        // and the error message, not an exception.
        return refreshTableSourceVO( tableVO, false );
    }

    /**
     * Wraps refreshTableSourceInternal; on ReportException it returns a result when
     * keepInvalidTable is false or when the source is a table still found in the catalog, and
     * otherwise throws a wrapped exception. NeedParametersException passes through untouched.
     */
    private RefreshResultVO refreshTableSourceVO( TableSourceVO tableVO, boolean keepInvalidTable ) throws ReportException {
        RefreshResultVO result;
        try {
            result = refreshTableSourceInternal( tableVO );
        } catch( ReportException ex ) {
            if( !keepInvalidTable || (!tableVO.isCommand() && existsInDatabase( tableVO )) ) {
                // keep the table for later edit
                VOList<FieldVO> cannotDeleteColumns = getUnremovableFields( tableVO );
                tableVO.setFieldList( new ArrayList<>() );
                result = new RefreshResultVO( tableVO, cannotDeleteColumns, ex.getMessage() );
            } else {
                throw ReportExceptionFactory.createReportExceptionWithCause( ex );
            }
        }
        return result;
    }

    /**
     * Collects copies of the VO's fields that the table source refuses to remove with the
     * DBFieldIsUsed code; removable fields and other refusal codes are left out.
     */
    private VOList<FieldVO> getUnremovableFields( TableSourceVO tableVO ) throws ReportException {
        checkEngineAvailable();
        final String datasource = tableVO.getDatasource();
        checkDatasourceConfiguration( datasource );
        Datasource ds = engine.getDatabaseTables().getDatasource( datasource );
        if( ds == null ) {
            throw ReportExceptionFactory.createReportException( ReportErrorCode.dscNotDefined, datasource );
        }
        List<FieldVO> cannotDeleteColumns = new ArrayList<>();
        // The alias must name an existing table source in the datasource; it is not checked for
        // null.
        TableSource tableSource = ds.getTableSource( tableVO.getAlias() );
        for( int i = 0; i < tableVO.getFieldList().size(); i++ ) {
            FieldVO field = tableVO.getFieldList().get( i );
            try {
                tableSource.canRemoveColumn( field.getName() );
            } catch( ReportException e ) {
                if( e.getErrorCode() == ReportErrorCode.DBFieldIsUsed.getErrorCodeNumber() ) {
                    cannotDeleteColumns.add( field.copy() );
                }
                // else just skip this field
            }
        }
        return new VOList<>( cannotDeleteColumns );
    }

    /**
     * Maps each column name from the exception to a copy of the first VO field with that name, in
     * the exception's order; names without a matching field are dropped.
     */
    private VOList<FieldVO> getMissedFields( MissedColumnException mex, TableSourceVO tableVO ) {
        List<String> cols = mex.getColumns();
        List<FieldVO> missedColumns = new ArrayList<>();
        for( String c : cols ) {
            for( FieldVO field : tableVO.getFieldList() ) {
                if( field.getName().equals( c ) ) {
                    missedColumns.add( field.copy() );
                    break;
                }
            }
        }
        return new VOList<>( missedColumns );
    }

    /**
     * Checks the datasource, makes sure a command's prompts are supplied, then refreshes the table
     * source on an open connection and builds a fresh VO from it.
     */
    private RefreshResultVO refreshTableSourceInternal( TableSourceVO table ) throws ReportException {
        checkEngineAvailable();
        final String datasource = table.getDatasource();
        checkDatasourceConfiguration( datasource );
        Datasource ds = engine.getDatabaseTables().getDatasource( datasource );
        if( ds == null ) {
            throw ReportExceptionFactory.createReportException( ReportErrorCode.dscNotDefined, datasource );
        }

        // type 3 is a command
        if( table.getType() == 3 && !"Core".equalsIgnoreCase( table.getDatasource() ) ) {//check for need of parameters
            List<PromptField> neededParameter = new ArrayList<>();
            boolean needParameter = false;
            Fields fields = engine.getFields();
            List<Parameter> userParameters = table.getParameters();
            for( int i = 0; i < fields.getPromptFieldsCount(); i++ ) {
                PromptField field = fields.getPromptField( i );
                // A prompt counts as referenced when its placeholder name occurs anywhere in the
                // SQL text.
                if( table.getSqlStatement().contains( field.getPlaceholderName() ) ) {
                    neededParameter.add( field );
                    boolean found = false;
                    for( Parameter parameter : userParameters ) {
                        // A user parameter supplies a prompt when its column name equals the
                        // prompt's name.
                        if( parameter.getColumnName().equals( field.getName() ) ) {
                            found = true;
                            break;
                        }
                    }
                    if( !found ) {
                        needParameter = true;
                    }
                }
            }

            // The exception lists every referenced prompt, not only the missing ones, each with
            // column type 1. Example: the SQL uses placeholders of prompts A and B and the user
            // gave A, so the exception carries both A and B.
            if( needParameter ) {
                List<Parameter> missingParameter = new ArrayList<>();
                for( PromptField field : neededParameter ) {
                    Parameter parameter = new Parameter();
                    parameter.setColumnName( field.getName() );
                    parameter.setDataType( field.getValueType() );
                    parameter.setColumnType( 1 );
                    missingParameter.add( parameter );
                }
                throw new NeedParametersException( missingParameter );
            }
        }

        // The connection stays open while parameters are applied and the source refreshes, and it
        // is closed afterwards.
        try( Connection connection = ds.getConnection() ) {
            TableSource source = ds.getTableSource( table.getAlias() );

            // refresh parameter
            databaseFactory.setParameterValue( table, source );

            // A MissedColumnException from refresh is not an error here; the missing columns go
            // into the result, and the VO is still built from the source.
            VOList<FieldVO> missedColumns;
            try {
                source.refresh();
                missedColumns = null;
            } catch( MissedColumnException ex ) {
                missedColumns = getMissedFields( ex, table );
            }

            TableSourceVO result = null;
            if( table.isCommand() ) {// handling the command, treated differently
                result = new TableSourceVO( ds.getDataSourceConfigurationName(), source.getAlias(), source.getSql(), source.getQuoteStringPrompts() );
                result.setFieldList( PageHandlerUtilities.getAllFieldsOfTablesource( source ) );
            } else {
                // Tables are converted through DatabaseFactory together with the engine.
                result = databaseFactory.getTableSourceVO( engine, source );
            }

            return new RefreshResultVO( result, missedColumns, null );
        } catch( SQLException ex ) {
            // Failures while opening or closing the connection map to errorConnecting.
            throw ReportExceptionFactory.createReportExceptionWithCause( ex, ReportErrorCode.errorConnecting );
        }
    }

    /**
     * True only when the catalog has an entry for the identifier; a ReportException is logged and
     * counts as absent.
     */
    private boolean existsInDatabase( TableSourceVO tableVO ) {
        String datasource = tableVO.getDatasource();
        try {
            DatabaseCatalog catalog = DatabaseCatalog.getCatalog( datasource,
                    passwordData.getPassword( datasource ), engine.getReportFile() );
            DatabaseEntry entry = catalog.findEntry( tableVO.getDatabaseIdentifier() );
            return entry != null;
        } catch( ReportException e ) {
            BaseUtils.error( e );
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDestinationName() {
        return Msg.getMsg( "Local" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> checkDatasources( List<DatasourceDescription> datasourceList ) {
        // Read once per call and applied to every description.
        boolean allowExtern = allowUnknownDatasource.get();
        List<String> unknownDatasources = new ArrayList<>();
        for( DatasourceDescription descr : datasourceList ) {
            // Known names are never reported, an unknown name without config always is, and an
            // unknown name with a config is accepted only when the permission is on.
            if( !DataSourceConfigurationManager.exists( descr.getName() ) && (!descr.hasConfig() || !allowExtern) ) {
                unknownDatasources.add( descr.getName() );
            }
        }
        return unknownDatasources;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFormulaExpanderClasses() {
        return formulaExpanderClass.get();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MethodProvider getFormulaMethodProvider() throws ReportException {
        return JavaFunctions.createDefaultMethodProvider();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSqlValidateMessage( String sql, String datasourceName ) throws ReportException {
        // A fresh empty engine keeps the held engine free of an extra datasource and lets
        // validation work even when no engine is set.
        Engine emptyEngine = RDC.createEmptyEngine( null );
        Datasource datasource = emptyEngine.getDatabaseTables().createDatasource( datasourceName );
        return datasource.getDataFactory().getSqlSyntax().getValidateMessage( sql );
    }
}
