package com.inet.report.cache;

import com.inet.lib.list.ObjectList;
import com.inet.report.PropertiesChecker;
import com.inet.report.ReportException;

import java.util.Properties;

/**
 * A cache for schedule report in process.<br>
 * This cache decorates another cache and delegates all method invocations to the decorated instance except
 * {@link #getKey(Properties, PropertiesChecker, EngineFactory, Object)} which checks first if the requested report is
 * in the decorated cache or not. If it is not in the decorated cache and the request property
 * "getscheduleinprocessreport" is not true then it throws an exception.
 * 
 *
 */
public class ScheduledReportCache extends Cache {

    /**
     * Decorated cache. Everything except getKey, exists, getReports and isValid goes straight to
     * it.
     */
    private Cache cache;

    /**
     * Creates a new instance of ScheduledReportCache.
     */
    public ScheduledReportCache(Cache baseCache) {
        this.cache = baseCache;
    }

    /**
     * Get the ReportCacheKey for a certain report.<br>
     * This method try to check if the report is already in the cache.
     * <ul>
     * <li>If the request property "getscheduleinprocessreport" is true then the key is requested from the decorated
     * cache without a check.
     * <li>Otherwise the report must already exist in the decorated cache.
     * </ul>
     * 
     * @param properties
     * @param viewerDefaults
     * @param engineFactory
     * @param user
     * @return returns the corresponding CacheKey.
     * @throws ReportException
     */
    @Override
    public ReportCacheKey getKey(Properties properties, PropertiesChecker viewerDefaults, EngineFactory engineFactory,
            Object user) throws ReportException {
        // Only the exact string "true" enables the bypass. A missing property or "TRUE" does not.
        boolean getScheduleReport = "true".equals(properties.getProperty("getscheduleinprocessreport"));
        if (!getScheduleReport) {
            // A key built from the same properties is checked first, so a report missing from the
            // decorated cache fails here with error code 2500 instead of reaching the decorated
            // getKey.
            if (!cache.exists(createKey(properties, viewerDefaults, engineFactory, user))) {
                throw new ReportException(
                        "The requested report does not exists in Cache. The report has to be scheduled first. The report properties:"
                                + properties,
                        2500);
            }
        }
        // With the bypass set, this runs without a check, so whatever the decorated getKey does
        // for an absent report applies.
        return cache.getKey(properties, viewerDefaults, engineFactory, user);
    }

    /**
     * Get page from cache and waits if the page is not yet in cache for a given timeout.
     * 
     * @param key the cache key
     * @param page the index of the requested page.
     * @param timeout a timeout for cache
     * @return returns an byte array with the image of the requested page.
     * @throws PageOutOfRangeException if page number was wrong
     * @throws ReportException if page cannot be rendered
     * @throws KeyNotFoundException if key has not been added to Cache
     */
    @Override
    public byte[] getPageAndWait(ReportCacheKey key, int page, int timeout) throws PageOutOfRangeException,
            KeyNotFoundException, ReportException {
        return cache.getPageAndWait(key, page, timeout);
    }

    /**
     * Get the number of pages for a key. For a non-existing key this is zero.
     * 
     * @param key the report
     * @param timeoutMs timeout in ms
     * @return the page count
     * @throws KeyNotFoundException if key was not supplied to
     *             {@link Cache#getKey(Properties, PropertiesChecker, EngineFactory, Object)}
     * @throws ReportException if cannot get next page
     */
    @Override
    public int getPageCountAndWait(ReportCacheKey key, int timeoutMs) throws KeyNotFoundException, ReportException {
        return cache.getPageCountAndWait(key, timeoutMs);
    }

    /**
     * Gets the total size of the pages for a key.
     * 
     * @param key the report
     * @param timeoutms timeout
     * @return the size
     * @throws KeyNotFoundException if key was not supplied to
     *             {@link Cache#getKey(Properties, PropertiesChecker, EngineFactory, Object)}
     * @throws ReportException if cannot get the next page
     */
    @Override
    public int getTotalPageSizeAndWait(ReportCacheKey key, int timeoutms) throws KeyNotFoundException, ReportException {
        return cache.getTotalPageSizeAndWait(key, timeoutms);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isPageLimitExceeded(ReportCacheKey key) throws KeyNotFoundException, ReportException {
        return cache.isPageLimitExceeded(key);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void lock(ReportCacheKey cacheKey) throws KeyNotFoundException, ReportException {
        cache.lock(cacheKey);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void unlock(ReportCacheKey cacheKey) throws KeyNotFoundException, ReportException {
        cache.unlock(cacheKey);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    byte[] readPage(ReportCacheKey key, int page) throws PageOutOfRangeException, KeyNotFoundException,
            ReportException {
        return cache.readPage(key, page);
    }

    /**
     * Tests if a key is still valid inside this Cache.
     * 
     * @param key to test
     * @return true/false.
     */
    @Override
    public boolean exists(ReportCacheKey key) {
        // Unlike the other methods, this looks up the entry through this instance, not the
        // decorated cache. An entry with status 0 counts as absent.
        CacheEntry entry = getEntry(key);
        if (entry != null && entry.status != 0) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void delete(String reportID) throws ReportException {
        cache.delete(reportID);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void delete(ReportCacheKey key) throws ReportException {
        cache.delete(key);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ReportCacheKey[] getReports() throws ReportException {
        // Only keys accepted by isScheduleReport are returned. A key whose check throws is left
        // out instead of failing the whole list.
        ReportCacheKey[] reports = cache.getReports();
        ObjectList list = new ObjectList(reports.length);
        for (int i = 0; i < reports.length; i++) {
            try {
                if (isScheduleReport(reports[i])) {
                    list.addElement(reports[i]);
                }
            } catch (ReportException re) {
                // if the exception occur, the report cannot be a schedule report.
            }
        }
        ReportCacheKey[] cacheKeys = new ReportCacheKey[list.size()];
        for (int i = 0; i < cacheKeys.length; i++) {
            cacheKeys[i] = (ReportCacheKey)list.elementAt(i);
        }
        return cacheKeys;
    }

    @Override
    public void setSchedule(ReportCacheKey key, boolean schedule) throws ReportException {
        cache.setSchedule(key, schedule);
    }

    /**
     * Use cache cleanup mechanism from aggregated cache instead this mechanism.
     */
    @Override
    void releaseEntry(CacheEntry entry) {
        // Entries are released by the decorated cache.
        cache.releaseEntry(entry);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    boolean isValid() {
        // Always valid; this class holds no state of its own besides the decorated cache.
        return true;
    }

}
