/*
 * Converts the legacy user directory permissions stored in the current configuration under the
 * USERDIRECTORIES_PERMISSIONS key. The step is pending while that key has a value. execute waits
 * for the user manager, runs a home permission migration with the user and group managers, and
 * afterwards clears the key, which ends the pending state. If the migration throws, the old value
 * is first copied to 'userdirectories.permissions.corrupted', so it survives the clearing.
 */
package com.inet.report.repository.setup;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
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
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Map;

/**
 * The step that migrates the Repository permissions of the user directories.
 * <br>
 * If the migration fails, the old permissions are saved as 'userdirectories.permissions.corrupted'.
 */
@InternalApi
public class UserDirectoriesPermissionsMigrationStep extends AutoSetupStep<EmptyStepConfig> {

    /** The Step key */
    public static StepKey KEY = new StepKey("UserDirectoryPermssionMigration");

    /**
     * Fixed at construction and forwarded unchanged to the home permission migration.
     */
    private boolean createUsers = false;

    /**
     * create new step migration for Repository home migration
     * 
     * @param createUsers true if users should be automatically created
     */
    public UserDirectoriesPermissionsMigrationStep(boolean createUsers) {
        this.createUsers = createUsers;
    }

    @Override
    public StepKey stepKey() {
        return KEY;
    }

    @Override
    public String getStepDisplayName() {
        return RepositoryMessages.getMsg("userDirPermissionMigration.displayname");
    }

    @Override
    public boolean hasPendingTasks() {
        // Any non-null value counts as pending; execute sets the key to null, so after one run
        // this returns false.
        return ConfigurationManager.getInstance().getCurrent().get(ConfigKey.USERDIRECTORIES_PERMISSIONS.getKey()) != null;
    }

    @Override
    public void execute(EmptyStepConfig config, Map<String, String> stepConfig)
            throws StepExecutionException {
        UserManagerWait.waitForUserManagerVeto(
                getStepExecutionProgressListener(), this);

        try {
            HomePermissionMigration migration = new HomePermissionMigration(UserManager.getInstance(),
                                                                            UserGroupManager.getInstance(),
                                                                            createUsers);
            migration.migratePermissions();
        } catch (Exception e) {
            SetupLogger.LOGGER.error(e);
            StepExecutionWarnings.get().error(() -> RepositoryMessages.getMsg("userDirPermissionMigration.error", e.getMessage()));
            // The copy must happen here, before the key is cleared below; otherwise the
            // permissions that could not be migrated would be lost.
            SetupLogger.LOGGER.info("[Repository Home Permissions] The corrupted permissions have been saved as 'userdirectories.permissions.corrupted'");
            ConfigurationManager.getInstance().getCurrent().put("userdirectories.permissions.corrupted", ConfigurationManager.getInstance().getCurrent().get(ConfigKey.USERDIRECTORIES_PERMISSIONS.getKey()));
        }
        // Runs after success and failure alike, because every exception is caught above; this is
        // what stops the step from being pending again.
        ConfigurationManager.getInstance().getCurrent().put(ConfigKey.USERDIRECTORIES_PERMISSIONS.getKey(), null);
    }

    @Override
    public SetupStepPriority getPriority() {
        // 2502 is lower than the 2504 used by the task planner user home step.
        return new SetupStepPriority(2502);
    }

    @Override
    public InfoMessageGetter getExecutionInfoMessage(EmptyStepConfig config) {
        return () -> RepositoryMessages.getMsg("userDirPermissionMigration.executionMessage");
    }

    @Override
    public boolean willPerformIrreversibleMigration(EmptyStepConfig config) {
        return true;
    }

}
