package com.inet.report.schedule;

import java.util.ArrayList;
import java.util.Properties;

/**
 * A <code>ExecutedReport</code> represents a report for the <code>ScheduleTask</code> 
 * that is executed.<p>
 */
public class ExecutedReport {

    private final ScheduleReport report;
    /**
     * Instances are kept in the order they were added. That order defines the valid indexes, from
     * 0 to getInstanceCount() - 1.
     */
    private final ArrayList<ExecutedInstance> instances = new ArrayList<ExecutedInstance>();
    private Exception exception = null;
    private final ExecutedTask task;

    ExecutedReport(ExecutedTask task, ScheduleReport report) {
        this.task = task;
        this.report = report;
    }

    /**
     * The scheduled report
     * @return the report
     */
    public ScheduleReport getReport() {
        return report;
    }
    
    /**
     * The number of instace that should be created by this report
     * @return the count
     */
    public int getInstanceCount() {
        return instances.size();
    }
    
    /**
     * Get the scheduled property at index <code>index</code>
     * @param index the index. Usually between 0 and getInstanceCount()
     * @return the properties.
     */
    public ExecutedInstance getInstance(int index) {
        // An index outside 0 to getInstanceCount() - 1 throws IndexOutOfBoundsException.
        return instances.get(index);
    }
    
    /**
     * Adds the default "instance," with the default properties.
     */
    void addDefaultInstance() {
        ExecutedInstance instance = new ExecutedInstance(this);
        instances.add(instance);
    }

    void addInstance(Properties props) {
        ExecutedInstance instance = new ExecutedInstance(this, props);
        instances.add(instance);
    }

    /**
     * Null means no exception was recorded for this report.
     */
    public Exception getException() {
        return exception;
    }

    void setException(Exception exception) {
        this.exception = exception;
    }
    
    /**
     * The <code>ExecutedTask</code> which contains this report.
     * @return the task.
     */
    ExecutedTask getTask() {
        return task;
    }
}
