/*
 * Setup step that is pending whenever the repository migration step given to its constructor is
 * pending, and that runs a user path migration once the user manager allows it. Exceptions from
 * the migration are logged and turned into a setup warning instead of being rethrown, so execute
 * returns normally. Its ordering value is 2504, next to 2502 for the permissions step.
 */
package com.inet.report.repository.setup;

import com.inet.annotations.InternalApi;
import com.inet.report.repository.i18n.RepositoryMessages;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepExecutionWarnings;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.basicsteps.UserManagerWait;

import java.util.Map;

/**
 * Setup step that migrates the user directories used by the task planner.
 * It has pending tasks whenever the given repository migration step has pending tasks.
 */
@InternalApi
public class TaskPlannerUserHomeMigrationStep extends AutoSetupStep<EmptyStepConfig> {

    /** The Step key */
    public static StepKey KEY = new StepKey("TaskPlannerUserHomeMigration");

    /**
     * Set once by the constructor and never replaced; hasPendingTasks depends on it being
     * non-null.
     */
    private RepositoryMigrationStep migrationStep = null;

    /**
     * Create new step migration for the tasks stored in the task planner
     *
     * @param repoMigrationStep migration step
     */
    public TaskPlannerUserHomeMigrationStep(RepositoryMigrationStep repoMigrationStep) {
        this.migrationStep = repoMigrationStep;
    }

    @Override
    public StepKey stepKey() {
        return KEY;
    }

    @Override
    public String getStepDisplayName() {
        return RepositoryMessages.getMsg("userDirTaskplannerMigration.displayname");
    }

    @Override
    public boolean hasPendingTasks() {
        // Delegates completely, so this step has no completion state of its own and reports
        // pending exactly as long as the repository migration step does.
        return migrationStep.hasPendingTasks();
    }

    @Override
    public void execute(EmptyStepConfig config, Map<String, String> stepConfig)
            throws StepExecutionException {
        // Waits, reporting through this step's progress listener, until the user manager no longer
        // vetoes; only then is the migration started.
        UserManagerWait.waitForUserManagerVeto(
                getStepExecutionProgressListener(), this);

        try {
            UserPathMigration migration = new UserPathMigration();
            migration.migrateUserPaths();
        } catch (Exception e) {
            SetupLogger.LOGGER.error(e);
            // The message supplier captures the exception, so its text is formatted only when the
            // warning is shown; execution then finishes without throwing.
            StepExecutionWarnings.get().error(() -> RepositoryMessages.getMsg("userDirTaskplannerMigration.error", e.getMessage()));
        }
    }

    @Override
    public SetupStepPriority getPriority() {
        return new SetupStepPriority(2504);
    }

    @Override
    public InfoMessageGetter getExecutionInfoMessage(EmptyStepConfig config) {
        // Reuses the execution message key of the user directory permissions step rather than a
        // key of its own.
        return () -> RepositoryMessages.getMsg("userDirPermissionMigration.executionMessage");
    }

    @Override
    public boolean willPerformIrreversibleMigration(EmptyStepConfig config) {
        return true;
    }

}
