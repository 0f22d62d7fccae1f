package com.inet.thread;

import com.inet.annotations.InternalApi;
import com.inet.cache.CacheManager;
import com.inet.logging.LogID;
import com.inet.logging.LogManager;
import com.inet.thread.job.manager.JobManager;
import com.inet.thread.job.manager.JobManagerEventLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

/**
 * This is a general thread pool that acts as both a thread-creation factory and keeps
 * track of the running threads.
 * <p>
 * It maintains two WorkQueues.<br>
 * One is used for run-to-completion tasks (sub threads). Those start immediately.<br>
 * The second is used to keep web-requests in sequence (main threads). The number of
 * threads for main tasks is limited.<br>
 * This class is responsible for creating and maintaining a Thread-pool to manage
 * web-request processing.
 */
@InternalApi
public class ThreadPool
{

    /**
     * Primary ThreadPool
     */
    public static final ThreadPool DEFAULT = new ThreadPool();

    /**
     * marker for automatic RunnableSession finding
     */
    public static final RunnableSession FIND_AUTOMATICALLY = new RunnableSession()
    {

        // Marker only: never set on a thread, it tells Work to take the parent from the current
        // pool work.
        @Override
        public void setThreadLocal()
        {
            // nothing to do
        }

        @Override
        public void resetThreadLocal()
        {
            // nothing to do
        }
    };

    /**
     * Static and unsynchronized, shared across all pools; it only feeds thread names, so a
     * repeated number affects nothing but the name.
     */
    private static int threadNumber;

    private final Object lock = new Object();

    private final ArrayList<Work<Object>> mainQueue = new ArrayList<>();

    private final ArrayList<Work<Object>> subQueue = new ArrayList<>();

    private final ArrayList<WorkerThread> workers = new ArrayList<>();

    private final AtomicInteger liveThreads = new AtomicInteger();  // start live count at zero

    private final AtomicInteger activeMainThreads = new AtomicInteger();

    private final AtomicInteger idleThreads = new AtomicInteger();

    /**
     * Keyed by session; each list holds queued and running work so cancel() and getStackTraces()
     * can find it. Entries are removed when the last work ends or on cancel.
     */
    private final Map<RunnableSession, List<Work<?>>> sessionWorks = new HashMap<>();

    /**
     * Gracefully terminates threads being managed by this pool.
     */
    public void shutdown()
    {
        WorkerThread[] threads;
        synchronized( lock )
        {
            // Queued work is dropped, so join() on it waits forever since it never becomes done.
            mainQueue.clear();
            subQueue.clear();
            // Wakes idle workers so they see stopRequested and return.
            lock.notifyAll();
            threads = workers.toArray( new WorkerThread[workers.size()] );
            workers.clear();
            for( WorkerThread t : threads )
            {
                t.stopRequested = true;
            }
        }
        // Stopped outside the lock so a stopping thread can still enter its finally block, which
        // takes the lock.
        for( WorkerThread t : threads )
        {
            ThreadUtils.stopThread( t );
        }
    }

    /**
     * returns an array of all worker threads.
     *
     * @return an array of all worker threads
     */
    @Nonnull
    public Thread[] getWorkerThreads()
    {
        // Read without the lock, so the array may be stale relative to concurrent spawning or
        // shutdown.
        return workers.toArray( new Thread[workers.size()] );
    }

    /**
     * Runs a task immediate.
     *
     * @param runnable the task that should be started on immediate.
     * @param session the RunnableSession to which the task should be acced.
     */
    public static void executeImmediate( Runnable runnable, RunnableSession session ) throws IllegalArgumentException
    {
        runWithSession( runnable, session );
    }

    /**
     * Runs a task with CPU time metering.
     *
     * @param runnable the task that should be started on immediate.
     * @param session the RunnableSession to which the task should be acced.
     */
    private static void runWithSession( Runnable runnable, RunnableSession session ) throws IllegalArgumentException
    {
        // CPU time is measured around setup and teardown too, and added in finally so failing
        // tasks are still charged.
        long time = ThreadUtils.getCpuTime();
        String threadName = null;
        try
        {
            session.setThreadLocal();
            threadName = applyTaskName( runnable );
            runnable.run();
        }
        finally
        {
            // Reset runs before the name restore; both happen even when the task throws.
            session.resetThreadLocal();
            restoreThreadName( threadName );
            session.addCpuTime( ThreadUtils.getCpuTime() - time );
        }
    }

    private static String applyTaskName( Object task )
    {
        if( task instanceof NamedTask )
        {
            // Old name is returned only for NamedTask, so restoreThreadName does nothing for other
            // tasks.
            String threadName = Thread.currentThread().getName();
            String taskName = ((NamedTask)task).getTaskName();
            String logID = LogID.getID();
            if( taskName != null )
            {
                // With a log ID the name becomes e.g. "Session 42: Export"; otherwise just the
                // task name. A null task name keeps the old name.
                Thread.currentThread().setName( (logID != null ? ("Session " + logID + ": ") : "") + taskName );
            }
            return threadName;
        }
        return null;
    }

    private static void restoreThreadName( String oldThreadName )
    {
        if( oldThreadName != null )
        {
            Thread.currentThread().setName( oldThreadName );
        }
    }

    private static <T> T callWithSession( Callable<T> callable, RunnableSession session ) throws Exception
    {
        long time = ThreadUtils.getCpuTime();
        String oldThreadName = null;
        try
        {
            session.setThreadLocal();
            oldThreadName = applyTaskName( callable );
            return callable.call();
        }
        finally
        {
            session.resetThreadLocal();
            restoreThreadName( oldThreadName );
            session.addCpuTime( ThreadUtils.getCpuTime() - time );
        }
    }

    /**
     * Start a callable on immediate for session.
     *
     * @param <T> Callable result type
     * @param callable the task that should be started on immediate.
     * @param session the RunnableSession to which the task should be acced.
     * @return the result of call()
     * @throws Exception if the callable throws one
     */
    public static <T> T executeImmediate( Callable<T> callable, RunnableSession session ) throws Exception
    {
        return callWithSession( callable, session );
    }

    /**
     * Run as main task. Main tasks are limited in number.
     *
     * @param callable Callable
     * @param session new Session for task
     * @return a work object that can be used to synchronize on.
     * @throws IllegalArgumentException if callable or session is null
     */
    public <T> Work<T> startMainThread( Callable<T> callable, RunnableSession session ) throws IllegalArgumentException
    {
        return startMainThread( callable, session, FIND_AUTOMATICALLY );
    }

    /**
     * Run as main task. Main tasks are limited in number.
     *
     * @param callable Callable
     * @param session new Session for task
     * @param parentSession session to get parent trace
     * @return a work object that can be used to synchronize on.
     * @throws IllegalArgumentException if callable or session is null
     */
    @SuppressWarnings("javadoc")
    public <T> Work<T> startMainThread( Callable<T> callable, RunnableSession session,
                                        RunnableSession parentSession ) throws IllegalArgumentException
    {
        return enqueueMain( new Work<>( callable, session, parentSession ) );
    }

    /**
     * Run as main task. Main tasks are limited in number.
     *
     * @param runnable Runnable
     * @param session new Session for task
     * @return a work object that can be used to synchronize on.
     * @throws IllegalArgumentException if runnable or session is null
     */
    public <T> Work<T> startMainThread( Runnable runnable, RunnableSession session ) throws IllegalArgumentException
    {
        return startMainThread( runnable, session, FIND_AUTOMATICALLY );
    }

    /**
     * Run as main task. Main tasks are limited in number.
     *
     * @param runnable Runnable
     * @param session new Session for task
     * @param parentSession session to get parent trace
     * @return a work object that can be used to synchronize on.
     * @throws IllegalArgumentException if runnable or session is null
     */
    @SuppressWarnings("javadoc")
    public <T> Work<T> startMainThread( Runnable runnable, RunnableSession session,
                                        RunnableSession parentSession ) throws IllegalArgumentException
    {
        return enqueueMain( new Work<>( runnable, session, parentSession ) );
    }

    private <T> Work<T> enqueueMain( Work<T> work ) throws IllegalArgumentException
    {
        synchronized( lock )
        {
            // Create a worker thread, but don't exceed the max value
            mainQueue.add( (Work<Object>)work );
            // Spawns only if waiting main work outnumbers idle threads and active main plus idle
            // threads stay below the configured maximum.
            if( idleThreads.get() < mainQueue.size() &&
                (activeMainThreads.get() + idleThreads.get()) < JobManager.THREAD_POOL_MAX_SIZE.get() )
            {
                spawnWorker();
            }
            lock.notifyAll();
        }
        return work;
    }

    /**
     * Returns the main thread queue size.
     *
     * @return main thread queue size
     */
    public int getMainQueueSize()
    {
        // Read without the lock; only an estimate.
        return mainQueue.size();
    }

    /**
     * Run as sub task.
     *
     * @param callable Callable
     * @param session new Session for task
     * @return a work object that can be used to synchronize on.
     * @throws IllegalArgumentException if callable or session is null
     */
    public <T> Work<T> startSubThread( Callable<T> callable, RunnableSession session ) throws IllegalArgumentException
    {
        return startSubThread( callable, session, FIND_AUTOMATICALLY );
    }

    /**
     * Run as sub task.
     *
     * @param callable Callable
     * @param session new Session for task
     * @param parentSession session to get parent trace
     * @return a work object that can be used to synchronize on.
     * @throws IllegalArgumentException if callable or session is null
     */
    @SuppressWarnings("javadoc")
    public <T> Work<T> startSubThread( Callable<T> callable, RunnableSession session,
                                       RunnableSession parentSession ) throws IllegalArgumentException
    {
        return enqueueSub( new Work<>( callable, session, parentSession ) );
    }

    /**
     * Run as sub task.
     *
     * @param runnable Runnable
     * @param session new Session for task
     * @return a work object that can be used to synchronize on.
     * @throws IllegalArgumentException if runnable or session is null
     */
    public <T> Work<T> startSubThread( Runnable runnable, RunnableSession session ) throws IllegalArgumentException
    {
        return startSubThread( runnable, session, FIND_AUTOMATICALLY );
    }

    /**
     * Run as sub task.
     *
     * @param runnable Runnable
     * @param session new Session for task
     * @param parentSession session to get parent trace
     * @return a work object that can be used to synchronize on.
     * @throws IllegalArgumentException if runnable or session is null
     */
    @SuppressWarnings("javadoc")
    public <T> Work<T> startSubThread( Runnable runnable, RunnableSession session,
                                       RunnableSession parentSession ) throws IllegalArgumentException
    {
        return enqueueSub( new Work<>( runnable, session, parentSession ) );
    }

    private <T> Work<T> enqueueSub( Work<T> work ) throws IllegalArgumentException
    {
        synchronized( lock )
        {
            // Create a worker thread if there are not enough idle threads
            subQueue.add( (Work<Object>)work );

            // Sub work has no cap: a thread is spawned whenever queued sub work exceeds the idle
            // count, e.g. 3 queued, 2 idle spawns one.
            if( idleThreads.get() < subQueue.size() )
            {
                spawnWorker();
            }

            lock.notifyAll();
        }
        return work;
    }

    /**
     * Returns true, if the current thread is a pool thread.
     *
     * @return true, if current thread is a pool thread.
     */
    public boolean isPoolThread()
    {
        // Exact class match, so only this pool's workers count.
        return Thread.currentThread().getClass() == WorkerThread.class;
    }

    /**
     * Returns the work of the current pool thread.
     *
     * @return the current work, or null if the current thread is not a pool thread
     */
    private Work<?> currentWork()
    {
        if( !isPoolThread() )
        {
            return null;
        }
        return ((WorkerThread)Thread.currentThread()).currentWork;
    }

    /**
     * Return the session trace of the current thread started from root with one additional entry
     * for the current session at the start.
     *
     * @return session trace of the current thread
     */
    public List<RunnableSession> getParentSessionsForCurrentThread()
    {
        if( !isPoolThread() )
        {
            if( SessionLocator.exists() )
            {
                ArrayList<RunnableSession> list = new ArrayList<>();
                list.add( SessionLocator.getCurrent() );
                return list;
            }
            return Collections.emptyList();
        }
        // Walks parentWork links until a work with an explicit parentSession, which is appended as
        // the last entry and ends the chain.
        Work<?> work = ((WorkerThread)Thread.currentThread()).currentWork;
        List<RunnableSession> list = new ArrayList<>();
        while( work != null )
        {
            list.add( work.session );
            if( work.parentSession != null )
            {
                // One additional entry for the unknown root
                list.add( work.parentSession );
                break;
            }
            work = work.parentWork;
        }
        return list;
    }

    /**
     * Internal method that creates a new worker thread and manages its count.
     */
    private void spawnWorker()
    {
        WorkerThread w = new WorkerThread();
        w.start();
        // Counts are raised after start(); the new thread checks the queues only under the lock
        // the caller holds, so it sees them consistent.
        liveThreads.getAndIncrement();
        idleThreads.getAndIncrement();
        workers.add( w );
    }

    /**
     * Returns a list of {@link ThreadStackTrace} for specific Session.
     *
     * @param session for which the stack traces are checked.
     * @return the list of {@link ThreadStackTrace} for a specific session.
     */
    public List<ThreadStackTrace> getStackTraces( RunnableSession session )
    {
        List<Work<?>> worksList = new ArrayList<>();
        synchronized( lock )
        {
            // Copied under the lock, then stacks are read outside it; a work may finish meanwhile,
            // hence the null check on thread.
            List<Work<?>> list = sessionWorks.get( session );
            if( list != null )
            {
                worksList.addAll( list );
            }
        }
        ArrayList<ThreadStackTrace> stackTraces = new ArrayList<>();
        for( Work<?> work : worksList )
        {
            WorkerThread thread = work.thread;
            if( thread != null )
            {
                stackTraces.add( new ThreadStackTrace( thread.getName(), thread.getStackTrace() ) );
            }
        }
        return stackTraces;
    }

    /**
     * cancels all work for a session.
     *
     * @param session the session
     * @return true if successfully stopped the threads. The threads may not been finished, but will stop
     *         immediate if they become interactive.
     */
    public boolean cancel( RunnableSession session )
    {
        List<WorkerThread> threads = new ArrayList<>();
        synchronized( lock )
        {
            List<Work<?>> list = sessionWorks.get( session );
            if( list != null )
            {
                // Queued work is dropped here and marked done; running work is stopped below.
                for( Work<?> work : list )
                {
                    if( mainQueue.remove( work ) | subQueue.remove( work ) )
                    {
                        work.done = true;
                    }
                    else if( work.thread != null )
                    {
                        // Flag makes the worker replace itself with a fresh thread once the current work
                        // ends.
                        work.thread.cancelled = true;
                        threads.add( work.thread );
                    }
                }
                list.clear();
                sessionWorks.remove( session );
                lock.notifyAll();
            }
        }
        boolean result = true;
        for( WorkerThread thread : threads )
        {
            result &= ThreadUtils.stopThread( thread );
        }
        return result;
    }

    /**
     * Internal worker-thread class.
     */
    private class WorkerThread extends Thread
    {
        /**
         * Creates a numbered daemon worker thread.
         */
        public WorkerThread()
        {
            // threadNumber is incremented before use, so the first name ends in 1.
            super( "InetThreadPool-" + (++threadNumber) );
            try
            {
                this.setDaemon( true );
                this.setPriority( 5 );
            }
            catch( Exception ex )
            {
                // can not set daemon
            }
        }

        private boolean stopRequested;

        private boolean cancelled;

        private Work<?> currentWork;

        /**
         * Reserves tasks from one of the two queues, executes it, then waits for more
         */
        @SuppressWarnings("javadoc")
        @Override
        public void run()
        {
            Work<Object> work;
            try
            {
                while( true )
                {
                    boolean memoryLimit = CacheManager.checkMemory();
                    boolean mainThread;
                    synchronized( lock )
                    {
                        if( stopRequested )
                        {
                            return;
                        }
                        // Sub work always goes first; main work runs only when no main work is
                        // active, or when checkMemory returns true.
                        if( subQueue.size() > 0 )
                        {
                            work = subQueue.remove( 0 );
                            mainThread = false;
                        }
                        else if( mainQueue.size() > 0 && (activeMainThreads.get() == 0 || memoryLimit) )
                        {
                            work = mainQueue.remove( 0 );
                            mainThread = true;
                        }
                        else
                        {
                            if( mainQueue.size() > 0 )
                            {
                                // Main jobs are waiting but memory is exceeded; wait some time and check again.
                                JobManagerEventLog.MemoryExceeded.log( null );
                                // Timed wait so the memory condition is rechecked even without a
                                // notify.
                                lock.wait( 5000 );
                            }
                            else
                            {
                                lock.wait();
                            }
                            continue;
                        }

                        work.thread = this;
                        currentWork = work;
                        // Idle count drops under the same lock as dequeueing, so enqueue decisions
                        // see it.
                        idleThreads.getAndDecrement();
                    }

                    String oldThreadName = Thread.currentThread().getName();
                    try
                    {
                        if( mainThread )
                        {
                            // Raised outside the lock after dequeue, so another worker can briefly
                            // see zero active and also take main work.
                            activeMainThreads.getAndIncrement();
                        }
                        if( work.runnable != null )
                        {
                            runWithSession( work.runnable, work.session );
                        }
                        else
                        {
                            work.result = callWithSession( work.callable, work.session );
                        }
                    }
                    catch( Throwable t )
                    {
                        // the error is passed to the caller via Work.get()
                        work.error = t;
                    }
                    finally
                    {
                        if( mainThread )
                        {
                            activeMainThreads.getAndDecrement();
                        }
                        synchronized( lock )
                        {
                            currentWork = null;
                            idleThreads.getAndIncrement();
                            // done, thread cleanup and notifyAll share one lock block so join()
                            // wakes with a consistent state.
                            work.done = true;
                            work.thread = null;
                            List<Work<?>> list = sessionWorks.get( work.session );
                            if( list != null )
                            {
                                list.remove( work );
                                if( list.size() == 0 )
                                {
                                    sessionWorks.remove( work.session );
                                }
                            }
                            lock.notifyAll();
                        }
                        if( cancelled )
                        {
                            // A cancelled thread spawns its replacement and leaves the loop; the
                            // finally below then lowers both counters.
                            spawnWorker();
                            break;
                        }
                        // Skipped when cancelled since the thread ends anyway.
                        Thread.currentThread().setName( oldThreadName );
                    }
                }
            }
            catch( Error e )
            {
                LogManager.getApplicationLogger()
                        .error( "Error in Thread '" + Thread.currentThread().getName() + "'" );
                LogManager.getApplicationLogger().error( e );
                // Errors are logged and rethrown; other throwables only end the thread after
                // logging.
                throw e;
            }
            catch( Throwable t )
            {
                LogManager.getApplicationLogger()
                        .error( "Error in Thread '" + Thread.currentThread().getName() + "'" );
                LogManager.getApplicationLogger().error( t );
            }
            finally
            {
                // Balances the increment at spawn time or after the last work, since a worker
                // exits while counted as idle.
                idleThreads.getAndDecrement();
                liveThreads.getAndDecrement();
            }
        }
    }

    /**
     * Worker / Work is used to coordinate jobs and can be joined.
     *
     */
    public class Work<T>
    {

        private final Runnable runnable;

        private final Callable<T> callable;

        private final RunnableSession session;

        private final RunnableSession parentSession;

        private final Work<?> parentWork;

        private boolean done;

        private T result;

        private Throwable error;

        private WorkerThread thread;

        Work( Runnable runnable, RunnableSession session, RunnableSession parentSession )
                throws IllegalArgumentException
        {
            // Null checks run after the delegated constructor, so a rejected work is already in
            // sessionWorks.
            this( runnable, null, session, parentSession );
            if( runnable == null )
            {
                throw new IllegalArgumentException( "Runnable is null" );
            }
        }

        Work( Callable<T> callable, RunnableSession session, RunnableSession parentSession )
                throws IllegalArgumentException
        {
            this( null, callable, session, parentSession );
            if( callable == null )
            {
                throw new IllegalArgumentException( "Callable is null" );
            }
        }

        private Work( Runnable runnable, Callable<T> callable, RunnableSession session, RunnableSession parentSession )
                throws IllegalArgumentException
        {
            if( session == null )
            {
                throw new IllegalArgumentException( "RunnableSession is null" );
            }
            this.runnable = runnable;
            this.callable = callable;
            this.session = session;
            // With FIND_AUTOMATICALLY the parent comes from the calling pool thread's work, null
            // outside the pool.
            if( parentSession == FIND_AUTOMATICALLY )
            {
                this.parentWork = currentWork();
                this.parentSession = null;
            }
            else
            {
                this.parentSession = parentSession;
                this.parentWork = null;
            }
            synchronized( lock )
            {
                List<Work<?>> list = sessionWorks.get( session );
                if( list == null )
                {
                    list = new ArrayList<>();
                    sessionWorks.put( session, list );
                }
                list.add( this );
            }
        }

        public boolean cancel()
        {
            // Cancels every work of this session, not only this one.
            return ThreadPool.this.cancel( session );
        }

        /**
         * Synchronize on the state of this task.
         */
        public void join() throws InterruptedException
        {
            while( true )
            {
                synchronized( lock )
                {
                    if( done )
                    {
                        return;
                    }
                    // Woken by any notifyAll on the shared lock, so done is rechecked in a loop.
                    lock.wait();
                }
            }
        }

        /**
         * Checks the state of a task.
         *
         * @return true, if the task has finished.
         */
        public boolean isDown()
        {
            // Read without the lock, so it may lag behind join().
            return this.done;
        }

        /**
         * Joins on the task and returns its return value.
         *
         * @return the return value of call().
         * @throws Exception if interrupted or if the task threw an exception.
         */
        public T get() throws Exception
        {
            join();
            if( error != null )
            {
                if( error instanceof Error )
                {
                    throw (Error)error;
                }
                // A checked or runtime exception from the task is rethrown as is; Errors keep
                // their type.
                throw (Exception)error;
            }
            return result;
        }

    }
}
