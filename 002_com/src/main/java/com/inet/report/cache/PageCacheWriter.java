package com.inet.report.cache;

import com.inet.report.BaseUtils;
import com.inet.report.GroupTree;
import com.inet.report.ReportException;
import com.inet.report.list.PageStore;

/**
 * A PageStore implementation targeted for caching. i.e. writing implementation
 */
public class PageCacheWriter implements PageStore
{
    private final ReportCacheKey cacheKey;

    private CacheEntryPages memoryCache;

    private final CacheEntry cacheEntry;

    /**
     * Determines whether the pages are also written to the page storage.
     */
    private final boolean hasStorage;

    /**
     * The individual pages storage
     */
    private final PageStorage storeWriter;

    /**
     * the actual render state: 0 running, 1 stopped, 2 finished, 3 error.
     */
    private int renderState;

    /**
     * Determines the entry state after any page writing operation.
     */
    private boolean invalidateOnWrite;

    /**
     * Creates a new storage for pages under the given key.
     *
     * @param cacheKey the key to identify the storage.
     */
    public PageCacheWriter(ReportCacheKey cacheKey)
    {
        // When Cache.storeWriter is null, pages live only in memory (hasStorage is false).
        this(cacheKey, new CacheEntry(cacheKey), Cache.storeWriter);
    }

    /**
     * Creates a new storage for pages under the given key.
     *
     * @param cacheKey the key to identify the storage.
     * @param cacheEntry the cache entry for the key which should be filled with pages.
     * @param storeWriter page storage writer
     */
    PageCacheWriter(ReportCacheKey cacheKey, CacheEntry cacheEntry, PageStorage storeWriter)
    {
        this.cacheKey = cacheKey;
        this.cacheEntry = cacheEntry;
        this.storeWriter = storeWriter;

        // The fields must already be set, since createMemoryCache registers cacheEntry in the
        // Cache and reads storeWriter.
        this.memoryCache = createMemoryCache();
        this.hasStorage = storeWriter != null;
    }

    /**
     * Saves a page.
     *
     * @param data byte array of data
     * @param pageIndex 0 = group tree, 1..pageCount correspond to pages, -1 and below correspond to fonts.
     */
    private void writeData(byte[] data, int pageIndex)
    {
        // Index layout: 0 is the group tree, n > 0 is page n, and font k is stored at -1 - k (font
        // 0 at -1, font 2 at -3). With a storage, the memory reference is dropped after the write,
        // so the next access reloads it from the entry.
        ensureMemoryCache();
        memoryCache.setData(data, pageIndex);
        if (hasStorage)
        {
            storeWriter.writePage(cacheEntry, data, pageIndex,0);
        }
        if (pageIndex == 0 || hasStorage)
        {
            if (!hasStorage)
            {
                Cache.getCache().exists(cacheKey);
            }
            else
            {
                // the pages are kept in the storage, not in memory
                memoryCache=null;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPageData( byte[] page, int pageNo )
    {
        checkRenderState("setPageData()");
        if (BaseUtils.isDebug())
            BaseUtils.debug("[CBAL] setPageData() " + pageNo);

        // Pages are 1-based; index 0 is the group tree and cannot be set here.
        if (pageNo <= 0 || pageNo > cacheEntry.renderedPages)
            throw new ArrayIndexOutOfBoundsException(pageNo);
        if (page == null)
            throw new NullPointerException("page is null in setPageData");

        cacheEntry.touchAccessTime();
        // adjust rendered count
        int nOldLen = getPageData(pageNo).length;
        cacheEntry.renderedCount = cacheEntry.renderedCount + (page.length - nOldLen);
        if (hasStorage)
        {
            // If the cache holds a different instance under this key, its renderedCount is
            // increased by this entry's running total.
            CacheEntry entry = Cache.getCache().getEntry(cacheEntry.getKey());
            if (entry != cacheEntry)
            {
                // remember the increased page size to the already cached report
                entry.renderedCount = entry.renderedCount + cacheEntry.renderedCount;
            }
        }
        writeData(page, pageNo);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setGroupTree( byte[] grouptree )
    {
        checkRenderState("setGroupTree()");
        if (BaseUtils.isDebug())
            BaseUtils.debug("[CBAL] setGroupTree()");

        cacheEntry.touchAccessTime();
        ReportCacheKey synchKey = cacheEntry.getKey();
        Cache cache = Cache.getCache();
        // The entry is re-keyed to synchKey.create(false) before the group tree is written. It is
        // put under the new key before the old key is removed, so it stays registered under one of
        // them.
        if (synchKey.isRequestScheduleInProcessReport())
        {
            // This local cacheKey hides the field; the field keeps the constructor key, which
            // writeData and getData still use.
            ReportCacheKey cacheKey = synchKey.create(false);
            // remove an obsolete instance of the report, but only if it is not this instance
            CacheEntry obsoleteEntry = cache.lookupEntry(cacheKey, false );

            // An equal renderIndex means the entry found is this render itself, so it is kept.
            if (obsoleteEntry != null && obsoleteEntry.renderIndex != cacheEntry.renderIndex)
            {
                if (BaseUtils.isDebug())
                    BaseUtils.debug("[CBAL] remove obsolete report");
                cache.releaseEntry(obsoleteEntry );
            }
            else
            {
                if (BaseUtils.isDebug())
                    BaseUtils.debug("[CBAL] dont remove obsolete report, dbid==" + this.cacheEntry.renderIndex);
            }

            this.cacheEntry.scheduleKind = 1;
            this.cacheEntry.setKey(cacheKey);
            cache.putEntry(cacheKey, this.cacheEntry);
            if (hasStorage)
            {
                try
                {
                    // A failing schedule state update is only logged; re-keying continues.
                    cache.setScheduleState(cacheKey, 1);
                }
                catch (ReportException ex)
                {
                    BaseUtils.printStackTrace(ex);
                }
                // With a storage the cache may return a different instance for the key; it gets
                // the same key and scheduleKind.
                CacheEntry pageCache = cache.getEntry(cacheKey);
                if (pageCache != cacheEntry)
                {// update the entry that is registered in the cache
                    pageCache.setKey(cacheKey);
                    pageCache.scheduleKind = 1;
                    pageCache.touchAccessTime();
                }
            }
            cache.removeEntry(synchKey);
        }

        // After this, renderState 2 makes every further write throw IllegalStateException.
        writeData(grouptree, 0);
        renderState = 2;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setErrorData(byte[] error)
    {
        checkRenderState("setErrorData()");
        // A null error becomes an empty array, so page 1 always exists after this call.
        if (error == null)
        {
            if (BaseUtils.isError())
                BaseUtils.error("[CBAL] setErrorData(): error data is null");
            error = new byte[0];
        }
        synchronized (Cache.instanceLock)
        {
            if (BaseUtils.isDebug())
                BaseUtils.debug("[CBAL] setErrorData start");
            cacheEntry.hasError = true;
            cacheEntry.setState(2);
            cacheEntry.locked = false;
            cacheEntry.renderedCount = 0;
            cacheEntry.renderedPages = 0;
            cacheEntry.fontCount = 0;
            cacheEntry.scheduleKind = 0;
            ensureMemoryCache();
            memoryCache.clear();

            addPage(error);
            byte[] data = GroupTree.createErrorTree();
            writeData(data, 0);
            if (BaseUtils.isDebug())
                BaseUtils.debug("[CBAL] setErrorData end");
        }
        if (hasStorage)
        {
            // With a storage the error is also written as page 1 again, with -1 instead of 0 as
            // the last argument.
            storeWriter.writePage(cacheEntry, error, 1, -1);
        }
        renderState = 3;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addPage( byte[] page )
    {
        checkRenderState("addPage()");

        cacheEntry.touchAccessTime();

        if (BaseUtils.isDebug())
            BaseUtils.debug("[CBAL] addPage() " + (cacheEntry.renderedPages + 1));

        if (page == null)
            throw new NullPointerException("page is null in addPage");

        // After finishLoading, a write to an entry in state 1 moves it to state 3.
        if (invalidateOnWrite && cacheEntry.getState() == 1)
            cacheEntry.setState(3);
        ensureMemoryCache();
        // Increment, storage write and memory add happen under one lock, so the storage index
        // equals the new 1-based renderedPages (the first page is written as 1).
        synchronized (memoryCache)
        {
            cacheEntry.renderedPages++;

            if (hasStorage)
            {
                CacheEntry actualEntry = Cache.getCache().getEntry(cacheKey);
                if (actualEntry != cacheEntry && actualEntry != null)
                {
                    actualEntry.renderedPages = cacheEntry.renderedPages;
                }
            }
            if (hasStorage)
            {
                storeWriter.writePage(cacheEntry, page, cacheEntry.renderedPages, 0);
            }
            memoryCache.addPage(page);
            cacheEntry.renderedCount += (long)page.length;
        }
        releaseMemoryCache();
    }

    /**
     * Retrieves data for any page index.
     *
     * @param pageIndex index for page, starts with 0 for grouptree, 1 for first page ...
     * @return byte array for page
     * @throws NullPointerException if the data is neither in memory nor in a storage
     */
    private byte[] getData(int pageIndex) throws NullPointerException
    {
        // Lookup order is the field, then the entry's attached pages, then the storage. A miss is
        // detected by identity with Cache.EMPTY_BYTES, so any other empty array counts as real
        // data. Without a storage a miss throws NullPointerException.
        if (memoryCache == null)
        {
            memoryCache = cacheEntry.getData();
        }
        byte[] data;
        if (memoryCache == null)
        {
            if (BaseUtils.isDebug())
                BaseUtils.debug("[CBAL]Page not in memory");
            data = Cache.EMPTY_BYTES;
        }
        else
        {
            data = memoryCache.getData(pageIndex);
        }
        if (data == Cache.EMPTY_BYTES)
        {
            if (this.storeWriter != null)
            {
                return this.storeWriter.readPage(cacheKey, pageIndex);
            }
            else
            {
                throw new NullPointerException("[CBAL]Page " + pageIndex + " not in MemoryCache");
            }
        }
        return data;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getPageData( int pageNo )
    {
        if (pageNo <= 0 || pageNo > cacheEntry.renderedPages)
            throw new ArrayIndexOutOfBoundsException(pageNo);
        return getData(pageNo);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getGroupTree()
    {
        return getData(0);
    }

    /**
     * Creates the memory cache and put it to the entry.
     *
     * @return the created memory cache.
     */
    private CacheEntryPages createMemoryCache()
    {
        Cache.getCache().putEntry(cacheEntry.getKey(), cacheEntry);
        CacheEntryPages cacheEntryPages = new CacheEntryPages(cacheEntry, storeWriter == null);
        cacheEntry.setData(cacheEntryPages);
        return cacheEntryPages;
    }

    /**
     * Ensure that the memory cache is filled.
     */
    private void ensureMemoryCache()
    {
        if (memoryCache == null)
        {
            memoryCache = cacheEntry.getData();
            if (memoryCache == null)
            {
                memoryCache = createMemoryCache();
            }
        }
    }

    /**
     * Releases the cache after it was ensured.
     */
    private void releaseMemoryCache()
    {
        if (hasStorage)
        {
            // the pages are kept in the storage
            memoryCache = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stop()
    {
        renderState = 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clear()
    {
        // Only in-memory data is cleared; the storage is untouched.
        if (memoryCache != null)
        {
            memoryCache.clear();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPageCount()
    {
        return cacheEntry.renderedPages;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addFontData( byte[] font )
    {
        checkRenderState("addFontData()");
        cacheEntry.touchAccessTime();
        if (BaseUtils.isDebug())
            BaseUtils.debug("[CBAL] addFontData() " + cacheEntry.fontCount);

        if (font == null)
            throw new NullPointerException("font is null in addFontData");
        if (invalidateOnWrite && cacheEntry.getState() == 1)
            cacheEntry.setState(3);

        ensureMemoryCache();
        synchronized (memoryCache)
        {
            cacheEntry.fontCount++;
            if (hasStorage)
            {
                CacheEntry actualEntry = Cache.getCache().getEntry(cacheKey);
                if (actualEntry != cacheEntry)
                {
                    actualEntry.fontCount = cacheEntry.fontCount;
                }
            }
            if (hasStorage)
            {
                // The count is incremented first, so the first font goes to -1, matching -1 - 0 in
                // getFontData.
                storeWriter.writePage(cacheEntry, font, -cacheEntry.fontCount, 0);
            }

            memoryCache.addFontData(font);
            cacheEntry.renderedCount += font.length;
        }

        releaseMemoryCache();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setFontData( byte[] font, int fontNo )
    {
        checkRenderState("setFontData()");
        if (BaseUtils.isDebug())
            BaseUtils.debug("[CBAL] setFontData() " + fontNo);

        // Font numbers are 0-based: 0 to fontCount - 1.
        if (fontNo < 0 || fontNo >= cacheEntry.fontCount)
        {
            throw new ArrayIndexOutOfBoundsException("setFontData: " + fontNo + " >= " + cacheEntry.fontCount);
        }
        if (font == null)
            throw new NullPointerException("font is null in setFontData");

        cacheEntry.touchAccessTime();
        // adjust rendered count
        int nOldLen = getFontData(fontNo).length;
        cacheEntry.renderedCount += (font.length - nOldLen);
        if (hasStorage)
        {
            CacheEntry entry = Cache.getCache().getEntry(cacheEntry.getKey());
            if (entry != cacheEntry)
            {// remember the increased font size to the already cached report
                entry.renderedCount += cacheEntry.renderedCount;
            }
        }
        writeData(font, -1 - fontNo);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getFontData( int fontNo )
    {
        // Only the lower bound is checked here, unlike in setFontData.
        if (fontNo < 0)
        {
            throw new ArrayIndexOutOfBoundsException(fontNo);
        }
        return getData(-1 - fontNo);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getFontCount()
    {
        return cacheEntry.fontCount;
    }

    /**
     * Checks the current render state for allowance of the given operation.
     *
     * @param message the message to print when the state is not allowed.
     * @throws IllegalStateException when not allowed.
     */
    private void checkRenderState(String message) throws IllegalStateException
    {
        // Only state 0 (running) passes. Once stopped, finished or in error, every write method
        // throws, and nothing in this class resets the state.
        switch (renderState)
        {
        case 2:
            message += ": Rendering finished";
            break;
        case 1:
            message += ": Rendering stopped";
            break;
        case 3:
            message += ": Rendering error";
            break;
        default:
            return;
        }
        throw new IllegalStateException("[CBAL]" + message);
    }

    /**
     * Internal access to cache entry.
     *
     * @return the cache entry for these data.
     */
    CacheEntry getCacheEntry()
    {
        return cacheEntry;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void releaseResources()
    {
        // This may create and register a new memory cache if none is attached.
        ensureMemoryCache();
        memoryCache.releaseResources();
        releaseMemoryCache();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isPageLimitExceeded()
    {
        ensureMemoryCache();
        boolean limitExceeded = memoryCache.isPageLimitExceeded();
        releaseMemoryCache();
        return limitExceeded;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void finishLoading()
    {
        invalidateOnWrite = true;
    }
}
