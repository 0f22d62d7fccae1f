package com.inet.report.cache;

import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.EngineUtils;
import com.inet.report.GroupTree;
import com.inet.report.list.ReportPageStore;

/**
 * This class implements an accessor for the ViewCache.
 */
public class CacheEntryWriter implements ReportPageStore {
    // the client key this entry is bound to
    private final ReportCacheKey cacheKey;

    // varaible to hold pagelist from cacheEntry
    private EntryPageList pages;

    // the entry in the view cache containing the data
    private final CacheEntry entry;
    /**
     * Set once in the constructor from whether a store was given; when true every write also goes
     * to the store and the in-memory page list is dropped afterwards.
     */
    private final boolean useStore;
    private final AbstractCache store;

    /**
     * Any non-zero value makes checkState reject further writes, so a writer is single use once
     * stopped, finished or failed.
     */
    private int renderState; // 0=nothing, 1=stopped, 2=finished, 3=error

    /**
     * Constructs a new dcw for the given key.
     *
     * @param key identifies this client
     */
    public CacheEntryWriter( ReportCacheKey key ) {
        // Uses the shared Cache.store, which may be null; then the writer keeps all data in memory
        // only.
        this( key, new CacheEntry( key ), Cache.store );
    }

    CacheEntryWriter( ReportCacheKey key, CacheEntry entry, AbstractCache store ) {
        this.cacheKey = key;
        this.entry = entry;
        // createPages registers the entry in the cache before the store field is assigned, so that
        // registration never depends on the store.
        this.pages = createPages();
        this.store = store;
        this.useStore = store != null;
    }

    /**
     * Gets the key this client is bound to
     *
     * @return the clients key
     */
    public ReportCacheKey getCacheKey() {
        return cacheKey;
    }

    /**
     * Page numbers map to slots: 0 is the group tree, positive numbers are pages, and -1 - index
     * is a font (font 0 is slot -1, font 2 is slot -3).
     */
    private void writePage( byte[] page, int pageNo ) {
        ensurePages();
        pages.setPage( page, pageNo );
        if( useStore ) {
            // The last argument 0 marks plain data; the error path passes -1 instead.
            store.writeEntry( entry, page, pageNo, 0 );
        }
        // With a store the memory copy is dropped after every write; without a store only writing
        // the tree page drops it, which ends the render.
        if( pageNo == 0 || useStore ) {
            if( !useStore ) {
                // The returned value is ignored; the call only touches the cache entry for this
                // key.
                Cache.getCache().exists( cacheKey );
            }
            pages = null; // release cache data
        }
    }

    public synchronized void setPageData2( byte[] page, int pageNo ) {
        checkState( "setPageData()" );
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "[CBAL] setPageData() " + pageNo );
        }

        // Only existing pages 1..pageCount may be replaced; new pages are appended through
        // setGroupTree2.
        if( (pageNo <= 0) || (pageNo > entry.pageCount) ) {
            // pageNo == 0 is tree page, pages > pageCount are not allowed
            throw new ArrayIndexOutOfBoundsException( pageNo );
        }

        if( page == null ) {
            throw new NullPointerException( "page is null in setPageData" );
        }

        entry.verifyOpen();

        // Reads the old page first so size changes by the difference only; for example old 300
        // bytes and new 500 bytes add 200.
        int oldSize = getPageData( pageNo ).length;
        entry.size += page.length - oldSize;
        if( useStore ) {
            // update also the size of the entry stored in the cache if it is another instance
            CacheEntry cachedEntry = Cache.getCache().findEntry( entry.getCacheKey() );
            // The store may keep a separate instance of the entry under the same key, so its size
            // is adjusted as well.
            if( cachedEntry != entry ) {
                cachedEntry.size += page.length - oldSize;
            }
        }

        writePage( page, pageNo );
    }

    public synchronized void setDocumentInfo( byte[] documentInfo ) {
        checkState( "setGroupTree()" );
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "[CBAL] setGroupTree()" );
        }
        entry.verifyOpen();

        Cache cache = Cache.getCache();

        ReportCacheKey key = entry.getCacheKey();
        // A scheduled report rendered under an in-process key is moved to its final key before the
        // tree page is written.
        if( key.isRequestScheduleInProcessReport() ) {
            // delete an obsolete entry of the finished key
            // and set the final key to the in process report.

            ReportCacheKey finishedKey = key.create( false );
            CacheEntry obsolete = cache.getEntry( finishedKey, false );
            // An existing final entry with the same dbId shares the same stored data, so it is
            // kept.
            if( obsolete == null || obsolete.dbId == entry.dbId ) {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "[CBAL] dont remove obsolete report, dbid==" + entry.dbId );
                }
            } else {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "[CBAL] remove obsolete report" );
                }
                cache.removeEntry( obsolete );
            }

            // set the final key in the in-process report
            entry.schedule = 1;
            entry.setCacheKey( finishedKey );
            // The entry must be registered under the final key before the in-process key is
            // removed, so that a lookup always finds one of them.
            cache.putEntry( finishedKey, entry );

            if( useStore ) {
                // the same for the store if used
                CacheEntry cachedEntry = cache.findEntry( finishedKey );
                if( cachedEntry != entry ) {
                    cachedEntry.setCacheKey( finishedKey );
                    cachedEntry.schedule = 1;
                    cachedEntry.verifyOpen();
                }
            }

            // remove the in-process key from the cache
            cache.removeReport( key );
        }

        // The tree page is written last; writing slot 0 also drops the page list, and renderState
        // 2 then blocks further writes.
        writePage( documentInfo, 0 );
        renderState = 2;
    }

    /**
     * The parameter holds error data; a null value is logged and replaced by an empty array so the
     * entry still switches to the error state.
     */
    public synchronized void setFontList( byte[] error ) {
        checkState( "setErrorData()" );
        if( error == null ) {
            if( BaseUtils.isError() ) {
                BaseUtils.error( "[CBAL] setErrorData(): error data is null" );
            }
            error = new byte[0];
        }

        // Holding the cache lock keeps readers from seeing a half reset entry.
        synchronized( Cache.CACHE_LOCK ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "[CBAL] setErrorData start" );
            }
            // set entry in error state
            entry.hasError = true;
            entry.setState( 2 );
            entry.stale = false;

            // All counters are reset so that the error data becomes the only page, page 1.
            entry.size = 0;
            entry.pageCount = 0;
            entry.fontCount = 0;
            entry.schedule = 0;

            ensurePages();
            pages.clear();

            // fill in error data
            setGroupTree2( error );

            // set tree page in error state
            writePage( GroupTree.createErrorTree(), 0 );
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "[CBAL] setErrorData end" );
            }
        }

        // if a store is used, write the error to the store too
        if( useStore ) {
            // Writing page 1 with state -1 makes the disk writer remove the stored report instead
            // of writing a file.
            store.writeEntry( entry, error, 1, -1 );
        }

        renderState = 3;
    }

    /**
     * Appends the next page; its number is the new pageCount, so the first call gives page 1.
     */
    public synchronized void setGroupTree2( byte[] data ) {
        checkState( "addPage()" );
        entry.verifyOpen();
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "[CBAL] addPage() " + (entry.pageCount + 1) );
        }

        if( data == null ) {
            throw new NullPointerException( "page is null in addPage" );
        }

        // State 1 means still loading; if the engine's render was already stopped, the entry goes
        // to state 3.
        if( entry.getState() == 1 ) {
            // the rendering may already be stopped while the entry is still in loading state
            Engine e = entry.getEngine();
            if( e != null && EngineUtils.getRenderInfo( e ) != null ) {
                if( EngineUtils.getRenderInfo( e ).isStopped() ) {
                    entry.setState( 3 );
                }
            }
        }

        ensurePages();
        entry.pageCount++;
        if( useStore ) {
            CacheEntry cachedEntry = Cache.getCache().findEntry( cacheKey );
            if( cachedEntry != entry ) {
                cachedEntry.pageCount = entry.pageCount;
            }
        }
        if( useStore ) {
            // A store id is allocated only once, on the first page or font written for this entry.
            if( entry.dbId == -1 ) {
                entry.dbId = store.allocateStoreId( entry.getCacheKey() );
            }
            // The store write uses the already incremented count, so the slot matches the page
            // number.
            store.writeEntry( entry, data, entry.pageCount, 0 );
        }
        pages.addPage( data );
        entry.size += data.length;
        releasePages();
    }

    /**
     * The declared NullPointerException is thrown when the page is not in memory and there is no
     * store; with a store a null result may be returned.
     */
    private synchronized byte[] getData( int pageNo ) throws NullPointerException {
        byte[] pageData;
        if( pages == null ) {
            pages = entry.getPageList();
        }
        if( pages == null ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "[CBAL]Page not in memory" );
            }
            pageData = Cache.NOT_IN_MEMORY;
        } else {
            pageData = pages.getPage( pageNo );
        }
        // NOT_IN_MEMORY is compared by reference as a placeholder, so it must stay the same shared
        // array instance.
        if( pageData == Cache.NOT_IN_MEMORY ) {
            if( store != null ) {
                pageData = store.loadPage( cacheKey, pageNo );
                return pageData; // maybe a null pointer but we cannot do more
            }
            throw new NullPointerException( "[CBAL]Page " + pageNo + " not in MemoryCache" );
        }

        return pageData;
    }

    public byte[] getPageData( int pageNo ) {
        if( (pageNo <= 0) || (pageNo > entry.pageCount) ) {
            // pageNo == 0 is tree page, pages > pageCount are not allowed
            throw new ArrayIndexOutOfBoundsException( pageNo );
        }
        return getData( pageNo );
    }

    /**
     * Slot 0 holds the group tree, or the document info after setDocumentInfo.
     */
    public byte[] getGroupTree() {
        return getData( 0 );
    }

    /**
     * Also used to rebuild the list for an entry whose data is kept elsewhere; every known page
     * and font gets a placeholder so indexes stay in place.
     */
    private EntryPageList createPages() {
        Cache.getCache().putEntry( entry.getCacheKey(), entry );

        EntryPageList pageList = new EntryPageList( entry );
        pageList.clear();

        for( int i = 0; i < entry.pageCount; i++ ) {
            pageList.addPage( Cache.NOT_IN_MEMORY );
        }
        for( int i = 0; i < entry.fontCount; i++ ) {
            pageList.addFont( Cache.NOT_IN_MEMORY );
        }
        entry.setPageList( pageList );

        return pageList;
    }

    private void ensurePages() {
        if( pages == null ) {
            pages = entry.getPageList();
            if( pages == null ) {
                pages = createPages();
            }
        }
    }

    /**
     * Without a store the list is the only copy of the data and must be kept.
     */
    private void releasePages() {
        if( useStore ) {
            pages = null;
        }
    }

    /**
     * Marks the rendering as stopped; later changes of the data are rejected.
     */
    public void stop() {
        renderState = 1;
    }

    /**
     * Clears the datacache to free resources.
     */
    public void clear() {
        if( pages != null ) {
            pages.clear();
        }
    }

    /**
     * Counts the tree slot as well, so an entry with 3 pages has size 4.
     */
    public int size() {
        return entry.pageCount + 1;
    }

    public int getPageCount() {
        return entry.pageCount;
    }

    /**
     * Appends the next font; the store slot is -fontCount, so the first font goes to slot -1, the
     * same slot setFontData2 uses for index 0.
     */
    public synchronized void setFontIndex( byte[] fontIndex ) {
        checkState( "addFontData()" );
        entry.verifyOpen();
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "[CBAL] addFontData() " + entry.fontCount );
        }

        if( fontIndex == null ) {
            throw new NullPointerException( "font is null in addFontData" );
        }

        if( entry.getState() == 1 ) {
            // the rendering may already be stopped while the entry is still in loading state
            Engine e = entry.getEngine();
            if( e != null && EngineUtils.getRenderInfo( e ) != null ) {
                if( EngineUtils.getRenderInfo( e ).isStopped() ) {
                    entry.setState( 3 );
                }
            }
        }

        ensurePages();
        entry.fontCount++;
        if( useStore ) {
            CacheEntry cachedEntry = Cache.getCache().findEntry( cacheKey );
            if( cachedEntry != entry ) {
                cachedEntry.fontCount = entry.fontCount;
            }
        }
        if( useStore ) {
            if( entry.dbId == -1 ) {
                entry.dbId = store.allocateStoreId( entry.getCacheKey() );
            }
            // Font slots are negative so they never clash with page numbers in the store.
            store.writeEntry( entry, fontIndex, -entry.fontCount, 0 );
        }
        pages.addFont( fontIndex );
        entry.size += fontIndex.length;
        releasePages();
    }

    public void setFontData2( byte[] data, int index ) {
        checkState( "setFontData()" );
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "[CBAL] setFontData() " + index );
        }
        // Only existing fonts 0..fontCount-1 may be replaced.
        if( (index < 0) || (index >= entry.fontCount) ) {
            throw new ArrayIndexOutOfBoundsException( "setFontData: " + index + " >= " + entry.fontCount );
        }

        if( data == null ) {
            throw new NullPointerException( "font is null in setFontData" );
        }

        entry.verifyOpen();
        int oldSize = getFontData( index ).length;
        entry.size += data.length - oldSize;
        if( useStore ) {
            // update also the size of the entry stored in the cache if it is another instance
            CacheEntry cachedEntry = Cache.getCache().findEntry( entry.getCacheKey() );
            if( cachedEntry != entry ) {
                cachedEntry.size += data.length - oldSize;
            }
        }

        // Index 0 maps to slot -1, index 1 to slot -2.
        writePage( data, -1 - index );
    }

    public byte[] getFontData( int index ) {
        if( index < 0 ) {
            throw new ArrayIndexOutOfBoundsException( index );
        }
        return getData( -1 - index );
    }

    public int getFontCount() {
        return entry.fontCount;
    }

    /**
     * Check if the data in this dcw cn be changed.
     *
     * @param method String to be printed in the exception, normally the name
     *            of the method that uses this check
     * @throws IllegalStateException if the data in this cache entry can no be
     *             changed anymore
     */
    private void checkState( String method ) throws IllegalStateException {
        // Only renderState 0 returns normally; every other known state throws with the matching
        // reason.
        String state;
        switch( renderState ) {
            case 1:
                state = ": Rendering stopped";
                break;
            case 2:
                state = ": Rendering finished";
                break;
            case 3:
                state = ": Rendering error";
                break;
            default:
                return;
        }
        throw new IllegalStateException( "[CBAL]" + method + state );
    }

    /**
     * @return the cacheEntry used by this Writer
     */
    CacheEntry getEntry() {
        return entry;
    }

    @Override
    public void prepare() {
        // The page list is loaded or rebuilt for the call and dropped again when a store holds the
        // data.
        ensurePages();
        pages.prepare();
        releasePages();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isPageLimitExceeded() {
        ensurePages();
        boolean pageLimitExceeded = pages.isPageLimitExceeded();
        releasePages();
        return pageLimitExceeded;
    }
}
