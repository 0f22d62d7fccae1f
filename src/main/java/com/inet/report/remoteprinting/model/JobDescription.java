package com.inet.report.remoteprinting.model;

import com.inet.annotations.JsonData;

/**
 * The state of a print job on the server as the job list sends it to the client.
 */
@JsonData
public class JobDescription
{
    private String report;

    private String printer;

    private String username;

    private String error;

    private long startTime;

    private int progress;

    private int totalProgress;

    private boolean finished;

    private boolean canceled;

    /**
     * @param report the printed report
     */
    public void setReport( String report )
    {
        this.report = report;
    }

    /**
     * @param printer the name of the printer
     */
    public void setPrinter( String printer )
    {
        this.printer = printer;
    }

    /**
     * @param username the name of the user who started the job, null if none
     */
    public void setUsername( String username )
    {
        this.username = username;
    }

    /**
     * @param error the message of the error of the job, null if none
     */
    public void setError( String error )
    {
        this.error = error;
    }

    /**
     * @param startTime the start time in milliseconds since 1970; with report and printer it names the job to cancel
     */
    public void setStartTime( long startTime )
    {
        this.startTime = startTime;
    }

    /**
     * @param progress the pages printed so far
     */
    public void setProgress( int progress )
    {
        this.progress = progress;
    }

    /**
     * @param totalProgress the pages to print
     */
    public void setTotalProgress( int totalProgress )
    {
        this.totalProgress = totalProgress;
    }

    /**
     * @param finished true if the job has completed, was canceled or failed
     */
    public void setFinished( boolean finished )
    {
        this.finished = finished;
    }

    /**
     * @param canceled true if the job was canceled
     */
    public void setCanceled( boolean canceled )
    {
        this.canceled = canceled;
    }
}
