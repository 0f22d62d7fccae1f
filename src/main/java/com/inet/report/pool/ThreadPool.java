/*
 * Runs queued Runnables in FIFO order on daemon worker threads created on demand, up to
 * maxThreadCount of them, with 0 meaning no limit. start appends a task and starts a new worker
 * only when pending tasks outnumber idle workers; in every case it wakes one waiting worker. Each
 * worker loops on getNextThread, which blocks on the pool's monitor until a task arrives or the
 * worker is shut down. On exit a worker lowers the thread count and removes itself from the
 * started list.
 */
package com.inet.report.pool;

import com.inet.lib.list.ObjectList;
import com.inet.report.BaseUtils;
import com.inet.report.Utils;
import com.inet.config.ConfigKey;

import java.util.ArrayList;

/**
 * Thread Pool for multithreading
 *
 */
public class ThreadPool
{

    private String name;

    /**
     * 0 lifts the limit on worker threads.
     */
    private int maxThreadCount;

    /**
     * Number of live workers, also used as the suffix of each new worker's name.
     */
    private int currentThreadCount;

    /**
     * Workers currently waiting inside getNextThread; start compares this to the queue length.
     */
    private int idleWorkerThreadCount = 0;

    private ObjectList runnables = new ObjectList();

    private ArrayList<WorkerThread> startedWorkerThreads = new ArrayList<>();

    /**
     * Constructor
     *
     * @param name of the pool
     */
    public ThreadPool( String name )
    {
        try
        {
            // The limit comes from the max-active-requests setting. If it cannot be read or
            // parsed, the pool uses 5.
            this.maxThreadCount = Integer.parseInt( Utils.PROPERTIES.get( ConfigKey.MAX_ACTIVE_REQUESTS.getKey(), ConfigKey.MAX_ACTIVE_REQUESTS.getDefault() ) );
        }
        catch( Throwable th )
        {
            this.maxThreadCount = 5;
        }
        this.name = name;
    }

    /**
     * Constructor
     *
     * @param name of the pool
     * @param maxThreadCount maximum number of threads in the pool
     */
    public ThreadPool( String name, int maxThreadCount )
    {
        this.maxThreadCount = maxThreadCount;
        this.name = name;
    }

    /**
     * Command the pool to run the given runnable.
     *
     * @param runnable task to run.
     */
    public synchronized void start( Runnable runnable )
    {
        runnables.addElement( runnable );
        // With 1 idle worker and the queue now at 2 tasks, a new worker starts if fewer than
        // maxThreadCount exist. With 2 idle workers and 2 tasks, none starts.
        if( idleWorkerThreadCount < runnables.size() && ( currentThreadCount < maxThreadCount || maxThreadCount == 0 ) )
        {
            WorkerThread wt = new WorkerThread( name, currentThreadCount++ );
            wt.start();
            addWorkerThreadToStarted( wt );
        }
        // Wakes one worker waiting in getNextThread.
        notify();
    }

    /**
     * Removes all pending Runnable
     */
    public void clear()
    {
        runnables.clear();
    }

    /**
     * @return the currents count of pending tasks.
     */
    public int size()
    {
        return runnables.size();
    }

    /**
     * Must be called from a WorkerThread, since the current thread is cast to one.
     */
    synchronized Runnable getNextThread()
    {
        // Counted as idle while waiting so start does not spawn a thread for a task an idle worker
        // will take.
        this.idleWorkerThreadCount++;
        while( runnables.size() == 0 )
        {
            WorkerThread worker = ( (WorkerThread)Thread.currentThread() );
            try
            {
                // A shutdown flag set before the wait ends it at once, handled like an interrupt.
                if( worker.hasBeenShutdown() )
                {
                    throw new InterruptedException();
                }
                wait();
            }
            catch( InterruptedException iex )
            {
                // Marks the worker shut down so its run loop ends. null is then returned unless a
                // task was queued meanwhile.
                worker.shutdown();
                break;
            }
            catch( Exception ex )
            {
                // Any other exception just retries the wait.
                continue;
            }
        }
        Runnable task = null;
        if( runnables.size() > 0 )
        {
            // Takes the head of the queue, so tasks run in the order they were started.
            task = (Runnable)runnables.firstElement();
            this.runnables.removeElementAt( 0 );
        }
        this.idleWorkerThreadCount--;
        return task;
    }

    /**
     * Shutdown the ThreadPool
     */
    public synchronized void shutdown()
    {
        for( Thread t : startedWorkerThreads )
        {
            // Each started worker goes to BaseUtils.stopThread while the pool's monitor is held.
            BaseUtils.stopThread( t );
        }
    }

    synchronized void removeWorkerThreadFromStarted( WorkerThread wt )
    {
        startedWorkerThreads.remove( wt );
    }

    private synchronized void addWorkerThreadToStarted( WorkerThread wt )
    {
        startedWorkerThreads.add( wt );
    }

    /**
     * Thread for the ThreadPool
     */
    public class WorkerThread extends Thread
    {

        private Runnable currentRunnable;

        private boolean shutdown = false;

        /**
         * Constructor
         *
         * @param name of the Thread
         * @param count current count
         */
        public WorkerThread( String name, int count )
        {
            super( name + "-" + count );
            try
            {
                setDaemon( true );
                setPriority( Thread.NORM_PRIORITY );
            }
            catch( Exception ex )
            {
                // do nothing
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void interrupt()
        {
            // The flag is set before interrupting, so a worker about to wait in getNextThread also
            // sees it.
            shutdown();
            super.interrupt();
        }

        /**
         * Shutdown the ThreadPool
         */
        public void shutdown()
        {
            this.shutdown = true;
        }

        /**
         * @return If the Thread has been shutdown.
         */
        public boolean hasBeenShutdown()
        {
            return shutdown;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void run()
        {
            try
            {
                do
                {
                    this.currentRunnable = getNextThread();
                    if( this.currentRunnable != null )
                    {
                        // The task runs on this thread; an exception it throws ends this worker.
                        this.currentRunnable.run();
                        this.currentRunnable = null;
                    }
                }
                while( !this.shutdown );
            }
            catch( Error e )
            {
                // Errors are logged and rethrown; the finally block still runs.
                BaseUtils.printStackTrace( e );
                throw e;
            }
            catch( Exception e )
            {
                BaseUtils.printStackTrace( e );
            }
            finally
            {
                // Lowering the count lets start create a replacement worker later.
                currentThreadCount--;
                currentRunnable = null;
                removeWorkerThreadFromStarted( this );
            }
        }

    }

}
