/*
 * Background writer threads drain one shared WriterBuffer into a cache store and answer lookups
 * for data that is still queued or being written. Each instance adds itself to the static writers
 * list and starts at construction. Subclasses take entries from the buffer, expose the entry they
 * are working on through getBufferEntry, and supply page reads, index numbering and entry lookup.
 * findEntry checks the buffer first and then each writer's current entry.
 */
package com.inet.report.cache;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;

import java.util.ArrayList;

public abstract class CacheWriter2 extends Thread {
    /**
     * Shared by every writer: producers call addToBuffer, and each writer thread takes entries
     * from it.
     */
    static final WriterBuffer buffer = new WriterBuffer();
    /**
     * Holds every constructed writer until shutdownWriters removes it; findEntry and getPage scan
     * it for entries in progress.
     */
    static final ArrayList writers = new ArrayList();

    /**
     * Registers the thread in writers and starts it at once.
     */
    CacheWriter2() {
        super("Cache Writer");
        writers.add(this);
        setPriority(Thread.NORM_PRIORITY);
        start();
    }

    /**
     * Runs up to 1000 rounds. Each round interrupts all writers, then interrupts each again, waits
     * 10 ms for it and drops it once it has ended. An interrupt makes WriterBuffer.take return
     * null, which ends the writer loop. Writers still alive afterwards are logged and removed from
     * the list anyway.
     */
    static void shutdownWriters() {
        for (int i = 0; i < 1000; i++) {
            for (int j = 0; j < CacheWriter2.writers.size(); j++) {
                CacheWriter2 writer = (CacheWriter2) CacheWriter2.writers.get(j);
                writer.interrupt();
            }
            for (int j = 0; j < CacheWriter2.writers.size(); j++) {
                try {
                    CacheWriter2 writer = (CacheWriter2) CacheWriter2.writers.get(j);
                    writer.interrupt();
                    writer.join(10);
                    if (!writer.isAlive()) {
                        CacheWriter2.writers.remove(writer);
                    }
                } catch (InterruptedException e) {
                    BaseUtils.debugException(e);
                    return;
                }
            }
        }
        if ((CacheWriter2.writers.size() > 0) && BaseUtils.isWarning()) {
            BaseUtils.warning("[Cache] Not all writers can be destroy. " + CacheWriter2.writers.size());
        }
        CacheWriter2.writers.clear();
    }

    abstract WriterBuffer.BufferEntry getBufferEntry();


    void addToBuffer(CacheEntry ce, byte[] data, int page, int status) throws NullPointerException {
        buffer.put(ce, data, page, status);
    }

    abstract byte[] getPage(ReportCacheKey key, int page);

    abstract int getNextIndex(ReportCacheKey key);

    abstract CacheEntry lookupEntry(ReportCacheKey key, boolean onDemandReportRequest) throws ReportException;

    /**
     * Gives the entry a page list of EMPTY_BYTES placeholders, one per report page, so the page
     * count is known while the data is fetched later through getPage; e.g. reportPages 3 gives
     * three empty entries.
     */
    CacheEntry findEntry(ReportCacheKey key) {
        CacheEntry ce = buffer.findEntry(key);
        if (ce != null) {
            CachedPageList list = new CachedPageList(ce);
            for (int i = 1; i <= ce.reportPages; i++) {
                list.add(Cache.EMPTY_BYTES);
            }
            ce.setPages(list);
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("[Writer]CacheEntry from WriterBuffer: rp:" + ce.reportPages + "  schedule process " + (ce.state == 2));
            }
            return ce;
        }
        //the current write-cycle
        for (int j = 0; j < writers.size(); j++) {
            // Status -2 marks a canceled entry, which is ignored.
            WriterBuffer.BufferEntry p = ((CacheWriter2) CacheWriter2.writers.get(j))
                    .getBufferEntry();
            if (p != null && p.getStatus() != -2) {
                ce = p.getCacheEntry();

                ReportCacheKey key2 = ce.getKey();
                if (key2.equals(key)) {
                    CachedPageList list = new CachedPageList(ce);
                    for (int i = 1; i <= ce.reportPages; i++) {
                        list.add(Cache.EMPTY_BYTES);
                    }
                    ce.setPages(list);
                    return ce;
                }

            }
        }

        return null;
    }

    /**
     * Stores each char as two bytes, low byte first; e.g. "A" (0x0041) becomes {0x41, 0x00}.
     */
    static byte[] stringToBytes(String string) {
        final int length = string.length();
        final byte[] bytes = new byte[2 * length];
        for (int i = 0; i < length; i++) {
            char current = string.charAt(i);
            bytes[2 * i] = (byte) current;
            bytes[2 * i + 1] = (byte) (current >> 8);
        }
        return bytes;
    }

    static String bytesToString(byte[] bytes) {
        // A null array yields an empty string rather than an exception.
        if (bytes == null) {
            return "";
        }
        // The length is halved, so an odd trailing byte is ignored.
        final char[] chars = new char[bytes.length / 2];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) ((bytes[2 * i] & 0xFF) + ((bytes[2 * i + 1] & 0xFF) << 8));
        }
        return new String(chars);
    }


}
