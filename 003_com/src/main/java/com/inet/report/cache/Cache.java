package com.inet.report.cache;

import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.CacheRenderData;
import com.inet.report.ConfigurationState;
import com.inet.report.ETools;
import com.inet.report.Engine;
import com.inet.report.GroupTree;
import com.inet.report.PropertiesChecker;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.i18n.ErrorCode;
import com.inet.viewer.archive.ArchiveFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Random;
import java.util.prefs.BackingStoreException;

/**
 * Base class of the caches for storing report pages.
 *
 */
public abstract class Cache {

    private final Hashtable<ReportCacheKey, CacheEntry> entries = new Hashtable<ReportCacheKey, CacheEntry>();
    private final long creationTime = System.currentTimeMillis();

    private static EngineFactory engineFactory = new EngineFactoryImpl();

    private static final Random random = new Random();

    static protected Cache activeCache; // internal cache implementation

    private static volatile Cache instance;

    /**
     * Thread that checks timeouts.
     */
    static protected Thread timeoutThread;

    static final PageEntryMap timeoutQueue = new PageEntryMap();

    // manager of the store cache, null if there is none
    static CacheManager storeWriter;

    /**
     * One shared empty array, so an empty result needs no new allocation.
     */
    static final byte[] EMPTY_BYTES = new byte[0];

    /**
     * Shared by all instances; not reset by destroy.
     */
    protected static int sequence = 0;

    /**
     * Guards only the lazy creation in getCache; init itself takes no lock when called directly.
     */
    static final Object instanceLock = new Object();

    /**
     * Type constant for the memory cache
     */
    public static final int TYPE_MEMORY = 0;

    /**
     * Type constant for the database cache
     */
    public static final int TYPE_DATABASE = 1;

    /**
     * Type constant for the harddisk cache
     */
    public static final int TYPE_HARDDISK = 2;

    /**
     * Type constant for the external database cache
     */
    public static final int TYPE_EXTERNAL_DATABASE = 3;

    Cache() {
    }

    /**
     * Returns the cache instance.
     * 
     * @return Cache the initialized cache
     */
    public static Cache getCache() {
        ETools.loadProperties(); // force properties loading
        Cache cache = instance;
        if (cache == null) {
            // only need to synchronize instance setting
            synchronized (instanceLock) {
                if (instance == null) {
                    init();
                }
                cache = instance;
            }
        }
        return cache;
    }

    static void setInstance(Cache cache) {
        instance = cache;
    }

    /**
     * Initializes the cache of the configured type.
     */
    public static void init() {
        ETools.loadProperties(); // force properties loading
        if (ETools.preferences.get("application", "").equals("i-net Designer")) {
            // no cache is initialized in the designer
            return;
        }
        Cache cache = instance;
        if (cache != null) {
            cache.destroy();
        }

        // Any previous instance is destroyed above before a new one is built. destroy also resets
        // the static timeout thread, timeout queue, store writer and writer buffer, so these never
        // outlive the cache that used them.
        switch (CacheConfig.getCacheType()) {
            case TYPE_DATABASE :
                instance = activeCache = new DbCache();
                // validate db cache
                if (!instance.isValid()) {
                    if (BaseUtils.isInfo()) {
                        BaseUtils.info("[CACHE] initializing database cache failed. Using MemoryCache now.");
                    }
                    instance = activeCache = new MemoryCache();
                    // fall back to the memory cache type
                    CacheConfig.setCacheType(TYPE_MEMORY);
                }
                break;
            case TYPE_EXTERNAL_DATABASE :
                instance = activeCache = new ExternalDBCache();
                // validate db cache
                if (!instance.isValid()) {
                    if (BaseUtils.isInfo()) {
                        BaseUtils.info("[CACHE] initializing external database cache failed. Using MemoryCache now.");
                    }
                    instance = activeCache = new MemoryCache();
                    // fall back to the memory cache type
                    CacheConfig.setCacheType(TYPE_MEMORY);
                }
                break;
            case TYPE_HARDDISK :
                instance = activeCache = new HDCache();
                // validate harddisk cache
                if (!instance.isValid()) {
                    if (BaseUtils.isInfo()) {
                        BaseUtils.info("[CACHE] initializing harddisk cache failed. Using MemoryCache now.");
                    }
                    instance = activeCache = new MemoryCache();
                    // fall back to the memory cache type
                    CacheConfig.setCacheType(TYPE_MEMORY);
                }
                break;
            default :
                instance = activeCache = new MemoryCache();
        }
        // The scheduler wrapper replaces only instance. activeCache keeps the unwrapped
        // implementation.
        if (ConfigurationState.isScheduler()) {
            instance = new ScheduledReportCache(instance);
        }

    }

    /**
     * Cleans the cache data structures. Should be called when Cache isn`t used anymore, or on shutdown of the
     * VM.
     */
    public static void shutdown() {
        Cache cache = instance;
        if (cache != null) {
            cache.destroy();
        }
        CacheEntry.cleanUp();
    }

    private void destroy() {
        // The timeout thread is interrupted and joined before the queue it serves is cleared, so
        // it never runs against an emptied queue. An interrupt of the caller during the join is
        // only logged, and the teardown continues.
        Thread thread = timeoutThread;
        if (thread != null) {
            thread.interrupt();
            try {
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug("wait until timeout Thread dies");
                }
                thread.join();
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug("timeout Thread ended");
                }
            } catch (InterruptedException e) {
                BaseUtils.printStackTrace(e);
            }
        }
        CacheManager.stopAllWriters();
        if (BaseUtils.isDebug()) {
            BaseUtils.debug("all writer threads died");
        }
        // These reset the shared static state, not just this instance. Any other Cache object then
        // runs without a timeout thread or store writer until init runs again.
        instance = null;
        storeWriter = null;
        timeoutThread = null;
        timeoutQueue.clear();
        entries.clear();
        CacheManager.writerBuffer.clear();
    }

    /**
     * Set a new engine factory.
     * 
     * @param engineFactory the new factory
     */
    public static void setEngineFactory(EngineFactory engineFactory) {
        // The factory is static, so a replacement affects every later getKey and createKey call
        // that does not pass its own factory.
        if (engineFactory == null) {
            throw new IllegalArgumentException("EngineFactory should not be null");
        }
        Cache.engineFactory = engineFactory;
    }

    /**
     * Returns the engine factory.
     * 
     * @return the current factory
     */
    public static EngineFactory getEngineFactory() {
        return engineFactory;
    }

    /**
     * Creates an reportCacheKey without using the engineFactory.
     * 
     * @param p Properties
     * @return ReportCacheKey
     * @throws ReportException if reportCacheKey creation not successful
     */
    public ReportCacheKey getKey(Properties p) throws ReportException {
        return getKey(p, null, null);
    }

    /**
     * Creates an reportCacheKey.
     * 
     * @param p Properties
     * @param propertiesChecker PropertiesChecker
     * @param req the request that container (maybe) need
     * @return ReportCacheKey
     * @throws ReportException if reportCacheKey creation not successful
     */
    public ReportCacheKey getKey(Properties p, PropertiesChecker propertiesChecker, Object req) throws ReportException {
        return getKey(p, propertiesChecker, engineFactory, req);
    }

    /**
     * Creates an reportCacheKey.
     * 
     * @param p Properties
     * @param checker the PropertiesChecker
     * @param engineFactory EngineFactory
     * @param req the request that container (maybe) need
     * @return ReportCacheKey
     * @throws ReportException if reportCacheKey creation not successful
     */
    public abstract ReportCacheKey getKey(Properties p, PropertiesChecker checker, EngineFactory engineFactory, Object req) throws ReportException;

    /**
     * Returns a page from the cache. This method will not render a report. If the requested page is not in the cache,
     * then the page is marked for renderer to produce. This call will block until the page is produced or the page
     * generation timeout is reached. If the timeout is reached a {@link ReportException} is thrown.
     * 
     * @param cacheKey key to mark the report request
     * @param page requested page number <br>
     *            <u>Notes</u>: <br>
     *            Start page number is 1. Page number 0 used for DocumentInfo or Grouptree data
     * @return page data of the requested cached page
     * @throws PageOutOfRangeException if the page number is out of range
     * @throws KeyNotFoundException if the key is not in the cache
     * @throws ReportException if an exception during Rendering occurs
     */
    public final byte[] getPageAndWait(ReportCacheKey cacheKey, int page) throws PageOutOfRangeException, KeyNotFoundException, ReportException {
        // A printRangeEnd of 0 is passed to the full overload. The other short overloads below do
        // the same.
        return getPageAndWait(cacheKey, page, 0);
    }

    /**
     * Returns a page from the cache. This method will not render a report. If the requested page is not in the cache,
     * then the page is marked for renderer to produce. This call will block until the page is produced or the page
     * generation timeout is reached. If the timeout is reached a {@link ReportException} is thrown.
     * 
     * @param cacheKey key to mark the report request
     * @param page requested page number <br>
     *            <u>Notes</u>: <br>
     *            Start page number is 1. Page number 0 used for DocumentInfo or Grouptree data
     * @param printRangeEnd the printRange end
     * @return page data of the requested cached page
     * @throws PageOutOfRangeException if the page number is out of range
     * @throws KeyNotFoundException if the key is not in the cache
     * @throws ReportException if an exception during Rendering occurs
     */
    public abstract byte[] getPageAndWait(ReportCacheKey cacheKey, int page, int printRangeEnd) throws PageOutOfRangeException, KeyNotFoundException, ReportException;

    /**
     * Returns the grouptree data string of this report
     * 
     * @param cacheKey cachekey of the report for which groupdata is queried
     * @param left left border of subtree
     * @param right right border
     * @return grouptree data
     * @throws KeyNotFoundException if the key is not in the cache
     * @throws ReportException if an exception during Rendering occurs
     */
    public final byte[] getGroupTreeAndWait(ReportCacheKey cacheKey, int left, int right) throws KeyNotFoundException, ReportException {
        return getGroupTreeAndWait(cacheKey, left, right, 0);
    }

    /**
     * Returns the grouptree data string of this report
     * 
     * @param cacheKey cachekey of the report for which groupdata is queried
     * @param left left border of subtree
     * @param right right border
     * @param printRangeEnd the printRange end
     * @return grouptree data
     * @throws KeyNotFoundException if the key is not in the cache
     * @throws ReportException if an exception during Rendering occurs
     */
    public byte[] getGroupTreeAndWait(ReportCacheKey cacheKey, int left, int right, int printRangeEnd) throws KeyNotFoundException, ReportException {
        // Page 0 carries the group tree and document info. A null result is passed on to
        // GroupTree.getData2 unchanged.
        byte[] data = getPageAndWait(cacheKey, 0, printRangeEnd);
        if (data == null && BaseUtils.isDebug()) {
            BaseUtils.debug("group tree is not in the cache.");
        }
        return GroupTree.getData2(data, left, right);
    }

    /**
     * Returns current page count of the report<br>
     * <u>Note</u>: This method block until the DocumentInfo of the report is produced.
     * 
     * @param cacheKey cachekey of the report for which groupdata is queried
     * @return the page count
     * @throws KeyNotFoundException if key is not in the cache
     * @throws ReportException if an exception during Rendering occurs
     */
    public final int getPageCountAndWait(ReportCacheKey cacheKey) throws KeyNotFoundException, ReportException {
        return getPageCountAndWait(cacheKey, 0);
    }

    /**
     * Returns current page count of the report<br>
     * <u>Note</u>: This method block until the DocumentInfo of the report is produced.
     * 
     * @param cacheKey cachekey of the report for which groupdata is queried
     * @param printRangeEnd the printRange end
     * @return the page count
     * @throws KeyNotFoundException if key is not in the cache
     * @throws ReportException if an exception during Rendering occurs
     */
    public abstract int getPageCountAndWait(ReportCacheKey cacheKey, int printRangeEnd) throws KeyNotFoundException, ReportException;

    /**
     * Returns the sum of the size of each page in bytes<br>
     * <u>Note</u>: This method block until the DocumentInfo of the report is produced.
     * 
     * @param cacheKey cachekey of the report for which groupdata is queried
     * @return the size in bytes
     * @throws KeyNotFoundException if key is not in the cache
     * @throws ReportException if an exception during Rendering occurs
     */
    public final int getTotalPageSizeAndWait(ReportCacheKey cacheKey) throws KeyNotFoundException, ReportException {
        return getTotalPageSizeAndWait(cacheKey, 0);
    }

    /**
     * Returns the sum of the size of each page in bytes<br>
     * <u>Note</u>: This method block until the DocumentInfo of the report is produced.
     * 
     * @param cacheKey cachekey of the report for which groupdata is queried
     * @param printRangeEnd the printRange end
     * @return the size in bytes
     * @throws KeyNotFoundException if key is not in the cache
     * @throws ReportException if an exception during Rendering occurs
     */
    public abstract int getTotalPageSizeAndWait(ReportCacheKey cacheKey, int printRangeEnd) throws KeyNotFoundException, ReportException;

    /**
     * Return true if the report has more than maxcaching in-memory pages. This method block until the DocumentInfo of
     * the report is produced.
     * 
     * @param cacheKey cachekey of the report for which page limit is queried
     * @return true or false
     * @throws KeyNotFoundException if key is not in the cache
     * @throws ReportException if an exception during Rendering occurs
     */
    public abstract boolean isPageLimitExceeded(ReportCacheKey cacheKey) throws KeyNotFoundException, ReportException;

    /**
     * Mark the entry in cache that the cache may not delete this entry and prevent it from swapping to database, even if
     * necessary.
     * 
     * @param cacheKey cachekey of the report that will be locked
     * @throws KeyNotFoundException if key is not in the cache
     * @throws ReportException if an exception during Rendering occurs
     */
    public abstract void lock(ReportCacheKey cacheKey) throws KeyNotFoundException, ReportException;

    /**
     * Unlock the entry again so that the cache may remove this entry and "swap to database" if necessary.<br>
     * 
     * @param cacheKey cachekey of the report that will be unlocked
     * @throws KeyNotFoundException if key is not in the cache
     * @throws ReportException if an exception during Rendering occurs
     */
    public abstract void unlock(ReportCacheKey cacheKey) throws KeyNotFoundException, ReportException;

    /**
     * Adds an already created engine to the cache.
     * 
     * @param engine the engine to add
     * @param cacheKey report cachekey.
     * @throws ReportException if an exception during Rendering occurs
     */
    public void addEngine(Engine engine, ReportCacheKey cacheKey) throws ReportException {
        // An existing entry for the key is rejected before anything is written.
        if (exists(cacheKey)) {
            throw ReportExceptionFactory.createReportException(ErrorCode.engExistsAlready);
        }
        try {
            CacheEntryWriter writer = new CacheEntryWriter(cacheKey);

            // Pages 1..pageCount are written in order, and the document info (the engine's group
            // tree) is written after all of them. Any failure is wrapped with the PageOutOfRange
            // error code.
            int pageCount = engine.getPageCount();
            for (int i = 1; i <= pageCount; i++) {
                byte[] data = engine.getPageData(i);
                writer.setGroupTree2(data);
            }
            byte[] groupTree = engine.getGroupTree();
            writer.setDocumentInfo(groupTree);
        } catch (Exception e) {
            throw ReportExceptionFactory.createReportExceptionWithCause(e, ErrorCode.PageOutOfRange);
        }
    }

    /**
     * Retrieves a page from the Cache.
     * 
     * @param cacheKey report key for which the page is requested
     * @param page the pagenumer (1-max). With page Number 0 the DocumentInfo is read.
     * @return the data of the requested page
     * @throws com.inet.report.cache.PageOutOfRangeException if the page is not in the page range of the report
     * @throws KeyNotFoundException if the cachekey is not found
     * @throws ReportException if an exception during Rendering occurs
     */
    abstract byte[] readPage(ReportCacheKey cacheKey, int page) throws PageOutOfRangeException, KeyNotFoundException, ReportException;

    /**
     * Checks if a specific report exists in the cache.
     * 
     * @param cacheKey the unique report key
     * @return true if the report exists also if the report is running.
     */
    public abstract boolean exists(ReportCacheKey cacheKey);

    /**
     * Creates an reportCacheKey.
     * 
     * @param p Properties
     * @return ReportCacheKey
     * @throws ReportException if reportCacheKey creation not successful
     */
    public ReportCacheKey createKey(Properties p) throws ReportException {
        return createKey(p, null, null);
    }

    /**
     * Creates an reportCacheKey.
     * 
     * @param p Properties
     * @param propertiesChecker PropertiesChecker
     * @param req the request that container (maybe) need
     * @return ReportCacheKey
     * @throws ReportException if reportCacheKey creation not successful
     */
    public ReportCacheKey createKey(Properties p, PropertiesChecker propertiesChecker, Object req) throws ReportException {
        return createKey(p, propertiesChecker, engineFactory, req);
    }

    /**
     * Creates an reportCacheKey. This calls the {@link PropertiesChecker#checkProperties(Properties, Object)} and
     * {@link EngineFactory#getKey(Properties)} of an {@link EngineFactory}
     * 
     * @param p Properties
     * @param propertiesChecker PropertiesChecker
     * @param engineFactory EngineFactory
     * @param req the request that container (maybe) need
     * @return ReportCacheKey
     * @throws ReportException if reportCacheKey creation not successful
     */
    public ReportCacheKey createKey(Properties p, PropertiesChecker propertiesChecker, EngineFactory engineFactory, Object req) throws ReportException {
        try {
            // Flushing first makes preference changes written elsewhere visible before the
            // clear-on-request flag is read. A BackingStoreException is ignored, and the current
            // in-memory value is used.
            ETools.preferences.flush(); // flush all changes in preferences
        } catch (BackingStoreException e) {
        } // swallow
        // the flag is reset after clearing so the cache is not cleared on each request
        String cacheClearOnRequest = ETools.preferences.get("cache.clearOnRequest", "false");
        if (Boolean.valueOf(cacheClearOnRequest).equals(Boolean.TRUE)) {
            ReportCacheKey[] reports = getReports();
            if (reports != null) {
                for (ReportCacheKey report : reports) {
                    delete(report);
                }
            }
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("Clear cache on request executed.");
            }
            ETools.preferences.put("cache.clearOnRequest", "false");
            try {
                ETools.preferences.flush(); // flush all changes in preferences
            } catch (BackingStoreException e) {
            } // swallow
        }

        // The "PropertyChecker" marker in p makes the checker run at most once per Properties
        // object. A ReportException from the checker propagates. Any other throwable is logged and
        // thrown as a ReportException, and the marker is then not set, so the check runs again next time.
        if (propertiesChecker != null && p.get("PropertyChecker") == null) {
            try {
                propertiesChecker.checkProperties(p, req);
                p.put("PropertyChecker", "PropertyChecker");
            } catch (ReportException ex) {
                throw ex;
            } catch (Throwable t) {
                if (BaseUtils.isWarning()) {
                    BaseUtils.warning("Could not execute checkProperties, reason:");
                }
                BaseUtils.printStackTrace(t);
                throw ReportExceptionFactory.createReportExceptionWithCause(t);
            }
        }
        return engineFactory.getKey(p);
    }

    /**
     * Removes a report from the cache.
     * 
     * @param name Name of the report
     * @throws ReportException if an exception during Rendering occurs
     */
    public abstract void delete(String name) throws ReportException;

    /**
     * Removes a report from the cache.
     * 
     * @param key the cache key to identify the report
     * @throws ReportException if an exception during Rendering occurs
     */
    public abstract void delete(ReportCacheKey key) throws ReportException;

    /**
     * Determines if a page in the report is available in the cache.
     * 
     * @param waiter the render waiter
     * @return true if the page is in the cache otherwise false
     * @throws ReportException if an exception during Rendering occurs
     */
    boolean isPageReady(RenderWaiter waiter) throws ReportException {
        // A missing key fails fast here. The second null check inside the lock covers an entry
        // removed between exists and getEntry.
        if (!exists(waiter.getKey())) {
            throw new KeyNotFoundException(waiter.getKey());
        }

        // The finished/hasPage check and the enqueue happen under one lock on timeoutQueue. Other
        // code that locks timeoutQueue therefore sees the pair as one step. A waiter is queued
        // only when its page is still missing, and true means the caller need not wait.
        synchronized (timeoutQueue) {
            CacheEntry entry = getEntry(waiter.getKey());
            if (entry == null) {
                throw new KeyNotFoundException(waiter.getKey());
            }
            int page = waiter.getPage();
            if (entry.isFinished() || entry.hasPage(page)) {
                return true;
            }
            timeoutQueue.add(waiter);
            return false;
        }
    }

    /**
     * Renders a report in the java format and packs the result into a JRA or JAR archive.
     * 
     */
    static class JraRenderTask implements Runnable {

        /** the ReportCacheKey from the initiating request */
        private final ReportCacheKey key;

        /** the Properties from the initiating request */
        private final Properties props;

        /** the PropertiesChecker from the initiating request */
        private final PropertiesChecker checker;

        /** the context from the initiating request */
        private final Object context;

        /** receives the archive data */
        private final CacheEntryWriter resultCollector;

        public JraRenderTask(ReportCacheKey key, Properties props, PropertiesChecker checker, Object context, CacheEntryWriter resultCollector) {
            this.key = key;
            this.props = props;
            this.checker = checker;
            this.context = context;
            this.resultCollector = resultCollector;
        }

        /**
         * Renders the report and stores the archive in the result collector.
         */
        public void run() {
            try {

                // The task works on a clone so the request's own properties keep "export_fmt" as
                // "jar" or "jra". The branch below reads that value from the original props.
                Properties props2 = (Properties)props.clone();
                props2.put("export_fmt", "java");
                props2.remove("file");
                props2.remove("");
                props2.remove("getscheduleinprocessreport");
                // A random jra_java_id makes these properties differ from those of any earlier
                // request, so the java render done for this archive is its own report. It is
                // deleted again once the archive is built.
                props2.put("jra_java_id", String.valueOf(random.nextLong()));

                CacheRenderData renderData = new CacheRenderData(props2, checker, context);

                ReportCacheKey requestKey = getCache().getKey(props2);
                // Polls every 500 ms until the java report is finished and, with a store cache,
                // written or failed. An interrupt is printed and the loop keeps waiting.
                while (!Cache.instance.isFinishWrittenToStore(requestKey)) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (BaseUtils.isDebug()) {
                        BaseUtils.debug("JRA/JAR waiting for JAVA");
                    }
                }

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                if (props.get("export_fmt").equals("jra")) {
                    // create the report archive
                    ArchiveFactory.store(baos, renderData);
                } else {
                    // it's the jar archive
                    // create the viewer archive
                    ArchiveFactory.storeWithViewer(baos, renderData);
                }
                try {
                    baos.flush();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
                // The archive is stored as page 1, with empty document info after it. Any failure
                // is serialized into the result collector instead, so the requesting thread still
                // gets a result.
                getCache().delete(requestKey);
                resultCollector.setGroupTree2(baos.toByteArray());
                resultCollector.setDocumentInfo(new byte[0]);
            } catch (Throwable e) {
                e.printStackTrace();
                resultCollector.setFontList(IOFunctions.serialize(e));
            }
        }

    }

    final void startJraThread(ReportCacheKey key, Properties props, PropertiesChecker propertiesChecker, Object req) {
        CacheEntryWriter writer = new CacheEntryWriter(key);

        JraRenderTask jraRenderTask = new JraRenderTask(key, props, propertiesChecker, req, writer);
        Thread jraEngineThread = new Thread(jraRenderTask, "jra engine");
        jraEngineThread.start();
    }

    /**
     * Starts an engine that prints directly to cache. Needed for on-the-fly rendering.
     * 
     * @param cacheKey ReportCacheKey
     * @param p properties
     * @param propertiesChecker PropertiesChecker
     * @param engineFactory EngineFactory
     * @param req the request that container (maybe) need
     * @throws ReportException if an exception during Rendering occurs
     */
    final void startEngine(ReportCacheKey cacheKey, Properties p, PropertiesChecker propertiesChecker, EngineFactory engineFactory, Object req) throws ReportException {
        // jar and jra requests never create an engine here. They start a background task that
        // renders the java format and packs it, and this method returns at once.
        if (p.containsKey("export_fmt") && (p.get("export_fmt").equals("jar") || p.get("export_fmt").equals("jra"))) {
            startJraThread(cacheKey, p, propertiesChecker, req);
            return;
        }
        if (BaseUtils.isInfo()) {
            BaseUtils.info("### startEngine req" + req);
        }
        if (BaseUtils.isInfo()) {
            BaseUtils.info("### PropertiesChecker " + propertiesChecker);
        }

        // The format always comes from the cache key, overriding whatever export_fmt the caller
        // put into p.
        p.put("export_fmt", cacheKey.getFormat());

        Engine eng = engineFactory.createEngine(p);
        if (propertiesChecker != null) {
            try {
                // A ReportException from the checker aborts the start. Other throwables are
                // logged and abort it too.
                propertiesChecker.checkProperties(eng, p, req);
            } catch (ReportException ex) {
                // only the property checker errors are rethrown, all other exceptions are suppressed
                BaseUtils.printStackTrace(ex);
                throw ex;
            } catch (Throwable t) {
                if (BaseUtils.isWarning()) {
                    BaseUtils.warning("Could not check properties:");
                }
                BaseUtils.printStackTrace(t);
                throw ReportExceptionFactory.createReportExceptionWithCause(t);
            }
        }
        CacheEntryWriter writer = new CacheEntryWriter(cacheKey);
        CacheEntry entry = writer.getEntry();
        try {
            // The writer must be attached before execute so pages land in this entry as they are
            // produced.
            eng.setCachedPages(writer);
            entry.setEngine(eng);
            eng.execute();
        } catch (Throwable e) {
            // The entry is removed only if it is still the one registered for the key. A newer
            // entry stored under the same key by another request is left alone.
            removeIfCurrent(entry);
            throw ReportExceptionFactory.createReportExceptionWithCause(e);
        }
    }

    /**
     * Returns true if the report with the given cache key is completely printed.
     * 
     * @param cacheKey the cache key to identify the report
     * @return true if the report with the given cache key is finished.
     * @throws ReportException if an exception during Rendering occurs
     */
    public boolean isFinished(ReportCacheKey cacheKey) throws ReportException {
        // A missing entry counts as finished here, while isEntryFinished reports false for the
        // same case. Callers that loop until finished must use this method to avoid waiting
        // forever on a removed key.
        CacheEntry entry = getEntry(cacheKey);
        if (entry == null) {
            return true; // There is no threat in responding that the report is finished
        }
        return entry.isFinished();
    }

    /**
     * Returns true if the report with the given cache key is completely printed. This methods does not wait for the
     * calculation of the report
     * 
     * @param cacheKey the cache key to identify the report
     * @return true if the report with the given cache key is finished.
     */
    boolean isEntryFinished(ReportCacheKey cacheKey) {
        CacheEntry entry = getEntry(cacheKey);
        if (entry == null) {
            return false;
        }
        return entry.isFinished();
    }

    /**
     * @param cacheKey The CacheKey of the requested Report.
     * @return Current number of cached pages.
     */
    int getCachedPageCount(ReportCacheKey cacheKey) {
        CacheEntry entry = getEntry(cacheKey);
        if (entry == null) {
            return 0;
        }
        return entry.cachedPageCount;
    }

    /**
     * @param cacheKey The CacheKey of the requested Report.
     * @return the status of a report key.
     */
    int getStatus(ReportCacheKey cacheKey) {
        CacheEntry entry = getEntry(cacheKey);
        if (entry == null) {
            // -1 means no entry exists for the key.
            return -1;
        }
        return entry.status;
    }

    /**
     * @param cacheKey The CacheKey of the requested Report.
     * @return Current size of cached document in bytes.
     */
    int getCachedSize(ReportCacheKey cacheKey) {
        CacheEntry entry = getEntry(cacheKey);
        if (entry == null) {
            return 0;
        }
        return entry.cachedSize;
    }

    /**
     * Returns a CacheEntry from the cache. This CacheEntry is identified and retrieved with the help of the
     * ReportCacheKey. If the CacheEntry cannot be found in the cache the method returns <code>null</code>.
     * 
     * @param cacheKey The CacheKey of the requested Report.
     * @return the CacheENtry specified through the CacheKey, null if it doesn`t exist
     */
    CacheEntry getEntry(ReportCacheKey cacheKey) {
        return getEntry(cacheKey, true);
    }

    /**
     * Returns a CacheEntry from the cache. This CacheEntry is identified and retrieved with the help of the
     * ReportCacheKey. If the CacheEntry cannot be found in the cache the method returns <code>null</code>.
     * 
     * @param cacheKey The CacheKey of the requested Report.
     * @param openHDEntry true if the HD cache index should be freshen, otherwise not
     * @return the CacheENtry specified through the CacheKey, null if it doesn`t exist
     */
    CacheEntry getEntry(ReportCacheKey cacheKey, boolean openHDEntry) {
        // Lookup order: the exact key, then its schedule-in-process variant, then the store cache,
        // then the variant again through the full lookup. An entry found in the store is
        // registered under the requested key, so the next call hits the map directly.
        CacheEntry entry = entries.get(cacheKey);
        // if no entry is found and if the request is to a view report then try to find a schedule in process report in the cache 
        if (openHDEntry && entry == null && !cacheKey.isRequestScheduleInProcessReport()) {
            ReportCacheKey scheduleKey = cacheKey.create(true);
            entry = entries.get(scheduleKey);
        }

        if (entry == null && storeWriter != null) {
            try {
                entry = storeWriter.openEntry(cacheKey, openHDEntry);
                if (entry != null) {
                    putEntry(cacheKey, entry);
                }
            } catch (ReportException ex) {
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug(ex);
                }
            }
        }
        if (entry != null) {
            return entry;
        }

        // if no entry is found and if the request is not to a schedule in process report then look for the schedule in process report and return it
        if (openHDEntry && !cacheKey.isRequestScheduleInProcessReport()) {
            return getEntry(cacheKey.create(true));
        }
        return entry;
    }

    /**
     * Stores the entry in the cache.
     *
     * @param key the key to identify the report
     * @param entry entry to the cache
     */
    void putEntry(ReportCacheKey key, CacheEntry entry) {
        entries.put(key, entry);
    }

    /**
     * Determine if a report is in the cache and it is not swapped. No slow hard disk access is possible with this
     * method.
     *
     * @param key the key to find the report
     * @return true if the report is in the cache and not swapped.
     */
    public boolean containsInRAM(ReportCacheKey key) {
        // Only the local map is consulted, so no store or disk access happens. Null pages mean the
        // entry has been swapped out of RAM.
        CacheEntry entry = entries.get(key);
        return entry != null && entry.getPages() != null;
    }

    /**
     * Returns the cache entry. In opposition to the method<code>getEntry(ReportCacheKey)</code> this method does
     * not check if the entry is available in the hard disk cache.
     *
     * @param cacheKey the key to find the report
     * @return the cache entry.
     */
    CacheEntry getRawEntry(ReportCacheKey cacheKey) {
        return entries.get(cacheKey);
    }

    /**
     * Returns an array of {@link ReportCacheKey ReportCacheKeys} for every available report.
     * 
     * @return array of ReportCacheKeys
     * @throws ReportException if an exception during Rendering occurs
     */
    public abstract ReportCacheKey[] getReports() throws ReportException;

    /**
     * Removes a cache entry from the cache. It is NOT considered if cache entries are stored by other threads.
     * 
     * @param cacheKey key used to remove
     */
    void removeEntry(ReportCacheKey cacheKey) {
        if (cacheKey == null) {
            return;
        }
        // delete the report from timeout queue
        RenderWaiter waiter = timeoutQueue.remove(cacheKey, 0);
        if (waiter != null) {
            waiter.markAvailable();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        }

        // delete from cache
        entries.remove(cacheKey);
    }

    /**
     * This method will return all Cachekeys in this cache in no specific order. The iterator works on a snapshot of
     * the keys.
     * 
     * @return the iterator over all cache keys.
     */
    Iterator keyIterator() {
        // Copying the keys to an array first lets callers remove entries while iterating without a
        // ConcurrentModificationException. The iterator does not reflect later changes.
        return Arrays.asList(entries.keySet().toArray()).iterator();
    }

    /**
     * This method will return all CacheEntries in this cache in no specific order. The iterator works on a snapshot
     * of the entries.
     * 
     * @return Iterator
     */
    Iterator valueIterator() {
        // Same snapshot approach as keyIterator; changes after this call are not seen.
        return Arrays.asList(entries.values().toArray()).iterator();
    }

    /**
     * Removes a cache entry from the cache if it is still located in the cache. It is NOT considered if cache entries
     * are stored by other threads.
     * 
     * @param entry CacheEntry
     */
    void removeIfCurrent(CacheEntry entry) {
        // getEntry may load the entry from the store. An entry that has been replaced under its
        // key is never compared equal, so it is not removed.
        if (getEntry(entry.getKey()) == entry) {
            removeEntry(entry.getKey());
        }
    }

    /**
     * Without a store cache this methods delegates to the isFinished method. Otherwise the entry has to be finished
     * and written to the store or marked as failed.
     * 
     * @param cacheKey the key to identify the report
     * @return true if the entry is finished and all data had been written to the store cache e.g. the database.
     * @throws ReportException if an exception during Rendering occurs
     * @throws KeyNotFoundException if the key is not in the cache
     */
    public boolean isFinishWrittenToStore(ReportCacheKey cacheKey) throws ReportException, KeyNotFoundException {
        // there is no store cache. Rely on the isFinished method
        if (storeWriter == null) {
            return isFinished(cacheKey);
        }
        CacheEntry entry = getEntry(cacheKey);
        if (entry == null) {
            throw new KeyNotFoundException(cacheKey);
        }
        // ok the entry is not finished. So there is no need to check the cache table
        if (!entry.isFinished()) {
            return false;
        }

        // check if the data was written to the store or the report failed
        return entry.writtenToStore || entry.failed;
    }

    /**
     * Set a report to a SchedulerReport.
     * 
     * @param rck cache key
     * @param isSchedule if true, the report is set as a SchedulerReport
     * @throws ReportException if an exception during Rendering occurs
     */
    public abstract void setSchedule(ReportCacheKey rck, boolean isSchedule) throws ReportException;

    /**
     * Check if a report is specified as a SchedulerReport.
     * 
     * @param rck cache key
     * @return true if cache entry exists and is a SchedulerReport, otherwise false
     * @throws ReportException if an exception during Rendering occurs
     */
    public boolean isScheduleReport(ReportCacheKey rck) throws ReportException {
        // Error number 2010 is used for "not in cache" both here and in isFailedReport.
        if (exists(rck)) {
            return getEntry(rck).isSchedule();
        }
        throw new ReportException("[Cache] The report can not be found in the Cache. report " + rck.getReport(), 2010);
    }

    /**
     * Returns true if the failure Flag of the entry was set.
     *
     * @param rck cache key
     * @return isFailed
     * @throws ReportException if an exception during Rendering occurs
     */
    public boolean isFailedReport(ReportCacheKey rck) throws ReportException {
        CacheEntry entry = getEntry(rck);
        if (entry != null) {
            return entry.failed;
        }

        throw new ReportException("[Cache] The report can not be found in the Cache. report " + rck.getReport(), 2010);
    }

    /**
     * Get the first Exception why a report was not finished successfully.
     *
     * @param rck cache key
     * @return Throwable
     * @throws ReportException if an exception during Rendering occurs
     */
    public Throwable getFailureCause(ReportCacheKey rck) throws ReportException {
        // For a failed report, page 1 is read as a Java-serialized Throwable. getPageAndWait
        // blocks until that page exists. Returns null when the report did not fail, and throws if
        // no entry exists.
        if (isFailedReport(rck)) {
            byte[] content = getPageAndWait(rck, 1);
            try {
                ObjectInputStream stream = new ObjectInputStream(new ByteArrayInputStream(content));
                Throwable throwable = (Throwable) stream.readObject();
                stream.close();
                return throwable;
            } catch (IOException ex) {
                throw ReportExceptionFactory.createReportExceptionWithCause(ex, ErrorCode.Cache_getFailureCause, rck.getReport());
            } catch (ClassNotFoundException ex) {
                throw ReportExceptionFactory.createReportExceptionWithCause(ex, ErrorCode.Cache_getFailureCause, rck.getReport());
            }
        }
        return null;
    }

    /**
     * Called if the cache entry is released.
     * 
     * @param entry the entry to check
     */
    abstract void releaseEntry(CacheEntry entry);

    /**
     * Returns the Type of the cache.
     * 
     * @return the type of the cache
     */
    public int getType() {
        // This reports the configured type, which init resets to TYPE_MEMORY when a database or
        // harddisk cache falls back to memory.
        return CacheConfig.getCacheType();
    }

    /**
     * Returns true if the cache is scheduler cache.
     * 
     * @return true if the cache is scheduler cache
     */
    public static boolean isTypeSchedulerCache() {
        return ConfigurationState.isScheduler();
    }

    /**
     * Determines if the cache is valid to use.
     * 
     * @return true if valid otherwise false
     */
    abstract boolean isValid();

    /**
     * Returns the memory used by the pages held in RAM.
     * 
     * @return int the memory usage
     */
    int getMemoryUsage() {
        int memoryUsage = 0;
        // The key snapshot can name entries removed meanwhile. The resulting null entry, and any
        // unreadable page, are skipped through the catches, so the sum covers only the pages that
        // could be read. Page indexes here run from 0 to size-1.
        Object[] k = entries.keySet().toArray();
        for (int i = 0; i < k.length; i++) {
            CacheEntry e = entries.get(k[i]);
            try {
                EntryPageList pages = e.getPages();
                for (int pagenum = 0; pages != null && pagenum < pages.size(); pagenum++) {
                    try {
                        byte[] page = pages.getPage(pagenum);
                        memoryUsage += page.length;
                    } catch (Throwable ex) {
                    }
                }
            } catch (Throwable ignore) {
            }
        }
        return memoryUsage;
    }

    /**
     * Update the last request time to a cache entry. This operation will cause the cache to hold the entry longer than
     * by default.
     *
     * @param key the key to identify the report cache entry
     */
    public void resetCacheTimeout(ReportCacheKey key) {
        CacheEntry entry = getEntry(key);
        if (entry != null) {
            entry.resetTimeout();
        }
    }

    /**
     * Return the time when this cache instance was created.
     *
     * @return the time in ms
     */
    long getCreationTime() {
        return creationTime;
    }
}
