package com.inet.report.cache;

import com.inet.report.CacheRenderData;
import com.inet.report.Engine;
import com.inet.report.GroupTreeExtractor;
import com.inet.report.PropertiesChecker;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.ReportViewerSupport;
import com.inet.report.License;
import com.inet.viewer.archive.ArchiveFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Random;

/**
 * The <code>Cache</code> manages the generated reports. After the generation of reports, you can get the reports from cache.
 * */
public abstract class Cache {

    /**
     * Removes the entry only when the map still holds this very object, so a newer entry that has
     * replaced it under the same key survives.
     */
    static void removeIfCurrent(CacheEntry entry) {
        CacheEntry found = getEntry(entry.getKey());
        if (found == entry) {
            removeEntry(entry.getKey());
        }
    }

    /**
     * Builds a JAR or JRA archive by first generating the report in the java format under its own
     * key, then packing that output into page 1 of the entry for the requested key.
     */
    final static class JraRunnable implements Runnable {

        private final Properties properties;
        private final PropertiesChecker checker;
        private final Object requestObject;
        private final ReportPageList cacheWriter;

        public JraRunnable(ReportCacheKey key, Properties properties, PropertiesChecker checker, Object requestObject, ReportPageList cacheWriter) {
            super();
            this.properties = properties;
            this.checker = checker;
            this.requestObject = requestObject;
            this.cacheWriter = cacheWriter;
        }

        /* (non-Javadoc)
         * @see java.lang.Runnable#run()
         */
        public final void run() {
            try {
                // create JAVA properties of request
                Properties props = (Properties) properties.clone();
                props.put("export_fmt", "java");
                props.remove("file");
                props.remove("");
                props.remove("getscheduleinprocessreport");
                // A random id makes the java-format key differ from any cached one, so a fresh
                // engine run is forced rather than reusing an old entry.
                props.put("jra_java_id", String.valueOf(new Random(System.currentTimeMillis()).nextLong()));
                CacheRenderData data = new CacheRenderData(props, checker, requestObject);
                // wait for the finish of java engine
                ReportCacheKey key = getCache().getKey(props);
                // Polls every 500 ms until every page of the java run has reached the store;
                // interruption is only logged, so the loop keeps waiting.
                while (!Cache.getInstance().isFinishWrittenToStore(key)) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    ReportViewerSupport.logDebug("JRA/JAR waiting for JAVA");
                }
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // The original properties are checked here, not props, because props always has
                // export_fmt set to java at this point.
                if (properties.get("export_fmt").equals("jra")) {
                    ArchiveFactory.store(stream, data);
                } else {
                    ArchiveFactory.storeWithViewer(stream, data);
                }
                try {
                    stream.flush();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                // remove java engine cache
                getCache().delete(key);
                // store the archive as page 1 of this entry
                cacheWriter.add(null);
                cacheWriter.add(stream.toByteArray());
                cacheWriter.set(null, 0);
            } catch (ReportException e) {
                e.printStackTrace();
                // the failure becomes the error entry of this key, so waiting clients get it
                try {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    ObjectOutputStream os = new ObjectOutputStream(bos);
                    os.writeObject(e);
                    os.close();
                    cacheWriter.set(bos.toByteArray(), -1);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

    }


    private static final Hashtable entries = new Hashtable();
    /** <code>engineFactory</code> default instance of a <code>EngineFactory</code> */
    private static EngineFactory engineFactory = new EngineFactoryImpl();
    /** <code>primaryCache</code> Type of the cache -> Memory or Database or ... */
    protected static Cache primaryCache;
    private static Cache instance;

    /** The timeout thread */
    protected static Thread timeoutThread;

    /**
     * Requests waiting for pages; isPageAvailable synchronizes on this object while it checks an
     * entry and queues a request.
     */
    final static KeyedHashTable pendingRequests = new KeyedHashTable();

    static CacheWriter storeWriter;

    final static byte[] EMPTY_BYTES = new byte[0];

    /**
     * Peak count of unfinished cache entries
     */
    protected static int peakUnfinishedCount = 0;

    /**
     * Shared monitor for cache-wide coordination.
     */
    static final Object lock = new Object();

    /**
     * These constants represent the different types of cache.
     */
    public static final int TYPE_MEMORY = 0, TYPE_DATABASE = 1,
            TYPE_HARDDISK = 2, TYPE_EXTERNAL_DATABASE = 3;

    /** Constructs an instance of Cache. */
    Cache() {
        // the constructor is package local
    }

    /**
     * Returns the <CODE>Cache</CODE> instance. If no cache exists yet, an <CODE>Engine</CODE> is created first.
     * @return a <CODE>Cache</CODE> instance
     */
    public static Cache getCache() {
        // Creating an Engine has the side effect of initializing the cache; when that does not
        // happen, this can still return null.
        if (instance == null)
            new Engine();
        return instance;
    }

    /**
     * Init cache according to the configured cache type.
     * @param properties {@link Properties}
     */
    public static void init(Properties properties) {
        // For this application value the method returns without creating any cache or stopping
        // threads.
        if (ReportViewerSupport.configProperties.getProperty("application", "").equals("i-net DesignerXML")) {
            return;
        }
        // On re-initialization the running threads are stopped and the in-memory maps are cleared
        // before the new cache replaces the old one.
        if (instance != null) {
            stopThreads();
        }
        // Each persistent cache type falls back to a MemoryCache when it is not available and
        // records TYPE_MEMORY, so getType reports the cache that is really in use.
        switch (ReportViewerSupport.getCacheType()) {
            case Cache.TYPE_DATABASE:
                instance = primaryCache = new DatabaseCache();
                if (!instance.isAvailable()) {
                    if (ReportViewerSupport.isInfoEnabled()) {
                        ReportViewerSupport.logMessage("[CACHE] initializing database cache failed. Using MemoryCache now.");
                    }
                    instance = primaryCache = new MemoryCache();
                    ReportViewerSupport.setCacheType(Cache.TYPE_MEMORY);
                }
                break;
            case Cache.TYPE_EXTERNAL_DATABASE:
                instance = primaryCache = new ExternalDBCache();
                if (!instance.isAvailable()) {
                    if (ReportViewerSupport.isInfoEnabled()) {
                        ReportViewerSupport.logMessage("[CACHE] initializing external database cache failed. Using MemoryCache now.");
                    }
                    instance = primaryCache = new MemoryCache();
                    ReportViewerSupport.setCacheType(Cache.TYPE_MEMORY);
                }
                break;
            case Cache.TYPE_HARDDISK:
                instance = primaryCache = new HDCache();
                if (!instance.isAvailable()) {
                    if (ReportViewerSupport.isInfoEnabled()) {
                        ReportViewerSupport.logMessage("[CACHE] initializing harddisk cache failed. Using MemoryCache now.");
                    }
                    instance = primaryCache = new MemoryCache();
                    ReportViewerSupport.setCacheType(Cache.TYPE_MEMORY);
                }
                break;
            default:
                primaryCache = new MemoryCache();
                instance = primaryCache;
                break;
        }

        // The cluster cache wraps nothing here and replaces instance while primaryCache keeps the
        // base cache; when it fails to construct, the base cache stays active.
        if (License.isClusterLicensed()) {
            try {
                instance = new ClusterCache();
            } catch (Exception ex) {
                ReportViewerSupport.logTrace(ex);
            }
        }

        // The scheduled cache wraps whatever instance was chosen, possibly the cluster cache, so
        // it always ends up the outermost layer.
        if (ReportViewerSupport.isProductLocked()) {
            instance = new ScheduledCache(instance);
        }

    }

    /**
     * Stops the cache threads and shuts the cache down
     */

    public static void shutdown() {
        stopThreads();
        if (instance instanceof ClusterCache) {
            ((ClusterCache) instance).stopCluster();
        }
        CacheEntry.shutdown();
    }

    /**
     * Interrupts the timeout thread and joins it, so no timeout pass can touch the maps while they
     * are cleared below.
     */
    private static void stopThreads() {
        Thread tt = timeoutThread;
        if (tt != null) {
            tt.interrupt();
            try {
                if (ReportViewerSupport.isDetailEnabled()) {
                    ReportViewerSupport.logDebug("wait until timeout Thread dies");
                }
                tt.join();
                if (ReportViewerSupport.isDetailEnabled()) {
                    ReportViewerSupport.logDebug("timeout Thread ended");
                }
            } catch (InterruptedException e) {
                ReportViewerSupport.logTrace(e);
            }
        }
        if (storeWriter != null) {
            CacheWriter.stopWriters();
            if (ReportViewerSupport.isDetailEnabled()) {
                ReportViewerSupport.logDebug("all writer threads died");
            }
        }
        storeWriter = null;
        timeoutThread = null;
        pendingRequests.clear();
        entries.clear();
        // Resets every buffer slot to -2 after the writers have stopped.
        for (int i = 0; i < CacheWriter.bufferPages.length; i++) {
            CacheWriter.bufferPages[i] = -2;
        }
    }

    /**
     * You can set your own engineFactory to create <CODE>Engine</CODE>
     * @param engine EngineFactory
     * @see com.inet.report.cache.EngineFactory
     */
    public static void setEngineFactory(EngineFactory engine) {
        if (engine == null) {
            throw new IllegalArgumentException("EngineFactory should not be null");
        }
        engineFactory = engine;
    }

    /**
     * get the EngineFactory
     * @return the used Engine Factory
     */
    public static EngineFactory getEngineFactory() {
        return engineFactory;
    }

    /**
     * Returns a <CODE>ReportCacheKey</CODE> that identifies an entry in the cache matching the given properties.
     * @param properties the report properties
     * @return A valid key to be used for further cache access.
     * @throws ReportException If the key could not be generated
     */
    public ReportCacheKey getKey(Properties properties) throws ReportException {
        return getKey(properties, null, null);
    }

    /**
     * if you have a PropertiesChecker, you can use this method to get a key
     *
     * @param properties Properties to lookup the cache
     * @param propertiesChecker the checker for the properties
     * @param requestObject your custom object
     * @return the cache key if found
     * @throws ReportException if an error occur
     */
    public abstract ReportCacheKey getKey(Properties properties, PropertiesChecker propertiesChecker, Object requestObject) throws ReportException;

    /**
     * Returns the byte[] of a page of a report, identified by the given key (see {@link #getKey getKey()}).
     * This method waits until the page is available.
     * @param key the key identifying the report
     * @param pageNumber the page number
     * @throws PageOutOfRangeException if the requested page does not exist
     * @throws ReportException if a generation problem occurs
     * @throws KeyNotFoundException if the given key is invalid
     * @return the byte[] result of the given key and pageNumber
     */
    public abstract byte[] getPageAndWait(ReportCacheKey key, int pageNumber) throws PageOutOfRangeException, KeyNotFoundException, ReportException;

    /**
     * gets the grouptree
     * @param key ReportCacheKey
     * @param idFrom int
     * @param idTo int
     * @return byte[]
     * @throws KeyNotFoundException if the report cannot be found in the cache
     * @throws ReportException if an generating error occur
     */
    public byte[] getGroupTreeAndWait(ReportCacheKey key, int idFrom, int idTo) throws KeyNotFoundException, ReportException {
        // Page 0 of every entry holds the raw group tree, so the group tree is read through the
        // page API.
        byte[] bs = getPageAndWait(key, 0);
        if (bs == null && ReportViewerSupport.isDetailEnabled()) {
            ReportViewerSupport.logDebug("group tree is not in the cache.");
        }
        return GroupTreeExtractor.extract(bs, idFrom, idTo);
    }

    /**
     * get the page count of a report
     * @param key the report key
     * @return the page count of the report
     * @throws KeyNotFoundException if the report cannot be found in the cache
     * @throws ReportException if an generating error occur
     */
    public abstract int getPageCountAndWait(ReportCacheKey key) throws KeyNotFoundException, ReportException;

    /**
     * get the total page size
     * @param key ReportCacheKey
     * @return int
     * @throws KeyNotFoundException if the key is invalid
     * @throws ReportException if an error occur
     */
    public abstract int getTotalPageSizeAndWait(ReportCacheKey key) throws KeyNotFoundException, ReportException;

    /**
     * lock the report from other thread
     * @param key ReportCacheKey
     * @throws KeyNotFoundException if the report cannot be found in the cache
     * @throws ReportException if an generating error occur
     */
    public abstract void lock(ReportCacheKey key) throws KeyNotFoundException, ReportException;

    /**
     * unlock the report from other thread
     * @param key ReportCacheKey
     * @throws KeyNotFoundException if the report cannot be found in the cache
     * @throws ReportException if an generating error occur
     */
    public abstract void unlock(ReportCacheKey key) throws KeyNotFoundException, ReportException;

    /**
     * Add a <CODE>Engine</CODE> to the cache
     * @param engine Engine
     * @param aliasName the key
     * @throws ReportException if the pages of the engine cannot be added or
     *  the key already exists
     */
    public void addEngine(Engine engine, ReportCacheKey aliasName) throws ReportException {
        // An existing key is rejected before any page is written, so an entry already in the cache
        // is never overwritten.
        if (exists(aliasName)) {
            throw ReportExceptionFactory.createReportException(engine, "engExistsalready");
        }
        try {
            ReportPageList cacheWriter = new ReportPageList(aliasName);
            // The null placeholder reserves index 0 for the group tree, and report pages start at
            // index 1, matching engine page numbering; for example, 3 pages give list indices 1 to
            // 3.
            cacheWriter.add(null);
            int totalPageCount = engine.getPageCount();
            for (int i = 1; i <= totalPageCount; i++) {
                byte[] bv = engine.getPageData(i);
                cacheWriter.add(bv);
            }
            // Writing page 0 last is the signal that every page has been added.
            cacheWriter.set(engine.getRawGroupTree(), 0); // set page 0 = grouptree
        }
        catch (Exception ex) {
            throw new ReportException(ex.getMessage(), 2002);
        }
    }

    /**
     * Add a jra file to the cache
     * @param jraFile the archive data
     * @param aliasName the key
     * @throws ReportException if the data cannot be added
     */
    public void addJRA(byte[] jraFile, ReportCacheKey aliasName) throws ReportException {
        try {
            ReportPageList cacheWriter = new ReportPageList(aliasName);
            cacheWriter.add(null);
            cacheWriter.add(jraFile);
            cacheWriter.set(null, 0); // set page 0 = grouptree
        }
        catch (Exception ex) {
            throw new ReportException(ex.getMessage(), 2002);
        }
    }

    /**
     * Returns the binary data of a page of a report.
     * @param key the key identifying the report
     * @param pageNumber the page to be returned
     * @throws PageOutOfRangeException if the requested page does not exist
     * @throws KeyNotFoundException if the key is not valid
     * @throws ReportException if an error occurs
     * @return the result page of the report
     * @see #getPageAndWait
     */
    abstract byte[] fetchPage(ReportCacheKey key, int pageNumber) throws PageOutOfRangeException, KeyNotFoundException, ReportException;

    /**
     * Returns the number of unfinished cache entries
     *
     * @param bClientCount Take client count into account that hold scheduled result
     *
     * @return the number of unfinished cache entries
     */
    protected final int countUnfinished(boolean bClientCount) {
        int count = 0;
        try {
            ReportCacheKey[] keys = getReports();
            for (int i = 0; i < keys.length; i++) {
                if (!isFinished(keys[i])) {
                    count++;
                }
            }
        } catch (ReportException e) {
            if (ReportViewerSupport.isWarningEnabled()) {
                ReportViewerSupport.logThrowable(e);
            }
        }
        if (count > peakUnfinishedCount) {
            peakUnfinishedCount = count;
        }
        // With bClientCount set, the maximum user count is added on top, but only when it is
        // positive; the peak figure above never includes it.
        if (bClientCount == true) {
            count += ReportViewerSupport.getMaxUsers() > 0 ? ReportViewerSupport.getMaxUsers() : 0;
        }
        return count;
    }

    /**
     * Returns if an entry with the given key exists in this <CODE>Cache</CODE>
     * @param key the key
     * @return true if an entry with the given key exists in this Cache
     */
    public abstract boolean exists(ReportCacheKey key);

    /**
     * Creates a key for the given properties with the engine factory.
     *
     * @param properties Properties to lookup the cache
     * @return the cache key
     *
     * @throws ReportException if the key could not be created
     */

    public ReportCacheKey createKey(Properties properties) throws ReportException {
        return createKey(properties, null, null);
    }

    /**
     * Creates a key for the given properties with the engine factory. If a propertiesChecker is given,
     * the properties are checked first.
     *
     * @param properties Properties to lookup the cache
     * @param propertiesChecker the checker for the properties
     * @param requestObject your custom object. Needed if propertiesChecker is set
     * @return the cache key
     *
     * @throws ReportException if the key could not be created
     */
    public ReportCacheKey createKey(Properties properties, PropertiesChecker propertiesChecker, Object requestObject) throws ReportException {

        // The PropertyChecker marker put into the same Properties object keeps the checker from
        // running twice for one request.
        if (propertiesChecker != null && properties.get("PropertyChecker") == null) {
            try {
                propertiesChecker.checkProperties(properties, requestObject);
                properties.put("PropertyChecker", "PropertyChecker");
            } catch (ReportException ex) {
                throw ex;
            } catch (Throwable ex) {
                if (ReportViewerSupport.isWarningEnabled()) {
                    ReportViewerSupport.logError("Could not execute checkProperties, reason:");
                }
                ReportViewerSupport.logTrace(ex);
                throw new ReportException(ex.toString(), 2002);
            }
        }

        ReportCacheKey key = engineFactory.getKey(properties);
        return key;
    }

    /**
     * Deletes any entries associated with the given aliasName from this <CODE>Cache</CODE>
     *
     * @param aliasName A string indentifing the reports associated with the aliasName
     * @throws ReportException if an error occurs
     */
    public abstract void delete(String aliasName) throws ReportException;

    /**
     * Deletes any entries associated with the given key from this <CODE>Cache</CODE>
     *
     * @param key A ReportCacheKey indentifing the reports
     * @throws ReportException if an error occurs
     */
    public abstract void delete(ReportCacheKey key) throws ReportException;

    /**
     * returns true, if the requested page exists in the cache; otherwise the request is added to the pending requests
     * @param req CacheRequest
     * @return boolean
     * @throws ReportException if an error occur
     */
    static boolean isPageAvailable(CacheRequest req) throws ReportException {

        // Throws when the key is unknown, before anything is queued, so no request is left waiting
        // on a key that does not exist.
        if (!instance.exists(req.key)) {
            throw new KeyNotFoundException(req.key);
        }
        synchronized (pendingRequests) {
            CacheEntry re = getEntry(req.key);
            PageList pl = re.getPages();
            int pageNumber = req.pageNumber;
            // A finished entry (state 2) serves any page. Otherwise page 0 must wait for
            // completion, and page n becomes available once loadedPages reaches n; for example,
            // with 4 pages loaded, page 5 is queued.
            if (re.getPageState() == 2 || pl != null && (pageNumber == 0 && re.getPageState() == 2 || pageNumber != 0 && pageNumber <= re.loadedPages)) {
                return true;
            }
            // The request stays queued until a writer or removeEntry wakes it.
            pendingRequests.put(req);
            return false;
        }
    }

    static void startJraEngine(ReportCacheKey key, Properties props, PropertiesChecker checker, Object requestObject) {
        ReportPageList cacheWriter = new ReportPageList(key);
        JraRunnable rc = new JraRunnable(key, props, checker, requestObject, cacheWriter);
        Thread t = new Thread(rc, "jra engine");
        t.start();
    }

    /**
     * initilize and start a <CODE>Engine</CODE> for report
     * @param key ReportCacheKey
     * @param props the report properties
     * @param checker the checker for the properties
     * @param requestObject your custom object
     * @throws ReportException if an error occur
     */
    final void startEngine(final ReportCacheKey key, final Properties props, final PropertiesChecker checker, final Object requestObject) throws ReportException {

        // jar and jra requests are handed to a background thread and return at once; that thread
        // later generates the java output itself.
        if (props.containsKey("export_fmt") &&
                (props.get("export_fmt").equals("jar") || props.get("export_fmt").equals("jra"))) {
            startJraEngine(key, props, checker, requestObject);
            return;
        }

        // A font request registers a placeholder entry under its own key, then regenerates the
        // report as java under a new key, deleting any earlier result for that key first.
        if ("font".equals(key.exportFormat)) {
            putEntry(key, new CacheEntry(key));
            Properties newProps = (Properties) props.clone();
            newProps.setProperty("export_fmt", "java");
            ReportCacheKey cacheKey = instance.createKey(newProps, checker, requestObject);
            delete(cacheKey);
            startEngine(cacheKey, newProps, checker, requestObject);
            Thread.yield();
            return;
        }

        if (ReportViewerSupport.isInfoEnabled()) {
            ReportViewerSupport.logMessage("### startEngine req" + requestObject);
        }
        if (ReportViewerSupport.isInfoEnabled()) {
            ReportViewerSupport.logMessage("### PropertiesChecker " + checker);
        }
        // The engine is made to produce the format named by the key, overriding whatever the
        // caller put into props.
        props.put("export_fmt", key.exportFormat);

        Engine eng = engineFactory.createEngine(props);

        if (checker != null) {
            try {
                checker.checkProperties(eng, props, requestObject);
            } catch (ReportException ex) {
                ReportViewerSupport.logTrace(ex);
                throw ex;
            } catch (Throwable ex) {
                if (ReportViewerSupport.isWarningEnabled()) {
                    ReportViewerSupport.logError("Could not check properties:");
                }
                ReportViewerSupport.logTrace(ex);
                throw ReportExceptionFactory.createWrapException(eng, ex);
            }
        }

        ReportPageList pageList = new ReportPageList(key);
        eng.setCachedPages(pageList);

        // Assumes an entry for the key was registered before this call; without one this line
        // throws a NullPointerException.
        CacheEntry cacheEntry = getEntry(key);
        cacheEntry.setEngine(eng);
        try {
            eng.execute();
        }
        catch (Throwable ex) {
            // A failed execution removes the entry only if it is still the current one, so later
            // requests do not find a broken result.
            removeIfCurrent(cacheEntry);
            throw ReportExceptionFactory.createWrapException(eng, ex);
        }

    }

    /**
     * returns true, if the report is finish generate
     * @param key ReportCacheKey
     * @throws ReportException if an error occur
     * @return boolean
     */
    public boolean isFinished(ReportCacheKey key) throws ReportException {
        // A missing entry counts as finished here, so countUnfinished and the JRA wait loop do not
        // block on deleted keys.
        CacheEntry re = getEntry(key);
        if (re == null) {
            return true;
        } else if (re.getPageState() == 2) {
            return true;
        }
        return false;
    }

    /**
     * returns true, if the report is finish generate
     * @param key ReportCacheKey
     * @return boolean
     */
    static boolean isFinishedInRam(ReportCacheKey key) {
        // Unlike isFinished, a missing entry means not finished here.
        CacheEntry re = getEntry(key);
        if (re == null) {
            return false;
        } else if (re.getPageState() == 2) {
            return true;
        }
        return false;
    }

    /**
     * returns the running count
     * @param key ReportCacheKey
     * @return running count
     */
    static int getRunningCountInRam(ReportCacheKey key) {
        CacheEntry re = getEntry(key);
        if (re == null) {
            return 0;
        } else {
            return re.runningCount;
        }
    }

    /**
     * returns the total page size
     * @param key  ReportCacheKey
     * @return total page size
     */
    static int getTotalPagesInRam(ReportCacheKey key) {
        CacheEntry re = getEntry(key);
        if (re == null) {
            return -1;
        } else {
            return re.totalPages;
        }
    }

    /**
     * returns the loaded pages
     * @param key ReportCacheKey
     * @return loade pages
     */
    static int getLoadedPagesInRam(ReportCacheKey key) {
        CacheEntry re = getEntry(key);
        if (re == null) {
            return -1;
        } else {
            return re.loadedPages;
        }
    }
    /**
     * returns the size of the current page
     * @param key ReportCacheKey
     * @return the page size, 0 if no entry exists
     */
    static int getPageSizeInRam(ReportCacheKey key) {
        CacheEntry re = getEntry(key);
        if (re == null) {
            return 0;
        } else {
            return re.pageSize;
        }
    }

    /**
     * returns the status of the entry
     * @param key ReportCacheKey
     * @return the status, 0 if no entry exists
     */
    static int getStatusInRam(ReportCacheKey key) {
        CacheEntry re = getEntry(key);
        if (re == null) {
            return 0;
        } else {
            return re.status;
        }
    }
    static CacheEntry getEntry(ReportCacheKey key) {
        return findEntry(key, true);
    }

    /**
     * finds the cache entry for a report key
     * @param key ReportCacheKey
     * @param search whether the schedule key is searched too
     * @return CacheEntry
     */
    static CacheEntry findEntry(ReportCacheKey key, boolean search) {
        // Lookup order: the exact key in RAM, then its schedule variant in RAM, then the store for
        // the exact key, which is cached into RAM when found, then a recursive lookup of the
        // schedule variant.
        CacheEntry re = (CacheEntry) entries.get(key);
        if (search && re == null && key.isRequestScheduleInProcessReport() == false) {
            ReportCacheKey schedKey = key.create(true);
            re = (CacheEntry) entries.get(schedKey);
        }
        if (re == null && storeWriter != null) {
            try {
                re = storeWriter.loadEntry(key, search);
                if (re != null) {
                    putEntry(key, re);
                }
            } catch (ReportException ex) {
                ReportViewerSupport.logDebug(ex);
            }
        }
        if (re != null) {
            return re;
        }
        // The schedule variant reports itself as isRequestScheduleInProcessReport, so the
        // recursion stops after one level.
        if (search && key.isRequestScheduleInProcessReport() == false) {
            ReportCacheKey schedKey = key.create(true);
            return getEntry(schedKey);
        }
        return re;
    }

    static void putEntry(ReportCacheKey key, CacheEntry entry) {
        entries.put(key, entry);
    }

    /**
     * Gets the cache entry from ram.
     *
     * @param key the key
     * @return the cache entry from ram
     */
    public static CacheEntry getCacheEntryFromRam(ReportCacheKey key) {
        return (CacheEntry) entries.get(key);
    }

    /**
     * Returns the keys of all reports in the cache
     * @return all reports in the cache
     * @throws ReportException if an error occurs
     */
    public abstract ReportCacheKey[] getReports() throws ReportException;

    static void removeEntry(ReportCacheKey key) {
        if (key == null) {
            return;
        }
        CacheRequest req;
        // Waiting clients for this key are woken before the entry disappears, and given one second
        // to react before the removal.
        if ((req = pendingRequests.remove(key, 0)) != null) {
            req.notifyClients();
            try {
                Thread.sleep(1000);
            }
            catch (InterruptedException iex) {
            }
        }
        entries.remove(key);
    }

    static Iterator keyIterator() {
        // Iterates over a snapshot, so callers may remove entries while iterating without a
        // ConcurrentModificationException.
        Object[] keys = entries.keySet().toArray();
        return Arrays.asList(keys).iterator();
    }

    static Iterator valueIterator() {
        Object[] keys = entries.values().toArray();
        return Arrays.asList(keys).iterator();
    }

    /**
     * returns true if all pages are wrote to store
     * @param key the cache key
     * @return true if all pages are wrote to store
     * @throws ReportException if an error occur
     * @throws KeyNotFoundException if the key is not valid
     */
    public boolean isFinishWrittenToStore(ReportCacheKey key) throws ReportException, KeyNotFoundException {
        // Without a store writer there is nothing to flush, so finishing generation is enough.
        if (storeWriter == null) {
            return isFinished(key);
        }
        CacheEntry entry = getEntry(key);
        if (entry == null) {
            throw new KeyNotFoundException(key);
        }

        if (entry.getPageState() != 2) {
            return false;
        }

        // A finished entry still counts as not written until loadedPages reaches totalPages.
        if (entry.totalPages == entry.loadedPages) {
            return true;
        }

        return false;
    }

    /**
     * Sets whether a report is a scheduled report.
     *
     * @param key The key
     * @param bSchedule True to let a report be generated
     * @throws ReportException if an error occurs
     */
    public abstract void setSchedule(ReportCacheKey key, boolean bSchedule) throws ReportException;

    /**
     * Checks if a report with a given key is a scheduled report.
     * @param key The key
     * @return boolean True if set
     * @throws ReportException if an error occurs
     */
    public boolean isScheduleReport(ReportCacheKey key) throws ReportException {
        if (exists(key) == true) {
            return getEntry(key).isSchedule();
        }
        else {
            throw new ReportException("[Cache] The report can not be found in the Cache. report " + key.aliasName, 2010);
        }
    }

    /**
     * Checks if a report failed.
     * @param key The key
     * @return true if the report failed
     * @throws ReportException if an error occurs
     */
    public boolean isFailedReport(ReportCacheKey key) throws ReportException {
        CacheEntry ce = getEntry(key);
        if (ce != null) {
            return ce.failed;
        }
        else {
            throw new ReportException("[Cache] The report can not be found in the Cache. report " + key.aliasName, 2010);
        }
    }


    /**
     * write a cache entry to store
     * @param entry CacheEntry
     */
    abstract void writeEntry(CacheEntry entry);

    /**
     * returns the cache type
     * @return int
     */
    public int getType() {
        return ReportViewerSupport.getCacheType();
    }

    /**
     * test if the cache is a cluster cache
     * @return boolean
     */
    public static boolean isTypeClusterCache() {
        return ReportViewerSupport.isEvaluation();
    }

    /**
     * test if the cache is a scheduler cache
     * @return boolean
     */
    public static boolean isTypeSchedulerCache() {
        return ReportViewerSupport.isProductLocked();
    }

    /**
     * returns true, if the Cache Type is available for the current setup.
     * @return true, if the Cache ist available, otherwise false
     */
    abstract boolean isAvailable();

    /**
     * returns the size of all cached pages in bytes
     * @return size of all cached pages
     */
    static int getTotalCachedBytes() {
        int size = 0;
        Object[] keys = entries.keySet().toArray();
        for (int j = 0; j < keys.length; j++) {
            CacheEntry ce = (CacheEntry) entries.get(keys[j]);
            try {
                PageList el = ce.getPages();
                // Pages that throw or are null while they are being read are skipped, so the total
                // is a best-effort figure.
                for (int i = 0; el != null && i < el.size(); i++) {
                    try {
                        byte[] bs = el.getPage(i);
                        // The sum is an int and can overflow when more than about 2 GB of pages
                        // are cached.
                        size += bs.length;
                    }
                    catch (Throwable ex1) {
                    }
                }
            }
            catch (Throwable ex2) {
            }
        }
        return size;
    }

    /**
     * Reset the cache timeout
     * @param key the cache key
     */
    public void resetCacheTimeout(ReportCacheKey key) {
        CacheEntry cacheEntry = getEntry(key);
        if (cacheEntry != null) {
            cacheEntry.resetTimeout();
        }
    }

    /**
     * Get the cache instance
     * @return the cache instance
     */
    static Cache getInstance() {
        return instance;
    }

}
