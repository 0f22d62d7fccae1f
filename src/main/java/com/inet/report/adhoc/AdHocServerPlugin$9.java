/*
 * An Executable that, when executed, registers a new AdHocBackupTask with the stored
 * ServerPluginManager under the BackupTask type.
 */
package com.inet.report.adhoc;

import com.inet.maintenance.api.backup.BackupTask;
import com.inet.plugin.Executable;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.adhoc.server.maintenance.AdHocBackupTask;

/**
 * Registers the backup task of the ad hoc plugin.
 */
class AdHocServerPlugin$9 extends Executable {
    final /* synthetic */ AdHocServerPlugin this$0;
    final /* synthetic */ ServerPluginManager val$manager;

    AdHocServerPlugin$9( AdHocServerPlugin plugin, ServerPluginManager manager ) {
        super();
        this.this$0 = plugin;
        this.val$manager = manager;
    }

    public void execute() {
        // Each call to execute registers a fresh AdHocBackupTask instance.
        this.val$manager.register( BackupTask.class, new AdHocBackupTask() );
    }
}
