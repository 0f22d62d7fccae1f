package com.inet.pdfc.plugin;

import com.inet.annotations.InternalApi;
import com.inet.config.setup.DefaultConfigurationProposer;

/**
 * Class to handle behavior of DefaultConfigurationProposer
 *
 */
@InternalApi
public class PDFCDefaultConfigurationProposer extends DefaultConfigurationProposer {

    /**
     * Create a proposer.
     */
    public PDFCDefaultConfigurationProposer() {
        // Registers the proposer under the same configuration name the plugin manager uses.
        super(PluginManager.DEFAULT_CONFIG_NAME);
    }

}
