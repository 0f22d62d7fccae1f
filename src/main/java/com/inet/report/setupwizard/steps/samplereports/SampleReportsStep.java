/*
 * Setup step that moves the sample reports shipped in the install directory's "samplereports"
 * folder into the file persistence folder, and registers the copy as a repository when needed.
 * Whether the new repository is added and activated follows activateRepository, which is set on a
 * first install, or else the repository state of the old install copy. Indexers on both locations
 * are stopped around the copy, the copy's indexer is restarted, and the old repository
 * registration is removed. The install folder is deleted in every case, even when persistence is
 * not file-based and nothing is copied.
 */
package com.inet.report.setupwizard.steps.samplereports;

import com.inet.lib.util.FileHelper;
import com.inet.lib.util.IOFunctions;
import com.inet.persistence.Persistence;
import com.inet.persistence.file.FilePersistence;
import com.inet.report.repository.Repository;
import com.inet.report.repository.RepositoryManager;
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

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * Moves the sample reports from the installation directory into the persistence folder and registers them as a
 * repository.
 * <p>
 * The sample reports directory in the installation directory is deleted afterwards.
 */
public class SampleReportsStep extends SetupStep<EmptyStepConfig>
{

    /**
     * constant which defines the key which has to be used when registering this step to the {@link StepsRepository}
     */
    public static final StepKey STEP_KEY = new StepKey( "sampleReports" );

    /**
     * Stored as an absolute path, so the repository URIs built from it are compared in the same
     * absolute form.
     */
    private final Path installDir;

    /**
     * True only when the plugin saw an empty configuration, which means a first install.
     */
    private boolean activateRepository;

    /**
     * Creates a new step which installs the sample reports
     *
     * @param installDir
     *            where the samplereports are installed
     * @param activateRepository
     *            whether the sample reports repository is to be added and activated
     */
    public SampleReportsStep( Path installDir, boolean activateRepository )
    {
        if( installDir == null )
        {
            throw new IllegalArgumentException( "installationDir must not be null" );
        }
        this.activateRepository = activateRepository;
        this.installDir = installDir.toAbsolutePath();
    }

    @Override
    public StepKey stepKey()
    {
        return STEP_KEY;
    }

    @Override
    public boolean doesRequireToRestartServerAfterExecution( EmptyStepConfig configuration )
    {
        return false;
    }

    @Override
    public boolean hasPendingTasks()
    {
        Path samplesPath = installDir.resolve( "samplereports" );
        // The step stays pending while the install copy exists; execute deletes it, so a
        // successful run clears the pending state.
        return Files.exists( samplesPath );
    }

    @Override
    public void execute( EmptyStepConfig configuration, Map<String, String> parameters ) throws StepExecutionException
    {
        Path installSampleReportsPath = installDir.resolve( "samplereports" ).toAbsolutePath();
        // Copying needs a filesystem persistence folder; with any other persistence the samples
        // are only deleted.
        if( !(Persistence.getInstance() instanceof FilePersistence) )
        {
            SetupLogger.LOGGER.error( "[SampleReports] Persistence is not on File System - do not add or update any sample reports." );
        }
        else
        {
            Path configSampleReportsPath = ((FilePersistence)Persistence.getInstance()).getPersistenceFolder().resolve( "samplereports" ).toAbsolutePath();

            // 'activateRepository' is set on the first installation.
            // Otherwise the repository is only added if the samples in the installation directory were registered as repository.
            boolean addRepository = activateRepository || repositoryExists( installSampleReportsPath );
            // For example, on an update where the install copy was registered but another
            // repository was active, addRepository is true and activeRepository is false, so the
            // copy is added but not activated.
            boolean activeRepository = activateRepository || isActiveRepository( installSampleReportsPath );

            if( addRepository )
            {
                // The target repository is added before the copy, so the stopIndexer call below
                // finds it and stops its indexer.
                addSampleRepository( configSampleReportsPath, activeRepository );
            }

            // stop and start the indexer before and after we modify the sample reports directories.
            stopIndexer( installSampleReportsPath );
            // Both indexers are stopped so neither one reads the folders while files are being
            // copied.
            stopIndexer( configSampleReportsPath );

            // If the copy throws, the step fails before the old repository is removed or the
            // install folder is deleted.
            copySampleReports( installSampleReportsPath, configSampleReportsPath );

            // startIndexer only restarts the target's indexer; the source repository is removed
            // next, so its indexer stays stopped.
            startIndexer( configSampleReportsPath );

            // the samples were copied, so the repository in the installation directory is no longer needed
            removeRepository( installSampleReportsPath );
        }
        // This runs in both branches, so the install samples are deleted even when nothing was
        // copied because persistence is not file-based.
        deleteDirectory( installSampleReportsPath );
    }

    private boolean repositoryExists( Path samplesPath )
    {
        RepositoryManager manager = RepositoryManager.getInstance();
        // Repositories are looked up by the folder's file URI, so the same absolute path must be
        // used when adding and looking up.
        return manager.existsRepository( samplesPath.toUri() );
    }

    private boolean isActiveRepository( Path samplesPath )
    {
        RepositoryManager manager = RepositoryManager.getInstance();
        Repository activeRepository = manager.getActiveRepository();
        Repository samplesRepository = manager.getRepository( samplesPath.toUri() );
        // Returns true only when both repositories exist and have equal locations; if either one
        // is missing, the result is false.
        return activeRepository != null && samplesRepository != null && samplesRepository.getLocation().equals( activeRepository.getLocation() );
    }

    private void addSampleRepository( Path sampleReports, boolean activeRepository )
    {
        try
        {
            // Errors are ignored; if the folder really cannot be created, this shows up as a null
            // repository below.
            Files.createDirectories( sampleReports );
        }
        catch( IOException ex )
        {
            // ignore createDirectories errors
        }
        RepositoryManager manager = RepositoryManager.getInstance();
        SetupLogger.LOGGER.info( "[SampleReports] Add sample reports repository: " + sampleReports );
        Repository repository = manager.addRepository( sampleReports.toUri() );
        // A null result is not fatal; it is logged and reported as a warning, and execute goes on
        // to copy the files.
        if( repository != null )
        {
            if( activeRepository)
            {
                SetupLogger.LOGGER.info( "[SampleReports] Activate sample reports repository" );
                manager.setActiveRepository( repository );
            }
            manager.updateRepositoryConfig();
        }
        else
        {
            SetupLogger.LOGGER.error( "[SampleReports] Sample reports repository could not be added" );
            // The warning message receives the target path so the user can see which folder could
            // not be added.
            StepExecutionWarnings.get().warn( () -> CRSetupWizardPlugin.MSG.getMsg( "sampleReports.couldNotAddRepository", sampleReports ) );
        }
    }

    private void startIndexer( Path samplesPath )
    {
        Repository repository = RepositoryManager.getInstance().getRepository( samplesPath.toUri() );
        if( repository != null )
        {
            repository.startIndexer();
        }
    }

    private void stopIndexer( Path samplesPath )
    {
        Repository repository = RepositoryManager.getInstance().getRepository( samplesPath.toUri() );
        if( repository != null )
        {
            repository.stopIndexer();
        }
    }

    private void removeRepository( Path samplesPath )
    {
        RepositoryManager manager = RepositoryManager.getInstance();
        Repository repository = manager.getRepository( samplesPath.toUri() );
        if( repository != null )
        {
            SetupLogger.LOGGER.info( "[SampleReports] Remove repository: " + samplesPath );
            repository.stopIndexer();
            // Removal uses the repository's own stored location rather than the path that was
            // passed in, and the config is saved immediately after.
            manager.removeRepository( repository.getLocation() );
            manager.updateRepositoryConfig();
        }
    }

    private void copySampleReports( Path sourceDirectory, Path targetDirectory ) throws StepExecutionException
    {
        try
        {
            SetupLogger.LOGGER.info( "[SampleReports] Copy sample reports to directory: " + targetDirectory );
            // An IOException from the copy becomes a StepExecutionException, which fails the step.
            FileHelper.copyDirectory( sourceDirectory, targetDirectory );
        }
        catch( IOException e )
        {
            throw new StepExecutionException( e );
        }
    }

    private void deleteDirectory( Path directory ) throws StepExecutionException
    {
        try
        {
            SetupLogger.LOGGER.info( "[SampleReports] Delete directory with content: " + directory );
            // Deletes the folder with its contents; an IOException here also fails the step, after
            // the copy has already succeeded.
            IOFunctions.deleteDir( directory );
        }
        catch( IOException e )
        {
            throw new StepExecutionException( e );
        }
    }

    @Override
    public SetupStepPriority getPriority()
    {
        // The LATE priority places this step after steps with earlier priorities.
        return StepPriorities.LATE;
    }

    @Override
    public String getStepDisplayName()
    {
        return CRSetupWizardPlugin.MSG.getMsg( "sampleReports.displayName" );
    }

    @Override
    public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig configuration )
    {
        return () -> CRSetupWizardPlugin.MSG.getMsg( "sampleReports.executionMessage" );
    }

    @Override
    public EmptyStepConfig updateConfiguration( StepConfigurationStorage configurationStorage, StepsRepository stepsRepository,
                                                EmptyStepConfig previousStepConfiguration, StepKey currentStepKey )
    {
        return new EmptyStepConfig();
    }

}
