package com.inet.report.cache;

import com.inet.report.BaseUtils;
import com.inet.report.ReportConfig;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptions;

import java.util.Iterator;

/**
 * Base class of the caches with the common page access and delete methods.
 */
abstract class AbstractReportCache extends Cache {

    /**
     * The key must exist and timeout must not be negative; 0 means no limit. If the page is not
     * ready and not yet readable, the thread waits on the request in 5 s slices until execute()
     * marks it done. The deadline is checked before each slice, so a timeout can be reported up to
     * 5 s late.
     */
    @Override
    public byte[] getPageAndWait( ReportCacheKey key, int page, int timeout )
            throws PageOutOfRangeException, KeyNotFoundException, ReportException {
        if( !exists( key ) ) {
            throw new KeyNotFoundException( key );
        }
        if( timeout < 0 ) {
            throw new IllegalArgumentException( "Illegal timeout value: " + timeout );
        }

        ClusterRequest cr = new ClusterRequest( key, page );
        byte[] data;
        if( checkPageReady( cr ) ) {
            data = getPageBytes( key, page );
            if( data == null ) {
                throw new PageOutOfRangeException( page, getStoredPageTotal( key ) );
            }
        } else {
            data = getPageBytes( key, page );
            if( data == null ) {
                // With a timeout of 0 the end is Long.MAX_VALUE, so the check never fires.
                long end = timeout == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeout;
                while( !cr.isDone() ) {
                    if( end < System.currentTimeMillis() ) {
                        throw ReportExceptions.createExceptionForMessage( "Timeout" );
                    }
                    try {
                        synchronized( cr ) {
                            if( BaseUtils.isDebugEnabled() ) {
                                BaseUtils.logDebug( "[Cache]getPageAndWait waiting further 5s until rendering is finished, page:" + page );
                            }
                            cr.wait( 5000 );
                        }
                    } catch( InterruptedException e ) {
                        // ignore
                    }
                }
                CacheEntry entry = getEntry( key );
                CachedPageList list = entry.getPageData();
                if( list != null ) {
                    // A dirty entry carries error data. The message at index 1 is returned only
                    // when the list holds exactly that one page.
                    if( entry.dirty ) {
                        return list.getReadIndex() == 2 ? list.get( 1 )
                                : "Error. Errormessage is not available.".getBytes();
                    } else {
                        try {
                            data = list.get( page );
                        } catch( IndexOutOfBoundsException notInList ) {
                            if( store != null ) {
                                data = store.getPage( key, page );
                            }
                            if( data == null ) {
                                throw new PageOutOfRangeException( page, list.getReadIndex() - 1 );
                            }
                        }
                    }
                }
                if( ( data == null || data == Cache.EMPTY_BYTES ) && store != null ) {
                    data = store.getPage( key, page );
                }
            }
        }
        release( key );
        if( data == null ) {
            throw new PageOutOfRangeException( page, getStoredPageTotal( key ) );
        }
        return data;
    }

    @Override
    public int getPageCountAndWait( ReportCacheKey key, int timeout ) throws KeyNotFoundException, ReportException {
        if( !exists( key ) ) {
            throw new KeyNotFoundException( key );
        }
        if( timeout < 0 ) {
            throw new IllegalArgumentException( "Illegal timeout value: " + timeout );
        }
        // A report already finished in memory is answered at once, without registering a request.
        if( isFinishedInRam( key ) ) {
            release( key );
            return getStoredPageTotal( key );
        }
        long end = timeout == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeout;
        // The request for page 0 is registered, but the loop polls isFinishedInRam() rather than
        // the request's done flag.
        ClusterRequest cr = new ClusterRequest( key, 0 );
        checkPageReady( cr );
        while( !isFinishedInRam( key ) ) {
            if( end < System.currentTimeMillis() ) {
                throw ReportExceptions.createExceptionForMessage( "Timeout" );
            }
            try {
                synchronized( cr ) {
                    if( BaseUtils.isDebugEnabled() ) {
                        BaseUtils.logDebug( "[Cache]getPageCountAndWait waiting further 5s until rendering is finished." );
                    }
                    cr.wait( 5000 );
                }
            } catch( InterruptedException e ) {
                // ignore
            }
        }
        release( key );
        return getStoredPageTotal( key );
    }

    @Override
    final public int getTotalPageSizeAndWait( ReportCacheKey key, int timeout ) throws KeyNotFoundException, ReportException {
        if( !exists( key ) ) {
            throw new KeyNotFoundException( key );
        }
        if( timeout < 0 ) {
            throw new IllegalArgumentException( "Illegal timeout value: " + timeout );
        }

        ClusterRequest cr = new ClusterRequest( key, 0 );
        // The whole wait loop holds the monitor of the request. wait() releases it, so execute()
        // can still notify.
        synchronized( cr ) {
            if( !checkPageReady( cr ) ) {
                long end = timeout == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeout;
                while( !isFinishedInRam( key ) ) {
                    if( end < System.currentTimeMillis() ) {
                        throw ReportExceptions.createExceptionForMessage( "Timeout" );
                    }
                    try {
                        if( BaseUtils.isDebugEnabled() ) {
                            BaseUtils.logDebug( "[Cache]getTotalPageSizeAndWait waiting until rendering is finished" );
                        }
                        cr.wait( 5000 );
                    } catch( InterruptedException e ) {
                        // ignore
                    }
                }
            }
            release( key );
            return getStoredPageCount( key );
        }
    }

    /**
     * Returns the data of a page from memory or from the external store. For an
     * entry with error data the error message is returned.
     *
     * @param key the key of the report
     * @param page the page number
     * @return the page bytes or null if the page is not yet rendered
     * @throws PageOutOfRangeException if the page number is wrong
     */
    @Override
    final byte[] getPageBytes( ReportCacheKey key, int page ) throws PageOutOfRangeException, KeyNotFoundException, ReportException {
        CacheEntry entry = getEntry( key );

        // Status 3 is set while the engine is swapped to disk. This loop polls every 100 ms with
        // no upper bound until the status changes.
        while( entry.getStatus() == 3 ) {
            try {
                Thread.sleep( 100 );
            } catch( InterruptedException e ) {
                BaseUtils.printStackTrace( e );
            }
        }
        CachedPageList list = entry.getPageData();
        if( list != null ) {
            if( entry.dirty ) {
                if( BaseUtils.isDebugEnabled() ) {
                    BaseUtils.logDebug( "[Cache] getPage: return errorMsg" );
                }
                // An error entry returns its single message chunk, or a fixed text when it holds
                // more or fewer chunks.
                return list.getReadIndex() == 2 ? list.get( 1 )
                        : "Error. Errormessage is not available.".getBytes();
            }
            if( list.hasData( page ) ) {
                byte[] bs = list.get( page );
                // The placeholder and null both mean "not in memory" and fall through to the
                // checks below.
                if( bs != Cache.EMPTY_BYTES && bs != null ) {
                    return bs;
                }
            }
        }

        // A page the entry does not know is out of range only for a finished entry (status 2).
        // Otherwise null signals "not yet rendered" and callers wait.
        if( !entry.hasPage( page ) ) {
            if( entry.getStatus() == 2 ) {
                if( BaseUtils.isDebugEnabled() ) {
                    BaseUtils.logDebug( "[Cache] Exception in getPage() page:" + page + ",  rendered pages:"
                            + entry.forwardPages );
                }
                throw new PageOutOfRangeException( page, entry.forwardPages );
            }
            if( BaseUtils.isDebugEnabled() ) {
                BaseUtils.logDebug( "[Cache]Page not yet rendered. page: " + page + ",  rendPages: "
                        + entry.forwardPages );
            }
            return null;
        }

        // try the external store
        if( store != null ) {
            byte[] data = store.getPage( key, page );

            if( data != null ) {
                // A page found in the external store is also put into the memory list. If no list
                // exists, the list of the store's entry is attached to the cached entry first.
                if( list == null ) {
                    CacheEntry entry2 = store.findEntry( key, true );
                    list = entry2.getPageData();
                    getEntry( key ).setPageData( list );
                }
                list.ensureAndAdd( data, page );

                return data;
            }
        }
        // the page exists but was found neither in memory nor in the external store
        if( BaseUtils.isDebugEnabled() ) {
            BaseUtils.logDebug( "[Cache] Exception in getPage(). data == null. "
                    + "no page found in store or in memory. report is finished. " + page + " " + list );
        }
        throw new PageOutOfRangeException( page, entry.forwardPages );
    }

    /**
     * Removes all cache entries of the given report and then the report itself.
     *
     * @param reportId the report name
     * @throws ReportException cache-based exception
     */
    @Override
    public void delete( final String reportId ) throws ReportException {
        // On Windows, report names are compared in lower case.
        String name;
        if( ReportConfig.isWindows() ) {
            name = reportId.toLowerCase();
        } else {
            name = reportId;
        }
        if( BaseUtils.isDebugEnabled() ) {
            BaseUtils.logDebug( "[Cache] start delete report: " + name );
        }
        // remove all caches from report table for this report
        Iterator<CacheEntry> it = entryValues();
        while( it.hasNext() ) {
            CacheEntry entry = it.next();
            // Entries with status 2 are kept; all other entries of the report are removed.
            if( entry.getKey().getReport().equals( name ) && entry.status != 2 ) {
                removeEntry( entry, false );
            }
        }
        removeReport( name );
    }

    /**
     * Removes the cache entry of the given key unless its status is 1 or 2.
     *
     * @param key the report key
     * @throws ReportException cache-based exception
     */
    @Override
    public void delete( com.inet.report.cache.ReportCacheKey key ) throws ReportException {
        CacheEntry entry = getEntry( key );
        if( entry != null ) {
            // Entries with status 1 or 2 are kept.
            if( entry.status != 2 && entry.status != 1 ) {
                removeEntry( entry, false );
            }
        }
    }

    /**
     * Releases the report after its data was read.
     *
     * @param key the report key for this cache object.
     */
    abstract void release( ReportCacheKey key );

    /**
     * Removes the report from the report table.
     *
     * @param name the real report Name
     * @throws ReportException cache-based exception
     */
    abstract void removeReport( final String name ) throws ReportException;

    /**
     * Removes an entry from the cache.
     *
     * @param entry the cache entry to remove.
     * @param keepArchived the flag passed by the callers
     * @throws ReportException cache-based exception
     */
    abstract void removeEntry( CacheEntry entry, boolean keepArchived ) throws ReportException;

}
