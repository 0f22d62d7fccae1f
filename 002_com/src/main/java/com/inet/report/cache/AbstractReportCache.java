package com.inet.report.cache;

import com.inet.lib.core.OS;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.i18n.ErrorCode;

import java.util.Iterator;

/**
 * This abstract {@link Cache} implementation implements the wait methods.
 *
 */
abstract class AbstractReportCache extends Cache {

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getPageAndWait( final ReportCacheKey key, final int page, final int tilft ) throws PageOutOfRangeException,
                    KeyNotFoundException, ReportException {

        if( !exists( key ) ) {
            throw new KeyNotFoundException( key );
        }
        // tilft is a timeout in milliseconds. 0 means wait without limit, and negative values are
        // rejected only after the key check.
        if( tilft < 0 ) {
            throw new IllegalArgumentException( "Illegal timeout value: " + tilft );
        }
        PageRequest pageRequest = new PageRequest( key, page );
        byte[] data;
        // If the page is already reported ready, a null from readPage can only mean the page
        // number is out of range.
        if( isPageReady( pageRequest ) ) {
            data = readPage( key, page );
            if( data == null ) {
                // the page is ready but no data was returned, so the page is out of range
                throw new PageOutOfRangeException( page, getLastPageNumber( key ) );
            }
        } else {
            // Even when not reported ready, the page may already be in memory or the store. Null
            // here means it is not rendered yet.
            data = readPage( key, page );
            if( data == null ) {
                // Example: tilft = 3000 gives a deadline of now + 3000 ms. tilft = 0 uses
                // Long.MAX_VALUE, so the check below never fires.
                long until = tilft == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + tilft;
                // The 5 s bound re-checks availability and the deadline even if no wake-up
                // arrives. An interrupt does not end the wait; only availability or the deadline
                // does.
                while( !pageRequest.isAvailable() ) {
                    if( until < System.currentTimeMillis() ) {
                        throw ReportExceptionFactory.createReportException( ErrorCode.Timeout, key );
                    }
                    try {
                        synchronized( pageRequest ) {
                            if( BaseUtils.isDebug() ) {
                                BaseUtils.debug( "[Cache]getPageAndWait waiting further 5s until rendering is finished, page:"
                                                 + page + " - " + key );
                            }
                            pageRequest.wait( 5000 );
                        }
                    } catch( InterruptedException e ) {
                        // ignored, keep waiting
                    }
                }

                // The entry data is fetched again after waiting, because the soft reference may
                // have been cleared in the meantime.
                CacheEntry entry = getEntry( key );
                CacheEntryPages dataContainer = entry.getData();
                if( dataContainer != null ) {
                    // For an error entry with exactly one page, that page holds the error message.
                    if( entry.hasError ) {
                        return dataContainer.getPageCount() == 1
                                             ? dataContainer.getPageOrFont( 1 )
                                             : "Error. Errormessage is not available.".getBytes();
                    }
                    try {
                        // getPageData and getFontData throw ArrayIndexOutOfBoundsException, which
                        // this catch covers.
                        data = dataContainer.getPageOrFont( page );
                    } catch( IndexOutOfBoundsException e ) {
                        // maybe the entry was physically stored
                        if( storeWriter != null ) {
                            data = storeWriter.readStoredPage( key, page );
                        }
                        if( data == null ) {
                            throw new PageOutOfRangeException( page, dataContainer.getPageCount() );
                        }
                    }
                }
                // EMPTY_BYTES is compared by identity. It is the placeholder for a slot whose data
                // is not held in memory.
                if( (data == null || data == EMPTY_BYTES) && storeWriter != null ) {
                    // read the page from the physical cache
                    data = storeWriter.readStoredPage( key, page );
                }
            }
        }
        // The entry is touched before the final null check, so a request ending in
        // PageOutOfRangeException also refreshes the access time.
        touchEntry( key );
        if( data == null ) {
            throw new PageOutOfRangeException( page, getLastPageNumber( key ) );
        }
        return data;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPageCountAndWait( final ReportCacheKey key, final int tilft ) throws KeyNotFoundException, ReportException {

        if( !exists( key ) ) {
            throw new KeyNotFoundException( key );
        }

        if( tilft < 0 ) {
            throw new IllegalArgumentException( "Illegal timeout value: " + tilft );
        }
        if( isEntryFinished( key ) ) {
            touchEntry( key );
            return getLastPageNumber( key );
        }
        long until = tilft == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + tilft;

        // Trigger rendering
        PageRequest pageRequest = new PageRequest( key, 0 );
        // Page 0 is the group tree, which setGroupTree stores when rendering completes. Only the
        // side effect of starting rendering is wanted, so the result is ignored.
        isPageReady( pageRequest );

        // The loop waits on the entry state, not on the request. Wake-ups for index 0 come from
        // setGroupTree, which also marks the entry finished.
        while( !isEntryFinished( key ) ) {
            if( until < System.currentTimeMillis() ) {
                throw ReportExceptionFactory.createReportException( ErrorCode.Timeout, key );
            }
            try {
                synchronized( pageRequest ) {
                    if( BaseUtils.isDebug() ) {
                        BaseUtils.debug(
                                         "[Cache]getPageCountAndWait waiting further 5s until rendering is finished. - "
                                                         + key );
                    }
                    pageRequest.wait( 5000 );
                }
            } catch( InterruptedException e ) {
                // ignored, keep waiting
            }
        }
        touchEntry( key );
        return getLastPageNumber( key );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getTotalPageSizeAndWait( final ReportCacheKey key, final int tilft ) throws KeyNotFoundException,
                    ReportException {
        if( !exists( key ) ) {
            throw new KeyNotFoundException( key );
        }

        if( tilft < 0 ) {
            throw new IllegalArgumentException( "Illegal timeout value: " + tilft );
        }
        PageRequest pageRequest = new PageRequest( key, 0 );
        // The monitor is held for the whole block because wait needs it. wait releases it while
        // sleeping.
        synchronized( pageRequest ) {
            if( !isPageReady( pageRequest ) ) {
                long until = tilft == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + tilft;

                while( !isEntryFinished( key ) ) {
                    if( until < System.currentTimeMillis() ) {
                        throw ReportExceptionFactory.createReportException( ErrorCode.Timeout, key );
                    }
                    try {
                        if( BaseUtils.isDebug() ) {
                            BaseUtils.debug( "[Cache]getTotalPageSizeAndWait waiting until rendering is finished. - " + key );
                        }
                        pageRequest.wait( 5000 );
                    } catch( InterruptedException e ) {
                        // ignored, keep waiting
                    }
                }
            }
            touchEntry( key );
            // Returns getRequestedPages, not the page count that getPageCountAndWait returns.
            return getRequestedPages( key );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isPageLimitExceeded( final ReportCacheKey key ) throws KeyNotFoundException, ReportException {
        CacheEntry entry = getEntry( key );
        // An unknown key yields false here instead of KeyNotFoundException.
        if( entry == null ) {
            return false;
        }
        return entry.getState() == CacheEntry.STATE_ROWLIMIT_EXCEEDED;
    }

    /**
     * same as {@link #getPage} but returns null if page is not yet available
     *
     * @param key the report cache key
     * @param page the page
     * @return the byte data or null
     * @throws PageOutOfRangeException on low level error
     * @throws KeyNotFoundException KeyNotFound
     * @throws ReportException ReportException
     */
    final byte[] readPage( final ReportCacheKey key, final int page ) throws PageOutOfRangeException, KeyNotFoundException,
                    ReportException {
        final CacheEntry entry = getEntry( key );
        // Polls every 100 ms while the state is 3, with no timeout. An interrupt is only logged
        // and polling continues.
        while( entry.getState() == 3 ) {
            try {
                Thread.sleep( 100 );
            } catch( InterruptedException ex ) {
                BaseUtils.printStackTrace( ex );
            }
        }

        CacheEntryPages data = entry.getData();
        if( data != null ) {
            if( entry.hasError ) {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "[Cache] getPage: return errorMsg" );
                }
                return data.getPageCount() == 1
                                                  ? data.getPageData( 1 )
                                                  : "Error. Errormessage is not available.".getBytes();
            }
            // hasPageOrFont only checks the slot count. The slot may still hold null or the
            // placeholder, which falls through to the store lookup.
            if( data.hasPageOrFont( page ) ) { // should be available
                byte[] result = data.getPageOrFont( page );
                // the cache page data may be out of memory, so it is null or EMPTY_BYTES
                if( result != EMPTY_BYTES && result != null ) {
                    return result;
                }
            }
        }

        // check if the page is available
        if( !entry.hasPage( page ) ) {
            if( entry.isFinished() ) { // the rendering of the report is finished, the page can not be found
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "[Cache] Exception in getPage() page:" + page + ",  rendered pages:"
                                     + entry.renderedPages );
                }
                // The entry is finished and the page lies beyond what was rendered. An unfinished
                // entry returns null instead, meaning "wait".
                throw new PageOutOfRangeException( page, entry.renderedPages );
            }
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "[Cache]Page not yet rendered. page: " + page + ",  rendPages: "
                                 + entry.renderedPages );
            }
            // page not yet rendered
            return null;
        }
        if( storeWriter != null ) {
            // read the page from the physical cache
            byte[] result = storeWriter.readStoredPage( key, page );
            if( result != null ) { // the page is found in file, save it in memory
                // The pages were dropped from memory. They are reloaded from the store and
                // reattached so later reads hit memory.
                if( data == null ) {
                    data = storeWriter.lookupEntry( key, true ).getData();
                    getEntry( key ).setData( data );
                }
                // setPageOrFentSync pads the lists up to the index, so a page beyond the current
                // size can be stored.
                data.setPageOrFentSync( result, page );
                return result;
            }
        }
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "[Cache] Exception in getPage(). data == null. no page found in store or in memory. report is finished. "
                             + page
                             + " "
                             + data
                             + " "
                             + storeWriter );
            if( storeWriter != null ) {
                BaseUtils.debug( "[Cache] " + storeWriter.readStoredPage( key, page ) + " " + (data == null ? "false" : data.hasPageOrFont( page ) + "-" + data.getPageCount()) );
                BaseUtils.debug( "[Cache] " + getEntry( key ) );
                BaseUtils.debug( "[Cache] Writers:" + WriterRegistry.writers.size() );
                WriterRegistry.writerLog.dump();
            }
        }
        // page number is out of bounds
        throw new PageOutOfRangeException( page, entry.renderedPages );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void delete( String reportFileName ) throws ReportException {
        if( OS.isWindows() ) {
            // Matching uses case-sensitive equals. On Windows only keys whose report equals the
            // lower-cased name are removed.
            reportFileName = reportFileName.toLowerCase();
        }
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "[Cache] start delete report: " + reportFileName );
        }
        Iterator<CacheEntry> entryIterator = entryIterator();
        while( entryIterator.hasNext() ) {
            CacheEntry entry = entryIterator.next();
            if( entry.getKey().getReport().equals( reportFileName ) ) {
                // entries requested while scheduling is in process are kept
                if( entry.scheduleKind != CacheEntry.SCHEDULE_PENDING ) {
                    removeEntry( entry, false );
                }
            }
        }
        deleteReport( reportFileName );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void delete( final ReportCacheKey key ) throws ReportException {
        CacheEntry entry = getEntry( key );
        if( entry != null ) {
            // Deleting by key keeps both SCHEDULE_REQUESTED and SCHEDULE_PENDING entries. Deleting
            // by report name removes SCHEDULE_REQUESTED entries as well.
            if( entry.scheduleKind != CacheEntry.SCHEDULE_REQUESTED ) {
                if( entry.scheduleKind == CacheEntry.SCHEDULE_PENDING ) {
                    // scheduled entries are not deleted
                    return;
                }
                removeEntry( entry, false );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void lock( final ReportCacheKey key ) throws ReportException, KeyNotFoundException {
        if( !exists( key ) ) {
            throw new KeyNotFoundException( key );
        }
        CacheEntry entry = getEntry( key );
        // The in-memory flag is set first; setEntryLocked then records the lock in memory or the
        // physical store.
        entry.locked = true;
        setEntryLocked( entry, true );
        touchEntry( key );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void unlock( final ReportCacheKey key ) throws KeyNotFoundException, ReportException {
        if( !exists( key ) ) {
            throw new KeyNotFoundException( key );
        }
        CacheEntry local = getEntry( key );
        if( local != null ) {
            local.locked = false;
        }
        setEntryLocked( local, false );
        touchEntry( key );
    }

    /**
     * Set the locked field of the cache entry node in memory or physical cache storage.
     *
     * @param entry the cache entry
     * @param locked true if the entry is locked
     * @throws ReportException if a report exception occurs
     */
    abstract void setEntryLocked( CacheEntry entry, boolean locked ) throws ReportException;

    /**
     * updates the timestamp on the entry
     *
     * @param key the report cache key
     */
    abstract void touchEntry( ReportCacheKey key );

    /**
     * Removes the given entry from the collection.
     *
     * @param entry the entry to remove
     * @param deleteStoredEntry whether the element needs to delete in the store
     * @throws ReportException if there is an exception
     */
    abstract void removeEntry( CacheEntry entry, boolean deleteStoredEntry ) throws ReportException;

    /**
     * delete the report from the persistence layer
     *
     * @param report the report name
     * @throws ReportException if there is an exception
     */
    abstract void deleteReport( String report ) throws ReportException;

}
