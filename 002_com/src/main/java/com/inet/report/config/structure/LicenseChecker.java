package com.inet.report.config.structure;

import com.inet.report.BaseUtils;
import com.inet.report.config.structure.util.ConfigUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Checks license keys in the background and caches the results.
 */
public class LicenseChecker
{
    private static LicenseChecker instance = null;

    /**
     * The executor's own work queue. It is kept as a field so findPending can scan tasks that have
     * not started yet.
     */
    private BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>();
    /**
     * Shared with the tasks, which append their results. The synchronized wrapper makes single
     * adds and removes atomic.
     */
    private List<LicenseCheckResult> cache = Collections.synchronizedList(new ArrayList<LicenseCheckResult>());
    private LicenseCheckExecutor executor = new LicenseCheckExecutor(taskQueue );


    private LicenseChecker()
    {
        super( );
    }

    /**
     * start an asynchronously license check and prefetch the result to cache it.
     * @param ip ip for the license check
     * @param version the server version
     * @param keys the keys
     */
    public void prefetch(String ip, int version, String keys)
    {
        // Checks the cache, then the running task, then queued tasks. A new task is queued only if
        // all three miss, so the same ip, version and keys are not queued twice.
        if( findCached( ip, version, keys ) != null )
            return;

        // The cast holds because only LicenseCheckTask instances are ever submitted.
        LicenseCheckTask currentTask = (LicenseCheckTask)executor.getCurrentTask();
        if( currentTask != null && currentTask.getIp( ).equals( ip ) && currentTask.getVersion( ) == version && ConfigUtils.isEqual(keys, currentTask.getKeys() ))
            return;// such a task is already running

        LicenseCheckTask task = findPending( ip, version, keys );
        if ( task != null )
            return;// such a task is already queued



        executor.execute( new LicenseCheckTask(ip, version, cache, keys));
    }

    /**
     * get the result for a license check. If it was not found in cache, a synchronously lookup will be done
     * @param ip
     * @param version
     * @param keys the keys
     * @return the LicenseCheckResult
     */
    public LicenseCheckResult fetch(String ip, int version, String keys)
    {
        LicenseCheckResult result = findCached( ip, version, keys );
        if (result != null )
            return result;

        // now or in future the result can be available
        LicenseCheckTask currentTask = (LicenseCheckTask)executor.getCurrentTask();
        if( currentTask != null && currentTask.getIp( ).equals( ip ) && currentTask.getVersion( ) == version && ConfigUtils.isEqual(keys, currentTask.getKeys() ))
        {
            synchronized( currentTask.getLock( ) )
            {
                try
                {
                    // Woken by notifyAll in the task's finally block. Afterwards getResult is null
                    // if the check threw.
                    currentTask.getLock( ).wait( );
                }
                catch( InterruptedException e )
                {
                    BaseUtils.error( e );
                }
                return currentTask.getResult( );
            }
        }

        LicenseCheckTask task = findPending( ip, version, keys );
        if (task != null)
        {
            synchronized( task.getLock( ) )
            {
                try
                {
                    task.getLock( ).wait( );
                }
                catch( InterruptedException e )
                {
                    BaseUtils.error( e );
                }
                return task.getResult( );
            }
        }

        // The lock is taken before the task is submitted. The worker's notifyAll cannot come
        // before this thread waits, because wait releases the lock only once it is waiting.
        task = new LicenseCheckTask( ip, version, cache, keys);
        synchronized( task.getLock( ) )
        {
            executor.execute( task );
            try
            {
                task.getLock( ).wait( );
            }
            catch( InterruptedException e )
            {
                BaseUtils.error( e );
            }
            return task.getResult( );
            }
    }

    private LicenseCheckResult findCached(String ip, int version, String keys)
    {
        for( Iterator<LicenseCheckResult> data = cache.iterator( ); data.hasNext( ); )
        {
            LicenseCheckResult result = data.next( );
            if( result.getIp( ).equals( ip ) && result.getVersion( ) == version && ConfigUtils.isEqual(keys, result.getKeys() ) )
            {
                // Entries older than 30 minutes (30 × 60 × 1000 = 1,800,000 ms) are removed on
                // lookup and treated as a miss.
                if( System.currentTimeMillis( ) - result.getTimestamp( ).getTime( ) > 1800000 )// 30 minutes
                {
                    data.remove( );
                    return null;
                }
                return result;
            }
        }
        return null;
    }

    private LicenseCheckTask findPending(String ip, int version, String keys)
    {
        for( Runnable runnable : taskQueue )
        {
            LicenseCheckTask task = (LicenseCheckTask)runnable;
            if( task.getIp( ).equals( ip ) && task.getVersion( ) == version && ConfigUtils.isEqual(keys, task.getKeys() ) )
            {
                return task;
            }
        }
        return null;
    }

    /**
     * @param ip the ip for the license check
     * @param version the version for the license check which for the server
     */
    public void removeCached(String ip, int version)
    {
        // Removes every entry for this ip and version, whatever keys they were checked with.
        for( Iterator<LicenseCheckResult> data = cache.iterator( ); data.hasNext( ); )
        {
            LicenseCheckResult result = data.next( );
            if( result.getIp( ).equals( ip ) && result.getVersion( ) == version )
            {
                data.remove( );
            }
        }
    }

    class LicenseCheckExecutor extends ThreadPoolExecutor
    {

        private Runnable currentTask;

        /**
         * @param workQueue the queue to use for holding tasks before they are executed. This queue will hold only the {@code Runnable} tasks submitted by the {@code execute} or {@code submit} method.
         */
        public LicenseCheckExecutor( BlockingQueue<Runnable> workQueue )
        {
            // One worker thread, so checks run one at a time in submission order. The queue is
            // unbounded, so execute does not reject. The keep-alive of 0 has no effect because
            // core and maximum size are equal.
            super( 1, 1, 0, TimeUnit.MILLISECONDS, workQueue );
        }

        /*
         * (non-Javadoc)
         *
         * @see java.util.concurrent.ThreadPoolExecutor#beforeExecute(java.lang.Thread, java.lang.Runnable)
         */
        @Override
        protected void beforeExecute( Thread t, Runnable r )
        {
            super.beforeExecute( t, r );
            // Records the running task so prefetch and fetch can see a check in progress. The task
            // has already left taskQueue at this point.
            currentTask = r;
        }

        /*
         * (non-Javadoc)
         *
         * @see java.util.concurrent.ThreadPoolExecutor#afterExecute(java.lang.Runnable, java.lang.Throwable)
         */
        @Override
        protected void afterExecute( Runnable r, Throwable t )
        {
            super.afterExecute( r, t );
            // t is non-null only for an exception that escaped run.
            currentTask = null;
            if( t != null )
            {
                BaseUtils.error( t );
            }
        }

        public Runnable getCurrentTask()
        {
            return currentTask;
        }

    }

    public static LicenseChecker getInstance()
    {
        if (instance == null)
        {
            instance = new LicenseChecker();
        }
        return instance;
    }

}
