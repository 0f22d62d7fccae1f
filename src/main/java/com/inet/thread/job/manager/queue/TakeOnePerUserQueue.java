/*
 * Prefers waiting jobs from clients with nothing running. It first picks the oldest waiting job
 * whose client IP no running job has, then by user account ID, and otherwise falls back to the
 * head of the queue. A null IP or ID never blocks a job.
 */
package com.inet.thread.job.manager.queue;

import com.inet.thread.job.manager.ManageableJob;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TakeOnePerUserQueue extends FIFOQueue implements ManageableJobQueue {

    /**
     * This list is held by reference and read again on each call.
     */
    private List<ManageableJob<?, ?>> runningJobs;

    public TakeOnePerUserQueue(List<ManageableJob<?, ?>> runningJobs) {
        this.runningJobs = runningJobs;
    }

    @Override
    public ManageableJob<?, ?> getNextWaitingJobToExecute() {
        Set<String> ips = new HashSet<>();
        for (ManageableJob<?, ?> runningJob : runningJobs) {
            if (runningJob.getClientIp() != null) {
                ips.add(runningJob.getClientIp());
            }
        }
        for (ManageableJob<?, ?> waitingJob : this) {
            if (waitingJob.getClientIp() != null && ips.contains(waitingJob.getClientIp())) {
                continue;
            }
            return waitingJob;
        }
        // This is reached only when every waiting job's IP matches a running job. For example,
        // waiting (ip1, u2) against running (ip1, u1) is picked here.
        Set<Object> userIds = new HashSet<>();
        for (ManageableJob<?, ?> runningJob : runningJobs) {
            if (runningJob.userAccountID() != null) {
                userIds.add(runningJob.userAccountID());
            }
        }
        for (ManageableJob<?, ?> waitingJob : this) {
            if (waitingJob.userAccountID() != null && userIds.contains(waitingJob.userAccountID())) {
                continue;
            }
            return waitingJob;
        }

        // All waiting jobs clash on both keys, so this returns the oldest one, or null if the
        // queue is empty.
        return super.getNextWaitingJobToExecute();
    }
}
