package com.inet.report.cache;

import com.inet.lib.list.ObjectList;
import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.PropertiesChecker;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.logging.LogContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

/**
 * Store reports externally in the file system.
 */
class HDCache extends AbstractCache {

  /**
   * The name of the index file.
   */
  static final String indexFileName = "index.idx";

  static final String sharedLockFileName = "__sharedHDCacheLock__";

  /**
   * The name of the file with the store version properties.
   */
  private static final String propertiesFileName = "cache.properties";

  /**
   * Monitor for deleting entries.
   */
  static final Object deleteLock = new Object();

  /**
   * Deleting waits while this count is greater than 0.
   */
  static int deleteWaiters;

  /**
   * The cache is valid.
   */
  private boolean valid = true;

  /**
   * The root folder of the cache data files.
   */
  private String cacheRoot;

  /**
   * Used to detect version conflicts.
   */
  private static final String CACHE_VERSION_KEY = "version";

  /**
   * Create a new HDCache.
   */
  HDCache() {
    // A failed start marks the cache invalid instead of throwing, so construction always succeeds.
    try {
      initStore();
    } catch (ReportException e) {
      valid = false;
      BaseUtils.printStackTrace(e);
    }
  }

  /**
   * A thread that removes expired entries.
   */
  class TimeoutThread extends Thread {

    TimeoutThread() {
      super("HDCacheTimeoutThread");
      setPriority(NORM_PRIORITY);
    }

    @Override
    public void run() {
      LogContext.setID("HDTime");
      while (!isInterrupted()) {
        try {
          try {
            // The store is checked ten times per timeout period. A timeout of 600000 ms gives a
            // check every minute.
            sleep(CacheConfig.getTimeout() / 10);
          } catch (InterruptedException e) {
            return;
          }
          Iterator<ReportCacheKey> iterator = getKeys();
          while (iterator.hasNext()) {
            ReportCacheKey key = iterator.next();
            CacheEntry entry = getEntry(key);
            // Only finished, expired entries that nobody is using are removed.
            if (entry != null && entry.isExpired(CacheConfig.getTimeout()) && entry.isFinished() && getUsageCount(key) == 0) {
              if (BaseUtils.isDebug()) {
                BaseUtils.debug("EngineCacheTimeout expired for " + key);
              }
              removeEntry(entry, false);
            }
          }
          cleanExpiredEntries(false);
        } catch (Exception ex) {
          BaseUtils.printStackTrace(ex);
        }
      }
    }

  }

  /** Init the cache at startup */
  void initStore() throws ReportException {
    cacheRoot = CacheConfig.getRootDirectory();
    File root = new File(cacheRoot);
    if (!root.exists()) {
      root.mkdirs();
      if (!root.exists()) {
        throw ReportExceptionFactory.createReportException(ErrorCode.rootdir, new Object[] { cacheRoot });
      }
    }

    // Version check
    try {
      checkStoreVersion();
    } catch (Exception exc) {
      throw ReportExceptionFactory.createReportExceptionWithCause(exc);
    }

    // Remove expired and incomplete entries
    CacheEntry[] entries = cleanExpiredEntries(true);

    // reset the stale flags
    for (CacheEntry entrie : entries) {
      applyLockState( entrie, false );
    }

    // report supervision
    try {
      // The timeout thread runs only for a positive timeout and is started once; as a daemon it
      // does not keep the JVM alive.
      if (CacheConfig.getTimeout() > 0 && timeoutThread == null) {
        timeoutThread = new TimeoutThread();
        timeoutThread.setDaemon(true);
        timeoutThread.start();
      }
    } catch (Exception ex) {
      BaseUtils.printStackTrace(ex);
    }
    // Create and start the writer thread
    writer = new HdWriter(this);
    writer.start();
  }

  /**
   * Returns the key of the report. If the report is not in the store, an engine is started for it.
   */
  @Override
  public synchronized ReportCacheKey getKey(Properties properties, PropertiesChecker rule,
      EngineFactory factory, Object reportSource) throws ReportException {
    ReportCacheKey cacheKey = createKey(properties, rule, factory, reportSource);
    if (exists(cacheKey)) {
      if (BaseUtils.isDebug()) {
        BaseUtils.debug("[HDCache] GetKey: Found Key in store");
      }
      return cacheKey;
    } else {
      if (BaseUtils.isDebug()) {
        BaseUtils.debug("[HDCache] GetKey: Start Engine");
      }
      startEngine(cacheKey, properties, rule, factory, reportSource);
      if (BaseUtils.isDebug()) {
        BaseUtils.debug("[HDCache] GetKey: Engine started");
      }
      return cacheKey;
    }
  }

  /**
   * Writes the stale flag of an entry to its index file.
   * @param entry the entry to change
   * @param stale the new stale flag
   */
  @Override
  void applyLockState(CacheEntry entry, boolean stale) {
    try {

      // The shared lock file guards against other processes, the interned lock against other
      // threads of this process; both are taken in that order everywhere.
      lockEntry( entry.getKey() );
      try {
        synchronized(internLock(entry.getKey())){
          RandomAccessFile in = new RandomAccessFile(getIndexFile(entry.getKey()), "rw");
          try {
            // Records are scanned by id; the stale flag sits right after the 4-byte length, 4-byte id
            // and 8-byte timestamp, so it is written in place at offset 16 of the record without
            // rewriting the file.
            while (in.getFilePointer() < in.length()) {
              int recordLength = in.readInt();
              int id = in.readInt();
              if (id == entry.id) {
                in.readLong(); // Timestamp
                in.writeBoolean(stale);
                entry.stale = stale;
                return;
              }
              // The record length includes the 8 bytes of length and id just read, so only the
              // remainder is skipped.
              in.skipBytes(recordLength - 8);
            }
          } finally {
            in.close();
          }
        }
      } finally {
        unlockEntry( entry.getKey() );
      }
    } catch (Exception e) {
      BaseUtils.printStackTrace(e);
    }
  }

  /**
   * Enables the lock of the folder with the entry data. After locking, the lock must be removed by
   * invoking {@link #unlockEntry(ReportCacheKey)}.
   */
  void lockEntry(ReportCacheKey key) {
    try {
      setLock(key, true);
    } catch (Exception ex) {
      BaseUtils.printStackTrace(ex);
    }
  }

  /**
   * Removes the lock set by {@link #lockEntry(ReportCacheKey)}.
   */
  void unlockEntry(ReportCacheKey key) {
    try {
      setLock(key, false);
    } catch (Exception ex) {
      BaseUtils.printStackTrace(ex);
    }
  }

  /**
   * Creates the shared lock file with the given name.
   */
  void lockFile(String fileName) {
    try {
      applyFileLock(fileName, true);
    } catch (Exception ex) {
      BaseUtils.printStackTrace(ex);
    }
  }

  /**
   * Removes the shared lock file with the given name.
   */
  void unlockFile(String fileName) {
    try {
      applyFileLock(fileName, false);
    } catch (Exception ex) {
      BaseUtils.printStackTrace(ex);
    }
  }

  @Override
public boolean exists(ReportCacheKey key) {
    CacheEntry entry = getEntry(key);
    if (entry != null) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Returns the keys of all reports in memory and in the store.
   */
  @Override
public ReportCacheKey[] getReports() {
    ObjectList list = new ObjectList();
    Iterator<ReportCacheKey> keys = getKeys();
    while (keys.hasNext()) {
      list.addElement(keys.next());
    }
    // add the reports stored in the HD cache as {@link CacheEntry}s
    CacheEntry[] cacheEntries = loadIndexEntries(null);
    for (int i = 0; i < cacheEntries.length; i++) {
      CacheEntry ce = cacheEntries[i];
      ReportCacheKey key = ce.getKey();
      boolean contains = false;
      for (int j = 0; j < list.size(); j++) {
        CacheEntry ce1 = getEntry((ReportCacheKey)list.getObjectAt(j));
        // For keys present both in memory and in an index, the index entry replaces the memory
        // entry when its time is not older.
        if (list.elementAt(j).equals(cacheEntries[i].getKey())) {
          contains = true;
          if (ce.getTime() >= ce1.getTime()) {
            putEntry(key, ce);
          }
          break;
        }
      }
      if (!contains) {
        list.addElement(key);
      }
    }
    int size = list.size();
    ReportCacheKey[] kys = new ReportCacheKey[size];
    for (int j = 0; j < size; j++) {
      kys[j] = (ReportCacheKey)list.elementAt(j);
    }
    return kys;
  }

  /**
   * Loads the information of the index files of the cache report directory and creates
   * {@link CacheEntry}s of them. If memberReport is not null, only the entries of this report are
   * returned.
   */
  private CacheEntry[] loadIndexEntries(String memberReport) {
    Vector<String> vIndexFiles = listIndexFiles();
    ObjectList entries = new ObjectList();
    for (int i = 0; i < vIndexFiles.size(); i++) {
      try {
        String indexFile = vIndexFiles.get(i).toString();
        String cacheDirectory = new File(indexFile).getParent();
        String sharedLockFiles = cacheDirectory + '/' + sharedLockFileName;
        lockFile(sharedLockFiles);
        try {
          synchronized(internLock(indexFile)){
            @SuppressWarnings("resource") RandomAccessFile in = new RandomAccessFile(indexFile, "r");
            try {
              while (in.getFilePointer() < in.length()) {
                IndexEntry index = readIndexEntry(in);
                if (memberReport == null || memberReport.equalsIgnoreCase(index.reportName)) {
                  ReportCacheKey key = new ReportCacheKey(index.reportName, index.parameter, index.format, index.cacheKeyHash);
                  // An entry already in memory wins over the index record and is returned
                  // unchanged.
                  CacheEntry entry = findEntry(key);
                  if (entry == null) {
                    entry = new CacheEntry(key);
                    entry.id = index.id;
                    // A stored stale flag is kept only while its time lies in the future, so stale
                    // marks left by a crashed process expire.
                    entry.stale = index.stale && currentTime() < index.time;
                    entry.setState(index.state);
                    entry.pageTotal = index.pageTotal;
                    entry.fileCount = index.fileCount;
                    entry.loaded = true;
                    entry.pageCount = index.pageCount;
                    entry.schedule = index.schedule;
                    entry.setTime(index.time);
                    // Schedule value 2 marks scheduled entries; they get a fresh key so they do
                    // not collide with unscheduled requests for the same report.
                    if(entry.schedule==2){ // scheduled entries get a new key
                      key = key.create(true);
                      entry.setKey(key);
                    }
                    putEntry(key, entry);
                  }
                  entries.addElement(entry);
                }
              }
            } catch (Throwable e) {
              in.close();
              // the corrupt index file can not be used anymore.
              deleteCorruptIndex( indexFile );
              BaseUtils.error(e);
            } finally {
              in.close();
            }
          }
        } finally {
          unlockFile(sharedLockFiles);
        }
      } catch (Throwable e) {
        if (BaseUtils.isDebug()) {
          BaseUtils.debug("Error in HDCache.getIndexFileInformation()");
        }
        BaseUtils.printStackTrace(e);
      }
    }
    CacheEntry[] indexEntries = new CacheEntry[entries.size()];
    for (int i = 0; i < indexEntries.length; i++) {
      indexEntries[i] = (CacheEntry)entries.elementAt(i);
    }
    return indexEntries;
  }

  private static void deleteCorruptIndex( String indexFileName ) {
    File f = new File( indexFileName );
    boolean ok = f.delete();
    BaseUtils.error( "Corrupt index file " + indexFileName + " delete:" + ok );
    File parentDir = f.getParentFile();
    // Every file in the folder of the corrupt index is removed, since pages cannot be found again
    // without the index.
    File[] otherFiles = f.getParentFile().listFiles();
    for(File otherFile: otherFiles) {
      otherFile.delete();
    }
    parentDir.delete();
  }

  /**
   * Deletes the entries of a report from all index files, except stale and scheduled ones.
   */
  @Override
void deleteReport(String aReport) {
    if (BaseUtils.isDebug()) {
      BaseUtils.debug("[HDCache]Enter deleteReportFromStore Report: " + aReport);
    }

    // get all index files
    Vector<String> vIndexFiles = listIndexFiles();
    for (int i = 0; i < vIndexFiles.size(); i++) {
      removeReportFromIndex(vIndexFiles.get(i).toString(), aReport);
    }

  }
  private void removeReportFromIndex(String indexFile, String aReport){
    if (BaseUtils.isDebug()) {
      BaseUtils.debug("[HDCache]Enter deleteReportFromStore indexFile: " + indexFile + "\n");
    }
    String cacheFolder = new File(indexFile).getParent();
    String sharedLockFile = cacheFolder + '/' + sharedLockFileName;
    lockFile(sharedLockFile);
    try {
      synchronized(internLock(indexFile)){
        try {
          @SuppressWarnings("resource") RandomAccessFile inn = new RandomAccessFile(new File(indexFile), "r");
          // An empty index file and its folder are removed; inn is set to null so the loop below
          // is skipped.
          if (inn.length() == 0) { // the indexFile is empty and can be deleted.
            inn.close();
            inn = null;
            new File(indexFile).delete();
            new File(indexFile).getParentFile().delete();
          }
          while (inn != null && inn.getFilePointer() < inn.length()) { // the indexFile is not empty
            IndexEntry index = readIndexEntry(inn);
            // Dont delete stale or scheduled reports
            if (!index.stale && index.schedule != 2 && aReport.equalsIgnoreCase(index.reportName)) {
              long flcont = inn.getFilePointer();
              // The bytes before the matching record are the current position minus the record
              // length just read.
              byte[] bEnd = new byte[(int)flcont - index.recordLength];
              byte[] bRestIndex = new byte[(int)(inn.length() - flcont)];
              inn.seek(0);
              inn.read(bEnd, 0, bEnd.length);
              inn.skipBytes(index.recordLength);
              inn.read(bRestIndex, 0, bRestIndex.length);
              inn.close();
              File f = new File(indexFile);
              boolean deleted = f.delete();
              if (!deleted && BaseUtils.isDebug()) {
                BaseUtils.debug("[HDCache] deleting indexfile failed. ");
              }

              boolean bRest = (bEnd != null && bEnd.length > 0) || (bRestIndex != null && bRestIndex.length > 0);
              if (bRest) {
                f = new File(indexFile);
                FileOutputStream lida = new FileOutputStream(f);
                lida.write(bEnd);
                lida.write(bRestIndex);
                lida.flush();
                lida.close();
              }
              // delete all page files of the entry
              File fd = new File(cacheFolder);
              String[] liste = fd.list();
              for (int k = 0; k < liste.length; k++) {
                if (liste[k].startsWith("cache" + index.id + "_")) {
                  if (!new File(f.getParent() + "/" + liste[k]).delete()) {
                    if (BaseUtils.isDebug()) {
                      BaseUtils.debug("[HDCache] deleting failed: " + cacheFolder + "/" + liste[k]
                          + "\n File not yet written to srore.");
                    }
                  }
                }
              }
              if (fd.list().length == 0 && fd.delete()) {
                if (BaseUtils.isDebug()) {
                  BaseUtils.debug("[HDCache] delete directory: " + cacheFolder);
                } else if (BaseUtils.isDebug()) {
                  BaseUtils.debug("[HDCache] delete directory failed: " + cacheFolder);
                }
              }
              // The rewritten file is reopened from the start, so scanning restarts and every
              // remaining matching record is removed in turn.
              inn = new RandomAccessFile(new File(indexFile), "r");
            }
          }
          if (inn != null) {
            inn.close();
          }
        } catch (Exception ew) {
          if (BaseUtils.isDebug()) {
            BaseUtils.debug("[HDCache]Error in HDCache.deleteReportFromStore() IndexFile exists : "
                + new File(indexFile).exists() + "  -  " + indexFile);
          }
          BaseUtils.printStackTrace(ew);
        }
      }
    } finally {
      unlockFile(sharedLockFile);
    }
  }

  /**
   * Generate the cache directory for an entry.
   * @param key the key of the entry
   * @return the cache directory
   */
  String getCacheDirectory(ReportCacheKey key) {
    StringBuffer buffer = null;
    switch (CacheConfig.getSubDirectoryType()) {
      case 0: { // hash of the report name
        // Type 0 groups all entries of a report in one folder named by the hex hash of the report
        // name.
        buffer = new StringBuffer(cacheRoot.length() + 1 + 8);
        buffer.append(cacheRoot).append('/').append(Integer.toHexString(key.getReport().hashCode()));
        return buffer.toString();
      }
      case 1: { // hash of report name, format and parameters
        buffer = new StringBuffer(cacheRoot.length() + 1 + 8);
        buffer.append(cacheRoot).append('/').append(
          Integer.toHexString((key.getReport() + key.getFormat() + key.getParameter()).hashCode()));
        return buffer.toString();
      }
      case 2: {

        // each "&" of the parameters starts a subdirectory
        buffer = new StringBuffer(cacheRoot.length() + 1 + 8 + 1 + key.getParameter().length());
        buffer.append(cacheRoot).append('/').append(Integer.toHexString(key.getReport().hashCode())).append('/').append(key.getFormat()).append(key.getParameter().replace('&', '/'));
        String path = buffer.toString();
        String reportFolder = cacheRoot + '/' + Integer.toHexString(key.getReport().hashCode());
        // Paths over 230 characters, or those whose parameters resolve outside the report folder,
        // fall back to the type 1 layout.
        if (path.length() > 230 || !isInsideFolder(reportFolder, path)) {
          buffer = new StringBuffer(cacheRoot.length() + 1 + 8);
          buffer.append(cacheRoot).append('/').append(
            Integer.toHexString((key.getReport() + key.getFormat() + key.getParameter()).hashCode()));
          return buffer.toString();
        } else {
          return path;
        }
      }
    }
    // Unknown subdirectory types use the type 0 layout.
    buffer = new StringBuffer(cacheRoot.length() + 1 + 8);
    buffer.append(cacheRoot).append('/').append(Integer.toHexString(key.getReport().hashCode()));
    return buffer.toString();
  }

  /**
   * Checks whether a path resolves to a location inside the given folder.
   * @param folder the base folder
   * @param path the path to check
   * @return true if the path is the folder or lies below it
   */
  private static boolean isInsideFolder(String folder, String path) {
    try {
      String base = new File(folder).getCanonicalPath();
      String target = new File(path).getCanonicalPath();
      // The separator is appended before the prefix check so a sibling like "abc2" does not count
      // as inside "abc".
      return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Find the index entry for a key.
   * @param key the key of the entry
   * @return the index entry or null
   */
  IndexEntry findIndexEntry(ReportCacheKey key) {
    // Returns the first record whose name, format, parameter and schedule match the key, or null
    // if the index is missing or unreadable.
    String indexFileName = getCacheDirectory(key) + '/' + HDCache.indexFileName;
    String sharedLockFiles = getCacheDirectory(key) + '/' + sharedLockFileName;
    IndexEntry ce = null;
    if (!new File(indexFileName).exists()) {
      ce = null;
    } else {

      lockFile(sharedLockFiles);
      try {
        synchronized(internLock(indexFileName)) {
          @SuppressWarnings("resource") RandomAccessFile in = new RandomAccessFile(indexFileName, "r");
          while (in.getFilePointer() < in.length()) {
            ce = readIndexEntry(in);
            if (key.matchesStatus(ce.reportName, ce.format, ce.parameter, ce.schedule)) {

              in.close();
              return ce;
            }
          }
          in.close();
          return null;
        }
      } catch (Throwable e) {
        if (BaseUtils.isDebug()) {
          BaseUtils.debug("[HDCache] Error in HDCache.getIndexFileInformation()");
        }
        BaseUtils.printStackTrace(e);
        return null;
      } finally {
        unlockFile(sharedLockFiles);
      }
    }
    return ce;
  }

  /**
   * Read an index entry from a file.
   * @param in the file to read from
   * @return the entry read
   * @throws IOException if an I/O error occurs.
   */
  static IndexEntry readIndexEntry(RandomAccessFile in) throws IOException {
    IndexEntry entry = new IndexEntry();
    entry.recordLength = in.readInt();
    entry.id = in.readInt();
    entry.time = in.readLong();
    entry.stale = in.readBoolean();
    entry.state = in.readInt();
    entry.pageTotal = in.readInt();
    entry.fileCount = in.readInt();
    entry.pageCount = in.readInt();
    entry.cacheKeyHash = in.readLong();
    entry.schedule = in.readInt();

    // The index record layout is: int record length, int id, long time, boolean stale, int state,
    // int pageTotal, int fileCount, int pageCount, long cache key hash, int schedule, then three
    // length-prefixed byte strings for format, report name and parameter. The record length counts
    // from the start of the record, so readers skip length - 8 bytes after reading length and id.
    byte[] buffer = new byte[in.readInt()];
    in.read(buffer);
    entry.format = CacheManager.decodeString(buffer);

    buffer = new byte[in.readInt()];
    in.read(buffer);
    entry.reportName = CacheManager.decodeString(buffer);

    buffer = new byte[in.readInt()];
    in.read(buffer);
    entry.parameter = CacheManager.decodeString(buffer);

    return entry;
  }

  static class IndexEntry {
    boolean stale;
    int id;
    int pageCount;
    int pageTotal;
    int fileCount;
    int state;
    int recordLength;
    int schedule;
    long cacheKeyHash;
    long time;
    String reportName;
    String format;
    String parameter;
  }

  /**
   * Delete an cache entry.
   * @param entry the entry to delete
   * @param all delete the entry even when it is stale.
   */
  @Override
  @SuppressWarnings("resource")
void removeEntry(CacheEntry entry, boolean all) {
    try {
      if (BaseUtils.isDebug()) {
        BaseUtils.debug("[HDCache] Enter deleteReport");
      }
      // A stale entry with all unset is retried every 300 ms until it is no longer stale or the
      // thread is interrupted.
      do {
        if (all || !entry.stale) {
          if (!all) {
            Engine engine = entry.getEngine();
            if (engine != null) {
              // Try to stop the thread that generates the report
              engine.stop("HDCache.deleteReport");
              try {
                Thread.sleep(1000);
              } catch (InterruptedException ex) {
                // ignored
              }
            }
          }
          ReportCacheKey key = entry.getKey();
          synchronized (deleteLock) {
            // Deletion waits while other threads have registered in deleteWaiters; the count is
            // re-checked every second.
            while (deleteWaiters > 0) {
              deleteLock.wait(1000);
            }
            lockEntry(key);
            try {
              int id = entry.id;
              synchronized (internLock(entry.getKey())) {
                RandomAccessFile inn = new RandomAccessFile(getIndexFile(key), "rw");
                String cacheFolder = getCacheDirectory(key);
                while (inn.getFilePointer() < inn.length()) {
                  int start = (int)inn.getFilePointer();
                  int length = inn.readInt();
                  int idIndex = inn.readInt(); // id
                  // Records of other ids are skipped; only the first record with this id is
                  // removed.
                  if (idIndex != id) {
                    inn.skipBytes(length - 8); // skip the rest of the record
                  } else {
                    inn.readLong(); // timestamp
                    boolean stale = inn.readBoolean();
                    // The stale flag is re-read from disk because another process may have set it
                    // after the in-memory entry was loaded.
                    if (all || !stale) {
                      // The index is rebuilt as the bytes before the record plus the bytes after
                      // it. For a 300-byte file with the record at offset 100 and length 80, 100
                      // and 120 bytes are kept.
                      byte[] bTemp = new byte[start];
                      byte[] bRestIndex = new byte[(int)inn.length() - start - length];
                      inn.seek(0);
                      inn.read(bTemp, 0, bTemp.length);
                      inn.skipBytes(length);
                      inn.read(bRestIndex, 0, bRestIndex.length);
                      inn.close();
                      inn = null;
                      if (!getIndexFile(key).delete() && BaseUtils.isDebug()) {
                        BaseUtils.debug("[HDCache] deleting index file failed.");
                      }
                      if (BaseUtils.isDebug()) {
                        BaseUtils.debug("[HDCache] delete IndexFile");
                      }
                      // If no other record remains, the index file stays deleted instead of being
                      // written empty.
                      boolean bRest = (bTemp.length > 0 || bRestIndex.length > 0);
                      if (bRest) {
                        File f = getIndexFile(key);
                        FileOutputStream lida = new FileOutputStream(f);
                        lida.write(bTemp);
                        lida.write(bRestIndex);
                        lida.flush();
                        lida.close();
                      }
                      String[] liste = new File(cacheFolder).list();
                      for (int k = 0; k < liste.length; k++) {
                        // Page files are matched by starting with "cache", the id and an underscore.
                        if (liste[k].startsWith("cache" + idIndex + "_")) {
                          if (!new File(cacheFolder + "/" + liste[k]).delete()) {
                            if (BaseUtils.isDebug()) {
                              BaseUtils.debug("[HDCache] delete failed: " + cacheFolder + "/" + liste[k]
                                  + "\n File maybee not written in store.");
                            } else if (BaseUtils.isDebug()) {
                              BaseUtils.debug("[HDCache] deleted: " + cacheFolder + "/" + liste[k]);
                            }
                          }
                        }
                      }
                      File fd = new File(cacheFolder);
                      // The cache folder is removed only when nothing is left in it.
                      if (fd.list().length == 0 && fd.delete()) {
                        if (BaseUtils.isDebug()) {
                          BaseUtils.debug("[HDCache] delete directory " + cacheFolder);
                        } else if (BaseUtils.isDebug()) {
                          BaseUtils.debug("[HDCache] delete directory failed " + cacheFolder);
                        }
                      }
                      break;
                    }
                    // a stale entry is only deleted if all is set
                    inn.close();
                    return;
                  }
                }
                if (inn != null) {
                  inn.close();
                }
              }
              // With all set, the entry stays in memory and only the key is removed from the
              // manager.
              if (!all) {
                dropEntry(key);
              }
              CacheManager.cacheManager.removeKey(key);
              // we cancel writers that writes the entry that will be deleted
              for (int i = 0; i < CacheManager.writers.size(); i++) {
                CacheWriter.QueuedWrite queued = CacheManager.writers.get(i).getQueuedItem();
                if (queued != null && queued.getEntry() == entry) {
                  queued.cancel();
                }
              }
            } finally {
              unlockEntry(key);
            }
            return;
          }
        }
        try {
          if (BaseUtils.isDebug()) {
            BaseUtils.debug("[HDCache] wait for unlock in delete");
          }
          Thread.sleep(300);
        } catch (InterruptedException e) {
          return;
        }
      } while (true);
    } catch (Exception e) {
      if (BaseUtils.isDebug()) {
        BaseUtils.debug("[HDCache] Error in HDCache.deleteReport()");
      }
      BaseUtils.printStackTrace(e);
    }
  }

  /**
   * If mark is true the shared lock file in the cache directory of the key is created so in-use-files
   * cannot be deleted by another process, otherwise it is deleted.
   */
  private void setLock(ReportCacheKey key, boolean mark) {
    applyFileLock(getCacheDirectory(key) + '/' + sharedLockFileName, mark);
  }

  /**
   * If mark is true the given lock file is created, waiting while it exists. Otherwise it will be
   * deleted. Does nothing if shared locking is disabled.
   */
  private static void applyFileLock(String fileName, boolean mark) {
    // With shared locking disabled, lock files are never created or removed and only the
    // in-process monitors apply.
    if (!CacheConfig.isSharedLock()) {
      return;
    }
    // Unlocking retries the delete every 100 ms while the file exists; on interrupt the file is left
    // for deletion at exit and the interrupt flag is cleared.
    if (mark == false) {
      File f = new File(fileName);
      while (!f.delete() && f.exists()) {
        if (BaseUtils.isDebug()) {
          BaseUtils.debug("[HDCache] cannot delete Lockfile exists:" + new File(fileName).exists());
        }
        try {
          Thread.sleep(100);
        } catch (InterruptedException e) {
          if (BaseUtils.isDebug()) {
            BaseUtils.debug("[HDCache]got an interrupt sharedUnlock");
          }
          f.deleteOnExit();
          Thread.interrupted(); // reset the interrupted flag of the current thread
          return;
        }
      }
    } else {
      // Locking waits in 100 ms steps while the file exists and then claims it with createNewFile,
      // which fails if another process created it first, so the loop retries. An interrupt ends
      // the wait without holding the lock.
      while (true) {
        if (new File(fileName).exists()) {
          if (BaseUtils.isDebug()) {
            BaseUtils.debug("[HDCache] " + fileName + " exists");
          }
          try {
            Thread.sleep(100);
          } catch (InterruptedException e) {
            if (BaseUtils.isDebug()) {
              BaseUtils.debug("[HDCache] got an interrupt sharedLock");
            }
            Thread.interrupted(); // reset the interrupted flag of the current thread
            return;
          }
        } else {
          try {
            if (new File(fileName).createNewFile()) {
              break;
            }
          } catch (IOException ew) {
            File parentDir = new File(fileName).getParentFile();
            if (parentDir == null || (!parentDir.mkdirs() && !parentDir.isDirectory())) {
              BaseUtils.printStackTrace(ew);
              return;
            }
          }
        }
      }
    }
  }

  /**
   * Writes the timestamp of a finished, unlocked entry into its index file.
   * @param key the report cache key
   */
  @Override
final void markAccessed(ReportCacheKey key) {
    CacheEntry entry = getEntry(key);
    if (entry != null) {
      if(entry.isFinished()) {
        // Only finished, unlocked entries get a new timestamp, so entries still being written keep
        // their state.
        if (entry.locked == false) {
          updateTimestamp( key, entry );
        }
      }
    }
  }

  /**
   * Write a new timestamp into the index.idx of the cache data folder.
   * The timestamp will be taken from entry.getTimeStamp.
   */
  private void updateTimestamp( ReportCacheKey key, CacheEntry entry ) {
    long timeStamp = entry.getTimeStamp();
    // The entry lock is always released in the finally block, even when the index file does not
    // exist.
    try {
      lockEntry(key);
      synchronized(internLock(key)) {
        File indexFile = getIndexFile(key);
        if (indexFile.exists()) {
          @SuppressWarnings("resource") RandomAccessFile out = new RandomAccessFile(indexFile, "rw");
          while (out.getFilePointer() < out.length()) {
            int recordLength = out.readInt();
            int id = out.readInt();
            // The timestamp follows the id directly, so it is overwritten in place once the
            // matching record is found.
            if (id == entry.id) {
              out.writeLong(timeStamp);
              break;
            } else {
              out.skipBytes(recordLength - 8);
            }
          }
          out.close();
        }
      }
    } catch (Exception e) {
      if (BaseUtils.isDebug()) {
        BaseUtils.debug("[HDCache] Error in HDCache.setReportTime()");
      }
      BaseUtils.printStackTrace(e);
    } finally {
      unlockEntry(key);
    }
  }

  /**
   * Remove expired cache entries.
   * @param checkPages the files are checked for consistency.
   * @return all entries of the store
   */
  CacheEntry[] cleanExpiredEntries(boolean checkPages) {
    // remove all the entries that are out of date
    CacheEntry[] entries = loadIndexEntries(null);
    for (int i = 0; i < entries.length; i++) {
      CacheEntry entry = entries[i];
      // Expired entries are deleted only when schedule is 0; when checkPages is set without shared
      // locking, unfinished entries are deleted as leftovers.
      boolean toDelete = (entry.isExpired(CacheConfig.getTimeout()) && entry.schedule != 2);
      boolean sharedLock = CacheConfig.isSharedLock();
      toDelete = (toDelete && entry.schedule == 0) || (checkPages && !sharedLock && !entry.isFinished());
      if (!toDelete && checkPages && entry.isFinished()) {
        File cacheDir = new File(getCacheDirectory(entry.getKey()));
        // A finished entry needs pageTotal + fileCount files plus one more with its prefix,
        // otherwise it counts as incomplete.
        toDelete = !hasAllPages(entry.id, entry.pageTotal + entry.fileCount, cacheDir);
      }
      if (toDelete) {
        // Stale flags are cleared first because removeEntry without all skips stale entries.
        if (entry.stale && !sharedLock) {
          applyLockState(entry, false);
        }
        removeEntry(entry, false);
      }

    }
    return entries;
  }

  /**
   * get a Vector with all index files of the cache
   */
  Vector<String> listIndexFiles() {
    Vector<String> allFiles = new Vector<String>();
    // Types 0 and 1 store index files exactly one level below the root; type 2 nests them, so they
    // are searched recursively.
    if (CacheConfig.getSubDirectoryType() == 0
        || CacheConfig.getSubDirectoryType() == 1) { // the directory structure is cacheRoot/directoryname/index.idx
      File f = new File(cacheRoot);
      if (!f.exists()) { // there is no root dir
        return allFiles;
      }
      for (int i = 0; i < f.list().length; i++) {
        // the HDCache layout is cacheRoot/directoryname/index.idx
        String intPathIndex = cacheRoot.concat("/").concat(f.list()[i]).concat("/").concat(HDCache.indexFileName);
        if (new File(intPathIndex).exists()) {
          allFiles.add(intPathIndex);
        }
      }
    } else { // the directory structure is nested, so the index files are searched recursively
      File f = new File(cacheRoot);
      if (f.exists()) {
        collectIndexFiles(allFiles, f);
      }
    }
    return allFiles;
  }

  /**
   * Returns the index file of an cache element.
   */
  final File getIndexFile(ReportCacheKey key) {
    File f = new File(getCacheDirectory(key) + '/' + HDCache.indexFileName);
    // The parent folder is created so callers can open the index for writing.
    f.getParentFile().mkdirs();
    return f;
  }

  /**
   * recursive read of all index files for HDCache
   */
  private static void collectIndexFiles(Vector<String> vIndexFiles, File directory) {
    if (new File(directory.getAbsolutePath() + '/' + HDCache.indexFileName).exists()) {
      vIndexFiles.add(directory.getAbsolutePath() + '/' + HDCache.indexFileName);
    }
    String[] files = directory.list();
    for (int i = 0; i < files.length; i++) {
      File newdir = new File(directory.getAbsolutePath() + '/' + files[i]);
      if (newdir.isDirectory()) {
        collectIndexFiles(vIndexFiles, newdir);
      }
    }
  }

  /**
   * Checks whether all pages of a cache entry exist.
   */
  private boolean hasAllPages(int id, int pageCount, File cacheDir) {
    int count = 0;
    String prefix = "cache" + id + "_";
    String[] files = cacheDir.list();
    if (files != null) {
      for (int j = 0; j < files.length; j++) {
        if (files[j].startsWith(prefix)) {
          count++;
        }
      }
    }
    // The extra file is counted on top of pageCount. For pageCount 5, six matching files are
    // required.
    if (count == pageCount + 1) {
      return true;
    }
    if (BaseUtils.isDebug()) {
      BaseUtils.debug("[HDCache_Info] Init: page count for id " + id + " should be " + pageCount
          + " but is " + count + " with saved pages at " + cacheDir.getAbsolutePath()
          + " is not correct. deleting cache entry");
    }
    return false;
  }

  /** Check the version of the store */
  private void checkStoreVersion() throws Exception {
    File versionFile = new File(cacheRoot + "/" + propertiesFileName);
    if (!versionFile.exists()) {
      writeVersionProperties(versionFile);
    } else {
      Properties p = new Properties();
      FileInputStream in = new FileInputStream(versionFile);
      p.load(in);
      in.close();
      String storeVersion = (String)p.getProperty(CACHE_VERSION_KEY);
      boolean cleaning = false;
      // A store written by another engine version is wiped and marked with the current version.
      if (storeVersion == null || !storeVersion.equalsIgnoreCase(Engine.getVersion())) {
        if (BaseUtils.isDebug()) {
          BaseUtils.debug("[HDCache] reports in store were created with an other CC version then the current." 
              + " start cleaning store ... ");
        }
        deleteRecursively(new File(cacheRoot));
        if (BaseUtils.isDebug()) {
          BaseUtils.debug("[HDCache] store cleaned. ");
        }
        cleaning = true;
        writeVersionProperties(versionFile);
      }
      // The subdirectory type is checked only if the store was not just wiped; a missing or
      // different type also wipes the store, because paths are derived from it.
      if( !cleaning ) {
        storeVersion = p.getProperty("cache.hd.sub_directory");
        if (storeVersion == null || storeVersion.equals(String.valueOf(CacheConfig.getSubDirectoryType()))==false ) {
          if (BaseUtils.isDebug()) {
            BaseUtils.debug("[HDCache] existing reports in store were created with an other subdirectory type then the current." 
                + " start cleaning store ... ");
          }
          deleteRecursively(new File(cacheRoot));
          if (BaseUtils.isDebug()) {
            BaseUtils.debug("[HDCache] store cleaned. ");
          }
          cleaning = true;
          writeVersionProperties(versionFile);
        }
      }
    }
  }

  /** Writes the version and the subdirectory type of the store. */
  private void writeVersionProperties(File versionFile) throws IOException {
    versionFile.getParentFile().mkdirs();
    versionFile.createNewFile();
    FileOutputStream out = new FileOutputStream(versionFile);
    Properties p = new Properties();
    p.put(CACHE_VERSION_KEY, Engine.getVersion());
    p.put("cache.hd.sub_directory", String.valueOf(CacheConfig.getSubDirectoryType()));
    p.store(out, "dearUser if manipulating version property all stored reports will be deleted");
    out.flush();
    out.close();
  }

  /** Returns the lock object of the index file of an entry. */
  Object internLock(ReportCacheKey key) {
    // The lock is keyed by the index file path, so entries sharing a cache directory share one
    // monitor.
    return internLock(getCacheDirectory(key) + '/' + indexFileName);
  }

  /**
   * Create or search a lock Object. Equal file names always get the same lock object.
   */
  static Object internLock(String name) {
    // Equal names must map to one monitor, so the first string registered for a name is returned
    // and later equal strings are discarded. The registry only grows.
    synchronized(lockRegistry){
      for ( int i = 0; i < lockRegistry.size(); i++ ) {
        if(lockRegistry.elementAt(i).equals(name)){
          return lockRegistry.elementAt(i);
        }
      }
      lockRegistry.addElement( name );
      return name;
    }
  }
  private static ObjectList lockRegistry = new ObjectList();

  /**
   * Delete all files in a directory and in subdirectories.
   */
  private void deleteRecursively(final File directory) {
    if (!directory.isDirectory()) {
      return;
    }
    // Only contents are deleted; the root folder itself remains so the version file can be
    // rewritten in it.
    String[] files = directory.list();
    for (int i = 0; files != null && i < files.length; i++) {
      File f = new File(directory + "/" + files[i]);
      deleteRecursively(f);
      if (!f.delete()) {
        if (BaseUtils.isDebug()) {
          BaseUtils.debug("[HDCache]" + "VersionChecker" + " delete " + directory + " failed");
        }
      }
    }
  }

  @Override
public void setSchedule(ReportCacheKey key, boolean isSchedule) throws ReportException {
    if (!exists(key)) {
      throw new ReportException("[HDCache] The report can not be found in the Cache. report: "
          + key.getReport(), 2010);
    }
    CacheEntry entry = getEntry(key);
    // Schedule 2 marks a scheduled entry, 0 an unscheduled one; the change is passed to the writer
    // when it is an HdWriter.
    entry.schedule = (isSchedule) ? 2 : 0;
    if( writer instanceof HdWriter ) {
      ((HdWriter)writer).syncEntry( entry );
    }
  }

  @Override
  void removeEntry(CacheEntry entry) {
    removeEntry( entry, false );

  }

  @Override
  boolean isValid() {
    return valid;
  }

  @Override
  public void resetCacheTimeout(ReportCacheKey key) {
    CacheEntry info = getEntry(key);
    if(info!=null)
      updateTimestamp( key, info );
  }

}
