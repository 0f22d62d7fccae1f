package com.inet.report.schedule;

import java.util.Properties;

/**
 * This action is instantiated if the definition of the scheduled task contains an action class that can't be
 * found at the Classpath.
 */
public class ErrorAction extends ScheduleAction
{
    /**
     * Name of the action class that could not be loaded; it is used as the key when searching the
     * registered custom actions.
     */
    private String originalActionClassName;

    private String classPathEntry;

    private ScheduleTask scheduleTask;

    /**
     * Set once the real action has taken this placeholder's place in the task, which clears the
     * error messages.
     */
    private boolean registered = false;
    /**
     * Set when the class loads but the stored properties cannot be applied to it.
     */
    private boolean invalidStructure = false;

    private Properties actionProperties;

    /**
     * Creates this error action.
     */
    ErrorAction( final ScheduleTask task )
    {
        this.scheduleTask = task;
    }

    /**
     * Returns the path to the .jar file or the class folder of the missing class to be loaded.
     *
     * @return the path for the missing class
     */
    public String getClassPathEntry()
    {
        return classPathEntry;
    }

    /**
     * Sets the classpath where the class should be found. If it is found the action will be replaced and registered.
     *
     * @param classPathEntry the new class path to search the action
     */
    public void setClassPathEntry( String classPathEntry )
    {
        this.classPathEntry = classPathEntry;
        Scheduler.CustomActionDefinition def = null;
        // Searches for a custom action registered under the missing class name. def stays null if
        // none matches.
        for( int i = 0; i < Scheduler.getInstance().getCustomActionCount(); i++ )
        {
            def = Scheduler.getInstance().getCustomAction( i );
            if( def.getClassName().equals( originalActionClassName ) )
                break; // found the action that is replaced

            def = null;
        }
        boolean success = true; // false on error while changing action classpath
        if( def != null )
        {
            // the action is registered; now we change the classpath
            try
            {
                // An existing definition gets the new path; otherwise the class is registered anew
                // under its own name as the display name.
                def.setClassAndPath( originalActionClassName, classPathEntry );
            }
            catch( ScheduleException e )
            {
                success = false;
            }
        }
        else
        {
            // we have to add it as a new action
            try
            {
                Scheduler.getInstance().addCustomAction( originalActionClassName, originalActionClassName,
                    classPathEntry );
            }
            catch( ScheduleException e )
            {
                success = false;
            }
        }
        // Registration failures leave registered unchanged, and getErrorMessages keeps reporting
        // the class as not found.
        if( !success )
            return;
        ScheduleAction action;
        try
        {
            action = Messages.createAction( originalActionClassName );
        }
        catch( ScheduleException e )
        {
            registered = false;
            return;
        }
        if( action == null )
            return;
        // an instance of the action can be created here without problems. so let's
        // do something with it: set the properties and register it in the task
        try
        {

            // The new action is added before this placeholder is removed, so the task never lacks
            // the action in between.
            Messages.applyProperties( action, actionProperties );
            scheduleTask.addAction( action );
            scheduleTask.removeAction( this );
            registered = true;
        }
        catch( ScheduleException e )
        {
            // Here the placeholder stays in the task, and the error message switches to the
            // invalid-structure text.
            invalidStructure = true;
            // even if the action exists, its properties won't be valid. This will lead to a different
            // error which should be visible
        }
    }

    public void action( final ExecutedTask task )
    {
        if( Messages.isError() )
            Messages.error( Messages.formatWithArg( "erroraction.action", originalActionClassName ) );

        // Running the placeholder only records an error on the task; the original action's work is
        // not performed.
        task.getTask().addExecutionError( "ErrorAction/" + originalActionClassName,
            Messages.getMsg( "erroraction.action" ) );
        // if an error is created, it should be visible. the user has to take
        // corrective actions
    }

    /**
     * Retrieves the properties that belong to this action.
     *
     * @return the properties
     */
    public Properties getActionProperties()
    {
        // clone
        Properties newPropSet = new Properties();
        // Fails if the properties were never set, because putAll needs a non-null map.
        newPropSet.putAll( actionProperties );
        return newPropSet;
    }

    void setActionProperties( Properties props )
    {
        // Takes a copy so that later changes to the caller's properties do not affect this action.
        actionProperties = new Properties();
        actionProperties.putAll( props );
    }

    /**
     * Retrieves the name of the missing class.
     *
     * @return the class name of the missing action
     */
    public String getOriginalActionClassName()
    {
        return originalActionClassName;
    }

    void setOriginalActionClassName( String s )
    {
        originalActionClassName = s;
    }

    /**
     * Checks if the missing action was replaced.
     */
    public String[] getErrorMessages()
    {
        // An empty array signals that the real action replaced this placeholder.
        if( registered )
            return new String[0];

        String addMsg;
        if( invalidStructure )
            addMsg = Messages.getMsg( "erroraction.invalid_structure" );
        else
            addMsg = Messages.formatWithArg( "erroraction.not_found", classPathEntry );

        return new String[] { Messages.formatWithArgs( "erroraction.message", originalActionClassName, addMsg ) };
    }
}
