package com.inet.report.schedule;

import java.util.ArrayList;
import java.util.Properties;

/**
 * This class stores the reports that have been executed for a certain task.
 */
public class ExecutedReport {

    /**
     * Array of the instances that have been generated with different properties
     */
    private final ArrayList instances = new ArrayList();

    /**
     * The underlying schedule report object.
     */
    private final ScheduleReport scheduleReport;

    /**
     * If the report generation was not successful, this stores the exception.
     */
    private Exception exception = null;

    /**
     * The underlying task that is executed.
     */
    private final ExecutedTask task;


    /**
     * Creates a new instance of ExecutedReport.
     * @param task The task that executes the report.
     * @param report The underlying schedule report object.
     */
    ExecutedReport( ExecutedTask task, ScheduleReport report ) {
        // The task back-reference lets an instance reach its task through getReport().getTask().
        this.task = task;
        scheduleReport = report;
    }

    /**
     * Get the schedule report object.
     * @return The schedule report.
     */
    public ScheduleReport getReport() {
        return scheduleReport;
    }

    /**
     * Get the number of executed instances.
     * @return The number of different parameter sets that have been used to call the report.
     */
    public int getInstanceCount() {
        return instances.size();
    }

    /**
     * Get a specific executed instance.
     * @param idx The index of the instance. Must be smaller than the instance count.
     * @return The requested instance.
     */
    public ExecutedInstance getInstance( int idx ) {
        // An index outside 0..count-1 throws IndexOutOfBoundsException.
        return (ExecutedInstance)instances.get( idx );
    }

    /**
     * Add a default instance to the list of instances.
     */
    void addInstance() {
        // Every call adds a new entry, even if an identical default instance already exists.
        ExecutedInstance newKey = new ExecutedInstance( this );
        instances.add( newKey );
    }

    /**
     * Add an instance to the list of instances.
     * @param properties The instance parameters that have been used for the generation.
     */
    void addInstance( Properties properties ) {
        // Duplicate parameter sets are not filtered here; callers use
        // ExecutedTask.registerProperties for that.
        ExecutedInstance newKey = new ExecutedInstance( this, properties );
        instances.add( newKey );
    }

    /**
     * Get the exception that has been thrown during generation of this report.
     * @return The exception or <code>null</code> if no exception was thrown.
     */
    public Exception getException() {
        return exception;
    }

    /**
     * Set an exception that was thrown during the generation.
     * @param exception The exception that was found.
     */
    void setException( Exception exception ) {
        this.exception = exception;
    }

    /**
     * Get the task that executes the report that this class has data for.
     * @return The task to which this report belongs.
     */
    ExecutedTask getTask() {
        return task;
    }

}
