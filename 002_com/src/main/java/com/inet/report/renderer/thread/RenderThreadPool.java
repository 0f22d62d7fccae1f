package com.inet.report.renderer.thread;

import com.inet.report.BaseUtils;
import com.inet.report.renderer.base.RenderContext;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Simple ThreadPool, that allows to do some work in a separate thread.
 * Each worker thread is returned to the pool after a work is done, so you
 * pay the cost of creating an extra thread only once.
 *
 */
public class RenderThreadPool {

    /// The default Thread Pool of the renderer
    public static final RenderThreadPool DEFAULT = new RenderThreadPool();

    /**
     * Static, so thread names are numbered across all pools.
     */
    private static int threadCounter;

    /// number of workers in the pool
    private int workerCount = 5;// allow 5 threads in parallel for this pool by default

    /// used to share the lock over several classes
    private final Object lock = new Object();

    /// the collected work items to be executed asynchronous
    private final ArrayList<Task> normalTasks = new ArrayList<>();// the queue for normal tasks

    /// also work items to be executed asynchronous, but with higher priority
    private final ArrayList<Task> urgentTasks = new ArrayList<>();// the queue for urgent tasks

    private final ArrayList<Worker> workers = new ArrayList<>();

    /// live workers, here for stopping the pool
    private final AtomicInteger liveWorkers = new AtomicInteger();

    /// active workers, for tracking, can not be greater than {@code workerCount}
    private final AtomicInteger activeNormal = new AtomicInteger();

    /// idle workers, for tracking
    private final AtomicInteger idleWorkers = new AtomicInteger();

    /**
     * @param count the count for worker threads in parallel
     * @throws IllegalArgumentException if {@code count} is smaller than 1
     */
    public void setWorkerCount(int count) throws IllegalArgumentException {
        if (count < 1) {
            throw new IllegalArgumentException("Count of Worker to small: " + count);
        }
        // Only affects later decisions to start workers. Workers already running are not stopped.
        this.workerCount = count;
    }

    /**
     * This is the complete shutdown of the thread pool. No further tasks will be
     * accepted.
     */
    public void shutdown() {
        Worker[] saveWorkers;
        // Clearing the queues and setting stopped under the lock means a woken worker sees stopped
        // and exits instead of taking more work.
        synchronized (lock) {
            normalTasks.clear();
            urgentTasks.clear();
            lock.notifyAll();
            saveWorkers = workers.toArray(new Worker[workers.size()]);
            for (Worker worker : saveWorkers) {
                worker.stopped = true;
            }
        }
        // wait for the end of all workers
        for (Worker worker : saveWorkers) {
            BaseUtils.waitForThreadEnd(worker);
        }
    }

    /**
     * Runs the {@link Runnable runnable} in a context.
     * The {@link RenderContext session} is bound to the current thread and can be reach over own classes. Especially
     * over the static method {@link RenderSessionHolder#getSession()}.
     * After the running of {@link Runnable#run()} method the execution of
     * {@link RenderContext#releaseThreadState()} ensures a consistent state of the session.
     *
     * @param runnable the {@link Runnable} to be run. Not {@code null}
     * @param session the {@link RenderContext} in which the runnable must be run
     * @throws IllegalArgumentException if the {@code session} is {@code null}
     */
    public static void runWithSession(Runnable runnable, RenderContext session) throws IllegalArgumentException {
        try {
            RenderSessionHolder.bind(session);
            session.restoreThreadState();

            runnable.run();
        } finally {
            // Runs even when run() throws, so a worker never carries this session into its next
            // task.
            session.releaseThreadState();
            RenderSessionHolder.remove();
        }
    }

    /**
     * Runs the {@link Runnable runnable} in later time.
     * The {@link RenderContext session} is bound to the thread in which the run will be started and can be reach over
     * own classes.
     *
     * @see RenderSessionHolder#getSession()
     *
     * @param runnable the {@link Runnable} to be run. Not {@code null}
     * @param session the {@link RenderContext} in which the runnable must be run
     * @throws IllegalArgumentException if the {@code runnable} or the {@code session} is {@code null}
     */
    public void submit(Runnable runnable, RenderContext session) throws IllegalArgumentException {
        Task task = new Task(runnable, session);
        synchronized (lock) {
            normalTasks.add(task);
            // A new worker starts only if queued normal tasks outnumber idle workers and active
            // normal plus idle workers stay below workerCount. For example, with workerCount 5, 3
            // active, 2 idle and 3 queued, no worker starts.
            if (idleWorkers.get() < normalTasks.size()) {
                // there are tasks waiting and no free workers to handle them
                if (activeNormal.get() + idleWorkers.get() < workerCount) {
                    // there are still some worker to start
                    startWorker();
                }
            }
            // One added task needs one waiting worker, so notify is enough.
            lock.notify();
        }
    }

    /**
     * @return current normal queue size
     */
    public int getQueueSize() {
        return normalTasks.size();
    }

    /**
     * schedules a job that can be asynchronous executed urgently,
     * i.e. by using a higher priority. The work can be executed both in a
     * newly created thread or in a thread, taken from the free thread pool.
     * Each worker thread is returned to the pool after a work is done.
     *
     * @param runnable the {@link Runnable} to be run. Not {@code null}
     * @param session the {@link RenderContext} in which the runnable must be run
     * @throws IllegalArgumentException if the {@code runnable} or the {@code session} is {@code null}
     */
    public void submitUrgent(Runnable runnable, RenderContext session) throws IllegalArgumentException {
        Task task = new Task(runnable, session);
        synchronized (lock) {
            urgentTasks.add(task);
            // Urgent tasks ignore workerCount. A worker is started whenever urgent tasks outnumber
            // idle workers.
            if (idleWorkers.get() < urgentTasks.size()) {
                // there are tasks waiting and no free workers to handle them
                // start a new worker anyway
                startWorker();
            }
            lock.notify();
        }
    }

    /**
     * Starts a new {@link Worker} for the {@link RenderThreadPool}.
     */
    private void startWorker() {
        Worker worker = new Worker();
        worker.start();
        liveWorkers.getAndIncrement();
        // The new worker counts as idle before it takes a task, which matches the decrement in run
        // before each task.
        idleWorkers.getAndIncrement();
        workers.add(worker);
    }

    /**
     * A {@link Worker} is a thread inside the {@link RenderThreadPool}.
     * The {@link Worker} will be reused for later tasks.
     *
     */
    private class Worker extends Thread {

        private boolean stopped;

        public Worker() {
            super("RenderThreadPool-" + ++threadCounter);
            try {
                // Daemon threads never keep the JVM alive. Priority 5 is Thread.NORM_PRIORITY. If
                // either call fails, the thread keeps its defaults.
                setDaemon(true);
                setPriority(5);
            } catch (Exception e) {
                // in case of missing permission
            }
        }

        /**
         * Starts the calculation of the worker.
         */
        @Override
        public void run() {
            try {
                while (true) {
                    int activeState = -1;
                    Task task;
                    synchronized (RenderThreadPool.this.lock) {
                        if (stopped) {
                            // termination on pool shutdown
                            break;
                        }
                        while (true) {
                            // The urgent queue is always drained before the normal one.
                            if (RenderThreadPool.this.urgentTasks.size() > 0) {
                                // a job for the pool
                                task = RenderThreadPool.this.urgentTasks.remove(0);
                                // 0 marks an urgent task. Urgent tasks are not counted in
                                // activeNormal, so they are not capped by workerCount.
                                activeState = 0;
                                break;
                            } else if (RenderThreadPool.this.normalTasks.size() > 0) {
                                // a job for the pool
                                task = RenderThreadPool.this.normalTasks.remove(0);
                                activeState = 1;
                                break;
                            } else {
                                // Returning here still runs the outer finally, so the counters
                                // drop for this worker.
                                if (stopped) {
                                    // termination on pool shutdown while waiting
                                    return;
                                }
                                // wait for a job
                                RenderThreadPool.this.lock.wait();
                            }
                        }
                    }
                    // do the job
                    try {
                        RenderThreadPool.this.idleWorkers.getAndDecrement();
                        if (activeState != 0) {
                            RenderThreadPool.this.activeNormal.getAndIncrement();
                        }
                        runWithSession(task.getRunnable(), task.getSession());
                    } catch (RuntimeException ex) {
                        BaseUtils.printStackTrace(ex);
                    } finally {
                        if (activeState != 0) {
                            RenderThreadPool.this.activeNormal.getAndDecrement();
                        }
                        RenderThreadPool.this.idleWorkers.getAndIncrement();
                    }
                }
            } catch (Error ex) {
                // log each error and rethrow it
                BaseUtils.printStackTrace(ex);
                // Both catch paths leave the task loop, so this worker ends. The finally block
                // below then removes it from the idle and live counts.
                throw ex;
            } catch (Throwable ex) {
                // catch any other, otherwise the thread will die and the thread pool
                // will become inconsistent
                BaseUtils.printStackTrace(ex);
            } finally {
                // the thread ends here
                RenderThreadPool.this.idleWorkers.getAndDecrement();
                // Balances the increments made in startWorker. The inner finally has already
                // restored idleWorkers for any task that was running.
                RenderThreadPool.this.liveWorkers.getAndDecrement();
            }
        }

    } // Worker

    /**
     * A {@link Task} in the {@link RenderThreadPool}. Contains a {@link RenderContext session} and a {@link Runnable}.
     * The {@link Runnable} can be called only in the context of {@link Task task}'s {@link RenderContext session}.
     *
     * Only {@link RenderThreadPool class} and {@link Worker classes} have access to the {@link Task} entity.
     *
     */
    private static class Task {

        private final Runnable runnable;
        private final RenderContext session;

        Task(Runnable runnable, RenderContext session) throws IllegalArgumentException {
            if (runnable == null) {
                throw new IllegalArgumentException("Runnable is null");
            }
            if (session == null) {
                throw new IllegalArgumentException("RenderSession is null");
            }
            this.runnable = runnable;
            this.session = session;

            // Captures state on the submitting thread at submission time, not when a worker picks
            // the task up. runWithSession restores it on the worker.
            session.captureThreadState();
        }

        /**
         * @return the {@link Runnable runnable} to be run in the context of other
         *         {@link RenderContext session}
         */
        public Runnable getRunnable() {
            return runnable;
        }

        /**
         * The {@link Runnable runnable} will be run in this context.
         *
         * @return the {@link RenderContext session} associated with the {@link Runnable}
         */
        public RenderContext getSession() {
            return session;
        }
    } // Task

}
