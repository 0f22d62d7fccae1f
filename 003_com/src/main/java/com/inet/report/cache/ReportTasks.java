package com.inet.report.cache;

import com.inet.report.BaseUtils;

import java.util.Arrays;

/**
 * A writer buffer has 10 elements.
 */
class ReportTasks {

    /**
     * Fixed ring of 10 slots shared by all writers. A non-null slot is occupied, so put blocks
     * while the slot at writeIndex is still unread.
     */
    private final static int SIZE = 10;

    private QueuedWrite[] data = new QueuedWrite[SIZE];
    private int writeIndex;
    private int readIndex;

    /**
     * Put an entry with data into writing. Blocks while the buffer is full.
     * 
     * @throws NullPointerException if the cache entry or the data is null
     */
    void put(CacheEntry ce, byte[] data, int index, int state) throws NullPointerException {
        // Built before the try, so the NullPointerException for null data or a null entry reaches
        // the caller; any later failure is only logged.
        QueuedWrite qw = new QueuedWrite(ce, data, index, state);
        try {
            ce.writing = false;
            synchronized (this) {
                while (this.data[writeIndex] != null) {
                    try {
                        this.wait();
                    } catch (InterruptedException e) {
                        // An interrupt is logged and the wait goes on, so put returns only once
                        // the write is queued.
                        BaseUtils.error(e);
                    }
                }
                this.data[writeIndex] = qw;
                writeIndex++;
                if (writeIndex >= this.data.length) {
                    writeIndex = 0;
                }
                // Wakes take() and any put still waiting for a free slot.
                this.notifyAll();
            }
        } catch (Throwable t) {
            BaseUtils.printStackTrace(t);
        }
    }

    /**
     * Take the next bytes to write and store them in the cache. This method does usually block until there are bytes to
     * be written.
     */
    QueuedWrite take() {
        synchronized (this) {
            for (;;) {
                // An interrupted writer thread gets null, its signal to stop.
                if (Thread.currentThread().isInterrupted()) {
                    return null;
                }
                QueuedWrite qw = data[readIndex];
                if (qw != null) {
                    data[readIndex] = null;
                    readIndex++;
                    if (readIndex >= SIZE) {
                        readIndex = 0;
                    }
                    // A skipped entry is consumed and its slot freed, but it is never returned.
                    this.notifyAll();
                    if (qw.getState() == CacheManager.PAGE_INVALID) { // skip the entry
                        continue;
                    }
                    return qw;
                }
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    return null; // we're closing
                }
            }
        }
    }

    /**
     * try to find an already written pagedata in the queue<br>
     * <b> the queue does not change</b>
     * 
     * @param key the requested key
     * @param pn the page number
     * @return the written or <code>null</code> if not found
     */
    byte[] findPage(ReportCacheKey key, int pn) {
        synchronized (this) {
            // Scans all 10 slots backwards from writeIndex; for writeIndex 3 the order is 3, 2, 1,
            // 0, 9, ..., 4. The first match wins.
            int r = writeIndex;
            for (int i = 0; i < SIZE; i++) {
                if (r < 0) {
                    r = SIZE - 1;
                }
                QueuedWrite cw = this.data[r--];
                if (cw != null && cw.getIndex() == pn && cw.getState() == CacheManager.PAGE_OK) { //only if written so far
                    ReportCacheKey cwKey = cw.getEntry().getKey();
                    if (cwKey.equals(key)) {
                        byte[] writerdata = cw.getData();
                        if (BaseUtils.isDebug()) {
                            BaseUtils.debug("[Writer]get page from buffer :" + pn + "  data size: " + writerdata.length);
                        }
                        return writerdata;
                    }
                }
            }
        }
        return null;
    }

    /**
     * @param key The ReportCacheKey
     * @return the corresponding CacheEntry.
     */
    CacheEntry findEntry(ReportCacheKey key) {
        synchronized (this) {
            for (int i = 0; i < SIZE; i++) {
                QueuedWrite cw = this.data[i];
                if (cw != null && cw.getState() == CacheManager.PAGE_OK) { //only if written so far
                    ReportCacheKey cwKey = cw.getEntry().getKey();
                    // A request for a schedule-in-process report matches any queued key with the
                    // same report and format; other requests need an equal key.
                    if ((key.isRequestScheduleInProcessReport() && cwKey.matchesReportAndFormat(key))
                            || (!key.isRequestScheduleInProcessReport() && cwKey.equals(key))) {
                        return cw.entry;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Disable usage of written page in Buffer
     * 
     * @param key the key to check
     */
    void invalidate(ReportCacheKey key) {
        synchronized (this) {
            for (int i = 0; i < SIZE; i++) {
                QueuedWrite cw = this.data[i];
                if (cw != null && cw.getEntry().getKey().equals(key)) {
                    // Marked writes stay in their slot until take() discards them, and findPage
                    // and findEntry ignore them until then.
                    cw.markSkipped();
                }
            }
        }
    }

    /**
     * Clears all queued writes and resets the indexes.
     */
    void clear() {
        synchronized (this) {
            // Queued writes are dropped without being stored, and threads waiting in put or take
            // are woken.
            Arrays.fill(data, null);
            readIndex = 0;
            writeIndex = 0;
            this.notifyAll();
        }
    }

    static class QueuedWrite {

        private final CacheEntry entry;
        private final byte[] data;
        private final int index;
        private int state;

        QueuedWrite(CacheEntry entry, byte[] data, int index, int state) {
            if (data == null) {
                throw new NullPointerException("[Writer]cache data is null");
            }

            if (entry == null) {
                throw new NullPointerException("[Writer]cacheEntry is null");
            }

            this.entry = entry;
            this.data = data;
            this.index = index;
            this.state = state;
        }

        public byte[] getData() {
            return data;
        }

        public CacheEntry getEntry() {
            return entry;
        }

        public int getIndex() {
            return index;
        }

        public int getState() {
            return state;
        }

        /**
         * The state can only change to PAGE_INVALID after construction.
         */
        public void markSkipped() {
            state = CacheManager.PAGE_INVALID;
        }

    }
}
