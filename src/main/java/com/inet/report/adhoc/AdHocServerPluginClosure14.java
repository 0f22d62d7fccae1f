package com.inet.report.adhoc;

import com.inet.plugin.Executable;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.adhoc.server.eventlog.AdHocEventLogDescription;
import com.inet.shared.statistics.eventlog.EventLogDescription;

/**
 * Registers the description of the ad hoc event log when the statistics plugin is loaded.
 */
class AdHocServerPluginClosure14 extends Executable {
	final ServerPluginManager manager;

	AdHocServerPluginClosure14( AdHocServerPlugin plugin, ServerPluginManager manager ) {
		this.manager = manager;
	}

	@Override
	public void execute() {
		manager.register( EventLogDescription.class, new AdHocEventLogDescription() );
	}
}
