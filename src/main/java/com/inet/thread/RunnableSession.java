package com.inet.thread;

import com.inet.annotations.InternalApi;

/**
 * A Session that knows how to copy and change the local thread values.
 */
@InternalApi
public interface RunnableSession
{
    /**
     * A method to set all thread local variables to this thread/context.
     */
    void setThreadLocal();

    /**
     * A method that reset any thread local or distributed locks that was created for this session.
     */
    void resetThreadLocal();

    /**
     * Add consumed CPU time. Calls from different threads are allowed.
     *
     * @param cpuTime in nanoseconds
     */
    default void addCpuTime(long cpuTime)
    {
        // unsupported, cpu time will be not updated
    }

    /**
     * Get the sum of all submitted CPU time calls.
     *
     * @return all consumed CPU time, or 0 if {@link #addCpuTime(long)} is not called
     */
    default long getConsumedCpuTime()
    {
        return 0l;
    }
}
