package com.inet.cache.internal;

import com.inet.annotations.InternalApi;
import com.inet.cache.MemoryListener;
import com.inet.cache.shutdown.ShutdownFinalizer;
import com.inet.cache.shutdown.ShutdownManager;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.thread.ThreadUtils;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;

@InternalApi
public class MemoryObserver {

    /**
     * Returns the maximum amount of bytes available in the JVM.
     *
     * @return Maximum of memory available.
     */
    public static long getMaxMemory() {
        return threshold.getMaxMemory();
    }

    /**
     * Tries to reduce the data of all managed caches. In the order of rarely used maps, pending maps, normal maps and
     * then frequently used maps.
     *
     * @return Total amount of memory left that needs to be free. If negative the number of bytes free we are good, if
     *         zero or positive we are in a low memory problem
     */
    static long releaseMemory() {
        // Eviction only starts above the good threshold. A value of zero or below is returned
        // unchanged as the free margin.
        long exceedingGoodMemoryThreshold = threshold.exceedingGoodMemoryThreshold();
        if (exceedingGoodMemoryThreshold <= 0) {
            // there is enough place for the elements
            return exceedingGoodMemoryThreshold;
        }
        long requiredMemory = exceedingGoodMemoryThreshold;

        // A raised thread count marks the observer as busy. blockOnLowMemory then holds callers
        // back until the matching decrement in finally.
        threshold.incThreadCount();
        try {
            // find out if there are any candidates to release. If not there is no fire event to give
            synchronized (LOCK) {
                if (getEntryCount() == 0) {
                    // there is enough place for the elements
                    return exceedingGoodMemoryThreshold;
                }
                LOCK.notifyAll();
            }

            exceedingGoodMemoryThreshold -= evictExpired(rarelyUsedEntries);
            exceedingGoodMemoryThreshold -= evictExpired(normalEntries);
            exceedingGoodMemoryThreshold -= evictExpired(frequentEntries);

            // The lists are drained from the cheapest to the most valuable: rarely used, pending,
            // normal, then frequent. Each stage gets only what is still outstanding.
            long leftMemory = evictUntil(rarelyUsedEntries, exceedingGoodMemoryThreshold, null, false);

            if (leftMemory > 0) {
                leftMemory = evictUntil(pendingEntries, leftMemory, null, false);
            }
            if (leftMemory > 0) {
                leftMemory = evictUntil(normalEntries, leftMemory, null, false);
            }
            if (leftMemory > 0) {
                leftMemory = evictUntil(frequentEntries, leftMemory, null, false);
            }
            // If nothing was freed and memory is still low after a GC, the entries of
            // memory-backed maps are dropped as well. Their data is lost, not swapped.
            if (requiredMemory == leftMemory && threshold.exceedingLowMemoryThresholdWithGC() > 0) {
                // nothing was released and it is still low memory, so we remove also memory backed entries
                exceedingGoodMemoryThreshold = threshold.exceedingGoodMemoryThreshold();
                leftMemory = evictUntil(frequentEntries, exceedingGoodMemoryThreshold, null, true);
                logger.warn("There was a low memory situation and possibly some jobs were canceled. Memory threshold before: " + exceedingGoodMemoryThreshold + " Memory threshold: " + leftMemory);
            }
            return leftMemory;
        } finally {
            threshold.decThreadCount();
        }
    }

    /**
     * Removes the expired entries of the given list and expires their data in the background.
     *
     * @param map The list head.
     * @return the memory size of the expired entries
     */
    private static long evictExpired(ExternalDataMapEntry<?, ?> map) {
        long time = System.currentTimeMillis();
        AtomicLong expiredSize = new AtomicLong();
        synchronized (LOCK) {
            ExternalDataMapEntry<?, ?> current = map.next();
            while (current != map) {
                ExternalDataMapEntry<?, ?> next = current.next();

                if (current.isExpiredAt(time)) {
                    remove(current);
                    final ExternalDataMapEntry<?, ?> entry = current;
                    // Expiry runs in the pool outside LOCK. expiredSize may therefore still be
                    // incomplete when this method returns, unless a writer thread waits below.
                    cleanupPool.execute(() -> AccessController.doPrivileged((PrivilegedAction<Void>)() -> {
                        ExternalDataMap modMap = entry.getMap();
                        expiredSize.addAndGet(entry.getMemorySize());
                        modMap.expire(entry);
                        return null;
                    }));
                }
                // An entry whose next is itself has been unlinked concurrently, so the walk cannot
                // continue through it.
                if (next == current) {
                    break;
                }
                current = next;
            }
        }
        if (Thread.currentThread() instanceof CacheWriterThread) {
            cleanupPool.awaitQuiescence(10, TimeUnit.SECONDS);
        }
        return expiredSize.longValue();
    }

    /**
     * Returns the minimum of the given time and the timeouts of all entries in the given list.
     *
     * @return Next timeout .
     */
    private static long minTimeout(long t, ExternalDataMapEntry<?, ?> map) {
        synchronized (LOCK) {
            ExternalDataMapEntry<?, ?> c = map.next();
            while (c != map) {
                t = Math.min(t, c.timeout());
                c = c.next();
            }
        }
        return t;
    }

    /**
     * Tries to release data from a given list.
     *
     * @param map The lists that contain the entries to release.
     * @param leftMemory Amount of memory left that must be free.
     * @param pending if not null, the entries are not swapped out but their data is ensured and they are moved to this list
     * @param <K> The type of key in the maps to remove.
     * @param <V> The type of value in the maps to remove.
     * @param stopWhenExpired if true the entries of memory backed maps are also removed, else they are skipped
     * @return Amount of memory that is still needs to be evicted.
     */
    private static <K, V> long evictUntil(ExternalDataMapEntry<K, V> map, long leftMemory, ExternalDataMapEntry<K, V> pending, boolean stopWhenExpired) {
        ExternalDataMapEntry<K, V> last = null;
        ExternalDataMapEntry<K, V> current = null;
        ExternalDataMapEntry<K, V> expired = null;
        while (true) {

            // The expiry of the previous entry is run here outside LOCK. Its size is counted
            // against leftMemory before the limit check.
            if (expired != null) {
                ExternalDataMap<K, V> modMap = expired.getMap();
                long memSize = expired.getMemorySize();
                modMap.expire(expired);
                expired = null;
                leftMemory -= memSize;
            }

            if (leftMemory < 0) {
                break;
            }
            synchronized (LOCK) {
                if (current == null) {
                    current = map.next();
                }

                if (current.getMap() == null) {
                    // entry removed
                    break;
                } else if (current == last || current.next() == current) {
                    // no more entries
                    break;
                } else if (!current.isLinkedTo(map)) {
                    // the entry was moved while the lock was released, we do a reset
                    current = null;
                    continue;
                }

                // The entry is unlinked under the lock. Swapping or loading then happens without
                // the lock, so other threads are not stalled by I/O.
                last = current;

                if (last.isExpired()) {
                    current = last.next();
                    remove(last);
                    // an expired entry should also release its data
                    expired = last;
                    continue;
                } else if (last.getMap().isMemoryBacked()) {
                    // memory backed entries can not be swapped out
                    current = last.next();
                    if (stopWhenExpired) {
                        remove(last);
                        expired = last;
                    }
                    continue;
                }

                // element will swapped out so we remove it from current list and add it to pending list later
                current = last.next();
                remove(last);
            }
            if (stopped) {
                return -1;
            }

            try {
                if (pending == null) {
                    // swap out the data
                    long swappedOutValue = last.swapOut();
                    leftMemory -= swappedOutValue;
                } else {
                    last.ensureData();
                    synchronized (LOCK) {
                        // The entry is re-added to pending only if no other thread has put it back
                        // into a list meanwhile. entryCount is incremented to match the earlier
                        // remove.
                        if (last.next() == last) {
                            //not already readded
                            last.addBefore(pending);
                            modCount++;
                            entryCount++;
                        }
                    }
                }
            } catch (Throwable t) {
                // the data can't be saved, just write out an error message and continue
                if (!stopped) {
                    logger.error(t);
                }
            }
        }
        return leftMemory;
    }

    /**
     * Adds a new entry to the observer.
     *
     * @param entry Entry to add.
     */
    public static void add(ExternalDataMapEntry<?, ?> entry) {

        // The caller may block here first, so new entries are slowed down while memory is low.
        threshold.blockOnLowMemory();

        synchronized (LOCK) {
            if (entry.isPermanent()) {
                // this configuration can never be dropped
                return;
            }
            // A re-added entry is first unlinked and its count taken back, so entryCount does not
            // count it twice.
            if (entry.unlink()) {
                entryCount--;
            }
            placeInList(entry);

            modCount++;
            entryCount++;
            if (entry.getMap().isMemoryBacked()) {
                // Memory-backed entries only wake the writers when they expire before the planned
                // wake-up. Other entries always wake them to be swapped.
                if (entry.timeout() < nextWakeTime) {
                    LOCK.notifyAll();
                }
            } else {
                LOCK.notifyAll();
            }
        }

        getBackgroundWriter();
    }

    @Nonnull
    public static Thread[] getBackgroundWriter() {
        if (writerThreads == null) {
            synchronized (LOCK) {
                if (writerThreads == null) {
                    // use two instances.
                    writerThreads = new Thread[2];

                    for (int i = 0; i < writerThreads.length; i++) {
                        writerThreads[i] = new CacheWriterThread(i + 1);
                        writerThreads[i].start();
                    }
                }
            }
        }
        return writerThreads;
    }

    private static void placeInList(ExternalDataMapEntry<?, ?> e) {
        switch (e.currentStrategy()) {
            case FrequentlyChanged:
                e.addBefore(frequentEntries);
                break;
            case Normal:
                e.addBefore(normalEntries);
                break;
            case RarelyUsed:
                e.addBefore(rarelyUsedEntries);
                break;
            default:
                // An unknown strategy means the enum no longer matches this switch.
                throw new IncompatibleClassChangeError();
        }
    }

    /**
     * Mark the given entry use. this entry is place on top of his current list, only iff the entry is still in a list
     *
     * @param e Entry to be moved to top.
     */
    public static void markUse(ExternalDataMapEntry<?, ?> e) {
        synchronized (LOCK) {
            if (e.unlink()) {
                placeInList(e);
            }
        }
    }

    /**
     * Remove an entry from the observer.
     *
     * @param e Entry to remove.
     */
    public static void remove(ExternalDataMapEntry<?, ?> e) {
        synchronized (LOCK) {
            if (e.unlink()) {
                entryCount--;
            }
        }
    }

    /**
     * Returns the amount of entries in all lists.
     *
     * @return Entry count.
     */
    public static int getEntryCount() {
        return entryCount;
    }

    /**
     * Thread implementation that reduces the amount of elements in each list so that the managed caches does not exceed
     * the good memory threshold.
     */
    private static class CacheWriterThread extends Thread {

        CacheWriterThread(int number) {
            super("Heap Cache Writer " + number);
            setDaemon(true);
            setPriority(Thread.MAX_PRIORITY);
        }

        @Override
        public void run() {
            AccessController.doPrivileged((PrivilegedAction<Void>)() -> {
                while (true) {
                    int theEntryCount = entryCount;
                    threshold.incThreadCount();
                    int m;
                    try {
                        // repeat until no entries were added meanwhile
                        do {
                            // The passes repeat while modCount changes, so entries added during a
                            // pass are handled before the thread sleeps.
                            m = modCount;
                            evictExpired(frequentEntries);
                            evictUntil(rarelyUsedEntries, Integer.MAX_VALUE, null, false);
                            evictUntil(normalEntries, Integer.MAX_VALUE, pendingEntries, false);
                        } while (m != modCount);
                    } finally {
                        threshold.decThreadCount();
                    }

                    // check if the memory is still okay
                    notifyListeners(threshold.exceedingGoodMemoryThreshold());

                    try {
                        synchronized (LOCK) {
                            if (m == modCount && theEntryCount == entryCount) {
                                // lets wait for the next element to drop.
                                long wake = minTimeout(minTimeout(minTimeout(Long.MAX_VALUE, frequentEntries), rarelyUsedEntries), normalEntries);
                                nextWakeTime = wake;
                                // The thread sleeps until the earliest entry timeout, but at least
                                // 1 s, so a past or near timeout does not cause a busy loop.
                                LOCK.wait(Math.max(1000, wake - System.currentTimeMillis()));
                            }
                        }
                    } catch (InterruptedException e) {
                        logger.debug(getName() + " terminated");
                        stopMemoryObserver();
                        return null;
                    }
                }
            });
        }
    }

    static void notifyListeners(long leftMemory) {
        threshold.fireMemoryEvents(memoryListeners, leftMemory);
    }

    public static void stopMemoryObserver() {
        stopped = true;
        Thread[] writers;
        synchronized (LOCK) {
            writers = writerThreads;
            writerThreads = null;
        }
        if (writers != null) {
            for (Thread writer : writers) {
                ThreadUtils.stopThread(writer);
            }
        }
    }

    /**
     * LOCK is created before threshold and the lists, so the ShutdownFinalizer in the constructor
     * is registered on class init.
     */
    private static final MemoryObserver          LOCK                      = new MemoryObserver();


    private static volatile int                      modCount                  = 0;
    private static long nextWakeTime;

    static MemoryThreshold threshold = new FinalizerMemoryThreshold();

    public static final double GOOD_MEMEORY_THRESHOLD = 0.7;

    public static final double LOW_MEMEORY_THRESHOLD;
    static {
        long maxMemoryThreshold = threshold.getMaxMemory();
        // keep 250 MB of the maximum memory free
        double proposedNewThreshold = (maxMemoryThreshold - 250 * 1024 * 1024.0) / maxMemoryThreshold;

        // the low memory threshold is at least 85%
        LOW_MEMEORY_THRESHOLD = Math.max(proposedNewThreshold, 0.85);
    }

  static {
    // This must run after LOW_MEMEORY_THRESHOLD is set. Static blocks run in textual order, so the
    // order here matters.
    threshold.setPercentageThresholds(GOOD_MEMEORY_THRESHOLD, LOW_MEMEORY_THRESHOLD);
  }

  private static Thread[] writerThreads;
  private static boolean  stopped = false;

  private static List<MemoryListener> memoryListeners;

  private static int entryCount = 0;

  /**
   * Order of the memory observer in the ShutdownManager.
   */
  static final int SHUTDOWN_ORDER = 1000000;

  static final Logger logger = LogManager.getLogger("Cache");

  private static final ExternalDataMapEntry frequentEntries     = new ExternalDataMapEntry<>();
  private static final ExternalDataMapEntry normalEntries       = new ExternalDataMapEntry<>();
  private static final ExternalDataMapEntry pendingEntries      = new ExternalDataMapEntry<>();
  private static final ExternalDataMapEntry rarelyUsedEntries   = new ExternalDataMapEntry<>();

  private static final ForkJoinPool        cleanupPool                      = new ForkJoinPool(10);

  private MemoryObserver() {
    ShutdownManager.add(new ShutdownFinalizer() {

      @Override
      public void onShutdown() {
        stopMemoryObserver();
      }

      @Override
      public int order() {
        return SHUTDOWN_ORDER;
      }
    });
  }

  /**
   * Summarizes the memory used by all managed maps at the time of the call. Entries from those maps that are currently
   * being swapped out are also taken into account, entries that have already been swapped out are not taken into
   * account.
   *
   * @return the memory space used by all managed maps
   */
  public static long getMemorySize() {
    // The array is sized before LOCK is taken. Entries added meanwhile are cut off by the length
    // check in collectEntries.
    ExternalDataMapEntry<?, ?>[] entries = new ExternalDataMapEntry[entryCount];
    synchronized (LOCK) {
      int i = collectEntries(frequentEntries, entries, 0);
      i = collectEntries(normalEntries, entries, i);
      i = collectEntries(rarelyUsedEntries, entries, i);
      collectEntries(pendingEntries, entries, i);
    }

    long size = 0;
    for (int j = 0, length = entries.length; j < length; j++) {
      ExternalDataMapEntry<?, ?> entry = entries[j];
      if (entry != null) {
        size += entry.getMemorySize();
        // Slots are cleared as they are read, so the array does not keep the entries reachable
        // during the sum.
        entries[j] = null; // to not block garbage collection after the copy
      }
    }
    return size;
  }

  private static int collectEntries(ExternalDataMapEntry<?, ?> from, ExternalDataMapEntry<?, ?>[] entries, int i) {
    int length = entries.length;
    ExternalDataMapEntry<?, ?> current = from.next(); //inside a synchronized block
    while (current != from && i < length) {
      ExternalDataMapEntry<?, ?> next = current.next();
      if (next == current) {
        // no more entries
        break;
      }
      entries[i++] = current;
      current = next;
    }
    return i;
  }

  /**
   * Test if we still have space in the memory.
   *
   * @return true if we can allocate new objects.
   */
  public static boolean checkMemory() {
    long exceedingGoodMemoryThreshold = releaseMemory();
    return (exceedingGoodMemoryThreshold <= 0);
  }

    /**
     * Register a memory listener.
     *
     * @param listener listener to be notified.
     */
    public static void addMemoryListener(MemoryListener listener) {
        synchronized (LOCK) {
            if (memoryListeners == null) {
                // A CopyOnWriteArrayList lets fireMemoryEvents iterate without LOCK while
                // listeners are added.
                memoryListeners = new CopyOnWriteArrayList<>();
            }
            memoryListeners.add(listener);
        }
    }

    /**
     * Change the values for low memory threshold. this may influence the low memory thread writes back important entries
     * even if the creation threads needs it. This is very technical.
     *
     * @param goodMemoryThreshold when the application is using more memory than this threshold JVM can drop
     *                            older entries and write them to disk.
     * @param lowMemoryThreshold when crossing this threshold we start informing the listeners about memory problems.
     */
    public static void setPercentageThresholds(double goodMemoryThreshold, double lowMemoryThreshold) {
        threshold.setPercentageThresholds(goodMemoryThreshold, lowMemoryThreshold);
    }
}
