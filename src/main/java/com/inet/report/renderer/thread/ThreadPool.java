package com.inet.report.renderer.thread;

import com.inet.report.BaseUtils;
import com.inet.report.renderer.base.RenderSession;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A Threadpool for report thread execution.<br>
 * <br>
 * The thread pool is organized according to the following rules:<br>
 * <br>
 * Subreport-requests stand in priority in front of all mainreport requests<br>
 * Max a customizable count of mainreports executes simultaneously. This defaults to 5<br>
 */
public class ThreadPool {

    public static final ThreadPool DEFAULT = new ThreadPool();

    /**
     * Static, so worker names are numbered across all pools, not per pool.
     */
    private static int runningThreadId = 0;

    /**
     * The count of mainreports that will be executed on same time<br>
     */
    private int maxMainThreads = 5;

    /**
     * For synchronizing
     */
    private final Object lock = new Object();

    /**
     * Runnables for running mainreports.<br>
     * Runnables are in front first executed when there is no subreport in queue.
     */
    private final ArrayList<Work> mainWorks = new ArrayList<Work>();

    /**
     * Runnables for running subreports<br>
     * Runnables are in front first executed.
     */
    private final ArrayList<Work> subWorks = new ArrayList<Work>();
    private final ArrayList<WorkerThread> workers = new ArrayList<WorkerThread>();
    /**
     * Counts of live workers, workers running a main Work, and workers not running any Work.
     */
    private final AtomicInteger currentWorkerCount = new AtomicInteger();
    private final AtomicInteger mainWorkerCount = new AtomicInteger();
    private final AtomicInteger idleWorkerCount = new AtomicInteger();

    /**
     * Set max parallel threads for running reports.
     *
     * @param maxMainThreads Max reports that runs parallel
     * @throws IllegalArgumentException if the count is smaller than 1
     */
    public void setMaxMainThreads(int maxMainThreads) throws IllegalArgumentException {
        if (maxMainThreads < 1) {
            throw new IllegalArgumentException("Count of Worker to small: " + maxMainThreads);
        }
        this.maxMainThreads = maxMainThreads;
    }

    /**
     * Shuts down the threadpool.<br>
     * If there are Threads waiting for received callback they will be never deblocked
     */
    public void shutdown() {
        WorkerThread[] threads;
        synchronized (lock) {
            mainWorks.clear();
            subWorks.clear();
            // Waiting workers cannot leave wait() until this block releases the lock, so they see
            // shutdown set below.
            lock.notifyAll();
            threads = workers.toArray(new WorkerThread[workers.size()]);
            for (WorkerThread thread : threads) {
                thread.shutdown = true;
            }
        }
        for (WorkerThread thread : threads) {
            // Stopped outside the lock, so woken workers can take the lock and return.
            BaseUtils.stopThread(thread);
        }
    }

    /**
     * Execute a runnable directly for specified session
     *
     * @param runnable to execute
     * @param session  the current render session
     */
    public static void execute(Runnable runnable, RenderSession session) throws IllegalArgumentException {

        // The finally always clears the thread-local state, even if the runnable throws, so a
        // pooled worker never carries a session into its next Work.
        try {
            SessionLocator.put(session);
            session.setThreadLocal();

            runnable.run();

        } finally {
            session.resetThreadLocal();
            SessionLocator.remove();
        }
    }

    /**
     * Executes a callable for a specified session with return value.
     *
     * @param callable the callable to execute
     * @param session the current render session
     * @param <T>      the return type
     * @return return the callables value
     * @throws Exception if an exception was thrown in callables call
     */
    public static <T> T execute(Callable<T> callable, RenderSession session) throws Exception {
        // Same cleanup as for Runnable; the callable's exception reaches the caller after cleanup.
        try {
            SessionLocator.put(session);
            session.setThreadLocal();

            return callable.call();

        } finally {
            session.resetThreadLocal();
            SessionLocator.remove();
        }
    }

    /**
     * Start running a mainreport immediately or after all current running mainreports become stopped.<br>
     * Subreports will always be run in front of mainreports.
     *
     * @param runnable to execute for a mainreport
     * @param session  the current render session
     * @throws IllegalArgumentException if runnable or session is null
     */
    public void startMainReport(Runnable runnable, RenderSession session) throws IllegalArgumentException {
        Work work = new Work(runnable, session);

        //Add the report to the list.
        //If there is no free worker and the limit of mainreports is not reached then start a new one
        synchronized (lock) {
            mainWorks.add(work);

            // A worker is added only if queued main works outnumber idle workers and the cap
            // allows it. Example with cap 5: 3 running, 1 idle, 2 queued gives 3 + 1 = 4 < 5, so
            // one more starts.
            if (idleWorkerCount.get() < mainWorks.size()) {
                //We dont need a new worker if there are free workers
                if (mainWorkerCount.get() + idleWorkerCount.get() < maxMainThreads) {
                    //If there is place for running a mainreport at this time then start a worker
                    startNewThread();
                }
            }
            // One new Work needs at most one woken worker.
            lock.notify();
        }
    }

    /**
     * Get the estimated queue size for main report workers.
     * @return the number of reports queued for batch run
     */
    public int getMainQueueSize() {
        // Read without the lock, so the value is only an estimate.
        return mainWorks.size();
    }

    /**
     * Start running a subreport immediately or after all running mainreports become stopped.<br>
     * Subreports will always be run in front of mainreports.
     *
     * @param runnable to execute
     * @param session the current render session
     * @throws IllegalArgumentException if runnable or session is null
     */
    public void startSubReport(Runnable runnable, RenderSession session) throws IllegalArgumentException {
        Work work = new Work(runnable, session);

        //Add the report to the list.
        //If there is no free worker now then start a new one
        synchronized (lock) {
            subWorks.add(work);

            // Subreports ignore maxMainThreads; a worker is added whenever queued subreports
            // outnumber idle workers.
            if (idleWorkerCount.get() < subWorks.size()) {
                //We dont need a new worker for subreports if there are free workers
                startNewThread();
            }
            lock.notify();
        }
    }

    private void startNewThread() {
        WorkerThread thread;
        thread = new WorkerThread();
        thread.start();
        currentWorkerCount.getAndIncrement();
        // A new worker counts as idle until it takes a Work; run() decrements when it does.
        idleWorkerCount.getAndIncrement();
        workers.add(thread);
    }

    private static class Work {

        private final Runnable runnable;
        private final RenderSession session;

        Work(Runnable runnable, RenderSession session) throws IllegalArgumentException {
            if (runnable == null) {
                throw new IllegalArgumentException("Runnable is null");
            }
            if (session == null) {
                throw new IllegalArgumentException("RenderSession is null");
            }
            this.runnable = runnable;
            this.session = session;
            // Runs on the submitting thread, before the Work is queued.
            session.copyThreadLocal();
        }

        public Runnable getRunnable() {
            return runnable;
        }

        public RenderSession getSession() {
            return session;
        }

    }

    private class WorkerThread extends Thread {

        private boolean shutdown;

        public WorkerThread() {
            super("RenderThreadPool-" + ++runningThreadId);
            try {
                // Daemon workers do not keep the JVM alive.
                setDaemon(true);
                setPriority(NORM_PRIORITY);
            } catch (Exception afterStartTouch) {
                // ignore
            }
        }

        @Override
        public void run() {
            try {
                Work work = null;
                boolean isMain = false;
                while (true) {
                    synchronized (lock) {
                        while (true) {
                            // Check if shutdown was called
                            if (shutdown) {
                                return;
                            }
                            // Subreports are checked first, so every queued subreport runs before
                            // any queued main report.
                            if (subWorks.size() > 0) {
                                isMain = false;
                                work = subWorks.remove(0);
                                break;
                            }
                            if (mainWorks.size() > 0) {
                                isMain = true;
                                work = mainWorks.remove(0);
                                break;
                            } else {
                                // wait() releases the lock; the loop rechecks shutdown and both
                                // queues after each wakeup.
                                lock.wait();
                            }
                        }
                    }
                    // we are in the working execution.
                    try {
                        // so there is one less free worker
                        idleWorkerCount.getAndDecrement();
                        if (isMain) {
                            mainWorkerCount.getAndIncrement();
                        }
                        // A RuntimeException from the Work is logged and this worker keeps
                        // running after the counters are restored.
                        execute(work.getRunnable(), work.getSession());
                    } catch (RuntimeException e) {
                        BaseUtils.printStackTrace(e);
                    } finally {
                        if (isMain) {
                            mainWorkerCount.getAndDecrement();
                        }
                        idleWorkerCount.getAndIncrement();
                    }
                }
            } catch (Error e) {
                BaseUtils.printStackTrace(e);
                // Errors are rethrown after logging; other Throwables only end this worker.
                throw e;
            } catch (Throwable t) {
                BaseUtils.printStackTrace(t);
            } finally {
                // the thread ends
                idleWorkerCount.getAndDecrement();
                currentWorkerCount.getAndDecrement();
            }
        }
    }
}
