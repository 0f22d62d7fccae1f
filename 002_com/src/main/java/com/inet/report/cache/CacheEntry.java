package com.inet.report.cache;

import com.inet.report.BaseUtils;
import com.inet.report.Engine;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;

/**
 * A cache entry contains of the key object and data content. It is a wrapper for all values of one report get with a
 * key in cache. Includes all pages, the group tree and the locks of report files.
 *
 */
class CacheEntry {

    /**
     * Entry state if the rendering process is still running.
     */
    static final int STATE_PENDING = 1;

    /**
     * Entry state if the rendering process is ready.
     */
    static final int STATE_FINISHED = 2;

    static final int STATE_ROWLIMIT_EXCEEDED = 5;

    static final int STATE_ERROR = 4;

    /**
     * A soft reference to the pages, registered on the shared queue. It carries its entry so the
     * poller can find the entry once the pages are collected.
     */
    private static class EntryReference extends SoftReference {
        final CacheEntry entry;

        public EntryReference( CacheEntry entry, CacheEntryPages data ) {
            super( data, referenceQueue );
            this.entry = entry;
        }
    }

    private static final ReferenceQueue referenceQueue = new ReferenceQueue<>();

    private static ReferencePoller poller;

    private static class ReferencePoller extends Thread {

        ReferencePoller() {
            super( "CacheEntryReferencePoller" );
            setDaemon( true );
        }

        @Override
        public void run() {
            while( true ) {
                try {
                    // The interrupt flag is checked before blocking. An interrupt while blocked in
                    // remove also throws InterruptedException, and either way the thread ends.
                    if( isInterrupted() ) {
                        throw new InterruptedException();
                    }
                    EntryReference entryReference = (EntryReference)referenceQueue.remove();
                    CacheEntry entry = entryReference.entry;
                    // Entries still rendering are kept even after their pages were collected.
                    if( entry.isFinished() ) { // remove only finished entries
                        if( BaseUtils.isDebug() ) {
                            BaseUtils.debug( "[CacheEntryReferencePoller] remove CacheEntry from Memory." );
                        }
                        Cache.getCache().discardEntry( entry );
                    }
                } catch( InterruptedException interrupted ) {
                    // Any other Throwable is swallowed so one failing discard does not stop the
                    // poller thread.
                    return;
                } catch( Throwable t ) { // an error here must not stop the poller
                }
            }
        }
    }

    /**
     * Index of the render generation, -1 before rendering.
     */
    int renderIndex = -1;

    /**
     * Reference to the report engine.
     */
    private Engine engine;

    /**
     * The current status of this entry.
     */
    private int state = STATE_PENDING;

    /**
     * The key for this cache entry.
     */
    private ReportCacheKey key;

    /**
     * The time of the last access.
     */
    private long lastAccessTime;

    /**
     * If true, this report can not be deleted from the cache
     */
    boolean locked = false;

    /**
     * CachData for this key. May be null if the garbage collector has deleted the data.
     */
    private SoftReference dataRef;

    /**
     * number of pages or seconds to render.
     */
    int renderedCount;

    int renderedPages;

    /**
     * whether this entry must be kept in memory.
     */
    boolean keepInMemory;

    /**
     * The number of fonts.
     */
    int fontCount;

    /**
     * A kind of schedule. Can be {@link #RETRIEVED}, {@link #SCHEDULE_REQUESTED} or {@link #SCHEDULE_PENDING}
     */
    int scheduleKind = 0;

    /**
     * This cache entry is not scheduled.
     */
    static final int RETRIEVED = 0;

    /**
     * This cache entry is requested as a scheduled entry.
     */
    static final int SCHEDULE_REQUESTED = 1;

    /**
     * This cache entry is requested while scheduling is in process.
     */
    static final int SCHEDULE_PENDING = 2;

    boolean hasError;

    /**
     * Simple constructor.
     */
    CacheEntry( final ReportCacheKey key ) {
        lastAccessTime = System.currentTimeMillis();
        this.key = key;
        if( key.isRequestScheduleInProcessReport() ) {
            scheduleKind = SCHEDULE_PENDING;
        }
        // The poller starts lazily with the first entry and is restarted if it has died or was
        // stopped.
        if( poller == null || !poller.isAlive() ) {
            poller = new ReferencePoller();
            poller.start();
        }
    }

    static void stopPoller() {
        ReferencePoller th = poller;
        if( th != null ) {
            th.interrupt();
        }
        // Cleared so that the next constructed entry starts a new poller.
        poller = null;
    }

    /**
     * Returns the engine reference. This reference is only valid while the report is not finished.
     *
     * @return the engine reference.
     */
    Engine getEngine() {
        return engine;
    }

    /**
     * Get the key that is associated with this cache entry.
     *
     * @return the key.
     */
    ReportCacheKey getKey() {
        return key;
    }

    /**
     * Get the data object that is associated with this cache entry.
     *
     * @return the data object.
     */
    CacheEntryPages getData() {
        return dataRef == null ? null : (CacheEntryPages)dataRef.get();
    }

    boolean isExpired( final long expires ) {
        // expires <= 0 or an access time of 0 disables expiry. Example: last access at 1000 with
        // expires 500 counts as expired only after time 1500.
        return expires > 0 && lastAccessTime > 0 && System.currentTimeMillis() > lastAccessTime + expires;
    }

    /**
     * Set the Engine reference for this report and report key. This reference is only valid while the report is not
     * finished.
     *
     * @param engine the engine reference.
     */
    void setEngine( final Engine engine ) {
        this.engine = engine;
    }

    /**
     * Set the data object that is associated with this cache entry.
     *
     * @param data the data object.
     */
    void setData( final CacheEntryPages data ) {
        this.dataRef = new EntryReference( this, data );
    }

    /**
     * Sets the access time for the cache object to the current time.
     */
    long touchAccessTime() {
        return lastAccessTime = System.currentTimeMillis();
    }

    /**
     * Sets the time of the last access.
     *
     * @param time time of the last access
     */
    void setLastAccessTime( final long time ) {
        this.lastAccessTime = time;
    }

    /**
     * Get the time of the last access.
     *
     * @return The time of the last access.
     */
    long getLastAccessTime() {
        return lastAccessTime;
    }

    /**
     * Checks if the report is currently scheduled or running.
     *
     * @return Whether the report is currently scheduled or running
     */
    boolean isScheduledOrRunning() {
        return scheduleKind == SCHEDULE_PENDING || scheduleKind == SCHEDULE_REQUESTED;
    }

    /**
     * Changes the reportKey in the cacheEntry.
     *
     * @param reportKey the new key
     */
    void setKey( final ReportCacheKey reportKey ) {
        this.key = reportKey;
    }

    void setState( final int state ) {
        this.state = state;
        // The engine is dropped once the entry reaches any finished state, so getEngine returns
        // null from then on.
        if( isFinished() ) {
            this.engine = null;
        }
    }

    /**
     * Get the state of this cache entry.
     *
     * @return the state
     */
    int getState() {
        return state;
    }

    boolean isFinished() {
        return state == STATE_FINISHED || state == STATE_ROWLIMIT_EXCEEDED || state == STATE_ERROR;
    }

    /**
     * return true if the page 'page' is available to be read using the getPage() method.
     *
     * @param page the page
     * @return true if the page is in memory or on disk
     */
    public boolean hasPage( final int page ) {
        // Index convention: above 0 is a page, 0 is the group tree, below 0 is a font. Example: -2
        // is available once fontCount >= 2.
        if( page > 0 ) { // page > 0 means the content of a page
            return page <= renderedPages;
        } else if( page == 0 ) { // page = 0 means the report structure
            // The group tree counts as available only for STATE_FINISHED, not for the row-limit or
            // error states.
            return state == CacheEntry.STATE_FINISHED;
        } // page < 0 means a font
        return -page <= fontCount; // fonts are available as soon as they are rendered
    }

}
