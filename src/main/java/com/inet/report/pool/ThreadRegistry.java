package com.inet.report.pool;

import com.inet.report.BaseUtils;

import java.util.ArrayList;

/**
 * Holds a list of threads that can be stopped together.
 *
 */
public class ThreadRegistry
{
    private ArrayList<Object> threads = new ArrayList<Object>();

    /**
     * Finish all threads in the record.
     */
    public synchronized void shutdown()
    {
        // stop all remaining threads
        for( Thread thread : (ArrayList<Thread>)(ArrayList)threads )
        {
            BaseUtils.stopThread( thread );
        }
    }
}
