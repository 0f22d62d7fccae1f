package com.inet.report.cache;

import com.inet.lib.list.ObjectList;
import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.PropertiesChecker;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.ReportGenerator;
import com.inet.config.ConfigKey;
import com.inet.report.i18n.ErrorCode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

/**
 * A wrapper class around the cache store, capable of caching multiple reports
 * in RAM as well as on hard disk. Each report is identified by its name and the
 * parameters that are currently defined.
 */
class HDCache extends BaseCache {

  /**
   * Each report directory holds one index file of variable-length records, one record per cached
   * key in that directory.
   */
  static final String INDEX_FILE_NAME = "index.idx";
  /**
   * The presence of this file in a report directory is the cross-process lock; it is used only
   * when the cache is shared.
   */
  static final String sharedLockFileName = "__sharedHDCacheLock__";
  private static final String propertiesFileName = "cache.properties";
  /**
   * Delete operations synchronize here and wait while writerCount is above zero, so files are not
   * removed while a writer is active.
   */
  static final Object deleteSemaphore = new Object();

  private static final String CACHE_VERSION_KEY = "version";

  /**
   * Record layout as the read loops rely on it: an int record size, an int id, a long time and a
   * boolean locked flag, then the remaining fields.
   */
  static class IndexFileInformation { // holds the information that are stored inside the index file.
    boolean locked; //Markiert ob der Bericht im Moment gesperrt ist
    int id; // the generated unique id
    int totalPageSize; // the Sum of the Page Size
    int pageCount; //the pageCount written in the store
    int fontCount;
    int finished; // the state of the rendering
    /**
     * This is the whole record length, including its own int and the id. The loops skip pos - 8
     * after reading those two ints; for a 60-byte record they skip 52 bytes.
     */
    int dataSetSize; // the size of the DataSet - Entry in the IndexFile

    long vgen;
    long time; // the last access time

    String report;
    String format;
    String parameter;
  }

  /**
   * Only read here. deleteReport waits on deleteSemaphore until this drops to zero.
   */
  static int writerCount = 0; // the current number of active writers
  private boolean isValid = true;

  /**
   * A failed initialisation does not throw; it marks the instance invalid, and isValid() reports
   * that.
   */
  HDCache() {
    try {
      initCache();
    } catch (ReportException e) {
      isValid = false;
      com.inet.report.BaseUtils.printStackTrace(e);
    }
  }

  /**
   * Initialize the HDCache when the first instance of the HDCAche is created.
   */
  void initCache() throws ReportException {

    // The root directory is created if it is missing. If it still does not exist afterwards,
    // startup stops with a rootdir error.
    String rootPath = HDUtils.ROOT_DIRECTORY.get();
    File rootDir = new File(rootPath);
    if (!rootDir.exists()) {
      rootDir.mkdirs();
      if (!(rootDir.exists())) {
        // If the given root directory does not exist, throw an error before starting
        // the engine.
        Object[] args = new Object[] { rootPath };
        throw ReportExceptionFactory.createReportException( //
            ErrorCode.rootdir, //
            args);
      }
    }

    boolean startup = true;
    try {
      // This must run before scanning the entries. A version or subdirectory mismatch wipes the
      // store, so no stale records are read.
      checkStoreProperties();
    } catch (Exception e) {
      throw ReportExceptionFactory.createReportExceptionWithCause(e);
    }

    // Alle gefundenen Einträge als entsperrt markieren.
    CacheEntry[] entries = checkTimeout(startup);
    for (CacheEntry entry : entries) {
      setLocked(entry, false);
    }

    // Start the Timeout Thread if a timOutValue > 0 is given
    try {
      // A timeout thread is started only for a positive timeout, and only once per static thread
      // field.
      if (CacheUtils.getEnginePoolTimeout() > 0 && timeOutThread == null) {
        timeOutThread = new HDTimeoutThread(this);
        timeOutThread.start();
      }
    } catch (Exception e) {
      BaseUtils.printStackTrace(e);
    }

    // Start the Writer Thread
    writer = new HDWriter(this);
    writer.start();
  }

  @Override
  public ReportCacheKey getKey(Properties props, //
      PropertiesChecker propsChecker, //
      EngineFactory factory, //
      Object request) //
      throws ReportException {
    // All threads asking for the same key share one semaphore. Only the first thread starts an
    // engine; later ones find the entry through exists().
    ReportCacheKey key = createKey(props, propsChecker, factory, request);

    /* every thread must look if a report is valid or must be created */
    Object semaphore = ReportCacheKey.getSemaphore(key);

    try {
      synchronized (semaphore) {
        // check if the report exists
        if (exists(key)) {
          if (BaseUtils.isDebug()) {
            BaseUtils.debug("[HDCache] GetKey: Found Key in store");
          }
          return key;
        }

        // there is no report for this key, so start one
        if (BaseUtils.isDebug()) {
          BaseUtils.debug("[HDCache] GetKey: Start Engine");
        }
        startEngine(key, props, propsChecker, factory, request);
        if (BaseUtils.isDebug()) {
          BaseUtils.debug("[HDCache] GetKey: Engine started");
        }

      } /* end synchronized */
    } finally {
      // The semaphore is released even if starting the engine throws.
      ReportCacheKey.clearSemaphore(key);
    }
    return key;
  }

  @Override
  void setLocked(CacheEntry entry, boolean locking) {
    try {
      sharedLock(entry.getKey());
      try {
        synchronized (HDUtils.getIndexFileSemaphore(entry.getKey())) {
          RandomAccessFile raf = new RandomAccessFile(HDUtils.getIndexFile(entry.getKey()), "rw");
          try {
            // The loop walks the records by their size prefix. If no record has the entry's id, the
            // file and the in-memory flag stay unchanged.
            while (raf.getFilePointer() < raf.length()) {
              int pos = raf.readInt(); //dataSetSize
              int id = raf.readInt();
              if (id == entry.DBid) {
                raf.readLong(); //time
                raf.writeBoolean(locking);
                entry.locked = locking;
                return;
              }
              raf.skipBytes(pos - 8);
            }
          } finally {
            raf.close();
          }
        }
      } finally {
        sharedUnlock(entry.getKey());
      }
    } catch (Exception e) {
      BaseUtils.printStackTrace(e);
    }
  }

  /**
   * The lock helpers never throw. Failures are printed, so callers continue without the lock.
   */
  void sharedLock(ReportCacheKey key) {
    try {
      setSharedLocked(key, true);
    } catch (Exception e) {
      BaseUtils.printStackTrace(e);
    }
  }

  void sharedUnlock(ReportCacheKey key) {
    try {
      setSharedLocked(key, false);
    } catch (Exception e) {
      BaseUtils.printStackTrace(e);
    }
  }

  void sharedLock(String key) {
    try {
      setSharedLocked(key, true);
    } catch (Exception e) {
      BaseUtils.printStackTrace(e);
    }
  }

  void sharedUnlock(String key) {
    try {
      setSharedLocked(key, false);
    } catch (Exception e) {
      BaseUtils.printStackTrace(e);
    }
  }

  /**
   * Returns whether a cache entry exists for the given key.
   */
  @Override
  public boolean exists(ReportCacheKey key) {
    if (getCacheEntry(key) != null) {
      return true;
    }
    return false;
  }

  /**
   * Returns all reports that are finished or currently rendered. Has to find the key even if not in
   * the cache.
   */
  @Override
  public ReportCacheKey[] getReports() {
    ObjectList reports = new ObjectList();
    Iterator iter = enumKeys();
    while (iter.hasNext()) {
      reports.addElement(iter.next());
    }
    CacheEntry[] entries = getCacheEntries(null);
    for (int i = 0; i < entries.length; i++) {
      CacheEntry entry = entries[i];
      ReportCacheKey key = entry.getKey();
      boolean found = false;
      for (int j = 0; j < reports.size(); j++) {

        CacheEntry item = getCacheEntry((ReportCacheKey)reports.getObjectAt(j));
        if (reports.elementAt(j).equals(entries[i].getKey())) {
          found = true;
          if (entry.getLastAccessTime() >= item.getLastAccessTime()) {
            setCacheEntry(key, entry);
          }
          break;
        }
      }
      if (!found) {
        reports.addElement(key);
      }
    }
    int size = reports.size();
    ReportCacheKey[] reportKeys = new ReportCacheKey[size];
    for (int i = 0; i < size; i++) {
      reportKeys[i] = (ReportCacheKey)reports.elementAt(i);
    }

    return reportKeys;
  }

  /**
   * lookes for all existing Index files an add there the content of the index files into an array of Key entries
   * the entries are puild an the database id.
   * the first time an entry is discovered it is add into the reportlist of the cachestore.
   *
   * @param name return only the entries of report with the given name. maybe null
   * @return the cache entries compere with the report
   */
  private CacheEntry[] getCacheEntries(String name) {

    Vector iFiles = getIndexFiles();

    ObjectList cacheEntries = new ObjectList();

    for (int pf = 0; pf < iFiles.size(); pf++) {
      try {
        String indexFile = iFiles.get(pf).toString();

        //Create path to sharedLockFile
        String parent = new File(indexFile).getParent();
        // The shared lock file sits next to the index file in the same report directory.
        String sharedPath = parent + '/' + sharedLockFileName;

        sharedLock(sharedPath);

        try {

          synchronized (HDUtils.getIndexFileSemaphore(indexFile)) {
            RandomAccessFile raf = new RandomAccessFile(indexFile, "r");
            try {

              while (raf.getFilePointer() < raf.length()) {
                IndexFileInformation info = HDUtils.readInformationFromIndexFile(raf);

                if (name != null && !name.equalsIgnoreCase(info.report))
                  continue;

                // Entries already in RAM are reused as they are. Only keys not yet known are built
                // from the record and registered.
                ReportCacheKey key = new ReportCacheKey(info.report, info.parameter, info.format, info.vgen);
                // searches the key in the ram
                CacheEntry ce = getCacheEntryFromRam(key);

                if (ce == null) {
                  // not found in ram. if not already found insert into storelist
                  ce = new CacheEntry(key);
                  // an entry counts as locked only if it was locked after the start of the cache
                  ce.DBid = info.id;
                  // A lock flag written before this cache started belongs to an earlier run and is
                  // ignored.
                  ce.locked = info.locked && getCacheStartTime() < info.time;

                  ce.setState(info.finished);
                  ce.renderedPages = info.pageCount;
                  ce.renderedFonts = info.fontCount;
                  // An entry rebuilt from disk is already fully described by its record, so it is
                  // marked as written.
                  ce.isFinishWrittenToStore = true;
                  ce.pagesSize = info.totalPageSize;
                  ce.setLastAccessTime(info.time);
                  setCacheEntry(key, ce);
                }

                cacheEntries.addElement(ce);
              } // while

            } catch (Throwable e) {
              raf.close();
              // Any read failure treats the index as corrupt: the index file, every file in its
              // directory and the directory itself are removed.
              deleteCorruptIndex(indexFile);
              BaseUtils.error(e);
            } finally {
              raf.close();
            }
          }
        } finally {
          sharedUnlock(sharedPath);
        }
      } catch (Throwable e) {
        if (BaseUtils.isDebug()) {
          BaseUtils.debug("Error in HDCache.getIndexFileInformation()");
        }
        BaseUtils.printStackTrace(e);
      }
    } //Hauptschleife

    CacheEntry[] entries = new CacheEntry[cacheEntries.size()];
    for (int pf = 0; pf < entries.length; pf++) {
      entries[pf] = (CacheEntry)cacheEntries.elementAt(pf);
    }
    return entries;
  }

  /**
   * Delete a corrupted index file and all cache entries
   */
  private static void deleteCorruptIndex(String indexFile) {
    File fIndex = new File(indexFile);
    BaseUtils.error("Corrupt index file " + indexFile + " delete:" + fIndex.delete());

    File folder = fIndex.getParentFile();
    // This deletes every file in the folder, not only cache files, and then the folder, which
    // succeeds only when it is empty.
    File[] files = fIndex.getParentFile().listFiles();
    for (File f : files) {
      f.delete();
    }
    folder.delete();
  }

  /**
   * Deletes all reports with the given name from the store that are not locked.
   *
   * @param application the name of the reports to delete
   */
  @Override
  void deleteReportFromStore(String application) {
    if (BaseUtils.isDebug()) {
      BaseUtils.debug("[HDCache]Enter deleteReportFromStore Report: " + application);
    }
    Vector pfadListe = getIndexFiles();

    for (int fp = 0; fp < pfadListe.size(); fp++) { // durch den complette reportStore gehen

      deleteReportFromStore(pfadListe.get(fp).toString(), application);
    }
  }

  private void deleteReportFromStore(String indexFileName, String report) {
    if (BaseUtils.isDebug()) {
      BaseUtils.debug("[HDCache]Enter deleteReportFromStore " + "indexFile: " + indexFileName + "\n");
    }

    //Create path to sharedLockFile
    String parent = new File(indexFileName).getParent();
    String sharedPath = parent + '/' + sharedLockFileName;

    sharedLock(sharedPath);
    try {
      synchronized (HDUtils.getIndexFileSemaphore(indexFileName)) {
        try {
          RandomAccessFile raf;
          raf = new RandomAccessFile(new File(indexFileName), "r");
          // An empty index file is removed along with its directory. Setting raf to null skips the
          // scan loop below.
          if (raf.length() == 0) {
            raf.close();
            raf = null;

            new File(indexFileName).delete();
            new File(indexFileName).getParentFile().delete();
          }

          while (raf != null && raf.getFilePointer() < raf.length()) {
            IndexFileInformation info = HDUtils.readInformationFromIndexFile(raf);

            // A matching record is cut out by copying the bytes before it and after it into a new
            // file.
            if (!info.locked && report.equalsIgnoreCase(info.report)) {
              /*
               * Read the Files from the Store in a Byte Array Delete the File and Write again
               * without the record to delete
               */

              long pointerTo = raf.getFilePointer();
              // pointerTo is the end of the record just read, so subtracting its size gives its
              // start. For a record at 40 of size 60, pointerTo is 100 and arrTo holds 40 bytes.
              byte[] arrTo = new byte[(int)pointerTo - info.dataSetSize];
              byte[] arrFrom = new byte[(int)(raf.length() - pointerTo)];
              raf.seek(0);
              raf.read(arrTo, 0, arrTo.length);
              raf.skipBytes(info.dataSetSize);
              raf.read(arrFrom, 0, arrFrom.length);
              raf.close();
              raf = null;
              File f = null;
              f = new File(indexFileName);
              if (!f.delete() && BaseUtils.isDebug()) {
                BaseUtils.debug("[HDCache] deleting indexfile failed. ");
              }
              // If the removed record was the only one, no new index file is written.
              boolean write = arrTo != null && arrTo.length > 0 || arrFrom != null && arrFrom.length > 0;
              if (write) {
                f = new File(indexFileName);
                FileOutputStream fos = new FileOutputStream(f);
                fos.write(arrTo);
                fos.write(arrFrom);
                fos.flush();
                fos.close();
              }

              f = new File(parent);
              String[] files = f.list();

              for (int pf = 0; pf < files.length; pf++) {
                int id = info.id;
                // This removes the data files whose name starts with "cache" followed by the record
                // id and an underscore.
                if (files[pf].startsWith("cache" + id + "_")) {
                  if (!new File(parent + "/" + files[pf]).delete() && BaseUtils.isDebug()) {
                    BaseUtils.debug("[HDCache] deleting failed: " + parent + "/" + files[pf]
                        + "\n File not yet written to srore.");
                  }
                }
              }
              //Delete empty directory
              File dir = new File(parent);
              files = dir.list();
              if (files.length == 0 && dir.delete()) {
                if (BaseUtils.isDebug()) {
                  BaseUtils.debug("[HDCache] delete directory: " + parent);
                } else {
                  if (BaseUtils.isDebug()) {
                    BaseUtils.debug("[HDCache] delete directory failed: " + parent);
                  }
                }
              }
              // The file is reopened at position 0, so the scan starts over on the shortened
              // index. Each pass removes one record, and this continues until no unlocked match is
              // left.
              raf = new RandomAccessFile(new File(indexFileName), "r");
            } // if locked
          } // while
          if (raf != null) {
            raf.close();
          }
        } catch (Exception e) {
          if (com.inet.report.BaseUtils.isDebug()) {
            BaseUtils.debug("[HDCache]Error in HDCache.deleteReportFromStore() IndexFile exists : "
                + new File(indexFileName).exists() + "  -  " + indexFileName);
          }
          BaseUtils.printStackTrace(e);
        }
      } // Synchronized
    } finally {
      sharedUnlock(sharedPath);
    }

  }

  /**
   * @param key the report key to search the index information
   * @return the information store on index.idx file for index file and index number
   */
  IndexFileInformation getInformationFromIndexFile(ReportCacheKey key) {

    //Create path from IndexFile
    String indexFile = HDUtils.getReportDir(key) + '/' + INDEX_FILE_NAME;
    String sharedPath = HDUtils.getReportDir(key) + '/' + sharedLockFileName;

    IndexFileInformation info = null;
    File f = new File(indexFile);

    if (!f.exists()) {
      return null;
    }
    // Lock the report directory while reading the index file.
    sharedLock(sharedPath);
    try {
      synchronized (HDUtils.getIndexFileSemaphore(indexFile)) {
        /* search the index file */
        RandomAccessFile raf = new RandomAccessFile(indexFile, "r");

        while (raf.getFilePointer() < raf.length()) {
          info = HDUtils.readInformationFromIndexFile(raf);

          if (key.match(info.report, info.format, info.parameter, info.vgen)) {
            raf.close();
            return info;
          }
        }
        raf.close();
      }
    } catch (Throwable e) {
      if (BaseUtils.isDebug()) {
        BaseUtils.debug("[HDCache] Error in HDCache.getIndexFileInformation()");
      }
      BaseUtils.printStackTrace(e);
    } finally {
      sharedUnlock(sharedPath);
    }
    return null;

  }

  /**
   * Remove the entry from store and delete the index entry. If forced was not given, the method waits until the
   * entry is no longer locked, stops a running engine and removes the entry from the cache.
   *
   * @param entry form which the data to remove
   * @param forced if true, delete immediately even if the entry is locked
   */
  @Override
  void deleteReport(CacheEntry entry, boolean forced) {

    try {
      if (BaseUtils.isDebug()) {
        BaseUtils.debug("[HDCache] Enter deleteReport");
      }
      while (true) {
        if (forced || !entry.locked)
          break;
        try {
          if (BaseUtils.isDebug()) {
            BaseUtils.debug("[HDCache] wait for unlock in delete");
          }
          // Polls every 300 ms until the lock is released. An interrupt abandons the delete.
          Thread.sleep(300);
        } catch (java.lang.InterruptedException e) {
          return;
        }
      }
      if (!forced) {
        ReportGenerator engine = entry.getEngine();
        // Stop the engine, if found
        if (engine != null) {
          // After the stop request there is a fixed one-second pause before files are touched.
          engine.stop("HDCache.deleteReport");
          try {
            Thread.sleep(1000);
          } catch (InterruptedException e) {
          }
        }
      }

      //Create path from IndexFile
      ReportCacheKey key = entry.getKey();
      synchronized (deleteSemaphore) {
        /* it is necessary that only one thread remove the unused files */
        while (writerCount > 0) {
          deleteSemaphore.wait(1000);
        }
        sharedLock(key);
        try {
          int id = entry.DBid;
          synchronized (HDUtils.getIndexFileSemaphore(entry.getKey())) {
            if (!forced) {
              removeCacheEntry(key);
            }

            File dataSetFile = HDUtils.getIndexFile(key);
            if (dataSetFile.exists()) {

              RandomAccessFile raf = new RandomAccessFile(dataSetFile, "rw");
              // Read the File from the Beginning
              String sPath = HDUtils.getReportDir(key);

              while (raf.getFilePointer() < raf.length()) {

                // The start of the current record is kept so the bytes before it can be copied
                // unchanged.
                int offset = (int)raf.getFilePointer();
                int pos = raf.readInt();
                int zielId = raf.readInt();

                if (zielId == id) {
                  /*
                   * Das Locked-Attribut ist der vierte Wert nach dem dataSetSize-Eintrag
                   * (v.s. info-Klasse) dataSetSize + Id + Time(long) = 16 Bytes
                   */
                  raf.readLong();
                  boolean locked = raf.readBoolean();
                  // The disk flag is checked again: a record locked on disk is kept even though
                  // the RAM entry was already removed.
                  if (!forced && locked) {
                    raf.close();
                    return;
                  }
                  byte[] to = new byte[offset];
                  // This is the remainder after the record. In a 200-byte file with the record at
                  // 80 and pos 60, to holds 80 bytes and from holds 60 bytes.
                  byte[] from = new byte[(int)raf.length() - offset - pos];
                  raf.seek(0);
                  raf.read(to, 0, to.length);
                  raf.skipBytes(pos);
                  raf.read(from, 0, from.length);
                  raf.close();
                  raf = null;
                  if (!dataSetFile.delete() && BaseUtils.isDebug()) {
                    BaseUtils.debug("[HDCache] deleting index file failed.");
                  }
                  if (BaseUtils.isDebug()) {
                    BaseUtils.debug("[HDCache] delete IndexFile");
                  }
                  if (to.length > 0 || from.length > 0) {
                    FileOutputStream fos = new FileOutputStream(dataSetFile);
                    fos.write(to);
                    fos.write(from);
                    fos.flush();
                    fos.close();
                  }

                  String[] filelist = new File(sPath).list();
                  // The trailing underscore keeps id 3 from matching the files of id 33.
                  String prefix = "cache" + zielId + "_";
                  for (int pf = 0; pf < filelist.length; pf++) {
                    if (filelist[pf].startsWith(prefix)) {
                      if (!new File(sPath + "/" + filelist[pf]).delete()) {
                        if (BaseUtils.isDebug()) {
                          BaseUtils.debug("[HDCache] delete failed: " + sPath + "/" + filelist[pf]
                              + "\n File maybee not written in store.");
                        }
                      } else {
                        if (BaseUtils.isDebug()) {
                          BaseUtils.debug("[HDCache] deleted: " + sPath + "/" + filelist[pf]);
                        }
                      }
                    }
                  }
                  File temp = new File(sPath);
                  if (temp.list().length == 0 && temp.delete()) {
                    if (com.inet.report.BaseUtils.isDebug()) {
                      BaseUtils.debug("[HDCache] delete directory " + sPath);
                    } else {
                      if (BaseUtils.isDebug()) {
                        BaseUtils.debug("[HDCache] delete directory failed " + sPath);
                      }
                    }
                  }

                  // Ids are unique within an index file, so the scan stops after the first match.
                  break;
                } else {
                  raf.skipBytes(pos - 8);
                }
              }
              // raf is still open only when no record matched.
              if (raf != null) {
                raf.close();

                if (BaseUtils.isDebug()) {
                  BaseUtils.debug("[HDCache] deleteReport not find: " + key);
                }
              }
            }
          }
          // The Records are removed from the Buffer
          Writer.BUFFER.deletePages(key);
          // The flag is set in each Writer, that there is no page for this entry in the Buffer
          for (int i = 0; i < Writer.writers.size(); i++) {
            Writer w = Writer.writers.get(i);
            WriterBuffer.BufferEntry entry2 = w.getEntry();
            if (entry2 != null) {
              if (entry2.getCacheEntry() == entry) {
                entry2.setInvalid();
              }
            }
          }
        } finally {
          sharedUnlock(key);
        }
      }
    } catch (Exception e) {
      if (BaseUtils.isDebug()) {
        BaseUtils.debug("[HDCache] Error in HDCache.deleteReport()");
      }
      BaseUtils.printStackTrace(e);
    }

  }

  /**
   * Locks/Unlocks the access to the report directory of the given key with a lock file.
   *
   * @param key Der Reportkey der Report beschreibt, der gesperrt werden soll
   * @param lock true to lock, false to unlock
   */

  private void setSharedLocked(ReportCacheKey key, boolean lock) {
    String sharedLockPath = HDUtils.getReportDir(key) + '/' + sharedLockFileName;
    setSharedLocked(sharedLockPath, lock);
  }

  /**
   * The lock is an exclusive create of the lock file. Waiting polls every 100 ms until the file is
   * gone and can be created. Unlocking retries the delete every 100 ms while the file exists.
   */
  private static void setSharedLocked(String sharedLockPath, boolean lock) {
    if (!CacheUtils.isCacheShared()) {
      return;
    }
    if (!lock) { // unlock
      while (!new File(sharedLockPath).delete() && new File(sharedLockPath).exists()) {
        if (BaseUtils.isDebug()) {
          BaseUtils.debug("[HDCache] cannot delete Lockfile" + " exists:" + new File(sharedLockPath).exists());
        }
        try {
          Thread.sleep(100);
        } catch (InterruptedException e2) {
          if (BaseUtils.isDebug()) {
            BaseUtils.debug("[HDCache]got an interrupt sharedUnlock");
          }
          // When interrupted while unlocking, the file is scheduled for removal at JVM exit and
          // the interrupt flag is cleared.
          new File(sharedLockPath).deleteOnExit();
          Thread.interrupted();
          return;
        }
      }
    } else { // lock
      while (true) {
        // warten bis File freigegeben wird
        if (new File(sharedLockPath).exists()) {
          if (BaseUtils.isDebug()) {
            BaseUtils.debug("[HDCache] " + sharedLockPath + " exists");
          }

          try {
            Thread.sleep(100);
          } catch (InterruptedException e3) {
            if (BaseUtils.isDebug()) {
              BaseUtils.debug("[HDCache] got an interrupt sharedLock");
            }
            Thread.interrupted();
            return;
          }
        } else {

          try {
            if (new File(sharedLockPath).createNewFile()) {
              return;
            }
          } catch (IOException e) {
            File parentDir = new File(sharedLockPath).getParentFile();
            if (parentDir == null || (!parentDir.mkdirs() && !parentDir.isDirectory())) {
              BaseUtils.printStackTrace(e);
              return;
            }
          }
        }
      }
    }
  }

  @Override
  final void setReportTime(ReportCacheKey key) {
    CacheEntry entry = getCacheEntry(key);
    // Only finished entries without an error message get their access time refreshed.
    if (entry != null && entry.isFinished()) {
      if (entry.containsErrorMsg) {
        return;
      }
      resetAccessTime(key, entry);
    }
  }

  /**
   * The new time is written in place, right after the size and id ints of the record with the
   * entry's id.
   */
  private void resetAccessTime(ReportCacheKey key, CacheEntry entry) {
    long time = entry.updateAccessTime();
    try {
      sharedLock(key);
      // Is there  an index file for this request?
      synchronized (HDUtils.getIndexFileSemaphore(key)) {
        File file = HDUtils.getIndexFile(key);
        if (file.exists()) {
          RandomAccessFile raf = new RandomAccessFile(file, "rw");
          while (raf.getFilePointer() < raf.length()) {
            int pos = raf.readInt();
            int id = raf.readInt();
            if (id == entry.DBid) {
              /* the time follows the size and the id of the record */
              raf.writeLong(time);
              break;
            }
            raf.skipBytes(pos - 8);
          }
          raf.close();
        }
      }
    } catch (Exception e) {
      if (BaseUtils.isDebug()) {
        BaseUtils.debug("[HDCache] Error in HDCache.setReportTime()");
      }
      BaseUtils.printStackTrace(e);
    } finally {
      sharedUnlock(key);
    }
  }

  /** überprüft ob es im Cache einen Bericht gibt, der gelöscht werden muss.
   * @param isFirstTime true if called while initializing the cache **/
  CacheEntry[] checkTimeout(boolean isFirstTime) {
    CacheEntry[] entries = getCacheEntries(null);
    for (int i = 0; i < entries.length; i++) {
      CacheEntry entry = entries[i];

      boolean deleteReport = entry.isExpired(CacheUtils.getEnginePoolTimeout());
      boolean isCacheShared = CacheUtils.isCacheShared();
      deleteReport |= isFirstTime && !isCacheShared && !entry.isFinished();

      // A finished entry at first start is also dropped when its data files on disk do not add up
      // to its page and font counts.
      if (!deleteReport && isFirstTime && entry.isFinished()) {
        // if the flag is set the record includes all page data
        deleteReport |= !validateReport(entry.DBid, entry.renderedPages + entry.renderedFonts, //
            new File(HDUtils.getReportDir(entry.getKey())));
      }

      if (deleteReport) {
        // The disk lock is cleared first, although the forced delete below ignores the flag.
        if (entry.locked && !isCacheShared) {
          setLocked(entry, false);
        }
        deleteReport(entry, true);
        removeCacheEntry(entry.getKey());
      }
    }
    return entries;
  }

  Vector getIndexFiles() {
    Vector indexFiles = new Vector();

    String pathName = HDUtils.ROOT_DIRECTORY.get();
    int subDir = HDUtils.SUB_DIRECTORY.get();
    // Subdirectory modes 0 and 1 keep report directories one level below the root. Any other mode
    // is searched recursively.
    if (subDir == 0 || subDir == 1) {
      File path = new File(pathName);
      if (!path.exists())
        return indexFiles;
      for (int i = 0; i < path.list().length; i++) {
        String fileFullQualified = pathName.concat("/").concat(path.list()[i]).concat("/").concat(INDEX_FILE_NAME);
        if (new File(fileFullQualified).exists()) {
          indexFiles.add(fileFullQualified);
        }
      }
    } else {
      File path = new File(pathName);
      if (!path.exists())
        return indexFiles;
      findIndexFilesRecursiv(indexFiles, path);
    }
    return indexFiles;
  }

  private static void findIndexFilesRecursiv(Vector indexFiles, File path) {
    if (new File(path.getAbsolutePath() + '/' + INDEX_FILE_NAME).exists()) {
      indexFiles.add(path.getAbsolutePath() + '/' + INDEX_FILE_NAME);
    }
    String[] subDirs = path.list();
    for (int index = 0; index < subDirs.length; index++) {
      File subPath = new File(path.getAbsolutePath() + '/' + subDirs[index]);
      if (subPath.isDirectory()) {
        findIndexFilesRecursiv(indexFiles, subPath);
      }
    }
  }

  /**
   * Counts files whose name starts with "cache", the id and an underscore. It expects one per page and font
   * plus one more; with 5 pages and 2 fonts that is 8 files.
   */
  private boolean validateReport(int dbId, int pageCount, File folder) {
    int foundPageCount = 0;
    String reportFileBeginn = "cache" + dbId;
    //Anzahl der vorhandenen Dateien "cache33*" ermitteln
    String[] fileArr = folder.list();
    if (fileArr != null) {
      for (int pp = 0; pp < fileArr.length; pp++) {
        if (fileArr[pp].startsWith(reportFileBeginn + '_')) {
          // Wenn ein Filename den ID-Teil des Reports enthält,
          // wird ein Pagecount increment
          foundPageCount = foundPageCount + 1;
        }
      }
    }
    //Pagecount inkl. Page Index File mit Anzahl der Files in diesem Ordner vergleichen
    if (foundPageCount != pageCount + 1) {
      if (BaseUtils.isDebug()) {
        BaseUtils.debug("[HDCache_Info] Init: page count for id " + dbId + " should be " + pageCount + " but is "
            + foundPageCount + " with saved pages at " + folder.getAbsolutePath() + " is not correct. "
            + "deleting cache entry");
      }
      return false;
    }

    return true;
  }

  /**
   * Ensure that the cache properties matches the current version and subfolder. If one of both does not match the cache
   * is completely invalidated.
   *
   * @throws Exception if the properties file cannot be read or written
   */
  private void checkStoreProperties() throws Exception {
    // The store is wiped when the recorded engine version or subdirectory mode differs from the
    // current one. A missing properties file starts a new, empty store.
    String pathName = HDUtils.ROOT_DIRECTORY.get();
    int subDir = HDUtils.SUB_DIRECTORY.get();

    File propertiesFile = new File(pathName + "/" + propertiesFileName);
    if (!propertiesFile.exists()) {
      createEmptyCache(propertiesFile);
      return;
    }

    Properties props = new Properties();
    FileInputStream fis = new FileInputStream(propertiesFile);
    props.load(fis);
    fis.close();
    fis = null;

    String v = props.getProperty(CACHE_VERSION_KEY);
    if (v == null || !v.equalsIgnoreCase(Engine.getVersion())) {
      if (BaseUtils.isDebug()) {
        BaseUtils.debug("[HDCache] reports in store were created with an other CC version then the current. "
            + "start cleaning store ... ");
      }
      deleteStore(new File(pathName), true);
      if (BaseUtils.isDebug()) {
        BaseUtils.debug("[HDCache] store cleaned. ");
      }
      createEmptyCache(propertiesFile);
      return;
    }

    // A missing subdirectory entry counts as a mismatch.
    v = props.getProperty(ConfigKey.CACHE_HD_SUB_DIRECTORY.getKey());
    if (v == null || !v.equals(String.valueOf(subDir))) {
      if (BaseUtils.isDebug()) {
        BaseUtils.debug("[HDCache] existing reports in store were created "
            + "with an other subdirectory type then the current. start cleaning store ... ");
      }
      deleteStore(new File(pathName), true);
      if (BaseUtils.isDebug()) {
        BaseUtils.debug("[HDCache] store cleaned. ");
      }
      createEmptyCache(propertiesFile);
    }
  }

  private void createEmptyCache(File propertiesFile) throws IOException {
    propertiesFile.getParentFile().mkdirs();
    propertiesFile.createNewFile();
    FileOutputStream fos = new FileOutputStream(propertiesFile);
    Properties props = new Properties();
    props.put(CACHE_VERSION_KEY, Engine.getVersion());
    props.put(ConfigKey.CACHE_HD_SUB_DIRECTORY.getKey(), String.valueOf(HDUtils.SUB_DIRECTORY.get()));
    // Records the current version and subdirectory mode; checkStoreProperties compares them at the
    // next start.
    props.store(fos, "dearUser if manipulating version property all stored reports will be deleted");
    fos.flush();
    fos.close();
  }

  /**
   * Delete all files or directies inside the given directory. This method is only callled from
   * versionChecker and deletes the reportrecords and pages from disk.
   */
  private void deleteStore(File dir, boolean firstLevel) {
    if (!dir.isDirectory())
      return;

    File[] liste = dir.listFiles();
    for (int ii = 0; liste != null && ii < liste.length; ii++) {
      File f = liste[ii];

      if (f.isDirectory()) {
        try {
          if (firstLevel) { // only if in the first level we can check the directory name
            Long.parseLong(f.getName(), 16);
          }
          deleteStore(f, false);
        } catch (NumberFormatException e) {
          // there was a foreigne directory in Cachedirectory
          if (BaseUtils.isDebug()) {
            BaseUtils.debug("[HDCache] Cache directory include a foreign directory: " + f);
          }
          continue;
        }
      } else {
        String nm = f.getName();
        if (nm.equals(propertiesFileName) || nm.equals(sharedLockFileName) || nm.equals(INDEX_FILE_NAME)
            || (nm.startsWith("cache") && nm.endsWith(".dat"))) {
          // whithin the cache directory should only this files
        } else {
          // there was a foreigne file in Cachedirectory
          if (BaseUtils.isDebug()) {
            BaseUtils.debug("[HDCache] Cache directory include a foreign file: " + f);
          }
          continue;
        }
      }
      // Directories are deleted after their contents, so this succeeds only if nothing foreign was
      // left inside.
      if (!f.delete()) {
        if (BaseUtils.isDebug()) {
          BaseUtils.debug("[HDCache]VersionChecker delete " + dir + " failed");
        }
      }
    }
  }

  @Override
  boolean isValid() {
    return isValid;
  }

  /**
   * set the new access time for a key to now
   * @param key a non null key for the report to set the time.
   */
  @Override
  public void resetCacheTimeout(ReportCacheKey key) {
    CacheEntry entry = getCacheEntry(key);
    if (entry != null) {
      resetAccessTime(key, entry);
    }
  }

  /**
   * The size of the page files of the key in its report directory.
   */
  @Override
  public long getSwapSize(ReportCacheKey key) {
    CacheEntry entry = getCacheEntry(key);
    File[] files = new File(HDUtils.getReportDir(key)).listFiles();
    long size = 0;
    if (entry != null && files != null) {
      String prefix = "cache" + entry.DBid + '_';
      for (File file : files) {
        if (file.getName().startsWith(prefix)) {
          size += file.length();
        }
      }
    }
    return size;
  }
}
