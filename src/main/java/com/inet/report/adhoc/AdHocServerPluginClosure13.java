package com.inet.report.adhoc;

import com.inet.maintenance.api.backup.BackupTask;
import com.inet.plugin.Executable;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.adhoc.server.maintenance.AdHocBackupTask;

/**
 * Registers the backup task of the ad hoc data when the maintenance plugin is loaded.
 */
class AdHocServerPluginClosure13 extends Executable {
	final ServerPluginManager manager;

	AdHocServerPluginClosure13( AdHocServerPlugin plugin, ServerPluginManager manager ) {
		this.manager = manager;
	}

	@Override
	public void execute() {
		manager.register( BackupTask.class, new AdHocBackupTask() );
	}
}
