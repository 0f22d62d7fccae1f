package com.inet.adhoc.server.database;

import com.inet.adhoc.io.RequiresPasswordException;
import com.inet.report.BaseUtils;
import com.inet.report.DatabaseOracle;
import com.inet.report.Datasource;
import com.inet.report.Engine;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.TableSource;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationChangeListener;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.database.DataFactory;
import com.inet.report.database.QueryExecutor;
import com.inet.report.database.TableSourceInfo;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;
import com.inet.report.util.TimeoutCache;

import java.net.URL;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

/**
 * Hold a cache to the main parts of a {@link Datasource}. Instances are cached
 * by the name of the data source configuration and dropped when that
 * configuration is changed or removed.
 */
public class CachedDatasource
{

    private static class ConfigChangeListener implements DataSourceConfigurationChangeListener
    {

        @Override
        public void addedDataSourceConfiguration( DataSourceConfiguration configuration )
        {
            // nothing to do, since initiated on first access
        }

        @Override
        public void propertyChanged( DataSourceConfiguration configuration, String properyName, String oldValue,
                                     String newValue )
        {
            // Locks on the same cache monitor as obtain(), so an eviction cannot interleave with
            // the check-then-create there.
            synchronized( entryCache )
            {
                entryCache.remove( configuration.getConfigurationName() );
            }
        }

        @Override
        public void removedDataSourceConfiguration( DataSourceConfiguration configuration )
        {
            synchronized( entryCache )
            {
                entryCache.remove( configuration.getConfigurationName() );
            }
        }

    }

    /**
     * Registers the listener once per class load; without it, an edited or deleted configuration
     * would keep serving the stale cached Datasource until the timeout.
     */
    static
    {
        DataSourceConfigurationManager.addDataSourceConfigurationListener( new ConfigChangeListener() );
    }

    /**
     * Cached instances expire after 30 minutes (60 * 1000 * 30 = 1,800,000 ms) independent of
     * configuration changes, so a later obtain() builds a fresh Datasource.
     */
    private static final TimeoutCache entryCache =
                                      new TimeoutCache( 60 * 1000 * 30 );

    private final Datasource datasource;

    private Map<String, DatabaseEntry> entries = new HashMap<String, DatabaseEntry>();

    /**
     * Sole constructor.
     * 
     * @param datasource the datasource to retrieve info from
     */
    private CachedDatasource( Datasource datasource )
    {
        if( datasource == null )
        {
            throw new IllegalArgumentException( "Parameter 'datasource' is null." );
        }
        this.datasource = datasource;
    }

    /**
     * Obtain or create a {@link CachedDatasource} for the given dscName.
     * 
     * @param dscName name of the datasource connection
     * @param password the password for this datasource connection
     * @param reportPath the path to the report containing the datasource connection
     * @return the datasource
     * @throws RequiresPasswordException
     */
    public static CachedDatasource obtain( String dscName, String password, URL reportPath )
                                                                                            throws RequiresPasswordException
    {
        if( !DataSourceConfigurationManager.exists( dscName ) )
        {
            throw new IllegalStateException( Msg.getMsg( ErrorCode.dscNotDefined.name(), dscName ) );
        }
        // First lookup is unlocked so cache hits never contend; the lookup is repeated under the
        // lock because another thread may have created the entry meanwhile.
        CachedDatasource result = (CachedDatasource)entryCache.get( dscName );
        if( result == null )
        {
            synchronized( entryCache )
            {
                result = (CachedDatasource)entryCache.get( dscName );
                if( result == null )
                {
                    // create() returns null when the engine cannot build the datasource; that null
                    // is put into the cache, so the next call sees a miss again and retries.
                    result = create( dscName, password, reportPath );
                    entryCache.put( dscName, result );
                }
            }
        }
        return result;

    }

    /**
     * Remove an existing {@link CachedDatasource} for a given dscName.
     * 
     * @param dscName
     */
    public static void removeDatasource( String dscName )
    {
        entryCache.remove( dscName );
    }

    private static CachedDatasource create( String dscName, String password, URL reportPath )
    {
        Engine engine = RDC.createEmptyEngine( "java" );
        Datasource datasource = null;
        try
        {
            if( reportPath != null )
            {
                // Relocation must happen before createDatasource so the engine has the report
                // location before the datasource is built.
                engine.relocateFile( reportPath );
            }
            datasource = engine.getDatabaseTables().createDatasource( dscName );
        }
        catch( ReportException e )
        {
            BaseUtils.printStackTrace( e );
            return null;
        }
        DataSourceConfiguration config = datasource.getDataSourceConfiguration();
        // The supplied password is applied only when the configuration requires one and stores an
        // empty one; a stored password is never overridden by the caller's value.
        final boolean promptForPassword = config.isNeedPassword() && "".equals( config.getPassword() );
        if( promptForPassword )
        {
            datasource.setPassword( password );
        }
        return new CachedDatasource( datasource );
    }

    /**
     * Get the DatabaseEntries for this datasource. This will involve lazy
     * loading against a database.
     * 
     * @return all known entries for this datasource
     * @throws ReportException
     */
    public DatabaseEntry[] getEntries() throws ReportException
    {
        loadEntries();
        // Copying into a TreeMap returns the entries sorted by name; callers get a new array and
        // cannot alter the cached map.
        return new TreeMap<String, DatabaseEntry>( entries ).values()
                                                            .toArray( new DatabaseEntry[entries.size()] );
    }

    /**
     * Synchronized so concurrent callers do not both populate the map; an empty map means not
     * loaded yet, so a datasource with no result-set entries is queried again on every call.
     */
    private synchronized void loadEntries() throws ReportException
    {
        if( !entries.isEmpty() )
        {
            return; // read only once
        }

        String catalog = datasource.getCatalog();
        // An empty catalog is turned into null before the table source lookup.
        if( "".equals( catalog ) )
        {
            catalog = null;
        }

        Connection connection = null;
        try
        {
            // The connection is opened here and closed in the finally block, even if reading table
            // sources fails.
            connection = datasource.getConnection();
            readTableSources( catalog );
        }
        finally
        {
            try
            {
                if( connection != null )
                {
                    connection.close();
                }
            }
            catch( Exception ex )
            {
                // ignore, finally block only
            }
        }
    }

    private void readTableSources( String catalog ) throws ReportException
    {
        try
        {
            DataFactory factory = datasource.getDataFactory();
            boolean isOracle = factory instanceof DatabaseOracle;
            Map<String, TableSourceInfo> tableSources = factory.getTableSourceInfos( datasource, catalog );
            Iterator<Entry<String, TableSourceInfo>> entry = tableSources.entrySet().iterator();
            while( entry.hasNext() )
            {
                TableSourceInfo info = entry.next().getValue();

                DatabaseEntry dbEntry = new DatabaseEntry( datasource, info.getCatalog(), info.getSchema(),
                                                           info.getTable(), info.getType(), info.getProcedureType(),
                                                           isOracle );
                // Entries that do not return a result set are skipped, so they never reach the map
                // or the lookups.
                if( !dbEntry.returnsResultSet() )
                {
                    continue;
                }
                // Keyed by the info name; a later entry with the same name replaces the earlier
                // one.
                entries.put( info.getName(), dbEntry );
            }

        }
        catch( Exception e )
        {
            // Any failure, including runtime exceptions from the factory, is wrapped as a
            // ReportException that carries the catalog.
            throw ReportExceptionFactory.createReportExceptionWithCause( e, ErrorCode.errorReadingTableStructure, catalog );
        }
    }

    /**
     * Do we have an Oracle database?
     * 
     * @return
     */
    public boolean isOracle()
    {
        return datasource.getDataFactory() instanceof DatabaseOracle;
    }

    /**
     * Do we use a special datafactory?
     * 
     * @return
     */
    public boolean usesSpecialFactory()
    {
        return QueryExecutor.isSpecialFactory( datasource.getDataFactory() );
    }

    /**
     * Close the underlying datasource connection.
     * 
     * @throws ReportException if removing the table structure from the
     *             datasource failed
     * 
     */
    public void closeDatasource() throws ReportException
    {
        int tableSourceCount = datasource.getTableSourceCount();
        for( int i = 0; i < tableSourceCount; i++ )
        {
            // Always index 0 because each removal shifts the remaining table sources down; the
            // count is read once before the loop.
            TableSource tableSource = datasource.getTableSource( 0 );
            datasource.removeTableSource( tableSource );
        }
        try
        {
            if( datasource.hasValidConnection() )
            {
                // Close errors are ignored so a broken connection does not stop the datasource
                // from being closed.
                datasource.getConnection().close();
            }
        }
        catch( Exception ex )
        {
            // ignore
        }
    }

    /**
     * Return the Datasource instance.
     * 
     * @return the instance
     */
    public Datasource getDatasource()
    {
        return datasource;
    }

    /**
     * Return the entry where the path and name equals given name.
     * 
     * @param name
     * @return the database entry or null
     * @throws ReportException
     */
    public DatabaseEntry findEntry( String name ) throws ReportException
    {
        DatabaseEntry[] entries = getEntries();
        for( DatabaseEntry entrie : entries )
        {
            // Matches on the full path name rather than the map key, so this is a linear scan over
            // the sorted entries.
            if( entrie != null && entrie.getPath().getFullName().equals( name ) )
            {
                return entrie;
            }
        }
        return null;
    }

    /**
     * Has given dscName a cached datasource.
     * 
     * @param dscName
     * @return true if entry in cache, otherwise false
     */
    public static boolean contains( String dscName )
    {
        // A lookup with the same timeout behaviour as obtain(), so an expired entry reports false.
        return entryCache.get( dscName ) != null;
    }
}
