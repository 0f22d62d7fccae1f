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
 * Setup step that migrates the configuration on Windows from the 32-bit to the 64-bit registry node.
 */
public class ConfigMigrationStep extends SetupStep<EmptyStepConfig> {

    /** Key for the step to access the step information. */
    public static final StepKey STEP_KEY = new StepKey("configMigrationStep");

    /**
     * Read in hasPendingTasks() to decide whether this step has run before.
     */
    private final ProxySetupMetaDataReader metaDataReader;

    /**
     * Creates a new instance.
     *
     * @param metaDataReader the reader to read the meta data
     */
    public ConfigMigrationStep(ProxySetupMetaDataReader metaDataReader) {
        // The exception message names a different parameter than the one checked here.
        if (metaDataReader == null) {
            throw new IllegalArgumentException("installationDir must not be null");
        }
        this.metaDataReader = metaDataReader;
    }

    @Override
    public StepKey stepKey() {
        return STEP_KEY;
    }

    /**
     * Checks whether the step has some work to do.
     * This is only the case on Windows if no proxy setup meta data exists.
     */
    @Override
    public boolean hasPendingTasks() {
        // Proxy metadata is saved once setup completes, so its presence marks an installation that
        // has already been set up. Any non-Windows system never has pending work here.
        return OS.isWindows() && metaDataReader.read() == null;
    }

    @Override
    public boolean doesRequireToRestartServerAfterExecution(EmptyStepConfig config) {
        return false;
    }

    @Override
    public void execute(EmptyStepConfig config, Map<String, String> environmentVariables) throws StepExecutionException {
        try {
            // A fresh migration object is created on each call, so no registry state carries over
            // between executions.
            new WinReg32To64Migration().migrate();
        } catch (CommandExecutor.UnsuccessfulExecutionException e) {
            // Wrapping the error as a StepExecutionException lets the wizard report a failed
            // registry command as a failed step.
            throw new StepExecutionException(e);
        }
    }

    @Override
    public SetupStepPriority getPriority() {
        // Runs early so that the registry data is in the 64-bit node before later steps read the
        // configuration.
        return StepPriorities.EARLY;
    }

    @Override
    public String getStepDisplayName() {
        return CRSetupWizardPlugin.MSG.getMsg("configMigration.displayName");
    }

    @Override
    public InfoMessageGetter getExecutionInfoMessage(EmptyStepConfig config) {
        return () -> CRSetupWizardPlugin.MSG.getMsg("configMigration.executionMessage");
    }

    @Override
    public EmptyStepConfig updateConfiguration(StepConfigurationStorage storage, StepsRepository stepsRepository, EmptyStepConfig oldConfig, StepKey stepKey) {
        return new EmptyStepConfig();
    }

    @Override
    public ExecutionRestriction getExecutionRestriction() {
        // Together with the metadata check in hasPendingTasks(), this keeps the migration from
        // running again after setup.
        return ExecutionRestriction.ONLY_ONCE;
    }
}
