package com.inet.report.cache;

import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.CacheRenderData;
import com.inet.report.DataTypes;
import com.inet.report.Engine;
import com.inet.report.PropertiesChecker;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationChangeListener;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.structure.model.ConfigKey;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.util.EngineUtils;
import com.inet.report.util.ErrorPages;
import com.inet.viewer.archive.ArchiveFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Random;
import java.util.prefs.BackingStoreException;

/**
 * Cache for rendered report pages. The status of each report is saved in a
 * {@link CacheEntry} object.
 */
public abstract class Cache {

    /**
     * All cache entries by their key.
     */
    private final Hashtable<ReportCacheKey, CacheEntry> cacheEntries = new Hashtable<ReportCacheKey, CacheEntry>();

    /**
     * The creation time of this cache instance
     */
    private final long       creationTime      = System.currentTimeMillis();
    /**
     * This is the default factory used by every overload that takes no factory. It can be replaced
     * with setEngineFactory.
     */
    private static EngineFactory engineFactory = new EngineFactoryImpl();
    /**
     * This is shared and used only to give each java job of an archive render its own key.
     */
    private static final Random random = new Random();

    protected static Cache activeCache;

    private static volatile Cache   instance;

    /**
     * Writer thread, stopped when the cache is destroyed
     */
    protected static Thread      writerThread;

    /**
     * All pending page requests.
     */
    final static RequestQueue    pendingRequests = new RequestQueue();

    /**
     * this can be accessed by subclasses to be initialized
     */
    static CacheStore storeWriter;

    static final byte[] EMPTY_BYTES  = new byte[0];

    protected static int threadCount  = 0;

    /**
     * Sync lock for global creating the cache instance
     */
    static final Object instanceLock = new Object();

    /**
     * An Int used to identify the currently used cache type. Used for
     * external usage.
     * TYPE_MEMORY is used, when no rendered pages are saved on the disk.
     */
    public static final int TYPE_MEMORY = 0;
    /**
     * An Int used to identify the currently used cache type. Used for
     * external usage.
     * TYPE_DATABASE is used, when rendered pages are saved in a database.
     */
    public static final int TYPE_DATABASE = 1;
    /**
     * An Int used to identify the currently used cache type. Used for
     * external usage.
     * TYPE_HARDDISK is used, when rendered pages are saved on the disk.
     */
    public static final int TYPE_HARDDISK = 2;
    /**
     * An Int used to identify the currently used cache type. Used for
     * external usage.
     * TYPE_EXTERNAL_DATABASE is used, when rendered pages are saved in an external jdbc database.
     */
    public static final int TYPE_EXTERNAL_DATABASE = 3;

    /**
     * This is registered once per class load. Adding, removing or changing any data source drops
     * the finished entries of the current cache.
     */
    static
    {
        DataSourceConfigurationManager.addDataSourceConfigurationListener( new DataSourceConfigurationChangeListener()
        {

            private void clear()
            {
                try
                {
                    // instance is copied to a local so that a concurrent destroy setting it to
                    // null cannot take effect between the check and the use.
                    Cache c = instance;
                    if( c != null )
                    {
                        // Delete all old report entries because we can not be sure that they are valid
                        for( ReportCacheKey key : c.getReports() )
                        {
                            // Only finished entries are deleted. Renders still running are left
                            // alone.
                            if( c.isFinished( key ) )
                                c.delete(key);
                        }
                    }
                }
                catch( ReportException e )
                {
                    BaseUtils.printStackTrace( e );
                }
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void removedDataSourceConfiguration( DataSourceConfiguration configuration )
            {
                clear();
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void propertyChanged( DataSourceConfiguration configuration, String key, String oldValue, String newValue )
            {
                clear();
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void addedDataSourceConfiguration( DataSourceConfiguration configuration )
            {
                clear();
            }
        } );
    }

    /**
     * Constructor
     */
    Cache()
    {
        super();
    }

    /**
     * Static method to return the Cache object. Initializes new cache on first
     * usage. It returns the actual Cache instance.
     *
     * @return the current cache
     */
    public static Cache getCache()
    {
        // The fast path reads instance without the lock. It is checked again under instanceLock,
        // so only one thread runs init.
        Cache localCache = instance;
        if( localCache == null )
        {
            synchronized( instanceLock )
            {
                ErrorPages.getMode();
                if( instance == null )
                    init();
                // If init returned without creating a cache, this is null, and every later call
                // tries init again.
                localCache = instance;
            }
        }
        return localCache;
    }

    /**
     * Initializes new cache
     */
    public static void init()
    {
        // This early return leaves instance untouched and does not destroy a running cache.
        if( DataTypes.preferences.get( "application", "" ).equals( "i-net Designer" ) )
            return;
        // shutdown old instance
        Cache oldCache = instance;
        // The old cache must be destroyed first, because destroy clears static queues and writer
        // state that every cache type shares.
        if( oldCache != null )
            oldCache.destroy();

        CacheConfig.reload();
        // depending on the mode, the cachetype is taken
        switch (ErrorPages.getMode())
        {
            case TYPE_DATABASE:
                activeCache = instance = new DatabaseCache();
                // If the backend is invalid, this falls back to MemoryCache and resets the mode to
                // 0 (TYPE_MEMORY), so getType reports what is actually running.
                if( !instance.isValid() )
                {
                    if( BaseUtils.isInfo() )
                        BaseUtils.info( "[CACHE] initializing database cache failed. Using MemoryCache now." );
                    activeCache = instance = new MemoryCache();
                    ErrorPages.setMode( 0 );
                }
                break;
    
            case TYPE_HARDDISK:
                activeCache = instance = new HarddiskCache();
                if( !instance.isValid() )
                {
                    if( BaseUtils.isInfo() )
                        BaseUtils.info( "[CACHE] initializing harddisk cache failed. Using MemoryCache now." );
                    activeCache = instance = new MemoryCache();
                    ErrorPages.setMode( 0 );
                }
                break;
    
    
            case TYPE_EXTERNAL_DATABASE:
                activeCache = instance = new ExternalDBCache();
                if( !instance.isValid() )
                {
                    if( BaseUtils.isInfo() )
                        BaseUtils.info( "[CACHE] initializing external database cache failed. Using MemoryCache now." );
                    activeCache = instance = new MemoryCache();
                    ErrorPages.setMode( 0 );
                }
                break;
    
               // Any other mode value, including TYPE_MEMORY, gives a memory cache.
               default:
                activeCache = instance = new MemoryCache();

        }
    }

    /**
     * deletes the current cache
     */
    public static void shutdown()
    {
        Cache localCache = instance;
        if( localCache != null )
            localCache.destroy();
        CacheEntry.stopPoller();
    }

    /**
     * deletes the cache
     */
    private void destroy()
    {
        // Writer threads are stopped before the tables are cleared, so they do not write into
        // cleared state.
        BaseUtils.waitForThreadEnd( writerThread );
        CacheStore.stopAll();
        if( BaseUtils.isDebug() )
            BaseUtils.debug( "all writer threads died" );

        // Only instance is cleared. activeCache keeps its reference, and the next getCache creates
        // a new cache.
        instance = null;
        storeWriter = null;
        writerThread = null;
        pendingRequests.clear();
        cacheEntries.clear();
        CacheStore.pendingWrites.clear();
    }

    public static void setEngineFactory( EngineFactory factory )
    {
        // Rejecting null guarantees engineFactory is never null.
        if( factory == null )
            throw new IllegalArgumentException( "EngineFactory should not be null" );
        engineFactory = factory;
    }

    public static EngineFactory getEngineFactory()
    {
        return engineFactory;
    }

    /**
     * returns the pages key for this cache request properties.
     * @param properties These properties are used to render the report and to create the key
     * @return the key or null
     * @throws ReportException the report file could not be loaded
     */
    public ReportCacheKey getKey(Properties properties) throws ReportException
    {
        return getKey( properties, null, null );
    }

    /**
     * returns the pages key for this cache request properties.
     * @param properties These properties are used to render the report and to create the key
     * @param checker
     * @param request
     * @return the key or null
     * @throws ReportException
     */
    public ReportCacheKey getKey(Properties properties, PropertiesChecker checker, Object request) throws ReportException
    {
        return getKey(properties, checker, engineFactory, request);
    }

    /**
     * returns the pages key for this cache request properties.
     * @param properties These properties are used to render the report and to create the key
     * @param checker
     * @param factory
     * @param request
     * @return the key or null
     * @throws ReportException
     */
    public abstract ReportCacheKey getKey(Properties properties, PropertiesChecker checker, EngineFactory factory, Object request) throws ReportException ;

    /**
     * Returns the page data and waits for it.
     *
     * @param pageKey
     * @param pageNo
     * @throws PageOutOfRangeException
     * @throws KeyNotFoundException
     * @throws ReportException
     * @return the page data
     */
    public final byte[] getPageAndWait(ReportCacheKey pageKey, int pageNo) throws PageOutOfRangeException,
            KeyNotFoundException, ReportException
    {
        return getPageAndWait(pageKey, pageNo, 0);
    }

    /**
     * Returns the page data and waits for it.
     *
     * @param pageKey
     * @param pageNo
     * @throws PageOutOfRangeException
     * @throws KeyNotFoundException
     * @throws ReportException
     * @param timeout -1 means don't wait
     * @return the page data
     */
    public abstract byte[] getPageAndWait(ReportCacheKey pageKey, int pageNo, int timeout) throws PageOutOfRangeException,
            KeyNotFoundException, ReportException;

    /**
     * Returns the group tree and waits for it.
     *
     * @param pageKey
     * @param pageNo
     * @param srvPort
     * @throws KeyNotFoundException
     * @throws ReportException
     * @return the group tree data
     */
    public final byte[] getGroupTreeAndWait(ReportCacheKey pageKey, int pageNo, int srvPort) throws KeyNotFoundException,
            ReportException
    {
        return getGroupTreeAndWait(pageKey, pageNo, srvPort, 0);
    }

    /**
     * Returns the group tree and waits for it.
     * @param pageKey
     * @param pageNo
     * @param srvPort
     * @param timeout -1 means don't wait
     * @return the group tree data
     * @throws KeyNotFoundException
     * @throws ReportException
     */
    public byte[] getGroupTreeAndWait(ReportCacheKey pageKey, int pageNo, int srvPort, int timeout) throws KeyNotFoundException,
            ReportException
    {
        // The group tree is stored as page 0 of the entry. pageNo and srvPort are not used here.
        byte[] page = getPageAndWait(pageKey, 0, timeout);
        if( page == null && BaseUtils.isDebug() )
            BaseUtils.debug( "group tree is not in the cache." );
        return page;
    }

    /**
     * gets the page count for the report page
     *
     * @param pageKey
     * @return the page count
     * @throws KeyNotFoundException if the key does not exist.
     * @throws ReportException
     */
    public final int getPageCountAndWait(ReportCacheKey pageKey) throws KeyNotFoundException, ReportException
    {
        return getPageCountAndWait(pageKey, 0);
    }

    /**
     * gets the page count for the report page
     *
     * @param pageKey
     * @param timeout -1 means don't wait
     * @return the page count
     * @throws KeyNotFoundException if the key does not exist.
     * @throws ReportException
     */
    public abstract int getPageCountAndWait(ReportCacheKey pageKey, int timeout) throws KeyNotFoundException, ReportException;

    /**
     * gets the total size of the rendered pages
     *
     * @param pageKey
     * @return the total page size
     * @throws KeyNotFoundException if the key does not exist.
     * @throws ReportException
     */
    public final int getTotalPageSizeAndWait(ReportCacheKey pageKey) throws KeyNotFoundException, ReportException
    {
        return getTotalPageSizeAndWait(pageKey, 0);
    }

    /**
     * gets the total size of the rendered pages
     *
     * @param pageKey
     * @param timeout -1 means don't wait
     * @return the total page size
     * @throws KeyNotFoundException if the key does not exist.
     * @throws ReportException
     */
    public abstract int getTotalPageSizeAndWait(ReportCacheKey pageKey, int timeout) throws KeyNotFoundException, ReportException;

    /**
     * Returns true when the report page limit was exceeded and pages are therefore not rendered.
     *
     * @param pageKey
     * @return true when the report page limit was exceeded
     * @throws KeyNotFoundException
     * @throws ReportException
     */
    public abstract boolean isPageLimitExceeded(ReportCacheKey pageKey) throws KeyNotFoundException,ReportException;


    /**
     * locks the entry for the key
     *
     * @param pageKey
     * @throws KeyNotFoundException
     * @throws ReportException
     */
    public abstract void lock(ReportCacheKey pageKey) throws KeyNotFoundException, ReportException;

    /**
     * unlocks the entry for the key
     *
     * @param pageKey
     * @throws KeyNotFoundException
     * @throws ReportException
     */
    public abstract void unlock(ReportCacheKey pageKey) throws KeyNotFoundException, ReportException;

    /**
     * Add a new entry to the cache
     *
     * @param engine The engine that filled it
     * @param pageKey the key
     * @throws ReportException
     */
    public void addEngine(Engine engine, ReportCacheKey pageKey) throws ReportException
    {
        // A key that already has data is rejected instead of being overwritten.
        if( exists(pageKey) )
        {
            throw ReportExceptionFactory
                    .createReportException(ErrorCode.engExistsAlready);
        }
        try {
            // Pages are copied in order, from 1 to getPageCount(), and the group tree is set last.
            // Any failure is wrapped as a ReportException.
            PageCacheWriter page = new PageCacheWriter(pageKey);
            int max = engine.getPageCount();
            for (int p = 1; p <= max; p++)
                page.addPage(engine.getPageData(p));
            page.setGroupTree(engine.getGroupTree());
        } catch( Exception e) {
            throw ReportExceptionFactory.createReportExceptionWithCause(e);
        }
    }

    /**
     * tells, if page data exists for the key
     *
     * @param pageKey
     * @return true=exists
     */
    public abstract boolean exists(ReportCacheKey pageKey);

    /**
     * returns the pages key for this cache request properties.
     *
     * @param pageProperties These properties are used to render the report and to create the key
     * @return the key
     * @throws ReportException the report file could not be loaded
     */
    public ReportCacheKey createKey(Properties pageProperties) throws ReportException
    {
        return createKey( pageProperties, null, null );
    }

    /**
     * returns the pages key for this cache request properties.
     *
     * @param pageProperties These properties are used to render the report and to create the key
     * @param checker This here MUST be the checker used to search for properties changes in the real {@link Engine}!<br>
     *                 Take care that changing properties which are needed to create a valid key also need to be modified in this here
     *                 due to cache issues.
     * @param req The servlet request to get information about the db session or client informations.
     *               This must be the same object that you would use in the {@link CacheRenderData}<br>
     *               The parameter my be null when only the cache key is needed.
     * @return the key
     * @throws ReportException the report file could not be loaded
     */
    public ReportCacheKey createKey(Properties pageProperties, PropertiesChecker checker, Object req) throws ReportException
    {
        return createKey(pageProperties,checker,engineFactory,req);
    }

    /**
     * returns the pages key for this cache request properties.
     *
     * @param pageProperties These properties are used to render the report and to create the key
     * @param checker This here MUST be the checker used to search for properties changes in the real {@link Engine}!<br>
     *                 Take care that changing properties which are needed to create a valid key also need to be modified in this here
     *                 due to cache issues.
     * @param factory The factory used to create the key
     * @param req The servlet request to get information about the db session or client informations.
     *               This must be the same object that you would use in the {@link CacheRenderData}<br>
     *               The parameter my be null when only the cache key is needed.
     * @return the key
     * @throws ReportException the report file could not be loaded
     */
    public ReportCacheKey createKey(Properties pageProperties, PropertiesChecker checker, EngineFactory factory, Object req) throws ReportException
    {
        try
        {
            // A BackingStoreException is ignored on both flushes, and the values held in memory
            // are used.
            DataTypes.preferences.flush();
        }
        catch( BackingStoreException e )
        {
            // ignore
        }
        // This is a one-shot flag. When it is true, every report is deleted and the flag is
        // written back as "false", so only the first request after it was set clears the cache.
        if( Boolean.valueOf(DataTypes.preferences.get(ConfigKey.CACHE_CLEAR_ON_REQUEST.getKey(),
                ConfigKey.CACHE_CLEAR_ON_REQUEST.getDefault())).equals(Boolean.TRUE) )
        {
            ReportCacheKey[] allkeys = getReports();
            // getReports is documented to return an empty array, but null is also tolerated here.
            if( allkeys != null )
            {
                for( ReportCacheKey key : allkeys )
                    delete( key );
            }
            if( BaseUtils.isDebug() )
                BaseUtils.debug( "Clear cache on request executed." );
            DataTypes.preferences.put(ConfigKey.CACHE_CLEAR_ON_REQUEST.getKey(), "false" );
            try
            {
                DataTypes.preferences.flush();
            }
            catch( BackingStoreException e )
            {
                // ignore
            }
        }
        // The "PropertyChecker" marker makes sure the checker runs only once per properties
        // object. A ReportException from the checker propagates. Any other failure is logged and
        // thrown as a ReportException; the marker stays unset, so the next call tries the checker
        // again.
        if( checker != null && pageProperties.get( "PropertyChecker" ) == null )
        {
            try
            {
                checker.checkProperties( pageProperties, req );
                pageProperties.put( "PropertyChecker", "PropertyChecker" );
            }
            catch( ReportException e )
            {
                throw e;
            }
            catch( Throwable e )
            {
                if( BaseUtils.isWarnEnabled() )
                    BaseUtils.warning( "Could not execute checkProperties, reason:" );
                BaseUtils.printStackTrace( e );
                throw ReportExceptionFactory.createReportExceptionWithCause( e );
            }
        }
        return factory.getKey( pageProperties );
    }

    /**
     * delete all cached pages, and the file data for all reports that
     * match this report
     *
     * @param report the path insensitive report name
     * @throws ReportException
     */
    public abstract void delete(String report) throws ReportException;

    /**
     * delete a single page
     *
     * @param key
     * @throws ReportException
     */
    public abstract void delete(ReportCacheKey key) throws  ReportException;

    /**
     * checks if the page data is ready. If not, the request is added to the pending requests.
     *
     * @param request
     * @return true if the page is available
     * @throws ReportException
     */
    boolean isPageReady(PageRequest request) throws  ReportException
    {
        // Existence is checked first without the lock. The entry is then fetched again under the
        // pendingRequests lock, so the readiness test and the enqueue happen as one step for
        // threads that lock the same queue.
        if( !exists( request.getKey() ) )
            throw new KeyNotFoundException( request.getKey() );
        synchronized( pendingRequests )
        {
            CacheEntry entry = getEntry( request.getKey() );
            if( entry == null )
                throw new KeyNotFoundException( request.getKey() );
            int pageNo = request.getPage();
            // A finished entry never queues a request, whether or not the requested page exists.
            if( entry.isFinished() || entry.hasPage( pageNo ) )
                return true;
            // not exists, so schedule the page for render
            pendingRequests.add( request );
            return false;
        }
    }

    /**
     * A task that render report and jra archive.
     */
    static class ArchiveRenderTask implements Runnable
    {
        private final ReportCacheKey reportKey;
        private final Properties props;
        private final PropertiesChecker checker;
        private final Object request;
        private final PageCacheWriter entryWriter;
        private CacheRenderData renderData;
        private ReportCacheKey jobKey;

        /**
         * Create a new task
         *
         * @param reportKey The key of the report that this task run for (.jra or .jar)
         * @param props The properties of the request
         * @param checker The Client properties checker
         * @param request The request
         * @param entryWriter The PageCacheWriter to set the entry pages to.
         */
        public ArchiveRenderTask(ReportCacheKey reportKey, Properties props, PropertiesChecker checker, Object request, PageCacheWriter entryWriter)
        {
            this.reportKey = reportKey;
            this.props = props;
            this.checker = checker;
            this.request = request;
            this.entryWriter = entryWriter;
        }

        @Override
        public void run()
        {
            try {
                // wait for the report to be written in the Java format
                while (!instance.isFinishWrittenToStore(jobKey)) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        BaseUtils.printStackTrace(e);
                    }
                    if (BaseUtils.isDebug())
                        BaseUtils.debug("JRA/JAR waiting for JAVA");
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                if (props.get( "export_fmt" ).equals( "jra" ))
                {
                    ArchiveFactory.store( out, renderData );
                }
                else
                {
                    ArchiveFactory.storeWithViewer( out, renderData );
                }
                try {
                    out.flush();
                } catch (IOException e) {
                    BaseUtils.printStackTrace(e);
                }
                // delete the temorary java cache entry
                getCache().delete( jobKey );
                // add the report to the cache
                entryWriter.addPage( out.toByteArray() );
                entryWriter.setGroupTree( new byte[0] );
            } catch (Throwable e) {
                BaseUtils.printStackTrace(e);
                // This runs on its own thread, so a failure is kept in the entry as serialized
                // bytes rather than thrown.
                entryWriter.addFont(IOFunctions.serialize(e));
            }
        }

        /**
         * This must run before run(), because run() depends on jobKey and renderData, which are
         * set only here.
         */
        private void init() throws ReportException
        {
            // render the report to java format
            Properties javaRenderProperties = (Properties) props.clone();
            // The archive is built from a separate java-format render. The java properties drop
            // file, the empty key and getscheduleinprocessreport, so the java job never gets a
            // schedule-in-process key.
            javaRenderProperties.put( "export_fmt", "java" );
            javaRenderProperties.remove( "file" );
            javaRenderProperties.remove( "" );
            javaRenderProperties.remove( "getscheduleinprocessreport" );
            javaRenderProperties.put( "jra_java_id", String.valueOf( random.nextLong() ) ); // make the report unique so it will be always recreated
            renderData = new CacheRenderData( javaRenderProperties, checker, request );
            // The key is built through getCache().getKey, which uses the static engineFactory, not
            // any factory given to startEngine.
            jobKey = getCache().getKey( javaRenderProperties );
        }
    }


    /**
     * Starts a new thread that waits for the report rendered in java format
     * and wraps it in a jar/jra archive.
     *
     * @param key The key of the report (must be the key for the jar/jra report not the java)
     * @param props The properties of the render request
     * @param checker The checker for the render request
     * @param request The request object 
     * @see #startEngine(ReportCacheKey, Properties, PropertiesChecker, EngineFactory, Object)
     */
    final void startArchiveJob(ReportCacheKey key, Properties props, PropertiesChecker checker, Object request)
    {
        // create entry and start the real create
        PageCacheWriter entryWriter = new PageCacheWriter( key );
        ArchiveRenderTask task = new ArchiveRenderTask( key, props, checker, request, entryWriter );

        try
        {
            // init runs on the calling thread. If it fails, no thread is started and the error
            // goes into the entry instead.
            task.init();
            new Thread( task, "jra engine" ).start();
        }
        catch( Throwable t )
        {
            // store the error in the entry
            BaseUtils.printStackTrace( t );
            entryWriter.addFont(IOFunctions.serialize(t));
        }
    }

    /**
     * Starts the engine for the report.
     *
     * The methods checks the the rendered report is a jar/jra report. When so
     * the render will be passed over to startArchiveJob() this methods will not
     * return a CacheEntry.
     *
     * @param key to put the CacheEntry to
     * @param pageProperties
     * @param checker
     * @param factory The EngineFactory used to create the Engine
     * @param req
     * @return the created entry or null when a jar/jra report was rendered
     * @throws ReportException the report could not be rendered
     * @see #startArchiveJob(ReportCacheKey, Properties, PropertiesChecker,
     *      Object)
     */
    final CacheEntry startEngine(ReportCacheKey key, Properties pageProperties,
            PropertiesChecker checker, EngineFactory factory, Object req) throws ReportException
    {
        // jar/jra requests are handed to a background archive job and return null, so callers must
        // accept a null entry.
        if( pageProperties.containsKey( "export_fmt" )
                && (pageProperties.get( "export_fmt" ).equals( "jar" ) || pageProperties.get(
                        "export_fmt" ).equals( "jra" )) )
        {
            startArchiveJob( key, pageProperties, checker, req );
            return null;
        }
        
        if( BaseUtils.isInfo() )
            BaseUtils.info( "### startEngine req" + req );
        if( BaseUtils.isInfo() )
            BaseUtils.info( "### PropertiesChecker " + checker );
        // This overwrites export_fmt in the caller's properties with the key's format.
        pageProperties.put( "export_fmt", key.getFormat() );
        Engine engine = EngineUtils.createEngine(pageProperties, checker, factory, req);
        // reports may be reloaded to refresh the data
        if( "rfsh".equals( pageProperties.getProperty( "cmd" ) ) )
        {
            DataTypes.getEngineAccess( engine ).getData().refresh();
        }

        // create entry and start the real create
        PageCacheWriter entryWriter = new PageCacheWriter( key );
        CacheEntry entry = entryWriter.getCacheEntry();
        try
        {
            // The writer is attached to the engine, and the engine to the entry, before execute,
            // so pages reach the cache as they render. On any failure the entry is discarded and
            // the error is wrapped.
            engine.setCachedPages( entryWriter );
            entry.setEngine( engine );
            engine.execute();
            return entry;
        }
        catch( Throwable t )
        {
            discardEntry( entry );
            throw ReportExceptionFactory.createReportExceptionWithCause( t );
        }
    }

    /**
     * checks if the report is finished.
     *
     * @param pageKey
     * @return true=finished
     * @throws ReportException
     */
    public boolean isFinished(ReportCacheKey pageKey) throws ReportException
    {
        CacheEntry entry = getEntry( pageKey );
        if( entry == null ) // we consider non existing entries as finished!
            return true; 

        return entry.isFinished();
    }

    /**
     * checks if the report is finished.
     *
     * @param pageKey
     * @return true=finished, false if no entry exists
     */
    boolean isEntryFinished(ReportCacheKey pageKey)
    {
        // Unlike isFinished, a missing entry counts as not finished here.
        CacheEntry entry = getEntry( pageKey );
        if( entry == null )
            return false;
        return entry.isFinished();
    }

    /**
     * @param pageKey
     * @return 0 if no entry exists
     */
    int getRequestedPages(ReportCacheKey pageKey)
    {
        CacheEntry entry = getEntry( pageKey );
        if( entry == null )
            return 0;
        return entry.renderedCount;
    }

    /**
     * @param pageKey
     * @return -1 if no entry exists
     */
    int getLastPageNumber(ReportCacheKey pageKey)
    {
        CacheEntry entry = getEntry( pageKey );
        if( entry == null )
            return -1;
        return entry.renderedPages;
    }

    /**
     * @param pageKey
     * @return 0 if no entry exists
     */
    int getPendingCount(ReportCacheKey pageKey)
    {
        CacheEntry entry = getEntry( pageKey );
        if( entry == null )
            return 0;
        return entry.scheduleKind;
    }

    /**
     * Returns the cache entry for the given key.
     *
     * @param key the page key
     * @return the entry or null
     */
    CacheEntry getEntry(ReportCacheKey key)
    {
        return lookupEntry( key, true );
    }

    /**
     * Looks for an entry in the cache with the given key. When no entry exists
     * <code>null</code> is returned
     *
     * @param key the key to search in
     * @param lock parameter for locking
     * @return <code>null</code> or the found entry
     */
    CacheEntry lookupEntry(ReportCacheKey key, boolean lock)
    {
        CacheEntry entry = cacheEntries.get(key);
        // With lock set and a key that is not itself schedule-in-process, the in-memory lookup is
        // retried with the scheduled variant from key.create(true). The store load below still
        // uses the original key.
        if (lock && entry == null && !key.isRequestScheduleInProcessReport()) {
            // Try again with a scheduled key
            ReportCacheKey scheduledKey = key.create(true);
            entry = cacheEntries.get(scheduledKey);
        }
        if (entry == null && storeWriter != null) {
            try {
                entry = storeWriter.load(key, lock);
                if (entry != null) {
                    // An entry loaded from the store is cached under the key that was asked for,
                    // so later lookups find it in memory.
                    putEntry(key, entry);
                }
            } catch (ReportException ex) {
                // print the exception in debug mode
                if (BaseUtils.isDebug())
                    BaseUtils.debug(ex);
            }
        }
        if (entry != null) {
            return entry;
        }
        // As a last resort, the whole lookup is repeated through getEntry with the scheduled
        // variant. The recursion stops once a key reports isRequestScheduleInProcessReport() as
        // true.
        if (lock && !key.isRequestScheduleInProcessReport())
            return getEntry(key.create(true)); //Lock with a key with schedule
        return entry;
    }

    /**
     * @param key
     * @param entry
     */
    void putEntry(ReportCacheKey key, CacheEntry entry)
    {
        cacheEntries.put( key, entry );
    }
    
    /**
     * Returns whether a cache entry for the given key is in RAM
     *
     * @param key The key
     * @return Whether a cache entry for the given key is in RAM
     */
    public boolean containsInRAM(ReportCacheKey key) {
      // This reads the table directly, with no scheduled-key fallback and no store load, so it
      // never pulls an entry into memory.
      CacheEntry entry = cacheEntries.get(key); // don't create an entry
      return entry != null && entry.getData() != null;
    }

    /**
     * @param key
     * @return the cache entry for this key or null
     */
    CacheEntry getEntryInMemory(ReportCacheKey key)
    {
        return cacheEntries.get( key );
    }
    
    /**
     *
     * @throws ReportException
     * @return all report names that are in cache or empty array
     */
    public abstract ReportCacheKey[] getReports() throws ReportException;

    /**
     * Removes the entry for the key from the cache.
     *
     * @param key the entries key
     */
    void removeEntry(ReportCacheKey key)
    {
        if( key == null )
            return;
        // cancel the Thread that renders this request
        PageRequest request = pendingRequests.find( key, 0 );
        if( request != null )
        {
            request.cancel();
            // wait a second again for finish the thread
            try
            {
                Thread.sleep( 1000 );
            }
            catch( InterruptedException e )
            {
                // ignore
            }
        }
        cacheEntries.remove( key );
    }

    /**
     * Returns iterator over page id's.
     *
     * @return the <code>Iterator</code>
     */
    Iterator<ReportCacheKey> keyIterator()
    {
        // This is a snapshot, so iterating never fails when the table changes. The returned
        // iterator does not support remove().
        ReportCacheKey[] array = cacheEntries.keySet()
                .toArray( new ReportCacheKey[cacheEntries.size()] );
        return Arrays.asList( array ).iterator();
    }

    /**
     * Returns iterator over the cache entries.
     *
     * @return the <code>Iterator</code>
     */
    Iterator<CacheEntry> entryIterator()
    {
        // This is a snapshot of the values with the same behaviour as keyIterator: it is
        // unaffected by later changes and does not support remove().
        CacheEntry[] array = cacheEntries.values()
                .toArray( new CacheEntry[cacheEntries.size()] );
        return Arrays.asList( array ).iterator();
    }

    /**
     * Some error occurs, and the entry can never rendered. The entry is set
     * down and removed from the cache.
     *
     * @param request discardEntry
     */
    void discardEntry(CacheEntry request)
    {
        request.setState( 4 );
        // The key is removed only if it still maps to this very entry, so a newer entry stored
        // under the same key stays.
        if( getEntry( request.getKey() ) == request )
            removeEntry( request.getKey() );
    }

    /**
     * If there is no store writer, this returns whether the report is finished.
     * If no entry exists for the given key, {@link KeyNotFoundException} is thrown.
     * Otherwise it returns true, if the report is finished and kept in memory or has failed.
     *
     * @param pageKey the stream id
     * @return true, if the stream storage finished
     * @throws ReportException
     * @throws KeyNotFoundException
     */
    public boolean isFinishWrittenToStore(ReportCacheKey pageKey) throws ReportException, KeyNotFoundException
    {
        // Without a store writer, a missing entry counts as finished, because isFinished returns
        // true for null. With a store writer, a missing entry throws.
        if( storeWriter == null )
        {
            return isFinished( pageKey );
        }
        CacheEntry entry = getEntry( pageKey );
        if( entry == null )
            throw new KeyNotFoundException( pageKey );
        if( !entry.isFinished() )
            return false;
        // A finished entry that is neither kept in memory nor failed returns false.
        return entry.keepInMemory || entry.hasError;
    }

    /**
     * Sets whether the report is scheduled.
     *
     * @param pageKey the pages key
     * @param value true = schedule
     * @throws ReportException
     */
    public final void setSchedule(ReportCacheKey pageKey, boolean value) throws ReportException
    {
        setScheduleState( pageKey, value ? 2 : 0 );
    }

    /**
     * Sets the schedule state of the report.
     *
     * @param pageKey the pages key
     * @param scheduleState the schedule state
     * @throws ReportException
     */
    abstract void setScheduleState(ReportCacheKey pageKey, int scheduleState) throws ReportException;

    /**
     * Returns whether the report is scheduled.
     *
     * @param pageKey the pages key
     * @return true when the page is only an schedule request
     * @throws ReportException
     */
    public boolean isScheduleReport(ReportCacheKey pageKey) throws ReportException
    {
        if( exists( pageKey ) )
        {
            return getEntry( pageKey ).isScheduledOrRunning();
        }
        else
        {
            throw new ReportException(
                    "[Cache] The report can not be found in the Cache. report " + pageKey.getReport(),
                    2010 );
        }
    }

    /**
     * Returns true if the cache entry has an error
     *
     * @param pageKey the pages key
     * @return true when the entry has an error
     * @throws ReportException
     */
    public boolean isFailedReport(ReportCacheKey pageKey) throws ReportException
    {
        CacheEntry entry = getEntry( pageKey );
        if( entry != null )
            return entry.hasError;

        throw new ReportException(
                "[Cache] The report can not be found in the Cache. report " + pageKey.getReport(),
                2010 );
    }

    /**
     * Returns the cause for the report failure or null if the report has not
     * failed.
     *
     * @param pageKey the report key
     * @return the cause of the failure or null of the report has not failed.
     * @throws ReportException if nothing can be loaded from the cache
     * @see #isFailedReport(ReportCacheKey)
     */
    public Throwable getFailureCause(ReportCacheKey pageKey) throws ReportException
    {
        if( isFailedReport( pageKey ) )
        {
            // The failure cause is read back as page 1 and deserialized. Classes resolve through
            // BaseUtils.classForName first and fall back to the stream's default resolution.
            byte[] data = getPageAndWait(pageKey, 1);
            try {
                ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data)) {
    
                    @Override
                    protected Class<?> resolveClass( ObjectStreamClass desc ) throws IOException, ClassNotFoundException
                    {
                        try
                        {
                            return BaseUtils.classForName( desc.getName() );
                        }
                        catch( ClassNotFoundException e )
                        {
                            return super.resolveClass( desc );
                        }
                    }
    
                };
                Throwable t = (Throwable) in.readObject();
                in.close();
                return t;
            } catch( IOException e ) {
                throw ReportExceptionFactory.createReportExceptionWithCause( e, ErrorCode.Cache_getFailureCause, pageKey.getReport() );
            } catch( ClassNotFoundException e ) {
                throw ReportExceptionFactory.createReportExceptionWithCause( e, ErrorCode.Cache_getFailureCause, pageKey.getReport() );
            }
        }
        return null;
    }

    /**
     * Releases the given entry.
     * @param entry The entry to release
     */
    abstract void releaseEntry(CacheEntry entry);

    /**
     * Returns the currently used cache type. External usage is possible.
     * Possible values:
     * TYPE_MEMORY
     * TYPE_DATABASE
     * TYPE_HARDDISK
     * TYPE_EXTERNAL_DATABASE
     *
     * @return the Cache Type as Integer
     */
    public int getType() {
        // init resets the mode to 0 when it falls back, so this matches the cache type actually
        // created.
        return ErrorPages.getMode();
    }

    @Deprecated
    public static boolean isTypeSchedulerCache() {
        // This always returns false.
        return false;
    }

    abstract boolean isValid();

    /**
     * Returns the size of all data of the entries held in memory.
     * @return the size in bytes
     */
    int getMemoryUsage()
    {
        int size = 0;
        // Keys are copied first. An entry removed in the meantime comes back null, and the outer
        // catch skips it.
        Object[] keys = cacheEntries.keySet().toArray();
        for( int i = 0; i < keys.length; i++ )
        {
            CacheEntry entry = cacheEntries.get( keys[i] );
            try
            {
                CacheData data = entry.getData();
                if( data != null )
                {
                    // the fonts are counted with negative indexes
                    for( int p = -data.getFontCount(); p <= data.getPageCount(); p++ )
                    {
                        try
                        {
                            size += data.getPage( p ).length;
                        }
                        catch( Throwable t )
                        {
                            // ignore
                        }
                    }
                }
            }
            catch( Throwable t )
            {
                // ignore
            }
        }
        return size;
    }

    public void resetCacheTimeout(ReportCacheKey key)
    {
        // getEntry may load the entry from the store before touching it.
        CacheEntry entry = getEntry(key);
        if (entry != null)
            entry.touchAccessTime();
    }

    /**
     * Get the creation time of the cache instance currently running
     * @return The creation time of this cache instance
     */
    long getCreationTime() {
        return creationTime;
    }

}
