package com.inet.report.cache;

import com.inet.report.BaseUtils;
import com.inet.report.CacheRenderData;
import com.inet.report.ColumnNames;
import com.inet.report.Engine;
import com.inet.report.EngineReportExceptionFactory;
import com.inet.report.GroupTreeValidator;
import com.inet.report.PropertiesChecker;
import com.inet.report.ReportConfig;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptions;
import com.inet.viewer.archive.ArchiveFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Random;
import java.util.prefs.BackingStoreException;

/**
 * This is the implementation of the report cache. By default the cache is located in the heap memory. The cache can be switched to a
 * HD cache or a database cache.
 */
public abstract class Cache {

    /**
     * The cache entries, associated with each key.
     */
    final private Hashtable<ReportCacheKey, CacheEntry> entries = new Hashtable<ReportCacheKey, CacheEntry>();

    private static EngineFactory engineFactory = new EngineFactoryImpl();

    private static final Random random = new Random();

    protected static Cache cache;
    private static volatile Cache instance;
    protected static Thread writerThread;

    static final RequestQueue queueLock = new RequestQueue();

    static CacheWriter2 store; // cache writer

    static final byte[] EMPTY_BYTES = new byte[0];
    protected static int maxActiveCount = 0;

    /** This is used to synchronize the creation/initialization of the instance */
    static final Object INSTANCE_LOCK = new Object();

    /** cache in the memory */
    public static final int TYPE_MEMORY = 0;
    /** cache in the internal database */
    public static final int TYPE_DATABASE = 1;
    /** cache on the HD */
    public static final int TYPE_HARDDISK = 2;
    /** cache on an external database */
    public static final int TYPE_EXTERNAL_DATABASE = 3;

    /**
     * Return the cache instance according to the cache settings in the report config. This method is Thread save and will load the
     * cache just once, according to the definition in the configuration.
     *
     * @return the cache
     */
    public static Cache getCache() {
        ReportConfig.ensureInitialized();
        // Read the field once into a local so the fast path touches the static only once; a second
        // read could see a different value if shutdown() runs in between and sets it to null.
        Cache c = instance;	// optimize for best performance
        if( c == null ) {
            // first creation should be locked
            synchronized( INSTANCE_LOCK ) {
                // Check again under the lock: another thread may have finished init() between the
                // unlocked null check and entering the block, and a second init() would reset that
                // fresh instance.
                if( instance == null ) {
                    init();
                }
                // This can still be null after init(): init() returns early without creating an
                // instance when the configured application is "i-net DesignerXML", so callers of
                // getCache() must allow for null.
                c = instance; // use the dirty value
            }
        }
        return c;
    }

    /**
     * Calculate the cache type from the reports config and initialize the this Object.
     */
    public static void init() {
        ReportConfig.ensureInitialized();
        // For this application value no cache is built at all and "instance" keeps its previous
        // value, which may be null.
        if( ReportConfig.preferences.get( "application", "" ).equals( "i-net DesignerXML" ) ) {
            return;
        }
        // Re-initialising stops the writer thread and the cache writers and clears every entry of
        // the old instance before the new one is created.
        if( instance != null ) {
            instance.reset();
        }
        switch( CacheConfig.getCacheType() ) {
        case TYPE_DATABASE:
            // Both fields are set: "cache" holds the storage implementation, while "instance" may
            // later be replaced by a cluster or scheduler wrapper around it.
            instance = cache = new DatabaseCache();
            // A writer that is not idle right after construction is treated as a failed start; the
            // cache falls back to memory and the stored type is changed so getType() reports
            // TYPE_MEMORY.
            if( !instance.isWriterIdle() ) {
                if( BaseUtils.isInfo() ) {
                    BaseUtils.info( (Object)"[CACHE] initializing database cache failed. Using MemoryCache now." );
                }
                instance = cache = new MemoryCache();
                CacheConfig.setCacheType( TYPE_MEMORY );
            }
            break;
        case TYPE_HARDDISK:
            instance = cache = new HDCache();
            if( !instance.isWriterIdle() ) {
                if( BaseUtils.isInfo() ) {
                    BaseUtils.info( (Object)"[CACHE] initializing harddisk cache failed. Using MemoryCache now." );
                }
                instance = cache = new MemoryCache();
                CacheConfig.setCacheType( TYPE_MEMORY );
            }
            break;
        case TYPE_EXTERNAL_DATABASE:
            instance = cache = new ExternalDBCache();
            if( !instance.isWriterIdle() ) {
                if( BaseUtils.isInfo() ) {
                    BaseUtils.info( (Object)"[CACHE] initializing external database cache failed. Using MemoryCache now." );
                }
                instance = cache = new MemoryCache();
                CacheConfig.setCacheType( TYPE_MEMORY );
            }
            break;
        default:
            instance = cache = new MemoryCache();
            break;
        }
        // The cluster cache replaces only "instance"; "cache" keeps the underlying storage
        // implementation. If construction throws, the error is logged and the plain cache stays in
        // use.
        if( ColumnNames.isClusterEnabled() && ColumnNames.isClusterActive() ) {
            // If we are in a cluster => use the ClusterCache.
            try {
                instance = new ClusterCache();
            } catch( Exception e ) {
                BaseUtils.printStackTrace( e );
            }
        }
        // The wrapping happens last, so when both cluster and scheduler are enabled the scheduler
        // cache wraps the cluster cache.
        if(ColumnNames.isSchedulerEnabled()) {
            // The scheduler wraps the cache
            instance = new SchedulerCache(instance);
        }
    }

    /**
     * destroy/release all object
     */
    public static void shutdown() {
        Cache c = instance;
        if( c != null ) {
            c.reset();
        }
        // The instanceof test also covers the null case, because instanceof is false for null.
        if( c instanceof ClusterCache ) {
            ((ClusterCache)c).stopCluster();
        }
        // This runs even when no instance exists.
        CacheEntry.releaseAll();
    }

    /**
     * Release all data
     */
    private void reset() {
        // The writer thread is interrupted and then joined, so the entries below are cleared only
        // after it has stopped. join() blocks for as long as the thread ignores the interrupt.
        Thread wt = writerThread;
        if( wt != null ) {
            wt.interrupt();
            try {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( (Object)"wait until timeout Thread dies" );
                }
                wt.join();
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( (Object)"timeout Thread ended" );
                }
            } catch( InterruptedException ie ) {
                BaseUtils.printStackTrace( ie );
            }
        }
        // The writers are shut down before the store, the queue and the buffer are cleared, so no
        // writer is still working on data that is being discarded.
        CacheWriter2.shutdownWriters();
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( (Object)"all writer threads died" );
        }
        // Clearing the singleton here makes the next getCache() build a new instance. Note that
        // "cache" itself is left unchanged.
        instance = null;
        store = null;
        writerThread = null;
        queueLock.clear();
        entries.clear();
        CacheWriter2.buffer.clear();
    }

    /**
     * Define the {@link EngineFactory} object to use the cache with
     *
     * @param engineFactory {@link EngineFactory} object
     */
    public static void setEngineFactory(EngineFactory engineFactory) {
        // A null factory is rejected because createKey() and startEngine() call it without
        // checking for null.
        if( engineFactory == null ) {
            throw new IllegalArgumentException( "EngineFactory should not be null" );
        }
        Cache.engineFactory = engineFactory;
    }

    /**
     * @return The currently defined EngineFactory, if any
     */
    public static EngineFactory getEngineFactory() {
        return engineFactory;
    }

    /**
     * Calculate a key depending on the properties.
     *
     * @param p The properties
     * @return The key
     * @throws ReportException
     */
    public ReportCacheKey getKey(Properties p) throws ReportException {
        return getKey( p, null, null );
    }

    /**
     * Calculate a key depending on the properties. This method executes the
     * checkProperties() and calls than {@link #createKey(Properties)} method.
     * This method will used by the HTML buttons and the initializer, so
     * checkProperties() will be called from one good place<br>
     * <br>
     * <B><big>Caution: </big></B><br>
     * The implementations must perform a Form Token Check
     *
     * @param properties The properties of the Report Engine
     * @param checker the properties checker or <code>null</code>
     * @param session the session of the request
     * @return The key
     * @throws ReportException If The PropertieChecker failed for example
     */
    public abstract ReportCacheKey getKey(Properties properties, PropertiesChecker checker, Object session) throws ReportException;

    /**
     * Retrieve the page from the cache. If the <code>pageNo</code> is not stored by the cache, return a null. If the report is running,
     * block up to Engine.MAX_WAIT_FOR_STORE milliseconds until either the pageNoth page is created, or the report is finished, which
     * implies that there are less than <code>pageNo</code> created yet.
     *
     * @param key The key of the report cache entry
     * @param pageNo the Index of the page, which is to be retrieved, stating from 1.
     * @return the render result of the page
     * @throws PageOutOfRangeException if <code>pageNo</code> is out of range
     * @throws KeyNotFoundException if the key is not in the cache
     * @throws ReportException Occur an unknown exception
     */
    public final byte[] getPageAndWait(ReportCacheKey key, int pageNo) throws PageOutOfRangeException, KeyNotFoundException, ReportException {
        return getPageAndWait( key, pageNo, 0 );
    }

    /**
     * Retrieve the page from the cache. If the <code>pageNo</code> is not stored by the cache, return a null. If the report is running,
     * block up to Engine.MAX_WAIT_FOR_STORE milliseconds until either the pageNoth page is created, or the report is finished, which
     * implies that there are less than <code>pageNo</code> created yet.
     *
     * @param key The key of the report cache entry
     * @param pageNo the Index of the page, which is to be retrieved, stating from 1.
     * @param requestProps defines the request properties, which are used by the cache e.g. WEBENT_USER_HEADER
     * @return the render result of the page
     * @throws PageOutOfRangeException if <code>pageNo</code> is out of range
     * @throws KeyNotFoundException if the key is not in the cache
     * @throws ReportException Occur an unknown exception
     */
    public abstract byte[] getPageAndWait(ReportCacheKey key, int pageNo, int requestProps) throws PageOutOfRangeException, KeyNotFoundException, ReportException;

    /**
     * Retrieve the group tree from the cache.
     * If the report is running, block up to Engine.MAX_WAIT_FOR_STORE milliseconds until either the group tree is created, or the report
     * is finished.
     *
     * @param key The key of the report cache entry
     * @param top the highest level to retrieve in this call
     * @param bottom the lowest level to retrieve in this call
     * @return the render result of the groups not retrieved beforeT
     * @see com.inet.report.GroupState
     * @throws KeyNotFoundException if the key is not in the cache
     * @throws ReportException Occur an unknown ReportException
     */
    public final byte[] getGroupTreeAndWait(ReportCacheKey key, int top, int bottom) throws KeyNotFoundException, ReportException {
        return getGroupTreeAndWait(key,top, bottom,0);
    }

    /**
     * Retrieve the page from the cache. If the <code>pageNo</code> is not stored by the cache, return a null. If the report is running,
     * block up to Engine.MAX_WAIT_FOR_STORE milliseconds until either the pageNoth page is created, or the report is finished, which
     * implies that there are less than <code>pageNo</code> created yet.
     *
     * @param key The key of the report cache entry
     * @param top the highest level to retrieve in this call
     * @param bottom the lowest level to retrieve in this call
     * @param requestProps defines the request properties, which are used by the cache e.g. WEBENT_USER_HEADER
     * @return the render result of the groups not retrieved beforeT
     * @see com.inet.report.GroupState
     * @throws KeyNotFoundException if the key is not in the cache
     * @throws ReportException Occur an unknown ReportException
     */
    public byte[] getGroupTreeAndWait(ReportCacheKey key, int top, int bottom, int requestProps) throws KeyNotFoundException, ReportException {
        // Page number 0 is used for the group tree rather than a report page; a null result is
        // logged and still passed on to GroupTreeValidator.
        byte[] groupTreeUpdate = getPageAndWait( key, 0, requestProps );
        if (groupTreeUpdate == null && BaseUtils.isDebug()) {
            BaseUtils.debug((Object)"group tree is not in the cache.");
        }
        return GroupTreeValidator.getLevels(groupTreeUpdate, top, bottom);
    }

    /**
     * This method blocks the request as getPageAndWait until the first page is generated and returns the page count.
     *
     * @param key The key of the report cache entry
     * @return the current page count of the report
     * @throws KeyNotFoundException if the key is not in the cache
     * @throws ReportException Occur an unknown exception
     */
    public final int getPageCountAndWait(ReportCacheKey key) throws KeyNotFoundException, ReportException {
        return getPageCountAndWait( key, 0 );
    }

    /**
     * This method blocks the request as getPageAndWait until the first page is generated and returns the page count.
     *
     * @param key The key of the report cache entry
     * @param requestProps defines the request properties, which are used by the cache e.g. WEBENT_USER_HEADER
     * @return the current page count of the report
     * @throws KeyNotFoundException if the key is not in the cache
     * @throws ReportException Occur an unknown exception
     */
    public abstract int getPageCountAndWait(ReportCacheKey key, int requestProps) throws KeyNotFoundException, ReportException;

    /**
     * This method blocks this request (like {@link #getPageAndWait}) until the first page is generated.
     *
     * @param key The key of the report cache entry
     * @return the current total size of the report
     * @throws KeyNotFoundException if the key is not in the cache
     * @throws ReportException Occur an unknown exception
     */
    public final int getTotalPageSizeAndWait(ReportCacheKey key) throws KeyNotFoundException, ReportException {
        return getTotalPageSizeAndWait( key, 0 );
    }

    /**
     * This method blocks this request (like {@link #getPageAndWait}) until the first page is generated.
     *
     * @param key The key of the report cache entry
     * @param requestProps defines the request properties, which are used by the cache e.g. WEBENT_USER_HEADER
     * @return the current total size of the report
     * @throws KeyNotFoundException if the key is not in the cache
     * @throws ReportException Occur an unknown exception
     */
    public abstract int getTotalPageSizeAndWait(ReportCacheKey key, int requestProps) throws KeyNotFoundException, ReportException;

    /**
     * Locks the cache entry so that Engine.setPageData() of slow Engines is synchronized. Blocks until the entry is unlocked.
     *
     * @param key The key of the report cache entry
     */
    public abstract void lock(ReportCacheKey key) throws KeyNotFoundException, ReportException;

    /**
     * Unlocks the cache entry so that blocking Engine.setPageData() calls can continue.
     *
     * @param key The key of the report cache entry
     */
    public abstract void unlock(ReportCacheKey key) throws KeyNotFoundException, ReportException;

    /**
     * explicitly add an engine to the cache, making sure we use the engines key to address stored results
     *
     * @param engine the engine
     * @param key The key of the report cache entry
     */
    public void addEngine(Engine engine, ReportCacheKey key) throws ReportException {
        // A key may be filled only once; an existing entry is reported as an error instead of
        // being overwritten.
        if ( exists( key ) ) {
            throw EngineReportExceptionFactory.createReportException( engine, "engExistsAlready" );
        } else {
            try {
                PageWriter pageWriter = new PageWriter( key );
                int pageCount = engine.getPageCount();
                // Pages are numbered from 1 to getPageCount() inclusive, the same numbering used
                // by getPageAndWait.
                for (int i = 1; i <= pageCount; i++) {
                    pageWriter.addPage( engine.getPageData( i ) );
                }
                // The group tree is written after all pages.
                pageWriter.setGroupTree( engine.getGroupTree() );
            } catch (Exception e) {
                // Any failure, including one from the engine, is wrapped into a ReportException
                // with code 2002 that keeps only the message; the original stack trace is lost.
                throw new ReportException(e.getMessage(), 2002);
            }
        }
    }

    /**
     * Retrieve the page from the cache. If the <code>pageNo</code> is not stored by the cache, return a null. If the report is running,
     * this method will not block until the page is generated. This means it will return null if the page is not yet generated.
     *
     * If a timeout occurs another user uses <code>pageNo</code> of the renderer until finished another null will returned!
     *
     * @param key The key of the report cache entry
     * @param pageNo the Index of the page, which is to be retrieved, stating from 1.
     * @return the render result of the page
     * @throws PageOutOfRangeException if <code>pageNo</code> is out of range
     * @throws KeyNotFoundException if the key is not in the cache
     * @throws ReportException Occur an unknown exception
     */
    abstract byte[] getPageBytes(ReportCacheKey key, int pageNo) throws PageOutOfRangeException, KeyNotFoundException, ReportException;

    /**
     * How many reports are currently created?
     *
     * @param includeSchedule whether the scheduled reports are added
     * @return a number of reports currently live in the cache
     */
    protected int countActiveReports(boolean includeSchedule) {
        int r = 0;
        try {
            // If getReports() throws, the count so far (0) is used and the error is only logged.
            ReportCacheKey[] keys = getReports();
            for( int i = 0; i < keys.length; i++ ) {
                if( !isFinished( keys[i] ) ) {
                    r++;
                }
            }
        } catch( ReportException re ) {
            if( BaseUtils.isError() ) {
                BaseUtils.logStackTrace( re );
            }
        }
        // maxActiveCount records the highest count of running reports seen, before any scheduled
        // reports are added.
        if( r > maxActiveCount ) {
            maxActiveCount = r;
        }
        if( includeSchedule ) {
            // A negative scheduled count is treated as 0, so scheduled reports can never lower the
            // result.
            r += ColumnNames.getScheduledReportCount() > 0 ? ColumnNames.getScheduledReportCount() : 0;
        }
        return r;
    }

    /**
     * Returns true if the key is in the cache, false otherwise.
     *
     * @param key the key
     * @return <code>true</code> if the Report is in the Cache, otherwise <code>false</code>.
     */
    public abstract boolean exists(ReportCacheKey key);

    /**
     * Create and add a key to the cache. If this is called twice with the same properties, it will return the same key. This method works
     * like {@link #getKey(Properties)} implementations should anyhow return the same object as the builtin implementation does. Clients of
     * this method should still perform the Form Token Check as the implementation of {@link #getKey} does.
     *
     * @param properties setting the key's properties
     * @return the key
     */
    public ReportCacheKey createKey(Properties properties) throws ReportException {
        return createKey( properties, null, null );
    }

    /**
     * Create and add a key to the cache. If this is called twice with the same properties, it will return the same key. This method works
     * like {@link #getKey(Properties)} implementations should anyhow return the same object as the builtin implementation does.
     * programms who calls this method should make a Form Token Check
     *
     * This method will used by the HTML buttons and the initializer, so checkProperties() will be called from one good place
     *
     * @param properties setting the key's properties
     * @param checker the properties checker, which could be null
     * @param session the optional user session or null
     * @see #getKey(Properties, PropertiesChecker, Object)
     * @return the key
     */
    public ReportCacheKey createKey(Properties properties, PropertiesChecker checker, Object session) throws ReportException {
        try {
            // Pending preference changes are flushed first so the clearOnRequest flag read below
            // is the current one. Flush errors are deliberately ignored.
            ReportConfig.preferences.flush();
        } catch( BackingStoreException bse ) {
            // an exception occures, that the current report config is not properly saved
        }
        // This is a one-shot request: every cached report is deleted, and the flag is reset to
        // "false" and flushed so the clearing does not happen again on the next request.
        if( Boolean.valueOf( ReportConfig.preferences.get( "cache.clearOnRequest", "false" ) ).equals( Boolean.TRUE ) ) {
            // all objects should be removed from the cache
            ReportCacheKey keys[] = getReports();
            if( keys != null ) {
                for( int i = 0; i < keys.length; i++ ) {
                    delete( keys[i] );
                }
            }
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( (Object)"Clear cache on request executed." );
            }
            ReportConfig.preferences.put( "cache.clearOnRequest", "false" );
            try {
                ReportConfig.preferences.flush();
            } catch( BackingStoreException bse ) {
                // an exception occures, that the current report config is not properly saved
            }
        }
        // The "PropertyChecker" marker makes the check run at most once per Properties object,
        // even if createKey is called again with the same object.
        if( checker != null && properties.get( "PropertyChecker" ) == null ) {
            try {
                checker.checkProperties( properties, session );
                properties.put( "PropertyChecker", "PropertyChecker" );
            } catch( ReportException re ) {
                throw re;
            } catch( Throwable t ) {
                if( BaseUtils.isError() ) {
                    BaseUtils.error( "Could not execute checkProperties, reason:" );
                }
                BaseUtils.printStackTrace(t);
                throw EngineReportExceptionFactory.createWrapException( null, t );
            }
        }

        // The factory decides key identity, which lets equal properties give the same key.
        return engineFactory.getKey( properties);
    }

    /**
     * Release and remove the key from the cache.
     *
     * @param mainKey the key
     */
    public abstract void delete(String mainKey) throws ReportException;

    /**
     * Release and remove the key from the cache.
     *
     * @param key the key
     */
    public abstract void delete(ReportCacheKey key) throws ReportException;

    /**
     * Returns a boolean whether the requested page is ready
     */
    boolean checkPageReady(ClusterRequest cacheRequest) throws ReportException {
        boolean result;
        if( !exists( cacheRequest.getKey() ) ) {
            throw new KeyNotFoundException( cacheRequest.getKey() );
        }
        // The check and the enqueue are done together under queueLock, so a page that completes in
        // between cannot be missed and leave the request waiting forever.
        synchronized( queueLock ) {
            // The entry is looked up again under the lock because it may have been removed since
            // the exists() check above.
            CacheEntry entry = getEntry( cacheRequest.getKey() );
            if( entry == null ) {
                throw new KeyNotFoundException( cacheRequest.getKey() );
            }
            int pageNo = cacheRequest.getPageNo();
            // State 2 means the report is finished. A finished report answers at once even when
            // the page does not exist, so the caller can find out the page is out of range.
            if( entry.getState() == 2 || entry.hasPage( pageNo ) ) {
                result = true;
            } else {
                queueLock.add( cacheRequest );
                result = false;
            }
        }
        return result;
    }

    // --------------------- helper classes for jra/jar cache engines ---------------------

    /**
     * Helper runnable class to have it correct referenced externally.
     */
    static class JraRunnable implements Runnable {

	    private final ReportCacheKey key;
	    private final Properties properties;
	    private final PropertiesChecker checker;
	    private final Object req;
	    private final PageWriter pageWriter;

        public JraRunnable(ReportCacheKey key, Properties properties, PropertiesChecker checker, Object req, PageWriter pageWriter) {
            super();
            this.key = key;
            this.properties = properties;
            this.checker = checker;
            this.req = req;
            this.pageWriter = pageWriter;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void run() {
            try {
                // The properties are cloned so the changes below do not affect the caller's
                // jar/jra request.
                Properties renderProperties = (Properties) properties.clone();
                //this is the most difficult part: render to java from normal parameters
                renderProperties.put( "export_fmt", "java" );
                // do not set the file property
                renderProperties.remove( "file");
                // The empty key is removed as well.
                renderProperties.remove("");
                // the getscheduleinprocess is only a additional flag and has no effect to the cache!
                renderProperties.remove("getscheduleinprocessreport");
                //This makes multiple requests jra/jar java get different html/jpg
                renderProperties.put( "jra_java_id", String.valueOf( random.nextLong() ) );
                CacheRenderData renderData = new CacheRenderData( renderProperties, checker, req );
                // Getting a key for the Java-format properties makes the cache start that render,
                // which the archive is built from.
                ReportCacheKey javaKey = getCache().getKey(renderProperties);

                //wait until all caching is finished: renderProperties.jra_java
                while( !Cache.instance.isFinishWrittenToStore(javaKey) ) {
                    try {
                        Thread.sleep( 500 );
                    } catch( InterruptedException e ) {
                        e.printStackTrace();
                    }
                    if (BaseUtils.isDebug()) {
                        BaseUtils.debug((Object)"JRA/JAR waiting for JAVA");
                    }
                }

                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                // "jra" produces the bare archive; any other format, meaning "jar", also includes
                // the viewer.
                if ( properties.get( "export_fmt" ).equals( "jra" ) ) {
                    ArchiveFactory.store(buffer, renderData);
                } else {
                    ArchiveFactory.storeWithViewer(buffer, renderData);
                }
                try {
                    buffer.flush();
                } catch( IOException ioe ) {
                    ioe.printStackTrace();
                }

                // The temporary Java render is removed once the archive is built, since its random
                // id means no other request can use it.
                getCache().delete(javaKey);

                // The whole archive is stored as page 1, with an empty group tree.
                pageWriter.addPage(buffer.toByteArray());
                pageWriter.setGroupTree(new byte[0]);
            } catch (Throwable ce) {
                ce.printStackTrace();
                // store the error information
                byte[] ex = null;
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    ObjectOutputStream oos = new ObjectOutputStream(baos);
                    oos.writeObject( ce );
                    oos.close();
                    ex = baos.toByteArray();
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
                pageWriter.setFailure(ex);
            }
        }

	}

    /**
     * Starts a thread that renders the jar/jra archive.
     * @param key The jar/jra key
     * @param properties the request properties
     * @param checker the properties checker
     * @param req the request
     */
    final void startJraEngine(final ReportCacheKey key, final Properties properties, final PropertiesChecker checker, final Object req) {
        final PageWriter pageWriter = new PageWriter(key);
        Runnable renderJraRunnable = new JraRunnable(key, properties, checker, req, pageWriter) ;
        // The archive is built on its own thread, so this method returns at once.
        new Thread(renderJraRunnable, "jra engine").start();
    }

    /**
     * starts a thread that renders the report with the properties into the engine
     *
     * @param key
     *            the key of the report cache entry
     * @param props
     *            the properties that tell the engine what to render
     */
    final void startEngine(final ReportCacheKey key, final Properties props, final PropertiesChecker checker, final Object req) throws ReportException {
        // The format test must come first: jar/jra requests skip the PropertiesChecker here and
        // are checked in CacheRenderData instead.
        if ( props.containsKey( "export_fmt" ) && (props.get( "export_fmt" ).equals("jar") || props.get( "export_fmt" ).equals("jra") ) ) {
            startJraEngine(key, props, checker, req);
            return;
        }
        if( BaseUtils.isInfo() ) {
            BaseUtils.info( (Object)("### startEngine req" + req) );
        }
        if( BaseUtils.isInfo() ) {
            BaseUtils.info( (Object)("### PropertiesChecker " + checker) );
        }
        // The export format comes from the key, not from the request properties, so that the
        // engine renders in the format the entry is addressed by.
        props.put( "export_fmt", key.getFormat() );
        final Engine engine = engineFactory.createEngine( props );
        if( checker != null ) {
            try {
                checker.checkProperties( engine, props, req );
            } catch( ReportException re ) {
                BaseUtils.printStackTrace( re );
                throw re;
            } catch( Throwable t ) {
                if( BaseUtils.isError() ) {
                    BaseUtils.error( "Could not check properties:" );
                }
                BaseUtils.printStackTrace(t);
                throw EngineReportExceptionFactory.createWrapException( engine, t );
            }
        }
        // The writer and entry are created only after the checks pass, so a rejected request
        // leaves no entry behind.
        final PageWriter pageWriter = new PageWriter( key );
        final CacheEntry entry = pageWriter.getEntry();
        try {
            engine.setCachedPages( pageWriter );
            entry.setEngine( engine );
            // The writer must be attached before execute() so pages go into the cache as they are
            // rendered.
            engine.execute();
        } catch( Throwable t ) {
            // we have to clean up after a failure here:
            removeIfCurrent( entry );
            // Only this entry is removed, and only if it is still the current one for its key, so
            // a newer entry for the same key is left alone.
            throw EngineReportExceptionFactory.createWrapException( engine, t );
        }
    }

    /**
     * Returns a boolean whether the report is in the cache and generated, or not in the cache at all.
     */
    public boolean isFinished(ReportCacheKey key) throws ReportException {
        CacheEntry entry = getEntry( key );
        if( entry == null ) {
            // An unknown key counts as finished. Callers that poll until finished therefore stop
            // when an entry disappears.
            return true;
        }
        return entry.getState() == 2;
    }

    /**
     * Returns a boolean whether the report is in the cache and generated.
     *
     * @param key The key of the report cache entry
     * @return finished or note
     */
    boolean isFinishedInRam(ReportCacheKey key) {
        CacheEntry entry = getEntry( key );
        if( entry == null ) {
            // Unlike isFinished, a missing entry gives false here.
            return false;
        }
        return entry.getState() == 2;
    }

    /**
     * Returns 0 when the key has no entry.
     */
    int getStoredPageCount(ReportCacheKey key) {
        CacheEntry entry = getEntry( key );
        if( entry == null ) {
            return 0;
        }
        return entry.storedPageCount;
    }

    /**
     * Returns -1 when the key has no entry, which is different from a total of 0.
     */
    int getStoredPageTotal(ReportCacheKey key) {
        CacheEntry entry = getEntry( key );
        if( entry == null ) {
            return -1;
        }
        return entry.storedPageTotal;
    }

    /**
     * Returns 0 when the key has no entry.
     */
    int getEntryState(ReportCacheKey key) {
        CacheEntry entry = getEntry( key );
        if( entry == null ) {
            return 0;
        }
        return entry.entryState;
    }

    /**
     * Returns-and-activate a cache entry for the given key. This is REQUIRED in order to get an immediate response for running reports. If
     * {@link #entries} does not contain the entry, and they are backed by a {@link CacheWriter2}, an attempt will be made to retrieve it
     * from there. If this also fails, returns null.
     *
     * @param key the key
     * @return the entry or null
     */
    CacheEntry getEntry(ReportCacheKey key) {
        return findEntry( key, true );
    }

    /**
     * Returns-and-activate a cache entry for the given key. This is REQUIRED in order to get an immediate response for running reports. If
     * {@link #entries} does not contain the entry, and they are backed by a {@link CacheWriter2}, an attempt will be made to retrieve it
     * from there. If this also fails, returns null.
     *
     * @param key the key
     * @return the entry or null
     */
    CacheEntry findEntry(ReportCacheKey key, boolean replaceKeyIfExists) {
        CacheEntry entry = entries.get( key );
        // A key that does not itself ask for an in-process scheduled report may still be served by
        // one; its alias key, made with create(true), is tried as well.
        if( replaceKeyIfExists && entry == null && !key.isRequestScheduleInProcessReport() ) {
            // maybe its a scheduleInProcess report, but there is maybe another scheduleInProcess report present?
            // this method should the right entry in this case...
            ReportCacheKey aliasKey = key.create( true );
            entry = entries.get( aliasKey );
        }

        // Entries that are not in memory are loaded from the store and put back into memory, so
        // later lookups find them without going to the store.
        if( entry == null && store != null ) {
            try {
                entry = store.lookupEntry( key, replaceKeyIfExists );
                if( entry != null ) {
                    // won't activate the entry here because we want it to be always readable.
                    putEntry( key, entry );
                }
            } catch( ReportException re ) {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( (Object)re );
                }
                // if this occures the Entry not in database e.g. parameter entry.

            }
        }
        if( entry != null ) {
            return entry;
        } else {
            // The alias is looked up again with replaceKeyIfExists set to true; the alias key asks
            // for an in-process scheduled report, so this lookup does not fall back to an alias
            // again.
            if( replaceKeyIfExists && !key.isRequestScheduleInProcessReport() ) {
                // maybe its a scheduleInProcess report, but there is maybe another scheduleInProcess report present?
                // this method should the right entry in this case...
                ReportCacheKey aliasKey = key.create( true );
                return getEntry( aliasKey );
            }
            return entry;
        }
    }

    /**
     * Adds an entry to {@link #entries}.
     *
     * @param key the key
     * @param entry the entry
     */
    void putEntry(ReportCacheKey key, CacheEntry entry) {
        entries.put( key, entry );
    }

    /**
     * Is the entry with that key contained in the memory part of the cache? <b>Will never block.</b>
     * 
     * @param key the key
     */
    public boolean containsInRAM(ReportCacheKey key) {
        CacheEntry entry = entries.get( key );
        // An entry whose pages are not loaded does not count as being in RAM.
        return entry != null && entry.getPages() != null;
    }

    /**
     * get entry from memory cache. <b>Never loads it back from the store.</b>
     *
     * @param key the key
     * @return the entry or null
     */
    CacheEntry getEntryInRam(ReportCacheKey key) {
        return entries.get( key );
    }

    /**
     * Returns a list of keys of the reports, which are currently cached by the cache. This is especially important, if the cached pages
     * are persistent as well as the application itself should provide functionality to clean up those pages.
     *
     * @return Array of {@link ReportCacheKey} object
     * @throws ReportException
     */
    public abstract ReportCacheKey[] getReports() throws ReportException;

    /**
     * Delete this entry instance
     *
     */
    void removeEntry(ReportCacheKey key) {
        if( key == null ) {
            return;
        }
        // A pending request for page 0 of this key is released before the entry goes away. The
        // one-second pause gives its waiter time to respond, and an interrupt during the pause is
        // ignored.
        ClusterRequest r = queueLock.pollRequest( key, 0 );
        if( r != null ) {
            r.release();
            try {
                Thread.sleep( 1000 );
            } catch( InterruptedException ie ) {
                ;
            }
        }
        entries.remove( key );
    }

    /**
     * Returns an iterator over a snapshot of the entry keys.
     *
     * @return the iterator
     */
    Iterator entryKeys() {
        // The keys are copied to an array so callers can iterate while other threads change the
        // table.
        return Arrays.asList( entries.keySet().toArray() ).iterator();
    }

    /**
     * Returns an iterator over a snapshot of the entries.
     *
     * @return the iterator
     */
    Iterator entryValues() {
        return Arrays.asList( entries.values().toArray() ).iterator();
    }

    /**
     * Removes the entry if it is still the current entry of its key.
     */
    void removeIfCurrent(CacheEntry entry) {
        // The identity check keeps an older, failed entry from removing a newer entry that has
        // since been stored under the same key.
        if( getEntry( entry.getKey() ) == entry ) {
            removeEntry( entry.getKey() );
        }
    }

    /**
     * Gets whether the engine of the report is finished and the cached pages are written to the storage.
     *
     * @return finished
     */
    public boolean isFinishWrittenToStore(ReportCacheKey key) throws ReportException, KeyNotFoundException {
        // Without a store there is nothing to write, so finishing is enough.
        if( store == null ) {
            return isFinished( key );
        }
        CacheEntry entry = getEntry( key );
        if( entry == null ) {
            throw new KeyNotFoundException( key );
        }
        if( entry.getState() != 2 ) {
            return false;
        }
        // A failed report also counts as done, so waiters such as the jar/jra loop do not wait
        // forever for a write that will not come.
        return entry.writtenToStore || entry.failed;
    }

    /**
     * Sets whether this document is an schedule document.
     *
     * @param key a identifier of the report
     * @param isSchedule <code>true</code> to set this document an schedule document
     * @throws ReportException
     */
    public abstract void setSchedule(ReportCacheKey key, boolean isSchedule) throws ReportException;

    /**
     * Gets whether this document is an scheduling report.
     *
     * @param key a identifier of the report
     * @return <code>true</code> if it is an scheduling document
     * @throws ReportException thrown if the {@link ReportCacheKey} is not in the cache
     */
    public boolean isScheduleReport(ReportCacheKey key) throws ReportException {
        if(exists(key)) {
            // The entry can still disappear between exists() and getEntry(), and then this line
            // throws a NullPointerException.
            return getEntry(key).isSchedule();
        } else {
            throw new ReportException("[Cache] The report can not be found in the Cache. report " + key.getReport(), 2010);
        }
    }

    /**
     * Returns whether the engine is failed to create the report.
     *
     * @return <code>true</code> if the engine has throwed a error.
     * @throws ReportException if the {@link ReportCacheKey} is not in the cache
     */
    public boolean isFailedReport(ReportCacheKey key) throws ReportException {
        CacheEntry entry = getEntry( key );
        if( entry != null ) {
            return entry.failed;
        } else {
            throw new ReportException("[Cache] The report can not be found in the Cache. report " + key.getReport(), 2010);
        }
    }

    /**
     * Returns the last throwed exception from the engine, which is cancel the report engine.
     *
     * @param key a identifier of the report
     * @return last exception or <code>null</code>
     * @throws ReportException if the {@link ReportCacheKey} is not in the cache
     */
    public Throwable getFailureCause(ReportCacheKey key) throws ReportException {
        if( isFailedReport( key ) ) {
            // For a failed report, page 1 holds the serialized Throwable written on failure rather
            // than rendered page data.
            byte[] data = getPageAndWait( key, 1 );
            ObjectInputStream ois;
            Throwable throwable;
            try {
                ois = new ObjectInputStream( new ByteArrayInputStream( data ) );
                throwable = (Throwable)ois.readObject();
                ois.close();
            } catch( IOException ioe ) {
                throw ReportExceptions.createExceptionWithCauseArgNoContext("Cache.getFailureCause", key.getReport(), ioe);
            } catch( ClassNotFoundException cnf ) {
                throw ReportExceptions.createExceptionWithCauseArgNoContext("Cache.getFailureCause", key.getReport(), cnf);
            }
            return throwable;
        }
        return null;
    }

    /**
     * Removes the entry from the cache
     *
     * @param e the entry
     */
    abstract void disposeEntry(CacheEntry e);

    /**
     * Gets the type of the cache.
     *
     * @see #TYPE_DATABASE
     * @see #TYPE_HARDDISK
     * @see #TYPE_MEMORY
     * @see #TYPE_EXTERNAL_DATABASE
     * @return the type
     */
    public int getType() {
        return CacheConfig.getCacheType();
    }

    /**
     * @return <code>true</code> if this cache instance is an cluster implementation
     */
    public static boolean isTypeClusterCache() {
        return ColumnNames.isClusterEnabled();
    }

    /**
     * @return <code>true</code> if this cache instance is an scheduler implementation
     */
    public static boolean isTypeSchedulerCache() {
        return ColumnNames.isSchedulerEnabled();
    }

    /** @return <code>true</code> if all work inside the cache is done by the writer. */
    abstract boolean isWriterIdle();

    int getTotalPageSize() {
        int tps = 0;
        // The keys are copied first, because an entry may be removed while the loop runs. A
        // missing entry or an unreadable page is skipped silently, so the total is only a
        // best-effort figure.
        Object[] keys = entries.keySet().toArray();
        for( int k = 0; k < keys.length; k++ ) {
            CacheEntry ce = entries.get( keys[k] );
            try {
                CachedPageList c = ce.getPages();
                for( int i = 0; c != null && i < c.getPageCount(); i++ ) {
                    try {
                        // Pages are read here with indexes from 0 to getPageCount() - 1.
                        tps += c.getPage( i ).length;
                    } catch( Throwable th ) {
                        ;
                    }
                }
            } catch( Throwable th ) {
                ;
            }
        }
        return tps;
    }

    /**
     * The Cache timeout will be reset by the call.
     */
    public void resetCacheTimeout( ReportCacheKey key ) {
        CacheEntry entry = getEntry(key);
        if ( entry != null ) {
            entry.resetTimeout();
        }
    }

}
