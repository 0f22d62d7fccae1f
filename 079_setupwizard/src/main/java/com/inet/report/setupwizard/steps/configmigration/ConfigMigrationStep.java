/*
 * Setup step that runs a configuration migration through ConfigMigrator, at most once, and only
 * while proxy setup meta data is missing on Windows. The proxy meta data reader given to the
 * constructor drives hasPendingTasks, and a failed migration command is reported to the wizard as
 * a StepExecutionException. It needs no user input, so it works with an EmptyStepConfig and runs
 * at the CONFIG_MIGRATION priority.
 */
package com.inet.report.setupwizard.steps.configmigration;

import com.inet.lib.core.OS;
import com.inet.report.setupwizard.CRSetupWizardPlugin;
import com.inet.report.setupwizard.steps.StepPriorities;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepConfigurationStorage;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.api.StepsRepository;
import com.inet.setupwizard.basicsteps.CommandExecutor;
import com.inet.setupwizard.basicsteps.webserver.ProxySetupMetaDataReader;

import java.util.Map;

/**
 * {@link SetupStep} implementation which migrates the configuration on Windows if no proxy setup meta data exists yet.
 * It is executed only once.
 */
public class ConfigMigrationStep extends SetupStep<EmptyStepConfig>
{

    /**
     * constant which defines the key which has to be used when registering this step to the {@link StepsRepository}
     */
    public static final StepKey STEP_KEY = new StepKey( "configMigrationStep" );

    /**
     * Only used to test whether proxy setup meta data has been saved yet.
     */
    private final ProxySetupMetaDataReader metaDataReader;

    /**
     * The only constructor
     * 
     * @param metaDataReader
     *            with information about the proxy setup
     */
    public ConfigMigrationStep( ProxySetupMetaDataReader metaDataReader )
    {
        // Rejecting null here lets hasPendingTasks call read() without checking for null.
        if( metaDataReader == null )
        {
            throw new IllegalArgumentException( "installationDir must not be null" );
        }
        this.metaDataReader = metaDataReader;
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
        // For example, on Windows with nothing saved yet, read() returns null and the step is
        // pending; once the standalone listener or web server setup has saved meta data, or on any
        // other OS, it returns false.
        return OS.isWindows() && metaDataReader.read() == null;
    }

    @Override
    public void execute( EmptyStepConfig configuration, Map<String, String> parameters ) throws StepExecutionException
    {
        try
        {
            // A failed migration command is wrapped in a StepExecutionException so that the wizard
            // sees the step as failed.
            new ConfigMigrator().migrate();
        }
        catch( CommandExecutor.UnsuccessfulExecutionException e )
        {
            throw new StepExecutionException( e );
        }
    }

    @Override
    public SetupStepPriority getPriority()
    {
        // The CONFIG_MIGRATION priority decides where this step runs among the other registered
        // steps.
        return StepPriorities.CONFIG_MIGRATION;
    }

    @Override
    public String getStepDisplayName()
    {
        return CRSetupWizardPlugin.MSG.getMsg( "configMigration.displayName" );
    }

    @Override
    public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig configuration )
    {
        return () -> CRSetupWizardPlugin.MSG.getMsg( "configMigration.executionMessage" );
    }

    @Override
    public EmptyStepConfig updateConfiguration( StepConfigurationStorage configurationStorage, StepsRepository stepsRepository,
                                                EmptyStepConfig previousStepConfiguration, StepKey currentStepKey )
    {
        // The step has nothing to configure, so it returns a new empty config whatever was stored
        // before.
        return new EmptyStepConfig();
    }

    @Override
    public SetupStep.ExecutionRestriction getExecutionRestriction()
    {
        // ONLY_ONCE limits the wizard to a single run of this step, even if hasPendingTasks would
        // later report true again.
        return SetupStep.ExecutionRestriction.ONLY_ONCE;
    }

}
