/*
 * Keeps generated reports in a directory tree on disk, one directory per cache key. Each directory
 * holds a binary index.idx of records, files named cache<id>_ for each record, and a lock file.
 * Other processes are kept out by creating and deleting that lock file; other threads are kept out
 * by synchronizing on a pooled string of the index path. Every index access takes the lock file
 * first, then the monitor. initialize wipes the store when cache.properties records another engine
 * version or sub-directory mode, drops expired or incomplete entries, clears lock flags and starts
 * the timeout sweeper.
 */
package com.inet.report.cache;

import com.inet.lib.list.ObjectList;
import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.EngineReportExceptionFactory;
import com.inet.report.PropertiesChecker;
import com.inet.report.ReportException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

/**
 * Per-key state lives in the inherited entry map (getEntry, putEntry, removeEntry); this class
 * mirrors it onto disk and reconciles the two in loadEntries and getReports.
 */
class HDCache extends AbstractReportCache {
    /**
     * Static, so deleteReport calls of every HDCache instance are serialized on this one monitor.
     */
    static final Object deleteMonitor = new Object();
    /**
     * Read under deleteMonitor by deleteReport, which waits in one-second steps while it is above
     * zero.
     */
    static int pendingDeletes = 0;
    /**
     * Set to false by the constructor when initialize throws, and reported through isEnabled.
     */
    private boolean enabled = true;
    /**
     * Pool of index-path strings used as monitors by internLock; it grows by one string per
     * distinct path seen.
     */
    private static ObjectList lockPool = new ObjectList();
    /**
     * Set from CacheConfig in initialize; every cache directory, lock file and cache.properties
     * path is built from it.
     */
    private String rootDir;

    /**
     * A failure in initialize, such as a root directory that cannot be created, leaves the object
     * usable but disabled instead of propagating the exception.
     */
    HDCache() {
        try {
            initialize();
        } catch (ReportException e) {
            enabled = false;
            BaseUtils.printStackTrace(e);
        }
    }

    /**
     * Maps a key to its directory according to CacheConfig.getHdSubDirectory(). Mode 0 uses the
     * hex hashCode of the report name, mode 1 the hex hashCode of report+format+parameter, and
     * mode 2 a nested path under the report hash. With root /c and a report whose hashCode is 255,
     * mode 0 gives /c/ff. The result must stay stable for a key, because index, lock and page
     * files are all found through it.
     */
    String getCacheDirectory(ReportCacheKey key) {
        StringBuffer stringBuffer = null;
        switch (CacheConfig.getHdSubDirectory()) {
            case 0:
                // Capacity 8 covers the longest hex form of an int, such as ffffffff for -1.
                StringBuffer buffer = new StringBuffer(this.rootDir.length() + 1 + 8);
                buffer.append(this.rootDir).append('/').append(Integer.toHexString(key.getReport().hashCode()));
                return buffer.toString();
            case 1:
                StringBuffer buffer2 = new StringBuffer(this.rootDir.length() + 1 + 8);
                // Report, format and parameter are hashed as one string, so keys differing only in
                // format or parameter usually get separate directories, though hashes can collide.
                buffer2.append(this.rootDir).append('/').append(Integer.toHexString((key.getReport() + key.getFormat() + key.getParameter()).hashCode()));
                return buffer2.toString();
            case 2:
                StringBuffer sb1 = new StringBuffer(this.rootDir.length() + 1 + 8 + 1 + key.getParameter().length());
                // Mode 2 appends the format and then the parameter string, with each & turned into
                // a path separator: format pdf and parameter a=1&b=2 under /c/ff give
                // /c/ff/pdfa=1/b=2.
                sb1.append(this.rootDir).append('/').append(Integer.toHexString(key.getReport().hashCode())).append('/').append(key.getFormat()).append(key.getParameter().replace('&', '/'));
                String str = sb1.toString();
                // The nested path is kept only when it is at most 230 characters and, after
                // normalization, still lies below the report-hash directory; a parameter such as
                // x&../../y normalizes to /c/y and fails the second test.
                if (str.length() <= 230 && isInsideDirectory(str, this.rootDir + '/' + Integer.toHexString(key.getReport().hashCode()))) {
                    return str;
                }
                // The fallback is the mode 1 layout, so long or escaping mode 2 paths get a flat
                // hashed directory instead.
                StringBuffer sb2 = new StringBuffer(this.rootDir.length() + 1 + 8);
                sb2.append(this.rootDir).append('/').append(Integer.toHexString((key.getReport() + key.getFormat() + key.getParameter()).hashCode()));
                return sb2.toString();
            default:
                // Unknown mode values use the mode 0 layout, while findIndexFiles walks the whole
                // tree for them.
                StringBuffer buffer3 = new StringBuffer(this.rootDir.length() + 1 + 8);
                buffer3.append(this.rootDir).append('/').append(Integer.toHexString(key.getReport().hashCode()));
                return buffer3.toString();
        }
    }

    /**
     * Compares absolute, normalized paths element by element with Path.startsWith, so /c/ff2 is
     * not inside /c/ff; a path string that toPath rejects yields false.
     */
    private static boolean isInsideDirectory(String path, String baseDir) {
        try {
            Path base = new File(baseDir).getAbsoluteFile().toPath().normalize();
            return new File(path).getAbsoluteFile().toPath().normalize().startsWith(base);
        } catch (RuntimeException e) {
            return false;
        }
    }

    // Reads one record of an index file, starting at the current position.
    static IndexFileInformation readIndexEntry(RandomAccessFile raf) throws IOException {
        // Record layout in order: total record length, id, last access time, locked flag, status,
        // page count, extra file count, revision, create time, state, then parameter, report and
        // format, each as an int byte count followed by the bytes. The length counts the two
        // leading ints, which is why other scanners skip length - 8 after reading them; the locked
        // flag sits at byte 16 of a record.
        IndexFileInformation info = new IndexFileInformation();
        info.length = raf.readInt();
        info.id = raf.readInt();
        info.lastAccess = raf.readLong();
        info.locked = raf.readBoolean();
        info.status = raf.readInt();
        info.pageCount = raf.readInt();
        info.extraFileCount = raf.readInt();
        info.revision = raf.readInt();
        info.createTime = raf.readLong();
        info.state = raf.readInt();
        // Each string has its own length prefix; afterwards the file pointer rests on the next
        // record, so callers loop until it reaches the file length.
        byte[] b = new byte[raf.readInt()];
        raf.read(b);
        info.parameter = CacheWriter2.bytesToString(b);
        byte[] b2 = new byte[raf.readInt()];
        raf.read(b2);
        info.report = CacheWriter2.bytesToString(b2);
        byte[] b3 = new byte[raf.readInt()];
        raf.read(b3);
        info.format = CacheWriter2.bytesToString(b3);
        return info;
    }

    /**
     * Scans every index file on disk and deletes the entries that qualify. All loaded entries are
     * returned, deleted ones included, so initialize can still clear their lock flags.
     */
    CacheEntry[] cleanupExpiredEntries(boolean isInitialization) {
        CacheEntry[] entries = loadEntries(null);
        for (int i = 0; i < entries.length; i++) {
            CacheEntry entry = entries[i];
            // Entries with state 2 never count as expired here.
            boolean expired = entry.isExpired((long) CacheConfig.getEngineCacheTimeout()) && entry.state != 2;
            boolean cacheEnabled = CacheConfig.isEnabled();
            // Since && binds tighter than ||, an entry is deleted when it is expired with state 0,
            // or when this is initialization, caching is disabled and the state is not 2.
            boolean deleteEntry = expired && entry.state == 0 || isInitialization && !cacheEnabled && entry.getState() != 2;
            // At initialization, state 2 entries that survived the rules above are kept only if
            // their page files are present: with pageCount 3 and extraFileCount 1, verifyPageCount
            // must find 5 cache<id>_ files.
            if (!deleteEntry && isInitialization && entry.getState() == 2) {
                deleteEntry = !verifyPageCount(entry.id, entry.pageCount + entry.extraFileCount, new File(getCacheDirectory(entry.getKey())));
            }
            if (deleteEntry) {
                // deleteReport waits while an entry is locked unless forced, so the lock is
                // cleared first when the cache is off or at initialization; otherwise a stale lock
                // would block here.
                if (entry.locked && (!cacheEnabled || isInitialization)) {
                    setEntryLocked(entry, false);
                }
                deleteReport(entry, false);
            }
        }
        return entries;
    }

    /**
     * Creating the parent directories here lets callers open the index in rw mode even for a key
     * whose directory does not exist yet.
     */
    final File getIndexFile(ReportCacheKey cacheKey) {
        File file = new File(getCacheDirectory(cacheKey) + '/' + "index.idx");
        file.getParentFile().mkdirs();
        return file;
    }

    /**
     * Lists index.idx paths. Modes 0 and 1 look only one level below the root; other modes walk
     * the whole tree, because mode 2 nests directories. A missing root gives an empty vector.
     */
    Vector findIndexFiles() {
        Vector entries = new Vector();
        if (CacheConfig.getHdSubDirectory() == 0 || CacheConfig.getHdSubDirectory() == 1) {
            File rootFile = new File(this.rootDir);
            if (!rootFile.exists()) {
                return entries;
            }
            for (int i = 0; i < rootFile.list().length; i++) {
                // Builds root/<child>/index.idx and keeps it only if that file exists, so stray
                // files and empty directories in the root are skipped.
                String indexEntry = this.rootDir.concat("/").concat(rootFile.list()[i]).concat("/").concat("index.idx");
                if (new File(indexEntry).exists()) {
                    entries.add(indexEntry);
                }
            }
        } else {
            File rootFile2 = new File(this.rootDir);
            if (rootFile2.exists()) {
                collectIndexFiles(entries, rootFile2);
            }
        }
        return entries;
    }

    /**
     * Depth-first: a directory's own index is added before its subdirectories are visited, so
     * parents precede their children in the vector.
     */
    private static void collectIndexFiles(Vector entries, File dir) {
        if (new File(dir.getAbsolutePath() + '/' + "index.idx").exists()) {
            entries.add(dir.getAbsolutePath() + '/' + "index.idx");
        }
        String[] subdirs = dir.list();
        for (int i = 0; i < subdirs.length; i++) {
            File subdir = new File(dir.getAbsolutePath() + '/' + subdirs[i]);
            if (subdir.isDirectory()) {
                collectIndexFiles(entries, subdir);
            }
        }
    }

    /**
     * Background sweeper started by initialize when a timeout is configured; it calls back into
     * the enclosing cache for both in-memory and on-disk cleanup.
     */
    class TimeoutThread extends Thread {
        TimeoutThread() {
            super("HDCacheTimeoutThread");
            // 5 equals Thread.NORM_PRIORITY.
            setPriority(5);
        }

        /**
         * An interrupt during sleep ends the thread at once, and one during a sweep ends it at the
         * next loop check; other exceptions are logged and the loop continues.
         */
        @Override
        public void run() {
            while (!isInterrupted()) {
                try {
                    // Wakes ten times per timeout period: with a timeout of 600000 the pause is
                    // 60000 ms.
                    sleep((long) (CacheConfig.getEngineCacheTimeout() / 10));
                    Iterator<ReportCacheKey> iterator = HDCache.this.entryKeys();
                    while (iterator.hasNext()) {
                        ReportCacheKey key = iterator.next();
                        CacheEntry entry = HDCache.this.getEntry(key);
                        // Deletes an entry only when it exists, is expired, has state 2 and
                        // getEntryState reports 0 for its key; expired state 0 entries are left to
                        // cleanupExpiredEntries below.
                        if (!(entry == null || !entry.isExpired((long) CacheConfig.getEngineCacheTimeout()) || entry.getState() != 2 || HDCache.this.getEntryState(key) != 0)) {
                            if (BaseUtils.isDebug()) {
                                BaseUtils.debug((Object) ("EngineCacheTimeout expired for " + key));
                            }
                            HDCache.this.deleteReport(entry, false);
                        }
                    }
                    // The on-disk pass also reaches entries present only in index files.
                    HDCache.this.cleanupExpiredEntries(false);
                } catch (InterruptedException e) {
                    return;
                } catch (Exception e2) {
                    BaseUtils.printStackTrace(e2);
                }
            }
        }
    }

    /**
     * Steps run in order: create the root, validate cache.properties (which may wipe the root),
     * clean up entries, clear lock flags, start the sweeper, then create the HDWriter scheduler.
     * Lock flags persisted by an earlier run would otherwise be loaded into entries and make
     * deleteReport wait on them.
     */
    void initialize() throws ReportException {
        this.rootDir = CacheConfig.getHdRootDirectory();
        File root = new File(this.rootDir);
        boolean exists = root.exists();
        // A root that still does not exist after mkdirs leads to the thrown ReportException, which
        // the constructor turns into a disabled cache.
        if (!exists) {
            root.mkdirs();
            if (!root.exists()) {
                throw EngineReportExceptionFactory.createReportException(null, "rootdir", this.rootDir);
            }
        }
        try {
            // Any failure while reading or writing cache.properties is wrapped as a
            // ReportException.
            checkStoreVersion();
        } catch (Exception e) {
            throw EngineReportExceptionFactory.createWrapException(null, e);
        }
        CacheEntry[] entries = cleanupExpiredEntries(true);
        // Clearing also resets the in-memory flag, since setEntryLocked updates entry.locked when
        // it finds the record.
        for (CacheEntry entry : entries) {
            setEntryLocked(entry, false);
        }
        try {
            // The null check keeps a second sweeper from starting when one is already recorded; as
            // a daemon, the thread does not keep the JVM alive.
            if (CacheConfig.getEngineCacheTimeout() > 0 && timeoutThread == null) {
                timeoutThread = new TimeoutThread();
                timeoutThread.setDaemon(true);
                timeoutThread.start();
            }
        } catch (Exception ex2) {
            BaseUtils.printStackTrace(ex2);
        }
        this.scheduler = new HDWriter(this);
    }

    /**
     * Returns true when cache.properties was just written, or when it matches both the engine
     * version and the sub-directory mode. Otherwise it deletes the entire root, recreates it empty
     * and returns false. The mode must match because getCacheDirectory would compute different
     * paths for the entries already stored.
     */
    private boolean checkStoreVersion() throws Exception {
        String versiondid = "version";
        String version = Engine.getVersion();
        File storeFile = new File(this.rootDir + "/" + "cache.properties");
        if (!storeFile.exists()) {
            storeFile.getParentFile().mkdirs();
            storeFile.createNewFile();
            // A fresh store records the current version and mode, so later starts can detect a
            // change.
            FileOutputStream stream = new FileOutputStream(storeFile);
            Properties store = new Properties();
            store.put(versiondid, version);
            store.put("cache.hd.sub_directory", String.valueOf(CacheConfig.getHdSubDirectory()));
            store.store(stream, "dearUser if manipulating version property all stored reports will be deleted");
            stream.flush();
            stream.close();
            stream = null;
            store = null;
            return true;
        }
        Properties store2 = new Properties();
        FileInputStream stream2 = new FileInputStream(storeFile);
        store2.load(stream2);
        stream2.close();
        stream2 = null;
        // The version comparison ignores case, and a missing version property counts as a
        // mismatch.
        if (store2.getProperty(versiondid) == null || !store2.getProperty(versiondid).equalsIgnoreCase(version)) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug((Object) "[HDCache] reports in store were created with an other CC version then the current. start cleaning store ... ");
            }
            deleteRecursively(new File(this.rootDir));
            new File(this.rootDir).mkdirs();
            if (BaseUtils.isDebug()) {
                BaseUtils.debug((Object) "[HDCache] store cleaned. ");
            }
            return false;
        } else if (store2.getProperty("cache.hd.sub_directory") != null && store2.getProperty("cache.hd.sub_directory").equals(String.valueOf(CacheConfig.getHdSubDirectory()))) {
            return true;
        } else {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug((Object) "[HDCache] existing reports in store were created with an other subdirectory type then the current. start cleaning store ... ");
            }
            deleteRecursively(new File(this.rootDir));
            new File(this.rootDir).mkdirs();
            if (BaseUtils.isDebug()) {
                BaseUtils.debug((Object) "[HDCache] store cleaned. ");
            }
            return false;
        }
    }

    /**
     * Every caller resolving the same key gets the same monitor, because the path goes through
     * internLock.
     */
    Object getLockObject(ReportCacheKey cacheKey) {
        return internLock(getCacheDirectory(cacheKey) + '/' + "index.idx");
    }

    // Returns one shared monitor object per path.
    static Object internLock(String str) {
        // Linear search by equals. The first string stored for a path is returned to all later
        // callers, so equal but distinct String objects lock one monitor. The pool itself guards
        // the search and the insert.
        Object obj;
        synchronized (lockPool) {
            int i = 0;
            while (true) {
                if (i < lockPool.size()) {
                    if (lockPool.elementAt(i).equals(str)) {
                        obj = lockPool.elementAt(i);
                        break;
                    }
                    i++;
                } else {
                    lockPool.addElement(str);
                    obj = str;
                    break;
                }
            }
        }
        return obj;
    }

    /**
     * Children go first because File.delete removes only empty directories; failures on
     * directories are silent, while failures on files are logged in debug mode.
     */
    private void deleteRecursively(File file) {
        if (!file.isDirectory()) {
            if (!file.delete() && BaseUtils.isDebug()) {
                BaseUtils.debug((Object) ("[HDCache]VersionChecker delete " + file + " failed"));
                return;
            }
            return;
        }
        String[] children = file.list();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteRecursively(new File(file + "/" + children[i]));
        }
        file.delete();
        file = null;
    }

    /**
     * Reads every index file into CacheEntry objects, keeping only records whose report equals
     * cacheName (ignoring case) when a name is given. Entries already in memory are reused as they
     * are, so disk values fill only unknown entries. A read error deletes that directory's index
     * and files; any other error skips just that file.
     */
    private CacheEntry[] loadEntries(String cacheName) {
        Vector indexFiles = findIndexFiles();
        ObjectList newEntries = new ObjectList();
        for (int i = 0; i < indexFiles.size(); i++) {
            try {
                String indexFile = indexFiles.get(i).toString();
                String dirpath = new File(indexFile).getParent();
                // Same lock-file name that lockKeyDirectory uses, so loaders and writers of one
                // directory exclude each other across processes.
                String HDCacheLock = dirpath + '/' + "__sharedHDCacheLock__";
                acquireFileLock(HDCacheLock);
                try {
                    synchronized (internLock(indexFile)) {
                        RandomAccessFile raf = new RandomAccessFile(indexFile, "r");
                        try {
                            while (raf.getFilePointer() < raf.length()) {
                                IndexFileInformation info = readIndexEntry(raf);
                                // Equivalent to cacheName != null &&
                                // !cacheName.equalsIgnoreCase(info.report): a null name keeps
                                // every record.
                                if (cacheName != null && (cacheName == null || !cacheName.equalsIgnoreCase(info.report))) {
                                    continue;
                                }
                                ReportCacheKey key = new ReportCacheKey(info.report, info.format, info.parameter, info.createTime);
                                // findEntry is consulted first, so a key already in the map keeps
                                // its in-memory fields instead of the values from disk.
                                CacheEntry entry = findEntry(key);
                                if (entry == null) {
                                    entry = new CacheEntry(key);
                                    entry.id = info.id;
                                    entry.locked = info.locked;
                                    entry.setStatus(info.status);
                                    entry.pageCount = info.pageCount;
                                    entry.extraFileCount = info.extraFileCount;
                                    entry.stored = true;
                                    entry.revision = info.revision;
                                    entry.state = info.state;
                                    entry.setAccessTime(info.lastAccess);
                                    // Entries with state 2 are stored under key.create(true)
                                    // rather than the key built from the record.
                                    if (entry.state == 2) {
                                        key = key.create(true);
                                        entry.setKey(key);
                                    }
                                    putEntry(key, entry);
                                }
                                newEntries.addElement(entry);
                            }
                        } catch (Throwable t) {
                            raf.close();
                            deleteCorruptIndex(indexFile);
                            BaseUtils.error(t);
                        } finally {
                            raf.close();
                        }
                    }
                } finally {
                    releaseFileLock(HDCacheLock);
                }
            } catch (Throwable t2) {
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug((Object) "Error in HDCache.getIndexFileInformation()");
                }
                BaseUtils.printStackTrace(t2);
            }
        }
        CacheEntry[] cacheEntries = new CacheEntry[newEntries.size()];
        for (int i2 = 0; i2 < cacheEntries.length; i2++) {
            cacheEntries[i2] = (CacheEntry) newEntries.elementAt(i2);
        }
        return cacheEntries;
    }

    /**
     * Removes the index, then every entry listed in its directory, then the directory itself.
     * File.delete fails on non-empty subdirectories, so a directory holding nested mode 2 paths is
     * left in place.
     */
    private static void deleteCorruptIndex(String indexpath) {
        File file = new File(indexpath);
        BaseUtils.warning("Corrupt index file " + indexpath + " delete:" + file.delete());
        File dir = file.getParentFile();
        for (File f : file.getParentFile().listFiles()) {
            f.delete();
        }
        dir.delete();
    }

    /**
     * In-memory copy of one index record as read by readIndexEntry; length is the byte size of the
     * whole record, including its own int.
     */
    static class IndexFileInformation {
        boolean locked;
        int id;
        int revision;
        int pageCount;
        int extraFileCount;
        int status;
        int length;
        int state;
        long createTime;
        long lastAccess;
        String report;
        String parameter;
        String format;
    }

    /**
     * Despite the name, lockFile admits one holder per lock file at a time. Failures are only
     * logged, so the caller goes on without the lock.
     */
    void acquireSharedLock(ReportCacheKey key) {
        try {
            lockKeyDirectory(key, true);
        } catch (Exception ex2) {
            BaseUtils.printStackTrace(ex2);
        }
    }

    void releaseSharedLock(ReportCacheKey key) {
        try {
            lockKeyDirectory(key, false);
        } catch (Exception ex2) {
            BaseUtils.printStackTrace(ex2);
        }
    }

    /**
     * Same as acquireSharedLock but takes a lock-file path directly, for callers that start from
     * an index file path rather than a key.
     */
    void acquireFileLock(String lockFilePath) {
        try {
            lockFile(lockFilePath, true);
        } catch (Exception ex) {
            BaseUtils.printStackTrace(ex);
        }
    }

    void releaseFileLock(String lockFilePath) {
        try {
            lockFile(lockFilePath, false);
        } catch (Exception ex) {
            BaseUtils.printStackTrace(ex);
        }
    }

    /**
     * exc true acquires the lock file in the key's directory; false releases it.
     */
    private void lockKeyDirectory(ReportCacheKey cacheKey, boolean exc) {
        lockFile(getCacheDirectory(cacheKey) + '/' + "__sharedHDCacheLock__", exc);
    }

    // Locks across processes by creating the lock file and unlocks by deleting it.
    private static void lockFile(String sharedFileLock, boolean exc) {
        // With the cache disabled, no lock file is created or removed.
        if (!CacheConfig.isEnabled()) {
            return;
        }
        // Release: retries deletion every 100 ms until it succeeds or the file is gone. On
        // interrupt it leaves removal to JVM exit and returns with the interrupt flag cleared.
        if (!exc) {
            while (!new File(sharedFileLock).delete() && new File(sharedFileLock).exists()) {
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug((Object) ("[HDCache] cannot delete Lockfile exists:" + new File(sharedFileLock).exists()));
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    if (BaseUtils.isDebug()) {
                        BaseUtils.debug((Object) "[HDCache]got an interrupt sharedUnlock");
                    }
                    new File(sharedFileLock).deleteOnExit();
                    Thread.interrupted();
                    return;
                }
            }
            return;
        }
        // Acquire: waits while the file exists, then relies on createNewFile being atomic; losing
        // the race returns false and the loop waits again.
        while (true) {
            if (new File(sharedFileLock).exists()) {
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug((Object) ("[HDCache] " + sharedFileLock + " exists"));
                }
                try {
                    Thread.sleep(100);
                    continue;
                } catch (InterruptedException e2) {
                    // An interrupt returns without the lock and with the interrupt flag cleared.
                    if (BaseUtils.isDebug()) {
                        BaseUtils.debug((Object) "[HDCache] got an interrupt sharedLock");
                    }
                    Thread.interrupted();
                    return;
                }
            }
            try {
                if (new File(sharedFileLock).createNewFile()) {
                    return;
                }
            } catch (IOException e3) {
                // On IOException the parent directories are created and the loop retries; if no
                // directory can be made, the call returns without the lock.
                File parentDir = new File(sharedFileLock).getParentFile();
                if (parentDir == null || (!parentDir.mkdirs() && !parentDir.isDirectory())) {
                    BaseUtils.printStackTrace(e3);
                    return;
                }
            }
        }
    }

    /**
     * Synchronized on the cache, so two callers with the same parameters cannot both start an
     * engine for one key. exists checks only the in-memory map, not the disk.
     */
    @Override
    public synchronized ReportCacheKey getKey(Properties parameter, PropertiesChecker formChecker, Object callback) throws ReportException {
        ReportCacheKey rck;
        rck = createKey(parameter, formChecker, callback);
        if (exists(rck)) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug((Object) "[HDCache] GetKey: Found Key in store");
            }
        } else {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug((Object) "[HDCache] GetKey: Start Engine");
            }
            startEngine(rck, parameter, formChecker, callback);
            if (BaseUtils.isDebug()) {
                BaseUtils.debug((Object) "[HDCache] GetKey: Engine started");
            }
        }
        return rck;
    }

    /**
     * The in-memory flag is set before the disk write, so the entry reads as locked even when no
     * record is found; refreshTimestamp then persists the access time for state 2 entries.
     */
    @Override
    public void lock(ReportCacheKey cacheKey) throws ReportException, KeyNotFoundException {
        if (!exists(cacheKey)) {
            throw new KeyNotFoundException(cacheKey);
        }
        CacheEntry entry = getEntry(cacheKey);
        entry.locked = true;
        setEntryLocked(entry, true);
        refreshTimestamp(cacheKey);
    }

    @Override
    public void unlock(ReportCacheKey cacheKey) throws KeyNotFoundException, ReportException {
        if (!exists(cacheKey)) {
            throw new KeyNotFoundException(cacheKey);
        }
        CacheEntry entry = getEntry(cacheKey);
        if (entry != null) {
            entry.locked = false;
        }
        setEntryLocked(entry, false);
        refreshTimestamp(cacheKey);
    }

    /**
     * Finds the record by id and overwrites only its locked byte in place: after length and id,
     * skipping the 8-byte access time puts the pointer on the flag. The in-memory flag changes
     * only when a record is found; errors are logged.
     */
    private void setEntryLocked(CacheEntry entry, boolean locked) {
        try {
            acquireSharedLock(entry.getKey());
            try {
                synchronized (getLockObject(entry.getKey())) {
                    RandomAccessFile rac = new RandomAccessFile(getIndexFile(entry.getKey()), "rw");
                    try {
                        while (rac.getFilePointer() < rac.length()) {
                            int startOffset = rac.readInt();
                            if (rac.readInt() == entry.id) {
                                rac.readLong();
                                rac.writeBoolean(locked);
                                entry.locked = locked;
                                return;
                            }
                            // The length counts the 8 bytes already read, so this lands on the
                            // next record.
                            rac.skipBytes(startOffset - 8);
                        }
                    } finally {
                        rac.close();
                    }
                }
            } finally {
                releaseSharedLock(entry.getKey());
            }
        } catch (Exception ex2) {
            BaseUtils.printStackTrace(ex2);
        }
    }

    /**
     * Only the in-memory map is consulted; entries that are on disk but not yet loaded count as
     * absent.
     */
    @Override
    public boolean exists(ReportCacheKey cacheKey) {
        if (getEntry(cacheKey) != null) {
            return true;
        }
        return false;
    }

    /**
     * Merges in-memory keys with every entry loaded from disk. A disk entry whose key is already
     * listed replaces the map entry when its revision is at least the in-memory one, so ties go to
     * the disk copy; unknown keys are appended. The lookup is a linear scan, so cost grows with
     * the product of both counts.
     */
    @Override
    public ReportCacheKey[] getReports() {
        ObjectList reports = new ObjectList();
        Iterator<ReportCacheKey> keys = entryKeys();
        while (keys.hasNext()) {
            reports.addElement(keys.next());
        }
        CacheEntry[] entries = loadEntries((String) null);
        for (int i = 0; i < entries.length; i++) {
            CacheEntry entry = entries[i];
            ReportCacheKey key = entry.getKey();
            boolean exists = false;
            int j = 0;
            while (true) {
                if (j >= reports.size()) {
                    break;
                }
                // Looked up before the key comparison, so entry2 is the entry for the j-th listed
                // key.
                CacheEntry entry2 = getEntry((ReportCacheKey) reports.getObjectAt(j));
                if (reports.elementAt(j).equals(entries[i].getKey())) {
                    exists = true;
                    if (entry.getRevision() >= entry2.getRevision()) {
                        putEntry(key, entry);
                    }
                    break;
                } else {
                    j++;
                }
            }
            if (!exists) {
                reports.addElement(key);
            }
        }
        int count = reports.size();
        ReportCacheKey[] result = new ReportCacheKey[count];
        for (int i2 = 0; i2 < count; i2++) {
            result[i2] = (ReportCacheKey) reports.elementAt(i2);
        }
        return result;
    }

    @Override
    boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Visits every index file on disk, since one report's records can sit in several directories
     * depending on format, parameter and mode.
     */
    @Override
    void deleteReportFromStore(String report) {
        if (BaseUtils.isDebug()) {
            BaseUtils.debug((Object) ("[HDCache]Enter deleteReportFromStore Report: " + report));
        }
        Vector indexfiles = findIndexFiles();
        for (int i = 0; i < indexfiles.size(); i++) {
            String name = indexfiles.get(i).toString();
            deleteReportFromIndex(name, report);
        }
    }

    /**
     * Removes each record for the report that is neither locked nor state 2. It rewrites the index
     * without the record and deletes the record's cache<id>_ files, all under the directory lock
     * file and path monitor.
     */
    private void deleteReportFromIndex(String indexPath, String report) {
        if (BaseUtils.isDebug()) {
            BaseUtils.debug((Object) ("[HDCache]Enter deleteReportFromStore indexFile: " + indexPath + "\n"));
        }
        String dirpath = new File(indexPath).getParent();
        String sharedLockName = dirpath + '/' + "__sharedHDCacheLock__";
        acquireFileLock(sharedLockName);
        try {
            synchronized (internLock(indexPath)) {
                try {
                    RandomAccessFile raf = new RandomAccessFile(new File(indexPath), "r");
                    // An empty index is deleted, along with its directory if that is empty; raf
                    // becomes null so the scan below is skipped.
                    if (raf.length() == 0L) {
                        raf.close();
                        raf = null;
                        new File(indexPath).delete();
                        new File(indexPath).getParentFile().delete();
                    }
                    while (raf != null && raf.getFilePointer() < raf.length()) {
                        IndexFileInformation info = readIndexEntry(raf);
                        if (!info.locked && info.state != 2 && report.equalsIgnoreCase(info.report)) {
                            long filePointer = raf.getFilePointer();
                            // The matched record ends at the file pointer and starts info.length
                            // bytes earlier. With records of 50, 60 and 40 bytes and the second
                            // matching, buffer1 holds 50 bytes, buffer2 the last 40, and the
                            // rewritten index 90.
                            byte[] buffer1 = new byte[(int) filePointer - info.length];
                            byte[] buffer2 = new byte[(int) (raf.length() - filePointer)];
                            raf.seek(0L);
                            raf.read(buffer1, 0, buffer1.length);
                            raf.skipBytes(info.length);
                            raf.read(buffer2, 0, buffer2.length);
                            raf.close();
                            File indexFile = new File(indexPath);
                            if (!indexFile.delete() && BaseUtils.isDebug()) {
                                BaseUtils.debug((Object) "[HDCache] deleting indexfile failed. ");
                            }
                            // When nothing remains, the index stays deleted instead of being
                            // written as an empty file.
                            if (buffer1.length > 0 || buffer2.length > 0) {
                                FileOutputStream fos = new FileOutputStream(new File(indexPath));
                                fos.write(buffer1);
                                fos.write(buffer2);
                                fos.flush();
                                fos.close();
                            }
                            File hddir = new File(dirpath);
                            String[] files = hddir.list();
                            for (int i = 0; i < files.length; i++) {
                                // Deletes every file whose name starts with "cache" + id + "_".
                                if (files[i].startsWith("cache" + info.id + "_")
                                        && !new File(indexFile.getParent() + "/" + files[i]).delete() && BaseUtils.isDebug()) {
                                    BaseUtils.debug((Object) ("[HDCache] deleting failed: " + dirpath + "/" + files[i]
                                            + "\n File not yet written to srore."));
                                }
                            }
                            // The directory is removed only when nothing is left in it, including
                            // other records' files.
                            if (hddir.list().length == 0 && hddir.delete()) {
                                if (BaseUtils.isDebug()) {
                                    BaseUtils.debug((Object) ("[HDCache] delete directory: " + dirpath));
                                } else if (BaseUtils.isDebug()) {
                                    BaseUtils.debug((Object) ("[HDCache] delete directory failed: " + dirpath));
                                }
                            }
                            // Reopening restarts the scan at offset 0, so further matching records
                            // are found in the shortened file.
                            raf = new RandomAccessFile(new File(indexPath), "r");
                        }
                    }
                    if (raf != null) {
                        raf.close();
                    }
                } catch (Exception ex) {
                    if (BaseUtils.isDebug()) {
                        BaseUtils.debug((Object) ("[HDCache]Error in HDCache.deleteReportFromStore() IndexFile exists : "
                                + new File(indexPath).exists() + "  -  " + indexPath));
                    }
                    BaseUtils.printStackTrace(ex);
                }
            }
        } finally {
            releaseFileLock(sharedLockName);
        }
    }

    /**
     * Unless forced, waits in 300 ms steps for the in-memory lock to clear, then stops any running
     * engine and gives it a second. Serialized on deleteMonitor, and under the directory lock file
     * and path monitor, it cuts the record with the entry's id out of the index and deletes its
     * files. Finally it removes the map entry and cancels pending writes.
     */
    @Override
    void deleteReport(CacheEntry cacheEntry, boolean force) {
        try {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug((Object) "[HDCache] Enter deleteReport");
            }
            while (!force && cacheEntry.locked) {
                try {
                    if (BaseUtils.isDebug()) {
                        BaseUtils.debug((Object) "[HDCache] wait for unlock in delete");
                    }
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    return;
                }
            }
            if (!force) {
                Engine engine = cacheEntry.getEngine();
                if (engine != null) {
                    engine.stop("HDCache.deleteReport");
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e2) {
                    }
                }
            }
            ReportCacheKey key = cacheEntry.getKey();
            synchronized (deleteMonitor) {
                // wait releases deleteMonitor while pending deletes finish, and rechecks at least
                // once a second.
                while (pendingDeletes > 0) {
                    deleteMonitor.wait(1000);
                }
                acquireSharedLock(key);
                try {
                    int oldId = cacheEntry.id;
                    synchronized (getLockObject(cacheEntry.getKey())) {
                        RandomAccessFile rfile = new RandomAccessFile(getIndexFile(key), "rw");
                        String cacheDirectory = getCacheDirectory(key);
                        while (true) {
                            if (rfile.getFilePointer() >= rfile.length()) {
                                break;
                            }
                            int startDelete = (int) rfile.getFilePointer();
                            int skips = rfile.readInt();
                            int entryId = rfile.readInt();
                            if (entryId != oldId) {
                                // skips counts the 8 bytes already read, so this moves to the next
                                // record.
                                rfile.skipBytes(skips - 8);
                            } else {
                                rfile.readLong();
                                boolean entryLocked = rfile.readBoolean();
                                if (force || !entryLocked) {
                                    byte[] buffer1 = new byte[startDelete];
                                    // Bytes after the record are the total length minus its start
                                    // minus its size: a 150-byte file with a 60-byte record at
                                    // offset 50 leaves 40.
                                    byte[] buffer2 = new byte[((int) rfile.length()) - startDelete - skips];
                                    rfile.seek(0);
                                    rfile.read(buffer1, 0, buffer1.length);
                                    rfile.skipBytes(skips);
                                    rfile.read(buffer2, 0, buffer2.length);
                                    rfile.close();
                                    rfile = null;
                                    if (!getIndexFile(key).delete() && BaseUtils.isDebug()) {
                                        BaseUtils.debug((Object) "[HDCache] deleting index file failed.");
                                    }
                                    if (BaseUtils.isDebug()) {
                                        BaseUtils.debug((Object) "[HDCache] delete IndexFile");
                                    }
                                    if (buffer1.length > 0 || buffer2.length > 0) {
                                        FileOutputStream fos = new FileOutputStream(getIndexFile(key));
                                        fos.write(buffer1);
                                        fos.write(buffer2);
                                        fos.flush();
                                        fos.close();
                                    }
                                    // Files are matched by the cache<id>_ prefix: id 7 matches
                                    // cache7_0 but not cache71_0, because of the trailing
                                    // underscore.
                                    String[] files = new File(cacheDirectory).list();
                                    for (int i = 0; i < files.length; i++) {
                                        if (files[i].startsWith("cache" + entryId + "_") && !new File(cacheDirectory + "/" + files[i]).delete()) {
                                            if (BaseUtils.isDebug()) {
                                                BaseUtils.debug((Object) ("[HDCache] delete failed: " + cacheDirectory + "/" + files[i] + "\n File maybee not written in store."));
                                            } else if (BaseUtils.isDebug()) {
                                                BaseUtils.debug((Object) ("[HDCache] deleted: " + cacheDirectory + "/" + files[i]));
                                            }
                                        }
                                    }
                                    File hddir = new File(cacheDirectory);
                                    if (hddir.list().length == 0 && hddir.delete()) {
                                        if (BaseUtils.isDebug()) {
                                            BaseUtils.debug((Object) ("[HDCache] delete directory " + cacheDirectory));
                                        } else if (BaseUtils.isDebug()) {
                                            BaseUtils.debug((Object) ("[HDCache] delete directory failed " + cacheDirectory));
                                        }
                                    }
                                    break;
                                } else {
                                    // When the record is locked on disk and force is false, the
                                    // delete stops without removing the map entry or cancelling
                                    // writers; the shared lock is still released in finally.
                                    rfile.close();
                                    return;
                                }
                            }
                        }
                        if (rfile != null) {
                            rfile.close();
                        }
                    }
                    // A forced delete leaves the map entry in place; only the disk data and
                    // pending writes are removed.
                    if (!force) {
                        removeEntry(key);
                    }
                    // Cancels buffered writes for the key, then any writer whose current buffer
                    // entry is this exact entry object, compared by identity rather than equals.
                    CacheWriter2.buffer.cancelEntries(key);
                    for (int i2 = 0; i2 < CacheWriter2.writers.size(); i2++) {
                        WriterBuffer.BufferEntry b = ((CacheWriter2) CacheWriter2.writers.get(i2)).getBufferEntry();
                        if (b != null && b.getCacheEntry() == cacheEntry) {
                            b.cancel();
                        }
                    }
                } finally {
                    releaseSharedLock(key);
                }
            }
        } catch (Exception ex2) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug((Object) "[HDCache] Error in HDCache.deleteReport()");
            }
            BaseUtils.printStackTrace(ex2);
        }
    }

    /**
     * Returns the first record in the key's index that key.matches accepts for report, parameter,
     * format and state, or null when the index is missing, has no match or cannot be read.
     */
    IndexFileInformation findIndexEntry(ReportCacheKey key) {
        String indexfilename = getCacheDirectory(key) + '/' + "index.idx";
        String sharedLockName = getCacheDirectory(key) + '/' + "__sharedHDCacheLock__";
        IndexFileInformation ifi = null;
        // Checked before locking, so a missing index creates no lock file.
        if (!new File(indexfilename).exists()) {
            return null;
        }
        acquireFileLock(sharedLockName);
        try {
            synchronized (internLock(indexfilename)) {
                RandomAccessFile raf = new RandomAccessFile(indexfilename, "r");
                while (true) {
                    if (raf.getFilePointer() >= raf.length()) {
                        raf.close();
                        return null;
                    }
                    ifi = readIndexEntry(raf);
                    if (key.matches(ifi.report, ifi.parameter, ifi.format, ifi.state)) {
                        break;
                    }
                }
                raf.close();
            }
            return ifi;
        } catch (Throwable t) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug((Object) "[HDCache] Error in HDCache.getIndexFileInformation()");
            }
            BaseUtils.printStackTrace(t);
            return null;
        } finally {
            releaseFileLock(sharedLockName);
        }
    }

    /**
     * Persists the access time only for state 2 entries that do not have skipTimestamp set.
     */
    @Override
    final void refreshTimestamp(ReportCacheKey key) {
        CacheEntry entry = getEntry(key);
        if (entry != null && entry.getState() == 2) {
            if (entry.skipTimestamp) {
                return;
            }
            writeReportTime(key, entry);
        }
    }

    /**
     * Writes the entry's recorded access time, not the current clock, into the lastAccess field
     * right after the record's length and id ints. The record is found by id; an unmatched id or a
     * missing index leaves the disk unchanged.
     */
    private void writeReportTime(ReportCacheKey key, CacheEntry cacheEntry) {
        long currentTime = cacheEntry.getAccessTime();
        try {
            acquireSharedLock(key);
            synchronized (getLockObject(key)) {
                RandomAccessFile indexfile = null;
                File file = getIndexFile(key);
                // getIndexFile recreates the directory, and opening in rw mode would create the
                // file, so this check keeps an empty index from appearing.
                if (file.exists()) {
                    indexfile = new RandomAccessFile(file, "rw");
                    while (true) {
                        if (indexfile.getFilePointer() >= indexfile.length()) {
                            break;
                        }
                        int startpointer = indexfile.readInt();
                        if (indexfile.readInt() == cacheEntry.id) {
                            indexfile.writeLong(currentTime);
                            break;
                        }
                        indexfile.skipBytes(startpointer - 8);
                    }
                    indexfile.close();
                }
            }
        } catch (Exception ex2) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug((Object) "[HDCache] Error in HDCache.setReportTime()");
            }
            BaseUtils.printStackTrace(ex2);
        } finally {
            releaseSharedLock(key);
        }
    }

    /**
     * Changes only the in-memory state (2 when scheduled, 0 otherwise) and passes the entry to the
     * HDWriter when that is the scheduler; an unknown key throws error code 2010.
     */
    @Override
    public void setSchedule(ReportCacheKey cacheKey, boolean schedule) throws ReportException {
        if (!exists(cacheKey)) {
            throw new ReportException("[HDCache] The report can not be found in the Cache. report: " + cacheKey.getReport(), 2010);
        }
        CacheEntry entry = getEntry(cacheKey);
        entry.state = schedule ? 2 : 0;
        if (this.scheduler instanceof HDWriter) {
            ((HDWriter) this.scheduler).refreshEntry(entry);
        }
    }

    /**
     * Delegates to a non-forced deleteReport, so it waits for the lock to clear and stops the
     * engine first.
     */
    @Override
    void deleteEntry(CacheEntry entry) {
        deleteReport(entry, false);
    }

    /**
     * True when the directory holds exactly size + 1 files whose names start with "cache" + id + "_"; with
     * page count 2 and 1 extra file, 4 files are expected. A missing directory counts as zero
     * files.
     */
    private boolean verifyPageCount(int entryId, int size, File directory) {
        int count = 0;
        String check = "cache" + entryId + "_";
        String[] names = directory.list();
        if (names != null) {
            for (int i = 0; i < names.length; i++) {
                if (names[i].startsWith(check)) {
                    count++;
                }
            }
        }
        if (count == size + 1) {
            return true;
        }
        if (BaseUtils.isDebug()) {
            BaseUtils.debug((Object) ("[HDCache_Info] Init: page count for id " + entryId + " should be " + size + " but is " + count + " with saved pages at " + directory.getAbsolutePath() + " is not correct. deleting cache entry"));
        }
        return false;
    }

    /**
     * Unlike refreshTimestamp, writes the access time for any known entry, whatever its state or
     * skipTimestamp; an unknown key is ignored.
     */
    @Override
    public void resetCacheTimeout(ReportCacheKey cacheKey) {
        CacheEntry entry = getEntry(cacheKey);
        if (entry != null) {
            writeReportTime(cacheKey, entry);
        }
    }
}
