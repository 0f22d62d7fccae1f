/*
 * Runs the scheduler migration as an automatic setup step, handing the work to a MigrationRunner
 * and choosing the path by whether the task planner already holds tasks. hasPendingTasks asks the
 * runner whether migration is still needed and, if not, switches MigrationSeriesFactory off as a
 * side effect. getExecutionInfoMessage calls hasPendingTasks, so it can trigger that side effect
 * too.
 */
package com.inet.report.taskplanner.migration;

import com.inet.report.taskplanner.TaskPlannerMessages;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.basicsteps.UserManagerWait;
import com.inet.taskplanner.server.api.TaskPlanner;

import java.util.Map;

/**
 * This step takes care to execute the scheduler migration
 *
 */
public class SchedulerMigrationStep extends AutoSetupStep<EmptyStepConfig>
{

    /**
     * The key for this step
     */
    public static final StepKey KEY = new StepKey( "SchedulerMigration" );

    private MigrationRunner migrator = new MigrationRunner();

    @Override
    public StepKey stepKey()
    {
        return KEY;
    }

    @Override
    public String getStepDisplayName()
    {
        return TaskPlannerMessages.MSG.getMsg("migration.setupstep.displayname" );
    }

    @Override
    public boolean willPerformIrreversibleMigration( EmptyStepConfig config )
    {
        return true;
    }

    @Override
    public boolean hasPendingTasks()
    {
        if( migrator.hasPendingMigration() )
        {
            return true;
        }
        // No migration is pending, so the dummy series factory is switched off; after this,
        // isAvailable in that factory returns false for every user.
        MigrationSeriesFactory.deactivate();
        return false;
    }

    @Override
    public void execute( EmptyStepConfig config, Map<String, String> stringStringMap ) throws StepExecutionException
    {
        // Blocks on the user manager veto, reporting through this step's progress listener, before
        // the task list is read below.
        UserManagerWait.waitForUserManagerVeto( getStepExecutionProgressListener(), this );
        // An empty task planner takes the no-tasks path of the runner; any existing task ID
        // selects the with-tasks path.
        if( TaskPlanner.getInstance().getAllTaskIDs().isEmpty() )
        {
            // no task is present
            migrator.migrateWithoutTasks();
        }
        else
        {
            // tasks are present
            migrator.migrateWithTasks();
        }
    }

    @Override
    public SetupStepPriority getPriority()
    {
        return new SetupStepPriority( 9300 );
    }

    @Override
    public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig config )
    {
        // Returns null, meaning no message, once nothing is pending; this check also deactivates
        // the dummy series factory in that case.
        if( hasPendingTasks() )
        {
            return () ->{
                return TaskPlannerMessages.MSG.getMsg("migration.setupstep.executionmessage" );
            };
        }
        return null;
    }
}
