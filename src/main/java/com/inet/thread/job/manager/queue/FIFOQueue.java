/*
 * Keeps managed jobs in insertion order. The oldest job still present is offered next, and removal
 * drops the first equal entry.
 */
package com.inet.thread.job.manager.queue;

import com.inet.thread.job.manager.ManageableJob;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FIFOQueue implements ManageableJobQueue {

    private List<ManageableJob<?, ?>> jobs = new ArrayList<>();

    @Override
    public int size() {
        return jobs.size();
    }

    @Override
    public void add(ManageableJob<?, ?> managedJob) {
        jobs.add(managedJob);
    }

    @Override
    public ManageableJob<?, ?> getNextWaitingJobToExecute() {
        // This only peeks, and the job stays queued until remove is called. It returns null when
        // the queue is empty.
        return jobs.isEmpty() ? null : jobs.get(0);
    }

    @Override
    public void remove(ManageableJob<?, ?> manageableJob) {
        jobs.remove(manageableJob);
    }

    @Override
    public Iterator<ManageableJob<?, ?>> iterator() {
        return jobs.iterator();
    }
}
