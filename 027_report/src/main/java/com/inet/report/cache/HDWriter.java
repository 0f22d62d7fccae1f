/*
 * Runs as a background writer thread that drains queued pages of cache entries into files on disk
 * and keeps a per-directory index file of entry records in step. run() takes one slot at a time
 * from the ring of buffers shared with the other writers, guarded by the buffers monitor. The page
 * number in each slot selects the job: create the index record, write a numbered page, write page
 * 0 and mark the entry finished, or delete the entry after an error. Index records are read back
 * by loadEntry, loadEntries and nextPageNumber and patched in place by updateIndexFile, all under
 * HDCache's per-key lock. readData serves a page from the queue, from a writer's current slot or
 * from its page file.
 */
package com.inet.report.cache;

import com.inet.report.Engine;
import com.inet.report.ReportViewerSupport;
import com.inet.report.list.ObjectList;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.Vector;

/**
 * A writer thread whose fields pageNumber, pageData and entry hold the slot it is processing;
 * readData and the run loops of other writers read these fields to find a page still in flight or
 * to wait on the same key.
 */
final class HDWriter extends com.inet.report.cache.CacheWriter implements Runnable
{

  HDCache hdCache = null;
/**
 * The Number of the Page currently written by the HDWriter.
 */
  int pageNumber = -2;

/**
 * The Pagedata currently written by the HDWriter.
 */
  byte[] pageData = null;
/**
 * The CacheEntry currently written by this HDWriter (null for no entry in process)
 */
  CacheEntry entry;

  /**
   * The writer starts with no entry and pageNumber -2, which marks it as idle.
   */
  public HDWriter(HDCache abstractDiskCache)
  {
    hdCache = abstractDiskCache;
    setName("HDWriter");
  }

  /**
   * Each pass waits for a filled slot, copies it into the fields and frees it, then does the disk
   * work outside the buffers monitor so producers are not blocked during file I/O. Any Throwable
   * is logged and the key is unlocked; after a one second pause the loop starts again, and an
   * interrupt during that pause ends the thread.
   */
  public final void run()
  {
    // Declared outside the loops so the catch block can still unlock the key of the last slot
    // taken.
    ReportCacheKey cacheKey = null;
    while (true)
    {
      try
      {
        while (!isInterrupted())
        {
          // Receives the slot's flag, which for pages above 0 is written to the index record as
          // the state.
          int n_offsetInFile = 0;

          synchronized (buffers)
          {
            while (true)
            {
              // Checked on every wake-up, so an interrupt ends the thread before another slot is
              // taken.
              if (isInterrupted())
                return;
              // try get entry to handle
              entry = buffers[pendingCount];
              if (entry != null)
              {
               cacheKey = entry.getKey();
              }
              if (entry != null)
              {
               // pendingCount is the read position of the ring, so slots are consumed strictly in
               // order; an empty slot at that position makes the writer wait even if later slots
               // are filled.
               pageNumber = bufferPages[pendingCount];
                pageData = bufferData[pendingCount];
                n_offsetInFile = bufferFlags[pendingCount];

                // The slot is cleared before advancing, with page -2 marking it empty, so
                // producers can refill it; the copies in the fields keep the page visible to
                // readData in the meantime.
                buffers[pendingCount] = null;
                bufferData[pendingCount] = null;
                bufferPages[pendingCount] = -2;

                // Wraps at the end of the ring; for example, with 8 slots, index 7 advances to 0.
                pendingCount++;
               if (pendingCount >= buffers.length)
                {
                 pendingCount = 0;
                }

                // notify the waiting threads that a buffer has been freed
                buffers.notifyAll();
                break;
              }

              // sleep until CacheEntry is added
              try
              {
                // wait releases the buffers monitor; a producer's notify wakes the writer to
                // recheck the same slot, and an interrupt ends the thread.
                buffers.wait();
              } catch (InterruptedException e)
              {
                return;
              }
            }
          }

          // Page number -1 marks an error slot. Its data must be a non-empty byte array; otherwise
          // an exception is thrown here and handled by the outer catch.
          if (pageNumber == -1)
          {
            // handling of exceptions

           if (ReportViewerSupport.isDetailEnabled())
              ReportViewerSupport.logDebug("[HDWriter] index -1 start");

            // Error handling
            if (pageData == null)
            {
              throw new NullPointerException(
                      "Exceptionhandling in HDWriter got no Exception-information\n");
            }

            if (pageData.length == 0)
            {
              throw new Exception(
                      "Exceptionhandling in HDWriter got no Exception-information\n");
            }

            // only delete entries that have a cache ID
            if (entry.cacheId != 0)
            {
              HDCache.deleteEntry(entry, true);
            }
            if (ReportViewerSupport.isDetailEnabled())
              ReportViewerSupport.logDebug("[HDWriter] index -1 end");
          }
          else

          {
            // HDCache.writeLock serialises the disk work of all writers; a slot with page -2 skips
            // straight to taking the next slot.
            synchronized (HDCache.writeLock)
            {
              // pagenumber = -2 => nothing to do
              if (pageNumber == -2)
                continue;

             // Page 0 without data asks for a new record for the entry in the index file; the file
             // is opened in append mode so the existing records stay intact.
             if (pageNumber == 0 && pageData == null)
            {
              HDCache.lock(cacheKey);
              synchronized (HDCache.getKeyLock(cacheKey))
              {
                File indexFile = getIndexFile(cacheKey);
                indexFile.getParentFile().mkdirs();

             if (ReportViewerSupport.isDetailEnabled())
                  ReportViewerSupport.logDebug("[HDWriter]: indexFile: "
                          + indexFile.getAbsolutePath() + " will be created");

                FileOutputStream fosIndex = new FileOutputStream(indexFile.getAbsolutePath(), true);
                DataOutputStream dosIndex = new DataOutputStream(fosIndex);
                // The record body is built in memory first so that its size is known before the
                // length prefix is written.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream data = new DataOutputStream(bos);
                data.writeInt(entry.cacheId);
                data.writeLong(System.currentTimeMillis());

                data.writeBoolean(entry.locked);
                data.writeInt(entry.getState());
                // The page count and max database page start at 0; updateIndexFile fills them in
                // later.
                data.writeInt(0);
                data.writeInt(0);
                data.writeLong(cacheKey.timestamp);
                data.writeInt(entry.scheduleState);

                // store cacheKey-information in the index file

                byte[] saString = toBytes(cacheKey.controller);
                // Each key string is stored as a length int followed by its bytes, and loadEntries
                // reads them back in this order.
                data.writeInt(saString.length);
                data.write(saString);
                byte[] tim = toBytes(cacheKey.user);
                data.writeInt(tim.length);
                data.write(tim);
                byte[] refid = toBytes(cacheKey.reportRequest);
                data.writeInt(refid.length);
                data.write(refid);

                // The length prefix counts itself plus the body. The fixed fields take 37 bytes,
                // so key strings of 5, 3 and 10 bytes give a body of 37 + 12 + 18 = 67 and a
                // prefix of 71; readers that have consumed the 8 bytes of length and cacheId then
                // skip 63 bytes to reach the next record.
                dosIndex.writeInt(4 + data.size());
                dosIndex.write(bos.toByteArray());
                dosIndex.flush();
                fosIndex.flush();

             if (ReportViewerSupport.isDetailEnabled())
                  ReportViewerSupport.logDebug("created indexFile");
                data.close();
                bos.close();
                dosIndex.close();
                fosIndex.close();
              }
              HDCache.unlock(cacheKey);
            }

              if (pageNumber > 0)
            {
              // Page files are named cache<cacheId>_<page>.dat in the key's directory, so cacheId
              // 7 and page 3 give cache7_3.dat; an existing file is overwritten.
              File page = new File(HDCache.getDirectory(cacheKey) + "/cache" + entry.cacheId
                      + "_" + pageNumber + ".dat");
              page.getParentFile().mkdirs();
              FileOutputStream fos = new FileOutputStream(page);
              fos.write(pageData);
              fos.flush();
              fos.close();

             if (ReportViewerSupport.isDetailEnabled())
              ReportViewerSupport.logDebug("[HDWriter]: " + entry.cacheId + '_'
                      + pageNumber);
              // The index is updated only after the page file is closed, so a reader that sees the
              // larger page count can open the file.
              updateIndexFile(entry, n_offsetInFile, pageNumber);

              // The counts only rise: page 2 written after page 5 leaves renderedPages and
              // diskPages at 5, both in the cached entry and in the writer's copy.
              CacheEntry cacheEntry = Cache.getEntry(cacheKey);

              // update renderedPages
              if (cacheEntry.renderedPages < pageNumber)
              {
                cacheEntry.renderedPages = pageNumber;
               if (ReportViewerSupport.isDetailEnabled())
                  ReportViewerSupport.logDebug("[DBWriter] renderedPages->"
                          + pageNumber);
              }
              // update diskPages
              if (cacheEntry.diskPages < pageNumber)
              {
                cacheEntry.diskPages = pageNumber;
              }
              // update entry diskPages
              if (entry.diskPages < pageNumber)
              {
                entry.diskPages = pageNumber;
              }

             if (ReportViewerSupport.isDetailEnabled())
                  ReportViewerSupport.logDebug("[HDWriter]CE CBAL sp:" + entry.diskPages
                          + " rp:" + entry.renderedPages);

                if (ReportViewerSupport.isDetailEnabled())
              ReportViewerSupport.logDebug("[HDWriter]CE HMap sp:" + cacheEntry.diskPages
                      + " rp:" + cacheEntry.renderedPages);

            }
            
            // write page 0

              if (pageNumber == 0 && pageData != null)
            {
              // Page 0 with data completes the entry. Its file is written like any other page, and
              // then the entry is marked finished.
              File page = new File(HDCache.getDirectory(cacheKey) + "/cache" + entry.cacheId
                      + "_" + pageNumber + ".dat");
              page.getParentFile().mkdirs();
              FileOutputStream fos = new FileOutputStream(page);
              if (pageData == null)
                fos.write(new byte[0]);
              else
                fos.write(pageData);
              fos.flush();
              fos.close();

              // wait until no other writer is writing the same entry
              for (int i = 0; i < writers.size(); i++)
              {
                // Polls every 10 ms until no other writer holds a slot of the same key, so that
                // their pages are on disk before state 2 is recorded.
                HDWriter otherWriter = (HDWriter)writers.get(i);
                while (otherWriter != this && otherWriter.entry != null
                        && otherWriter.entry.getKey().equals(cacheKey))
                {
                  try
                  {
                    Thread.sleep(10);
                  } catch (InterruptedException ex)
                  {
                    HDCache.unlock(cacheKey);
                    return;
                  }
                }
              }

              // Stores state 2 in the index record; page number 0 does not lower the stored page
              // count.
              updateIndexFile(entry, 2, pageNumber);

              CacheEntry cacheEntry = Cache.getEntry(cacheKey);
              // The cached entry takes the counts gathered in the writer's entry only on the first
              // transition to state 2.
              if (cacheEntry.getState() != 2)
              {
               // update the new values to the cache values
                if (ReportViewerSupport.isDetailEnabled())
                  ReportViewerSupport.logDebug("[HDWriter ]set Entry sp:" + entry.diskPages + "  ps:" + entry.maxDatabasePage);

                cacheEntry.setState(2);
                cacheEntry.diskPages = entry.diskPages;
                cacheEntry.renderedPages = entry.renderedPages;
                cacheEntry.maxDatabasePage = entry.maxDatabasePage;
              }

             if (ReportViewerSupport.isDetailEnabled())
                  ReportViewerSupport.logDebug("[HDWriter]CE CBAL sp:" + entry.diskPages + " rp:" + entry.renderedPages);

                if (ReportViewerSupport.isDetailEnabled())
                ReportViewerSupport.logDebug("[HDWriter]CE HMap sp:" + cacheEntry.diskPages + " rp:" + cacheEntry.renderedPages);
            }
              // Resets the writer to idle so that readData and other writers stop treating it as
              // holding the key.
              pageNumber = -2;
            entry = null;
            }
          }
        }
        return;
      }

      catch (Throwable ex)
      {
        HDCache.unlock(cacheKey);
        ReportViewerSupport.logTrace(ex); /* Generalised exception handling */
      } finally
      {
        try
        {
          Thread.sleep(1000);
        } catch (InterruptedException ex)
        {
          return;
        }
      }

    }
  }

  /**
   * returns one more than the highest cache ID in the index file of the given cacheKey
   */
  private static int nextPageNumber(ReportCacheKey cacheKey)
  {
    // Reads only the cacheId after each length prefix and skips the rest of the record with length
    // - 8. For example, ids 1, 4 and 2 give 5; a missing or empty file gives 1, and a read error
    // keeps the maximum found so far.
    HDCache.lock(cacheKey);
    synchronized (HDCache.getKeyLock(cacheKey))
    {
      try
      {
        File indexFile = getIndexFile(cacheKey);
        int pagenumber = 0;

        if (indexFile.exists())
        {
          try
          {
            RandomAccessFile rafIndexFile = new RandomAccessFile(indexFile, "r");
            int nextblocksize = 0;
            int pages = 0;
            while (rafIndexFile.getFilePointer() < rafIndexFile.length())
            {
              nextblocksize = rafIndexFile.readInt(); // length
                pages = rafIndexFile.readInt(); // cache-ID
                if (pages > pagenumber)
                pagenumber = pages;

              rafIndexFile.skipBytes(nextblocksize - 8);
            }
            rafIndexFile.close();
          }

          catch (Exception ex)
          {
            ReportViewerSupport.logTrace(ex);
          }
        }
        return pagenumber + 1;
      } finally
      {
        HDCache.unlock(cacheKey);
      }
    }
  }

  /**
   * update the state information of the entry in the store
   * 
   * @param entry
   *          CacheEntry the change to write
   */
  final void updateState(CacheEntry entry)
  {
    // The writer's own copy gets the new scheduleState, because run writes its entry's
    // scheduleState on later index updates and would otherwise put back the old value.
    if (this.entry != null && this.entry.getKey().equals(entry.getKey()))
      this.entry.scheduleState = entry.scheduleState;

    int state = entry.getState();
    // Page number 0 leaves any non-negative stored page count as it is.
    updateIndexFile( entry, state, 0);
  }

  /**
   * update the state and number of pages of the entry in the index file
   * 
   * @param entry
   *          the entry to write
   * @param state
   *          the new state to write
   * @param pageNumber
   *          the number of pages of the entry, a value not above the stored one keeps the stored value
   */
  private static synchronized void updateIndexFile(CacheEntry entry,
            int state, int pageNumber)
  {
    // Being static synchronized, only one index update runs at a time across all writers, on top
    // of the HDCache key lock. Records are walked by their length prefix until the cacheId
    // matches. The record is then rewritten in place in the layout written by run: timestamp,
    // locked skipped, state, page count only if larger, maxDatabasePage, key timestamp skipped,
    // scheduleState. If no record matches, the file is left unchanged.
    ReportCacheKey cacheKey = entry.getKey();
    File indexFile = getIndexFile(cacheKey);
    try
    {
      HDCache.lock(cacheKey);
      synchronized (HDCache.getKeyLock(cacheKey))
      {
        // The "rw" mode creates the file if it is missing; the loop then finds nothing to update.
        RandomAccessFile rafIndexFile = new RandomAccessFile(indexFile, "rw");
        while (rafIndexFile.getFilePointer() < rafIndexFile.length())
        {
          int nextblocksize = rafIndexFile.readInt(); // length
          if (rafIndexFile.readInt() == entry.cacheId)
          { // cache-ID
            rafIndexFile.writeLong(System.currentTimeMillis());// update
                                            // timestamp
            rafIndexFile.readBoolean();
            rafIndexFile.writeInt(state);
            int storedPages = rafIndexFile.readInt();
            if (pageNumber > storedPages)
            {
              // Steps back over the count just read so that the larger number replaces it, for
              // example 6 over a stored 4.
              rafIndexFile.seek(rafIndexFile.getFilePointer() - 4);
              rafIndexFile.writeInt(pageNumber);
            }
            rafIndexFile.writeInt(entry.maxDatabasePage);

            rafIndexFile.readLong();
            rafIndexFile.writeInt(entry.scheduleState);
            break;
          } else

              rafIndexFile.skipBytes(nextblocksize - 8);

        }
        rafIndexFile.close();
      }
    } catch (Exception ex)
    {
      if (ReportViewerSupport.isDetailEnabled())
        ReportViewerSupport.logDebug("Error in HDWriter.updateIndexFile()");
      ReportViewerSupport.logTrace(ex);
    } finally
    {
      HDCache.unlock(cacheKey);
    }
  }

/**
 * Returns the indexFile for the given cacheKey regardless if it exists or not.
 */
  final static File getIndexFile(ReportCacheKey cacheKey)
  {
    // All entries of a key directory share one index.idx, and the directories are created as a
    // side effect even when the caller only reads.
    File indexFile = new File(HDCache.getDirectory(cacheKey) + '/' + "index.idx");
    indexFile.getParentFile().mkdirs();
    return indexFile;
  }

  /**
   * Get a page from the queue, the writers or the store, or null if none of them has it.
   * 
   * @param cacheKey
   *          the cachekey to fetch page from
   * @param pageNumber
   *          number of the page to read
   * @return byte[] containing the page
   */
  final byte[] readData(ReportCacheKey cacheKey, int pageNumber)
  {
    if (ReportViewerSupport.isDetailEnabled())
      ReportViewerSupport.logDebug("[HDWriter] enter getPage");

    // First scans the queued slots backwards from the read position, matching page number, key and
    // non-null data, so a page not yet written is returned from memory.
    int i = pendingCount;
    for (int j = 0; j < bufferPages.length; j++)
    {
      if (i == 0)
        i = bufferPages.length - 1;

      byte[] data;
      if (bufferPages[i] == pageNumber && buffers[i] != null && buffers[i].getKey().equals(cacheKey)
              && (data = bufferData[i]) != null)
      {
        if (ReportViewerSupport.isDetailEnabled())
          ReportViewerSupport.logDebug("[HDWriter]get page from buffer :" + pageNumber + "  data: " + data);
        return data;
      }

      i--;
    }

    // test if cacheKey and pageNumber are in buffer of a writing HDWriter
    for (int j = 0; j < writers.size(); j++)
    {
      // Next checks the slot each writer is processing; its pageData stays set while pageNumber
      // and entry identify the slot.
      HDWriter newHDWriter = (HDWriter)writers.elementAt(j);
      if (newHDWriter.pageNumber == pageNumber && newHDWriter.entry != null
              && newHDWriter.entry.getKey().equals(cacheKey))
      {
        byte[] bufferedPage = newHDWriter.pageData;
        if (bufferedPage != null)
        {
          if (ReportViewerSupport.isDetailEnabled())
            ReportViewerSupport.logDebug("[HDWriter]get page from current writing. :" + pageNumber + "  data: "
                    + bufferedPage);
          return bufferedPage;
        }
      }
    }

    // Last, the page file is read; building its name needs a cached entry with a cacheId other
    // than 0.
    CacheEntry ce = Cache.getEntry(cacheKey);
    if (ce != null && ce.cacheId != 0)
    {
      File page = new File(HDCache.getDirectory(cacheKey) + "/cache" + ce.cacheId + '_' + pageNumber
              + ".dat");
      if (page.exists())
      {
        try
        {
          FileInputStream fis = new FileInputStream(page);
          byte[] data = new byte[fis.available()];
          fis.read(data);
          fis.close();
          if (ReportViewerSupport.isDetailEnabled())
            ReportViewerSupport.logDebug("[HDWriter] load page from store. page: " + pageNumber
                    + "  data: " + data);
          return data;
        } catch (Exception ex)
        {
          ReportViewerSupport.logTrace(ex);
        }
      }
    }
    return null;
  }

  /**
   * returns one more than the highest cache ID in the index file of the given cacheKey
   */
  final int getPageNumber(ReportCacheKey cacheKey)
  {
    return nextPageNumber(cacheKey);
  }

  /**
   * Load a CacheEntry form store this method searches for an item with the given cacheKey
   * if the validOnly flag is true, and no such cacheEntry is found
   * the CacheEntry for the schedule overview is returned
   * @param cacheKey
   *          the ReportCachekey for the entry to search
   * @param validOnly
   *          true if only valid cacheEntries should be found
   */

  final CacheEntry loadEntry(ReportCacheKey cacheKey, boolean validOnly)
  {
    if (ReportViewerSupport.isDetailEnabled())
      ReportViewerSupport.logDebug("[HDWriter]lookup for CacheEntry in store");

    // findEntry is tried first, and a non-null result is returned without reading the index.
    CacheEntry cacheEntry = findEntry(cacheKey);
    if (cacheEntry != null)
      return cacheEntry;

    HDCache.IndexFileInformation indexFileInformation = HDCache.getIndexFileInformation(cacheKey);

    // With validOnly, a key that has no record and is not a request for an in-process scheduled
    // report is retried with the key from create(true), so that the scheduled entry can stand in
    // for it.
    if (validOnly && indexFileInformation == null && !cacheKey.isRequestScheduleInProcessReport())
    {
      // search in the schedule if there is already an entry
      ReportCacheKey shortCacheKey = cacheKey.create(true);
      indexFileInformation = HDCache.getIndexFileInformation(shortCacheKey);
    }
    if (indexFileInformation != null)
    {
      // The rebuilt entry keeps the requested key rather than the short one and takes its values
      // from the index record; renderedPages is set equal to the stored page count.
      cacheEntry = new CacheEntry(cacheKey);
      cacheEntry.cacheId = indexFileInformation.cacheId;
      cacheEntry.setState(indexFileInformation.state);

      cacheEntry.locked = indexFileInformation.locked;
      cacheEntry.maxDatabasePage = indexFileInformation.maxDatabasePage;
      cacheEntry.diskPages = indexFileInformation.pageCount;
      if (ReportViewerSupport.isDetailEnabled())
        ReportViewerSupport.logDebug("[HDWriter]pagecount in index file:" + indexFileInformation.pageCount);
      cacheEntry.renderedPages = indexFileInformation.pageCount;
      cacheEntry.scheduleState = indexFileInformation.scheduleState;
      // no engine is available here
      cacheEntry.setEngine((Engine)null);
      cacheEntry.setLastAccess(indexFileInformation.lastAccess);

      PageList pageList = new PageList(cacheEntry);
      int loop = 0;

      // Fills placeholder pages: a pageCount of 3 gives 4 empty arrays for indices 0 to 3, so page
      // numbers index the list directly. PageList.addPage does not announce Cache.EMPTY_BYTES to
      // pending requests.
      byte[] pageData = Cache.EMPTY_BYTES;

      while (loop <= indexFileInformation.pageCount)
      {
        pageList.addPage(pageData);
        loop++;
      }
      cacheEntry.setPageList(pageList);
    }
    else
    {
      if (ReportViewerSupport.isDetailEnabled())
        ReportViewerSupport.logDebug("[HDWriter]no cache entry found in store");
      return null;
    }

    if (ReportViewerSupport.isDetailEnabled())
      ReportViewerSupport.logDebug("[HDWriter]CacheEntry from store: sp:" + cacheEntry.diskPages
              + "  rp:" + cacheEntry.renderedPages + "  fin:" + (cacheEntry.getState() == 2));

    return cacheEntry;
  }

  /**
   * loads all entries or only the entries for one defined user
   * 
   * @param usernameFilter
   *          String a Username or null if all entries should be loaded
   * @return CacheEntry[] array of loaded entries
   */
  static CacheEntry[] loadEntries(String usernameFilter)
  {
    // Each index file is read under the shared lock file of its directory and the file's own
    // monitor, and every record is decoded in the layout written by run.
    Vector indexFiles = HDCache.getIndexFiles();
    ObjectList entrieslist = new ObjectList();
    for (int i = 0; i < indexFiles.size(); i++)
    {
      try
      {
        String f = indexFiles.get(i).toString();
        String uniqueName = new File(f).getParent();
        uniqueName = uniqueName + '/' + "__sharedHDCacheLock__";
        HDCache.lockFile(uniqueName);
        try
        {
          synchronized (HDCache.getFileLock(f))
          {
            RandomAccessFile rafIndexFile = new RandomAccessFile(f, "r");
            while (rafIndexFile.getFilePointer() < rafIndexFile.length())
            {
              rafIndexFile.readInt(); // length
              int cId = rafIndexFile.readInt(); // cache-ID
              long lastAccess = rafIndexFile.readLong();
              boolean locked = rafIndexFile.readBoolean();
              int state = rafIndexFile.readInt(); // status
                        int pages = rafIndexFile.readInt(); // pages
                        int maxDatabasePage = rafIndexFile.readInt();
              long keyTimestamp = rafIndexFile.readLong();
              // The last fixed field is the scheduleState written by run, read here as errorCode.
              int errorCode = rafIndexFile.readInt();

              int ccLen = rafIndexFile.readInt();
              byte[] ccBytes = new byte[ccLen];
              rafIndexFile.read(ccBytes);
              String controller = CacheWriter.fromBytes(ccBytes);

              int indLen = rafIndexFile.readInt();
              byte[] indBytes = new byte[indLen];
              rafIndexFile.read(indBytes);
              String tenantID = CacheWriter.fromBytes(indBytes);

              int refLen = rafIndexFile.readInt();
              byte[] rrBytes = new byte[refLen];
              rafIndexFile.read(rrBytes);
              String reportRequest = CacheWriter.fromBytes(rrBytes);
              // The filter is compared case-insensitively with the second key string, so a filter
              // of admin matches ADMIN; a null filter keeps every record.
              if (usernameFilter == null || (usernameFilter != null && usernameFilter.equalsIgnoreCase(tenantID)))
              {
                ReportCacheKey cacheKey = new ReportCacheKey(tenantID, reportRequest,
                        controller, keyTimestamp);

                // An entry already in RAM is reused as it is, so its live values win over the
                // index record.
                CacheEntry cacheEntry = Cache.getCacheEntryFromRam(cacheKey);
                if (cacheEntry == null)
                {
                  cacheEntry = new CacheEntry(cacheKey);
                  cacheEntry.cacheId = cId;
                  cacheEntry.locked = locked;
                  cacheEntry.setState(state);
                  cacheEntry.diskPages = pages;
                  cacheEntry.renderedPages = pages;
                  cacheEntry.maxDatabasePage = maxDatabasePage;
                  cacheEntry.scheduleState = errorCode;
                  cacheEntry.setLastAccess(lastAccess);

                  // Entries with scheduleState 2 are registered under the key from create(true).
                  if (cacheEntry.scheduleState == 2)
                  {
                    cacheKey = cacheKey.create(true);
                    cacheEntry.setKey(cacheKey);
                  }
                  Cache.putEntry(cacheKey, cacheEntry);
                }
                entrieslist.add(cacheEntry);
              }
            }
            rafIndexFile.close();
          }
        } finally
        {
          HDCache.unlockFile(uniqueName);
        }
      } catch (Exception ex)
      {
        // A failure in one index file is logged and that file's remaining records are skipped;
        // records already read stay in the result, and the other files are still read.
        if (ReportViewerSupport.isDetailEnabled())
          ReportViewerSupport.logDebug("Error in HDCache.getIndexFileInformation()");
        ReportViewerSupport.logTrace(ex);
      }
    }
    // The entries are copied into a typed array in list order.
    CacheEntry[] loadedEntries = new CacheEntry[entrieslist.size()];
    for (int i = 0; i < loadedEntries.length; i++)
    {
      loadedEntries[i] = (CacheEntry)entrieslist.get(i);
    }
    return loadedEntries;
  }

/**
 * Gets the entry that is currently written.
 */
  final CacheEntry getWriterBuffer()
  {
    return entry;
  }

/**
 * Gets the current page, or -2 if no page is buffered.
 */
  final int getPage()
  {
    return pageNumber;
  }
}
