package com.inet.report.schedule;

import java.util.ArrayList;
import java.util.Properties;

/**
 * Represents a scheduled report object, which was executed, contains informations about
 * created or selected report instances.
 *
 * @see ExecutedTask
 * @see ExecutedInstance
 * @see ScheduleReport
 */
public class ExecutedReport {

    /**
     * Holds ExecutedInstance objects in the order they were added.
     */
    private final ArrayList instances = new ArrayList();
    private final ScheduleReport report;
    private Exception exception = null;
    private final ExecutedTask task;

    ExecutedReport(ExecutedTask task, ScheduleReport report) {
        this.task = task;
        this.report = report;
    }

    /**
     * Returns the scheduled report object, which was executed.
     *
     * @return the scheduled report object
     */
    public ScheduleReport getReport() {
        return report;
    }

    /**
     * Gets the number of instances of the report which were created or selected during
     * execution.
     *
     * @return the instance count
     */
    public int getInstanceCount() {
        return instances.size();
    }

    /**
     * Get the instance descriptor at the given index.
     *
     * @param index the index
     * @return the instance descriptor
     */
    public ExecutedInstance getInstance(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0 to getInstanceCount()-1.
        return (ExecutedInstance)instances.get(index);
    }

    /**
     * Adds an instance of the report which uses the properties of the report.
     */
    final void addInstance() {
        // The instance uses the report's own properties with no dynamic values.
        ExecutedInstance instance = new ExecutedInstance(this);
        instances.add(instance);
    }

    /**
     * Adds an instance of the report with the given dynamic properties.
     *
     * @param properties the properties describing the parameters
     */
    final void addInstance(Properties properties) {
        // The given properties override the report's properties for this instance only.
        ExecutedInstance instance = new ExecutedInstance(this, properties);
        instances.add(instance);
    }

    /**
     * Returns the exception which occured during the execution of the report.
     *
     * @return the exception
     */
    public Exception getException() {
        return exception;
    }

    /**
     * Sets the exception which occured during the execution of the report.
     * @param exception the exception
     */
    final void setException(Exception exception) {
        this.exception = exception;
    }

    /**
     * Returns the executed task.
     * @return the executed task
     */
    final ExecutedTask getTask() {
        return task;
    }
}
