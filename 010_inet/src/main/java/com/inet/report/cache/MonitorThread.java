/*
 * Runs as a hard-disk writer that repeatedly takes a page task from the shared bufferPool. For
 * each task it appends an index record if the store has none for the key, writes the bytes to
 * cache<entryId>_<page>.dat in the key's cache directory, and updates the entry's index record.
 * Page index 0 comes last: it waits for other writers still busy with the same key, then marks the
 * entry written. It also serves reads: readPage checks the pool, then the tasks other writers
 * hold, then the disk, and loadEntry rebuilds a CacheEntry from its index record. While each task
 * is processed, HdReportCache.pendingDeletes is raised under DELETE_LOCK.
 */
package com.inet.report.cache;

import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogID;
import com.inet.report.BaseUtils;
import com.inet.report.ReportControl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

/**
 * Implementation of the <code>Runnable</code> interface for hard disk storage.
 */
class MonitorThread extends CacheRegistry implements Runnable {

    /**
     * The task in progress; other threads read it through getBufferedPage to serve a page before
     * it reaches disk.
     */
    private CacheHandle.CacheHandleListener currentTask;

    private final HdReportCache store;

    /**
     * The page of the current task; other writers poll it, and 0 marks the final page.
     */
    private int pageIndex;

    /**
     * -2 is the reset value and makes the loop skip writing; -1 marks a task whose data must carry
     * error information.
     */
    private int state = -2;

    private byte[] data = null;

    /**
     * used for individual cache entry in this thread.
     */
    private volatile CacheEntry entry;

    /**
     * Counts started writer threads only to number their log ids.
     */
    private static int writerCount = 0;

    /**
     * Constructor: initializes the instance.
     * 
     * @param store the hard disk cache
     */
    public MonitorThread(HdReportCache store) {
        this.store = store;
    }

    @Override
    String getThreadName() {
        return "HD Writer";
    }

    @Override
    public void run() {
        LogID.setID("HDWr", ++writerCount); //$NON-NLS-1$
        ReportCacheKey key = null;
        main: do {
            try {
                //reset values
                state = -2;
                entry = null;
                currentTask = null;

                synchronized (bufferPool) {
                    currentTask = bufferPool.take();
                }
                // A null task ends the thread.
                if (currentTask == null) {
                    break;
                }
                data = currentTask.getData();
                state = currentTask.getState();
                entry = currentTask.getEntry();
                pageIndex = currentTask.getIndex();
                key = entry.getKey();
                if (state == -1) {
                    if (BaseUtils.isDebug()) {
                        BaseUtils.debug("[HDWriter] error message start"); //$NON-NLS-1$
                    }
                    // An error task with no data or empty data is thrown to the outer handler,
                    // which logs it and still marks the entry written.
                    if (data == null) {
                        throw new NullPointerException("Exceptionhandling in HDWriter got no Exception-information\n"); //$NON-NLS-1$
                    } else if (data.length == 0) {
                        throw new Exception("Exceptionhandling in HDWriter got no Exception-information\n"); //$NON-NLS-1$
                    }
                }
                try {
                    // The count is raised before the state check. The finally block lowers it and
                    // notifies DELETE_LOCK waiters for every task, skipped ones included.
                    synchronized (HdReportCache.DELETE_LOCK) {
                        HdReportCache.pendingDeletes++;
                    }
                    if (state == -2) {
                        continue;
                    }
                    // first page or an entry without id: append the index entry if it is missing
                    if (pageIndex == -1 || pageIndex == 1 || entry.entryId < 0) {
                        synchronized (CachePaths.indexKey(key)) {
                            // this entry was not stored before
                            if (store.findIndexEntry(key) == null) {
                                store.lockKey(key);
                                CachePaths.appendEntry(entry);
                                store.unlockKey(key);
                            }
                        }
                    }
                    if (pageIndex != 0) {
                        // This local File shadows the data field, so the page bytes come from
                        // this.data; an existing file of the same name is overwritten.
                        File data = new File(CachePaths.cacheDirectory(key) + "/cache" + entry.entryId
                                + '_' + pageIndex + ".dat");
                        data.getParentFile().mkdirs();
                        FileOutputStream fop = new FileOutputStream(data);
                        fop.write(this.data);
                        fop.flush();
                        fop.close();
                        fop = null;
                        data = null;
                        if (BaseUtils.isDebug()) {
                            BaseUtils.debug("[HDWriter]: " + entry.entryId + '_' + pageIndex + " rp:"
                                + entry.dataOffset + " rf:" + entry.dataLength);
                        }
                        updateIndexEntry(entry, entry.getState(), entry.dataOffset, entry.dataLength);
                    }
                    /**
                     * page index 0 marks the last page of the entry. Before finishing, wait until the other writers
                     * have written their pages of the same key.
                     */
                    if (pageIndex == 0) {
                        // The final page is written even without data, as an empty file.
                        File dat = new File(CachePaths.cacheDirectory(key) + "/cache" + entry.entryId
                            + '_' + pageIndex + ".dat");
                        dat.getParentFile().mkdirs();
                        FileOutputStream fop = new FileOutputStream(dat);
                        if (data == null) {
                            fop.write(new byte[0]);
                        } else {
                            fop.write(data);
                        }
                        fop.flush();
                        fop.close();
                        fop = null;
                        dat = null;
                        // Polls every 10 ms each other writer whose current entry has the same key
                        // and a non-zero page, until it moves on. An interrupt releases the key
                        // lock and ends this thread, but the finally block still lowers the count.
                        for (int i = 0; i < writers.size(); i++) {
                            MonitorThread writer = (MonitorThread) writers.get(i);
                            CacheEntry e = writer.entry;
                            int pIndex = writer.pageIndex;
                            while (writer != this && e != null && e.getKey().equals(key) && pIndex != 0) {
                                try {
                                    Thread.sleep(10);
                                } catch (InterruptedException e1) {
                                    store.unlockKey(key);
                                    break main;
                                }
                                e = writer.entry;
                                pIndex = writer.pageIndex;
                            }
                        }
                        // Offset and length 0 keep the stored values, so this call only refreshes
                        // time, state, page count and checksum.
                        updateIndexEntry(entry, entry.getState(), 0, 0);
                        entry.written = true;
                        if (BaseUtils.isDebug()) {
                            BaseUtils.debug("[HDWriter] Finish written to store  id:" + entry.entryId);
                        }
                    }
                } finally {
                    synchronized (HdReportCache.DELETE_LOCK) {
                        HdReportCache.pendingDeletes--;
                        HdReportCache.DELETE_LOCK.notifyAll();
                    }
                }
            } catch (Throwable e) {
                // On any failure the key lock is released and the entry is still flagged written.
                // Either step may fail itself, for example when no entry was taken yet, and that
                // failure is ignored.
                BaseUtils.fatal(e);
                try {
                    store.unlockKey(key);
                } catch (Throwable t1) {
                    // Nothing to do.
                }
                try {
                    entry.written = true;
                } catch (Throwable t1) {
                    // Nothing to do.
                }
            }
        } while (true);
    }

    /**
     * Writes Index Informations to Store.
     * 
     * @param entry
     * @param state
     * @param dataOffset
     * @param dataLength
     */
    private synchronized void updateIndexEntry(CacheEntry entry, int state, int dataOffset, int dataLength) {
        ReportCacheKey key = entry.getKey();
        File f = CachePaths.indexFile(key);
        RandomAccessFile index;
        try {
            store.lockKey(key);
            synchronized (CachePaths.indexKey(key)) {
                index = new RandomAccessFile(f, "rw"); //$NON-NLS-1$
                while (index.getFilePointer() < index.length()) {
                    int length1 = index.readInt();
                    int id = index.readInt();
                    if (id == entry.entryId) {
                        index.writeLong(System.currentTimeMillis());
                        // Reading moves past the byte without changing it, so the later fields
                        // keep their offsets.
                        index.readBoolean(); //We don't want to change the stored flag here
                        index.writeInt(state);
                        if (dataOffset == 0) {
                            index.readInt();
                        } else {
                            index.writeInt(dataOffset);
                        }
                        if (dataLength == 0) {
                            index.readInt();
                        } else {
                            index.writeInt(dataLength);
                        }
                        index.writeInt(entry.pageCount);
                        index.readLong(); //We don't want to change the param hash here
                        index.writeInt(0);
                        break;
                    }
                    // Skips the rest of a non-matching record; the two ints are already read, so 8
                    // is subtracted.
                    index.skipBytes(length1 - 8);//we have read 8 bytes for length and id in this step
                }
                index.close();
                index = null;
            }
        } catch (Exception iOException) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("Error in HDWriter.updateIndexFile()"); //$NON-NLS-1$
            }
            BaseUtils.printStackTrace(iOException);
        } finally {
            store.unlockKey(key);
        }
    }

    /**
     * Returns the page of the given key from the write buffers or from the store. If the page is not found,
     * it returns null.
     *
     * @param key the cache key
     * @param page the page index
     * @return the page bytes
     */
    @Override
    final byte[] readPage(ReportCacheKey key, int page) {
        // Checks the data still queued in the pool, then the task each writer holds, both under
        // the pool lock, and then the page file on disk. It returns null if the store has no
        // entry, the id is 0, the file is missing or reading fails.
        if (BaseUtils.isDebug()) {
            BaseUtils.debug("[HDWriter] enter getPage: " + page); //$NON-NLS-1$
        }
        synchronized (bufferPool) {
            byte[] buffered = bufferPool.findData(key, page);
            if (buffered != null) {
                return buffered;
            }
            for (int i = 0; i < writers.size(); i++) {
                CacheRegistry writer = writers.get(i);
                CacheHandle.CacheHandleListener task = writer.getBufferedPage();
                if (task != null && task.getIndex() == page && task.getEntry().getKey().equals(key)) {
                    return task.getData();
                }
            }
        }
        CacheEntry e = store.findEntry(key);
        if (e != null && e.entryId != 0) {
            File data = new File(
                CachePaths.cacheDirectory(key) + "/cache" + e.entryId + '_' + page + ".dat");
            if (data.exists()) {
                try {
                    FileInputStream in = new FileInputStream(data);
                    byte[] bytes = IOFunctions.readBytes(in);
                    in.close();
                    in = null;
                    if (BaseUtils.isDebug()) {
                        BaseUtils.debug("[HDWriter] load page from store. page: " + page + "  data size: " + bytes.length); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    return bytes;
                } catch (Exception e1) {
                    BaseUtils.printStackTrace(e1);
                }
            } else {
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug("[HDWriter] cache file does not exists: " + data);
                }
            }
        } else {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("[HDWriter] entry: " + e);
            }
        }
        return null;
    }

    @Override
    CacheEntry loadEntry(ReportCacheKey key) {
        if (BaseUtils.isDebug()) {
            BaseUtils.debug("[HDWriter]lookup for CacheEntry in store");
        }
        // Returns an already cached entry first; otherwise rebuilds one from the index record, or
        // returns null if no record exists.
        CacheEntry entryFound = findCached(key);
        if (entryFound != null) {
            return entryFound;
        }
        entryFound = null; //no entry found in cache, continue searching in store
        HdReportCache.IndexEntry indexEntry = store.findIndexEntry(key);
        if (indexEntry != null) {
            CacheEntry entry = new CacheEntry(key);
            entry.entryId = indexEntry.id;
            entry.setState(indexEntry.state);
            entry.written = true;
            // A stored record counts as locked only while the store's current time is before the
            // recorded time.
            entry.locked = indexEntry.stored && store.currentTime() < indexEntry.time;
            entry.pageCount = indexEntry.pageCount;
            entry.dataOffset = indexEntry.dataOffset;
            entry.dataLength = indexEntry.dataLength;
            // Entries rebuilt from disk have no running report control.
            entry.setReportControl((ReportControl)null); //in this case we have no reportcontrol
            entry.setTime(indexEntry.time);
            entry.setLease(new CacheEntryLease(entry, false));
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("[HDWriter]CacheEntry from store: rp:" + entry.dataOffset + "  State:" + entry.getState()); //$NON-NLS-1$
            }
            return entry;
        } else {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("[HDWriter]no cache entry found in store");
            }
        }
        return entryFound;
    }

    /**
     * get the buffered page for writing from this thread
     * 
     * @return Returns the buffered page.
     */
    @Override
    CacheHandle.CacheHandleListener getBufferedPage() {
        return currentTask;
    }

}
