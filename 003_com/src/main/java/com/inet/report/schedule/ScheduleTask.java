package com.inet.report.schedule;

import com.inet.report.cache.Cache;
import com.inet.report.cache.CacheConfig;
import com.inet.report.schedule.server.ExecutionDateFormats;

import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

/**
 * This class provides information about the time at which reports are executed and
 * what actions are performed with these reports.
 * A ScheduleTask is used by creating an empty ScheduleTask instance, adding at least one
 * {@link ScheduleReport}, at least one {@link ScheduleAction}, and then setting the wanted period
 * for which the reports should be created. The class {@link ScheduleExecution} provides
 * reasonable presets for periods.
 */
public final class ScheduleTask {
    /**
     * flag to store if the complete Schedule Task is enabled or not
     */
	private boolean enabled = true;
    /**
     * internal variable to store the schedule task name
     */
    private String name = null;
    /**
     * internal variable to store the schedule task description
     */
    private String description = null;
    /**
     * internal variable to store the execution date
     */
    private Date executionDate = null;
    /**
     * internal variable to store the ScheduleReports of this ScheduleTask
     */
    private ArrayList<ScheduleReport> reports = new ArrayList<ScheduleReport>();
    /**
     * internal variable to store the ScheduleActions of this ScheduleTask
     */
	private ArrayList<ScheduleAction> actions = new ArrayList<ScheduleAction>();
    /**
     * internal variable to store the indication for deletion this schedule task from schedule file if it has expired
     */
	private boolean deleteIfExpired = false;

    /**
      * The schedule is being executed.
      */
    public final static int STATUS_EXECUTING = 1;
    /**
      * The schedule is waiting for execution. It will be executed soon.
      */
    public final static int STATUS_WAITING_FOR_EXECUTION = 2;
    /**
      * The schedule is scheduled by the scheduler.
      */
	public final static int STATUS_SCHEDULED = 3;
    /**
      * The schedule is unscheduled.
      */
	public final static int STATUS_UNSCHEDULED = 4;
    /**
     * internal variable to store the status of this schedule task
     */
    private int status = STATUS_UNSCHEDULED;

    /**
     * internal variable to store the ScheduleProvider with which the execution time of the reported will
     * be provided
     */
	private ExecutionTimeProvider executionTime;

    /**
     * the ArrayList to store execution errors of this schedule task
     */
    private ArrayList<String> executionErrors = new ArrayList<String>();

    /**
     * Default constructor. In it a standard execution time provider is initialized so that the
     * task can be started immediately. As a good practice this should be replaced later on.
     */
    ScheduleTask() {
        // Starts with a run-once provider so a new task is schedulable before any timing is set.
        executionTime = ScheduleExecutionFactory.createScheduleExecution(ScheduleExecution.ONLY_ONCE);
	}

    /**
     * Returns the set description of this ScheduleTask or null if there is none.
     *
     * @return The description of the task.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets a description for the ScheduleTask. The description of a task provides
     * additional information users might want to use later on when browsing their
     * tasks.
     *
     * @param description The description for this ScheduleTask.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns the name of the schedule or null if the name for this schedule was not set yet.
     *
     * @return The name of the schedule
     */
    public String getName() {
        return name;
    }

    /**
     * Check if the task is valid.
     *
     * @return The error message or an empty array.
     */
    public String[] getErrorMessage() {
		// Reports only the first problem found and checks only timing, not reports or actions.
		String[] none = new String[0];
		if (executionTime == null) {
			return new String[] {Messages.getMsg("scheduletask.err.no_execution_time_set")};
		}
		// Only the built-in provider type has start and end dates to check; other providers are
		// accepted as they are.
		if (executionTime instanceof ScheduleExecution) {
			ScheduleExecution exec = (ScheduleExecution) executionTime;
			if (exec.getStartDate( ) == null) {
				return new String[] {Messages.getMsg("scheduletask.err.no_start_date_set")};
			}
			// An end date equal to the start date passes, since before is strict.
			if (exec.getEndDate() != null && exec.getEndDate().before(exec.getStartDate())) {
				return new String[] {Messages.getMsg("scheduletask.err.start_after_end")};
			}
		}
			
		return none;
	}


    /**
     * Validates the date. If the date is invalid then the task cannot be scheduled.
     *
     * @return Whether the task is valid.
     */
    public boolean isValid() {
		// Mirrors getErrorMessage; keep both in step when adding checks.
		if (executionTime==null) {
			return false;
		}
		if (executionTime instanceof ScheduleExecution) {
			ScheduleExecution exec = (ScheduleExecution) executionTime;
			if (exec.getStartDate( ) == null) {
				return false;
			}
			if (exec.getEndDate() != null && exec.getEndDate().before(exec.getStartDate())) {
				return false;
			}
		}
      return true;
    }

    /**
     * Sets the execution date of this task. The execution date represents the point in
     * time when this task was executed last.
     *
     * @param executionDate The date that should be stored as execution date.
     */
    void setExecutionDate(Date executionDate) {
        this.executionDate = executionDate;
    }

    /**
     * this method is to find out whether a ScheduleTask is enabled or disabled
     * @return a boolean value if a ScheduleTask is enabled or not
     */
	public boolean isEnabled() {
		return enabled;
	}

    /**
     * Sets the enabled state of this Task. If the Task is not enabled than it will
     * not be executed (i.e. enabled property set to false). This can be used to
     * disable a Task that is present in the configuration file and should not be
     * executed until it is enabled any time later on.
     *
     * @param enabled Whether the Task should be enabled.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns the number of ScheduleReports within this ScheduleTask
     * @return the number of ScheduleReports within this ScheduleTask
     */
    public int getReportCount() {
        return reports.size();
    }

    /**
     * Returns a specified report if it exists,
     * @param index the number of the report in the list
     * @return the ScheduleReport or null.
     */
    public ScheduleReport getReport(int index) {
        ScheduleReport rep;
        try {
            // Any index out of range yields null instead of an exception.
            rep = reports.get(index);
        } catch (Exception e) {
            rep = null;
        }
        return rep;
    }

    /**
     *  gets the specified ScheduleReport
     *  returns the ScheduleReport with the specified name, null if a report with the
     *  name cannot be found.
     *  @param name the name of the schedule report
     *  @return the ScheduleReport that contains the specified name or null, if there is no
     *    report with this name in this schedule
     */
	public ScheduleReport getReport(String name) {
		// Names match ignoring case, consistent with addReport's duplicate check.
		for (int i = 0; i < getReportCount( ); i++) {
			ScheduleReport sr = getReport(i);
			if (sr.getScheduleName().equalsIgnoreCase(name)) {
				return sr;
	      	}
	    }
		return null;
	}

    /**
     *  gets the status of the specified ScheudleReport
     *  @param schedulename the name of the schedule report
     *  @return whether the ScheduleReport is part of the schedule task or not
     */
	public boolean containsReport(String schedulename) {
	    return getReport(schedulename) != null;
	}

	/**
	 * creates a new ScheduleReport and adds it to the current ScheduleTask
	 * @param schedulename the name to store the schedule report
	 * @param properties the properties to store for the schedule report, this has to be filled concerning the 
	 * report type
	 * @return a ScheduleReport object
	 * @throws com.inet.report.schedule.ScheduleException if the name is empty or already used, or if the
	 * properties do not have a non empty "report" entry
	 */
	public ScheduleReport addReport(String schedulename, Properties properties) throws ScheduleException {
        if (schedulename == null || schedulename.trim().length() == 0) {
			throw new ScheduleException(Messages.getMsg("scheduletask.add_report_no_schedule_name"), "SE0027");
      	}
    	// Rejects names differing only in case from an existing report.
    	if (containsReport(schedulename)) {
			throw new ScheduleException(Messages.getMsg("scheduletask.add_report.report_exists",new Object[]{schedulename}),"SE0028");
      	}
		if (properties == null) {
			throw new ScheduleException(Messages.getMsg("scheduletask.add_report.no_properties"), "SE0029");
		}
        if (!properties.containsKey("report")) {
			throw new ScheduleException(Messages.getMsg("scheduletask.add_report.no_report_property"), "SE0030");
		}
        // Throws NullPointerException if "report" maps to a non-String value.
        if (properties.getProperty("report").trim().length() == 0) {
			throw new ScheduleException(Messages.getMsg("scheduletask.add_report.empty_report_property"), "SE0031");
		}
		// The report registers itself with this task, which its validation later relies on.
		ScheduleReport rep = new ScheduleReport(schedulename, properties, this);
		reports.add (rep);
		return rep;
	}

    /**
     * removes the specified Report
     * @param schedulename the name of the schedule that shall be removed
     */
	public void removeReport(String schedulename)  {
		for (int i = 0; i < getReportCount( ); i++) {
			if (getReport(i).getScheduleName().equalsIgnoreCase(schedulename)) {
				// Only the first match is removed; names are unique ignoring case through
				// addReport.
				reports.remove(i);
				break;
	      	}
	    }
	}

    /** 
     * removes the specified action
     * @param index the number of the action in the list of actions
     * @return the action that was removed
     */
	public ScheduleAction removeAction(int index) {
	    // Throws IndexOutOfBoundsException for a bad index, unlike getReport(int).
	    return actions.remove (index);
	}

    /**
     * Adds a schedule action to this ScheduleTask. There can only be one action of a kind
     * added to one task (e.g. there can only be one URLAction added to a task).<br>
     * There is one exception to this rule in regard to {@link ErrorAction}s.
     * You can add multiple ErrorAction-objects to a ScheduleTask.
     *
     * @param scheduleAction The ScheduleAction to add to this task. The
     * scheduleAction can not be null. The cache action can only be added when the client cache or the
     * server cache is activated.
     * @throws com.inet.report.schedule.ScheduleException if the action is null.
     * @throws com.inet.report.schedule.ScheduleException if the ScheduleAction of the new scheduleAction object is already present in
     * the ScheduleTask.
     * @throws com.inet.report.schedule.ScheduleException if the ScheduleAction is a cache action but the
     * cache type does not support it.
     */
    public void addAction(ScheduleAction scheduleAction) throws ScheduleException {
		if (scheduleAction == null) {
			throw new ScheduleException(Messages.getMsg("scheduletask.add_action_null"), "SE0024");
		}
		// Type 4 is treated as the cache action; it is allowed only when the cache type is 1 or 2.
		if (scheduleAction.getType( ) == 4) {
			if (Cache.getCache().getType( ) != 1 && Cache.getCache().getType( ) != 2) {
				throw new ScheduleException(Messages.getMsg("scheduletask.add_action_cache", 
						new Object[]{CacheConfig.getTypeName( Cache.getCache().getType( ) )}), "SE0025");
			}
		}
		for (ScheduleAction sa : actions) {
			// Matches the exact class only, so subclasses of an action count as a different kind;
			// ErrorAction is exempt and may appear many times.
			if (sa.getClass( ) == scheduleAction.getClass() && scheduleAction.getClass() != new ErrorAction(null).getClass()) {
				throw new ScheduleException(Messages.getMsg("scheduletask.add_action_twice",
						new Object[]{Messages.describeAction(scheduleAction)}), "SE0026");
			}
		}
		actions.add(scheduleAction);
	}

    /**
     * Returns the number of ScheduleActions within this ScheduleTask
     * @return the number of ScheduleActions within the ScheduleTask
     */
	public int getActionCount() {
	    return actions.size();
	}

    /**
     * Get a schedule action from this schedule. The {@link ScheduleAction} at the position index is 
     * returned.
     * @param index The index to return. 
     * @return The schedule action from this task at the position index.
     * @see #getActionCount()
     */
	public ScheduleAction getAction(int index) {
		return actions.get(index);
	}

    /**
     * retrieve the index of ScheduleAction of a specified class name
     * @param name is a String that holds the class name of the ScheduleAction
     * @return index of the action that was found, or -1 if not found
     */
    private int indexOfAction(String name) {
    	for (int i = 0; i < actions.size(); i++) {
    		// Compares the exact class name, so a subclass name does not match its parent.
    		if (actions.get(i).getClass().getName().equals(name)) {
    			return i;
    		}
    	}
    	return -1;
    }

    /**
     * retrieve a specified ScheduleAction
     * @param name a String that represents the class name of the ScheduleAction
     * @return the specified ScheduleAction or null
     */
    public ScheduleAction getAction(String name) {
		int index = indexOfAction(name);
		if (index == -1) {
			return null;
		}
		return getAction(index);
    }

    /**
     * removes the specified ScheduleAction
     * @param action is the ScheduleAction object that shall be removed
     * @return the removed ScheduleAction
     */
    public ScheduleAction removeAction(ScheduleAction action ) {
		// Removes this instance if it was added, otherwise the first action of the same class.
		int index = indexOfAction(action.getClass().getName( ));
		for (int i = 0; i < actions.size(); i++) {
			if (actions.get(i) == action) {
				index = i;
				break;
			}
		}
		if (index != -1) {
			return removeAction(index);
		}
		return null;
	}

    /**
     * Returns the date when this task will be run next. If the next run time could not be
     * calculated, the return value will be null.
     *
     * @return The next run time of this task based on execution intervals. If the next run time
     * could not be calculated the return value will be null.
     */
    public Date getNextStart() {
        if (executionTime == null) {
            return null;
		}
		// Null means the provider has no further execution time.
		return executionTime.getNextExecutionTime();
	}

    /**
     * {@link ExecutionTimeProvider} for this schedule task.
     *
     * @return The ExecutionTimeProvider or null if none is set.
     */
	public final ExecutionTimeProvider getExecutionTime() {
		return executionTime;
	}

	/**
	 * Sets a new ExecutionTimeProvider for this schedule task.
	 * @param executionTime the new ExecutionTimeProvider.
	 */
	public final void setExecutionTime(ExecutionTimeProvider executionTime) {
		this.executionTime = executionTime;
	}

	/**
	 * The status of the ScheduleTask: executing, waiting to execute, scheduled or unscheduled.
	 * @return the status of the ScheduleTask
	 */
	public int getStatus() {
		return status;
	}
	
	void setStatus(int status) {
		this.status=status;
	}
	
	void setName(String name) {
		this.name=name;
	}

    /**
     * Returns a String representation of this Object.
     * @return a String representation of this Object.
     */
    @Override
    public String toString(){
		StringBuffer sb = new StringBuffer();
    	sb.append( "[ScheduleTask] ");
    	sb.append( "name=" );
    	sb.append( getName() );
    	sb.append( "description=" );
        sb.append( getDescription() );
    	return sb.toString();
    }

    /**
     * whether to delete the schedule task from schedule file if it expires.
     *
     * @return Whether to delete the schedule task from schedule file.
     */
	public boolean isDeleteIfExpired() {
		return deleteIfExpired;
	}

    /**
     * Whether to delete the schedule task from schedule file.
     *
     * @param setDeleteIfExpired Whether to delete the schedule task from schedule file.
     */
	public void setDeleteIfExpired(boolean setDeleteIfExpired) {
		this.deleteIfExpired = setDeleteIfExpired;
	}

    /**
     * Adds an error to the end of the errors list.
     * @param report The name of the report this message is associated with.
     * @param message The error message to write to the list.
     */
    public void addExecutionError( String report, String message ) {
        if( report == null || report.trim().length() == 0 ) {
            // Messages without a report name get the "execution" prefix.
            executionErrors.add( "execution: " + message );
        } else {
            executionErrors.add( report + ": " + message );
        }
    }

    /**
     * Inserts the execution date at the start of the errors list to mark the start of
     * a new run.
     * @param executionDate The new execution date. This is only set internally.
     */
    void logExecutionDate( Date executionDate ) {
        // Inserted at the front, so the newest run's date precedes all errors accumulated since
        // the last clear.
        executionErrors.add( 0, ExecutionDateFormats.dateTime.format( executionDate ) );
    }

    /**
     * Clear all errors that are stored in this task.
     */
    void clearExecutionErrors() {
        executionErrors.clear();
    }

    /**
     * Returns the current execution errors stored for this schedule task. New error messages are added to the end
     * of the returned array.
     * @return The error messages.
     */
    public String[] getExecutionErrors() {
        return executionErrors.toArray( new String[executionErrors.size()] );
    }

    /**
     * Let the scheduler start this job as soon as possible.
     */
	public void markForExecution() {
		// A task already queued or running is left alone to avoid running it twice.
		if (status==STATUS_WAITING_FOR_EXECUTION || status==STATUS_EXECUTING) {
			return;
		}
		if (status==STATUS_SCHEDULED) {
			// Cancels the pending timer first so the scheduled run does not fire in addition to
			// the immediate one.
			Scheduler.getInstance().cancelTimer(this);
		}
		setStatus( STATUS_WAITING_FOR_EXECUTION);
	}
}
