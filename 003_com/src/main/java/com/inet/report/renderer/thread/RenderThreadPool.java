package com.inet.report.renderer.thread;

import com.inet.report.BaseUtils;
import com.inet.report.renderer.base.RenderState;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A pool of working threads.<br>
 * Read task from a queue (incoming & priority) and run the Runnables with a Session attached.
 */
public class RenderThreadPool {

    /**
     * Singleton instance
     */
    public static final RenderThreadPool INSTANCE = new RenderThreadPool();

    /**
     * Holds the number of created threads.
     */
    private static int threadCount;

    /**
     * Holds the maximum number of workers for regular tasks.<br>
     * Priority tasks start a new worker whenever no idle worker is left.
     */
    private int workerCount = 5;

    /**
     * Lock for synchronisation
     */
    private final Object lock = new Object();

    /**
     * Queue for normal tasks
     */
    private final ArrayList<Task> queue = new ArrayList<Task>();

    /**
     * Queue for priority tasks
     */
    private final ArrayList<Task> priorityQueue = new ArrayList<Task>();

    /**
     * List of workers
     */
    private final ArrayList<Worker> workers = new ArrayList<Worker>();

    /**
     * number of worker
     */
    private final AtomicInteger totalWorkers = new AtomicInteger();

    /**
     * number of running regular tasks
     */
    private final AtomicInteger regularRunning = new AtomicInteger();

    /**
     * number of idle workers
     */
    private final AtomicInteger idleWorkers = new AtomicInteger();

    /**
     * Set the worker count.
     * 
     * @param workerCount The maximum count of workers for regular tasks
     * @throws IllegalArgumentException If the count is smaller 1.
     */
    public void setWorkerCount( int workerCount ) throws IllegalArgumentException {
        if( workerCount < 1 ) {
            throw new IllegalArgumentException( "Count of Worker to small: " + workerCount );
        }
        this.workerCount = workerCount;
    }

    /**
     * Shut down the pool of worker.<br>
     * All running tasks are interrupted. All pending tasks are dismissed.
     */
    public void shutdown() {
        // Pending tasks are dropped and every worker is flagged and interrupted under the lock, so
        // no worker can take a new task once this block ends.
        synchronized( lock ) {
            queue.clear();
            priorityQueue.clear();
            // Wakes workers blocked in wait so they leave the wait and end on the interrupt.
            lock.notifyAll();

            for( Worker worker : workers ) {
                worker.stopped = true;
                worker.interrupt();
            }
        }
    }

    /**
     * Runs the provided Runnable with a session initialized.
     * 
     * @param runnable The runnable to run
     * @param session The session to attach
     * @throws IllegalArgumentException If the session is null
     */
    public static void runWithSession( Runnable runnable, RenderState session ) throws IllegalArgumentException {
        // The finally block also runs when bindSession throws on null; session.taskFinished then
        // throws NullPointerException, which replaces the IllegalArgumentException.
        try {
            RenderSessionHolder.bindSession( session );
            session.taskStarted();
            runnable.run();
        } finally {
            session.taskFinished();
            // Always unbinds, so a pooled thread never keeps a finished task's session.
            RenderSessionHolder.remove();
        }
    }

    /**
     * Executes this Runnable with the given session.
     * 
     * @param runnable The runnable to run
     * @param session The session to attach
     * @throws IllegalArgumentException If the runnable or the session is null
     */
    public void execute( Runnable runnable, RenderState session ) throws IllegalArgumentException {
        Task task = new Task( runnable, session );
        synchronized( lock ) {
            queue.add( task );
            // A new worker starts only when queued tasks outnumber idle workers and regular
            // workers stay below workerCount. Example: 0 idle, 5 running, count 5 means no new
            // worker.
            if( idleWorkers.get() < queue.size() ) {
                if( regularRunning.get() + idleWorkers.get() < workerCount ) {
                    startWorker();
                }
            }
            // notify wakes one waiting worker; one task was added, so one wake-up is enough.
            lock.notify();
        }
    }

    /**
     * Returns the size of the work queue
     *
     * @return The size of the work queue
     */
    public int getQueueSize() {
        // Read without the lock, so the size may already be stale.
        return queue.size();
    }

    /**
     * Executes this Runnable with the given session.
     * 
     * @param runnable The Runnable to run
     * @param session The session to attach
     * @throws IllegalArgumentException If the runnable or the session is null
     */
    public void executePriority( Runnable runnable, RenderState session ) throws IllegalArgumentException {
        Task task = new Task( runnable, session );
        synchronized( lock ) {
            priorityQueue.add( task );
            // Priority tasks ignore workerCount, so a burst can start any number of threads.
            if( idleWorkers.get() < priorityQueue.size() ) {
                startWorker();
            }
            lock.notify();
        }
    }

    /**
     * Starts a new worker
     */
    private void startWorker() {
        // The counters rise under the lock before a worker can take a task, so execute sees the
        // new idle worker right away.
        Worker worker = new Worker();
        worker.start();
        totalWorkers.getAndIncrement();
        idleWorkers.getAndIncrement();
        workers.add( worker );
    }

    /**
     * Worker for executing Runnable.<br>
     * 
     */
    private class Worker extends Thread {

        /**
         * Stop this thread
         */
        private boolean stopped;

        /**
         * Creates a new Worker-Thread
         */
        public Worker() {
            // threadCount is static and increased only while the pool lock is held, so the names
            // stay unique.
            super( "RenderThreadPool-" + ( ++threadCount ) );
            try {
                setDaemon( true );
                setPriority( Thread.NORM_PRIORITY );
            } catch( Exception ex ) {
                // ignored
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void run() {
            try {
                Task task;
                boolean priority;
                while( true ) {
                    synchronized( lock ) {
                        // stopped is read only under the lock, where shutdown also writes it, so
                        // the flag is seen without volatile.
                        if( stopped ) {
                            return;
                        }
                        while( true ) {
                            // Priority tasks are always taken before regular ones, so a steady
                            // priority stream can delay regular tasks indefinitely.
                            if( priorityQueue.size() > 0 ) {
                                task = priorityQueue.remove( 0 );
                                priority = true;
                                break;
                            }
                            if( queue.size() > 0 ) {
                                task = queue.remove( 0 );
                                priority = false;
                                break;
                            }
                            // nothing to do now, wait for work
                            lock.wait();
                        }
                    }
                    try {
                        // Counters change outside the lock; they are atomic, but execute may read
                        // a mix of old and new values.
                        idleWorkers.getAndDecrement();
                        if( !priority ) {
                            regularRunning.getAndIncrement();
                        }
                        runWithSession( task.getRunnable(), task.getSession() );
                    } catch( RuntimeException ex ) {
                        BaseUtils.printStackTrace( ex );
                    } finally {
                        if( !priority ) {
                            regularRunning.getAndDecrement();
                        }
                        idleWorkers.getAndIncrement();
                    }
                }
            } catch( Error ex ) {
                BaseUtils.printStackTrace( ex );
                throw ex;
            } catch( Throwable ex ) {
                BaseUtils.printStackTrace( ex );
            } finally {
                // Balances the idle count given at start, since the worker leaves while counted
                // idle. The worker stays in the workers list.
                idleWorkers.getAndDecrement();
                totalWorkers.getAndDecrement();
            }
        }
    }

    /**
     * Task for worker.
     * 
     */
    private static class Task {

        /**
         * Runnable to run by Worker
         */
        private final Runnable runnable;

        /**
         * Session for run
         */
        private final RenderState session;

        /**
         * Creates a new task with this runnable and session.
         * 
         * @param runnable The Runnable to run, not <code>null</code>
         * @param session The session to attach, not <code>null</code>
         * @throws IllegalArgumentException If the runnable or the session is null
         */
        Task( Runnable runnable, RenderState session ) throws IllegalArgumentException {
            if( runnable == null ) {
                throw new IllegalArgumentException( "Runnable is null" );
            }
            if( session == null ) {
                throw new IllegalArgumentException( "RenderSession is null" );
            }
            this.runnable = runnable;
            this.session = session;
            // Registered at construction, so a task that shutdown drops from the queue stays
            // registered but never reaches taskStarted or taskFinished.
            session.registerTask();
        }

        /**
         * Returns the overall runnable to execute.
         *
         * @return The Runnable to run
         */
        public Runnable getRunnable() {
            return runnable;
        }

        /**
         * Returns the session of this task.
         *
         * @return The session to attach to running thread.
         */
        public RenderState getSession() {
            return session;
        }

    }
}
