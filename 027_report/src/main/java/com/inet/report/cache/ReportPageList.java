/*
 * Page list that a rendering engine fills through set and add and closes with trimToSize, backed
 * by a CacheEntry and its PageList, while the inherited storage holds only null placeholders. With
 * a key it registers its entry in Cache and keeps size, page count and state in step with it; when
 * Cache.storeWriter is set, each added page and each set call with index 0 or above is also queued
 * to CacheWriter, and unloaded pages are read back from the store. Index -1 in set turns the
 * report into an error entry, index 0 may move the entry to a new key, and trimToSize makes later
 * writes no-ops.
 */
package com.inet.report.cache;

import com.inet.report.Engine;
import com.inet.report.ErrorPageData;
import com.inet.report.ReportException;
import com.inet.report.ReportViewerSupport;
import com.inet.report.list.ByteArrayList;

/**
 * Page list of a report whose pages are held in the cache.
 */
public final class ReportPageList extends ByteArrayList {

    ReportCacheKey key;

    /**
     * Cached reference to the entry's PageList; it is dropped after writes when a store writer
     * exists (and after page 0 otherwise), then looked up again lazily from the entry.
     */
    PageList pageStore;

    final CacheEntry cacheEntry;

    /**
     * Fixed at construction from Cache.storeWriter; decides whether pages are also queued to
     * CacheWriter.
     */
    boolean hasSecondaryCache;

    private boolean renderingStopped;

    // non cacheing
    public ReportPageList() {
        cacheEntry = null;
    }

    public ReportPageList(ReportCacheKey key) {
        this.key = key;
        cacheEntry = new CacheEntry(key);
        pageStore = initPageStore();
        hasSecondaryCache = Cache.storeWriter != null;
    }

    public final ReportCacheKey getKey() {
        return key;
    }

    @Override
    public final synchronized void set(byte[] data, int index) {
        if( renderingStopped ) {
            if( ReportViewerSupport.isDetailEnabled() ) {
                ReportViewerSupport.logDetail( (Object)"[CBAL] setElementAt(): Rendering stopped" );
            }
            return;
        }

        if( ReportViewerSupport.isDetailEnabled() ) {
            ReportViewerSupport.logDetail( (Object)("[CBAL] setElementAt() " + index) );
        }
        cacheEntry.touch();
        // Only indexes above 0 adjust the size: replacing a 100-byte page with 250 bytes adds 150.
        // The registered entry gets the same change when the store-backed cache holds a different
        // object for the key.
        if( index > 0 ) {
            // adapt entry size to the new data size of this page
            int oldLength = get( index ).length;
            cacheEntry.totalSize += data.length - oldLength;
            CacheEntry ce;
            if( hasSecondaryCache && (ce = Cache.getEntry( cacheEntry.getKey() )) != cacheEntry ) {
                ce.totalSize += data.length - oldLength;
            }
        }
        if( index == 0 ) {
            // State 2 on page 0 moves the entry to the key from create(false). Another cached
            // entry under that key with a different dbId is first passed to writeEntry; then the
            // old key is deleted with state 0, the entry is rekeyed and registered with state 1,
            // and the old key's mapping is removed.
            if( cacheEntry.state == 2 ) {
                ReportCacheKey dbKey = cacheEntry.getKey().create( false );
                CacheEntry ce;
                if( (ce = Cache.findEntry( dbKey, false )) != null && ce.dbId != cacheEntry.dbId ) {
                    if( ReportViewerSupport.isDetailEnabled() ) {
                        ReportViewerSupport.logDetail( (Object)"[CBAL] remove obsolete report" );
                    }
                    Cache.getCache().writeEntry( ce );
                } else {
                    if( ReportViewerSupport.isDetailEnabled() ) {
                        ReportViewerSupport.logDetail( (Object)("[CBAL] dont remove obsolete report, dbid==" + cacheEntry.dbId) );
                    }
                }
                cacheEntry.state = 0;
                ReportCacheKey ck = cacheEntry.getKey();
                try {
                    Cache.getCache().delete( ck );
                } catch( ReportException e ) {
                    // ignore here
                }
                cacheEntry.state = 1;
                ReportCacheKey newKey = ck.create( false );
                cacheEntry.setKey( newKey );
                Cache.putEntry( newKey, cacheEntry );

                if( hasSecondaryCache && (ce = Cache.getEntry( cacheEntry.getKey() )) != cacheEntry ) {
                    ce.setKey( newKey );
                    ce.state = 1;
                }
                Cache.removeEntry( ck );
            }
        }
        // Writes with index 0 or above, and the error write with index -1 below, are queued to the
        // store when one exists.
        if( hasSecondaryCache ) {
            CacheWriter.enqueue( cacheEntry, data, index );
        }
        // Index -1 carries an error message: a fresh error entry replaces the one under key, with
        // slot 0 holding ErrorPageData (with stack trace when the parameters contain init=java)
        // and slot 1 the message, the layout MemoryCache reads for error entries.
        if( index == -1 ) {
            synchronized( Cache.lock ) {
                if( ReportViewerSupport.isDetailEnabled() ) {
                    ReportViewerSupport.logDetail( (Object)"[CBAL] index -1 start" );
                }
                CacheEntry ce = new CacheEntry( key );
                ce.error = true;
                ce.setStatus( 2 );
                ce.locked = false;
                ce.totalSize = data.length;
                ce.pageCount = 1;
                ce.totalPages = 1;
                ce.state = 0;
                Cache.putEntry( key, ce );
                PageList cache = new PageList( cacheEntry );
                ce.setPageList( cache );
                cache.addPage( null );
                cache.addPage( data );
                boolean stacktrace = false;
                if( ce.getKey().getParameter().indexOf( "init=java" ) >= 0 ) {
                    stacktrace = true;
                }
                cache.setPage( ErrorPageData.create( stacktrace ), 0 );
                if( ReportViewerSupport.isDetailEnabled() ) {
                    ReportViewerSupport.logDetail( (Object)"[CBAL] index -1 end" );
                }
            }
            return;
        }
        if( pageStore == null ) {
            pageStore = cacheEntry.getPageList();
            if( pageStore == null ) {
                pageStore = initPageStore();
            }
        }

        pageStore.setPage( data, index );
        // Drops the reference after any store-backed write, or after page 0 without a store; in
        // the latter case exists is called, which in MemoryCache puts the page list into the
        // timeout ring.
        if( (!hasSecondaryCache && index == 0) || hasSecondaryCache ) {
            pageStore = null; // release reference
            if( !hasSecondaryCache ) {
                Cache.getCache().exists( key );
            }
        }
    }

    @Override
    public final synchronized void add(byte[] data) {
        if( renderingStopped ) {
            if( ReportViewerSupport.isDetailEnabled() ) {
                ReportViewerSupport.logDetail( (Object)"[CBAL] addElement():Rendering stopped" );
            }
            return;
        }
        cacheEntry.touch();
        if( ReportViewerSupport.isDetailEnabled() ) {
            ReportViewerSupport.logDetail( (Object)("[CBAL] addElement() " + (cacheEntry.pageCount + 1)) );
        }
        // Status 1 becomes 3 once the engine reports it is rendering; other statuses are left
        // unchanged.
        if( cacheEntry.getStatus() == 1 ) {
            Engine e;
            if( (e = cacheEntry.getEngine()) != null && ReportViewerSupport.getEngineData( e ) != null ) {
                if( ReportViewerSupport.getEngineData( e ).isRendering() ) {
                    cacheEntry.setStatus( 3 );
                }
            }
        }
        if( pageStore == null ) {
            pageStore = cacheEntry.getPageList();
            if( pageStore == null ) {
                pageStore = initPageStore();
            }
        }
        cacheEntry.pageCount++;
        CacheEntry ce;
        if( hasSecondaryCache && (ce = Cache.getEntry( key )) != cacheEntry ) {
            ce.pageCount = cacheEntry.pageCount;
        }
        if( hasSecondaryCache ) {
            // dbId is fetched from the store writer on the first added page and kept once it is no
            // longer -1.
            if( cacheEntry.dbId == -1 ) {
                cacheEntry.dbId = Cache.storeWriter.getPageNumber( cacheEntry.getKey() );
            }
            // super.size() before super.add is the new page's position: after four adds the fifth
            // page is queued with index 4.
            CacheWriter.enqueue( cacheEntry, data, super.size() );
        }
        pageStore.addPage( data );

        // Only null is stored in the inherited list, so its size counts added pages while the
        // bytes live in the page store.
        super.add( null );
        if( data != null ) {
            cacheEntry.totalSize += data.length;
        }
        if( Cache.storeWriter != null ) {
            pageStore = null;
        }
    }

    /**
     * Takes the page from the page store; a missing store or the EMPTY_BYTES placeholder means not
     * in memory, and the page is then read from Cache.storeWriter, or null is returned when there
     * is none.
     */
    @Override
    public final synchronized byte[] get(int i) {
        byte[] result;
        if( pageStore == null ) {
            pageStore = cacheEntry.getPageList();
        }
        if( pageStore == null ) {// not yet available in memory
            if( ReportViewerSupport.isDetailEnabled() ) {
                ReportViewerSupport.logDetail( (Object)"[CBAL]Page not in memory" );
            }
            result = Cache.EMPTY_BYTES;
        } else {
            result = pageStore.getPage( i );
        }
        if( result == Cache.EMPTY_BYTES ) {  // unloaded
            if( Cache.storeWriter != null ) {
                return Cache.storeWriter.readData( key, i );
            }
            return null;
        }
        return result;
    }

    // creates a page store with placeholders for all known pages
    private PageList initPageStore() {
        // The entry is registered first so the new list is reachable through Cache; the loop from
        // -1 adds pageCount + 1 placeholders, e.g. 3 known pages give slots 0 to 3.
        Cache.putEntry( cacheEntry.getKey(), cacheEntry );
        PageList cache = new PageList( cacheEntry );
        cache.clear();
        for( int e = -1; e < cacheEntry.pageCount; e++ ) {
            cache.addPage( Cache.EMPTY_BYTES );
        }
        cacheEntry.setPageList( cache );
        return cache;
    }

    /**
     * After this call every set or add returns immediately, logging only at detail level.
     */
    @Override
    public final void trimToSize() {
        // ignore all further changes
        renderingStopped = true;
    }

}
