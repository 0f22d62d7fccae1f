package com.inet.report.renderer.base;

import com.inet.report.BaseUtils;
import com.inet.report.EngineStatistics;

import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

import javax.annotation.Nonnull;

/**
 * Engine statistic data. Collects the cpu and system times of the different execution stages and the current
 * progress of the execution.
 */
public class EngineStatisticsImpl implements EngineStatistics, Serializable
{
    private long loadingCpuTime, dataFetchingCpuTime, mainExecutionCpuTime, subExecutionCpuTime, loadingSystemTime,
        dataFetchingSystemTime, executionSystemTime;

    private static final ThreadMXBean MX;

    /**
     * Sum of CPU time collected by endThread from worker threads; volatile so a later read on
     * another thread sees the latest sum.
     */
    private volatile long threadCpuTime;

    /**
     * Per-thread start mark for CPU time; a value set by one thread is never seen by another, so
     * start and end must run on the same thread.
     */
    private static final ThreadLocal<Long> LAST_THREAD_CPU_TIME;

    /**
     * Wall-clock mark that finishSystemTime measures from and moves forward, so loading, data
     * fetching and execution time follow one another without gaps.
     */
    private long lastTime = System.nanoTime();

    static
    {
        // The bean is resolved once for the whole class; if thread CPU time is unsupported or any
        // lookup throws, MX stays null and getCpuTime falls back to wall-clock nanoseconds.
        ThreadMXBean threadMXBean;
        try
        {
            threadMXBean = ManagementFactory.getThreadMXBean();
            if( threadMXBean.isCurrentThreadCpuTimeSupported() )
            {
                threadMXBean.setThreadCpuTimeEnabled( true );
                // The first read is made here so a platform that throws on reading fails inside
                // this try block and not later during a report run.
                threadMXBean.getCurrentThreadCpuTime();
            }
            else
            {
                threadMXBean = null;
            }
        }
        catch( Throwable e )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( e.toString() );
            }
            threadMXBean = null;
        }
        MX = threadMXBean;
        LAST_THREAD_CPU_TIME = new ThreadLocal<>();
    }

    /**
     * Holds the system nano time at which the last engine execution finished
     */
    private transient long engineExecuteTime;

    /**
     * Holds the last state that has been set by the process
     */
    private EngineState state;

    /**
     * Use this value to display the progress to the user.
     */
    private int totalPercentageProgress;

    /**
     * Epoch milliseconds when the instance was made, returned as the render start date.
     */
    private long startTime = System.currentTimeMillis();

    /**
     * Create instance
     */
     public EngineStatisticsImpl()
    {
        startThread();
        state = EngineState.DATA_FETCHING;
    }

    /**
     * Returns Current Thread CPU time
     *
     * @return {@link long} the time in nano
     */
    long getCpuTime()
    {
        // Without MX the value is elapsed wall time, so the CPU figures then also count time spent
        // waiting.
        if( MX != null )
        {
            return MX.getCurrentThreadCpuTime();
        }
        return System.nanoTime();
    }

    /**
     * Returns the system nano time at which the last engine execution finished
     *
     * @return {@link long} in nanos
     */
    public long getEngineExecuteTime()
    {
        return engineExecuteTime;
    }

    /**
     * Sets Thread CPU data time of the current Thread
     */
    public void startThread()
    {
        LAST_THREAD_CPU_TIME.set( new Long( getCpuTime() ) );
    }

    /**
     * Adds the CPU time spent since the start of the current Thread to the thread cpu time
     */
    public void endThread()
    {
        // A thread that never called startThread, or already ended, adds nothing.
        Long l = LAST_THREAD_CPU_TIME.get();
        if( l != null )
        {
            // Example: start mark 5,000,000 ns and now 12,000,000 ns adds 7,000,000 ns to the sum.
            threadCpuTime += getCpuTime() - l.longValue();
            LAST_THREAD_CPU_TIME.set( null );
        }
    }

    /**
     * Computes the Cpu time
     *
     * @return {@link long} the computed time in the Thread
     */
    private long finishCpuTime()
    {
        // If the calling thread has a start mark, only its own elapsed CPU time counts and the sum
        // from other threads is dropped; without a mark the sum is returned. Either way the sum is
        // cleared and a new mark is set, so the next stage starts from now.
        long threadTime = getCpuTime();
        Long lastTime = LAST_THREAD_CPU_TIME.get();
        long cpuTime = threadCpuTime;
        if( lastTime != null )
        {
            cpuTime = threadTime - lastTime.longValue();
        }
        threadCpuTime = 0;
        LAST_THREAD_CPU_TIME.set( new Long( threadTime ) );
        return cpuTime;
    }

    /**
     * Returns execution time in the SystemTime
     *
     * @return {@link long} computed time
     */
    private long finishSystemTime()
    {
        long now = System.nanoTime();
        long result = now - lastTime;
        lastTime = now;
        return result;
    }

    /**
     * Computes loading time
     */
    public void finishLoading()
    {
        // Stage times are assigned, not added, so calling a finish method twice keeps only the
        // last interval.
        loadingCpuTime = finishCpuTime();
        loadingSystemTime = finishSystemTime();
        state = EngineState.DATA_FETCHING;
    }

    /**
     * Computes data fetching time
     * 
     * @param executeOnClient if true the state switches to RENDERING
     */
    public void finishDataFetching(boolean executeOnClient)
    {
        dataFetchingCpuTime = finishCpuTime();
        dataFetchingSystemTime = finishSystemTime();
        if( executeOnClient )
        {
            // Progress is reset to the start of the rendering stage; without executeOnClient the
            // state stays as it was.
            updateProgress( EngineState.RENDERING, 0f );
        }
    }

    /**
     * Adds the cpu time of the engine execution to the main execution time and records the end time.
     */
    public void finishEngineExecute()
    {
        // Added, not assigned, so repeated engine runs add up; the nano timestamp is only
        // comparable with other System.nanoTime values.
        mainExecutionCpuTime += finishCpuTime();
        engineExecuteTime = System.nanoTime();
    }

    /**
     * Ends the execution in the current thread
     */
    public void finishExecution( boolean mainExecution )
    {
        // endThread adds this thread's interval to the sum first, so the addition below includes
        // it; the sum is then cleared.
        endThread();
        long cpuTime = threadCpuTime;
        threadCpuTime = 0;
        if( mainExecution )
        {
            mainExecutionCpuTime += cpuTime;
            // Only the main execution closes the wall-clock interval, so sub executions add no
            // system time.
            executionSystemTime = finishSystemTime();
        }
        else
        {
            subExecutionCpuTime += cpuTime;
        }
    }

    @Override
    public long getLoadingCpuTime()
    {
        return loadingCpuTime;
    }

    @Override
    public long getDataFetchingCpuTime()
    {
        return dataFetchingCpuTime;
    }

    @Override
    public long getMainExecutionCpuTime()
    {
        return mainExecutionCpuTime;
    }

    @Override
    public long getSubExecutionCpuTime()
    {
        return subExecutionCpuTime;
    }

    @Override
    public long getTotalCpuTime()
    {
        // The sum of the stage values; when MX is null these are wall-clock nanoseconds.
        return loadingCpuTime + dataFetchingCpuTime + mainExecutionCpuTime + subExecutionCpuTime;
    }

    @Override
    public long getLoadingSystemTime()
    {
        return loadingSystemTime;
    }

    @Override
    public long getDataFetchingSystemTime()
    {
        return dataFetchingSystemTime;
    }

    @Override
    public long getExecutionSystemTime()
    {
        return executionSystemTime;
    }

    @Override
    public long getTotalSystemTime()
    {
        return loadingSystemTime + dataFetchingSystemTime + executionSystemTime;
    }

    @Override
    @Nonnull
    public String toString()
    {
        String ln = System.lineSeparator();
        StringBuilder sb = new StringBuilder();
        sb.append( "Engine Statistics:" ).append( ln );
        // Values are nanoseconds; dividing by 1,000,000 cuts them down to whole milliseconds, for
        // example 2,999,999 ns shows as 2ms.
        sb.append( "  report loading cpu time: " ).append( getLoadingCpuTime() / 1000000 ).append( "ms" ).append( ln );
        sb.append( "  data fetching  cpu time: " ).append( getDataFetchingCpuTime() / 1000000 ).append( "ms" )
            .append( ln );
        sb.append( "  main execution cpu time: " ).append( getMainExecutionCpuTime() / 1000000 ).append( "ms" )
            .append( ln );
        sb.append( "  sub execution  cpu time: " ).append( getSubExecutionCpuTime() / 1000000 ).append( "ms" )
            .append( ln );
        sb.append( "  total running  cpu time: " ).append( getTotalCpuTime() / 1000000 ).append( "ms" ).append( ln );
        sb.append( "  report loading system time: " ).append( getLoadingSystemTime() / 1000000 ).append( "ms" )
            .append( ln );
        sb.append( "  data fetching  system time: " ).append( getDataFetchingSystemTime() / 1000000 ).append( "ms" )
            .append( ln );
        sb.append( "  execution      system time: " ).append( getExecutionSystemTime() / 1000000 ).append( "ms" )
            .append( ln );
        sb.append( "  total running  system time: " ).append( getTotalSystemTime() / 1000000 ).append( "ms" )
            .append( ln );
        return sb.toString();
    }

    public void updateProgress( EngineState newState, float stateProgress )
    {
        // The stage works out its own share of the overall percentage from the progress within the
        // stage.
        int total = newState.computeTotalPercentageProgress( stateProgress );
        totalPercentageProgress = total;
        state = newState;
    }

    public EngineState getState()
    {
        return state;
    }

    public int getTotalPercentageProgress()
    {
        return totalPercentageProgress;
    }

    @Override
    public long getRenderStartDate()
    {
        return startTime;
    }

}
