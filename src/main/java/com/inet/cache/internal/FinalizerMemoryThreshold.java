package com.inet.cache.internal;

import com.inet.cache.MemoryListener;
import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

/**
 * Implementation that uses sentinel objects and their finalization method to listen to low memory situations. when JVM
 * release a sentinel we get informed.
 */
public class FinalizerMemoryThreshold implements MemoryThreshold {

  /**
   * The maximum amount of bytes available.
   */
  private long maxMemory;

  /**
   * Share of the maximum memory above which the memory is low
   */
  private double lowMemoryThreshold;

  /**
   * Share of the maximum memory up to which the memory is good
   */
  private double goodMemoryThreshold;

  /**
   * Amount of threads running in the memory observer
   */
  private final AtomicInteger   threadCount             = new AtomicInteger();

  /**
   * True if the listeners were last informed about a good memory situation
   */
  private volatile boolean      lowMemoryActive;

  /**
   * References to those sentinels which are invoked when a GC has happened
   */
  private ArrayDeque<FinalizerSentinel> sentinels            = new ArrayDeque<FinalizerSentinel>();

  /**
   * The heap memory pools of the JVM
   */
  private final List<MemoryPoolMXBean> heapPools;

  /**
   * True if we already have a job to perform a gc
   */
  private final AtomicBoolean           gcRequested     = new AtomicBoolean();
  /**
   * Marker used to detect if we have already an running thread that will call explicitly run finalization
   */
  private final AtomicBoolean           finalizationRequested = new AtomicBoolean();

  /**
   * Heap pools are filtered first, so that blockOnLowMemory only sums heap collection usage and
   * ignores non-heap pools such as code cache or metaspace.
   */
  FinalizerMemoryThreshold() {
    this.heapPools = ManagementFactory.getMemoryPoolMXBeans();
    // Only HEAP pools are relevant for the low memory situation.
    for (Iterator<MemoryPoolMXBean> iterator = heapPools.iterator(); iterator.hasNext();) {
      MemoryPoolMXBean pool = iterator.next();
      if (pool.getType() != MemoryType.HEAP) {
        iterator.remove();
      }
    }
    // The maximum is resolved once here and cached in maxMemory. The threshold methods multiply by
    // this field directly, so it must already be set before they are used.
    getMaxMemory();

    // the sentinels are released by the GC and recreate themselves in their finalize()
    for (int i = 0; i < 10; i++) {
      sentinels.addLast(new FinalizerSentinel());
    }
    new FinalizerSentinel();
  }

  @Override
  public long getMaxMemory() {
    // A positive value is cached and returned. Zero means it has not been computed yet.
    if (maxMemory > 0) {
      return maxMemory;
    }
    long newMaxMemory = Runtime.getRuntime().maxMemory();
    // If maxMemory() returns Long.MAX_VALUE, the heap has no limit. In that case the estimate is
    // the current heap plus the free physical memory.
    if (newMaxMemory == Long.MAX_VALUE) {
      newMaxMemory = Runtime.getRuntime().totalMemory() + ((OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean()).getFreePhysicalMemorySize();
      // The 32 bit cap is 1424 MiB = 1,493,172,224 bytes. The product still fits into an int, so
      // it does not overflow.
      if (newMaxMemory > 1424 * 1024 * 1024 && "32".equals(System.getProperty("sun.arch.data.model"))) {
        // limit for a 32 bit VM
        newMaxMemory = 1424 * 1024 * 1024;
      }
    }
    maxMemory = newMaxMemory;
    return newMaxMemory;
  }

  @Override
  public long exceedingGoodMemoryThreshold() {
    Runtime runtime = Runtime.getRuntime();
    long totalUsedMemory = runtime.totalMemory() - runtime.freeMemory();
    // The result is positive when used memory is above the good share. For example, with a 1000 MB
    // max, a 0.7 threshold and 750 MB used, it returns 50 MB.
    return totalUsedMemory - (long)(maxMemory * goodMemoryThreshold);
  }

  /**
   * Calculates the used memory in bytes above the low memory threshold. If negative the used memory is below the
   * threshold, if positive we have a low memory situation.
   *
   * @return the used memory above the low memory threshold, else a negative number.
   */
  public long exceedingLowMemoryThreshold() {
    Runtime runtime = Runtime.getRuntime();
    long totalUsedMemory = runtime.totalMemory() - runtime.freeMemory();
    return totalUsedMemory - (long)(maxMemory * lowMemoryThreshold);
  }

  @Override
  public long exceedingLowMemoryThresholdWithGC() {
    long exceedingMemory = exceedingLowMemoryThreshold();
    if (exceedingMemory > 0) {
      // This is the whole headroom above the low threshold. For example, with a 1000 MB max and a
      // 0.85 threshold, it is 150 MB. It is capped to the int range for the allocation, so a
      // headroom above 2 GiB is limited to Integer.MAX_VALUE bytes.
      exceedingMemory = (long)(maxMemory * (1.0 - lowMemoryThreshold));
      try {
        // check if we can allocate the free part of the memory, on success the first byte of the buffer (zero) is taken
        exceedingMemory = (new byte[(int)Math.min(exceedingMemory, Integer.MAX_VALUE)])[0];
      } catch (OutOfMemoryError e) {
        // the allocation failed, the value stays positive
      }
      if (exceedingMemory > 0) {
        // Only one caller runs System.gc() at a time. Concurrent callers skip the GC and simply
        // measure again.
        if (gcRequested.compareAndSet(false, true)) {
          MemoryObserver.logger.warn("There was a low memory, try a full gc");
          System.gc();
          gcRequested.set(false);
        }
        exceedingMemory = exceedingLowMemoryThreshold();
      }
    }
    return exceedingMemory;
  }

  @Override
  public void fireMemoryEvents(@Nullable List<MemoryListener> listeners, long leftMemory) {
    if (listeners != null) {
      long exceedingGoodMemoryThreshold;
      boolean lowMemory;
      // A negative leftMemory means memory is good. Good events fire only on the change from low
      // to good, and lowMemoryActive records that a good event was last sent.
      if (leftMemory < 0) {
        if (lowMemoryActive) {
          // already fired
          return;
        }
        lowMemory = false;
        exceedingGoodMemoryThreshold = leftMemory;
      } else {
        long goodMemory = (long)(maxMemory * goodMemoryThreshold);
        Runtime runtime = Runtime.getRuntime();
        // Used memory is capped at goodMemory + leftMemory, so a large momentary reading cannot
        // raise the reported excess above what is still left to release.
        long totalUsedMemory = Math.min(runtime.totalMemory() - runtime.freeMemory(), goodMemory + leftMemory);
        exceedingGoodMemoryThreshold = totalUsedMemory - (long)(maxMemory * lowMemoryThreshold);
        if (exceedingGoodMemoryThreshold > 0) {
          lowMemory = true;
        } else if (totalUsedMemory > goodMemory) {
          return;
        } else if (lowMemoryActive) {
          // already fired
          return;
        } else {
          lowMemory = false;
        }
      }
      // This is set before the listeners are called. Low events are not deduplicated and fire each
      // time, while good events fire only once per change.
      lowMemoryActive = !lowMemory;
      for (MemoryListener memoryListener : listeners) {
        if (lowMemory) {
          memoryListener.onLowMemory(exceedingGoodMemoryThreshold);
        } else {
          memoryListener.onGoodMemory();
        }
      }
    }
  }

  /**
   * Blocks the calling thread while the memory observer is running and the memory is low.
   */
  @SuppressWarnings({"java:S2696", "javadoc", "java:S2589"})
  @Override
  public void blockOnLowMemory() {
    int threads = threadCount.get();
    // A caller is blocked only while observer threads are evicting. If none are running, no one
    // would wake it up.
    if ((threads > 0) && (exceedingLowMemoryThreshold() > 0)) {
      // sum of the used memory of all heap pools after their last collection
      long usedFreePlusSurvivor = 0;
      for (MemoryPoolMXBean mbean: heapPools) {
        MemoryUsage heap = mbean.getCollectionUsage();
        if (heap != null) {
          long current = heap.getUsed();
          if (current > 0) {
            usedFreePlusSurvivor += current;
          }
        }
      }
      // If the data that survived the last collection is below the good share, a plain GC should
      // be enough. The GC runs on another thread so the caller returns at once.
      if (usedFreePlusSurvivor > 0 && usedFreePlusSurvivor < getMaxMemory() * goodMemoryThreshold) {
        // a GC can free enough memory
        if (gcRequested.compareAndSet(false, true)) {
          // invoke the GC in another thread
          new Thread(() -> {
            System.gc();
            gcRequested.set(false);
          }, "Trigger GC").start();
        }
        return;
      }

      reclaimMemory();
    }
  }

  /**
   * Performs up to 5 GC runs and waits until the memory situation is acceptable or the memory observer threads have
   * finished.
   */
  private void reclaimMemory() {
    // Each pass waits at most 2 s, so the caller is blocked for about 10 s at most. decThreadCount
    // wakes it early.
    for (int i=0; i<5; i++) {
      if (gcRequested.compareAndSet(false, true)) {
        System.gc();
        gcRequested.set(false);
      }
      if (threadCount.get() > 0 && exceedingLowMemoryThreshold() > 0) {
        // Only one daemon thread at a time runs runFinalization. That lets pending sentinel
        // finalizers run and trigger releaseMemory.
        if (finalizationRequested.compareAndSet(false, true)) {
          Thread t = new Thread(() -> {
            System.runFinalization();
            finalizationRequested.set(false);
          }, "runFinalization waiter");
          t.setDaemon(true);
          t.start();
        }
        synchronized (this) {
          try {
            wait(2000);
          } catch (InterruptedException e) {
            throw new RuntimeException(e);
          }
        }
      } else {
        return;
      }
    }
  }

  @Override
  public void incThreadCount() {
    threadCount.incrementAndGet();
  }

  @Override
  public void decThreadCount() {
    // The counter is decremented under the monitor, so waiters in reclaimMemory do not miss the
    // notifyAll.
    synchronized (this) {
      threadCount.decrementAndGet();
      notifyAll();
    }
  }

  @Override
  public void setPercentageThresholds(double goodMemoryThreshold, double lowMemoryThreshold) {
    this.goodMemoryThreshold = goodMemoryThreshold;
    this.lowMemoryThreshold = lowMemoryThreshold;
  }

  /**
   * Each sentinel recreates itself, this ensures that there is always a new sentinel.
   */
  private class FinalizerSentinel {

    @SuppressWarnings({"java:S1237", "java:S1182"})
    @Override
    protected void finalize() {
      // replace the oldest sentinel by a new one
      sentinels.addLast(new FinalizerSentinel());
      sentinels.removeFirst();
      MemoryObserver.notifyListeners(MemoryObserver.releaseMemory());
    }
  }
}
