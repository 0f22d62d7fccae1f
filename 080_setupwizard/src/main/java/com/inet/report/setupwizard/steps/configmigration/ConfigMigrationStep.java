/*
 * Setup step that, on Windows, moves this product's registry configuration from the 32-bit to the
 * 64-bit registry view. It reports pending work only on Windows and only when the shared proxy
 * metadata reader has nothing stored. It runs at most once, at early priority, and never asks for
 * a server restart. It takes no configuration: updateConfiguration always returns a new
 * EmptyStepConfig. A failed registry command is rethrown as a StepExecutionException, so the
 * wizard sees the step fail.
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
 * The config migration step.
 */
public class ConfigMigrationStep extends SetupStep<EmptyStepConfig> {

    /**
     * The {@link StepKey}.
     */
    public static final StepKey KEY = new StepKey("configMigrationStep");

    private final ProxySetupMetaDataReader metaDataReader;

    /**
     * A null reader is rejected immediately, because hasPendingTasks dereferences it without a
     * check.
     */
    public ConfigMigrationStep(ProxySetupMetaDataReader metaDataReader) {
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
        // A stored metadata record is taken as a sign that setup already ran, so the step stays
        // idle on non-Windows systems and once metadata exists.
        return OS.isWindows() && metaDataReader.read() == null;
    }

    @Override
    public boolean doesRequireToRestartServerAfterExecution(EmptyStepConfig stepConfig) {
        return false;
    }

    @Override
    public void execute(EmptyStepConfig stepConfig, Map<String, String> cancellationMetaData) throws StepExecutionException {
        try {
            // A new migration object is built on each run, so each run picks up the current system
            // property and registry state.
            new WinReg32To64Migration().migrate();
        } catch (CommandExecutor.UnsuccessfulExecutionException e) {
            throw new StepExecutionException(e);
        }
    }

    @Override
    public SetupStepPriority getPriority() {
        return StepPriorities.EARLY;
    }

    @Override
    public String getStepDisplayName() {
        return CRSetupWizardPlugin.MSG.getMsg("configMigration.displayName");
    }

    @Override
    public InfoMessageGetter getExecutionInfoMessage(EmptyStepConfig stepConfig) {
        return () -> CRSetupWizardPlugin.MSG.getMsg("configMigration.executionMessage");
    }

    @Override
    public EmptyStepConfig updateConfiguration(StepConfigurationStorage configurationStorage, StepsRepository stepsRepository, EmptyStepConfig oldConfig, StepKey stepKeyToChange) {
        return new EmptyStepConfig();
    }

    @Override
    public ExecutionRestriction getExecutionRestriction() {
        return ExecutionRestriction.ONLY_ONCE;
    }
}
