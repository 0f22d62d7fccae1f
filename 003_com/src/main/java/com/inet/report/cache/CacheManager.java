package com.inet.report.cache;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;

import java.util.ArrayList;

/**
 * The CacheManager controls all reading and writing to cache files.
 *
 */
public abstract class CacheManager implements Runnable {

    /*
     * The write buffer shared by all writers.
     */
    final static ReportTasks writerBuffer = new ReportTasks();

    // Some states
    final static int PAGE_OK = 0;
    /**
     * Negative states mark pages that are not to be read. PAGE_INVALID entries are dropped by
     * ReportTasks.take and ignored by findWriterEntry.
     */
    final static int PAGE_ERRORMSG = -1;
    final static int PAGE_INVALID = -2; // skip entry for reading

    /**
     * The writer
     */
    private Thread writer;

    /**
     * Every constructed manager registers itself here. The list is static and shared by all
     * caches, and stopAllWriters empties it.
     */
    final static ArrayList<CacheManager> writers = new ArrayList<CacheManager>();

    CacheManager() {
        writers.add(this);
    }

    abstract String getThreadName();

    /**
     * Starts the writer (and returns).
     */
    public synchronized void start() {
        // The thread is created only once. A second start() calls Thread.start on the same thread
        // again, which throws IllegalThreadStateException.
        if (writer == null) {
            writer = new Thread(this, getThreadName());
            writer.setPriority(Thread.NORM_PRIORITY);
        }
        writer.start();
    }

    static void stopAllWriters() {
        // Up to 1000 rounds of interrupting all writers and joining each for 10 ms, so a writer
        // that never ends adds about 10 seconds of joins. Managers whose thread has finished or
        // was never started are dropped from the list.
        for (int loops = 0; loops < 1000; loops++) {
            for (int i = 0; i < writers.size(); i++) {
                Thread w = (writers.get(i)).writer;
                if (w != null) {
                    w.interrupt();
                }
            }
            for (int i = 0; i < writers.size(); i++) {
                try {
                    CacheManager cacheManager2 = writers.get(i);
                    Thread w = cacheManager2.writer;
                    if (w != null) {
                        w.interrupt();
                        w.join(10);
                        if (!w.isAlive()) {
                            writers.remove(cacheManager2);
                        }
                    } else {
                        writers.remove(cacheManager2);
                    }
                } catch (InterruptedException e) {
                    // If the calling thread is interrupted during a join, it gives up at once and
                    // leaves the list as it is.
                    BaseUtils.error(e);
                    return;
                }
            }
        }
        if (writers.size() > 0 && BaseUtils.isError()) {
            BaseUtils.error("[Cache] Not all writers can be destroy. " + writers.size());
        }
        // Emptied even if some writers are still alive.
        writers.clear();
    }

    /**
     * Enqueue data to be written into the cache.
     * 
     * @param ce is the current cache entry for this report
     * @param data is the data of this page
     * @param page is the pagenumber we write to.
     * @param state the state of the page
     * 
     * @throws NullPointerException if the cache entry or the data is null
     */
    void enqueue(CacheEntry ce, byte[] data, int page, int state) throws NullPointerException {
        writerBuffer.put(ce, data, page, state);
    }

    /**
     * get a byte array for a given key and page number
     * 
     * @param key The key to read the page from
     * @param page The number of the page to read
     * @return the byte data
     */
    abstract byte[] readPage(ReportCacheKey key, int page);

    /**
     * Gets the status of a page.
     * 
     * @param key the key for the page
     * @return the status of the page
     */
    abstract int getPageStatus(ReportCacheKey key);

    /**
     * Open a (cache) file to read an existing entry from it.
     * 
     * @param key of the working directory
     * @return the cache entry
     * @throws ReportException if the entry can't be opened
     */
    abstract CacheEntry openEntry(ReportCacheKey key, boolean create) throws ReportException;

    /**
     * Get the pages for a cacheEntry from WriterBuffer or any of the Writers.
     * 
     * @param key the ReportCacheKey to get all entries from
     * 
     * @return the CacheEntry if we could find it, null if not
     */
    CacheEntry findWriterEntry(ReportCacheKey key) {
        // get from WriterBuffer
        CacheEntry writeCE = writerBuffer.findEntry(key);
        // Entries still queued in the shared buffer are checked first, then the entry each writer
        // is storing right now. A match gets a new page list with one empty page for each page
        // 1..pageCount, replacing its previous list.
        if (writeCE != null) {
            EntryPageList list = new EntryPageList(writeCE);
            for (int i = 1; i <= writeCE.pageCount; i++) {
                list.addPage(Cache.EMPTY_BYTES);
            }
            writeCE.setPageList(list);
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("[Writer]CacheEntry from WriterBuffer: rp:" + writeCE.pageCount + "  schedule process "
                        + (writeCE.status == 2));
            }
        } else {
            // get from Writers
            for (int i = 0; i < writers.size(); i++) {
                ReportTasks.QueuedWrite write = (writers.get(i)).currentEntry();
                // A write marked skipped no longer represents its entry.
                if (write == null || write.getState() == PAGE_INVALID) {
                    continue;
                }
                CacheEntry ce = write.getEntry();
                if (ce.getKey().equals(key)) {
                    writeCE = ce;
                    EntryPageList pages = new EntryPageList(writeCE);
                    for (int j = 1; j <= writeCE.pageCount; j++) {
                        pages.addPage(Cache.EMPTY_BYTES);
                    }
                    writeCE.setPageList(pages);
                    break;
                }
            }
        }
        return writeCE;
    }

    /**
     * Convert a String to byte array, two bytes per char, low byte first.
     */
    static byte[] toBytes(String b) {
        // Two bytes per char, low byte first: char 0x0141 becomes 0x41, 0x01. The result is twice
        // the string's length.
        byte[] bytes = new byte[2 * b.length()];
        for (int i = 0; i < b.length(); i++) {
            int x = b.charAt(i);
            bytes[2 * i] = (byte)x;
            bytes[2 * i + 1] = (byte)(x >> 8);
        }
        return bytes;
    }

    /**
     * Convert a byte array created with {@link #toBytes(String)} back to a String.
     */
    static String fromBytes(byte[] b) {
        if (b == null) {
            return "";
        }
        // An odd trailing byte is dropped: 5 bytes give 2 chars.
        char[] cs = new char[b.length / 2];
        for (int i = 0; i < cs.length; i++) {
            cs[i] = (char)((b[2 * i] & 0xFF) + ((b[2 * i + 1] & 0xFF) << 8));
        }
        return new String(cs);
    }

    /**
     * gets the current written entry
     */
    abstract ReportTasks.QueuedWrite currentEntry();

}
