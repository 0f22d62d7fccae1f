package com.inet.shared.utils;

import com.inet.annotations.InternalApi;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counter that count the number of increments over a given period.<br>
 * The counter is thread safe.
 */
@InternalApi
public class FrequencyCounter {
    
    private final long interval;
    private final int[] buckets;
    private final AtomicInteger currentCount = new AtomicInteger();
    private long windowStart;
    private int total;
    private long lastTime;

    /**
     * Creates a counter for a period.
     * @param interval period
     * @param unit unit of period
     */
    public FrequencyCounter(final long interval, final TimeUnit unit) {
        this(interval, unit, 16);
    }

    /**
     * Creates a counter for a period.
     * @param interval period
     * @param unit unit of period
     * @param precision the number of windows to count the events
     */
    public FrequencyCounter(final long interval, final TimeUnit unit, int precision) {
        this.interval = unit.toMillis(interval);
        if (this.interval <= 0) {
            throw new IllegalArgumentException("Interval mus be a positive value:" + interval);
        }
        // precision must be at least 1; zero makes interval / buckets.length divide by zero in
        // shiftWindows.
        buckets = new int[precision];
        lastTime = now();
        // Starting one interval back makes the first window begin now, so time - windowStart -
        // interval measures age of the open window.
        windowStart = lastTime - this.interval;
    }

    /**
     * increment the count
     */
    public void increment() {
        // Windows are shifted before counting so the increment lands in the current window, not
        // one that has already expired.
        shiftWindows(lastTime = now());
        currentCount.incrementAndGet();
    }

    /**
     * get the time of last {@link #increment()} call.
     * @return the time as value for {@link System#currentTimeMillis()}
     */
    public long getLastTime() {
        return lastTime;
    }

    /**
     * get the count for the last period.<br>
     * Note: This method is not 100% accurate but replaces precise counting with faster blocked counts.
     * @return the estimated number of {@link #increment()} events in the last period.
     */
    public int getCount() {
        long current = now();
        shiftWindows(current);
        // Fraction of the oldest bucket that has fallen out of the period; e.g. interval 1600 ms,
        // 16 buckets, 50 ms into the open window gives fraction 0.5 and removes half of
        // buckets[0].
        double fraction = ((current - windowStart - interval) * buckets.length) / (double)interval;
        int expired = (int)(buckets[0] * fraction);
        return total + currentCount.get() - expired;
    }

    private void shiftWindows(long time) {
        // The unsynchronized check lets most calls skip locking; the loop re-checks under the lock
        // because another thread may already have shifted.
        if (time - windowStart - interval > interval / buckets.length) {
            synchronized (buckets) {
                long windowSize = interval / buckets.length;
                while ((time - windowStart - interval) > windowSize) {
                    int now = currentCount.getAndSet(0);
                    // With nothing counted in the open window and every bucket empty, shifting
                    // would only move zeros, so the window jumps directly to the current time.
                    if ((now | total) == 0) {
                        windowStart = time - interval;
                        break;
                    }
                    int last = buckets.length - 1;
                    // total stays equal to the sum of buckets: the dropped oldest bucket is
                    // subtracted and the new one added.
                    total = total + (now - buckets[0]);
                    System.arraycopy(buckets, 1, buckets, 0, last);
                    buckets[last] = now;
                    windowStart += windowSize;
                }
            }
        }
    }

    static long now() {
        return System.currentTimeMillis();
    }

}
