package com.inet.report.schedule;

import com.inet.report.BaseUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A task is a description of a calendar entry. It contains information about the execution time and some actions that
 * will be executed if the execution time is reached. Examples of execution actions are: print, export, send via mail, ftp and so
 * on.
 */
public class ScheduleTask
{
    private boolean enabled = true;

    private String name = null;

    private final Integer taskId;

    private String description = null;

    private Date lastRun = null;

    /** ReportName with PropertyList */
    private ArrayList<ScheduleReport> reports = new ArrayList<ScheduleReport>();

    /** actions like printing, exported by email, ftp, ... */
    private ArrayList<ScheduleAction> actions = new ArrayList<ScheduleAction>();

    /** <code>true</code> if this task should be removed if the end of execution was reached, otherwise <code>false</code>. */
    private boolean deleteIfExpired = false;

    /** The task is currently running. */
    public static final int STATUS_EXECUTING = 1;

    /** The task is ready to run but no thread is available. */
    public static final int STATUS_WAITING_FOR_EXECUTION = 2;

    /** The task is registered at the {@link Scheduler}-Class. */
    public static final int STATUS_SCHEDULED = 3;

    /** The task isn't scheduled. */
    public static final int STATUS_UNSCHEDULED = 4;

    /**
     * One of the STATUS_ constants.
     * 
     * @see #STATUS_EXECUTING
     * @see #STATUS_SCHEDULED
     * @see #STATUS_UNSCHEDULED
     * @see #STATUS_WAITING_FOR_EXECUTION
     */
    private int status = STATUS_UNSCHEDULED;

    /** An object that calculates the execution time. */
    private ExecutionTimeProvider executionTime;

    /** The last used taskID. <br>
     * The id is static so that it is never used twice. <br>
     * The increments are atomic so that a unique id is assigned for any number of concurrent threads. */
    private static AtomicInteger idCounter = new AtomicInteger(0);

    /**
     * Generated Report Instances per Location listed for the last execution.
     */
    private Map<String, java.util.List<LastGeneratedReportInstance>> lastReportInstances = new ConcurrentHashMap<String, java.util.List<LastGeneratedReportInstance>>(16, 0.75f, 1);

    /**
     * The messages of the last execution.
     */
    private ArrayList<String> executionErrors = new ArrayList<String>();

    /** <code>true</code> if this task was marked for a manual execution, otherwise <code>false</code>. */
    private boolean manualExecution;

    /**
     * Creates a task with an unique taskId.
     */
    ScheduleTask()
    {
        // getAndAdd returns the previous value, so the first task gets id 0 and the next gets 1.
        // Ids are unique only while this class stays loaded, because the counter starts at 0.
        taskId = idCounter.getAndAdd( 1 );// Returns 0 first time
        // Every new task starts with a provider, so getErrorMessage and isValid see a non-null one
        // until setExecutionTime(null) is called.
        executionTime = ScheduleExecutionFactory.createScheduleExecution(4);
    }

    /**
     * get Description
     * 
     * @return description
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * set Description
     * 
     * @param description String
     */
    public void setDescription( String description )
    {
        this.description = description;
    }

    /**
     * Returns the unique name of this task.
     * 
     * @return String with the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * Returns the unique identifier of this task.
     * 
     * @return an Integer containing the id
     */
    public Integer getId()
    {
        return taskId;
    }

    /**
     * Get an array with the error message. If there is no error the array is empty. The return will never be
     * <code>null</code>.
     * 
     * @return Array of error messages
     */
    public String[] getErrorMessage()
    {
        String[] errors = new String[0];
        // At most one message is returned, and checks run in this order: no provider, no start
        // date, end before start. Only ScheduleExecution providers are checked. Equal start and
        // end dates pass because before() is strict.
        if( executionTime == null )
        {
            return new String[] {ScheduleUtils.getMsg("scheduletask.err.no_execution_time_set")};
        }
        if( executionTime instanceof ScheduleExecution )
        {
            ScheduleExecution timeSchedule = ( ScheduleExecution )executionTime;
            if( timeSchedule.getStartDate() == null )
            {
                return new String[] {ScheduleUtils.getMsg("scheduletask.err.no_start_date_set")};
            }
            if( timeSchedule.getEndDate() == null )
            {
                return errors;
            }
            else if( timeSchedule.getEndDate().before( timeSchedule.getStartDate() ) )
            {
                return new String[] {ScheduleUtils.getMsg("scheduletask.err.start_after_end")};
            }
        }
        return errors;
    }

    /**
     * Checks whether this task is valid.
     * 
     * @return <code>true</code> if valid, <code>false</code> otherwise
     */
    public boolean isValid()
    {
        // Uses the same conditions as getErrorMessage, so isValid is true exactly when
        // getErrorMessage returns an empty array. Keep the two in step.
        if (executionTime == null)
             return false;
         
        if( executionTime instanceof ScheduleExecution )
        {
            ScheduleExecution timeSchedule = ( ScheduleExecution )executionTime;
            if (timeSchedule.getStartDate() == null)
                return false;
            
            if (timeSchedule.getEndDate() != null && timeSchedule.getEndDate().before(timeSchedule.getStartDate()))
                 return false;
        }
        return true;
    }

    /**
     * Set the time of the last execution.
     * 
     * @param lastRun a Date with the time of the last execution
     */
    public void setLastRun( Date lastRun )
    {
        this.lastRun = lastRun;
    }

    /**
     * Returns <code>true</code> if this task is enabled else <code>false</code>.
     * 
     * @return enabled
     */
    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Sets whether this task is enabled.
     * 
     * @param enable
     */
    public void setEnabled( boolean enable )
    {
        enabled = enable;
    }

    /**
     * Returns the number of associated reports.
     * 
     * @return int with the number of assoziated reports.
     * @see ScheduleTask#addReport(String,Properties)
     */
    public int getReportCount()
    {
        return reports.size();
    }

    /**
     * Returns the i-th report.
     * 
     * @param i is the index of the report
     * @return ScheduleReport or <code>null</code> if there is no report with this index
     * @see #addReport
     */
    public ScheduleReport getReport( int i )
    {
        ScheduleReport result;
        try
        {
            // An index out of range, including a negative one, returns null instead of throwing.
            result = reports.get( i );
        }
        catch( Exception e )
        {
            result = null;
        }
        return result;
    }

    /**
     * Returns the report with the given name.
     * 
     * @param name of the report
     * @return ScheduleReport
     * @see #addReport
     */
    public ScheduleReport getReport( String name )
    {
        for( int i = 0; i < getReportCount(); i++ )
        {
            ScheduleReport schedulingReport = getReport( i );
            // Names are compared ignoring case, so "Sales" and "SALES" are the same report. A null
            // name matches nothing.
            if( schedulingReport.getScheduleName().equalsIgnoreCase( name ) )
            {
                return schedulingReport;
            }
        }
        return null;
    }

    /**
     * Checks if a report with the given name is already associated with this task
     * 
     * @param name the name of the report to search for
     * @return <code>true</code> if the report with the given name is associated otherwise <code>false</code>
     */
    public boolean containsReport( String name )
    {
        return getReport(name) != null;
    }

    /**
     * Adds a report to this task. Each report must have the parameter <code>report="report source"</code> (e.g.
     * report="/mnt/nfs/reports/file.rpt"). Additionally the export format as <code>format="format name"</code>.
     * Optionally the
     * service reports can use the <code>prefix</code> for the exported file. The following service report parameter
     * can be used:
     * <dl>
     * <dt><code>report="report file"</code></dt>
     * <dd>The report file url (e.g. <code>file:/mnt/nfs/files/the-root.rpt</code>).</dd>
     * <dt><code>format="format type"</code></dt>
     * <dd>The format type (e.g. PDF, Excel, RTF, MSWord, HTML, XML, CSV, JSON, ...).</dd>
     * <dt><code>prefix="optional prefix"</code></dt>
     * <dd>An optional prefix for the exported file.</dd>
     * </dl>
     * 
     * @param name The name of the report. The name is a identifier for this task and must be unique.
     * @param prop A properties object with the properties for the export
     * @return the new created ScheduleReport object
     * @throws ScheduleException if the report name is not set, an report with the same name already exists or the
     *             properties have no report.
     * @see #removeReport
     */
    public ScheduleReport addReport( String name, Properties prop ) throws ScheduleException
    {
        // Checks run in this order, and each failure carries its own code, SE0027 to SE0031. A
        // name made only of whitespace counts as missing.
        if( name == null || name.trim().length() == 0 )
        {
            throw new ScheduleException( ScheduleUtils.getMsg("scheduletask.add_report_no_schedule_name"), "SE0027" );
        }

        if( containsReport( name ) )
        {
            throw new ScheduleException( ScheduleUtils.getMsg("scheduletask.add_report.report_exists", name), "SE0028" );
        }

        if (prop == null)
        {
            throw new ScheduleException(ScheduleUtils.getMsg("scheduletask.add_report.no_properties"), "SE0029");
        }

        if (!prop.containsKey("report"))
        {
            throw new ScheduleException(ScheduleUtils.getMsg("scheduletask.add_report.no_report_property"), "SE0030");
        }

        // A report property that is empty or only whitespace is rejected as well.
        if (prop.getProperty("report").trim().length() == 0)
        {
            throw new ScheduleException(ScheduleUtils.getMsg("scheduletask.add_report.empty_report_property"), "SE0031");
        }

        // now all test are made
        ScheduleReport sr = new ScheduleReport( name, prop, this );
        reports.add( sr );
        return sr;
    }

    /**
     * Removes the report with the given name from the task.
     * 
     * @param name The name of the report
     * @see #addReport
     */
    public void removeReport( String name )
    {
        for( int i = 0; i < getReportCount(); i++ )
        {
            ScheduleReport schedulingReport = getReport( i );
            if( schedulingReport.getScheduleName().equalsIgnoreCase( name ) )
            {
                // Only the first match is removed. addReport keeps names unique ignoring case, so
                // there is at most one. An unknown name leaves the list unchanged.
                reports.remove( i );
                return;
            }
        }
    }

    /**
     * Remove the action with the given index.
     * 
     * @param index the index of the action
     * @return the removed ScheduleAction
     * @see #getAction(int)
     */
    public ScheduleAction removeAction( int index )
    {
        // An invalid index throws IndexOutOfBoundsException, unlike getReport(int).
        return actions.remove( index );
    }

    /**
     * Adds a action to this task. The action must not be already added.
     * 
     * @param action the action to add
     * @throws ScheduleException if the action is null or it is already added.
     * @see #addReport(String, Properties)
     */
    public void addAction( ScheduleAction action ) throws ScheduleException
    {
        if( action == null )
            throw new ScheduleException( ScheduleUtils.getMsg("scheduletask.add_action_null"), "SE0024" );

        for( ScheduleAction scheduleAction : actions )
        {
            // At most one action per concrete class is allowed. Classes are compared exactly, so a
            // subclass counts as different. ErrorAction is exempt and may be added several times.
            if( scheduleAction.getClass() == action.getClass() && action.getClass() != new com.inet.report.schedule.ErrorAction( null ).getClass())
                throw new ScheduleException( ScheduleUtils.getMsg("scheduletask.add_action_twice", ScheduleUtils.getActionClassName( action )), "SE0026" );
        }

        actions.add( action );
    }

    /**
     * Returns the number of actions of this task.
     * 
     * @return the number of actions
     * @see #addAction
     */
    public int getActionCount()
    {
        return actions.size();
    }

    /**
     * Gets the action with the given index.
     * 
     * @param index the index of the action
     * @return the ScheduleAction
     * @see #removeAction(int)
     */
    public ScheduleAction getAction( int index )
    {
        return actions.get( index );
    }

    /**
     * Gets the index to the given action class
     * 
     * @param className the class name of the action to check
     * @return the index of the action or -1 if not found
     */
    private int indexOfActionByClass( String className )
    {
        for( int i = 0; i < actions.size(); i++ )
        {
            // Matches the exact fully qualified class name, so subclasses are not found.
            if( actions.get( i ).getClass().getName().equals( className ) )
                return i;
        }
        return -1;
    }

    /**
     * Gets the action of the given class.
     * 
     * @param className the name of the class to get
     * @return the ScheduleAction or <code>null</code> if not found
     * @see #getAction(int)
     */
    public ScheduleAction getAction( String className )
    {
        int index = indexOfActionByClass(className);
        
        if (index == -1)
            return null;
        
        return getAction( index );
    }

    /**
     * Removes the action of the same class as the given action
     * 
     * @param action the action to remove.
     * @return the removed action or <code>null</code> if the action was not found
     * @see #removeAction(int)
     */
    public ScheduleAction removeAction( ScheduleAction action )
    {
        // Removes the given instance if it was added, otherwise the first action of the same class.
        // A null action throws NullPointerException.
        int index = indexOfActionByClass( action.getClass().getName() );
        for( int i = 0; i < actions.size(); i++ )
        {
            if( actions.get( i ) == action )
            {
                index = i;
                break;
            }
        }
        if( index != -1 )
            return removeAction( index );
        else
            return null;
    }

    /**
     * Returns the next scheduled execution time.
     * 
     * @return a Date for the next execution or <code>null</code>
     */
    public Date getNextStart()
    {
        if (executionTime == null)
            return null;
         
        // Only IllegalStateException is caught, and it is logged when error logging is on. Null
        // therefore means no provider, no further time, or a failed calculation. Other exceptions
        // propagate.
        try
        {
            return executionTime.getNextExecutionTime();
        }
        catch ( IllegalStateException ex )
        {
            if (BaseUtils.isError())
                BaseUtils.error(ex);
        }
        return null;
    }

    /**
     * Returns an object that provides the execution time calculations.
     * 
     * @return an ExecutionTimeProvider
     * @see com.inet.report.schedule.ExecutionTimeProvider
     */
    public ExecutionTimeProvider getExecutionTime()
    {
        return executionTime;
    }

    /**
     * Sets the object that should calculate the execution times for this task.
     * 
     * @param executionTime an ExecutionTimeProvider
     * @see com.inet.report.schedule.ExecutionTimeProvider
     */
    public final void setExecutionTime( ExecutionTimeProvider executionTime )
    {
        this.executionTime = executionTime;
    }

    /**
     * Returns one of the STATUS_ constants.
     * 
     * @return a int with the status-number.
     * @return {@link #STATUS_EXECUTING}: The task is currently running.
     * @return {@link #STATUS_SCHEDULED}: The task is registered at the scheduler-thread.
     * @return {@link #STATUS_UNSCHEDULED}: The task isn't associated with the scheduler-thread.
     * @return {@link #STATUS_WAITING_FOR_EXECUTION}: The task is ready to run, but no thread is available.
     */
    public int getStatus()
    {
        return status;
    }

    /**
     * Sets the status of the task
     * 
     * @param status one of the STATUS_ constants.
     */
    void setStatus( int status )
    {
        // Every status except STATUS_EXECUTING clears the manual flag. It therefore stays set from
        // markForExecution through the run and is cleared by the next scheduled, unscheduled or
        // waiting status. Any int is stored as given.
        switch( status )
        {
            case STATUS_SCHEDULED :
            case STATUS_UNSCHEDULED :
            case STATUS_WAITING_FOR_EXECUTION :
                manualExecution = false;
        }
        this.status = status;
    }


    /**
     * Set the task name. The name must be unique and must be set before the task was added to the Scheduler-Thread. The
     * name must not be null.
     * 
     * @param name String
     * @throws ScheduleException Exception if a task with the same name is already stored.
     */
    public void setName( String name ) throws ScheduleException
    {
        // Check if the name is already used by another task.
        ScheduleTask task  = Scheduler.getInstance().getTask( name );
        // Another task registered with the Scheduler under this name blocks the change. Keeping
        // the task's own name is allowed.
        if(task != null && task != this) {
            throw new ScheduleException( ScheduleUtils.getMsg("scheduler.add_task_already_exists", name), "SE0002" );
        }
        this.name = name;
    }

    /**
     * return a String with the name and the description of the task.
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        StringBuffer result = new StringBuffer();
        result.append("[ScheduleTask] ");
        result.append("name=");result.append(getName());
        result.append("description=");result.append(getDescription());
        return result.toString();
    }

    /**
     * Returns <code>true</code> if this task should be removed if the task expired.
     * 
     * @return <code>true</code> if this task should be removed if the task expired.
     */
    public boolean isDeleteIfExpired()
    {
        return deleteIfExpired;
    }

    /**
     * Sets if this task should be removed if the task expired.
     * 
     * @param deleteIfExpired <code>true</code> if this task should be removed if the task expired, otherwise
     *            <code>false</code>
     */
    public void setDeleteIfExpired( boolean deleteIfExpired )
    {
        this.deleteIfExpired = deleteIfExpired;
    }

    /**
     * Adds a execution error to the execution errors of the task.
     * 
     * @param what the part of the execution where the error occured.
     * @param error the error message
     */
    public void addExecutionError( String what, String error )
    {
        if( what == null || what.trim().length() == 0 )
        {
            // A null or blank "what" becomes "execution"; otherwise "ftp" and "timeout" give "ftp:
            // timeout".
            executionErrors.add( "execution: " + error );
        }
        else
        {
            executionErrors.add( what + ": " + error );
        }
    }

    /**
     * Remember the lastRun time and add it as first entry to the error list.
     * 
     * @param lastRun Date
     */
    void recordLastRun( Date lastRun )
    {
        this.lastRun = lastRun;
        // lastRun must not be null, because DateFormat.format throws on null. The timestamp, in
        // default-locale medium style, goes to index 0, so the list reads time first and then
        // messages. Without clearExecutionErrors in between, each call adds another timestamp.
        executionErrors.add( 0, DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault()).format(lastRun) );
    }

    /**
     * Gets the last run of the schdeuler. This date can be <code>null</code>.
     *
     * @return the lastrun
     */
    public Date getLastRun()
    {
        return lastRun;
    }

    /**
     * Remove all execution errors from a job.
     */
    void clearExecutionErrors()
    {
        executionErrors.clear();
    }

    /**
     * Get the execution error messages of this task.
     * 
     * @return the error messages or empty array if no errors occured.
     */
    public String[] getExecutionErrors()
    {
        // Returns a new array; changing it does not change the task's errors.
        return executionErrors.toArray( new String[executionErrors.size()] );
    }

    /**
     * Set the execution error messages of this task.
     * 
     * @param errors the error messages to set or empty array if no errors occured.
     */
    public void setExecutionErrors( String[] errors )
    {
        // A null array throws NullPointerException. The list is rebuilt, so later changes to the
        // array do not affect the task.
        executionErrors = new ArrayList<String>( errors.length );
        for( String error : errors )
        {
            executionErrors.add( error );
        }
    }
    /**
     * Mark this task for immediate execution.
     */
    public void markForExecution()
    {
        // A task that is already queued or running is left unchanged, so repeated calls never
        // queue it twice.
        if(status == STATUS_WAITING_FOR_EXECUTION || status == STATUS_EXECUTING) {
            return;
        }
        if(status == STATUS_SCHEDULED) {
            // Remove from the schedule if the task was scheduled. Otherwise it is scheduled twice.
            Scheduler.getInstance().unscheduleTask( this );
        }
        // setStatus clears manualExecution for STATUS_WAITING_FOR_EXECUTION, so the flag must be
        // set after it. Swapping these two lines would lose the flag.
        setStatus( STATUS_WAITING_FOR_EXECUTION );
        manualExecution = true;
    }

    /**
     * Saves information about the last generated report finishing instances
     */
    public static class LastGeneratedReportInstance
    {
        private java.util.ArrayList<String> files = new java.util.ArrayList<String>();
        private String nameSuffix;

        /**
         * Generated Files for the output location by last run.
         * 
         * @return files
         */
        public java.util.ArrayList<String> getFiles()
        {
            return files;
        }

        /**
         * Generated Files for the output location by last run.
         * 
         * @param files the files to set
         */
        public void setFiles( java.util.ArrayList<String> files )
        {
            // The list is stored by reference, and getFiles returns that same list.
            this.files = files;
        }

        /**
         * The name only. Does not need to be unique.
         * 
         * @param nameSuffix the name to set
         */
        public void setNameSuffix( String nameSuffix )
        {
            this.nameSuffix = nameSuffix;
        }

        /**
         * The name only. Does not need to be unique.
         * 
         * @return the name
         */
        public String getNameSuffix()
        {
            return nameSuffix;
        }

    }

    /**
     * Generated Report Instances per Location listed for the last execution.
     * 
     * @return lastReportInstances
     */
    public Map<String, List<LastGeneratedReportInstance>> getLastReportInstances()
    {
        // Returns the live map, so callers change the task's data directly. ConcurrentHashMap
        // rejects null keys and values.
        return lastReportInstances;
    }

    /**
     * Return true if the task was marked for a manual execution

     * @return true if the task was marked for a manual execution
     */
    public boolean isManualExecution()
    {
        return manualExecution;
    }
}
