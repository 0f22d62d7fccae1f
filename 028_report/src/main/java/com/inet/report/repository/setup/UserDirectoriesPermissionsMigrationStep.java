/*
 * Setup step that migrates the user directory permissions stored under the
 * USERDIRECTORIES_PERMISSIONS configuration key, and it is pending while that key has a value.
 * Execution waits for the user manager and then runs UserDirectoryPermissionMigrator with the user
 * and group manager singletons and the createUsers flag. On any exception it logs the error, adds
 * a step warning and copies the stored value to 'userdirectories.permissions.corrupted'. In both
 * outcomes the original key is then set to null, which clears the pending state, so each stored
 * value is migrated at most once.
 */
package com.inet.report.repository.setup;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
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
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Map;

/**
 * This step migrates the user directory permissions stored in the configuration.
 */
@InternalApi
public class UserDirectoriesPermissionsMigrationStep extends AutoSetupStep<EmptyStepConfig> {

    /**
     * Singleton step key for this step.
     */
    public static StepKey KEY = new StepKey( "UserDirectoryPermssionMigration" );

    /**
     * Fixed at construction and only forwarded to UserDirectoryPermissionMigrator.
     */
    private boolean createUsers = false;

    /**
     * @param createUsers passed on to the permission migration
     */
    public UserDirectoriesPermissionsMigrationStep( boolean createUsers )
    {
        this.createUsers = createUsers;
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
        return RepositoryServerPlugin.REPOSITORY_MSG.getMsg( "userDirPermissionMigration.displayname" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasPendingTasks()
    {
        // A key holding null counts as absent, so the null written at the end of execute is what
        // stops this step from being pending again.
        return ConfigurationManager.getInstance().getCurrent().get( ConfigKey.USERDIRECTORIES_PERMISSIONS.getKey() ) != null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void execute( final EmptyStepConfig stepConfig, Map<String, String> metaData ) throws StepExecutionException
    {
        UserManagerWait.waitForUserManagerVeto( getStepExecutionProgressListener(), this );
        try {
            // A new migrator is built for each run from the current UserManager and
            // UserGroupManager instances.
            new UserDirectoryPermissionMigrator( UserManager.getInstance(), UserGroupManager.getInstance(), createUsers ).migrate();
        } catch ( Exception e )
        {
            SetupLogger.LOGGER.error( e );
            // Reporting the error as a warning lets execution continue to the backup and the
            // clearing of the key below, instead of leaving the step.
            StepExecutionWarnings.get()
                    .error( () -> RepositoryServerPlugin.REPOSITORY_MSG.getMsg( "userDirPermissionMigration.error", e.getMessage() ) );
            // The backup copies the still untouched original value, because the key is only nulled
            // after this catch block has finished.
            SetupLogger.LOGGER
                    .info( "[Repository Home Permissions] The corrupted permissions have been saved as 'userdirectories.permissions.corrupted'" );
            // if there was an exception during the migration we keep the current permissions under another key
            ConfigurationManager.getInstance().getCurrent().put( "userdirectories.permissions.corrupted",
                                                                 ConfigurationManager.getInstance().getCurrent().get( ConfigKey.USERDIRECTORIES_PERMISSIONS.getKey() ) );
        }
        // to not trigger this task again we just set the permissions object null so no migration will be done if it was done once
        ConfigurationManager.getInstance().getCurrent().put( ConfigKey.USERDIRECTORIES_PERMISSIONS.getKey(), null );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SetupStepPriority getPriority()
    {
        // Priority 2502, the lowest of the three repository setup steps, next to 2503 and 2504.
        return new SetupStepPriority( 2502 );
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
