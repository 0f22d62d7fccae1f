/*
 * Implements the visual database commands locally, by editing the datasources, table sources,
 * joins and SQL fields of a report engine held in a field. Most operations first call
 * checkEngineAvailable, which throws when no engine is set, and then checkDatasourceConfiguration,
 * a hook that does nothing here. Passwords come from the PasswordData holder given at
 * construction, and setPassword also pushes them onto matching datasources of the engine and its
 * sub-reports. Table source changes go through refreshWithFields, which refreshes over a live
 * connection and builds a RefreshResultVO, and changeCommand and changeTablesource undo their
 * edits when that fails. Datasource configurations that the runtime does not know are saved at
 * construction and removed again by clean.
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
import com.inet.adhoc.io.RequiresPasswordException;
import com.inet.adhoc.server.database.CachedDatasource;
import com.inet.adhoc.server.database.DatabaseEntry;
import com.inet.adhoc.server.database.DatabaseFactory;
import com.inet.adhoc.server.database.NeedParametersException;
import com.inet.adhoc.server.handler.DatasourcePageHandler;
import com.inet.adhoc.server.handler.PageHandlerUtilities;
import com.inet.lib.list.StringList;
import com.inet.report.BaseUtils;
import com.inet.report.ColumnRefreshException;
import com.inet.report.DatabaseField;
import com.inet.report.DatabaseSqlServer;
import com.inet.report.DatabaseTableUtils;
import com.inet.report.DatabaseTables;
import com.inet.report.Datasource;
import com.inet.report.Engine;
import com.inet.report.EngineInfo;
import com.inet.report.Join;
import com.inet.report.PromptField;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.SQLField;
import com.inet.report.TableSource;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.structure.model.ConfigKey;
import com.inet.report.i18n.ErrorCode;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Local implementation of the interface {@link IVLCommand} that works directly on the report engine.
 */
public class VLCommandImpl implements IVLCommand
{
    /**
     * The report engine that all edits apply to. It may be null, from the constructor or from
     * setEngine, and then every method that calls checkEngineAvailable throws
     * IllegalStateException.
     */
    private Engine engine;

    /**
     * Created once in the constructor. It resolves driver names, builds DatabaseVOs, fills table
     * source VOs, applies parameter values and checks passwords.
     */
    private final DatabaseFactory databaseFactory;

    /**
     * Never null, because the constructor rejects null. Passwords are read from it by datasource
     * or configuration name before connecting, and setPassword writes into it.
     */
    private final PasswordData passwordHolder;

    /**
     * Names of the configurations that the constructor saved with save mode 4. It stays null when
     * no engine was given at construction, and clean then removes nothing. setEngine does not
     * update it.
     */
    private List<String> savedConfigurationNames;

    /**
     * Initializes the command.
     * @param engine Engine instance (for DocumentParts connected to a report)
     * @param passwordHolder database passwords
     */
    public VLCommandImpl( Engine engine, PasswordData passwordHolder )
    {
        // The holder is required because nearly every datasource operation reads passwords from
        // it, while a null engine is accepted and can be supplied later.
        if( passwordHolder == null )
        {
            throw new IllegalArgumentException( "Parameter 'passwordHolder' is null." );
        }
        databaseFactory = new DatabaseFactory();
        this.engine = engine;
        this.passwordHolder = passwordHolder;
        if( engine != null )
        {
            // Unknown configurations are saved, and their names kept for clean, only when an
            // engine is passed here. setEngine does not repeat this step.
            savedConfigurationNames = findUnknownDatasources( engine );
        }
    }

    /**
     * Seek for datasources of the report which are not known to the runtime.
     *
     * @param engine the engine instance of the report
     * @return list of unknown datasources
     */
    protected List<String> findUnknownDatasources( Engine engine )
    {
        // Passes save mode 4 with checkRequired false, so the permission for unknown datasources
        // is never consulted on this path and every unknown configuration is saved.
        return collectUnknownDatasources( engine, 4, false );
    }

    /**
     * Collect all datasource configurations that are not known to the runtime and were not persisted yet and store
     * them on the given storage.
     *
     * @param engine the engine instance of the report
     * @param saveMode save mode
     * @param checkRequired <code>true</code> if it shall be checked before if the persist is allowed (else exception
     *            is thrown), or <code>false</code> if not
     * @return list of saved datasource names
     */
    protected List<String> collectUnknownDatasources( Engine engine, int saveMode, boolean checkRequired )
    {
        // This local list shadows the field of the same name. The caller decides whether to store
        // it.
        List<String> savedConfigurationNames = new ArrayList<>();
        try
        {
            // Walks every datasource of this engine. A datasource without a
            // DataSourceConfiguration is skipped.
            for( int i = 0; i < engine.getDatabaseTables().getDatasourceCount(); i++ )
            {
                DataSourceConfiguration dsConfig =
                    engine.getDatabaseTables().getDatasource( i ).getDataSourceConfiguration();
                if( dsConfig != null )
                {
                    String configName = dsConfig.getConfigurationName();
                    // Only configurations the manager does not already know are saved and listed,
                    // so existing ones are left untouched and are never removed by clean.
                    if( !DataSourceConfigurationManager.exists( configName ) )
                    {
                        // The permission is read from EngineInfo under the key's name, falling
                        // back to the parsed default of the key. When it is false, the
                        // ReportException aborts the whole walk, but the catch below swallows it.
                        if( checkRequired && !EngineInfo.getBoolean( ConfigKey.PERMISSION_ALLOW_UNKNOWN_DATASOURCE.getKey(),
                            Boolean.parseBoolean( ConfigKey.PERMISSION_ALLOW_UNKNOWN_DATASOURCE.getDefault() ) ) )
                        {
                            throw ReportExceptionFactory.createReportException( ErrorCode.AccessDeniedUnknownDatasource,
                                configName );
                        }
                        // The configuration is saved with the caller's save mode before its name
                        // is recorded. If save throws, the name is not added.
                        dsConfig.save( saveMode );
                        savedConfigurationNames.add( configName );
                    }
                }
            }
            // Sub-reports go through findUnknownDatasources, which always passes mode 4 and no
            // permission check, whatever saveMode and checkRequired this call received. A subclass
            // that overrides findUnknownDatasources also changes this step.
            for( int i = 0; i < engine.getSubReportCount(); i++ )
            {
                savedConfigurationNames.addAll( findUnknownDatasources( engine.getSubReport( i ) ) );
            }
        }
        catch( Exception ex )
        {
            // Every exception, including the access-denied ReportException, is only logged. The
            // names gathered before the failure are still returned, so configurations saved up to
            // that point stay listed.
            BaseUtils.error( ex );
        }
        return savedConfigurationNames;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clean()
    {
        // Uses save mode 4, the same mode findUnknownDatasources used when the constructor saved
        // these configurations.
        removeSavedDatasourceConfigurations( 4 );
    }

    /**
     * Remove the persisted datasource configurations by using configuration manager.
     *
     * @param saveMode save mode
     */
    protected void removeSavedDatasourceConfigurations( int saveMode )
    {
        // The list is null when the command was built without an engine.
        if( savedConfigurationNames == null )
        {
            return;
        }
        for( String configName : savedConfigurationNames )
        {
            DataSourceConfigurationManager.removeDatasourceConfiguration( configName, saveMode );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Engine getEngine( boolean forceLoad )
    {
        // forceLoad is ignored. The same local engine is returned, which may be null.
        return engine;
    }

    /**
     * get local {@link Engine}
     * @return local Engine or null
     */
    @Override
    public Engine getLocalEngine()
    {
        return engine;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TableSourceVO addDBItem( TableSourceVO oTableSourceVO, List<TableSourceVO> aTableSources )
        throws ReportException, NeedParametersException
    {
        // Either path below needs the datasource to already be in the report's DatabaseTables, for
        // example one added through addDatasource.
        checkEngineAvailable();
        checkDatasourceConfiguration( oTableSourceVO.getDatasource() );
        TableSourceVO oNewTableSourceVO = null;
        Connection oConn = null;
        // There are two paths. A SQL command builds an engine command table source from the given
        // SQL. A database entry first has its VO filled by the database factory and is then
        // mirrored into the engine column by column.
        if( oTableSourceVO.isCommand() )
        {
            Datasource oDS = engine.getDatabaseTables().getDatasource( oTableSourceVO.getDatasource() );
            // we must create a physical connection and close it again to find out that the server
            // is up and running.
            oConn = oDS.getConnection();
            try
            {
                // The command is created from the alias, SQL text and quote flag of the VO. Its
                // columns are then read from the engine's table source, not from the VO.
                TableSource oTS = oDS.createTableSourceCommand( oTableSourceVO.getAlias(), oTableSourceVO.getSqlStatement(),
                    oTableSourceVO.getQuoteStringPrompts() );
                oNewTableSourceVO = new TableSourceVO( oTableSourceVO.getDatasource(), oTableSourceVO.getAlias(),
                    oTableSourceVO.getSqlStatement(), oTableSourceVO.getQuoteStringPrompts() );
                oNewTableSourceVO.setFieldList( PageHandlerUtilities.getAllFieldsOfTablesource( oTS ) );
                // Parameters are taken from the incoming VO unchanged.
                oNewTableSourceVO.setParameters( oTableSourceVO.getParameters() );
            }
            finally
            {
                // close the connection again here!
                try
                {
                    // Closes the probe connection whether or not creating the command succeeded.
                    // Errors while closing are dropped so they cannot hide an exception from the
                    // try block.
                    oConn.close();
                }
                catch( Exception ex )
                {
                    // ignore!
                }
            }

        }
        else
        {
            // The factory resolves the entry against the other table sources, the password holder
            // and the report file, and may throw NeedParametersException before the engine is
            // touched.
            oNewTableSourceVO =
                databaseFactory.fillTableSourceVO( oTableSourceVO, aTableSources, passwordHolder,
                    engine.getReportFile() );
            Datasource oDS = engine.getDatabaseTables().getDatasource( oNewTableSourceVO.getDatasource() );
            TableSource oTS;
            // When the alias was generated rather than chosen, the engine assigns its own alias.
            // If that differs, for example to avoid a clash, the VO takes the engine's alias so
            // the client and the report agree.
            if( oNewTableSourceVO.isArtificialAlias() )
            {
                oTS = oDS.createTableSource( oNewTableSourceVO.getDatabaseIdentifier() );
                if( !oNewTableSourceVO.getAlias().equals( oTS.getAlias() ) )
                {
                    oNewTableSourceVO.setAlias( oTS.getAlias() );
                }
            }
            else
            {
                // A user-chosen alias is passed to the engine as given.
                oTS = oDS.createTableSource( oNewTableSourceVO.getDatabaseIdentifier(), oNewTableSourceVO.getAlias() );
            }
            // Each field of the filled VO becomes an engine column, with its value type mapped
            // through mapFieldTypeToCC and its alias used as the column alias.
            for( FieldVO oFieldVO : oNewTableSourceVO.getFieldList() )
            {
                oTS.addColumn( oFieldVO.getName(), PageHandlerUtilities.mapFieldTypeToCC( oFieldVO.getValueType() ),
                    oFieldVO.getAlias() );
            }
            // Applies the parameter values from the VO to the new engine table source.
            databaseFactory.setParameterValue( oNewTableSourceVO, oTS );
        }
        return oNewTableSourceVO;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DatabaseVO addDatasource( String sDataSource, boolean bRefresh ) throws ReportException
    {
        checkEngineAvailable();
        checkDatasourceConfiguration( sDataSource );
        Datasource datasource = engine.getDatabaseTables().getDatasource( sDataSource );
        // Records whether this call added the datasource, so the rollback in the catch block
        // removes only a datasource it created itself.
        boolean bCreated = datasource == null;
        if( datasource == null )
        {
            datasource = engine.getDatabaseTables().createDatasource( sDataSource );

            DataSourceConfiguration dsConfig = datasource.getDataSourceConfiguration();
            // The holder's password is applied only when the configuration needs a password and
            // its stored password is the empty string. A datasource that already existed keeps its
            // current password.
            if( dsConfig.isNeedPassword() && "".equals( dsConfig.getPassword() ) )
            {
                datasource.setPassword( passwordHolder.getPassword( sDataSource ) );
            }
        }
        try
        {
            // The configuration is looked up with mode 3 through lookupDataSourceConfiguration,
            // and its driver name labels the DatasourceVO.
            DataSourceConfiguration dsConfig = lookupDataSourceConfiguration( sDataSource );
            String sFactory = databaseFactory.getDriverName( dsConfig );
            DatasourceVO oDS = new DatasourceVO( sDataSource, sFactory );
            // Building the DatabaseVO can fail with a ReportException, for example when the
            // connection fails. bRefresh is passed through unchanged.
            return databaseFactory.createDatabaseVO( oDS, passwordHolder.getPassword( sDataSource ), bRefresh, false,
                engine.getReportFile() );
        }
        catch( ReportException e )
        {
            // A ReportException removes the datasource from the report before rethrowing, but
            // only when this call created it.
            if( bCreated )
            {
                engine.getDatabaseTables().removeDatasource( datasource );
            }
            throw e;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void applyJoins( JoinListVO oJoinListVO ) throws ReportException
    {
        checkEngineAvailable();
        DatabaseTables tables = engine.getDatabaseTables();

        // First removes every existing join condition, then adds every link from the given list.
        // The report therefore ends up with exactly the joins in oJoinListVO, and a null list
        // leaves it without join conditions.
        Vector joinEntries = tables.getJoinsEntries();

        for( int i = 0; i < joinEntries.size(); i++ )
        {
            Join currentJoin = (Join)joinEntries.get( i );

            // The count is read once, because each removeJoin shrinks currentJoin's condition
            // arrays. A join with 3 conditions makes this loop run three times, each time taking
            // the current first source and target field.
            int joinConditionCount = currentJoin.getConditionCount();
            for( int j = 0; j < joinConditionCount; j++ )
            {
                // always remove the first element to avoid index ranges in removeJoin/addJoin
                tables.removeJoin( currentJoin.getSourceTableSource(), currentJoin.getConditionSourceFields()[0],
                    currentJoin.getTargetTableSource(), currentJoin.getConditionTargetFields()[0] );

            }
        }

        // A null list is accepted here and means "no joins".
        if( oJoinListVO != null )
        {
            List<JoinVO> aJoins = oJoinListVO.getJoinList();
            // Each JoinVO produces one engine join per link. All of them use the JoinVO's join
            // type, and each uses its own link operator, mapped through PageHandlerUtilities.
            for( JoinVO oJoinVO : aJoins )
            {
                List<Link> aLinks = oJoinVO.getLinks();
                for( Link oLink : aLinks )
                {
                    // The first field of the link is the source side and the second the target
                    // side, each naming its table source alias and column.
                    FieldVO oFieldVO1 = oLink.getFirstField();
                    FieldVO oFieldVO2 = oLink.getSecondField();

                    engine.getDatabaseTables().addJoin( oFieldVO1.getTableSourceName(), oFieldVO1.getName(),
                        oFieldVO2.getTableSourceName(), oFieldVO2.getName(),
                        PageHandlerUtilities.mapJoinType( oJoinVO.getJoinType() ),
                        PageHandlerUtilities.mapJoinLinkType( oLink.getJoinOp() ) );
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cancel()
    {
        // do nothing, there is no call to the server
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TableSourceVO convertToCommand( TableSourceVO oTableSourceVO ) throws ReportException
    {
        checkEngineAvailable();
        TableSourceVO oReturn = null;

        // Despite its name, this holds the VO's datasource name. It is used to find the datasource
        // and reappears as the datasource of the returned VO.
        String sTableSourceName = oTableSourceVO.getDatasource();
        String sAlias = oTableSourceVO.getAlias();
        String sSql = oTableSourceVO.getSqlStatement();
        boolean bQuoteStringPrompts = oTableSourceVO.getQuoteStringPrompts();

        DatabaseTables tables = engine.getDatabaseTables();
        Datasource datasource = tables.getDatasource( sTableSourceName );
        // The new table source gets the alias as both identifier and alias. It becomes a command
        // only through setSql below.
        TableSource ts = datasource.createTableSource( sAlias, sAlias );
        // The connection is opened before anything changes and is closed in the finally block
        // whatever the outcome.
        Connection oConnection = datasource.getConnection();
        try
        {
            ts.setSql( sSql );
            ts.setQuoteStringPrompts( bQuoteStringPrompts );
            // Refreshing runs the SQL so the command's columns are known. If it fails with an
            // SQLException or a ReportException, the catch blocks remove the new table source
            // again.
            ts.refresh();

            engine.setSF( null );
            engine.setGF( null );

            // Repoints the existing fields of this datasource to the new alias before the old
            // table sources are removed.
            engine.getFields().changeAllAliases( sAlias, datasource );

            // The count is read after the command was added. The loop removes nTableSourceCount -
            // 1 entries, each time the first alias of the current list, leaving one. For example,
            // two tables plus the new command give a count of 3 and therefore two removals.
            int nTableSourceCount = datasource.getTableSourceCount();
            for( int i = 0; i < nTableSourceCount - 1; i++ )
            {
                tables.removeSqlSource( datasource.getAliasList()[0] );
            }

        }
        catch( SQLException sqlE )
        {
            datasource.removeTableSource( ts );
            throw ReportExceptionFactory.createReportExceptionWithCause( sqlE );
        }
        catch( ReportException ase )
        {
            datasource.removeTableSource( ts );
            throw ase;
        }
        finally
        {
            try
            {
                oConnection.close();
            }
            catch( Exception e )
            {
                // ignore!
            }
        }

        // The result is built from the input values plus the fields read from the refreshed table
        // source.
        oReturn = new TableSourceVO( sTableSourceName, sAlias, sSql, bQuoteStringPrompts );
        oReturn.setFieldList( PageHandlerUtilities.getAllFieldsOfTablesource( ts ) );

        return oReturn;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSQL( String sDatasourceName ) throws ReportException
    {
        // This method does not call checkEngineAvailable, unlike most others.
        checkDatasourceConfiguration( sDatasourceName );
        Connection oConn = null;
        try
        {
            Datasource oDS = engine.getDatabaseTables().getDatasource( sDatasourceName );
            // The password is looked up under the datasource's configuration name and applied only
            // when the holder has one, so a password already on the datasource otherwise stays.
            String password = passwordHolder.getPassword( oDS.getDataSourceConfigurationName() );
            if( password != null )
            {
                oDS.setPassword( password );
            }
            // we must create a physical connection and close it again to find out that the server is up and running.
            oConn = oDS.getConnection();
            // The SQL is read only after a connection was opened successfully. An SQLException
            // from either step is wrapped into a ReportException.
            return oDS.getSql( true );

        }
        catch( SQLException sqlE )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( sqlE );
        }
        finally
        {
            try
            {
                if( oConn != null )
                {
                    oConn.close();
                }
            }
            catch( Exception e )
            {
                // ignore
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DatabaseVO refreshDatasource( String sDatasource, boolean bRefresh ) throws ReportException
    {
        // Like getSQL, this path does not call checkEngineAvailable but still reads the report
        // file from the engine.
        checkDatasourceConfiguration( sDatasource );

        // Discards the cached datasource for this name before the DatabaseVO is built again from
        // the configuration.
        CachedDatasource.removeDatasource( sDatasource );
        DataSourceConfiguration dsConfig = lookupDataSourceConfiguration( sDatasource );
        String sFactory = databaseFactory.getDriverName( dsConfig );
        DatasourceVO oDS = new DatasourceVO( sDatasource, sFactory );
        return databaseFactory.createDatabaseVO( oDS, passwordHolder.getPassword( sDatasource ), bRefresh, false,
            engine.getReportFile() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeDBItem( TableSourceVO oTableSourceVO ) throws ReportException
    {
        checkEngineAvailable();
        Datasource datasource = engine.getDatabaseTables().getDatasource( oTableSourceVO.getDatasource() );
        // The table source is found by alias in the datasource named by the VO and then removed
        // from it.
        TableSource ts = datasource.getTableSource( oTableSourceVO.getAlias() );
        datasource.removeTableSource( ts );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeDatasource( String sDatasourceName ) throws ReportException
    {
        checkEngineAvailable();
        Datasource datasource = engine.getDatabaseTables().getDatasource( sDatasourceName );
        // Looks up the datasource by name and removes it from the report's DatabaseTables.
        engine.getDatabaseTables().removeDatasource( datasource );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RefreshResultVO changeCommand( TableSourceVO oOldTableSourceVO, TableSourceVO oTableSourceVO )
        throws ReportException
    {
        checkEngineAvailable();
        String sDS = oTableSourceVO.getDatasource();
        String sNewAlias = oTableSourceVO.getAlias();
        String sNewSQL = oTableSourceVO.getSqlStatement();
        boolean bNewQSP = oTableSourceVO.getQuoteStringPrompts();
        checkDatasourceConfiguration( sDS );

        // Only command table sources are accepted, and the check comes after
        // checkDatasourceConfiguration.
        if( !oOldTableSourceVO.isCommand() )
        {
            // error - wrong function
            throw new IllegalArgumentException( "This function supports commands only" );
        }

        // The table source is looked up under the old datasource and old alias.
        // getTableSourceIfExist yields null when it is missing, which is handled just below.
        TableSource ts = engine.getDatabaseTables().getDatasource( oOldTableSourceVO.getDatasource() ).getTableSourceIfExist(
            oOldTableSourceVO.getAlias() );
        // These flags record which attributes were actually changed, so the rollback restores only
        // those.
        boolean bSqlGet = false;
        boolean bQspChanged = false;

        if( ts == null )
        {
            throw new IllegalStateException( "Tablesource " + oOldTableSourceVO.getAlias() + " not found" );
        }
        else
        {
            if( !oOldTableSourceVO.getAlias().equals( sNewAlias ) )
            {
                // changeAliasReferences renames the table source and the references to it. Unlike
                // changeTablesource, the new alias is not made unique first.
                ts.changeAliasReferences( sNewAlias );
            }

            if( !sNewSQL.equals( oOldTableSourceVO.getSqlStatement() ) )
            {
                bSqlGet = true;
                ts.setSql( sNewSQL );
            }

            // The quote flag is compared with the old VO's flag, not with the table source, and is
            // set only when it differs.
            if( bNewQSP != oOldTableSourceVO.getQuoteStringPrompts() )
            {
                bQspChanged = true;
                ts.setQuoteStringPrompts( bNewQSP );
            }
        }

        Datasource oDS = engine.getDatabaseTables().getDatasource( sDS );
        if( oDS == null )
        {
            throw new IllegalStateException( "Datasource " + sDS + " not found" );
        }
        // A change of datasource name moves the table source to the new datasource through
        // setLocation with a null first argument.
        boolean bDsNameChanged = !oOldTableSourceVO.getDatasource().equals( sDS );
        if( bDsNameChanged )
        {
            ts.setLocation( null, oDS );
        }

        // The VO for the refresh is derived from the old one with the new alias and SQL.
        TableSourceVO oNewTableSourceVO = TableSourceVO.getInstance( oOldTableSourceVO, sNewAlias, sNewSQL );

        try
        {
            // throwException is true, so errors other than column refresh problems reach the catch
            // below instead of being turned into a result.
            return refreshWithFields( oNewTableSourceVO, true );
        }
        catch( ReportException re )
        {
            // rollback the changes, but not on a column refresh exception
            if( !( re instanceof ColumnRefreshException ) )
            {
                // The alias is compared with the table source's current alias, so it is restored
                // only when it actually differs.
                if( !oOldTableSourceVO.getAlias().equals( ts.getAlias() ) )
                {
                    ts.changeAliasReferences( oOldTableSourceVO.getAlias() );
                }
                if( bDsNameChanged )
                {
                    // The table source is moved back to the datasource named in the old VO.
                    ts.setLocation( null, engine.getDatabaseTables().getDatasource( oOldTableSourceVO.getDatasource() ) );
                }
                if( bSqlGet )
                {
                    ts.setSql( oOldTableSourceVO.getSqlStatement() );
                }
                if( bQspChanged )
                {
                    ts.setQuoteStringPrompts( oOldTableSourceVO.getQuoteStringPrompts() );
                }
            }
            throw re;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RefreshResultVO changeTablesource(
        TableSourceVO oOldTableSourceVO, String sNewDSName, String sNewAlias, String sNewDSI,
        List<Parameter> newParams ) throws ReportException
    {
        checkEngineAvailable();

        checkDatasourceConfiguration( sNewDSName );
        // Only non-command table sources are accepted. Commands go through changeCommand.
        if( oOldTableSourceVO.isCommand() )
        {
            // error - wrong function first parameter is command
            throw new IllegalArgumentException( "This function don't supports commands" );
        }

        Datasource oOldDS = engine.getDatabaseTables().getDatasource( oOldTableSourceVO.getDatasource() );
        // The table source is looked up in the old datasource under the old alias.
        TableSource ts = oOldDS.getTableSourceIfExist( oOldTableSourceVO.getAlias() );
        if( ts == null )
        {
            throw new IllegalStateException( "Tablesource " + oOldTableSourceVO.getAlias() + " not found" );
        }
        else
        {
            if( !oOldTableSourceVO.getAlias().equals( sNewAlias ) )
            {
                // The requested alias is first made unique within the old datasource, so the alias
                // finally set can differ from sNewAlias. It is copied into the returned VO further
                // down.
                ts.changeAliasReferences( DatabaseTableUtils.uniqueAlias( oOldDS, sNewAlias ) );
            }

        }

        // check if the new datasource exists

        Datasource oDS = engine.getDatabaseTables().getDatasource( sNewDSName );
        if( oDS == null )
        {
            throw new IllegalStateException( "Datasource " + sNewDSName + " not found" );
        }

        boolean bDsNameChanged = !oOldTableSourceVO.getDatasource().equals( sNewDSName );
        if( bDsNameChanged )
        {
            ts.setLocation( null, oDS );
        }

        // The database identifier is set only when it differs from the table source's current one.
        if( !sNewDSI.equals( ts.getDatabaseIdentifier() ) )
        {
            ts.setDatabaseIdentifierName( sNewDSI );
        }

        // The new identifier is split in the context of the new datasource into three parts, which
        // form the entry path of the new VO.
        String[] paths = DatabaseTableUtils.splitPath( oDS, sNewDSI );
        DatabaseEntryPath dep = new DatabaseEntryPath( paths[0], paths[1], paths[2] );
        TableSourceVO oNewTableSourceVO;

        // The new VO keeps the type of the old one but gets the new datasource name and entry
        // path.
        oNewTableSourceVO = new TableSourceVO( oOldTableSourceVO.getType(), sNewDSName, dep );

        // The old field list is carried over. The refresh below decides which fields survive.
        oNewTableSourceVO.setFieldList( oOldTableSourceVO.getFieldList() );
        // A null parameter list becomes an empty list, so the refresh never sees null parameters.
        oNewTableSourceVO.setParameters( newParams != null ? newParams : new ArrayList<Parameter>() );

        // Copies the alias actually on the table source, which may have been made unique above,
        // into the VO.
        if( !ts.getAlias().equals( oNewTableSourceVO.getAlias() ) )
        {
            oNewTableSourceVO.setAlias( ts.getAlias() );
        }

        try
        {
            return refreshWithFields( oNewTableSourceVO, true );
        }
        catch( ReportException re )
        {
            // rollback the changes, but not on a column refresh exception
            if( !( re instanceof ColumnRefreshException ) )
            {
                // Unlike changeCommand, a ColumnRefreshException here keeps the new datasource,
                // alias and identifier.
                restoreTableSource( oOldTableSourceVO, ts, sNewDSName );
            }
            throw re;
        }
        catch( NeedParametersException npe )
        {
            // rollback the changes
            restoreTableSource( oOldTableSourceVO, ts, sNewDSName );
            // A NeedParametersException always rolls back, with no exception type to skip, before
            // it is rethrown.
            throw npe;
        }
    }

    /**
     * Restore the attributes like alias, datasource, connection path, etc. from the old TableSourceVO
     *
     * @param oOldTableSourceVO table source to be restored
     * @param ts the TableSource from report engine
     * @param sNewDSName new datasource name
     * @throws ReportException if restoring the table source fails
     */
    private void restoreTableSource( TableSourceVO oOldTableSourceVO, TableSource ts, String sNewDSName )
        throws ReportException
    {
        // The alias and identifier are compared with the table source's current values, while the
        // datasource is compared with the requested sNewDSName. Each attribute is restored only
        // when it differs.
        if( !oOldTableSourceVO.getAlias().equals( ts.getAlias() ) )
        {
            ts.changeAliasReferences( oOldTableSourceVO.getAlias() );
        }
        if( !oOldTableSourceVO.getDatasource().equals( sNewDSName ) )
        {
            ts.setLocation( null, engine.getDatabaseTables().getDatasource( oOldTableSourceVO.getDatasource() ) );
        }
        if( !oOldTableSourceVO.getDatabaseIdentifier().equals( ts.getDatabaseIdentifier() ) )
        {
            ts.setDatabaseIdentifierName( oOldTableSourceVO.getDatabaseIdentifier() );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DatabaseVO replaceDatasource(
        DatasourceVO oOldDatasourceVO, DatasourceVO oNewDatasourceVO, boolean bSubReports, boolean bRefresh )
        throws ReportException
    {
        checkEngineAvailable();
        String sNewDSName = oNewDatasourceVO.getName();
        checkDatasourceConfiguration( sNewDSName );
        DataSourceConfiguration dsConfig = lookupDataSourceConfiguration( sNewDSName );
        String sFactory = databaseFactory.getDriverName( dsConfig );
        DatasourceVO oDS = new DatasourceVO( sNewDSName, sFactory );
        // The DatabaseVO for the new datasource is built before anything is switched, so a failure
        // here leaves the report unchanged.
        DatabaseVO oDatabaseVO =
            databaseFactory.createDatabaseVO( oDS, passwordHolder.getPassword( sNewDSName ), bRefresh, false,
                engine.getReportFile() );
        // The old Datasource object stays in the report and only receives the new configuration.
        engine.getDatabaseTables().getDatasource( oOldDatasourceVO.getName() ).setDataSourceConfiguration( dsConfig );
        if( bSubReports )
        {
            // With bSubReports, the datasources of each sub-report that match the old name also
            // get the new configuration.
            for( int i = 0; i < engine.getSubReportCount(); i++ )
            {
                Engine subReport = engine.getSubReport( i );
                int count = subReport.getDatabaseTables().getDatasourceCount();
                for( int j = 0; j < count; j++ )
                {
                    // A sub-report datasource matches when its configuration name equals the old
                    // VO's name. Only direct sub-reports of this engine are visited.
                    if( oOldDatasourceVO.getName().equals( subReport.getDatabaseTables().getDatasource( j ).getDataSourceConfigurationName() ) )
                    {
                        subReport.getDatabaseTables().getDatasource( j ).setDataSourceConfiguration( dsConfig );
                    }
                }
            }
        }
        return oDatabaseVO;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] showSQL() throws ReportException
    {
        checkEngineAvailable();
        DatabaseTables tables = engine.getDatabaseTables();
        // Every datasource of the main report gets its password from the holder, looked up by
        // configuration name, before SQL is generated. Null passwords are skipped.
        for( int i = 0; i < tables.getDatasourceCount(); i++ )
        {
            Datasource ds = tables.getDatasource( i );
            checkDatasourceConfiguration( ds.getDataSourceConfigurationName() );
            String password = passwordHolder.getPassword( ds.getDataSourceConfigurationName() );
            if( password != null )
            {
                ds.setPassword( password );
            }
        }
        // getDefaultSqlOfAllStatements is called with false. Null entries are dropped, and a null
        // or empty array gives an empty result.
        String[] sqlStrings = engine.getDefaultSqlOfAllStatements( false );
        StringList sqlList = new StringList();
        if( sqlStrings != null && sqlStrings.length > 0 )
        {
            for( String sql : sqlStrings )
            {
                if( sql != null )
                {
                    sqlList.addElement( sql );
                }
            }
        }
        return sqlList.toArray();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JoinListVO getTablesAndJoins() throws ReportException
    {
        checkEngineAvailable();
        JoinListVO oJoinListVO = new JoinListVO();

        DatabaseTables tables = engine.getDatabaseTables();
        for( int i = 0; i < tables.getDatasourceCount(); i++ )
        {
            Datasource datasource = tables.getDatasource( i );
            for( int j = 0; j < datasource.getTableSourceCount(); j++ )
            {
                TableSource ts = datasource.getTableSource( j );
                // 3 marks a command
                int tableType = ts.getSql() != null ? 3 : 0;

                // Despite its name, this holds the datasource's configuration name, which becomes
                // the VO's datasource.
                String tableSourceName = datasource.getDataSourceConfigurationName();
                TableSourceVO tableSourceVO;
                if( tableType == 3 )
                {
                    tableSourceVO =
                        new TableSourceVO(
                            tableSourceName, ts.getAlias(), ts.getSql(), ts.getQuoteStringPrompts() );
                }
                else
                {
                    List<PromptField> tableSourceParameters = ts.getInputParameters();
                    List<Parameter> parameterList = new ArrayList<Parameter>();
                    if( tableSourceParameters.size() > 0 )
                    {
                        // 2 for table sources with input parameters
                        tableType = 2;
                        // Each prompt is mapped to a Parameter carrying only its name and value
                        // type.
                        for( PromptField prompt : tableSourceParameters )
                        {
                            Parameter parameter = new Parameter();
                            parameter.setColumnName( prompt.getName() );
                            parameter.setDataType( prompt.getValueType() );
                            parameterList.add( parameter );
                        }
                    }
                    else
                    {
                        tableType = getTableSourceType( ts, tableSourceName );
                    }

                    // The identifier is split into three parts in the context of its datasource to
                    // form the entry path.
                    String[] paths = DatabaseTableUtils.splitPath( datasource, ts.getDatabaseIdentifier() );
                    DatabaseEntryPath dep = new DatabaseEntryPath( paths[0], paths[1], paths[2] );
                    tableSourceVO = new TableSourceVO( tableType, tableSourceName, dep );
                    tableSourceVO.setParameters( parameterList );
                }
                // The alias and fields always come from the engine's table source, for commands
                // and entries alike.
                tableSourceVO.setAlias( ts.getAlias() );
                tableSourceVO.setFieldList( PageHandlerUtilities.getAllFieldsOfTablesource( ts ) );
                oJoinListVO.addTableSource( tableSourceVO );
            }
        }
        // Joins without conditions are skipped. For the others, only the JoinVO returned for
        // condition 0 is added to the list, and each further condition calls getJoinVO with the
        // previously returned JoinVO.
        for( int i = 0; i < tables.getJoinsEntries().size(); i++ )
        {
            Join join = (Join)tables.getJoinsEntries().get( i );
            if( join.getConditionCount() == 0 )
            {
                continue;
            }
            JoinVO oLastJoinVO = PageHandlerUtilities.getJoinVO( join, 0, null );
            oJoinListVO.addJoin( oLastJoinVO );

            // if there are more then one links in the join
            if( join.getConditionCount() > 1 )
            {
                for( int j = 1; j < join.getConditionCount(); j++ )
                {
                    oLastJoinVO = PageHandlerUtilities.getJoinVO( join, j, oLastJoinVO );
                }
            }
        }
        return oJoinListVO;
    }

    /**
     * Detects the type of the given table source, first from the engine and then from the entry of the cached
     * datasource.
     *
     * @param ts the table whose type, should be get
     * @param sTableSourceName the datasource name
     * @return the type of the table source, 0 if it can not be detected
     */
    private int getTableSourceType( TableSource ts, String sTableSourceName )
    {
        try
        {
            // resolve the type from the engine first
            int type = DatabaseTableUtils.resolveEntryType( ts, true );
            // A non-negative type resolved by the engine is returned directly. A negative value
            // falls through to the cache lookup.
            if( type >= 0 )
            {
                return type;
            }
            else if( !CachedDatasource.contains( sTableSourceName ) )
            {
                return 0;
            }

            // try to get the datasource with a call of CachedDatasource.obtain
            String sPassword = passwordHolder.getPassword( sTableSourceName );
            // Obtaining the cached datasource uses the holder's password and the report file. A
            // null result gives 0.
            CachedDatasource cds = CachedDatasource.obtain( sTableSourceName, sPassword, engine.getReportFile() );

            if( cds == null )
            {
                return 0;
            }
            else
            {
                DatabaseEntry dbEntry = cds.findEntry( ts.getDatabaseIdentifier() );
                if( dbEntry == null )
                {
                    return 0;
                }
                // Maps the cached entry type: 10 becomes 1, and 11, 20 and 21 become 2. Any other
                // entry type, or a missing entry, gives 0.
                switch( dbEntry.getEntryType() )
                {
                    case 10:
                        return 1;

                    case 11:
                    case 20:
                    case 21:
                        return 2;
                }
                return 0;
            }
        }
        catch( Exception e )
        {
            // Any failure is logged with the table source alias, and the type falls back to 0.
            BaseUtils.error( "Error by type checking of tablesource: " + ts.getAlias() );
            BaseUtils.error( e );
        }
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkPassword( String sDatasource ) throws RequiresPasswordException, ReportException
    {
        checkDatasourceConfiguration( sDatasource );
        // The password is taken from the holder under the datasource name and checked by the
        // database factory.
        databaseFactory.checkPassword( passwordHolder.getPassword( sDatasource ), sDatasource );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPassword( String sDatasource, String sPassword ) throws RequiresPasswordException, ReportException
    {
        // The password is checked before it is stored, so a rejected one
        // (RequiresPasswordException) is neither kept in the holder nor applied to the engine.
        databaseFactory.checkPassword( sPassword, sDatasource );
        passwordHolder.setPassword( sPassword, sDatasource );
        if( engine != null )
        {
            applyPasswordToEngine( engine, sDatasource, sPassword );
            // The password is applied to the main report and to each of its direct sub-reports.
            for( int i = 0; i < engine.getSubReportCount(); i++ )
            {
                Engine subReport = engine.getSubReport( i );
                applyPasswordToEngine( subReport, sDatasource, sPassword );
            }
        }
    }

    /**
     * Apply password to the datasource
     *
     * @param engine Engine to be applied
     * @param datasourceName datasource name
     * @param password password to be applied
     * @throws ReportException connection exception
     */
    private void applyPasswordToEngine( Engine engine, String datasourceName, String password ) throws ReportException
    {
        DatabaseTables tables = engine.getDatabaseTables();
        for( int n = 0; n < tables.getDatasourceCount(); n++ )
        {
            Datasource ds = tables.getDatasource( n );
            // Matches by configuration name, and every matching datasource gets the password.
            if( ds.getDataSourceConfigurationName().equals( datasourceName ) )
            {
                ds.setPassword( password );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<DatasourceVO> getAllDatasourceVOs()
    {
        // Delegates to DatasourcePageHandler with true and unwraps the VOList into a plain list.
        return DatasourcePageHandler.getAllDatasourceVOs( true ).getVOList();
    }

    /**
     * Checks the datasource configuration with the given name. This implementation does nothing.
     *
     * @param dsName datasource name
     * @throws ReportException connection exception
     */
    public void checkDatasourceConfiguration( String dsName ) throws ReportException
    {
    }

    /**
     * Looks up for the datasource configuration by the datasource name.
     *
     * @param datasourceName datasource name
     * @return datasource configuration
     */
    private DataSourceConfiguration lookupDataSourceConfiguration( String datasourceName )
    {
        // Always asks the configuration manager with mode 3.
        return DataSourceConfigurationManager.getDataSourceConfiguration( datasourceName, 3 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isRemote()
    {
        // This command runs in-process, so it never reports itself as remote.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SQLField addSQLField( String name, String formula ) throws ReportException
    {
        checkEngineAvailable();
        // The SQL field is created on the engine's field set with the given name and formula.
        return engine.getFields().addSQLField( name, formula );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SQLField setSQLExpression( SQLField sqlField, String formula ) throws ReportException
    {
        checkEngineAvailable();
        // A null field is returned as null without any change.
        if( sqlField != null )
        {
            sqlField.setSQLExpression( formula );
        }
        return sqlField;
    }

    /**
     * Allows to set the report engine externally.
     *
     * @param engine the report engine
     */
    public void setEngine( Engine engine )
    {
        // Only replaces the engine. The unknown-datasource collection is not run again and
        // savedConfigurationNames is left as it is.
        this.engine = engine;
    }

    /**
     * Throws an IllegalStateException if no engine is set.
     */
    private void checkEngineAvailable()
    {
        if( engine == null )
        {
            // The exception message is the i18n key for a missing engine, not a translated text.
            throw new IllegalStateException( ErrorCodes.missingEngine.getI18nKey() );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DatabaseVO isDatasourceEnabled( String datasourceName, boolean loadDetails ) throws ReportException
    {
        // Only datasources already in the cache yield a DatabaseVO. Any other name returns null
        // without connecting.
        if( CachedDatasource.contains( datasourceName ) )
        {
            checkDatasourceConfiguration( datasourceName );
            DataSourceConfiguration dsConfig = lookupDataSourceConfiguration( datasourceName );
            String sFactory = databaseFactory.getDriverName( dsConfig );
            DatasourceVO ds = new DatasourceVO( datasourceName, sFactory );
            return databaseFactory.createDatabaseVO( ds, passwordHolder.getPassword( datasourceName ), loadDetails,
                false, engine.getReportFile() );
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SQLField duplicateSQLField( SQLField oldField, String name ) throws ReportException
    {
        checkEngineAvailable();
        // The duplicate's type is not checked before the cast to SQLField.
        return (SQLField)oldField.duplicate( name );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TableSourceVO getFields( TableSourceVO tablesourceSent ) throws ReportException, NeedParametersException,
        IllegalArgumentException
    {
        // Delegates with changeDB false, so no engine is passed to the field lookup.
        return getFields( tablesourceSent, false );
    }

    /**
     * Returns a copy of the given table source with its fields.
     *
     * @param tablesourceSent the table source
     * @param changeDB <code>true</code> to pass the engine to the field lookup
     * @return the table source with fields
     * @throws ReportException if the fields can not be obtained
     * @throws NeedParametersException if parameters are required
     */
    public TableSourceVO getFields( TableSourceVO tablesourceSent, boolean changeDB )
        throws ReportException, NeedParametersException
    {
        List<TableSourceVO> inputList;

        // For a database entry, the cached datasource is searched for the VO's identifier first.
        // Commands, and entries that are not found, fall through to the generic field lookup
        // below.
        if( !tablesourceSent.isCommand() )
        {
            String datasourceName = tablesourceSent.getDatasource();
            checkDatasourceConfiguration( datasourceName );
            CachedDatasource cached =
                CachedDatasource.obtain( datasourceName, passwordHolder.getPassword( datasourceName ),
                    engine.getReportFile() );
            DatabaseEntry entry = cached.findEntry( tablesourceSent.getDatabaseIdentifier() );
            if( entry != null )
            {
                // The VO is built from the cached entry, while the alias and parameters come from
                // the caller's VO. The factory then fills it against an empty list of other table
                // sources.
                TableSourceVO tablesource = PageHandlerUtilities.getTableSourceVO( entry );
                tablesource.setAlias( tablesourceSent.getAlias() );
                tablesource.setParameters( tablesourceSent.getParameters() );
                inputList = new ArrayList<TableSourceVO>();
                return databaseFactory.fillTableSourceVO( tablesource, inputList, passwordHolder,
                    engine.getReportFile() );
            }
        }
        // Fallback: the factory reads the fields of this single table source, and the engine is
        // passed only when changeDB is true.
        inputList = new ArrayList<TableSourceVO>();
        inputList.add( tablesourceSent );

        List<FieldVO> fields = databaseFactory.getTableSourceFields( inputList, passwordHolder, changeDB ? engine : null );
        // The returned VO is the copy with the new field list set on it.
        TableSourceVO toReturn = tablesourceSent.copy();
        toReturn.setFieldList( fields );

        return toReturn;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void replaceColumns( List<FieldVO[]> replaceFields ) throws ReportException
    {
        checkEngineAvailable();
        // Each array pairs the current field at index 0 with its replacement at index 1, which may
        // be null.
        for( FieldVO[] fields : replaceFields )
        {
            DatabaseTables tables = engine.getDatabaseTables();
            String name = fields[0].getCCName();
            for( Join join : (Vector<Join>)tables.getJoinsEntries() )
            {
                // Iterates conditions from last to first, so removing one does not shift the
                // indexes still to be visited.
                for( int j = join.getConditionCount() - 1; j >= 0; j-- )
                {
                    DatabaseField dfS = join.getConditionSourceFields()[j];
                    DatabaseField dfT = join.getConditionTargetFields()[j];
                    // Any join condition that uses the old column name on either side is removed,
                    // not redirected to the new column.
                    if( name.equals( dfS.getName() ) || name.equals( dfT.getName() ) )
                    {
                        tables.removeJoin( dfS.getTableSource(), dfS, dfT.getTableSource(), dfT );
                    }
                }
            }
            // When no database field has that name, nothing is renamed. When the replacement is
            // null, the joins are still removed but the field is not renamed.
            DatabaseField fieldSearched = engine.getFields().getDatabaseField( name );
            if( fieldSearched != null )
            {
                FieldVO newField = fields[1];
                if( newField != null )
                {
                    fieldSearched.rename( newField.getCCName() );
                    fieldSearched.setColumnLabel( newField.getAlias() );
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RefreshResultVO refreshTableSource( TableSourceVO oTableSourceVO ) throws ReportException
    {
        // throwException is false, so any failure other than a column refresh problem still yields
        // a result that carries the error message.
        return refreshWithFields( oTableSourceVO, false );
    }

    /**
     * Performs the refresh eventually obtaining the fields, or not.
     *
     * @param oTableSourceVO the table source
     * @param throwException true to throw an exception on errors
     * @return the result
     * @throws ReportException if an an unknown error occurs
     */
    private RefreshResultVO refreshWithFields( TableSourceVO oTableSourceVO, boolean throwException )
        throws ReportException
    {
        RefreshResultVO refreshResult = null;
        try
        {
            TableSourceVO template = refreshAndBuildVO( oTableSourceVO );
            refreshResult = new RefreshResultVO( template, null, null );
        }
        catch( ReportException ae )
        {
            if( ae instanceof ColumnRefreshException )
            {
                // On a column refresh problem, the result holds the freshly read fields, with the
                // engine passed only for commands, plus copies of the old fields named by the
                // exception.
                TableSourceVO fields = getFields( oTableSourceVO, oTableSourceVO.isCommand() );
                VOList<FieldVO> fieldList = getFieldsForColumns( (ColumnRefreshException)ae, oTableSourceVO );
                refreshResult = new RefreshResultVO( fields, fieldList, null );
            }
            else
            {
                // Reads as !throwException || (!isCommand && isKnownEntry). refreshTableSource
                // always takes this branch. A changeCommand call, with throwException true and a
                // command, always rethrows. changeTablesource takes it only when the entry still
                // exists in the cached database.
                if( !throwException || !oTableSourceVO.isCommand() && isKnownEntry( oTableSourceVO ) )
                {
                    // The fields still in use are collected before the VO's field list is cleared,
                    // because they are read from that list.
                    VOList<FieldVO> fList = getFieldsInUse( oTableSourceVO );
                    // Mutates the caller's VO, so the returned result carries an empty field list
                    // together with the error message.
                    oTableSourceVO.setFieldList( new ArrayList<FieldVO>() );
                    refreshResult = new RefreshResultVO( oTableSourceVO, fList, ae.getMessage() );
                }
                else
                {
                    // The error is wrapped into a new ReportException with the original as its
                    // cause.
                    throw ReportExceptionFactory.createReportExceptionWithCause( ae );
                }
            }
        }
        return refreshResult;
    }

    /**
     * Collects the fields of the table source that are still in use in the report.
     *
     * @param oTableSourceVO the table source
     * @return the fields
     * @throws ReportException if an an unknown error occurs
     */
    private VOList<FieldVO> getFieldsInUse( TableSourceVO oTableSourceVO ) throws ReportException
    {
        checkEngineAvailable();
        String datasourceName = oTableSourceVO.getDatasource();
        checkDatasourceConfiguration( datasourceName );
        Datasource datasource = engine.getDatabaseTables().getDatasource( datasourceName );
        // An unknown datasource is reported with the dscNotDefined error code and its name.
        if( datasource == null )
        {
            throw ReportExceptionFactory.createReportException( ErrorCode.dscNotDefined, datasourceName );
        }
        List<FieldVO> result = new ArrayList<FieldVO>();
        TableSource tb = datasource.getTableSource( oTableSourceVO.getAlias() );
        for( int i = 0; i < oTableSourceVO.getFieldList().size(); i++ )
        {
            FieldVO field = (FieldVO)oTableSourceVO.getFieldList().get( i );
            try
            {
                // canRemoveColumn throws when a column cannot be removed. Only the DBFieldIsUsed
                // code marks a field as in use. Other error codes are ignored, and removable
                // columns are not listed.
                tb.canRemoveColumn( field.getName() );
            }
            catch( ReportException e )
            {
                if( e.getErrorCode() == ErrorCode.DBFieldIsUsed.getErrorCodeNumber() )
                {
                    result.add( field.copy() );
                }
            }
        }
        return new VOList<FieldVO>( result );
    }

    /**
     * Builds a list of fields for the given exception.
     *
     * @param crce the exception
     * @param oTableSourceVO the table source
     * @return the fields
     */
    private VOList<FieldVO> getFieldsForColumns( ColumnRefreshException crce, TableSourceVO oTableSourceVO )
    {
        List<String> columns = crce.getColumns();
        List<FieldVO> fieldList = new ArrayList<FieldVO>();
        // For each column named by the exception, the first field with an equal name is copied.
        // Names without a match are skipped, and the order follows the exception's list.
        for( String s : columns )
        {
            for( FieldVO field : oTableSourceVO.getFieldList() )
            {
                if( field.getName().equals( s ) )
                {
                    fieldList.add( field.copy() );
                    break;
                }
            }
        }
        return new VOList<FieldVO>( fieldList );
    }

    /**
     * Builds a new {@link TableSourceVO} from the given {@link TableSourceVO} after refreshing it.
     *
     * @param oTableSourceVO the table source to refresh
     * @return the new {@link TableSourceVO}
     * @throws ReportException if an an unknown error occurs
     */
    private TableSourceVO refreshAndBuildVO( TableSourceVO oTableSourceVO ) throws ReportException
    {
        checkEngineAvailable();
        String datasourceName = oTableSourceVO.getDatasource();
        checkDatasourceConfiguration( datasourceName );
        Datasource datasource = engine.getDatabaseTables().getDatasource( datasourceName );
        if( datasource == null )
        {
            throw ReportExceptionFactory.createReportException( ErrorCode.dscNotDefined, datasourceName );
        }
        // we must create a physical connection and close it again to find out
        // that the server is up and running
        Connection oConn = datasource.getConnection();
        try
        {
            TableSource ts = datasource.getTableSource( oTableSourceVO.getAlias() );
            // Parameter values from the VO are applied to the engine table source before refresh,
            // so the refresh uses those values.
            databaseFactory.setParameterValue( oTableSourceVO, ts );
            ts.refresh();
            TableSourceVO refreshedTableSource = null;

            // A command's VO is rebuilt from the engine table source. For an entry, the factory
            // builds the VO and withEntryParameters adds the entry's input parameters.
            if( oTableSourceVO.isCommand() )
            {
                refreshedTableSource =
                    new TableSourceVO( datasource.getDataSourceConfigurationName(), ts.getAlias(), ts.getSql(),
                        ts.getQuoteStringPrompts() );
                refreshedTableSource.setFieldList( PageHandlerUtilities.getAllFieldsOfTablesource( ts ) );
            }
            else
            {
                TableSourceVO refreshTemplate = databaseFactory.getTableSourceVO( ts );
                refreshedTableSource = withEntryParameters( refreshTemplate );
            }
            return refreshedTableSource;
        }
        catch( SQLException sqlE )
        {
            // SQL errors during the refresh are mapped to the errorConnecting code with the
            // SQLException as cause.
            throw ReportExceptionFactory.createReportExceptionWithCause( sqlE, ErrorCode.errorConnecting );
        }
        finally
        {
            try
            {
                if( oConn != null )
                {
                    oConn.close();
                }
            }
            catch( Exception e )
            {
                // ignore
            }
        }
    }

    /**
     * Append the parameters found inside the entry referenced by the given {@link TableSourceVO} to this one if
     * required.
     *
     * @param oTableSourceVO the current table source instance
     * @return the copied instance
     * @throws ReportException if an an unknown error occurs
     */
    private TableSourceVO withEntryParameters( TableSourceVO oTableSourceVO ) throws ReportException
    {
        // Parameters are set on oClone, not on the given VO.
        TableSourceVO oClone = oTableSourceVO.copy();
        String dsn = oTableSourceVO.getDatasource();
        // Without a cached datasource, the copy is returned with its parameters unchanged.
        if( CachedDatasource.contains( dsn ) )
        {
            CachedDatasource cached = CachedDatasource.obtain( dsn, passwordHolder.getPassword( dsn ), engine.getReportFile() );
            DatabaseEntry entry = cached.findEntry( oTableSourceVO.getDatabaseIdentifier() );
            if( entry == null)
            {
                Datasource ds = cached.getDatasource();
                // Fallback for SQL Server datasources only. When the VO's name has no ';', the
                // identifier is retried with ";1" appended, so an identifier "dbo.proc" is looked
                // up again as "dbo.proc;1".
                if( ds.getDataFactory() instanceof DatabaseSqlServer )
                {
                    if( oTableSourceVO.getName().indexOf( ';' ) < 0 )
                    {
                        entry = cached.findEntry( oTableSourceVO.getDatabaseIdentifier() + ";1" );
                    }
                }
            }
            if( entry != null )
            {
                entry.loadParameters();
                // An entry that returns a result set supplies its input parameters. One that does
                // not raises errorNoResultSet with the entry's full path. When no entry is found
                // at all, nothing changes.
                if( entry.returnsResultSet() )
                {
                    oClone.setParameters( entry.getInputParameters() );
                }
                else
                {
                    throw ReportExceptionFactory.createReportException( ErrorCode.errorNoResultSet, entry.getPath().getFullName() );
                }
            }
        }
        return oClone;
    }

    /**
     * Check whether the given TableSourceVO is a known entry.
     *
     * @param tsVO the TableSourceVO
     * @return true if still present in DB or false if not
     */
    private boolean isKnownEntry( TableSourceVO tsVO )
    {
        String dsn = tsVO.getDatasource();
        try
        {
            // Unlike withEntryParameters, the cached datasource is obtained without first checking
            // contains.
            CachedDatasource cached = CachedDatasource.obtain( dsn, passwordHolder.getPassword( dsn ), engine.getReportFile() );
            DatabaseEntry entry = cached.findEntry( tsVO.getDatabaseIdentifier() );
            return entry != null;
        }
        catch( ReportException e )
        {
            // A failure to obtain the datasource is logged and treated as an unknown entry.
            BaseUtils.error( e );
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDestinationName()
    {
        // The destination name is the localized message for the key "Local".
        return Msg.getMsg( "Local" );
    }

    /**
     * Checks if the given datasources are known.
     *
     * @param descriptions the datasource descriptions.
     * @return names of the datasources that are unknown and not allowed
     */
    @Override
    public List<String> checkDatasources( List<DatasourceDescription> descriptions )
    {
        // The permission is read once for the whole list, under the key's name with its parsed
        // default as fallback.
        boolean unknownDatasourceAllowed =
            EngineInfo.getBoolean( ConfigKey.PERMISSION_ALLOW_UNKNOWN_DATASOURCE.getKey(),
                Boolean.parseBoolean( ConfigKey.PERMISSION_ALLOW_UNKNOWN_DATASOURCE.getDefault() ) );
        List<String> missed = new ArrayList<>();
        for( DatasourceDescription descr : descriptions )
        {
            if( !DataSourceConfigurationManager.exists( descr.getName() ) )
            {
                // Only datasources the manager does not know are checked. Such a datasource is
                // reported when its description carries no configuration, or when unknown
                // datasources are not permitted. With the permission on, only unknown ones without
                // a configuration are listed.
                if( !descr.hasConfig() || !unknownDatasourceAllowed )
                {
                    missed.add( descr.getName() );
                }
            }
        }
        return missed;
    }

    /**
     * @return the installed formula expander classes
     */
    @Override
    public String getFormulaExpanderClasses()
    {
        // Returns the formula expander class names as EngineInfo reports them.
        return EngineInfo.getFormulaExpanderClassNames();
    }
}
