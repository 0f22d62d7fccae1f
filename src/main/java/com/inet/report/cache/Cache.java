package com.inet.report.cache;

import com.inet.classloader.LoaderUtils;
import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.CacheRenderData;
import com.inet.report.Engine;
import com.inet.report.EngineBundle;
import com.inet.report.PropertiesChecker;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.ReportGenerator;
import com.inet.report.Utils;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationChangeListener;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.config.ConfigKey;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.util.ClearReportsUtils;
import com.inet.report.util.EngineUtils;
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
 * This class administrates reports for all input or viewer classes. The cache
 * is used by preview and drilldown application for viewing and export.
 */
public abstract class Cache {

    private final Hashtable<ReportCacheKey, CacheEntry> reportCacheKeyCacheEntryMap = new Hashtable<>();

    private final long cacheStartTime = System.currentTimeMillis();

    private static EngineFactory factory = new EngineFactoryImpl();
    private static final Random RANDOM = new Random();

    protected static Cache localCache;

    /**
     * The cache list
     */
    @SuppressWarnings("javadoc")// javadoc for internal
    private static volatile Cache   cache;

    //time out thread that will remove the cache entry after a time out
    @SuppressWarnings("javadoc")// javadoc for internal
    protected static Thread  timeOutThread;

    @SuppressWarnings("javadoc")// javadoc for internal
    static final PageAvailableListenerListe listeners = new PageAvailableListenerListe();
    @SuppressWarnings("javadoc")// javadoc for internal
    static Writer writer;

    @SuppressWarnings("javadoc")// javadoc for internal
    final static byte[] PAGE_NOT_IN_MEMORY = new byte[0];

    @SuppressWarnings("javadoc")// javadoc for internal
    protected static int     maxLoad = 0;

    @SuppressWarnings("javadoc")// javadoc for internal
    final static Object semaphore = new Object();

    /**
     * Cache type: the reports are held in memory.
     */
    public static final int TYPE_MEMORY = 0;

    /**
     * Cache type: the reports are stored in a database.
     */
    public static final int TYPE_DATABASE = 1;

    /**
     * Cache type: the reports are stored on the hard disk.
     */
    public static final int TYPE_HARDDISK = 2;

    /**
     * Cache type: the reports are stored in an external database.
     */
    public static final int TYPE_EXTERNAL_DATABASE = 3;

    static {
        // Any data source configuration change deletes every finished report in the current cache,
        // so later requests regenerate with the new settings. Reports still running are kept.
        DataSourceConfigurationManager.addDataSourceConfigurationListener( new DataSourceConfigurationChangeListener() {
            private void clear(){
                try {
                    Cache cache = Cache.cache;
                    if( cache != null ){
                        ReportCacheKey[] reports = cache.getReports();
                        for( ReportCacheKey key : reports ) {
                            if( cache.isFinished( key ) ) {
                                // A delete failure is only logged, and it ends this pass over the
                                // remaining keys.
                                cache.delete( key );
                            }
                        }
                    }
                } catch( ReportException e ) {
                    BaseUtils.printStackTrace( e );
                }
            }

            @Override
            public void removedDataSourceConfiguration( DataSourceConfiguration removedConfiguration ){
                clear();
            }

            @Override
            public void propertyChanged( DataSourceConfiguration configurationChanged, String key, String oldValue, String newValue ) {
                clear();
            }

            @Override
            public void addedDataSourceConfiguration( DataSourceConfiguration addedConfiguration ){
                clear();
            }
        } );
    }

    /**
     * Creates a cache object
     */
    protected Cache() {
        // nothing to do
    }

    /**
     * Returns the cache list for the current user. If there is no such cache
     * list, a new one will be created and linked as current cache list.
     *
     * @return the cache list object.
     */
    public static Cache getCache() {
        // Fast path without the lock. The lock is taken only when no cache exists yet, and the
        // null check is repeated inside it.
        Cache cache2 = cache;
        if( cache2 != null ) {
            return cache2;
        }
        synchronized( semaphore ) {
            CacheUtils.getCacheType();
            if( cache == null ) {
                init();
            }
            return cache;
        }
    }

    static void setCache(Cache cache){
        Cache.cache = cache;
    }

    /**
     * Init the cache by creating the Cache object based by parameters in the
     * preferences.
     */
    public static void init() {
        // In the designer no cache is created, so getCache returns null there.
        if( Utils.PROPERTIES.get( "application", "" ).equals( "i-net Designer" ) ) {
            return;
        }
        // Destroys a still existing previous cache
        Cache cache2 = cache;
        // The old cache is destroyed first, which stops the timeout thread and all writers before
        // the replacement is built.
        if( cache2 != null ) {
            cache2.destroy();
        }
        switch( CacheUtils.getCacheType() ) {
            case TYPE_DATABASE:
                cache = localCache = new DBCache();
                // Each storage type falls back to a MemoryCache when it cannot be used. The memory
                // type is also written back to the settings, so later calls to getCacheType match
                // the cache actually in use.
                if( !cache.isValid() ) {
                    if( BaseUtils.isInfo() ) {
                        BaseUtils.info( "[CACHE] initializing database cache failed. Using MemoryCache now." );
                    }
                    cache = localCache = new MemoryCache();
                    ClearReportsUtils.setCacheType( TYPE_MEMORY );
                }
                break;
            case TYPE_EXTERNAL_DATABASE:
                cache = localCache = new ExternalDBCache();
                if( !cache.isValid() ) {
                    if( BaseUtils.isInfo() ) {
                        BaseUtils.info( "[CACHE] initializing external database cache failed. Using MemoryCache now." );
                    }
                    cache = localCache = new MemoryCache();
                    ClearReportsUtils.setCacheType( TYPE_MEMORY );
                }
                break;
            case TYPE_HARDDISK:
                cache = localCache = new HDCache();
                if( !cache.isValid() ) {
                    if( BaseUtils.isInfo() ) {
                        BaseUtils.info( "[CACHE] initializing harddisk cache failed. Using MemoryCache now." );
                    }
                    cache = localCache = new MemoryCache();
                    ClearReportsUtils.setCacheType( TYPE_MEMORY );
                }
                break;
            case TYPE_MEMORY:
            default:
                cache = localCache = new MemoryCache();
                break;
        }
    }

    /**
     * Will destroy a Cache object immediately. After this method is launched
     * the user can no more access the cache but can still instantiate a new
     * cache using Cache.getCache().
     */
    public static void shutdown() {
        Cache cache2 = cache;
        if( cache2 != null ) {
            cache2.destroy();
        }
    }

    /**
     * Destroys this cache object and clears all cache fields.
     *
     * The timeoutThread is interrupted in this method if it exists.
     */
    private void destroy() {
        BaseUtils.stopThread( timeOutThread );
        Writer.interruptAllWriter();
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "all writer threads died" );
        }
        // The static fields are cleared, so the next getCache call builds a new cache through
        // init.
        cache = null;
        writer = null;
        timeOutThread = null;
        listeners.clear();
        reportCacheKeyCacheEntryMap.clear();
        Writer.BUFFER.clear();
    }

    /**
     * Sets the EngineFactory for this session. The factory will be used for creating new
     * reportEngine.
     *
     * @param factory the EngineFactory for this session.
     */
    public static void setEngineFactory( EngineFactory factory ) {
        if( factory == null ) {
            throw new IllegalArgumentException( "EngineFactory should not be null" );
        }
        Cache.factory = factory;
    }

    /**
     * Returns the current set EngineFactory. The ReportEngine factory is used for creating new
     * reports.
     *
     * @return the ReportEngineFactory for this session.
     */
    public static EngineFactory getEngineFactory() {
        return factory;
    }

    /**
     * Returns the PropertiesChecker that the report servlet and the listener use for all engines.
     *
     * @return the checker or null if none is set
     */
    public static PropertiesChecker getPropertiesChecker() {
        return Utils.propertiesChecker;
    }

    /**
     * Creates or gets the key given by the  Properties. The Properties
     * is exactly the same in view and viewer web application.
     * The method doesn't create a reportEngine on the key. Use createKey() for that.
     *
     * @param props Properties for the report query
     * @return Key to work with or null if the keyset has already existed
     * @throws ReportException id the cache fails to create a key
     */
    public ReportCacheKey getKey( Properties props ) throws ReportException {
        return getKey( props, null, null );
    }

    /**
     * Creates or gets the key given by the  Properties. The Properties
     * is exactly the same in view and viewer web application.
     * The method doesn't create a reportEngine on the key. Use createKey() for that.
     * <p>
     * The PropertiesChecker might be used to check the important properties of the
     * ReportEngine. The properties are data source name, login user name and role of the request
     * for security checks.
     * </p><p>
     * The request is currently only used by Notes data drivers to check
     * the database properties.
     * </p>
     * @param props Properties for the report query
     * @param checker the object that can be used to change or check the report properties. Can be <code>null</code>.
     * @param req the user request.
     * @return Key to work with or null if the keyset has already existed
     * @throws ReportException id the cache fails to create a key
     */
    public ReportCacheKey getKey( Properties props, PropertiesChecker checker, Object req ) throws ReportException {
        return getKey( props, checker, factory, req );
    }

    /**
     * Creates or gets the key given by the  Properties. The Properties
     * is exactly the same in view and viewer web application.
     * The method doesn't create a reportEngine on the key. Use createKey() for that.
     *
     * @param props Properties for the report query
     * @param checker the object that can be used to change or check the report properties. Can be <code>null</code>.
     * @param factory the factory for creating the reportEngine
     * @param req the user request.
     * @return Key
     * @throws ReportException id the cache fails to create a key
     */
    public abstract ReportCacheKey getKey( Properties props, PropertiesChecker checker, EngineFactory factory, Object req )
            throws ReportException;

    /**
     * Returns the stream of a page. This method blocks and waits if the page
     * is not currently in the cache.
     *
     * @param key  a valid report cache key object.
     * @param page the requested page 1 ... n, 0 the group tree.
     * @return the page as bytearray.
     * @throws PageOutOfRangeException if the page > reportEngine.getPageCount().
     * @throws KeyNotFoundException if the key is not exists or cannot be fund.
     * @throws ReportException if an error appeared in the report engine.
     */
    public final byte[] getPageAndWait( ReportCacheKey key, int page ) throws PageOutOfRangeException, KeyNotFoundException,
            ReportException {
        return getPageAndWait( key, page, 0 );
    }

    /**
     * Returns the stream of a page. This method blocks and waits if the page
     * is not currently in the cache.
     *
     * @param key  a valid report cache key object.
     * @param page the requested page 1 ... n, 0 the group tree.
     * @param maxWaitTime Maximal time in milliseconds to wait for the data.
     * 0: no time limit
     * @return the page as bytearray.
     * @throws PageOutOfRangeException if the page > reportEngine.getPageCount().
     * @throws KeyNotFoundException if the key is not exists or cannot be fund.
     * @throws ReportException if an error appeared in the report engine.
     */
    public abstract byte[] getPageAndWait( ReportCacheKey key, int page, int maxWaitTime ) throws PageOutOfRangeException,
            KeyNotFoundException, ReportException;

    /**
     * Returns the stream of the group tree. If the group tree was not cached it returns <code>null</code>.
     *
     * @param key  a valid report cache key object.
     * @param collapseLevel used to deliver the correct drilldown group tree.
     * @param collapseInterval used to deliver the correct drilldown group tree.
     * @return the group tree as byte array.
     * @throws KeyNotFoundException if the key was not found.
     * @throws ReportException if an error appeared in the report engine.
     */
    public final byte[] getGroupTreeAndWait( ReportCacheKey key, int collapseLevel, int collapseInterval )
            throws KeyNotFoundException, ReportException {
        return getGroupTreeAndWait( key, collapseLevel, collapseInterval, 0 );
    }

    /**
     * Returns the stream of the group tree. If the group tree was not cached it returns <code>null</code>.
     *
     * @param key  a valid report cache key object.
     * @param collapseLevel used to deliver the correct drilldown group tree.
     * @param collapseInterval used to deliver the correct drilldown group tree.
     * @param maxWaitTime Maximal time in milliseconds to wait for the data.
     * 0: no time limit
     * @return the group tree as byte array.
     * @throws KeyNotFoundException if the key was not found.
     * @throws ReportException if an error appeared in the report engine.
     */
    public byte[] getGroupTreeAndWait( ReportCacheKey key, int collapseLevel, int collapseInterval, int maxWaitTime )
            throws KeyNotFoundException, ReportException {
        byte[] pageAndWait = getPageAndWait( key, 0, maxWaitTime );
        if( pageAndWait == null ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "group tree is not in the cache." );
            }
        }
        return pageAndWait;
    }

    /**
     * Get the number of page in the report. If the report is not terminated, the method blocks
     * until the end of the report
     *
     * @param key  a valid report cache key object.
     * @return the number of pages.
     * @throws KeyNotFoundException if the key was not found.
     * @throws ReportException if an error appeared in the report engine.
     */
    public final int getPageCountAndWait( ReportCacheKey key ) throws KeyNotFoundException, ReportException {
        return getPageCountAndWait( key, 0 );
    }

    /**
     * Get the number of page in the report. If the report is not terminated, the method blocks
     * until the end of the report
     *
     * @param key  a valid report cache key object.
     * @param maxWaitTime Maximal time in milliseconds to wait for the data.
     * 0: no time limit
     * @return the number of pages.
     * @throws KeyNotFoundException if the key was not found.
     * @throws ReportException if an error appeared in the report engine.
     */
    public abstract int getPageCountAndWait( ReportCacheKey key, int maxWaitTime ) throws KeyNotFoundException,
            ReportException;

    /**
     * Get the size in byte of the complete report.If the report is not terminated, the method blocks until the end of the report.
     *
     * @param key  a valid report cache key object.
     * @return the total size of the page as bytearray.
     * @throws KeyNotFoundException if the key was not found.
     * @throws ReportException if an error appeared in the report engine.
     */
    public final int getTotalPageSizeAndWait( ReportCacheKey key ) throws KeyNotFoundException, ReportException {
        return getTotalPageSizeAndWait( key, 0 );
    }

    /**
     * Get the size in byte of the complete report. If the report is not terminated, the method blocks until the end of the report.
     *
     * @param key  a valid report cache key object.
     * @param maxWaitTime Maximal time in milliseconds to wait for the data.
     * 0: no time limit
     * @return the total size of the page as bytearray.
     * @throws KeyNotFoundException if the key is not exists or cannot be fund.
     * @throws ReportException if an error appeared in the report engine.
     */
    public abstract int getTotalPageSizeAndWait( ReportCacheKey key, int maxWaitTime ) throws KeyNotFoundException,
            ReportException;

    /**
     * Returns whether the maximum allowed number of loaded pages was exceeded. If yes, no more than
     * <code>getMaxPageCount(fallbackFormat)</code> pages should be delivered in detailed view/viewer for the given format.
     *
     * @param key  a valid report cache key object.
     * @return whether the maximum allowed number of loaded pages was exceeded.
     * @throws KeyNotFoundException if the key is not exists or cannot be fund.
     * @throws ReportException if an error appeared in the report engine.
     */
    public abstract boolean isPageLimitExceeded( ReportCacheKey key ) throws KeyNotFoundException, ReportException;

    /**
     * Locks the key. If a key is locked continously report generation
     * will not remove this key to give the user enough time for paging
     * through the page.
     *
     * @param key a valid key.
     * @throws KeyNotFoundException id the key is not exist
     * @throws ReportException if an error appeared in the report engine.
     */
    public abstract void lock( ReportCacheKey key ) throws KeyNotFoundException, ReportException;

    /**
     * Unlocks the key.
     *
     * @param key a valid key.
     * @throws KeyNotFoundException id the key is not exist
     * @throws ReportException if an error appeared in the report engine.
     */
    public abstract void unlock( ReportCacheKey key ) throws KeyNotFoundException, ReportException;


    /**
     * Adds the pages and the group tree of an existing Engine to the cache under the given key.
     *
     * @param engine a report engine
     * @param key    a valid key for the engine
     * @throws ReportException if the key already exists or an error appeared in the report engine.
     */
    public void addEngine( Engine engine, ReportCacheKey key ) throws ReportException {
        // An already cached key is rejected rather than overwritten.
        if( exists( key ) ) {
            throw ReportExceptionFactory.createReportException( ErrorCode.engExistsAlready );
        }

        try {
            EngineCachePagesList pagesList = new EngineCachePagesList( key );

            int count;
            try {
                count = engine.getPageCount();
            } catch( ReportException e ) {
                if( e.getErrorCode() != ErrorCode.EngineNotExecuted.getErrorCodeNumber() ) {
                    throw e;
                }
                // an engine that is not executed yet renders into the cache as its document output
                engine.setDocumentOutput( pagesList );
                engine.execute();
                return;
            }
            // Engine pages are numbered from 1 up to and including the page count.
            for( int i = 1; i <= count; i++ ) {
                pagesList.addPage( engine.getPageData( i ) );
            }
            byte[] gt = engine.getGroupTree();
            pagesList.setGroupTree( gt );
        } catch( Exception e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * Returns true if the key exists in the cache otherwise false.
     *
     * @param key the key to test.
     * @return true if the key exists,
     *         false otherwise (key not found or null).
     */
    public abstract boolean exists( ReportCacheKey key );

    /**
     * Creates a reportEngine from the Properties. The Properties are exactly the same you can
     * set with a com.inet.report.Engine object.
     *
     * @param props  Properties for the reports.
     * @throws ReportException if an error appeared in the report engine.
     * @see com.inet.report.Engine
     * @return the cache key for the reportEngine
     */
    public ReportCacheKey createKey( Properties props ) throws ReportException {
        return createKey( props, null, null );
    }

    /**
     * Creates a reportEngine from the Properties. The Properties are exactly the same you can
     * set with a com.inet.report.Engine object.
     * <p>
     * The PropertiesChecker might be used to check the important properties of the
     * ReportEngine. The properties are data source name, login user name and role of the request
     * for security checks.
     * </p><p>
     * The request is currently only used by Notes data drivers to check
     * the database properties.
     * </p>
     * @param props  Properties for the reports.
     * @param checker the object that can be used to change or check the report properties. Can be <code>null</code>.
     * @param req the user request.
     * @see com.inet.report.Engine
     * @return the cache key for the reportEngine
     * @throws ReportException if an error appeared in the report engine.
     */
    public ReportCacheKey createKey( Properties props, PropertiesChecker checker, Object req ) throws ReportException {
        return createKey( props, checker, factory, req );
    }

    /**
     * Creates a reportEngine from the Properties. The Properties are exactly the same you can
     * set with a com.inet.report.Engine object.
     *
     * @param props  Properties for the reports.
     * @param checker the object that can be used to change or check the report properties. Can be <code>null</code>.
     * @param factory the factory for creating the reportEngine
     * @param req the user request.
     * @see com.inet.report.Engine
     * @return the cache key for the reportEngine
     * @throws ReportException if an error appeared in the report engine.
     */
    public ReportCacheKey createKey( Properties props, PropertiesChecker checker, EngineFactory factory, Object req )
            throws ReportException {
        // check if a cache clear is requested:
        try {
            // Flushing first picks up a clear-on-request flag set elsewhere before it is read.
            Utils.PROPERTIES.flush();
        } catch( BackingStoreException e ) {
            //
        }
        boolean clearOnRequest = Boolean.valueOf( Utils.PROPERTIES
                .get( ConfigKey.CACHE_CLEAR_ON_REQUEST.getKey(), ConfigKey.CACHE_CLEAR_ON_REQUEST.getDefault() ) )
                .equals( Boolean.TRUE );
        // A pending clear deletes every cached report, including unfinished ones, and then resets
        // the flag to "false". This way the clear runs once per request of the flag.
        if( clearOnRequest ) {
            // flush cache:
            ReportCacheKey[] keys = getReports();
            if( keys != null ) {
                for( ReportCacheKey key : keys ) {
                    delete( key );
                }
            }
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "Clear cache on request executed." );
            }

            // clear preference setting:
            Utils.PROPERTIES.put( ConfigKey.CACHE_CLEAR_ON_REQUEST.getKey(), "false" );
            try {
                Utils.PROPERTIES.flush();
            } catch( BackingStoreException e ) {
                //
            }
        }

        // check properties:
        if( checker != null && props.get( "PropertyChecker" ) == null ) {
            try {
                checker.checkProperties( props, req );

                // mark that the properties checker has been executed
                props.put( "PropertyChecker", "PropertyChecker" );
            } catch( ReportException rex ) {
                // Checker ReportExceptions stop key creation. Any other throwable is logged
                // and also stops key creation.
                throw rex;
            } catch( Throwable t ) {
                if( BaseUtils.isWarning() ) {
                    BaseUtils.warning( "Could not execute checkProperties, reason:" );
                }
                BaseUtils.printStackTrace( t );
                throw ReportExceptionFactory.createReportExceptionWithCause( t );
            }
        }
        return factory.getKey( props );
    }

    /**
     * Delete the key from the cache.
     *
     * @param key a valid report cache key object.
     * @throws ReportException if an error appeared while deleting the key.
     */
    public abstract void delete( String key ) throws ReportException;

    /**
     * Delete the key from the cache.
     *
     * @param key a valid report cache key object.
     * @throws ReportException if an error appeared while deleting the key.
     */
    public abstract void delete( ReportCacheKey key ) throws ReportException;

    /**
     * Registers a PageAvailableListener. When the page is available the
     * listener is removed and the method pageAvailable of
     * PageAvailableListener is called for specific page.
     *
     * @param l a valid PageAvailableListener.
     * @return returns true if the page is already generated or the report is finished.
     * @throws ReportException if an error appeared in the report engine.
     */
    boolean addNotifyPageAvailable( PageAvailableListener l ) throws ReportException {
        if( !exists( l.getKey() ) ) {
            throw new KeyNotFoundException( l.getKey() );
        }

        // The check and the registration happen under the listeners lock. This keeps them as one
        // step against the notifiers, so a listener is registered only for data that is not yet
        // there.
        synchronized( listeners ) {
            CacheEntry engine = getCacheEntry( l.getKey() );
            if( engine != null ) {
                int page = l.getPage();
                // True means the caller must not wait: the page is already available, or the
                // report is finished and no more data will come.
                if( engine.isFinished() || engine.dataExist( page ) ) {
                    return true;
                }
                listeners.put( l );
                return false;
            }
        }
        // The entry vanished between exists() and the locked lookup.
        throw new KeyNotFoundException( l.getKey() );
    }

    /**
     * Asynchrone Erzeugung der JRA-Datei.
     */
    static class JraRunnable implements Runnable {

        private final ReportCacheKey key;
        private final Properties props;
        private final PropertiesChecker checker;
        private final Object req;
        private final EngineCachePagesList pages;

        private CacheRenderData crdJava;
        private ReportCacheKey keyJava;

        public JraRunnable( ReportCacheKey key, Properties props, PropertiesChecker checker, Object req, EngineCachePagesList pages ) {
            this.key = key;
            this.props = props;
            this.checker = checker;
            this.req = req;
            this.pages = pages;
        }

        @Override
        public void run() {
            try {
                // wait until the java export is finished and written to the store
                while( !cache.isFinishWrittenToStore( keyJava ) ) {
                    try {
                        Thread.sleep( 500 );
                    } catch( InterruptedException e ) {
                        BaseUtils.printStackTrace( e );
                    }
                    if( BaseUtils.isDebug() ) {
                        BaseUtils.debug( "JRA/JAR waiting for JAVA" );
                    }
                }
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                if( props.get( "export_fmt" ).equals( "jra" ) ) {
                    ArchiveFactory.store( baos, crdJava );
                } else {
                    ArchiveFactory.storeWithViewer( baos, crdJava );
                }
                try {
                    baos.flush();
                } catch( IOException e ) {
                    BaseUtils.printStackTrace( e );
                }
                // The java key is deleted only after the archive bytes are built from crdJava. The
                // archive then becomes the only page, and an empty group tree is set.
                Cache.getCache().delete( keyJava );// we don't need this any longer
                pages.addPage( baos.toByteArray() );
                pages.setGroupTree( new byte[0] );
            } catch( Throwable t ) {
                BaseUtils.printStackTrace( t );
                // Any failure, including an unchecked one, is serialized into the pages list as
                // error data. Readers then see a failed report instead of waiting forever.
                pages.setErrorData( IOFunctions.serialize( t ) );
            }
        }

        /**
         * Create key for java export.
         *
         * @throws ReportException if the key cannot be created
         */
        private void init() throws ReportException {
            // The request properties are cloned so the caller's set keeps its jar/jra format. The
            // copy asks for the java format and drops "file" and the empty-named entry.
            Properties props2 = (Properties)props.clone();
            props2.put( "export_fmt", "java" );
            props2.remove( "file" );
            props2.remove( "" );
            // A random id makes the derived properties differ on every call, so getKey gives each
            // archive request its own java key. A cached java result from another request is never
            // reused.
            props2.put( "jra_java_id", String.valueOf( RANDOM.nextLong() ) ); // make each request unique
            crdJava = new CacheRenderData( props2, checker, req );
            keyJava = Cache.getCache().getKey( props2 );
        }
    }
    @SuppressWarnings("javadoc")// javadoc for internal
    final void startJRA(ReportCacheKey key, Properties props, PropertiesChecker checker, Object req ) {
       final EngineCachePagesList pages = new EngineCachePagesList( key );
       JraRunnable jr = new JraRunnable( key, props, checker, req, pages);
       try {
            jr.init();
            new Thread( jr, "jra engine" ).start();
        } catch( Throwable t ) {
            BaseUtils.printStackTrace( t );
            pages.setErrorData( IOFunctions.serialize( t ) );
        }
    }

    /**
     * registiert und starte den Thread für die Engine.
     *
     * @param key der key
     * @param props Property Liste
     * @param checker the object that can be used to change or check the report properties. Can be <code>null</code>.
     * @param factory the factory for creating the engine
     * @param req Request
     * @return die Cachedaten
     * @throws ReportException Fehler beim Erzeugen oder Ausführen der Engine.
     */
    final CacheEntry startEngine( ReportCacheKey key, Properties props, PropertiesChecker checker, EngineFactory factory, Object req )
            throws ReportException {
        //by JRA/JAR - no engine execution here
        final boolean isJRA = props.containsKey( "export_fmt" ) && (props.get( "export_fmt" ).equals( "jar" ) || props.get( "export_fmt" ).equals( "jra" ));
        // For jar/jra this returns null and no CacheEntry is produced here. The archive pages are
        // filled later by the JraRunnable thread, or with error data if its init fails.
        if( isJRA ){
            startJRA( key, props, checker, req );
            return null;
        }
        if( BaseUtils.isInfo() ) {
            BaseUtils.info( "### startEngine req" + req );
        }
        if( BaseUtils.isInfo() ) {
            BaseUtils.info( "### PropertiesChecker " + checker );
        }
        // The format stored in the key overrides whatever export_fmt the caller passed.
        props.put( "export_fmt", key.getFormat() );
        ReportGenerator generator;
        String report = props.getProperty( "report" );
        String reports = props.getProperty( "reports" );
        // "reports" is used only when "report" is absent. It is a ";"-separated list; for example
        // "a.rpt;b.rpt" creates two engines. Each engine gets its own property copy and finds the
        // shared bundle under the EngineBundle.class entry.
        if( report == null && reports != null ) {
            generator = new EngineBundle( key.getFormat() );
            String[] reportList = reports.split( ";" );
            for( String report2 : reportList ) {
                Properties clonedProps = (Properties)props.clone();
                clonedProps.put( "report", report2 );
                clonedProps.put( EngineBundle.class, generator );
                EngineUtils.createEngine( clonedProps, checker, factory, req );
            }
            Utils.setReportParams( generator, props );
        } else {
            generator = EngineUtils.createEngine( props, checker, factory, req );
        }

        EngineCachePagesList pages = new EngineCachePagesList( key );
        CacheEntry cacheEntry = pages.getCacheEntry();
        try {
            generator.setCachedPages( pages );
            cacheEntry.setEngine( generator );
            generator.execute();
            return cacheEntry;
        } catch( Throwable t ) {
            // If the generator fails to start, the entry is removed again so the key does not stay
            // in the map with no running engine.
            removeCacheEntry( cacheEntry );
            throw ReportExceptionFactory.createReportExceptionWithCause( t );
        }
    }

    /**
     * Liefert ob der Engine den key ferig erzeugt hat
     *
     * @param key the Cache key
     * @return <code>true</code> if the Engine has finished.
     * @throws ReportException if an error appeared in the report engine.
     */
    public boolean isFinished( ReportCacheKey key ) throws ReportException {
        // A missing entry counts as finished here, so callers such as the data-source listener
        // treat an unknown key as done. keyFinished below returns false for the same case.
        CacheEntry engine = getCacheEntry( key );
        if( engine == null ) {
            return true;
        }
        return engine.isFinished();
    }

    /**
     * Liefert ob der Engine den key ferig erzeugt hat
     *
     * @param key the Cache key
     * @return <code>true</code> if the Engine has finished.
     */
    boolean keyFinished( ReportCacheKey key ) {
        CacheEntry engine = getCacheEntry( key );
        // Unlike isFinished, an unknown key counts as not finished here.
        if( engine == null ) {
            return false;
        }
        return engine.isFinished();
    }

    //total size of the pages written for the key

    int keyPagesSize( ReportCacheKey key ) {
        CacheEntry engine = getCacheEntry( key );
        if( engine == null ) {
            return 0;
        }
        return engine.pagesSize;
    }

    int keyRenderedPages( ReportCacheKey key ) {
        CacheEntry engine = getCacheEntry( key );
        if( engine == null ) {
            // -1 tells an unknown key apart from an entry that has rendered zero pages.
            return -1;
        }
        return engine.renderedPages;
    }

    //Liefert das Cache-Entry für den key oder null, wenn es dieses nicht gibt

    CacheEntry getCacheEntry( ReportCacheKey key ) {
        CacheEntry cacheEntry = reportCacheKeyCacheEntryMap.get( key );
        // On a map miss, the entry is restored through the writer when one exists and is put back
        // into the map. Restore errors are only logged at debug level, and null is returned.
        if( cacheEntry == null && writer != null ) {
            // Try to restore the cache entry. Needed if the page is requested
            // some time after report generation (e.g. after server restart)
            try {
                cacheEntry = writer.restoreCacheEntry( key );
                if( cacheEntry != null ) {
                    setCacheEntry( key, cacheEntry );
                }
            } catch( ReportException e ) {
                if( BaseUtils.isDebug() ) {
                   BaseUtils.debug( e );
                }
            }
        }
        return cacheEntry;
    }

    //fügt den CacheEntry zum key hinzu

    void setCacheEntry( ReportCacheKey key, CacheEntry engine ) {
        reportCacheKeyCacheEntryMap.put( key, engine );
    }

    // Checks whether the cache entry is in the RAM cache

    public boolean containsInRAM( ReportCacheKey key ) {
        CacheEntry entry = reportCacheKeyCacheEntryMap.get( key );
        // An entry whose pages were reclaimed by the garbage collector does not count as held in
        // RAM.
        if( entry == null || entry.getPageData() == null ) {
            return false;
        } else {
            return true;
        }
    }

    // Fals sich das key im Ram befindet wird das Cache-Entry geliefert.

    CacheEntry getCacheEntryFromRam( ReportCacheKey key ) {
        return reportCacheKeyCacheEntryMap.get( key );
    }

    /**
     * Returns the memory usage in bytes.
     *
     * @param key the requested key for memory usage.
     * @return memory usage in bytes.
     */
    public int getMemoryUsage( ReportCacheKey key ) {
        CacheEntry engine = reportCacheKeyCacheEntryMap.get( key );
        int memory = 0;
        try { // catch exception if data finishes in the meantime
            // For an unknown key the entry is null. The resulting exception is caught and 0 is
            // returned.
            CachePagesList pagesList = engine.getPageData();
            if( pagesList != null ) {
                int fontCount = pagesList.getFontCount();
                // Negative indices hold fonts, index 0 the group tree, and positive indices the
                // pages. For example, fontCount 2 and pageCount 3 sum the entries -2..3, which is
                // six arrays.
                for( int i = -fontCount; i <= pagesList.getPageCount(); i++ ) {
                    try { // catch exception if data finishes in the meantime
                        memory += pagesList.elementAt( i ).length;
                    } catch( Throwable th ) {
                        // catch exception if data finishes in the meantime
                    }
                }
            }
        } catch( Throwable th ) {
            // catch exception if data finishes in the meantime
        }
        return memory;
    }

    /**
     * Returns the size in bytes of the data the cache keeps in files for the key. The memory and database caches keep
     * no files.
     *
     * @param key the requested key
     * @return the size in bytes
     */
    public long getSwapSize( ReportCacheKey key ) {
        return 0;
    }

    /**
     * Returns the size in bytes of the data the cache keeps in files for all its reports.
     *
     * @return the size in bytes
     */
    public long getSwapSize() {
        long size = 0;
        for( ReportCacheKey key : reportCacheKeyCacheEntryMap.keySet().toArray( new ReportCacheKey[0] ) ) {
            size += getSwapSize( key );
        }
        return size;
    }

    /**
     * Return all keys that are currently in the cache list.
     * @return keys of all cached reports as array or empty array.
     * @throws ReportException if an error appeared in the report engine.
     */
    public abstract ReportCacheKey[] getReports() throws ReportException;

    /**
     * Entfernt den Eintrag im Buffer!
     * Ein wartender Listener wird benachrichtigt.
     *
     * @param key der zu entfernende Key
     */
    void removeCacheEntry( ReportCacheKey key) {
        if( key == null ) {
            return;
        }
        // Only the listener waiting for page 0 is taken from the list and woken. The entry stays
        // in the map for at least one more second after that wake-up, so the woken thread can
        // still find it before it is removed.
        PageAvailableListener cacheEntry = listeners.remove( key, 0 );
        if( cacheEntry != null ) {
            cacheEntry.pageAvailable();
            try {
                Thread.sleep( 1000 );
            } catch( InterruptedException e ) {
                // Just wait
            }
        }
        reportCacheKeyCacheEntryMap.remove( key );
    }

    /**
     * Liefert eine Enumeration der momentanen Keys.
     *
     * @return Enumeration des ReportCacheKey-Array
     */
    Iterator<ReportCacheKey> enumKeys() {
        // Returns a copy of the keys, so the caller can iterate while entries are added or
        // removed.
        return Arrays.asList( reportCacheKeyCacheEntryMap.keySet().toArray( new ReportCacheKey[reportCacheKeyCacheEntryMap.size()] ) )
                .iterator();
    }

    /**
     * Liefert eine Enumeration der momentanen CacheEntry.
     *
     * @return Enumeration des CacheEntry-Args
     */
    Iterator<CacheEntry> enumValues() {
        // Returns a copy of the entries, so the caller can iterate while the map changes.
        return Arrays.asList( reportCacheKeyCacheEntryMap.values().toArray( new CacheEntry[reportCacheKeyCacheEntryMap.size()] ) )
                .iterator();
    }

    void removeCacheEntry( CacheEntry data ) {
        // The state is set before the identity check, so the caller's entry is marked DELETED even
        // when it is no longer the one in the map. Because DELETED counts as finished, this also
        // drops its engine.
        data.setState( CacheEntry.DELETED );
        // The entry is removed only if the key still maps to this exact instance. A newer entry
        // stored under the same key is left alone. getCacheEntry may first restore the entry
        // through the writer.
        if( getCacheEntry( data.getKey() ) == data ) {
            removeCacheEntry( data.getKey() );
        }
    }

    /**
     * Defines if the key exists and is successfully stored in the cache.
     * If {@link Cache} is created without an extra storage, e.g. as
     * {@link MemoryCache}, the method returns the same result as {@link #isFinished(ReportCacheKey)}.
     *
     * @param key the Cache key,
     * @return <code>true</code> if successfully stored in the cache.
     * @throws KeyNotFoundException if the key was not found.
     * @throws ReportException if an error appeared in the report engine.
     */
    public boolean isFinishWrittenToStore( ReportCacheKey key ) throws ReportException, KeyNotFoundException {
        // Without a writer there is no separate store, so "finished" is the same as "written".
        if( writer == null ) {
            return isFinished( key );
        }
        CacheEntry engine = getCacheEntry( key );

        if( engine == null ) {
            throw new KeyNotFoundException( key );
        }
        if( !engine.isFinished() ) {
            return false;
        }

        // Must return false until the Writer runnable sets the boolean expression
        // to true. This is done after the report is successfully stored in the cache.
        // Returning true on an error message avoids infinite waiting loops if the
        // report is failed.
        return engine.isFinishWrittenToStore || engine.containsErrorMsg;
    }

    /**
     * Checks whether the report is failed and the error data is stored in the cache.
     * It returns <code>true</code> even if the error data is not yet written to the
     * storage, contrary to {@link #isFinishWrittenToStore(ReportCacheKey)}.
     *
     * @param key the Cache key,
     * @return <code>true</code> if the report failed to complete and the error data is
     * stored in the cache.
     * @throws ReportException if an error appeared in the report engine.
     */
    public boolean isFailedReport( ReportCacheKey key ) throws ReportException {
        CacheEntry engine = getCacheEntry( key );
        if( engine != null ) {
            return engine.containsErrorMsg;
        } else {
            throw ReportExceptionFactory.createReportException( ErrorCode.reportNotFoundInCache, key.getReport() );
        }
    }

    /**
     * Gets the throwable object of a failed report. This avoids using of
     * {@link #getPageAndWait(ReportCacheKey, int, int) getPageAndWait(key, 1)}
     * and thinking of the special handling of failed reports.
     *
     * @param key the Cache key,
     * @return <code>null</code> if the report is not in failed state; a throwable object otherwise.
     * @throws ReportException if an error appeared in the report engine.
     */
    public Throwable getFailureCause( ReportCacheKey key ) throws ReportException {
        if( isFailedReport( key ) ) {
            // A failed report keeps its serialized Throwable as page 1.
            byte[] errorData = getPageAndWait( key, 1 );

            // We use a ObjectInputStream class, because the object might be serialized by the ObjectOutputStream class
            // and some resources (e.g. DataSourceNotFoundException) might not be loadable by the current classloader.
            try {
                // resolveClass tries the LoaderUtils class lookup first and falls back to the
                // default resolution only when that lookup throws ClassNotFoundException.
                ObjectInputStream in = new ObjectInputStream( new ByteArrayInputStream( errorData ) ) {
                    @Override
                    protected Class<?> resolveClass( ObjectStreamClass desc ) throws IOException, ClassNotFoundException {
                        try {
                            return LoaderUtils.classForName( desc.getName() );
                        } catch( ClassNotFoundException notFound ) {
                            return super.resolveClass( desc );
                        }
                    }
                };
                Throwable th = (Throwable)in.readObject();
                in.close();
                return th;
            } catch( IOException ex ) {
                throw ReportExceptionFactory.createReportExceptionWithCause( ex, ErrorCode.Cache_getFailureCause, key.getReport() );
            } catch( ClassNotFoundException ex ) {
                throw ReportExceptionFactory.createReportExceptionWithCause( ex, ErrorCode.Cache_getFailureCause, key.getReport() );
            }
        }
        return null;
    }

    /**
     * Returns the type of the cache. A valid type is one of the
     * constants:
     * <code>TYPE_MEMORY</code><code>TYPE_DATABASE</code><code>TYPE_HARDDISK</code><code>TYPE_EXTERNAL_DATABASE</code>
     *
     * @return the type of the cache.
     */
    public int getType() {
        return CacheUtils.getCacheType();
    }

    /**
     * Returns true if the cache is used. A cache solution could not be used if problems at the initalization are found.
     *
     * @return true if the cache is used, false otherwise.
     */
    boolean isValid() {
        // The base class reports itself as not usable. init keeps a storage-backed cache only if
        // its own isValid returns true.
        return false;
    }

    /**
     * Returns the memory usage in bytes.
     *
     * @return memory usage in bytes.
     */
    public int getMemoryUsage() {
        int memory = 0;
        ReportCacheKey[] keys = reportCacheKeyCacheEntryMap.keySet().toArray( new ReportCacheKey[]{} );
        for( int i = 0; i < keys.length; i++ ) {
            memory += getMemoryUsage( keys[i] );
        }
        return memory;
    }

    /**
     * Resetet the cache time out of the key.
     *
     * @param key a valid Report cache key object.
     */
    public void resetCacheTimeout( ReportCacheKey key ) {
        CacheEntry entry = getCacheEntry( key );
        if( entry != null ) {
            entry.updateAccessTime();
        }
    }

    /**
     * Gets the absolute time the cache was started in milliseconds.
     *
     * @return the absolute time the system was started in milliseconds
     */
    long getCacheStartTime() {
        return cacheStartTime;
    }
}
