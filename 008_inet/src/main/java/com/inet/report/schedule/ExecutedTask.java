package com.inet.report.schedule;

import java.util.ArrayList;
import java.util.Properties;

/**
 * This class is used while executing a task.<br>
 * It holds the reports that have been executed and the sets of
 * properties that have already been processed.
 */
public class ExecutedTask {

    /**
     * Array of reports that have been generated.
     */
    private final ArrayList reports = new ArrayList();

    /**
     * The underlying schedule task that is executed.
     */
    private final ScheduleTask scheduleTask;

    /**
     * List containing Properties objects. Each Properties object stores
     * already processed parameters.
     */
    private ArrayList seenProperties = new ArrayList();


    /**
     * Creates a new instance of ExecutedTask.
     * 
     * @param scheduleTask The underlying schedule task that is executed.
     */
    ExecutedTask( ScheduleTask scheduleTask ) {
        this.scheduleTask = scheduleTask;
    }

    /**
     * Get the schedule task that this class holds data for.
     * 
     * @return The schedule task.
     */
    public ScheduleTask getTask() {
        return scheduleTask;
    }

    /**
     * Get the number of reports that have been executed.
     * 
     * @return The number of reports that have been executed.
     */
    public int getReportCount() {
        return reports.size();
    }

    /**
     * Get a specific execution report.
     * 
     * @param idx The index of the report. Must be smaller than the report
     *            count.
     * @return The requested report.
     */
    public ExecutedReport getReport(int idx) {
        return (ExecutedReport)reports.get( idx );
    }

    /**
     * Add a report to the list of generated reports.
     * 
     * @param report The report to add.
     * @return The object that is used to store execution data.
     */
    ExecutedReport addReport( ScheduleReport report ) {
        // Reports are kept in insertion order; getReport(idx) indexes that order.
        ExecutedReport exec = new ExecutedReport( this, report );
        reports.add( exec );
        return exec;
    }

    /**
     * Checks if given Properties were already processed.
     * If Properties are found, returns true.
     * If not found, adds a copy of them to the seenProperties list and returns false.
     *
     * @param seenProperties The Properties object that stores variable names
     *                       and values.
     * @return true if Properties are found. Otherwise false.
     */
    boolean registerProperties( Properties seenProperties ) {
        // This is a linear scan with Properties.equals, so the cost grows with the number of
        // parameter sets already seen.
        for( int i = 0; i < this.seenProperties.size(); i++ ) {
            // The match compares key case exactly: {"A"="1"} and {"a"="1"} count as different
            // sets.
            if( ( (Properties)this.seenProperties.get( i ) ).equals( seenProperties ) ) {
                return true;
            }
        }
        // A copy is stored, so later changes to the caller's object cannot alter what counts as
        // seen.
        this.seenProperties.add( (Properties)seenProperties.clone() );
        return false;
    }

}
