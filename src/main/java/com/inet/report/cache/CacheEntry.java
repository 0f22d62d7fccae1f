package com.inet.report.cache;

import com.inet.report.ReportGenerator;

import java.lang.ref.SoftReference;

/**
 * This class contain data for each report request.
 */
class CacheEntry {
    /**
     * The accessible state of the cache entry. In this state the
     * data could be read, written and the reportEngine was running
     */
    static final int ACCESSIBLE = 1;     // kann Seiten gerendert, gelayouted und geholt werden
    @SuppressWarnings("javadoc")// javadoc for internal
    static final int FINISHED = 2;        // kann Seiten gerendert, gelayouted und geholt werden
    /**
     * The forbidden state of the cache entry. In this state the data cannot be read
     * but the reportEngine is still running.
     */
    static final int FORBIDDEN = 3;     // keine Seite geholt und gelayoutet werden(deleteInvalid)
    /**
     * The cache entry is deleted from the cache.
     */
    static final int DELETED = 4;        // nichts kann geholt werden, alle pagen sind null
    /**
     * Requested page limit exceeded.
     */
    static final int PAGE_LIMIT = 5;        // max Seitenzahl erreicht


    /**
     * Flag that indicates if the rendering of this reportEngine has failed and an error saved in the cache.
     * */
    boolean containsErrorMsg = false;

    /**
     * -1 means no database id has been assigned.
     */
    int DBid = -1;


    /**
     * The reportEngine
     */
    private ReportGenerator engine;

    private int state = ACCESSIBLE;
    private ReportCacheKey key;
    private long   lastAccess = System.currentTimeMillis();
    /**
     * flag whether the cache entry is locked for interactive viewing.
     * If {@code true} the cache entry is not discarded until the lock is removed.
     */
    boolean locked = false;

    // Wichtig: Wenn ein SoftReference, dann muss getPageData verwendet werden,
    // da das Objekt auf 'null' gesetzt sein kann. Normalerweise führt das bei
    // einem Dereferencierungsfehler zu einer NullPointerException. Dem Aufrufer
    // der den Cache und dessen SoftReferences nicht kennt, kann aber nicht wissen
    // dass evtl. Garbage Collector durchgelaufen ist und den Inhalt der SoftReference
    // freigeben kann. Da also evtl. auch das reference selbst 'null' sein kann,
    // führt getPageData() zusätzlich noch eine null-Überprüfung durch.
    private java.lang.ref.SoftReference<CachePagesList> pageData;

    int pagesSize;//current overall cache size

    /**
     * The number of pages which is written in the cache and which are fully generated.
     */
    int renderedPages;
    //flag whether report is succesfull saved in the cache and completed
    boolean isFinishWrittenToStore = false;
    /**
     * Number of finished fonts stored in the pages list.
     */
    int renderedFonts;

    /**
     * Creates a Cache entry for the key
     *
     * @param key a valid CacheKey object
     */
    CacheEntry( ReportCacheKey key ) {
        this.key = key;
    }

    /**
     * Returns the Engine
     *
     * @return the reportEngine or null if no engine is set
     */
    ReportGenerator getEngine() {
        return engine;
    }

    /**
     * Returns the CacheKey
     *
     * @return the CacheKey or null if the CacheKey is null
     */
    ReportCacheKey getKey() {
        return key;
    }

    /**
     * Returns the report pages.
     *
     * @return the report pages
     */
    CachePagesList getPageData() {
        // The soft reference may have been cleared by the garbage collector, so callers must
        // handle null.
        return pageData == null ? null : pageData.get();
    }

    /**
     * Timeout of the cache.
     *
     * @param timeout holds the wanted timeout period.
     * @return True if the period specified by timeout has passed since the last access, otherwise False
     */
    boolean isExpired( long timeout ) {
        // A timeout of 0 or less, or a lastAccess of 0 or less, never expires. For example, with
        // lastAccess 1000 and timeout 500, the entry expires once the current time is past 1500.
        return timeout > 0 && lastAccess > 0 && System.currentTimeMillis() > lastAccess + timeout;
    }

    /**
     * Sets the specified engine into this CacheEntry
     *
     * @param engine the specified reportEngine.
     */
    void setEngine( ReportGenerator engine ) {
        this.engine = engine;
    }


    /**
     * Set the PageList for this Cacheentry.
     *
     * @param ce The new PageList.
     */
    void setPageData( CachePagesList ce ) {
        // Held softly, so page data can be reclaimed under memory pressure.
        pageData = new SoftReference<>( ce );
    }

    /**
     * Update currentAccessTime.
     *
     * @return new lastAccessTime
     */
    long updateAccessTime() {
        lastAccess = System.currentTimeMillis();
        return lastAccess;
    }

    /**
     * Set the last access time.
     *
     * @param time the new last access time
     */
    void setLastAccessTime( long time ) {
        lastAccess = time;
    }

    /**
     * Return the time when was the last access to this CacheEntry.
     *
     * @return the time evaluated by System.currentTimeMillis()
     */
    long getLastAccessTime() {
        return lastAccess;
    }

    /**
     * Set the state of this Cache-entry.
     *
     * @param state the new state for this CacheEntry
     */
    void setState( int state ) {
        this.state = state;
        // All finished states, including DELETED and PAGE_LIMIT, release the engine so it can be
        // garbage collected.
        if(isFinished()){
            engine = null;
        }
    }

    /**
     * Returns for this cache entry the state. Valid states are:
     * <ul>
     *    <li>{@link #FINISHED}</li>
     *    <li>{@link #DELETED}</li>
     *    <li>{@link #FORBIDDEN}</li>
     *    <li>{@link #ACCESSIBLE}</li>
     *    <li>{@link #PAGE_LIMIT}</li>
     * </ul>
     * @return The current state.
     * @see #isFinished()
     */
    int getState() {
        return state;
    }

    /**
     * Returns the finish state of this reportEngine.
     *
     * @return true if this cache entry fininshed, false otherwise.
     */
    boolean isFinished(){
        // PAGE_LIMIT and DELETED count as finished, because no more data will be produced in those
        // states.
        return state == FINISHED || state == PAGE_LIMIT || state == DELETED;
    }

    /**
     * This method checks whether the requested page
     * is already available in the cache. The data at index 0 is only
     * available in the {@link #FINISHED} state.
     *
     * @param page 0..(p rendered pages). The negative rendered pages
     * are the renderedFonts.
     * @return <code>true</code> if the page and fonts up to the page must
     * not be computed anymore
     * @see #isFinished()
     * @see #renderedPages
     * @see #renderedFonts
     */
    public boolean dataExist(int page)
    {
        if( page > 0 )
        {
            // For example, with renderedPages 2, pages 1 and 2 exist and page 3 does not.
            return (page <= renderedPages );
        }
        else if( page == 0 )
        {
            // The group tree at index 0 counts as complete only in FINISHED, not in PAGE_LIMIT or
            // DELETED.
            return state == FINISHED;
        }
        // Negative numbers index fonts. With renderedFonts 2, pages -1 and -2 exist, but -3 does
        // not.
        return -page <= renderedFonts;
    }

}
