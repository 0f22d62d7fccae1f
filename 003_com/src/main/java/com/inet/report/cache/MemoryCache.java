package com.inet.report.cache;

import com.inet.lib.list.ObjectList;
import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.PropertiesChecker;
import com.inet.report.ReportException;
import com.inet.report.logging.LogContext;

import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

/**
 * A Cache class the stores all pages in memory.
 *
 */
class MemoryCache extends AbstractCache {

    /*
     * Thread that yields timeout for engines with their progress
     */
    private final TimeoutThread timeoutThread;

    /**
     * The constructor.
     */
    MemoryCache() {
        // Debug trace of construction, written only when BaseUtils.hr() is true.
        if (BaseUtils.hr()) {
            BaseUtils.paranoid("[MemoryCache]init");
        }
        // Interrupting the earlier timeout thread ends its run loop at its next sleep, so only the
        // newest MemoryCache keeps removing expired entries.
        if (activeTimeoutThread != null) {
            activeTimeoutThread.interrupt();
        }
        timeoutThread = new TimeoutThread();
        activeTimeoutThread = timeoutThread;
        // Daemon, so this thread never keeps the JVM running on its own.
        activeTimeoutThread.setDaemon(true);
        activeTimeoutThread.start();
    }

    /**
     * Sets the time access of a report (entry) to the current time.
     * 
     * @param key the report
     */
    @Override
    void markAccessed(ReportCacheKey key) {
        CacheEntry entry = getEntry(key);
        if (entry != null)
            entry.touch();
    }

    /**
     * {@link Cache#getPageAndWait}<b> This implementation keeps the page list of the entry referenced while waiting.</b>
     */
    @Override
    public byte[] getPageAndWait(ReportCacheKey key, int page, int timeoutms) throws PageOutOfRangeException,
            KeyNotFoundException, ReportException {
        EntryPageList list = null;
        CacheEntry entry;
        // The page list is fetched under the instance lock and held in a local for the whole wait,
        // so the cache entry's pages stay referenced until the page arrives or the wait fails. The
        // nulls afterwards drop that reference.
        synchronized (instanceLock) {
            entry = getEntry(key);
            if (entry != null) {
                list = entry.getPageList();
            }
        }
        byte[] data = super.getPageAndWait(key, page, timeoutms);
        list = null;
        entry = null;
        return data;
    }

    /**
     * {@link Cache#getKey}<b> This implementation adds a timeout to all it's pages.</b>
     */
    @Override
    public ReportCacheKey getKey(Properties properties, PropertiesChecker viewerDefaults, EngineFactory factory,
            Object user) throws ReportException {
        ReportCacheKey key = null;
        try {
            key = createKey(properties, viewerDefaults, factory, user);
            // Per-key semaphore: concurrent requests for the same key run one at a time, so only
            // the first starts an engine and the rest find it through exists(). It is released in
            // finally even if startEngine throws.
            Object lock = ReportCacheKey.acquireSemaphore(key);
            try {
                synchronized (lock) {
                    if (exists(key)) {
                        // Everything ok. Thread was faster
                    } else {
                        // An entry without a page list fails exists() but still holds the key, so
                        // it is removed before a new engine starts for that key.
                        if (getEntry(key) != null) {
                            removeEntry(key);
                        }
                        startEngine(key, properties, viewerDefaults, factory, user);
                    }
                }
            } finally {
                ReportCacheKey.releaseSemaphore(key);
            }
            CacheEntry entry = getEntry(key);
            if (entry != null) {
                // Registering the page list in the timeout ring keeps it referenced for the next 5
                // to 10 seconds.
                timeoutThread.addTimeoutEntry(entry.getPageList());
            }
        } catch (ReportException re) {
            // On failure the entry for the key is removed, so a later request starts over instead
            // of finding a broken entry.
            removeEntry(key);
            throw re;
        }
        return key;
    }

    @Override
    void applyLockState(CacheEntry entry, boolean lock) {
        // not used here
    }

    /**
     * Only sets the flag. removeEntry(CacheEntry, boolean) waits until unlock clears it before
     * discarding the entry. Each call also refreshes the access time.
     */
    @Override
    public void lock(ReportCacheKey key) {
        CacheEntry entry;
        synchronized (instanceLock) {
            entry = getEntry(key);
        }
        if (entry != null) {
            entry.locked = true;
        }
        markAccessed(key);
    }

    /**
     * Clearing the flag lets a pending removeEntry go on.
     */
    @Override
    public void unlock(ReportCacheKey key) {
        CacheEntry entry;
        synchronized (instanceLock) {
            entry = getEntry(key);
        }
        if (entry != null) {
            entry.locked = false;
        }
        markAccessed(key);
    }

    /**
     * This just makes sure it doesn't timeout
     * 
     * @see Cache#exists(ReportCacheKey)
     */
    @Override
    public boolean exists(ReportCacheKey key) {
        // Every call also re-adds the page list to the timeout ring. An entry counts as existing
        // only while it has a page list.
        CacheEntry entry;
        synchronized (instanceLock) {
            entry = getEntry(key);
        }
        if (entry != null) {
            timeoutThread.addTimeoutEntry(entry.getPageList());
            return entry.getPageList() != null;
        }
        return false;
    }

    /**
     * Get all keys. <b> Is fast. Make sure to lock the <code>keys</code> if you use them!</b>
     * 
     * @return Returns the keys.
     */
    @Override
    public ReportCacheKey[] getReports() {
        // Copies the keys into a new array; later changes to the cache do not affect the returned
        // array.
        ObjectList cacheList = new ObjectList();
        Iterator it = keyIterator();
        for (; it.hasNext();) {
            cacheList.addElement(it.next());
        }
        int size = cacheList.size();
        ReportCacheKey[] reportKeys = new ReportCacheKey[size];
        for (int i = 0; i < size; i++) {
            reportKeys[i] = (ReportCacheKey)cacheList.elementAt(i);
        }
        return reportKeys;
    }

    /**
     * Remove an engine entry from this cache.
     * 
     * @param entry the CacheEntry to remove.
     * @param onlypages only the pages, not the engine also
     */
    @Override
    public void removeEntry(CacheEntry entry, boolean onlypages) {
        if (entry != null) {
            // Polls every 20 ms until unlock() clears the flag. Interrupts are ignored, so this
            // blocks for as long as the entry stays locked.
            while (entry.locked) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                }
            }
            Engine engine = entry.getEngine();
            if (engine != null) {
                // this should stop the engine thread
                engine.stop("MemoryCache.deleteReport");
                entry.setEngine(null);
                // The 1 second pause gives the stopping engine time before its entry is dropped.
                // It is taken only when an engine was attached.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }
            removeEntry(entry.getKey());
            entry.setState(4);
        }
    }

    /**
     * Does nothing for the memory cache.
     * 
     * @param id the report identifier
     */
    @Override
    void deleteReport(String id) throws ReportException {
    }

    /**
     * Releases the given entry.
     * 
     * @param ce the CacheEntry to release.
     */
    @Override
    void releaseEntry(CacheEntry ce) {
        disposeEntry(ce);
    }

    /**
     * A thread that periodically removes expired engine entries.
     * 
     */
    class TimeoutThread extends Thread {

        /**
         * Three buckets with a 5 second tick: a page list added during one tick is cleared at the
         * end of the next, so it stays referenced between 5 and 10 seconds.
         */
        TimeoutRing timeouts = new TimeoutRing(3);

        TimeoutThread() {
            super("MemoryCacheTimeoutThread");
            setPriority(Thread.NORM_PRIORITY);
        }

        void addTimeoutEntry(EntryPageList entry) {
            timeouts.add2(entry);
        }

        @Override
        public void run() {
            LogContext.setID("MeTime");
            while (true) {
                try {
                    // An interrupt during the sleep ends this thread. A newer MemoryCache uses
                    // this to retire it.
                    sleep(5000);
                } catch (InterruptedException e) {
                    break;
                }

                // Clears the bucket filled during the previous tick, then moves on, so the next
                // additions go to a bucket that was cleared one tick earlier.
                timeouts.clearOldest();
                timeouts.advance();

                // Remove engines that are old
                for (Iterator it = keyIterator(); it.hasNext();) {
                    ReportCacheKey key = (ReportCacheKey)it.next();
                    CacheEntry entry = getEntry(key);
                    // An entry is removed only when a live time above 0 is set, the entry has
                    // expired and getCachedSize reports 0 for its key. removeEntry can block on a
                    // locked entry and sleeps 1 s per stopped engine, which delays the whole loop.
                    if (CacheConfig.getCacheLiveTime() > 0 && entry != null
                            && entry.isExpired(CacheConfig.getCacheLiveTime()) && getCachedSize(key) == 0) {
                        if (BaseUtils.isDebug()) {
                            BaseUtils.debug("EngineCacheTimeout expired for " + key);
                        }
                        removeEntry(entry, false);
                    }
                }

            }
        }

        /**
         * A ring of Vectors. Is a ring buffer. Every Entry of the buffer has it's duration. After it's period we will
         * remove the vector for timeout handling.
         * 
         */
        class TimeoutRing {

            Vector[] buckets = null;
            int currentIndex = 0;

            /**
             * Ring Size must be > 0
             * 
             * @param ringSize
             */
            public TimeoutRing(int ringSize) {
                // With size 1, clearOldest clears the bucket being filled, so entries last at most
                // one tick.
                if (ringSize < 1) {
                    ringSize = 1;
                }
                this.buckets = new Vector[ringSize];
                for (int i = 0; i < buckets.length; i++) {
                    buckets[i] = new Vector();

                }
            }

            /**
             * Go one step in the ring.
             * 
             */
            void advance() {
                // Wraps around: with 3 buckets the index runs 0, 1, 2, 0.
                if (currentIndex == buckets.length - 1) {
                    currentIndex = 0;
                } else {
                    currentIndex++;
                }
            }

            /**
             * Add report page list to current bucket.
             * 
             * @param entry
             */
            synchronized void add2(EntryPageList entry) {
                buckets[currentIndex].add(entry);
            }

            /**
             * Clear the oldest bucket.
             * 
             */
            synchronized void clearOldest() {
                // The bucket before the current one, i.e. the one filled during the previous tick;
                // for index 0 that is the last bucket.
                int oldestEntryIndex = currentIndex == 0 ? buckets.length - 1 : currentIndex - 1;
                buckets[oldestEntryIndex].clear();
            }
        }
    }

    @Override
    public void setSchedule(ReportCacheKey key, boolean schedule) {
        // The memory cache has no schedule support; callers get an UnsupportedOperationException.
        throw new UnsupportedOperationException("Only supported with harddisk cache and database cache.");
    }

    @Override
    boolean isValid() {
        return true;
    }
}
