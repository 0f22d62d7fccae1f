package com.inet.report.cache;

import com.inet.lib.core.OS;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.i18n.ErrorCode;

import java.util.Iterator;

/**
 * A cache for storing the pages produced from the processor and read from the writer
 * 
 *
 */
abstract class BaseCache extends Cache
{

    /**
     * @see com.inet.report.cache.Cache#getPageAndWait(ReportCacheKey, int, int)
     */
    @Override
    public byte[] getPageAndWait( ReportCacheKey key, int page, int timeout ) throws PageOutOfRangeException, KeyNotFoundException, ReportException
    {
        // Unknown keys fail fast, before any listener is registered.
        if( !exists( key ) ) {
            throw new KeyNotFoundException( key );
        }
        // A timeout of 0 means wait without limit; negative values are rejected.
        if( timeout < 0 ) {
            throw new IllegalArgumentException( "Illegal timeout value: " + timeout );
        }
        //We have to add a listener, because it would be possible that the page isn't ready
        //the first time when checking in the available page list and then is created
        //before the listener is added - so we would wait to long , until the page is available.
        PageAvailableListener pageAvailableListener = new PageAvailableListener( key, page );
        byte[] retPage = null;
        // A true result means the page is already there, so no waiting is needed and a missing
        // page is out of range.
        if( addNotifyPageAvailable( pageAvailableListener ) ) {
            //we don't have to wait.
            retPage = getPage( key, page );
            if( retPage == null ) {
                throw new PageOutOfRangeException( page, keyRenderedPages( key ) );
            }
        } else {
            //Try to read the page in case the key has finished right now.
            retPage = getPage( key, page );
            if( retPage == null ) {
                // waiting for the page only if it is not in store or not in memory
                long checkTimeout = ( timeout == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeout );

                while( !pageAvailableListener.isAvailable() ) {
                    if( checkTimeout < System.currentTimeMillis() ) {
                        throw ReportExceptionFactory.createReportException( ErrorCode.Timeout, key );
                    }
                    try {
                        synchronized( pageAvailableListener ) {
                            if( BaseUtils.isDebug() ) {
                                BaseUtils.debug( "[Cache]getPageAndWait waiting further 5s until rendering is finished, page:" + page + " - " + key );
                            }
                            // The 5 second timed wait rechecks the state even if a notification is
                            // missed; an interrupt only restarts the loop.
                            pageAvailableListener.wait( 5000 );
                        }
                    } catch( InterruptedException e ) {
                        //nothing to do
                    }
                }
                // read the entry again, the state may have changed during waiting
                CacheEntry entry = getCacheEntry( key );

                CachePagesList pagesList = entry.getPageData();

                if( pagesList != null ) {
                    if( entry.containsErrorMsg ) {
                        // An error entry holds the message as page 1; any other page count returns
                        // a generic error text instead.
                        return ( pagesList.getPageCount() == 1 ? pagesList.elementAt( 1 ) : "Error. Errormessage is not available.".getBytes() );
                    } else {
                        try {
                            retPage = pagesList.elementAt( page );
                        } catch( IndexOutOfBoundsException e ) {
                            // try to reload the page from the writer
                            if( writer != null ) {
                                // An index beyond the in-memory list may still be in the writer's
                                // store, so that is tried before reporting out of range.
                                retPage = writer.getPage( key, page );
                            }
                            if( retPage == null ) {
                                throw new PageOutOfRangeException( page, pagesList.getPageCount() );
                            }
                        }
                    }
                }
                // PAGE_NOT_IN_MEMORY is a marker compared by identity and means the data was
                // swapped out to the writer.
                if( ( retPage == null || retPage == Cache.PAGE_NOT_IN_MEMORY ) && writer != null ) {
                    //page was not in memory, try reading it from the writer
                    retPage = writer.getPage( key, page );
                }
            }
        }

        // Every successful access refreshes the report time, which keeps the entry from expiring
        // while it is read.
        setReportTime( key );

        if( retPage == null ) {
            throw new PageOutOfRangeException( page, keyRenderedPages( key ) );
        }
        return retPage;
    }

    /**
     * @see com.inet.report.cache.Cache#getPageCountAndWait(ReportCacheKey, int)
     */
    @Override
    public int getPageCountAndWait( ReportCacheKey key, int timeout ) throws KeyNotFoundException, ReportException
    {
        if( !exists( key ) ) {
            throw new KeyNotFoundException( key );
        }
        if( timeout < 0 ) {
            throw new IllegalArgumentException( "Illegal timeout value: " + timeout );
        }
        // A finished key already has its final count, so it is returned without registering a
        // listener.
        if( keyFinished( key ) ) {
            setReportTime( key );
            return keyRenderedPages( key );
        }

        long checkTimeout = ( timeout == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeout );

        // Page 0 is passed only to get notifications; the loop ends only when keyFinished reports
        // the whole report done.
        PageAvailableListener pageAvailableListener = new PageAvailableListener( key, 0 );
        addNotifyPageAvailable( pageAvailableListener );
        while( !keyFinished( key ) ) {
            if( checkTimeout < System.currentTimeMillis() ) {
                throw ReportExceptionFactory.createReportException( ErrorCode.Timeout, key );
            }
            try {
                synchronized( pageAvailableListener ) {
                    if( BaseUtils.isDebug() ) {
                        BaseUtils.debug( "[Cache]getPageCountAndWait waiting further 5s until rendering is finished. - " + key );
                    }
                    pageAvailableListener.wait( 5000 );
                }
            } catch( InterruptedException e ) {
                //nothing to do
            }
        }
        setReportTime( key );
        return keyRenderedPages( key );
    }

    /**
     * @see com.inet.report.cache.Cache#getTotalPageSizeAndWait(ReportCacheKey, int)
     */
    @Override
    public final int getTotalPageSizeAndWait( ReportCacheKey key, int timeout ) throws KeyNotFoundException, ReportException
    {
        if( !exists( key ) ) {
            throw new KeyNotFoundException( key );
        }
        if( timeout < 0 ) {
            throw new IllegalArgumentException( "Illegal timeout value: " + timeout );
        }

        PageAvailableListener pageAvailableListener = new PageAvailableListener( key, 0 );
        // The lock is taken before registering so a notification cannot come between registration
        // and the first wait.
        synchronized( pageAvailableListener ) {
            if( !addNotifyPageAvailable( pageAvailableListener ) ) {
                //wait until the key has finished
                long checkTimeout = ( timeout == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeout );

                while( !keyFinished( key ) ) {
                    if( checkTimeout < System.currentTimeMillis() ) {
                        throw ReportExceptionFactory.createReportException( ErrorCode.Timeout, key );
                    }
                    try {
                        if( BaseUtils.isDebug() ) {
                            BaseUtils.debug( "[Cache]getTotalPageSizeAndWait waiting until rendering is finished. - " + key );
                        }
                        pageAvailableListener.wait( 5000 );
                    } catch( InterruptedException e ) {
                        //nothing to do
                    }
                }
            }
            setReportTime( key );
            // keyPagesSize is read only after rendering finished, so the total covers every page.
            return keyPagesSize( key );
        }
    }

    /**
     * @see com.inet.report.cache.Cache#isPageLimitExceeded(ReportCacheKey)
     */
    @Override
    public boolean isPageLimitExceeded( final ReportCacheKey key ) throws KeyNotFoundException, ReportException
    {
        CacheEntry entry = getCacheEntry( key );
        if( entry == null ) {
            return false;
        }
        else {
            // State 5 marks an entry that stopped at the page limit; an unknown key counts as not
            // exceeded.
            return entry.getState() == 5; // state: page limit exceeded
        }
    }

    /**
     * <p>Read a page from the writer.</p>
     * 
     * <p>This method waits until the ReportCacheKey is not marked as IN_USE.<p>
     * 
     * <p>It also checks if a writer was set for this cache and 
     * and checks whether the page can be read with the nextPage.</p>
     * 
     * @param key the ReportCacheKey
     * @param nextPage the page
     * @return the page data, null if the page hasn't rendered yet.
     * @throws PageOutOfRangeException thrown if the page doesn't even exist as the next page to render.
     * @throws KeyNotFoundException 
     * @throws ReportException 
     */
    final byte[] getPage( final ReportCacheKey key, final int nextPage ) throws PageOutOfRangeException, KeyNotFoundException, ReportException
    {
        // The entry must exist; callers check the key first, otherwise this dereference fails.
        final CacheEntry cacheEntry = getCacheEntry( key );

        // Polls every 100 ms while the entry is in use because the page may be written during that
        // time; an interrupt is logged and the loop goes on.
        while( cacheEntry.getState() == 3 ) { // state: in use
            try {
                Thread.sleep( 100 ); // Wait for the IN USE, cause the page could exists
            } catch( InterruptedException e ) {
                BaseUtils.printStackTrace( e );
            }
        }

        CachePagesList pagesList = cacheEntry.getPageData();

        if( pagesList != null ) { // fastest way out
            if( cacheEntry.containsErrorMsg ) {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "[Cache] getPage: return errorMsg" );
                }
                // Error entries hold the message as page 1, which is returned for any requested
                // page.
                return ( pagesList.getPageCount() == 1 ? pagesList.getPageData( 1 ) : "Error. Errormessage is not available.".getBytes() );
            }
            if( pagesList.elementExist( nextPage ) ) {
                byte[] bs = pagesList.elementAt( nextPage );
                if( bs != Cache.PAGE_NOT_IN_MEMORY && bs != null ) {
                    return bs;
                }
            }
        }
        // dataExist false means the page was never rendered: out of range if finished, null if
        // still processing so the caller can wait.
        if( !cacheEntry.dataExist( nextPage ) ) { // then we have to stop reading out
            if( cacheEntry.isFinished() ) {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "[Cache] Exception in getPage() page:" + nextPage + ",  rendered pages:"
                            + cacheEntry.renderedPages );
                }
                throw new PageOutOfRangeException( nextPage, cacheEntry.renderedPages );
            } else {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "[Cache]Page not yet rendered. page: " + nextPage + ",  rendPages: " + cacheEntry.renderedPages );
                }
                return null; // then it's still in processing
            }
        }
        else if( writer != null ) {
            byte[] data = writer.getPage( key, nextPage );
            if( data != null ) {
                // With no in-memory list the entry is restored from the writer first so the loaded
                // page has a list to go into.
                if( pagesList == null ) {
                    final CacheEntry loadCacheEntry = writer.restoreCacheEntry( key );
                    pagesList = loadCacheEntry.getPageData();
                    getCacheEntry( key ).setPageData( pagesList );
                }
                // Caching the page loaded from the writer saves a store read on the next request.
                pagesList.addElementAt( data, nextPage );
                return data;
            }
        } 
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "[Cache] Exception in getPage(). data == null. no page found in store or in memory. report is finished. "
                    + nextPage + " " + pagesList + " " + writer );
            BaseUtils.debug( key );
            if( writer != null ) {
                // This second writer read is made only for the debug output.
                BaseUtils.debug( "[Cache] " + writer.getPage( key, nextPage ) + " "
                        + ( pagesList == null ? "false" : pagesList.elementExist( nextPage ) + "-"
                                + pagesList.getPageCount() ) );
                BaseUtils.debug( "[Cache] " + getCacheEntry( key ) );
                BaseUtils.debug( "[Cache] Writers:" + Writer.writers.size() );
                Writer.BUFFER.dump();
            }
        }
        throw new PageOutOfRangeException( nextPage, cacheEntry.renderedPages );
    }

    /**
     * 
     * Delete a report. Remove all entries of the given report.
     *
     * @param report the report
     * @throws ReportException if anything went wrong while deleting
     */
    @Override
    public void delete( final String report )  throws ReportException
    {
        // Report names are compared in lower case on Windows to match its case-insensitive paths,
        // so keys must hold names stored that way.
        final String rep = ( OS.isWindows() ? report.toLowerCase() : report );
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "[Cache] start delete report: " + rep );
        }
        for( final Iterator enumeration = enumValues(); enumeration.hasNext(); ) {
            final CacheEntry cacheEntry = (CacheEntry)enumeration.next();
            if( cacheEntry.getKey().getReport().equals( rep ) ) {
                // Passing false deletes the entry without a restart.
                deleteReport( cacheEntry, false );
            }
        }
        // Persisted data is removed even when no in-memory entry matched.
        deleteReportFromStore( rep );
    }
    
    /**
     * Remove the entry of the given key.
     * 
     * @param key The ReportCacheKey of the report beeing removed. This method should only be used for cleanup
     * after the release (and flush) of a report from a client. Do NOT call this method without having checked that
     * NO client is using this report, otherwise the client may loose connection and get an Exception
     * @throws ReportException 
     */
    @Override
    public void delete( ReportCacheKey key ) throws ReportException
    {
        CacheEntry entry = getCacheEntry( key );
        if( entry != null ) {
            deleteReport( entry, false );
        }
    }

    /**
     * Locks the report of the given key.
     */
    @Override
    public void lock( final ReportCacheKey key ) throws ReportException, KeyNotFoundException
    {
        if( !exists( key ) ) {
            throw new KeyNotFoundException( key );
        }
        CacheEntry entry = getCacheEntry( key );
        // The flag is set in memory before setLocked, which propagates it to the concrete cache.
        entry.locked = true;
        setLocked( entry, true );
        setReportTime( key );
    }

    /**
     * Method setLocked.
     * @param entry The CacheEntry to be locked
     * @param lo boolean
     * @throws ReportException 
     */
    abstract void setLocked( final CacheEntry entry, final boolean lo ) throws ReportException;

    /**
     * Unlocks the report of the given key.
     */
    @Override
    public void unlock( final ReportCacheKey key ) throws KeyNotFoundException, ReportException
    {
        if( !exists( key ) ) {
            throw new KeyNotFoundException( key );
        }

        CacheEntry entry = getCacheEntry( key );

        // The null check only guards the flag; setLocked still receives the entry as-is.
        if( entry != null ) {
            entry.locked = false;
        }
        setLocked( entry, false );
        setReportTime( key );
    }

    /**
     * Sets the report time of the given key.
     * @param key the ReportCacheKey
     */
    abstract void setReportTime( ReportCacheKey key );

    /**
     * Remove all keys associated with the key
     *
     * @param cacheEntry The entry to remove
     * @param restart boolean
     * @throws ReportException thrown if anything went wrong while deleting
     */
    abstract void deleteReport( final CacheEntry cacheEntry, final boolean restart ) throws ReportException;

    /**
     * Delete a report from store. 
     * @param report The report
     * @throws ReportException thrown if anything went wrong while deleting
     */
    abstract void deleteReportFromStore( final String report ) throws ReportException;

}
