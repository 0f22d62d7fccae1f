package com.inet.report.pool;

import com.inet.report.BaseUtils;

import java.util.ArrayList;

public class WorkerThreadPool {

    private ArrayList<ThreadPool.WorkerThread> workers = new ArrayList<ThreadPool.WorkerThread>();

    /**
     * Shuts down all worker threads of this pool.
     */
    public synchronized void shutdown() {
        // Holds this pool's lock throughout, waiting for each worker in list order.
        for (Thread worker : workers) {
            BaseUtils.stopThread(worker);
        }
    }
}
