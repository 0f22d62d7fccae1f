package com.inet.report.setupwizard.steps.samplereports;

import com.inet.lib.util.FileHelper;
import com.inet.persistence.Persistence;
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
 * {@link com.inet.setupwizard.api.SetupStep} adds a repository containing
 * sample reports.
 * <p>
 * The step expects the installation directory to be passed to the constructor
 * and a hint whether existing sample reports should be overwritten or not.
 * <p>
 * The sample reports are expected in a directory <code>samplereports</code>
 * directly inside the installation directory.
 */
public class SampleReportsSetupStep extends SetupStep<EmptyStepConfig>
{
    /** The {@link StepKey} of this {@link SetupStep}. */
    public static final StepKey KEY = new StepKey( "sampleReports" );

    private final Path installDir;

    private boolean overwrite;

    public SampleReportsSetupStep( Path installationDir, boolean overwrite )
    {
        if( installationDir == null )
        {
            throw new IllegalArgumentException( "installationDir must not be null" );
        }
        this.overwrite = overwrite;
        // Made absolute once so every path resolved from it, and every repository URI built from
        // those paths, matches across calls.
        installDir = installationDir.toAbsolutePath();
    }

    @Override
    public StepKey stepKey()
    {
        return KEY;
    }

    @Override
    public boolean hasPendingTasks()
    {
        // The source location is present until step execution was
        // performed.
        return Files.exists( installDir.resolve( "samplereports" ) );
    }

    @Override
    public boolean doesRequireToRestartServerAfterExecution( EmptyStepConfig config )
    {
        return false;
    }

    @Override
    public void execute( EmptyStepConfig stepConfig, Map<String, String> metaData ) throws StepExecutionException
    {
        // The source is the directory checked by hasPendingTasks; deleting it at the end of
        // execute makes the step report no pending tasks afterwards.
        Path sourceLocation = installDir.resolve( "samplereports" ).toAbsolutePath();
        Path targetLocation = Persistence.getInstance().getPersistenceFolder().resolve( "samplereports" ).toAbsolutePath();

        // 1) Add the repository at the final location - the sample reports will
        // be copied to that location afterwards.

        // If a repository exists at the source location it is replaced with
        // the new one, which keeps the active state of the old one. If existing
        // sample reports are overwritten the new repository is always added
        // and activated.
        boolean addRepo = overwrite || hasRepository( sourceLocation );
        // Both flags are read before the new repository is added, so they reflect the repository
        // registered at the temporary source location, not the one added below.
        boolean isActiveRepo = overwrite || isActiveRepository( sourceLocation );

        if( addRepo )
        {
            // Added before the copy so the target is registered even though it is still empty; the
            // copy in step 3 fills it.
            addRepository( targetLocation, isActiveRepo );
        }

        // 2) Stop the indexers of both repositories.
        stopRepositoryIndexer( sourceLocation );
        // Both indexers are stopped so neither one scans the directories while files are being
        // copied.
        stopRepositoryIndexer( targetLocation );

        // 3) Now copy the reports to the final repository location.
        copyReports( sourceLocation, targetLocation );

        // 4) Start the indexer of the target repository.
        startRepositoryIndexer( targetLocation );

        // 5) Remove the repository at the source location.
        removeRepository( sourceLocation );

        // 6) Remove the source location - it was only temporary before.
        deleteDirectory( sourceLocation );
    }

    /**
     * Repositories are looked up by file URI, so the path must be in the same absolute form that
     * was used when it was registered.
     */
    private boolean hasRepository( Path location )
    {
        return RepositoryManager.getInstance().existsRepository( location.toUri() );
    }

    private boolean isActiveRepository( Path location )
    {
        RepositoryManager repositoryManager = RepositoryManager.getInstance();
        Repository activeRepo = repositoryManager.getActiveRepository();
        Repository repositoryAtGivenLocation = repositoryManager.getRepository( location.toUri() );

        // Repositories are compared by location, not identity, and a missing active or source
        // repository means "not active".
        return (activeRepo != null) && (repositoryAtGivenLocation != null)
                && repositoryAtGivenLocation.getLocation().equals( activeRepo.getLocation() );
    }

    private void addRepository( Path repositoryLocation, boolean setAsActive )
    {
        // Make sure the directory of the repository to add exists
        try
        {
            // A failure is ignored here because addRepository below reports a null result as a
            // warning instead of aborting the step.
            Files.createDirectories( repositoryLocation );
        }
        catch( IOException e )
        {
            // Ignored
        }

        RepositoryManager repositoryManager = RepositoryManager.getInstance();

        SetupLogger.LOGGER.info( "[SampleReports] Add sample reports repository: " + repositoryLocation );
        Repository samplesRepository = repositoryManager.addRepository( repositoryLocation.toUri() );

        if( samplesRepository != null )
        {
            if( setAsActive )
            {
                SetupLogger.LOGGER.info( "[SampleReports] Activate sample reports repository" );
                repositoryManager.setActiveRepository( samplesRepository );
            }

            // make sure the repository location is added to configuration
            repositoryManager.updateRepositoryConfig();
        }
        else
        {
            SetupLogger.LOGGER.error( "[SampleReports] Sample reports repository could not be added" );
            // Only a warning: the step goes on, and the copy and source cleanup still run without
            // a registered target repository.
            StepExecutionWarnings.get().warn( () -> CRSetupWizardPlugin.MSG.getMsg( "sampleReports.couldNotAddRepository", repositoryLocation ) );
        }
    }

    private void startRepositoryIndexer( Path location )
    {
        Repository repository = RepositoryManager.getInstance().getRepository( location.toUri() );
        if( repository != null )
        {
            repository.startIndexer();
        }
    }

    private void stopRepositoryIndexer( Path location )
    {
        Repository repository = RepositoryManager.getInstance().getRepository( location.toUri() );
        if( repository != null )
        {
            repository.stopIndexer();
        }
    }

    private void removeRepository( Path location )
    {
        RepositoryManager repositoryManager = RepositoryManager.getInstance();
        Repository repository = repositoryManager.getRepository( location.toUri() );
        if( repository != null )
        {
            SetupLogger.LOGGER.info( "[SampleReports] Remove repository: " + location );
            // stop the indexer here so it cannot update the old repository
            // location again
            repository.stopIndexer();
            // The location stored in the repository is used for removal rather than the given
            // path, so the manager gets back the exact value it registered.
            repositoryManager.removeRepository( repository.getLocation() );
            repositoryManager.updateRepositoryConfig();
        }
    }

    private void copyReports( Path sourceLocation, Path targetLocation ) throws StepExecutionException
    {
        try
        {
            SetupLogger.LOGGER.info( "[SampleReports] Copy sample reports to directory: " + targetLocation );
            FileHelper.copyDirectory( sourceLocation, targetLocation );
        }
        catch( IOException ie )
        {
            // A copy failure aborts the step before the source repository and directory are
            // removed, so the sample reports are not lost.
            throw new StepExecutionException( ie );
        }
    }

    private void deleteDirectory( Path location ) throws StepExecutionException
    {
        try
        {
            SetupLogger.LOGGER.info( "[SampleReports] Delete directory with content: " + location );
            FileHelper.deleteDirectoryWithContent( location );
        }
        catch( IOException ie )
        {
            throw new StepExecutionException( ie );
        }
    }

    @Override
    public SetupStepPriority getPriority()
    {
        return StepPriorities.LATE;
    }

    @Override
    public String getStepDisplayName()
    {
        return CRSetupWizardPlugin.MSG.getMsg( "sampleReports.displayName" );
    }

    @Override
    public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig stepConfig )
    {
        return () -> CRSetupWizardPlugin.MSG.getMsg( "sampleReports.executionMessage" );
    }

    @Override
    public EmptyStepConfig updateConfiguration( StepConfigurationStorage storage, StepsRepository repository,
                                                EmptyStepConfig config, StepKey updatedKey )
    {
        return new EmptyStepConfig();
    }
}
