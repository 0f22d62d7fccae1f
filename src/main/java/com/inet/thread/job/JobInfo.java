package com.inet.thread.job;

import com.inet.thread.job.manager.ManageableJob;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A snapshot of a managed job, taken at the moment it is created.
 */
public class JobInfo {

    private final String uuid;

    private final String name;

    private final ManageableJobState state;

    private final Throwable exception;

    private JobInfo( String uuid, String name, ManageableJobState state, Throwable exception ) {
        this.uuid = uuid;
        this.name = name;
        this.state = state;
        this.exception = exception;
    }

    /**
     * Takes a snapshot of a managed job.
     *
     * @param job the managed job
     * @param exception the exception with which the job has ended, or null
     * @return the snapshot
     */
    @Nonnull
    public static JobInfo from( @Nonnull ManageableJob<?, ?> job, @Nullable Throwable exception ) {
        return new JobInfo( job.uuid(), job.job().name(), job.manageableJobState(), exception );
    }

    /**
     * @return the id of the job at the job manager
     */
    public String getUuid() {
        return uuid;
    }

    /**
     * @return the name of the job
     */
    public String getName() {
        return name;
    }

    /**
     * @return the state of the job
     */
    public ManageableJobState getState() {
        return state;
    }

    /**
     * @return the exception with which the job has ended, or null
     */
    @Nullable
    public Throwable getException() {
        return exception;
    }
}
