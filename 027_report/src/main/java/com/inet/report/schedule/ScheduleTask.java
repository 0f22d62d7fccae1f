package com.inet.report.schedule;

import com.inet.report.ReportLogger;
import com.inet.report.cache.Cache;
import com.inet.report.list.StringList;
import com.inet.report.schedule.server.ScheduleErrorWriter;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

/**
 * A schedule made of reports, actions and one execution time provider. Its status moves between
 * the STATUS_ constants. Report names and action classes are kept unique by addReport and
 * addAction.
 */
public final class ScheduleTask {
    private boolean enabled = true;
    private String name = null;
    private String description = null;
    private boolean saveIntoCache = false;
    private ArrayList reports = new ArrayList();
    private ArrayList actions = new ArrayList();
    
    private boolean deleteIfExpired = false;
    
    /** A constant field for use in {@link #getStatus() } */
    public static final int STATUS_EXECUTING = 1;
    /** A constant field for use in {@link #getStatus() } */
    public static final int STATUS_WAITING_FOR_EXECUTION = 2;
    /** A constant field for use in {@link #getStatus() } */
    public static final int STATUS_SCHEDULED = 3;
    /** A constant field for use in {@link #getStatus() } */
    public static final int STATUS_UNSCHEDULED = 4;
    private int status = ScheduleTask.STATUS_UNSCHEDULED;
    
    private ExecutionTimeProvider executionTime;
    private StringList executionErrors = new StringList();

    /**
     * Creates a new ScheduleTask and sets it to {@link #STATUS_UNSCHEDULED}.
     */
    ScheduleTask() {
        // A new task always starts with an execution time provider, so getNextStart only returns
        // null early after setExecutionTime(null).
        executionTime = ScheduleExecutionFactory.createScheduleExecution(4);
    }
    
    /**
     * Returns the description.
     *
     * @return The description of the Schedule.
     */
    public final String getDescription() {
        return description;
    }

    /**
     * Sets the description.
     *
     * @param description The description to set.
     */
    public final void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns if the report should be saved into the cache.
     * @return if the report should be saved into the cache.
     */
    public final boolean isSaveIntoCache() {
        return saveIntoCache;
    }
    
    /**
     * Defines if the executed report should be saved into the cache.
     * @param flag The value of the property.
     */
    public final void setSaveIntoCache(boolean flag) {
        saveIntoCache =  flag;
    }
    
    /**
     * Returns the name.
     * @return The name of this Schedule.
     */
    public final String getName() {
        return name;
    }
    
    /**
     * Returns a localized error string for this Schedule if it is not valid, otherwise an empty array.
     * @return a localized error string for this Schedule, if it is not valid
     */
    public final String[] getErrorMessage() {
        // Runs the same checks as isValid, in the same order, and stops at the first failure. The
        // result therefore has at most one message, and it is empty exactly when isValid returns
        // true.
        String[] errors = new String[0];
        
        //Schedule properties
        if (executionTime == null)
            return new String[] {ScheduleUtils.translate("scheduletask.err.no_execution_time_set")};
        // Start and end dates are checked only for ScheduleExecution providers. Any other non-null
        // provider counts as valid.
        if (executionTime instanceof ScheduleExecution) {
            ScheduleExecution ce = (ScheduleExecution) executionTime;
            if (ce.getStartDate() ==  null)
                return new String[] {ScheduleUtils.translate("scheduletask.err.no_start_date_set")};
            // before() is strict, so an end date equal to the start date is accepted.
            if (ce.getEndDate() != null && ce.getEndDate().before(ce.getStartDate()))
                return new String[] {ScheduleUtils.translate("scheduletask.err.start_after_end")};
        }
        return errors;
    }
    
    /**
     * Returns wether the properties of this Schedule are valid.
     * @return boolean
     */
    public final boolean isValid() {
        // Must stay in step with getErrorMessage, which repeats these checks to produce the
        // message.
        if (executionTime == null)
            return false;
        if (executionTime instanceof ScheduleExecution) {
            ScheduleExecution ce = (ScheduleExecution) executionTime;
            if (ce.getStartDate() ==  null)
                return false;
            if (ce.getEndDate() != null && ce.getEndDate().before(ce.getStartDate()))
                return false;
        }                
        return true;
    }
    
    /**
     * @return true if this Schedule is enabled, otherwise false.
     */
    public final boolean isEnabled() {
        return enabled;
    }

    /**
     * Sets if this Schedule Schedule is enabled.
     * @param enabled true if this Schedule should be enabled, otherwise false.
     */
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns the number of ScheduleReports for this ScheduleTask.
     * @return The number of ScheduleReports for this ScheduleTask.
     */
    public final int getReportCount() {
        return reports.size();
    }
    
    /**
     * Returns the ScheduleReport at the specifed index.
     * @param  index The index of the ScheduleReport.
     * @return The ScheduleReport at the specifed index or null if not exists.
     */
    public final ScheduleReport getReport(int index) {
        // An index out of range is swallowed and gives null. getAction(int) throws in the same
        // case.
        ScheduleReport obj = null;
        try {
            obj = (ScheduleReport) reports.get(index);
        } catch (Exception e1) {
        }
        return obj;
    }

    /**
     * Returns the ScheduleReport for the specifed schedule name.
     * @param  scheduleName The schedule name of the ScheduleReport.
     * @return The ScheduleReport for a specified schedule name or null if not exists.
     */
    public final ScheduleReport getReport(String scheduleName) {
        ScheduleReport r = null;
        for (int i=0; i<getReportCount(); i++) {
            r = getReport(i);
            // Names compare case-insensitively, so "Sales" and "sales" are the same report. A null
            // scheduleName matches nothing and gives null.
            if (r.getScheduleName().equalsIgnoreCase(scheduleName)) {
                return (r);
            }
        }
        return (null);
    }
    
    /**
     * Returns true if a reports is associated with the given name
     * @param scheduleName the name of the report.
     * @return true if there is a report with the same name, otherwise false.
     */
    public final boolean containsReport(String scheduleName) {
        if (getReport(scheduleName) != null)
            return true;
        else
            return false;
    }
    
    /**
     * Adds a new ScheduleReport. The schedule name and parameter cannot be null, the name must be not empty.
     * Otherwise a SchedulerException is thrown.
     *
     * @param reportName The name of the report on the disk or in the cache.
     *                   Should be unique for all ScheduleReports in a ScheduleTask.
     * @param parameter  All parameters for the ScheduleReport.
     * @exception ScheduleException if there is already a ScheduleReport with this name or if scheduleName is <code>null</code>
     */
    public final ScheduleReport addReport(String reportName, Properties parameter) throws ScheduleException {
        // Checks run in this order: blank name, duplicate name, missing parameters, missing
        // "report" key, blank "report" value. Each failure has its own code, SE0027 to SE0031.
        if ((reportName == null) || (reportName.trim().length() == 0))
            throw  new ScheduleException(ScheduleUtils.translate("scheduletask.add_report_no_schedule_name"), "SE0027");

        if (containsReport(reportName)) {
            throw new ScheduleException(ScheduleUtils.translateFormat("scheduletask.add_report.report_exists", new Object[] {reportName}), "SE0028");
        }
        if (parameter == null) {
            throw new ScheduleException(ScheduleUtils.translate("scheduletask.add_report.no_properties"), "SE0029");
        }
        
        if (!parameter.containsKey("report")) {
            throw new ScheduleException(ScheduleUtils.translate("scheduletask.add_report.no_report_property"), "SE0030");
        }
        if (parameter.getProperty("report").trim().length() == 0) {
            throw new ScheduleException(ScheduleUtils.translate("scheduletask.add_report.empty_report_property"), "SE0031");
        }
        
        // The report receives this task as its owner and is appended, so indexes follow insertion
        // order.
        ScheduleReport report = new ScheduleReport(reportName, parameter, this);
        reports.add(report);
        return report;
    }
    
    /**
     * Removes a Report with a specified schedule name. Nothing happens if no Report
     * with the specified schedule name has been added.
     * @param scheduleName The schedule name of the report, that should be removed.
     */
    public final void removeReport(String scheduleName) {
        // Only the first case-insensitive match is removed. addReport keeps names unique, so there
        // is at most one.
        for (int i=0; i < getReportCount(); i++) {
            ScheduleReport r = getReport(i);
            if (r.getScheduleName().equalsIgnoreCase(scheduleName)) {
                reports.remove(i);
                break;
            }
        }
    }
    
    /**
     * Removes the ScheduleAction at the specified index.
     *
     * @param index The index of the ScheduleAction, that should be removed.
     * @return The removed ScheduleAction.
     */
    public final ScheduleAction removeAction(int index) {
        // An invalid index throws IndexOutOfBoundsException from ArrayList.
        return (ScheduleAction) actions.remove(index);
    }
    
    /**
     * Adds a ScheduleAction, only if uniqueness is not violated.
     * Otherwise a SchedulerException will be thrown.
     * <p>
     * 
     * @param action The Action that should be added to this ScheduleTask.
     * @exception ScheduleException if action is null or if there is already an action of the
     * same kind or if the action is not valid in context of the configured cache
     */
    final public void addAction(ScheduleAction action) throws ScheduleException {
        if (action == null) {
            throw new ScheduleException(ScheduleUtils.translate("scheduletask.add_action_null"), "SE0024");
        }
        // actions of type 4 require a cache of type 1 or 2
        if (action.getType() == 4 &&
            Cache.getCache().getType() != 1 &&
            Cache.getCache().getType() != 2) {
            throw new ScheduleException(ScheduleUtils.translateFormat("scheduletask.add_action_cache",
                new Object[] {ReportLogger.cacheTypeName(Cache.getCache().getType())}), "SE0025");
        }
        
        // Uniqueness compares exact runtime classes: two subclasses of one action type are both
        // allowed.
        for (Iterator it = actions.iterator(); it.hasNext();) {
            ScheduleAction current = (ScheduleAction) it.next();            
            // ErrorAction is exempt, so any number of error actions may be added. The throwaway
            // ErrorAction exists only to obtain that class.
            if (current.getClass() == action.getClass() && action.getClass() != new ErrorAction(null).getClass())
                throw new ScheduleException(ScheduleUtils.translateFormat("scheduletask.add_action_twice", new Object[] {ScheduleUtils.getActionClassName(action)}), "SE0026");
        }
        actions.add(action);
    }    
    
    /**
     * Returns the number of ScheduleActions.
     * @return The number of ScheduleActions.
     */
    public final int getActionCount() {
        return actions.size();
    }
    
    /**
     * Returns the ScheduleAction at a specified index.
     * @param  index The index of the ScheduleAction, that should be returned.
     * @return The ScheduleAction at a specified index.
     */
    public final ScheduleAction getAction(int index) {
        return (ScheduleAction) actions.get(index);
    }
    
    /**
     * Returns the index of the ScheduleAction with the specified class name.
     * @param name The class name of the action, that should be returned.
     * @return The index of ScheduleAction with a specified name or -1 if no such
     *     action exists.
     */
    private int indexOfAction(String name) {
        // Compares fully qualified class names exactly, and the first match wins. For repeated
        // ErrorActions this is always the earliest one.
        for (int i=0; i<actions.size(); i++) {
            ScheduleAction a = (ScheduleAction) actions.get(i);
            if (a.getClass().getName().equals(name)) return i;
        }
        return -1;
    }
    
    /**
     * Returns the Action with a specified name.
     * @param name The class name of the action, that should be returned.
     * @return The Action with a specified name or null if no such action exists.
     */
    public final ScheduleAction getAction(String name) {
        int i = indexOfAction(name);
        if (i == -1) {
            return null;
        }
        else {
            return getAction(i);
        }
    }
    
    /**
     * Removes the specified ScheduleAction.
     * @param    action The ScheduleAction, that should be removed.
     * @return   The removed ScheduleAction or otherwise null, if no such ScheduleActions exists.
     */
    public final ScheduleAction removeAction(ScheduleAction action) {
        // Removes the given instance if it was added, otherwise the first action of the same
        // class. A null action throws NullPointerException.
        int index = indexOfAction(action.getClass().getName());
        for (int i=0; i<actions.size(); i++) {
            if (actions.get(i) == action) {
                index = i;
                break;
            }
        }
        if (index != -1)
            return removeAction(index);
        return null;
    }
    
    /**
     * Returns the Date, the next job should be started.
     * @return    the Date, the next job should be started.
     */
    public final Date getNextStart() {
        if (executionTime == null) {
            return null;
        }
        return executionTime.getNextExecutionTime();
    }

    /**
     * Returns the {@link ExecutionTimeProvider} that is the source for the execution time of this task.
     * @return the {@link ExecutionTimeProvider} that is the source for the execution time of this task
     */
    public final ExecutionTimeProvider getExecutionTime() {
        return executionTime;
    }
    
    /**
     * Sets the {@link ExecutionTimeProvider} as the source for the execution time of this task.
     * @param executionTime {@link ExecutionTimeProvider}
     */
    public final void setExecutionTime(ExecutionTimeProvider executionTime) {
        this.executionTime = executionTime;
    }
    
    /**
     * Returns the status of this ScheduleTask. Ohne of the following constants will be returned:
     * {@link #STATUS_EXECUTING}, {@link #STATUS_WAITING_FOR_EXECUTION}, {@link #STATUS_SCHEDULED} or
     * {@link #STATUS_UNSCHEDULED}.
     * @return the status of thsi ScheduleTask.
     */
    public final int getStatus() {
        return status;
    }
    
    /**
     * Sets the internal status of this ScheduleTask:
     * {@link #STATUS_EXECUTING}, {@link #STATUS_WAITING_FOR_EXECUTION}, {@link #STATUS_SCHEDULED} or
     * {@link #STATUS_UNSCHEDULED}.
     * @param status The internal status of this ScheduleTask.
     */
    final void setStatus(int status) {
        // Package-private, so status changes come only from this package, such as the scheduler
        // and markForExecution.
        this.status = status;
    }
    
    /**
     * Sets the name for this ScheduleTask.
     * @param name The new name for this ScheduleTask.
     */
    final void setName(String name) {
        this.name = name;
    }
    
    /**
     * Returns a String representation for this ScheduleTask.
     * @return A String representation for this ScheduleTask.     
     */
    public final String toString() {
        StringBuffer sb = new StringBuffer();
        // A null name or description is appended as the text "null".
        sb.append("[ScheduleTask] ");
        sb.append("name=");
        sb.append(getName());
        sb.append("description=");
        sb.append(getDescription());
        return sb.toString();
    }

    /**
     * Returns true if the schedule should be deleted when it is expired.
     * @return true if the schedule should be deleted when it is expired
     */
    public final boolean isDeleteIfExpired() {
        return deleteIfExpired;
    }

    /**
     * Sets if the schedule should be deleted when it is expired.
     * @param deleteIfExpired Set if the schedule should be automatically deleted when it is expired
     */
    public final void setDeleteIfExpired(boolean deleteIfExpired) {
        this.deleteIfExpired = deleteIfExpired;
    }

    /**
     * Add an error message and an additional text information about the execution errors.
     * @param text a prefix for the message. Can be null or an empty string. The message will 
     * be combined to the message 'execution: message' in this case.
     * @param exception  the error message
     */
    public final void addExecutionError(String text, String exception) {
        // A blank prefix becomes "execution". For example, (null, "timeout") is stored as
        // "execution: timeout".
        if (text == null || text.trim().length() == 0) {
            text = "execution";
        }
        
        executionErrors.add(new StringBuffer().append(text).append(": ").append(exception).toString());
    }

    /**
     * Inserts the formatted execution date as the first entry of the execution errors.
     * @param date date when the schedule start the execution
     */
    final void logExecution(Date date) {
        // The shared ScheduleErrorWriter.dateTimeFormat is used. Inserting at index 0 puts the
        // timestamp ahead of the error lines.
        String msg = ScheduleErrorWriter.dateTimeFormat.format(date);
        executionErrors.insert(msg, 0);
    }

    /**
     * Clear all execution errors.
     */
    final void clearExecutionErrors() {
        executionErrors.clear();
    }
    
    /**
     * Get the information about the latest execution of this schedule.
     * @return array of exception information messages
     */
    public final String[] getExecutionErrors() {
        return executionErrors.toArray();
    }
    
    
    /**
     * Marks this task for immediate execution, regardless of any scheduling. If the task is scheduled
     * it will be unscheduled and marked as waiting for execution. This message will be ignored
     * if the task is executing or it is already marked for execution
     */
    public final void markForExecution() {
        // Repeated calls do not cancel or requeue a task that is already running or queued.
        if (status == STATUS_WAITING_FOR_EXECUTION || status == STATUS_EXECUTING) return;
        // A scheduled task's timer is cancelled first so the timer does not start it a second
        // time. An unscheduled task goes straight to waiting.
        if (status == STATUS_SCHEDULED) {
            Scheduler.getInstance().cancelTimerTask(this);
        }
        setStatus(ScheduleTask.STATUS_WAITING_FOR_EXECUTION);
    }
}
