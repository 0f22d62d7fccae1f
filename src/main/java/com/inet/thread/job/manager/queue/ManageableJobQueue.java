package com.inet.thread.job.manager.queue;

import com.inet.thread.job.manager.ManageableJob;

/**
 * A job-queue that will keep the Jobs it's handling in the correct order.
 */
public interface ManageableJobQueue extends Iterable<ManageableJob<?, ?>> {

    int size();

    /**
     * These queues keep insertion order. The selection rule lives in getNextWaitingJobToExecute.
     */
    void add(ManageableJob<?, ?> job);

    /**
     * Could return null if the queue is empty.
     */
    ManageableJob<?, ?> getNextWaitingJobToExecute();

    void remove(ManageableJob<?, ?> job);

}
