package com.inet.report.taskplanner.migration;

import com.inet.id.GUID;
import com.inet.report.taskplanner.TaskPlannerMessages;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskExecution;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.common.AbstractDefinition;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.series.DbSeriesBuilder;
import com.inet.taskplanner.server.api.series.Series;
import com.inet.taskplanner.server.api.series.SeriesDefinition;
import com.inet.taskplanner.server.api.series.SeriesFactory;
import com.inet.taskplanner.server.api.series.SeriesInfo;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

/**
 * The dummy series factory that is put into a migrated task.
 * Its series replaces itself in the task definition and then fails the execution.
 */
public class MigrationSeriesFactory extends SeriesFactory<Series>
{

    // this is true until the migration of series is over
    private static boolean migrationActive = true;

    public MigrationSeriesFactory()
    {
        super("unusableDummyToMakeTheTaskRed");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SeriesInfo getInformation( GUID taskID )
    {
        return new SeriesInfo( "unusableDummyToMakeTheTaskRed", "MigrationDummy", "MigrationDummy", null, "", Collections.emptyList() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validate( SeriesDefinition definition, GUID scheduledTaskId ) throws ValidationException
    {
        // nothing to check
    }

    /**
     * Creates the dummy series for the given task.
     * @param seriesDefinition the series definition
     * @param taskId the task ID, or null to read it from the definition
     * @return the dummy series
     */
    protected Series createSeries( SeriesDefinition seriesDefinition, GUID taskId )
    {
        if( taskId == null )
        {
            // A null task ID is resolved from the definition's "taskID" property, so that property
            // must be present and hold a valid GUID in that case.
            taskId = GUID.valueOf( seriesDefinition.getProperty( "taskID" ) );
        }
        final GUID finalTaskId = taskId;
        return new Series()
        {
            @Override
            public Iterator<Map<String, String>> iterator()
            {
                // lets ask TaskPlanner
                TaskDefinition taskDefinition = TaskPlanner.getInstance().getTaskDefinition( finalTaskId);
                // remove the dummy factory
                taskDefinition.setSeries( null );
                // Only the presence of "addDBSeries" counts; its value is never read.
                if( seriesDefinition.getProperties().containsKey( "addDBSeries" ))
                {
                    // put in a db series
                    taskDefinition.setSeries( new DbSeriesBuilder().create() );
                }
                // The task is saved before the exception so the replaced series survives the
                // failed run and later runs use the real or empty series.
                TaskPlanner.getInstance().updateTask( finalTaskId, taskDefinition );
                // and finally fail the whole execution
                throw new RuntimeException( TaskPlannerMessages.MSG.getMsg( "IncompleteTaskAfterMigration" ) );
            }

            @Override
            public void cleanUp( boolean wasCanceled )
            {

            }
        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAvailable()
    {
        // Without a logged-in user the factory is hidden, as it is for any account that is not an
        // administrator.
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        if( currentUserAccount == null)
        {
            return false;
        }
        // Once the migration flag is cleared the factory stays unavailable for the rest of the
        // process; nothing here sets it back to true.
        return migrationActive && currentUserAccount.getAccountType().equals( UserAccountType.Administrator );
    }

    @Override
    public SummaryInfo getSummary( SeriesDefinition definition )
    {
        return new SummaryInfo( Collections.emptyList() );
    }

    public static void deactivate()
    {
        migrationActive = false;
    }

    /**
     * Starts a thread that deactivates the factory once no task is running anymore.
     */
    public static void waitForMigratedTasks()
    {
        // The check runs on its own thread so the caller is not blocked while migrated tasks
        // finish.
        new Thread( () -> {
            SetupLogger.LOGGER.info( "[Taskplanner] wait until custom migrated tasks are executed" );
            // The list is polled every 100 ms; the flag is cleared only after a pass finds no
            // running execution.
            while( hasRunningTasks() )
            {
                try
                {
                    Thread.sleep( 100 );
                }
                catch( InterruptedException e )
                {
                    // An interrupt is only logged and the loop keeps polling, so it cannot cut the
                    // wait short.
                    SetupLogger.LOGGER.error( e );
                }
            }
            MigrationSeriesFactory.migrationActive = false;
            SetupLogger.LOGGER.info( "[Taskplanner] Execution of all custom migated tasks DONE." );
        } ).start();
    }

    private static boolean hasRunningTasks()
    {
        for( GUID id : TaskPlanner.getInstance().getAllTaskIDs() )
        {
            TaskExecution taskExecution = TaskPlanner.getInstance().getTaskExecution( id );
            // Tasks that have no execution object count as not running.
            if( taskExecution != null && taskExecution.isRunning() )
            {
                return true;
            }
        }
        return false;
    }

    @Override
    protected Series createInstanceFrom( SeriesDefinition definition, GUID guid )
    {
        // The cast assumes the task planner only passes series definitions to this factory.
        return createSeries( (SeriesDefinition)definition, guid );
    }

}
