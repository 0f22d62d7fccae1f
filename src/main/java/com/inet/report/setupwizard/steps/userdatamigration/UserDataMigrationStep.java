/*
 * Moves the entries of a "Users" folder from the app folder found by AppFolderLocator into a
 * "Users" folder under the persistence folder, as a setup wizard step. hasPendingTasks reports
 * work only when the proxy reader returns null and the old folder exists with at least one entry,
 * or when that check fails with an IOException. execute resolves both paths again, returns early
 * when they are equal, then clears the target, copies source to target and deletes the source. A
 * failed target deletion ends the step with an error message before copying, a failed source
 * deletion after copying is only reported, and an IOException from resolving or copying becomes a
 * StepExecutionException.
 */
package com.inet.report.setupwizard.steps.userdatamigration;

import com.inet.lib.util.FileHelper;
import com.inet.persistence.Persistence;
import com.inet.report.setupwizard.CRSetupWizardPlugin;
import com.inet.report.setupwizard.steps.StepPriorities;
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

/**
 * Setup step that migrates previously stored user data from the old app folder to the persistence folder used by
 * the current version.
 *
 */
public class UserDataMigrationStep extends SetupStep<EmptyStepConfig>
{


    /** The {@link StepKey} of this {@link SetupStep}. */
    public static final StepKey KEY = new StepKey( "userDataMigrationStep" );

    /**
     * Only hasPendingTasks reads this; a non-null result from read() means this step has no work
     * to do.
     */
    private final ProxySetupMetaDataReader proxyMetaDataReader;


    /**
     * Creates a new UserDataMigrationStep.
     *
     * @param proxyMetaDataReader reader for the proxy setup meta data; if such data exists, this step has nothing to do
     */
    public UserDataMigrationStep( ProxySetupMetaDataReader proxyMetaDataReader )
    {
        // Rejecting null here lets hasPendingTasks call read() without a null check.
        if( proxyMetaDataReader == null )
        {
            throw new IllegalArgumentException( "installationDir must not be null" );
        }
        this.proxyMetaDataReader = proxyMetaDataReader;

    }

    @Override
    public StepKey stepKey()
    {
        return KEY;
    }

    @Override
    public boolean hasPendingTasks()
    {
        if( proxyMetaDataReader.read() != null )
        {
            /*
             * Proxy setup meta data exists: nothing to do.
             */
            return false;
        }
        try
        {
            // resolveAppFolder creates the app folder when it is not a writable directory, so this
            // check can leave an empty app folder behind; failing to create it throws IOException,
            // handled below.
            Path userDataDir = new AppFolderLocator().resolveAppFolder().resolve( "Users" ).toAbsolutePath();
            // An absent folder and an empty folder both mean no pending work; if "Users" exists
            // but is a regular file, newDirectoryStream throws an IOException, so the catch below
            // returns true.
            return Files.exists( userDataDir ) && !isDirectoryEmpty( userDataDir );
        }
        catch( IOException e )
        {
            /*
             * It could not be determined whether there is previous data or not: log the exception and perform the
             * step anyway.
             */
            SetupLogger.LOGGER.error( e );
            // Returning true makes execute run, where the same path problem surfaces as a
            // StepExecutionException.
            return true;
        }
    }

    @Override
    public boolean doesRequireToRestartServerAfterExecution( EmptyStepConfig config )
    {
        return false;
    }

    @Override
    public boolean willPerformIrreversibleMigration( EmptyStepConfig config )
    {
        // execute deletes the target contents and then the source, so the previous state cannot be
        // restored by this step.
        return true;
    }

    @Override
    public void execute( EmptyStepConfig stepConfig, Map<String, String> metaData ) throws StepExecutionException
    {
        try
        {
            Path appFolder = new AppFolderLocator().resolveAppFolder();
            Path userSecretsSourceDirectory = appFolder.resolve( "Users" ).toAbsolutePath();

            SetupLogger.LOGGER.info( "[UserDataMigration] User data source directory = " + userSecretsSourceDirectory );

            /*
             * Compute the location where user data should be stored for use by the current version.
             */
            Persistence persistence = Persistence.getInstance();
            // Both paths are made absolute so the equality check below compares like with like.
            Path userSecretsTargetDirectory = persistence.getPersistenceFolder().resolve( "Users" ).toAbsolutePath();
            SetupLogger.LOGGER.info( "[UserDataMigration] User data target directory = " + userSecretsTargetDirectory );


            // Equal paths would make the deletion below wipe the only copy of the data, so the
            // step stops here.
            if( userSecretsSourceDirectory.equals( userSecretsTargetDirectory ) )
            {
                SetupLogger.LOGGER.info(
                                         "[UserDataMigration] Nothing to do because user data source and target directories are the same." );
                return;
            }

            try
            {
                // Clearing first means files present only in the target do not survive next to the
                // copied ones.
                SetupLogger.LOGGER.info(
                                         "[UserDataMigration] Delete user data from target directory so it can be replaced with data from source directory." );
                // make sure the target directory is empty before copying data
                FileHelper.deleteDirectoryWithContent( userSecretsTargetDirectory );
            }
            catch( IOException ie )
            {
                SetupLogger.LOGGER.error(
                                          "[UserDataMigration] Error during deletion of user data from target folder " + userSecretsTargetDirectory );
                SetupLogger.LOGGER.error( ie );
                StepExecutionWarnings.get().error(
                                                   () -> CRSetupWizardPlugin.MSG
                                                           .getMsg( "userDataMigration.couldNotDeleteTargetDir",
                                                                    userSecretsSourceDirectory,
                                                                    userSecretsTargetDirectory ) );
                // Returning before the copy leaves the source untouched, and the failure is
                // reported through StepExecutionWarnings rather than thrown.
                return;
            }

            // If the copy throws, the outer catch converts it; at that point the target has
            // already been cleared but the source still holds all data.
            SetupLogger.LOGGER.info( "[UserDataMigration] Copy user data from source to target directory." );
            // copy user data from old location to new location
            FileHelper.copyDirectory( userSecretsSourceDirectory, userSecretsTargetDirectory );

            /*
             * Delete the user data in the old location.
             */
            try
            {
                SetupLogger.LOGGER.info( "[UserDataMigration] Delete user data from source directory." );
                // Reached only after a successful copy, so removing the source cannot lose data.
                FileHelper.deleteDirectoryWithContent( userSecretsSourceDirectory );
            }
            catch( IOException ie )
            {
                SetupLogger.LOGGER.error(
                                          "[UserDataMigration] Error during deletion of user data from source folder " + userSecretsSourceDirectory );
                SetupLogger.LOGGER.error( ie );
                // The data was already copied; only the cleanup of the source failed.
                StepExecutionWarnings.get().error(
                                                   () -> CRSetupWizardPlugin.MSG
                                                           .getMsg( "userDataMigration.couldNotDeleteSourceDir",
                                                                    userSecretsSourceDirectory ) );
            }
        }
        catch( IOException e )
        {
            // Only resolveAppFolder and copyDirectory can throw into this catch; both deletions
            // handle their own IOException.
            throw new StepExecutionException( e );
        }

    }

    /**
     * Opens a stream and checks only for a first entry, so large directories are not listed fully;
     * try-with-resources closes the stream on both the return and the exception path.
     */
    private boolean isDirectoryEmpty( Path directory ) throws IOException
    {
        try( DirectoryStream<Path> dirStream = Files.newDirectoryStream( directory ) )
        {
            return !dirStream.iterator().hasNext();
        }
    }

    @Override
    public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig stepConfig )
    {
        return () -> CRSetupWizardPlugin.MSG.getMsg( "userDataMigration.executionMessage" );
    }

    @Override
    public SetupStepPriority getPriority()
    {
        return StepPriorities.MIDDLE;
    }

    @Override
    public String getStepDisplayName()
    {
        return CRSetupWizardPlugin.MSG.getMsg( "userDataMigration.displayName" );
    }

    @Override
    public EmptyStepConfig updateConfiguration( StepConfigurationStorage storage, StepsRepository repository,
                                                EmptyStepConfig config, StepKey updatedKey )
    {
        // The step keeps no settings, so a fresh empty config is returned whatever key was
        // updated.
        return new EmptyStepConfig();
    }
}
