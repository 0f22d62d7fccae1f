/*
 * Moves the "Users" folder out of the per-configuration application folder that AppDataLocator
 * finds and into the Users folder of the file-based persistence. The wizard first asks
 * hasPendingTasks whether the step applies. That is true only when the reader returns nothing and
 * the source folder exists with content. execute then empties the target, copies the source over
 * and deletes the source. Because the source is removed, the step declares itself irreversible,
 * and it needs no server restart.
 */
package com.inet.report.setupwizard.steps.userdatamigration;

import com.inet.lib.util.FileHelper;
import com.inet.lib.util.IOFunctions;
import com.inet.persistence.Persistence;
import com.inet.persistence.file.FilePersistence;
import com.inet.report.setupwizard.CRSetupWizardPlugin;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepConfigurationStorage;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepExecutionWarnings;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.api.StepsRepository;
import com.inet.setupwizard.basicsteps.webserver.ProxySetupMetaDataReader;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

public class UserDataMigrationStep extends SetupStep<EmptyStepConfig> {

    public static final StepKey KEY = new StepKey("userDataMigrationStep");

    private final ProxySetupMetaDataReader metaDataReader;

    public UserDataMigrationStep(ProxySetupMetaDataReader metaDataReader) {
        if (metaDataReader == null) {
            throw new IllegalArgumentException("installationDir must not be null");
        }
        this.metaDataReader = metaDataReader;
    }

    @Override
    public StepKey stepKey() {
        return KEY;
    }

    @Override
    public boolean hasPendingTasks() {
        // Any metadata from the reader means there is nothing to do, whatever lies on disk.
        if (metaDataReader.read() != null) {
            return false;
        }

        try {
            // getAppFolder creates the per-configuration folder if it is missing, so even this
            // check can create a directory.
            Path appFolder = new AppDataLocator().getAppFolder();
            Path userFolder = appFolder.resolve("Users");
            userFolder = userFolder.toAbsolutePath();
            return Files.exists(userFolder) && !isEmptyDirectory(userFolder);
        } catch (IOException e) {

            SetupLogger.LOGGER.error(e);
            // If the folder cannot be located or listed, the step counts as pending rather than
            // being skipped, so the problem shows up again when it executes.
            return true;
        }
    }

    @Override
    public boolean doesRequireToRestartServerAfterExecution(EmptyStepConfig stepConfig) {
        return false;
    }

    @Override
    public boolean willPerformIrreversibleMigration(EmptyStepConfig stepConfig) {
        return true;
    }

    @Override
    public void execute(EmptyStepConfig stepConfig, Map<String, String> migrateUserDataParams)
            throws StepExecutionException {
        try {
            Persistence persistence = Persistence.getInstance();
            // With any other persistence type there is no target folder, so the step ends without
            // doing anything.
            if (persistence instanceof FilePersistence) {
                AppDataLocator appDataLocator = new AppDataLocator();
                Path appFolder = appDataLocator.getAppFolder();

                Path source = appFolder.resolve("Users").toAbsolutePath();
                SetupLogger.LOGGER.info("[UserDataMigration] User data source directory = " + source);

                Path target = ((FilePersistence)persistence).getPersistenceFolder().resolve("Users").toAbsolutePath();
                SetupLogger.LOGGER.info("[UserDataMigration] User data target directory = " + target);

                // Both paths are made absolute first, so one folder reached two ways compares
                // equal; otherwise the step would delete the very data it just "copied" onto
                // itself.
                if (source.equals(target)) {
                    SetupLogger.LOGGER
                            .info("[UserDataMigration] Nothing to do because user data source and target directories are the same.");
                    return;
                }

                // The target is emptied first so that the copy yields exactly the source content,
                // not a mix with old files.
                try {
                    SetupLogger.LOGGER
                            .info(
                                    "[UserDataMigration] Delete user data from target directory so it can be replaced with data from source directory.");
                    IOFunctions.deleteDir(target);
                } catch (IOException e) {
                    SetupLogger.LOGGER
                            .error("[UserDataMigration] Error during deletion of user data from target folder "
                                    + target);
                    SetupLogger.LOGGER.error(e);
                    StepExecutionWarnings.get().error(() -> CRSetupWizardPlugin.MSG
                            .getMsg("userDataMigration.couldNotDeleteTargetDir", source, target));

                    // Returning before the copy leaves the source untouched, so no data is lost;
                    // the user sees only a warning, not a failed step.
                    return;
                }

                SetupLogger.LOGGER.info("[UserDataMigration] Copy user data from source to target directory.");
                FileHelper.copyDirectory(source, target);

                try {
                    SetupLogger.LOGGER.info("[UserDataMigration] Delete user data from source directory.");
                    // The source is removed only after the copy has finished; a failure here is
                    // just a warning because the data already lives in the target.
                    IOFunctions.deleteDir(source);
                } catch (IOException e) {
                    SetupLogger.LOGGER
                            .error("[UserDataMigration] Error during deletion of user data from source folder "
                                    + source);
                    SetupLogger.LOGGER.error(e);

                    StepExecutionWarnings.get()
                            .error(() -> CRSetupWizardPlugin.MSG
                                    .getMsg("userDataMigration.couldNotDeleteSourceDir", source));
                }

            }
        } catch (IOException e) {
            // IOExceptions not handled above, for instance from locating the app folder, abort the
            // step.
            throw new StepExecutionException(e);
        }
    }

    /**
     * Checking for a first entry avoids listing the whole folder, and try-with-resources closes
     * the directory handle.
     */
    private boolean isEmptyDirectory(Path path) throws IOException {
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(path)) {
            return !(ds.iterator().hasNext());
        }
    }

    @Override
    public InfoMessageGetter getExecutionInfoMessage(EmptyStepConfig stepConfig) {
        return () -> CRSetupWizardPlugin.MSG.getMsg("userDataMigration.executionMessage");
    }

    @Override
    public SetupStepPriority getPriority() {
        return com.inet.report.setupwizard.steps.a.g;
    }

    @Override
    public String getStepDisplayName() {
        return CRSetupWizardPlugin.MSG.getMsg("userDataMigration.displayName");
    }

    @Override
    public EmptyStepConfig updateConfiguration(StepConfigurationStorage storage, StepsRepository repository,
            EmptyStepConfig stepConfig, StepKey key) {
        // The step has no settings, so a fresh empty config is returned whatever was stored.
        return new EmptyStepConfig();
    }
}
