package com.inet.report.schedule;

import com.inet.report.cache.Cache;
import com.inet.report.cache.CacheConfig;
import com.inet.report.schedule.server.SchedulerPages;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

/**
 * A <code>ScheduleTask</code> represents one task for generation and
 * distribution of a report.
 * 
 */
public final class ScheduleTask {
    /** The enabled flag. */
    private boolean enabled = true;

    /** The name of this task. */
    private String name = null;
    /** The description of this task. */
    private String description = null;
    /**
     * If this flag is set to <code>true</code>, the report is saved into the
     * cache. If set to <code>false</code>, the report is not saved.
     */
    private boolean saveIntoCache = false;

    /** The execution time of this task. */
    private Date executionDate = null;

    /** Holds the reports used by this task. */
    private ArrayList reports = new ArrayList();

    /** Holds the actions that are to be executed for the report. */
    private ArrayList actions = new ArrayList();


    /** Deleted this task when it is expired */
    private boolean deleteIfExpired = false;

    /** The flag marking this task to be currently in execution state. */
    public static final int STATUS_EXECUTING = 1;
    /** The flag marking this task to be currently waiting for execution. */
    public static final int STATUS_WAITING_FOR_EXECUTION = 2;
    /** The flag marking this task to be currently scheduled for execution. */
    public static final int STATUS_SCHEDULED = 3;
    /** The flag marking this task to be currently not scheduled. */
    public static final int STATUS_UNSCHEDULED = 4;

    /** The status of this task. */
    private int status = STATUS_UNSCHEDULED;

    /** The strategy when the task is to be executed. */
    private ExecutionTimeProvider executionTime;

    /** Holds a collection of errors of the execution. */
    private ArrayList executionErrors = new ArrayList();

    /**
     * Constructs a new <code>ScheduleTask</code> object and initializes the
     * data represented by this class. <br>
     * <br>
     * This constructor is package private and not public.
     */
    ScheduleTask() {
        // Passes 4, which is the same value as ScheduleExecution.ONLY_ONCE.
        this.executionTime = ScheduleExecutionFactory.createScheduleExecution(STATUS_UNSCHEDULED);
    }

    /**
     * Returns the description of this task.
     * 
     * @return The description of this task.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the description of this task.
     * 
     * @param description
     *            The new description.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Determines if the report is saved into the cache or not.
     * 
     * @return If the report is saved into the cache. <code>true</code>, if
     *         the report is saved. <code>false</code>, if not.
     */
    public boolean isSaveIntoCache() {
        return saveIntoCache;
    }

    /**
     * Sets whether the report will be saved into the cache or not.
     * 
     * @param save
     *            If <code>true</code>, the report will saved. If set to
     *            <code>false</code>, the report will not be saved.
     */
    public void setSaveIntoCache(boolean save) {
        saveIntoCache = save;
    }

    /**
     * Gets the name of this task.
     * 
     * @return The task name.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns a list of errors if there are errors in the properties of this
     * <code>ScheduleTask</code>. If there are no errors, the errors array is
     * empty (not <code>null</code>).
     * 
     * @return A list of error messages or a empty array.
     */
    public String[] getErrorMessage() {
        // At most one message is returned. Checks run in order: missing provider, missing start
        // date, end date before start date.
        String[] retVal = new String[0];
        // Is there an execution time?
        if (executionTime == null) {
            return new String[] { ScheduleUtils.localize("scheduletask.err.no_execution_time_set") };
        }

        // Date checks apply only to ScheduleExecution. Other providers need only be non-null.
        if ((executionTime instanceof ScheduleExecution)) {
            ScheduleExecution se = (ScheduleExecution)executionTime;
            // We have a ScheduleExecution now check start and end date
            if (se.getStartDate() == null) {
                return new String[] { ScheduleUtils.localize("scheduletask.err.no_start_date_set") };
            }
            if (se.getEndDate() != null) {
                // before compares full timestamps, so an end date on the start day with an earlier
                // time of day already counts as before the start.
                if (se.getEndDate().before(se.getStartDate())) {
                    return new String[] { ScheduleUtils.localize("scheduletask.err.start_after_end") };
                }
            }
        }
        return retVal;
    }

    /**
     * Determines if this <code>ScheduleTask</code> can be executed.
     * 
     * @return <code>true</code>, if this <code>ScheduleTask</code> can be
     *         executed, <code>false</code>, if not.
     */
    public boolean isValid() {
        // Is there an execution time?
        if (executionTime == null) {
            // Mirrors getErrorMessage. Both must be changed together so that isValid is false
            // exactly when messages are returned.
            return false;
        }

        if ((executionTime instanceof ScheduleExecution)) {
            ScheduleExecution se = (ScheduleExecution)executionTime;
            // We have a ScheduleExecution now check start and end date
            if (se.getStartDate() == null) {
                return false;
            }
            if (se.getEndDate() != null) {
                if (se.getEndDate().before(se.getStartDate())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Sets the date of the last execution.
     * 
     * @param executionDate
     *            The date of the last execution.
     */
    void setExecutionDate(Date executionDate) {
        this.executionDate = executionDate;
    }

    /**
     * Determines whether this task is enabled.
     * @return enabled
     *            <code>true</code> if enabled
     */
    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Enables or disables this task.
     * 
     * @param ena
     *            <code>true</code> enables this <code>ScheduleTask</code>.
     *            <code>false</code> disables this <code>ScheduleTask</code>.
     */
    public void setEnabled(boolean ena) {
        this.enabled = ena;
    }

    /**
     * Returns the number of reports in this <code>ScheduleTask</code>.
     * 
     * @return The number of <code>ScheduleReports</code> in this
     *         <code>ScheduleTask</code>.
     */
    public int getReportCount() {
        return reports.size();
    }

    /**
     * Returns the report at the given index of this <code>ScheduleTask</code>
     * or<code>null</code>, if there is no report at the index.
     * 
     * @param index
     *            The index of the report to get. Must be 0 or higher and less
     *            than <code>getReportCount()</code>.
     * @return The report at the given index or <code>null</code>.
     */
    public ScheduleReport getReport(int index) {
        // An index out of range yields null instead of an exception, unlike getAction and
        // removeAction.
        ScheduleReport ret;
        try {
            ret = (ScheduleReport)reports.get(index);
        } catch (Exception e) {
            ret = null;
        }
        return ret;
    }

    /**
     * Returns the <code>ScheduleReport</code> with the given schedule name,
     * or <code>null</code> if there is no report with that name in this
     * <code>ScheduleTask</code>.
     * 
     * @param scheduleName
     *            The name of the <code>ScheduleReport</code> to get.
     * @return The report with the given schedule name or <code>null</code>,
     *         if there is none with that name.
     */
    public ScheduleReport getReport(String scheduleName) {
        for (int i = 0; i < getReportCount(); i++) {
            ScheduleReport current = getReport(i);
            // Names match ignoring case. A null argument matches nothing.
            if (current.getScheduleName().equalsIgnoreCase(scheduleName)) {
                return current;
            }
        }
        return null;
    }

    /**
     * Returns if <code>scheduleName</code> identifies a report in this
     * <code>ScheduleTask</code>.
     * 
     * @param scheduleName
     *            The name of the <code>ScheduleReport</code> to get.
     * @return <code>true</code>, if a <code>ScheduleReport</code> identified
     *         by <code>scheduleName</code> exists in the task,
     *         <code>false</code> if it does not exist.
     */
    public boolean containsReport(String scheduleName) {
        return (getReport(scheduleName) != null);
    }

    /**
     * Adds a report to this <code>ScheduleTask</code>. The report will have
     * the given name and properties.
     * 
     * @param scheduleName
     *            The name of the new report (The string must not be
     *            <code>null</code> nor empty).
     * @param properties
     *            The properties of the report. Must contain at least a property
     *            "report".
     * @return The <code>ScheduleReport</code> that was created.
     * @throws ScheduleException
     *             thrown if something goes wrong (Details in messsage)
     */
    public ScheduleReport addReport(String scheduleName, Properties properties) throws ScheduleException {

        // scheduleName not null && scheduleReport needs to be unique
        if (scheduleName == null || scheduleName.trim().length() == 0) {
            throw new ScheduleException(ScheduleUtils.localize("scheduletask.add_report_no_schedule_name"), "SE0027");
        }
        // Names must be unique ignoring case, matching how getReport looks them up.
        if (containsReport(scheduleName)) {
            throw new ScheduleException(ScheduleUtils.formatMessage("scheduletask.add_report.report_exists", new Object[] { scheduleName }), "SE0028");
        }

        // properties not null and contains: file
        if (properties == null) {
            throw new ScheduleException(ScheduleUtils.localize("scheduletask.add_report.no_properties"), "SE0029");
        }
        // This lookup is case-sensitive on the caller's Properties, so only the lowercase key
        // "report" is accepted even though ScheduleReport lowercases keys.
        if (!properties.containsKey("report")) {
            throw new ScheduleException(ScheduleUtils.localize("scheduletask.add_report.no_report_property"), "SE0030");
        }
        if (properties.getProperty("report").trim().length() == 0) {
            throw new ScheduleException(ScheduleUtils.localize("scheduletask.add_report.empty_report_property"), "SE0031");
        }

        // add report
        ScheduleReport report = new ScheduleReport(scheduleName, properties, this);
        // The report keeps a reference to this task. Its getErrorMessages checks that it is still
        // registered here.
        reports.add(report);

        return report;
    }

    /**
     * Removes the given <code>ScheduleReport</code> from this
     * <code>ScheduleTask</code>. If the given report is not in the task,
     * nothing happens.
     * 
     * @param scheduleName
     *            The name of the <code>ScheduleReport</code> to remove.
     */
    public void removeReport(String scheduleName) {
        // Removes only the first match, and names are kept unique ignoring case.
        for (int i = 0; i < getReportCount(); i++) {
            if (getReport(i).getScheduleName().equalsIgnoreCase(scheduleName)) {
                reports.remove(i);
                return;
            }
        }
    }

    /**
     * Removes the action at the given index from this {@link ScheduleTask}.
     * 
     * @param actionToRemove
     *            The index of the action to remove.
     * @return
     *         the action that was removed
     */
    public ScheduleAction removeAction(int actionToRemove) {
        // An index out of range throws IndexOutOfBoundsException.
        return (ScheduleAction)actions.remove(actionToRemove);
    }

    /**
     * Adds the given action to this {@link ScheduleTask}.
     * 
     * @param newAction
     *            The action to add.
     * @throws ScheduleException
     *             thrown if something goes wrong (details in message)
     */
    public void addAction(ScheduleAction newAction) throws ScheduleException {
        if (newAction == null) {
            throw new ScheduleException(ScheduleUtils.localize("scheduletask.add_action_null"), "SE0024");
        }
        // The cache check runs before the duplicate check, so a rejected cache type throws SE0025
        // even when the action would also be a duplicate.
        if (newAction.getType() == 4) {
            // is a disk cache configured?
            if (Cache.getCache().getType() != 1 && Cache.getCache().getType() != 2) {
                throw new ScheduleException(ScheduleUtils.formatMessage("scheduletask.add_action_cache", new Object[] { CacheConfig.getCacheTypeName(Cache.getCache()
                        .getType()) }), "SE0025");
            }
        }
        // check if the action type exists already
        for (Iterator it = actions.iterator(); it.hasNext();) {
            ScheduleAction checkAction = (ScheduleAction)it.next();
            // At most one action per exact class is allowed, except ErrorAction, which may be
            // added several times. Subclasses count as different classes.
            if ((checkAction.getClass() == newAction.getClass()) && (newAction.getClass() != new ErrorAction(null).getClass())) {
                throw new ScheduleException(ScheduleUtils.formatMessage("scheduletask.add_action_twice", new Object[] { ScheduleUtils.getActionClassName(newAction) }), "SE0026");
            }
        }

        // add action
        actions.add(newAction);
    }

    /**
     * Gets the number of actions.
     * 
     * @return
     *         the number of actions
     */
    public int getActionCount() {
        return actions.size();
    }

    /**
     * Returns the action at the given index.
     * 
     * @param index
     *            the index of the action to get
     * @return
     *         the action
     */
    public ScheduleAction getAction(int index) {
        return (ScheduleAction)actions.get(index);
    }

    /**
     * Returns the internal index of the action with the given class name or -1
     * if no action of this class is registered.
     * 
     * @param name
     *            class name of the action to get its index
     * @return
     *         the index of the action with the action class name or -1
     */
    private int indexOfAction(String name) {
        for (int i = 0; i < actions.size(); i++) {
            // Matches the exact class name and returns the first match.
            if (((ScheduleAction)actions.get(i)).getClass().getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the action of the given class or null.
     * 
     * @param className
     *            The full name of the class of the action.
     * @return
     *         The action of the given class or null.
     */
    public ScheduleAction getAction(String className) {
        int index = indexOfAction(className);
        if (index == -1) {
            return null;
        }
        return getAction(index);
    }

    /**
     * Removed the given action and returns it.
     * 
     * @param actionToRem
     *            The type to remove.
     * @return
     *         the action that was removed or <code>null</code>
     */
    public ScheduleAction removeAction(ScheduleAction actionToRem) {
        // Removes the given instance if it was added, otherwise the first action of the same
        // class.
        int index = indexOfAction(actionToRem.getClass().getName());
        for (int i = 0; i < actions.size(); i++) {
            if (actions.get(i) == actionToRem) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            return removeAction(index);
        } else {
            // if it does not exist return null
            return null;
        }
    }

    /**
     * Gets the Date of the next execution time of this task.
     * 
     * @return Date containing the next time the task will run or <code>null</code>
     */
    public Date getNextStart() {
        if (executionTime == null) {
            return null;
        }
        return executionTime.getNextExecutionTime();
    }

    /**
     * Get the object containing the information when this report will be
     * executed.
     * 
     * @return
     *         The {@link ScheduleExecution}.
     */
    public final ExecutionTimeProvider getExecutionTime() {
        return executionTime;
    }

    /**
     * Sets the object containing the information when this report will be
     * executed.
     * 
     * @param executionTime
     *            The {@link ScheduleExecution}.
     */
    public final void setExecutionTime(ExecutionTimeProvider executionTime) {
        // Null is accepted. isValid is then false and getNextStart returns null.
        this.executionTime = executionTime;
    }

    /**
     * Returns the status of this task.
     *
     * @return the status of this task; one of the
     *         following {@link #STATUS_EXECUTING},
     *         {@link #STATUS_WAITING_FOR_EXECUTION},
     *         {@link #STATUS_SCHEDULED} or
     *         {@link #STATUS_UNSCHEDULED}
     */
    public int getStatus() {
        return status;
    }

    /**
     * Sets the current status of the task.
     *
     * @param status
     *            Determines the status.
     */
    void setStatus(int status) {
        this.status = status;
    }

    /**
     * Sets the name of this task.
     *
     * @param name
     *            The name of the task.
     */
    void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the string representation of the task.
     *
     * @return the string representation of the task.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("[ScheduleTask] ");
        buf.append("name=");
        buf.append(getName());
        buf.append("description=");
        buf.append(getDescription());

        return buf.toString();
    }

    /**
     * Gets the flag for deleting this task at expiration.
     * 
     * @return
     *         <code>true</code> if the task is set to deleted at expiration.
     */
    public boolean isDeleteIfExpired() {
        return deleteIfExpired;
    }

    /**
     * Sets the flag for deleting the task at expiration.
     * 
     * @param delete
     *            <code>true</code> if the task is to be deleted at expiration.
     */
    public void setDeleteIfExpired(boolean delete) {
        this.deleteIfExpired = delete;
    }

    /**
     * Adds an exception to the list of execution errors.
     * 
     * @param source
     *            The source of the error (e.g. the properties of the report).
     * @param error The errror message with its details (e.g. "Errors occured at that report").
     */
    public void addExecutionError(String source, String error) {
        if (source == null || source.trim().length() == 0) {
            // A blank source is reported under the prefix "execution".
            executionErrors.add("execution: " + error);
        } else {
            executionErrors.add(source + ": " + error);
        }
    }

    /**
     * Logs the last execution date of the task. Error messages after this date are associated with this execution.
     * 
     * @param date
     *            Logs the last execution date.
     */
    void logExecutionDate(Date date) {
        // The date goes at the front of the list, ahead of any messages already collected.
        executionErrors.add(0, SchedulerPages.dateTimeFormat.format(date));
    }

    /**
     * Clears the errors from any previous exectuon.
     */
    void clearExecutionErrors() {
        executionErrors.clear();
    }

    /**
     * Returns all error messages that occured during the execution.
     * 
     * @return Returns all error messages that occured during the execution.
     */
    public String[] getExecutionErrors() {
        // Returns a copy, so later errors do not change an array already handed out.
        return (String[])executionErrors.toArray(new String[executionErrors.size()]);
    }

    /**
     * Marks this task as waiting for execution. A scheduled task is removed
     * from its timer first.
     */
    public void markForExecution() {
        // A task that is already waiting or executing is left unchanged.
        if(this.status == STATUS_WAITING_FOR_EXECUTION || this.status == STATUS_EXECUTING) {
            // do not mark the task, if already in execution or waiting.
            return;
        } else if (this.status == STATUS_SCHEDULED) {
            // A scheduled task's timer is cancelled first so it does not fire again while the task
            // is waiting.
            Scheduler.getInstance().cancelTimerTask(this);
        }
        setStatus(STATUS_WAITING_FOR_EXECUTION);
    }


}
