package com.inet.report.samples;

import com.inet.plugin.Executable;

/**
 * Copies the sample reports into the persistence of the designer. It is created only when the plugin "designer" is
 * loaded.
 */
public class SampleReportsServerPluginClosure2 extends Executable
{
    /**
     * Create the installation.
     * @param plugin the sample reports plugin that asks for the installation
     */
    public SampleReportsServerPluginClosure2( SampleReportsServerPlugin plugin )
    {
        // the installation needs nothing of the plugin instance
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void execute()
    {
        SampleReportsInstaller.installSampleReports();
    }
}
