/*
 * Setup step that moves the user home folders of the active repository through
 * RepositoryHomeMigrator. Its pending state comes from RepositoryHomeMigrator.needsMigration, and
 * TaskPlannerUserHomeMigrationStep reads the same cached answer through this step. Execution waits
 * for the user manager and then migrates the active repository if there is one. Exceptions are
 * logged and turned into a step warning instead of failing the step.
 */
package com.inet.report.repository.setup;

import com.inet.annotations.InternalApi;
import com.inet.error.ServiceUnavailableException;
import com.inet.report.repository.Repository;
import com.inet.report.repository.RepositoryManager;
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
 * This step moves the user home folders of the active repository to their new location if necessary.
 */
@InternalApi
public class RepositoryMigrationStep extends AutoSetupStep<EmptyStepConfig> {

    /**
     * Singleton step key for this step.
     */
    public static StepKey KEY = new StepKey( "RepositoryMigration" );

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
        return RepositoryServerPlugin.REPOSITORY_MSG.getMsg( "repositoryMigration.displayname" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasPendingTasks()
    {
        // With no active repository, or when the repository service is unavailable, nothing is
        // reported pending. The unavailable case is only logged at info level.
        Repository activeRepository = RepositoryManager.getInstance().getActiveRepository();
        if (activeRepository != null) {
            try {
                // This check can itself write the version file when there is no users folder to
                // move.
                return RepositoryHomeMigrator.needsMigration( activeRepository );
            } catch ( ServiceUnavailableException e ) {
                SetupLogger.LOGGER.info( e );
                return false;
            }
        } else {
            SetupLogger.LOGGER.debug( "No active repository to check." );
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void execute( final EmptyStepConfig stepConfig, Map<String, String> metaData ) throws StepExecutionException
    {
        UserManagerWait.waitForUserManagerVeto( getStepExecutionProgressListener(), this );
        try {
            // The active repository is looked up again here rather than reused from
            // hasPendingTasks, and without one the step does nothing and adds no warning.
            Repository activeRepository = RepositoryManager.getInstance().getActiveRepository();
            if ( activeRepository != null )
            {
                if (SetupLogger.LOGGER.isDebug()) {
                    SetupLogger.LOGGER.debug( "Migrate Repository :" + activeRepository.getLocation().toString() );
                }
                // migrate catches and logs its own exceptions, so the catch below receives only
                // failures from the lookup or the location logging.
                new RepositoryHomeMigrator( activeRepository ).migrate();
            }
        } catch ( Exception e )
        {
            SetupLogger.LOGGER.error( e );
            StepExecutionWarnings.get()
                    .error( () -> RepositoryServerPlugin.REPOSITORY_MSG.getMsg( "repositoryMigration.error", e.getMessage() ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SetupStepPriority getPriority()
    {
        // Priority 2503, between UserDirectoriesPermissionsMigrationStep (2502) and
        // TaskPlannerUserHomeMigrationStep (2504).
        return new SetupStepPriority( 2503 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig stepConfig )
    {
        return () -> RepositoryServerPlugin.REPOSITORY_MSG.getMsg( "repositoryMigration.executionMessage" );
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
