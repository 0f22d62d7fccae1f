/*
 * Writes queued report pages to disk and reads them back for the cache. The run loop takes entries
 * from the shared WriterBuffer and writes each page to its own cache<id>_<page>.dat file under the
 * key's cache directory. On the first positive or negative page it appends the key's index record,
 * and updateIndexFile keeps that record's counts and state current. Page 0 is the finish marker:
 * it is recorded only after other writers are done with the same key, and it sets state 2. getPage
 * and lookupEntry look in the buffer, then in the writers' current entries, then on disk.
 */
package com.inet.report.cache;

import com.inet.report.BaseUtils;
import com.inet.report.Engine;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

class HDWriter extends CacheWriter2 implements Runnable {
    private final HDCache store;
    /**
     * The entry taken from the buffer and still being handled; other threads read it through
     * getBufferEntry, so it is set back to null after every cycle.
     */
    private WriterBuffer.BufferEntry entry;
    private int page;
    /**
     * Status of the current entry; -2 means there is no usable work.
     */
    private int status = -2;

    private byte[] data = null;
    /**
     * Other writers poll this field while writing a finish page and wait until it no longer holds
     * their key.
     */
    private CacheEntry cacheEntry;

    public HDWriter(HDCache store) {
        this.store = store;
        setName("HDWriter");
    }

    @Override
    public void run() {
        ReportCacheKey key = null;
        while (true) {
            try {
                // Blocks until an entry is queued; null means the thread was interrupted, which
                // ends this writer.
                entry = buffer.take();
                if (entry == null) {
                    return;
                }

                data = entry.getData();
                status = entry.getStatus();
                cacheEntry = entry.getCacheEntry();
                page = entry.getPage();
                key = cacheEntry.getKey();

                // -1 marks an entry that carries error information
                if (status == -1) {
                    if (BaseUtils.isDebug()) {
                        BaseUtils.debug("[HDWriter] error message start");
                    }
                    // Missing or empty error data is thrown into the outer catch, which logs it,
                    // marks the entry finished and resets this writer's fields.
                    if (data == null) {
                        throw new NullPointerException("Exceptionhandling in HDWriter got no Exception-information\n");
                    }
                    if (data.length == 0) {
                        throw new Exception("Exceptionhandling in HDWriter got no Exception-information\n");
                    }

                    // The failed entry's stored report is deleted only when the entry has a
                    // nonzero id.
                    if (cacheEntry.entryId != 0) {
                        store.deleteReport(cacheEntry, true);
                    }
                    if (BaseUtils.isDebug()) {
                        BaseUtils.debug("[HDWriter] error message end");
                    }
                    status = -2;
                    cacheEntry = null;
                    entry = null;
                    continue;
                }

                try {
                    // Counts writes in progress under deleteMonitor, canceled entries included.
                    // The finally block lowers the count and wakes the threads waiting on that
                    // monitor.
                    synchronized (HDCache.deleteMonitor) {
                        HDCache.pendingDeletes++;
                    }
                    // -2 marks a canceled entry
                    if (status == -2) {
                        cacheEntry = null;
                        entry = null;
                        continue;
                    }

                    // Page 1 is the first normal page and -1 the first failure page, so either can
                    // be the first data for a key and needs an index record.
                    if (page == -1 || page == 1) {
                        Object lock = store.getLockObject(key);
                        synchronized (lock) {
                            HDCache.IndexFileInformation range = store.findIndexEntry(key);
                            if (range == null) {
                                //check index
                                File indexF;
                                FileOutputStream fos;
                                DataOutputStream dos;
                                store.acquireSharedLock(key);
                                indexF = store.getIndexFile(key);
                                indexF.getParentFile().mkdirs();
                                if (BaseUtils.isDebug()) {
                                    BaseUtils.debug("[HDWriter]: indexFile: " + indexF.getAbsolutePath() + " will be created");
                                }
                                // Opened in append mode, so the new record goes after the records
                                // already in the index file.
                                fos = new FileOutputStream(indexF.getAbsolutePath(), true);
                                dos = new DataOutputStream(fos);
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                // The record is built in memory first because it starts with its
                                // own length. It holds entryId, timestamp, the locked flag,
                                // getState(), three zero counters (pages, failures, count), vgen,
                                // state and three length-prefixed strings. updateIndexFile and
                                // computeNextIndex depend on this layout.
                                DataOutputStream dos2 = new DataOutputStream(baos);
                                dos2.writeInt(cacheEntry.entryId);
                                dos2.writeLong(System.currentTimeMillis());
                                dos2.writeBoolean(cacheEntry.locked);
                                dos2.writeInt(cacheEntry.getState());
                                dos2.writeInt(0);
                                dos2.writeInt(0);
                                dos2.writeInt(0);
                                dos2.writeLong(key.getVGen());
                                dos2.writeInt(cacheEntry.state);
                                byte[] buf = CacheWriter2.stringToBytes(key.getFormat());
                                dos2.writeInt(buf.length);
                                dos2.write(buf);
                                buf = CacheWriter2.stringToBytes(key.getReport());
                                dos2.writeInt(buf.length);
                                dos2.write(buf);
                                buf = null;
                                buf = CacheWriter2.stringToBytes(key.getParameter());

                                dos2.writeInt(buf.length);
                                dos2.write(buf);
                                // The stored size counts the 4-byte size field too, so a reader
                                // that has read size and id skips size - 8 bytes to reach the next
                                // record; e.g. a 60-byte payload is stored with size 64.
                                dos.writeInt(dos2.size() + 4);
                                dos.write(baos.toByteArray());
                                dos.flush();
                                fos.flush();
                                if (BaseUtils.isDebug()) {
                                    BaseUtils.debug("created indexFile");
                                }
                                dos2.close();
                                baos.close();
                                dos.close();
                                fos.close();
                                store.releaseSharedLock(key);
                            }
                        }
                    }

                    if (page != 0) {
                        // E.g. entry id 7 and page 3 give cache7_3.dat; failure page -2 gives
                        // cache7_-2.dat.
                        File f = new File(store.getCacheDirectory(key) + "/cache"
                                + cacheEntry.entryId + "_" + page + ".dat");
                        f.getParentFile().mkdirs();
                        FileOutputStream fos = new FileOutputStream(f);
                        fos.write(data);
                        fos.flush();
                        fos.close();
                        fos = null;
                        f = null;


                        if (BaseUtils.isDebug()) {
                            BaseUtils.debug("[HDWriter]: " + cacheEntry.entryId + '_' + page + " rp:" + cacheEntry.reportPages + " rf:" + cacheEntry.reportFailures);
                        }

                        // Raises the stored entry's counts to the highest page seen: a positive
                        // page updates reportPages, and a negative page p updates reportFailures
                        // to -p, so page -2 gives at least 2.
                        CacheEntry ce = store.getEntry(key);
                        if (ce != null) {
                            if (ce.reportPages < page) {
                                cacheEntry.reportPages = ce.reportPages = page;
                            }
                            if (ce.reportFailures < -page) {
                                cacheEntry.reportFailures = ce.reportFailures = -page;
                            }
                        }
                        // Writes status 0; a count of 0 would leave that index field as it is, see
                        // updateIndexFile.
                        updateIndexFile(cacheEntry, 0, cacheEntry.reportPages, cacheEntry.reportFailures);

                    }

                    if (page == 0 && data != null) {
                        File f = new File(store.getCacheDirectory(key) + "/cache"
                                + cacheEntry.entryId + "_" + page + ".dat");
                        f.getParentFile().mkdirs();
                        FileOutputStream fos = new FileOutputStream(f);
                        if (data == null) {
                            fos.write(new byte[0]);
                        } else {
                            fos.write(data);
                        }
                        fos.flush();
                        fos.close();
                        fos = null;
                        f = null;

                        // Polls every 10 ms until no other writer is working on this key, so the
                        // finish is recorded after their pages. An interrupt releases the shared
                        // lock and ends this thread.
                        for (int i = 0; i < CacheWriter2.writers.size(); i++) {
                            HDWriter w = (HDWriter) CacheWriter2.writers.get(i);
                            CacheEntry ce = w.cacheEntry;
                            while ((w != this) && (ce != null) && (ce.getKey().equals(key))) {
                                // wait until the other writer is done with the same key
                                try {
                                    Thread.sleep(10);
                                } catch (InterruptedException e) {
                                    store.releaseSharedLock(key);
                                    return;
                                }
                                ce = w.cacheEntry;
                            }
                        }

                        // Index status 2 marks the report finished; passing 0 counts keeps the
                        // values already stored.
                        updateIndexFile(cacheEntry, 2, 0, 0);
                        cacheEntry.finished = true;

                        if (BaseUtils.isDebug()) {
                            BaseUtils.debug("[HDWriter] Finish written to store  id:" + cacheEntry.entryId);
                        }

                        // The in-memory store entry, or this cache entry when the store has none,
                        // is moved to state 2 and given this entry's counts, unless it is already
                        // in state 2.
                        CacheEntry ce = store.getEntry(key);
                        if (ce == null) {
                            ce = cacheEntry;
                        }
                        if (ce.getState() != 2) {
                            if (BaseUtils.isDebug()) {
                                BaseUtils.debug("[HDWriter ]set Entry rp:" + cacheEntry.reportPages + "  ps:" + cacheEntry.count);
                            }
                            ce.setState(2);
                            ce.reportPages = cacheEntry.reportPages;
                            ce.reportFailures = cacheEntry.reportFailures;
                            ce.count = cacheEntry.count;
                            ce.finished = cacheEntry.finished;
                        }
                    }
                    // Reset so that getBufferEntry, and the finish wait in other writers, no
                    // longer see this entry.
                    status = -2;
                    cacheEntry = null;
                    entry = null;
                } finally {
                    synchronized (HDCache.deleteMonitor) {
                        HDCache.pendingDeletes--;
                        HDCache.deleteMonitor.notifyAll();
                    }
                }
            } catch (Throwable t) {
                // Any failure releases the key's shared lock, logs the error and marks the entry
                // finished, and the loop goes on with later entries. The nested catches keep the
                // cleanup itself from ending the thread.
                try {
                    store.releaseSharedLock(key);
                    BaseUtils.error(t);
                } catch (Throwable t2) {
                }
                try {
                    cacheEntry.finished = true;
                } catch (Throwable t2) {
                }
                status = -2;
                cacheEntry = null;
                entry = null;

            }
        }
    }


    /**
     * Returns one more than the highest entry id in the key's index file, reading only the size
     * and id of each record; e.g. ids 3 and 5 give 6, and a missing file gives 1. A read error is
     * logged, and the highest id found so far is used.
     */
    private int computeNextIndex(boolean enabled, ReportCacheKey key) {
        store.acquireSharedLock(key);

        Object lock = store.getLockObject(key);
        synchronized (lock) {
            try {
                File file = store.getIndexFile(key);
                int offset = 0;
                if (file.exists()) {
                    try {
                        RandomAccessFile rbf = new RandomAccessFile(file, "r");
                        while (rbf.getFilePointer() < rbf.length()) {
                            int entrySize = rbf.readInt();
                            int id = rbf.readInt();
                            if (id > offset) {
                                offset = id;
                            }
                            rbf.skipBytes(entrySize - 8);
                        }
                        rbf.close();
                    } catch (Exception e) {
                        BaseUtils.error(e);
                    }
                }
                offset++;
                return offset;
            } finally {
                store.releaseSharedLock(key);
            }
        }
    }

    /**
     * Copies the state to this writer's current entry when it has the same key, then rewrites the
     * index record's state fields and keeps its page and failure counts.
     */
    void refreshEntry(CacheEntry entry) {
        if (cacheEntry != null && cacheEntry.getKey().equals(entry.getKey())) {
            cacheEntry.state = entry.state;
        }
        updateIndexFile(entry, entry.getState(), 0, 0);
    }

    /**
     * Finds the record whose id equals entry.entryId and overwrites it in place. It writes the
     * timestamp, the getState field as status, the page and failure counts only when rp or rf is
     * nonzero, then count and state. The locked flag and vgen are read past unchanged. When no
     * record matches, nothing is written.
     */
    private synchronized void updateIndexFile(CacheEntry entry, int status, int rp, int rf) {
        ReportCacheKey key = entry.getKey();
        File file = store.getIndexFile(key);
        try {
            store.acquireSharedLock(key);
            synchronized (store.getLockObject(key)) {
                RandomAccessFile rbf = new RandomAccessFile(file, "rw");
                // update index file
                while (rbf.getFilePointer() < rbf.length()) {
                    int entrySize = rbf.readInt();
                    int id = rbf.readInt();
                    if (id != entry.entryId) {
                        // skip to next Entry
                        rbf.skipBytes(entrySize - 8);
                        continue;
                    }
                    // update file
                    rbf.writeLong(System.currentTimeMillis());
                    rbf.readBoolean();
                    rbf.writeInt(status);
                    if (rp == 0) {
                        rbf.readInt();
                    } else {
                        rbf.writeInt(rp);
                    }
                    if (rf == 0) {
                        rbf.readInt();
                    } else {
                        rbf.writeInt(rf);
                    }
                    rbf.writeInt(entry.count);
                    rbf.readLong();
                    rbf.writeInt(entry.state);

                    break;
                }
                rbf.close();
                rbf = null;
            }
        } catch (Exception e) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("Error in HDWriter.updateIndexFile()");
            }
            BaseUtils.error(e);
        } finally {
            store.releaseSharedLock(key);
        }
    }


    @Override
    final byte[] getPage(ReportCacheKey key, int pageIndex) {
        if (BaseUtils.isDebug()) {
            BaseUtils.debug("[HDWriter] enter getPage: " + pageIndex);
        }
        // Holding the buffer's monitor keeps put and take from changing its slots during both
        // scans.
        synchronized (buffer) {
            // Queued entries come first, then the entries writers are working on, and the disk
            // last, so data not yet written is still returned.
            byte[] data = buffer.findPageData(key, pageIndex);
            if (data != null) {
                return data;
            }
            //check all working entries
            for (int j = 0; j < writers.size(); j++) {
                WriterBuffer.BufferEntry p = ((CacheWriter2) CacheWriter2.writers.get(j))
                        .getBufferEntry();
                if (p != null && p.getPage() == pageIndex) {
                    CacheEntry ce = p.getCacheEntry();

                    ReportCacheKey key2 = ce.getKey();
                    if (key2.equals(key)) {
                        return p.getData();
                    }
                }
            }
        }

        CacheEntry e = store.getEntry(key);

        // A missing store entry or an entry id of 0 gives no file name to read.
        if (e == null || e.entryId == 0) {
            return null;
        }
        File f = new File(store.getCacheDirectory(key) + "/cache" + e.entryId
                + '_' + pageIndex + ".dat");

        if (f.exists()) {
            try {
                FileInputStream fis = new FileInputStream(f);
                byte[] b = new byte[fis.available()];
                fis.read(b);
                fis.close();
                fis = null;
                f = null;
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug("[HDWriter] load page from store. page: " + pageIndex + "  data size: " + b.length);
                }
                return b;
            } catch (Exception e2) {
                BaseUtils.error(e2);
            }
        }
        return null;
    }

    @Override
    int getNextIndex(ReportCacheKey key) {
        return computeNextIndex(CacheConfig.isEnabled(), key);
    }

    @Override
    CacheEntry lookupEntry(ReportCacheKey key, boolean onDemandReportRequest) {
        if (BaseUtils.isDebug()) {
            BaseUtils.debug("[HDWriter]lookup for CacheEntry in store");
        }

        // Entries still queued or being written take precedence over the index file.
        CacheEntry ce = findEntry(key);
        if (ce != null) {
            return ce;
        }

        ce = null;

        // look for entry/finished report
        HDCache.IndexFileInformation range = store.findIndexEntry(key);
        // Only an on-demand request whose key is not already a schedule-in-process request gets
        // the second lookup.
        if (onDemandReportRequest && range == null && !key.isRequestScheduleInProcessReport()) {
            ReportCacheKey key2 = key.create(true);	// retry with the schedule variant of the key
            range = store.findIndexEntry(key2);
        }

        // Rebuilds the entry from the index record: reportPages comes from range.timestamp and
        // reportFailures from range.offset. The page list gets that many empty placeholders on
        // each side; e.g. timestamp 4 and offset 1 give four positive placeholders and one
        // negative.
        if (range != null) {
            ce = new CacheEntry(key);
            ce.entryId = range.entryId;
            ce.setState(range.pageSize);
            ce.locked = range.locked;
            ce.count = range.count;
            ce.reportPages = range.timestamp;
            ce.reportFailures = range.offset;
            ce.state = range.state;
            ce.setEngine((Engine) null);
            ce.setRecordTime(range.recordTime);
            CachedPageList list = new CachedPageList(ce);
            for (int i = 1; i <= range.timestamp; i++) {
                list.add(Cache.EMPTY_BYTES);
            }
            for (int i = 1; i <= range.offset; i++) {
                list.addNegative(Cache.EMPTY_BYTES);
            }
            ce.setPages(list);
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("[HDWriter]CacheEntry from store: " + "rp:" + ce.reportPages + "  fin:" + (ce.getState() == 2));
            }
            return ce;
        }
        if (BaseUtils.isDebug()) {
            BaseUtils.debug("[HDWriter]no cache entry found in store");
        }

        return null;
    }

    @Override
    WriterBuffer.BufferEntry getBufferEntry() {
        return entry;
    }
}
