package com.inet.report.cache;

import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.GroupTreeValidator;
import com.inet.report.ReportConfig;
import com.inet.report.list.ByteChunkStore;

/**
 * Writes the pages, the group tree, the font data and the error data of a report
 * to the {@link Cache} and, if present, to the external {@link CacheWriter2}.
 * The set methods are synchronized.
 * <p>
 * There are three streams of data
 * <li>the group tree with index 0 (set with setGroupTree)
 * <li>page data entries starting with index 1 (set with addPage and setPageData)
 * <li>font data with negative indexes (set with addFontData and setFontData)
 * The {@link #getChunk(int)} method cannot read the group tree or error data.
 */
public class PageWriter implements ByteChunkStore {

    /**
     * The report key of the report that uses this writer
     */
    final private ReportCacheKey key;

    /**
     * The page container. Set in the constructor.
     */
    private CachedPageList store;

    /**
     * The cache entry. Set in the constructor.
     */
    final private CacheEntry entry;

    /**
     * Whether an external store is present.
     */
    final private boolean hasStore;

    /**
     * The external store or null if there is no external store
     */
    final private CacheWriter2 externalStore;

    /**
     * The status of the report creation: 1 stopped, 2 finished, 3 error.
     */
    private int renderState;

    /**
     * Create a new page writer for a key.
     *
     * @param key report key
     */
    public PageWriter( ReportCacheKey key ) {
        // createStore() registers the entry in the cache under the key before the external store
        // is looked at.
        this.key = key;
        this.entry = new CacheEntry( key );
        this.store = createStore();

        this.externalStore = Cache.store;
        this.hasStore = externalStore != null;
    }

    /**
     * Stores a page to cache or secondary store.
     *
     * @param page the page data
     * @param index the index
     */
    private void storePage( byte[] page, int index ) {
        // The external store is written first, then the memory container. After a write with an
        // external store, or after the group tree (index 0), the container reference is dropped;
        // the next access reloads it through entry.getPageData().
        if( hasStore ) {
            externalStore.addToBuffer( entry, page, index, 0 );
        }
        if( store == null ) {
            store = entry.getPageData();
            if( store == null ) {
                store = createStore();
            }
        }
        store.putAt( page, index );

        if( index == 0 || hasStore ) {
            if( !hasStore ) {
                Cache.getCache().exists( key );
            }
            store = null;
        }
    }

    /**
     * Replaces the data of a page that was already added.
     *
     * @param page new page
     * @param index index of the page that should be updated.
     */
    public synchronized void setDataAt( byte[] page, int index ) {
        checkState( "setPageData()" );
        if( BaseUtils.isDebugEnabled() ) {
            BaseUtils.logDebug( "[CBAL] setPageData() " + index );
        }
        // Only pages 1..forwardPages can be replaced. Index 0 holds the group tree and is set with
        // appendData().
        if( index <= 0 || index > entry.forwardPages ) {
            throw new ArrayIndexOutOfBoundsException( index );
        }
        if( page == null ) {
            throw new NullPointerException( "page is null in setPageData" );
        }
        entry.touch();
        // pageCount holds a byte total. It is changed by the size difference: replacing 1000 bytes
        // with 1200 adds 200.
        byte[] oldPage = getChunk( index );
        int oldByteCount = oldPage.length;

        entry.pageCount += page.length - oldByteCount;
        if( hasStore ) {
            // If the cache holds a different entry object for the key, the same size difference is
            // added to that entry's pageCount.
            CacheEntry entry = Cache.getCache().getEntry( this.entry.getKey() );
            if( entry != this.entry ) {
                entry.pageCount += page.length - oldByteCount;
            }
        }
        storePage( page, index );
    }

    /**
     * set the group tree for this PageWriter.
     *
     * @param data group tree data
     */
    public synchronized void appendData( byte[] data ) {
        // A key flagged as scheduled in process is moved to its real key. An older entry under the
        // real key with another reportId is disposed first. The entry is put under the real key
        // before the temporary key is removed, so the key always resolves to an entry.
        checkState( "setGroupTree()" );
        if( BaseUtils.isDebugEnabled() ) {
            BaseUtils.logDebug( "[CBAL] setGroupTree()" );
        }
        entry.touch();
        Cache cache = Cache.getCache();
        ReportCacheKey cacheKey = entry.getKey();
        if( cacheKey.isRequestScheduleInProcessReport() ) {
            ReportCacheKey realKey = cacheKey.create( false );
            CacheEntry cacheEntry = cache.findEntry( realKey, false );

            if( ( cacheEntry != null ) && ( cacheEntry.reportId != entry.reportId ) ) {
                if( BaseUtils.isDebugEnabled() ) {
					BaseUtils.logDebug( "[CBAL] remove obsolete report" );
				}
                cache.disposeEntry( cacheEntry );
            } else {
                if( BaseUtils.isDebugEnabled() ) {
					BaseUtils.logDebug( "[CBAL] dont remove obsolete report, dbid==" + entry.reportId );
				}
            }
            entry.status = 1;
            entry.setKey( realKey );
            cache.putEntry( realKey, entry );

            if( hasStore ) {
                CacheEntry entry2 = cache.getEntry( realKey );
                if( entry2 != entry ) {
                    entry2.setKey( realKey );
                    entry2.status = 1;
					entry2.touch(); // to give the new entry a new last access time
                }
            }

            cache.removeEntry( cacheKey );
        }
        storePage( data, 0 );
        // After the group tree is stored, the report counts as finished and every further write
        // throws in checkState().
        renderState = 2;
    }

    /**
     * Stores the error data of the report in a new cache entry.
     *
     * @param errorData error message as byte array
     */
    public synchronized void setFooter( byte[] errorData ) {
        // Null error data is stored as an empty array. The error replaces this writer's entry with
        // a new dirty entry that has one page, the error at index 1, and an empty group tree.
        // Readers check dirty and return that page.
        checkState( "setErrorData()" );
        if( errorData == null ) {
            if( BaseUtils.isWarnEnabled() ) {
                BaseUtils.logError( "[CBAL] setErrorData(): error data is null" );
            }
            errorData = new byte[0];
        }
        if( hasStore ) {
            externalStore.addToBuffer( entry, errorData, 1, -1 );
        }
        synchronized( Cache.INSTANCE_LOCK ) {
            if( BaseUtils.isDebugEnabled() ) {
                BaseUtils.logDebug( "[CBAL] setErrorData start" );
            }
            CacheEntry newEntry = new CacheEntry( key );
            newEntry.dirty = true;
            newEntry.setStatus( 2 );
            newEntry.locked = false;
            // pageCount is a byte count: the length of the error data.
            newEntry.pageCount = errorData.length;
            newEntry.forwardPages = 1;
            newEntry.status = 0;

            Cache.getCache().putEntry( key, newEntry );

            CachedPageList list = new CachedPageList( entry );
            newEntry.setPageData( list );

            list.add( errorData );
            // add an empty group tree
            list.addFinal( GroupTreeValidator.createEmptyData() );
            if( BaseUtils.isDebugEnabled() ) {
                BaseUtils.logDebug( "[CBAL] setErrorData end" );
            }
        }
        renderState = 3;
    }

    /**
     * Adds a page to cache and external store. This method also sets the new
     * status of a report.
     *
     * @param page byte array containing page data
     */
    public synchronized void setData( byte[] page ) {
        // Pages are numbered from 1. forwardPages is incremented before the external write, so the
        // first page goes to index 1.
        checkState( "addPage()" );
        entry.touch();
        if( BaseUtils.isDebugEnabled() ) {
            BaseUtils.logDebug( "[CBAL] addPage() " + ( entry.forwardPages + 1 ) );
        }

        if( page == null ) {
            throw new NullPointerException( "page is null in addPage" );
        }

        // check if the status should change from 1 to 3
        if( entry.getStatus() == 1 ) {
            Engine engine = entry.getEngine();
            if( engine != null && ReportConfig.getEngineState( engine ) != null
                    && ReportConfig.getEngineState( engine ).isSwappedToDisk() ) {
                entry.setStatus( 3 );
            }
        }
        if( store == null ) {
            store = entry.getPageData();
            if( store == null ) {
                store = createStore();
            }
        }
        entry.forwardPages++;
        if( hasStore ) {
            CacheEntry entry2 = Cache.getCache().getEntry( key );
            if( entry2 != entry ) {
                entry2.forwardPages = entry.forwardPages;
            }
        }

        if( hasStore ) {
            // The reportId is taken from the external store on the first write that needs it,
            // while it is still -1.
            if( entry.reportId == -1 ) {
                entry.reportId = externalStore.getNextIndex( entry.getKey() );
            }
            externalStore.addToBuffer( entry, page, entry.forwardPages, 0 );
        }
        store.add( page );
        entry.pageCount += page.length;

        if( hasStore ) {
            // if we have a store we should not keep pages i memory
            store = null;
        }
    }

    /**
     * Reads a page or error data from the {@link  Cache}. Only internal usage.
     *
     * @param index the index of the page
     * @return the page data or error data
     */
    private synchronized byte[] readPage( int index ) throws NullPointerException {
        // Cache.EMPTY_BYTES is a placeholder compared by identity. It means "not in memory", so a
        // real empty page is not mistaken for a missing one. In that case the external store is
        // asked; without one a NullPointerException is thrown.
        if( store == null ) {
            store = entry.getPageData();
        }
        byte[] data;
        if( store == null ) {
            if( BaseUtils.isDebugEnabled() ) {
                BaseUtils.logDebug( "[CBAL]Page not in memory" );
            }
            data = Cache.EMPTY_BYTES;
        } else {
            data = store.get( index );
        }
        if( data == Cache.EMPTY_BYTES ) {
            if( externalStore != null ) {
                return externalStore.getPage( key, index );
            } else {
                throw new NullPointerException( "[CBAL]Page " + index + " not in MemoryCache" );
            }
        }
        return data;
    }

    /**
     * Returns the data of a page.
     */
    @Override
    public byte[] getChunk( int index ) {
        // Valid indexes are 1..forwardPages. The group tree at index 0 is read with toBytes().
        if( index <= 0 || index > entry.forwardPages ) {
            throw new ArrayIndexOutOfBoundsException( index );
        }
        return readPage( index );
    }

    @Override
    public byte[] toBytes() {
        return readPage( 0 );
    }

    /**
     * Create a new page container for an entry.
     *
     * @return new container
     */
    private CachedPageList createStore() {
        // The container is filled with placeholders so existing indexes stay addressable. With
        // forwardPages 3 and backwardPages 2, indexes 1..3 and the negative slots for two fonts
        // hold Cache.EMPTY_BYTES.
        Cache.getCache().putEntry( entry.getKey(), entry );
        CachedPageList store = new CachedPageList( entry );
        store.clear();
        for( int i = 0; i < entry.forwardPages; i++ ) {
            store.add( Cache.EMPTY_BYTES );
        }
        for( int i = 0; i < entry.backwardPages; i++ ) {
            store.addNegative( Cache.EMPTY_BYTES );
        }
        entry.setPageData( store );
        return store;
    }

    /**
     * Marks the rendering as stopped; further writes throw an exception.
     */
    public void flush() {
        renderState = 1;
    }

    /**
     * Clears the page container if one is loaded.
     */
    public void reset() {
        if( store != null ) {
            store.clear();
        }
    }

    /**
     * Returns the index right after the last readable page.
     *
     * @return index after last readable page.
     */
    public int getReadIndex() {
        // With 5 rendered pages this returns 6.
        return entry.forwardPages + 1;
    }

    /**
     * Returns the index of the last rendered page.
     *
     * @return index the last rendered page.
     */
    public int getWriteIndex() {
        return entry.forwardPages;
    }

    /**
     * Adds font data to the cache and the external store.
     *
     * @param font byte array containing font resources
     */
    public void setHeader( byte[] font ) {
        checkState( "addFontData()" );
        entry.touch();
        if( BaseUtils.isDebugEnabled() ) {
            BaseUtils.logDebug( "[CBAL] addFontData() " + entry.backwardPages );
        }

        if( font == null ) {
            throw new NullPointerException( "font is null in addFontData" );
        }

        // check if the status should change from 1 to 3
        if( entry.getStatus() == 1 ) {
            Engine engine = entry.getEngine();
            if( engine != null && ReportConfig.getEngineState( engine ) != null
                    && ReportConfig.getEngineState( engine ).isSwappedToDisk() ) {
                entry.setStatus( 3 );
            }
        }
        if( store == null ) {
            store = entry.getPageData();
            if( store == null ) {
                store = createStore();
            }
        }
        // Font data takes negative indexes after the increment: the first font goes to -1, the
        // second to -2.
        entry.backwardPages++;
        if( hasStore ) {
            CacheEntry entry2 = Cache.getCache().getEntry( key );
            if( entry2 != entry ) {
                entry2.backwardPages = entry.backwardPages;
            }
        }
        if( hasStore ) {
            if( entry.reportId == -1 ) {
                entry.reportId = externalStore.getNextIndex( entry.getKey() );
            }
            externalStore.addToBuffer( entry, font, -entry.backwardPages, 0 );
        }
        store.addNegative( font );
        entry.pageCount += font.length;

        if( externalStore != null ) {
            store = null;
        }
    }

    public void insertData( byte[] font, int index ) {
        checkState( "setFontData()" );
        if( BaseUtils.isDebugEnabled() ) {
            BaseUtils.logDebug( "[CBAL] setFontData() " + index );
        }

        // index counts fonts from 0 and must be below backwardPages. It maps to chunk -1 - index,
        // so 0 is -1 and 2 is -3.
        if( index < 0 || index >= entry.backwardPages ) {
            throw new ArrayIndexOutOfBoundsException( "setFontData: " + index + " >= " + entry.backwardPages );
        }
        if( font == null ) {
            throw new NullPointerException( "font is null in setFontData" );
        }
        entry.touch();
        byte[] oldPage = getChunkCopy( index );
        int oldByteCount = oldPage.length;

        entry.pageCount += font.length - oldByteCount;
        if( hasStore ) {
            CacheEntry entry = Cache.getCache().getEntry( this.entry.getKey() );
            if( entry != this.entry ) {
                entry.pageCount += font.length - oldByteCount;
            }
        }
        storePage( font, -1 - index );
    }

    @Override
    public byte[] getChunkCopy( int index ) {
        // Same mapping as insertData(): index 0 reads chunk -1.
        if( index < 0 ) {
            throw new ArrayIndexOutOfBoundsException( index );
        }
        return readPage( -1 - index );
    }

    /**
     * Returns the total number of negative chunks
     *
     * @return total number of negative chunks.
     */
    public int getCount() {
        return entry.backwardPages;
    }

    /**
     * Throws an IllegalStateException if the rendering was stopped, has finished or
     * ended with an error.
     *
     * @param method the current running method.
     * @throws IllegalStateException thrown if the rendering was stopped, has finished or
     *             ended with an error.
     */
    private void checkState( String method ) throws IllegalStateException {
        // renderState 0, the initial value, allows writes. States 1 stopped, 2 finished and 3
        // error are final for this writer.
        String message;
        switch( renderState ) {
            case 1:
                message = ": Rendering stopped";
                break;
            case 2:
                message = ": Rendering finished";
                break;
            case 3:
                message = ": Rendering error";
                break;
            default:
                return;
        }

        throw new IllegalStateException( "[CBAL]" + method + message );
    }

    /**
     * Returns the cache entry of this writer.
     */
    CacheEntry getEntry() {
        return entry;
    }
}
