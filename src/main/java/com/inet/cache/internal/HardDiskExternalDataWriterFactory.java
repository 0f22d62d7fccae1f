package com.inet.cache.internal;

import com.inet.annotations.InternalApi;
import com.inet.cache.CacheManager;
import com.inet.cache.shutdown.ShutdownManager;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * A {@link ExternalDataWriterFactory} to store data in the local file system. The data are written to a
 * {@link DiskDataMap} on the disk.
 * 
 * @param <K> The type of key in this factory.
 * @param <V> The type of value in this factory.
 */
@InternalApi
public class HardDiskExternalDataWriterFactory<K, V> extends ExternalDataWriterFactory<K, V> {

    /**
     * Size of a file where data chunks are stored. A new file is opened if the files data exceed this size.
     */
    public static final int SWAP_FILE_SIZE = 5000000;

  /**
   * Contains the directories that have already been prepared in this runtime.
   *
   * @see #prepareDirectory(File)
   */
  private final static Set<File> openDirectories = ConcurrentHashMap.newKeySet();

  private static File      defaultDir;

  /**
   * Returns the fallback directory for the disk cache if no other directory was specified.
   *
   * @return the fallback directory for the disk cache
   */
  @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "The default directory is determined using the java temporary directory, the user name and an internal prefix.")
  public static File getDefaultDir() {
    // The lazy init is not synchronized. Concurrent first calls may each build the same File,
    // which does no harm because mkdirs is idempotent.
    if (defaultDir == null) {
      defaultDir = AccessController.doPrivileged((PrivilegedAction<File>)() -> {
        String tempRoot = System.getProperty("java.io.tmpdir");
        String userName = System.getProperty("user.name");
        // The user name is part of the directory name, so different OS users do not share or
        // delete each other's cache files.
        File defDir = new File(new File(tempRoot), "com.inet.cache-" + userName);
        defDir.mkdirs();
        return defDir;
      });
    }
    return defaultDir;
  }

  private final File               directory;

  @Nullable
  private DiskDataMap<K, V> dataMap;

  private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

  /**
   * Create a new factory that stores data on disk.
   *
   * @param directory the directory where the data is stored.
   * @throws IllegalStateException no directory is specified and the default directory or the temp directory does not
   *           exist.
   */
  public HardDiskExternalDataWriterFactory(@Nullable File directory) throws IllegalStateException {
    if (directory == null) {
      directory = getDefaultDir();
    }
    this.directory = directory;
    prepareDirectory(directory);
  }

  /**
   * Prepares the {@code directory}. On the first use, stale cache files are deleted. A check is also made to ensure
   * that the directory meets the minimum free space requirement.
   *
   * @param directory the directory to be prepared for use as cache data directory
   * @throws IllegalStateException if there is not enough space available in the given directory
   */
  private static void prepareDirectory(File directory) throws IllegalStateException {
    // Set.add returns true only for the first caller per directory. Cleanup and the space check
    // therefore run once per runtime.
    boolean firstUse = openDirectories.add(directory);

    if (firstUse) {
      // If the directory is used for the first time in this runtime, delete old cache files.
      File[] files = directory.listFiles();
      if (files != null) {
        for (File file : files) {
          String name = file.getName();
          // Only files named inet*.data are deleted. Any other file in the directory is kept.
          if (name.startsWith("inet") && name.endsWith(".data")) {
            file.delete();
          }
        }
      }

      // Checks whether we have the minimum disk space (256MB) for this cache operation
      CacheManager.checkHardDiskSpace(directory, 256, "hard disk cache");
    }
  }

  /**
   * Returns the free space of the given folder. If a folder reports no free space, its parent folders are asked.
   *
   * @param start the folder to check
   * @return free space available.
   */
  public static long freeSpace(File start) {
    long freeSpace = 0;
    while (start != null) {
      freeSpace = start.getFreeSpace();
      // getFreeSpace returns 0 for a path that does not exist, so the loop walks up to an existing
      // ancestor. If none reports space, the result is 0.
      if (freeSpace != 0) {
        break;
      }
      start = start.getParentFile();
    }
    return freeSpace;
  }

  @Override
  @Nullable
  ExternalData<K, V> createData(K key, V value) throws Exception {
    // Double-checked creation under the write lock ensures only one DiskDataMap is created.
    if (dataMap == null) {
      lock.writeLock().lock();
      try {
        if (dataMap == null) {
          dataMap = new DiskDataMap<>(directory);
          ShutdownManager.add(dataMap);
        }
      } finally {
        lock.writeLock().unlock();
      }
    }
    // tryLock lets a writer that fails to get the lock keep writing to the current file, instead
    // of waiting for the rollover.
    if (dataMap.getFileSize() > SWAP_FILE_SIZE && lock.writeLock().tryLock()) {
      try {
        if (dataMap.getFileSize() > SWAP_FILE_SIZE) {
          // the current file is full, start a new DiskDataMap
          DiskDataMap<K, V> old = dataMap;
          dataMap = new DiskDataMap<>(directory);
          ShutdownManager.add(dataMap);
          old.close();
        }
      } finally {
        lock.writeLock().unlock();
      }
    }
    // Writes hold the read lock and may run in parallel. The swap and the shutdown take the write
    // lock, so they never close a map that is in use.
    lock.readLock().lock();
    try {
      return dataMap.write(key, value);
    } finally {
      lock.readLock().unlock();
    }
  }

  @Override
  void shutdown() {
    DiskDataMap<K, V> dataMap1 = dataMap;
    if (dataMap1 == null) {
      return;
    }
    lock.writeLock().lock();
    try {
      dataMap1.onShutdown();
    } finally {
      lock.writeLock().unlock();
    }
    ShutdownManager.remove(dataMap1);
  }
}
