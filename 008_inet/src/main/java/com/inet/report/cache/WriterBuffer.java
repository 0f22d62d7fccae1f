/*
 * A bounded ring of 10 slots hands cache pages from producers to writer threads. put blocks while
 * the slot at writeIndex is still full, take blocks while the slot at readIndex is empty, and each
 * wakes the other with notifyAll on this object. Both indices wrap to 0 after the last slot.
 * Canceled entries stay in their slots until take skips them, and the lookup methods scan the
 * slots under the same lock.
 */
package com.inet.report.cache;

import com.inet.report.BaseUtils;

import java.util.Arrays;

class WriterBuffer {
    /**
     * Status -1 carries error data, -2 marks a canceled entry and 0 a normal page; findPageData
     * and findEntry match only status 0.
     */
    static class BufferEntry {
        private final CacheEntry cacheEntry;
        private final byte[] data;
        private final int page;
        /**
         * Not final, so cancel can change it after the entry is queued.
         */
        private int status;

        BufferEntry(CacheEntry cacheEntry, byte[] data, int page, int status) {
            if (data == null) {
                throw new NullPointerException("[Writer]cache data is null");
            }
            if (cacheEntry == null) {
                throw new NullPointerException("[Writer]cacheEntry is null");
            }
            this.cacheEntry = cacheEntry;
            this.data = data;
            this.page = page;
            this.status = status;
        }

        public byte[] getData() {
            return data;
        }

        public CacheEntry getCacheEntry() {
            return cacheEntry;
        }

        public int getPage() {
            return page;
        }

        public int getStatus() {
            return status;
        }

        // -2 marks the entry as canceled
        public void cancel() {
            status = -2;
        }
    }

    private BufferEntry[] slots = new BufferEntry[10];
    private int writeIndex;
    private int readIndex;

    void put(CacheEntry e, byte[] bs, int page, int status) throws NullPointerException {
        // Built before the try, so null data or a null entry throws NullPointerException to the
        // caller, while later failures are only logged.
        BufferEntry bufferEntry = new BufferEntry(e, bs, page, status);
        try {
            // Marks the entry unfinished before queuing; HDWriter sets finished again after the
            // finish page or after a failure.
            e.finished = false;
            synchronized (this) {
                while (slots[writeIndex] != null) {
                    try {
                        // An interrupt is logged and the wait repeats, so put returns only once
                        // the entry is stored.
                        this.wait();
                    } catch (InterruptedException e2) {
                        BaseUtils.debugException(e2);
                    }
                }
                slots[writeIndex] = bufferEntry;
                if (++writeIndex >= slots.length) {
                    writeIndex = 0;
                }
                this.notifyAll();
            }
        } catch (Throwable t) {
            BaseUtils.error(t);
        }
    }

    BufferEntry take() {
        synchronized (this) {
            // Returns null once the thread is interrupted, which tells the writer loop to stop.
            while (!Thread.currentThread().isInterrupted()) {

                BufferEntry entry = slots[readIndex];
                if (entry != null) {
                    slots[readIndex] = null;
                    if (++readIndex >= slots.length) {
                        readIndex = 0;
                    }
                    // Wakes producers waiting for the slot just freed.
                    notifyAll();
                    // A canceled entry is dropped, and the next slot is tried.
                    if (entry.getStatus() == -2) {
                        continue;
                    }
                    return entry;
                }
                try {
                    wait();
                } catch (InterruptedException e) {
                    return null;
                }
            }
            return null;
        }
    }

    byte[] findPageData(ReportCacheKey key, int pageIndex) {
        synchronized (this) {
            // Walks backward from writeIndex and wraps from -1 to the last slot, visiting each
            // slot once; e.g. writeIndex 2 visits 2, 1, 0, 9, ..., 3.
            int index = writeIndex;
            for (int i = 0; i < slots.length; i++) {
                if (index < 0) {
                    index = slots.length - 1;
                }
                BufferEntry p = slots[index--];
                if (p != null && p.getPage() == pageIndex
                        && p.getStatus() == 0
                        && p.getCacheEntry().getKey().equals(key)) {
                    byte[] data = p.getData();
                    if (BaseUtils.isDebug()) {
                        BaseUtils.debug("[Writer]get page from buffer :" + pageIndex + "  data size: " + data.length);
                    }
                    return data;
                }
            }
        }
        return null;
    }

    CacheEntry findEntry(ReportCacheKey key) {
        synchronized (this) {
            for (int i = 0; i < slots.length; i++) {
                BufferEntry p = slots[i];
                if (p == null || p.getStatus() != 0) {
                    continue;
                }
                CacheEntry ce = p.getCacheEntry();

                ReportCacheKey key2 = ce.getKey();
                // A schedule-in-process key is compared with matches; any other key needs equals.
                if (((key.isRequestScheduleInProcessReport() && key2.matches(key))
                        || (!key.isRequestScheduleInProcessReport() && key2
                        .equals(key)))) {
                    return p.cacheEntry;
                }

            }
            return null;
        }
    }

    void cancelEntries(ReportCacheKey key) {
        synchronized (this) {
            for (int i = 0; i < slots.length; i++) {
                WriterBuffer.BufferEntry entry = slots[i];
                if (entry != null && entry.getCacheEntry().getKey().equals(key)) {
                    // Only marks the entry; take skips it later, and its slot is freed then.
                    entry.cancel();
                }
            }
        }
    }

    void clear() {
        synchronized (this) {
            // Drops the queued entries and wakes waiting producers; an entry a writer has already
            // taken is not affected.
            Arrays.fill(slots, null);
            writeIndex = 0;
            readIndex = 0;
            notifyAll();
        }
    }

}
