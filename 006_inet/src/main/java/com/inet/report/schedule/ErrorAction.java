package com.inet.report.schedule;

import java.util.Properties;

/**
 * The ErrorAction is a place-holder for a {@link ScheduleAction} class which could not be loaded when
 * unmarshalling schedules. It causes an execution error when the task is run. When a new class-path entry
 * is set, the ErrorAction is replaced with the action type it represents and the associated properties
 * are loaded.
 */
public class ErrorAction extends ScheduleAction {

    /**
     * Fully qualified name of the action class that failed to load; it is needed both for
     * registration and for loading the replacement.
     */
    private String originalActionClassName;

    private String classPathEntry;

    /** Set when the original action has been loaded; getErrorMessages() then returns no messages */
    private boolean actionLoaded = false;

    /** unable to load action because of invalid structure instead of invalid path */
    private boolean invalidStructure = false;

    /**
     * The owning task; the ErrorAction swaps itself out of this task once the real action has been
     * loaded.
     */
    private ScheduleTask scheduleTask;

    private Properties actionProperties;

    /**
     * Constructor.
     * 
     * @param task the task containing this ErrorAction
     */
    public ErrorAction( ScheduleTask task ) {
        super();
        scheduleTask = task;
    }

    /**
     * Returns the entry of the class-path which is stored in the erroraction.
     * 
     * @return the entry of class-path in the erroraction
     */
    public String getClassPathEntry() {
        return classPathEntry;
    }

    /**
     * Setzt the classpath entry where a class of this action can be found.
     * 
     * @param classPathEntry the classpath entry.
     */
    public void setClassPathEntry( String classPathEntry ) {
        this.classPathEntry = classPathEntry;
        Scheduler.CustomActionDefinition action = null;
        int i = 0;
        // Looks for an existing custom action definition with the original class name; if none is
        // found, action ends up null and a new definition is registered.
        for ( i = 0; i < Scheduler.getInstance().getCustomActionCount(); i++ ) {
            action = Scheduler.getInstance().getCustomAction( i );
            if ( action.getClassName().equals( originalActionClassName ) ) {
                break;
            } else {
                action = null;
            }
        }
        boolean success = true;
        if ( action != null ) {
            try {
                action.setClassAndPath( originalActionClassName, classPathEntry );
            } catch ( ScheduleException se ) {
                success = false;
            }
        } else {
            try {
                Scheduler.getInstance().addCustomAction( originalActionClassName, originalActionClassName, classPathEntry );
            } catch ( ScheduleException se ) {
                success = false;
            }
        }
        // If registration fails, both flags are left as they were and the error messages still
        // report the path as not found.
        if ( success ) {
            ScheduleAction originalActionObject;
            try {
                originalActionObject = ScheduleUtils.classForName( originalActionClassName );
            } catch ( ScheduleException e1 ) {
                actionLoaded = false;
                return;
            }
            if ( originalActionObject != null ) {
                try {
                    // Properties are applied before the swap, so the task never holds a
                    // replacement that lacks its settings. A failure sets invalidStructure and
                    // keeps this ErrorAction in the task.
                    ScheduleUtils.setActionProperties( originalActionObject, actionProperties );
                    scheduleTask.addAction( originalActionObject );
                    // Removing itself from the task while this method is still running; afterwards
                    // this object only reports that no errors remain.
                    scheduleTask.removeAction( this );
                    actionLoaded = true;
                } catch ( ScheduleException e ) {
                    invalidStructure = true;
                }
            }
        }
    }

    /**
     * Causes an execution error for the task containing this ErrorAction object. The execution error should point
     * out that the task has not been executed at all.
     * 
     * @param task an ExecutedTask instance denoting the task which has been tried to execute.
     */
    @Override
    public void action( ExecutedTask task ) {
        if ( ScheduleUtils.isError() ) ScheduleUtils.error( ScheduleUtils.getMsg( "erroraction.action", originalActionClassName ) );
        // The error source includes the original class name, so errors from several ErrorActions
        // can be told apart.
        task.getTask().addExecutionError( "ErrorAction/" + originalActionClassName, ScheduleUtils.getMsg( "erroraction.action" ) );
    }

    /**
     * Returns the original properties of the action.
     * 
     * @return the original action properties
     */
    public Properties getActionProperties() {
        Properties actionProps = new Properties();
        // Returns a copy, so callers cannot change the stored properties. This throws if the
        // properties were never set.
        actionProps.putAll( actionProperties );

        return actionProps;
    }

    /**
     * Setzt the properties which belong to the original {@link com.inet.report.schedule.ScheduleAction ScheduleAction}.
     * 
     * @param actionProps the original action properties
     */
    public void setActionProperties( Properties actionProps ) {
        actionProperties = new Properties();
        actionProperties.putAll( actionProps );
    }

    /**
     * Returns the class name of the {@link com.inet.report.schedule.ScheduleAction ScheduleAction} which is
     * represented by this ErrorAction object. The class name has to be provided in order to set up a
     * {@link com.inet.report.schedule.Scheduler.CustomActionDefinition CustomActionDefinition} object when a class-path entry is set via
     * {@linkplain #setClassPathEntry(String) setClassPathEntry}.
     * 
     * @return the class name of the action originally represented by this ErrorAction object
     */
    public String getOriginalActionClassName() {
        return originalActionClassName;
    }

    /**
     * Setzt the class name of the {@link com.inet.report.schedule.ScheduleAction ScheduleAction} which is to be represented by
     * this ErrorAction object.
     * 
     * @param originalClassName the class name of the action which at runtime will replace this ErrorAction object.
     */
    public void setOriginalActionClassName( String originalClassName ) {
        originalActionClassName = originalClassName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] getErrorMessages() {
        String msg;
        if ( actionLoaded ) {
            return new String[0];
        }
        if ( invalidStructure ) {
            msg = ScheduleUtils.getMsg( "erroraction.invalid_structure" );
        } else {
            msg = ScheduleUtils.getMsg( "erroraction.not_found", classPathEntry );
        }
        return new String[] { ScheduleUtils.getMsg( "erroraction.message", originalActionClassName, msg ) };
    }
}
