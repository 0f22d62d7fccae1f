package com.inet.report.cache;

import com.inet.annotations.PublicApi;
import com.inet.classloader.ObjectStreams;
import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.PropertiesChecker;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.ReportGenerator;
import com.inet.report.cache.store.CacheStoreType;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationChangeListener;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.servlets.PropertiesCheckerConfig;
import com.inet.report.util.EngineUtils;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.Properties;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nullable;

/**
 * <code>Cache</code> is where all the created reports are stored.
 */
@PublicApi
public abstract class Cache {

    /**
     * Used by the getKey and createKey overloads that take no factory; replaceable with
     * setEngineFactory.
     */
    private static EngineFactory engineFactory = new EngineFactoryImpl();

    /**
     * Assigned only inside init(), which runs under the Cache.class lock; stays null in the
     * designer.
     */
    private static volatile Cache instance = null;

    static {
        // finished reports are removed from the cache whenever a data source configuration changes
        ForkJoinPool.commonPool().execute( () -> {
            DataSourceConfigurationManager.addDataSourceConfigurationListener( new DataSourceConfigurationChangeListener()
            {
                private void clear() {
                    try {
                        // Read once into a local; null before getCache() first created the cache
                        // and always in the designer.
                        Cache cache = instance;
                        if( cache != null )
                        {
                            // A ReportException from any report ends the pass; reports after it
                            // stay cached until the next change.
                            for( ReportCacheKey rck : cache.getReports() )
                            {
                                if( cache.isFinished(rck) )
                                {
                                    cache.delete(rck);
                                }
                            }
                        }
                    } catch (ReportException e) {
                        BaseUtils.printStackTrace(e);
                    }
                }

                @Override
                public void removedDataSourceConfiguration( DataSourceConfiguration dsc )
                {
                    clear();
                }

                @Override
                public void propertyChanged( DataSourceConfiguration dsc, String property, String oldValue, String newValue )
                {
                    clear();
                }

                @Override
                public void addedDataSourceConfiguration( DataSourceConfiguration dsc )
                {
                    clear();
                }
            } );
        } );
    }

    /**
     * Constructor. <CODE>Cache</CODE> is a singleton.
     *
     * Please use <CODE>getCache()</CODE> to access the cache!
     */
    protected Cache() {
    }

    /**
     * Returns the cache instance. In the designer no cache is created and null is returned.
     *
     * @return the cache instance.
     */
    public static Cache getCache() {
        // double-check-lock-design pattern
        Cache ci = instance;
        // Fast path without locking once the instance exists.
        if (ci != null) {
            return ci;
        }
        synchronized (Cache.class) {
            if (instance == null) {
                // Only the first caller that finds no instance creates it; later callers get the
                // same object.
                init();
            }
            return instance;
        }
    }

    /**
     * This method is called from getCache to do the initialization.
     */
    private static void init() {
        // No cache in the designer, so instance stays null and every getCache() call takes the
        // locked path and returns null.
        if (EngineUtils.isDesigner()) {
            return;
        }
        if( instance != null )
        {
            instance.destroy();
        }
        instance = new CacheStoreType();
    }

    /**
     * Destroy the cache explicitly (e.g. on server shutdown).
     */
    public static void shutdown() {
        // Clears the stored reports but keeps the instance, so getCache() afterwards returns the
        // same, emptied cache.
        if (instance != null) {
            instance.destroy();
        }
    }

    /**
     * Failures while clearing are dropped so shutdown never throws.
     */
    private void destroy() {
        try
        {
            clear();
        }
        catch( ReportException e )
        {
            // ignored
        }
    }

    /**
     * Sets the <CODE>EngineFactory</CODE> used by the cache for EngineFactory.createEngine() and EngineFactory.getKey().
     *
     * @param factory The <CODE>EngineFactory</CODE> used by the cache for EngineFactory.createEngine().
     */
    public static void setEngineFactory(EngineFactory factory) {
        // Rejecting null keeps getEngineFactory() and the delegating key methods from handing on a
        // null factory.
        if (factory == null) {
            throw new IllegalArgumentException("EngineFactory should not be null");
        }
        Cache.engineFactory = factory;
    }

    /**
     * Gets the <CODE>EngineFactory</CODE> used by the cache for EngineFactory.createEngine() and EngineFactory.getKey().
     *
     * @return the <CODE>EngineFactory</CODE> used by the cache for EngineFactory.createEngine().
     */
    public static EngineFactory getEngineFactory() {
        return engineFactory;
    }

    /**
     * Get the PropertiesChecker which is used in the cache.
     * @return the checker
     */
    public static PropertiesChecker getPropertiesChecker() {
        // Looked up on every call rather than held in this class.
        return (PropertiesChecker) PropertiesCheckerConfig.propertiesChecker.get();
    }

    /**
     * Get a ReportCacheKey for properties. Use this ReportCacheKey for getPage(...) calls.
     *
     * @param properties the properties/parameters.
     * @return the ReportCacheKey
     * @throws ReportException Thrown when the properties, which came from the user, are invalid.
     */
    public ReportCacheKey getKey(final Properties properties) throws ReportException {
        // Uses the configured checker and a null context, which requires the thread-local session
        // to be set.
        return getKey(properties, getPropertiesChecker(), null);
    }

    /**
     * Get a ReportCacheKey for properties. Use this ReportCacheKey for getPage(...) calls.
     *
     * @param properties the properties/parameters.
     * @param checker the propertiesChecker or null
     * @param context user context. If null the thread local session must be set
     *
     * @return the ReportCacheKey
     * @throws ReportException Thrown when the properties, which came from the user, are invalid.
     */
    public ReportCacheKey getKey(final Properties properties, final PropertiesChecker checker, final Object context) throws ReportException {
        return getKey(properties, checker, engineFactory, context);
    }

    /**
     * Get a ReportCacheKey for properties. Use this ReportCacheKey for getPage(...) calls.
     *
     * @param properties the properties/parameters.
     * @param propertiesChecker the propertiesChecker with which the validity of the properties are checked.
     * @param factory the EngineFactory. Must not be null.
     * @param context user context. If null the thread local session must be set
     * @return the ReportCacheKey
     * @throws ReportException Thrown when the properties, which came from the user, are invalid.
     */
    public abstract ReportCacheKey getKey(Properties properties, PropertiesChecker propertiesChecker, EngineFactory factory, Object context) throws ReportException;


    /**
     * Get a page of the report.
     * Gets the page of the report at the given index. The method blocks until the requested report pageindex is  there
     * or an error occurs.
     *
     * @param ck the ReportCacheKey, which defines the parameterset.
     * @param number the number of the page.
     *
     * @return the page or document content.
     * @throws PageOutOfRangeException Thrown, if the pageIndex is higher than the pagecount.
     * @throws KeyNotFoundException Thrown, if the ReportCacheKey is invalid.
     * @throws ReportException if some other error occurs (Connection could not be setup, Report could not be read etc).
     */
    public final byte[] getPageAndWait(ReportCacheKey ck, int number) throws PageOutOfRangeException, KeyNotFoundException,
        ReportException {
        // Passes 0 as the timeout; how 0 is treated is up to the implementation.
        return getPageAndWait(ck, number, 0);
    }

    /**
     * Get a page of the report.
     * Gets the page of the report at the given index. The method blocks until the requested report pageindex is  there
     * or an error occurs.
     *
     * @param key the ReportCacheKey, which defines the parameterset.
     * @param pageIndex the number of the page.
     * @param timeout milliseconds how long to wait.
     *
     * @return the page or document content.
     * @throws PageOutOfRangeException Thrown, if the pageIndex is higher than the pagecount.
     * @throws KeyNotFoundException Thrown, if the ReportCacheKey is invalid.
     * @throws ReportException if some other error occurs (Connection could not be setup, Report could not be read etc).
     */
    public abstract byte[] getPageAndWait(ReportCacheKey key, int pageIndex, int timeout) throws PageOutOfRangeException, KeyNotFoundException, ReportException;

    /**
     * Get a group tree of the report.
     * Gets the group tree of the report at the given groupnumber. The method blocks until the requested report pageindex is  there
     *
     * @param key the ReportCacheKey, which defines the parameterset.
     * @param groupNumber the number of the group. The first group is 0.
     * @param requestType the request type
     *
     * @return the grouptree or null, if there is no grouptree.
     * @throws KeyNotFoundException Thrown, if the ReportCacheKey is invalid.
     * @throws ReportException if some other error occurs (Connection could not be setup, Report could not be read etc).
     */
    public final byte[] getGroupTreeAndWait(ReportCacheKey key, int groupNumber, int requestType) throws KeyNotFoundException, ReportException {
        return getGroupTreeAndWait( key, groupNumber, requestType, 0 );
    }

    /**
     * Get a group tree of the report.
     * Gets the group tree of the report at the given groupnumber. The method blocks until the requested report pageindex is  there
     *
     * @param key the ReportCacheKey, which defines the parameterset.
     * @param groupNumber the number of the group. The first group is 0.
     * @param requestType the request type
     * @param timeout milliseconds how long to wait.
     *
     * @return the grouptree or null, if there is no grouptree.
     * @throws KeyNotFoundException Thrown, if the ReportCacheKey is invalid.
     * @throws ReportException if some other error occurs (Connection could not be setup, Report could not be read etc).
     */
    public byte[] getGroupTreeAndWait(ReportCacheKey key, int groupNumber, int requestType, int timeout) throws KeyNotFoundException, ReportException {
        // This default ignores groupNumber and requestType and returns page 0 of the report as the
        // group tree.
        byte[] val =  getPageAndWait( key,0, timeout );
        if (val == null && BaseUtils.isDebug())
        {
            BaseUtils.debug("group tree is not in the cache.");
        }
        return val;
    }

    /**
     * Get the pagecount of the report.
     *
     * @param ck the ReportCacheKey, which defines the parameterset.
     * @return the pagecount.
     * @throws KeyNotFoundException Thrown, if the ReportCacheKey is invalid.
     * @throws ReportException if some other error occurs (Connection could not be setup, Report could not be read etc).
     */
    public final int getPageCountAndWait(ReportCacheKey ck) throws KeyNotFoundException, ReportException {
        return getPageCountAndWait(ck, 0);
    }

    /**
     * Get the pagecount of the report.
     *
     * @param key the ReportCacheKey, which defines the parameterset.
     * @param timeout milliseconds how long to wait.
     * @return the pagecount.
     * @throws KeyNotFoundException Thrown, if the ReportCacheKey is invalid.
     * @throws ReportException if some other error occurs (Connection could not be setup, Report could not be read etc).
     */
    public abstract int getPageCountAndWait(ReportCacheKey key, int timeout) throws KeyNotFoundException, ReportException;

    /**
     * Get size of all pages together for a report.
     *
     * @param ck the ReportCacheKey, which defines the parameterset.
     * @return the size.
     * @throws KeyNotFoundException Thrown, if the ReportCacheKey is invalid.
     * @throws ReportException if some other error occurs (Connection could not be setup, Report could not be read etc).
     */
    public final int getTotalPageSizeAndWait(ReportCacheKey ck) throws KeyNotFoundException, ReportException {
        return getTotalPageSizeAndWait(ck, 0);
    }

    /**
     * Get size of all pages together for a report.
     *
     * @param key the ReportCacheKey, which defines the parameterset.
     * @param timeout milliseconds how long to wait.
     * @return the size.
     * @throws KeyNotFoundException Thrown, if the ReportCacheKey is invalid.
     * @throws ReportException if some other error occurs (Connection could not be setup, Report could not be read etc).
     */
    public abstract int getTotalPageSizeAndWait(ReportCacheKey key, int timeout) throws KeyNotFoundException, ReportException;

    /**
     * Did the report exceed the limit of pages.
     *
     * @param key the ReportCacheKey, which defines the parameterset.
     * @return true, if the pagelimit was exceeded. In another case false.
     * @throws KeyNotFoundException Thrown, if the ReportCacheKey is invalid.
     * @throws ReportException if some other error occurs (Connection could not be setup, Report could not be read etc).
     */
    public abstract boolean isPageLimitExceeded(ReportCacheKey key) throws KeyNotFoundException, ReportException;

    /**
     * Locks the report. The report can not be swapped anymore until it is unlocked.
     *
     * @param key Defines the report.
     * @throws KeyNotFoundException Thrown, if the ReportCacheKey is invalid.
     * @throws ReportException if some other error occurs (Connection could not be setup, Report could not be read etc).
     */
    public abstract void lock(ReportCacheKey key) throws KeyNotFoundException, ReportException;

    /**
     * Unlocks the report, then the report can be swapped.
     *
     * @param key Defines the report.
     * @throws KeyNotFoundException Thrown, if the ReportCacheKey is invalid.
     * @throws ReportException if some other error occurs (Connection could not be setup, Report could not be read etc).
     */
    public abstract void unlock(ReportCacheKey key) throws KeyNotFoundException, ReportException;

    /**
     * gets the memoryusage in megabytes for the cache.
     *
     * @return MB of the cache.
     */
    public abstract int getMemoryUsage();

    /**
    * Clears the whole cache.
    * @throws ReportException if the cache could not be cleared.
    */
    public abstract void clear() throws ReportException;

    /**
    * Adds an engine to the cache.
    *
    * @param eng the Engine.
    * @param ck the ReportCacheKey.
    * @throws ReportException if some other error occurs (Connection could not be setup, Report could not be read etc).
    */
    public abstract void addEngine(Engine eng, ReportCacheKey ck) throws ReportException;

    /**
    * Checks, if the ReportCacheKey exists in the cache.
    *
    * @param ck the ReportCacheKey, which defines the parameterset.
    * @return true, if one of the pages for this key already in cache.
    */
    public abstract boolean exists(ReportCacheKey ck);

    /**
     * Get a ReportCacheKey for properties but don't create a Engine. Use this ReportCacheKey for createEngine or getKey(...) calls.
     *
     * @param properties the properties/parameters.
     * @return the ReportCacheKey
     * @throws ReportException Thrown when the properties, which came from the user, are invalid.
     */
    public ReportCacheKey createKey( Properties properties ) throws ReportException
    {
        return createKey( properties, getPropertiesChecker(), null );
    }

    /**
     * Get a ReportCacheKey for properties but don't create a Engine. Use this ReportCacheKey for createEngine or getKey(...) calls.
     *
     * @param properties the properties/parameters.
     * @param checker the propertiesChecker or null
     * @param context user context. If null the thread local session must be set
     * @return the ReportCacheKey
     * @throws ReportException Thrown when the properties, which came from the user, are invalid.
     */
    public ReportCacheKey createKey( final Properties properties, final PropertiesChecker checker, final Object context ) throws ReportException
    {
        return createKey( properties, checker, engineFactory, context );
    }

    /**
     * Get a ReportCacheKey for properties but don't create a Engine. Use this ReportCacheKey for createEngine or getKey(...) calls.
     *
     * @param properties the properties/parameters, which must be valid. Use the prior called method getKey(properties, checker).
     * @param propertiesChecker the propertiesChecker with which the validity of the properties are checked.
     * @param factory the EngineFactory. Must not be null.
     * @param context user context. If null the thread local session must be set
     * @return the ReportCacheKey
     * @throws ReportException Thrown when the properties, which came from the user, are invalid.
     */
    public ReportCacheKey createKey( final Properties properties, final PropertiesChecker propertiesChecker, final EngineFactory factory,
                                     final Object context ) throws ReportException
    {
        // Without a checker the properties go to the factory unchecked.
        if( propertiesChecker != null )
        {
            // The marker is written into the caller's Properties, so any later call with the same
            // object skips the check.
            if( properties.get( "PropertyChecker" ) == null )
            {
                try
                {
                    propertiesChecker.checkProperties( properties, context );
                    // Mark as checked to prevent checking twice
                    properties.put( "PropertyChecker", "PropertyChecker" );
                }
                catch( ReportException e )
                {
                    // Validation errors reach the caller; any other failure of the checker is
                    // logged and stops the key creation too.
                    throw e;
                }
                catch( Throwable e )
                {
                    if( BaseUtils.isWarning() )
                    {
                        BaseUtils.warning( "Could not execute checkProperties, reason:" );
                    }
                    BaseUtils.printStackTrace( e );
                    throw ReportExceptionFactory.createReportExceptionWithCause( e );
                }
            }
        }
        // factory must not be null here.
        return factory.getKey( properties );
    }

    /**
     * Deletes the report from the <CODE>Cache</CODE>.
     *
     * @param reportname the name of the report that should be deleted.(Parameters are not regarded).
     * @throws ReportException if some other error occurs (Connection could not be setup, Report could not be read etc).
     */
    public abstract void delete(String reportname) throws ReportException;

    /**
     * Deletes the report from the <CODE>Cache</CODE>.
     *
     * @param ck The ReportCacheKey.
     * @throws ReportException if some other error occurs (Connection could not be setup, Report could not be read etc).
     */
    public abstract void delete(ReportCacheKey ck) throws ReportException;

    /**
     * Is the report finished and is already existance in the Cache.
     *
     * @param ck The ReportCacheKey.
     * @return Return true if the files are complete/finished false otherwise. Returns false also if the ReportCacheKey
     *         does not exist in the <CODE>Cache</CODE>.
     * @throws ReportException if some other error occurs (Connection could not be setup, Report could not be read etc).
     */
    public abstract boolean isFinished(ReportCacheKey ck) throws ReportException;

    /**
     * Is the report in the RAM.
     *
     * @param ck The ReportCacheKey.
     * @return true, if the report is completely read into the memory.
     * @deprecated This method will be removed
     */
    @Deprecated
    public abstract boolean containsInRAM(ReportCacheKey ck);

    /**
     * The memory usage of a report (in bytes).
     *
     * @param ck The ReportCacheKey.
     * @return the size.
     */
    public abstract int getMemoryUsage(ReportCacheKey ck);

    /**
     * The storeusage of a report (in bytes).
     *
     * @param ck The ReportCacheKey.
     * @return the size.
     */
    public abstract long getSwapSize(ReportCacheKey ck);

    /**
     * The storeusage of the whole cache (in bytes).
     *
     * @return the size.
     */
    public abstract long getSwapSize();

    /**
     * Get the current reports which are into the cache.
     *
     * @return the reports
     * @throws ReportException if some other error occurs (Connection could not be setup, Report could not be read etc).
     */
    public abstract ReportCacheKey[] getReports() throws ReportException;

    /**
     * get all reports which are finished written to the store... status before the reports are finished.
     *
     * @param key The ReportCacheKey.
     * @return true, if all reports which have the same report name and report parameter are finished (stored in the cache).
     * @throws KeyNotFoundException Thrown, if the ReportCacheKey is invalid.
     * @throws ReportException if some other error occurs (Connection could not be setup, Report could not be read etc).
     * @deprecated will be removed
     */
    @Deprecated
    public abstract boolean isFinishWrittenToStore(ReportCacheKey key) throws ReportException, KeyNotFoundException;

    /**
     * is failed report
     *
     * @param ck ck
     * @return boolean
     * @throws ReportException if some other error occurs (Connection could not be setup, Report could not be read etc).
     */
    public abstract boolean isFailedReport(ReportCacheKey ck) throws ReportException;

    /**
     * Get exception which causes the report creation fail.
     * @param key The key of the report.
     * @return Failure cause or null if report wasn't failed.
     * @throws ReportException If there isn't a report for the key.
     */
    public Throwable getFailureCause(ReportCacheKey key) throws ReportException {
        // A failed report keeps its serialized Throwable as page 1; waits up to 600000 ms, i.e.
        // ten minutes, for it.
        if (isFailedReport(key)) {
            byte[] data = getPageAndWait(key, 1, 600000);
            try {
                final ObjectInputStream ois = new ObjectStreams.CacheObjectInputStream(new ByteArrayInputStream(data));
                final Throwable cause = (Throwable)ois.readObject();
                ois.close();
                return cause;
            } catch (Exception e) {
                // Any I/O or class resolution problem while reading the cause becomes a
                // ReportException naming the report.
                throw ReportExceptionFactory.createReportExceptionWithCause(e, ReportErrorCode.Cache_getFailureCause,
                        key.getReport());
            }
        }
        return null;
    }

    /**
     * returns TYPE_MEMORY, TYPE_DATABASE or TYPE_HARDDISK
     *
     * @return type
     */
    public abstract int getType();

    /**
     * Resets the timeout of the report in the cache.
     * @param ck The ReportCacheKey.
     */
    public abstract void resetCacheTimeout(ReportCacheKey ck);

    /**
     * Returns the engine of the report, or null.
     * @param ck The ReportCacheKey.
     * @return the engine or null
     */
    public abstract @Nullable ReportGenerator getEngine(ReportCacheKey ck);

    /** cache is memory based */
    public static final int TYPE_MEMORY = 0;

    /** cache is database based */
    public static final int TYPE_DATABASE = 1;

    /** cache is harddisk based */
    public static final int TYPE_HARDDISK = 2;

}
