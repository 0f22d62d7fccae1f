package com.inet.report.taskplanner.migration;

import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.basicsteps.UserManagerWait;
import com.inet.report.taskplanner.ReportJob;

import java.util.Map;

/**
 * A setup step that executes a migration of custom scheduler data.
 */
public class MigrationSetupStep extends AutoSetupStep<EmptyStepConfig> {

    public static final StepKey KEY = new StepKey("SchedulerMigration");

    private MigrationWorker migrationWorker = new MigrationWorker();

    @Override
    public StepKey stepKey() {
        return KEY;
    }

    @Override
    public String getStepDisplayName() {
        return ReportJob.MSG.getMsg("migration.setupstep.displayname");
    }

    @Override
    public boolean willPerformIrreversibleMigration(EmptyStepConfig stepConfig) {
        // This step always reports an irreversible migration.
        return true;
    }

    /**
     * Whether there are pending migration tasks or not. This method disables the migration mode if no migration is needed.
     *
     * @return true if there are pending migration tasks
     */
    public boolean hasPendingTasks() {
        // This has a side effect: when no work is left, migration mode is switched off. Because
        // getExecutionInfoMessage calls this, asking for the message can disable migration.
        if(migrationWorker.hasUnfinishedWork()) {
            return true;
        }
        MigrationSeriesFactory.deactivate();
        return false;
    }

    @Override
    public void execute(EmptyStepConfig stepConfig, Map<String, String> metaData) throws StepExecutionException {
        //just to make sure that the user manager has started up to its full extent
        UserManagerWait.waitForUserManagerVeto(getStepExecutionProgressListener(), this);
        // With no unfinished migration work, the migration is only marked finished and runMigration is skipped.
        if(!migrationWorker.hasUnfinishedWork()) { //no need to migrate any data
            migrationWorker.finishMigration();
            return;
        }
        migrationWorker.runMigration();
    }

    @Override
    public SetupStepPriority getPriority() {
        return new SetupStepPriority(9300);
    }

    @Override
    public InfoMessageGetter getExecutionInfoMessage(EmptyStepConfig stepConfig) {
        // Returns null when nothing is pending.
        if(hasPendingTasks()) {
            return () -> ReportJob.MSG.getMsg("migration.setupstep.executionmessage");
        }
        return null;
    }

}
