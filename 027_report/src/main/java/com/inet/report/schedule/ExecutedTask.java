package com.inet.report.schedule;

import java.util.ArrayList;
import java.util.Properties;

/**
 * Represents a scheduled task, which was executed.
 * Contains informations about executed reports.
 *
 * @see ExecutedReport
 * @see ExecutedInstance
 * @see ScheduleTask
 */
public class ExecutedTask {

    /**
     * Holds ExecutedReport objects in the order added by addReport.
     */
    private final ArrayList reports = new ArrayList();
    private final ScheduleTask task;
    /**
     * Property sets already executed in this run, compared by Properties.equals.
     */
    private ArrayList executedProperties = new ArrayList();

    /**
     * CTOR, parent field must be set here.
     * @param task the parent task.
     */
    ExecutedTask(ScheduleTask task) {
        this.task = task;
    }

    /**
     * Returns the scheduled task.
     *
     * @return the scheduled task
     */
    public ScheduleTask getTask() {
        return task;
    }

    /**
     * Gets the number of reports which were executed.
     *
     * @return the number of reports
     */
    public int getReportCount() {
        return reports.size();
    }

    /**
     * Gets the executed report descriptor at the given index.
     *
     * @param index the index
     * @return the executed report descriptor
     */
    public ExecutedReport getReport(int index) {
        return (ExecutedReport)reports.get(index);
    }

    /**
     * Adds a report descriptor.
     *
     * @param report the report descriptor
     * @return the executed report object
     */
    final ExecutedReport addReport(ScheduleReport report) {
        ExecutedReport executedReport = new ExecutedReport(this, report);
        reports.add(executedReport);
        return executedReport;
    }

    /**
     * This function has two playing roles:
     *   1) to check if the property combination is already used (executed) or not.
     *   2) to bookkeep executed property combinations in order to valide the comparison in (1).
     *   This function is not thread synchronized, it is an internal function.
     * @param properties the input property combination.
     * @return true if the property combination exists already, false if it was newly registered.
     */
    final boolean registerProperties(Properties properties) {
        // A linear search, so each call costs time in proportion to the number of sets already
        // registered.
        for (int i = 0; i < executedProperties.size(); i++) {
            Properties props = (Properties)executedProperties.get(i);
            if (props.equals(properties)) return true;
        }

        // A clone is stored so later changes by the caller do not affect the duplicate check.
        executedProperties.add(properties.clone());
        return false;
    }
}
