package com.inet.report.cache;

import com.inet.lib.list.ObjectList;
import com.inet.logging.LogID;
import com.inet.report.BaseUtils;
import com.inet.report.PropertiesChecker;
import com.inet.report.ReportControl;
import com.inet.report.ReportException;

import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

class MemoryCache extends CacheBase {

    /**
     * The timeout thread.
     */
    private final TimeoutThread timeoutThread;

    /**
     * cleanupThread is shared, so any previous timeout thread is stopped first and only one runs.
     * As a daemon, it does not keep the JVM alive.
     */
    MemoryCache() {
        if (BaseUtils.isParanoid()) {
            BaseUtils.paranoid("[MemoryCache]init"); //$NON-NLS-1$
        }
        // stop old timeout thread, if one exists
        BaseUtils.stopThread(cleanupThread);
        cleanupThread = timeoutThread = new TimeoutThread();
        cleanupThread.setDaemon(true);
        cleanupThread.start();
    }

    @Override
    void touch(ReportCacheKey key) {
        CacheEntry entry = findEntry(key);
        if (entry != null) {
            entry.refresh();
        }
    }

    @Override
    public byte[] getPageAndWait(ReportCacheKey reportKey, int page, int maxwait) throws PageOutOfRangeException,
            KeyNotFoundException, ReportException {
        synchronized (Cache.CACHE_LOCK) {
            CacheEntry entry = findEntry(reportKey);
            if (entry != null) {
                entry.acquireLease(); // we have a lock lease, so the entry won't get removed during it runs
            }
        }
        return super.getPageAndWait(reportKey, page, maxwait);
    }

    /**
     * The per-key lock makes "check, remove stale, create" atomic. An entry that is found but
     * fails exists() is replaced. On ReportException the entry for the key is removed and the
     * exception rethrown.
     */
    @Override
    public ReportCacheKey getKey(Properties requestProps, PropertiesChecker requestChecker, EngineFactory factory,
            Object request) throws ReportException {
        ReportCacheKey key = null;
        try {
            key = createKey(requestProps, requestChecker, factory, request);
            Object keyLock = ReportCacheKey.acquireLock(key);
            CacheEntry entry = null;
            try {
                synchronized (keyLock) {
                    if (!exists(key)) {
                        if (findEntry(key) != null) {
                            // remove the old entry before a new one is created
                            removeEntry(key);
                        }
                        entry = createEntry(key, requestProps, requestChecker, factory, request);
                    }
                }
            } finally {
                ReportCacheKey.releaseLock(key);
            }
            // Another thread created the entry while this one waited for the key lock.
            if (entry == null) {
                entry = findEntry(key);
            }
            if (entry != null) {
                // we use a lock lease for setting the timestamp to be sure the cache will not remove the report now
                timeoutThread.track(entry.acquireLease());
            } else if (BaseUtils.isDebug()) {
                BaseUtils.debug("CacheEntry is null in getKey()"); //$NON-NLS-1$
            }
            return key;
        } catch (ReportException e) {
            removeEntry(key);
            throw e;
        }
    }

    /**
     * deleteReport waits while the flag is set, so every lock needs a matching unlock.
     */
    @Override
    public void lock(ReportCacheKey report) {
        CacheEntry entry = null;
        synchronized (Cache.CACHE_LOCK) {
            entry = findEntry(report);
        }
        if (entry != null) {
            entry.locked = true;
        }
        touch(report);
    }

    @Override
    public void unlock(ReportCacheKey report) {
        CacheEntry entry = null;
        synchronized (Cache.CACHE_LOCK) {
            entry = findEntry(report);
        }
        if (entry != null) {
            entry.locked = false;
        }
        touch(report);
    }
    
    @Override
    void onEntryAdded(CacheEntry entry, boolean isOldItem) {
        // nothing  to do
    }

    @Override
    public boolean exists(ReportCacheKey key) {
        CacheEntry entry = null;
        synchronized (Cache.CACHE_LOCK) {
            entry = findEntry(key);
        }
        // The first lease is tracked in the ring. The second only decides the result.
        if (entry != null) {
            // we use a lock lease to be sure the cache will not remove the report now even if the touch() is not fast enough
            timeoutThread.track(entry.acquireLease());
            return entry.acquireLease() != null;
        }
        return false;
    }

    @Override
    public ReportCacheKey[] getReports() {
        ObjectList reports = new ObjectList();
        ReportCacheKey key;
        for (Iterator iterator = keyIterator(); iterator.hasNext();) {
            key = (ReportCacheKey)iterator.next();
            reports.addElement(key);
        }
        int count = reports.size();
        ReportCacheKey[] keys = new ReportCacheKey[count];
        for (int i = 0; i < count; i++) {
            keys[i] = (ReportCacheKey)reports.elementAt(i);
        }
        return keys;
    }

    /**
     * Busy-waits in 20 ms steps while the entry is locked and ignores interrupts. When called from
     * the timeout thread, no other entry is checked meanwhile. A running report is stopped, then
     * given 1 second before removal and state 4.
     */
    @Override
    public void deleteReport(CacheEntry en, boolean clearExtraData /*ignored*/) {
        if (en != null) {
            // check if locked
            while (en.locked) {
                // is locked, wait a moment and test again
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                }
            }
            // stop running thread
            ReportControl reportControl = en.getReportControl();
            if (reportControl != null) {
                reportControl.stop("MemoryCache.deleteReport"); //$NON-NLS-1$
                en.setReportControl( (ReportControl)null);
                // wait another moment and make sure, the thread has get the stop
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }
            // now delete from cache
            removeEntry(en.getKey());
            en.setState(4);
        }
    }

    @Override
    void clearPath(String cachePath) throws ReportException {
        // no action required
    }

    @Override
    boolean isValid() {
        return true;
    }

    /**
     * Timeout Thread of the memory cache.
     */
    class TimeoutThread extends Thread {

        /**
         * 3 buckets rotated every 5 seconds set how long tracked leases stay referenced.
         */
        HardRefRing hardRefs = new HardRefRing(3);

        /**
         * Creates the timeout thread.
         */
        TimeoutThread() {
            super("MemoryCacheTimeoutThread"); //$NON-NLS-1$
            setPriority(Thread.NORM_PRIORITY);
        }

        void track(CacheEntryLease track) {
            hardRefs.add2(track);
        }

        /**
         * Loop that checks every 5 seconds whether any items have timed out.
         */
        @Override
        public void run() {
            LogID.setID("MeTime"); //$NON-NLS-1$
            while (true) {
                try {
                    // check cache timeout every 5 seconds
                    sleep(5000);
                } catch (InterruptedException e) {
                    break;
                }
                hardRefs.rotate();
                for (Iterator iterator = keyIterator(); iterator.hasNext();) {
                    ReportCacheKey key = (ReportCacheKey)iterator.next();
                    CacheEntry en = findEntry(key);
                    if (CacheSettings.getEngineTimeout() > 0 && en != null && en.isExpired(CacheSettings.getEngineTimeout())) {
                        if (BaseUtils.isDebug()) {
                            BaseUtils.debug("EngineCacheTimeout expired for " + key); //$NON-NLS-1$
                        }
                        deleteReport(en, false);
                    }
                }
            }
        }

        /**
         * A ring buffer storing references to other objects preventing garbage collection.
         */
        class HardRefRing {

            private final Vector[] buckets;

            private int current;

            /**
             * Creates a new ring with {@code length} many buckets.
             * @param length number of buckets, at least 1
             */
            public HardRefRing(int length) {
                // Fewer than 1 bucket is raised to 1. With a single bucket, every rotation clears
                // everything added so far.
                if (length < 1) {
                    length = 1;
                }
                buckets = new Vector[length];
                for (int i = 0; i < buckets.length; i++) {
                    buckets[i] = new Vector();
                }
            }

            /**
             * Clears the next bucket and selects it as current.
             */
            synchronized void rotate() {
                int next;
                if (current == buckets.length - 1) {
                    next = 0;
                } else {
                    next = current + 1;
                }
                Vector v = buckets[next];
                if (BaseUtils.isDebug() && v.size() > 0) {
                    BaseUtils.debug("Clean hard references: " + v.size()); //$NON-NLS-1$
                }
                v.clear();
                current = next;
            }
            
            /**
             * Adds an object to the current bucket.
             * @param o object to be kept in hard reference
             */
            synchronized void add2(CacheEntryLease o) {
                buckets[current].add(o);
            }
        }
    }
}
