/*
 * Manages a pausable job; after the base pause handling runs, it tells the wrapped job to stop.
 */
package com.inet.thread.job.manager;

import com.inet.thread.job.PausableJob;

/**
 * A Job that can be paused.
 */
public class PausableManageableJob<RT> extends ManageableJob<RT, PausableJob<RT>> {

    public PausableManageableJob(PausableJob<RT> job, int defaultWeight) {
        super(job, defaultWeight);
    }

    @Override
    public void onPaused(){
        super.onPaused();
        job().stopJobDone();
    }

}
