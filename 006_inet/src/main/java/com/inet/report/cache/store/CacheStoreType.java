/*
 * Caches rendered report output per ReportCacheKey in a class-wide in-memory map of CachedOutput
 * entries, alongside a separate page store whose backing is memory, a JDBC database or a disk
 * directory, as the configured cache type selects. getKey builds a key and, while holding that
 * key's server lock, either renews an existing entry's timeout or starts an engine that streams
 * its pages into a new CachedOutput. Readers then look the entry up and block in waitForPage until
 * the requested page or a timeout arrives. All state is static and shared by every instance:
 * cacheType, pageStore and reportOutputs. A configuration change rebuilds the page store and
 * empties both stores, while timeout and low-memory listeners stop and evict entries.
 */
package com.inet.report.cache.store;

import com.inet.cache.CacheManager;
import com.inet.cache.CacheStrategy;
import com.inet.cache.CacheTimeoutListener;
import com.inet.cache.ConnectionFactory;
import com.inet.cache.DataMapEntry;
import com.inet.cache.DatabaseStoreMap;
import com.inet.cache.HardDiskStoreMap;
import com.inet.cache.MemoryListener;
import com.inet.cache.MemoryStoreMap;
import com.inet.cache.StoreMap;
import com.inet.classloader.LoaderUtils;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.config.ConfigValues;
import com.inet.lib.core.OS;
import com.inet.report.BaseUtils;
import com.inet.report.CacheRenderData;
import com.inet.report.Engine;
import com.inet.report.PropertiesChecker;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.ReportGenerator;
import com.inet.report.cache.Cache;
import com.inet.report.cache.EngineFactory;
import com.inet.report.cache.KeyNotFoundException;
import com.inet.report.cache.PageOutOfRangeException;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.util.ClearReportsUtils;
import com.inet.report.util.DesignerCCBridge;
import com.inet.report.util.EngineUtils;
import com.inet.thread.BaseRunnableSession;
import com.inet.thread.ServerLock;
import com.inet.thread.ThreadPool;
import com.inet.thread.ThreadUtils;
import com.inet.viewer.archive.ArchiveFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The core implementation of the caching of rendered reports.
 */
public class CacheStoreType extends Cache {

    /**
     * Holds one CachedOutput per key in memory whatever the configured cache type; only pageStore
     * follows cacheType. Several methods synchronize on this map to iterate or remove entries
     * safely.
     */
    private static final StoreMap<ReportCacheKey, CachedOutput> reportOutputs = new MemoryStoreMap<ReportCacheKey, CachedOutput>();

    /**
     * The configured value is in minutes, as getCacheTimeoutMillis multiplies it by 60 * 1000;
     * here it is passed to the map multiplied by 60 and rounded, so 2.5 becomes 150.
     */
    private static final ConfigValue<Double> cacheTimeout = new ConfigValue<Double>(ConfigKey.ENGINE_CACHE_TIMEOUT)
    {
        //CHECKSTYLE IGNORE AbbreviationAsWordInName FOR NEXT 1 LINE
        @Override
        protected void setValue( @Nullable String strValue ) throws IllegalArgumentException
        {
            // The superclass must store the new value first so that get() on the next line returns
            // it rather than the previous one.
            super.setValue( strValue );
            reportOutputs.setTimeout( (int)Math.round( 60 * get() ), false );
        }
    };

    // cache type: 0 = memory, 1 = database, 2 = hard disk
    private static int cacheType;
    /**
     * When this runs cacheType still has its default 0, so createStoreMap returns a memory map
     * without touching configValues, which is not yet assigned; the configured type only takes
     * effect in configValues.changed().
     */
    static StoreMap<PageCacheKey, byte[]> pageStore = createStoreMap( CacheStrategy.Normal );

    private static final ConfigValues configValues = new ConfigValues()
    {
        //CHECKSTYLE IGNORE DesignForExtension FOR NEXT 1 LINE
        @Override
        protected void changed()
        {
            // The rebuild runs on the common fork-join pool, so changed() returns at once and
            // other threads may briefly still use the old page store.
            ForkJoinPool.commonPool().execute( () -> {
                // The previous store is kept so it can be emptied after the new one has replaced
                // it.
                StoreMap<PageCacheKey, byte[]> oldPageStore = pageStore;
                cacheType = get( ConfigKey.CACHE_TYPE );
                // Without the plus version the type is forced to memory, whatever is configured.
                if( !DesignerCCBridge.isPlusVersion() )
                {
                    cacheType = 0;
                }
                // createStoreMap reads cacheType, so the assignment above must come first; on a
                // construction error it also resets cacheType to 0.
                pageStore = createStoreMap( CacheStrategy.Normal );
                ClearReportsUtils.setErrorCount( cacheType );

                // Cached outputs are dropped together with the old pages, since their pages are
                // not carried over into the new store.
                reportOutputs.clear();
                if( oldPageStore != null )
                {
                    oldPageStore.clear();
                }
            } );
        }
    };

    static
    {
        configValues.init( new ConfigKey[]{ ConfigKey.CACHE_DB_DRIVERCLASS, ConfigKey.CACHE_DB_PASSWORD,
                                            ConfigKey.CACHE_DB_URL, ConfigKey.CACHE_DB_USERNAME,
                                            ConfigKey.CACHE_HD_ROOT_DIRECTORY, ConfigKey.CACHE_TYPE } );
        // On timeout, which the message also ties to low memory, the output is reset and its
        // engine, if any, is stopped, so readers waiting on it stop waiting.
        reportOutputs.addTimeoutListener( new CacheTimeoutListener<ReportCacheKey, CachedOutput>()
        {
            @Override
            public void timeout( ReportCacheKey key, CachedOutput co )
            {
                String m = "Engine cache timeout or out of memory.";
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( m + " for report: " + key );
                }
                ReportGenerator engine = co.getEngine();
                if( engine != null )
                {
                    Runtime runtime = Runtime.getRuntime();
                    // Reports heap use as a percentage of the maximum heap, e.g. 750 MB used of a
                    // 1000 MB maximum appends 75%.
                    long used = runtime.totalMemory() - runtime.freeMemory();
                    long total = runtime.maxMemory();
                    m += " Memory used: " + (long)( ( 100.0 * used ) / total ) + "%";
                }
                // The output is reset before the engine is stopped, both with the same message.
                co.stopAndReset( m );
                if( engine != null )
                {
                    engine.stop( m );
                }
            }
        } );

        CacheManager.addMemoyListener( new MemoryListener()
        {

            @Override
            public void onGoodMemory()
            {
                // ignore
            }

            @Override
            public void onLowMemory( long size )
            {
                // Eviction only applies in memory mode; the database and disk stores are left
                // alone.
                if( CacheStoreType.cacheType != 0 )
                {
                    return;
                }
                Set<Map.Entry<ReportCacheKey, CachedOutput>> entrySet = reportOutputs.entrySet();
                ArrayList<CachedOutput> orderedList = new ArrayList<CachedOutput>( entrySet.size() );
                for( Iterator<Map.Entry<ReportCacheKey, CachedOutput>> iterator = entrySet.iterator(); iterator.hasNext(); )
                {
                    Map.Entry<ReportCacheKey, CachedOutput> entry = iterator.next();
                    CachedOutput value = entry.getValue();
                    // Entries in state 0, which isFinished treats as unfinished, are never evicted
                    // here. The cast to DataMapEntry relies on the entries of the memory map being
                    // of that type.
                    if( value != null && value.getState() != 0 )
                    {
                        // The entry's timeout value is copied into the output so that sorting the
                        // list can take it into account.
                        long order = ((DataMapEntry)entry).timeout();
                        value.setOrder( order );
                        orderedList.add( value );
                    }
                }
                if( orderedList.size() > 0 )
                {
                    Collections.sort( orderedList );
                    Cache cache = Cache.getCache();
                    for( CachedOutput co : orderedList )
                    {
                        // tryLock gives null when the key is busy; that entry is skipped and its
                        // bytes are not counted as freed.
                        try (ServerLock lock = ThreadUtils.tryLock( co.getKey() ))
                        {
                            if( lock != null )
                            {
                                // Bytes of each deleted report are subtracted from the requested
                                // size, and the loop stops once more than requested was freed,
                                // e.g. a request of 10 MB with reports of 4 MB each returns after
                                // the third deletion at -2 MB.
                                size -= co.getTotalBytes();
                                cache.delete( co.getKey() );
                                if( BaseUtils.isWarning() )
                                {
                                    BaseUtils.warning( "Delete report from cache because low memory: " + co.getKey() );
                                }
                            }
                        }
                        catch( ReportException e )
                        {
                            // A failed delete is logged and the loop goes on to the next
                            // candidate.
                            BaseUtils.error( e );
                        }
                        if( size < 0 )
                        {
                            return;
                        }
                    }
                }
            }
        } );
    }

    /**
     * Creates a {@link StoreMap} for the configured cache type.
     * 
     * @param <K> key type
     * @param <V> value type
     * @param pageCacheStrategyNormal the cache strategy of the store
     * @return map
     */
    @SuppressWarnings("unchecked")
    public static <K, V> StoreMap<K, V> createStoreMap( CacheStrategy pageCacheStrategyNormal )
    {
        // Any exception while building the database or disk store, including a driver class that
        // cannot be loaded or instantiated, falls back to a memory map and sets cacheType to 0.
        try
        {
            switch( cacheType )
            {
                case 1:
                    ConnectionFactory connectionFactory = new ConnectionFactory()
                    {

                        // These fields are initialised when the factory is created, so a bad
                        // driver class fails inside createStoreMap and reaches the catch below.
                        private final String driverClass = configValues.get( ConfigKey.CACHE_DB_DRIVERCLASS );

                        private final Driver driver = driverClass != null && !driverClass.isEmpty()
                                        ? (Driver)LoaderUtils.classForName( driverClass, this ).newInstance() : null;

                        @Nonnull
                        @Override
                        public String getKey()
                        {
                            // The configured JDBC URL doubles as the factory's key.
                            return configValues.get( ConfigKey.CACHE_DB_URL );
                        }

                        @Nonnull
                        @Override
                        public Connection create() throws SQLException
                        {
                            // User and password are only added when configured, so a driver can
                            // connect with the URL alone.
                            Properties properties = new Properties();
                            String user = configValues.get( ConfigKey.CACHE_DB_USERNAME );
                            if( user != null )
                            {
                                properties.put( "user", user );
                            }
                            String password = configValues.get( ConfigKey.CACHE_DB_PASSWORD );
                            if( password != null )
                            {
                                properties.put( "password", password );
                            }
                            // With a configured driver class the instance is asked directly;
                            // otherwise DriverManager chooses a registered driver for the URL.
                            if( driver != null )
                            {
                                return driver.connect( getKey(), properties );
                            }
                            return DriverManager.getConnection( getKey(), properties );
                        }
                    };
                    // The cast is unchecked; callers must ask for key and value types that the
                    // database store can handle.
                    return (StoreMap<K, V>)new DatabaseStoreMap(connectionFactory, pageCacheStrategyNormal);
                case 2:
                    return (StoreMap<K, V>)new HardDiskStoreMap( getHdRootDirectory(), pageCacheStrategyNormal );
                // An unknown type is normalised to 0 before falling through to the memory case, so
                // getType never reports it.
                default:
                    cacheType = 0;
                    //$FALL-THROUGH$
                case 0:
                    return new MemoryStoreMap<>();
            }
        }
        catch( Exception e )
        {
            BaseUtils.error( e );
            cacheType = 0;
            return new MemoryStoreMap<>();
        }
    }

    /**
     * Gets the report cache root directory.
     * 
     * @return File directory/folder or null if not HD mode or not configured
     */
    @Nullable
    public static File getHdRootDirectory()
    {
        // Only disk mode has a root directory; the configured value is trimmed, so "  cache "
        // becomes the path "cache", and a blank value gives null.
        if( cacheType == 2 )
        {
            String dir = configValues.get( ConfigKey.CACHE_HD_ROOT_DIRECTORY );
            return dir == null || dir.trim().isEmpty() ? null : new File( dir.trim() );
        }
        return null;
    }

    /**
     * Gets the cache timeout in millis
     * 
     * @return timeout
     */
    public static int getCacheTimeoutMillis()
    {
        // intValue drops the fraction before scaling, e.g. 2.5 minutes gives 120000 ms, and a
        // negative setting yields 0.
        return Math.max( 0, 60 * 1000 * cacheTimeout.get().intValue() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getType()
    {
        return cacheType;
    }

    /**
     * Gets the cache type
     * 
     * @return type
     */
    public static int getCacheType()
    {
        return cacheType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ReportCacheKey getKey( Properties props, PropertiesChecker jobInfo, EngineFactory engineFactory, Object req ) throws ReportException
    {
        // The per-key lock spans both the existence check and startEngine, so two concurrent
        // requests for the same key start only one engine; the second finds the entry and just
        // renews its timeout.
        ReportCacheKey key = createKey( props, jobInfo, engineFactory, req );
        try (ServerLock lock = ThreadUtils.getLock( key ))
        {
            if( exists( key ) )
            {
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( "[Report Cache] GetKey: Found Key in store: " + key );
                }
                reportOutputs.resetTimeout( key );
                return key;
            }
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "[Report Cache] GetKey: Start Engine: " + key );
            }
            // For regular formats the entry is only stored after the engine's execute call
            // returns, all while the lock is held.
            startEngine( key, props, jobInfo, engineFactory, req );
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "[Report Cache] GetKey: Engine started" );
            }
            return key;
        }
    }

    /**
     * Starts the engine for the filled object
     * 
     * @param key the report key
     * @param props the properties for the generation
     * @param jobInfo the checker for the properties
     * @param engineFactory the factory for the engine
     * @param req The request that initiates the process
     * @throws ReportException if the engine can't be started
     */
    private void startEngine( ReportCacheKey key, Properties props, PropertiesChecker jobInfo, EngineFactory engineFactory, Object req ) throws ReportException
    {
        // The jar and jra archive formats are built from a separate java-format render; any other
        // format gets its own engine.
        switch( key.getFormat() )
        {
            case "jar":
            case "jra":
                startArchiveEngine( key, props, jobInfo, engineFactory, req );
                break;
            default:
                if( BaseUtils.isInfo() )
                {
                    BaseUtils.info( "[Report Cache] startEngine req: " + req );
                }
                if( BaseUtils.isInfo() )
                {
                    BaseUtils.info( "[Report Cache] PropertiesChecker: " + jobInfo );
                }
                // add the export format to the properties
                props.put( "export_fmt", key.getFormat() );
                //Starts the engine and stores the output in the cache
                ReportGenerator generator = EngineUtils.createReportGenerator( props, jobInfo, engineFactory, req );
                // The CachedOutput becomes the engine's document output, so pages land in it as
                // they are rendered. If execute throws, no entry is stored and the Throwable is
                // wrapped in a ReportException.
                CachedOutput co = new CachedOutput( key, generator );
                try
                {
                    generator.setDocumentOutput( co );
                    generator.execute();
                    reportOutputs.put( key, co );
                }
                catch( Throwable t )//NOPMD CHECKSTYLE IGNORE IllegalCatch FOR NEXT 1 LINE
                {
                    throw ReportExceptionFactory.createReportExceptionWithCause( t );
                }
                break;
        }
    }

    /**
     * Renders a jar or jra archive by first requesting, through the recursive getKey, the
     * java-format output of the same report, then storing an engine-less placeholder entry and
     * writing the archive on a new main thread from the thread pool. Readers may find the key
     * immediately and wait until the thread adds the archive as the single page.
     */
    private void startArchiveEngine( final ReportCacheKey key, Properties props, PropertiesChecker jobInfo, EngineFactory engineFactory, Object req ) throws ReportException
    {
        // A clone is used so the java format does not overwrite export_fmt in the caller's
        // properties.
        Properties jProperties = (Properties)props.clone();
        jProperties.put( "export_fmt", "java" );
        ReportCacheKey javaKey = getKey( jProperties, jobInfo, engineFactory, req );
        // The placeholder is stored before the thread starts, so the getKey that called this
        // returns a key that already exists and readers can wait on it.
        final CachedOutput co = new CachedOutput( key, null );
        reportOutputs.put( key, co );
        //create a new thread to wrap the java
        Runnable runnable = new Runnable()
        {

            /**
             * {@inheritDoc}
             */
            @Override
            public void run()
            {
                CacheRenderData data = new CacheRenderData( jProperties, null, null )
                {
                    // Returning the already-requested java key makes the archive reference that
                    // cached render instead of starting another.
                    @Override
                    protected ReportCacheKey getKey( Properties properties ) throws ReportException
                    {
                        // set this java key in the java archive
                        return javaKey;
                    }
                };

                ByteArrayOutputStream out = new ByteArrayOutputStream();

                // write the special archives for jra or jar.
                if( key.getFormat().equals( "jra" ) )
                {
                    // jra writes a jar with the data, while jar writes a self-contained archive.
                    ArchiveFactory.writeJarWithData( out, data );
                }
                else
                {
                    ArchiveFactory.writeSelfContained( out, data );
                }

                try
                {
                    out.flush();
                }
                catch( IOException e )
                {
                    BaseUtils.printStackTrace( e );
                }
                // set java as the content, this will treat this cached output as finished.
                co.addPage( out.toByteArray() );
                // An empty group tree is set after the single archive page.
                co.setGroupTree( new byte[0] );
            }
        };
        // run in a new main thread
        ThreadPool.DEFAULT.startMainThread( runnable, new BaseRunnableSession() );
    }

    /**
     * Gets the {@link CachedOutput} for the given key.
     * 
     * @param key to get the output.
     * @return {@link CachedOutput}
     * @throws KeyNotFoundException if key is not found.
     */
    @Nonnull
    private static CachedOutput getOutput( @Nonnull ReportCacheKey key ) throws KeyNotFoundException
    {
        // A missing entry, e.g. removed by a timeout or delete, is reported as
        // KeyNotFoundException rather than null.
        CachedOutput co = reportOutputs.get( key );
        if( co == null )
        {
            throw new KeyNotFoundException( key );
        }
        return co;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getPageAndWait( ReportCacheKey key, int index, int timeout ) throws PageOutOfRangeException, KeyNotFoundException, ReportException
    {
        return getOutput( key ).waitForPage( index, timeout );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPageCountAndWait( ReportCacheKey key, int timeout ) throws KeyNotFoundException, ReportException
    {
        CachedOutput co = getOutput( key );
        try
        {
            // Waiting for page 0 only blocks until output starts or the timeout passes; an
            // out-of-range exception, as for a report with no pages, is ignored, and the count
            // returned may still grow while rendering continues.
            co.waitForPage( 0, timeout );
        }
        catch( PageOutOfRangeException e )
        {
        }
        return co.getPageCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getTotalPageSizeAndWait( ReportCacheKey key, int timeout ) throws KeyNotFoundException, ReportException
    {
        CachedOutput co = getOutput( key );
        try
        {
            // Same wait as for the page count; the byte total covers only the pages present when
            // the wait ends.
            co.waitForPage( 0, timeout );
        }
        catch( PageOutOfRangeException e )
        {
        }
        return co.getTotalBytes();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isPageLimitExceeded( ReportCacheKey key ) throws KeyNotFoundException, ReportException
    {
        CachedOutput co = getOutput( key );
        return co.isPageLimitExceeded();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void lock( ReportCacheKey key ) throws KeyNotFoundException, ReportException
    {
        // The lock is taken and deliberately not closed, so it stays held until unlock releases
        // it.
        ThreadUtils.getLock( key );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void unlock( ReportCacheKey key ) throws KeyNotFoundException, ReportException
    {
        ServerLock lock = ThreadUtils.getLock( key );
        // release the lock taken here and the lock taken by lock()
        lock.close();
        lock.close();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clear() throws ReportException
    {
        // Entries are removed under the map's monitor and each output is cleared; unlike delete,
        // no engine is stopped here.
        synchronized( reportOutputs )
        {
            Iterator<Map.Entry<ReportCacheKey, CachedOutput>> iterator = reportOutputs.entrySet().iterator();
            while( iterator.hasNext() )
            {
                CachedOutput output = iterator.next().getValue();
                iterator.remove();
                if( output != null )
                {
                    output.clear();
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addEngine( Engine engine, ReportCacheKey key ) throws ReportException
    {
        // A key that is already cached is rejected rather than replaced.
        if( exists( key ) )
        {
            throw ReportExceptionFactory.createReportException( ReportErrorCode.engExistsAlready );
        }
        try
        {
            CachedOutput output = new CachedOutput( key, engine );
            int pageCount;
            try
            {
                pageCount = engine.getPageCount();
            }
            catch( ReportException e )
            {
                // An engine that has not run yet is executed straight into the new output, which
                // then fills as pages render; any other ReportException is rethrown.
                if( e.getErrorCode() == ReportErrorCode.EngineNotExecuted.getErrorCodeNumber() )
                {
                    engine.setDocumentOutput( output );
                    engine.execute();
                    reportOutputs.put( key, output );
                    return;
                }
                throw e;
            }

            // For an executed engine the entry is stored first and then filled by copying pages 1
            // to pageCount, which are numbered from 1.
            reportOutputs.put( key, output );
            for( int i = 1; i <= pageCount; i++ )
            {
                output.addPage( engine.getPageData( i ) );
            }
            byte[] last = null;
            byte[] data;
            // Font data is copied until the engine returns null or hands back the very same array
            // as before, compared by reference.
            for( int i = 1; ( data = engine.getFontData( i ) ) != null && data != last; i++ )
            {
                output.addFontData( data );
                last = data;
            }
            output.setGroupTree( engine.getGroupTree() );
        }
        catch( Exception e )
        {
            // Any failure, including the rethrown ReportException, is wrapped via the exception
            // factory.
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean exists( ReportCacheKey key )
    {
        return reportOutputs.containsKey( key );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void delete( String report ) throws ReportException
    {
        // On Windows the name is lowercased before the exact, case-sensitive comparison with each
        // key's report name.
        if( OS.isWindows() )
        {
            report = report.toLowerCase();
        }
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "[Report Cache] start delete report: " + report );
        }
        // We have to collect all to delete entries to prevent a Concurrent Modification Exception,
        // because the delete command would remove the key from the map and the iterator ends.
        ArrayList<ReportCacheKey> deleteReports = null;
        // Matching keys are only collected here; each delete(key) may sleep a second, so the
        // deletions run after the monitor is released.
        synchronized( reportOutputs )
        {
            for( Iterator<ReportCacheKey> iterator = reportOutputs.keySet().iterator(); iterator.hasNext(); )
            {
                ReportCacheKey key = iterator.next();
                if( key.getReport().equals( report ) )
                {
                    if( deleteReports == null )
                    {
                        deleteReports = new ArrayList<>();
                    }
                    deleteReports.add( key );
                }
            }
        }
        if( deleteReports != null )
        {
            for( Iterator<ReportCacheKey> iterator = deleteReports.iterator(); iterator.hasNext(); )
            {
                ReportCacheKey key = iterator.next();
                delete( key );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void delete( ReportCacheKey key ) throws ReportException
    {
        // A key that is not cached is ignored without error.
        CachedOutput output = reportOutputs.get( key );
        if( output != null )
        {
            // Taking the key's lock waits for any thread holding it, such as getKey still starting
            // that engine.
            ServerLock lock = ThreadUtils.getLock( key );
            try (lock)
            {
                ReportGenerator engine = output.getEngine();
                if( engine != null )
                {
                    // After stop the thread sleeps one second before the entry is removed; an
                    // interrupt just shortens the wait.
                    engine.stop( "Cache.deleteReport" );
                    try
                    {
                        Thread.sleep( 1000L );
                    }
                    catch( InterruptedException e ) //NOPMD CHECKSTYLE IGNORE EmptyCatchBlock FOR NEXT 1 LINE
                    {
                        // ignore
                    }
                }
                // Removal and reset happen under the map's monitor so they cannot interleave with
                // clear, getReports or delete(String) scanning the map.
                synchronized( reportOutputs )
                {
                    reportOutputs.remove( key );
                    output.stopAndReset( "Cache.deleteReport" );
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ReportCacheKey[] getReports() throws ReportException
    {
        synchronized( reportOutputs )
        {
            // Returns a snapshot array; later cache changes do not affect it.
            return reportOutputs.keySet().toArray( new ReportCacheKey[reportOutputs.size()] );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFailedReport( ReportCacheKey key ) throws ReportException
    {
        // Throws KeyNotFoundException for an unknown key rather than returning false.
        return getOutput( key ).getState() == 3;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMemoryUsage( ReportCacheKey key )
    {
        // Scans every key of the page store and sums only this report's pages that are held in
        // memory, so cost grows with the total number of cached pages.
        int size = 0;
        Set<PageCacheKey> keySet = pageStore.keySet();
        for( PageCacheKey store : keySet )
        {
            ReportCacheKey cacheKey = store.getCacheKey();
            if( key.equals( cacheKey ) )
            {
                byte[] bs = pageStore.getIfInMemeory( store );
                if( bs != null )
                {
                    size += bs.length;
                }
            }
        }
        return size;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMemoryUsage()
    {
        // Sums all in-memory pages of every report; pages held only in the backing store are not
        // counted.
        int size = 0;
        Set<PageCacheKey> keySet = pageStore.keySet();
        for( PageCacheKey store : keySet )
        {
            byte[] bs = pageStore.getIfInMemeory( store );
            if( bs != null )
            {
                size += bs.length;
            }
        }
        return size;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getSwapSize( ReportCacheKey key )
    {
        // Adds the store's swap size for each page belonging to this report.
        long size = 0;
        Set<PageCacheKey> keySet = pageStore.keySet();
        for( PageCacheKey store : keySet )
        {
            ReportCacheKey cacheKey = store.getCacheKey();
            if( key.equals( cacheKey ) )
            {
                size += pageStore.getSwapSize( store );
            }
        }
        return size;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getSwapSize()
    {
        return pageStore.getSwapSize();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void resetCacheTimeout( ReportCacheKey cacheKey )
    {
        reportOutputs.resetTimeout( cacheKey );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFinished( ReportCacheKey key ) throws ReportException
    {
        // A key with no entry counts as finished, so callers polling this method stop once the
        // entry is removed.
        CachedOutput co = reportOutputs.get( key );
        if( co == null )
        {
            return true;
        }
        return co.getState() != 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Deprecated
    public boolean containsInRAM( ReportCacheKey key )
    {
        // The key is ignored; the answer is true exactly when the cache type is memory.
        return getType() == 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Deprecated
    public boolean isFinishWrittenToStore( ReportCacheKey key ) throws ReportException, KeyNotFoundException
    {
        // Delegates to isFinished, so an unknown key also yields true here.
        return isFinished( key );
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public ReportGenerator getEngine( ReportCacheKey key )
    {
        // Null both for an unknown key and for entries without an engine, such as jar and jra
        // placeholders.
        CachedOutput output = reportOutputs.get( key );
        return output == null ? null : output.getEngine();
    }

}
