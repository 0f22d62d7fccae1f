/*
 * A setup-wizard step that runs the scheduler migration through a SchedulerMigrator and ties its
 * pending state to MigrationSeriesFactory. Execution first waits for the user manager, then picks
 * the empty or the existing task planner path depending on whether any task IDs exist.
 * hasPendingTasks reports the migrator's pending state and, once nothing is pending, deactivates
 * the migration series factory as a side effect. getPendingInfoMessage calls hasPendingTasks, so
 * merely asking for the message can also deactivate the factory. The step always declares itself
 * irreversible, and the generic overrides cast their configuration to EmptyStepConfig.
 */
package com.inet.report.taskplanner.migration;

import com.inet.report.taskplanner.TaskPlannerPlugin;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepConfiguration;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.basicsteps.UserManagerWait;
import com.inet.taskplanner.server.api.TaskPlanner;

import java.util.Map;

/**
 * Executes the scheduler migration.
 */
public class SchedulerMigrationStep extends AutoSetupStep {

    public static final StepKey SCHEDULER_MIGRATION_KEY = new StepKey( "SchedulerMigration" );
    /**
     * A single migrator per step instance, shared by execution and by the pending checks.
     */
    private SchedulerMigrator migrator          = new SchedulerMigrator();

    @Override
    public StepKey stepKey() {
        return SCHEDULER_MIGRATION_KEY;
    }

    @Override
    public String getStepDisplayName(){
        return TaskPlannerPlugin.MSG.getMsg( "migration.setupstep.displayname" );
    }

    public boolean isIrreversible(EmptyStepConfig config) {
        return true;
    }

    @Override
    public boolean hasPendingTasks(){
        // pending as long as the migrator still has something to migrate
        if (migrator.hasPendingMigration()) {
            return true;
        // no more pending tasks: the MigrationSeriesFactory must be deactivated
        }else{
            // Repeated calls do no harm: this only sets the static flag to false again.
            MigrationSeriesFactory.deactivateMigration();
            return false;
        }
    }

    public void executeMigration(EmptyStepConfig config, Map<String, String> serializedMigrationData) throws StepExecutionException {

        // wait until the user manager is ready before tasks are updated
        UserManagerWait.waitForUserManagerVeto( this.getStepExecutionProgressListener(), this );

        // Only a completely empty planner takes migrateIntoEmptyTaskPlanner. Even a single
        // existing task switches to migrateIntoExistingTaskPlanner.
        if( TaskPlanner.getInstance().getAllTaskIDs().isEmpty() ) {
            migrator.migrateIntoEmptyTaskPlanner();
        } else {
            migrator.migrateIntoExistingTaskPlanner();
        }

    }

    @Override
    public SetupStepPriority getPriority() {
        return new SetupStepPriority( 9300 );
    }

    public InfoMessageGetter getPendingInfoMessage( EmptyStepConfig configuration ) {
        if (hasPendingTasks()) {
            return () ->  TaskPlannerPlugin.MSG.getMsg( "migration.setupstep.executionmessage" );
        }
        // No message is shown once nothing is pending.
        return null;
    }

    @Override
    public InfoMessageGetter getExecutionInfoMessage( StepConfiguration configuration ) {
        // The cast throws ClassCastException if any configuration other than EmptyStepConfig is
        // passed. The same holds for execute and willPerformIrreversibleMigration.
        return getPendingInfoMessage( (EmptyStepConfig)configuration );
    }

    @Override
    public void execute( StepConfiguration configuration, Map map ) throws StepExecutionException {
        executeMigration( (EmptyStepConfig)configuration, map );
    }

    @Override
    public boolean willPerformIrreversibleMigration( StepConfiguration configuration ) {
        return isIrreversible( (EmptyStepConfig)configuration );
    }

}
