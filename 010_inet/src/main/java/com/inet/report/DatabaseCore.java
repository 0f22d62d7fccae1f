package com.inet.report;

import com.inet.annotations.InternalApi;
import com.inet.report.database.BaseDataFactory;
import com.inet.report.database.ColumnInfo;
import com.inet.report.database.TableSourceInfo;
import com.inet.report.database.coredata.CoreData;
import com.inet.report.database.coredata.CoreDataAccess;
import com.inet.report.database.coredata.CoreDataFileAccess;
import com.inet.report.database.coredata.CoreDataStore;
import com.inet.report.database.fetch.DataCollector;
import com.inet.report.database.fetch.FetchTables;
import com.inet.report.event.EngineFinishEvent;
import com.inet.report.event.EngineFinishListener;
import com.inet.report.prompt.Prompt;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

import javax.annotation.Nonnull;

/**
 * The core data source need this database extension to read the data from the file.
 */
@InternalApi
public class DatabaseCore extends BaseDataFactory
{

    /**
     * Holds one core data store per report context; the weak keys let an entry vanish once its
     * context is no longer referenced elsewhere.
     */
    private static WeakHashMap<ReportContext<?>, CoreDataStore> coreDataByEngine = new WeakHashMap<ReportContext<?>, CoreDataStore>();

    /**
     * Caches one open data access per root context. Entries are removed and closed by the engine
     * finish listener registered in getDataAccess.
     */
    private static WeakHashMap<ReportContext<?>, CoreDataAccess> dataAccessByEngine = new WeakHashMap<ReportContext<?>, CoreDataAccess>();

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getReportDataPerInstance()
    {
        // Returns true: the data is bound to each report instance, because the lookup maps are
        // keyed by the instance's report context.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fetchData( Engine engine, FetchTables fetchTables, DataCollector collector ) throws ReportException
    {
        ReportContext<?> dataDefinition = engine.reportContext;

        // Possibly restore fields to the engine, because they where changed to something from the engine.
        dataDefinition.getDatabaseFieldList().restoreFields();

        // The data access is shared by a root context and its subreports, so the first call
        // creates it and later calls reuse it.
        CoreDataAccess dataAccess = getDataAccess( dataDefinition );

        dataAccess.fetchData( engine, fetchTables, collector );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ColumnInfo> getColumns( TableSource ts ) throws ReportException
    {
        try
        {
            // Looks up the data access through the engine's renderer context, so column lookups
            // share the cache used by fetchData.
            CoreDataAccess dataAccess = getDataAccess( ts.getDatasource().getEngine().getRenderer() );
            return dataAccess.getColumns( ts.getDatabaseIdentifier() );
        }
        catch( IOException e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public Map<String, TableSourceInfo> getTableSourceInfos( Datasource ds, String catalog ) throws ReportException
    {
        // Core data sources offer no table browsing, so callers always get an empty, non-null map.
        return Collections.emptyMap();
    }

    /**
     * Load all core data files and initialize all data sources
     *
     * @param engine the engine to initialize for
     * @param properties extra properties, the prompt values are added to them
     * @throws ReportException if the data files could not be read.
     */
    static void initCoreData( Engine engine, Properties properties ) throws ReportException
    {
        // Only the first datasource is checked. Reports already configured as "Core", or rendered
        // from a DatabaseReportData context, need no core data store.
        Datasource datasource = engine.getDatabaseTables().getDatasource( 0 );
        String dataSourceConfigurationName = datasource.getDataSourceConfigurationName();
        if( "Core".equals( dataSourceConfigurationName ) || engine.getRenderer() instanceof DatabaseReportData.ReportDataContext )
        {
            return;
        }
        ReportContext<?> dataDefinition = ReportStartup.getEngineData( engine );
        Prompt[] createPrompts = Engine.createPrompts( dataDefinition );
        // A null argument is replaced by a new Properties object, so callers may pass null.
        if( properties == null )
        {
            // Properties needed to store prompt values
            properties = new Properties();
        }
        for( Prompt p : createPrompts )
        {
            // Each prompt is stored as a formula string under its prefixed name; for example,
            // prompt "Year" with value 2020 becomes key "promptYear" and value "formula:2020".
            properties.put( "prompt" + p.getName(), "formula:" + p.getValue() );
        }
        try
        {
            CoreDataStore coreData = new CoreDataStore( dataDefinition );
            coreData.init( properties );
            // The store is registered only after init succeeds, so a failed read leaves no
            // half-initialized entry in the map.
            synchronized( DatabaseCore.class )
            {
                coreDataByEngine.put( dataDefinition, coreData );
            }
        }
        catch( IOException e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * Ensure that there is a data file for every table.
     *
     * @param dataDefinition the engine
     * @throws ReportException if the data files could not be read.
     */
    static void syncCoreDataTables( ReportContext<?> dataDefinition ) throws ReportException
    {
        // Report data contexts never get a core data store, so there is nothing to sync.
        if( dataDefinition instanceof DatabaseReportData.ReportDataContext )
        {
            return;
        }

        try
        {
            CoreDataStore coreData = getCoreData( dataDefinition );
            if( coreData == null )
            {
                // Nothing to sync when initCoreData skipped this report or has not yet run for it.
                return;
            }

            // Delete stale data
            coreData.deleteStaleData( dataDefinition );

            // Ensure that there is file for every table
            Engine engine = dataDefinition.getEngine();

            TablesourceList idTables = engine.getDatabaseTables().getTableSourceList();
            for( int i = 0; i < idTables.size(); i++ )
            {
                TableSource ts = idTables.get( i );
                String fileName = CoreData.createTableFileName( ts.getDatabaseIdentifier() );
                // Existing files are kept; only missing tables get a new file, typed from the
                // table's current field value types.
                if( coreData.hasFile( fileName ) == false )
                {
                    // Create type properties
                    Properties props = new Properties();
                    for( DatabaseField field : ts.getDatabaseFields() )
                    {
                        // Maps each column's short name to its numeric value type, stored as text,
                        // for example "ID" -> "6".
                        props.put( field.getShortName(), Integer.toString( field.getValueType() ) );
                    }
                    coreData.createFile( fileName, props );
                }
            }
        }
        catch( IOException e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    private static synchronized CoreDataStore getCoreData( ReportContext<?> dataDefinition ) throws ReportException
    {
        // On-demand contexts use their own entry; other contexts share the store registered for
        // their root context, falling back to themselves when they have no root.
        ReportContext<?> lookupDataDef = dataDefinition.isOnDemand() ? null : dataDefinition.getRootContext();
        return coreDataByEngine.get( lookupDataDef == null ? dataDefinition : lookupDataDef );
    }

    private static synchronized CoreDataAccess getDataAccess( ReportContext<?> dataDefinition ) throws ReportException
    {
        // Subreports resolve to their root context, so one data access and one finish listener
        // exist per root.
        ReportContext<?> lookupDataDef = dataDefinition.getRootContext() == null ? dataDefinition : dataDefinition.getRootContext();
        CoreDataAccess dataAccess = dataAccessByEngine.get( lookupDataDef );
        if( dataAccess == null )
        {
            try
            {
                // The listener captures the root context, because that is the key under which the
                // access is stored.
                final ReportContext<?> rootContext = lookupDataDef;
                // The report location is URL-encoded, so it is decoded as UTF-8 before being used
                // as a file path; for example, "%20" becomes a space and "+" stays a plus sign.
                File f = new File( URLDecoder.decode( lookupDataDef.getEngine().getReportFile().getFile().replace( "+", "%2B" ), "UTF-8" ) );
                if( CoreData.isCoreDataFile( f ) )
                {
                    dataAccess = new CoreDataFileAccess( f );
                }
                else
                {
                    // Non-core-data report files load their data through the report's own
                    // definition instead of a file reader.
                    dataAccess = new CoreDataLoader( dataDefinition );
                }
                // Register engine finish listener to remove data from map in order to close all streams.
                lookupDataDef.getEngine().addFinishListener( new EngineFinishListener()
                {

                    @Override
                    public void engineFinish( EngineFinishEvent event )
                    {
                        // Removing before closing means a later lookup creates a fresh access
                        // instead of getting a closed one.
                        CoreDataAccess removed;
                        synchronized( DatabaseCore.class )
                        {
                            removed = dataAccessByEngine.remove( rootContext );
                        }
                        if( removed != null )
                        {
                            removed.close();
                        }
                    }
                } );
                dataAccessByEngine.put( lookupDataDef, dataAccess );
            }
            catch( IOException e )
            {
                throw ReportExceptionFactory.createReportExceptionWithCause( e );
            }
        }
        return dataAccess;
    }

}
