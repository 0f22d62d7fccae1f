package com.inet.report.plugins;

import com.inet.config.ConfigurationManager;
import com.inet.config.setup.DefaultConfigurationProposer;

/**
 * Knows the default configuration of the report server, which the uninstaller takes when no usable configuration is
 * named.
 */
class CRDefaultConfigurationProposer extends DefaultConfigurationProposer
{
    /**
     * Create a proposer for the default configuration name of the report server.
     */
    CRDefaultConfigurationProposer()
    {
        super( ConfigurationManager.NAME_DEFAULT );
    }
}
