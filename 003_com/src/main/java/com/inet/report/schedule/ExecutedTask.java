package com.inet.report.schedule;

import java.util.ArrayList;
import java.util.Properties;

/**
 * A <code>ExecutedTask</code> represents a <code>ScheduleTask</code> that is executed. <p>
 */
public class ExecutedTask {

    private final ScheduleTask task;
    /**
     * Reports are kept in the order they were added. Valid indexes run from 0 to getReportCount()
     * - 1.
     */
    private final ArrayList<ExecutedReport> reports = new ArrayList<ExecutedReport>();
    /** The report properties that are already executed. A collections of propereties */
    private ArrayList<Properties> executedProperties = new ArrayList<Properties>();

    ExecutedTask(ScheduleTask task) {
        this.task = task;
    }

    /**
     * Get the scheduled task
     * @return the task
     */
    public ScheduleTask getTask() {
        return task;
    }
    
    /**
     * Get the number of reports for the task
     * @return the number
     */
    public int getReportCount() {
        return reports.size();
    }
    
    /**
     * Get the ScheduleReport for index <code>index</code>
     * @param index the index (normally between 0 and getReportCount())
     * @return the ScheduleReport
     */
    public ExecutedReport getReport(int index) {
        // An index outside 0 to getReportCount() - 1 throws IndexOutOfBoundsException.
        return reports.get(index);
    }
    
    /**
     * Adds an entry in the reports list
     * @param report The scheduled report
     */
    ExecutedReport addReport(ScheduleReport report) {
        // The new report is linked back to this task, so it can reach the task through getTask().
        ExecutedReport rep = new ExecutedReport(this, report);
        reports.add(rep);
        return rep;
    }

    /**
     * Checks whether equal properties were already executed. If not, a copy is remembered.
     * @param props the properties to check
     * @return true if equal properties were already executed
     */
    boolean isDuplicateProperties(Properties props) {
        for (int i = 0; i < executedProperties.size(); i++) {
            Properties p = executedProperties.get(i);
            // Properties.equals compares only the stored entries, not the defaults. Each check
            // scans every earlier set.
            if(p.equals(props)) {
                return true;
            }
        }
        // A copy is stored, so later changes to the caller's object do not affect the duplicate
        // check.
        executedProperties.add((Properties)props.clone());
        return false;
    }
}
