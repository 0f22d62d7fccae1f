package com.inet.report.remoteprinting.model;

import com.inet.annotations.JsonData;

import java.util.ArrayList;

/**
 *
 * Class represents the response after list job request
 *
 */
@JsonData
public class JobListResponseData {

    /**
     * The list is kept as passed, not copied, so later changes to it appear in the serialized
     * response.
     */
    private ArrayList<JobDescription> jobs;

    /**
     * @param printJobs List of PrintJob from Printer
     *
     */
    public JobListResponseData(ArrayList<JobDescription> printJobs) {
        this.jobs = printJobs;
    }

}
