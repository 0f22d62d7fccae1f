package com.inet.report.samples;

import com.inet.plugin.Executable;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.samples.steps.SampleReportsSetupStep;
import com.inet.setupwizard.api.SetupStep;

/**
 * Registers the setup step that copies the sample reports into Drive. It is created only when the plugin "drive" is
 * loaded, so the classes of Drive are not touched without it.
 */
public class SampleReportsServerPluginClosure extends Executable
{
    private final ServerPluginManager spm;

    /**
     * Create the registration.
     * @param plugin the sample reports plugin that asks for the registration
     * @param spm the plugin manager to register with
     */
    public SampleReportsServerPluginClosure( SampleReportsServerPlugin plugin, ServerPluginManager spm )
    {
        this.spm = spm;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void execute()
    {
        spm.register( SetupStep.class, new SampleReportsSetupStep() );
    }
}
