/*
 * Setup step that runs the task planner user home migration and reports work as pending exactly
 * when the given repository migration step does. Execution first waits for the user manager
 * through UserManagerWait and then runs TaskPlannerUserHomeMigrator. Any exception is logged and
 * turned into a step warning rather than rethrown, so setup goes on.
 */
package com.inet.report.repository.setup;

import com.inet.annotations.InternalApi;
import com.inet.report.repository.RepositoryServerPlugin;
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
 * This step migrates the task planner references to the user home folders. It is pending whenever the repository
 * migration is pending.
 */
@InternalApi
public class TaskPlannerUserHomeMigrationStep extends AutoSetupStep<EmptyStepConfig> {

    /**
     * Singleton step key for this step.
     */
    public static StepKey KEY = new StepKey( "TaskPlannerUserHomeMigration" );

    /**
     * Only read in hasPendingTasks, so a null passed to the constructor surfaces there as a
     * NullPointerException.
     */
    private RepositoryMigrationStep repositoryMigrationStep = null;

    /**
     * @param repoMigrationStep the repository migration step which decides whether this step has pending tasks
     */
    public TaskPlannerUserHomeMigrationStep( RepositoryMigrationStep repoMigrationStep )
    {
        this.repositoryMigrationStep = repoMigrationStep;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StepKey stepKey()
    {
        return KEY;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getStepDisplayName()
    {
        return RepositoryServerPlugin.REPOSITORY_MSG.getMsg( "userDirTaskplannerMigration.displayname" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasPendingTasks()
    {
        // Delegates through the other step to RepositoryHomeMigrator.needsMigration. That result
        // is cached in a static flag, and writing the version file sets the flag to false, so once
        // the repository migration has written that file this step reports nothing pending either.
        return repositoryMigrationStep.hasPendingTasks();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void execute( final EmptyStepConfig stepConfig, Map<String, String> metaData ) throws StepExecutionException
    {
        // The user manager wait happens before the try block, so anything it throws is not caught
        // here.
        UserManagerWait.waitForUserManagerVeto( getStepExecutionProgressListener(), this );
        try {
            new TaskPlannerUserHomeMigrator().migrate();
        } catch ( Exception e )
        {
            SetupLogger.LOGGER.error( e );
            // The failure is recorded as a step warning with the exception message and the method
            // returns normally, so this body never throws StepExecutionException itself.
            StepExecutionWarnings.get()
                    .error( () -> RepositoryServerPlugin.REPOSITORY_MSG.getMsg( "userDirTaskplannerMigration.error", e.getMessage() ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SetupStepPriority getPriority()
    {
        // Priority 2504, one above RepositoryMigrationStep (2503) and two above
        // UserDirectoriesPermissionsMigrationStep (2502).
        return new SetupStepPriority( 2504 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig stepConfig )
    {
        return () -> RepositoryServerPlugin.REPOSITORY_MSG.getMsg( "userDirPermissionMigration.executionMessage" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean willPerformIrreversibleMigration( EmptyStepConfig settings )
    {
        return true;
    }
}
