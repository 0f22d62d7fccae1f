/*
 * A placeholder series factory attached to tasks whose migration was incomplete. When such a task
 * runs, its series' iterator clears the task's series, adds a database series in its place only if
 * requested, saves the task, and then throws so that the run fails with a message. While the
 * static migrationActive flag is set, the factory reports itself available only to administrators.
 * deactivateMigration clears that flag, either when called directly or from the background thread
 * that waitForMigratedTasks starts once no task execution is running. The overridden SeriesFactory
 * methods only delegate to the public helper methods.
 */
package com.inet.report.taskplanner.migration;

import com.inet.id.GUID;
import com.inet.report.taskplanner.TaskPlannerPlugin;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskExecution;
import com.inet.taskplanner.server.api.TaskPlanner;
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
 * Dummy SeriesFactory for tasks that couldn't be migrated completely.
 * Executing such a task resets its series and then fails with a message.
 */
public class MigrationSeriesFactory extends SeriesFactory<Series>
{
    /**
     * Shared by all instances. This class never sets it back to true, so once it is cleared
     * isAvailable returns false for good.
     */
    private static boolean migrationActive = true;

    /**
     * Create a new SeriessFactory that is unusable.
     */
    public MigrationSeriesFactory()
    {
        super("unusableDummyToMakeTheTaskRed");
    }

    public SeriesInfo getSeriesInfo( GUID guid )
    {
        return new SeriesInfo("unusableDummyToMakeTheTaskRed", "MigrationDummy", "MigrationDummy", null, "", Collections.emptyList());
    }

    public void validateSeries( SeriesDefinition definition, GUID taskID ) throws ValidationException
    {
        // nothing to validate
    }

    protected Series createSeries( SeriesDefinition definition, GUID taskID )
    {
        // When no task ID is passed in, it is parsed from the definition's "taskID" property. The
        // final copy lets the anonymous Series capture it.
        final GUID finalTaskID = taskID == null ? GUID.valueOf( definition.getProperty( "taskID" ) ) : taskID;
        return new Series() {

            public Iterator<Map<String, String>> iterator()
            {
                // The task is looked up only when iteration starts, not when the series is
                // created, so the current stored definition is the one that gets modified.
                TaskDefinition task = TaskPlanner.getInstance().getTaskDefinition( finalTaskID );
                // remove the dummy series; restore a database series if requested
                task.setSeries( null );
                // Only the presence of the "addDBSeries" key matters. Its value is never read.
                if( definition.getProperties().containsKey( "addDBSeries" ) )
                    task.setSeries( new DbSeriesBuilder().create() );
                // The update has to be stored before the throw, because the exception ends the
                // run. The next execution then uses the restored database series, or no series at
                // all.
                TaskPlanner.getInstance().updateTask( finalTaskID, task );
                // finally we throw the exception and stop the task
                throw new RuntimeException( TaskPlannerPlugin.MSG.getMsg( "IncompleteTaskAfterMigration" ) );
            }

            public void cleanUp( boolean finish )
            {
            }
        };
    }

    @Override
    public boolean isAvailable()
    {
        UserAccount account = UserManager.getInstance().getCurrentUserAccount();
        if( account == null )
        {
            // Without a current user the factory is never offered, whatever the migration flag is.
            return false;
        }

        // unusable and readonly for all but administrator
        if( migrationActive )
            return account.getAccountType().equals( UserAccountType.Administrator );
        else
            return false;
    }

    public SummaryInfo getSeriesSummary( SeriesDefinition serie )
    {
        return new SummaryInfo( Collections.emptyList() );
    }

    /**
     * make this Series factor not available any more.
     */
    public static void deactivateMigration()
    {
        migrationActive = false;
    }

    /**
     * Waits asynchronously until no task is running anymore and then deactivates this factory.
     */
    public static void waitForMigratedTasks()
    {
        new Thread( () -> {
            SetupLogger.LOGGER.info( "[Taskplanner] wait until custom migrated tasks are executed" );
            // Polls every 100 ms. An interruption is only logged and the loop continues, so the
            // thread ends only once hasRunningTasks returns false.
            while( hasRunningTasks() )
            {
                try
                {
                    Thread.sleep( 100 );
                }
                catch( InterruptedException e )
                {
                    SetupLogger.LOGGER.error( e );
                }
            }
            // last Task is executed -> deactivate migration
            deactivateMigration();
            SetupLogger.LOGGER.info( "[Taskplanner] Execution of all custom migated tasks DONE." );
        } ).start();
    }

    private static boolean hasRunningTasks()
    {
        // Returns true at the first task whose execution exists and is running. Tasks with no
        // execution object count as idle, so an empty task list gives false at once.
        for( GUID taskID : TaskPlanner.getInstance().getAllTaskIDs() )
        {
            TaskExecution execution = TaskPlanner.getInstance().getTaskExecution( taskID );
            if( execution != null && execution.isRunning() )
                return true;
        }
        return false;
    }

    @Override
    public void validate( SeriesDefinition definition, GUID guid ) throws ValidationException
    {
        validateSeries( definition, guid );
    }

    @Override
    public SummaryInfo getSummary( SeriesDefinition series )
    {
        return getSeriesSummary( series );
    }

    @Override
    protected Series createInstanceFrom( SeriesDefinition definition, GUID taskID )
    {
        return createSeries( definition, taskID );
    }

    @Override
    public SeriesInfo getInformation( GUID taskID )
    {
        return getSeriesInfo( taskID );
    }

}
