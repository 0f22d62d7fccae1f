package com.inet.report.adhoc;

import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.plugin.Executable;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.adhoc.server.ai.AdHocAIConfigStructure;

/**
 * Registers the configuration of the ad hoc AI assistant when the AI plugin is loaded.
 */
class AdHocServerPluginClosure4 extends Executable {
	final ServerPluginManager manager;

	AdHocServerPluginClosure4( AdHocServerPlugin plugin, ServerPluginManager manager ) {
		this.manager = manager;
	}

	@Override
	public void execute() {
		manager.register( ConfigStructureProvider.class, new AdHocAIConfigStructure() );
	}
}
