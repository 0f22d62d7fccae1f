package com.inet.report.remoteprinting;

import com.inet.annotations.JsonData;
import com.inet.report.remoteprinting.model.JobDescription;

import java.util.ArrayList;

/**
 * List of jobs for joblist service of "remoteprinting" service endpoint
 */
@JsonData
public class JobListResponseData {

    /**
     * Serialized as is for the joblist response; the list passed in is kept, not copied.
     */
    private ArrayList<JobDescription> jobs;

    /**
     * @param jobs the jobs
     */
    public JobListResponseData( ArrayList<JobDescription> jobs )
    {
        this.jobs = jobs;
    }

}
