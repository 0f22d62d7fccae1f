package com.inet.report.renderer.base;

import com.inet.report.BaseUtils;
import com.inet.report.EngineStatistics;

import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

import javax.annotation.Nonnull;

/**
 * This class represents the engine statistics.
 */
public class EngineStatisticsImpl implements EngineStatistics, Serializable {
    /**
     * The CPU time of the report loading
     */
    private long loadingCpuTime;
    /**
     * The CPU time of the data fetching
     */
    private long dataFetchingCpuTime;
    /**
     * The CPU time of the main execution
     */
    private long mainExecutionCpuTime;
    /**
     * The CPU time of the sub executions
     */
    private long subExecutionCpuTime;

    /**
     * The system wall-clock time of the report loading.
     */
    private long loadingSystemTime;
    /**
     * The system wall-clock time of the data fetching phase.
     */
    private long dataFetchingSystemTime;
    /**
     * The system wall-clock time of the execution (main branch) phase.
     */
    private long executionSystemTime;

    /**
     * Null when thread CPU time is unsupported or setup failed; wall-clock nanoTime is then used
     * instead.
     */
    private static final ThreadMXBean threadMxBean;

    static {
        ThreadMXBean threadMXBean = null;
        try {
            threadMXBean = ManagementFactory.getThreadMXBean();
            if (threadMXBean.isCurrentThreadCpuTimeSupported()) {
                threadMXBean.setThreadCpuTimeEnabled(true);
                // Trial read, so a failing bean throws inside the try and ends up null.
                threadMXBean.getCurrentThreadCpuTime();
            } else {
                threadMXBean = null;
            }
        } catch (Throwable th) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug(th.toString());
            }
            threadMXBean = null;
        }
        threadMxBean = threadMXBean;
    }

    /**
     * Per-thread start mark, since each thread's CPU time is measured against its own counter.
     */
    private static final ThreadLocal<Long> threadStartCpu = new ThreadLocal<Long>();
    /**
     * Volatile so that time added by one thread is visible to the thread that later takes it.
     */
    private volatile long pendingCpuTime;
    /**
     * The System.nanoTime() at the last phase boundary, used to compute the system wall-clock
     * time of each phase.
     */
    private long lastNanoTime = System.nanoTime();
    /**
     * The System.nanoTime() at the beginning of the main execution (beginMainExecution()).
     */
    private transient long mainStartNanos;
    private ProgressPhase phase;
    private int progressValue;
    private long startTime;

    /**
     * Creates a new EngineStatistics-instance.
     */
    public EngineStatisticsImpl() {
        // Epoch milliseconds, returned by getRenderStartDate.
        this.startTime = System.currentTimeMillis();
        // Together with the lastNanoTime initialiser, this makes the loading deltas start at
        // construction.
        markCpuStart();
        phase = ProgressPhase.DATA_FETCHING;
    }

    /**
     * @return the current thread's cpu time in nanoseconds, or {@link System#nanoTime()} if it is not available.
     */
    long currentThreadCpuTime() {
        if (threadMxBean != null) {
            return threadMxBean.getCurrentThreadCpuTime();
        }
        return System.nanoTime();
    }

    /**
     * @return the {@link System#nanoTime()} value of the beginning of the main execution.
     */
    public long getMainStartNanos() {
        return mainStartNanos;
    }

    /**
     * Marks the start this thread's cpu time for the entry {@link #accumulatePendingCpu()}.
     */
    public void markCpuStart() {
        threadStartCpu.set(new Long(currentThreadCpuTime()));
    }

    /**
     * Accumulate the cpu time spend since the last call to {@link #markCpuStart()} of this thread.
     */
    public void accumulatePendingCpu() {
        // Without a mark nothing is added; clearing the mark keeps a second call from counting the
        // same time twice.
        Long start = threadStartCpu.get();
        if (start != null) {
            pendingCpuTime += currentThreadCpuTime() - start;
            threadStartCpu.set(null);
        }
    }

    /**
     * @return the cpu time spend since the last call to {@link #markCpuStart()} of this thread. Marks this as a new start position.
     */
    private long takeCpuDelta() {
        // If this thread has a mark, the result is only the time since that mark and the pending
        // time is dropped; otherwise the pending time is returned. Either way pending is reset and
        // now becomes the new mark.
        long now = currentThreadCpuTime();
        Long start = threadStartCpu.get();

        long cpu = pendingCpuTime;
        if (start != null) {
            cpu = now - start;
        }
        pendingCpuTime = 0;
        threadStartCpu.set(new Long(now));
        return cpu;
    }

    /**
     * @return the system wall-clock time (in nanoseconds) elapsed since the last call of this method.
     * Marks this as a new start position.
     */
    private long takeSystemDelta() {
        // Uses nanoTime differences, so changes to the system clock do not affect the phase times.
        long now = System.nanoTime();
        long delta = now - lastNanoTime;
        lastNanoTime = now;
        return delta;
    }

    /**
     * This method is called if the report loading is done.
     */
    public void finishLoading() {
        this.loadingCpuTime = takeCpuDelta();
        this.loadingSystemTime = takeSystemDelta();
        phase = ProgressPhase.DATA_FETCHING;
    }

    /**
     * This method is called if the data fetching phase is done.
     *
     * @param hasNext true, if the rendering phase follows
     */
    public void finishDataFetching(boolean hasNext) {
        this.dataFetchingCpuTime = takeCpuDelta();
        this.dataFetchingSystemTime = takeSystemDelta();
        if (hasNext) {
            setPhase(ProgressPhase.RENDERING, 0f);
        }
    }

    /**
     * This method must be called to start the main execution phase.
     */
    public void beginMainExecution() {
        // Adds rather than assigns, so CPU time since the last phase boundary is added to any main
        // execution time already counted.
        this.mainExecutionCpuTime += takeCpuDelta();
        this.mainStartNanos = System.nanoTime();
    }

    /**
     * This method is called if a running report is done. The pending cpu time
     * is added to the corresponding cpu counter.
     *
     * @param mainExecution true, if this is called from the thread executing the main branch of the report
     */
    public void finishExecution(boolean mainExecution) {
        // Must come first so this thread's open mark is already in pendingCpuTime before it is
        // added.
        accumulatePendingCpu();
        long cpu = pendingCpuTime;
        pendingCpuTime = 0;
        if (mainExecution) {
            this.mainExecutionCpuTime += cpu;
            // Only the main branch sets the execution wall-clock time; sub executions add CPU time
            // only.
            this.executionSystemTime = takeSystemDelta();
        } else {
            this.subExecutionCpuTime += cpu;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getLoadingCpuTime() {
        return loadingCpuTime;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getDataFetchingCpuTime() {
        return dataFetchingCpuTime;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getMainExecutionCpuTime() {
        return mainExecutionCpuTime;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getSubExecutionCpuTime() {
        return subExecutionCpuTime;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getTotalCpuTime() {
        // All values are in nanoseconds; toString divides by 1,000,000 for milliseconds.
        return loadingCpuTime + dataFetchingCpuTime + mainExecutionCpuTime + subExecutionCpuTime;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getLoadingSystemTime() {
        return loadingSystemTime;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getDataFetchingSystemTime() {
        return dataFetchingSystemTime;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getExecutionSystemTime() {
        return executionSystemTime;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getTotalSystemTime() {
        return loadingSystemTime + dataFetchingSystemTime + executionSystemTime;
    }

    @Override
    @Nonnull
    public String toString() {
        String lineSeparator = System.lineSeparator();
        StringBuilder sb = new StringBuilder();
        sb.append("Engine Statistics:").append(lineSeparator);
        // Integer division truncates; for example, 2,499,999 ns prints as 2ms.
        sb.append("  report loading cpu time: ").append(getLoadingCpuTime() / 1000000).append("ms").append(lineSeparator);
        sb.append("  data fetching  cpu time: ").append(getDataFetchingCpuTime() / 1000000).append("ms").append(lineSeparator);
        sb.append("  main execution cpu time: ").append(getMainExecutionCpuTime() / 1000000).append("ms").append(lineSeparator);
        sb.append("  sub execution  cpu time: ").append(getSubExecutionCpuTime() / 1000000).append("ms").append(lineSeparator);
        sb.append("  total running  cpu time: ").append(getTotalCpuTime() / 1000000).append("ms").append(lineSeparator);
        sb.append("  report loading system time: ").append(getLoadingSystemTime() / 1000000).append("ms").append(lineSeparator);
        sb.append("  data fetching  system time: ").append(getDataFetchingSystemTime() / 1000000).append("ms").append(lineSeparator);
        sb.append("  execution      system time: ").append(getExecutionSystemTime() / 1000000).append("ms").append(lineSeparator);
        sb.append("  total running  system time: ").append(getTotalSystemTime() / 1000000).append("ms").append(lineSeparator);
        return sb.toString();
    }

    /**
     * Set new phase and its progress value.
     * @param phase the phase
     * @param current the progress within the phase
     */
    public void setPhase(ProgressPhase phase, float current) {
        // Progress is computed from the new phase; for example, RENDERING at 0 gives 30.
        this.progressValue = phase.scaleProgress(current);
        this.phase = phase;
    }

    /**
     * Returns the report rendering progress phase
     * @return progress phase
     */
    public ProgressPhase getPhase() {
        return phase;
    }

    /**
     * Returns the report rendering progress value in percent
     * @return progress value
     */
    public int getProgressValue() {
        return progressValue;
    }

    @Override
    public long getRenderStartDate() {
        return startTime;
    }
}
