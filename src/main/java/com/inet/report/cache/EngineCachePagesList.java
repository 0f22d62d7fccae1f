package com.inet.report.cache;

import com.inet.report.BaseUtils;
import com.inet.report.GroupTree;
import com.inet.report.list.PagesList;

/**
 * This is the PagesList from the engine to the HD cache. The PagesList is
 * responsible converting the engine calls to the cache calls and to decide, if
 * all pages are in memory or not.
 * 
 */

public class EngineCachePagesList implements PagesList, com.inet.report.output.DocumentOutput {

    /** the cache key for this report */
    private final ReportCacheKey reportCacheKey;

    /** the cache for the report data */
    private CachePagesList pageData;

    /** the entry for this cache (the page size count in here) */
    private final CacheEntry entry;

    /** true if a writer for the disc cache is set */
    private final boolean cacheHasWriter;

    /** the writer, which gets all pages for disc writing */
    private final Writer writer;

    /**
     * Write-lock state: 0 accepts writes, 1 stopped, 2 finished (group tree set), 3 error. Any
     * non-zero value makes every write method a silent no-op through checkReadOnlyState.
     */
    private int stop;

    private boolean isUsingTotalpage;

    /**
     * public constructor.
     * 
     * @param key the key from the requester
     */
    public EngineCachePagesList( ReportCacheKey key ) {
        // Uses the shared Cache.writer; a null writer means a memory-only list.
        this( key, new CacheEntry( key ), Cache.writer );
    }

    /**
     * constructor with all dependencies.
     * 
     * @param key the key from the requester
     * @param entry2 the CacheEntry (normally send internally from the cache handling)
     * @param writer2 the disc cache abstraction, which is null if a memory only cache is used
     */
    EngineCachePagesList( ReportCacheKey key, CacheEntry entry2, Writer writer2 ) {
        reportCacheKey = key;
        entry = entry2;
        writer = writer2;
        // putCacheEntryToCache checks writer directly, not cacheHasWriter, so it can run before
        // that field is assigned.
        pageData = putCacheEntryToCache();
        cacheHasWriter = writer2 != null;
    }

    /**
     * Returns the key of the cached report whose pages this list holds.
     * @return the key
     */
    public ReportCacheKey getKey() {
        return reportCacheKey;
    }

    /**
     * Sets the data to the index in the pages list and to the disc cache
     * @param data the data 
     * @param index index in the pages list
     */
    private void setData( byte[] data, int index ) {
        // pageData may have been dropped after an earlier write, so fetch it again from the entry
        // before writing.
        setPageData();
        pageData.setElementAt( data, index );
        if( cacheHasWriter ) {
            writer.addPage( entry, data, index, 0 );
        }
        // With a writer, the hard reference is dropped after every write, so later reads go
        // through the entry or the disc.
        if( index == 0 || cacheHasWriter ) {
            // if the writer is set all pages must be set
            // else we can remove it from the cache because
            // the data is in the CachePagesList
            if( !cacheHasWriter ) {
                Cache.getCache().exists( reportCacheKey );
            } else {
                pageData = null;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPageData( byte[] page, int pageNumber ) {
        if( checkReadOnlyState( "setPageData()" ) ) {
            return;
        }
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "[CBAL] setPageData() " + pageNumber );
        }
        // Only replaces pages that already exist (1..renderedPages); index 0 is the group tree and
        // new pages go through addPage.
        if( pageNumber > 0 && pageNumber <= entry.renderedPages ) {
            if( page == null ) {
                throw new NullPointerException( "page is null in setPageData" );
            }
            entry.updateAccessTime();
            // Reading the old page can load it from disc. pagesSize changes by the difference,
            // e.g. a 300-byte page replaced by 500 bytes adds 200.
            int sizeOldPage = getPageData( pageNumber ).length;
            entry.pagesSize += page.length - sizeOldPage;
            if( cacheHasWriter ) {
                CacheEntry ce = Cache.getCache().getCacheEntry( entry.getKey() );
                if( ce != entry ) {
                    ce.pagesSize += page.length - sizeOldPage;
                }
            }
            setData( page, pageNumber );
        } else {
            throw new ArrayIndexOutOfBoundsException( pageNumber );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setGroupTree( byte[] groupTree ) {
        if( checkReadOnlyState( "setGroupTree()" ) ) {
            return;
        }
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "[CBAL] setGroupTree()" );
        }
        entry.updateAccessTime();
        setData( groupTree, 0 );
        // Setting the group tree finishes rendering; every later write is ignored.
        stop = 2;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setErrorData( byte[] errorData ) {
        if( checkReadOnlyState( "setErrorData()" ) ) {
            return;
        }
        if( errorData == null ) {
            if( BaseUtils.isError() ) {
                BaseUtils.error( "[CBAL] setErrorData(): error data is null" );
            }
            // A null error is stored as an empty page so the error page still exists.
            errorData = new byte[0];
        }
        // use a semaphore to only allow one thread to mark a report as erroneous
        // for a single report
        synchronized( Cache.semaphore ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "[CBAL] setErrorData start" );
            }

            // mark entry as erroneous
            entry.containsErrorMsg = true;
            entry.setState( 2 );
            // not locked anymore
            entry.locked = false;
            // clear all page data
            entry.pagesSize = 0;
            entry.renderedPages = 0;
            entry.renderedFonts = 0;
            // The list may have been dropped by an earlier write, so it is fetched before clear().
            setPageData();
            pageData.clear();
            // renderedPages was reset to 0, so the error data becomes page 1. stop is still 0
            // here, otherwise addPage would ignore it.
            addPage( errorData );
            setData( GroupTree.createErrorTree(), 0 );
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "[CBAL] setErrorData end" );
            }
        }
        if( cacheHasWriter ) {
            writer.addPage( entry, errorData, 1, -1 );
        }
        // Set only at the end, because the addPage call above must not be blocked by the read-only
        // check.
        stop = 3;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addPage( byte[] page ) {
        if( checkReadOnlyState( "addPage()" ) ) {
            return;
        }
        entry.updateAccessTime();
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "[CBAL] addPage() " + ( entry.renderedPages + 1 ) );
        }
        if( page == null ) {
            throw new NullPointerException( "page is null in addPage" );
        }
        // change the state in some cases if TotalPage might be used
        if( isUsingTotalpage ) {
            // Only state 1 changes to 3; any other state stays as it is.
            if( entry.getState() == 1 ) {
                entry.setState( 3 );
            }
        }
        setPageData();
        // add to cache & writer & increase the page count + page size
        synchronized( pageData ) {
            // Pages start at 1 because index 0 holds the group tree.
            int pageNr = entry.renderedPages + 1;
            if( cacheHasWriter ) {
                // the writer adds it to the cache too
                writer.addPage( entry, page, pageNr, 0 );
            }
            pageData.addPage( page );
            entry.renderedPages = pageNr;
            entry.pagesSize += page.length; // set the right pages size
        }
        // The lock is released first, then the list reference is dropped when a writer is present.
        clearPageData();
    }

    /**
     * get the data from the cache. If the data is no longer in memory, then it will be
     * loaded from disc.
     * @param id the id in the index of the array
     * @return the data as byte[] 
     * @throws NullPointerException if the writer is null and the data is not in memory
     */
    private byte[] getData( int id ) throws NullPointerException {
        if( pageData == null ) {
            pageData = entry.getPageData();
        }
        byte[] data = null;
        // A missing list is treated like an evicted page, so the disc writer is asked for it.
        if( pageData == null ) {
            // not so good code... it could use the writer also for list caches to set the data
            // this is also possible for a PageList (but more complex), but not for a external list without writer
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "[CBAL]Page not in memory" );
            }
            data = Cache.PAGE_NOT_IN_MEMORY;
        } else {
            data = pageData.elementAt( id );
        }
        // The sentinel is compared by identity, not content.
        if( data == Cache.PAGE_NOT_IN_MEMORY ) {
            // get data from disc
            if( writer != null ) {
                return writer.getPage( reportCacheKey, id );
            }
            throw new NullPointerException( "[CBAL]Page " + id + " not in MemoryCache" );
        }
        return data;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getPageData( int pageNumber ) {
        if( pageNumber > 0 && pageNumber <= entry.renderedPages ) {
            return getData( pageNumber );
        }
        throw new ArrayIndexOutOfBoundsException( pageNumber );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getGroupTree() {
        return getData( 0 );
    }

    /**
     * Creates a CachePagesList for the CacheEntry. If there is no HD cache the list will be kept in hard 
     * reference, this hard reference will be held in the CacheEntry
     * @return the list to store the page data 
     */
    private CachePagesList putCacheEntryToCache() {
        Cache.getCache().setCacheEntry( entry.getKey(), entry );
        // The second argument is true only without a writer, so the entry keeps the list in
        // memory.
        CachePagesList cpl = new CachePagesList( entry, writer == null );
        entry.setPageData( cpl );
        return cpl;
    }

    /**
     * set the page data from the entry
     */
    private void setPageData() {
        if( pageData == null ) {
            pageData = entry.getPageData();
            if( pageData == null ) {
                pageData = putCacheEntryToCache();
            }
        }
    }

    /**
     * if the disc cache is used, then remove the hard reference to the list
     */
    private void clearPageData() {
        if( cacheHasWriter ) {
            pageData = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stop() {
        stop = 1;
    }

    /**
     * Stops as {@link #stop()}; the list of an engine that writes into the cache as its document output.
     * @param problem the reason, not kept
     */
    @Override
    public void stop( String problem ) {
        stop();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clear() {
        if( pageData != null ) {
            pageData.clear();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPageCount() {
        return entry.renderedPages;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addFontData( byte[] font ) {
        if( checkReadOnlyState( "addFontData()" ) ) {
            return;
        }
        entry.updateAccessTime();
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "[CBAL] addFontData() " + entry.renderedFonts );
        }
        if( font == null ) {
            throw new NullPointerException( "font is null in addFontData" );
        }
        // change the state in some cases if TotalPage might be used
        if( isUsingTotalpage ) {
            if( entry.getState() == 1 ) {
                entry.setState( 3 );
            }
        }
        setPageData();
        // add to cache & writer & increase the page count + page size
        synchronized( pageData ) {
            // Font numbers start at 1 so the writer gets them as negative ids: the first font is
            // -1, the third is -3.
            int nr = entry.renderedFonts + 1;
            if( cacheHasWriter ) {
                // the writer adds it to the cache too
                writer.addPage( entry, font, -nr, 0 );
            }
            pageData.addFontData( font );
            entry.renderedFonts = nr;
            entry.pagesSize += font.length; // set the right font size
        }
        clearPageData();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setFontData( byte[] font, int index ) {
        if( checkReadOnlyState( "setFontData()" ) ) {
            return;
        }
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "[CBAL] setFontData() " + index );
        }
        // Font indexes are 0-based, unlike page numbers.
        if( index >= 0 && index < entry.renderedFonts ) {
            if( font == null ) {
                throw new NullPointerException( "font is null in setFontData" );
            }
            entry.updateAccessTime();
            int sizeOldFont = getFontData( index ).length;
            entry.pagesSize += font.length - sizeOldFont;
            if( cacheHasWriter ) {
                CacheEntry ce = Cache.getCache().getCacheEntry( entry.getKey() );
                if( ce != entry ) {
                    ce.pagesSize += font.length - sizeOldFont;
                }
            }
            // Fonts share the index space with pages as negative ids: font index 0 is -1, index 4
            // is -5.
            setData( font, -(index + 1) );
        } else {
            throw new ArrayIndexOutOfBoundsException( "setFontData: " + index + " >= " + entry.renderedFonts );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getFontData( int index ) {
        if( index < 0 ) {
            throw new ArrayIndexOutOfBoundsException( index );
        }
        // Same mapping as setFontData: index 0 is read from id -1.
        return getData( -(index + 1) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getFontCount() {
        return entry.renderedFonts;
    }
    
    /**
     * 
     * @param calledFrom the name of the calling method, used in the debug message
     * @return <code>true</code> if the list is read only because rendering was stopped, finished or failed
     */
    private boolean checkReadOnlyState(String calledFrom) throws IllegalStateException {
        String msg;
        switch( stop ) {
            case 1:
                msg = ": Rendering stopped";
                break;
            case 2:
                msg = ": Rendering finished";
                break;
            case 3:
                msg = ": Rendering error";
                break;
            default:
                // Only state 0 allows writes; the return value is the only signal, since nothing
                // is thrown.
                return false;
        }
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "[CBAL]" + calledFrom + msg );
        }
        return true;
    }

    /**
     * the the current entry. The entry is used to store the status data of this cache.
     * @return the entry
     */
    CacheEntry getCacheEntry() {
        return entry;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.list.PagesList#setPageLimitExceeded()
     */
    @Override
    public void setPageLimitExceeded() {
        setPageData();
        pageData.setPageLimitExceeded();
        clearPageData();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.list.PagesList#isPageLimitExceeded()
     */
    @Override
    public boolean isPageLimitExceeded() {
        boolean isPageLimitExceeded;
        setPageData();
        isPageLimitExceeded = pageData.isPageLimitExceeded();
        clearPageData();
        return isPageLimitExceeded;
    }

    @Override
    public void setUsingTotalPage() {
        isUsingTotalpage = true;
    }

}
